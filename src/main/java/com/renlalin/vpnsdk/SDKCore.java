/*
 * Wraps a VPN client SDK for an Android app. It handles login and token exchange against a REST
 * API, keeps the resulting account details per API domain, caches the server list, and starts and
 * stops tunnels for several protocols. Login turns credentials into a long token that is stored
 * with the account details. Later account calls first trade that long token for a short "Bearer"
 * token through getShortToken, then send their request, mostly through runCall. Tunnel state comes
 * back as app-local broadcasts: the status and byte-count receivers update mCurrentState and the
 * counters and pass them to the listeners. initializeSDK must run first, since it sets the
 * context, the broadcast actions and the receivers that almost every other method relies on.
 */
package com.renlalin.vpnsdk;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Ikev2VpnProfile;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selsano.openvpn.OpenVPNService;
import com.selsano.openvpn.OpenVPNState;
import com.renlalin.vpnsdk.interfaces.AdblockListener;
import com.renlalin.vpnsdk.interfaces.AddClientListener;
import com.renlalin.vpnsdk.interfaces.BandwidthListener;
import com.renlalin.vpnsdk.interfaces.BytesUpdatedListener;
import com.renlalin.vpnsdk.interfaces.ConfigListener;
import com.renlalin.vpnsdk.interfaces.ConnectStatusChangedListener;
import com.renlalin.vpnsdk.interfaces.LoginListener;
import com.renlalin.vpnsdk.interfaces.NotificationListener;
import com.renlalin.vpnsdk.interfaces.ProductsListener;
import com.renlalin.vpnsdk.interfaces.ResultListener;
import com.renlalin.vpnsdk.interfaces.ServerListListener;
import com.renlalin.vpnsdk.rest.ApiClient;
import com.renlalin.vpnsdk.rest.ApiInterface;
import com.renlalin.vpnsdk.rest.model.AccountDetailsResponse;
import com.renlalin.vpnsdk.rest.model.AdblockResponse;
import com.renlalin.vpnsdk.rest.model.AddClientResponse;
import com.renlalin.vpnsdk.rest.model.BandwidthResponse;
import com.renlalin.vpnsdk.rest.model.CommonResponse;
import com.renlalin.vpnsdk.rest.model.GetProductsResponse;
import com.renlalin.vpnsdk.rest.model.Product;
import com.renlalin.vpnsdk.rest.model.RefreshTokenResponse;
import com.renlalin.vpnsdk.rest.model.ServerInfo;
import com.renlalin.vpnsdk.rest.model.ServerListStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds all SDK state in one object; the static instance points at the most recently constructed
 * one, and NetworkCallback reaches the SDK only through it.
 */
class SDKCore {
    /**
     * Mutable holder for the credentials a login stores; the login callbacks capture one instance
     * and rewrite it after a token exchange, so the values saved with the account details can
     * differ from those passed in.
     */
    private class UserData {
        String userName;
        String password;

        public String getPassword() {
            return password;
        }

        public String getUserName() {
            return userName;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public UserData(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }
    }

    /**
     * Receives a short token already prefixed with "Bearer ", plus the server's last product
     * change time; on any failure the token is null and the time 0.
     */
    public interface TokenCallback {
        void onGetToken(String token, long lastProductChange);
    }

    /**
     * Receives the raw short and long tokens from a credential exchange; both are null when the
     * request fails or the HTTP status is not successful.
     */
    private interface LongTokenCallback {
        void onGetToken(String shortToken, String longToken);
    }

    /**
     * Result of runCall: onSuccess gets the parsed body only when its result is "success";
     * onFailed gets a server message or an empty string.
     */
    interface ResponseListener {
        void onSuccess(CommonResponse response);

        void onFailed(String message);
    }

    /**
     * Currently logged-in account, mirrored in Preferences under a key derived from the API
     * domain; null means logged out, and most account calls check it before doing anything.
     */
    private AccountDetails accountDetails;
    /**
     * Credentials used to build tunnel configurations; rebuilt on login with a product and when
     * stored details load, and while it is null connect does nothing at all.
     */
    private VpnConfig mVPNConfig;
    private ConnectStatusChangedListener mStatusChangedListener;
    private BytesUpdatedListener mBytesUpdatedListener = null;
    /**
     * Package list passed unchanged to every client configuration that connect generates.
     */
    private String mDisallowedPackages;


    private NotificationListener mNotificationListener;
    /**
     * Time of the previous byte-count broadcast, paired with the totals below; the byte-count
     * receiver takes differences against these three fields to compute speeds.
     */
    private long mLastTick;
    private long mBytesIn;
    private long mBytesOut;

    private Context mContext;

    private String mAPIKey = "";
    private String mAPIDomain = "";

    private static String TAG = "VPNSDK";

    /**
     * Last known tunnel state, written by the status receiver, disconnect and updateState, and
     * read by isVpnActive.
     */
    private OpenVPNState mCurrentState = OpenVPNState.NOT_CONNECTED;

    /**
     * Default-network callback registered on Android 11 and later; kept so a repeated
     * initializeSDK on this object can see one already exists.
     */
    private NetworkCallback mNetworkCallback;

    /**
     * Broadcast action names built from the app's package name in initializeSDK; they stay null
     * before that call.
     */
    private String BROADCAST_STATUS;
    private String BROADCAST_BYTECOUNT;
    private String BROADCAST_CONTROL;

