/*
 * Holds one template: its raw layout JSON, a preview image and a TemplateDigest parsed from the
 * layout and area JSON by TemplateDigest.factory. The template's ID is read from the digest, so a
 * digest must be present before getId is called. updateTemplate reparses the inputs, refuses a
 * digest whose ID differs from the current one, replaces the fields and then saves the whole
 * template through PersistenceHandler.
 */
package com.cyverel.models.template;

import com.cyverel.io.PersistenceHandler;

import java.awt.image.BufferedImage;

import javax.management.RuntimeErrorException;

public class Template {

    /**
     * Each constant carries the lowercase code used as "canvas-type" in layout JSON, and toString
     * returns that code.
     */
    public enum TemplateType {
        BOOK_COVER("book-cover"),
        BOOK_PAGE("book-page");

        private final String code;

        TemplateType(String code) {
            this.code = code;
        }

        @Override
        public String toString() {
            return code;
        }

        /**
         * A null code gives BOOK_PAGE. Matching is exact and case-sensitive, so "Book-Cover"
         * throws IllegalArgumentException.
         */
        public static TemplateType fromValue(String code) {
            if(code == null) {
                return BOOK_PAGE; // Default to BOOK_PAGE if null
            }
            for (TemplateType t : values()) {
                if (t.code.equals(code)) {
                    return t;
                }
            }
            throw new IllegalArgumentException("Unknown TemplateType: " + code);
        }
    }
    
    private TemplateDigest digest = null;
    private BufferedImage preview = null;
    private String layoutJSON = null;

    // Primary constructor: builds the TemplateDigest from JSON strings.
    public Template(String layoutJSON, String imageAreasJson, String indepImgAreas, String textAreas, BufferedImage preview) {
        // TemplateDigest.factory returns null when any JSON fails to parse or the canvas metadata
        // is incomplete, and this constructor keeps that null digest without checking.
        this.layoutJSON = layoutJSON;
        this.preview = preview;
        // Create the TemplateDigest from the given JSON strings.
        this.digest = TemplateDigest.factory(layoutJSON, imageAreasJson, indepImgAreas, textAreas);
    }

    // Secondary constructor: accepts a pre-built TemplateDigest object.
    public Template(String layoutJSON, TemplateDigest digest, BufferedImage preview) {
        this.layoutJSON = layoutJSON;
        this.preview = preview;
        this.digest = digest;
    }

    /**
     * Delegates to the digest, so the ID is the layout's "canvas-id".
     */
    public String getId() {
        return this.digest.getId();
    }

    public TemplateDigest getDigest() {
        return digest;
    }

    public void setDigest(TemplateDigest digest) {
        this.digest = digest;
    }

    public BufferedImage getPreview() {
        return preview;
    }

    public void setPreview(BufferedImage preview) {
        this.preview = preview;
    }

    public String getLayoutJSON() {
        return layoutJSON;
    }

    public void setLayoutJSON(String layoutJSON) {
        this.layoutJSON = layoutJSON;
    }

    /**
     * Reparses all inputs, checks that the ID is unchanged, replaces the fields and persists the
     * template.
     */
    public void updateTemplate(String layoutJSON, String imageAreasJson, String indepImageAreas, String textAreas, BufferedImage preview) {
        TemplateDigest digest = TemplateDigest.factory(layoutJSON, imageAreasJson, indepImageAreas, textAreas);
        // A null digest from a failed parse skips this check. For example, if the current ID is
        // "p1" and the new layout has canvas-id "p2", this throws before any field changes, so
        // nothing is saved.
        if(digest != null && !this.digest.getId().equals(digest.getId())) {
            throw new RuntimeErrorException(new Error("Template ID mismatch"));
        }
        // The layout and preview are replaced, and the digest too when the new one parsed.
        if(digest != null) {
            this.digest = digest;
        }
        this.layoutJSON = layoutJSON;
        this.preview = preview;
        // Saving comes after every field is replaced, so the stored copy holds the new layout and
        // preview even when the old digest was kept.
        PersistenceHandler.saveTemplate(this);
    }

}
