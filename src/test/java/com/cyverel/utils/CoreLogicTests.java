/*
 * Tests string distance functions, FlatPrice pricing and Cart behaviour from a main method without
 * a test framework. main runs the three groups in order. Each check goes through a helper that
 * prints PASS or FAIL and updates the shared counters. An exception that escapes a group skips the
 * remaining checks, is printed and counts as one failure. Cart checks use TestProduct, a minimal
 * Product subclass with a fixed id, type and flat price.
 */
package com.cyverel.utils;

import com.cyverel.models.cart.Cart;
import com.cyverel.models.product.FlatPrice;
import com.cyverel.models.product.Product;

import java.math.BigDecimal;

/**
 * Hand-rolled main-class test harness for core logic.
 *
 * <p>Each assertion is one line; failures print to stdout and the final
 * tally drives the exit code (0 = pass, 1 = fail).
 *
 * <p>What it covers:
 * <ul>
 *   <li><b>Group A:</b> {@link StringDistanceUtils#getLevenshteinDistance} and
 *       {@link StringDistanceUtils#getJaroWinklerDistance}: known textbook
 *       values for the canonical pairs (MARTHA/MARHTA, DWAYNE/DUANE,
 *       DIXON/DICKSONX), plus identical / empty / disjoint sanity checks.
 *   <li><b>Group B:</b> {@link FlatPrice#calculatePrice(int)}: integer
 *       multiplication correctness with {@link BigDecimal} arithmetic
 *       (numerically-equal comparisons via {@code compareTo}, so scale
 *       asymmetries don't cause false failures).
 *   <li><b>Group C:</b> {@link Cart}: {@code updateCart}, {@code getQuantity},
 *       {@code getSubtotal}, {@code removeFromCart}, {@code removeOptionalProducts},
 *       {@code productTypeInCart}.
 * </ul>
 */
public final class CoreLogicTests {

