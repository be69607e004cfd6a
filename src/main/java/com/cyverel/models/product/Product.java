/*
 * Abstract base for every product. Jackson writes a "type" property naming the subclass and uses
 * it on load to choose among the five registered subclasses. The public constructor assigns a
 * generated id and creation time. Setters for name, price and status fire change events under the
 * constants declared here, and each subclass supplies its ecommerce id, type and version.
 */
package com.cyverel.models.product;

import com.cyverel.models.BaseModel;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME, 
        include = JsonTypeInfo.As.PROPERTY, 
        property = "type")

@JsonSubTypes({
    @JsonSubTypes.Type(value = GiftNote.class, name = "GiftNote"),
    @JsonSubTypes.Type(value = FlipPad.class, name = "FlipPad"),
    @JsonSubTypes.Type(value = Book.class, name = "Book"),
    @JsonSubTypes.Type(value = GiftBoxUsb.class, name = "GiftBoxUsb"),
    @JsonSubTypes.Type(value = Box.class, name = "Box")
})
public abstract class Product extends BaseModel {

    public enum ProductType {
        /**
         * Each type carries a lowercase slug string returned by getSlug.
         */
        GIFT_NOTE("gift-note"),
        FLIP_PAD("flip-pad"),
        BOOK("book"),
        USB("usb"),
        BOX("box");

        private final String slug;
        ProductType(String slug) {
            this.slug = slug;
        }

        public String getSlug() {
            return slug;
        }
    }

    public enum ProductStatus {
        /**
         * Each status carries a fixed integer code, 0 through 2, returned by getCode.
         */
        NOT_STARTED(0),
        IN_PROGRESS(1),
        COMPLETED(2);

        private final int code;

        ProductStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public static final String PRODUCT_NAME = "product-name";
    public static String DEFAULT_NAME = "Name";
    public static String DEFAULT_DESCRIPTION = "Description";
    public static String PRODUCT_STATUS = "product-status";
    public static final String PRODUCT_PRICE = "product-price";

    private String name;
    private String id;
    private String dateCreated;
    private String description;

    protected Price price;
    private ProductStatus status;

    public Product(String name, String description) {
        this.name = name;
        this.id = generateID();
        this.dateCreated = getDateTime();
        this.description = description;
    }

    // required for deserialization
    public Product() {}



    public String getName() {
        return this.name;
    }

    // This setter fires its event unconditionally, unlike setPrice and setStatus, which fire only
    // when notifyListeners is set.
    void setName(String name) {
        String oldName = this.name;
        this.name = name;
        pcs.firePropertyChange(PRODUCT_NAME, oldName, name);
    }

    public String getId() {
        return id;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public String getDescription() {
        return description;
    }

    public Price getPrice() {
        return price;
    }

    public void setPrice(Price price) {
        Price oldPrice = this.price;
        this.price = price;
        if(notifyListeners) {
            pcs.firePropertyChange(PRODUCT_PRICE, oldPrice, price);
        }
    }


    public ProductStatus getStatus() {
        // A status missing from saved JSON loads as null; the first read stores NOT_STARTED in the
        // field, changing state without firing an event, so later reads return that same value.
        if(status == null) {
            this.status = ProductStatus.NOT_STARTED; //default behavior for historical products.
        }
        return status;
    }

    public void setStatus(ProductStatus status) {
        ProductStatus oldStatus = this.status;
        this.status = status;
        if(notifyListeners) {
            pcs.firePropertyChange(PRODUCT_STATUS, oldStatus, status);
        }
    }


    // The three abstract getters are JsonIgnore, so their values are computed by each subclass and
    // never written to saved JSON.
    @JsonIgnore
    public abstract String getEcommerceId();

    @JsonIgnore
    public abstract ProductType getType();

    @JsonIgnore
    public abstract String getProductVersion();
}
