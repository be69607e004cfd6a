package com.cyverel.utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Standalone command-line utility that converts PNG files to JPEG.
 *
 * <p>For every {@code .png} in the target directory (extension is matched
 * case-insensitively) it writes:
 *
 * <ul>
 *   <li>{@code <name>.jpg}        — the RGB colour data, opaque</li>
 *   <li>{@code <name>.alpha.jpg}  — the alpha channel rendered as greyscale
 *       (white = opaque, black = transparent). Only emitted when the source
 *       PNG actually has any non-opaque alpha pixel.</li>
 * </ul>
 *
 * <p>Default JPEG quality is 90 %.
 *
 * <p>Run from a terminal:
 * <pre>
 * java -cp &lt;classes&gt; com.cyverel.utils.PngToJpgAlphaConverter \
 *      [--delete] [--quality=N] [directory]
 *      # default directory: src/main/resources/com/cyverel/images/product
 * </pre>
 */
public final class PngToJpgAlphaConverter {

    private static final String DEFAULT_DIR =
            "src/main/resources/com/cyverel/images/product";

    /** Suffix appended to the base name for the alpha-channel JPEG sibling. */
    private static final String ALPHA_SUFFIX = ".alpha.jpg";

    public static void main(String[] args) throws IOException {
        String dirArg = DEFAULT_DIR;
        boolean delete = false;
        float quality = 0.9f;
        for (String arg : args) {
            if (arg.equals("--delete")) {
                delete = true;
            } else if (arg.startsWith("--quality=")) {
                // A non-numeric value throws NumberFormatException and ends the run. The value is
                // clamped to 1..100; for example, --quality=150 becomes 1.0.
                int pct = Integer.parseInt(arg.substring("--quality=".length()).trim());
                quality = Math.max(1, Math.min(100, pct)) / 100f;
            } else if (!arg.startsWith("--")) {
                dirArg = arg;
            } else {
                System.err.println("Unknown option: " + arg);
            }
        }
        File dir = new File(dirArg);
        if (!dir.isDirectory()) {
            System.err.println("Not a directory: " + dir.getAbsolutePath());
            // Exit code 2 marks bad arguments; exit code 1 below marks per-file failures.
            System.exit(2);
            return;
        }

        // Match .png / .PNG / .Png etc. by lower-casing the name.
        File[] pngs = dir.listFiles((parent, name) ->
                name.toLowerCase().endsWith(".png"));
        // listFiles returns null on an I/O error, which is reported the same way as an empty
        // directory.
        if (pngs == null || pngs.length == 0) {
            System.out.println("No PNG files found in " + dir.getAbsolutePath());
            return;
        }
        // Sorting gives a deterministic processing and output order.
        Arrays.sort(pngs);

        System.out.printf("Converting %d PNG(s) in %s  (quality=%.0f%%, delete=%b)%n%n",
                pngs.length, dir.getAbsolutePath(), quality * 100f, delete);

        long totalBefore = 0;
        long totalAfter  = 0;
        int opaqueCount  = 0;
        int translucentCount = 0;
        List<String> failures = new ArrayList<>();
        for (File png : pngs) {
            try {
                Result result = convert(png, quality);
                totalBefore += result.beforeBytes;
                totalAfter  += result.afterBytes;
                if (result.hadAlpha) translucentCount++;
                else                  opaqueCount++;
                System.out.printf("  %-26s %8s  ->  %8s%s   (%s)%n",
                        png.getName(),
                        human(result.beforeBytes),
                        human(result.afterBytes),
                        result.hadAlpha ? " +alpha" : "",
                        pct(result.beforeBytes, result.afterBytes));
                // The source is deleted only after its conversion succeeded, because a failure
                // jumps to the catch.
                if (delete && !png.delete()) {
                    System.out.println("      WARNING: could not delete source " + png.getName());
                }
            } catch (Exception e) {
                failures.add(png.getName() + ": " + e.getMessage());
                System.out.println("  " + png.getName() + "  FAILED: " + e.getMessage());
            }
        }

        System.out.println();
        System.out.printf("Done. %d opaque (colour only), %d translucent (colour + alpha).%n",
                opaqueCount, translucentCount);
        System.out.printf("Total: %s  ->  %s   (%s)%n",
                human(totalBefore), human(totalAfter), pct(totalBefore, totalAfter));
        if (!failures.isEmpty()) {
            System.out.println("\nFailures:");
            failures.forEach(f -> System.out.println("  " + f));
            System.exit(1);
        }
    }

