package com.cyverel.models.product;

import java.awt.geom.Rectangle2D;

/**
 * Unit tests for the FlipPad full-frame cover-crop migration (the pure
 * {@link FlipPad#refitFullFrameCoverCropForTopWrap} helper and
 * {@link FlipPad#migrateIfNeeded}).
 *
 * <p>Old saves store a crop fitted to a slot that is shorter by the factor
 * {@code k}. The migration must re-fit that crop by {@code k} in full-frame
 * mode, and leave bordered-mode crops untouched.
 *
 * <p>Plain {@code main()}-driven tests (no JUnit needed). Run:
 * {@code java FlipPadCoverCropMigrationTests}
 */
public final class FlipPadCoverCropMigrationTests {

    /**
     * Absolute tolerance for double comparisons. It is also the slack inBounds allows past 0 and
     * 1.
     */
    private static final double TOL = 1e-9;
    /**
     * Must equal the factor FlipPad applies. Every expected value below is computed from it, so
     * changing one without the other fails the height and aspect checks.
     */
    private static final double K = 1.008245382585752;

    private static int passed = 0;
    private static int failed = 0;

    /**
     * Runs every case in order and exits 0 only if no check failed, so a script can rely on the
     * exit status.
     */
    public static void main(String[] args) {
        // An exception from one case skips the remaining cases but counts as a failure, so the
        // summary still prints and the exit status is 1.
        try {
            refitNormalCase();
            refitClampCase();
            refitInvalidAndNull();
            migrateFullFrameRefits();
            migrateBorderedLeavesCropAlone();
            migrateIsIdempotent();
            migrateNullCropJustBumpsVersion();
        } catch (Throwable t) {
            System.err.println("Fatal error in test runner:");
            t.printStackTrace();
            failed++;
        }
        System.out.println();
        System.out.println("====================================");
        System.out.println(" FlipPad cover crop migration: "
                + passed + " passed, " + failed + " failed");
        System.out.println("====================================");
        System.exit(failed == 0 ? 0 : 1);
    }

    // -------------------------------------------------------------------------
    // refitFullFrameCoverCropForTopWrap — pure geometry
    // -------------------------------------------------------------------------

    /** A mid-wall crop re-fits to height×k, keeping width and the vertical centre. */
    private static void refitNormalCase() {
        System.out.println("\n--- re-fit (normal: height grows, width + centre preserved) ---");

        check("k > 1 (new slot is taller)", K > 1.0);

        // Worked example: height 0.60 becomes about 0.6049. The centre stays at y=0.50, so y moves
        // from 0.20 to about 0.1975.
        Rectangle2D c = new Rectangle2D.Double(0.10, 0.20, 0.50, 0.60);
        Rectangle2D r = FlipPad.refitFullFrameCoverCropForTopWrap(c);

        eq("width unchanged", c.getWidth(), r.getWidth());
        eq("height *= k", c.getHeight() * K, r.getHeight());
        eq("x unchanged", c.getX(), r.getX());

        double centreYOld = c.getY() + c.getHeight() / 2.0;
        double centreYNew = r.getY() + r.getHeight() / 2.0;
        eq("vertical centre preserved", centreYOld, centreYNew);

        double fracAspectOld = c.getWidth() / c.getHeight();
        double fracAspectNew = r.getWidth() / r.getHeight();
        // Raising only the height by k divides width/height by k, from 0.8333 to about 0.8265.
        eq("frac aspect / k", fracAspectOld / K, fracAspectNew);

        check("stays within image bounds", inBounds(r));
    }

    /** When height×k would overflow the image, height caps at 1.0 and width shrinks to keep aspect. */
    private static void refitClampCase() {
        System.out.println("\n--- re-fit (clamp: height capped at 1.0, width shrinks, no skew) ---");

        // height×k would exceed 1.0 so the rect must be clamped to fit the image.
        Rectangle2D c = new Rectangle2D.Double(0.00, 0.00, 0.90, 0.995);
        // 0.995×k is about 1.0032, so an unclamped height would run past the bottom of the image.
        check("precondition: would overflow height", c.getHeight() * K > 1.0);

        // Worked example: width becomes 0.90/0.995/k, about 0.8971, and x becomes about 0.0014, so
        // the horizontal centre stays at 0.45.
        Rectangle2D r = FlipPad.refitFullFrameCoverCropForTopWrap(c);

        eq("height capped at 1.0", 1.0, r.getHeight());
        check("width shrank", r.getWidth() < c.getWidth());
        // aspect must still satisfy frac_aspect / k even after the clamp
        eq("frac aspect / k (clamped)",
                (c.getWidth() / c.getHeight()) / K,
                r.getWidth() / r.getHeight());
        // horizontal centre preserved
        eq("horizontal centre preserved",
                c.getX() + c.getWidth() / 2.0,
                r.getX() + r.getWidth() / 2.0);
        check("stays within image bounds", inBounds(r));
    }

