/*
 * Holds one frame's image path, an optional crop stored as four doubles, and an inherits-crop flag
 * that starts as true. A crop counts as unset while all four values equal the -1.0 sentinel:
 * toRectangle2D returns null for it and otherwise builds a JavaFX Rectangle2D. Crop and inherit
 * changes are announced through the inherited pcs under VIDEO_FRAME_CROP and VIDEO_FRAME_INHERIT,
 * and each event carries the value read before any field was overwritten.
 */
package com.cyverel.models.product;

import com.cyverel.models.BaseModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import javafx.geometry.Rectangle2D;

public class FlipPadFrame extends BaseModel {

    public static final String VIDEO_FRAME_PATH = "video-frame-path";
    public static final String VIDEO_FRAME_CROP = "video-frame-crop";
    public static final String VIDEO_FRAME_INHERIT = "video-frame-inherit";

    @JsonProperty private  String framePath;
    /**
     * When all four crop fields are -1.0, hasDefaultCrop treats the crop as unset. The
     * initializers also run when Jackson builds the object through the no-arg constructor, so JSON
     * without crop values leaves the crop at the default.
     */
    @JsonProperty private double cropX = -1.0;
    @JsonProperty private double cropY = -1.0;
    @JsonProperty private double cropWidth = -1.0;
    @JsonProperty private double cropHeight = -1.0;
    @JsonProperty private boolean inheritsCrop = true;
    @JsonProperty private String id;


    /**
     * Jackson uses this constructor; framePath and id stay null until the annotated fields are
     * read from JSON.
     */
    @JsonCreator
    public FlipPadFrame() {
        super();
    }

    public FlipPadFrame(String framePath) {
        this();
        this.framePath = framePath;
        // Only this constructor assigns an id; a frame made with the no-arg constructor gets an id
        // only from deserialized data.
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
        // The old value must be captured before the fields change, or the event would report the
        // new crop as both old and new; it is null when the crop was the default. rect must not be
        // null, because a null fails at getMinX with a NullPointerException.
        Rectangle2D oldValue = toRectangle2D();
        this.cropX      = rect.getMinX();
        this.cropY      = rect.getMinY();
        this.cropWidth  = rect.getWidth();
        this.cropHeight = rect.getHeight();
        pcs.firePropertyChange(VIDEO_FRAME_CROP, oldValue, rect);
    }

    /** True when no custom crop has been set. */
    @JsonIgnore
    public boolean hasDefaultCrop() {
        // The comparison is exact, and all four values must equal -1.0, so a crop such as (0.1,
        // -1, -1, -1) counts as custom.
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
        // The new value is reported as null, which matches what toRectangle2D now returns.
        pcs.firePropertyChange(VIDEO_FRAME_CROP, oldValue, null);
    }

    // =====================================================================
    // Path
    // =====================================================================

    public String getFramePath() {
        return framePath;
    }

    public void setFramePath(String videoPath) {
        this.framePath = videoPath;
    }

    // =====================================================================
    // Inherits flag
    // =====================================================================

    public boolean getInheritsCrop() {
        return inheritsCrop;
    }

    public void setInheritsCrop(boolean inheritCrop) {
        boolean old = this.inheritsCrop;
        this.inheritsCrop = inheritCrop;
        pcs.firePropertyChange(VIDEO_FRAME_INHERIT, old, inheritCrop);
    }

    // =====================================================================
    // Raw double accessors — package-private, kept out of the public API.
    // =====================================================================

    double getCropX()      { return cropX;      }
    /**
     * Each raw setter writes one coordinate and fires no event, unlike setFromRectangle2D and
     * resetCrop.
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
        // Prints the raw fields, so a default crop shows -1.000 for all four values.
        return "VideoFrame located at " + framePath + " "
                + String.format("FrameCrop{x=%.3f, y=%.3f, w=%.3f, h=%.3f}",
                cropX, cropY, cropWidth, cropHeight);
    }
}
