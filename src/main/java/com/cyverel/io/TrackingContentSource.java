package com.cyverel.io;

import com.backblaze.b2.client.contentSources.B2ContentSource;
import com.cyverel.utils.ProgressTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Streams a file to B2 and reports every byte read to a {@link ProgressTracker}. Skipped bytes are
 * not reported: the SDK skips to the offset of each large-file part it uploads.
 */
public class TrackingContentSource implements B2ContentSource {

    private final File file;
    private final ProgressTracker tracker;

    public TrackingContentSource(File file, ProgressTracker tracker) {
        this.file = file;
        this.tracker = tracker;
    }

    @Override
    public long getContentLength() {
        return file.length();
    }

    /** No SHA-1 up front, so the SDK computes it while sending instead of reading the file twice. */
    @Override
    public String getSha1OrNull() {
        return null;
    }

    @Override
    public Long getSrcLastModifiedMillisOrNull() {
        return file.lastModified();
    }

    @Override
    public InputStream createInputStream() throws IOException {
        return new FilterInputStream(new FileInputStream(file)) {
            @Override
            public int read() throws IOException {
                int b = super.read();
                if (b >= 0) tracker.bytesProcessed(1);
                return b;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                if (n > 0) tracker.bytesProcessed(n);
                return n;
            }
        };
    }
}
