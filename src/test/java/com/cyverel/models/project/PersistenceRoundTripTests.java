/*
 * Runs model regression checks as a plain main program: JSON round trips of Dimension, Rectangle2D
 * and ImageDataList, ProjectList add, remove and open handling, and de-duplication in
 * Project.addProduct. Each check reports through record, which prints PASS or FAIL and bumps the
 * static counters, and main turns the failure count into the process exit code. The groups run in
 * order inside one try block, so an exception in one skips the groups after it.
 */
package com.cyverel.models.project;

import com.cyverel.io.JsonUtils;
import com.cyverel.models.ImageData;
import com.cyverel.models.product.GiftBoxUsb;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;

/**
 * Model regression tests that run without the UI, as a plain {@code main}
 * exercising the model and JSON methods.
 */
public final class PersistenceRoundTripTests {

    /**
     * Shared tallies changed only by record; main reads them once all groups have run.
     */
    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) {
        try {
            group1_serialization();
            group2_projectList();
            group3_addProductDedup();
        } catch (Throwable t) {
            System.err.println("Fatal error in test runner:");
            t.printStackTrace();
            failed++;
        }

        System.out.println();
        System.out.println("====================================");
        System.out.println(" results: " + passed + " passed, " + failed + " failed");
        System.out.println("====================================");
        // Exit status is 0 only when nothing failed, so a calling script can detect failures.
        System.exit(failed == 0 ? 0 : 1);
    }

    // =====================================================================
    // Group 1 — Dimension / Rectangle2D round-trip
    // =====================================================================
    private static void group1_serialization() throws Exception {
        System.out.println("\n--- Group 1: Dimension / Rectangle2D round-trips ---");

        Dimension dim = new Dimension(800, 600);
        Dimension dimBack = JsonUtils.fromJson(JsonUtils.toJson(dim), Dimension.class);
        eq("D1 Dimension round-trips", new Dimension(800, 600), dimBack);

        Rectangle2D rect = new Rectangle2D.Double(0.10, 0.20, 0.30, 0.40);
        Rectangle2D rectBack = JsonUtils.fromJson(JsonUtils.toJson(rect), Rectangle2D.class);
        // Compared within 1e-9 rather than exactly, since the values are doubles after a text
        // round trip.
        near("D2 rect.x", 0.10, rectBack.getX(), 1e-9);
        near("D3 rect.y", 0.20, rectBack.getY(), 1e-9);
        near("D4 rect.w", 0.30, rectBack.getWidth(), 1e-9);
        near("D5 rect.h", 0.40, rectBack.getHeight(), 1e-9);

        // Missing fields -> default of 0
        Dimension emptyDim = JsonUtils.fromJson("{}", Dimension.class);
        // An empty JSON object must yield zero width and height rather than an error.
        eq("D6 missing dimension fields → 0x0", new Dimension(0, 0), emptyDim);

        Dimension partial = JsonUtils.fromJson("{\"width\":10}", Dimension.class);
        eq("D7 missing height → 0", new Dimension(10, 0), partial);

        Rectangle2D emptyRect = JsonUtils.fromJson("{}", Rectangle2D.class);
        boolean allZero = emptyRect.getX() == 0 && emptyRect.getY() == 0
                && emptyRect.getWidth() == 0 && emptyRect.getHeight() == 0;
        assertTrue("D8 missing rect fields → all 0", allZero);

        // A loaded image's later change must reach the list's listeners, which save the list.
        ImageDataList saved = new ImageDataList();
        saved.addImage(new ImageData("photos/a.jpg"));
        // After the round trip, the items in loaded were set by deserialization, not by addImage,
        // which is the path under test.
        ImageDataList loaded = JsonUtils.fromJson(JsonUtils.toJson(saved), ImageDataList.class);
        // List events fire only while notifyListeners is on, so it is switched on before
        // listening.
        loaded.setNotifyListeners(true);
        // A one-element array lets the lambda increment a counter despite the effectively-final
        // rule.
        int[] modified = {0};
        loaded.addPropertyChangeListenerOnce(e -> modified[0]++);
        loaded.getImageDatas().get(0).setRating(4);
        // Exactly one event is expected: the list-modified event that onImageDataChanged fires
        // when the loaded image changes.
        eq("D9 a loaded image's change fires the list's modified event", 1, modified[0]);
    }

    // =====================================================================
    // Group 2 — ProjectList add / remove / open
    // =====================================================================
    private static void group2_projectList() {
        System.out.println("\n--- Group 2: ProjectList ---");

        ProjectList pl = new ProjectList();
        // Project(String) is package-private; this test sits in the same package to reach it.
        Project alpha = new Project("Alpha");
        Project beta = new Project("Beta");

        pl.addProject(alpha);
        pl.addProject(beta);
        eq("PL1 two descriptors after add", 2, pl.getProjectDescriptors().size());

        pl.removeProject(alpha);
        eq("PL2 one descriptor after remove", 1, pl.getProjectDescriptors().size());
        eq("PL3 remaining descriptor is Beta", beta.getId(), pl.getProjectDescriptors().get(0).getId());

        // alpha's descriptor is already gone, so the loop finds no match and the size stays at 1.
        pl.removeProject(alpha); // double-delete must be a safe no-op
        eq("PL4 remove-missing is a no-op", 1, pl.getProjectDescriptors().size());

        // projectOpened() must set a new dateModified.
        String before = pl.getProjectDescriptors().get(0).getDateModified();
        pl.projectOpened(beta);
        String after = pl.getProjectDescriptors().get(0).getDateModified();
        // The new value must be non-null and differ from the one held before opening.
        assertTrue("PL5 projectOpened sets a fresh dateModified", after != null && !after.equals(before));

        try {
            // Ghost's id matches no descriptor, so projectOpened gets null back and returns
            // without change.
            pl.projectOpened(new Project("Ghost")); // unknown id -> no crash
            assertTrue("PL6 projectOpened on unknown project is safe", true);
        } catch (Exception e) {
            assertTrue("PL6 projectOpened on unknown project is safe", false);
        }
    }

    // =====================================================================
    // Group 3 — Project.addProduct de-dup
    // =====================================================================
    private static void group3_addProductDedup() {
        System.out.println("\n--- Group 3: Project.addProduct ---");

        Project p = new Project("Proj");
        GiftBoxUsb usb = new GiftBoxUsb("USB", "d");

        p.addProduct(usb);
        p.addProduct(usb); // same instance again
        // addProduct checks contains before adding, so the second call with the same object is
        // ignored.
        eq("AP1 same instance added twice → 1", 1, p.getProducts().size());

        GiftBoxUsb usb2 = new GiftBoxUsb("USB2", "d");
        p.addProduct(usb2);
        eq("AP2 distinct instance added → 2", 2, p.getProducts().size());
    }

    // =====================================================================
    // Assertion helpers
    // =====================================================================
    private static void eq(String name, Object expected, Object actual) {
        // Null-safe: two nulls pass, and a null expected with a non-null actual fails without
        // throwing.
        boolean ok = expected == null ? actual == null : expected.equals(actual);
        record(name, ok, ok ? null : "expected=" + expected + " actual=" + actual);
    }

    private static void near(String name, double expected, double actual, double tol) {
        // Absolute tolerance: with expected 0.10 and tol 1e-9, any actual from 0.099999999 to
        // 0.100000001 passes.
        boolean ok = Math.abs(expected - actual) <= tol;
        record(name, ok, ok ? null : "expected=" + expected + " actual=" + actual + " (tol " + tol + ")");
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
            // detail is null only on success; on failure it is printed after the name.
            System.out.println("  FAIL  " + name + (detail == null ? "" : " — " + detail));
        }
    }
}