    /** Outcome of a single PNG conversion; accumulated by {@link #main} for the summary. */
    private static final class Result {
        long beforeBytes;
        long afterBytes;
        boolean hadAlpha;
    }

    /**
     * Writes the colour JPEG and, if any pixel is not fully opaque, the
     * alpha-as-greyscale JPEG for the supplied PNG.
     */
    static Result convert(File png, float quality) throws IOException {
        BufferedImage src = ImageIO.read(png);
        if (src == null) {
            throw new IOException("unsupported or corrupt PNG");
        }
        int w = src.getWidth();
        int h = src.getHeight();

        String base = stripExt(png.getName());
        File colourFile = new File(png.getParentFile(), base + ".jpg");
        File alphaFile  = new File(png.getParentFile(), base + ALPHA_SUFFIX);

        BufferedImage colour = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // This is only a model-level check. anyTransparent below decides whether the alpha file is
        // actually written.
        boolean hasAlpha = src.getColorModel().hasAlpha();
        BufferedImage alpha = hasAlpha ? new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY) : null;
        boolean anyTransparent = false;

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = src.getRGB(x, y);
                // The alpha byte is masked off because the TYPE_INT_RGB target holds only RGB.
                colour.setRGB(x, y, argb & 0x00FFFFFF);
                if (hasAlpha) {
                    int a = (argb >>> 24) & 0xFF;
                    if (a != 255) anyTransparent = true;
                    // The same value in R, G and B gives grey level a, so 255 becomes white
                    // (opaque) and 0 becomes black.
                    alpha.setRGB(x, y, (a << 16) | (a << 8) | a);
                }
            }
        }

        writeJpeg(colour, colourFile, quality);

        Result result = new Result();
        // afterBytes adds the alpha file size below only when that file is written.
        result.beforeBytes = png.length();
        result.afterBytes  = colourFile.length();
        result.hadAlpha    = anyTransparent;
        if (anyTransparent) {
            writeJpeg(alpha, alphaFile, quality);
            result.afterBytes += alphaFile.length();
        } else {
            // No alpha — make sure no stale .alpha.jpg survives from a previous run.
            if (alphaFile.exists()) alphaFile.delete();
        }
        return result;
    }

    /** Writes {@code img} as a JPEG at the requested quality via {@link ImageWriter}. */
    private static void writeJpeg(BufferedImage img, File out, float quality) throws IOException {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpg");
        if (!writers.hasNext()) {
            throw new IOException("no JPEG ImageWriter available");
        }
        ImageWriter writer = writers.next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality);
        // Existing .jpg files are overwritten; writer.dispose() runs even if writing fails.
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(img, null, null), param);
        } finally {
            writer.dispose();
        }
    }

    private static String stripExt(String name) {
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps names like ".png" whole instead of producing an empty base name.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String human(long bytes) {
        if (bytes < 1024)              return bytes + " B";
        if (bytes < 1024 * 1024)       return String.format("%.1f KB", bytes / 1024.0);
        return String.format("%.2f MB", bytes / (1024.0 * 1024.0));
    }

    private static String pct(long before, long after) {
        if (before == 0) return "—";
        // Negative when the JPEGs are larger; for example, 100 bytes to 150 bytes prints "-50%
        // smaller".
        double saved = 100.0 * (before - after) / before;
        return String.format("%.0f%% smaller", saved);
    }
}
