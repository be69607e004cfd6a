package com.cyverel.io;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static HTTP client for the backend. Every signed request first waits for the current handshake
 * generation, then signs method, path, timestamp and body with the secret that handshake returned.
 */
public class ApiClient {

    private static final String USER_AGENT = "LensLinenApp/1.0";
    private static final int TIMEOUT = 15000; // 15 seconds
    private static final ObjectMapper objectMapper = new ObjectMapper();

    // Thread-safe initialization state
    // Generation token + latch; volatile metadata so lock-free callers (waitForInitialization)
    // still see the current values. All WRITES happen under the class monitor (initialize() is
    // synchronized; the init thread publishes atomically via a synchronized block).
    private static volatile CountDownLatch initLatch = new CountDownLatch(1);
    private static volatile long initGeneration = 0;
    private static volatile String appSecretKey = null;
    private static volatile IOException initFailure = null;
    private static volatile Supplier<String> jwtTokenProvider = () -> null;
    private static volatile String baseUrl = null;

    /**
     * Initialize the API client.
     *
     * <p>Each call advances an initialization <em>generation</em>. The handshake for a generation
     * runs on a worker thread and publishes its result ONLY if it is still the latest
     * generation when it finishes. This makes {@code initialize()} safe to call repeatedly: a
     * request waiting on a superseded generation waits for the newer one instead of failing.
     */
    public static synchronized void initialize(String baseUrl, Supplier<String> tokenProvider) {
        // 1. Capture Config
        jwtTokenProvider = tokenProvider;
        // Only one trailing slash is stripped, so endpoints can always be joined with a leading
        // slash. For example "base/" becomes "base", but "base//" becomes "base/".
        ApiClient.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;

        // 2. Supersede any in-flight generation before spawning the new one.
        final long generation = ++initGeneration;
        // This is a fresh latch for each generation. Waiters on an older latch still get released
        // by that generation's thread, then notice the newer generation and wait again.
        final CountDownLatch latch = new CountDownLatch(1);
        initLatch = latch;
        // Cleared before the worker starts, so a request can never be signed with the previous
        // generation's secret while the new handshake runs.
        appSecretKey = null; // invalidate credentials from the previous generation
        initFailure = null;

        // 3. Run the blocking handshake off the caller's thread.
        new Thread(() -> {
            // Both stay null on success or failure respectively. Only one of them is ever non-null
            // when published.
            String secret = null;
            IOException failure = null;
            try {
                secret = performHandshake();
            } catch (IOException e) {
                failure = e;
                System.err.println("API Client Initialization Failed: " + e.getMessage());
            }
            // Publish only if no newer generation has started; otherwise this result is stale.
            synchronized (ApiClient.class) {
                // A result from a superseded generation is dropped here, so a slow old handshake
                // can never overwrite a newer one's secret or failure.
                if (generation == initGeneration) {
                    appSecretKey = secret;   // null on failure; waitForInitialization reports it
                    initFailure = failure;
                }
            }
            // Always counted down, even when the result was dropped, so no waiter blocks until the
            // timeout.
            latch.countDown(); // countDown is safe even for a superseded generation
        }, "ApiClient-Init-Thread").start();
    }

    /**
     * Fetches the app config from the server and returns its API secret.
     */
    private static String performHandshake() throws IOException {
        // The handshake uses an unsigned basic connection. Signing needs the secret this call is
        // fetching, and waiting for initialization here would wait on itself.
        String configUrl = "/app-config";
        HttpURLConnection connection = createBasicConnection(configUrl, "GET");

        String response = getResponse(connection);
        try {
            Map<String, Object> config = parseJsonResponse(response);
            if (!config.containsKey("api_secret")) {
                throw new IOException("Server config response missing api_secret");
            }
            return (String) config.get("api_secret");
        } catch (IOException e) {
            // Rethrown unchanged so the missing-api_secret message is not re-wrapped as a parse
            // failure.
            throw e;
        } catch (Exception e) {
            throw new IOException("Failed to parse app config. Security handshake failed.", e);
        }
    }

