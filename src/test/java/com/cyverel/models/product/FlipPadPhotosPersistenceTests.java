package com.cyverel.models.product;

import com.cyverel.io.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Rectangle2D;

/**
 * Standalone round-trip / migration tests for the multi-image FlipPad
 * photos model. Plain Java, no JUnit dependency.
 *
 * Uses FlipPadPhoto.setFromRectangle2D(...) + toRectangle2D() and builds
 * frames via FlipPad.buildInterleavedFrames(...).
 *
 * Coverage:
 *   1) 4-photo round-trip (save/load) survives paths + crops.
 *   2) Legacy single-photo data migrates into a 1-entry photos list.
 *   3) photoCount counts filled photos only.
 *   4) A blank path is "missing" for both photoCount and getPhotoPath.
 *
 * main() exit codes:
 *   0 — all assertions passed
 *   1 — at least one assertion failed
 */
public final class FlipPadPhotosPersistenceTests {

    /**
     * Counters are static and shared by every test method; main() reports their totals and derives
     * the exit code from failed.
     */
    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) {
        try {
            fourPhotoRoundTrip();
            legacySinglePhotoMigration();
            photoCountCountsFilledOnly();
            blankPathsTreatedAsMissing();
        } catch (Throwable t) {
            System.err.println("Fatal error in test runner:");
            t.printStackTrace();
            failed++;
        }

        System.out.println();
        System.out.println("====================================");
        System.out.println(" FlipPad photos persistence: "
                + passed + " passed, " + failed + " failed");
        System.out.println("====================================");

        // Any failure, including a fatal runner error, gives exit code 1, so a build script can
        // gate on it.
        System.exit(failed == 0 ? 0 : 1);
    }

    // ------------------------------------------------------------------
    // 1) 4-photo round-trip (save/load)
    //    4 photos with mixed crops, through buildInterleavedFrames.
    // ------------------------------------------------------------------
    private static void fourPhotoRoundTrip() throws Exception {
        System.out.println("\n--- 4-photo round-trip (save/load) ---");

        FlipPad pad = new FlipPad();
        // Listeners are switched on so the round-trip runs with property-change firing active, as
        // it would in the app.
        pad.setNotifyListeners(true);
        pad.setPhotoPad(true);

        // 4 photos with mixed crop fractions (exercise the round-trip of
        // crops independently of any image files).
        List<FlipPadPhoto> photos = new ArrayList<>();
        photos.add(photo("/photos/a.jpg", new Rectangle2D(0.0,  0.1, 0.5, 0.28000)));
        photos.add(photo("/photos/b.jpg", new Rectangle2D(0.05, 0.2, 0.6, 0.34)));
        photos.add(photo("/photos/c.jpg", new Rectangle2D(0.1,  0.05, 0.4, 0.22)));
        photos.add(photo("/photos/d.jpg", new Rectangle2D(0.0,  0.0, 1.0, 0.56250)));
        pad.setPhotos(photos);

        // Frame plan uses the shared interleave helper.
        pad.setFrames(FlipPad.buildInterleavedFrames(photos));

        // Persist -> load.
        String json = JsonUtils.toJson(pad);
        // Deserializing through the abstract Product type exercises the "type" discriminator
        // rather than binding to FlipPad directly.
        FlipPad back = (FlipPad) JsonUtils.fromJson(json, Product.class);

        eq("RT1 4 photos survive", 4, back.getPhotos().size());
        eq("RT2 photoCount == 4", 4, back.getPhotoCount());

        boolean pathsOk = true;
        boolean cropsOk = true;
        for (int i = 0; i < 4; i++) {
            FlipPadPhoto orig = photos.get(i);
            FlipPadPhoto loaded = back.getPhotos().get(i);
            if (!orig.getPhotoPath().equals(loaded.getPhotoPath())) pathsOk = false;
            // Crops are compared with a tolerance because they are doubles that pass through JSON
            // text.
            if (!rectsEqual(orig.toRectangle2D(), loaded.toRectangle2D())) cropsOk = false;
        }
        assertTrue("RT3 all 4 paths preserved", pathsOk);
        assertTrue("RT4 all 4 crops preserved", cropsOk);

        // Frame plan: 50 frames, interleaved with correct photo+crop attribution.
        eq("RT5 50 interleaved frames survive", 50, back.getFrames().size());
        boolean frameMapOk = true;
        for (int i = 0; i < back.getFrames().size(); i++) {
            FlipPadPhoto src = back.getPhotos().get(i % 4);
            FlipPadFrame f = back.getFrames().get(i);
            if (!src.getPhotoPath().equals(f.getFramePath())) frameMapOk = false;
            if (!rectsEqual(src.toRectangle2D(), f.toRectangle2D())) frameMapOk = false;
        }
        assertTrue("RT6 frames still interleave photos i%4 with matching crop", frameMapOk);

        // Back-compat shim still resolves to current first photo.
        eq("RT7 getPhotoPath() shims to first photo", "/photos/a.jpg", back.getPhotoPath());
    }

    // ------------------------------------------------------------------
    // 2) Legacy single-photo migration: old file with photoPath + frames,
    //    no photos list -> normalizePhotosAfterLoad() creates 1 entry.
    // ------------------------------------------------------------------
    private static void legacySinglePhotoMigration() throws Exception {
        System.out.println("\n--- legacy single-photo migration ---");

        // Shape of an older FlipPad: legacy photoPath + frames, no photos list.
        String legacyJson = "{"
                + "\"type\":\"FlipPad\","
                + "\"isPhotoPad\":true,"
                + "\"photoPath\":\"/legacy/pic.jpg\","
                + "\"frames\":[{"
                +   "\"framePath\":\"/legacy/pic.jpg\","
                +   "\"cropX\":0.1,\"cropY\":0.2,\"cropWidth\":0.5,\"cropHeight\":0.28125"
                + "}]"
                + "}";

        FlipPad back = (FlipPad) JsonUtils.fromJson(legacyJson, Product.class);

        // Loading alone leaves the photos list empty; only normalizePhotosAfterLoad() builds it
        // from the legacy fields.
        eq("LM1 photos empty before migration", 0, back.getPhotos().size());
        eq("LM2 legacy photoPath reachable", "/legacy/pic.jpg", back.getPhotoPath());

        back.normalizePhotosAfterLoad();

        eq("LM3 migrates to exactly 1 photo", 1, back.getPhotos().size());
        eq("LM4 photoCount == 1", 1, back.getPhotoCount());
        eq("LM5 migrated path matches legacy", "/legacy/pic.jpg",
                back.getPhotos().get(0).getPhotoPath());

        // Crop should be carried onto the migrated photo.
        Rectangle2D crop = back.getPhotos().get(0).toRectangle2D();
        assertTrue("LM6 legacy crop carried onto photo",
                crop != null && rectsEqual(crop, new Rectangle2D(0.1, 0.2, 0.5, 0.28125)));

        // Idempotent: second call must not duplicate.
        back.normalizePhotosAfterLoad();
        eq("LM7 normalize is idempotent", 1, back.getPhotos().size());
    }

    // ------------------------------------------------------------------
    // 3) photoCount = number of photos with an assigned path.
    // ------------------------------------------------------------------
    private static void photoCountCountsFilledOnly() {
        System.out.println("\n--- getPhotoCount counts filled slots ---");

        FlipPad pad = new FlipPad();
        List<FlipPadPhoto> photos = new ArrayList<>();
        photos.add(photo("/a.jpg", null));
        photos.add(new FlipPadPhoto()); // blank slot
        // An empty-string path counts as unfilled, just like the no-arg FlipPadPhoto slot above
        // it.
        photos.add(photo("", null));    // explicitly empty path
        photos.add(photo("/b.jpg", null));
        pad.setPhotos(photos);

        eq("PC1 counts only filled (2 of 4)", 2, pad.getPhotoCount());
    }

    // ------------------------------------------------------------------
    // 4) Blank path is treated the same as a missing one:
    //    it doesn't count and getPhotoPath() skips past it.
    // ------------------------------------------------------------------
    private static void blankPathsTreatedAsMissing() {
        System.out.println("\n--- blank paths treated as missing ---");

        FlipPad pad = new FlipPad();
        List<FlipPadPhoto> photos = new ArrayList<>();
        photos.add(photo("", null));          // blank -> skipped
        photos.add(photo("/real.jpg", null)); // first real one
        pad.setPhotos(photos);

        eq("BP1 getPhotoCount ignores blank", 1, pad.getPhotoCount());
        eq("BP2 getPhotoPath skips blank -> first real", "/real.jpg", pad.getPhotoPath());

        // Legacy blank path should NOT trigger a migration.
        FlipPad pad2 = new FlipPad();
        // An empty legacy path must not create a photo entry during normalization.
        pad2.setPhotoPath("");
        pad2.normalizePhotosAfterLoad();
        eq("BP3 blank legacy path -> no migration", 0, pad2.getPhotos().size());
        eq("BP4 blank legacy path -> photoCount 0", 0, pad2.getPhotoCount());
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private static FlipPadPhoto photo(String path, Rectangle2D crop) {
        FlipPadPhoto p = new FlipPadPhoto(path);
        // A null crop leaves the photo's default crop untouched instead of overwriting it.
        if (crop != null) p.setFromRectangle2D(crop);
        return p;
    }

    private static boolean rectsEqual(Rectangle2D a, Rectangle2D b) {
        // Two nulls are equal; one null against a rectangle is not.
        if (a == null || b == null) return a == b;
        return Math.abs(a.getMinX() - b.getMinX()) < 1e-9
                && Math.abs(a.getMinY() - b.getMinY()) < 1e-9
                && Math.abs(a.getWidth() - b.getWidth()) < 1e-9
                && Math.abs(a.getHeight() - b.getHeight()) < 1e-9;
    }

    private static void eq(String name, Object expected, Object actual) {
        // Uses equals, so expected values must be boxed to the same type as actual; an Integer 4
        // does not equal a Long 4.
        boolean ok = (expected == null) ? actual == null : expected.equals(actual);
        record(name, ok, ok ? null : "expected=" + expected + " actual=" + actual);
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
