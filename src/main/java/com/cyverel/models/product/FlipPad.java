package com.cyverel.models.product;

import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.project.Project;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Product that is either a video flip pad (frames cut from a video between startTime and endTime)
 * or a photo flip pad (frames interleaved from up to MAX_PHOTOS photos). It listens to its own
 * frames and photos so that their crop or path edits reach this product's listeners as one
 * FLIP_PAD_FRAMES_UPDATED event.
 */
public class FlipPad extends Product implements PropertyChangeListener {

    /**
     * Required number of frames for a flip pad
     */
    public static final int FRAMES_NEEDED = 50;

    /**
     * Maximum number of photos on one flip pad ("photo A" .. "photo D").
     */
    public static final int MAX_PHOTOS = 4;

    /**
     * Required aspect ratio for a flip pad
     */
    public static final double FLIP_PAD_ASPECT_RATIO = 16.0 / 9.0;

    /**
     * Print resolution in DPI for photos and designs
     */
    public static final int FLIP_PAD_PRINT_RESOLUTION = 300;

    /**
     * Bleed size in inches for photos.
     */
    public static final double FLIP_PAD_BLEED_IN_INCHES = 0.125;

    /**
     * The width of the front of a flip pad, with bleed, in inches
     */
    public static final double FLIP_PAD_WIDTH_WITH_BLEED_IN_INCHES = 4.25;

    /**
     * The height of the front of a flip pad, with bottom bleed, in inches
     */
    public static final double FLIP_PAD_HEIGHT_WITH_BOTTOM_BLEED_IN_INCHES = 6.875;

    /**
     * The width of a piece of the cover binding in inches
     */
    public static final double FLIP_PAD_COVER_BINDING_WIDTH_IN_INCHES = 0.705;

    /**
     * The height of the back of the cover (top of the back section up to the binding), with top bleed, in inches
     */
    public static final double FLIP_PAD_COVER_BACK_HEIGHT_WITH_BLEED_IN_INCHES = 0.92;

    /**
     * Height of the top foldover/lip wrap above the front cover's top bleed edge, in inches.
     */
    public static final double FLIP_PAD_COVER_TOP_WRAP_IN_INCHES = 0.0625;

    /**
     * Full cover width/height in inches.
     */
    public static final double FLIP_PAD_COVER_WIDTH_IN_INCHES = 4.25;
    /**
     * Checked against the cover editor's values by FlipPadCoverConstantsSyncTests, as are the
     * other cover dimensions here; change both sides together.
     */
    public static final double FLIP_PAD_COVER_HEIGHT_IN_INCHES = 8.5;

    /**
     * Width-to-height aspect ratio of the full-frame front-cover image. Used to seed/refit the
     * stored cover-image crop.
     */
    public static final double FLIP_PAD_FULL_FRAME_COVER_ASPECT = 0.5561007523716062;

    /**
     * Current layout/metadata version written by this build. 0 (the implicit value of products
     * saved before versioning existed) marks them for migration.
     */
    public static final int CURRENT_DATA_VERSION = 1;

    /**
     * Factor used to determine the size of the border around the cover painting.
     * This is done so that the border grows proportionally to the page size.
     */
    public static final double FLIP_PAD_COVER_BORDER_SIZE = FLIP_PAD_BLEED_IN_INCHES * 1.5;

    /**
     * Default animation frame rate for a flip pad
     */
    public static final double DEFAULT_FRAME_RATE = 8.0;

    /**
     * Event name shared by the video path and both cover design path setters, so a listener cannot
     * tell from the name alone which of the three changed.
     */
    public static final String FLIP_PAD_PATH = "flip-pad-path";

    public static final String FLIP_PAD_FRAME_RATE = "flip-pad-frame-rate";

    public static final String FLIP_PAD_ROTATION = "flip-pad-rotation";

    public static final String FLIP_PAD_END_TIME = "flip-pad-end-time";

    public static final String VIDEO_FRAME_RATE = "video-frame-rate";

    public static final String FLIP_PAD_START_TIME = "flip-pad-start-time";

    public static final String FLIP_PAD_FRAMES_UPDATED = "flip-pad-frames-updated";

    public static final String FLIP_PAD_FRONT_DESIGN_FILE_NAME = "front-design.json";

    public static final String FLIP_PAD_BACK_DESIGN_FILE_NAME = "back-design.json";

    public static final String FLIP_PAD_COVER_IMAGE_FILE_NAME = "flip-pad-cover-image.png";

