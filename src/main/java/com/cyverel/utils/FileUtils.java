package com.cyverel.utils;

import java.awt.Desktop;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FilenameUtils;

/**
 * File helpers used across the app; text is always UTF-8.
 */
public class FileUtils {

    public static String readFromFile(File file) throws IOException {
        return Files.readString(file.toPath(), StandardCharsets.UTF_8);
    }

    public static void writeToFile(String text, File file) throws IOException {
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }

    /**
     * Reads the rest of the stream; with close false a ZipInputStream stays usable for the next entry.
     */
    public static String readFromInputStream(InputStream in, boolean close) throws IOException {
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        if (close) in.close();
        return text;
    }

    public static void writeStringToStream(String text, OutputStream out, boolean close) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
        if (close) out.close();
    }

    /**
     * Deletes a directory with its contents, or a plain file; false when something is left behind.
     */
    public static boolean deleteDirectory(File dir) {
        return org.apache.commons.io.FileUtils.deleteQuietly(dir);
    }

    public static void copyDirectory(File src, File dst) throws IOException {
        org.apache.commons.io.FileUtils.copyDirectory(src, dst);
    }

    public static void copyFile(File src, File dst) throws IOException {
        org.apache.commons.io.FileUtils.copyFile(src, dst);
    }

    /**
     * The prefix may be a project name, so characters not allowed in file names become "_".
     */
    public static File createTempFile(String prefix, String suffix) {
        try {
            return Files.createTempFile(prefix.replaceAll("[\\\\/:*?\"<>|]", "_"), suffix).toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Size of a file, or of everything under a directory, in bytes. */
    public static long calculateTotalSize(File file) {
        return org.apache.commons.io.FileUtils.sizeOf(file);
    }

    /** The extension without the dot, "" when there is none. */
    public static String getFileExtension(File file) {
        return FilenameUtils.getExtension(file.getName());
    }

    /** The file name without its directory and extension. */
    public static String getBaseName(String path) {
        return FilenameUtils.getBaseName(path);
    }

    /** Binary units, e.g. 1536 gives "1.5 KB". */
    public static String formatFileSize(long size) {
        if (size < 1024) return size + " B";
        int exp = (int) (Math.log(size) / Math.log(1024));
        return String.format("%.1f %sB", size / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
    }

    /** Opens the file on a thread of its own: Desktop.open hangs when called on the JavaFX thread. */
    public static void openInFileBrowser(File file) throws IOException {
        Thread.ofPlatform().daemon().start(() -> {
            try {
                Desktop.getDesktop().open(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException e) {
            // ignored
        }
    }
}
