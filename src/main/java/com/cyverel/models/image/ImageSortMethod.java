/*
 * Lists the orders images can be sorted in, each with a display label that toString returns.
 * fromString maps a label back to its constant, ignoring case, and returns null when no label
 * matches.
 */
package com.cyverel.models.image;

public enum ImageSortMethod {    
    DateTime("Date / Time Shot"), 
    FileNameAsc("File Name (A → Z)"), 
    FileNameDes("File Name (Z → A)");

    private final String displayName;

    ImageSortMethod(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return displayName;
    }

    public static ImageSortMethod fromString(String text) {
        for (ImageSortMethod m : ImageSortMethod.values()) {
            if (m.displayName.equalsIgnoreCase(text)) {
                return m;
            }
        }
        return null;
    }
}
