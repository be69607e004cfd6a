/*
 * Persists, through Jackson, the state of one order's file delivery: its order, user and project,
 * whether it is rendering or uploading, the files and upload names of each product, and the upload
 * names already finished. Each list field and the phase start with a default, so a record read
 * from an older file is still usable without null checks on them. Finished names grow only through
 * addCompletedUploadName, which filters blanks and repeats. setCompletedUploadNames stores a fresh
 * copy, so the record never shares the caller's collection.
 */
package com.cyverel.models.cart;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The record of a paid order whose files are being rendered or uploaded, saved in the project
 * folder so the upload can resume after a restart. Fields missing from older files keep the
 * defaults below.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PendingOrderUpload {

    /**
     * Written to JSON by constant name, so renaming a constant would stop saved records with the
     * old name from loading.
     */
    public enum Phase { RENDERING, UPLOADING }

    private String orderId;
    private String userId;
    private String projectName;
    private String projectId;
    /**
     * Defaults to UPLOADING, so a saved record without a phase field reads back as uploading
     * rather than null.
     */
    private Phase phase = Phase.UPLOADING;
    /**
     * Starts empty, so a record lacking products can still be iterated and added to.
     */
    private List<ProductUpload> products = new ArrayList<>();
    /**
     * Starts empty and stays a mutable ArrayList, because addCompletedUploadName appends to it in
     * place.
     */
    private List<String> completedUploadNames = new ArrayList<>();

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public Phase getPhase() {
        return phase;
    }

    public void setPhase(Phase phase) {
        this.phase = phase;
    }

    public List<ProductUpload> getProducts() {
        return products;
    }

    public void setProducts(List<ProductUpload> products) {
        this.products = products;
    }

    public List<String> getCompletedUploadNames() {
        return completedUploadNames;
    }

    /** Copies the names; null leaves an empty list. */
    public void setCompletedUploadNames(Collection<String> names) {
        // Wrapping the input in a new ArrayList keeps the list mutable for addCompletedUploadName
        // even when the caller passes an immutable collection such as List.of.
        completedUploadNames = names == null ? new ArrayList<>() : new ArrayList<>(names);
    }

    /** Adds a finished upload once; null and blank names are ignored. */
    public void addCompletedUploadName(String name) {
        // contains scans the list, so a repeat is caught before it is added; for example, adding
        // "a" twice leaves one entry, and a name of only spaces fails isBlank and is dropped.
        if (name != null && !name.isBlank() && !completedUploadNames.contains(name)) {
            completedUploadNames.add(name);
        }
    }

    /** One ordered product: its files on disk and the names they are uploaded under, index for index. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ProductUpload {
        private String productId;
        private String ecommerceId;
        private String productType;
        private String typeSlug;
        private String productVersion;
        private String lastModified;
        /**
         * Unlike filePaths, this list has no default, so a record without uploadNames reads back
         * with null here.
         */
        private List<String> uploadNames;
        /**
         * Defaults to an empty list, so a product read without file paths can still be iterated.
         */
        private List<String> filePaths = new ArrayList<>();

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public String getEcommerceId() {
            return ecommerceId;
        }

        public void setEcommerceId(String ecommerceId) {
            this.ecommerceId = ecommerceId;
        }

        public String getProductType() {
            return productType;
        }

        public void setProductType(String productType) {
            this.productType = productType;
        }

        public String getTypeSlug() {
            return typeSlug;
        }

        public void setTypeSlug(String typeSlug) {
            this.typeSlug = typeSlug;
        }

        public String getProductVersion() {
            return productVersion;
        }

        public void setProductVersion(String productVersion) {
            this.productVersion = productVersion;
        }

        public String getLastModified() {
            return lastModified;
        }

        public void setLastModified(String lastModified) {
            this.lastModified = lastModified;
        }

        public List<String> getUploadNames() {
            return uploadNames;
        }

        public void setUploadNames(List<String> uploadNames) {
            this.uploadNames = uploadNames;
        }

        public List<String> getFilePaths() {
            return filePaths;
        }

        public void setFilePaths(List<String> filePaths) {
            this.filePaths = filePaths;
        }
    }
}
