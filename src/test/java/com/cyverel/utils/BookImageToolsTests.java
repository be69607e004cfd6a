/*
 * Checks template area matching and the ImageMagick print crop as a plain main program; the crop
 * part needs ImageMagick installed. Matching uses two areas with aspects 1.5 and 0.66 against
 * portrait and landscape photos. The crop renders a two-colour PNG, crops it and reads back a
 * pixel colour. Results go to shared counters, and the exit status is 1 on any failure.
 */
package com.cyverel.utils;

import com.cyverel.models.ImageData;
import com.cyverel.models.template.TemplateDigest;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * TemplateImageAreaMatcher (photos to a template's areas by aspect) and
 * ImageUtils.cropRotateScaleWithImageMagick (the print crop of the book render; needs ImageMagick).
 */
public final class BookImageToolsTests {

    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) {
        try {
            matcher();
            magickCrop();
        } catch (Throwable e) {
            e.printStackTrace();
            failed++;
        }
        System.out.println("BookImageToolsTests: " + passed + " passed, " + failed + " failed");
        System.exit(failed == 0 ? 0 : 1);
    }

    private static void matcher() {
        TemplateDigest twoAreas = new TemplateDigest("t", 6.375, 3.375, null);
        // Area aspects 1.5 (wide) and 0.66 (tall) match the landscape photo, 3000/2000 = 1.5, and
        // the portrait photo, 2000/3000 ≈ 0.667.
        twoAreas.addImageArea("wide", 0.5, 0.4, 1.5);
        twoAreas.addImageArea("tall", 0.3, 0.8, 0.66);
        ImageData portrait = photo("p", 2000, 3000), landscape = photo("l", 3000, 2000);

        Map<String, ImageData> m = TemplateImageAreaMatcher.matchImagesToAreas(twoAreas, List.of(portrait, landscape));
        // == compares references, so the exact photo objects must land in the map.
        check("each photo goes to the area of its shape", m.get("wide") == landscape && m.get("tall") == portrait);

        m = TemplateImageAreaMatcher.matchImagesToAreas(twoAreas, List.of(portrait));
        // With one photo, only "tall" is mapped; "wide" is absent rather than mapped to null.
        check("with fewer photos the empty area is left out", m.size() == 1 && m.get("tall") == portrait);

        // Zero height gives a photo with no usable aspect, and it is one photo more than there are
        // areas.
        ImageData flat = photo("x", 1000, 0);
        m = TemplateImageAreaMatcher.matchImagesToAreas(twoAreas, List.of(portrait, flat, landscape));
        check("a spare photo (no height) stays unmapped", m.size() == 2 && !m.containsValue(flat) && m.get("wide") == landscape);

        // Equal aspects score exactly 1. The score for 1.5 against 0.66 must be below the score
        // for 1.5 against 1.2.
        check("fit score is 1 for the same aspect and falls with distance",
                TemplateImageAreaMatcher.aspectFitScore(1.5, 1.5) == 1
                && TemplateImageAreaMatcher.aspectFitScore(1.5, 0.66) < TemplateImageAreaMatcher.aspectFitScore(1.5, 1.2));
    }

    /** A 40x20 PNG, left half red, right half blue: turned 90 degrees, red is on top. */
    private static void magickCrop() throws Exception {
        File dir = Files.createTempDirectory("magick-crop").toFile();
        try {
            BufferedImage src = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
            // Columns 0–19 are red and columns 20–39 blue.
            for (int y = 0; y < 20; y++) for (int x = 0; x < 40; x++) src.setRGB(x, y, x < 20 ? 0xFF0000 : 0x0000FF);
            File in = new File(dir, "src.png"), out = new File(dir, "out.png");
            ImageIO.write(src, "png", in);
            // Worked example: rotating 40x20 by 90 gives 20x40 with red on top. Cropping the top
            // half (0, 0, 1, 0.5) gives 20x20 of red, and scaling to 10 px wide gives 10x10, so
            // pixel (5, 5) must be red.
            ImageUtils.cropRotateScaleWithImageMagick(in, 90, 0, 0, 1, 0.5, 10, out);
            BufferedImage r = ImageIO.read(out);
            check("rotate 90, crop the top half of the turned image, scale to 10 px wide",
                    r != null && r.getWidth() == 10 && r.getHeight() == 10 && (r.getRGB(5, 5) & 0xFFFFFF) == 0xFF0000);
            boolean threw = false;
            try {
                // The output folder "missing" does not exist, so the run cannot write its result
                // and an IOException is expected.
                ImageUtils.cropRotateScaleWithImageMagick(in, 0, 0, 0, 1, 1, 10, new File(dir, "missing/out.png"));
            } catch (java.io.IOException e) {
                threw = true;
            }
            check("an ImageMagick failure throws", threw);
        } finally {
            // Removes the temp folder and everything in it, even when a check threw.
            org.apache.commons.io.FileUtils.deleteQuietly(dir);
        }
    }

    /**
     * Builds an ImageData with a made-up path and the given pixel size, which is all the matcher
     * reads in these checks.
     */
    private static ImageData photo(String id, int w, int h) {
        ImageData d = new ImageData("/photos/" + id + ".jpg");
        d.setDimension(new Dimension(w, h));
        return d;
    }

    private static void check(String name, boolean ok) {
        if (ok) passed++; else failed++;
        System.out.println((ok ? "  PASS  " : "  FAIL  ") + name);
    }
}
