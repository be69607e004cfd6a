/*
 * Wraps one ImageData for display, lazily producing a small proxy thumbnail, a JavaFX view of it
 * and a display name without the extension. getImage fills a missing thumbnail through
 * ImageUtils.getProxy, bracketing the assignment with setNotifyListeners(false) and then (true).
 * getImageView builds its view once and then reloads it whenever the "thumbnail" property changes.
 * Equality and hashing go by the ImageData id, so two previews of the same data count as one in
 * sets and map keys.
 */
package com.cyverel.components.image;

import com.cyverel.models.ImageData;
import com.cyverel.utils.ImageUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.image.ImageView;

public class ImagePreview {
    private File proxyDirectory;
    private ImageData imageData;
    private ImageView imageView;
    private String name;

    public ImagePreview(ImageData imageData, File proxyDirectory) {
        this.imageData = imageData;
        this.proxyDirectory = proxyDirectory;
    }

    public BufferedImage getImage() {
        // Get the thumbnail for this image
        if (imageData.getThumbnail() == null) {
            imageData.setNotifyListeners(false);
            imageData.setThumbnail(ImageUtils.getProxy(imageData, ImageData.PROXY_SMALL_SIZE, proxyDirectory));
            imageData.setNotifyListeners(true);
        }

        return imageData.getThumbnail();
    }

    public javafx.scene.image.ImageView getImageView() {
        // The view is built on the first call and cached, so every later call returns the same
        // instance with one listener attached.
        if (imageView == null) {
            imageView = new javafx.scene.image.ImageView();
            imageView.setImage(ImageUtils.getFXImage(getImage()));
            imageView.setSmooth(true);

            // Add a listener to the thumbnail so we can reload as it gets generated
            imageData.addPropertyChangeListenerOnce("thumbnail", evt -> Platform.runLater(() -> {
                // Platform.runLater moves the update onto the JavaFX application thread, where the
                // view may be changed.
                BufferedImage thumb = ((ImageData) evt.getSource()).getThumbnail();
                // If the thumbnail was cleared, getImage generates a new proxy rather than leaving
                // the view empty.
                if (thumb == null) {
                    thumb = getImage();
                }

                imageView.setImage(ImageUtils.getFXImage(thumb));
            }));
        }

        return imageView;
    }

    public String getName() {
        if (name == null) {
            // Strip the file extension, if there is one
            int dotIndex = imageData.getName().lastIndexOf('.');
            name = dotIndex >= 0 ? imageData.getName().substring(0, dotIndex) : imageData.getName();
        }

        return name;
    }

    public ImageData getImageData() {
        return imageData;
    }

    /**
     * Builds one preview per entry, in list order, passing the directory on as the proxy
     * directory; an empty list yields an empty list.
     */
    public static List<ImagePreview> factory(List<ImageData> imageDataList, File projectDirectory) {
        List<ImagePreview> imagePreviews = new ArrayList<>();

        for (ImageData imageData : imageDataList) {
            imagePreviews.add(new ImagePreview(imageData, projectDirectory));
        }

        return imagePreviews;
    }

    @Override
    public String toString() {
        return imageData.getName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ImagePreview)) return false;

        ImagePreview other = (ImagePreview) o;
        // Returns false whenever either side has null data, even between two such previews, unless
        // they are the same instance.
        return getImageData() != null && other.getImageData() != null && getImageData().getId().equals(other.getImageData().getId());
    }

    @Override
    public int hashCode() {
        return getImageData() != null ? getImageData().getId().hashCode() : 0;
    }
}
