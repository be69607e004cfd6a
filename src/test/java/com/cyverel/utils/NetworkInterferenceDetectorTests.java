/*
 * Runs the detector over fixed inputs from a plain main, without a test framework: positives must
 * return true and negatives false. Each case goes through flagged or clean, which both pass a
 * boolean to record; record bumps one of two static counters and prints a PASS or FAIL line. main
 * runs positives then negatives, prints the totals and exits with status 1 if any case failed,
 * else 0. A throwable escaping a group counts as one extra failure, and every case after it is
 * skipped.
 */
package com.cyverel.utils;

/**
 * Plain-{@code main} test harness for {@link NetworkInterferenceDetector}.
 *
 * Strategy: a battery of known-bad shapes (must flag) and known-good
 * shapes (must <em>not</em> flag), with a report line for each. Exit code
 * is non-zero on any failure.
 */
public final class NetworkInterferenceDetectorTests {

    /**
     * Shared by every case in one run and never reset; main reads both only after all cases have
     * run.
     */
    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) {
        try {
            positives();
            negatives();
        } catch (Throwable t) {
            System.err.println("Fatal error in test runner:");
            t.printStackTrace();
            // Counting the crash as a failure keeps the exit status non-zero even when no recorded
            // case had failed yet.
            failed++;
        }

        System.out.println();
        System.out.println("====================================");
        System.out.println(" results: " + passed + " passed, " + failed + " failed");
        System.out.println("====================================");
        // Exiting, rather than returning, turns the result into a process exit status that a build
        // script can check.
        System.exit(failed == 0 ? 0 : 1);
    }

    private static void positives() {
        System.out.println("\n--- Positives (should flag) ---");

        flagged("akamai/eum/results.txt beacon",
                "Unsupported URL: http://a1b2_c.eum.akamai.net/results.txt");
        flagged("bare results.txt probe",
                "load failed for http://probe.local/results.txt");
        flagged("akstat host",
                "WebKit error loading https://shop.akstat.io/beacon");
        flagged("akam.net host",
                "https://1234.g.akamai.net/asset.js");
        flagged("underscore in authority",
                "https://host_with_underscore.example.net/x.js");
        flagged("underscore in host, with userinfo present",
                "https://user_name@host_y.example.net/x.js");
        flagged("eum as first label",
                "redirect to https://eum.example.com/rum");
        flagged("eum as middle label",
                "redirect to https://abc.eum.example.com/rum");
        flagged("eum- prefixed label",
                "https://eum-rum.example.net/beacon");
        flagged("bare IPv4 host",
                "[WEBENGINE LOAD ERROR] connect to http://203.0.113.7/probe failed");
        flagged("IPv4 with port",
                "https://203.0.113.7:8080/inject");
        flagged("IPv4 with userinfo",
                "https://user@198.51.100.4/inject");
    }

    private static void negatives() {
        System.out.println("\n--- Negatives (should NOT flag) ---");

        // The detector returns false before lowercasing on null, so this case passes without any
        // exception.
        clean("null", null);
        clean("empty", "");
        clean("our checkout url",
                "https://shop.example/desktop-checkout/?add-to-cart=12&quantity=1");
        clean("our login url",
                "https://shop.example/desktop-my-account/?redirect_to=x");
        clean("our privacy page",
                "https://shop.example/privacy-policy/");
        clean("path contains 'museum' (not eum authority)",
                "https://shop.example/museum-collection");
        clean("'museum' in the authority itself",
                "https://museum.example.com/exhibit");
        clean("path underscore only (not authority)",
                "https://shop.example/assets/my_file.js");
        // HOST excludes '?', so the host run stops at "shop.example" and never reaches the
        // underscore in the query.
        clean("underscore in query, no path",
                "https://shop.example?utm_source=a_b");
        clean("underscore in fragment, no path",
                "https://shop.example#a_b");
        // Either USERINFO takes "user_name@", leaving no underscore in the host, or the trailing
        // lookahead rejects any run that is followed by '@'.
        clean("underscore in userinfo only (legal there)",
                "https://user_name@example.com/checkout");
        clean("IPv4-looking prefix of a longer host",
                "http://203.0.113.7.example.com/path");
        clean("numeric-but-not-IP host",
                "https://12345.example.com/x");
        clean("loopback designer server",
                "http://127.0.0.1:8731/book/index.html");
        clean("loopback by name",
                "http://localhost:8731/gift-note/index.html");
        clean("ordinary JS error",
                "TypeError: undefined is not a function at app.js:42");
    }

    private static void flagged(String name, String input) {
        record(name,
                NetworkInterferenceDetector.looksLikeInterceptedResource(input),
                "expected to be flagged but was not: " + input);
    }

    /**
     * Negating the result means record's ok flag always means the case met its expectation,
     * whichever group it belongs to.
     */
    private static void clean(String name, String input) {
        record(name,
                !NetworkInterferenceDetector.looksLikeInterceptedResource(input),
                "expected NOT to be flagged but was: " + input);
    }

    private static void record(String name, boolean ok, String detail) {
        if (ok) {
            passed++;
            System.out.println("  PASS  " + name);
        } else {
            failed++;
            System.out.println("  FAIL  " + name + " — " + detail);
        }
    }

}
