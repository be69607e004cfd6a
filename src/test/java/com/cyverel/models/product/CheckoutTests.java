package com.cyverel.models.product;

/**
 * Unit-style tests for the pure-logic helpers behind Box / GiftBox /
 * GiftBoxUsb. No test framework — when you run the class it prints one line
 * per check and exits 0 on success / 1 on any failure.
 */
public final class CheckoutTests {

    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) {
        try {
            group1_usbVariant();
            group2_usbQuantity();
            group3_boxEcommerceId();
        } catch (Throwable t) {
            System.err.println("Fatal error in test runner:");
            t.printStackTrace();
            failed++;
        }

        System.out.println();
        System.out.println("====================================");
        System.out.println(" results: " + passed + " passed, " + failed + " failed");
        System.out.println("====================================");
        // The exit code is the only result a script sees: 0 only when no check failed and no group
        // threw.
        System.exit(failed == 0 ? 0 : 1);
    }

    /* ------------- Group 1: GiftBoxUsb.getVariant ------------- */

    private static void group1_usbVariant() {
        System.out.println("\n--- Group 1: GiftBoxUsb.getVariant ---");

        // Light theme uses the SILVER SKU set; smallest tier with capacity >=
        // total wins. Past 64GB there is no silver variant so the next tier
        // flips to BLACK_128GB.
        eq("U1 light, 0 bytes → SILVER_32GB",
                GiftBoxUsb.Variant.SILVER_32GB,
                variant(Box.Theme.LIGHT, 0L));

        eq("U2 light, == 32 cap → SILVER_32GB",
                GiftBoxUsb.Variant.SILVER_32GB,
                variant(Box.Theme.LIGHT, GiftBoxUsb.USB_SIZE_32));

        eq("U3 light, 32+1 → SILVER_64GB",
                GiftBoxUsb.Variant.SILVER_64GB,
                variant(Box.Theme.LIGHT, GiftBoxUsb.USB_SIZE_32 + 1));

        eq("U4 light, == 64 cap → SILVER_64GB",
                GiftBoxUsb.Variant.SILVER_64GB,
                variant(Box.Theme.LIGHT, GiftBoxUsb.USB_SIZE_64));

        eq("U5 light, 64+1 → BLACK_128GB (no silver>64)",
                GiftBoxUsb.Variant.BLACK_128GB,
                variant(Box.Theme.LIGHT, GiftBoxUsb.USB_SIZE_64 + 1));

        // Dark theme uses BLACK SKU set; smallest tier wins.
        eq("U6 dark, 0 bytes → BLACK_64GB",
                GiftBoxUsb.Variant.BLACK_64GB,
                variant(Box.Theme.DARK, 0L));

        eq("U7 dark, == 64 cap → BLACK_64GB",
                GiftBoxUsb.Variant.BLACK_64GB,
                variant(Box.Theme.DARK, GiftBoxUsb.USB_SIZE_64));

        eq("U8 dark, 64+1 → BLACK_128GB",
                GiftBoxUsb.Variant.BLACK_128GB,
                variant(Box.Theme.DARK, GiftBoxUsb.USB_SIZE_64 + 1));

        // Fallbacks: null/uninitialized theme defaults to DARK; uninitialized
        // size (-1) clamps to smallest tier.
        GiftBoxUsb noTheme = new GiftBoxUsb("USB", "d");
        // Theme is never set here, so this checks the default path: a zero size with no theme must
        // pick the same variant as DARK.
        noTheme.setTotalFileSize(0L);
        eq("U9 null theme behaves as DARK",
                GiftBoxUsb.Variant.BLACK_64GB,
                noTheme.getVariant());

        // A negative size must still select a variant rather than fail; -1 is the value the check
        // treats as uninitialized.
        eq("U10 uninitialized size (-1) clamps to smallest",
                GiftBoxUsb.Variant.SILVER_32GB,
                variant(Box.Theme.LIGHT, -1L));

        // getEcommerceId just delegates to the variant — make sure the wiring
        // is intact.
        GiftBoxUsb u = new GiftBoxUsb("USB", "d");
        u.setTheme(Box.Theme.DARK);
        u.setTotalFileSize(GiftBoxUsb.USB_SIZE_64 + 1);
        eq("U11 getEcommerceId == variant SKU",
                u.getVariant().getEcommId(),
                u.getEcommerceId());
    }

    /**
     * Each call builds a fresh instance so no theme or size carries over between checks.
     */
    private static GiftBoxUsb.Variant variant(Box.Theme theme, long size) {
        GiftBoxUsb usb = new GiftBoxUsb("USB", "d");
        usb.setTheme(theme);
        usb.setTotalFileSize(size);
        return usb.getVariant();
    }

    /* ------------- Group 2: GiftBoxUsb.getRequiredQuantity ------------- */

    private static void group2_usbQuantity() {
        System.out.println("\n--- Group 2: GiftBoxUsb.getRequiredQuantity (legacy fallback) ---");

        // With theme DARK, the quantity is the number of 128GB drives needed
        // to hold the total size (at least one).

        eq("Q1 zero size → 1 drive",
                1, qty(Box.Theme.DARK, 0L));

        // Quantity is counted in 128GB drives, so the boundaries below sit at whole multiples of
        // this capacity. For example, two caps plus one byte needs three drives.
        long cap = GiftBoxUsb.USB_SIZE_128;
        eq("Q2 exactly one cap → 1 drive",
                1, qty(Box.Theme.DARK, cap));

        eq("Q3 one cap + 1 byte → 2 drives",
                2, qty(Box.Theme.DARK, cap + 1));

        eq("Q4 exactly two caps → 2 drives",
                2, qty(Box.Theme.DARK, cap * 2));

        eq("Q5 two caps + 1 byte → 3 drives",
                3, qty(Box.Theme.DARK, cap * 2 + 1));
    }

    private static int qty(Box.Theme theme, long size) {
        GiftBoxUsb usb = new GiftBoxUsb("USB", "d");
        usb.setTheme(theme);
        usb.setTotalFileSize(size);
        return usb.getRequiredQuantity();
    }

    /* ------------- Group 3: Box.getEcommerceId ------------- */

    private static void group3_boxEcommerceId() {
        System.out.println("\n--- Group 3: Box.getEcommerceId ---");

        // Each known (size, theme) combination maps to its own id.
        eq("B1 LARGE + DARK  → 5181", "5181", boxId(Box.Size.LARGE, Box.Theme.DARK));
        eq("B2 LARGE + LIGHT → 5182", "5182", boxId(Box.Size.LARGE, Box.Theme.LIGHT));
        eq("B3 SMALL + DARK  → 5183", "5183", boxId(Box.Size.SMALL, Box.Theme.DARK));
        eq("B4 SMALL + LIGHT → 5186", "5186", boxId(Box.Size.SMALL, Box.Theme.LIGHT));

        // A null size counts as SMALL and a null theme as LIGHT.
        Box bothNull = new Box();
        // A Box with neither size nor theme set must resolve to the SMALL + LIGHT id.
        eq("B5 null size + null theme → 5186 (SMALL+LIGHT)", "5186", bothNull.getEcommerceId());

        Box largeNoTheme = new Box();
        // Only the theme is left null here, to check that its fallback is independent of the size
        // fallback.
        largeNoTheme.setSize(Box.Size.LARGE);
        eq("B6 LARGE + null theme → 5182 (LIGHT)", "5182", largeNoTheme.getEcommerceId());
    }

    private static String boxId(Box.Size size, Box.Theme theme) {
        Box box = new Box();
        box.setSize(size);
        box.setTheme(theme);
        return box.getEcommerceId();
    }

    /* ------------- assertion helpers ------------- */

    private static void eq(String name, Object expected, Object actual) {
        // Null-safe comparison so a null expected value passes only when the actual value is also
        // null; otherwise equals decides, so enum and boxed-int expectations compare by value.
        boolean ok = expected == null ? actual == null : expected.equals(actual);
        record(name, ok, ok ? null : "expected=" + expected + " actual=" + actual);
    }

    private static void record(String name, boolean ok, String detail) {
        if (ok) {
            passed++;
            System.out.println("  PASS  " + name);
        } else {
            failed++;
            // The detail is null for passing checks, and a null detail on a failure prints just
            // the name.
            System.out.println("  FAIL  " + name + (detail == null ? "" : " — " + detail));
        }
    }
}
