/*
 * Creates two empty jars in a temp lib folder, runs pruneDevOnlyJars on it and passes only if the
 * qdox jar is gone and the fop jar is still there. An exception counts as one failure, and any
 * failure makes the exit status 1.
 */
package com.cyverel.utils.updates;

import java.io.File;
import java.nio.file.Files;

/**
 * Tests that {@link PostBuildProcess#pruneDevOnlyJars} removes only the dev-only jars from target/lib.
 */
public final class PostBuildProcessTests {

    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) {
        try {
            File lib = Files.createTempDirectory("lib").toFile();
            File qdox = new File(lib, "qdox-1.12.jar");
            File fop = new File(lib, "fop-2.10.jar");
            qdox.createNewFile();
            fop.createNewFile();
            PostBuildProcess.pruneDevOnlyJars(lib);
            check("P1 dev-only jar removed, runtime jar kept", !qdox.exists() && fop.exists());
            // Cleanup runs only when nothing threw; File.delete removes a directory only once it
            // is empty, so fop goes first.
            fop.delete();
            lib.delete();
        } catch (Throwable t) {
            t.printStackTrace();
            failed++;
        }
        System.out.println("PostBuildProcessTests: " + passed + " passed, " + failed + " failed");
        System.exit(failed == 0 ? 0 : 1);
    }

    private static void check(String name, boolean ok) {
        if (ok) passed++; else failed++;
        System.out.println((ok ? "  PASS  " : "  FAIL  ") + name);
    }
}