    /**
     * Static counters shared by all groups and helpers; main reads them once at the end.
     */
    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) {
        try {
            groupA_stringDistance();
            groupB_flatPrice();
            groupC_cart();
        } catch (Throwable t) {
            System.err.println("Fatal error in test runner:");
            t.printStackTrace();
            failed++;
        }
        System.out.println();
        System.out.println("====================================");
        System.out.println(" results: " + passed + " passed, " + failed + " failed");
        System.out.println("====================================");
        System.exit(failed == 0 ? 0 : 1);
    }

    // ----------------------------------------------------------------------
    // Group A — StringDistanceUtils
    // ----------------------------------------------------------------------

    private static void groupA_stringDistance() {
        System.out.println("\n--- Group A: StringDistanceUtils ---");

        // Levenshtein — known textbook values for canonical pairs.
        eq("A1 lev kitten→sitting == 3",
                3, StringDistanceUtils.getLevenshteinDistance("kitten", "sitting"));
        // Deleting the leading f gives "law", and inserting n gives "lawn", which is two edits.
        eq("A2 lev flaw→lawn == 2",
                2, StringDistanceUtils.getLevenshteinDistance("flaw", "lawn"));
        eq("A3 lev identical == 0",
                0, StringDistanceUtils.getLevenshteinDistance("Arial", "Arial"));
        // From an empty string the distance equals the other string's length, three insertions
        // here; A5 checks the reverse direction.
        eq("A4 lev empty→abc == 3",
                3, StringDistanceUtils.getLevenshteinDistance("", "abc"));
        eq("A5 lev abc→empty == 3",
                3, StringDistanceUtils.getLevenshteinDistance("abc", ""));
        // Both argument orders must return the same distance.
        eq("A6 lev symmetric",
                StringDistanceUtils.getLevenshteinDistance("kitten", "sitting"),
                StringDistanceUtils.getLevenshteinDistance("sitting", "kitten"));

        // Jaro-Winkler — known values (rounded; tolerance ±0.005).
        near("A7 jw MARTHA/MARHTA ≈ 0.961", 0.9611, jw("MARTHA", "MARHTA"), 0.005);
        // Both approximate checks allow ±0.005 around the listed value.
        near("A8 jw DWAYNE/DUANE ≈ 0.840", 0.8400, jw("DWAYNE", "DUANE"), 0.005);
        near("A9 jw DIXON/DICKSONX ≈ 0.813", 0.8133, jw("DIXON", "DICKSONX"), 0.005);
        // eq compares boxed Doubles with equals, so an exact 1.0 is required here, not a nearby
        // value.
        eq("A10 jw both empty == 1.0", 1.0, jw("", ""));
        eq("A11 jw one empty == 0.0", 0.0, jw("abc", ""));
        eq("A12 jw identical == 1.0", 1.0, jw("Helvetica", "Helvetica"));
        eq("A13 jw no common chars == 0.0", 0.0, jw("abc", "xyz"));
        // These names only partly overlap, so only the [0,1] range is asserted, not an exact
        // score.
        double d = jw("Helvetica Neue", "Helvetica");
        assertTrue("A14 jw in range [0,1]", d >= 0.0 && d <= 1.0);
        // Symmetric
        near("A15 jw symmetric", jw("MARTHA", "MARHTA"), jw("MARHTA", "MARTHA"), 1e-9);
    }

    private static double jw(String a, String b) {
        return StringDistanceUtils.getJaroWinklerDistance(a, b);
    }

    // ----------------------------------------------------------------------
    // Group B — FlatPrice.calculatePrice
    // ----------------------------------------------------------------------

    private static void groupB_flatPrice() {
        System.out.println("\n--- Group B: FlatPrice ---");

        // Building from a string keeps 9.99 exact; a double would carry binary rounding error into
        // the products.
        FlatPrice p = new FlatPrice(new BigDecimal("9.99"));
        eqDecimal("B1 9.99 × 3 == 29.97", new BigDecimal("29.97"), p.calculatePrice(3));
        eqDecimal("B2 9.99 × 1 == 9.99",  new BigDecimal("9.99"),  p.calculatePrice(1));
        eqDecimal("B3 9.99 × 0 == 0",     BigDecimal.ZERO,         p.calculatePrice(0));
        // eqDecimal uses compareTo, so 999.00 matches a result of 999 or 999.0000 whatever its
        // scale.
        eqDecimal("B4 9.99 × 100 == 999", new BigDecimal("999.00"), p.calculatePrice(100));
        eqDecimal("B5 getUnitPrice round-trips",
                new BigDecimal("9.99"), p.getUnitPrice());
    }

    // ----------------------------------------------------------------------
    // Group C — Cart
    // ----------------------------------------------------------------------

    private static void groupC_cart() {
        System.out.println("\n--- Group C: Cart ---");

        Cart cart = new Cart("test");
        Product usb = new TestProduct("usb-1", Product.ProductType.USB, "10.00");

        // updateCart adds
        cart.updateCart(usb, 2);
        eq("C1 quantity after add == 2", 2, cart.getQuantity(usb));
        eq("C2 product list size == 1", 1, cart.getCartProducts().size());

        // updateCart increments
        cart.updateCart(usb, 3);
        // A second updateCart adds to the existing quantity, 2 + 3 = 5, rather than creating a
        // second entry.
        eq("C3 quantity after increment == 5", 5, cart.getQuantity(usb));
        eq("C4 list still size 1 (no dupe)", 1, cart.getCartProducts().size());

        // updateCart drops to zero → removed
        cart.updateCart(usb, -5);
        // Adding -5 to a quantity of 5 reaches 0, and C6 expects the product to be removed from
        // the list, not kept at zero.
        eq("C5 quantity after decrement-to-zero == 0", 0, cart.getQuantity(usb));
        eq("C6 product list empty after removal", 0, cart.getCartProducts().size());
        eq("C7 absent product quantity == 0", 0, cart.getQuantity(usb));

        // getSubtotal sums correctly
        Cart cart2 = new Cart("subtotal");
        Product a = new TestProduct("a", Product.ProductType.USB, "10.00");
        Product b = new TestProduct("b", Product.ProductType.BOOK, "5.50");
        cart2.updateCart(a, 2);   // 20.00
        cart2.updateCart(b, 3);   // 16.50
        // 2 × 10.00 + 3 × 5.50 = 20.00 + 16.50 = 36.50.
        eqDecimal("C8 subtotal == 36.50", new BigDecimal("36.50"), cart2.getSubtotal());

        // empty cart subtotal == 0
        eqDecimal("C9 empty cart subtotal == 0", BigDecimal.ZERO,
                new Cart("empty").getSubtotal());

        // removeFromCart
        cart2.removeFromCart(a);
        eq("C10 quantity after removeFromCart == 0", 0, cart2.getQuantity(a));
        // Only b remains after removing a, so the subtotal is 3 × 5.50 = 16.50.
        eqDecimal("C11 subtotal after removal == 16.50", new BigDecimal("16.50"), cart2.getSubtotal());

        // removeOptionalProducts drops the book and gift note, keeps the USB
        Cart cart3 = new Cart("optional");
        Product keepUsb = new TestProduct("keep-usb", Product.ProductType.USB, "10.00");
        Product dropBook = new TestProduct("drop-book", Product.ProductType.BOOK, "5.00");
        Product dropNote = new TestProduct("drop-note", Product.ProductType.GIFT_NOTE, "1.00");
        cart3.updateCart(keepUsb, 1);
        cart3.updateCart(dropBook, 1);
        cart3.updateCart(dropNote, 1);
        // Expected to keep only the USB item; the BOOK and GIFT_NOTE entries must both be dropped.
        cart3.removeOptionalProducts();
        eq("C12 only USB remains", 1, cart3.getCartProducts().size());
        eq("C13 the survivor is the USB", 1, cart3.getQuantity(keepUsb));
        eq("C14 dropped book is gone", 0, cart3.getQuantity(dropBook));

        // productTypeInCart
        assertTrue("C15 productTypeInCart true when present",
                cart3.productTypeInCart(TestProduct.class));
        // The check goes by class, and every item here is a TestProduct, so cart3 matches while an
        // empty cart must not.
        assertTrue("C16 productTypeInCart false on empty cart",
                !new Cart("empty2").productTypeInCart(TestProduct.class));
    }

    // ----------------------------------------------------------------------
    // Test helpers
    // ----------------------------------------------------------------------

    /** Concrete Product stub for Cart tests. */
    private static final class TestProduct extends Product {
        private final String id;
        private final ProductType type;

        /**
         * The price is set only when unitPrice is non-null; null leaves the Product without a
         * price.
         */
        TestProduct(String id, ProductType type, String unitPrice) {
            this.id = id;
            this.type = type;
            if (unitPrice != null) {
                setPrice(new FlatPrice(new BigDecimal(unitPrice)));
            }
        }

        @Override public String getId()              { return id; }
        @Override public ProductType getType()       { return type; }
        /**
         * Derived from the id so each stub gets a distinct ecommerce id.
         */
        @Override public String getEcommerceId()     { return "ecom-" + id; }
        @Override public String getProductVersion()  { return "test-1"; }
    }

    private static void eq(String name, Object expected, Object actual) {
        boolean ok = (expected == null) ? (actual == null) : expected.equals(actual);
        record(name, ok, ok ? null : "expected=" + expected + " actual=" + actual);
    }

    /**
     * Comparing with compareTo ignores scale; a null actual fails instead of throwing, but
     * expected must be non-null.
     */
    private static void eqDecimal(String name, BigDecimal expected, BigDecimal actual) {
        boolean ok = (actual != null) && expected.compareTo(actual) == 0;
        record(name, ok, ok ? null : "expected=" + expected + " actual=" + actual);
    }

    /**
     * Absolute tolerance check; a NaN actual fails because the comparison is then false.
     */
    private static void near(String name, double expected, double actual, double tol) {
        boolean ok = Math.abs(expected - actual) <= tol;
        record(name, ok, ok ? null :
                "expected=" + expected + " actual=" + actual + " (tol " + tol + ")");
    }

    private static void assertTrue(String name, boolean cond) {
        record(name, cond, cond ? null : "condition was false");
    }

    /**
     * Updates the shared counters and prints one line, adding the mismatch detail only on failure.
     */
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
