package com.cyverel.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Tests for {@link ZipUtils}: the project backup layout (one top folder named after the project
 * directory), the restore round trip, zip-slip refusal and reading nested template entries.
 */
public final class ZipUtilsTests {

    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) throws Exception {
        File tmp = Files.createTempDirectory("zip-utils-test").toFile();
        try {
            backupLayoutAndRestore(tmp);
            zipSlipRefused(tmp);
            entriesReadInSequence(tmp);
        } catch (Throwable t) {
            t.printStackTrace();
            failed++;
        } finally {
            FileUtils.deleteDirectory(tmp);
        }
        System.out.println("ZipUtilsTests: " + passed + " passed, " + failed + " failed");
        System.exit(failed == 0 ? 0 : 1);
    }

    /** zipDirectory keeps the stream open for the video entry, as ProjectUtils.backupProject does. */
    private static void backupLayoutAndRestore(File tmp) throws Exception {
        File project = new File(tmp, "proj-id");
        new File(project, "products/p1").mkdirs();
        Files.writeString(new File(project, "products/p1/p1.json").toPath(), "{\"a\":1}");
        File video = new File(tmp, "clip.mp4");
        Files.writeString(video.toPath(), "video");
        File zip = new File(tmp, "backup.zip");

        ZipOutputStream zos = ZipUtils.zipDirectory(project, zip, null, false);
        ZipUtils.zipFile(video, "user_flippad_video", zos, null);
        zos.close();

        check("Z1 first entry is the project folder name", "proj-id".equals(ZipUtils.getFirstEntryName(zip.getPath())));
        check("Z2 nested file is under the top folder", ZipUtils.doesEntryExist(zip.getPath(), "proj-id/products/p1/p1.json"));
        check("Z3 appended entry kept after close", ZipUtils.doesEntryExist(zip.getPath(), "user_flippad_video"));

        File restore = new File(tmp, "restore");
        ZipUtils.unzip(zip.getPath(), restore.getPath(), null);
        File back = new File(restore, "proj-id/products/p1/p1.json");
        check("Z4 unzip restores the nested file", back.exists() && "{\"a\":1}".equals(Files.readString(back.toPath())));
    }

    private static void zipSlipRefused(File tmp) throws Exception {
        File zip = new File(tmp, "evil.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            zos.putNextEntry(new ZipEntry("../escaped.txt"));
            zos.write(1);
            zos.closeEntry();
        }
        File dest = new File(tmp, "slip/inner");
        boolean refused = false;
        try {
            ZipUtils.unzip(zip.getPath(), dest.getPath(), null);
        } catch (java.io.IOException e) {
            refused = true;
        }
        check("Z5 entry outside the target is refused", refused && !new File(tmp, "slip/escaped.txt").exists());
    }

    /** Template entries are read one after another from the same stream (PersistenceHandler.loadTemplates). */
    private static void entriesReadInSequence(File tmp) throws Exception {
        File zip = new File(tmp, "tpl.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            zos.putNextEntry(new ZipEntry("layout.json"));
            FileUtils.writeStringToStream("layout", zos, false);
            zos.putNextEntry(new ZipEntry("digest.json"));
            zos.write("digest".getBytes());
            zos.closeEntry();
        }
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip))) {
            zis.getNextEntry();
            String layout = FileUtils.readFromInputStream(zis, false);
            zis.getNextEntry();
            String digest = new String(ZipUtils.readZipEntryToBytes(zis));
            check("Z6 consecutive entries read from one open stream", "layout".equals(layout) && "digest".equals(digest));
        }
    }

    private static void check(String name, boolean ok) {
        if (ok) passed++; else failed++;
        System.out.println((ok ? "  PASS  " : "  FAIL  ") + name);
    }
}
