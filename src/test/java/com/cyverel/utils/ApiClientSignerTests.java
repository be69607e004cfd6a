/*
 * Runs the real ApiClient against local HttpServer instances and checks how it signs requests. The
 * first server returns a known secret on its app-config route, records each request to the test
 * endpoint in a queue and serves a cut-off reply on a third route. main initialises ApiClient with
 * that server's base URL and sends an unauthenticated and an authenticated post. It then
 * recomputes the expected HMAC from the captured timestamp and body. A second server with another
 * secret and a slow app-config route checks that re-initialising switches the signing key. Each
 * check updates the pass and fail counters, and any failure makes the exit code 1.
 */
package com.cyverel.utils;

import com.cyverel.io.ApiClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Verification harness for the ApiClient HMAC signer.
 *
 * <p>Spins up a local {@link HttpServer} that captures every request body + header,
 * runs the real {@link ApiClient} against it, and asserts:
 *
 * <ul>
 *   <li>endpoint sent to {@code stringToSign} has the {@code /wp-json} prefix stripped
 *   <li>{@code stringToSign} = {@code method + endpoint + ts + body}, in that order, no separators
 *   <li>{@code X-App-Timestamp} is a 10-char numeric string within ±2s of the call
 *   <li>signature is computed over the exact body bytes sent on the wire
 *   <li>signature is 64-char lowercase hex
 *   <li>Authorization Bearer is included on {@code sendPost}
 *   <li>Authorization is absent on {@code sendPostUnauth}
 * </ul>
 */
public final class ApiClientSignerTests {

    /**
     * Must equal the api_secret served by the first server, because hmacHexLower recomputes
     * signatures with this constant.
     */
    private static final String API_SECRET = "test-secret-do-not-use-in-prod";
    private static final String JWT_TOKEN = "fake.jwt.token";
    private static final String TEST_ENDPOINT = "/telemetry-test";

