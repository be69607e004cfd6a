/*
 * Runs as a plain main program, not under a test framework, and checks the label text and color
 * that ProductStatusBadge.of returns for each status and for null. Each check goes through eq,
 * which updates shared static pass and fail counters. main prints the totals and exits with status
 * 1 if any check failed.
 */
package com.cyverel.components.project;

import com.cyverel.models.product.Product;

/**
 * Headless tests for the status-to-badge mapping inside
 * {@link ProductStatusBadge}: the label text and color chosen for each
 * product status, including a {@code null} status.
 */
public final class ProductStatusBadgeTests {

    /**
     * These counters are static and shared by every check, and main reads them only once, after
     * all groups have run.
     */
    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) {
        try {
            textMapping();
            colorMapping();
            nullSafe();
        } catch (Throwable t) {
            // A throw from any group skips the groups after it and counts as one extra failure, so
            // the exit code still shows it.
            System.err.println("Fatal error in test runner:");
            t.printStackTrace();
            failed++;
        }
        System.out.println();
        System.out.println("====================================");
        System.out.println(" Product status badge: " + passed + " passed, " + failed + " failed");
        System.out.println("====================================");
        // The exit code is 0 only when no check failed, so a calling script can tell a failing run
        // from a passing one.
        System.exit(failed == 0 ? 0 : 1);
    }

    private static void textMapping() {
        System.out.println("\n--- status -> label text ---");
        eq("T1 NOT_STARTED -> 'Not started'",
                "Not started",
                ProductStatusBadge.of(Product.ProductStatus.NOT_STARTED).text);
        eq("T2 IN_PROGRESS -> 'In progress'",
                "In progress",
                ProductStatusBadge.of(Product.ProductStatus.IN_PROGRESS).text);
        eq("T3 COMPLETED -> 'Finished'",
                "Finished",
                ProductStatusBadge.of(Product.ProductStatus.COMPLETED).text);
    }

    private static void colorMapping() {
        System.out.println("\n--- status -> color ---");
        eq("C1 NOT_STARTED -> muted",
                "#8A8078",
                ProductStatusBadge.of(Product.ProductStatus.NOT_STARTED).colorHex);
        eq("C2 IN_PROGRESS -> gold",
                "#C4A46C",
                ProductStatusBadge.of(Product.ProductStatus.IN_PROGRESS).colorHex);
        eq("C3 COMPLETED -> green",
                "#008000",
                ProductStatusBadge.of(Product.ProductStatus.COMPLETED).colorHex);
    }

    /**
     * A null status must get the same text and color as NOT_STARTED.
     */
    private static void nullSafe() {
        System.out.println("\n--- null status ---");
        eq("N1 null -> 'Not started' text",
                "Not started",
                ProductStatusBadge.of(null).text);
        eq("N2 null -> muted color",
                "#8A8078",
                ProductStatusBadge.of(null).colorHex);
    }

    private static void eq(String name, Object expected, Object actual) {
        // A null expected value passes only when actual is also null; otherwise equals decides, so
        // "Finished" against "Finished" passes.
        boolean ok = (expected == null) ? (actual == null) : expected.equals(actual);
        if (ok) { passed++; System.out.println("  PASS  " + name); }
        else { failed++; System.out.println("  FAIL  " + name + " — expected=[" + expected + "] actual=[" + actual + "]"); }
    }
}
