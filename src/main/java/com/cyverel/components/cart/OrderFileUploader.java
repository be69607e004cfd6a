package com.cyverel.components.cart;

import com.backblaze.b2.client.exceptions.B2Exception;
import com.cyverel.components.ProgressPane;
import com.cyverel.io.ApiClient;
import com.cyverel.io.B2Handler;
import com.cyverel.models.product.Product;
import com.cyverel.utils.FileUtils;
import com.cyverel.utils.ProgressTracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.concurrent.Task;

/**
 * Manages uploading order-related files to B2 and sending asset data to the API.
 * Uses structured filenames based on order and product IDs with file indexes.
 */
public class OrderFileUploader {

    private String orderId;
    private String userId;
    private String projectName;
    private Map<Product, OrderFileGenerator.ProductFiles> productFiles;
    /** Uploaded file names grouped by the product they belong to. */
    private Map<Product, List<String>> fileNames = new LinkedHashMap<>();
    // Upload names from a prior run, keyed by product id and ordered to match the product's file
    // list. Null for a fresh upload (names are then generated).
    private Map<String, List<String>> persistedUploadNames;
    // Upload names already confirmed in B2, so completed work isn't redone.
    private Set<String> completedUploadNames = new HashSet<>();
    // Per-file completion callback; receives the upload name of the finished file.
    private java.util.function.Consumer<String> onFileCompleted = name -> {};
    private Runnable onCompleteCallback;
    private Consumer<Exception> errorHandler;
    private volatile Task<Void> uploadTask = null;
    private volatile B2Handler b2Handler = null;
    private volatile boolean canceled = false;
    // Upload pause/resume state. Pause is checked before each attempt and is also propagated
    // to the in-flight B2Handler.
    private volatile boolean paused = false;

    // Progress UI
    private volatile ProgressPane progressPane;

    /**
     * Order-scoped B2 credentials fetched from the API before upload, and re-fetched when an
     * upload fails with an auth error.
     */
    private volatile String b2KeyId;
    private volatile String b2AppKey;
    private volatile String b2BucketId;

    // === Retry configuration ===
    // Backoff between retry waves while the API/B2 is unreachable.
    private static final long[] RETRY_DELAYS_MS = {5_000, 15_000, 30_000, 60_000};
    // Cap on count-free 401 credential refreshes per file, in case the freshly-fetched credentials
    // also 401 (guards against an infinite refresh loop).
    private static final int MAX_AUTH_REFRESHES = 3;

    // Wakes the retry-backoff wait when the user clicks "Retry now", so the next attempt fires
    // immediately instead of sitting out the backoff. Guarded by retryLock.
    private final Object retryLock = new Object();
    private boolean retryNowRequested = false;

    // === Stall watchdog ===
    // If no bytes have been confirmed uploaded for STALL_THRESHOLD_MS while we're actively sending
    // (not paused, not in a retry wait), show a "connection problem" state with a Retry-now button.
    // It runs on its own timer thread, independent of the JavaFX thread and the upload worker.
    private static final long STALL_THRESHOLD_MS = 12_000;
    private static final long WATCHDOG_TICK_MS = 2_000;

    /** Result of one watchdog evaluation tick (pure state machine, no I/O or UI mutation). */
    enum StallVerdict {
        /** Bytes moved since the last tick. */
        ADVANCED,
        /** No new bytes for longer than the threshold while actively sending. */
        STALLED,
        /** Quiet for a legitimate reason (paused, in a retry wait, idle, or still within envelope). */
        IDLE
    }

    // Live progress tracker and watchdog state read by the stall checker. Volatile so the
    // watchdog's timer thread sees writes from the upload worker / JavaFX threads.
    private volatile ProgressTracker progressHandler;
    private volatile long progressTotal = 0L;
    private volatile boolean activelyUploading = false;
    private volatile boolean inRetryWait = false;
    private volatile boolean stallShown = false;
    private volatile boolean retryNowAcknowledged = false;
    private volatile long lastBytes = -1L;
    private volatile long lastBytesAtMs = 0L;
    private ScheduledExecutorService stallWatchdog;

    public OrderFileUploader(String orderId,
                             String userId,
                             String projectName,
                             Map<Product, OrderFileGenerator.ProductFiles> productFiles,
                             Runnable onCompleteCallback,
                             Consumer<Exception> errorHandler) {
        this.orderId = orderId;
        this.errorHandler = errorHandler;
        this.userId = userId;
        this.projectName = projectName;
        this.productFiles = productFiles;
        this.onCompleteCallback = onCompleteCallback;
    }

