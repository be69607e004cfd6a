/*
 * A book page that also carries cover text and a logo file name, serialized with the type name
 * "cover". Each setter fires a cover-design event while notifications are on.
 */
package com.cyverel.models.product;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Set;

@JsonTypeName("cover")
public class BookCover extends BookPage {

    public static final String BOOK_COVER_DESIGN_UPDATED = "coverDesignUpdated";

    private String coverText = null;
    private String logoFileName = null;

    public BookCover() {
        super();
    }

    public BookCover(String id, Set<String> imageDataIds) {
        super(id, imageDataIds);
    }    

    public String getCoverText() {
        return coverText;
    }

    public void setCoverText(String coverText) {
        String oldCoverText = this.coverText;
        this.coverText = coverText;
        // This event name differs from BookPage.BOOK_PAGE_DESIGN_UPDATED, so Book's forwarding
        // listener passes it on to the book's own listeners.
        if (notifyListeners) {
            pcs.firePropertyChange(BookCover.BOOK_COVER_DESIGN_UPDATED, oldCoverText, coverText);
        }
    }

    public String getLogoFileName() {
        return logoFileName;
    }

    public void setLogoFileName(String logoFileName) {
        String oldLogoFileName = this.logoFileName;
        this.logoFileName = logoFileName;
        if (notifyListeners) {
            pcs.firePropertyChange(BookCover.BOOK_COVER_DESIGN_UPDATED, oldLogoFileName, logoFileName);
        }
    }
}
