/*
 * Standalone runner that checks how OrderFileUploader sorts upload and API failures into retry,
 * auth-refresh or give-up cases, and checks its backoff schedule. main runs four groups of checks,
 * and every check goes through record, which updates the shared static counters. It then prints a
 * summary and sets the exit code from the failure count.
 */
package com.cyverel.components.cart;

import com.backblaze.b2.client.exceptions.B2Exception;

import java.io.IOException;

/**
 * Runtime test runner for {@link OrderFileUploader#isRetryableUploadError}, {@link
 * OrderFileUploader#isAuthError}, {@link OrderFileUploader#isRetryableApiError}, {@link
 * OrderFileUploader#parseApiErrorStatus} and {@link OrderFileUploader#nextRetryDelayMs}.
 */
public final class OrderUploadRetryTests {

    /**
     * Static counters shared by all checks; they are only valid for a single run of main.
     */
    private static int passed = 0;
    private static int failed = 0;

    /**
     * A throwable escaping any group stops the remaining groups and is counted as one extra
     * failure.
     */
    public static void main(String[] args) {
        try {
            retryDecisions();
            authErrorDecisions();
            apiRetryDecisions();
            schedule();
        } catch (Throwable t) {
            System.err.println("Fatal error in test runner:");
            t.printStackTrace();
            failed++;
        }
        System.out.println();
        System.out.println("====================================");
        System.out.println(" results: " + passed + " passed, " + failed + " failed");
        System.out.println("====================================");
        // Exit status 1 on any failure lets a build script or shell detect the result without
        // reading the output.
        System.exit(failed == 0 ? 0 : 1);
    }

    // B2 file-upload errors

    private static void retryDecisions() {
        System.out.println("\n--- isRetryableUploadError ---");

        // Retryable: timeout, rate-limit, server error.
        retryable("408 request timeout", 408, true);
        retryable("429 too many requests", 429, true);
        retryable("500 internal error", 500, true);
        retryable("503 service unavailable", 503, true);
        retryable("901 connect-failed (B2 non-standard)", 901, true);
        retryable("904 network (B2 non-standard)", 904, true);

        // NOT retryable: permanent client errors. 401 deliberately excluded (auth path).
        retryable("400 bad request", 400, false);
        // 401 is expected to be refused here because authErrorDecisions expects it to take the
        // refresh path.
        retryable("401 unauthorized", 401, false);
        retryable("403 forbidden", 403, false);
        retryable("404 not found", 404, false);

        // Boundaries around 5xx.
        retryable("502 bad gateway", 502, true);
        retryable("504 gateway timeout", 504, true);
        // 499 and 413 fix the lower edge: a 4xx status that is not listed as retryable must be
        // refused.
        retryable("499 just below 5xx", 499, false);
        retryable("413 payload too large", 413, false);

        // No-status (generic failure, no HTTP status) -> not retryable.
        retryable("0 no HTTP status (generic) — not retried", 0, false);
    }

    private static void authErrorDecisions() {
        System.out.println("\n--- isAuthError ---");
        // 401 is the auth-refresh signal.
        authError("401 unauthorized → auth error (refresh + retry)", 401, true);
        // Only 401 counts as an auth error; 403 and every other status must return false.
        authError("403 forbidden → not an auth refresh case", 403, false);
        authError("400 bad request", 400, false);
        authError("404 not found", 404, false);
        authError("408 request timeout", 408, false);
        authError("429 too many requests", 429, false);
        authError("500 internal error", 500, false);
        authError("503 service unavailable", 503, false);
        authError("0 no HTTP status", 0, false);

        // Auth and 401-retryable are mutually exclusive.
        record("401 is auth but not plain-retryable",
                OrderFileUploader.isAuthError(b2(401)) && !OrderFileUploader.isRetryableUploadError(b2(401)),
                "isAuthError(401) must be true, isRetryableUploadError(401) must be false");
    }

    // commerce-API errors

