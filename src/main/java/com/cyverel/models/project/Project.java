package com.cyverel.models.project;

import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.BaseModel;
import com.cyverel.models.product.BoxTypes;
import com.cyverel.models.product.GiftBoxUsb;
import com.cyverel.models.product.Product;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

// Todo Support list of products in project.

public class Project extends BaseModel {
    /**
     * Every mutator fires its specific event first and then PROJECT_MODIFIED carrying this
     * project.
     */
    public static final String PROJECT_MODIFIED = "project-modified";
    public static final String PRODUCT_ADDED = "product-added";
    public static final String PRODUCT_REMOVED = "product-removed";
    public static final String ORDER_ID_ADDED = "order-id-added";

    // Fields
    private String name;
    private String id;
    private String dateCreated;
    /**
     * Kept in step with products by addProduct and removeProduct; setProductIds and
     * setRestoredProduct leave the two unsynchronised.
     */
    private String[] productIds;
    // The order ids this project has been ordered under, in submission order
    // (oldest first, newest last). Defaults to an empty list.
    private java.util.List<String> orderIds = new java.util.ArrayList<>();

    // The box type selected for this project. Null on freshly created projects
    // until one is assigned.
    @JsonProperty("boxType")
    private BoxTypes boxType;

    // Maintain this separately
    @JsonIgnore
    private List<Product> products = null;

    // --- Constructor for deserialization ---
    @JsonCreator
    Project(@JsonProperty("name") String name,
            @JsonProperty("id") String id,
            @JsonProperty("dateCreated") String dateCreated,
            @JsonProperty("lastModified") String lastModified,
            @JsonProperty("productIds") String[] productIds,
            @JsonProperty("boxType") BoxTypes boxType) {
        this.name = name;
        this.id = id;
        this.dateCreated = dateCreated;
        this.lastModified = lastModified;
        this.productIds = productIds;
        this.boxType = boxType; 
        // Products are loaded from disk by id on deserialization; without ids the project starts
        // with none.
        if (productIds != null) {
            this.products = PersistenceHandler.loadProducts(this, productIds);
        } else {
            this.products = new ArrayList<>();
        }
        // Turned on last so the field assignments above never fire events during construction.
        this.setNotifyListeners(true);
    }

    // --- Constructor for new project creation ---
    Project(String name) {
        this.name = name;
        this.id = generateID();
        this.dateCreated = getDateTime();
        this.products = new ArrayList<>();
        // Empty rather than null so getProductIds never returns null on a new project.
        this.productIds = new String[0];
        this.setNotifyListeners(true);
    }

    public BoxTypes getBoxType() {
        return boxType;
    }


    public void setBoxType(BoxTypes newType) {
        BoxTypes old = this.boxType;
        this.boxType = newType;
        if (this.notifyListeners) {
            pcs.firePropertyChange("boxType", old, newType);
            pcs.firePropertyChange(PROJECT_MODIFIED, null, this);
        }
    }

    public void addProduct(Product product) {
        // Uses equals, so two distinct instances with the same id can both be added, unlike
        // removeProduct.
        if (!products.contains(product)) {
            products.add(product);
            // Rebuilt from the whole list in list order, e.g. [a, b] becomes ids [a.id, b.id].
            this.productIds = products.stream().map(Product::getId).toArray(String[]::new);
            if (this.notifyListeners) {
                pcs.firePropertyChange(PRODUCT_ADDED, null, product);
                pcs.firePropertyChange(PROJECT_MODIFIED, null, this);
            }
        }
    }

    /**
     * Remove as product by ID
     * @param product
     */
    public void removeProduct(Product product) {
        if (product == null) {
            return;
        }
        // Match by id, so removal works regardless of which Product instance
        // the caller holds.
        if (products.removeIf(p -> p.getId().equals(product.getId()))) {
            this.productIds = products.stream().map(Product::getId).toArray(String[]::new);
            if (this.notifyListeners) {
                // The removed product goes in the old-value slot, the reverse of PRODUCT_ADDED.
                pcs.firePropertyChange(PRODUCT_REMOVED, product, null);
                pcs.firePropertyChange(PROJECT_MODIFIED, null, this);
            }
        }
    }

    public String[] getProductIds() {
        return productIds;
    }

    public void setProductIds(String[] productIds) {
        this.productIds = productIds;
    }

    public List<Product> getProducts() {
        return products;
    }

    /**
     * Remove and re-add (existing) product
     * Used by dialogs to save changes to a product while maintaining the link to a project
     * @param product
     */
    public boolean setRestoredProduct(Product product) {
        // Only replaces a product whose id is already present; otherwise nothing is added and
        // false is returned.
        if (products.removeIf(p -> p.getId().equals(product.getId()))) {
            if (product instanceof GiftBoxUsb) {
                System.out.println("ADDING PRODUCT USB 1");
                new Exception("Call stack trace 1").printStackTrace();
                for (Product p : products) {
                    if (p instanceof GiftBoxUsb) {
                        System.out.println("EXISTING USB  found 2"); 
                        new Exception("!!!!! Call stack trace 2").printStackTrace();
                    }
                }
            }
            // The restored product moves to the end of the list, so product order can change.
            products.add(product);
             
            return true;
        }
        return false;
    }

    public void setName(String newName) {
        String oldName = this.name;
        this.name = newName;
        if (this.notifyListeners) {
            pcs.firePropertyChange("name", oldName, newName);
            pcs.firePropertyChange(PROJECT_MODIFIED, null, this);
        }
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    /** Record an order this project has been submitted under (de-duped,
     *  appended so submission order is preserved oldest-first). */
    public void addOrderId(String orderId) {
        // Duplicate ids are ignored and fire no events.
        if (!orderIds.contains(orderId)) {
            orderIds.add(orderId);
            if (this.notifyListeners) {
                pcs.firePropertyChange(ORDER_ID_ADDED, null, orderId);
                pcs.firePropertyChange(PROJECT_MODIFIED, null, this);
            }
        }
    }

    public void setOrderIds(java.util.List<String> orderIds) {
        this.orderIds = orderIds;
        if (this.notifyListeners) {
            // Reuses ORDER_ID_ADDED with the whole list as the new value, not a single id.
            pcs.firePropertyChange(ORDER_ID_ADDED, null, orderIds);
            pcs.firePropertyChange(PROJECT_MODIFIED, null, this);
        }
    }

    /** A defensive copy, oldest first; the newest order is {@code getLast()}. */
    public java.util.List<String> getOrderIds() {
        return new java.util.ArrayList<>(orderIds);
    }

    @JsonIgnore
    public void reGenerateID() {
        // Only id changes; productIds and saved paths keyed on the old id are not touched here.
        this.id = generateID();
    }


    public static Project factory(String name) {
        Project project = new Project(name);

        // Todo add compatable projects here.

        GiftBoxUsb giftBoxUsb = new GiftBoxUsb(
            GiftBoxUsb.DEFAULT_NAME,
            GiftBoxUsb.DEFAULT_DESCRIPTION);


        // The product is saved before being added, and the project is saved last, so its
        // productIds already include the new product.
        PersistenceHandler.saveProduct(project, giftBoxUsb);

        project.addProduct(giftBoxUsb);
        PersistenceHandler.saveProject(project);
        return project;
    }
}
