/*
 * Runs a standalone stress check of PersistenceHandler.atomicSave. Sixty-four threads are released
 * together by one latch, and each writes its own numbered payload through its own temp file to one
 * shared destination. Once a second latch shows every thread has finished, it checks for
 * exceptions, each thread's success flag, whether the final file exists and what its content looks
 * like, and whether any .tmp or -old files are left. It then tries to delete the temp directory.
 * Each check updates the passed/failed counters through record, and main exits with status 1 if
 * any check failed or the runner threw.
 */
package com.cyverel.io;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Stress/regression test for {@link PersistenceHandler#atomicSave}: many concurrent saves of the
 * SAME destination must never produce a corrupt, empty, or missing file, and must leave no
 * temporary files behind.
 */
public final class AtomicSavePersistenceTests {

    /**
     * Only the main thread changes these, through record, so they need no synchronization.
     */
    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) {
        try {
            concurrentSameFileSaves();
        } catch (Throwable t) {
            System.err.println("Fatal error in test runner:");
            t.printStackTrace();
            // A throw out of the runner counts as one extra failure, so the exit code is nonzero
            // even if no check recorded one.
            failed++;
        }

        System.out.println();
        System.out.println("====================================");
        System.out.println(" AtomicSavePersistence: " + passed + " passed, " + failed + " failed");
        System.out.println("====================================");
        System.exit(failed == 0 ? 0 : 1);
    }

    /** Many threads saving the SAME file concurrently must never corrupt or lose it. */
    private static void concurrentSameFileSaves() throws Exception {
        System.out.println("\n--- concurrent saves of the same destination ---");

        File dir = Files.createTempDirectory("atomicsave-test").toFile();
        File finalFile = new File(dir, "file-list.json");

        int n = 64;
        // start holds every worker until all 64 threads exist, so the saves overlap as much as
        // possible.
        CountDownLatch start = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(n);
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        // Each thread writes only its own slot, and done.await() makes all the slots visible to
        // the main thread before they are read.
        boolean[] results = new boolean[n];

        for (int i = 0; i < n; i++) {
            final int idx = i;
            new Thread(() -> {
                try {
                    start.await();
                    // Unique temp per thread, but all targeting the SAME destination — exact shape
                    // of concurrently writing two different documents to one file.
                    File tmp = new File(dir, "file-list.json-" + idx + ".tmp");
                    results[idx] = PersistenceHandler.atomicSave(tmp, finalFile, "payload-" + idx);
                } catch (Throwable e) {
                    errors.add(e);
                } finally {
                    done.countDown();
                }
            }, "atomicSave-" + idx).start();
        }
        start.countDown();
        done.await();

        if (!errors.isEmpty()) {
            errors.get(0).printStackTrace();
        }

        truthy("C1 no exceptions thrown by concurrent saves", errors.isEmpty());

        boolean allOk = true;
        for (boolean r : results) {
            if (!r) {
                allOk = false;
                break;
            }
        }
        truthy("C2 every save reported success", allOk);
        truthy("C3 final file exists", finalFile.exists());

        String content = finalFile.exists() ? Files.readString(finalFile.toPath()) : "";
        // A truncated, empty or missing file fails the quote-prefix test or the closing-quote
        // test, because a missing file reads as the empty string here.
        truthy("C4 final content is one intact saved payload (no torn write): " + content,
               content.startsWith("\"payload-") && content.endsWith("\""));

        // No debris should be left behind by any racing thread.
        File[] leftovers = dir.listFiles((d, name) -> name.endsWith(".tmp") || name.endsWith("-old"));
        eq("C5 no .tmp/-old leftovers", 0, leftovers == null ? 0 : leftovers.length);
        File[] remaining = dir.listFiles();
        // Exactly one entry, the destination, must remain, because every per-thread temp name must
        // have been consumed or removed.
        eq("C6 only the final file remains", 1, remaining == null ? 0 : remaining.length);

        // Cleanup
        if (remaining != null) {
            for (File f : remaining) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        }
        //noinspection ResultOfMethodCallIgnored
        dir.delete();
    }


    private static void eq(String name, Object expected, Object actual) {
        // Boxed counts compare with equals, so an int 0 matches the Integer 0 produced by the
        // length checks.
        boolean ok = (expected == null) ? actual == null : expected.equals(actual);
        record(name, ok, ok ? null : "expected=" + expected + " actual=" + actual);
    }

    private static void truthy(String name, boolean ok) {
        record(name, ok, ok ? null : "expected true");
    }

    private static void record(String name, boolean ok, String detail) {
        if (ok) {
            passed++;
            System.out.println("  PASS  " + name);
        } else {
            failed++;
            System.out.println("  FAIL  " + name + (detail == null ? "" : " — " + detail));
        }
    }
}