    /**
     * Uploads order files and shows a progress bar.
     *
     * @param progressBar reference to the progress pane
     */
    public void uploadFiles(ProgressPane progressBar) {
        this.progressPane = progressBar;

        // Hook the shared "Retry now" and pause/resume buttons for the upload's lifetime.
        progressBar.setOnRetryNow(this::requestRetryNow);
        progressBar.setOnPauseResume(this::togglePause);

        uploadTask = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // Compute total sizes and share one tracker across all uploads
                long totalSize = getTotalFileSize();
                progressBar.setUseFileAttributesForLabels(true);
                ProgressTracker handler = progressBar.getTracker();
                // Published to volatile fields so the watchdog thread can read the tracker and
                // total.
                progressHandler = handler;
                progressTotal = totalSize;
                // Set totals for cumulative reporting
                handler.setTotal(totalSize);
                handler.setProgress(0);

                // Upload per product
                List<Map.Entry<Product, OrderFileGenerator.ProductFiles>> usbEntries = new ArrayList<>();
                for (Map.Entry<Product, OrderFileGenerator.ProductFiles> entry : productFiles.entrySet()) {
                    if (isCancelled()) return null;
                    Product product = entry.getKey();
                    OrderFileGenerator.ProductFiles pf = entry.getValue();

                    switch (product.getType()) {
                        case FLIP_PAD:
                            // FLIP_PAD, BOOK and GIFT_NOTE are uploaded in map order, while USB
                            // entries are held back and sent after all of them.
                            uploadProductFiles(product, pf, handler);
                            break;
                        case BOOK:
                            uploadProductFiles(product, pf, handler);
                            break;
                        case GIFT_NOTE:
                            uploadProductFiles(product, pf, handler);
                            break;
                        case USB:
                            usbEntries.add(entry);
                            break;
                        // BOX products are skipped entirely; their size is still counted in
                        // getTotalFileSize if their ProductFiles hold files.
                        case BOX:
                            break;
                    }
                }

                // Upload USBs (many files)
                for (Map.Entry<Product, OrderFileGenerator.ProductFiles> usbEntry : usbEntries) {
                    if (isCancelled()) return null;
                    uploadProductFiles(usbEntry.getKey(), usbEntry.getValue(), handler);
                }
                if (isCancelled()) return null;
                // The asset payload is sent on this background thread; a failure reaches the
                // onFailed handler.
                sendOrderAssetsToApi();
                return null;
            }
        };

        // Failure also tears down the watchdog and button hooks before reporting, so no stale
        // retry UI remains after the pane is closed.
        uploadTask.setOnFailed(event -> {
            clearRetryUi();
            Throwable t = event.getSource().getException();
            if (t instanceof Exception) {
                errorHandler.accept((Exception) t);
            } else {
                errorHandler.accept(new RuntimeException(t.getMessage(), t));
            }
            progressBar.close();
        });
        uploadTask.setOnSucceeded(event -> {
            clearRetryUi();
            // The asset payload has already been sent by the task, so the completion callback
            // runs only after it succeeded.
            if (onCompleteCallback != null) onCompleteCallback.run();
        });

        // Arm the stall watchdog for the whole upload lifetime; it runs on its own thread and only
        // flags no-progress in the UI.
        startStallWatchdog();

        new Thread(uploadTask).start();
    }

    // ===== Stall watchdog ==================================================================

    /** Arms the no-progress watchdog on its own dedicated timer thread. */
    private void startStallWatchdog() {
        // Stops any earlier watchdog so a repeated uploadFiles call never leaves two timers
        // running.
        stopStallWatchdog();
        lastBytes = -1L;
        lastBytesAtMs = System.currentTimeMillis();
        stallShown = false;
        stallWatchdog = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "upload-stall-watchdog");
            // A daemon thread so a forgotten watchdog cannot keep the JVM alive.
            t.setDaemon(true);
            return t;
        });
        stallWatchdog.scheduleAtFixedRate(this::checkStall, WATCHDOG_TICK_MS, WATCHDOG_TICK_MS, TimeUnit.MILLISECONDS);
    }

    private void stopStallWatchdog() {
        ScheduledExecutorService w = stallWatchdog;
        if (w != null) {
            w.shutdownNow();
            stallWatchdog = null;
        }
    }

    /**
     * Pure watchdog state machine — free of I/O, UI and threads so it is unit-testable.
     *
     * <p>ADVANCED  bytes moved this tick.
     * STALLED   no new bytes for longer than the threshold while actively sending.
     * IDLE      quiet for a legitimate reason (paused, inside a retry wait, idle, or still within
     *           the envelope) — or all bytes are already confirmed (processed == total), in which
     *           case there is nothing left to stall on.
     */
    static StallVerdict evaluateStall(long processed, long lastBytes, long lastBytesAtMs,
                                      long now, long total, boolean activelyUploading,
                                      boolean inRetryWait, boolean paused, long thresholdMs) {
        // A moved byte count wins over every other state, so progress made just before a pause or
        // retry wait still refreshes the baseline.
        if (processed != lastBytes) {
            return StallVerdict.ADVANCED;
        }
        if (paused || inRetryWait || !activelyUploading) {
            return StallVerdict.IDLE;
        }
        // Fully complete — nothing left to stall on, whatever the timing.
        final boolean moreToSend = total <= 0 || processed < total;
        if (!moreToSend) {
            return StallVerdict.IDLE;
        }
        // Strictly greater than the threshold: with a 12000 ms threshold, 12000 ms of silence is
        // still IDLE and 12001 ms is STALLED.
        return (now - lastBytesAtMs > thresholdMs) ? StallVerdict.STALLED : StallVerdict.IDLE;
    }

    /** One watchdog tick: routes the pure verdict to the matching connection UI. */
    private void checkStall() {
        // Once stopped, ticks do nothing, so a tick already queued during shutdown cannot reopen
        // the stall card.
        if (isAborted()) return;
        ProgressTracker h = progressHandler;
        if (h == null) return;
        final long now = System.currentTimeMillis();
        final long p = h.getProcessed();

        switch (evaluateStall(p, lastBytes, lastBytesAtMs, now, progressTotal,
                activelyUploading, inRetryWait, paused, STALL_THRESHOLD_MS)) {
            case ADVANCED:
                lastBytes = p;
                lastBytesAtMs = now;
                // Progress resumed on its own — clear the connection-problem card.
                if (stallShown) {
                    clearConnectionProblemUi();
                }
                break;
            case STALLED:
                // The card is shown once per stall; further STALLED ticks leave the text alone
                // until progress or a retry resets stallShown.
                if (!stallShown) {
                    stallShown = true;
                    final ProgressPane pane = progressPane;
                    if (pane != null) {
                        pane.setSubHeaderText(retryNowAcknowledged
                                ? "Reconnecting now…"
                                : "Connection problem — trying to reconnect…");
                        pane.showRetryNow(true);
                    }
                }
                break;
            default:
                // Keep the baseline fresh while paused so a long pause can't instantly stall on
                // resume.
                if (paused) {
                    // Without this, a ten-minute pause followed by resume would already exceed the
                    // 12-second threshold on the first tick.
                    lastBytesAtMs = now;
                }
                break;
        }
    }

    /** Clears the connection-problem card and the Retry-now button. */
    private void clearConnectionProblemUi() {
        stallShown = false;
        retryNowAcknowledged = false;
        final ProgressPane pane = progressPane;
        if (pane != null) {
            pane.showRetryNow(false);
            // Leave any in-progress "retrying in …" wait text untouched.
            if (!inRetryWait) {
                pane.setSubHeaderText("");
            }
        }
    }

    /**
     * Cancels the ongoing upload
     */
    public void cancelUpload() {
        if (uploadTask != null) {
            uploadTask.cancel();
        }
        canceled = true;
        // Unblock any retry-backoff wait so the upload thread returns promptly.
        synchronized (retryLock) {
            retryLock.notifyAll();
        }
        if (b2Handler != null) {
            b2Handler.cancelUpload();
        }
        clearRetryUi();
    }

    /**
     * Stops the upload so it can be resumed later: unlike {@link #cancelUpload()}, this does NOT
     * call b2Handler.cancelUpload(); it calls abortForRetry() instead.
     */
    public void stopForResumeLater() {
        if (uploadTask != null) {
            uploadTask.cancel();
        }
        canceled = true;
        // Unblock any retry-backoff wait so the upload thread returns promptly.
        synchronized (retryLock) {
            retryLock.notifyAll();
        }
        final B2Handler h = b2Handler;
        if (h != null) {
            h.abortForRetry();
        }
        clearRetryUi();
    }

    /** Tears down the retry banner/watchdog and releases the progress pane and its button hooks. */
    private void clearRetryUi() {
        stopStallWatchdog();
        final ProgressPane pane = progressPane;
        if (pane != null) {
            pane.showRetryNow(false);
            pane.setSubHeaderText("");
            pane.setOnRetryNow(null);
            pane.setOnPauseResume(null);
        }
        progressPane = null;
        progressHandler = null;
    }

    /**
     * "Retry now": abort the in-flight upload so its retry fires immediately and wake any backoff
     * wait.
     */
    public void requestRetryNow() {
        retryNowAcknowledged = true;
        final ProgressPane pane = progressPane;
        if (pane != null) {
            pane.setSubHeaderText("Reconnecting now…");
        }
        final B2Handler h = b2Handler;
        // Only an attempt in flight is aborted; during a backoff the notify below wakes the wait
        // instead.
        if (activelyUploading && h != null) {
            h.abortForRetry();
        }
        synchronized (retryLock) {
            retryNowRequested = true;
            retryLock.notifyAll();
        }
    }

    /** Toggles this order upload's pause state. */
    public void togglePause() {
        if (paused) resumeUpload(); else pauseUpload();
    }

    /** Pauses this order upload. */
    public void pauseUpload() {
        paused = true;
        B2Handler h = b2Handler;
        if (h != null) h.pause();
        ProgressPane pane = progressPane;
        if (pane != null) {
            pane.setPaused(true);
            pane.setSubHeaderText("Paused — click Resume to continue.");
        }
    }

    /** Resumes this order upload. */
    public void resumeUpload() {
        paused = false;
        B2Handler h = b2Handler;
        if (h != null) h.resume();
        ProgressPane pane = progressPane;
        if (pane != null) {
            pane.setPaused(false);
            pane.setSubHeaderText("");
        }
        // Wakes waitWhilePaused so the upload continues without waiting out its one-second poll.
        synchronized (retryLock) { retryLock.notifyAll(); }
    }

    /** Parks the upload thread while paused; returns false if aborted while waiting. */
    private boolean waitWhilePaused() {
        ProgressPane pane = progressPane;
        if (pane != null) pane.setSubHeaderText("Paused — click Resume to continue.");
        synchronized (retryLock) {
            // Waits in one-second slices so an abort is noticed even if no notify arrives;
            // resumeUpload notifies to wake this loop immediately.
            while (paused && !isAborted()) {
                try { retryLock.wait(1000); } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt(); return false;
                }
            }
        }
        // The pause text is left in place on abort so it is not wiped after the UI has been torn
        // down.
        if (pane != null && !isAborted()) pane.setSubHeaderText("");
        return !isAborted();
    }

    /**
     * The upload has been stopped either by an explicit cancel ({@code canceled}), because the
     * backing Task was cancelled, or because the current thread was interrupted.
     */
    private boolean isAborted() {
        return canceled
                || (uploadTask != null && uploadTask.isCancelled())
                || Thread.currentThread().isInterrupted();
    }

    /** The files to upload for a product, in a stable order. */
    static File[] filesForProduct(Product product, OrderFileGenerator.ProductFiles pf) {
        switch (product.getType()) {
            case FLIP_PAD:
                return new File[]{pf.getFlipPadFile()};
            case BOOK:
                return new File[]{pf.getBookFile()};
            case GIFT_NOTE:
                return new File[]{pf.getGiftNoteFile()};
            case USB:
                return pf.getGiftBoxUsbFiles();
            case BOX:
            default:
                return new File[0];
        }
    }

    /**
     * Builds a unique B2 object name for every file. A product that ships a single file uses the
     * plain base name; a product that ships several files (e.g. a multi-file USB) appends a
     * zero-padded 1-based index so no two files collide in B2. The extension is read from the
     * actual file.
     */
    static List<String> buildUploadNames(String orderId, String userId, Product product, File[] files) {
        String baseName = orderId + "-" + userId + "/" + orderId + "-"
                + product.getEcommerceId() + "-" + product.getType().getSlug() + "-v" + product.getProductVersion() + "-"
                + product.getId();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            String uploadName = baseName;
            // The index suffix appears only when there are several files, so a single-file product
            // keeps the plain base name; three files produce suffixes -01, -02 and -03.
            if (files.length > 1) {
                uploadName = uploadName + String.format("-%02d", i + 1);
            }
            uploadName = uploadName + "." + FileUtils.getFileExtension(files[i]);
            names.add(uploadName);
        }
        return names;
    }

    /**
     * Seeds the upload names recovered from a prior run, so a resume reuses them instead of
     * generating new ones. Must be called before {@link #uploadFiles}.
     */
    public void setPersistedUploadNames(Map<String, List<String>> persistedUploadNames) {
        this.persistedUploadNames = persistedUploadNames;
    }

    public void setCompletedUploadNames(Collection<String> completedUploadNames) {
        this.completedUploadNames = completedUploadNames != null
                ? new HashSet<>(completedUploadNames)
                : new HashSet<>();
    }

    /**
     * Callback fired after each file is uploaded to B2 (with its upload name), so the caller can
     * persist progress. Invoked from the background upload thread.
     */
    public void setOnFileCompleted(java.util.function.Consumer<String> onFileCompleted) {
        this.onFileCompleted = onFileCompleted != null ? onFileCompleted : name -> {};
    }

    /**
     * Returns the upload names for a product's files: the persisted names from a prior run when
     * they're present and intact, otherwise freshly generated names. A partially-persisted entry
     * falls back to generation rather than mis-assigning names to files.
     */
    private List<String> pickUploadNames(Product product, File[] productFiles) {
        if (persistedUploadNames != null) {
            List<String> persisted = persistedUploadNames.get(product.getId());
            // Persisted names are used only when their count matches the file list exactly and
            // none is blank, because names are matched to files by position.
            if (persisted != null && persisted.size() == productFiles.length && allNamesValid(persisted)) {
                return persisted;
            }
        }
        return buildUploadNames(orderId, userId, product, productFiles);
    }

    /** True when every persisted entry is a real (non-blank) name. */
    private static boolean allNamesValid(List<String> names) {
        for (String name : names) {
            if (name == null || name.isBlank()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uploads a product's files to B2 using order credentials fetched from the API.
     *
     * <p>Credentials are fetched before the product's files are uploaded. Every file of the
     * product is uploaded under a unique name (see {@link #buildUploadNames}); files already
     * recorded as completed are skipped and counted toward progress. Abort state is re-checked
     * before each file, and each file is uploaded with retries (see
     * {@link #uploadOneFileWithRetry}).
     */
    private void uploadProductFiles(Product product, OrderFileGenerator.ProductFiles pf, ProgressTracker handler)
            throws B2Exception, IOException {
        if (isAborted()) {
            return;
        }

        // Fetch order-scoped B2 credentials up front (we're already on the background upload
        // thread).
        if (!refreshCredentials()) {
            return; // aborted while waiting/backing off for credentials
        }

        final File[] productFiles = filesForProduct(product, pf);
        // A product type with no files, such as BOX, would throw here, which is why the task loop
        // never passes BOX to this method.
        if (productFiles == null || productFiles.length == 0) {
            throw new IllegalArgumentException("No files to upload for product " + product.getId());
        }
        for (File file : productFiles) {
            if (file == null || !file.exists()) {
                throw new IllegalArgumentException("File does not exist: " + file);
            }
        }

        final List<String> uploadNames = pickUploadNames(product, productFiles); // fixed for the product's upload
        final List<String> uploadedNames = new ArrayList<>();
        for (int i = 0; i < productFiles.length; i++) {
            // Re-check between files so no new upload starts after cancel
            if (isAborted()) {
                return;
            }
            final File file = productFiles[i];
            final String uploadName = uploadNames.get(i);
            // Completion is matched by upload name, so this relies on pickUploadNames returning
            // the same names a prior run recorded.
            if (completedUploadNames.contains(uploadName)) {
                // Already uploaded by a prior run — skip the re-upload and count it toward
                // progress so the bar doesn't rewind.
                handler.bytesProcessed(file.length());
                uploadedNames.add(uploadName);
            } else if (uploadOneFileWithRetry(file, uploadName, handler)) {
                uploadedNames.add(uploadName);
                completedUploadNames.add(uploadName);
                onFileCompleted.accept(uploadName);
            } else {
                return; // aborted mid-upload
            }
        }
        // Recorded only after every file of the product succeeds or is skipped; an early return
        // leaves the product out of the asset payload.
        fileNames.put(product, uploadedNames);
    }

    /**
     * Uploads a single file (under {@code uploadName}), retrying transient failures.
     * Returns {@code true} on success, {@code false} on user abort; rethrows non-retryable errors.
     */
    private boolean uploadOneFileWithRetry(File file, String uploadName, ProgressTracker handler)
            throws B2Exception, IOException {
        // Captured once per file, before any attempt, so every failed attempt can rewind to the
        // same file boundary rather than to a partly counted position.
        final long progressBefore = handler.getProcessed();
        int attempt = 0;
        // Auth 401 doesn't consume a retry wave; it gets its own credential refresh, capped
        // separately so a 401 loop can't spin forever.
        int authRefreshes = 0;
        while (true) {
            if (isAborted()) {
                return false;
            }
            // Park while paused; false means the wait was aborted.
            if (paused && !waitWhilePaused()) {
                return false;
            }
            attempt++;
            // A fresh handler is built for every attempt and published to the volatile field, so
            // pause, resume, cancel and "Retry now" from other threads act on the attempt
            // currently in flight.
            b2Handler = new B2Handler.Builder()
                    .fileToUpload(file)
                    .bucket(b2BucketId, uploadName) // unique per file, from the order credentials
                    .progressTracker(handler)
                    .resumableMultipart(true)
                    .build();
            try {
                // Arm the watchdog's stall clock for this attempt before its first byte.
                lastBytesAtMs = System.currentTimeMillis();
                activelyUploading = true;
                b2Handler.upload(b2KeyId, b2AppKey);
                // Guarantee cumulative progress reaches exactly this file's end
                handler.setProgress(progressBefore + file.length());
                return true;
            } catch (B2Exception e) {
                // A cancel surfaces as a B2 failure, so it is checked before any status
                // classification and returns false instead of being retried or thrown.
                if (isAborted() || b2Handler.isCanceled()) {
                    return false;
                }
                // User hit "Retry now" while this upload was in flight: force a clean retry. Reset
                // to the file boundary and clear the connection-problem UI.
                if (b2Handler.wasRetryAbortRequested()) {
                    handler.setProgress(progressBefore);
                    clearConnectionProblemUi();
                    continue;
                }
                // Auth 401: refresh the order credentials without consuming a retry wave, then
                // retry. Reset cumulative progress to this file's start so bytes aren't
                // double-counted.
                if (isAuthError(e)) {
                    handler.setProgress(progressBefore);
                    // The counter only grows within this file, so with a cap of 3 the fourth
                    // consecutive 401 for the same file is thrown.
                    if (++authRefreshes > MAX_AUTH_REFRESHES) {
                        throw e; // credentials keep 401'ing even after refresh — give up, surface it
                    }
                    clearConnectionProblemUi();
                    if (!refreshCredentials()) {
                        return false; // aborted while waiting for fresh credentials
                    }
                    continue;
                }
                if (!isRetryableUploadError(e)) {
                    throw e; // non-transient — fail fast
                }
                // Transient (408/429/≥500): undo this failed attempt's progress, then wait out the
                // backoff and retry.
                handler.setProgress(progressBefore);
                // Only transient failures reach here, and attempt keeps counting across them, so
                // successive waits for this file grow as 5s, 15s, 30s, then 60s.
                if (!waitBeforeRetry(attempt)) {
                    return false; // aborted during backoff
                }
            } catch (RuntimeException e) {
                // A runtime failure is retried only when the user requested "Retry now";
                // otherwise it is rethrown. An abort never escalates.
                if (isAborted() || b2Handler.isCanceled()) {
                    return false;
                }
                if (b2Handler.wasRetryAbortRequested()) {
                    handler.setProgress(progressBefore);
                    clearConnectionProblemUi();
                    continue;
                }
                throw e;
            } finally {
                // The watchdog treats the upload as no longer actively moving once this attempt
                // ends, so a wind-down or backoff isn't misread as a stall.
                activelyUploading = false;
            }
        }
    }

    /**
     * Fetches fresh order-scoped B2 credentials and applies them. Transient API failures back off
     * and re-fetch; non-retryable statuses throw. Returns {@code false} if aborted while
     * waiting/backing off.
     */
    private boolean refreshCredentials() throws IOException {
        final Map<String, String> creds = fetchCredentialsWithRetry();
        if (creds == null) {
            return false; // aborted while waiting/backing off for credentials
        }
        final String keyId = creds.get("key_id");
        final String appKey = creds.get("app_key");
        final String bucketId = creds.get("bucket_id");
        // All three values must be present and non-blank, or the upload stops with an IOException
        // instead of sending empty credentials to B2.
        if (isBlank(keyId) || isBlank(appKey) || isBlank(bucketId)) {
            throw new IOException("B2 order credentials response is missing key_id/app_key/bucket_id");
        }
        this.b2KeyId = keyId;
        this.b2AppKey = appKey;
        this.b2BucketId = bucketId;
        return true;
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    /**
     * Requests order credentials until it succeeds, aborts, or hits a non-retryable API error —
     * backing off via {@link #waitBeforeRetry} on transient failures. Returns {@code null} if the
     * upload was aborted while waiting/backing off; rethrows non-retryable errors.
     */
    private Map<String, String> fetchCredentialsWithRetry() throws IOException {
        int attempt = 0;
        while (!isAborted()) {
            attempt++;
            try {
                return B2Handler.getB2Credentials("order");
            } catch (IOException e) {
                if (isAborted()) {
                    return null;
                }
                if (!isRetryableApiError(e)) {
                    throw e; // non-transient — fail fast
                }
                if (!waitBeforeRetry(attempt)) {
                    return null; // aborted during backoff
                }
            }
        }
        return null;
    }

    /**
     * Classifies an error from the credentials request. Transient: 408/429/≥500 API errors and any
     * error without an {@code "API Error <code>"} status (network/IO/parsing). Non-retryable: the
     * remaining 4xx statuses. The status is parsed by {@link #parseApiErrorStatus}.
     */
    static boolean isRetryableApiError(IOException e) {
        final int status = parseApiErrorStatus(e.getMessage());
        // A message without a parseable "API Error" status is treated as a network failure and
        // retried.
        if (status < 0) {
            return true; // no API status — network/IO/parsing glitch, fall back to backoff
        }
        if (status == 408 || status == 429) {
            return true; // explicit Request-Timeout / Too-Many-Requests
        }
        if (status >= 400 && status < 500) {
            return false; // a deterministic rejection, not transient
        }
        return true; // 5xx and other statuses — treated as transient
    }

    /** Parses the status code from a message containing {@code "API Error <code>"}, or -1. */
    static int parseApiErrorStatus(String msg) {
        if (msg == null) return -1;
        final String marker = "API Error ";
        final int i = msg.indexOf(marker);
        if (i < 0) return -1;
        int start = i + marker.length();
        int end = start;
        // Reads only the digits directly after the marker; "API Error 503: down" yields 503 and
        // "API Error x" yields -1.
        while (end < msg.length() && Character.isDigit(msg.charAt(end))) {
            end++;
        }
        if (end == start) return -1;
        try {
            return Integer.parseInt(msg.substring(start, end));
        } catch (NumberFormatException nfe) {
            return -1;
        }
    }

    /**
     * Classifies a B2 failure by its HTTP status: 408 Request Timeout, 429 Too Many Requests and
     * any 5xx are transient and retried; other statuses are not.
     */
    static boolean isRetryableUploadError(B2Exception e) {
        final int status = e.getStatus();
        return status == 408 || status == 429 || status >= 500;
    }

    /**
     * Auth 401 signals an expired/rotated B2 credential; the caller refreshes the order
     * credentials and retries on a separate path that doesn't consume a retry wave.
     */
    static boolean isAuthError(B2Exception e) {
        return e.getStatus() == 401;
    }

    /** Backoff delay (ms) before retry wave {@code attempt} (1-based): 5s, 15s, 30s, then 60s thereafter (capped). */
    static long nextRetryDelayMs(int attempt) {
        // Attempt values of zero or below are clamped to the first delay and large values to the
        // last; attempt 2 gives 15000 ms and attempt 9 gives 60000 ms.
        final int idx = Math.min(Math.max(attempt, 1) - 1, RETRY_DELAYS_MS.length - 1);
        return RETRY_DELAYS_MS[idx];
    }

    /**
     * Waits out the backoff for retry wave {@code attempt}, showing a live countdown, but wakes
     * immediately if the user clicks "Retry now". Checks {@link #isAborted()} while waiting and
     * after waking so a cancel pressed during the wait stops the upload.
     *
     * @return {@code true} to proceed with the retry, {@code false} if the upload was aborted.
     */
    private boolean waitBeforeRetry(int attempt) {
        final long delayMs = nextRetryDelayMs(attempt);
        final ProgressPane pane = progressPane;

        inRetryWait = true; // watchdog stands down: a retry wait is a legitimate no-bytes state
        // Clearing the flag lets the watchdog show its stall card again after the wait if bytes
        // still do not move.
        stallShown = false; // the retry banner owns the UI now, not the stall card
        synchronized (retryLock) {
            // A click from before this wait is discarded so it cannot cut the new backoff short.
            retryNowRequested = false;
        }
        if (pane != null) {
            pane.showRetryNow(true);
        }
        try {
            final long deadline = System.currentTimeMillis() + delayMs;
            synchronized (retryLock) {
                // Loops rather than waiting once because notifyAll also fires on resume and
                // cancel, and wait can wake spuriously; the deadline is re-checked after each
                // wake.
                while (!retryNowRequested && !isAborted()) {
                    long remaining = deadline - System.currentTimeMillis();
                    if (remaining <= 0) {
                        break;
                    }
                    if (pane != null) {
                        pane.setSubHeaderText("Connection problem — retrying in "
                                + formatCountdown(remaining) + "…  Or click Retry now.");
                    }
                    try {
                        // Waits at most one second so the countdown text refreshes, while a
                        // notifyAll from "Retry now" or cancel ends the wait at once.
                        retryLock.wait(Math.min(remaining, 1000)); // re-render the countdown each second
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
            }
            return !isAborted();
        } finally {
            inRetryWait = false;
            // Re-sync the stall baseline; watchdog re-evaluates only once an upload sets
            // activelyUploading back to true.
            lastBytesAtMs = System.currentTimeMillis();
            if (pane != null) {
                pane.showRetryNow(false);
                pane.setSubHeaderText("");
            }
        }
    }

    private static String formatCountdown(long remainingMs) {
        // Rounds up so the countdown never shows 0s while time remains; 1001 ms shows 2s and 75000
        // ms shows 1:15.
        final long secs = (remainingMs + 999) / 1000;
        if (secs < 60) {
            return secs + "s";
        }
        return (secs / 60) + ":" + String.format("%02d", secs % 60);
    }

    /**
     * Sends order asset metadata to the API.
     * Sends an array of filenames for each product, even if only one file is present; products
     * sharing an ecommerce id get one array per line item.
     */
    private void sendOrderAssetsToApi() throws IOException {
        int maxRetries = 3;
        int retryDelayMs = 2000; // 2 second delay between retries
        int attempt = 0;
        IOException lastException = null;

        Map<String, Object> payload = new HashMap<>();
        payload.put("order_id", orderId);
        payload.put("project_name", projectName);

        // Assets are keyed by ecommerce id, not product id.
        // Group products by ecommerce_id to detect duplicates (e.g., two Flip Pads with different pad sizes).
        Map<String, List<Product>> productsByEcommId = new LinkedHashMap<>();
        for (Product prod : productFiles.keySet()) {
            productsByEcommId.computeIfAbsent(prod.getEcommerceId(), k -> new ArrayList<>()).add(prod);
        }

        // Build the payload mapping by ecommerce_id.
        Map<String, String> productVersions = new LinkedHashMap<>();
        for (Map.Entry<String, List<Product>> entry : productsByEcommId.entrySet()) {
            String ecommId = entry.getKey();
            List<Product> lineItems = entry.getValue();
            // A single line item gets a flat array; two products sharing one ecommerce id get an
            // array of arrays in map order, one inner array per product.
            if (lineItems.size() == 1) {
                // A product whose upload did not finish contributes an empty array rather than
                // being left out.
                List<String> files = fileNames.getOrDefault(lineItems.get(0), new ArrayList<>());
                payload.put(ecommId, files.toArray(new String[0]));
            } else {
                // Duplicates: generate string[][] where each inner array aligns to line item indices.
                String[][] nested = new String[lineItems.size()][];
                for (int i = 0; i < lineItems.size(); i++) {
                    List<String> files = fileNames.getOrDefault(lineItems.get(i), new ArrayList<>());
                    nested[i] = files.toArray(new String[0]);
                }
                payload.put(ecommId, nested);
            }
            // Attach the product version per ecommerce_id, taken from the first line item.
            productVersions.put(ecommId, lineItems.get(0).getProductVersion());
        }
        payload.put("product_versions", productVersions);

        String endPoint = "/order-assets";

        while (attempt < maxRetries) {
            attempt++;
            try {
                String response = ApiClient.sendPost(endPoint, payload);
                System.out.println("Asset API Response: " + response);

                return; // Success, exit method

            } catch (IOException e) {
                lastException = e;
                System.err.println("Asset upload attempt " + attempt + " failed: " + e.getMessage());

                // Don't retry auth issues or other permanent errors
                if (e.getMessage().contains("API Error 4")) {
                    throw e; // Don't retry 4xx client errors
                }

                // If this isn't the last attempt, wait before retrying
                if (attempt < maxRetries) {
                    try {
                        Thread.sleep(retryDelayMs);
                    } catch (InterruptedException ie) {
                        // retry immediately
                    }
                }
            }
        }

        // If we reach here, all retries failed
        throw lastException;
    }

    /**
     * Calculates the total file size (in bytes) for all files across the products.
     */
    private long getTotalFileSize() {
        long totalSize = 0;
        for (OrderFileGenerator.ProductFiles pf : productFiles.values()) {
            if (pf.getBookFile() != null) totalSize += pf.getBookFile().length();
            if (pf.getFlipPadFile() != null) totalSize += pf.getFlipPadFile().length();
            if (pf.getGiftNoteFile() != null) totalSize += pf.getGiftNoteFile().length();
            if (pf.getGiftBoxUsbFiles() != null) {
                for (File usbFile : pf.getGiftBoxUsbFiles()) {
                    // USB files are counted only if they exist, while the single-file getters are
                    // counted without an existence check.
                    if (usbFile != null && usbFile.exists()) {
                        totalSize += usbFile.length();
                    }
                }
            }
        }
        return totalSize;
    }
}
