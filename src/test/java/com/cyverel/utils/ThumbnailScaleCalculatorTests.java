/*
 * Exercises ThumbnailScaleCalculator.scaleForColumns from a main-driven runner, in order: exact
 * values, the invariant that exactly N columns fit, clamping, column-count guards and argument
 * validation. Most checks go through scale, which fixes base size, gap, padding and bounds to the
 * constants, so only width and column count vary. Results accumulate in passed and failed through
 * record, and the exit status is 0 only when nothing failed.
 */
package com.cyverel.utils;

import java.util.function.DoubleSupplier;

/**
 * Pure-function unit tests for ThumbnailScaleCalculator, using a
 * hand-rolled runner. Exits with status 0 when all checks pass, 1 otherwise.
 */
public final class ThumbnailScaleCalculatorTests {

    private static int passed = 0;
    private static int failed = 0;

    /**
     * Every expected number below is derived from these constants; E1, for instance, holds only
     * with BASE 416, GAP 20 and PAD 20.
     */
    private static final double BASE = 416.0;
    private static final double GAP = 20.0;
    private static final double PAD = 20.0;
    private static final double MIN = 0.15;
    private static final double MAX = 1.0;

    public static void main(String[] args) {
        try {
            exactValues();
            packsExactlyNColumns();
            clamping();
            columnGuards();
            argumentValidation();
        } catch (Throwable t) {
            System.err.println("Fatal error in test runner:");
            t.printStackTrace();
            // A throwable escaping any section skips the sections after it and counts as one
            // failure, so the exit status is still nonzero.
            failed++;
        }

        System.out.println();
        System.out.println("====================================");
        System.out.println(" ThumbnailScaleCalculator: " + passed + " passed, " + failed + " failed");
        System.out.println("====================================");

        System.exit(failed == 0 ? 0 : 1);
    }

    private static double scale(double width, int cols) {
        return ThumbnailScaleCalculator.scaleForColumns(width, cols, BASE, GAP, PAD, MIN, MAX);
    }

    // =========================================================================
    // Exact value checks (E1-E3)
    // =========================================================================

    private static void exactValues() {
        System.out.println("\n--- exact scale values ---");

        // E1 trace: 476 minus 2*20 padding gives 436, minus one 20 gap gives 416, divided by 2
        // columns gives 208, and 208/416 gives 0.5.
        near("E1 two columns → 0.5", 0.5, scale(476, 2), 1e-9);
        // E2 trace: 300 minus 40 padding gives 260, one column has no gaps, and 260/416 gives
        // 0.625.
        near("E2 one column → 0.625", 0.625, scale(300, 1), 1e-9);

        // E3 — derived from the formula at width=700, cols=3:
        // (700-40-40)/3 = 620/3, scale = (620/3)/416
        double expected = ((700 - 2 * PAD) - 2 * GAP) / 3.0 / BASE;
        near("E3 three columns matches formula", expected, scale(700, 3), 1e-9);
    }

    // =========================================================================
    // Invariant: at the returned scale, exactly columnCount cells fit
    // (P2-P4).
    // =========================================================================

    private static void packsExactlyNColumns() {
        System.out.println("\n--- packs exactly N columns (largest fitting scale) ---");

        for (int cols : new int[]{2, 3, 4}) {
            // targetCell sits at scale 0.5, comfortably between MIN and MAX,
            // so the raw formula scale is what's returned and the assertion
            // is independent of clamping (covered separately in C1-C3).
            double targetCell = 208;
            // The width is built backward from a 208-pixel cell; for 3 columns, 624 + 40 + 40
            // gives 704, and the formula gives (704-80)/3 = 208, so 208/416 = 0.5.
            double width = cols * targetCell + (cols - 1) * GAP + 2 * PAD;
            double s = scale(width, cols);

            // At the returned scale, N cells must fit and N + 1 must not.
            double contentWidth = width - 2 * PAD;
            double cellAtScale = BASE * s;

            // The 1e-6 slack absorbs floating-point rounding, since N cells exactly fill the
            // content width. For 3 columns, a fourth cell would need 4*208 + 3*20 = 892 against
            // 664 available.
            boolean nFitsCleanly = cols * cellAtScale + (cols - 1) * GAP <= contentWidth + 1e-6;
            boolean nPlusOneFits = (cols + 1) * cellAtScale + cols * GAP <= contentWidth + 1e-6;

            record("P" + cols + " " + cols + " columns fit, " + (cols + 1) + " do not",
                    nFitsCleanly && !nPlusOneFits
                            && s > MIN && s < MAX,
                    "scale=" + s + " nFit=" + nFitsCleanly
                            + " nPlusOneFit=" + nPlusOneFits);
        }
    }

