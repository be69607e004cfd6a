package com.cyverel.components.project;

import com.cyverel.models.product.Product;

/**
 * A product's workflow {@link Product.ProductStatus} expressed as a label and a
 * text colour.
 *
 * <ul>
 *   <li>{@code IN_PROGRESS} → Gold "In progress"</li>
 *   <li>{@code COMPLETED}  → Green "Finished"</li>
 *   <li>{@code NOT_STARTED} → Grey "Not started"</li>
 * </ul>
 */
public final class ProductStatusBadge {

    public final String text;
    public final String colorHex;

    /**
     * Instances come only from of(), so text and colour always form one of the three pairs below.
     */
    private ProductStatusBadge(String text, String colorHex) {
        this.text = text;
        this.colorHex = colorHex;
    }

    /** Map a workflow status to its theme colour and label. Null maps to Not started. */
    public static ProductStatusBadge of(Product.ProductStatus status) {
        Product.ProductStatus s = status != null ? status : Product.ProductStatus.NOT_STARTED;
        // Any status other than COMPLETED or IN_PROGRESS, including ones added later, shows as
        // "Not started".
        switch (s) {
            case COMPLETED ->   { return new ProductStatusBadge("Finished", "#008000"); }
            case IN_PROGRESS -> { return new ProductStatusBadge("In progress", "#C4A46C"); }
            default ->          { return new ProductStatusBadge("Not started", "#8A8078"); }
        }
    }
}
