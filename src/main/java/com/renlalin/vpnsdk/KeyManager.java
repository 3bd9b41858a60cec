/*
 * Fetches and caches VPN connection data for two tunnel kinds, WireGuard and a password-based
 * "SS2" kind, together with the DNS servers to use. Each public entry point runs the same
 * asynchronous chain: getShortToken turns credentials into a bearer token, getAdblock decides
 * whether the adblock or the normal DNS pair applies, then getWGKey or getSS2Key supplies the key
 * and DNS data. Results are cached per bearer token in the adblock, WGConfig, SS2Config and
 * dnsCache maps on the shared instance, and invalidate empties them all. A failure at any step
 * ends in one callback with both arguments null.
 */
package com.renlalin.vpnsdk;

import android.util.Log;

import com.renlalin.vpnsdk.rest.ApiClient;
import com.renlalin.vpnsdk.rest.model.AdblockResponse;
import com.renlalin.vpnsdk.rest.model.AddKeyResponse;
import com.renlalin.vpnsdk.rest.model.AddWgKeyResponse;
import com.renlalin.vpnsdk.rest.model.CommonResponse;
import com.renlalin.vpnsdk.rest.model.RefreshTokenResponse;

import java.util.HashMap;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class KeyManager {
    /**
     * Shared singleton; the caches below live on it, so every caller of instance sees the same
     * cached keys.
     */
    public static KeyManager instance = new KeyManager();

    /**
     * Adblock flag per bearer token, filled by getAdblock or setAdblock; a present entry skips the
     * network request.
     */
    HashMap<String, Boolean> adblock = new HashMap<>();

    /**
     * Pairs a key result, either a WGConfigData or an SS2 password string, with the DNS data from
     * the same response.
     */
    private class KeyData<T> {
        T keyData;
        DnsData dnsData;

        public DnsData getDnsData() {
            return dnsData;
        }

        public T getKeyData() {
            return keyData;
        }

        KeyData(T keyData, DnsData dnsData) {
            this.keyData = keyData;
            this.dnsData = dnsData;
        }
    }

    /**
     * Outcome of runCall: onSuccess only when the HTTP call succeeded and the body's result is
     * "success", otherwise onFailed with the best message available or an empty string.
     */
    interface ResponseListener {
        void onSuccess(CommonResponse response);

        void onFailed(String message);
    }

    public static class DnsConfig {
        String dns1;
        String dns2;

        public DnsConfig(String dns1, String dns2) {
            this.dns1 = dns1;
            this.dns2 = dns2;
        }

        public String getDns1() {
            return dns1;
        }

        public String getDns2() {
            return dns2;
        }
    }

    /**
     * The two DNS pairs from a key response: normal from dns1/dns2 and adblock from the special
     * DNS fields.
     */
    private static class DnsData {
        DnsConfig normal;
        DnsConfig adblock;

        public DnsData(DnsConfig normal, DnsConfig adblock) {
            this.normal = normal;
            this.adblock = adblock;
        }

        public DnsConfig getAdblock() {
            return adblock;
        }

        public DnsConfig getNormal() {
            return normal;
        }
    }

    /**
     * WireGuard key plus the assigned IPv4 and IPv6 address parts for one token.
     */
    public static class WGConfigData {
        String ipv4;
        String ipv6;
        String key;

        public String getIpv4() {
            return ipv4;
        }

        public String getIpv6() {
            return ipv6;
        }

        public String getKey() {
            return key;
        }

        public WGConfigData(String key, String ipv4, String ipv6) {
            this.ipv4 = ipv4;
            this.ipv6 = ipv6;
            this.key = key;
        }

        public String getFullIp(String net6) {
            StringBuilder sb = new StringBuilder();

            if (ipv4 != null)
                sb.append(ipv4);

            if (net6 != null && ipv6 != null) {
                sb.append(", ");
                sb.append(net6);
                sb.append(ipv6);
            }

            return sb.toString();
        }
    }

    /**
     * SS2 password per bearer token; a cache hit needs the token in both this map and dnsCache.
     */
    HashMap<String, String> SS2Config = new HashMap<>();
    /**
     * WireGuard config per bearer token; like SS2Config, a hit also needs the token in dnsCache.
     */
    HashMap<String, WGConfigData> WGConfig = new HashMap<>();
    /**
     * DNS settings by token, shared by the WireGuard and SS2 paths.
     */
    HashMap<String, DnsData> dnsCache = new HashMap<>();

    /**
     * Drops every cached entry, so the next connect call requests the adblock status and the keys
     * again.
     */
    public void invalidate() {
        adblock.clear();
        SS2Config.clear();
        WGConfig.clear();
        dnsCache.clear();
    }

    /**
     * Seeds or overrides the adblock cache, and getAdblock then returns this value without a
     * request. The token is looked up exactly, so it must have the form getShortToken returns,
     * including the "Bearer " prefix.
     */
    public void setAdblock(String token, boolean enabled) {
        adblock.put(token, enabled);
    }

    private interface InnerCallback<T> {
        void onResult(T data);
    }

    /**
     * Hands back "Bearer " plus the short token from the response, or null on an HTTP error or a
     * network failure.
     */
    private void getShortToken(String login1, String login2, InnerCallback<String> callback) {
        HashMap<String, String> data = new HashMap<>();

        String auth = null;

        // login2 contains long token
        if ("$$token$$".equals(login1)) {
            // With the "$$token$$" marker in login1, the long token goes in the Authorization
            // header and the body map stays empty. Otherwise email and password go in the body and
            // auth stays null.
            auth = "Bearer " + login2;
        } else {
            data.put("email", login1);
            data.put("password", login2);
        }

        Call<RefreshTokenResponse> call = ApiClient.getApiInteface().refreshToken(data, auth);
        call.enqueue(new retrofit2.Callback<RefreshTokenResponse>() {
            @Override
            public void onResponse(Call<RefreshTokenResponse> call, Response<RefreshTokenResponse> response) {
                if (response.isSuccessful()) {
                    // The value already carries the scheme; later requests use it as-is and the
                    // caches use it as their key.
                    callback.onResult("Bearer " + response.body().shortToken);
                } else {
                    callback.onResult(null);
                }
            }

            @Override
            public void onFailure(Call<RefreshTokenResponse> call, Throwable t) {
                callback.onResult(null);
            }
        });
    }

    /**
     * Raw types let any call whose body is a CommonResponse share this handler; the body is cast
     * to CommonResponse.
     */
    private void runCall(Call call, ResponseListener responseListener) {
        call.enqueue(new retrofit2.Callback<CommonResponse>() {

            @Override
            public void onResponse(Call call, Response response) {
                if (response != null && response.isSuccessful()) {
                    CommonResponse commonResponse = (CommonResponse) response.body();
                    // An HTTP success counts only when the body's result field equals "success";
                    // otherwise the body's own message is reported.
                    if ("success".equals(commonResponse.getResult())) {
                        responseListener.onSuccess(commonResponse);
                    } else {
                        responseListener.onFailed(commonResponse.getMessage());
                    }
                } else {
                    if (response != null && response.errorBody() != null) {
                        try {
                            // For a non-2xx response the error body is parsed as JSON and its
                            // "message" reported; an unparsable body or a missing key falls back
                            // to "".
                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                            responseListener.onFailed(jObjError.getString("message"));
                        } catch (Exception e) {
                            responseListener.onFailed("");
                        }
                    } else {
                        responseListener.onFailed("");
                    }
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                responseListener.onFailed("");
            }
        });
    }

    /**
     * Returns the cached flag when present, otherwise asks the server and caches the answer. The
     * flag is true only when the response's adblock field is exactly "1". Failures report null and
     * are not cached, so the next call tries again.
     */
    private void getAdblock(final String token, final InnerCallback<Boolean> callback) {
        if (adblock.containsKey(token)) {
            callback.onResult(adblock.get(token));
            return;
        }

        Call call = ApiClient.getApiInteface().getAdblock(token);
        runCall(call, new ResponseListener() {
            @Override
            public void onSuccess(CommonResponse response) {
                Boolean isAdblock = "1".equals(((AdblockResponse) response).getAdblock());
                adblock.put(token, isAdblock);
                callback.onResult(isAdblock);
            }

            @Override
            public void onFailed(String message) {
                callback.onResult(null);
            }
        });
    }

    // Callback receives null on HTTP failure.
    private void getWGKey(final String token, String device, String ipv6_support, final InnerCallback<KeyData<WGConfigData>> callback) {
        // A cache hit needs both the DNS data and the WireGuard config for the token.
        if (dnsCache.containsKey(token) && WGConfig.containsKey(token)) {
            WGConfigData cfg = WGConfig.get(token);
            // When IPv6 is asked for ("1") but the cached config has no IPv6 address, the empty
            // branch falls through to a fresh request instead of returning the cached entry.
            if ("1".equals(ipv6_support) && cfg.getIpv6() == null) {
                // request
            } else {
                callback.onResult(new KeyData<WGConfigData>(cfg, dnsCache.get(token)));
                return;
            }
        }
        Call<AddWgKeyResponse> call = ApiClient.getApiInteface().getWgKey(token, device, ipv6_support);
        retrofit2.Callback<AddWgKeyResponse> responseCallback = new retrofit2.Callback<AddWgKeyResponse>() {
            @Override
            public void onResponse(Call<AddWgKeyResponse> call, Response<AddWgKeyResponse> response) {
                AddWgKeyResponse resp = response.body();
                // A null body, as on an HTTP error, or a status other than "success" gives null.
                if (resp != null && "success".equals(resp.getStatus())) {
                    DnsData d = new DnsData(new DnsConfig(resp.getDns1(), resp.getDns2()),
                            new DnsConfig(resp.getSpecialDns1(), resp.getSpecialDns2()));
                    WGConfigData wg = new WGConfigData(resp.getKey(), resp.getIp(), resp.getIpv6());
                    // Both caches are written before the callback, so the next call with this
                    // token is served locally; the new entry replaces any older one, including one
                    // without IPv6.
                    WGConfig.put(token, wg);
                    dnsCache.put(token, d);
                    callback.onResult(new KeyData<>(wg, d));
                    return;
                }

                callback.onResult(null);
            }

            @Override
            public void onFailure(Call<AddWgKeyResponse> call, Throwable t) {
                callback.onResult(null);
            }
        };
        call.enqueue(responseCallback);
    }

    // Callback receives null on HTTP failure.
    private void getSS2Key(final String token, String device, final InnerCallback<KeyData<String>> callback) {
        // Same cache rule as getWGKey, without the IPv6 check.
        if (dnsCache.containsKey(token) && SS2Config.containsKey(token)) {
            callback.onResult(new KeyData<String>(SS2Config.get(token), dnsCache.get(token)));
            return;
        }
        Call<AddKeyResponse> call = ApiClient.getApiInteface().getSS2Key(token, device);
        retrofit2.Callback<AddKeyResponse> responseCallback = new retrofit2.Callback<AddKeyResponse>() {
            @Override
            public void onResponse(Call<AddKeyResponse> call, Response<AddKeyResponse> response) {
                AddKeyResponse resp = response.body();
                if (resp != null && "success".equals(resp.getStatus())) {
                    DnsData d = new DnsData(new DnsConfig(resp.getDns1(), resp.getDns2()),
                            new DnsConfig(resp.getSpecialDns1(), resp.getSpecialDns2()));
                    // The SS2 key is the password field of the response.
                    String key = resp.getPassword();
                    dnsCache.put(token, d);
                    SS2Config.put(token, key);

                    callback.onResult(new KeyData<String>(key, d));
                    return;
                }

                callback.onResult(null);
            }

            @Override
            public void onFailure(Call<AddKeyResponse> call, Throwable t) {
                callback.onResult(null);
            }
        };
        call.enqueue(responseCallback);
    }

    /**
     * Runs the token, adblock and SS2 key lookups in order, each step starting only from the
     * previous step's callback. On success the callback gets the password and either the adblock
     * or the normal DNS pair; a failure at any step gives (null, null).
     */
    public void getSS2ConnectData(final String email, final String passhash, final String device, final Callback<String> callback) {
        getShortToken(email, passhash, new InnerCallback<String>() {
            @Override
            public void onResult(String token) {
                if (token == null) {
                    Log.w("KeyManager", "No token obtained");
                    callback.onResult(null, null);
                    return;
                }
                getAdblock(token, new InnerCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean useAdblock) {
                        if (useAdblock == null) {
                            Log.w("KeyManager", "No adblock status obtained");
                            callback.onResult(null, null);
                        } else {
                            getSS2Key(token, device, new InnerCallback<KeyData<String>>() {
                                @Override
                                public void onResult(KeyData<String> keyData) {
                                    if (keyData == null) {
                                        Log.w("KeyManager", "No WG keys obtained");
                                        callback.onResult(null, null);
                                    } else {
                                        // The key data supplies both DNS pairs; only the adblock
                                        // flag picks which one reaches the caller.
                                        if (useAdblock) {
                                            callback.onResult(keyData.getKeyData(), keyData.getDnsData().getAdblock());
                                        } else {
                                            callback.onResult(keyData.getKeyData(), keyData.getDnsData().getNormal());
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * WireGuard form of getSS2ConnectData; ipv6_support goes to the key request, and a value of
     * "1" forces a new request when the cached config has no IPv6 address.
     */
    public void getWGConnectData(final String email, final String passhash, final String device, final String ipv6_support, final Callback<WGConfigData> callback) {
        getShortToken(email, passhash, new InnerCallback<String>() {
            @Override
            public void onResult(String token) {
                if (token == null) {
                    Log.w("KeyManager", "No token obtained");
                    callback.onResult(null, null);
                    return;
                }
                getAdblock(token, new InnerCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean useAdblock) {
                        if (useAdblock == null) {
                            Log.w("KeyManager", "No adblock status obtained");
                            callback.onResult(null, null);
                        } else {
                            getWGKey(token, device, ipv6_support, new InnerCallback<KeyData<WGConfigData>>() {
                                @Override
                                public void onResult(KeyData<WGConfigData> keyData) {
                                    if (keyData == null) {
                                        Log.w("KeyManager", "No WG keys obtained");
                                        callback.onResult(null, null);
                                    } else {
                                        if (useAdblock) {
                                            callback.onResult(keyData.getKeyData(), keyData.getDnsData().getAdblock());
                                        } else {
                                            callback.onResult(keyData.getKeyData(), keyData.getDnsData().getNormal());
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Receives the key result and the DNS pair to use; both are null when any step fails.
     */
    public interface Callback<T> {
        void onResult(T data, DnsConfig dns);
    }
}
