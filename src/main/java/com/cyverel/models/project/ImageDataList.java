/*
 * Holds an ordered list of ImageData items and turns changes to the list, and to any item in it,
 * into events for the list's own listeners. Every add, remove or wholesale replacement attaches or
 * detaches one shared listener on the affected items, so an edit made on a single image surfaces
 * as IMAGE_DATA_LIST_MODIFIED. Add and remove methods fire a specific event first and then the
 * generic modified event, and only while notifyListeners is set. JSON loading goes through
 * setImageDataList, which is where loaded items get their listener.
 */
package com.cyverel.models.project;

import com.cyverel.models.BaseModel;
import com.cyverel.models.ImageData;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class ImageDataList extends BaseModel {
    public static final String IMAGE_DATA_LIST_MODIFIED = "image-data-list-modified";
    public static final String IMAGE_DATA_LIST_IMAGE_ADDED = "image-data-list-image-added";
    public static final String IMAGE_DATA_LIST_IMAGES_ADDED = "image-data-list-images-added";
    public static final String IMAGE_DATA_LIST_IMAGE_REMOVED = "image-data-list-image-removed";
    public static final String IMAGE_DATA_LIST_IMAGES_REMOVED = "image-data-list-images-removed";

    /**
     * Serialized as "imageDataList" and never handed out directly, so listener attachment stays in
     * step with its contents.
     */
    @JsonProperty
    private List<ImageData> imageDataList = new ArrayList<>();

    // Shared listener for all ImageData changes
    @JsonIgnore
    private final PropertyChangeListener imageListener = this::onImageDataChanged;

    /**
     * At construction the list is still empty, so attaching here does nothing; items supplied
     * afterwards through setImageDataList are attached there.
     */
    @JsonCreator
    public ImageDataList() {
        attachListenersToAll();
    }

    /**
     * Null items are skipped, so a null entry never receives the listener.
     */
    private void attachListener(ImageData img) {
        if (img != null) {
            img.addPropertyChangeListenerOnce(imageListener);
        }
    }

    private void detachListener(ImageData img) {
        if (img != null) {
            // Removal must pass the same imageListener object that was attached; a fresh
            // this::onImageDataChanged reference is a different object and would not match.
            img.removePropertyChangeListener(imageListener);
        }
    }

    private void attachListenersToAll() {
        for (ImageData img : imageDataList) {
            attachListener(img);
        }
    }
    private void detachListenersFromAll() {
        for (ImageData img : imageDataList) {
            detachListener(img);
        }
    }

    /**
     * Runs for any property change on any attached item; the event itself is not inspected, and
     * the whole list is sent as the new value.
     */
    private void onImageDataChanged(PropertyChangeEvent evt) {
        if (notifyListeners) {
            // Notify ImageDataList listeners
            pcs.firePropertyChange(IMAGE_DATA_LIST_MODIFIED, null, imageDataList);
        }
    }

    public void addImage(ImageData imageData) {
        imageDataList.add(imageData);
        attachListener(imageData);
        if (notifyListeners) {
            // The specific event carries only the added item, then the modified event carries the
            // whole list.
            pcs.firePropertyChange(IMAGE_DATA_LIST_IMAGE_ADDED, null, imageData);
            pcs.firePropertyChange(IMAGE_DATA_LIST_MODIFIED, null, imageDataList);
        }
    }

    @JsonIgnore
    public void addAll(List<ImageData> addImages) {
        imageDataList.addAll(addImages);
        for (ImageData img : addImages) {
            attachListener(img);
        }
        if (notifyListeners) {
            pcs.firePropertyChange(IMAGE_DATA_LIST_IMAGES_ADDED, null, addImages);
            pcs.firePropertyChange(IMAGE_DATA_LIST_MODIFIED, null, imageDataList);
        }
    }

    @JsonIgnore
    public void remove(ImageData imageData) {
        // Detached before removal so the image, which may still be held elsewhere, stops firing
        // list-modified events for this list.
        detachListener(imageData);
        imageDataList.remove(imageData);
        if (notifyListeners) {
            pcs.firePropertyChange(IMAGE_DATA_LIST_IMAGE_REMOVED, null, imageData);
            pcs.firePropertyChange(IMAGE_DATA_LIST_MODIFIED, null, imageDataList);
        }
    }

    @JsonIgnore
    public void removeAll(List<ImageData> removeImages) {
        for (ImageData img : removeImages) {
            detachListener(img);
        }
        // Drops every occurrence of each given item; items not in the list are ignored, though
        // detachListener was still called on them.
        imageDataList.removeAll(removeImages);
        if (notifyListeners) {
            pcs.firePropertyChange(IMAGE_DATA_LIST_IMAGES_REMOVED, null, removeImages);
            pcs.firePropertyChange(IMAGE_DATA_LIST_MODIFIED, null, imageDataList);
        }
    }

    @JsonIgnore
    public List<ImageData> getImageDatas() {
        // A copy, so callers can reorder or trim it without bypassing the listener bookkeeping;
        // the ImageData objects are shared, so editing one still fires list events.
        return new ArrayList<>(imageDataList);
    }

    @JsonProperty("imageDataList")
    void setImageDataList(List<ImageData> imageDataList) {
        // Detaching from the old items first stops them triggering events after they are replaced.
        detachListenersFromAll();
        // A null argument becomes an empty list, so later loops never meet a null list.
        this.imageDataList = imageDataList != null ? imageDataList : new ArrayList<>();
        attachListenersToAll();
        if (notifyListeners) {
            pcs.firePropertyChange(IMAGE_DATA_LIST_MODIFIED, null, imageDataList);
        }
    }

    @JsonIgnore
    public ImageData getImageData(String id) {
        // Linear search that returns the first item whose id equals the argument, or null when
        // none does.
        for (ImageData imageData : imageDataList) {
            if (imageData.getId().equals(id)) {
                return imageData;
            }
        }
        return null;
    }
}
