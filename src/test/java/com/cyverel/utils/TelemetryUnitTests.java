/*
 * A standalone, main-driven check runner for the redaction helpers in Scrubber, for Telemetry's
 * gating, field propagation and deduplication, and for TelemetryLogAppender turning log events
 * into queued events. The three groups run in a fixed order, each recording into the shared passed
 * and failed counters through record, and the exit status reports whether anything failed.
 * Telemetry is driven entirely through static test hooks: a scenario resets state, turns testMode
 * on, supplies preferences through prefsSupplierForTest, makes calls, then inspects what
 * drainQueueForTest returns. Because that state is static and shared across scenarios, each one
 * depends on resetTelemetry running before it.
 */
package com.cyverel.utils;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.LoggingEvent;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Unit tests for the telemetry subsystem, using a hand-rolled runner.
 * Exits with status 0 when all checks pass, 1 otherwise.
 */
public final class TelemetryUnitTests {

    /**
     * These counters are shared by all groups; only record changes them, apart from the runner's
     * fatal-error path, which adds one failure.
     */
    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) {
        try {
            group1_scrubber();
            group2_telemetryBehavior();
            group3_appender();
        } catch (Throwable t) {
            System.err.println("Fatal error in test runner:");
            t.printStackTrace();
            failed++;
        }

        System.out.println();
        System.out.println("====================================");
        System.out.println(" results: " + passed + " passed, " + failed + " failed");
        System.out.println("====================================");

        // Exit status is 0 only when no failure was recorded; for example, 25 passed with 0 failed
        // gives 0, while any single failure gives 1.
        System.exit(failed == 0 ? 0 : 1);
    }

    // =========================================================================
    // Group 1 — Scrubber
    // =========================================================================

    private static void group1_scrubber() {
        System.out.println("\n--- Group 1: Scrubber ---");

        // Win/Mac/Linux paths
        eq("win-path",
                "C:\\Users\\<user>\\dev\\foo.txt",
                Scrubber.scrub("C:\\Users\\someone\\dev\\foo.txt"));

        // The path checks expect only the user-name segment after the home-directory prefix to be
        // replaced with a fixed placeholder, with the rest of the path left intact.
        eq("mac-path",
                "/Users/<user>/Library/Foo",
                Scrubber.scrub("/Users/bill/Library/Foo"));

        eq("linux-path",
                "/home/<user>/projects/foo",
                Scrubber.scrub("/home/alice/projects/foo"));

        // Emails + JWTs + Bearer tokens
        eq("email",
                "contact <email> today",
                Scrubber.scrub("contact bob@example.com today"));

        // This uses contains rather than eq, so it requires only that the marker appears somewhere
        // and does not pin how the surrounding "token=" text is rendered.
        contains("jwt",
                Scrubber.scrub("token=eyJhbGciOi.eyJzdWIi.SflKxw"),
                "<jwt>");

        // The whole token, including the '.', '_', '-', '+', '=' and '/' characters, is expected
        // to collapse into a single placeholder.
        eq("bearer",
                "Bearer <token>",
                Scrubber.scrub("Bearer abc.def_-+=/"));

        // URL secrets — token and email params get masked; other params
        // stay readable.
        eq("token param",
                "https://shop.example/desktop-checkout/?add-to-cart=12&token=<redacted>",
                Scrubber.redactUrlSecrets("https://shop.example/desktop-checkout/?add-to-cart=12&token=eyJabc.def.ghi"));

        // The percent-encoded email value is expected to be replaced whole, while the unrelated
        // redirect_to parameter is kept as is.
        eq("prefill_email param",
                "https://shop.example/desktop-my-account/?redirect_to=x&prefill_email=<redacted>",
                Scrubber.redactUrlSecrets("https://shop.example/desktop-my-account/?redirect_to=x&prefill_email=bob%40example.com"));

        // Masking is expected per parameter name and in place: both secret values are replaced,
        // while keep=1 and the parameter order survive.
        eq("token + email both masked",
                "https://x.com/p?token=<redacted>&email=<redacted>&keep=1",
                Scrubber.redactUrlSecrets("https://x.com/p?token=abc123&email=a%40b.com&keep=1"));

        eq("no secrets unchanged",
                "https://shop.example/desktop-checkout/?add-to-cart=12&quantity=1",
                Scrubber.redactUrlSecrets("https://shop.example/desktop-checkout/?add-to-cart=12&quantity=1"));

        // A null URL is expected to come back as null; eq treats two nulls as equal, so this
        // passes only if no exception is thrown.
        eq("null",
                null,
                Scrubber.redactUrlSecrets(null));
    }

    // =========================================================================
    // Group 2 — Telemetry behavior
    // =========================================================================

    private static void group2_telemetryBehavior() {
        System.out.println("\n--- Group 2: Telemetry behavior ---");

        // dev_mode gate — even with consent on, queued events drop.
        resetTelemetry();
        // Dev mode is forced on while the preferences enable telemetry and carry a full identity,
        // so only the dev-mode gate can account for the expected empty queue after appOpened plus
        // five errors.
        Telemetry.testMode = true;
        Telemetry.devModeOverrideForTest = true;
        Telemetry.prefsSupplierForTest = () -> makePrefs("u1", "d1", "e@x.com", true);
        Telemetry.appOpened();
        for (int i = 0; i < 5; i++) {
            Telemetry.reportError(new IOException("x"), "t");
        }
        eq("dev-mode silences", 0, Telemetry.drainQueueForTest().size());

        // telemetry disabled — no events queued.
        resetTelemetry();
        Telemetry.testMode = true;
        // Identity is present here but telemetryOn is false, so the only difference under test
        // from a passing setup is the opt-out flag.
        Telemetry.prefsSupplierForTest = () -> makePrefs("u1", "d1", "e@x.com", false);
        Telemetry.appOpened();
        for (int i = 0; i < 5; i++) {
            Telemetry.reportError(new IOException("x"), "t");
        }
        eq("opt-out silences", 0, Telemetry.drainQueueForTest().size());

        // no user_id silences.
        resetTelemetry();
        Telemetry.testMode = true;
        Telemetry.prefsSupplierForTest = () -> makePrefs(null, null, null, true);
        Telemetry.appOpened();
        eq("no-id appOpened drops", 0, Telemetry.drainQueueForTest().size());

        // appOpened and reportError are checked under separate resets, so an event wrongly queued
        // by one call cannot be masked by or attributed to the other.
        resetTelemetry();
        Telemetry.testMode = true;
        Telemetry.prefsSupplierForTest = () -> makePrefs(null, null, null, true);
        Telemetry.reportError(new IOException("x"), "t");
        eq("no-id reportError drops", 0, Telemetry.drainQueueForTest().size());

        // user_id, download_id, email flow onto events.
        resetTelemetry();
        Telemetry.testMode = true;
        // Email is passed as null on purpose: the checks below expect the email key to be present
        // with a null value, and containsKey is needed because get returns null for both a missing
        // key and a null value.
        Telemetry.prefsSupplierForTest = () -> makePrefs("u-123", "d-456", null, true);
        Telemetry.appOpened();
        List<Telemetry.EventSnapshot> snapshots = Telemetry.drainQueueForTest();
        eq("queue has 1 event", 1, snapshots.size());
        // The size guard makes a wrong count record one failure instead of throwing on get(0) and
        // aborting the remaining groups.
        if (snapshots.size() == 1) {
            Map<String, Object> p = snapshots.get(0).payload();
            assertTrue("has user_id key", p.containsKey("user_id"));
            assertTrue("has download_id key", p.containsKey("download_id"));
            assertTrue("has email key", p.containsKey("email"));
            eq("user_id value", "u-123", p.get("user_id"));
            eq("download_id value", "d-456", p.get("download_id"));
            eq("email value (null preserved)", null, p.get("email"));
        }

        // dedup — 3 identical reportError calls land 1 event in queue.
        resetTelemetry();
        Telemetry.testMode = true;
        Telemetry.prefsSupplierForTest = () -> makePrefs("u1", "d1", null, true);
        // The same exception instance and the same context string are reported three times; only
        // one queued event is expected.
        IOException ex = new IOException("x");
        Telemetry.reportError(ex, "t");
        Telemetry.reportError(ex, "t");
        Telemetry.reportError(ex, "t");
        eq("dedupes identical errors", 1, Telemetry.drainQueueForTest().size());

        // Leaves Telemetry reset so the appender group starts from a known state.
        resetTelemetry();
    }

    // =========================================================================
    // Group 3 — Appender
    // =========================================================================

    private static void group3_appender() {
        System.out.println("\n--- Group 3: Appender ---");

        resetTelemetry();
        Telemetry.testMode = true;
        Telemetry.prefsSupplierForTest = () -> makePrefs("u1", "d1", null, true);

        // Programmatic appender on the current logger context; doAppend is
        // invoked directly and synchronously.
        TelemetryLogAppender appender = new TelemetryLogAppender();
        // The appender is given the current logback context and started before any event arrives,
        // but it is never attached to a logger, so only events passed directly to doAppend reach
        // it.
        LoggerContext ctx = (LoggerContext) LoggerFactory.getILoggerFactory();
        appender.setContext(ctx);
        appender.start();
        // This logger only supplies the logger name for the hand-built events below.
        Logger logger = ctx.getLogger("test-logger");

        // text-scan fallback: a stack trace arriving as separate
        // log lines, followed by an ordinary line.
        Telemetry.drainQueueForTest();
        // These events carry no throwable: a header line, two tab-prefixed frame lines, then an
        // unrelated line. Exactly one event is expected, whose trace holds the header and both
        // frames.
        feedTextLine(appender, logger, "java.io.IOException: foo");
        feedTextLine(appender, logger, "\tat com.a.B.m(B.java:12)");
        feedTextLine(appender, logger, "\tat com.a.C.n(C.java:34)");
        feedTextLine(appender, logger, "this is a normal log line");

        List<Telemetry.EventSnapshot> textScanSnaps = Telemetry.drainQueueForTest();
        eq("text-scan produces 1 event", 1, textScanSnaps.size());
        if (textScanSnaps.size() == 1) {
            Map<String, Object> p = textScanSnaps.get(0).payload();
            eq("exception_class", "java.io.IOException", p.get("exception_class"));
            // The expected message is just the text after the exception class and colon in the
            // header line.
            eq("message scrubbed", "foo", p.get("message"));
            String trace = (String) p.get("stack_trace");
            assertTrue("trace contains header",
                    trace != null && trace.contains("java.io.IOException: foo"));
            assertTrue("trace contains first frame",
                    trace != null && trace.contains("com.a.B.m(B.java:12)"));
            assertTrue("trace contains second frame",
                    trace != null && trace.contains("com.a.C.n(C.java:34)"));
        }

        // structured fallback.
        Telemetry.drainQueueForTest();
        IOException boom = new IOException("boom");
        LoggingEvent structured = new LoggingEvent(
                "fqcn", logger, Level.ERROR, "wrapper msg", boom, null);
        structured.setThreadName("test-thread");
        appender.doAppend(structured);
        List<Telemetry.EventSnapshot> structuredSnaps = Telemetry.drainQueueForTest();
        eq("structured produces 1 event", 1, structuredSnaps.size());
        if (structuredSnaps.size() == 1) {
            Map<String, Object> p = structuredSnaps.get(0).payload();
            eq("exception_class", "java.io.IOException", p.get("exception_class"));
            eq("message", "boom", p.get("message"));
            String trace = (String) p.get("stack_trace");
            assertTrue("trace non-empty", trace != null && !trace.isEmpty());
            assertTrue("trace contains class+message",
                    trace != null && trace.contains("java.io.IOException: boom"));
        }

        // The appender is stopped and Telemetry reset so nothing carries over past the last group.
        appender.stop();
        resetTelemetry();
    }

    private static void feedTextLine(TelemetryLogAppender appender,
                                     Logger logger,
                                     String line) {
        // Each line becomes the event's message with no throwable and no arguments, the same shape
        // a stack trace printed line by line would produce.
        LoggingEvent ev = new LoggingEvent(
                "fqcn", logger, Level.ERROR, line, null, null);
        ev.setThreadName("scan-thread");
        appender.doAppend(ev);
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private static UserPreferences makePrefs(String userId, String downloadId,
                                             String email, boolean telemetryOn) {
        // Null arguments go straight to the setters, which is how the no-identity scenarios build
        // preferences with nothing set.
        UserPreferences p = new UserPreferences();
        p.setUserId(userId);
        p.setDownloadId(downloadId);
        p.setEmail(email);
        p.setTelemetryEnabled(telemetryOn);
        return p;
    }

    /** Resets telemetry state so each test starts from a known state, and
     *  keeps test mode on. */
    private static void resetTelemetry() {
        Telemetry.resetForTest();
        // testMode is set again after resetForTest, so test mode is on whatever the reset changes.
        Telemetry.testMode = true;
    }

    // ---- assertions ------------------------------------------------------

    private static void eq(String name, Object expected, Object actual) {
        // Null-safe equality: a null expected value matches only a null actual value. Otherwise
        // equals is used, so boxed types must agree; for example, expected 1 and a list size both
        // box to Integer and compare equal.
        boolean ok = (expected == null) ? (actual == null) : expected.equals(actual);
        record(name, ok, ok ? null
                : "expected=" + expected + " actual=" + actual);
    }

    private static void assertTrue(String name, boolean cond) {
        record(name, cond, cond ? null : "condition was false");
    }

    private static void contains(String name, String haystack, String needle) {
        // A null haystack counts as a failure instead of throwing a NullPointerException.
        boolean ok = (haystack != null) && haystack.contains(needle);
        record(name, ok, ok ? null
                : "expected to contain '" + needle + "' but was '" + haystack + "'");
    }

    /**
     * The detail text is appended only when a check fails.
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
