/*
 * Checks USB-satellite cleanup as a plain main program in three steps: orphan detection over a
 * product list, id-based removal from a Project, and deletion of a product's folder on disk.
 * Before any step runs, PersistenceHandler's static appDataDir is pointed by reflection at a fresh
 * temporary directory, so folder creation and deletion stay inside it, and that directory is
 * removed in finally whatever the outcome. Results are tallied in static counters and become the
 * exit code.
 */
package com.cyverel.models.project;

import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.product.GiftBoxUsb;
import com.cyverel.models.product.Product;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Regression tests for USB-satellite lifecycle: (1) USBs not referenced by the
 * cart are detected as orphans; (2) removing a product drops it from the model;
 * (3) a product's asset folder can be deleted from disk.
 */
public final class UsbSatelliteCleanupTests {

    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) throws Exception {
        File tmp = Files.createTempDirectory("usb-satellite-cleanup-test").toFile();
        // The field is looked up by name, so renaming appDataDir makes this fail at startup with
        // NoSuchFieldException.
        Field f = PersistenceHandler.class.getDeclaredField("appDataDir");
        f.setAccessible(true);
        // The target object is null because the field is static.
        f.set(null, tmp); // isolate from the real app data directory
        try {
            orphanDetection();
            removeProductSemantics();
            deleteProductDirectorySemantics();
        } catch (Throwable t) {
            System.err.println("Fatal error in test runner:");
            t.printStackTrace();
            // An uncaught throwable counts as one failure and skips the remaining steps, but the
            // finally block still deletes the temporary directory.
            failed++;
        } finally {
            deleteRecursively(tmp);
        }

        System.out.println();
        System.out.println("====================================");
        System.out.println(" USB satellite cleanup: " + passed + " passed, " + failed + " failed");
        System.out.println("====================================");
        System.exit(failed == 0 ? 0 : 1);
    }

    // =====================================================================
    // GiftBoxUsb.orphanedSatellites — pure logic, no disk
    // =====================================================================
    private static void orphanDetection() {
        System.out.println("\n--- GiftBoxUsb.orphanedSatellites ---");

        // Identical USBs, told apart only by product id.
        GiftBoxUsb primary = new GiftBoxUsb("USB", "d");   // in cart (primary)
        GiftBoxUsb keptSat = new GiftBoxUsb("USB", "d");   // in cart (satellite)
        GiftBoxUsb orphan1 = new GiftBoxUsb("USB", "d");   // saved, not in cart
        GiftBoxUsb orphan2 = new GiftBoxUsb("USB", "d");   // saved, not in cart
        // A non-USB product mixed in to check that orphan detection filters by type.
        Product note = stubNonUsb();

        // Four USBs plus the note; with primary and keptSat in the cart, the expected orphans are
        // orphan1 and orphan2 only.
        List<Product> projectProducts = Arrays.asList(primary, keptSat, note, orphan1, orphan2);
        Set<String> cartUsbIds = new HashSet<>(Arrays.asList(primary.getId(), keptSat.getId()));

        List<GiftBoxUsb> orphans = GiftBoxUsb.orphanedSatellites(projectProducts, cartUsbIds);
        assertTrue("orphans = USBs not in the cart (2)", orphans.size() == 2
                && orphans.contains(orphan1) && orphans.contains(orphan2));
        assertTrue("primary + kept satellite are NOT orphans",
                !orphans.contains(primary) && !orphans.contains(keptSat));
        assertTrue("non-USB product is never an orphan", !orphans.contains(note));

        // Everything in the cart -> no orphans.
        Set<String> allInCart = new HashSet<>(Arrays.asList(
                primary.getId(), keptSat.getId(), orphan1.getId(), orphan2.getId()));
        // With all four USB ids in the cart, no USB is left over.
        assertTrue("all USBs in cart -> no orphans",
                GiftBoxUsb.orphanedSatellites(projectProducts, allInCart).isEmpty());

        // A null cart treats all USBs as orphaned.
        assertTrue("null cartUsbIds -> all USBs are orphans",
                GiftBoxUsb.orphanedSatellites(projectProducts, null).size() == 4);
        // A null product list must give an empty result rather than an exception.
        assertTrue("null projectProducts -> empty",
                GiftBoxUsb.orphanedSatellites(null, cartUsbIds).isEmpty());
    }

    // =====================================================================
    // Project.removeProduct — drops a satellite from the model by id
    // =====================================================================
    private static void removeProductSemantics() {
        System.out.println("\n--- Project.removeProduct ---");

        Project project = new Project("CleanupProj");
        GiftBoxUsb a = new GiftBoxUsb("USB", "d");
        GiftBoxUsb b = new GiftBoxUsb("USB", "d");
        project.addProduct(a);
        project.addProduct(b);
        assertTrue("two products added", project.getProducts().size() == 2);

        // removeProduct matches by id, then rebuilds productIds from the remaining products, so it
        // shrinks from two ids to b's id alone.
        project.removeProduct(a);
        assertTrue("removeProduct drops it from the model",
                project.getProducts().size() == 1 && !containsId(project, a.getId()) && containsId(project, b.getId()));
        assertTrue("productIds updated after remove", project.getProductIds().length == 1
                && project.getProductIds()[0].equals(b.getId()));

        // A null product returns at once, and the fresh GiftBoxUsb below is expected to match no
        // id, so neither call removes anything or fires events.
        project.removeProduct(null);
        project.removeProduct(new GiftBoxUsb("USB", "d")); // not in project
        assertTrue("remove(null/absent) leaves the model unchanged", project.getProducts().size() == 1);
    }

    // =====================================================================
    // PersistenceHandler.deleteProductDirectory — removes the product asset folder
    // =====================================================================
    private static void deleteProductDirectorySemantics() throws Exception {
        System.out.println("\n--- PersistenceHandler.deleteProductDirectory ---");

        Project project = new Project("CleanupProjDisk");
        GiftBoxUsb sat = new GiftBoxUsb("USB", "d");

        // Only the path is computed here; mkdirs below creates the folder so the delete has
        // something to remove.
        File dir = PersistenceHandler.getProductDirectory(project, sat);
        dir.mkdirs();
        // A file inside the folder makes sure deletion copes with a non-empty directory.
        Files.writeString(new File(dir, "files-01.zip").toPath(), "zipbytes");
        assertTrue("product folder + asset exist before delete",
                dir.isDirectory() && new File(dir, "files-01.zip").exists());

        boolean deleted = PersistenceHandler.deleteProductDirectory(project, sat);
        assertTrue("deleteProductDirectory returns true and removes the folder",
                deleted && !dir.exists());

        // The folder is already gone, so a second delete reports false.
        assertTrue("deleteProductDirectory on a missing folder returns false",
                !PersistenceHandler.deleteProductDirectory(project, sat));
    }

    // =====================================================================
    // Helpers
    // =====================================================================
    private static Product stubNonUsb() {
        // Anonymous Product of type GIFT_NOTE that supplies just the three overridden methods.
        return new Product("note", "desc") {
            @Override public String getEcommerceId() { return "note-ecomm"; }
            @Override public ProductType getType() { return ProductType.GIFT_NOTE; }
            @Override public String getProductVersion() { return "1"; }
        };
    }

    private static boolean containsId(Project project, String id) {
        // Compares by id, the same way removeProduct identifies products.
        return project.getProducts().stream().anyMatch(p -> p.getId().equals(id));
    }

    private static void assertTrue(String name, boolean cond) {
        if (cond) { passed++; System.out.println("  PASS  " + name); }
        else { failed++; System.out.println("  FAIL  " + name); }
    }

    private static void deleteRecursively(File f) {
        File[] kids = f.listFiles();
        // listFiles returns null for a plain file, so files are deleted directly while directories
        // are emptied depth-first before their own delete.
        if (kids != null) for (File k : kids) deleteRecursively(k);
        f.delete();
    }
}
