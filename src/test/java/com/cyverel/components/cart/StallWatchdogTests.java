package com.cyverel.components.cart;

import static com.cyverel.components.cart.OrderFileUploader.StallVerdict.ADVANCED;
import static com.cyverel.components.cart.OrderFileUploader.StallVerdict.IDLE;
import static com.cyverel.components.cart.OrderFileUploader.StallVerdict.STALLED;

/**
 * Runtime test runner for the stall watchdog decision
 * {@link OrderFileUploader#evaluateStall}.
 *
 * <p>The watchdog answers one question: has uploaded-byte progress frozen for too long
 * <em>while we are actively expecting bytes</em>? These assert the verdict and that a
 * legitimate wait — paused, mid retry-backoff, or not yet uploading — is NEVER
 * counted as a stall.
 */
public final class StallWatchdogTests {

    private static int passed = 0;
    private static int failed = 0;

    /** Watchdog stall threshold in milliseconds. */
    private static final long T = 12_000L;

    /**
     * The evaluateStall argument order is processed, lastBytes, lastAtMs, now, total, uploading,
     * retryWait, paused, threshold.
     */
    public static void main(String[] args) {
        // Progress advanced -> always ADVANCED, regardless of the other facts.
        v("bytes advanced → ADVANCED", ADVANCED,
                ev(100, 50, 0L, 5_000L, 1_000L, true, false, false));

        // Frozen for longer than the threshold while genuinely uploading -> STALLED.
        v("frozen past threshold while uploading → STALLED", STALLED,
                ev(50, 50, 0L, T + 1, 1_000L, true, false, false));

        // Frozen but still within the threshold -> IDLE (watch, don't act).
        v("frozen under threshold → IDLE", IDLE,
                ev(50, 50, 0L, T - 1, 1_000L, true, false, false));

        // LEGITIMATE waits: a long freeze is never a stall while we're not expecting bytes.
        v("paused → IDLE", IDLE, ev(50, 50, 0L, T + 5_000, 1_000L, true, false, true));
        v("in retry-wait → IDLE", IDLE, ev(50, 50, 0L, T + 5_000, 1_000L, true, true, false));
        v("not actively uploading → IDLE", IDLE, ev(50, 50, 0L, T + 5_000, 1_000L, false, false, false));

        // Fully uploaded (finalize) -> nothing to feed -> IDLE.
        v("frozen at total (finalize) → IDLE", IDLE, ev(1_000L, 1_000L, 0L, T + 5_000, 1_000L, true, false, false));
        // Total unknown but actually uploading and frozen -> still a stall.
        v("unknown total, frozen → STALLED", STALLED, ev(50, 50, 0L, T + 1, 0L, true, false, false));
        // Advanced wins even over a paused flag.
        v("advanced wins over paused → ADVANCED", ADVANCED, ev(60, 50, 0L, T + 1, 1_000L, true, false, true));

        System.out.println();
        System.out.println("====================================");
        System.out.println(" results: " + passed + " passed, " + failed + " failed");
        System.out.println("====================================");
        System.exit(failed == 0 ? 0 : 1);
    }

    private static OrderFileUploader.StallVerdict ev(long processed, long lastBytes, long lastAtMs, long now,
            long total, boolean uploading, boolean retryWait, boolean paused) {
        // Every case uses the same threshold T, so only the per-case facts vary.
        return OrderFileUploader.evaluateStall(processed, lastBytes, lastAtMs, now, total, uploading, retryWait,
                paused, T);
    }

    private static void v(String name, OrderFileUploader.StallVerdict expected, OrderFileUploader.StallVerdict actual) {
        if (expected == actual) {
            passed++;
            System.out.println("  PASS  " + name);
        } else {
            failed++;
            System.out.println("  FAIL  " + name + " — expected " + expected + " got " + actual);
        }
    }
}
