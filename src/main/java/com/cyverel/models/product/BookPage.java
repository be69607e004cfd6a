/*
 * Holds one page's id and its ordered set of assigned image ids, and fires an images-updated event
 * when that set changes. Jackson writes a "type" property naming the subtype, so BookCover
 * instances survive a round trip through the page list. pageDesignUpdated raises a separate design
 * event carrying a rendered image.
 */
package com.cyverel.models.product;

import com.cyverel.models.BaseModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.awt.image.BufferedImage;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * During deserialization the "type" value picks the class: "page" builds a BookPage and "cover"
 * builds a BookCover.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = BookPage.class, name = "page"),
        @JsonSubTypes.Type(value = BookCover.class, name = "cover")
})
public class BookPage extends BaseModel {

    public static final String BOOK_PAGE_DESIGN_UPDATED = "page-design-updated";
    public static final String BOOK_PAGE_IMAGES_UPDATED = " page-images-updated";

    private Set<String> imageDataIds;
    private String id;

    public BookPage() {
        id = generateID();

        // LinkedHashSet preserves the order in which images were assigned.
        imageDataIds = new LinkedHashSet<>();

        notifyListeners = true;
    }

    // A null set from JSON becomes an empty ordered set, so the other methods can rely on
    // imageDataIds being non-null; a non-null set is stored without copying.
    @JsonCreator
    public BookPage(@JsonProperty("id") String id,
            @JsonProperty("imageDataIds") Set<String> imageDataIds) {
        this.imageDataIds = (imageDataIds != null) ? imageDataIds : new LinkedHashSet<>();
        this.id = id;

        notifyListeners = true;
    }

    // Returns a copy, so callers cannot change the page's images without going through the methods
    // that fire events.
    public Set<String> getImageDataIds() {
        return new LinkedHashSet<>(imageDataIds);
    }

    @JsonIgnore
    public boolean hasImageDataId(String imageDataId) {
        return imageDataIds.contains(imageDataId);
    }

    public String getId() {
        return id;
    }

    @JsonIgnore
    public void addImageDataId(String imageDataId) {
        // The old contents are snapshotted before the change so the event can report them. Adding
        // an id that is already present changes nothing and fires no event.
        Set<String> oldImageDataIds = new LinkedHashSet<>(imageDataIds);
        if (imageDataIds.add(imageDataId) && notifyListeners) {
            pcs.firePropertyChange(BOOK_PAGE_IMAGES_UPDATED, oldImageDataIds, imageDataIds);
        }
    }

    @JsonIgnore
    public void removeImageDataId(String imageDataId) {
        Set<String> oldImageDataIds = new LinkedHashSet<>(imageDataIds);
        // As with adds, removing an id that is absent fires no event.
        if (imageDataIds.remove(imageDataId) && notifyListeners) {
            pcs.firePropertyChange(BOOK_PAGE_IMAGES_UPDATED, oldImageDataIds, imageDataIds);
        }
    }

    public void setImageDataIds(Set<String> imageDataIds) {
        Set<String> oldImageDataIds = new LinkedHashSet<>(this.imageDataIds);
        this.imageDataIds = imageDataIds;
        if (notifyListeners) {
            pcs.firePropertyChange(BOOK_PAGE_IMAGES_UPDATED, oldImageDataIds, imageDataIds);
        }
    }

    @JsonIgnore
    public void pageDesignUpdated(BufferedImage bi) {
        if (notifyListeners) {
            pcs.firePropertyChange(BookPage.BOOK_PAGE_DESIGN_UPDATED, null, bi);
        }
    }

    @JsonIgnore
    public void clearPage() {
        // Clears the existing set in place, so any holder of the same set instance sees it
        // emptied.
        Set<String> oldImageDataIds = new LinkedHashSet<>(imageDataIds);
        imageDataIds.clear();
        if (notifyListeners) {
            pcs.firePropertyChange(BOOK_PAGE_IMAGES_UPDATED, oldImageDataIds, imageDataIds);
        }
    }
}
