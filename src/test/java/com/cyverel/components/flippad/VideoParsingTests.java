/*
 * Runs two groups of parsing checks, duration strings first and then frame-rate lines, and tallies
 * results in two static counters. Each case gets its value through callDouble, near compares it
 * with the expected value within a tolerance, and record prints the outcome and bumps one counter.
 * main reads the counters for the summary and the exit status.
 */
package com.cyverel.components.flippad;

import java.lang.reflect.Method;

/**
 * Pure-function unit tests for VideoUtils.parseDurationToSeconds and
 * VideoUtils.parseFrameRateDouble.
 *
 * <p>Plain main() runner, no test framework. Both helpers are private static,
 * so they are invoked via reflection. The process exits with 0 when all tests
 * pass and 1 otherwise.</p>
 */
public final class VideoParsingTests {

    /**
     * Shared by every group through record; main reads both after the groups finish.
     */
    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) {
        try {
            group1_duration();
            group2_frameRate();
        } catch (Throwable t) {
            System.err.println("Fatal error in test runner:");
            t.printStackTrace();
            // Any throwable here, such as the RuntimeException from callDouble, skips every
            // remaining case and counts as one failure, so a crash still yields a nonzero exit.
            failed++;
        }
        System.out.println();
        System.out.println("====================================");
        System.out.println(" results: " + passed + " passed, " + failed + " failed");
        System.out.println("====================================");
        System.exit(failed == 0 ? 0 : 1);
    }

    // =================================================================
    // GROUP 1 -- HH:MM:SS.xx durations.
    // parseDurationToSeconds(String) -> double
    // =================================================================
    private static void group1_duration() {
        System.out.println("\n--- Group 1: parseDurationToSeconds ---");
        near("T1 00:00:00.00 → 0",              0.0,    dur("00:00:00.00"), 1e-9);
        near("T2 00:01:30.50 → 90.5",            90.5,   dur("00:01:30.50"), 1e-9);
        near("T3 01:00:00.00 → 3600",            3600.0, dur("01:00:00.00"), 1e-9);
        near("T4 00:00:05 → 5",                  5.0,    dur("00:00:05"),    1e-9);  // no fractional part
        // Wider tolerance than the other cases, so small floating-point rounding at this magnitude
        // still passes.
        near("T5 23:59:59.99 → 86399.99",        86399.99, dur("23:59:59.99"), 1e-6);
        // N/A and empty must be 0; 1:2 (only 2 parts) must be 0.
        near("T6 N/A → 0 (not 3 parts)",          0.0, dur("N/A"), 1e-9);
        near("T7 empty → 0",                      0.0, dur(""),    1e-9);
        near("T8 1:2 (2 parts) → 0",              0.0, dur("1:2"), 1e-9);
    }

    private static double dur(String s) {
        return callDouble("parseDurationToSeconds", s);
    }

    // =================================================================
    // GROUP 2 -- frame rates from FFmpeg stream lines.
    // parseFrameRateDouble(String) -> double
    // =================================================================
    private static void group2_frameRate() {
        System.out.println("\n--- Group 2: parseFrameRateDouble ---");
        // This line holds both "29.97 fps" and "30 tbr", so expecting 29.97 checks that the value
        // before the fps token is taken, not the tbr value.
        near("R1 full stream line → 29.97",       29.97,
            fps("Stream #0:0: Video: h264, yuv420p, 1920x1080, 29.97 fps, 30 tbr, 90k tbn"), 1e-9);
        near("R2 integer fps → 30.0",             30.0,
            fps("Stream #0:0: Video: h264, yuv420p, 1280x720, 30 fps"),                       1e-9);
        near("R3 25 fps mid-line → 25.0",         25.0,
            fps("Video: mpeg4, 720x480, 25 fps, 25 tbr"),                                    1e-9);
        // Missing fps token must return 0 rather than throw; a throw would end the run through
        // main's catch.
        near("R4 no fps token → 0",               0.0,
            fps("Stream #0:0: Video: h264, yuv420p, 1920x1080"),                             1e-9);
        near("R5 bare fps chunk → 24.0",          24.0,
            fps("x, 24 fps"),                                                                1e-9);
    }

    private static double fps(String line) {
        return callDouble("parseFrameRateDouble", line);
    }

    // =================================================================
    // Reflection invoker for a private static VideoUtils(String) helper.
    // =================================================================
    private static double callDouble(String method, String arg) {
        try {
            // getDeclaredMethod finds private methods declared on VideoUtils itself, and
            // setAccessible lets them be invoked; null is the receiver because the helpers are
            // static.
            Method m = VideoUtils.class.getDeclaredMethod(method, String.class);
            m.setAccessible(true);
            return ((Number) m.invoke(null, arg)).doubleValue();
        } catch (Throwable t) {
            throw new RuntimeException(
                "reflection failed: VideoUtils." + method + "(\"" + arg + "\")", t);
        }
    }

    // =================================================================
    // assertion helpers
    // =================================================================
    private static void near(String name, double expected, double actual, double tol) {
        // For example, expected 90.5 and actual 90.5 give 0 ≤ 1e-9 and pass; a NaN actual makes
        // the comparison false, so it fails.
        boolean ok = Math.abs(expected - actual) <= tol;
        record(name, ok, ok ? null : "expected=" + expected + " actual=" + actual + " (tol " + tol + ")");
    }

    private static void record(String name, boolean ok, String detail) {
        // detail is null on success, so the failure branch only appends it when present.
        if (ok) { passed++; System.out.println("  PASS  " + name); }
        else    { failed++; System.out.println("  FAIL  " + name + (detail == null ? "" : " — " + detail)); }
    }
}
