package com.cyverel.models.product;

public enum BoxTypes {
    FLIPPAD_BOOK_GIFTNOTE_USB,
    FLIPPAD_GIFTNOTE_USB,
    BOOK_GIFTNOTE_USB,
    GIFTNOTE_USB
    ;

    /** Whether this box signature includes a Book line item. */
    public boolean includesBook() {
        return this == FLIPPAD_BOOK_GIFTNOTE_USB || this == BOOK_GIFTNOTE_USB;
    }
}
