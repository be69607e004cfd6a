// Stand-in for the shop's WordPress backend: the REST API under /wp-json/client-gifting/v1 (HMAC-
// signed calls, B2 credentials, order assets, cancellations, support tickets, telemetry), the
// /desktop-my-account/ sign-in page (email only, no password), the /desktop-checkout/ billing page
// (lists the cart, takes no payment: every order stays unpaid), help videos (/help/videos/<file>
// from <dataDir>/help-videos) and update files (/updates/... from <dataDir>/updates). Loopback
// only. Every API request is appended as one JSON line to <dataDir>/requests.jsonl; accounts and
// tokens are kept in <dataDir>/accounts.properties. B2 credentials come from the B2 stand-in's
// keys.json. /download (the site's download button) records a download in accounts.properties; a
// new installation's /installed claims the latest unclaimed one.
// Run: java stubs/BackendStub.java <port> <dataDir> <b2DataDir>/keys.json
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings("unchecked")
public class BackendStub {

    static final String API = "/wp-json/client-gifting/v1";
    static final String SECRET = UUID.randomUUID().toString();
    static File dataDir;
    static File b2Keys;
    static final Properties accounts = new Properties();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        dataDir = new File(args[1]);
        b2Keys = new File(args[2]);
        dataDir.mkdirs();
        File accountsFile = new File(dataDir, "accounts.properties");
        if (accountsFile.exists()) {
            try (InputStream in = new FileInputStream(accountsFile)) { accounts.load(in); }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", BackendStub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Backend stand-in on http://127.0.0.1:" + port + " (API " + API + ")");
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (path.startsWith(API + "/")) {
                api(ex, path.substring(API.length()), body);
            } else if (path.equals("/desktop-my-account/")) {
                signIn(ex, body);
            } else if (path.equals("/desktop-checkout/")) {
                checkout(ex, body);
            } else if (path.equals("/download")) {
                download(ex);
            } else if (path.startsWith("/help/videos/")) {
                staticFile(ex, new File(dataDir, "help-videos/" + path.substring("/help/videos/".length())));
            } else if (path.startsWith("/updates/")) {
                staticFile(ex, new File(dataDir, path));
            } else {
                send(ex, 404, "text/plain", "Not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json", Json.write(Map.of("code", "internal_error", "message", String.valueOf(e))));
        }
    }

    static void api(HttpExchange ex, String route, String body) throws Exception {
        String method = ex.getRequestMethod();
        if (route.equals("/app-config") && method.equals("GET")) {
            sendJson(ex, 200, Map.of("api_secret", SECRET));
            return;
        }
        // Signed: HMAC-SHA256(secret, METHOD + path without "/wp-json" + timestamp + body).
        String ts = ex.getRequestHeaders().getFirst("X-App-Timestamp");
        String signature = ex.getRequestHeaders().getFirst("X-App-Signature");
        String expected = hmac(method + ex.getRequestURI().getPath().replace("/wp-json", "") + ts + body);
        if (ts == null || !expected.equals(signature)) {
            sendJson(ex, 401, Map.of("code", "invalid_signature", "message", "Invalid request signature"));
            return;
        }
        // A Bearer token, when sent, must belong to a signed-in account.
        String userId = null;
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        if (authorization != null) {
            userId = accounts.getProperty("token." + authorization.replaceFirst("^Bearer ", ""));
            if (userId == null) {
                sendJson(ex, 401, Map.of("code", "invalid_token", "message", "Token not valid"));
                return;
            }
        }
        Map<String, Object> req = body.isEmpty() ? Map.of() : (Map<String, Object>) Json.parse(body);
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("time", Instant.now().toString());
        line.put("method", method);
        line.put("route", route);
        line.put("user_id", userId);
        line.put("body", req);
        synchronized (BackendStub.class) {
            Files.writeString(new File(dataDir, "requests.jsonl").toPath(), Json.write(line) + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }

        switch (method + " " + route) {
            case "GET /b2-auth/order", "GET /b2-auth/support" -> {
                Map<String, Object> keys = (Map<String, Object>) Json.parse(Files.readString(b2Keys.toPath()));
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("key_id", keys.get("keyId"));
                r.put("app_key", keys.get("appKey"));
                r.put("bucket_id", ((Map<String, Object>) keys.get("buckets")).get(route.equals("/b2-auth/order") ? "orders" : "support"));
                sendJson(ex, 200, r);
            }
            case "POST /order-assets" -> {
                if (blank(req.get("order_id"))) {
                    sendJson(ex, 400, Map.of("code", "missing_order_id", "message", "order_id is required"));
                } else {
                    sendJson(ex, 200, Map.of("success", true));
                }
            }
            case "POST /cancel-order" -> {
                if (blank(req.get("order_id")) || blank(req.get("account_id"))) {
                    sendJson(ex, 400, Map.of("success", false, "message", "order_id and account_id are required"));
                } else {
                    sendJson(ex, 200, Map.of("success", true));
                }
            }
            case "POST /support-ticket" -> {
                if (!List.of("email", "callback", "help_question").contains(req.get("type")) || blank(req.get("email"))) {
                    sendJson(ex, 400, Map.of("success", false, "message", "type and email are required"));
                } else {
                    sendJson(ex, 200, Map.of("success", true));
                }
            }
            case "GET /installed" -> {
                if (userId == null) {
                    // A new installation claims the latest download that no installation has claimed yet.
                    Map<String, Object> r = new LinkedHashMap<>(Map.of("found", false, "message", "No download recorded for this installation"));
                    synchronized (accounts) {
                        int n = Integer.parseInt(accounts.getProperty("next.download", "1")) - 1;
                        while (n > 0 && accounts.getProperty("download." + n + ".claimed") != null) n--;
                        if (n > 0) {
                            r = new LinkedHashMap<>(Map.of("found", true, "visitor_id", accounts.getProperty("download." + n)));
                            String email = accounts.getProperty("download." + n + ".email");
                            if (email != null) r.put("email", email);
                            saveAccount("download." + n + ".claimed", "true");
                        }
                    }
                    sendJson(ex, 200, r);
                } else {
                    Map<String, Object> r = new LinkedHashMap<>();
                    r.put("found", true);
                    r.put("visitor_id", accounts.getProperty("user." + userId + ".mid"));
                    r.put("email", accounts.getProperty("user." + userId + ".email"));
                    sendJson(ex, 200, r);
                }
            }
            case "POST /set-mid" -> {
                String key = "user." + req.get("user_id") + ".mid";
                if (blank(req.get("user_id")) || blank(req.get("mid"))) {
                    sendJson(ex, 400, Map.of("success", false, "alreadyExists", false));
                } else if (accounts.getProperty(key) != null) {
                    sendJson(ex, 200, Map.of("success", false, "alreadyExists", true));
                } else {
                    saveAccount(key, String.valueOf(req.get("mid")));
                    sendJson(ex, 200, Map.of("success", true, "alreadyExists", false));
                }
            }
            case "POST /ao", "POST /er", "POST /fs" -> sendJson(ex, 200, Map.of("success", true));
            default -> sendJson(ex, 404, Map.of("code", "rest_no_route", "message", "No route was found matching the URL and request method"));
        }
    }

    /** GET [?email=]: records a download, as the site's download button does, with a new visitor id. */
    static void download(HttpExchange ex) throws Exception {
        String email = query(ex.getRequestURI().getRawQuery()).getOrDefault("email", "").trim();
        String visitorId = UUID.randomUUID().toString();
        synchronized (accounts) {
            String n = accounts.getProperty("next.download", "1");
            accounts.setProperty("next.download", String.valueOf(Integer.parseInt(n) + 1));
            if (!email.isEmpty()) accounts.setProperty("download." + n + ".email", email);
            saveAccount("download." + n, visitorId);
        }
        sendJson(ex, 200, email.isEmpty() ? Map.of("visitor_id", visitorId) : Map.of("visitor_id", visitorId, "email", email));
    }

    /** GET: the sign-in form. POST {email}: signs in (the account is made on first use) and sets the token cookie. */
    static void signIn(HttpExchange ex, String body) throws Exception {
        if (ex.getRequestMethod().equals("POST")) {
            String email = String.valueOf(((Map<String, Object>) Json.parse(body)).get("email")).trim().toLowerCase();
            String userId;
            String token = UUID.randomUUID().toString().replace("-", "");
            synchronized (accounts) {
                userId = accounts.getProperty("email." + email);
                if (userId == null) {
                    userId = String.valueOf(Integer.parseInt(accounts.getProperty("next.user", "1")));
                    accounts.setProperty("next.user", String.valueOf(Integer.parseInt(userId) + 1));
                    accounts.setProperty("email." + email, userId);
                    accounts.setProperty("user." + userId + ".email", email);
                }
                saveAccount("token." + token, userId);
            }
            ex.getResponseHeaders().add("Set-Cookie", "sg_token=" + token + "; Path=/");
            sendJson(ex, 200, Map.of("user_id", userId, "token", token));
            return;
        }
        send(ex, 200, "text/html; charset=utf-8", """
            <!doctype html>
            <html><head><meta charset="utf-8"><title>Sign in</title></head>
            <body style="font-family: sans-serif; margin: 40px">
            <h1>Sign in</h1>
            <p>Stand-in sign-in page: enter an email to sign in.</p>
            <form id="f"><input id="email" type="email" required size="40"> <button>Sign in</button></form>
            <script>
            var params = new URLSearchParams(location.search);
            document.getElementById('email').value = params.get('prefill_email') || '';
            document.getElementById('f').onsubmit = function (e) {
              e.preventDefault();
              var x = new XMLHttpRequest();
              x.open('POST', location.pathname);
              x.onload = function () {
                var r = JSON.parse(x.responseText);
                if (window.javaBridge) window.javaBridge.setJwtToken(String(r.user_id), r.token);
                location.href = params.get('redirect_to') || location.pathname;
              };
              x.send(JSON.stringify({email: document.getElementById('email').value}));
            };
            </script>
            </body></html>
            """);
    }

    /** GET: the cart of add-to-cart/quantity for a signed-in account. POST: the order is answered unpaid. */
    static void checkout(HttpExchange ex, String body) throws Exception {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String userId = accounts.getProperty("token." + q.get("token"));
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (userId == null && cookies != null) {
            for (String c : cookies.split(";\\s*")) if (c.startsWith("sg_token=")) userId = accounts.getProperty("token." + c.substring(9));
        }
        if (userId == null) {
            String back = "/desktop-checkout/?add-to-cart=" + q.getOrDefault("add-to-cart", "") + "&quantity=" + q.getOrDefault("quantity", "");
            ex.getResponseHeaders().set("Location", "/desktop-my-account/?redirect_to=" + URLEncoder.encode(back, StandardCharsets.UTF_8));
            send(ex, 302, "text/plain", "Sign in first");
            return;
        }
        if (ex.getRequestMethod().equals("POST")) {
            send(ex, 200, "text/html; charset=utf-8", "<!doctype html><html><body style=\"font-family: sans-serif; margin: 40px\">"
                    + "<h1>Payment not taken</h1><p>This stand-in takes no payment, so the order stays unpaid and is not placed.</p>"
                    + "</body></html>");
            return;
        }
        String[] ids = q.getOrDefault("add-to-cart", "").split(",");
        String[] quantities = q.getOrDefault("quantity", "").split(",");
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            rows.append("<tr><td>").append(esc(ids[i])).append("</td><td>")
                .append(esc(i < quantities.length ? quantities[i] : "")).append("</td></tr>");
        }
        send(ex, 200, "text/html; charset=utf-8", "<!doctype html><html><head><meta charset=\"utf-8\"><title>Checkout</title></head>"
                + "<body style=\"font-family: sans-serif; margin: 40px\"><h1>Checkout</h1>"
                + "<p>Signed in as " + esc(accounts.getProperty("user." + userId + ".email")) + " (account " + esc(userId) + ")</p>"
                + "<table border=\"1\" cellpadding=\"6\"><tr><th>Product id</th><th>Quantity</th></tr>" + rows + "</table>"
                + "<form method=\"post\"><p><button>Place order</button></p></form></body></html>");
    }

    /** Serves a file, honouring a single "bytes=a-b" range (media players seek with it). */
    static void staticFile(HttpExchange ex, File file) throws IOException {
        if (!file.isFile()) {
            send(ex, 404, "text/plain", "Not found");
            return;
        }
        long length = file.length(), start = 0, end = length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        int status = 200;
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", -1);
            start = Long.parseLong(r[0]);
            if (!r[1].isEmpty()) end = Math.min(Long.parseLong(r[1]), length - 1);
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
            status = 206;
        }
        String type = Files.probeContentType(file.toPath());
        ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(status, end - start + 1);
        try (InputStream in = new FileInputStream(file); OutputStream os = ex.getResponseBody()) {
            in.skipNBytes(start);
            byte[] buf = new byte[65536];
            for (long left = end - start + 1; left > 0; ) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                os.write(buf, 0, n);
                left -= n;
            }
        }
    }

    static void saveAccount(String key, String value) throws IOException {
        synchronized (accounts) {
            accounts.setProperty(key, value);
            try (OutputStream os = new FileOutputStream(new File(dataDir, "accounts.properties"))) {
                accounts.store(os, "Backend stand-in accounts");
            }
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    static boolean blank(Object o) {
        return o == null || String.valueOf(o).isBlank();
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String hmac(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json", Json.write(body));
    }

    static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }
}
