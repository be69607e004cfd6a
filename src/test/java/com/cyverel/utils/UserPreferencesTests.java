package com.cyverel.utils;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;

/**
 * Plain-Java runner for {@link UserPreferences}: the file is created by load, every setter
 * persists without a save call, the token date is stamped, and bad input falls back to defaults.
 */
public final class UserPreferencesTests {

    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) throws Exception {
        File dir = Files.createTempDirectory("prefs-test").toFile();
        File file = new File(dir, "preferences.json");
        try {
            UserPreferences prefs = UserPreferences.load(file);
            check("load creates the file", file.isFile());

            prefs.setAuthToken("tok");
            prefs.setUserId("u1");
            prefs.setDownloadId("d1");
            prefs.setEmail("a@b.c");
            prefs.setTelemetryEnabled(false);
            prefs.setLastAccessedDirectory(dir);
            prefs.setLogoFilePath("/logo.png");
            prefs.setBookPhotosThumbnailScale(1.5);
            prefs.setBookCoverThumbnailScale(2.5);
            prefs.setBookPagesThumbnailScale(3.5);
            prefs.setBookCoverSplitPosition(0.25);
            prefs.setBookPagesSplitPosition(0.75);
            prefs.setDefaultBoxTheme("DARK");

            UserPreferences r = UserPreferences.load(file);
            check("every setter persists", "tok".equals(r.getAuthToken()) && "u1".equals(r.getUserId())
                    && "d1".equals(r.getDownloadId()) && "a@b.c".equals(r.getEmail()) && !r.isTelemetryEnabled()
                    && dir.getAbsoluteFile().equals(r.getLastAccessedDirectory())
                    && "/logo.png".equals(r.getLogoFilePath())
                    && Double.valueOf(1.5).equals(r.getBookPhotosThumbnailScale())
                    && Double.valueOf(2.5).equals(r.getBookCoverThumbnailScale())
                    && Double.valueOf(3.5).equals(r.getBookPagesThumbnailScale())
                    && Double.valueOf(0.25).equals(r.getBookCoverSplitPosition())
                    && Double.valueOf(0.75).equals(r.getBookPagesSplitPosition())
                    && r.hasDefaultBoxTheme() && "DARK".equals(r.getDefaultBoxTheme()));
            check("token date stamped today", LocalDate.now().equals(r.getTokenCreatedDate()));

            File gone = new File(dir, "gone");
            gone.mkdir();
            r.setLastAccessedDirectory(gone);
            gone.delete();
            check("deleted last directory reads as null", UserPreferences.load(file).getLastAccessedDirectory() == null);

            Files.writeString(file.toPath(), "{not json");
            UserPreferences bad = UserPreferences.load(file);
            check("unreadable file gives defaults", bad.getUserId() == null && bad.isTelemetryEnabled());
        } catch (Throwable t) {
            t.printStackTrace();
            failed++;
        } finally {
            for (File f : dir.listFiles()) f.delete();
            dir.delete();
        }
        System.out.println("UserPreferencesTests: " + passed + " passed, " + failed + " failed");
        System.exit(failed == 0 ? 0 : 1);
    }

    private static void check(String name, boolean ok) {
        if (ok) {
            passed++;
            System.out.println("  PASS  " + name);
        } else {
            failed++;
            System.out.println("  FAIL  " + name);
        }
    }
}
