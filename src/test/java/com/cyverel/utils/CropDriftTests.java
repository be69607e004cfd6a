/*
 * Runs a hand-rolled check suite against CropDriftDetector and ImageData from main, with no test
 * framework. Six groups run one after another, and each check goes through assertTrue or eq into
 * record, which updates the shared passed and failed counters and prints a PASS or FAIL line. The
 * first three groups test pure arithmetic on dimensions, rotations and an unset dimension. The
 * last three write blank PNGs into a temp directory made in main, then rewrite them at new sizes
 * to imitate edits made after import. The temp directory is removed in finally before the summary
 * prints.
 */
package com.cyverel.utils;

import com.cyverel.models.ImageData;
import com.cyverel.models.product.Book;
import com.cyverel.models.product.BookPage;
import com.cyverel.models.project.ImageDataList;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Tests for {@link CropDriftDetector} and the related {@link ImageData#getEffectiveDimension()}
 * null-safety. This is a self-contained plain-Java runner (no JUnit) that builds synthetic
 * image files in a temp directory.
 *
 * <p>Exits non-zero if any assertion fails so it can gate a build.
 */
public final class CropDriftTests {

    /**
     * Static counters shared by every check through record; a run reports them once at the end of
     * main.
     */
    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) throws Exception {
        // The file-based groups all write into this one directory, and the finally block deletes
        // it even when a group throws.
        File tmp = Files.createTempDirectory("crop-drift-test").toFile();
        try {
            // Groups run in this order, and a throw from any of them skips all the groups after
            // it.
            aspectMath();
            exifDriftMath();
            effectiveDimensionNullSafe();
            mtimeGate(tmp);
            wasCroppedAgainstRealFiles(tmp);
            findCroppedImagesAcrossPages(tmp);
        } catch (Throwable t) {
            System.err.println("Fatal error in test runner:");
            t.printStackTrace();
            // A fatal throw adds just one failure, however many checks it skipped, which is enough
            // to make the exit status nonzero.
            failed++;
        } finally {
            deleteRecursively(tmp);
        }

        System.out.println();
        System.out.println("====================================");
        System.out.println(" Crop drift: " + passed + " passed, " + failed + " failed");
        System.out.println("====================================");
        // Exit status 1 on any failure lets a build step fail on this runner.
        System.exit(failed == 0 ? 0 : 1);
    }

    // ------------------------------------------------------------------
    // AM — aspect-change + EXIF-drift math
    // ------------------------------------------------------------------

    /** Aspect-change heuristic: a proportional resize is NOT a crop; a distorted frame IS. */
    private static void aspectMath() {
        System.out.println("\n--- aspect-ratio change detection ---");
        // Worked number: 4000/3000 and 2000/1500 are both 1.333…, so the aspect is unchanged.
        assertTrue("AM1 proportional 1/2 resize is NOT a crop",
                !CropDriftDetector.aspectChanged(dim(4000, 3000), dim(2000, 1500)));
        assertTrue("AM2 proportional 3/4 resize is NOT a crop",
                !CropDriftDetector.aspectChanged(dim(4000, 3000), dim(3000, 2250)));
        // 1999/1499 is about 1.3336 against 1.3333, a gap of roughly 0.0002, which this check
        // expects the detector to tolerate.
        assertTrue("AM3 rounding (1999x1499) is within tolerance, NOT a crop",
                !CropDriftDetector.aspectChanged(dim(4000, 3000), dim(1999, 1499)));
        // 4000/2400 is about 1.667 against a baseline of 1.333, so the aspect moved.
        assertTrue("AM4 height crop (4000x2400) IS a crop",
                CropDriftDetector.aspectChanged(dim(4000, 3000), dim(4000, 2400)));
        assertTrue("AM5 square crop (3000x3000) IS a crop",
                CropDriftDetector.aspectChanged(dim(4000, 3000), dim(3000, 3000)));
        // 3000/4000 is 0.75 and 4000/3000 is 1.333; swapping width and height changes the ratio
        // just as a crop does.
        assertTrue("AM6 aspect inversion (portrait<->landscape) IS a crop",
                CropDriftDetector.aspectChanged(dim(3000, 4000), dim(4000, 3000)));
        assertTrue("AM7 identical dimensions is NOT a crop",
                !CropDriftDetector.aspectChanged(dim(4000, 3000), dim(4000, 3000)));
    }

    /** EXIF drift: rotation / dimension-swap changes, and reconciliation of in-app rotation. */
    private static void exifDriftMath() {
        System.out.println("\n--- EXIF orientation drift detection ---");
        // Arguments as these checks use them: old rotation, new rotation, old dimension-swap flag,
        // new dimension-swap flag.
        assertTrue("EX1 same rotation + same swap is NOT drift",
                !CropDriftDetector.exifChanged(0.0, 0.0, false, false));
        assertTrue("EX2 rotation 0 -> 90 IS drift",
                CropDriftDetector.exifChanged(0.0, 90.0, false, false));
        assertTrue("EX3 rotation 90 -> 270 IS drift",
                CropDriftDetector.exifChanged(90.0, 270.0, true, true));
        assertTrue("EX4 dimension-swap flip (false -> true) IS drift",
                CropDriftDetector.exifChanged(90.0, 90.0, false, true));
        // A rotation delta of 0.2 degrees is expected to stay under the drift tolerance.
        assertTrue("EX5 tiny rotation delta within tolerance is NOT drift",
                !CropDriftDetector.exifChanged(90.0, 90.2, true, true));
        assertTrue("EX6 no in-app rotation -> not reconciled",
                !CropDriftDetector.rotatedInApp(0.0));
        assertTrue("EX7 in-app 90 -> reconciled",
                CropDriftDetector.rotatedInApp(90.0));
        // -90 is expected to count as a real turn, the same as 270.
        assertTrue("EX8 in-app -90 (270) -> reconciled",
                CropDriftDetector.rotatedInApp(-90.0));
        assertTrue("EX9 in-app 180 -> reconciled",
                CropDriftDetector.rotatedInApp(180.0));
        // A full turn of 360 is expected to count as no rotation at all.
        assertTrue("EX10 full 360 -> not an effective in-app rotation",
                !CropDriftDetector.rotatedInApp(360.0));
    }

    // ------------------------------------------------------------------
    // ED — getEffectiveDimension / getAspectRatio don't NPE
    // ------------------------------------------------------------------

    private static void effectiveDimensionNullSafe() {
        System.out.println("\n--- null-dimension getEffectiveDimension / getAspectRatio ---");
        ImageData noDim = new ImageData("missing.jpg");   // dimension intentionally unset
        Dimension eff = noDim.getEffectiveDimension();
        // Expects a non-null 0x0 result in place of an exception when no dimension was set.
        assertTrue("ED1 null dimension -> 0x0 (no NPE)",
                eff != null && eff.width == 0 && eff.height == 0);
        // Exact comparison with 0.0 is deliberate: the expected value is zero, not the NaN that
        // 0/0 would give.
        assertTrue("ED2 null dimension -> aspect 0 (no NaN)",
                noDim.getAspectRatio() == 0.0);
    }

    // ------------------------------------------------------------------
    // MT — file-changed-since-import gate via real file mtime
    // ------------------------------------------------------------------

    private static void mtimeGate(File dir) throws Exception {
        System.out.println("\n--- file-changed-since-import (mtime gate) ---");
        File f = new File(dir, "mtime.png");
        writeImage(f, 100, 100);
        // Reads the real mtime after writing, so MT1 gives the detector exactly the value the file
        // carries on disk.
        long mt = f.lastModified();

        ImageData img = new ImageData(f.getAbsolutePath());
        img.setImportFileModified(mt);
        assertTrue("MT1 unchanged mtime -> not changed (skip the full check)",
                !CropDriftDetector.fileChangedSinceImport(img));

        img.setImportFileModified(mt - 10000L);   // older capture -> file is newer -> "changed"
        assertTrue("MT2 different mtime -> changed (do the full check)",
                CropDriftDetector.fileChangedSinceImport(img));

        img.setImportFileModified(0L);             // not captured
        assertTrue("MT3 no captured mtime -> force the full check",
                CropDriftDetector.fileChangedSinceImport(img));

        // This file is never written; unlike MT3, a missing file is expected to report unchanged
        // even with a non-zero captured mtime.
        ImageData missing = new ImageData(new File(dir, "does-not-exist.png").getAbsolutePath());
        missing.setImportFileModified(123456789L);
        assertTrue("MT4 missing file -> not changed (locate-files path handles it)",
                !CropDriftDetector.fileChangedSinceImport(missing));
    }

    // ------------------------------------------------------------------
    // WC / FC — aspect-change against real on-disk files
    // ------------------------------------------------------------------

    /** {@link CropDriftDetector#wasCropped} detects an aspect change in the file vs the baseline. */
    private static void wasCroppedAgainstRealFiles(File dir) throws Exception {
        System.out.println("\n--- wasCropped() against real files ---");
        File img = new File(dir, "photo.png");           // 400x300, aspect 1.333…
        writeImage(img, 400, 300);

        ImageData data = new ImageData(img.getAbsolutePath());
        // Sets the baseline size by hand; the checks below compare the rewritten file's size with
        // this stored value.
        data.setDimension(new Dimension(400, 300));

        // Same dimensions -> matches baseline -> not cropped.
        assertTrue("WC1 unchanged file -> not cropped", !CropDriftDetector.wasCropped(data));

        // Proportional resize (still 400:300 aspect) -> NOT cropped.
        writeImage(img, 200, 150);
        // 200x150 is still 4:3, matching the 400x300 baseline.
        assertTrue("WC2 proportional resize -> not cropped", !CropDriftDetector.wasCropped(data));

        // Genuine crop -> actual aspect now 2.0, baseline 1.333… -> cropped.
        writeImage(img, 400, 200);
        assertTrue("WC3 cropped file -> cropped", CropDriftDetector.wasCropped(data));

        // No baseline captured -> conservative: not flagged.
        ImageData noBaseline = new ImageData(img.getAbsolutePath());
        // Built from a path only with no setDimension call, so it has no baseline to compare
        // against.
        assertTrue("WC4 no stored baseline -> not flagged", !CropDriftDetector.wasCropped(noBaseline));

        // Missing file -> not flagged: the locate-files resolver handles it.
        img.delete();
        // data still holds its 400x300 baseline, but the file it points to has just been deleted.
        assertTrue("WC5 missing file -> not flagged (locate-files path)",
                !CropDriftDetector.wasCropped(data));

        // A null argument is expected to return false, not to throw.
        assertTrue("WC6 null image -> not flagged", !CropDriftDetector.wasCropped(null));
    }

    /** {@link CropDriftDetector#findCroppedImages} returns only the in-use cropped image. */
    private static void findCroppedImagesAcrossPages(File dir) throws Exception {
        System.out.println("\n--- findCroppedImages() across book pages ---");
        File croppedFile = new File(dir, "cropped.png");
        // All three files start at 400x300 to match their baselines, and are rewritten below only
        // after the baselines are set.
        writeImage(croppedFile, 400, 300);
        ImageData cropped = new ImageData(croppedFile.getAbsolutePath());
        cropped.setDimension(new Dimension(400, 300));

        File resizedFile = new File(dir, "resized.png");
        writeImage(resizedFile, 400, 300);
        ImageData resized = new ImageData(resizedFile.getAbsolutePath());
        resized.setDimension(new Dimension(400, 300));

        File unusedFile = new File(dir, "unused.png");
        writeImage(unusedFile, 400, 300);
        ImageData unused = new ImageData(unusedFile.getAbsolutePath());
        unused.setDimension(new Dimension(400, 300));

        // Now mutate the files to create: a genuine crop, a proportional resize, and an
        // unused cropped image (not referenced by any page).
        writeImage(croppedFile, 400, 200);      // aspect change -> cropped
        // 200x150 keeps the 4:3 ratio, so this one must not be flagged.
        writeImage(resizedFile, 200, 150);      // proportional -> not cropped
        writeImage(unusedFile, 400, 200);       // aspect change, but never used in the book

        // The list holds all three images, so the unused one can be left out only by what the
        // book's pages reference.
        ImageDataList list = new ImageDataList();
        list.addImage(cropped);
        list.addImage(resized);
        list.addImage(unused);

        Book book = Book.factory();
        // The cast means the factory book must have a BookPage at index 1, or the group throws
        // ClassCastException or IndexOutOfBoundsException.
        BookPage page = (BookPage) book.getPages().get(1);
        // Pages refer to images by id, which is how the detector links pages to list entries.
        page.addImageDataId(cropped.getId());
        page.addImageDataId(resized.getId());
        // `unused` is intentionally NOT added to any page.

        List<ImageData> found = CropDriftDetector.findCroppedImages(book, list);
        // Both values are boxed Integers, so eq compares them with equals, not by reference.
        eq("FC1 exactly one in-use cropped image flagged", 1, found.size());
        // The size check comes first, so a wrong count makes FC2 fail instead of throwing on
        // get(0).
        assertTrue("FC2 the flagged image is the cropped one",
                found.size() == 1 && found.get(0).getId().equals(cropped.getId()));
        assertTrue("FC3 proportional-resize image not flagged", !found.contains(resized));
        assertTrue("FC4 unused cropped image not flagged", !found.contains(unused));
    }

    // ------------------------------------------------------------------
    // helpers
    // ------------------------------------------------------------------

    private static Dimension dim(int w, int h) { return new Dimension(w, h); }

    private static void writeImage(File file, int w, int h) throws Exception {
        // A blank image is enough here, since only its width and height matter to these checks.
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // ImageIO.write replaces an existing file, which is how the groups imitate an edit; the
        // rewrite also updates the file's mtime.
        ImageIO.write(bi, "png", file);
    }

    private static void eq(String name, Object expected, Object actual) {
        // Null-safe equality: a null expected value matches only a null actual value.
        boolean ok = expected == null ? actual == null : expected.equals(actual);
        record(name, ok, ok ? null : "expected=[" + expected + "] actual=[" + actual + "]");
    }

    private static void assertTrue(String name, boolean cond) {
        // A bare boolean carries no values to show, so the failure detail is a fixed message.
        record(name, cond, cond ? null : "condition was false");
    }

    private static void record(String name, boolean ok, String detail) {
        if (ok) {
            passed++;
            System.out.println("  PASS  " + name);
        } else {
            failed++;
            // The detail is appended only when one was given; passing checks always pass null.
            System.out.println("  FAIL  " + name + (detail == null ? "" : " — " + detail));
        }
    }

    private static void deleteRecursively(File f) {
        // listFiles returns null for a plain file or an unreadable directory, and that null ends
        // the recursion.
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteRecursively(k);
        // Children are deleted first so the directory is empty by the time it is deleted; the
        // boolean result is ignored.
        f.delete();
    }
}
