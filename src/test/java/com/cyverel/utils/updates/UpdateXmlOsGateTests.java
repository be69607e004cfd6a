package com.cyverel.utils.updates;

/**
 * Assertion-based gate tests for UpdateXmlGenerator.isWindowsOnlyLib().
 *
 * The OS-gate predicate decides which jars get a Windows OS restriction
 * in update.xml, so the classifier is covered here.
 *
 * Plain Java main; exits with status 1 if any check fails.
 */
public final class UpdateXmlOsGateTests {

    /**
     * Counters shared by every check; main's exit code depends only on failed.
     */
    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) {
        // --- the windows-only zone the gate exists for ---
        gated("jna-5.13.0.jar");
        gated("jna-platform-5.13.0.jar");
        // Upper-case spelling must classify the same.
        gated("JNA-5.13.0.jar");

        // --- cross-platform libs ---
        crossPlatform("fontbox-2.0.32.jar");
        crossPlatform("fop-core-2.9.jar");
        crossPlatform("update4j-1.5.9.jar");
        crossPlatform("jackson-databind-2.17.0.jar");
        crossPlatform("JImageHash-1.0.0.jar");
        crossPlatform("JTransforms-3.1.jar");
        crossPlatform("app.jar");
        crossPlatform("templates.zip");

        // --- boundaries ---
        crossPlatform("something-jna-ish.jar");   // does not start with the prefix
        crossPlatform("jna-5.13.0.dll");          // right prefix, wrong extension
        crossPlatform("jna-notes.txt");           // right prefix, wrong extension
        // Covers the null guard: a null name is classified as cross-platform instead of throwing.
        crossPlatform(null);

        System.out.println();
        System.out.println("====================================");
        System.out.println(" UpdateXml OS gate: " + passed + " passed, " + failed + " failed");
        System.out.println("====================================");
        // A nonzero exit lets a build script detect a failure without a test framework.
        System.exit(failed == 0 ? 0 : 1);
    }

    private static void gated(String fileName) {
        check(fileName, true);
    }

    private static void crossPlatform(String fileName) {
        check(fileName, false);
    }

    /**
     * Prints each result rather than stopping at the first failure, so one run reports every
     * misclassification.
     */
    private static void check(String fileName, boolean expectWindowsOnly) {
        boolean actual = UpdateXmlGenerator.isWindowsOnlyLib(fileName);
        if (actual == expectWindowsOnly) {
            passed++;
            System.out.println("PASS: " + fileName + " -> windowsOnly=" + actual);
        } else {
            failed++;
            System.out.println("FAIL: " + fileName + " -> windowsOnly=" + actual
                    + " (expected " + expectWindowsOnly + ")");
        }
    }
}
