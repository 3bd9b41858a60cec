/*
 * Creates and caches Retrofit clients for the account API and the bandwidth API. Account clients
 * are cached per base URL. They share an interceptor chain that retries calls that throw and that
 * unescapes quoted response bodies. The bandwidth client is a single lazily built instance.
 * setApiDomain must run before the no-argument getApiInteface(); both setters drop the caches, so
 * the next call rebuilds clients with the new domain or logging level.
 */
package com.renlalin.vpnsdk.rest;

import android.util.Log;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.logging.LoggingEventListener;

import okio.Buffer;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    public static String BASE_URL = "";
    public static String API_KEY = "";
    public static String BANDWIDTH_URL = "https://bandwidth-api.example/BANDWIDTH_PATH_TOKEN/bw/ip/";
    /**
     * Holds one Retrofit per base URL; entries last until a setter replaces the map.
     */
    private static Map<String, Retrofit> retrofit = new HashMap<String, Retrofit>();
    private static Retrofit bandwidth = null;
    private  static boolean logging = false;
    /**
     * The logging level is fixed when a client is built, so the caches are dropped for the new
     * setting to take effect.
     */
    public static void setLogging(boolean logging){
        ApiClient.logging = logging;
        retrofit = new HashMap<String, Retrofit>();
        bandwidth = null;
    }
    public static void setApiDomain(String domain){
        String[] domainParts = domain.split("\\.", -1);
        if(domainParts.length == 2){
            BASE_URL = "https://client-api." + domain + "/";
        }else{
            BASE_URL = "https://" + domain + "/";
        }
        retrofit = new HashMap<String, Retrofit>();
        bandwidth = null;
    }
    /**
     * Returns a new proxy on each call, but the Retrofit and OkHttpClient behind it are built once
     * per base URL. Retrofit rejects an empty base URL, so the no-argument form needs setApiDomain
     * first.
     */
    public static ApiInterface getApiInteface(String BASE_URL){
        if(!retrofit.containsKey(BASE_URL)){
            HttpLoggingInterceptor logging_interceptor = new HttpLoggingInterceptor();
            if(ApiClient.logging) logging_interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            else logging_interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

            Log.d("APICLIENT", BASE_URL);
            LoggingEventListener.Factory eventListenerFactory = new LoggingEventListener.Factory();


            // Interceptors run in the order added: the retry wraps logging and unescaping, so each
            // retry repeats both. Because unescaping is innermost, the logger sees the rewritten
            // body.
            OkHttpClient client = new OkHttpClient.Builder()
                    .proxy(Proxy.NO_PROXY)
                    .addInterceptor(new RetryInterceptor())
                    .addInterceptor(logging_interceptor)
                    .addInterceptor(new EscapeInterceptor())
                    .connectTimeout(5L, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .readTimeout(5L, TimeUnit.SECONDS)
                    .build();

            retrofit.put(BASE_URL, new Retrofit.Builder()
                                        .baseUrl(BASE_URL)
                                        .addConverterFactory(GsonConverterFactory.create())
                                        .client(client)
                                        .build());
        }
        return retrofit.get(BASE_URL).create(ApiInterface.class);
    }
    public static ApiInterface getApiInteface(){
        return getApiInteface(BASE_URL);
    }
    /**
     * Built lazily with five-minute timeouts on a builder from CustomTrust, then reused until a
     * setter clears it.
     */
    public static ApiBandwidth getBandwidthInterface(){
        if(bandwidth==null){
            HttpLoggingInterceptor logging_interceptor = new HttpLoggingInterceptor();
            if(logging) logging_interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            else logging_interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

            OkHttpClient client = CustomTrust.builder()
                    .addInterceptor(logging_interceptor)
                    .connectTimeout(5L, TimeUnit.MINUTES)
                    .readTimeout(5L, TimeUnit.MINUTES)
                    .build();
            bandwidth = new Retrofit.Builder()
                    .baseUrl(BANDWIDTH_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build();
        }
        return bandwidth.create(ApiBandwidth.class);
    }
    /**
     * Tries the request up to four times, catching any exception, then makes a fifth attempt whose
     * exception reaches the caller. Any response, even an HTTP error, is returned at once.
     */
    static final class RetryInterceptor implements Interceptor {
        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            for (int i = 3; i >= 0; i--) {
                try {
                    return chain.proceed(request);
                }catch(Exception e){
                    Log.e("OkHttp", "Retrying request");
                }
            }
            return chain.proceed(request);
        }
    }
    static final class EscapeInterceptor implements Interceptor{
        /**
         * Decodes Java-style escapes: octal of up to three digits, the named one-letter escapes,
         * four-digit u hex, and any other escaped character as itself; \101 is octal 65 and
         * becomes A.
         */
        public String unescapeJavaString(String st) {
            StringBuilder sb = new StringBuilder(st.length());

            for (int i = 0; i < st.length(); i++) {
                char ch = st.charAt(i);
                if (ch == '\\') {
                    // A lone trailing backslash is handled as an escaped backslash and copied out.
                    char nextChar = (i == st.length() - 1) ? '\\' : st
                            .charAt(i + 1);
                    // Octal escape?
                    if (nextChar >= '0' && nextChar <= '7') {
                        // Consumes at most two more octal digits, so \1234 gives the character for
                        // octal 123 followed by a literal 4.
                        String code = "" + nextChar;
                        i++;
                        if ((i < st.length() - 1) && st.charAt(i + 1) >= '0'
                                && st.charAt(i + 1) <= '7') {
                            code += st.charAt(i + 1);
                            i++;
                            if ((i < st.length() - 1) && st.charAt(i + 1) >= '0'
                                    && st.charAt(i + 1) <= '7') {
                                code += st.charAt(i + 1);
                                i++;
                            }
                        }
                        sb.append((char) Integer.parseInt(code, 8));
                        continue;
                    }
                    switch (nextChar) {
                        case '\\':
                            ch = '\\';
                            break;
                        case 'b':
                            ch = '\b';
                            break;
                        case 'f':
                            ch = '\f';
                            break;
                        case 'n':
                            ch = '\n';
                            break;
                        case 'r':
                            ch = '\r';
                            break;
                        case 't':
                            ch = '\t';
                            break;
                        case '\"':
                            ch = '\"';
                            break;
                        case '\'':
                            ch = '\'';
                            break;
                        // Hex Unicode: u????
                        case 'u':
                            // Decodes only when four characters follow the u; non-hex characters
                            // there make parseInt throw NumberFormatException. With fewer
                            // characters, the backslash is dropped and the u is kept.
                            if (i < st.length() - 5) {
                                int code = Integer.parseInt(
                                        "" + st.charAt(i + 2) + st.charAt(i + 3)
                                                + st.charAt(i + 4)
                                                + st.charAt(i + 5), 16);
                                sb.append(Character.toChars(code));
                                i += 5;
                                continue;
                            }
                            ch = 'u';
                            break;
                        // Any other escaped character stands for itself, as "\/" for "/"
                        default:
                            ch = nextChar;
                            break;
                    }
                    // Skips the character after the backslash, which the switch has already
                    // consumed.
                    i++;
                }
                sb.append(ch);
            }
            return sb.toString();
        }

        /**
         * Changes only a body that both starts and ends with a double quote: it is unescaped and
         * then its outer quotes are cut. For example, "a\"b" becomes a"b; any other body passes
         * through untouched.
         */
        String transformInputStream(String src){
            if(src == null) return null;
            if(src.startsWith("\"") && src.endsWith("\"")){
                src = unescapeJavaString(src);
                src = src.substring(1, src.length() - 1);
            }
            return src;
        }
        /**
         * Reads the whole body into memory and returns the response with a rebuilt body that has
         * the same content type and the new byte length, since the original body can be read only
         * once.
         */
        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            okhttp3.Response response = chain.proceed(chain.request());
            ResponseBody responseBody = response.body();
            byte[] bytes = transformInputStream(responseBody.string()).getBytes();
            Buffer buffer = new Buffer().write(bytes);
            responseBody = ResponseBody.create(responseBody.contentType(), bytes.length, buffer);
            return response.newBuilder().body(responseBody).build();
        }
    }

    /**
     * Returns one fixed IPv4 address for a single host name and passes every other name to the
     * system resolver.
     */
    static class DnsSelector implements Dns {
        @Override
        public List<InetAddress> lookup(String host) throws UnknownHostException {
            Log.d("OkHttpDns", "Resolving "+host);
            if("api-host.example".equals(host)){
                List<InetAddress> addresses = new ArrayList<>();
                InetAddress address = Inet4Address.getByName("203.0.113.7");
                addresses.add(address);
                return addresses;
            }
            return Dns.SYSTEM.lookup(host);
        }
    }
}
