// Billing stand-in for RevenueCat's Purchases (no store or RevenueCat server is reached).
// It answers unpaid: no entitlement, and a purchase fails with an error that is not a cancel.
// Only a test's own call (the test hooks at the bottom) sets an entitlement or lets purchases go through.
// Offerings are read from revenuecat/offerings.json on the class path.
package com.revenuecat.purchases;

import android.util.Log;

import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.Price;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Purchases {
    private static final String TAG = "Purchases";
    private static final String OFFERINGS = "revenuecat/offerings.json";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private static boolean debugLogsEnabled;
    private static Purchases sharedInstance;

    private final String appUserId = "$RCAnonymousID:" + UUID.randomUUID().toString().replace("-", "");
    private final Map<String, EntitlementInfo> entitlements = new HashMap<>();
    private String appsflyerId;
    private boolean purchasesAllowed;
    private boolean purchasesCancelled;

    private Purchases() {
    }

    public static void setDebugLogsEnabled(boolean enabled) {
        debugLogsEnabled = enabled;
    }

    public static Purchases configure(PurchasesConfiguration configuration) {
        sharedInstance = new Purchases();
        log("configured for " + configuration.context.getPackageName() + ", user " + sharedInstance.appUserId);
        return sharedInstance;
    }

    public static Purchases getSharedInstance() {
        if (sharedInstance == null) {
            throw new IllegalStateException("Purchases.configure has not been called");
        }
        return sharedInstance;
    }

    public void setAppsflyerID(String appsflyerId) {
        this.appsflyerId = appsflyerId;
        log("appsflyer id " + appsflyerId + " set for " + appUserId);
    }

    /**
     * Answers at once on the caller's thread with a copy of the current entitlements, where
     * RevenueCat answers asynchronously from its cache or server.
     */
    public void getCustomerInfo(ReceiveCustomerInfoCallback callback) {
        callback.onReceived(customerInfo());
    }

    // No store holds receipts here: restoring answers what this account already has.
    public void restorePurchases(ReceiveCustomerInfoCallback callback) {
        callback.onReceived(customerInfo());
    }

    public void getOfferings(ReceiveOfferingsCallback callback) {
        try {
            callback.onReceived(new Offerings(new Offering(loadPackages())));
        } catch (IOException | JSONException e) {
            callback.onError(new PurchasesError("Offerings not available: " + e.getMessage()));
        }
    }

    /**
     * No store screen is shown: the outcome comes from the hook flags, with cancel checked before
     * allow, and a null package fails as a refusal. On success the entitlement is set to expire
     * pkg.days days from now, where RevenueCat gets entitlements from its server after the store
     * purchase.
     */
    public void purchase(PurchaseParams params, PurchaseCallback callback) {
        Package pkg = params.pkg;
        if (purchasesCancelled) {
            callback.onError(new PurchasesError("Purchase cancelled by the user"), true);
        } else if (!purchasesAllowed || pkg == null) {
            callback.onError(new PurchasesError("The store refused the purchase"), false);
        } else {
            entitlements.put(pkg.entitlement,
                    new EntitlementInfo(new Date(System.currentTimeMillis() + pkg.days * DAY_MS)));
            log("purchased " + pkg.getIdentifier() + " for " + appUserId);
            callback.onCompleted(new StoreTransaction(pkg.getIdentifier()), customerInfo());
        }
    }

    private CustomerInfo customerInfo() {
        return new CustomerInfo(appUserId, new EntitlementInfos(new HashMap<>(entitlements)));
    }

    private static List<Package> loadPackages() throws IOException, JSONException {
        InputStream in = Purchases.class.getClassLoader().getResourceAsStream(OFFERINGS);
        if (in == null) {
            throw new IOException(OFFERINGS + " not found");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        JSONArray items = new JSONObject(out.toString(StandardCharsets.UTF_8.name())).getJSONArray("packages");
        List<Package> packages = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            packages.add(new Package(item.getString("id"),
                    new StoreProduct(item.getString("description"), new Price(item.getString("price"))),
                    item.getString("entitlement"), item.getInt("days")));
        }
        return packages;
    }

    private static void log(String message) {
        if (debugLogsEnabled) {
            Log.d(TAG, message);
        }
    }

    // Test hooks: only tests call these.
    public void setEntitlement(String identifier, Date expirationDate) {
        entitlements.put(identifier, new EntitlementInfo(expirationDate));
    }

    public void allowPurchases(boolean allowed) {
        purchasesAllowed = allowed;
    }

    public void cancelPurchases(boolean cancelled) {
        purchasesCancelled = cancelled;
    }

    public String getAppsflyerID() {
        return appsflyerId;
    }
}