    /**
     * Shared by every check through record; read once at the end to print the summary and pick the
     * exit code.
     */
    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) throws Exception {
        // Binding to port 0 lets the OS choose a free loopback port, which is read back so the
        // base URL can be built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int port = server.getAddress().getPort();

        // A concurrent queue is used because handlers run on the server's threads while main reads
        // sizes and peeks.
        ConcurrentLinkedQueue<CapturedRequest> captured = new ConcurrentLinkedQueue<>();

        server.createContext("/wp-json/client-gifting/v1/app-config", ex -> {
            String body = "{\"api_secret\":\"" + API_SECRET + "\"}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.getResponseBody().close();
        });
        server.createContext("/wp-json/client-gifting/v1" + TEST_ENDPOINT, ex -> {
            // The request is recorded before the response is sent, so when the client call returns
            // the queue already holds it and the size checks need no waiting.
            captured.add(CapturedRequest.from(ex));
            byte[] bytes = "{\"success\":true}".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.getResponseBody().close();
        });
        // Promises 100 bytes and ends the connection after a few.
        server.createContext("/wp-json/client-gifting/v1/truncated", ex -> {
            // Declaring a 100-byte body and then closing after the 11 bytes of {"success": gives
            // the client a fixed-length body that ends early.
            ex.sendResponseHeaders(200, 100);
            ex.getResponseBody().write("{\"success\":".getBytes(StandardCharsets.UTF_8));
            ex.getResponseBody().flush();
            ex.close();
        });
        server.start();
        System.out.println("Test server listening on 127.0.0.1:" + port);

        try {
            String baseUrl = "http://127.0.0.1:" + port + "/wp-json/client-gifting/v1";
            // The supplier always returns the same token, which the sendPost check below expects
            // to see as a Bearer value.
            ApiClient.initialize(baseUrl, () -> JWT_TOKEN);

            // ---- sendPostUnauth ----
            captured.clear();
            // A single-entry map leaves no key order to vary; expectedBody below assumes ApiClient
            // serialises it as {"k":"v"} with no spaces.
            Map<String, Object> bodyA = Map.of("k", "v");
            // Whole seconds taken before and after the call bracket the header timestamp, and the
            // assertion adds 2 seconds of slack on each side.
            long beforeTs = System.currentTimeMillis() / 1000L;
            ApiClient.sendPostUnauth(TEST_ENDPOINT, bodyA);
            long afterTs = System.currentTimeMillis() / 1000L;

            eq("server captured 1 unauth request", 1, captured.size());

            CapturedRequest reqA = captured.peek();
            if (reqA != null) {
                // Falling back to a one-element list holding an empty string keeps a missing
                // header from throwing; the empty value then fails the format checks.
                String ts = reqA.headers.getOrDefault("X-App-Timestamp", List.of("")).get(0);
                String sig = reqA.headers.getOrDefault("X-App-Signature", List.of("")).get(0);
                String auth = reqA.headers.getOrDefault("Authorization", List.of()).stream()
                        .findFirst().orElse(null);

                assertTrue("timestamp matches ^[0-9]{10}$", ts.matches("^[0-9]{10}$"));
                long tsLong = Long.parseLong(ts);
                assertTrue("timestamp within ±2s of call", tsLong >= beforeTs - 2 && tsLong <= afterTs + 2);
                assertTrue("signature matches ^[0-9a-f]{64}$", sig.matches("^[0-9a-f]{64}$"));
                // A missing Authorization header becomes null through findFirst().orElse(null), so
                // eq passes only when the header is absent.
                eq("no Authorization header on unauth", null, auth);

                // The route omits "/wp-json" although the request URL contains it, so the signed
                // string is "POST/client-gifting/v1/telemetry-test" followed by the timestamp and
                // {"k":"v"}.
                String route = "/client-gifting/v1" + TEST_ENDPOINT;
                String expectedBody = "{\"k\":\"v\"}";
                String stringToSign = "POST" + route + ts + expectedBody;
                String recomputed = hmacHexLower(API_SECRET, stringToSign);
                eq("signature matches recomputed (POST + route-sans-wp-json + ts + body)",
                        recomputed, sig);

                // This uses the body as received rather than the expected text, so it fails if the
                // client signs one serialisation but sends another.
                String recomputedFromCaptured = hmacHexLower(API_SECRET, "POST" + route + ts + reqA.body);
                eq("body bytes signed match body sent on wire", recomputedFromCaptured, sig);
            }

            // ---- sendPost ----
            captured.clear();
            // Same body through the authenticated path; only the Authorization header is checked
            // for this request.
            ApiClient.sendPost(TEST_ENDPOINT, bodyA);
            eq("server captured 1 auth request", 1, captured.size());

            CapturedRequest reqB = captured.peek();
            if (reqB != null) {
                String auth = reqB.headers.getOrDefault("Authorization", List.of()).stream()
                        .findFirst().orElse(null);
                eq("sendPost includes Bearer header", "Bearer " + JWT_TOKEN, auth);
            }

            boolean threw = false;
            // Any IOException counts as the expected outcome; if the partial body is returned
            // normally, threw stays false and the check fails.
            try { ApiClient.sendPostUnauth("/truncated", Map.of("k", "v")); } catch (IOException e) { threw = true; }
            assertTrue("a truncated 2xx body is reported as an error, not returned as success", threw);

            // Re-init must re-fetch credentials, not stick to the old backend.
            // Stand up a second server with a different api_secret, point ApiClient at it,
            // and confirm the next request is signed with the new secret. The /app-config
            // sleep here mimics a slow backend on B.
            String API_SECRET_2 = "second-backend-secret-distinct";
            // A second server on its own free port that serves a different secret from the same
            // routes.
            HttpServer serverB = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            int portB = serverB.getAddress().getPort();
            ConcurrentLinkedQueue<CapturedRequest> capturedB = new ConcurrentLinkedQueue<>();
            serverB.createContext("/wp-json/client-gifting/v1/app-config", ex -> {
                // The 300 ms delay makes B's config route slow; the signature checks below pass
                // only if the request is signed with B's secret.
                try { Thread.sleep(300); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
                byte[] bytes = ("{\"api_secret\":\"" + API_SECRET_2 + "\"}").getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().add("Content-Type", "application/json");
                ex.sendResponseHeaders(200, bytes.length);
                ex.getResponseBody().write(bytes);
                ex.getResponseBody().close();
            });
            serverB.createContext("/wp-json/client-gifting/v1" + TEST_ENDPOINT, ex -> {
                capturedB.add(CapturedRequest.from(ex));
                byte[] bytes = "{\"success\":true}".getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().add("Content-Type", "application/json");
                ex.sendResponseHeaders(200, bytes.length);
                ex.getResponseBody().write(bytes);
                ex.getResponseBody().close();
            });
            serverB.start();
            try {
                String baseUrlB = "http://127.0.0.1:" + portB + "/wp-json/client-gifting/v1";
                // Same token supplier; only the base URL changes, so any change in signature comes
                // from the key.
                ApiClient.initialize(baseUrlB, () -> JWT_TOKEN);
                ApiClient.sendPostUnauth(TEST_ENDPOINT, Map.of("k", "v"));

                eq("re-init: server B captured 1 request", 1, capturedB.size());
                CapturedRequest reqC = capturedB.peek();
                if (reqC != null) {
                    String ts = reqC.headers.getOrDefault("X-App-Timestamp", List.of("")).get(0);
                    String sig = reqC.headers.getOrDefault("X-App-Signature", List.of("")).get(0);
                    String route = "/client-gifting/v1" + TEST_ENDPOINT;
                    String stringToSign = "POST" + route + ts + reqC.body;
                    eq("re-init signs with NEW backend secret",
                            hmacHexLower(API_SECRET_2, stringToSign), sig);
                    // Confirms that the signature does not also match one computed with the first
                    // server's secret.
                    assertTrue("re-init does NOT sign with the OLD secret (stale-key bug)",
                            !hmacHexLower(API_SECRET, stringToSign).equals(sig));
                }
            } finally {
                // Stopping in finally frees the port even when a check throws; the argument 0
                // means no wait for open exchanges.
                serverB.stop(0);
            }
        } finally {
            server.stop(0);
        }

        System.out.println();
        System.out.println("====================================");
        System.out.println(" results: " + passed + " passed, " + failed + " failed");
        System.out.println("====================================");
        // System.exit is called explicitly so the exit code reflects the failure count.
        System.exit(failed == 0 ? 0 : 1);
    }

    /**
     * Computes HMAC-SHA256 over UTF-8 bytes and returns lowercase hex. Single-digit bytes are
     * padded, for example 0x0a gives "a", which becomes "0a", so the output is always 64
     * characters.
     */
    private static String hmacHexLower(String key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] raw = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : raw) {
            String h = Integer.toHexString(0xFF & b);
            if (h.length() == 1) hex.append('0');
            hex.append(h);
        }
        return hex.toString();
    }

    /**
     * Snapshot of one request's headers and body, taken inside the handler thread before the
     * response is written.
     */
    private static final class CapturedRequest {
        final Map<String, List<String>> headers;
        final String body;

        CapturedRequest(String method, String path, Map<String, List<String>> headers, String body) {
            this.headers = headers;
            this.body = body;
        }

        static CapturedRequest from(HttpExchange ex) throws IOException {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A case-insensitive map lets lookups such as "X-App-Timestamp" match whatever header
            // case the client or server used.
            TreeMap<String, List<String>> hdrs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            hdrs.putAll(ex.getRequestHeaders());
            return new CapturedRequest(ex.getRequestMethod(), ex.getRequestURI().getPath(), hdrs, body);
        }
    }

    private static void eq(String name, Object expected, Object actual) {
        // Null-safe equality: a null expected value passes only when the actual value is also
        // null.
        boolean ok = (expected == null) ? (actual == null) : expected.equals(actual);
        record(name, ok, ok ? null : "expected=" + expected + " actual=" + actual);
    }

    private static void assertTrue(String name, boolean cond) {
        record(name, cond, cond ? null : "condition was false");
    }

    /**
     * Updates the shared counters and prints one PASS or FAIL line, adding the detail only on
     * failure.
     */
    private static void record(String name, boolean ok, String detail) {
        if (ok) {
            passed++;
            System.out.println("  PASS  " + name);
        } else {
            failed++;
            System.out.println("  FAIL  " + name + (detail == null ? "" : " — " + detail));
        }
    }
}
