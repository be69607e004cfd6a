package com.cyverel.io;

import com.backblaze.b2.client.B2ClientConfig;
import com.backblaze.b2.client.B2FilePolicy;
import com.backblaze.b2.client.B2Sdk;
import com.backblaze.b2.client.B2StorageClient;
import com.backblaze.b2.client.B2StorageClientFactory;
import com.backblaze.b2.client.contentSources.B2ContentSource;
import com.backblaze.b2.client.exceptions.B2Exception;
import com.backblaze.b2.client.structures.B2FileVersion;
import com.backblaze.b2.client.structures.B2ListUnfinishedLargeFilesRequest;
import com.backblaze.b2.client.structures.B2Part;
import com.backblaze.b2.client.structures.B2StartLargeFileRequest;
import com.backblaze.b2.client.structures.B2UploadFileRequest;
import com.backblaze.b2.client.structures.B2UploadListener;
import com.backblaze.b2.util.B2ExecutorUtils;
import com.cyverel.Launcher;
import com.cyverel.utils.AppUtils;
import com.cyverel.utils.ProgressTracker;
import com.cyverel.utils.Resources;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads a file to Backblaze B2.
 *
 * <p><b>Streaming with real progress:</b> the file is uploaded straight from disk by the B2 SDK
 * via a {@link TrackingContentSource}, so the whole file is never materialized in memory.
 * {@code ProgressTracker} fires on reads of the payload bytes, for both small-file and
 * large-file (multipart) uploads.
 */
public class B2Handler {

    private static final Logger LOGGER = LoggerFactory.getLogger(B2Handler.class);

    /**
     * The platform tag only distinguishes Mac from everything else; any non-Mac system reports
     * "Windows".
     */
    private static final String USER_AGENT = "Kalium/1.0 (Java; " + (AppUtils.isMac() ? "Mac" : "Windows") + ")";
    public static final String SUPPORT_BUCKET_ID = "f67870de51be67ed9a540318";
    public static final String ORDERS_BUCKET_ID = "0628e0be911e67dd9a540318";


    private final File fileToUpload;
    private final String bucketPath;
    private final ProgressTracker progressTracker;
    private final String bucketId;
    private Map<String, String> customFields;
    /**
     * Set only once the multipart path is chosen. cancelUpload() uses it to decide whether there
     * is a large file to cancel on B2.
     */
    volatile boolean isLargeUpload = false;
    private volatile B2FileVersion fileVersion = null;
    private volatile B2StorageClient client;
    private volatile B2ClientConfig clientConfig;
    /** Set by {@link #cancelUpload()} (a genuine user cancel). */
    private volatile boolean canceled = false;
    /**
     * Set by {@link #abortForRetry()} — an internal abort requested by the retry supervisor.
     * Aborts the in-flight upload's uploadCheckpoint exactly like {@link #canceled}, but is a
     * SEPARATE signal so the supervisor can tell its abort apart from a user cancel.
     * See {@link #abortForRetry()}.
     */
    private volatile boolean retryAbortRequested = false;

    // Pause/resume state (toggled via pause()/resume()).
    private volatile boolean paused = false;
    private final Object pauseLock = new Object();

    /** True only while {@link #upload(String, String)} is actively running with a client. */
    private volatile boolean uploadInProgress = false;

    // --- Large-file path overrides ---
    /**
     * When true, force the multipart (large-file) path even for small files, so the pause/cancel/
     * resume integrity behavior can be exercised against real B2.
     */
    volatile boolean forceLargeFileForTest = false;
    /**
     * When true, use the large-file policy's {@code couldBeLargeFile} instead of
     * {@code shouldBeLargeFile}, so smaller files also go multipart and can be resumed.
     */
    private boolean resumableMultipart = false;
    /** Set when finding a resumable large file threw — forces a fresh (non-resuming) upload. */
    private volatile boolean resumeLookupFailed = false;

    /**
     * Objects built through this constructor always use the shouldBeLargeFile policy, because
     * resumableMultipart stays false.
     */
    public B2Handler(File fileToUpload, String bucketPath, ProgressTracker progressTracker, String bucketId, Map<String, String> customFields) {
        this.fileToUpload = fileToUpload;
        this.bucketPath = bucketPath;
        this.progressTracker = progressTracker;
        this.bucketId = bucketId;
        this.customFields = customFields;
    }

