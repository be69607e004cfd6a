package com.cyverel.utils;

import com.cyverel.models.product.FlipPad;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

import javafx.geometry.Rectangle2D;

/**
 * Regression tests for FlipPad photo cropping.
 *
 * <p>Policy under test ({@link ImageUtils#applyFlipPadCrop}): honor a valid
 * custom crop; keep an already-correct image as is; otherwise apply the
 * default centered crop to the pad aspect (16:9 landscape / 9:16 portrait).</p>
 *
 * <p>Most cases assert the <b>crop outcome</b> via the result's aspect ratio
 * rather than exact pixel offsets, so the suite isn't brittle to rounding.
 * The aspect matrix covers sources of many aspects, not just 16:9 ones,
 * since any centered crop of a 16:9 image is itself 16:9.</p>
 */
public final class FlipPadCropAspectTests {

    private static final double TARGET = 16.0 / 9.0;
    /** Aspect tolerance — loose enough for pixel rounding, tight enough to
     *  tell the expected aspect apart from other outcomes. */
    private static final double TOL = 0.02;

    private static int passed = 0;
    private static int failed = 0;

    private record Src(String label, int w, int h) {}
    private record Orient(String label, double rotation, double expectedAspect) {}
    /**
     * Rect components are fractions of the source size, not pixels, so (0, 0, 1, 1) is the whole
     * image whatever its dimensions.
     */
    private record Crop(String label, Rectangle2D rect) {}

    public static void main(String[] args) {
        try {
            aspectMatrix();
            correctCustomCropIsPreserved();
            alreadyCorrectImagePassesThrough();
            invalidCropFallsBackToDefault();
            croppedResultIsIndependentOfSource();
            cropPreservesCustomColorModel();
            bleedFractions();
            bleedCropTrimsMargins();
        } catch (Throwable t) {
            System.err.println("Fatal error in test runner:");
            t.printStackTrace();
            // Any throwable escaping a test counts as a single failure, so the summary still
            // prints and the process exits non-zero.
            failed++;
        }

        System.out.println();
        System.out.println("====================================");
        System.out.println(" FlipPad crop aspect: " + passed + " passed, " + failed + " failed");
        System.out.println("====================================");
        // Exit code 1 on any failure lets a build script detect a failed run without parsing the
        // output.
        System.exit(failed == 0 ? 0 : 1);
    }

    // =========================================================================
    // 1. Full matrix: every source x orientation x crop policy produces the
    //    orientation's aspect. 'wrong-region' = a custom crop of the wrong
    //    aspect and is discarded in favor of the default.
    // =========================================================================

    private static void aspectMatrix() {
        System.out.println("\n--- aspect matrix: every source x orientation x crop ---");

        // The sources span aspects from 4:1 down to 1:4, so the default crop must trim width on
        // some and height on others.
        Src[] sources = {
            new Src("reported-photo-2048x1380", 2048, 1380),
            new Src("landscape-4-3",             4000, 3000),
            new Src("ultra-wide",                4000, 1000),
            new Src("exactly-16-9",              1600,  900),
            new Src("square",                    2000, 2000),
            new Src("portrait-3-4",              1380, 2048),
            new Src("tall-portrait",             1000, 4000),
        };
        Orient[] orients = {
            new Orient("H rot=0",    0,   TARGET),
            new Orient("H rot=180",  180, TARGET),
            new Orient("V rot=90",   90,  1.0 / TARGET),
            new Orient("V rot=270",  270, 1.0 / TARGET),
        };

        Crop[] crops = {
            new Crop("no-crop",          null),
            new Crop("full-image",       new Rectangle2D(0, 0, 1, 1)),
            new Crop("wrong-region",     new Rectangle2D(0.10, 0.15, 0.7, 0.7)), // keeps the source aspect, not 16:9
        };

        for (Src s : sources) {
            for (Orient o : orients) {
                for (Crop c : crops) {
                    BufferedImage out = ImageUtils.applyFlipPadCrop(
                            img(s.w, s.h), c.rect, o.rotation, TARGET);
                    String name = String.format("%s | %s | %s", s.label, o.label, c.label);
                    // Only the aspect is checked here. A wrong-region crop that slipped through
                    // would keep the source aspect, e.g. 0.7 of 2048x1380 is about 1.48, which
                    // falls well outside TOL of 1.78.
                    assertAspect(name, out, o.expectedAspect);
                }
            }
        }
    }

