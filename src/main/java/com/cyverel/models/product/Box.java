/*
 * Models a gift box product with a size and a theme. The ecommerce id is derived from these two
 * values, with null treated as small and light. Setters fire a size-specific or theme-specific
 * event only when the value actually changes. The factory builds a small, light box at the default
 * flat price, while the no-argument constructor leaves fields unset for Jackson.
 */
package com.cyverel.models.product;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

public class Box extends Product {

    public static final String BOX_THEME_CHANGED = "box-theme-changed";
    public static final String BOX_SIZE_CHANGED = "box-size-changed";
    public static final String DEFAULT_NAME = "Gift Box";
    public static final String DEFAULT_DESCRIPTION = "A beautiful linen gift box.";

    public enum Size {
        SMALL("Small Gift Box"),
        LARGE("Large Gift Box"),
        ;

        private final String displayName;

        Size(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    public enum Theme {
        LIGHT("Light Theme"),
        DARK("Dark Theme"),
        ;

        private final String displayName;

        Theme(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /** Ecommerce product IDs for each size/theme combination. */
    private static String resolveEcommerceId(Size size, Theme theme) {
        if (size == null) size = Size.SMALL;
        if (theme == null) theme = Theme.LIGHT;
        
        if (size == Size.LARGE) {
            return theme == Theme.DARK ? "5181" : "5182";
        } else {
            return theme == Theme.DARK ? "5183" : "5186";
        }
    }

    public static final BigDecimal DEFAULT_PRICE = new BigDecimal(45);

    @JsonProperty
    private Size size;
    @JsonProperty
    private Theme theme;    

    /**
     * The argument is ignored; it only distinguishes this constructor from the no-argument one
     * that Jackson uses.
     */
    Box(Object obj) {
        super(DEFAULT_NAME, DEFAULT_DESCRIPTION);
        this.size = Size.SMALL;
        this.theme = Theme.LIGHT;
        this.price = new FlatPrice(DEFAULT_PRICE);
        notifyListeners = true;
    }

    @JsonCreator
    Box() {
        // For JSON deserialization
    }

    public Size getSize() {
        return size;
    }

    public void setSize(Size size) {
        // For enums, != works as a value comparison, so setting the current value is a no-op and
        // fires nothing.
        if (this.size != size) {
            Size old = this.size;
            this.size = size;
            if (notifyListeners) {
                pcs.firePropertyChange(BOX_SIZE_CHANGED, old, size);
            }
        }
    }

    public Theme getTheme() {
        return theme;
    }

    public void setTheme(Theme theme) {
        if (this.theme != theme) {
            Theme old = this.theme;
            this.theme = theme;
            if (notifyListeners) {
                pcs.firePropertyChange(BOX_THEME_CHANGED, old, theme);
            }
        }
    }

    @JsonIgnore
    @Override
    public ProductType getType() {
        return ProductType.BOX;
    }

    @JsonIgnore
    @Override
    public String getEcommerceId() {
        // Reads the current size and theme on each call, so a setter change alters the id
        // immediately.
        return resolveEcommerceId(this.size, this.theme);
    }

    @JsonIgnore
    @Override
    public String getProductVersion() {
        return "1.0";
    }

    public static Box factory() {
        return new Box("");
    }
}