    private static void waitForInitialization() throws IOException {
        // Wait for the CURRENT generation. If a newer initialize() supersedes the one we were
        // waiting on, re-capture and wait on the new generation instead of failing.
        long generation;
        do {
            // The generation is read before the latch. If a newer generation starts in between,
            // the loop condition catches it and waits again.
            generation = initGeneration;
            CountDownLatch latch = initLatch;
            try {
                // Each pass gets its own 15-second limit. A caller that keeps being superseded can
                // therefore wait longer than 15 seconds in total.
                boolean completed = latch.await(TIMEOUT, TimeUnit.MILLISECONDS);
                if (!completed) {
                    throw new IOException("API Client initialization timed out (Backend Unreachable?)");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Request interrupted while waiting for API Client init", e);
            }
        } while (generation != initGeneration); // superseded by a newer generation — wait again

        // A handshake failure is reported before the missing-secret check, so the cause is kept.
        if (initFailure != null) {
            throw new IOException("API Client failed to initialize", initFailure);
        }
        if (appSecretKey == null) {
            throw new IOException("API Client initialized but Secret Key is missing.");
        }
    }

    /* ========================= Public HTTP Methods ========================= */

    public static String sendGet(String endPoint) throws IOException {
        // Authenticated GET
        HttpURLConnection connection = createSignedConnection(endPoint, "GET", "", true);
        return getResponse(connection);
    }

    public static String sendDelete(String endPoint) throws IOException {
        HttpURLConnection connection = createSignedConnection(endPoint, "DELETE", "", true);
        return getResponse(connection);
    }

    public static String sendPost(String endPoint, Object payload) throws IOException {
        String jsonBody = objectMapper.writeValueAsString(payload);
        // Handshake & Authenticated Calls
        HttpURLConnection connection = createSignedConnection(endPoint, "POST", jsonBody, true);
        // The body written here must be the exact string that was signed. Re-serializing the
        // payload would break the signature.
        writeBodyToConnection(connection, jsonBody);
        return getResponse(connection);
    }

    public static String sendPostUnauth(String endPoint, Object payload) throws IOException {
        String jsonBody = objectMapper.writeValueAsString(payload);
        // Signed call without a JWT
        HttpURLConnection connection = createSignedConnection(endPoint, "POST", jsonBody, false);
        writeBodyToConnection(connection, jsonBody);
        return getResponse(connection);
    }

    public static String sendPut(String endPoint, Object payload) throws IOException {
        String jsonBody = objectMapper.writeValueAsString(payload);
        // Handshake & Authenticated Calls
        HttpURLConnection connection = createSignedConnection(endPoint, "PUT", jsonBody, true);
        writeBodyToConnection(connection, jsonBody);
        return getResponse(connection);
    }

    /* ========================= Connection Factories ========================= */

    /**
     * Creates a connection with X-App-Signature (HMAC) and optional JWT.
     *
     * @param endPoint    The relative path (e.g. "/auth/login")
     * @param addJWT      If true, adds "Authorization: Bearer <token>" header
     */
    private static HttpURLConnection createSignedConnection(String endPoint, String method, String jsonBody, boolean addJWT) throws IOException {
        waitForInitialization();

        HttpURLConnection connection = createBasicConnection(endPoint, method);

        // 1. Add Authorization Header (JWT Stage)
        if (addJWT) {
            // The provider is asked on every request. A null or blank token just omits the header;
            // the request is still HMAC-signed.
            String currentToken = jwtTokenProvider.get(); // Fetch fresh token
            if (currentToken != null && !currentToken.isBlank()) {
                connection.setRequestProperty("Authorization", "Bearer " + currentToken);
            }
        }

        // 2. Add HMAC Signature Headers (Handshake Stage) - ALWAYS APPLIED WITH SECRET
        long timestamp = System.currentTimeMillis() / 1000;
        // The timestamp is in whole seconds. For example, 1700000000123 ms becomes "1700000000".
        String timestampStr = String.valueOf(timestamp);

        // Reconstruct the path that the SERVER will see
        // We use the URL object from the connection, which handles any double-slash issues during setup
        // But for the signature, we strip '/wp-json'
        URL url = connection.getURL();
        String path = url.getPath();
        // Every occurrence is removed, not just a leading one. For example, "/wp-json/v1/x"
        // becomes "/v1/x" for signing, while the request still goes to the full path.
        if (path.contains("/wp-json")) {
            path = path.replace("/wp-json", "");
        }

        // EXACT MATCH: String.concat(Method, Path, Timestamp, Body)
        String stringToSign = method + path + timestampStr + jsonBody;
        // With an empty body, a GET to "/v1/x" at 1700000000 signs "GET/v1/x1700000000". A null
        // secret is prevented by waitForInitialization above.
        String signature = calculateHMAC(stringToSign, appSecretKey);

        connection.setRequestProperty("X-App-Timestamp", timestampStr);
        connection.setRequestProperty("X-App-Signature", signature);

        return connection;
    }

    private static HttpURLConnection createBasicConnection(String endPoint, String method) throws IOException {
        if (baseUrl == null) {
            throw new IOException("ApiClient not initialized. Base URL is missing.");
        }

        // Ensure endPoint starts with /
        if (!endPoint.startsWith("/")) {
            // For example, "users" becomes "/users". Since the base has no trailing slash, the
            // joined URL has exactly one slash between them.
            endPoint = "/" + endPoint;
        }

        // Avoid double slashes if baseUrl ends with / and endPoint starts with /
        // (We already stripped trailing / from base in initialize, so here we just ensure endPoint has leading /)

        HttpURLConnection connection;
        // Any URI syntax or protocol error surfaces as an IOException that carries the offending
        // URL.
        try {
            // Use java.net.URI to safely handle string concatenation and get a URL
            connection = (HttpURLConnection) new URI(baseUrl + endPoint).toURL().openConnection();
        } catch (Exception e) {
            throw new IOException("Invalid URL: " + baseUrl + endPoint, e);
        }

        connection.setRequestMethod(method);
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);

        return connection;
    }

