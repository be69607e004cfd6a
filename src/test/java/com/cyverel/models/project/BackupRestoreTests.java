/*
 * Runs as a standalone program that checks product-folder snapshots on disk: taking a backup, then
 * either dropping it to keep the edits (save) or restoring it to undo them (discard). main points
 * PersistenceHandler's static appDataDir at a fresh temp directory, then runs four scenarios in a
 * fixed order. Each scenario builds its own Project and GiftBoxUsb and checks the files directly
 * with java.nio. Every check goes through eq or assertTrue into record, which updates the shared
 * counters. At the end the temp tree is deleted and the process exits non-zero if any check
 * failed.
 */
package com.cyverel.models.project;

import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.product.GiftBoxUsb;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * Snapshot-based backup / restore tests.
 *
 * <p>A product's on-disk folder is snapshotted into {@code <id>_backup}
 * (via {@link PersistenceHandler#backupProduct}). From there one of two
 * outcomes is tested:
 * <ul>
 *   <li><b>save</b> &rarr; {@link PersistenceHandler#deleteProductBackup} — the
 *       current files are kept and the snapshot is dropped.</li>
 *   <li><b>discard</b> &rarr; {@link PersistenceHandler#restoreBackedUpProduct}
 *       — the on-disk folder is put back exactly as it was at backup time
 *       (every file and sub-folder).</li>
 * </ul>
 */
public final class BackupRestoreTests {

    /**
     * Shared tallies for all scenarios, changed only in record and in main's catch block; main's
     * exit status is taken from failed.
     */
    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) throws Exception {
        File tmp = Files.createTempDirectory("backup-restore-test").toFile();
        // Reflection replaces the handler's data root before any scenario runs, so the folders the
        // scenarios create stay under tmp. Passing null as the target to set works only because
        // the field is static; an instance field would make set throw.
        Field f = PersistenceHandler.class.getDeclaredField("appDataDir");
        f.setAccessible(true);
        f.set(null, tmp);

        try {
            backupThenRestore();
            saveCommitsAllChanges();
            discardRevertsAllChanges();
            edgeCases();
        } catch (Throwable t) {
            System.err.println("Fatal error in test runner:");
            t.printStackTrace();
            failed++;
        } finally {
            deleteRecursively(tmp);
        }

        System.out.println();
        System.out.println("====================================");
        System.out.println(" Backup/restore: " + passed + " passed, " + failed + " failed");
        System.out.println("====================================");
        // Exit status is 0 only when no check failed, so a script or build step running this can
        // detect failure from the status alone.
        System.exit(failed == 0 ? 0 : 1);
    }

    // ------------------------------------------------------------------
    // The core contract: backup -> mutate working copy -> restore.
    // ------------------------------------------------------------------

    private static void backupThenRestore() throws Exception {
        System.out.println("\n--- backup -> modify -> restore restores original ---");

        Project project = new Project("BackupProj");
        GiftBoxUsb usb = new GiftBoxUsb("USB", "d");
        File prodDir = PersistenceHandler.getProductDirectory(project, usb);
        // The product folder is created by hand here because backupProduct is expected to return
        // false when the folder does not exist (see EC2).
        prodDir.mkdirs();

        File design = new File(prodDir, "design.json");
        Files.writeString(design.toPath(), "ORIGINAL");

        // Snapshot the working copy into <id>_backup.
        assertTrue("BK1 backupProduct returns true", PersistenceHandler.backupProduct(project, usb));
        // The test builds the backup path itself as a sibling of the product folder named id +
        // "_backup", so it checks where the backup lands and not just the return value.
        File backupDir = new File(prodDir.getParentFile(), usb.getId() + "_backup");
        assertTrue("BK2 backup dir created", backupDir.isDirectory());
        eq("BK3 backup copied the file", "ORIGINAL",
                Files.readString(new File(backupDir, "design.json").toPath()));

        // Simulate editing the working copy.
        Files.writeString(design.toPath(), "MODIFIED");
        eq("BK4 working copy is modified", "MODIFIED",
                Files.readString(design.toPath()));

        // "Discard" -> restore the backup.
        assertTrue("BK5 restoreBackedUpProduct returns true",
                PersistenceHandler.restoreBackedUpProduct(project, usb));
        eq("BK6 content restored to ORIGINAL", "ORIGINAL",
                Files.readString(design.toPath()));
        // After a restore, the test expects neither an <id>_modified sibling nor the <id>_backup
        // folder to be left beside the product folder.
        assertTrue("BK7 _modified scratch dir cleaned up",
                !new File(prodDir.getParentFile(), usb.getId() + "_modified").exists());
        assertTrue("BK8 backup consumed after restore", !backupDir.exists());
    }

    // ------------------------------------------------------------------
    // Save path: delete the backup, current files are kept verbatim.
    // ------------------------------------------------------------------

    private static void saveCommitsAllChanges() throws Exception {
        System.out.println("\n--- save (delete backup) commits every change on disk ---");

        Project project = new Project("SaveProj");
        GiftBoxUsb usb = new GiftBoxUsb("USB", "d");
        File prodDir = PersistenceHandler.getProductDirectory(project, usb);
        // A zip subfolder with its own file makes the snapshot cover nested content; mkdirs on it
        // also creates prodDir.
        File nested = new File(prodDir, "zip");
        nested.mkdirs();
        Files.writeString(new File(prodDir, "keep.json").toPath(), "V1");
        Files.writeString(new File(prodDir, "del.json").toPath(), "DEL");
        Files.writeString(new File(nested, "inner.json").toPath(), "N1");

        // Snapshot: {keep=V1, del=DEL, zip/inner=N1}.
        assertTrue("SV1 backupProduct returns true", PersistenceHandler.backupProduct(project, usb));

        // On-disk working copy changes after the snapshot:
        Files.writeString(new File(prodDir, "keep.json").toPath(), "V2");
        // Together with the line above and the two below, this makes one change of each kind:
        // modify keep.json, delete del.json, add added.json, modify zip/inner.json.
        Files.delete(new File(prodDir, "del.json").toPath());
        Files.writeString(new File(prodDir, "added.json").toPath(), "NEW");
        Files.writeString(new File(nested, "inner.json").toPath(), "N2");

        // "Save" -> just drop the snapshot; the current files are the saved state.
        assertTrue("SV2 deleteProductBackup returns true",
                PersistenceHandler.deleteProductBackup(project, usb));

        // After save, every file must match the edited state, not the snapshot. For example,
        // keep.json reads V2 and not V1, and del.json stays gone.
        eq("SV3 changed file kept", "V2", Files.readString(new File(prodDir, "keep.json").toPath()));
        assertTrue("SV4 deleted file stays deleted", !new File(prodDir, "del.json").exists());
        assertTrue("SV5 added file kept", new File(prodDir, "added.json").exists());
        eq("SV6 nested change kept", "N2", Files.readString(new File(nested, "inner.json").toPath()));
        assertTrue("SV7 backup dir removed", !new File(prodDir.getParentFile(), usb.getId() + "_backup").exists());
        assertTrue("SV8 no _modified scratch left", !new File(prodDir.getParentFile(), usb.getId() + "_modified").exists());
    }

    // ------------------------------------------------------------------
    // Discard path: restore deletes new files, re-adds removed files and
    // reverts modified ones, including in sub-folders.
    // ------------------------------------------------------------------

    private static void discardRevertsAllChanges() throws Exception {
        System.out.println("\n--- discard (restore backup) reverts every change on disk ---");

        Project project = new Project("DiscardProj");
        GiftBoxUsb usb = new GiftBoxUsb("USB", "d");
        File prodDir = PersistenceHandler.getProductDirectory(project, usb);
        File nested = new File(prodDir, "zip");
        nested.mkdirs();
        Files.writeString(new File(prodDir, "keep.json").toPath(), "V1");
        Files.writeString(new File(prodDir, "del.json").toPath(), "DEL");
        Files.writeString(new File(nested, "inner.json").toPath(), "N1");

        // Snapshot: {keep=V1, del=DEL, zip/inner=N1}.
        assertTrue("DC1 backupProduct returns true", PersistenceHandler.backupProduct(project, usb));

        // Dirty the folder, then discard:
        Files.writeString(new File(prodDir, "keep.json").toPath(), "V2");    // modified
        // Deleting del.json after the snapshot tests that restore brings back a removed file with
        // its content (DEL), not just an empty file.
        Files.delete(new File(prodDir, "del.json").toPath());                // removed
        Files.writeString(new File(prodDir, "added.json").toPath(), "NEW");  // new
        Files.writeString(new File(nested, "inner.json").toPath(), "N2");    // nested modified

        // Discard -> restore the snapshot.
        assertTrue("DC2 restoreBackedUpProduct returns true",
                PersistenceHandler.restoreBackedUpProduct(project, usb));

        // Each check here undoes one of the four edits: V2 goes back to V1, del.json returns with
        // DEL, added.json disappears, and inner.json goes back to N1.
        eq("DC3 changed file reverted", "V1", Files.readString(new File(prodDir, "keep.json").toPath()));
        assertTrue("DC4 deleted file restored", new File(prodDir, "del.json").exists());
        eq("DC4b deleted file content restored", "DEL",
                Files.readString(new File(prodDir, "del.json").toPath()));
        assertTrue("DC5 added file removed", !new File(prodDir, "added.json").exists());
        eq("DC6 nested change reverted", "N1", Files.readString(new File(nested, "inner.json").toPath()));
        assertTrue("DC7 _modified scratch cleaned up", !new File(prodDir.getParentFile(), usb.getId() + "_modified").exists());
        assertTrue("DC8 backup consumed after restore", !new File(prodDir.getParentFile(), usb.getId() + "_backup").exists());
    }

    // ------------------------------------------------------------------
    // Edge cases.
    // ------------------------------------------------------------------

    private static void edgeCases() throws Exception {
        System.out.println("\n--- edge cases ---");

        Project project = new Project("EdgeProj");
        GiftBoxUsb usb = new GiftBoxUsb("USB", "d");
        File prodDir = PersistenceHandler.getProductDirectory(project, usb);
        prodDir.mkdirs();
        // One file in the folder gives the later backup (EC3) something real to copy.
        Files.writeString(new File(prodDir, "d.json").toPath(), "X");

        // No backup present -> restore returns false.
        assertTrue("EC1 restore with no backup -> false",
                !PersistenceHandler.restoreBackedUpProduct(project, usb));

        // backupProduct on a product with no working dir -> false.
        GiftBoxUsb ghost = new GiftBoxUsb("Ghost", "d"); // never materialised
        assertTrue("EC2 backup of missing product dir -> false",
                !PersistenceHandler.backupProduct(project, ghost));

        // Create a backup, then delete it.
        assertTrue("EC3 backup created", PersistenceHandler.backupProduct(project, usb));
        File backupDir = new File(prodDir.getParentFile(), usb.getId() + "_backup");
        assertTrue("EC4 backup dir present", backupDir.isDirectory());
        assertTrue("EC5 deleteProductBackup -> true", PersistenceHandler.deleteProductBackup(project, usb));
        assertTrue("EC6 backup dir deleted", !backupDir.exists());

        // An unlisted project folder whose project.json cannot be read is skipped by the list load.
        File corrupt = PersistenceHandler.getProjectDirectory(new Project("Corrupt").getId());
        corrupt.mkdirs();
        Files.writeString(new File(corrupt, PersistenceHandler.FILE_NAME_PROJECT).toPath(), "{");
        boolean listed;
        // If the list load throws a RuntimeException, it counts the same as returning null: EC7
        // fails.
        try { listed = PersistenceHandler.loadProjectList() != null; } catch (RuntimeException e) { listed = false; }
        assertTrue("EC7 a corrupt unlisted project.json does not stop the project list loading", listed);
    }

    // ------------------------------------------------------------------
    // Tiny test DSL
    // ------------------------------------------------------------------

    private static void eq(String name, Object expected, Object actual) {
        // Null-safe equality: a null expected value matches only a null actual value. Otherwise
        // expected.equals(actual) decides, so the boxed types must match too (Integer 1 does not
        // equal Long 1).
        boolean ok = expected == null ? actual == null : expected.equals(actual);
        record(name, ok, ok ? null :
                "expected=[" + expected + "] actual=[" + actual + "]");
    }

    private static void assertTrue(String name, boolean cond) {
        record(name, cond, cond ? null : "condition was false");
    }

    private static void record(String name, boolean ok, String detail) {
        // The PASS or FAIL line is printed as each check runs, so the output shows the checks in
        // the order they ran.
        if (ok) { passed++; System.out.println("  PASS  " + name); }
        else {
            failed++;
            // detail is null for passing checks and for assertTrue failures' generic text is
            // always set, so the dash suffix appears whenever a reason is supplied.
            System.out.println("  FAIL  " + name + (detail == null ? "" : " — " + detail));
        }
    }

    private static void deleteRecursively(File f) {
        // listFiles returns null for a plain file, which stops the recursion. Children are deleted
        // before their parent because File.delete fails on a non-empty folder.
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteRecursively(k);
        // The boolean result of delete is ignored, so a file that cannot be deleted is left in
        // place without any error.
        f.delete();
    }
}
