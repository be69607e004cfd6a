package com.cyverel.utils;

import com.cyverel.models.ImageData;
import com.cyverel.models.product.Book;
import com.cyverel.models.product.BookPage;
import com.cyverel.models.project.ImageDataList;
import com.drew.metadata.Metadata;

import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Detects whether an {@link ImageData} record's file has changed since import:
 * a different aspect ratio than the dimensions recorded at import, or a
 * different EXIF orientation than the one recorded at import.
 */
public final class CropDriftDetector {

    /** Aspect ratios are considered "the same" if they are within this fraction of each other. */
    public static final double ASPECT_TOLERANCE = 0.01;

    private CropDriftDetector() {}

    /**
     * Returns {@code true} if the given image's file on disk has a different
     * aspect ratio than the dimensions recorded at import.
     *
     * <p>No EXIF parsing.
     *
     * <p>Defensive on every failure path: missing/null ImageData, missing
     * file, IO error, or malformed dimensions all return {@code false}.
     */
    public static boolean wasCropped(ImageData image) {
        if (image == null) {
            return false;
        }
        Dimension stored = image.getDimension();
        if (!isUsable(stored)) {
            return false;
        }
        String path = image.getPath();
        if (path == null) {
            return false;
        }
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        Dimension current;
        try {
            current = ImageUtils.getImageDimensions(file);
        } catch (Exception e) {
            return false;
        }
        if (!isUsable(current)) {
            return false;
        }
        // Compares width/height ratios only, so a file rescaled evenly does not count as cropped.
        return aspectChanged(stored, current);
    }

    /**
     * True if the EXIF rotation or the EXIF dimension-swap flag of the file
     * on disk differs from the values recorded at import.
     *
     * <p>Returns {@code false} when no EXIF baseline was recorded, when the
     * image was rotated in the app, when the file is missing, or on any
     * read error. A file without EXIF metadata reads as {@code 0} rotation
     * and no swap.
     */
    public static boolean exifDrifted(ImageData image) {
        if (image == null || !image.isExifBaselineSet()) {
            return false;
        }
        // If the user rotated this image in the app, report nothing.
        if (rotatedInApp(image.getRenderRotation())) {
            return false;
        }
        String path = image.getPath();
        if (path == null) {
            return false;
        }
        if (!new File(path).exists()) {
            return false;
        }
        try {
            Metadata md = ExifUtils.extractMetadata(path);
            // Missing metadata is treated as no rotation and no swap, matching how import would
            // record such a file.
            double currentRot = (md == null) ? 0.0 : ExifUtils.getImageRotation(md);
            boolean currentSwap = (md != null) && ExifUtils.exifSwapsDimensions(md);
            return exifChanged(
                    image.getExifRotationAtImport(),
                    currentRot,
                    image.isExifSwapsDimensionsAtImport(),
                    currentSwap);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Pure comparator for the two EXIF fields, extracted from
     * {@link #exifDrifted}.
     *
     * <p>Rotation uses a half-degree epsilon; the swap flag is compared exactly.
     */
    static boolean exifChanged(
            double baselineRot, double currentRot, boolean baselineSwap, boolean currentSwap) {
        // Rotations within half a degree, e.g. 90.0 and 90.3, count as equal.
        return Math.abs(baselineRot - currentRot) > 0.5 || baselineSwap != currentSwap;
    }

    /**
     * True when {@code renderRotation}, rounded to whole degrees, is not a
     * multiple of 360°.
     */
    static boolean rotatedInApp(double renderRotation) {
        // Rounds first so tiny float error counts as unrotated; -360, 0 and 720 all give false,
        // while 90 and -270 give true.
        return Math.round(Math.abs(renderRotation)) % 360 != 0;
    }

    /**
     * True iff the file's modification time no longer matches the one
     * captured at import.
     *
     * <p>Returns {@code false} when:
     * <ul>
     *   <li>{@code image} is null
     *   <li>{@code getPath()} is null
     *   <li>file is missing on disk
     * </ul>
     *
     * <p>Returns {@code true} when no import modification time was recorded
     * (0 or less) and the file exists.
     */
    static boolean fileChangedSinceImport(ImageData image) {
        if (image == null) {
            return false;
        }
        String path = image.getPath();
        if (path == null) {
            return false;
        }
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        long baseline = image.getImportFileModified();
        // Without a recorded time the file cannot be shown unchanged, so it is treated as changed
        // and checked further.
        if (baseline <= 0L) {
            return true;
        }
        return file.lastModified() != baseline;
    }

    /**
     * Returns every image whose file changed since import and that was
     * cropped or had its EXIF orientation changed, across all pages of the
     * book, in page order, deduplicated by image-data id.
     */
    public static List<ImageData> findCroppedImages(Book book, ImageDataList imageDataList) {
        List<ImageData> result = new ArrayList<>();
        if (book == null || imageDataList == null) {
            return result;
        }
        // Insertion-ordered set keeps the first page's occurrence; an image on several pages is
        // checked and reported once.
        Set<String> seen = new LinkedHashSet<>();
        for (BookPage page : book.getPages()) {
            if (page == null) continue;
            for (String id : page.getImageDataIds()) {
                if (id == null) continue;
                if (!seen.add(id)) continue;
                ImageData image = imageDataList.getImageData(id);
                // The cheap timestamp check runs first so unchanged files skip image and EXIF
                // reads.
                if (!fileChangedSinceImport(image)) continue;
                if (wasCropped(image) || exifDrifted(image)) {
                    result.add(image);
                }
            }
        }
        return result;
    }

    static boolean aspectChanged(Dimension stored, Dimension current) {
        double a = aspect(stored);
        double b = aspect(current);
        // A zero current ratio cannot be a divisor; both dimensions are checked as usable
        // beforehand anyway.
        if (b == 0.0) {
            return false;
        }
        // Relative to the current ratio: 1.5 against 1.52 differs by about 1.3%, above the 1%
        // limit.
        return Math.abs(a - b) / b > ASPECT_TOLERANCE;
    }

    private static double aspect(Dimension d) {
        return d.getHeight() == 0.0 ? 0.0 : d.getWidth() / d.getHeight();
    }

    private static boolean isUsable(Dimension d) {
        return d != null && d.getWidth() > 0 && d.getHeight() > 0;
    }
}
