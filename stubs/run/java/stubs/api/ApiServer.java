/*
 * Stand-in for the VPN provider's account API (rest/ApiInterface) and bandwidth API
 * (rest/ApiBandwidth): a small in-memory HTTPS server on 127.0.0.1. It keeps accounts, their
 * products, long and short tokens, the ad-block flag and the WireGuard / Shadowsocks keys it
 * hands out; the server list, plans and DNS pairs come from data.json and the OpenVPN template
 * from openvpn-android-sdk.tpl beside this class (stubs/run/resources/stubs/api).
 *
 * Use: ApiServer api = new ApiServer("key").start(0); api.trust();
 * then SET_API_KEY "key", SET_API_DOMAIN api.domain(), and ApiClient.BANDWIDTH_URL = api.bandwidthUrl().
 * Its certificate (for "localhost") is made once per JVM; trust() points javax.net.ssl.trustStore at it.
 */
package stubs.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.tls.HeldCertificate;

public class ApiServer {
    private static final char[] PASS = "changeit".toCharArray();
    private static final long SHORT_TOKEN_SECONDS = 3600;
    private static final long LONG_TOKEN_SECONDS = 30L * 24 * 3600;

    private static class Product {
        int id;
        String name;
        String status;
        String nextduedate;
        long expired_ts;
        String producttype;
        String vpn_username;
        String vpn_password;
    }

    private static class Peer {
        String key;
        int index;
    }

    private static class Account {
        String email;
        String password;
        String country;
        String domain;
        String firstName;
        String lastName;
        String companyName;
        boolean adblock;
        long lastProductChange;
        List<Product> products = new ArrayList<>();
        Map<String, Peer> wgPeers = new HashMap<>();
        Map<String, String> ss2Keys = new HashMap<>();
    }

    /** A long token keeps its current short token, which is handed out again until it expires. */
    private static class Token {
        Account account;
        boolean isLong;
        long expires;
        Token current;
        String value;
    }

    private static class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final String apiKey;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final JsonObject data;
    private final String template;
    private final List<JsonObject> servers = new ArrayList<>();
    private long lastUpdate;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, String> tlsKeys = new HashMap<>();
    private final List<Map<String, String>> savedLogs = new ArrayList<>();
    private final Map<String, Integer> requests = new HashMap<>();
    private int dropNext;
    private int nextProductId = 1;
    private int nextPeer = 2;
    private HttpsServer server;
    private ExecutorService executor;

    public ApiServer(String apiKey) {
        this.apiKey = apiKey;
        data = gson.fromJson(resource("data.json"), JsonObject.class);
        for (JsonElement e : data.getAsJsonArray("servers")) {
            servers.add(e.getAsJsonObject());
        }
        lastUpdate = data.get("last_update").getAsLong();
        // the VPN servers' CA goes with the template, as a client config needs one
        template = resource("openvpn-android-sdk.tpl") + "<ca>\n"
                + new HeldCertificate.Builder().commonName("VPN CA").certificateAuthority(0).build().certificatePem()
                + "</ca>\n";
    }

