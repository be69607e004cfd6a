/*
 * Checks FlipPad's cover constants against a hard-coded copy of the cover editor's values, then
 * works out the derived aspect ratios from both sides and compares them. main runs the two check
 * groups in order. Each eq call goes through record, which updates the shared static passed/failed
 * counters and prints a line. A throwable from either group adds one failure and stops the checks
 * that follow it. The process exits with 1 when any check failed.
 */
package com.cyverel.models.product;

/**
 * Plain-Java runner checking that the FlipPad cover constants match the values used by the
 * cover editor's constants.js. Exits with status 0 when all checks pass, 1 otherwise.
 */
public final class FlipPadCoverConstantsSyncTests {

    // Hard-coded mirror of constants.js's values.
    private static final double JS_DOTS_PER_INCH = 300.0;
    private static final double JS_BLEED_INCHES = 0.125;
    private static final double JS_CANVAS_WIDTH_INCHES = 4.25;
    private static final double JS_CANVAS_HEIGHT_INCHES = 6.875;
    private static final double JS_BINDING_WIDTH_INCHES = 0.705;
    private static final double JS_TOP_WRAP_INCHES = 0.0625;
    private static final double JS_BACK_COVER_HEIGHT_INCHES = 0.92;
    private static final double JS_BORDER_SIZE_BLEED_MULTIPLIER = 1.5;
    /**
     * Kept as a literal (0.125 * 1.5 = 0.1875), so the bordered-aspect check tests the
     * Java-derived border against a fixed value instead of against itself.
     */
    private static final double JS_BORDER_SIZE_INCHES = 0.1875;
    private static final double JS_TOTAL_COVER_HEIGHT_INCHES = 8.5;

    /**
     * Absolute tolerance; it suits these values, which are all small inch amounts and ratios.
     */
    private static final double TOL = 1e-9;

    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) {
        try {
            constantsMatchJs();
            derivedGeometryMatchesJs();
        } catch (Throwable t) {
            System.err.println("Fatal error in test runner:");
            t.printStackTrace();
            failed++;
        }

        System.out.println();
        System.out.println("====================================");
        System.out.println(" FlipPad cover constants sync: " + passed + " passed, " + failed + " failed");
        System.out.println("====================================");
        // A nonzero exit status lets a calling script detect a failure without parsing the output.
        System.exit(failed == 0 ? 0 : 1);
    }

    // ---- Java-side source values == constants.js values ----

    private static void constantsMatchJs() {
        System.out.println("\n--- Java FlipPad cover constants match constants.js ---");

        // The int 300 widens to 300.0 for the double comparison.
        eq("DPI", JS_DOTS_PER_INCH, FlipPad.FLIP_PAD_PRINT_RESOLUTION);
        eq("bleed inches", JS_BLEED_INCHES, FlipPad.FLIP_PAD_BLEED_IN_INCHES);
        eq("cover width", JS_CANVAS_WIDTH_INCHES, FlipPad.FLIP_PAD_COVER_WIDTH_IN_INCHES);
        eq("front height", JS_CANVAS_HEIGHT_INCHES, FlipPad.FLIP_PAD_HEIGHT_WITH_BOTTOM_BLEED_IN_INCHES);
        eq("binding width", JS_BINDING_WIDTH_INCHES, FlipPad.FLIP_PAD_COVER_BINDING_WIDTH_IN_INCHES);
        eq("top wrap", JS_TOP_WRAP_INCHES, FlipPad.FLIP_PAD_COVER_TOP_WRAP_IN_INCHES);
        eq("back height", JS_BACK_COVER_HEIGHT_INCHES, FlipPad.FLIP_PAD_COVER_BACK_HEIGHT_WITH_BLEED_IN_INCHES);
        eq("border size = bleed * 1.5",
                JS_BORDER_SIZE_BLEED_MULTIPLIER * JS_BLEED_INCHES, FlipPad.FLIP_PAD_COVER_BORDER_SIZE);
    }

    private static void derivedGeometryMatchesJs() {
        System.out.println("\n--- derived cover geometry matches constants.js ---");

        eq("total cover height", JS_TOTAL_COVER_HEIGHT_INCHES, FlipPad.FLIP_PAD_COVER_HEIGHT_IN_INCHES);

        // front width over front height + binding + top wrap
        double jsFullAspect =
                JS_CANVAS_WIDTH_INCHES
                        / (JS_CANVAS_HEIGHT_INCHES + JS_BINDING_WIDTH_INCHES + JS_TOP_WRAP_INCHES);

        // Worked value: 4.25 / (6.875 + 0.705 + 0.0625) = 4.25 / 7.6425 ≈ 0.5561, which the stored
        // constant must match to within 1e-9.
        eq("full-frame front-cover image aspect", jsFullAspect, FlipPad.FLIP_PAD_FULL_FRAME_COVER_ASPECT);
        eq("full-frame aspect constant", jsFullAspect, FlipPad.FLIP_PAD_FULL_FRAME_COVER_ASPECT);

        // bordered image aspect: trimmed front (bleed removed) minus the border on both sides
        double javaBorder = FlipPad.FLIP_PAD_COVER_BORDER_SIZE;
        // Width loses bleed on both sides, but height loses only one bleed because the front has
        // bottom bleed only: (4.25 - 0.25 - 0.375) / (6.875 - 0.125 - 0.375) = 3.625 / 6.375 ≈
        // 0.5686.
        double jsBorderedAspect =
                (JS_CANVAS_WIDTH_INCHES - 2.0 * JS_BLEED_INCHES - 2.0 * JS_BORDER_SIZE_INCHES)
                        / (JS_CANVAS_HEIGHT_INCHES - JS_BLEED_INCHES - 2.0 * JS_BORDER_SIZE_INCHES);
        double javaBorderedAspect =
                (FlipPad.FLIP_PAD_WIDTH_WITH_BLEED_IN_INCHES - 2.0 * FlipPad.FLIP_PAD_BLEED_IN_INCHES - 2.0 * javaBorder)
                        / (FlipPad.FLIP_PAD_HEIGHT_WITH_BOTTOM_BLEED_IN_INCHES - FlipPad.FLIP_PAD_BLEED_IN_INCHES - 2.0 * javaBorder);

        eq("bordered front-cover image aspect", jsBorderedAspect, javaBorderedAspect);
    }

    // ---- assertion helpers / runner ----

    private static void eq(String name, double expected, double actual) {
        // The check uses a strict comparison, so a NaN on either side fails it.
        boolean ok = Math.abs(expected - actual) < TOL;
        record(name, ok, ok ? null : "expected=" + expected + " actual=" + actual);
    }

    private static void record(String name, boolean ok, String detail) {
        if (ok) {
            passed++;
            System.out.println("  PASS  " + name);
        } else {
            failed++;
            // detail is null only when ok is true, so the null guard just keeps the format stable.
            System.out.println("  FAIL  " + name + (detail == null ? "" : " — " + detail));
        }
    }
}