    /* ========================= Helpers ========================= */

    private static void writeBodyToConnection(HttpURLConnection connection, String jsonBody) throws IOException {
        connection.setDoOutput(true);
        try(DataOutputStream wr = new DataOutputStream(connection.getOutputStream())) {
            byte[] input = jsonBody.getBytes(StandardCharsets.UTF_8);
            wr.write(input, 0, input.length);
            wr.flush();
        }
    }

    private static String getResponse(HttpURLConnection connection) throws IOException {
        // The status is read first because it decides which stream to read. For non-2xx responses,
        // the input stream would throw instead of returning the body.
        int status = connection.getResponseCode();

        StringBuilder response = new StringBuilder();
        try(BufferedReader in = new BufferedReader(new InputStreamReader(
                status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream(),
                StandardCharsets.UTF_8
        ))) {
            String inputLine;
            // readLine drops line breaks, so a multi-line body is returned joined without
            // newlines.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
        } catch (Exception e) {
            // A read failure on a 2xx is reported as an error. For a 3xx it is swallowed and
            // falls through to the error below.
            if (status >= 200 && status < 300) {
                throw new IOException("Failed to read response body (status " + status + ")", e);
            }
            if (status >= 400) {
                throw new IOException("API Error " + status + ": (No error body)");
            }
        }

        if(status >= 200 && status < 300) {
            return response.toString();
        } else {
            throw new IOException("API Error " + status + ": " + response.toString());
        }
    }

    private static String calculateHMAC(String data, String key) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
            mac.init(secretKey);
            byte[] rawHmac = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));

            // Lowercase hex encoding, two digits per byte
            StringBuilder hexString = new StringBuilder();
            for (byte b : rawHmac) {
                // The mask makes each byte unsigned, then single digits are padded. For example,
                // byte -1 becomes "ff" and byte 5 becomes "05", so the output is always 64 hex
                // characters.
                String hex = Integer.toHexString(0xFF & b);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new IOException("Failed to calculate HMAC signature", e);
        }
    }

    public static Map<String, Object> parseJsonResponse(String jsonResponse) throws JsonProcessingException {
        return objectMapper.readValue(jsonResponse, new TypeReference<>() {});
    }

    public static String formatQueryParams(Map<String, String> params) {
        // Keys and values are joined as is, with no encoding. An empty map yields "".
        return params.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining("&"));
    }

    public static <T> T parseJsonToObject(String jsonResponse, Class<T> clazz) throws JsonProcessingException {
        return objectMapper.readValue(jsonResponse, clazz);
    }
}
