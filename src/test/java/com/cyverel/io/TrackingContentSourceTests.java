package com.cyverel.io;

import com.cyverel.utils.ProgressTracker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Integration tests for {@link TrackingContentSource}.
 *
 * <p>Checks that the progress tracker counts the bytes actually read from the
 * stream, and that {@code skip()} calls are not counted.
 *
 * <p>The tracker is created WITHOUT running its constructor via
 * {@link sun.misc.Unsafe#allocateInstance}, and its {@code started} field is
 * set directly so that bytes read are counted immediately.
 *
 * <p>Plain-Java entry point (no JUnit).
 */
public final class TrackingContentSourceTests {

    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) throws Exception {
        // Tests are not wrapped in try/catch, so an exception ends the run before the summary and
        // exit code.
        readsCountedSkipsNot();
        singleByteReadsAreCounted();
        fullReadCountsWholeFile();

        System.out.println();
        System.out.println("====================================");
        System.out.println(" results: " + passed + " passed, " + failed + " failed");
        System.out.println("====================================");
        System.exit(failed == 0 ? 0 : 1);
    }

    /**
     * Tests: read 100 + SKIP 200 + read 100 → processed == 200.
     * Only read bytes count; skipped bytes do not.
     */
    private static void readsCountedSkipsNot() throws Exception {
        File f = tempFile(1000);
        try {
            ProgressTracker tracker = headlessTracker();
            // TrackingContentSource takes the file directly, so each createInputStream opens it
            // from position 0.
            TrackingContentSource src = new TrackingContentSource(f, tracker);
            try (InputStream in = src.createInputStream()) {
                readFully(in, new byte[100]);
                long skipped = skipFully(in, 200);
                check("skip moved 200 bytes", skipped == 200, "skipped=" + skipped);
                // 100 + 200 + 100 = 400 bytes of a 1000-byte file are passed, but only the 200
                // read bytes must count.
                readFully(in, new byte[100]);
            }
            check("reads counted, skips not → processed == 200",
                    tracker.getProcessed() == 200, "processed=" + tracker.getProcessed());
        } finally {
            f.delete();
        }
    }

    /**
     * Tests: single-byte read() is counted.
     */
    private static void singleByteReadsAreCounted() throws Exception {
        File f = tempFile(10);
        try {
            ProgressTracker tracker = headlessTracker();
            TrackingContentSource src = new TrackingContentSource(f, tracker);
            try (InputStream in = src.createInputStream()) {
                in.read();
                in.read();
            }
            check("single-byte read() counted → processed == 2",
                    tracker.getProcessed() == 2, "processed=" + tracker.getProcessed());
        } finally {
            f.delete();
        }
    }

    /**
     * Tests: reading a whole file advances processed to exactly the file size.
     */
    private static void fullReadCountsWholeFile() throws Exception {
        File f = tempFile(4096);
        try {
            ProgressTracker tracker = headlessTracker();
            TrackingContentSource src = new TrackingContentSource(f, tracker);
            try (InputStream in = src.createInputStream()) {
                in.readAllBytes();
            }
            check("full read → processed == file size (4096)",
                    tracker.getProcessed() == 4096, "processed=" + tracker.getProcessed());
        } finally {
            f.delete();
        }
    }

    /** Real tracker without running its ctor, marked as started. */
    private static ProgressTracker headlessTracker() throws Exception {
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Unsafe unsafe = (Unsafe) theUnsafe.get(null);
        // allocateInstance skips every constructor, so fields start at their defaults (null, 0,
        // false) and any UI setup is bypassed.
        ProgressTracker tracker = (ProgressTracker) unsafe.allocateInstance(ProgressTracker.class);
        // started is false after allocation; flip it to true so reads are counted.
        Field started = ProgressTracker.class.getDeclaredField("started");
        started.setAccessible(true);
        started.setBoolean(tracker, true);
        return tracker;
    }

    private static File tempFile(long size) throws IOException {
        File f = File.createTempFile("tcs-it-", ".bin");
        f.deleteOnExit();
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            // setLength extends the file with zero bytes, so a test file of any size is created
            // without writing data.
            raf.setLength(size); // zeros — content irrelevant to counting
        }
        return f;
    }

    /** Reads until the stream is exhausted or the buffer is full. */
    private static void readFully(InputStream in, byte[] buf) throws IOException {
        int off = 0;
        while (off < buf.length) {
            int r = in.read(buf, off, buf.length - off);
            // Stops at end of file, so a short file leaves the buffer partly filled without an
            // error.
            if (r < 0) break;
            off += r;
        }
    }

    /** Skips up to {@code n} bytes; returns how many were actually skipped. */
    private static long skipFully(InputStream in, long n) throws IOException {
        long remaining = n;
        while (remaining > 0) {
            long s = in.skip(remaining);
            // skip may return 0 without reaching end of stream; stopping there prevents an endless
            // loop and reports the shortfall.
            if (s <= 0) break;
            remaining -= s;
        }
        return n - remaining;
    }

    private static void check(String name, boolean ok, String detail) {
        if (ok) {
            passed++;
            System.out.println("  PASS  " + name);
        } else {
            failed++;
            System.out.println("  FAIL  " + name + " — " + detail);
        }
    }
}