    /** Null and zero-dimension crops pass through unchanged. */
    private static void refitInvalidAndNull() {
        System.out.println("\n--- re-fit (degenerate inputs) ---");

        check("null returns null", FlipPad.refitFullFrameCoverCropForTopWrap(null) == null);

        // equals compares the four values, so this needs an equal rectangle back, not the same
        // instance.
        Rectangle2D zeroW = new Rectangle2D.Double(0.10, 0.10, 0.0, 0.5);
        check("zero-width crop returned unchanged",
                zeroW.equals(FlipPad.refitFullFrameCoverCropForTopWrap(zeroW)));
    }

    // -------------------------------------------------------------------------
    // migrateIfNeeded — version gate + bordered/full-frame branch
    // -------------------------------------------------------------------------

    /** A full-frame old save (dataVersion 0) has its crop re-fitted. */
    private static void migrateFullFrameRefits() {
        System.out.println("\n--- migrate: full-frame old save re-fits the crop ---");

        FlipPad pad = new FlipPad();
        // The no-arg constructor starts at version 0, which marks a save as needing migration. The
        // String constructor starts at the current version 1 (see the idempotence case).
        check("starts at version 0", pad.getDataVersion() == 0);
        Rectangle2D before = new Rectangle2D.Double(0.10, 0.20, 0.50, 0.60);
        pad.setCoverCrop(before);

        // true selects full-frame mode; false selects bordered mode.
        boolean changed = pad.migrateIfNeeded(true);

        check("reports changed", changed);
        check("version bumped to current",
                pad.getDataVersion() == 1);

        Rectangle2D after = pad.getCoverCrop();
        eq("crop height grew by k", before.getHeight() * K, after.getHeight());
        eq("crop aspect / k",
                (before.getWidth() / before.getHeight()) / K,
                after.getWidth() / after.getHeight());
    }

    /** A bordered old save keeps its crop exactly. */
    private static void migrateBorderedLeavesCropAlone() {
        System.out.println("\n--- migrate: bordered old save leaves crop unchanged ---");

        FlipPad pad = new FlipPad();
        Rectangle2D before = new Rectangle2D.Double(0.10, 0.20, 0.50, 0.60);
        pad.setCoverCrop(before);

        boolean changed = pad.migrateIfNeeded(false);

        // The return value reports only a crop change. The version is advanced even when it is
        // false.
        check("reports no change", !changed);
        check("version still bumped",
                pad.getDataVersion() == 1);
        check("crop identical", before.equals(pad.getCoverCrop()));
    }

    /** Running migrate twice must not double-apply the re-fit. */
    private static void migrateIsIdempotent() {
        System.out.println("\n--- migrate: idempotent (no double-apply) ---");

        FlipPad pad = new FlipPad();
        Rectangle2D before = new Rectangle2D.Double(0.10, 0.20, 0.50, 0.60);
        pad.setCoverCrop(before);

        pad.migrateIfNeeded(true);
        Rectangle2D afterFirst = pad.getCoverCrop();

        // The first run set the version to 1, so the gate skips the re-fit here. Without that gate
        // the height would be multiplied by k a second time.
        boolean changedAgain = pad.migrateIfNeeded(true);

        check("second run reports no change", !changedAgain);
        check("crop unchanged on second run", afterFirst.equals(pad.getCoverCrop()));

        // And a genuinely fresh pad created by the current code carries the
        // current version, so migrate is a no-op even in full-frame mode.
        FlipPad fresh = new FlipPad("");
        check("fresh pad is at current version",
                fresh.getDataVersion() == 1);
        fresh.setCoverCrop(new Rectangle2D.Double(0.10, 0.20, 0.50, 0.60));
        check("fresh pad migrate is no-op", !fresh.migrateIfNeeded(true));
    }

    /** No crop set → nothing to re-fit, but the version is still advanced. */
    private static void migrateNullCropJustBumpsVersion() {
        System.out.println("\n--- migrate: no crop \u2192 just bump version ---");

        FlipPad pad = new FlipPad();
        boolean changed = pad.migrateIfNeeded(true);

        check("reports no change", !changed);
        check("version bumped", pad.getDataVersion() == 1);
        check("crop still null", pad.getCoverCrop() == null);
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private static boolean inBounds(Rectangle2D r) {
        // Edges may sit up to 1e-9 outside [0,1], so rounding in x+width or y+height does not fail
        // a rect that touches the border.
        return r.getX() >= -TOL
                && r.getY() >= -TOL
                && r.getX() + r.getWidth() <= 1.0 + 1e-9
                && r.getY() + r.getHeight() <= 1.0 + 1e-9;
    }

    private static void eq(String name, double expected, double actual) {
        // The tolerance is absolute, not relative, which suits values that all lie near [0,1].
        boolean ok = Math.abs(expected - actual) < TOL;
        record(name, ok, ok ? null
                : "expected=" + expected + " actual=" + actual);
    }

    private static void check(String name, boolean ok) {
        record(name, ok, null);
    }

    private static void record(String name, boolean ok, String detail) {
        if (ok) {
            passed++;
            System.out.println("  PASS  " + name);
        } else {
            failed++;
            System.out.println("  FAIL  " + name
                    + (detail == null ? "" : " — " + detail));
        }
    }
}