    public static final String FLIP_PAD_COVER_LOGO_FILE_NAME = "flip-pad-cover-logo.png";

    public static final String FLIP_PAD_IS_PHOTO_PAD = "is-photo-pad";

    /**
     * Non-final, so these defaults can be reassigned at runtime; the constructor uses its own
     * literal name and description, not these fields.
     */
    public static String DEFAULT_NAME = "Flip Pad";

    public static String DEFAULT_DESCRIPTION = "FLIP back to your favorite moments.";

    public static BigDecimal DEFAULT_PRICE = new BigDecimal(20);

    /**
     * Returns the fraction of the photo width taken up by the bleed on each side.
     */
    public static double getPhotoBleedFractionX() {
        // Example: 0.125 / 4.25 ≈ 0.0294 of the width on each side.
        return FLIP_PAD_BLEED_IN_INCHES / FLIP_PAD_WIDTH_WITH_BLEED_IN_INCHES;
    }

    /**
     * Returns the fraction of the photo height taken up by the bottom bleed.
     */
    public static double getPhotoBleedFractionBottom() {
        return FLIP_PAD_BLEED_IN_INCHES / 2.390625;
    }

    /**
     * Serialized fields: a renamed field no longer reads products saved under the old name.
     */
    @JsonProperty
    private String videoPath;

    @JsonProperty
    private double startTime;

    @JsonProperty
    private double endTime;

    /**
     * Defaults to 30 until the video's real rate is set.
     */
    @JsonProperty
    private double videoFrameRate = 30.0;

    /** Rotation metadata from the source video container/stream, in degrees (e.g. 90 for a portrait source). */
    @JsonProperty
    private int rotation = 0;

    @JsonProperty
    private String frontCoverDesignPath;

    @JsonProperty
    private String backCoverDesignPath;

    /**
     * Fractions (0..1) of the cover image, not pixels; refitFullFrameCoverCropForTopWrap relies on
     * this.
     */
    @JsonProperty
    private Rectangle2D coverCrop;

    /** Saved-data version stamp; see CURRENT_DATA_VERSION and migrateIfNeeded(). */
    @JsonProperty
    private int dataVersion = 0;

    /**
     * 0 until set from the video's metadata.
     */
    @JsonProperty
    private int videoFrameWidth;

    @JsonProperty
    private int videoFrameHeight;

    @JsonProperty
    private double videoDuration;

    @JsonProperty
    private boolean isVertical;

    /**
     * Manual display-rotation override in degrees. Null means "follow the automatic default"
     * (see {@link #getAutoRenderRotation()}).
     */
    @JsonProperty
    private Integer renderRotationOverride;

    /**
     * Plain setter with no change event, unlike most other properties.
     */
    @JsonProperty
    private boolean manualDuration = false;

    /**
     * When true this flip pad is a photo flip pad rather than a video flip pad.
     */
    @JsonProperty
    private boolean isPhotoPad = false;

    /**
     * Legacy single-photo path, used when no photo slot has a photo.
     */
    private String photoPath;

    /**
     * The up-to-four per-page photos ("photo A" .. "photo D") and each page's own chosen crop.
     * When no slot has a photo, {@link #getPhotoPath()} falls back to the legacy {@link #photoPath}.
     */
    private List<FlipPadPhoto> photos = new ArrayList<>();

    /**
     * Also carries the legacy single-photo crop in its first entry; see
     * normalizePhotosAfterLoad().
     */
    private List<FlipPadFrame> videoFrames = new ArrayList<>();

    /**
     * Constructs a FlipPad with a default name, description, and price
     *
     * @param obj Ignored
     */
    FlipPad(Object obj) {

        super("Flip Pad", "A flip pad from you to your client.");

        price = new FlatPrice(DEFAULT_PRICE);

        // Set before any setter runs; while it is false every setter changes state silently.
        notifyListeners = true;

        // brand-new products have no legacy layout to migrate
        dataVersion = CURRENT_DATA_VERSION;
    }

    /**
     * Default constructor for deserialization
     */
    @JsonCreator
    FlipPad() { }

    /**
     * Sets the path of the video on the file system
     *
     * @param videoPath Path of the video on the file system
     */
    public void setVideoPath(String videoPath) {

        String oldPath = this.videoPath;

        this.videoPath = videoPath;

        if (notifyListeners) {
            // Fires even when the path is unchanged, because PropertyChangeSupport only drops
            // events whose old and new values are equal and non-null.
            pcs.firePropertyChange(FLIP_PAD_PATH, oldPath, this.videoPath);
        }
    }