    private static void apiRetryDecisions() {
        System.out.println("\n--- isRetryableApiError ---");

        // Network-level, no "API Error <status>:" marker -> retry.
        apiRetryable("UnknownHostException (offline)", "orders.example", true);
        // Plain messages with no "API Error <status>:" prefix are treated as network failures, so
        // they are retried, and a null message is too.
        apiRetryable("connection refused", "Connection refused", true);
        apiRetryable("read timed out", "Read timed out", true);
        apiRetryable("null message", null, true);

        // Messages of the form "API Error <status>: <message>".
        apiRetryable("5xx server error", "API Error 503: Service Unavailable", true);
        apiRetryable("400 bad request", "API Error 400: Bad Request", false);
        apiRetryable("401 unauthorized", "API Error 401: Unauthorized", false);
        apiRetryable("404 not found", "API Error 404: (No error body)", false);

        // Transient 4xx carve-outs: retryable despite being client errors.
        apiRetryable("408 request timeout (transient)", "API Error 408: Request Timeout", true);
        apiRetryable("429 too many requests (transient)", "API Error 429: Too Many Requests", true);

        // Non-408/429 4xx must still NOT match (409 conflict is permanent client error).
        apiRetryable("409 conflict", "API Error 409: Conflict", false);

        // First "API Error <status>:" marker wins: an error body that cites a 4xx
        // must not defeat a genuine 5xx server failure, and a 4xx must not be
        // retried because the body later mentions a 5xx.
        apiRetryable("5xx whose body mentions a 4xx", "API Error 502: upstream returned API Error 404", true);
        apiRetryable("4xx whose body mentions a 5xx", "API Error 403: see API Error 500 docs", false);

        // parseApiErrorStatus shares the same extraction.
        System.out.println("\n--- parseApiErrorStatus ---");
        // -1 marks a message with no status marker, including a null message.
        eqL("parses 503", 503, OrderFileUploader.parseApiErrorStatus("API Error 503: Service Unavailable"));
        eqL("parses 404", 404, OrderFileUploader.parseApiErrorStatus("API Error 404: (No error body)"));
        eqL("no marker → -1", -1, OrderFileUploader.parseApiErrorStatus("Read timed out"));
        eqL("null → -1", -1, OrderFileUploader.parseApiErrorStatus(null));
        // A message carrying two markers must yield the first status, which is the same rule the
        // two body-mentions cases above rely on.
        eqL("first status wins", 502, OrderFileUploader.parseApiErrorStatus(
                "API Error 502: API Error 404"));
    }

    // retry schedule

    private static void schedule() {
        System.out.println("\n--- nextRetryDelayMs ---");
        // Delays rise 5, 15, 30 and then 60 seconds, and every later attempt stays at 60 seconds.
        eqL("attempt 1 = 5s", 5_000, OrderFileUploader.nextRetryDelayMs(1));
        eqL("attempt 2 = 15s", 15_000, OrderFileUploader.nextRetryDelayMs(2));
        eqL("attempt 3 = 30s", 30_000, OrderFileUploader.nextRetryDelayMs(3));
        eqL("attempt 4 = 60s", 60_000, OrderFileUploader.nextRetryDelayMs(4));
        eqL("attempt 5 caps at 60s", 60_000, OrderFileUploader.nextRetryDelayMs(5));
        eqL("attempt 50 caps at 60s", 60_000, OrderFileUploader.nextRetryDelayMs(50));
    }

    // helpers

    private static void apiRetryable(String name, String message, boolean expected) {
        // Wrapping the text in an IOException means the decision can rest only on the message
        // string.
        boolean actual = OrderFileUploader.isRetryableApiError(new IOException(message));
        record(name, actual == expected,
                "msg=" + message + " expected=" + expected + " actual=" + actual);
    }

    private static void retryable(String name, int status, boolean expected) {
        boolean actual = OrderFileUploader.isRetryableUploadError(b2(status));
        record(name, actual == expected,
                "status=" + status + " expected=" + expected + " actual=" + actual);
    }

    private static void authError(String name, int status, boolean expected) {
        boolean actual = OrderFileUploader.isAuthError(b2(status));
        record(name, actual == expected,
                "status=" + status + " expected=" + expected + " actual=" + actual);
    }

    private static B2Exception b2(int status) {
        // Only the HTTP status varies between the calls; the code, retry value and message are the
        // same each time.
        return new B2Exception("unknown_code", status, null, "test");
    }

    private static void eqL(String name, long expected, long actual) {
        // Compares as long so that delays in milliseconds and parsed statuses share one helper.
        record(name, expected == actual, "expected=" + expected + " actual=" + actual);
    }

    private static void record(String name, boolean ok, String detail) {
        // Failures print the detail text with the expected and actual values; passes print only
        // the name.
        if (ok) {
            passed++;
            System.out.println("  PASS  " + name);
        } else {
            failed++;
            System.out.println("  FAIL  " + name + " — " + detail);
        }
    }
}
