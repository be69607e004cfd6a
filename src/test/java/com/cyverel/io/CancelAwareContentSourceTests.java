package com.cyverel.io;

import com.backblaze.b2.client.contentSources.B2ContentSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tests for {@link CancelAwareContentSource}, the B2 content source decorator
 * whose read-path gate makes an upload stop at the next read once canceled.
 *
 * <p>Covers: pass-through when not canceled, throwing on the next read after a
 * cancel (single-byte and array reads), closing the delegate stream on cancel,
 * blocking while paused, and delegating the metadata (length, sha1, mtime).
 *
 * <p>Uses in-memory fakes only. Plain-Java entry point (no JUnit).
 */
public final class CancelAwareContentSourceTests {

    /**
     * Counters are static, so each run of main starts from zero only because the JVM is fresh.
     */
    private static int passed = 0;
    private static int failed = 0;

    // --- gate fixtures ---------------------------------------------------
    private static final CancelAwareContentSource.ReadGate OPEN = () -> {};
    /**
     * Throws on every call, including the first check before any byte is read.
     */
    private static final CancelAwareContentSource.ReadGate ABORT = () -> {
        throw new IOException("Upload canceled by user.");
    };

    public static void main(String[] args) {
        try {
            readsThroughWhenNotCanceled();
            throwsWhenCanceledUpFront();
            throwsWhenFlippedMidStream();
            throwsOnArrayReadWhenCanceled();
            closesDelegateStreamOnCancel();
            blocksWhilePausedThenResumes();
            delegatesMetadata();
        } catch (Throwable t) {
            System.err.println("Fatal error in test runner:");
            t.printStackTrace();
            failed++;
        }

        System.out.println();
        System.out.println("====================================");
        System.out.println(" results: " + passed + " passed, " + failed + " failed");
        System.out.println("====================================");
        // A non-zero exit code lets a build script treat any failure, including a fatal runner
        // error, as a failed run.
        System.exit(failed == 0 ? 0 : 1);
    }

    /** Tests: an uncanceled read passes through every byte, in order. */
    private static void readsThroughWhenNotCanceled() throws Exception {
        byte[] data = {1, 2, 3, 4, 5};
        CancelAwareContentSource src = new CancelAwareContentSource(new FakeSource(data), OPEN);
        try (InputStream in = src.createInputStream()) {
            byte[] read = in.readAllBytes();
            check("reads all bytes when not canceled", Arrays.equals(data, read),
                    "read=" + Arrays.toString(read));
        }
    }

    /** Tests: cancel set BEFORE stream creation → first read() throws. */
    private static void throwsWhenCanceledUpFront() throws Exception {
        CancelAwareContentSource src = new CancelAwareContentSource(
                new FakeSource(new byte[]{1, 2, 3}), ABORT);
        try (InputStream in = src.createInputStream()) {
            check("read() throws when canceled up front", readThrows(in),
                    "expected IOException");
        }
    }

    /** Tests: cancel flipped mid-stream → the very next read throws. */
    private static void throwsWhenFlippedMidStream() throws Exception {
        // AtomicBoolean makes the flip visible to the gate without extra locking, even though this
        // test reads on one thread.
        AtomicBoolean cancel = new AtomicBoolean(false);
        CancelAwareContentSource.ReadGate gate = () -> {
            if (cancel.get())
                throw new IOException("Upload canceled by user.");
        };
        CancelAwareContentSource src = new CancelAwareContentSource(
                new FakeSource(new byte[]{1, 2, 3, 4, 5}), gate);
        try (InputStream in = src.createInputStream()) {
            int first = in.read();
            // Flipped between reads, so the pre-read check of the next call must be what throws.
            cancel.set(true);
            check("read() throws after cancel flips mid-stream", first == 1 && readThrows(in),
                    "first=" + first);
        }
    }

    /** Tests: byte[] reads are gated too, not only single-byte read(). */
    private static void throwsOnArrayReadWhenCanceled() throws Exception {
        CancelAwareContentSource src = new CancelAwareContentSource(
                new FakeSource(new byte[]{1, 2, 3, 4}), ABORT);
        try (InputStream in = src.createInputStream()) {
            boolean threw = false;
            // Goes through read(byte[]), which FilterInputStream routes to the gated read(byte[],
            // int, int).
            try { in.read(new byte[4]); } catch (IOException e) { threw = true; }
            check("read(byte[]) throws when canceled", threw, "expected IOException");
        }
    }