    /**
     * Gets the path of the video on the file system
     *
     * @return Path of the video on the file system
     */
    public String getVideoPath() {
        return videoPath;
    }

    /**
     * Sets the flip pad frames
     *
     * @param frames List of flip pad frames
     */
    public void setFrames(List<FlipPadFrame> frames) {

        // Detach from the outgoing frames first, so edits to frames no longer held here stop
        // triggering FLIP_PAD_FRAMES_UPDATED.
        List<FlipPadFrame> old = this.videoFrames;

        if (old != null) {
            for (FlipPadFrame frame : old) {
                frame.removePropertyChangeListener(this);
            }
        }

        // The caller's list is kept as is; later changes to it change this product's frames
        // without an event.
        this.videoFrames = frames;

        if (videoFrames != null) {
            for (FlipPadFrame frame : this.videoFrames) {
                // "Once" keeps a frame that appears in both the old and new list from being
                // registered twice.
                frame.addPropertyChangeListenerOnce(this);
            }
        }

        if (notifyListeners) {
            pcs.firePropertyChange(FLIP_PAD_FRAMES_UPDATED, old, this.videoFrames);
        }
    }

    /**
     * Gets the list of flip pad frames
     *
     * @return List of flip pad frames
     */
    public List<FlipPadFrame> getFrames() {
        return this.videoFrames;
    }

    /**
     * Sets the path to the front cover design file for a flip pad
     *
     * @param frontCoverDesignPath Path of front design file for a flip pad
     */
    public void setFrontCoverDesignPath(String frontCoverDesignPath) {

        String oldPath = this.frontCoverDesignPath;

        this.frontCoverDesignPath = frontCoverDesignPath;

        if (notifyListeners) {
            // Same event name as the video path setter; see FLIP_PAD_PATH.
            pcs.firePropertyChange(FLIP_PAD_PATH, oldPath, this.frontCoverDesignPath);
        }
    }

    /**
     * Gets the path to the front cover design file for a flip pad
     *
     * @return Path of front design file for a flip pad
     */
    public String getFrontCoverDesignPath() {
        return this.frontCoverDesignPath;
    }

    /**
     * Sets the path to the back cover design file for a flip pad
     *
     * @param backCoverDesignPath Path of back design file for a flip pad
     */
    public void setBackCoverDesignPath(String backCoverDesignPath) {

        String oldPath = this.backCoverDesignPath;

        this.backCoverDesignPath = backCoverDesignPath;

        if (notifyListeners) {
            pcs.firePropertyChange(FLIP_PAD_PATH, oldPath, this.backCoverDesignPath);
        }
    }

    /**
     * Gets the path to the back cover design file for a flip pad
     *
     * @return Path of back design file for a flip pad
     */
    public String getBackCoverDesignPath() {
        return this.backCoverDesignPath;
    }

    /**
     * Gets the video's own rotation metadata (degrees). Distinct from getRenderRotation().
     */
    public int getRotation() {
        return rotation;
    }

    /**
     * The rotation to actually render/display with: the manual override if one is set, otherwise
     * the automatic default derived from the video's own metadata (see {@link #getAutoRenderRotation()}).
     */
    @JsonIgnore
    public int getRenderRotation() {
        if (renderRotationOverride != null) {
            // Double modulo turns negatives into 0..359: -90 % 360 is -90, +360 gives 270, and %
            // 360 leaves 270.
            return ((renderRotationOverride % 360) + 360) % 360;
        }
        return getAutoRenderRotation();
    }

    /**
     * The automatic default render rotation before any manual override is applied: 90 for a
     * vertical video without rotation metadata, otherwise the normalized rotation metadata.
     */
    @JsonIgnore
    public int getAutoRenderRotation() {
        // A vertical video with no rotation metadata is rendered as portrait by default.
        if (isVertical && rotation == 0) {
            return 90;
        }

        return ((rotation % 360) + 360) % 360;
    }

    /**
     * Raw manual render-rotation override in normalized degrees, or null if no override is set.
     */
    public Integer getRenderRotationOverride() {
        return renderRotationOverride;
    }