    // =========================================================================
    // 2. Correct custom crops are returned as-is (window aspect ratio = 16:9),
    //    so the crop is NOT applied a second time.
    // =========================================================================

    private static void correctCustomCropIsPreserved() {
        System.out.println("\n--- correct custom crop preserved (not double-cropped) ---");

        // Crop a 16:9 horizontal window out of a square source at rot=0.
        // Result should be exactly the crop's size (900x506), width >> height.
        BufferedImage h = ImageUtils.applyFlipPadCrop(img(1000, 1000),
                new Rectangle2D(0.05, 0.20, 0.9, 0.50625), 0, TARGET);
        assertAspect("CC1 16:9 custom crop stays 16:9", h, TARGET);
        // 0.9 of 1000 is 900 and 0.50625 of 1000 is 506.25, truncated or rounded to 506. A second
        // crop would shrink one of these.
        eq("CC2 width not re-cropped", 900,  h.getWidth());
        eq("CC3 height not re-cropped", 506, h.getHeight());

        // Portrait (9:16) ROI under rot=90: window 506x900 -> aspect ~0.5625.
        BufferedImage v = ImageUtils.applyFlipPadCrop(img(1000, 1000),
                new Rectangle2D(0.20, 0.05, 0.50625, 0.9), 90, TARGET);
        assertAspect("CC4 9:16 custom crop stays 9:16 under rot=90", v, 1.0 / TARGET);
        eq("CC5 width not re-cropped", 506, v.getWidth());
        eq("CC6 height not re-cropped", 900, v.getHeight());
    }

    // =========================================================================
    // 3. An image that already has the correct orientation passes through
    //    untouched (returned in its original frame — reference identity).
    // =========================================================================

    private static void alreadyCorrectImagePassesThrough() {
        System.out.println("\n--- already-correct image passes through ---");

        BufferedImage src = img(1600, 900); // 16:9
        BufferedImage out = ImageUtils.applyFlipPadCrop(src, null, 0, TARGET);
        // Reference identity is the rule here. A copy with equal pixels would fail, so the
        // pass-through path must return the same object.
        assertTrue("AC1 already-16:9 image returned unchanged", out == src);
    }

    // =========================================================================
    // 4. A degenerate (zero-size) custom crop is treated as empty -> default.
    // =========================================================================

    private static void invalidCropFallsBackToDefault() {
        System.out.println("\n--- invalid (zero-size) custom crop -> default ---");

        BufferedImage out = ImageUtils.applyFlipPadCrop(img(2048, 1380),
                new Rectangle2D(0.5, 0.5, 0, 0), 0, TARGET);
        assertAspect("IV1 zero-size crop falls back to 16:9", out, TARGET);
    }

    // =========================================================================
    // 5. The cropped result is independent of the source: mutating the source
    //    toward a different color after cropping must not change the result.
    // =========================================================================