    /**
     * Maps the "status" string extra to an OpenVPNState, stores it as the current state and passes
     * it on; statuses sent by sendStatusUpdate arrive through this same receiver.
     */
    private BroadcastReceiver statusBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("status");
            mCurrentState = OpenVPNState.fromString(status);
            if (mStatusChangedListener != null) {
                mStatusChangedListener.onStatusChanged(mCurrentState);
            }
        }
    };

    private BroadcastReceiver byteCountBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both extras are running totals for the session; a missing extra reads as 0.
            long bytesIn = intent.getLongExtra("bytesIn", 0);
            long bytesOut = intent.getLongExtra("bytesOut", 0);
            long now = System.currentTimeMillis();
            long elapsed = now - mLastTick;
            long diffIn = bytesIn - mBytesIn;
            long diffOut = bytesOut - mBytesOut;
            // The stored values are replaced before the speeds are worked out; the local
            // differences already hold what the calculation needs.
            mBytesIn = bytesIn;
            mBytesOut = bytesOut;
            mLastTick = now;
            // bytes per second since the previous update
            long speedIn;
            long speedOut;
            // Two broadcasts in the same millisecond would divide by zero, so both speeds are
            // reported as 0 instead.
            if (elapsed != 0) {
                // Example: totals going from 1,000 to 51,000 bytes in over 2,000 ms give diffIn
                // 50,000 and speedIn 50,000 * 1000 / 2000 = 25,000 bytes per second.
                speedIn = diffIn * 1000 / elapsed;
                speedOut = diffOut * 1000 / elapsed;
            } else {
                speedIn = 0;
                speedOut = 0;
            }
            if (mBytesUpdatedListener != null) {
                mBytesUpdatedListener.updateByteCount(bytesIn, bytesOut, speedIn, speedOut);
            }
        }
    };

    /**
     * Totals from the latest byte-count broadcast; connect resets both to 0.
     */
    public long getBytesIn() {
        return mBytesIn;
    }

    public long getBytesOut() {
        return mBytesOut;
    }

    /**
     * Set by the constructor, so it refers to the most recently created SDKCore.
     */
    public static SDKCore instance;

    /**
     * Returns the existing object if one was created; otherwise constructs one, whose constructor
     * stores itself in instance, so later calls return that same object.
     */
    public static SDKCore getInstance() {
        if (instance != null) {
            return instance;
        }
        return new SDKCore();
    }

    public SDKCore() {
        instance = this;
    }

    public void setBytesUpdatedListener(BytesUpdatedListener listener) {
        this.mBytesUpdatedListener = listener;
    }

    public void setStatusChangedListener(ConnectStatusChangedListener listener) {
        this.mStatusChangedListener = listener;
    }

    /**
     * Passes a fixed token domain and no listener, so the outcome shows only in the stored account
     * details and isLoggedIn.
     */
    public void login(String username, String password) {
        login(username, password, "keenow", null);
    }

    /**
     * Derives a host string from the API domain: the regex ".com" removes each match and the rest
     * is lowercased, so "Example.com" becomes "example".
     */
    public void login(String username, String password, LoginListener resultListener) {
        String host = mAPIDomain.replaceAll(".com", "").toLowerCase();
        login(username, password, host, resultListener);
    }

    /**
     * Country code of the app's current locale, sent with anonymous mobile account lookups.
     */
    private String getCountry() {
        return mContext.getResources().getConfiguration().locale.getCountry();
    }

    /**
     * Exchanges email and password for a short and long token pair, sending the credentials in the
     * body with an empty authorization header.
     */
    private void getLongToken(String username, String password, LongTokenCallback callback) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("email", username);
        values.put("password", password);
        ApiClient.getApiInteface().refreshToken(values, "").enqueue(new Callback<RefreshTokenResponse>() {
            @Override
            public void onResponse(Call<RefreshTokenResponse> call, Response<RefreshTokenResponse> response) {
                if (response.isSuccessful()) {
                    callback.onGetToken(response.body().shortToken, response.body().longToken);
                } else {
                    callback.onGetToken(null, null);
                }
            }

            @Override
            public void onFailure(Call<RefreshTokenResponse> call, Throwable t) {
                callback.onGetToken(null, null);
            }
        });
    }

    /**
     * Trades a long token for a short one through the same refresh endpoint, this time with the
     * long token as a Bearer header and an empty body.
     */
    public void getShortToken(String longToken, TokenCallback callback) {
        HashMap<String, String> values = new HashMap<String, String>();
        String authHeader = "Bearer " + longToken;
        ApiClient.getApiInteface().refreshToken(values, authHeader).enqueue(new Callback<RefreshTokenResponse>() {
            @Override
            public void onResponse(Call<RefreshTokenResponse> call, Response<RefreshTokenResponse> response) {
                if (response.isSuccessful()) {
                    // The prefix is added here, so callers pass the token straight into API calls
                    // as an authorization header.
                    callback.onGetToken("Bearer " + response.body().shortToken, response.body().lastProductChange);
                } else {
                    callback.onGetToken(null, 0);
                }
            }

            @Override
            public void onFailure(Call<RefreshTokenResponse> call, Throwable t) {
                callback.onGetToken(null, 0);
            }
        });
    }

    /**
     * Accepts four kinds of username: "$$token$$" with a long token as password, "$$short_token$$"
     * with a short token, an anonymous ID prefixed "$RCAnonymousID:", or an email with its
     * password. Every path ends in the same account details callback, which stores the account and
     * reports to the listener.
     */
    public void login(String username, String password, String tokenDomain, LoginListener resultListener) {
        // Captured by the callback below and rewritten for token logins, so what gets stored is a
        // token pair rather than the plain password.
        UserData data = new UserData(username, password);
        Callback<AccountDetailsResponse> accountDetailsCallback = new Callback<AccountDetailsResponse>() {
            @Override
            public void onResponse(Call<AccountDetailsResponse> call, Response<AccountDetailsResponse> response) {
                if (response.isSuccessful()) {
                    AccountDetailsResponse accountDetailsResponse = response.body();

                    // An HTTP success can still carry a failed result; only "success" goes on, and
                    // anything else reports LOGIN_FAILED.
                    if (accountDetailsResponse.result.equals("success")) {
                        Product product = null;

                        // The loop keeps the last product in the list; an empty or missing list
                        // leaves product null.
                        if (accountDetailsResponse.products != null) {
                            for (Product p : accountDetailsResponse.products.productList) {
                                product = p;
                            }
                        }

                        // A short-token login is stored as a long-token login, so later sessions
                        // can refresh with the long token from this response.
                        if ("$$short_token$$".equals(data.getUserName())) {
                            data.setUserName("$$token$$");
                            data.setPassword(accountDetailsResponse.longToken);
                        }
                        if (product != null) {
                            // Tunnel credentials come from the product, not from the account
                            // login.
                            mVPNConfig = new VpnConfig(product.vpnUserName, product.vpnUserPassword, mContext.getPackageName());

                            // productType "1" is stored as paid and every other value as free;
                            // debug is on only for the exact string "on".
                            AccountDetails accountDetails = new AccountDetails(data.getUserName(), data.getPassword(), product.vpnUserName, product.vpnUserPassword, product.name, product.nextDueDate, product.status, !"1".equals(product.productType), "on".equals(accountDetailsResponse.debug), product.expiredTs, product.id, accountDetailsResponse.clientId, accountDetailsResponse.lastProductChange, accountDetailsResponse.longToken, accountDetailsResponse.getFirstName(), accountDetailsResponse.getLastName(), accountDetailsResponse.getCompanyName());
                            setAccountDetails(accountDetails);
                            if (resultListener != null) {
                                resultListener.onLoginSuccess(accountDetails);
                            }
                        } else {
                            // With no product the account is still stored, marked free and without
                            // VPN credentials, so isLoggedIn becomes true while the listener gets
                            // NO_ACTIVE_PLAN; mVPNConfig keeps its previous value.
                            AccountDetails accountDetails = new AccountDetails(data.getUserName(), data.getPassword(), null, null, null, null, null, true, false, 0, 0, null, 0, accountDetailsResponse.longToken, "", "", "");
                            setAccountDetails(accountDetails);

                            if (resultListener != null) {
                                resultListener.onLoginFailed(LoginListener.FailReason.NO_ACTIVE_PLAN);
                            }
                        }
                    } else {
                        if (resultListener != null) {
                            resultListener.onLoginFailed(LoginListener.FailReason.LOGIN_FAILED);
                        }
                    }
                } else {
                    if (resultListener != null) {
                        resultListener.onLoginFailed(LoginListener.FailReason.LOGIN_FAILED);
                    }
                }
            }

            @Override
            public void onFailure(Call<AccountDetailsResponse> call, Throwable t) {
                if (resultListener != null) {
                    resultListener.onLoginFailed(LoginListener.FailReason.LOGIN_FAILED);
                }
            }
        };

        // The password is a long token: trade it for a short one first, then fetch the account
        // details with it.
        if ("$$token$$".equals(username)) {
            getShortToken(password, new TokenCallback() {
                @Override
                public void onGetToken(String token, long lastProductChange) {
                    if (token == null) {
                        if (resultListener != null) {
                            resultListener.onLoginFailed(LoginListener.FailReason.LOGIN_FAILED);
                        }
                    } else {
                        ApiClient.getApiInteface().getAccountDetails(token).enqueue(accountDetailsCallback);
                    }
                }
            });
        } else if ("$$short_token$$".equals(username)) {
            // The password is already a short token and goes into the header directly.
            ApiClient.getApiInteface().getAccountDetails("Bearer " + password).enqueue(accountDetailsCallback);
        } else if (username.startsWith("$RCAnonymousID:")) {
            // Anonymous IDs fetch details without a token, sending the locale country instead.
            ApiClient.getApiInteface().getMobileAccountDetails(username, getCountry()).enqueue(accountDetailsCallback);
        } else {
            // Plain credentials: get both tokens, then replace the stored credentials with
            // "$$token$$" and the long token before fetching the details.
            getLongToken(username, password, new LongTokenCallback() {
                @Override
                public void onGetToken(String shortToken, String longToken) {
                    // Either token missing counts as a failed login.
                    if ((shortToken == null) || (longToken == null)) {
                        if (resultListener != null) {
                            resultListener.onLoginFailed(LoginListener.FailReason.LOGIN_FAILED);
                        }
                    } else {
                        data.setUserName("$$token$$");
                        data.setPassword(longToken);
                        ApiClient.getApiInteface().getAccountDetails("Bearer " + shortToken).enqueue(accountDetailsCallback);
                    }
                }
            });
        }
    }

    /**
     * Restores the stored account for the current API domain and rebuilds the tunnel credentials
     * from it; with nothing stored both become null, which reads as logged out.
     */
    private void loadAccountDetails() {
        // The storage key replaces each dot with two underscores, so "api.example.com" becomes
        // "api__example__com" and each domain keeps its own account.
        accountDetails = Preferences.getAccountDetails(mContext, mAPIDomain.replaceAll("\\.", "__"));
        if (accountDetails != null) {
            mVPNConfig = new VpnConfig(accountDetails.getUserName(), accountDetails.getPassword(), mContext.getPackageName());

        } else {
            mVPNConfig = null;
        }
    }

    /**
     * Writes to Preferences and memory together so the two stay in step; mVPNConfig is left alone.
     */
    private void setAccountDetails(AccountDetails details) {
        Preferences.setAccountDetails(mContext, mAPIDomain.replaceAll("\\.", "__"), details);
        accountDetails = details;
    }

    /**
     * Package-level variant that also rebuilds the tunnel credentials from the given details.
     */
    void setAccountDetailsAndVPNConfig(AccountDetails details) {
        setAccountDetails(details);
        mVPNConfig = new VpnConfig(details.getUserName(), details.getPassword(), mContext.getPackageName());
    }

    /**
     * Removes the stored account for the current domain only.
     */
    private void clearAccountDetails() {
        Preferences.clearAccountDetails(mContext, mAPIDomain.replaceAll("\\.", "__"));
        accountDetails = null;
    }

    /**
     * Copies the current account with new VPN credentials and saves it, passing 0 where login
     * passes the product id; mVPNConfig is not rebuilt, and the listener must not be null.
     */
    public void setAccountDetails(String vpnUsername, String vpnPassword, ResultListener resultListener) {
        if (accountDetails == null) {
            resultListener.onFailed();
            return;
        }
        AccountDetails account = new AccountDetails(accountDetails.getEmail(),
                accountDetails.getAccountPassword(),
                vpnUsername,
                vpnPassword,
                accountDetails.getAccountType(),
                accountDetails.getExpDate(),
                accountDetails.getAccountStatus(),
                accountDetails.isFree(),
                accountDetails.isDebug(),
                accountDetails.getExpired(), 0, accountDetails.getClientId(),
                accountDetails.getLastProductChange(), accountDetails.getLongToken(),
                accountDetails.getFirstName(), accountDetails.getLastName(),
                accountDetails.getCompanyName()

        );
        setAccountDetails(account);
        resultListener.onSuccess();
    }

    /**
     * Reports the bandwidth of the first entry; an empty list, or a null body such as an
     * unsuccessful status leaves, reports onFailed. The listener must not be null.
     */
    public void getBandwidth(String protocol, BandwidthListener resultListener) {
        ApiClient.getBandwidthInterface().getBandwidth(protocol).enqueue(new Callback<List<BandwidthResponse>>() {
            @Override
            public void onResponse(Call<List<BandwidthResponse>> call, Response<List<BandwidthResponse>> response) {
                List<BandwidthResponse> resp = response.body();
                if (resp != null && resp.size() > 0) {
                    resultListener.onSuccess(resp.get(0).getBandwidth());
                } else {
                    resultListener.onFailed();
                }
            }

            @Override
            public void onFailure(Call<List<BandwidthResponse>> call, Throwable t) {
                resultListener.onFailed();
            }
        });
    }

    /**
     * Registers a new client with the API key, sending domain as the account "type". Name fields
     * are left out when null, and an empty key fails at once with "No API key provided".
     */
    public void createAccount(String email, String password, String domain, String country, String firstName, String lastName, String companyName, AddClientListener resultListener) {
        if ("".equals(mAPIKey)) {
            if (resultListener != null) {
                resultListener.onFailed("No API key provided");
            }
            return;
        }
        HashMap<String, Object> values = new HashMap<String, Object>();
        values.put("email", email);
        values.put("password", password);
        values.put("country", country);
        values.put("type", domain);
        values.put("apikey", mAPIKey);
        // Sent as a fixed 1 with every registration.
        values.put("use_insecured_passwords", 1);

        if (firstName != null) {
            values.put("first_name", firstName);
        }
        if (lastName != null) {
            values.put("last_name", lastName);
        }
        if (companyName != null) {
            values.put("company_name", companyName);
        }
        Call<AddClientResponse> call = ApiClient.getApiInteface().addClient(values);
        // The double cast through Call<?> only satisfies the compiler; generics are erased at run
        // time, so runCall handles this response like any CommonResponse.
        runCall((Call<CommonResponse>) (Call<?>) call, new ResponseListener() {
            @Override
            public void onSuccess(CommonResponse response) {
                if (resultListener != null) {
                    resultListener.onSuccess();
                }
            }

            @Override
            public void onFailed(String message) {
                if (resultListener != null) {
                    resultListener.onFailed(message);
                }
            }
        });
    }

    /**
     * Checks the key and login, trades the stored long token for a short one, then posts the API
     * key under that token to close the client's account.
     */
    public void closeAccount(AddClientListener resultListener) {
        if ("".equals(mAPIKey)) {
            if (resultListener != null) {
                resultListener.onFailed("No API key provided");
            }
            return;
        }
        if (accountDetails == null) {
            if (resultListener != null) {
                resultListener.onFailed("User is not logged in");
            }
            return;
        }
        getShortToken(accountDetails.getLongToken(), new TokenCallback() {
            @Override
            public void onGetToken(String token, long lastProductChange) {
                HashMap<String, Object> values = new HashMap<String, Object>();
                values.put("apikey", mAPIKey);
                Call<CommonResponse> call = ApiClient.getApiInteface().closeClient(token, values);
                runCall(call, new ResponseListener() {
                    @Override
                    public void onSuccess(CommonResponse response) {
                        if (resultListener != null) {
                            resultListener.onSuccess();
                        }
                    }

                    @Override
                    public void onFailed(String message) {
                        if (resultListener != null) {
                            resultListener.onFailed(message);
                        }
                    }
                });
            }
        });
    }

    /**
     * Same steps as closeAccount, adding a cancellation type to the request.
     */
    public void cancelPlan(String cancelType, AddClientListener resultListener) {
        if ("".equals(mAPIKey)) {
            if (resultListener != null) {
                resultListener.onFailed("No API key provided");
            }
            return;
        }
        if (accountDetails == null) {
            if (resultListener != null) {
                resultListener.onFailed("User is not logged in");
            }
            return;
        }
        getShortToken(accountDetails.getLongToken(), new TokenCallback() {
            @Override
            public void onGetToken(String token, long lastProductChange) {
                HashMap<String, Object> values = new HashMap<String, Object>();
                values.put("apikey", mAPIKey);
                // A null or empty type is sent as "other".
                if ((cancelType != null) && (!"".equals(cancelType))) {
                    values.put("type", cancelType);
                } else {
                    values.put("type", "other");
                }
                Call<CommonResponse> call = ApiClient.getApiInteface().cancelRequest(token, values);
                runCall(call, new ResponseListener() {
                    @Override
                    public void onSuccess(CommonResponse response) {
                        if (resultListener != null) {
                            resultListener.onSuccess();
                        }
                    }

                    @Override
                    public void onFailed(String message) {
                        if (resultListener != null) {
                            resultListener.onFailed(message);
                        }
                    }
                });
            }
        });
    }

    /**
     * Always fails with "Not supported"; the listener must not be null.
     */
    public void resetPassword(String email, AddClientListener resultListener) {
        resultListener.onFailed("Not supported");
    }

    /**
     * Posts the contents of the cached tunnel log file; an empty or missing log posts nothing.
     */
    public void postLogs(ResultListener resultListener) {
        String logs = getVPNLog();
        postLogs(logs, resultListener);
    }

    /**
     * Splits a string into consecutive pieces of at most partitionSize characters. Example:
     * 2,500,000 characters with size 1,000,000 give pieces of 1,000,000, 1,000,000 and 500,000; an
     * empty string gives an empty list.
     */
    private static List<String> getParts(String string, int partitionSize) {
        List<String> parts = new ArrayList<String>();
        int len = string.length();
        for (int i = 0; i < len; i += partitionSize) {
            parts.add(string.substring(i, Math.min(len, i + partitionSize)));
        }
        return parts;
    }

    /**
     * Sends each piece as its own request, so the listener is called once per piece and can see
     * mixed outcomes. With no tunnel configuration, or an empty log, it returns without calling
     * the listener.
     */
    public void postLogs(String logs, ResultListener resultListener) {
        if (mVPNConfig == null) {
            return;
        }
        List<String> logParts = getParts(logs, 1000000);
        for (String part : logParts) {
            HashMap<String, Object> values = new HashMap<String, Object>();
            // Server name and port are added only when the configuration holds them.
            if (mVPNConfig.getServerName() != null) {
                values.put("server_ip", mVPNConfig.getServerName());

            }
            if (mVPNConfig.getServerPort() != null) {
                values.put("server_port", mVPNConfig.getServerPort());
            }
            values.put("timestamp", System.currentTimeMillis());
            // Needs a logged-in account, since the email is read from the stored details.
            values.put("client_email", getAccountDetails().getEmail());
            values.put("data", part);
            Call<ResponseBody> call = ApiClient.getApiInteface().postLog(values);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        if (resultListener != null) {
                            resultListener.onSuccess();
                        }
                    } else {
                        if (resultListener != null) {
                            resultListener.onFailed();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if (resultListener != null) {
                        resultListener.onFailed();
                    }
                }
            });
        }
    }

    /**
     * Drops the stored account for the current domain and calls invalidate on KeyManager's shared
     * instance; mVPNConfig is left as it was.
     */
    public void logout() {
        clearAccountDetails();
        KeyManager.instance.invalidate();
    }

    public AccountDetails getAccountDetails() {
        return accountDetails;
    }

    /**
     * These getters return an empty string, not null, when logged out.
     */
    public String getAccountEmail() {
        if (accountDetails != null) {
            return accountDetails.email;
        }
        return "";
    }

    /**
     * After a login without a product, this and the next two fields hold null even though the user
     * is logged in.
     */
    public String getAccountType() {
        if (accountDetails != null) {
            return accountDetails.accountType;
        }
        return "";
    }

    public String getAccountExpDate() {
        if (accountDetails != null) {
            return accountDetails.expDate;
        }
        return "";
    }

    public String getAccountStatus() {
        if (accountDetails != null) {
            return accountDetails.accountStatus;
        }
        return "";
    }

    /**
     * Fetches the full or reduced server list, caching the reduced one under keys with a "_NP"
     * suffix. A status call first reports the server's last update time; the list is downloaded
     * only when that status is unavailable or newer than the cached time, and otherwise the cached
     * JSON is returned.
     */
    public void getServerList(final Boolean full, final com.renlalin.vpnsdk.interfaces.ServerListListener serverListListener) {
        ApiInterface api = ApiClient.getApiInteface(ApiClient.BASE_URL);
        final Call<ServerListStatus> statusCall = api.getServerListStatus();
        final Call<List<ServerInfo>> servCall;
        final String postfix;
        if (full) {
            servCall = api.getServerList();
            postfix = "";
        } else {
            servCall = api.getNPServerList();
            postfix = "_NP";
        }
        // Read once before the status request; both callbacks compare against this snapshot.
        DatabaseHandler db = new DatabaseHandler(mContext);
        String last_ts = db.getRegistryValue("SERVER_LIST_TS" + postfix);

        statusCall.enqueue(new Callback<ServerListStatus>() {
            @Override
            public void onResponse(Call<ServerListStatus> call, Response<ServerListStatus> response) {
                // No cached timestamp counts as 0, so any positive server time triggers a
                // download.
                long prev_ts = last_ts != null ? Long.parseLong(last_ts) : 0;
                ServerListStatus newStatus = null;
                if (response.isSuccessful() && response.code() == 200) {
                    newStatus = response.body();
                }

                // Example: cached 100 and server 150 download the list; cached 150 and server 150
                // use the cache. A failed status gives 0 here and still downloads.
                long new_ts = newStatus != null ? newStatus.lastUpdate : 0;

                // reload the list unless the cached copy is known to be current
                if (newStatus == null || new_ts > prev_ts) {
                    servCall.enqueue(new Callback<List<ServerInfo>>() {
                        @Override
                        public void onResponse(Call<List<ServerInfo>> call, Response<List<ServerInfo>> response) {
                            if (response.isSuccessful()) {
                                List<ServerInfo> serverList = response.body();
                                // The new time is saved with the list; after a download prompted
                                // by a failed status that time is 0, so the next positive server
                                // time downloads again.
                                db.setRegistryValue("SERVER_LIST_TS" + postfix, Long.toString(new_ts));
                                db.setRegistryValue("SERVER_LIST" + postfix, new Gson().toJson(serverList));
                                if (serverListListener != null) {
                                    serverListListener.onSuccess(serverList);
                                }
                            } else {
                                if (serverListListener != null) {
                                    serverListListener.onFailed();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<List<ServerInfo>> call, Throwable t) {
                            if (serverListListener != null) {
                                serverListListener.onFailed();
                            }
                        }
                    });
                } else {
                    // An up-to-date cache without a stored list reports onFailed.
                    if (serverListListener != null) {
                        String data = db.getRegistryValue("SERVER_LIST" + postfix);
                        if (data == null) {
                            serverListListener.onFailed();
                        } else {
                            // TypeToken keeps the element type, which Gson needs to rebuild
                            // ServerInfo objects rather than generic maps.
                            Type type = new TypeToken<ArrayList<ServerInfo>>() {
                            }.getType();
                            List<ServerInfo> serverList = new Gson().fromJson(data, type);
                            serverListListener.onSuccess(serverList);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerListStatus> call, Throwable t) {
                // When the status request fails outright, the cached list is served as it is, with
                // no download attempt.
                if (serverListListener != null) {
                    String data = db.getRegistryValue("SERVER_LIST" + postfix);
                    if (data == null) {
                        serverListListener.onFailed();
                    } else {
                        Type type = new TypeToken<ArrayList<ServerInfo>>() {
                        }.getType();
                        List<ServerInfo> serverList = new Gson().fromJson(data, type);
                        serverListListener.onSuccess(serverList);
                    }

                }
            }
        });
    }

    /**
     * Builds an IKEv2 profile with the server name as address and the VPN user name as identity,
     * authenticated by user name and password; mVPNConfig must be set.
     */
    public Ikev2VpnProfile generateIkev2Profile(String serverName) {
        Ikev2VpnProfile.Builder builder = new Ikev2VpnProfile.Builder(serverName, mVPNConfig.getUserName());
        builder.setAuthUsernamePassword(mVPNConfig.getUserName(), mVPNConfig.getPassword(), null);
        return builder.build();
    }

    /**
     * Passes a null endpoint and no all-networks routing, so it suits only protocols that do not
     * read an endpoint.
     */
    public void connect(String serverName, String protocol, String port, ConnectStatusChangedListener resultListener) {
        connect(serverName, protocol, port, null, false, resultListener);
    }

    /**
     * Broadcasts a status inside the app; statusBroadcastReceiver receives it and updates
     * mCurrentState and the listener like any tunnel status.
     */
    private void sendStatusUpdate(String status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("status", status);
        mContext.sendBroadcast(intent);
    }

    /**
     * Replaces the status listener, then picks a path by protocol, and without tunnel credentials
     * does nothing, not even a status. "wg" and "ss2" fetch per-device data from KeyManager first
     * and report FINISHED for free accounts or missing data. "ipsec" on Android 11 and later
     * starts the platform profile; every other protocol, and "ipsec" on older versions, writes a
     * configuration from the endpoint and reports CONNECTING.
     */
    public void connect(String serverName, String protocol, String port, String servEndPoint, boolean allNetworks, ConnectStatusChangedListener resultListener) {
        mStatusChangedListener = resultListener;
        if (mVPNConfig != null) {
            // Counters restart with each connection, so the first byte-count difference is
            // measured from zero.
            mBytesIn = 0;
            mBytesOut = 0;
            if ("wg".equals(protocol)) {
                // accountDetails must be non-null on this path, and servEndPoint too when the
                // account is not free.
                if (accountDetails.isFree()) {
                    sendStatusUpdate("FINISHED");
                } else {
                    // The Android ID serves as the device identifier for the key request.
                    String deviceId = getUUID();
                    // endpoint holds the server public key, optionally followed by an IPv6 prefix
                    String[] ipParts = servEndPoint.split(" ");
                    String serverKey = ipParts[0];
                    // An endpoint of the form "<key> <prefix>" yields serverKey "<key>", ip6
                    // "<prefix>" and ipv6enabled "1". An endpoint without a space yields ip6 null
                    // and "0".
                    final String ip6 = ipParts.length > 1 ? ipParts[1] : null;
                    String ipv6enabled = ip6 == null ? "0" : "1";
                    // Token logins send the long token; other logins send the stored account
                    // password.
                    String token = "$$token$$".equals(accountDetails.getEmail()) ? accountDetails.getLongToken() : accountDetails.getAccountPassword();
                    KeyManager.instance.getWGConnectData(accountDetails.getEmail(), token, deviceId, ipv6enabled, new KeyManager.Callback<KeyManager.WGConfigData>() {
                        @Override
                        public void onResult(KeyManager.WGConfigData wg, KeyManager.DnsConfig dnsConfig) {
                            // Either piece missing ends the attempt with a FINISHED status.
                            if ((wg == null) || (dnsConfig == null)) {
                                sendStatusUpdate("FINISHED");
                                return;
                            }
                            // The configuration text arrives through a callback; only then is it
                            // written as the client configuration, with empty server name and port
                            // since those went into generateWgConfig.
                            mVPNConfig.generateWgConfig(mContext, serverName, port, serverKey, wg.getKey(), wg.getFullIp(ip6), dnsConfig, new ConfigListener() {
                                @Override
                                public void onConfigReceived(String cfg) {
                                    mVPNConfig.generateConfigFileForClient(mContext, "", "wg", "", allNetworks, cfg, mDisallowedPackages);
                                }
                            });
                        }
                    });
                }
            } else if ("ss2".equals(protocol)) {
                if (accountDetails.isFree()) {
                    sendStatusUpdate("FINISHED");
                } else {
                    String deviceId = getUUID();
                    String token = "$$token$$".equals(accountDetails.getEmail()) ? accountDetails.getLongToken() : accountDetails.getAccountPassword();

                    KeyManager.instance.getSS2ConnectData(accountDetails.getEmail(), token, deviceId, new KeyManager.Callback<String>() {
                        @Override
                        public void onResult(String data, KeyManager.DnsConfig dnsConfig) {
                            if ((data == null) || (dnsConfig == null)) {
                                sendStatusUpdate("FINISHED");
                                return;
                            }
                            // Unlike "wg", this path reports CONNECTING itself before writing the
                            // configuration.
                            sendStatusUpdate("CONNECTING");
                            // Appends both DNS servers with "&&&" separators: data "X" with DNS
                            // "A" and "B" becomes "X&&&A&&&B".
                            data += "&&&" + dnsConfig.getDns1() + "&&&" + dnsConfig.getDns2();
                            mVPNConfig.generateConfigFileForClient(mContext, serverName, "ss2", port, allNetworks, data, mDisallowedPackages);
                        }
                    });
                }

            } else if ("ipsec".equals(protocol) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)) {
                // Starts only a profile already provisioned with the platform VpnManager; Android
                // 13 and later use the session variant of the call.
                VpnManager vpnManager = (VpnManager) mContext.getSystemService(Context.VPN_MANAGEMENT_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    vpnManager.startProvisionedVpnProfileSession();
                } else {
                    vpnManager.startProvisionedVpnProfile();
                }

            } else {
                // The endpoint becomes the configuration's data argument and is null when called
                // through the short connect overload.
                mVPNConfig.generateConfigFileForClient(mContext, serverName, protocol, port, allNetworks, servEndPoint, mDisallowedPackages);
                sendStatusUpdate("CONNECTING");
            }
        }
    }

    /**
     * Command codes put in the "CMD" extra of control broadcasts.
     */
    private static final int CMD_DISCONNECT = 1;
    private static final int CMD_UPDATE_STATE = 2;

    /**
     * Sends a command to the tunnel service through the app-local control action.
     */
    private void sendServiceCommand(int cmd) {
        Intent intent = new Intent(BROADCAST_CONTROL);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("CMD", cmd);
        mContext.sendBroadcast(intent);
    }

    /**
     * Android 13 and later require an exported flag for runtime receivers; not exported keeps
     * other apps from sending these actions to them.
     */
    private void registerAppReceiver(BroadcastReceiver br, String action) {
        IntentFilter filter = new IntentFilter(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(br, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(br, filter);
        }
    }

    /**
     * When the tunnel service runs, the disconnect is left to it and the state here is not
     * changed. Otherwise any IKEv2 VPN seen on Android 11 and later is stopped and its provisioned
     * profile deleted, and NOT_CONNECTED is reported right away.
     */
    public void disconnect() {
        if (isServiceRunning(OpenVPNService.class)) {
            sendServiceCommand(CMD_DISCONNECT);
        } else {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) && isIkev2Up()) {
                VpnManager vpnMgr = (VpnManager) mContext.getSystemService(Context.VPN_MANAGEMENT_SERVICE);
                vpnMgr.stopProvisionedVpnProfile();
                vpnMgr.deleteProvisionedVpnProfile();
            }
            mCurrentState = OpenVPNState.NOT_CONNECTED;
            if (mStatusChangedListener != null) {
                mStatusChangedListener.onStatusChanged(mCurrentState);
            }
        }
    }

    /**
     * Stores the context and API key, derives the broadcast actions, loads the stored account and
     * registers the receivers and network callback; always returns null.
     */
    public String initializeSDK(Context context, String apiKey) {
        mContext = context;

        mAPIKey = apiKey;

        String APP_ID = context.getPackageName();
        // Actions are scoped by package name: package "com.example.app" gives
        // "com.example.app.VPN_STATUS".
        BROADCAST_STATUS = APP_ID + ".VPN_STATUS";
        BROADCAST_BYTECOUNT = APP_ID + ".BYTECOUNT";
        BROADCAST_CONTROL = APP_ID + ".VPNSERVICE";

        loadAccountDetails();

        // Registration errors are ignored, which leaves status and byte updates silent.
        try {
            registerAppReceiver(statusBroadcastReceiver, BROADCAST_STATUS);
            registerAppReceiver(byteCountBroadcastReceiver, BROADCAST_BYTECOUNT);
        } catch (Exception e) {
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // One callback for the process: a second initialization does not add another
            if (mNetworkCallback == null) {
                mNetworkCallback = new NetworkCallback();
                manager.registerDefaultNetworkCallback(mNetworkCallback);
            }
        }

        return null;
    }

    /**
     * Any state whose level is above 0 counts as active.
     */
    public boolean isVpnActive() {
        return mCurrentState.getLevel() > 0;
    }

    public boolean isLoggedIn() {
        return accountDetails != null;
    }

    /**
     * Static, so it reaches the SDK only through SDKCore.instance; each capability change of the
     * default network re-runs updateState for IKEv2.
     */
    public static class NetworkCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
            instance.updateState(VPNSDK.VPN_TYPES.IKEv2);
        }
    }

    /**
     * True when another process, whose name does not contain this app's package, has the name in
     * Constants.PROCESS_NAME.
     */
    public boolean isRunningOtherKenowVPNProcess() {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
            if (!info.processName.contains(mContext.getPackageName())) {
                if (info.processName.equals(Constants.PROCESS_NAME)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check for versions below Android 6, using the deprecated NetworkInfo API.
     */
    private boolean isNetworkAvailableDeprecated(ConnectivityManager connectivityManager) {
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * On Android 6 and later a network counts only if its transport is Wi-Fi, cellular, Ethernet
     * or Bluetooth; a network with only the VPN transport gives false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            if (network == null) {
                return false;
            }
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            return capabilities != null
                    && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
        } else {
            return isNetworkAvailableDeprecated(connectivityManager);
        }
    }

    /**
     * Returns Settings.Secure.ANDROID_ID, used as the device id for "wg" and "ss2" key requests.
     */
    public String getUUID() {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Reads /proc/cpuinfo through cat, appending chunks decoded with the default charset; an I/O
     * error returns whatever was read so far, possibly an empty string.
     */
    public String getCPUInfo() {
        String cpuInfo = "";
        String[] args = { "/system/bin/cat", "/proc/cpuinfo" };
        ProcessBuilder pb = new ProcessBuilder(args);
        Process process;
        try {
            process = pb.start();
            InputStream is = process.getInputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = is.read(buffer)) != -1) {
                cpuInfo = cpuInfo + new String(buffer, 0, read);
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cpuInfo;
    }

    /**
     * A case-insensitive substring test over the whole cpuinfo text, so "aes" anywhere, such as in
     * a flags line, counts.
     */
    public boolean isAESSupproted() {
        return getCPUInfo().toLowerCase().contains("aes");
    }

    /**
     * Pings an address four times and returns three strings: index 0 the average time, index 1 the
     * full min/avg/max/mdev group, index 2 the loss percentage digits. Entries stay null when the
     * output lacks them.
     */
    public String[] getLatencyAndPacketLost(String ip) {
        int countTimes = 4;
        String[] pingValues = new String[3];

        String results = executeCMD("/system/bin/ping", "-c "+countTimes, ip);

        // Matches a whitespace-bounded run of four slash-separated fields; the loop keeps the last
        // match, so for "rtt min/avg/max/mdev = 10.1/12.3/15.0/1.2 ms" it ends on the numbers, not
        // the header.
        Pattern avgPattern = Pattern.compile("\\s\\S+/\\S+/\\S+/\\S+\\s");
        Pattern plPattern = Pattern.compile("\\d+%\\spacket\\sloss");
        Pattern pl2Pattern = Pattern.compile("\\d+");

        if (!TextUtils.isEmpty(results)) {
            String avg = "";
            String pl = "";

            Matcher matcher = avgPattern.matcher(results);
            while (matcher.find()) {
                avg = matcher.group();
            }
            if (!TextUtils.isEmpty(avg)) {
                pingValues[1] = avg.trim();
                // Splitting " 10.1/12.3/15.0/1.2 " puts the average "12.3" at index 1.
                String[] parts = avg.split("/");
                if (parts != null && parts.length > 2) {
                    pingValues[0] = parts[1];
                }
            }

            // From "25% packet loss" the last digit run below gives "25".
            matcher = plPattern.matcher(results);
            String temp = "";
            while (matcher.find()) {
                temp = matcher.group();
            }

            matcher = pl2Pattern.matcher(temp);
            while (matcher.find()) {
                pl = matcher.group();
            }
            if (!TextUtils.isEmpty(pl)) {
                pingValues[2] = pl;
            }
        }
        return pingValues;
    }

    /**
     * Runs a command and returns its standard output with a "\n" after each line; standard error
     * is not read, and an I/O error returns the output collected so far.
     */
    public String executeCMD(String... cmd) {
        StringBuffer result = new StringBuffer();
        ProcessBuilder pb = new ProcessBuilder(cmd);
        Process process;
        try {
            process = pb.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            while (line != null) {
                result.append(line + "\n");
                line = reader.readLine();
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    public void setAPIKey(String APIKey) {
        mAPIKey = APIKey;
    }

    /**
     * Switches the API endpoint and reloads the account stored for that domain, replacing the
     * logged-in state in memory.
     */
    public void setAPIDomain(String APIDomain) {
        ApiClient.setApiDomain(APIDomain);
        mAPIDomain = APIDomain;
        loadAccountDetails();
    }

    public void setLogging(boolean value) {
        ApiClient.setLogging(value);
    }

    /**
     * Returns the tunnel log from the cache directory, or an empty string without a context,
     * without the file, or when reading fails.
     */
    public String getVPNLog() {
        if (mContext == null) {
            return "";
        }
        String out = "";
        File log = new File(mContext.getCacheDir().getAbsolutePath() + File.separator + "openvpn.log");
        if (log.exists()) {
            try {
                out = SDKCore.getStringFromFile(mContext.getCacheDir().getAbsolutePath() + File.separator + "openvpn.log");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return out;
    }

    /**
     * Lines are rejoined with "\n", so line endings come out as "\n" and non-empty input always
     * ends with one.
     */
    public static String convertStreamToString(java.io.InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Reads a whole file as text with the platform default charset.
     */
    public static String getStringFromFile(String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        fin.close();
        return ret;
    }

    /**
     * Opens a plain TCP connection with no explicit timeout, so it blocks until the connect
     * finishes; any exception, including a refused connection or a call from the main thread,
     * gives false.
     */
    public boolean isPortOpened(String ipAddress, int port) {
        boolean isOpened = false;
        Socket consocket = null;
        try {
            consocket = new Socket(ipAddress, port);
            consocket.close();
            isOpened = true;
        } catch (Exception e) {
        }
        return isOpened;
    }

    /**
     * Looks for any network without NET_CAPABILITY_NOT_VPN whose owner uid is positive;
     * getOwnerUid needs Android 10, and the callers check for Android 11 first.
     */
    private boolean isIkev2Up() {
        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = connManager.getAllNetworks();
        for (Network n : networks) {
            NetworkCapabilities cap = connManager.getNetworkCapabilities(n);
            // a VPN network owned by an app indicates an active IKEv2 profile
            if ((cap != null) && !cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                int owner = cap.getOwnerUid();
                if (owner > 0) {
                    Log.d("NETWORK_CAP", "VPN network up detected. Owner " + owner);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches running services by class name; on recent Android versions getRunningServices lists
     * only the caller's own services, which covers the tunnel service.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * When the service is not running, VPN type IKEv2 means re-check for an IKEv2 VPN, and any
     * other value reports NOT_CONNECTED. Always returns null.
     */
    public String updateState(int vpnType) {
        // With the service running, the command goes out through the control broadcast and
        // mCurrentState is not changed here.
        if (isServiceRunning(OpenVPNService.class)) {
            sendServiceCommand(CMD_UPDATE_STATE);
        } else {
            if ((vpnType == VPNSDK.VPN_TYPES.IKEv2) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) && isIkev2Up()) {
                mCurrentState = OpenVPNState.CONNECTED;
            } else {
                mCurrentState = OpenVPNState.NOT_CONNECTED;
            }
            if (mStatusChangedListener != null) {
                mStatusChangedListener.onStatusChanged(mCurrentState);
            }
        }
        return null;
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException; it is
     * swallowed so pausing twice is harmless.
     */
    private void unregisterReceiver(BroadcastReceiver br) {
        try {
            if (mContext != null) {
                mContext.unregisterReceiver(br);
            }
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Stops status and byte updates until resumeSDK registers the receivers again.
     */
    public void pauseSDK() {
        unregisterReceiver(statusBroadcastReceiver);
        unregisterReceiver(byteCountBroadcastReceiver);
    }

    public void resumeSDK() {
        registerAppReceiver(statusBroadcastReceiver, BROADCAST_STATUS);
        registerAppReceiver(byteCountBroadcastReceiver, BROADCAST_BYTECOUNT);
    }

    /**
     * Like pauseSDK but logs a receiver that was not registered; mContext must be set.
     */
    public void finalizeSDK() {
        try {
            mContext.unregisterReceiver(statusBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Receiver not registered");
        }
        try {
            mContext.unregisterReceiver(byteCountBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Receiver not registered");
        }
    }



    /**
     * Stored and passed to each client configuration that connect generates.
     */
    public void setDisallowedPackages(String pkgs) {
        this.mDisallowedPackages = pkgs;
    }

    /**
     * Changes the current product to productPlan; the product id comes from the stored account
     * details, read after the token refresh.
     */
    public void changePlan(String productPlan, AddClientListener resultListener) {
        if ("".equals(mAPIKey)) {
            if (resultListener != null) {
                resultListener.onFailed("No API key provided");
            }
            return;
        }
        if (accountDetails == null) {
            if (resultListener != null) {
                resultListener.onFailed("User is not logged in");
            }
            return;
        }
        getShortToken(accountDetails.getLongToken(), new TokenCallback() {
            @Override
            public void onGetToken(String token, long lastProductChange) {
                HashMap<String, Object> values = new HashMap<String, Object>();
                values.put("product_id", accountDetails.getProductId());
                values.put("new_product_plan", productPlan);
                values.put("apikey", mAPIKey);
                Call<CommonResponse> call = ApiClient.getApiInteface().upgradeProduct(token, values);
                runCall(call, new ResponseListener() {
                    @Override
                    public void onSuccess(CommonResponse response) {
                        if (resultListener != null) {
                            resultListener.onSuccess();
                        }
                    }

                    @Override
                    public void onFailed(String message) {
                        if (resultListener != null) {
                            resultListener.onFailed(message);
                        }
                    }
                });
            }
        });
    }

    /**
     * A failed HTTP status takes the message from a JSON error body, so {"message":"Bad plan"}
     * reports "Bad plan", and anything unreadable reports an empty string. A successful status
     * still fails unless result is "success", passing on the body's own message.
     */
    private void runCall(Call<CommonResponse> call, ResponseListener responseListener) {
        call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                if ((response == null) || !response.isSuccessful()) {
                    if ((response == null) || response.errorBody() == null) {
                        responseListener.onFailed("");
                    } else {
                        try {
                            JSONObject obj = new JSONObject(response.errorBody().string());
                            String msg = obj.getString("message");
                            responseListener.onFailed(msg);
                        } catch (Exception e) {
                            responseListener.onFailed("");
                        }
                    }
                } else {
                    CommonResponse resp = response.body();
                    // Callers that cast the body back to a subtype rely on the deserialized object
                    // being that subtype.
                    if ("success".equals(resp.getResult())) {
                        responseListener.onSuccess(resp);
                    } else {
                        responseListener.onFailed(resp.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                responseListener.onFailed("");
            }
        });
    }

    /**
     * Lists the available products; the cast in onSuccess holds because the call was declared for
     * GetProductsResponse.
     */
    public void getProducts(ProductsListener resultListener) {
        if ("".equals(mAPIKey)) {
            if (resultListener != null) {
                resultListener.onFailed("No API key provided");
            }
            return;
        }
        if (accountDetails == null) {
            if (resultListener != null) {
                resultListener.onFailed("User is not logged in");
            }
            return;
        }
        getShortToken(accountDetails.getLongToken(), new TokenCallback() {
            @Override
            public void onGetToken(String token, long lastProductChange) {
                HashMap<String, Object> values = new HashMap<String, Object>();
                values.put("apikey", mAPIKey);
                Call<GetProductsResponse> call = ApiClient.getApiInteface().getProducts(token, values);
                runCall((Call<CommonResponse>) (Call<?>) call, new ResponseListener() {
                    @Override
                    public void onSuccess(CommonResponse response) {
                        if (resultListener != null) {
                            resultListener.onSuccess(((GetProductsResponse) response).products);
                        }
                    }

                    @Override
                    public void onFailed(String message) {
                        if (resultListener != null) {
                            resultListener.onFailed(message);
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads the ad blocking setting and mirrors it into KeyManager as a boolean, "1" meaning on;
     * no API key is needed.
     */
    public void getAdblock(AdblockListener resultListener) {
        if (accountDetails == null) {
            if (resultListener != null) {
                resultListener.onFailed("User is not logged in");
            }
            return;
        }
        getShortToken(accountDetails.getLongToken(), new TokenCallback() {
            @Override
            public void onGetToken(String token, long lastProductChange) {
                Call<AdblockResponse> call = ApiClient.getApiInteface().getAdblock(token);
                runCall((Call<CommonResponse>) (Call<?>) call, new ResponseListener() {
                    @Override
                    public void onSuccess(CommonResponse response) {
                        if (resultListener != null) {
                            resultListener.onSuccess(((AdblockResponse) response).getAdblock());
                        }
                        // The listener is told before KeyManager is updated.
                        KeyManager.instance.setAdblock(token, "1".equals(((AdblockResponse) response).getAdblock()));
                    }

                    @Override
                    public void onFailed(String message) {
                        if (resultListener != null) {
                            resultListener.onFailed(message);
                        }
                    }
                });
            }
        });
    }

    /**
     * KeyManager is updated before the server request, so the local setting changes even if the
     * request fails; the listener gets null on success.
     */
    public void setAdblock(final String value, AdblockListener resultListener) {
        if (accountDetails == null) {
            if (resultListener != null) {
                resultListener.onFailed("User is not logged in");
            }
            return;
        }
        getShortToken(accountDetails.getLongToken(), new TokenCallback() {
            @Override
            public void onGetToken(String token, long lastProductChange) {
                KeyManager.instance.setAdblock(token, "1".equals(value));
                HashMap<String, Object> values = new HashMap<String, Object>();
                values.put("set", value);
                Call<CommonResponse> call = ApiClient.getApiInteface().setAdblock(token, values);
                runCall(call, new ResponseListener() {
                    @Override
                    public void onSuccess(CommonResponse response) {
                        if (resultListener != null) {
                            resultListener.onSuccess(null);
                        }
                    }

                    @Override
                    public void onFailed(String message) {
                        if (resultListener != null) {
                            resultListener.onFailed(message);
                        }
                    }
                });
            }
        });
    }

    /**
     * Orders a new product of type productPlan, with the same key, login and token steps as
     * changePlan.
     */
    public void newProduct(String productPlan, AddClientListener resultListener) {
        if ("".equals(mAPIKey)) {
            if (resultListener != null) {
                resultListener.onFailed("No API key provided");
            }
            return;
        }
        if (accountDetails == null) {
            if (resultListener != null) {
                resultListener.onFailed("User is not logged in");
            }
            return;
        }
        getShortToken(accountDetails.getLongToken(), new TokenCallback() {
            @Override
            public void onGetToken(String token, long lastProductChange) {
                HashMap<String, Object> values = new HashMap<String, Object>();
                values.put("type", productPlan);
                values.put("apikey", mAPIKey);
                Call<CommonResponse> call = ApiClient.getApiInteface().newProduct(token, values);
                runCall(call, new ResponseListener() {
                    @Override
                    public void onSuccess(CommonResponse response) {
                        if (resultListener != null) {
                            resultListener.onSuccess();
                        }
                    }

                    @Override
                    public void onFailed(String message) {
                        if (resultListener != null) {
                            resultListener.onFailed(message);
                        }
                    }
                });
            }
        });
    }

}