    /**
     * Sets (or, with null, clears back to the automatic default) the manual render-rotation override,
     * normalized to 0..359 degrees.
     */
    public void setRenderRotationOverride(Integer degrees) {

        // Normalizing before the comparison makes 450 and 90 count as the same override, so no
        // event fires.
        Integer normalized = degrees == null ? null : ((degrees % 360) + 360) % 360;

        // Null-safe equality: clearing an already cleared override, or setting the same value
        // again, is a no-op.
        if (normalized == null ? renderRotationOverride == null : normalized.equals(renderRotationOverride)) {
            return;
        }

        Integer old = renderRotationOverride;
        renderRotationOverride = normalized;

        if (notifyListeners) {
            // Shares FLIP_PAD_ROTATION with setRotation, so listeners get the same event name for
            // metadata and override changes.
            pcs.firePropertyChange(FLIP_PAD_ROTATION, old, renderRotationOverride);
        }
    }

    /**
     * Flips the currently rendered orientation between portrait (mod 180 == 90) and
     * landscape (mod 180 == 0) by setting a manual render-rotation override to whichever
     * of that pair isn't already rendered.
     */
    public void toggleOrientation() {

        int auto = getAutoRenderRotation();

        // Keeps the automatic angle when it already has the wanted orientation (for example 270
        // stays 270 for portrait), else falls back to 90.
        int portraitRotation = (auto % 180 == 90) ? auto : 90;
        // Likewise keeps 180 for landscape instead of switching to 0.
        int landscapeRotation = (auto % 180 == 0) ? auto : 0;

        // Based on what is currently rendered, override included, so repeated calls alternate
        // between portrait and landscape.
        boolean renderingPortrait = (getRenderRotation() % 180 == 90);

        // Always leaves an override set; it is never cleared here, even when the result equals the
        // automatic value.
        setRenderRotationOverride(renderingPortrait ? landscapeRotation : portraitRotation);
    }

    /**
     * Sets the rotation metadata of the video.
     */
    public void setRotation(int rotation) {

        // The raw value is stored without normalizing; the getters normalize when reading.
        if (this.rotation != rotation) {
            int old = this.rotation;
            this.rotation = rotation;

            if (notifyListeners) {
                pcs.firePropertyChange(FLIP_PAD_ROTATION, old, rotation);
            }
        }
    }

    /**
     * Gets the end time of the selected frames in the video
     *
     * @return The end time of the selected frames in the video in seconds
     */
    public double getEndTime() {
        return endTime;
    }

    /**
     * Sets the end time of the selected frames in the video
     *
     * @param endTime The end time of the selected frames in the video in seconds
     */
    public void setEndTime(double endTime) {

        // don't allow an end time at or before the start time
        if (endTime <= startTime) {
            return;
        }

        double old = this.endTime;
        this.endTime = endTime;

        if (notifyListeners) {
            pcs.firePropertyChange(FLIP_PAD_END_TIME, old, this.endTime);
        }
    }

    /**
     * Gets the actual frame rate of the selected frames.
     * @return The actual frame rate of the selected frames.
     */
    @JsonIgnore
    public double getFlipPadFrameRate() {

        // Example: a 5 s selection gives 50 / 5 = 10 frames per second.
        double timeSecs = endTime - startTime;

        // An empty or inverted range returns the default instead of dividing by zero or going
        // negative.
        if (timeSecs <= 0) {
            return DEFAULT_FRAME_RATE;
        }

        return FRAMES_NEEDED / timeSecs;
    }

    /**
     * Gets the requested frame rate of the video
     * @return The requested frame rate of the video
     */
    public double getVideoFrameRate() {
        return videoFrameRate;
    }

    /**
     * Sets the requested frame rate of the video
     * @param videoFrameRate The requested frame rate of the video
     */
    public void setVideoFrameRate(double videoFrameRate) {
        if (this.videoFrameRate != videoFrameRate) {
            double old = this.videoFrameRate;
            this.videoFrameRate = videoFrameRate;

            if (notifyListeners) {
                pcs.firePropertyChange(VIDEO_FRAME_RATE, old, this.videoFrameRate);
            }
        }
    }

    /**
     * Gets the start time of the selected frames in the video
     *
     * @return The start time of the selected frames in the video in seconds
     */
    public double getStartTime() {
        return startTime;
    }

    /**
     * Sets the start time of the selected frames in the video
     *
     * @param startTime The start time of the selected frames in the video in seconds
     */
    public void setStartTime(double startTime) {
        if (this.startTime != startTime) {
            double old = this.startTime;
            this.startTime = startTime;

            if (notifyListeners) {
                pcs.firePropertyChange(FLIP_PAD_START_TIME, old, this.startTime);
            }
        }
    }

    /**
     * Gets the width of a frame in the video
     *
     * @return The width of a frame in the video
     */
    public int getVideoFrameWidth() {
        return videoFrameWidth;
    }

