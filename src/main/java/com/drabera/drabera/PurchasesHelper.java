/*
 * Connects the web page's requests to the Purchases SDK: initialize must run first to configure
 * the shared instance that every other method fetches with getSharedInstance. Each request method
 * starts an asynchronous SDK call and, from its callbacks, sends a JSON object or array back
 * through JSResponder under the caller's callback name cb. Subscription state is read from the
 * entitlement keyed "paid". Fetch failures become neutral replies, "no-receipts" or an empty list,
 * while a failed purchase is reported to the page as an error with a code.
 */
package com.drabera.drabera;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.PurchaseParams;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.StoreTransaction;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchasesHelper {

    public static final boolean IAPEnabled = true;
    private final static String RC_DEV_KEY = "YOUR_REVENUECAT_API_KEY";

    public static void initialize(Context context){
        // Debug logging is enabled before configure, so the SDK's configuration work is logged
        // too.
        Purchases.setDebugLogsEnabled(true);
        Purchases.configure(new PurchasesConfiguration.Builder(context,RC_DEV_KEY).build());
    }

    /**
     * Needs the shared instance, so initialize must have run before this.
     */
    public static void setAppsFlyerId(String appsFlyerId) {
        Purchases.getSharedInstance().setAppsflyerID(appsFlyerId);
    }

    /**
     * Restores store purchases first and only after that succeeds reads customer info again, so
     * the reply reflects restored purchases; either failure replies {"result":"no-receipts"} with
     * no user fields.
     */
    public static void getIAPData(JSResponder jsResponder, String cb) {
        Purchases.getSharedInstance().restorePurchases(new ReceiveCustomerInfoCallback() {
            @Override
            public void onReceived(@NonNull CustomerInfo customerInfo) {
                Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
                    @Override
                    public void onReceived(@NonNull CustomerInfo customerInfo) {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("user", customerInfo.getOriginalAppUserId());
                            // "user" and "pw" both carry the original app user id.
                            json.put("pw", customerInfo.getOriginalAppUserId());
                            EntitlementInfo entitlementInfo = customerInfo.getEntitlements().get("paid");
                            if (entitlementInfo == null) {
                                json.put("result", "no-receipts");
                            } else {
                                    // expired_ts is in epoch milliseconds, as returned by
                                    // Date.getTime().
                                    json.put("expired_ts", entitlementInfo.getExpirationDate().getTime());
                                // Active versus expired is decided by the SDK's isActive, not by
                                // comparing expired_ts with the clock here.
                                if (entitlementInfo.isActive()) {
                                    json.put("result", "active");
                                } else {
                                    json.put("result", "expired");
                                }
                            }
                            jsResponder.sendResult(cb, json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(@NonNull PurchasesError purchasesError) {
                        Log.e("BILLING",purchasesError.toString());
                        try {
                            JSONObject json = new JSONObject();
                            json.put("result", "no-receipts");
                            jsResponder.sendResult(cb, json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onError(@NonNull PurchasesError purchasesError) {
                Log.e("BILLING",purchasesError.toString());
                try {
                    JSONObject json = new JSONObject();
                    json.put("result", "no-receipts");
                    jsResponder.sendResult(cb, json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Looks up the package whose identifier equals accountType in the current offering and
     * launches the store purchase flow on the given activity. On success cb gets result "active"
     * with the "paid" expiry; a cancelled flow yields ERR_CANCELLED, and any other purchase
     * failure, or failing to fetch offerings, yields "Validation error" with ERR_UNKNOWN.
     */
    public static void signUpAccount(Activity mContext, String accountType,JSResponder jsResponder, String cb) {
        Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
            @Override
            public void onReceived(@NonNull Offerings offerings) {
                Package pkg =  offerings.getCurrent().getPackage(accountType);
                PurchaseParams param = new PurchaseParams.Builder(mContext,pkg).build();
                Purchases.getSharedInstance().purchase(param, new PurchaseCallback() {
                    @Override
                    public void onCompleted(@NonNull StoreTransaction storeTransaction, @NonNull CustomerInfo customerInfo) {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("user", customerInfo.getOriginalAppUserId());
                            json.put("pw", customerInfo.getOriginalAppUserId());
                            json.put("result", "active");
                            json.put("expired_ts", customerInfo.getEntitlements().get("paid").getExpirationDate().getTime());
                            jsResponder.sendResult(cb, json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(@NonNull PurchasesError purchasesError, boolean b) {
                        Log.e("BILLING",purchasesError.toString());
                        // b is the SDK's flag telling whether the user cancelled the purchase
                        // flow.
                        if(b) {
                            jsResponder.sendError(cb,"User cancel","ERR_CANCELLED");
                        } else {
                            jsResponder.sendError(cb, "Validation error", "ERR_UNKNOWN");
                        }
                    }
                });
            }
            @Override
            public void onError(@NonNull PurchasesError purchasesError) {
                Log.e("BILLING",purchasesError.toString());
                jsResponder.sendError(cb, "Validation error", "ERR_UNKNOWN");
            }
        });
    }

    /**
     * Reads customer info first to decide trial eligibility, then lists the packages of the
     * current offering; a failure at either step replies with an empty JSON array.
     */
    public static void getIAPProducts(JSResponder jsResponder, String cb) {
        Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
            @Override
            public void onReceived(@NonNull CustomerInfo customerInfo) {
                // Any entitlement recorded for the customer, not only an active one, makes trial
                // false for every listed package.
                boolean trialAvailable = customerInfo.getEntitlements().getAll().isEmpty();
                Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
                    @Override
                    public void onReceived(@NonNull Offerings offerings) {
                        List<Package> packages = offerings.getCurrent().getAvailablePackages();
                        try {
                            JSONArray resp = new JSONArray();
                            // Each item's id is the package identifier, the same value
                            // signUpAccount expects as accountType, so the page can pass it
                            // straight back to buy that package.
                            for (Package pkg : packages) {
                                JSONObject item = new JSONObject();
                                item.put("id", pkg.getIdentifier());
                                item.put("title", pkg.getProduct().getDescription());
                                item.put("price", pkg.getProduct().getPrice().getFormatted());
                                item.put("trial", trialAvailable);
                                // discount is always 0; title holds the product description and
                                // price the store's formatted price string.
                                item.put("discount", 0);
                                resp.put(item);
                            }
                            jsResponder.sendResult(cb, resp);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(@NonNull PurchasesError purchasesError) {
                        Log.e("BILLING",purchasesError.toString());
                        jsResponder.sendResult(cb, new JSONArray());
                    }
                });
            }

            @Override
            public void onError(@NonNull PurchasesError purchasesError) {
                Log.e("BILLING",purchasesError.toString());
                jsResponder.sendResult(cb, new JSONArray());
            }
        });
    }
}
