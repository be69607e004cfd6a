package com.cyverel.utils;

import java.io.File;
import java.nio.file.Files;

/**
 * Tests for {@link FileUtils} rules the callers rely on: temp files named after any project name,
 * sizes summed over nested folders, and an empty extension for a file without one.
 */
public final class FileUtilsTests {

    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) throws Exception {
        File tmp = Files.createTempDirectory("file-utils-test").toFile();
        try {
            File backup = FileUtils.createTempFile("A/b", ".backup");
            check("F1 temp file from a short name with a separator",
                    backup.exists() && backup.getName().endsWith(".backup") && !backup.getName().contains("/"));
            backup.delete();

            new File(tmp, "a/b").mkdirs();
            Files.write(new File(tmp, "top.bin").toPath(), new byte[10]);
            Files.write(new File(tmp, "a/b/deep.bin").toPath(), new byte[32]);
            check("F2 total size counts nested files", FileUtils.calculateTotalSize(tmp) == 42);

            check("F3 no extension gives \"\"", "".equals(FileUtils.getFileExtension(new File(tmp, "README"))));
        } catch (Throwable t) {
            t.printStackTrace();
            failed++;
        } finally {
            FileUtils.deleteDirectory(tmp);
        }
        System.out.println("FileUtilsTests: " + passed + " passed, " + failed + " failed");
        System.exit(failed == 0 ? 0 : 1);
    }

    private static void check(String name, boolean ok) {
        if (ok) passed++; else failed++;
        System.out.println((ok ? "  PASS  " : "  FAIL  ") + name);
    }
}