    /**
     * Sets the width of a frame in the video
     *
     * @param videoFrameWidth The width of a frame in the video
     */
    public void setVideoFrameWidth(int videoFrameWidth) {
        if (this.videoFrameWidth != videoFrameWidth) {
            int old= this.videoFrameWidth;
            this.videoFrameWidth = videoFrameWidth;

            if (notifyListeners) {
                // Plain string event names are used here, not constants.
                pcs.firePropertyChange("width", old, videoFrameWidth);
            }
        }
    }

    /**
     * Gets the height of a frame in the video
     *
     * @return The height of a frame in the video
     */
    public int getVideoFrameHeight() {
        return videoFrameHeight;
    }

    /**
     * Sets the height of a frame in the video
     *
     * @param videoFrameHeight The height of a frame in the video
     */
    public void setVideoFrameHeight(int videoFrameHeight) {
        if (this.videoFrameHeight != videoFrameHeight) {
            int old = this.videoFrameHeight;
            this.videoFrameHeight = videoFrameHeight;

            if (notifyListeners) {
                pcs.firePropertyChange("height", old, videoFrameHeight);
            }
        }
    }

    /**
     * Gets the length of the video
     *
     * @return The length of the video in seconds
     */
    public double getVideoDuration() {
        return videoDuration;
    }

    /**
     * Sets the length of the video
     *
     * @param videoDuration The length of the video in seconds
     */
    public void setVideoDuration(double videoDuration) {
        if (this.videoDuration != videoDuration) {
            double old = this.videoDuration;
            this.videoDuration = videoDuration;

            if (notifyListeners) {
                pcs.firePropertyChange("duration", old, videoDuration);
            }
        }
    }

    /**
     * Returns true if the video metadata indicate a vertically-filmed video
     *
     * @return True if the video metadata indicate a vertically-filmed video
     */
    public boolean isVertical() {
        return isVertical;
    }

    /**
     * Sets whether the video metadata indicate a vertically-filmed video
     * @param isVertical True if the video metadata indicate a vertically-filmed video
     */
    public void setVertical(boolean isVertical) {
        if (this.isVertical != isVertical) {
            boolean old = this.isVertical;
            this.isVertical = isVertical;

            if (notifyListeners) {
                pcs.firePropertyChange("isVertical", old, isVertical);
            }
        }
    }

    /**
     * Gets the cropped portion of the cover image as fractions of each side
     * @return The cropped portion of the cover image as fractions of each side
     */
    public Rectangle2D getCoverCrop() {
        return this.coverCrop;
    }

    /**
     * Sets the cropped portion of the cover image as fractions of each side
     *
     * @param coverCrop The cropped portion of the cover image as fractions of each side
     */
    public void setCoverCrop(Rectangle2D coverCrop) {

        // A null current crop always takes the new value, and firing with a null old value makes
        // the event always go out.
        if (this.coverCrop != null && this.coverCrop.equals(coverCrop)) {
            return;
        }

        Rectangle2D old = this.coverCrop;

        this.coverCrop = coverCrop;

        if (notifyListeners) {
            // Same event name that frame crops use, which propertyChange re-broadcasts; the cover
            // crop's own event is not, because this object is not its own listener.
            pcs.firePropertyChange("video-frame-crop", old, coverCrop);
        }
    }

    /**
     * Gets the stored data-version stamp (0 = legacy, pre-{@link #CURRENT_DATA_VERSION}).
     */
    public int getDataVersion() {
        return dataVersion;
    }

    /**
     * Sets the stored data-version stamp. Migrations go through {@link #migrateIfNeeded(boolean)}.
     */
    public void setDataVersion(int dataVersion) {
        // No event and no migration; a value at or above CURRENT_DATA_VERSION makes
        // migrateIfNeeded skip the refit.
        this.dataVersion = dataVersion;
    }

