package com.cyverel.models.project;

import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.product.FlipPad;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Checks that the FlipPad cover-crop migration runs on the <b>load path</b>
 * ({@link PersistenceHandler#loadProduct}).
 *
 * <p>These tests write a legacy pad to disk (a {@code front-design.json} with the
 * full-frame flag, a hand-set cover crop and {@code dataVersion} 0), then load it
 * through {@link PersistenceHandler#loadProduct} and check the migrated crop and
 * version.
 */
public final class FlipPadLoadMigrationTests {

    /**
     * Tolerance for comparing doubles; the migrated crop comes from floating-point multiply and
     * divide, so exact equality is not used.
     */
    private static final double TOL = 1e-9;
    /**
     * Expected height factor for a full-frame migration; e.g. a 0.60 high crop becomes about
     * 0.604947.
     */
    private static final double K = 1.008245382585752;   // expected crop-height growth factor

    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) throws Exception {
        File tmp = Files.createTempDirectory("flippad-load-migration-test").toFile();
        Field f = PersistenceHandler.class.getDeclaredField("appDataDir");
        f.setAccessible(true);
        f.set(null, tmp);

        try {
            fullFrameLegacyRefitsOnLoad();
            borderedLegacyLeftAloneOnLoad();
            migrationPersistedAndIdempotent();
        } catch (Throwable t) {
            System.err.println("Fatal error in test runner:");
            t.printStackTrace();
            failed++;
        } finally {
            deleteRecursively(tmp);
        }

        System.out.println();
        System.out.println("====================================");
        System.out.println(" FlipPad load migration: " + passed + " passed, "
                + failed + " failed");
        System.out.println("====================================");
        System.exit(failed == 0 ? 0 : 1);
    }

    // ------------------------------------------------------------------
    // Fixtures
    // ------------------------------------------------------------------

    /**
     * Writes an on-disk FlipPad reproducing a legacy design: a
     * {@code front-design.json} with the given full-frame flag, the given cover
     * crop and {@code dataVersion} 0. Persists it and returns the in-memory pad.
     */
    private static FlipPad makeLegacyPad(Project project, boolean fullFrame,
                                         Rectangle2D oldCrop) throws Exception {
        // factory takes the project, and getProductDirectory is then written to directly, so the
        // product folder must already exist after this call.
        FlipPad pad = FlipPad.factory(project);

        File frontDesign = new File(PersistenceHandler.getProductDirectory(project, pad),
                "front-design.json");
        // Only extraData.isFullFrameLayout differs between fixtures; it decides whether the load
        // migration changes the crop.
        String json = "{\"version\":\"5.4.2\",\"objects\":[]"
                + ",\"extraData\":{\"isFullFrameLayout\":" + (fullFrame ? "true" : "false") + "}}";
        Files.write(frontDesign.toPath(), json.getBytes(StandardCharsets.UTF_8));

        // Legacy crop and version, saved so the load starts from them.
        pad.setCoverCrop(oldCrop);
        // Version 0 marks the record as legacy so loadProduct runs the migration; the tests expect
        // it to end at 1.
        pad.setDataVersion(0);
        // Saving here writes the legacy crop and version to disk, so the load in each test starts
        // from them and not from in-memory state.
        PersistenceHandler.saveProduct(project, pad);

        return pad;
    }

    // ------------------------------------------------------------------
    // Section 1 — full-frame legacy pad re-fits on load
    // ------------------------------------------------------------------

    private static void fullFrameLegacyRefitsOnLoad() throws Exception {
        System.out.println("\n--- full-frame legacy pad re-fits on loadProduct ---");
        Project project = new Project("FullFrameMigrate");

        Rectangle2D oldCrop = new Rectangle2D.Double(0.10, 0.20, 0.50, 0.60);
        FlipPad pad = makeLegacyPad(project, true, oldCrop);

        FlipPad loaded = (FlipPad) PersistenceHandler.loadProduct(project, pad.getId());

        check("version bumped to current",
                loaded.getDataVersion() == 1);
        Rectangle2D c = loaded.getCoverCrop();
        // Only the height scales: 0.60 * K gives about 0.604947, while width 0.50 stays the same.
        eq("crop height grew by k", oldCrop.getHeight() * K, c.getHeight());
        eq("crop width unchanged", oldCrop.getWidth(), c.getWidth());
        // The crop grows evenly about its centre: 0.20 + 0.30 = 0.50 before and after, so y moves
        // up by half the growth.
        eq("vertical centre preserved",
                oldCrop.getY() + oldCrop.getHeight() / 2.0,
                c.getY() + c.getHeight() / 2.0);
    }

    // ------------------------------------------------------------------
    // Section 2 — bordered legacy pad left alone on load
    // ------------------------------------------------------------------

    private static void borderedLegacyLeftAloneOnLoad() throws Exception {
        System.out.println("\n--- bordered legacy pad: crop untouched on loadProduct ---");
        Project project = new Project("BorderedMigrate");

        Rectangle2D oldCrop = new Rectangle2D.Double(0.10, 0.20, 0.50, 0.60);
        FlipPad pad = makeLegacyPad(project, false, oldCrop);

        FlipPad loaded = (FlipPad) PersistenceHandler.loadProduct(project, pad.getId());

        // No re-fit is applied, but the record is still stamped current.
        check("version bumped to current",
                loaded.getDataVersion() == 1);
        // Exact equals, with no tolerance: a bordered layout must keep the crop unchanged while
        // the version is still raised.
        check("crop identical", oldCrop.equals(loaded.getCoverCrop()));
    }

    // ------------------------------------------------------------------
    // Section 3 — persisted + idempotent on a second load
    // ------------------------------------------------------------------

    private static void migrationPersistedAndIdempotent() throws Exception {
        System.out.println("\n--- migration persisted + idempotent across two loads ---");
        Project project = new Project("PersistMigrate");

        Rectangle2D oldCrop = new Rectangle2D.Double(0.10, 0.20, 0.50, 0.60);
        FlipPad pad = makeLegacyPad(project, true, oldCrop);

        FlipPad first = (FlipPad) PersistenceHandler.loadProduct(project, pad.getId());
        Rectangle2D afterFirst = first.getCoverCrop();

        // A second load must read the current version and must NOT re-fit again.
        FlipPad second = (FlipPad) PersistenceHandler.loadProduct(project, pad.getId());
        check("second load already current",
                second.getDataVersion() == 1);
        check("crop not grown again on second load",
                afterFirst.equals(second.getCoverCrop()));
        // Compared against the original height: two runs would give 0.60 * K * K and fail this
        // check.
        eq("height grew exactly once (== oldHeight*k)",
                oldCrop.getHeight() * K, second.getCoverCrop().getHeight());
    }

    // ------------------------------------------------------------------
    // Test DSL
    // ------------------------------------------------------------------

    private static void eq(String name, double expected, double actual) {
        // Strictly less than TOL, so a difference of exactly 1e-9 fails.
        boolean ok = Math.abs(expected - actual) < TOL;
        record(name, ok, ok ? null : "expected=" + expected + " actual=" + actual);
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
            System.out.println("  FAIL  " + name + (detail == null ? "" : " — " + detail));
        }
    }

    private static void deleteRecursively(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteRecursively(k);
        // If delete fails, such as on a folder whose children could not be removed, removal is
        // retried when the JVM exits.
        if (!f.delete()) f.deleteOnExit();
    }
}
