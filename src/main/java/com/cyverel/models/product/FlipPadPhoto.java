/*
 * Holds one photo's path, an id, and an optional crop that follows the same -1.0 sentinel rule as
 * FlipPadFrame: when all four values are -1.0 the crop is unset and toRectangle2D returns null.
 * Path and crop changes are announced through the inherited pcs under PHOTO_PATH and PHOTO_CROP.
 * Each change captures the prior value before assigning the new one, so listeners receive a
 * correct old/new pair.
 */
package com.cyverel.models.product;

import com.cyverel.models.BaseModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import javafx.geometry.Rectangle2D;

public class FlipPadPhoto extends BaseModel {

    public static final String PHOTO_PATH = "flip-pad-photo-path";
    public static final String PHOTO_CROP = "flip-pad-photo-crop";

    @JsonProperty private String photoPath;
    /**
     * The -1.0 value in all four fields marks "no custom crop", and that is the state of a photo
     * whose crop was never set.
     */
    @JsonProperty private double cropX = -1.0;
    @JsonProperty private double cropY = -1.0;
    @JsonProperty private double cropWidth = -1.0;
    @JsonProperty private double cropHeight = -1.0;
    @JsonProperty private String id;


    /**
     * Jackson uses this constructor; photoPath and id stay null until the annotated fields are
     * filled from JSON.
     */
    @JsonCreator
    public FlipPadPhoto() {
        super();
    }

    public FlipPadPhoto(String photoPath) {
        this();
        this.photoPath = photoPath;
        // Only this constructor generates an id; setId and deserialization are the other ways one
        // is assigned.
        this.id = generateID();
    }

    // =====================================================================
    // Rectangle2D bridge — crop values to and from JavaFX types.
    // Uses explicit width/height.
    // =====================================================================

    /** Returns the crop as a JavaFX rect, or null if no custom crop is set. */
    @JsonIgnore
    public Rectangle2D toRectangle2D() {
        return hasDefaultCrop() ? null : new Rectangle2D(cropX, cropY, cropWidth, cropHeight);
    }

    /** Sets the crop from a JavaFX rect. */
    @JsonIgnore
    public void setFromRectangle2D(Rectangle2D rect) {
        // The old crop is read before any field is overwritten; it is null when the photo had the
        // default crop. A null rect throws a NullPointerException at getMinX.
        Rectangle2D oldValue = toRectangle2D();
        this.cropX      = rect.getMinX();
        this.cropY      = rect.getMinY();
        this.cropWidth  = rect.getWidth();
        this.cropHeight = rect.getHeight();
        pcs.firePropertyChange(PHOTO_CROP, oldValue, rect);
    }

    /** True when no custom crop has been set. */
    @JsonIgnore
    public boolean hasDefaultCrop() {
        // The comparison is exact against the sentinel, so one value other than -1.0, such as
        // (0.2, -1, -1, -1), makes the crop custom.
        return cropX == -1.0 && cropY == -1.0
                && cropWidth == -1.0 && cropHeight == -1.0;
    }

    /** Clears the crop back to the default (-1.0 sentinels). */
    @JsonIgnore
    public void resetCrop() {
        Rectangle2D oldValue = toRectangle2D();
        this.cropX      = -1.0;
        this.cropY      = -1.0;
        this.cropWidth  = -1.0;
        this.cropHeight = -1.0;
        pcs.firePropertyChange(PHOTO_CROP, oldValue, null);
    }

    // =====================================================================
    // Path
    // =====================================================================

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        String old = this.photoPath;
        this.photoPath = photoPath;
        // The old path is captured first, so the event carries the previous value; that value is
        // null for a photo built with the no-arg constructor.
        pcs.firePropertyChange(PHOTO_PATH, old, photoPath);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        // Plain assignment; no change event is fired, unlike setPhotoPath.
        this.id = id;
    }

    // =====================================================================
    // Raw double accessors — package-private, kept out of the public API.
    // =====================================================================

    double getCropX()      { return cropX;      }
    /**
     * These setters change one coordinate and fire no PHOTO_CROP event.
     */
    void   setCropX(double x)  { cropX = x;      }

    double getCropY()      { return cropY;      }
    void   setCropY(double y)  { cropY = y;      }

    double getCropWidth()  { return cropWidth;  }
    void   setCropWidth(double w)  { cropWidth  = w; }

    double getCropHeight() { return cropHeight; }
    void   setCropHeight(double h) { cropHeight = h; }

    // =====================================================================
    // Debug
    // =====================================================================

    @Override
    public String toString() {
        // Shows the raw crop fields, so an unset crop prints -1.000 for each value.
        return "FlipPadPhoto located at " + photoPath + " "
                + String.format("PhotoCrop{x=%.3f, y=%.3f, w=%.3f, h=%.3f}",
                cropX, cropY, cropWidth, cropHeight);
    }
}
