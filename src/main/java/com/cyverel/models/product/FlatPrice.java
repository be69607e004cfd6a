package com.cyverel.models.product;

import java.math.BigDecimal;

/**
 * A {@link Price} whose value can be calculated simply by multiplying
 * the unit price with the quantity. The {@link #calculatePrice(int)} method
 * implements that to return the unit price multiplied with the quantity.
 *
 */
public class FlatPrice extends Price {
    /**
     * Constructs a new FlatPrice with the given unit price.
     *
     * @param unitPrice price per item.
     */
    public FlatPrice (BigDecimal unitPrice) {
        super (unitPrice);
    }

    /**
     * Constructs an uninitialized flat price.
     */
    FlatPrice () {
        // Leaves the unit price unset, so calculatePrice should not be called until a unit price
        // is in place.
        super ();
    }

    /**
     * {@inheritDoc}
     *
     * Returns a price equal to the unit price multiplied by the quantity.
     *
     * @param quantity number of items/pieces to get the price multiple for.
     * @return the unitPrice multiplied by the given quantity.
     */
    @Override
    public BigDecimal calculatePrice (int quantity) {
        // The quantity is turned into an exact BigDecimal, so the product keeps the unit price's
        // scale with no rounding. For example, 2.50 × 3 gives 7.50. A zero quantity gives zero,
        // and a negative quantity gives a negative price.
        return getUnitPrice().multiply(new BigDecimal (quantity));
    }

}