    // =========================================================================
    // Clamping (C1-C3)
    // =========================================================================

    private static void clamping() {
        System.out.println("\n--- clamping to [0.15, 1.0] ---");

        near("C1 wide → clamp to MAX", MAX, scale(2000, 2), 1e-9);
        near("C2 narrow → clamp to MIN", MIN, scale(150, 2), 1e-9);
        // exactly on the boundary: (892-40-20)/2/416 = 416/416 = 1.0
        near("C3 boundary stays at MAX", MAX, scale(892, 2), 1e-9);
    }

    // =========================================================================
    // Column-count guards (G1-G2)
    // =========================================================================

    private static void columnGuards() {
        System.out.println("\n--- column-count guards ---");

        // The guards compare with the one-column result rather than a literal, so they keep
        // holding if the constants change; at width 300 both sides should give 0.625.
        near("G1 zero columns treated as one", scale(300, 1), scale(300, 0), 1e-9);
        near("G2 negative columns treated as one", scale(300, 1), scale(300, -5), 1e-9);
    }

    // =========================================================================
    // Argument validation (V1-V4)
    // =========================================================================

    private static void argumentValidation() {
        System.out.println("\n--- argument validation ---");

        throwsIAE("V1 zero base size throws",
                () -> ThumbnailScaleCalculator.scaleForColumns(500, 2, 0, GAP, PAD, MIN, MAX));
        throwsIAE("V2 negative base size throws",
                () -> ThumbnailScaleCalculator.scaleForColumns(500, 2, -10, GAP, PAD, MIN, MAX));
        // Here minScale 1.0 exceeds maxScale 0.25, which must be rejected before any arithmetic.
        throwsIAE("V3 min > max throws",
                () -> ThumbnailScaleCalculator.scaleForColumns(500, 2, BASE, GAP, PAD, 1.0, 0.25));

        // min == max is allowed — it's a "fixed scale" mode, not an error.
        record("V4 min == max is allowed", 0.15 == valueOrNaN(
                () -> ThumbnailScaleCalculator.scaleForColumns(200, 2, BASE, GAP, PAD, 0.15, 0.15)), null);
    }

    /**
     * A runtime exception becomes NaN, and NaN equals nothing, so V4 fails if the call throws. V4
     * trace: (200-40-20)/2 = 70, and 70/416 is about 0.168, clamped down to the fixed 0.15.
     */
    private static double valueOrNaN(DoubleSupplier s) {
        try {
            return s.getAsDouble();
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    private static void throwsIAE(String name, Runnable r) {
        boolean threw = false;
        try {
            r.run();
        } catch (IllegalArgumentException e) {
            threw = true;
        } catch (Throwable t) {
            // Any other throwable, or no throw at all, leaves threw false, so a wrong exception
            // type fails the check.
            threw = false;
        }
        record(name, threw, "expected IllegalArgumentException");
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private static void near(String name, double expected, double actual, double tol) {
        // The tolerance is inclusive, so a difference exactly equal to tol still passes.
        boolean ok = Math.abs(expected - actual) <= tol;
        record(name, ok, "expected=" + expected + " actual=" + actual);
    }

    /**
     * The detail is printed only on failure, so callers may always pass it.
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
