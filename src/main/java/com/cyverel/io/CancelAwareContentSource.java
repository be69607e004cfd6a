package com.cyverel.io;

import com.backblaze.b2.client.contentSources.B2ContentSource;
import com.backblaze.b2.client.exceptions.B2Exception;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decorator over a {@link B2ContentSource} that consults a {@link ReadGate}
 * around every read and skip of the stream it creates, so a cancel requested
 * during an upload takes effect at the next read instead of only after the
 * current transfer completes.
 *
 * <p>When the gate throws, the underlying stream is closed and the gate's
 * {@link IOException} is rethrown unchanged.
 */
public final class CancelAwareContentSource implements B2ContentSource {

    /** Throws when the job has been canceled; no-op otherwise. */
    @FunctionalInterface
    public interface ReadGate {
        /**
         * Implementations may block to hold a read while paused; throwing IOException is what
         * aborts the stream.
         */
        void check() throws IOException;
    }

    private final B2ContentSource delegate;
    private final ReadGate gate;

    public CancelAwareContentSource(B2ContentSource delegate, ReadGate gate) {
        this.delegate = delegate;
        this.gate = gate;
    }

    @Override
    public InputStream createInputStream() throws IOException, B2Exception {
        // The gate is not consulted here, so creating the stream succeeds even after a cancel; the
        // first read or skip is what throws.
        return new CancelAwareInputStream(delegate.createInputStream(), gate);
    }

    @Override
    public long getContentLength() throws IOException {
        return delegate.getContentLength();
    }

    @Override
    public String getSha1OrNull() throws IOException {
        return delegate.getSha1OrNull();
    }

    @Override
    public Long getSrcLastModifiedMillisOrNull() {
        // Only the mtime lookup swallows IOException; length and SHA-1 failures still propagate to
        // the caller.
        try {
            return delegate.getSrcLastModifiedMillisOrNull();
        } catch (IOException e) {
            return null; // mtime is best-effort; never fail the upload for it
        }
    }

    /**
     * Gates every read and skip: the gate is checked before each call and
     * again after it, so a cancel issued while a call was blocked is seen
     * before the data is handed on.
     */
    private static final class CancelAwareInputStream extends FilterInputStream {
        private final ReadGate gate;

        CancelAwareInputStream(InputStream in, ReadGate gate) {
            super(in);
            this.gate = gate;
        }

        /**
         * Closing before rethrowing means a canceled upload releases the delegate stream even if
         * the caller never calls close().
         */
        private void gateCheck() throws IOException {
            try {
                gate.check();
            } catch (IOException e) {
                try {
                    super.close(); // close the underlying stream on cancel
                } catch (IOException ignored) {
                }
                // The gate's own exception is rethrown so callers see its message, not a close
                // failure.
                throw e;
            }
        }

        @Override
        public int read() throws IOException {
            gateCheck();
            int b = super.read();
            gateCheck(); // re-check after the blocking read: a cancel issued
                         // during the read must stop the byte from being returned
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            gateCheck();
            int n = super.read(b, off, len);
            // The post-read check is skipped when n is 0 or -1, so end of stream is reported even
            // if a cancel arrived during that last call.
            if (n > 0) {
                gateCheck();
            }
            return n;
        }

        @Override
        public long skip(long n) throws IOException {
            gateCheck();
            long skipped = super.skip(n);
            gateCheck(); // same post-block re-check as read()
            return skipped;
        }

        /**
         * After a cancel the underlying stream is already closed; calling close() again goes to
         * the same delegate.
         */
        @Override
        public void close() throws IOException {
            super.close();
        }
    }
}
