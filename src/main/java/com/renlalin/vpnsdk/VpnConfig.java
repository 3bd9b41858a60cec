/*
 * Builds the text of a VPN client configuration for one server and starts OpenVPNService with it.
 * The constructor stores the credentials and the status broadcast action.
 * generateConfigFileForClient then records the server, protocol, extra text and excluded packages
 * in fields, picks a builder by protocol and leaves the result in config. getIntent reads those
 * same fields, so the intent reflects whatever the last generate call stored. generateWgConfig
 * builds a wg configuration from keys and hands it to a listener without starting the service.
 */
package com.renlalin.vpnsdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.selsano.openvpn.OpenVPNService;
import com.selsano.openvpn.ShadowSocksConfig;
import com.renlalin.vpnsdk.interfaces.ConfigListener;
import com.renlalin.vpnsdk.rest.ApiClient;

import java.io.File;
import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class VpnConfig {
    private String mServerProtocol;
    private String mServerName;
    private String mServerPort;
    private String loginPassword;
    /**
     * Holds the result of the last build; every failing builder path sets it back to null so stale
     * text from an earlier server is not sent.
     */
    private String config = null;
    private String userName;
    private String password;

    private String mAnnex;
    private String mDisallowedPackages;
    /**
     * Action used for the failure broadcast; package name com.example.app gives
     * com.example.app.VPN_STATUS.
     */
    private String BROADCAST_STATUS;

    public String getServerName() { return mServerName; }
    public String getServerPort() { return mServerPort; }
    public String getUserName() { return userName; }
    public String getPassword() { return password; }

    VpnConfig( String username, String password, String package_name){
        this.userName = username; this.password = password;
        this.BROADCAST_STATUS = package_name+".VPN_STATUS";
    }
    /**
     * Extras come straight from the fields, so call this only after a generate call; before one,
     * protocol, config and excluded packages are still null.
     */
    public Intent getIntent(Context context){
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.setAction("OPENVPN_SERVICE_CONNECT");
        intent.putExtra("protocol", mServerProtocol);
        intent.putExtra("config", config);
        intent.putExtra("username", userName);
        intent.putExtra("password", password);
        intent.putExtra("disallowed_packages", mDisallowedPackages);
        Log.d("SDK", "Attempt to connect to protocol: "+mServerProtocol);
        return intent;
    }
    /**
     * An empty annex fails the build. Otherwise the server name, the port, a fixed
     * chacha20-ietf-poly1305 cipher and the annex go into a ShadowSocksConfig, and its JSON
     * becomes the config.
     */
    private boolean getSS2Config(Context context){
        if("".equals(mAnnex)){
            config = null;
            return false;
        }
        ShadowSocksConfig bean = new ShadowSocksConfig(mServerName,mServerPort,"chacha20-ietf-poly1305", mAnnex);
        config = bean.toJSON();
        return true;
    }
    /**
     * Uses the caller's text as the whole config and adds the machine-readable-output directive
     * only when it is absent, so client\n becomes client\nmachine-readable-output\n; it always
     * returns true.
     */
    private boolean getConfigFromAnnex(String annex_config){
        final StringBuilder builder = new StringBuilder();
        builder.append(annex_config);
        if(!annex_config.contains("machine-readable-output\n")) builder.append("machine-readable-output\n");
        config = builder.toString();
        Log.d("VPNSDK", "Attempting to start openvpn for architecture " + System.getProperty("os.arch"));
        Log.d("VPNSDK", "Android version "+ Integer.toString(Build.VERSION.SDK_INT));
        return true;
    }
    /**
     * Downloads the template with blocking execute() calls, so it must run off the main thread. A
     * failed or unreachable template request, or a failed second request, leaves config null and
     * returns false.
     */
    private boolean getConfig(Context context, boolean persistTun, String annex_config){
        String tls_key = "";
        Call<ResponseBody> temp_config = ApiClient.getApiInteface().getTempConfiguration();
        Response<ResponseBody> response;
        try {
            response = temp_config.execute();
        } catch (IOException e) {
            config = null;
            return false;
        }

        if(response.isSuccessful()){
            // Only port 443 triggers a second, per-server request; its text is appended at the
            // very end. On any other port tls_key stays empty.
            if(mServerPort.equals("443")){
                Call<ResponseBody> tls_config = ApiClient.getApiInteface().getTLSCert(mServerName);
                try {
                    Response<ResponseBody> response2 = tls_config.execute();
                    if(response2.isSuccessful()){
                        ResponseBody body = response2.body();
                        tls_key = body.string();
                    }else{
                        // The template response is still open, so its body is closed before giving
                        // up; on success string() reads and closes it.
                        response.body().close();
                        config=null;
                        return false;
                    }
                } catch (IOException e) {
                    response.body().close();
                    config=null;
                    return false;
                }
            }
        }else{
            config=null;
            return false;
        }
        try {
            String status_file_path = context.getCacheDir().getAbsolutePath()+ File.separator+ "openvpn_status.log";
            String log_file_path = context.getCacheDir().getAbsolutePath()+ File.separator+ "openvpn.log";
            // These directives are prepended to every template, so they apply even if the
            // downloaded text lacks them.
            String config_temp = "machine-readable-output\n" +
                    "allow-recursive-routing\n" +
                    "ifconfig-nowarn\n";
            config_temp += "tun-ipv6\n";

            config_temp += response.body().string();
            config_temp = config_temp.replace("setenv opt block-outside-dns", "#setenv opt block-outside-dns");
            // Each placeholder is replaced wherever it occurs, so %%server-port%% becomes 443 when
            // the port is 443; the status and log paths point into the app cache directory.
            config_temp = config_temp
                    .replace("%%server-proto%%", mServerProtocol)
                    .replace("%%server-ip%%", mServerName)
                    .replace("%%server-port%%", mServerPort)
                    .replace("%%server-status%%", status_file_path)
                    .replace("%%server-log%%", log_file_path);
            // Inserts the three directives after every comp-lzo line; a template without a
            // comp-lzo line gets none of them.
            if(persistTun)
                config_temp = config_temp
                        .replace("comp-lzo\n", "comp-lzo\n" +
                                "persist-tun\n" +
                                "connect-retry-max infinite\n" +
                                "preresolve\n");
            // The caller's text and then the TLS material follow the template, making them the
            // last lines of the config.
            if(annex_config!=null) config_temp += annex_config;
            config_temp += tls_key;
            config = config_temp;
            Log.d("VPNSDK", "Attempting to start openvpn for architecture " + System.getProperty("os.arch"));
            Log.d("VPNSDK", "Android version "+ Integer.toString(Build.VERSION.SDK_INT));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        config = null;
        return false;
    }
    /**
     * Routes all IPv4 and IPv6 traffic to the peer, and stores matching fields so that a later
     * getIntent sends protocol wg with this text.
     */
    public void generateWgConfig(Context context, String server_ip, String server_port, String public_server_key, String private_key, String client_address, KeyManager.DnsConfig dnsConfig, ConfigListener configListener) {
        String endpoint_url = server_ip+":"+server_port;

        String config_temp = "[Interface]\nPrivateKey = "+private_key+"\nAddress = "+client_address+"\n"+
                "DNS = "+dnsConfig.getDns1() + ", " +dnsConfig.getDns2()+"\n"+
                "[Peer]\nPublicKey = "+public_server_key+"\nAllowedIPs = 0.0.0.0/0, ::/0\n"+
                "Endpoint = "+endpoint_url+"\nPersistentKeepalive = 25\n";
        this.config = config_temp;
        mServerProtocol = "wg";
        mServerName = server_ip;
        mServerPort = server_port;
        mAnnex = "";
        mDisallowedPackages = "";

        Log.d("WG", "Config generated: " + config_temp.length() + " chars");
        configListener.onConfigReceived(config_temp);
    }
    /**
     * proto must be non-null, because equals is called on it directly.
     */
    public void generateConfigFileForClient(Context context, String server_ip, String proto, String port, boolean persistTun, String annex_config, String disallowedPackages) {
        boolean result_status = false;
        mServerName = server_ip;
        mServerPort = port;
        mServerProtocol = proto;
        mAnnex = annex_config;
        mDisallowedPackages = disallowedPackages;
        // Branch order matters: ss2 first; then the all-empty case, where annex_config is the
        // complete config; then wg, where annex_config is used as is; every other protocol goes
        // through the downloaded template.
        if( mServerProtocol.equals("ss2")){
            result_status = getSS2Config(context);
        }else if("".equals(mServerProtocol) && "".equals(mServerName) && "".equals(mServerPort)){
            result_status = getConfigFromAnnex(annex_config);
        }else if("wg".equals(mServerProtocol)){
            result_status = true;
            config = annex_config;
        }else{
            result_status = getConfig(context, persistTun, annex_config);
        }
        Log.d("SDK", "Config success: "+result_status);
        if(result_status) {

            Intent intent = getIntent(context);
            // From API 26 a service started from the background must be started with
            // startForegroundService.
            if(Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
            else  context.startService(intent);
        } else {
            // On failure no service starts; the FINISHED message on the status action tells
            // receivers that the attempt is over.
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS);
            intent.putExtra("message", "FINISHED");
            context.sendBroadcast(intent);
        }
    }
}