    /** Listens on 127.0.0.1 at the given port, 0 for any free one. */
    public ApiServer start(int port) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(identity(), PASS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for SET_API_DOMAIN. */
    public String domain() {
        return "localhost:" + port();
    }

    /** The value for ApiClient.BANDWIDTH_URL. */
    public String bandwidthUrl() {
        return "https://" + domain() + "/bw/ip/";
    }

    /** The PKCS12 trust store (password "changeit") holding this server's certificate. */
    public static File trustStore() throws Exception {
        identity();
        return new File(System.getProperty("stubs.api.identity") + ".trust");
    }

    /** Points this JVM's default trust (javax.net.ssl.trustStore) at trustStore(). */
    public static void trust() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", trustStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASS));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /**
     * The key and certificate for "localhost", made once per JVM and kept in a file, so servers
     * started from other class loaders (Robolectric sandboxes) show the same certificate.
     */
    private static synchronized KeyStore identity() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        String path = System.getProperty("stubs.api.identity");
        if (path != null && new File(path).exists()) {
            try (InputStream in = new FileInputStream(path)) {
                ks.load(in, PASS);
            }
            return ks;
        }
        HeldCertificate held = new HeldCertificate.Builder()
                .commonName("localhost")
                .addSubjectAlternativeName("localhost")
                .addSubjectAlternativeName("127.0.0.1")
                .build();
        ks.load(null, null);
        ks.setKeyEntry("localhost", held.keyPair().getPrivate(), PASS, new Certificate[]{held.certificate()});
        File file = File.createTempFile("api-server", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            ks.store(out, PASS);
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("localhost", held.certificate());
        File trustFile = new File(file.getPath() + ".trust");
        trustFile.deleteOnExit();
        try (OutputStream out = new FileOutputStream(trustFile)) {
            trust.store(out, PASS);
        }
        System.setProperty("stubs.api.identity", file.getPath());
        return ks;
    }

    /** How many requests reached this path, e.g. "/api/public/addWGkey". */
    public synchronized int requests(String path) {
        return requests.getOrDefault(path, 0);
    }

    /** The next count requests get their connection closed with no answer. */
    public synchronized void dropNext(int count) {
        dropNext = count;
    }

    /** The logs posted to save_log, each a map of its form fields. */
    public synchronized List<Map<String, String>> savedLogs() {
        return new ArrayList<>(savedLogs);
    }

    /** Adds a server (or replaces the one with that ip) and moves the list's timestamp on. */
    public synchronized void putServer(String name, String ip, String country, boolean premium) {
        servers.removeIf(s -> ip.equals(s.get("ip").getAsString()));
        JsonObject s = new JsonObject();
        s.addProperty("name", name);
        s.addProperty("ip", ip);
        s.addProperty("country", country);
        s.addProperty("flag", country.toLowerCase());
        s.addProperty("tcp_ports", "443");
        s.addProperty("udp_ports", "1194");
        s.addProperty("premium", premium);
        s.addProperty("bandwidth", "1000");
        servers.add(s);
        lastUpdate = Math.max(lastUpdate + 1, now());
    }

    private static String resource(String name) {
        try (InputStream in = ApiServer.class.getResourceAsStream(name)) {
            return readAll(in);
        } catch (IOException e) {
            throw new IllegalStateException(name, e);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int code;
        String body;
        synchronized (this) {
            requests.merge(path, 1, Integer::sum);
            if (dropNext > 0) {
                dropNext--;
                ex.close();
                return;
            }
            try {
                Map<String, String> form = parseForm(readAll(ex.getRequestBody()));
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                String bearer = (auth != null && auth.startsWith("Bearer ")) ? auth.substring(7) : null;
                body = route(ex.getRequestMethod(), path, form, bearer, ex);
                code = 200;
            } catch (ApiError e) {
                JsonObject error = new JsonObject();
                error.addProperty("result", "error");
                error.addProperty("status", "error");
                error.addProperty("message", e.getMessage());
                body = error.toString();
                code = e.code;
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return form;
    }

    private String route(String method, String path, Map<String, String> form, String bearer, HttpExchange ex) throws ApiError {
        if ("GET".equals(method)) {
            if (path.equals("/api/public/timestamp-ip")) {
                JsonObject o = new JsonObject();
                o.addProperty("last_update", lastUpdate);
                o.addProperty("ip", ex.getRemoteAddress().getAddress().getHostAddress());
                return o.toString();
            } else if (path.equals("/config/openvpn-android-sdk.tpl")) {
                // file bodies go out as JSON strings, which ApiClient's EscapeInterceptor unwraps
                return gson.toJson(template);
            } else if (path.startsWith("/api/public/tlscrypt/")) {
                return gson.toJson(tlsKey(path.substring("/api/public/tlscrypt/".length())));
            } else if (path.startsWith("/bw/ip/")) {
                JsonArray list = new JsonArray();
                JsonObject s = server(path.substring("/bw/ip/".length()));
                if (s != null) {
                    JsonObject o = new JsonObject();
                    o.addProperty("bandwidth", s.get("bandwidth").getAsString());
                    list.add(o);
                }
                return list.toString();
            }
        } else if ("POST".equals(method)) {
            switch (path) {
                case "/api/serverlist/":
                    return serverList(false);
                case "/api/non-premium-serverlist/":
                    return serverList(true);
                case "/api/public/token_refresh":
                    return tokenRefresh(form, bearer);
                case "/api/public/packages": {
                    Account a = account(form, bearer);
                    return packages(a, bearer == null ? issue(a, true) : longTokenOf(tokens.get(bearer)));
                }
                case "/api/public/mobilelogin":
                    return mobileLogin(form);
                case "/api/public/GetAdBlock": {
                    JsonObject o = success();
                    o.addProperty("adblock", account(null, bearer).adblock ? "1" : "0");
                    return o.toString();
                }
                case "/api/public/SetAdBlock": {
                    Account a = account(null, bearer);
                    String set = form.get("set");
                    if (!"0".equals(set) && !"1".equals(set)) {
                        throw new ApiError(400, "set must be 0 or 1");
                    }
                    a.adblock = "1".equals(set);
                    return success().toString();
                }
                case "/api/public/addWGkey":
                    return wgKey(account(form, bearer), form);
                case "/api/public/addSS2key":
                    return ss2Key(account(form, bearer), form);
                case "/api/public/save_log":
                    if (form.get("data") == null) {
                        throw new ApiError(400, "No log data");
                    }
                    savedLogs.add(form);
                    return success().toString();
                case "/api/amapi/AddClient":
                    checkApiKey(form);
                    return addClient(form);
                case "/api/amapi/GetProducts": {
                    checkApiKey(form);
                    account(null, bearer);
                    JsonArray list = new JsonArray();
                    for (JsonElement e : data.getAsJsonArray("plans")) {
                        JsonObject p = e.getAsJsonObject().deepCopy();
                        p.remove("months");
                        list.add(p);
                    }
                    JsonObject o = success();
                    o.add("products", list);
                    return o.toString();
                }
                case "/api/amapi/NewProduct": {
                    checkApiKey(form);
                    Account a = account(null, bearer);
                    addProduct(a, plan(form.get("type")));
                    return success().toString();
                }
                case "/api/amapi/UpgradeProduct": {
                    checkApiKey(form);
                    Account a = account(null, bearer);
                    JsonObject plan = plan(form.get("new_product_plan"));
                    for (Product p : a.products) {
                        if ("Active".equals(p.status) && String.valueOf(p.id).equals(form.get("product_id"))) {
                            applyPlan(p, plan);
                            a.lastProductChange = now();
                            return success().toString();
                        }
                    }
                    throw new ApiError(404, "No such active product");
                }
                case "/api/amapi/CancelRequest": {
                    checkApiKey(form);
                    Account a = account(null, bearer);
                    if (form.get("type") == null || form.get("type").isEmpty()) {
                        throw new ApiError(400, "No cancel type");
                    }
                    boolean found = false;
                    for (Product p : a.products) {
                        if ("Active".equals(p.status)) {
                            p.status = "Cancelled";
                            found = true;
                        }
                    }
                    if (!found) {
                        throw new ApiError(400, "No active product");
                    }
                    a.lastProductChange = now();
                    return success().toString();
                }
                case "/api/amapi/CloseClient": {
                    checkApiKey(form);
                    Account a = account(null, bearer);
                    accounts.remove(a.email);
                    tokens.values().removeIf(t -> t.account == a);
                    return success().toString();
                }
            }
        }
        throw new ApiError(404, "Not found: " + method + " " + path);
    }

    private static JsonObject success() {
        JsonObject o = new JsonObject();
        o.addProperty("result", "success");
        return o;
    }

    private void checkApiKey(Map<String, String> form) throws ApiError {
        if (!apiKey.equals(form.get("apikey"))) {
            throw new ApiError(403, "Invalid API key");
        }
    }

    /** The account of a valid short token, or else of the email and password in the form. */
    private Account account(Map<String, String> form, String bearer) throws ApiError {
        if (bearer != null || form == null) {
            Token t = bearer == null ? null : tokens.get(bearer);
            if (t == null || t.isLong || t.expires < now()) {
                throw new ApiError(401, "Invalid or expired token");
            }
            return t.account;
        }
        Account a = accounts.get(form.get("email"));
        if (a == null || a.password == null || !a.password.equals(form.get("password"))) {
            throw new ApiError(401, "Wrong email or password");
        }
        return a;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private Token issue(Account account, boolean isLong) {
        Token t = new Token();
        t.account = account;
        t.isLong = isLong;
        t.expires = now() + (isLong ? LONG_TOKEN_SECONDS : SHORT_TOKEN_SECONDS);
        t.value = randomHex(24);
        tokens.put(t.value, t);
        return t;
    }

    /** Email and password give a new long token; a long token as Bearer gives its short token. */
    private String tokenRefresh(Map<String, String> form, String bearer) throws ApiError {
        Token longToken;
        if (bearer != null) {
            longToken = tokens.get(bearer);
            if (longToken == null || !longToken.isLong || longToken.expires < now()) {
                throw new ApiError(401, "Invalid or expired token");
            }
        } else {
            longToken = issue(account(form, null), true);
        }
        Token shortToken = shortToken(longToken);
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        o.addProperty("short_token", shortToken.value);
        o.addProperty("short_token_expire", String.valueOf(shortToken.expires));
        o.addProperty("long_token", longToken.value);
        o.addProperty("long_token_expire", String.valueOf(longToken.expires));
        o.addProperty("last_product_change_ts", longToken.account.lastProductChange);
        return o.toString();
    }

    private Token shortToken(Token longToken) {
        if (longToken.current == null || longToken.current.expires < now()) {
            longToken.current = issue(longToken.account, false);
        }
        return longToken.current;
    }

    private Token longTokenOf(Token shortToken) {
        for (Token t : tokens.values()) {
            if (t.current == shortToken) {
                return t;
            }
        }
        return null;
    }

    /** The account with its active products, and the long token that goes with this login. */
    private String packages(Account a, Token longToken) {
        List<Product> active = new ArrayList<>();
        for (Product p : a.products) {
            if ("Active".equals(p.status)) {
                active.add(p);
            }
        }
        JsonObject o = success();
        if (!active.isEmpty()) {
            o.addProperty("serviceid", String.valueOf(active.get(active.size() - 1).id));
        }
        JsonObject products = new JsonObject();
        products.add("product", gson.toJsonTree(active));
        o.add("products", products);
        o.addProperty("totalresults", active.size());
        o.addProperty("startnumber", 0);
        o.addProperty("numreturned", active.size());
        o.addProperty("domain", a.domain);
        o.addProperty("long_token", longToken == null ? null : longToken.value);
        o.addProperty("last_product_change_ts", a.lastProductChange);
        o.addProperty("email", a.email);
        o.addProperty("first_name", a.firstName);
        o.addProperty("last_name", a.lastName);
        o.addProperty("company_name", a.companyName);
        return o.toString();
    }

    /** Finds or opens the account of a purchases (RevenueCat) anonymous id; it has no password. */
    private String mobileLogin(Map<String, String> form) throws ApiError {
        String id = form.get("email");
        if (id == null || !id.startsWith("$RCAnonymousID:")) {
            throw new ApiError(400, "Not a mobile id");
        }
        Account a = accounts.get(id);
        if (a == null) {
            a = new Account();
            a.email = id;
            a.country = form.get("country");
            accounts.put(id, a);
        }
        return packages(a, issue(a, true));
    }

    private String addClient(Map<String, String> form) throws ApiError {
        String email = form.get("email");
        String password = form.get("password");
        if (email == null || !email.contains("@") || password == null || password.isEmpty()) {
            throw new ApiError(400, "Email and password are required");
        }
        if (accounts.containsKey(email)) {
            throw new ApiError(409, "Email already registered");
        }
        Account a = new Account();
        a.email = email;
        a.password = password;
        a.country = form.get("country");
        a.domain = form.get("type");
        a.firstName = form.get("first_name");
        a.lastName = form.get("last_name");
        a.companyName = form.get("company_name");
        accounts.put(email, a);
        JsonObject plan = findPlan(a.domain);
        if (plan != null) {
            addProduct(a, plan);
        }
        return success().toString();
    }

    private JsonObject findPlan(String pid) {
        for (JsonElement e : data.getAsJsonArray("plans")) {
            if (e.getAsJsonObject().get("pid").getAsString().equals(pid)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject plan(String pid) throws ApiError {
        JsonObject plan = findPlan(pid);
        if (plan == null) {
            throw new ApiError(400, "Unknown product " + pid);
        }
        return plan;
    }

    private void addProduct(Account a, JsonObject plan) {
        Product p = new Product();
        p.id = nextProductId++;
        p.status = "Active";
        p.vpn_username = "vpn" + p.id + randomHex(3);
        p.vpn_password = randomHex(8);
        applyPlan(p, plan);
        a.products.add(p);
        a.lastProductChange = now();
    }

    private static void applyPlan(Product p, JsonObject plan) {
        LocalDate due = LocalDate.now(ZoneOffset.UTC).plusMonths(plan.get("months").getAsInt());
        p.name = plan.get("name").getAsString();
        p.producttype = plan.get("type").getAsString();
        p.nextduedate = due.toString();
        p.expired_ts = due.atStartOfDay(ZoneOffset.UTC).toEpochSecond();
    }

    private void checkPaid(Account a) throws ApiError {
        for (Product p : a.products) {
            if ("Active".equals(p.status) && "1".equals(p.producttype)) {
                return;
            }
        }
        throw new ApiError(403, "No active paid plan");
    }

    private JsonObject withDns(JsonObject o) {
        JsonArray dns = data.getAsJsonArray("dns");
        JsonArray adblock = data.getAsJsonArray("adblock_dns");
        o.addProperty("dns1", dns.get(0).getAsString());
        o.addProperty("dns2", dns.get(1).getAsString());
        o.addProperty("special_dns1", adblock.get(0).getAsString());
        o.addProperty("special_dns2", adblock.get(1).getAsString());
        return o;
    }

    /** Keys go to paid accounts only, one per device: the device the request names. */
    private String keyDevice(Account a, Map<String, String> form) throws ApiError {
        checkPaid(a);
        String device = form.get("deviceid");
        if (device == null || device.isEmpty()) {
            throw new ApiError(400, "No device id");
        }
        return device;
    }

    /** One WireGuard peer per device: a private key and an address, and an IPv6 host part when asked. */
    private String wgKey(Account a, Map<String, String> form) throws ApiError {
        String device = keyDevice(a, form);
        Peer peer = a.wgPeers.get(device);
        if (peer == null) {
            byte[] key = new byte[32];
            random.nextBytes(key);
            key[0] &= (byte) 248;
            key[31] &= 127;
            key[31] |= 64;
            peer = new Peer();
            peer.key = java.util.Base64.getEncoder().encodeToString(key);
            peer.index = nextPeer++;
            a.wgPeers.put(device, peer);
        }
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        o.addProperty("key", peer.key);
        o.addProperty("ip", "10.64." + (peer.index >> 8) + "." + (peer.index & 255) + "/32");
        if ("1".equals(form.get("ipv6"))) {
            o.addProperty("ipv6", Integer.toHexString(peer.index) + "/128");
        }
        return withDns(o).toString();
    }

    private String ss2Key(Account a, Map<String, String> form) throws ApiError {
        String device = keyDevice(a, form);
        String key = a.ss2Keys.computeIfAbsent(device, d -> randomHex(12));
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        o.addProperty("password", key);
        return withDns(o).toString();
    }

    private JsonObject server(String ip) {
        for (JsonObject s : servers) {
            if (s.get("ip").getAsString().equals(ip)) {
                return s;
            }
        }
        return null;
    }

    private String serverList(boolean freeOnly) {
        JsonArray list = new JsonArray();
        for (JsonObject s : servers) {
            if (!freeOnly || !s.get("premium").getAsBoolean()) {
                JsonObject o = s.deepCopy();
                o.remove("premium");
                o.remove("bandwidth");
                list.add(o);
            }
        }
        return list.toString();
    }

    /** Each listed server keeps one tls-crypt static key (2048 bits, as OpenVPN writes it). */
    private String tlsKey(String ip) throws ApiError {
        if (server(ip) == null) {
            throw new ApiError(404, "Unknown server " + ip);
        }
        return tlsKeys.computeIfAbsent(ip, k -> {
            StringBuilder sb = new StringBuilder("<tls-crypt>\n-----BEGIN OpenVPN Static key V1-----\n");
            for (int i = 0; i < 16; i++) {
                sb.append(randomHex(16)).append('\n');
            }
            return sb.append("-----END OpenVPN Static key V1-----\n</tls-crypt>\n").toString();
        });
    }
}