    /** Tests: a cancel must close the DELEGATE stream, not just abandon it. */
    private static void closesDelegateStreamOnCancel() throws Exception {
        FakeSource fake = new FakeSource(new byte[]{1, 2, 3, 4, 5});
        CancelAwareContentSource src = new CancelAwareContentSource(fake, ABORT);
        InputStream in = src.createInputStream();
        try {
            // The fake records closure from its own close(), so this proves the gate closed it,
            // not the try-with-resources.
            in.read(); // throws via the gate
        } catch (IOException ignored) {
        }
        check("delegate stream is closed on cancel (no leak)", fake.lastStreamClosed.get(),
                "stream was left open");
        // Closing again after the gate closed the delegate must not throw for the test to finish.
        in.close();
    }

    /** Tests: pause = gate blocks; cancel-awareness must not turn a pause into an error. */
    private static void blocksWhilePausedThenResumes() throws Exception {
        AtomicBoolean paused = new AtomicBoolean(true);
        Object lock = new Object();
        CancelAwareContentSource.ReadGate gate = () -> {
            synchronized (lock) {
                while (paused.get()) {
                    // The timed wait re-checks the flag every 200 ms, so a missed notify only
                    // delays the resume.
                    try { lock.wait(200); } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new IOException("interrupted");
                    }
                }
            }
        };
        CancelAwareContentSource src = new CancelAwareContentSource(
                new FakeSource(new byte[]{1, 2, 3}), gate);
        InputStream in = src.createInputStream();

        // -99 is a sentinel meaning the read has not returned yet; -1 marks an IOException.
        AtomicInteger first = new AtomicInteger(-99);
        Thread reader = new Thread(() -> {
            try { first.set(in.read()); } catch (IOException e) { first.set(-1); }
        }, "paused-reader");
        reader.start();
        // A timing-based check: if the reader thread is slow to start, it may not have reached the
        // gate yet and the test can pass or fail spuriously.
        Thread.sleep(200); // reader should be parked on the gate
        boolean blockedWhilePaused = reader.isAlive() && first.get() == -99;

        // The flag is changed under the same lock the gate waits on, so the wakeup cannot be lost
        // between its check and its wait.
        synchronized (lock) { paused.set(false); lock.notifyAll(); }
        // Bounded join keeps a stuck gate from hanging the runner; first stays -99 and the check
        // fails.
        reader.join(2000);
        check("read blocks while paused, then returns after resume",
                blockedWhilePaused && first.get() == 1,
                "blockedWhilePaused=" + blockedWhilePaused + " first=" + first.get());
        in.close();
    }

    /** Tests: length/sha1/mtime delegate verbatim. */
    private static void delegatesMetadata() throws Exception {
        FakeSource fake = new FakeSource(new byte[]{1, 2, 3});
        CancelAwareContentSource src = new CancelAwareContentSource(fake, OPEN);
        check("getContentLength delegates", src.getContentLength() == 3,
                "len=" + src.getContentLength());
        check("getSha1OrNull delegates", "stub-sha1".equals(src.getSha1OrNull()),
                "sha1=" + src.getSha1OrNull());
        check("getSrcLastModifiedMillisOrNull delegates",
                Long.valueOf(4242L).equals(src.getSrcLastModifiedMillisOrNull()),
                "v=" + src.getSrcLastModifiedMillisOrNull());
    }

    // --- helpers ---------------------------------------------------------

    /** In-memory ContentSource; remembers whether its stream was closed. */
    private static final class FakeSource implements B2ContentSource {
        private final byte[] data;
        private final AtomicBoolean lastStreamClosed = new AtomicBoolean(false);

        FakeSource(byte[] data) { this.data = data; }

        @Override
        public InputStream createInputStream() {
            // Reset on each new stream so the flag reflects only the most recently created stream.
            lastStreamClosed.set(false);
            return new ByteArrayInputStream(data) {
                @Override
                public void close() throws IOException {
                    lastStreamClosed.set(true);
                    super.close();
                }
            };
        }

        @Override
        public long getContentLength() {
            return data.length;
        }

        @Override
        public String getSha1OrNull() {
            return "stub-sha1";
        }

        @Override
        public Long getSrcLastModifiedMillisOrNull() {
            return 4242L;
        }
    }

    /** @return true if the stream's next read throws IOException. */
    private static boolean readThrows(InputStream in) {
        try {
            in.read();
            return false;
        } catch (IOException e) {
            return true;
        }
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