    /**
     * Migrates stored layout/metadata written with an older data version up to
     * {@link #CURRENT_DATA_VERSION}. The version is stamped as current even when no data changed.
     *
     * v1 step: for a full-frame cover, the stored cover crop is re-fitted for the added top wrap
     * (see {@link #refitFullFrameCoverCropForTopWrap(Rectangle2D)}).
     *
     * @param fullFrameCover whether the cover uses the full-frame layout
     * @return true if the stored crop was re-fitted (caller should persist), false otherwise.
     */
    public boolean migrateIfNeeded(boolean fullFrameCover) {

        // Already current or newer data is never touched.
        if (dataVersion >= CURRENT_DATA_VERSION) {
            return false;
        }

        boolean changed = false;

        // v1: full-frame front cover with top wrap
        if (dataVersion < 1 && fullFrameCover && coverCrop != null) {
            Rectangle2D refit = refitFullFrameCoverCropForTopWrap(coverCrop);
            // Checking equality avoids a needless save when the refit changes nothing.
            if (refit != null && !refit.equals(coverCrop)) {
                // Goes through the setter, so listeners hear the change if notifyListeners is on.
                setCoverCrop(refit);
                changed = true;
            }
        }

        // Stamped even when nothing changed, so the refit runs at most once per product.
        dataVersion = CURRENT_DATA_VERSION;

        return changed;
    }

    /**
     * Re-fits a 0..1-coordinate cover-image crop framed for the old 7.58in-tall full-frame cover
     * to the cover with the top wrap added: the crop height grows by the ratio of the new to the
     * old cover height (capped at the full image, shrinking the width by the same proportion),
     * stays centered, and is clamped inside the image.
     * Returns the crop unchanged (same instance) if its width or height is not positive.
     */
    public static Rectangle2D refitFullFrameCoverCropForTopWrap(Rectangle2D oldCrop) {

        if (oldCrop == null) {
            return null;
        }

        // Equals the front height plus binding width (6.875 + 0.705), the full-frame height before
        // the top wrap.
        double oldHeightInches = 7.58;
        double newHeightInches = oldHeightInches + FLIP_PAD_COVER_TOP_WRAP_IN_INCHES;
        // Example: 7.6425 / 7.58 ≈ 1.00825, so a 0.5-high crop grows to about 0.5041.
        double k = newHeightInches / oldHeightInches;

        double oldX = oldCrop.getX();
        double oldY = oldCrop.getY();
        double oldWFrac = oldCrop.getWidth();
        double oldHFrac = oldCrop.getHeight();

        // A degenerate crop is returned as the same instance, which migrateIfNeeded then sees as
        // unchanged.
        if (oldWFrac <= 0 || oldHFrac <= 0) {
            return oldCrop;
        }

        double newHFrac = oldHFrac * k;
        double newWFrac = oldWFrac;

        // the crop can't be taller than the image; keep the aspect by shrinking the width alike
        if (newHFrac > 1.0) {
            newHFrac = 1.0;
            // Reduces to width / (oldH * k): for example oldH 0.995 gives about 1.0032, so the
            // width shrinks by that factor to keep the aspect.
            newWFrac = oldWFrac * (newHFrac / (oldHFrac * k));
        }

        // keep the crop centered on the same spot
        double newY = oldY - (newHFrac - oldHFrac) / 2.0;
        double newX = oldX + (oldWFrac - newWFrac) / 2.0;

        // Clamp after centring, so a crop near an edge is shifted inward instead of extending past
        // 0 or 1.
        newY = Math.max(0.0, Math.min(newY, 1.0 - newHFrac));
        newX = Math.max(0.0, Math.min(newX, 1.0 - newWFrac));

        return new Rectangle2D.Double(newX, newY, newWFrac, newHFrac);
    }

    public boolean isManualDuration() {
        return manualDuration;
    }

    public void setManualDuration(boolean manualDuration) {
        this.manualDuration = manualDuration;
    }

    @Override
    @JsonIgnore
    public ProductType getType() {
        return ProductType.FLIP_PAD;
    }

    @Override
    @JsonIgnore
    public String getEcommerceId() {
        // Fixed value reported as this product's e-commerce id.
        return String.valueOf(2222);
    }

    @Override
    @JsonIgnore
    public String getProductVersion() {
        return "1.1";
    }

    /**
     * Returns whether this is a photo flip pad rather than a video flip pad.
     */
    public boolean isPhotoPad() {
        return isPhotoPad;
    }

    /**
     * Whether the pad's pages come from photos: a photo pad, or a pad that holds a photo although
     * its photo-pad flag was never set.
     */
    public boolean usesPhotos() {
        return isPhotoPad || getPhotoPath() != null;
    }

    /**
     * Sets whether this is a photo flip pad.
     */
    public void setPhotoPad(boolean photoPad) {
        // Fires even when the value is unchanged, unlike the other boolean setter.
        boolean old = this.isPhotoPad;
        this.isPhotoPad = photoPad;

        if (notifyListeners) {
            pcs.firePropertyChange(FLIP_PAD_IS_PHOTO_PAD, old, photoPad);
        }
    }

