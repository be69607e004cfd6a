package com.cyverel.models.product;

/**
 * Constants related to product availability.
 * Centralizes which products are currently available/unavailable.
 */
public final class ProductAvailability {

    private ProductAvailability() {
        // Prevent instantiation - utility class
    }

    /**
     * Book availability flag.
     */
    public static boolean BOOK_AVAILABLE = false;

    public static final String SUPPORT_EMAIL = "support@company.example";

    // Book unavailable messaging / user-facing copy.

    public static final String BOOK_UNAVAILABLE_TITLE = "Book No Longer Available";
    public static final String BOOK_UNAVAILABLE_CONTACT = "Please contact support@company.example with any questions.";
}