    private static void croppedResultIsIndependentOfSource() {
        System.out.println("\n--- cropped result is a standalone copy (source can be GC'd) ---");

        int w = 2000, h = 2000;
        BufferedImage src = img(w, h);
        Graphics2D g = src.createGraphics();
        g.setColor(Color.BLUE);
        g.fillRect(0, 0, w, h);
        g.dispose();

        // Custom 16:9 crop (2000x1125) starting at y=400.
        BufferedImage out = ImageUtils.applyFlipPadCrop(src,
                new Rectangle2D(0, 0.2, 1, 0.5625), 0, TARGET);
        assertTrue("IND1 a crop was applied (result is not the source)",
                out != src);
        // Masking with 0xFFFFFF drops the alpha byte, so colors compare equal whatever alpha
        // getRGB reports.
        int before = out.getRGB(0, 0) & 0xFFFFFF;
        eq("IND2 crop starts blue", Color.BLUE.getRGB() & 0xFFFFFF, before);

        // Now turn the whole source red and confirm the crop is unaffected.
        Graphics2D g2 = src.createGraphics();
        g2.setColor(Color.RED);
        g2.fillRect(0, 0, w, h);
        g2.dispose();

        // The source was repainted red after cropping. If the result still shares the source's
        // raster, as a subimage view would, this pixel turns red.
        int after = out.getRGB(0, 0) & 0xFFFFFF;
        eq("IND3 crop unaffected by source mutation (standalone copy)", before, after);
    }

    // =========================================================================
    // 5b. A crop must preserve the source's color model / exact pixel values.
    //     Uses an INDEXED image (BufferedImage.TYPE_BYTE_INDEXED) whose palette
    //     holds colors rather than a gray ramp, so any re-quantization or gray
    //     conversion would change the pixel value.
    // =========================================================================

    private static void cropPreservesCustomColorModel() {
        System.out.println("\n--- crop preserves a custom (indexed) color model ---");

        // A 2-bit (4-entry) palette of assorted colors — NOT a gray ramp.
        byte[] r = {16, (byte) 154, 51, (byte) 238};
        byte[] g = {32, 91, 119, (byte) 204};
        byte[] b = {48, 124, (byte) 17, (byte) 170};
        IndexColorModel icm = new IndexColorModel(2, 4, r, g, b);
        BufferedImage src = new BufferedImage(1600, 1600, BufferedImage.TYPE_BYTE_INDEXED, icm);

        // Fill with ONE chromatic palette color exactly (no dithering), so any
        // snap-to-map/gray would change the value and be caught below.
        int palette1 = 0x9A5B7C;
        Graphics2D g2 = src.createGraphics();
        g2.setColor(new Color(palette1));
        g2.fillRect(0, 0, 1600, 1600);
        g2.dispose();

        // No custom rect -> default centered 16:9 crop (1600x900 from a 1:1).
        BufferedImage out = ImageUtils.applyFlipPadCrop(src, null, 0, TARGET);
        assertTrue("CM1 a crop was applied (result is not the source)", out != src);
        eq("CM2 cropped pixel keeps exact palette color (no re-quantization)",
                palette1, out.getRGB(out.getWidth() / 2, out.getHeight() / 2) & 0xFFFFFF);
    }


    // =========================================================================
    // 6. Bleed fractions match the hardware photo print area exactly
    //    (4.25" x 2.390625") with the 0.125" bleed on each side.
    // =========================================================================

    private static void bleedFractions() {
        System.out.println("\n--- bleed fractions ---");

        // Side bleed is 0.125 inch of the 4.25 inch width, about 0.0294.
        double expX = 0.125 / 4.25;
        double photoHeightInches = 2.390625;
        // Bottom bleed is 0.125 inch of the 2.390625 inch height, about 0.0523. That height is
        // 4.25 multiplied by 9/16.
        double expBottom = 0.125 / photoHeightInches;

        assertClose("BF1 side bleed fraction = 0.125\"/4.25\"", expX, FlipPad.getPhotoBleedFractionX());
        assertClose("BF2 bottom bleed fraction = 0.125\"/photoHeight", expBottom, FlipPad.getPhotoBleedFractionBottom());
        // The 16:9 photo is much shorter than it is wide, so its bottom bleed is
        // a larger fraction of the image than its side bleed.
        assertTrue("BF3 bottom bleed is a larger fraction than the side bleed",
                FlipPad.getPhotoBleedFractionBottom() > FlipPad.getPhotoBleedFractionX());
    }

