/*
 * Abstract unit price; Jackson writes a "priceType" property and reads it back to pick the
 * subclass, and "flat" (FlatPrice) is the only mapping. The public constructor stamps a creation
 * time and generated id, while the no-argument one leaves them to be filled from JSON.
 */
package com.cyverel.models.product;

import com.cyverel.models.BaseModel;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.math.BigDecimal;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME, 
        include = JsonTypeInfo.As.PROPERTY, 
        property = "priceType")

@JsonSubTypes({
    @JsonSubTypes.Type(value = FlatPrice.class, name = "flat"),
})
public abstract class Price extends BaseModel {

    private String id;
    private String dateCreated;
    private BigDecimal unitPrice;

    public Price(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
        this.dateCreated = getDateTime();
        id = generateID();
    }

    // for deserialization
    Price() {}

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public String getId() {
        return id;
    }
    
    public String getDateCreated() {
        return dateCreated;
    }

    // Subclasses turn the stored unit price into a total for the given quantity.
    public abstract BigDecimal calculatePrice(int quantity);
}