    /**
     * Gets the full resolution photo path of a photo flip pad.
     * Returns the path of the first filled slot in the photos list, falling back to the legacy
     * single-photo path field when no slot has a photo.
     */
    public String getPhotoPath() {

        // An empty-string path counts as unfilled, matching getPhotoCount and
        // buildInterleavedFrames.
        if (photos != null) {
            for (FlipPadPhoto photo : photos) {
                if (photo != null && photo.getPhotoPath() != null && !photo.getPhotoPath().isEmpty()) {
                    return photo.getPhotoPath();
                }
            }
        }

        return photoPath;
    }

    /**
     * Sets the legacy single-photo path of a photo flip pad.
     */
    public void setPhotoPath(String photoPath) {

        // Changing the legacy path has no effect on getPhotoPath while any slot holds a photo.
        String old = this.photoPath;
        this.photoPath = photoPath;

        if (notifyListeners) {
            pcs.firePropertyChange("photoPath", old, photoPath);
        }
    }

    /**
     * Gets the up-to-four per-page photos and their per-page crops. Empty for video flip pads,
     * and for photo pads loaded from pre-multi-photo data until {@link #normalizePhotosAfterLoad()}
     * has run.
     */
    public List<FlipPadPhoto> getPhotos() {
        return photos;
    }

    /**
     * Sets the per-page photo list. Each non-null photo's change events get re-broadcast as the
     * aggregate FLIP_PAD_FRAMES_UPDATED event (see {@link #propertyChange(PropertyChangeEvent)}).
     */
    public void setPhotos(List<FlipPadPhoto> photos) {

        List<FlipPadPhoto> old = this.photos;

        // Null entries are allowed, since empty slots may be null.
        if (old != null) {
            for (FlipPadPhoto photo : old) {
                if (photo != null) {
                    photo.removePropertyChangeListener(this);
                }
            }
        }

        this.photos = photos;

        if (this.photos != null) {
            for (FlipPadPhoto photo : this.photos) {
                if (photo != null) {
                    photo.addPropertyChangeListenerOnce(this);
                }
            }
        }

        if (notifyListeners) {
            // Sends the video frames list, not the photos, as the new value, with a null old value
            // so it always fires.
            pcs.firePropertyChange(FLIP_PAD_FRAMES_UPDATED, null, videoFrames);
        }
    }

    /**
     * Number of photo slots that currently have a photo assigned.
     */
    @JsonIgnore
    public int getPhotoCount() {

        if (photos == null) {
            return 0;
        }

        int count = 0;

        for (FlipPadPhoto photo : photos) {
            if (photo != null && photo.getPhotoPath() != null && !photo.getPhotoPath().isEmpty()) {
                count++;
            }
        }

        return count;
    }

    /**
     * Normalizes a just-loaded photo pad into the multi-photo representation: products with a
     * single photoPath and (possibly) one crop in the videoFrames list get that photo as photo A.
     * A no-op when photos are already populated.
     */
    @JsonIgnore
    public void normalizePhotosAfterLoad() {

        // Runs once: after the first run the photos list is not empty.
        if (photos != null && !photos.isEmpty()) {
            return;
        }

        if (photoPath == null || photoPath.isEmpty()) {
            return;
        }

        FlipPadPhoto photo = new FlipPadPhoto(photoPath);

        // the legacy photo crop lives in the first video frame
        if (videoFrames != null && !videoFrames.isEmpty()) {
            // The legacy crop is read from the first video frame only; any later frames are
            // ignored.
            javafx.geometry.Rectangle2D legacyCrop = videoFrames.get(0).toRectangle2D();
            if (legacyCrop != null) {
                photo.setFromRectangle2D(legacyCrop);
            }
        }

        List<FlipPadPhoto> list = new ArrayList<>();
        list.add(photo);

        // Goes through setPhotos so the new photo is listened to, and fires an event if
        // notifyListeners is on.
        setPhotos(list);
    }