    // =========================================================================
    // 7. The bleed crop trims the left, right and bottom margins by their exact
    //    fractions and keeps the top edge untouched.
    // =========================================================================

    private static void bleedCropTrimsMargins() {
        System.out.println("\n--- bleed crop removes left/right/bottom, keeps top ---");

        int w = 1600, h = 900;
        double fx = FlipPad.getPhotoBleedFractionX();
        double fb = FlipPad.getPhotoBleedFractionBottom();
        // With 1600x900 the margins are about 47 pixels per side and about 47 pixels at the
        // bottom. Both are rounded, so BC1 and BC2 depend on cropFlipPadBleed using the same
        // rounding.
        int mx = (int) Math.round(w * fx);
        int mb = (int) Math.round(h * fb);

        // Marker design: a red line on column mx (just inside the left margin)
        // and a white dot on the top row at column mx + 10.
        // After a correct trim the kept image's left edge is red and the pixel
        // at (10, 0) is white; a wrong (no-op or full) crop would put something else there.
        BufferedImage src = img(w, h);
        Graphics2D g = src.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.RED);
        g.fillRect(mx, 0, 1, h);          // left margin line, just inside
        g.setColor(Color.GREEN);
        // Green marks rows 0 to 4 inside the trimmed left margin only. If the left margin were
        // kept, out(0,0) would be green, not red.
        g.fillRect(0, 0, mx, 5);          // only inside the left margin
        g.setColor(Color.WHITE);
        // Column mx+10 becomes column 10 after a trim of exactly mx. A top crop would remove row 0
        // and lose this white pixel.
        g.fillRect(mx + 10, 0, 1, 1);     // top row, just inside the left margin
        g.dispose();

        BufferedImage out = ImageUtils.cropFlipPadBleed(src, fx, fb);

        int red = Color.RED.getRGB() & 0xFFFFFF;
        int white = Color.WHITE.getRGB() & 0xFFFFFF;
        eq("BC1 width = w - 2*mx (left+right removed)", w - 2 * mx, out.getWidth());
        eq("BC2 height = h - mb (bottom removed, top kept)", h - mb, out.getHeight());
        eq("BC3 left bleed gone — kept column is now x=0", red, out.getRGB(0, 0) & 0xFFFFFF);
        eq("BC4 top row preserved", white, out.getRGB(10, 0) & 0xFFFFFF);

        // Zero fractions leave the image untouched.
        assertTrue("BC5 zero fractions returns input unchanged",
                ImageUtils.cropFlipPadBleed(src, 0, 0) == src);
    }

    // =========================================================================
    // helpers
    // =========================================================================

    private static BufferedImage img(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    }

    private static void assertClose(String name, double expected, double actual) {
        // The fixed 1e-9 tolerance suits exact formula results. Aspects from pixel counts use the
        // looser TOL instead.
        boolean ok = Math.abs(expected - actual) < 1e-9;
        record(name, ok, ok ? null : "expected=" + expected + " actual=" + actual);
    }

    private static void assertAspect(String name, BufferedImage out, double expectedAspect) {
        if (out == null) {
            record(name, false, "output was null");
            return;
        }
        double actual = (double) out.getWidth() / out.getHeight();
        boolean ok = Math.abs(actual - expectedAspect) < TOL;
        record(name, ok, ok ? null
                : String.format("expected aspect ~%.4f, got %.4f (%dx%d)",
                expectedAspect, actual, out.getWidth(), out.getHeight()));
    }

    private static void eq(String name, Object expected, Object actual) {
        boolean ok = expected == null ? actual == null : expected.equals(actual);
        record(name, ok, ok ? null : "expected=[" + expected + "] actual=[" + actual + "]");
    }

    private static void assertTrue(String name, boolean cond) {
        record(name, cond, cond ? null : "condition was false");
    }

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
