/*
 * Checks UserPreferences against a file in a temp folder, reloading it after each change to see
 * what was persisted. It covers a setter saving without a save call, the token date, a deleted
 * last directory and a corrupt file. The folder is cleaned in finally, and the exit status is 1 on
 * any failure.
 */
package com.cyverel.utils;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;

/**
 * Plain-Java runner for {@link UserPreferences}: a value set persists without a save call, the
 * token date is stamped, and bad input falls back to defaults.
 */
public final class UserPreferencesTests {

    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) throws Exception {
        File dir = Files.createTempDirectory("prefs-test").toFile();
        File file = new File(dir, "preferences.json");
        try {
            // The value is set on the loaded instance with no save call; the next load reads it
            // back from the file.
            UserPreferences.load(file).setAuthToken("tok");

            UserPreferences r = UserPreferences.load(file);
            check("a value set survives a reload without a save", "tok".equals(r.getAuthToken()));
            check("token date stamped today", LocalDate.now().equals(r.getTokenCreatedDate()));

            File gone = new File(dir, "gone");
            gone.mkdir();
            // The directory exists when stored and is deleted afterwards, so a fresh load must
            // report it as null.
            r.setLastAccessedDirectory(gone);
            gone.delete();
            check("deleted last directory reads as null", UserPreferences.load(file).getLastAccessedDirectory() == null);

            // Overwrites the file with broken JSON; loading must fall back to defaults instead of
            // throwing.
            Files.writeString(file.toPath(), "{not json");
            UserPreferences bad = UserPreferences.load(file);
            // The defaults checked are no user id and telemetry enabled.
            check("unreadable file gives defaults", bad.getUserId() == null && bad.isTelemetryEnabled());
        } catch (Throwable t) {
            t.printStackTrace();
            failed++;
        } finally {
            // Deletes the files first, because File.delete removes only an empty folder.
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
