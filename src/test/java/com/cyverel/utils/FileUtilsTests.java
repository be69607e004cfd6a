/*
 * Checks as a plain main program that FileUtils.createTempFile accepts a project name holding a
 * path separator, and exits with status 1 on failure.
 */
package com.cyverel.utils;

import java.io.File;

/**
 * Tests for {@link FileUtils} rules the callers rely on: temp files named after any project name.
 */
public final class FileUtilsTests {

    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) {
        try {
            File backup = FileUtils.createTempFile("A/b", ".backup");
            // The "/" in "A/b" must not reach the file name, and the given suffix must be kept.
            check("F1 temp file from a short name with a separator",
                    backup.exists() && backup.getName().endsWith(".backup") && !backup.getName().contains("/"));
            // The temp file is removed only when no exception was thrown before this line.
            backup.delete();
        } catch (Throwable t) {
            t.printStackTrace();
            failed++;
        }
        System.out.println("FileUtilsTests: " + passed + " passed, " + failed + " failed");
        System.exit(failed == 0 ? 0 : 1);
    }

    private static void check(String name, boolean ok) {
        if (ok) passed++; else failed++;
        System.out.println((ok ? "  PASS  " : "  FAIL  ") + name);
    }
}
