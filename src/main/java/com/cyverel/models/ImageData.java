/*
 * Holds one imported image's metadata: file name and path, stored pixel size, creation date,
 * rating, rotation, face-detection results, crop focus and an in-memory thumbnail, persisted as
 * JSON by Jackson. Both constructors add a listener that refreshes lastModified and turn
 * notifications on, so every setter that fires an event also stamps the modification time. The
 * EXIF fields are set without events. They combine with rotation in getRenderRotation,
 * getEffectiveDimension and getAspectRatio to give the orientation and shape the image is shown
 * with.
 */
package com.cyverel.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ImageData extends BaseModel {

    /**
     * Entries are lower-case and keep the leading dot.
     */
    public static final List<String> IMAGE_EXTENSIONS = Arrays.asList(
            ".jpg", ".jpeg", ".png", ".tif", ".tiff", ".bmp", ".heic", ".gif", ".jp2", ".psd", ".webp"
    );
    public static String PROXY_EMBEDDED_THUMB_NAME  = "embedded-thumb";
    /**
     * These two sizes are not final, but PROXY_SIZES and THUMB_PROXY copy their values once at
     * class load, so reassigning them later changes getSemanticSizeName and not those two.
     */
    public static int    PROXY_SMALL_SIZE           = 416;
    public static int    PROXY_LARGE_SIZE           = 2000;
    public static final int[] PROXY_SIZES             = {PROXY_SMALL_SIZE, PROXY_LARGE_SIZE};
    public static final int THUMB_PROXY = PROXY_SMALL_SIZE;
    /**
     * These names are the event names the matching setters pass to firePropertyChange.
     */
    public final static String NAME = "name";
    public final static String PATH = "path";
    public final static String DIMENSION = "dimension";
    public final static String DATE_CREATED = "dateCreated";
    public final static String RATING = "rating";
    public final static String ROTATION = "rotation";
    public final static String NUMBER_OF_FACES = "numberOfFaces";
    public final static String CROP_FOCUS = "cropFocus";
    public final static String ID = "id";
    public static final String THUMBNAIL = "thumbnail";
    public final static String FACE_RECTS = "faceRects";
    public final static String FACE_DETECTION_RUN = "faceDetectionRun";
    @JsonProperty private String name;
    @JsonProperty private String path;
    @JsonProperty private Dimension dimension;
    @JsonProperty private Date dateCreated;
    @JsonProperty private int rating;
    /**
     * Rotation applied to the image, including the EXIF offset recorded in
     * {@link #exifRotationAtImport}.
     */
    @JsonProperty private double rotation;
    /** Thumbnail is in-memory only. */
    @JsonIgnore private BufferedImage thumbnail;
    @JsonProperty private int numberOfFaces;
    @JsonProperty private Rectangle2D cropFocus;
    /**
     * Starts empty, so an image built from a path returns an empty list rather than null from
     * getFaceRects.
     */
    @JsonProperty private List<Rectangle2D> faceBoxes = new ArrayList<>();
    @JsonProperty private String id;
    @JsonProperty private boolean faceDetectionRun = false;
    /**
     * EXIF rotation recorded at import. {@link #getRenderRotation()} is
     * {@code rotation - exifRotationAtImport}.
     */
    @JsonProperty private double exifRotationAtImport;
    /**
     * Whether {@link #exifRotationAtImport} was actually applied to this image.
     */
    @JsonProperty private boolean exifBaselineSet = false;
    /**
     * Whether the EXIF rotation swapped width/height at import time; used by
     * {@link #getEffectiveDimension()} to interpret the stored {@link #dimension}.
     */
    @JsonProperty private boolean exifSwapsDimensionsAtImport = false;
    /**
     * Last-modified timestamp of the imported source file. 0 means "not recorded".
     */
    @JsonProperty private long importFileModified = 0L;

    /**
     * Only these ten properties arrive through the constructor; Jackson fills the other annotated
     * fields, such as the EXIF ones and faceBoxes, after construction.
     */
    @JsonCreator
    public ImageData(
            @JsonProperty("name") String name,
            @JsonProperty("path") String path,
            @JsonProperty("dimension") Dimension dimension,
            @JsonProperty("dateCreated") Date dateCreated,
            @JsonProperty("rating") int rating,
            @JsonProperty("rotation") double rotation,
            @JsonProperty("numberOfFaces") int numberOfFaces,
            @JsonProperty("cropFocus") Rectangle2D cropFocus,
            @JsonProperty("id") String id,
            @JsonProperty("faceDetectionRun") boolean faceDetectionRun) {
        this.name = name;
        this.path = path;
        this.dimension = dimension;
        this.dateCreated = dateCreated;
        this.rating = rating;
        this.rotation = rotation;
        this.numberOfFaces = numberOfFaces;
        this.cropFocus = cropFocus;
        this.id = id;
        this.faceDetectionRun = faceDetectionRun;

        // Registered straight on pcs, so each instance gets exactly one such listener; nothing
        // fires during construction, so the constructor itself does not set lastModified.
        pcs.addPropertyChangeListener(pe -> updateDateModified());
        notifyListeners = true;  // Enable property change notifications for all JSON-loaded instances
    }

    /**
     * The name is the text after the last File.separator, for example photo.jpg from
     * /a/b/photo.jpg on a slash-separated system; with no separator lastIndexOf gives -1, so the
     * whole path becomes the name. A null path throws NullPointerException.
     */
    public ImageData(String path) {
        this.path = path;
        this.name = path.substring(path.lastIndexOf(File.separator) + 1);
        // A fresh ID is generated on each call, so two images made from the same path get
        // different IDs.
        this.id = generateID();

        pcs.addPropertyChangeListener(pce -> updateDateModified());
        notifyListeners = true;
    }

    public boolean isFaceDetectionRun() { return faceDetectionRun; }
    /**
     * Each firing setter saves the old value, assigns the new one, then fires;
     * PropertyChangeSupport drops events whose old and new values are equal and non-null, so
     * setting an unchanged value does not touch lastModified.
     */
    public void setFaceDetectionRun(boolean faceDetectionRun) {
        boolean oldVal = this.faceDetectionRun;
        this.faceDetectionRun = faceDetectionRun;
        if (notifyListeners) {
            pcs.firePropertyChange(FACE_DETECTION_RUN, oldVal, faceDetectionRun);
        }
    }

    public String getName() { return name; }
    public void setName(String name) {
        String oldName = this.name;
        this.name = name;
        if (notifyListeners) {
            pcs.firePropertyChange(NAME, oldName, name);
        }
    }

    public String getPath() { return path; }
    public void setPath(String path) {
        String oldPath = this.path;
        this.path = path;
        if (notifyListeners) {
            pcs.firePropertyChange(PATH, oldPath, path);
        }
    }

    public Dimension getDimension() { return dimension; }
    public void setDimension(Dimension dimension) {
        Dimension oldDimension = this.dimension;
        this.dimension = dimension;
        if (notifyListeners) {
            pcs.firePropertyChange(DIMENSION, oldDimension, dimension);
        }
    }

    public Date getDateCreated() { return dateCreated; }
    public void setDateCreated(Date dateCreated) {
        Date oldDateCreated = this.dateCreated;
        this.dateCreated = dateCreated;
        if (notifyListeners) {
            pcs.firePropertyChange(DATE_CREATED, oldDateCreated, dateCreated);
        }
    }

    public int getRating() { return rating; }
    public void setRating(int rating) {
        int oldRating = this.rating;
        this.rating = rating;
        if (notifyListeners) {
            pcs.firePropertyChange(RATING, oldRating, rating);
        }
    }

    public double getRotation() { return rotation; }
    public void setRotation(double rotation) {
        double oldRotation = getRotation();
        this.rotation = rotation;
        if (notifyListeners) {
            pcs.firePropertyChange(ROTATION, oldRotation, rotation);
        }
    }

    /**
     * These setters fire no event, so changing the EXIF fields leaves lastModified as it was.
     */
    public double getExifRotationAtImport() { return exifRotationAtImport; }
    public void setExifRotationAtImport(double v) { this.exifRotationAtImport = v; }
    public boolean isExifBaselineSet() { return exifBaselineSet; }
    public void setExifBaselineSet(boolean v) { this.exifBaselineSet = v; }
    public boolean isExifSwapsDimensionsAtImport() { return exifSwapsDimensionsAtImport; }
    public void setExifSwapsDimensionsAtImport(boolean v) { this.exifSwapsDimensionsAtImport = v; }
    public long getImportFileModified() { return importFileModified; }
    public void setImportFileModified(long v) { this.importFileModified = v; }

    /**
     * Rotation beyond the EXIF offset recorded at import.
     */
    @JsonIgnore
    public double getRenderRotation() {
        // For example, rotation 270 with an import offset of 90 gives a render rotation of 180.
        return rotation - exifRotationAtImport;
    }

    /**
     * Width/height as the user sees the image, accounting for both the EXIF
     * swap recorded at import and the render rotation.
     */
    @JsonIgnore
    public Dimension getEffectiveDimension() {
        Dimension dim = getDimension();
        // A missing dimension yields 0x0, which makes getAspectRatio return 0.
        if (dim == null) return new Dimension(0, 0);
        double imgWidth = dim.getWidth();
        double imgHeight = dim.getHeight();
        // Only a render rotation whose absolute value leaves 90 modulo 180 swaps the sides: -90,
        // 90 and 450 do, while 0, 180 and 45 do not.
        boolean userSwap = Math.abs(getRenderRotation()) % 180 == 90;
        // XOR makes the two swaps cancel: a stored 4000x3000 image whose EXIF swapped at import
        // shows as 3000x4000 at render 0 and as 4000x3000 at render 90.
        if (exifSwapsDimensionsAtImport ^ userSwap) {
            double temp = imgWidth;
            imgWidth = imgHeight;
            imgHeight = temp;
        }
        // Dimension holds ints, so casting its own width and height back loses nothing.
        return new Dimension((int) imgWidth, (int) imgHeight);
    }

    /**
     * Aspect ratio of the effective dimension; 0 when the height is 0.
     */
    @JsonIgnore
    public double getAspectRatio() {
        Dimension dim = getEffectiveDimension();
        if (dim.getHeight() == 0) return 0;
        // For an effective 3000x4000 this returns 0.75.
        return dim.getWidth() / dim.getHeight();
    }

    @JsonIgnore
    public BufferedImage getThumbnail() { return thumbnail; }

    @JsonIgnore
    public void setThumbnail(BufferedImage thumbnail) {
        // The thumbnail fires like the persisted properties, so replacing it also updates
        // lastModified.
        BufferedImage oldThumbnail = this.thumbnail;
        this.thumbnail = thumbnail;
        if (notifyListeners) {
            pcs.firePropertyChange(THUMBNAIL, oldThumbnail, thumbnail);
        }
    }

    public int getNumberOfFaces() { return numberOfFaces; }
    public void setNumberOfFaces(int numberOfFaces) {
        int oldNumberOfFaces = this.numberOfFaces;
        this.numberOfFaces = numberOfFaces;
        if (notifyListeners) {
            pcs.firePropertyChange(NUMBER_OF_FACES, oldNumberOfFaces, numberOfFaces);
        }
    }

    public Rectangle2D getCropFocus() { return cropFocus; }
    public void setCropFocus(Rectangle2D cropFocus) {
        Rectangle2D oldCropFocus = this.cropFocus;
        this.cropFocus = cropFocus;
        if (notifyListeners) {
            pcs.firePropertyChange(CROP_FOCUS, oldCropFocus, cropFocus);
        }
    }

    /**
     * Returns the live list: editing it in place fires nothing, and passing the same instance back
     * to setFaceRects fires nothing either because old and new are equal.
     */
    public List<Rectangle2D> getFaceRects() { return faceBoxes; }
    public void setFaceRects(List<Rectangle2D> faceRects) {
        List<Rectangle2D> oldFaceRects = this.faceBoxes;
        this.faceBoxes = faceRects;
        if (notifyListeners) {
            pcs.firePropertyChange(FACE_RECTS, oldFaceRects, faceRects);
        }
    }

    public String getId() { return id; }
    public void setId(String id) {
        String oldId = this.id;
        this.id = id;
        if (notifyListeners) {
            pcs.firePropertyChange(ID, oldId, id);
        }
    }

    @Override
    @JsonIgnore
    public String toString() {
        // Gives ImageData:, the id, a colon and the name; a null id or name prints as null.
        return "ImageData:" + this.getId() + ":" + this.getName();
    }

    @JsonIgnore
    public static String getSemanticSizeName(int size) {
        // Compares against the current static sizes, so with the defaults 416 gives small, 2000
        // gives large and 800 gives 800.
        if (size == ImageData.PROXY_SMALL_SIZE) {
            return "small";
        } else if (size == ImageData.PROXY_LARGE_SIZE) {
            return "large";
        } else {
            return String.valueOf(size);
        }
    }

}