    /**
     * Places photo file paths into a photo list starting at startIndex, replacing existing slots
     * from there and then appending new ones; further paths are ignored once the list holds
     * MAX_PHOTOS. Each newly placed slot gets a fresh FlipPadPhoto (default crop). Null paths are skipped.
     *
     * @param current    The current photo list (may be null)
     * @param paths      The photo file paths to place
     * @param startIndex The slot to start placing into
     * @return A new photo list (current content preserved, new paths applied)
     */
    public static List<FlipPadPhoto> placePhotos(List<FlipPadPhoto> current, List<String> paths, int startIndex) {

        // Always a new list, so the caller's list is never changed; the FlipPadPhoto objects in
        // unreplaced slots are the same instances.
        List<FlipPadPhoto> result = new ArrayList<>();

        if (current != null) {
            result.addAll(current);
        }

        if (paths == null) {
            return result;
        }

        // A negative start is treated as slot 0.
        int index = Math.max(0, startIndex);

        for (String path : paths) {

            if (path == null) {
                continue;
            }

            // Replacing an existing slot discards that slot's old crop.
            if (index < result.size()) {
                result.set(index, new FlipPadPhoto(path));
                index++;
            } else if (result.size() < MAX_PHOTOS) {
                result.add(new FlipPadPhoto(path));
                index = result.size();
            } else {
                // Further paths are dropped once the list holds MAX_PHOTOS.
                break;
            }
        }

        return result;
    }

    /**
     * Which photo slot a given frame number pulls from (round-robin: frame i <- photo i % count),
     * or -1 if there are no photos.
     */
    public static int photoIndexForFrame(int frameNumber, int photoCount) {

        if (photoCount <= 0) {
            return -1;
        }

        // Example: with 3 photos, frames 0..5 use slots 0,1,2,0,1,2. A negative frame number gives
        // a negative index.
        return frameNumber % photoCount;
    }

    /**
     * Builds the full 50-frame sequence for a photo pad by interleaving the filled photo slots
     * round-robin (frame i uses photo i % count, see {@link #photoIndexForFrame}), each frame
     * carrying that photo's own crop. Empty slots are skipped.
     * With 4 photos every 4th frame repeats a photo; with 1 photo all 50 frames are photo A.
     *
     * @param photos The photo list (slots may be empty)
     * @return The 50-frame sequence, or an empty list if no slot has a photo
     */
    public static List<FlipPadFrame> buildInterleavedFrames(List<FlipPadPhoto> photos) {

        List<FlipPadPhoto> filled = new ArrayList<>();

        if (photos != null) {
            for (FlipPadPhoto photo : photos) {
                // Indexes come from the filled list, so a gap in slots is skipped and does not
                // leave a blank frame.
                if (photo != null && photo.getPhotoPath() != null && !photo.getPhotoPath().isEmpty()) {
                    filled.add(photo);
                }
            }
        }

        List<FlipPadFrame> frames = new ArrayList<>();

        int photoCount = filled.size();

        if (photoCount == 0) {
            return frames;
        }

        // Always exactly FRAMES_NEEDED frames; with 3 photos, slot 0 gets 17 frames and slots 1
        // and 2 get 16 each.
        for (int i = 0; i < FRAMES_NEEDED; i++) {

            FlipPadPhoto photo = filled.get(photoIndexForFrame(i, photoCount));

            FlipPadFrame frame = new FlipPadFrame(photo.getPhotoPath());

            javafx.geometry.Rectangle2D crop = photo.toRectangle2D();
            if (crop != null) {
                // Each frame gets its own copy of the crop values, so later crop edits on a photo
                // do not update frames built earlier.
                frame.setFromRectangle2D(crop);
            }

            frames.add(frame);
        }

        return frames;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {

        // re-broadcast frame/photo crop and photo path changes as the aggregate frames-updated change
        if (notifyListeners && ("video-frame-crop".equals(evt.getPropertyName())
                || "flip-pad-photo-crop".equals(evt.getPropertyName())
                || "flip-pad-photo-path".equals(evt.getPropertyName()))) {

            pcs.firePropertyChange(FLIP_PAD_FRAMES_UPDATED, null, videoFrames);
        }
    }

    /**
     * Creates a new flip pad
     *
     * @param project The project of the flip pad
     * @return The created flip pad
     */
    public static FlipPad factory(Project project) {

        // Uses the constructor that sets price, notifyListeners and the current data version; the
        // argument is ignored.
        FlipPad fp = new FlipPad("");

        // Saved first, so the product directory exists before the default design files are copied
        // into it.
        PersistenceHandler.saveProduct(project, fp);

        PersistenceHandler.saveResourceToFile("html/flip-pad/assets/defaults/front-design.json",
                new File(PersistenceHandler.getProductDirectory(project, fp), FLIP_PAD_FRONT_DESIGN_FILE_NAME));

        PersistenceHandler.saveResourceToFile("html/flip-pad/assets/defaults/back-design.json",
                new File(PersistenceHandler.getProductDirectory(project, fp), FLIP_PAD_BACK_DESIGN_FILE_NAME));

        return fp;
    }
}
