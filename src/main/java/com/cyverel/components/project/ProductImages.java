package com.cyverel.components.project;

import com.cyverel.utils.JpegAlphaImage;

import java.util.List;

/**
 * The full set of product / box images the app ships, shared by the views that
 * preview products.
 *
 * Each path is a classpath resource.
 */
public final class ProductImages {

    /**
     * Shared folder prefix; every entry in ALL is a classpath path under it.
     */
    private static final String IMG = "images/product/";

    /** Every product / box preview image the app uses. */
    public static final List<String> ALL = List.of(
            IMG + "box-light-full.jpg",
            IMG + "box-dark-full.jpg",
            IMG + "box-light-pad.jpg",
            IMG + "box-dark-pad.jpg",
            IMG + "box-light-book.jpg",
            IMG + "box-dark-book.jpg",
            IMG + "box-light-usb.jpg",
            IMG + "box-dark-usb.jpg",
            IMG + "product-pad.jpg",
            IMG + "product-book.jpg",
            IMG + "product-note.jpg",
            IMG + "product-usb-black.jpg",
            IMG + "product-usb-silver.jpg",
            IMG + "box-themes-closeup.jpg");

    private ProductImages() {
    }

    /** Preloads every product image. */
    public static void preload() {
        JpegAlphaImage.preload(ALL);
    }
}
