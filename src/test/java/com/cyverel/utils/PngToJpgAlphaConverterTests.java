/*
 * Runs PngToJpgAlphaConverter.main on a temp folder holding two PNGs and reads back the JPEGs it
 * writes. A half-transparent logo must give a colour JPEG and an alpha JPEG, and an opaque photo
 * only the colour one. The folder is deleted in finally, and the exit status is 1 on any failure.
 */
package com.cyverel.utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * PngToJpgAlphaConverter run on a folder as from the command line: a PNG with transparency gives
 * name.jpg plus name.alpha.jpg (white = opaque), an opaque PNG gives name.jpg only.
 */
public final class PngToJpgAlphaConverterTests {

    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) throws Exception {
        File dir = Files.createTempDirectory("png2jpg").toFile();
        try {
            // left half opaque red, right half fully transparent
            BufferedImage logo = new BufferedImage(32, 16, BufferedImage.TYPE_INT_ARGB);
            // Only columns 0–15 are set; the rest keep ARGB 0, which is fully transparent.
            for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) logo.setRGB(x, y, 0xFFFF0000);
            ImageIO.write(logo, "png", new File(dir, "logo.png"));
            // TYPE_INT_RGB has no alpha channel, and the upper-case ".PNG" extension must still be
            // picked up.
            BufferedImage photo = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            ImageIO.write(photo, "png", new File(dir, "photo.PNG"));

            PngToJpgAlphaConverter.main(new String[]{dir.getAbsolutePath()});

            BufferedImage colour = ImageIO.read(new File(dir, "logo.jpg"));
            BufferedImage alpha = ImageIO.read(new File(dir, "logo.alpha.jpg"));
            // JPEG is lossy, so thresholds are used: the red channel at (4, 8) must stay above
            // 200.
            check("logo.jpg keeps the colour", colour != null && ((colour.getRGB(4, 8) >> 16) & 0xff) > 200);
            check("logo.alpha.jpg is white where opaque, black where transparent", alpha != null
                    && (alpha.getRGB(4, 8) & 0xff) > 200 && (alpha.getRGB(28, 8) & 0xff) < 40);
            check("an opaque PNG gets no alpha sibling",
                    new File(dir, "photo.jpg").isFile() && !new File(dir, "photo.alpha.jpg").exists());
        } catch (Throwable e) {
            e.printStackTrace();
            failed++;
        } finally {
            org.apache.commons.io.FileUtils.deleteQuietly(dir);
        }
        System.out.println("PngToJpgAlphaConverterTests: " + passed + " passed, " + failed + " failed");
        System.exit(failed == 0 ? 0 : 1);
    }

    private static void check(String name, boolean ok) {
        if (ok) passed++; else failed++;
        System.out.println((ok ? "  PASS  " : "  FAIL  ") + name);
    }
}
