/*
 * Standalone test program run through main. It checks which box kinds include a book, and that
 * removing a book from a cart keeps every other line item. Assertions add to shared pass/fail
 * counters, which main prints before exiting with a status that reflects the outcome.
 */
package com.cyverel.models.product;

import com.cyverel.models.cart.Cart;

import java.util.ArrayList;
import java.util.List;

/**
 * Model-layer tests for the Book rules.
 *
 *  - Group 1: BoxTypes.includesBook — book signature is in
 *    FLIPPAD_BOOK_GIFTNOTE_USB and BOOK_GIFTNOTE_USB, absent elsewhere.
 *  - Group 2: Cart.removeFromCart(Book) drops only the book line item and
 *    preserves every other product.
 */
public final class BookUnavailableTests {

    /**
     * Static counters shared by both groups and read by main for the summary and exit code.
     */
    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) {
        // Groups run in order; an exception ends the run early and is counted as one failure, and
        // any assertions it skipped are not counted.
        try {
            group1_includesBook();
            group2_removingBookDropsOnlyTheBook();
        } catch (Throwable t) {
            System.err.println("Fatal error in test runner:");
            t.printStackTrace();
            failed++;
        }

        System.out.println();
        System.out.println("====================================");
        System.out.println(" results: " + passed + " passed, " + failed + " failed");
        System.out.println("====================================");
        // A nonzero exit status on any failure lets a build script detect the result.
        System.exit(failed == 0 ? 0 : 1);
    }

    // =========================================================================
    // Group 1 — BoxTypes.includesBook
    // =========================================================================

    private static void group1_includesBook() {
        System.out.println("\n--- Group 1: BoxTypes.includesBook ---");

        eq("I1 Full (flippad+book+note+usb) includes book", true,
                BoxTypes.FLIPPAD_BOOK_GIFTNOTE_USB.includesBook());

        eq("I2 Book box (book+note+usb) includes book", true,
                BoxTypes.BOOK_GIFTNOTE_USB.includesBook());

        eq("I3 Flip box (flippad+note+usb) has no book", false,
                BoxTypes.FLIPPAD_GIFTNOTE_USB.includesBook());

        eq("I4 Files box (note+usb) has no book", false,
                BoxTypes.GIFTNOTE_USB.includesBook());
    }

    // =========================================================================
    // Group 2 — Cart.removeFromCart(Book)
    // =========================================================================

    private static void group2_removingBookDropsOnlyTheBook() {
        System.out.println("\n--- Group 2: Cart.removeFromCart(book) ---");

        // One of each product type is created, so each can be identified in the cart by its
        // ecommerce id.
        Book book = Book.factory();
        FlipPad flipPad = new FlipPad("");
        GiftNote giftNote = new GiftNote("hi");

        GiftBoxUsb usb = new GiftBoxUsb("USB", "d");
        // Theme and file size are set before the USB is added, so its ecommerce id is fixed by the
        // time it is compared.
        usb.setTheme(Box.Theme.DARK);
        usb.setTotalFileSize(0L);

        Cart cart = new Cart("test");
        cart.updateCart(flipPad, 1);
        cart.updateCart(book, 1);
        cart.updateCart(giftNote, 1);
        cart.updateCart(usb, 1);

        // The expected count of 4 assumes each product takes its own line item.
        eq("C1 full cart has 4 line items", 4, cart.getCartProducts().size());
        eq("C2 book id present before removal", true,
                ecommerceIds(cart).contains(book.getEcommerceId()));

        // Only the book is removed; the checks that follow compare the surviving products by
        // ecommerce id.
        cart.removeFromCart(book);

        List<String> after = ecommerceIds(cart);
        eq("C3 3 line items remain", 3, cart.getCartProducts().size());
        // The book's id is a constant, so this checks that no line item carries that id any more.
        eq("C4 book ecommerce id is gone", false,
                after.contains(book.getEcommerceId()));
        eq("C5 flip pad survives", true,
                after.contains(flipPad.getEcommerceId()));
        eq("C6 gift note survives", true,
                after.contains(giftNote.getEcommerceId()));
        eq("C7 usb survives", true,
                after.contains(usb.getEcommerceId()));
        // Checked by product type as well, so a book under a different id would still be caught.
        eq("C8 no book product type left in cart", false,
                cart.getCartProducts().stream()
                        .anyMatch(p -> p.getType() == Product.ProductType.BOOK));
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private static List<String> ecommerceIds(Cart cart) {
        // Collects ids in the order the cart's product list returns them.
        List<String> ids = new ArrayList<>();
        cart.getCartProducts().forEach(p -> ids.add(p.getEcommerceId()));
        return ids;
    }

    private static void eq(String name, Object expected, Object actual) {
        // Compares with equals, so an autoboxed 4 matches an Integer size of 4, and a null
        // expected value matches only a null actual.
        boolean ok = (expected == null) ? actual == null : expected.equals(actual);
        record(name, ok, ok ? null : "expected=" + expected + " actual=" + actual);
    }

    /**
     * Failures include the expected and actual values so the console output shows the mismatch.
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