    private B2Handler(Builder builder) {
        this.fileToUpload = builder.fileToUpload;
        this.bucketPath = builder.bucketPath;
        this.progressTracker = builder.progressTracker;
        this.bucketId = builder.bucketId;
        this.customFields = builder.customFields;
        this.resumableMultipart = builder.resumableMultipart;
    }

    public static Map<String, String> getB2Credentials(String type) throws IOException {
        String endpoint = "/b2-auth/" + type;

        String response = ApiClient.sendGet(endpoint);

        try {
            Map<String, Object> rawMap = ApiClient.parseJsonResponse(response);
            return rawMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> String.valueOf(e.getValue())));
        } catch (Exception e) {
            throw new IOException("Failed to parse B2 credentials", e);
        }
    }

    public void upload(String keyId, String keyVal) throws B2Exception {
        PrintWriter writer = new PrintWriter(System.out, true);
        // Bounded executor pool for the upload
        ExecutorService executor = Executors.newFixedThreadPool(5, B2ExecutorUtils.createThreadFactory("B2-upload-executor-%02d"));

        try {
            // The "b2.master.url" property or APP_B2_MASTER_URL environment variable replaces the SDK's master URL.
            B2ClientConfig.Builder config = B2ClientConfig.builder(keyId, keyVal, USER_AGENT);
            String masterUrl = Resources.getPropertyOrEnv("b2.master.url", "APP_B2_MASTER_URL");
            if (masterUrl != null) config.setMasterUrl(masterUrl);
            clientConfig = config.build();
            client = B2StorageClientFactory.createDefaultFactory().create(clientConfig);
            // Mark upload in progress ONLY here, after `client` exists, so isUploading() never
            // reports true before the client is assigned.
            uploadInProgress = true;
            upload(writer, client, executor);
        } finally {
            // Cleared on every exit, including exceptions, so isUploading() never stays true after
            // a failed upload.
            uploadInProgress = false;
            B2ExecutorUtils.shutdownAndAwaitTermination(executor, 10, 10);
            final B2StorageClient c = client;
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    LOGGER.warn("Error closing B2 client after upload", e);
                }
            }
        }
    }

    private void upload(PrintWriter writer, B2StorageClient client, ExecutorService executor) throws B2Exception {

        if (Launcher.IS_DEV_MODE) writer.println("Running with " + B2Sdk.getName() + " version " + B2Sdk.getVersion());

        // Stream the file from disk via a TrackingContentSource for byte progress, wrapped in a
        // CancelAwareContentSource so uploadCheckpoint() runs on reads and can pause or abort.
        B2ContentSource source = new CancelAwareContentSource(
                new TrackingContentSource(fileToUpload, progressTracker), this::uploadCheckpoint);
        B2UploadFileRequest.Builder requestBuilder = B2UploadFileRequest
                .builder(bucketId, bucketPath, "b2/x-auto", source)
                .setCustomField("color", "blue");

        if (customFields != null) {
            for (Map.Entry<String, String> entry : customFields.entrySet()) {
                requestBuilder = requestBuilder.setCustomField(entry.getKey(), entry.getValue());
            }
        }

        B2UploadFileRequest request = requestBuilder.build();

        // An unknown length (-1) falls back to a small-file upload.
        long contentLength = -1;
        // If the length cannot be read, it stays -1 and the upload takes the small-file path.
        try { contentLength = request.getContentSource().getContentLength(); } catch (Exception ignored) {}

        boolean large;
        if (contentLength == -1) {
            large = false;
        } else {
            B2FilePolicy policy = client.getFilePolicy();
            // The ternary binds looser than ||, so either flag selects couldBeLargeFile; otherwise
            // shouldBeLargeFile is used.
            large = forceLargeFileForTest || resumableMultipart
                    ? policy.couldBeLargeFile(contentLength)
                    : policy.shouldBeLargeFile(contentLength);
        }

        if (large) {
            isLargeUpload = true;

            // Resume support: if a prior attempt of this same object left an unfinished large
            // file in the bucket, continue it instead of re-uploading the whole thing. Matching
            // is by exact name in this bucket, so we never grab an unrelated file. If the lookup
            // threw, start a fresh upload instead.
            B2FileVersion resumable = findResumableLargeFile();
            // findResumableLargeFile must run before this check, because that call is what sets
            // resumeLookupFailed.
            if (!resumeLookupFailed) {
                if (resumable != null) {
                    fileVersion = resumable;
                    // Pre-credit the progress with the bytes the prior attempt already stored, so
                    // resume starts from the already-uploaded point instead of from 0.
                    long alreadyUploaded = sumUploadedParts(resumable.getFileId());
                    if (alreadyUploaded > 0 && progressTracker != null) {
                        progressTracker.bytesProcessed(alreadyUploaded);
                    }
                } else {
                    fileVersion = client.startLargeFile(B2StartLargeFileRequest.buildFrom(request));
                }
                // This is used for both a resumed and a fresh large file, so a resumed file
                // continues on its existing file id.
                fileVersion = client.finishUploadingLargeFile(fileVersion, request, executor);
            } else {
                // Fresh, non-resuming upload. On failure, cancel the unfinished large file so it
                // isn't left orphaned on B2.
                fileVersion = client.startLargeFile(B2StartLargeFileRequest.buildFrom(request));
                // On this path an error cancels the large file, so no unfinished file is left for
                // a later resume.
                try {
                    fileVersion = client.storeLargeFileFromLocalContent(
                            fileVersion, source, B2UploadListener.noopListener(), executor);
                } catch (B2Exception e) {
                    try {
                        client.cancelLargeFile(fileVersion.getFileId());
                    } catch (Exception ce) {
                        LOGGER.warn("Failed to clean up un-resumable large file {} after error", fileVersion.getFileId(), ce);
                    }
                    throw e;
                }
            }
        } else {
            fileVersion = client.uploadSmallFile(request);
        }
    }

    /**
     * Finds an unfinished large file already uploading this exact object in the bucket, or null
     * if there isn't one. Matching is by exact {@code bucketPath} name, so this can only ever
     * pick up this object's own prior attempt, never another object's.
     */
    private B2FileVersion findResumableLargeFile() {
        try {
            // The prefix narrows the listing to at most 100 entries. The exact-name check below
            // rejects longer names that share the prefix.
            B2ListUnfinishedLargeFilesRequest req = B2ListUnfinishedLargeFilesRequest.builder(bucketId).setNamePrefix(bucketPath).setMaxFileCount(100).build();
            for (B2FileVersion v : client.unfinishedLargeFiles(req)) {
                if (bucketPath.equals(v.getFileName())) return v;
            }
        } catch (Exception e) {
            // Can't confirm nothing to resume — don't resume blind. Flag it so the caller starts a
            // fresh, non-resuming upload.
            resumeLookupFailed = true;
            LOGGER.warn("Could not check for a resumable large file for {}; starting fresh.", bucketPath, e);
        }
        return null;
    }

    /** Sum the bytes an unfinished large file already has stored (its listed parts), for resume progress. */
    private long sumUploadedParts(String largeFileId) {
        long sum = 0;
        try {
            // Summed as long, so part totals beyond 2 GB do not overflow.
            for (B2Part p : client.parts(largeFileId)) sum += p.getContentLength();
        } catch (Exception e) {
            // Can't read the parts — the progress just won't be pre-credited.
            LOGGER.warn("Could not list uploaded parts for {}; progress may understate.", largeFileId, e);
        }
        return sum;
    }

    /**
     * Upload-checkpoint: runs on reads of the upload stream. Blocks while paused; aborts (by
     * throwing) if canceled or aborted for retry. {@link #resume()} releases it.
     */
    private void uploadCheckpoint() throws IOException {
        // The same message is used for retry aborts. Callers tell the two apart with isCanceled()
        // and wasRetryAbortRequested().
        if (canceled || retryAbortRequested) {
            throw new IOException("Upload canceled by user.");
        }
        // Block only when actually paused.
        if (paused) {
            synchronized (pauseLock) {
                // Re-checked in a loop so spurious wakeups, or resume racing with another pause,
                // do not let the read continue early.
                while (paused && !canceled && !retryAbortRequested) {
                    try {
                        pauseLock.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new IOException("Upload interrupted while paused.");
                    }
                }
                // Woken by cancel/abort-for-retry while paused — abort immediately.
                if (canceled || retryAbortRequested) {
                    throw new IOException("Upload canceled by user.");
                }
            }
        }
    }

    /** Pause the in-flight upload at the next checkpoint (i.e. mid-file at the next read). */
    public void pause() {
        // No lock is needed; the volatile write is seen by the next checkpoint.
        paused = true; // takes effect at the next uploadCheckpoint
    }

    /** Resume a paused upload. */
    public void resume() {
        synchronized (pauseLock) {
            // The flag is cleared under the lock before notifying, so a waiter cannot re-check
            // between the two steps and miss the wakeup.
            paused = false;
            pauseLock.notifyAll();
        }
    }

    /**
     * Cancel = a single controlled stop. The in-flight uploadCheckpoint()-driven read aborts; if it
     * was a large upload, the unfinished large file is cancelled on B2. This is treated as
     * best-effort — a failure is logged and reported as false ({@link #isCanceled()} is already
     * true and the abort proceeds).
     */
    public boolean cancelUpload() {
        // Set before notifying, so a woken paused worker sees it and throws instead of waiting
        // again.
        canceled = true;
        synchronized (pauseLock) {
            pauseLock.notifyAll(); // release a paused worker so it can abort
        }
        // Skipped for small uploads, and for calls made before the client or the large file
        // exists. In those cases only the checkpoint abort applies.
        // upload() closes its client when it ends, so the cancel runs on a short-lived client of its own.
        if (isLargeUpload && client != null && fileVersion != null) {
            try (B2StorageClient c = B2StorageClientFactory.createDefaultFactory().create(clientConfig)) {
                c.cancelLargeFile(fileVersion.getFileId());
            } catch (Exception e) {
                // Best-effort cleanup only — the upload is already aborted.
                LOGGER.warn("Failed to cancel large file {}", fileVersion.getFileId(), e);
                return false;
            }
        }
        return true;
    }

    /** True only for a user cancel via {@link #cancelUpload()}. Internal retry aborts don't set this. */
    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Abort the in-flight upload so the retry supervisor can retry it. Makes uploadCheckpoint()
     * throw and force-closes the client so a stuck request fails promptly. Does NOT set
     * {@link #isCanceled()}. Safe before {@link #client} is created (no-op on the client side).
     */
    public void abortForRetry() {
        retryAbortRequested = true;
        synchronized (pauseLock) {
            pauseLock.notifyAll(); // release a stuck/paused worker so uploadCheckpoint() aborts it
        }
        // Don't cancel the large file here; close the whole client instead so the stuck in-flight
        // request fails now. A later attempt can pick up the unfinished large file again via
        // findResumableLargeFile().
        forceCloseClient();
    }

    /**
     * Tear down the client (off-thread) so a stuck upload request fails NOW. Used ONLY by
     * {@link #abortForRetry()}. The teardown runs on a throwaway daemon thread so the caller is
     * never blocked by the client's close.
     */
    private void forceCloseClient() {
        final B2StorageClient c = client;
        if (c == null) return;
        // A daemon thread, so a hanging close never keeps the JVM alive.
        Thread t = new Thread(() -> {
            try {
                c.close();
            } catch (Exception e) {
                LOGGER.warn("Error force-closing B2 client to abort a stuck upload", e);
            }
        }, "b2-force-close");
        t.setDaemon(true);
        t.start();
    }

    /** True if an internal retry abort (via {@link #abortForRetry()}) was requested. */
    public boolean wasRetryAbortRequested() {
        return retryAbortRequested;
    }

    /**
     * True only between {@link #upload(String, String)} creating the client and it finishing. Lets
     * the retry supervisor confirm a {@link #abortForRetry()} targeted a genuinely in-flight
     * request.
     */
    public boolean isUploading() {
        return uploadInProgress;
    }

    public B2FileVersion getFileVersion() {
        return fileVersion;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Every field is optional here; build() does no validation, and resumableMultipart defaults to
     * false.
     */
    public static class Builder {
        private File fileToUpload;
        private String bucketPath;
        private ProgressTracker progressTracker;
        private String bucketId;
        private Map<String, String> customFields;
        private boolean resumableMultipart = false;

        /** Use the {@code couldBeLargeFile} policy for the multipart decision — enables resume for smaller files. */
        public Builder resumableMultipart(boolean v) { this.resumableMultipart = v; return this; }

        public Builder fileToUpload(File file) { this.fileToUpload = file; return this; }
        public Builder bucket(String id, String path) { this.bucketId = id; this.bucketPath = path; return this; }
        public Builder progressTracker(ProgressTracker tracker) { this.progressTracker = tracker; return this; }
        public Builder customFields(Map<String, String> fields) { this.customFields = fields; return this; }

        public B2Handler build() {
            return new B2Handler(this);
        }
    }
}
