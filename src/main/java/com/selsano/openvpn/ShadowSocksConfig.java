/*
 * Holds one Shadowsocks server (address, port, cipher method, key and up to two DNS servers) and
 * turns it into a JSON string and back. The constructor takes the DNS servers out of the password.
 * fromJSON passes a null password to skip that split, then sets each field straight from the JSON,
 * so a config that was written and read back keeps the values it had.
 */
package com.selsano.openvpn;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Shadowsocks server. The password handed in may carry the DNS servers after the key, as
 * "<key>&&&<dns1>&&&<dns2>".
 */
public class ShadowSocksConfig {
    public String serverAddress;
    public String serverPort;
    public String method;
    public String password;
    public String dns1;
    public String dns2;

    public ShadowSocksConfig(String server, String port, String method, String password) {
        this.serverAddress = server;
        this.serverPort = port;
        this.method = method;
        this.password = password;
        if (password != null) {
            // For example "k&&&a&&&b" splits to ["k","a","b"], giving password "k", dns1 "a" and
            // dns2 "b". Pieces after the third are dropped. String.split drops trailing empty
            // strings, so "k&&&" leaves dns1 null.
            String[] parts = password.split("&&&");
            this.password = parts[0];
            if (parts.length > 1)
                dns1 = parts[1];
            if (parts.length > 2)
                dns2 = parts[2];
        }
    }

    public String toJSON() {
        try {
            JSONObject json = new JSONObject();
            json.put("server", serverAddress);
            json.put("server_port", serverPort);
            json.put("method", method);
            json.put("password", password);
            // JSONObject.put with a null value removes the key, so unset DNS servers are left out
            // of the JSON, and fromJSON's optString default reads them back as null.
            json.put("dns1", dns1);
            json.put("dns2", dns2);
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Reads back what toJSON wrote; null when the text is not such a config.
     */
    public static ShadowSocksConfig fromJSON(String text) {
        try {
            JSONObject json = new JSONObject(text);
            // The password passed here is null so the constructor does no split. The stored
            // password was already split when it was written, so it is set as it is two lines
            // below.
            ShadowSocksConfig config = new ShadowSocksConfig(json.optString("server", null),
                    json.optString("server_port", null), json.optString("method", null), null);
            config.password = json.optString("password", null);
            config.dns1 = json.optString("dns1", null);
            config.dns2 = json.optString("dns2", null);
            return config;
        } catch (JSONException e) {
            return null;
        }
    }
}
