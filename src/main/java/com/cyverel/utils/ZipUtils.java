package com.cyverel.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javafx.scene.control.ProgressBar;

/**
 * Zip helpers for project backups, support bundles and the templates archive.
 */
public class ZipUtils {

    /** Reads the current entry; the stream stays open for the next one. */
    public static byte[] readZipEntryToBytes(ZipInputStream zis) throws IOException {
        return zis.readAllBytes();
    }

    /**
     * Zips dir with its own name as the top folder. With closeWhenDone false the open stream is
     * returned so more entries can be added; the caller closes it.
     */
    public static ZipOutputStream zipDirectory(File dir, File zip, ProgressTracker tracker, boolean closeWhenDone) throws IOException {
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
        // Entry names use "/" on every OS: a folder "photos" yields "photos/", then
        // "photos/a.jpg".
        zipFile(dir, dir.getName() + "/", zos, tracker);
        if (closeWhenDone) zos.close();
        return zos;
    }

    /**
     * Adds a file as entryName, or a directory recursively with entryName (ending in "/") as its
     * prefix. The tracker may be null.
     */
    public static void zipFile(File file, String entryName, ZipOutputStream zos, ProgressTracker tracker) throws IOException {
        if (file.isDirectory()) {
            // Directory entries are written so that empty folders survive a round trip.
            zos.putNextEntry(new ZipEntry(entryName));
            zos.closeEntry();
            // listFiles order is unspecified, so entry order can differ between systems.
            for (File child : file.listFiles()) {
                zipFile(child, entryName + child.getName() + (child.isDirectory() ? "/" : ""), zos, tracker);
            }
            return;
        }
        zos.putNextEntry(new ZipEntry(entryName));
        try (InputStream in = new FileInputStream(file)) {
            copy(in, zos, tracker);
        }
        zos.closeEntry();
    }

    /** Extracts into destDir. */
    public static void unzip(String zipPath, String destDir, ProgressBar progressBar) throws IOException {
        try (ZipFile zip = new ZipFile(zipPath)) {
            ProgressTracker tracker = progressBar == null ? null
                    : new ProgressTracker(zip.stream().mapToLong(ZipEntry::getSize).sum(), progressBar, false);
            Path base = Path.of(destDir).toAbsolutePath().normalize();
            for (ZipEntry entry : Collections.list(zip.entries())) {
                // normalize folds "..": with base /dest, the entry "../x" becomes /x and is
                // rejected below.
                Path target = base.resolve(entry.getName()).normalize();
                if (!target.startsWith(base)) {
                    throw new IOException("Entry is outside the target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                // Parents are created here too, because a zip need not contain directory entries.
                Files.createDirectories(target.getParent());
                // Files.newOutputStream truncates an existing file, so extracting over a folder
                // replaces matching files.
                try (InputStream in = zip.getInputStream(entry); OutputStream out = Files.newOutputStream(target)) {
                    copy(in, out, tracker);
                }
            }
            if (tracker != null) tracker.done();
        }
    }

    public static boolean doesEntryExist(String zipPath, String entry) throws IOException {
        try (ZipFile zip = new ZipFile(zipPath)) {
            // Names must match exactly, and directory entries end in "/".
            return zip.getEntry(entry) != null;
        }
    }

    /** The first entry's top-level name, without a trailing "/". */
    public static String getFirstEntryName(String zipPath) throws IOException {
        try (ZipFile zip = new ZipFile(zipPath)) {
            // An empty zip makes nextElement throw NoSuchElementException.
            String name = zip.entries().nextElement().getName();
            int slash = name.indexOf('/');
            // "proj/img/a.jpg" gives "proj".
            return slash < 0 ? name : name.substring(0, slash);
        }
    }

    private static void copy(InputStream in, OutputStream out, ProgressTracker tracker) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
            if (tracker != null) tracker.bytesProcessed(n);
        }
    }
}
