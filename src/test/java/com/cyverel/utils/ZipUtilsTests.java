/*
 * Builds a small project folder and a separate video file in a temp directory, zips the folder,
 * appends the video through the same still-open stream, then checks entry names in the archive and
 * unzips it to compare one file's text. Results go into two static counters through check; main
 * prints them and exits with 1 if any check failed or the test threw, a throw counting as one
 * failure.
 */
package com.cyverel.utils;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipOutputStream;

/**
 * Tests for {@link ZipUtils}: the project backup layout (one top folder named after the project
 * directory) and the restore round trip.
 */
public final class ZipUtilsTests {

    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) throws Exception {
        File tmp = Files.createTempDirectory("zip-utils-test").toFile();
        try {
            backupLayoutAndRestore(tmp);
        } catch (Throwable t) {
            t.printStackTrace();
            failed++;
        } finally {
            // Runs after a pass or a throw, so the zip and the restored copy under tmp are removed
            // too.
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

        // The video sits outside the project folder, so it enters the archive only through the
        // explicit zipFile call, under the entry name chosen there.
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

    private static void check(String name, boolean ok) {
        if (ok) passed++; else failed++;
        System.out.println((ok ? "  PASS  " : "  FAIL  ") + name);
    }
}
