/*
 * Keeps a named shopping cart whose quantities are persisted by product ID in productQty, while
 * the matching Product objects live only in memory. After loading from JSON the product list is
 * empty until initProducts is given the project's products, so until then getSubtotal is zero and
 * productTypeInCart is false. updateCart and removeFromCart change the map and the list together.
 * They fire CART_MODIFIED with a copy of the old map and the live map.
 */
package com.cyverel.models.cart;

import com.cyverel.models.BaseModel;
import com.cyverel.models.product.Product;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Cart extends BaseModel {

    /**
     * Of these, only CART_MODIFIED is fired by this class.
     */
    public static final String ADD_GIFT_NOTE_TO_CART     = "add-gift-note-to-cart";
    public static final String ADD_FLIP_PAD_TO_CART      = "add-flip-pad-to-cart";
    public static final String ADD_BOOK_TO_CART          = "add-book-to-cart";
    public static final String CART_MODIFIED             = "cart-modified";

    @JsonProperty private String cartName;

    @JsonProperty private Map<String, Integer> productQty = new HashMap<>();

    @JsonIgnore private List<Product> products = new ArrayList<>();

    // Constructor for create cart
    public Cart(String cartName) {
        this.cartName = cartName;
        notifyListeners = true;
    }

    // Used by Jackson when deserializing
    @JsonCreator
    Cart(
        @JsonProperty("cartName") String cartName,
        @JsonProperty("productQty") Map<String, Integer> productQty
    ) {
        this.cartName = cartName;
        this.productQty = productQty;
        notifyListeners = true;
    }

    /**
     * Adds only products whose ID is already a key, and replaceOrAddProduct keeps one entry per
     * ID, so calling this again is harmless.
     */
    public void initProducts(List<Product> projectProducts) {
        projectProducts.forEach(p -> {
            if (productQty.containsKey(p.getId())) {
                replaceOrAddProduct(p);
            }
        });
    }

    public void updateCart(Product product, int quantity) {
        // The copy keeps the earlier state for the event; the new value passed is the live map
        // itself.
        Map<String, Integer> old = new HashMap<>(productQty);
        if (productQty.containsKey(product.getId())) {
            // The delta is added to the stored count: 2 plus -1 keeps 1, while 2 plus -2 removes
            // the product entirely.
            int qty = productQty.get(product.getId()) + quantity;
            if (qty > 0) {
                productQty.put(product.getId(), qty);
                replaceOrAddProduct(product);
            } else {
                productQty.remove(product.getId());
                products.removeIf(p -> p.getId().equals(product.getId()));
            }
        } else {
            productQty.put(product.getId(), quantity);
            products.add(product);
        }
        if (notifyListeners) {
            pcs.firePropertyChange(CART_MODIFIED, old, productQty);
        }
    }

    /**
     * Matches by ID and replaces in place, so the list keeps its order.
     */
    private void replaceOrAddProduct(Product product) {
        for (int i = 0; i < products.size(); i++) {
            if (products.get(i).getId().equals(product.getId())) {
                if (products.get(i) != product) {
                    products.set(i, product);
                }
                return;
            }
        }
        products.add(product);
    }

    @JsonIgnore
    public List<Product> getCartProducts() {
        return products;
    }

    @JsonIgnore
    public BigDecimal getSubtotal() {
        BigDecimal total = BigDecimal.ZERO;
        for (Product product : products) {
            // IDs in the map with no loaded Product add nothing; each loaded product contributes
            // its price for its stored quantity.
            total = total.add(product.getPrice().calculatePrice(productQty.get(product.getId()).intValue()));
        }
        return total;
    }

    public void removeFromCart(Product product) {
        Map<String, Integer> old = new HashMap<>(productQty);
        productQty.remove(product.getId());
        products.removeIf(p -> p.getId().equals(product.getId()));
        // Fires only when the product was in the map.
        if (notifyListeners && !old.equals(productQty)) {
            pcs.firePropertyChange(CART_MODIFIED, old, productQty);
        }
    }

    @JsonIgnore
    public void removeOptionalProducts() {
        // Iterates a copy because removeFromCart edits products; every non-USB product is removed
        // with its own event.
        for (Product product : new ArrayList<>(products)) {
            if (!product.getType().equals(Product.ProductType.USB)) {
                removeFromCart(product);
            }
        }
    }

    @JsonIgnore
    public boolean productTypeInCart(Class<? extends Product> productType) {
        return products.stream().anyMatch(p -> productType.isInstance(p));
    }

    public int getQuantity(Product product) {
        // Returns 0 for a product not in the cart.
        return productQty.getOrDefault(product.getId(), 0);
    }

    public String getCartName() { return cartName; }
    /**
     * Renaming fires no event.
     */
    public void setCartName(String cartName) { this.cartName = cartName; }

}
