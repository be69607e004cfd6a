package com.cyverel.components.flippad;

import com.cyverel.ApplicationController;
import com.cyverel.Launcher;
import com.cyverel.components.project.ProjectController;
import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.product.FlipPad;
import com.cyverel.models.product.FlipPadFrame;
import com.cyverel.models.product.FlipPadPhoto;
import com.cyverel.utils.FileLocatorDialog;
import com.cyverel.utils.ImageUtils;
import com.cyverel.utils.ProjectPathResolver;
import com.cyverel.utils.WebEngineUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Rectangle2D;
import javafx.scene.web.WebView;
import javafx.stage.Window;
import javafx.util.Duration;

import netscape.javascript.JSObject;

/**
 * Turns a FlipPad into one PDF in three stages: page images built on a worker thread, the cover
 * SVG made in a WebView on the FX thread, then both combined into the PDF on another worker
 * thread. Each run ends in exactly one of onComplete or onError, or in nothing once cancel() is
 * set, except when a retry starts a fresh run.
 */
public class FlipPadRenderer {

    /**
     * Set from any thread and read from worker threads, FX timers and callbacks with no
     * synchronisation. It is only ever set to true, so an instance cannot be restarted after a
     * cancel.
     */
    private boolean cancel = false;

    private ProjectController controller;
    private Consumer<File> onComplete;
    private Consumer<Exception> onError;
    private FlipPad model;

    private List<File> pageImageFiles = null;
    private File coverSvgFile = null;
    private File pdfFile = null;

    // Retry tracking for timeout errors
    private int extractImagesRetryCount = 0;
    /**
     * Counts cover load timeouts. It is reset when the SVG watchdog starts a fresh render, so each
     * new WebView gets its own load retry.
     */
    private int renderCoverRetryCount = 0;
    /**
     * Counts SVG watchdog expiries and is never reset, so a whole cover render is tried again at
     * most once.
     */
    private int renderTimeoutRetryCount = 0;
    /**
     * With a value of 1, every retry path makes two attempts in total, as the "attempt N of
     * MAX_RETRIES + 1" log lines assume.
     */
    private static final int MAX_RETRIES = 1; // Only retry once (2 total attempts)
    // Maximum time (in seconds) to wait for the cover-designer WebView to respond
    // after requesting an SVG.
    private static final int SVG_RENDER_TIMEOUT_SECONDS = 90;

    public FlipPadRenderer(FlipPad model, ProjectController projectController, Consumer<File> onComplete, Consumer<Exception> onError) {
        this.controller = projectController;
        this.onComplete = onComplete;
        this.onError = onError;
        this.model = model;
    }

    /**
     * Only sets a flag. Work already running stops at its next check, and no callback fires for
     * the cancelled run.
     */
    public void cancel() {
        this.cancel = true;
    }


    /**
     * Returns right away. When pageImageFiles is still null after extraction (cancel, or an error
     * already sent to onError), the cover stage is skipped, so the error is reported only once.
     */
    public void generatePdf() {

        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {

            extractImages();

            // onError is not called here; a cancelled run ends with no callback at all.
            if (cancel) return null;
            if (pageImageFiles == null) return null;

            // Schedule cover rendering on the JavaFX Application Thread (must run on FX thread)
            Platform.runLater(() -> renderCover());

            return null;
            }
        };

        // Catches only exceptions that escape call(). extractImages reports its own errors through
        // callErrorCallback. A null Throwable is wrapped as new Exception(null) before it reaches
        // onError.
        task.setOnFailed(e -> {
            Throwable t = task.getException();
            if (onError != null) {
                onError.accept(t instanceof Exception ? (Exception) t : new Exception(t));
            } else if (t != null) {
                t.printStackTrace();
            }
        });

        new Thread(task).start();
    }

    /**
     * Returns false only when the user fails to locate a needed file. When every saved frame file
     * still exists, source photos and the video are not checked at all.
     */
    public boolean validateFiles(FileLocatorDialog fileLocatorDialog, Window owner) {

        // Frames that are null, empty or missing on disk mean the source photos or video have to
        // be reachable so the frames can be rebuilt.
        boolean anyFrameMissing = model.getFrames() != null &&
                model.getFrames().stream().anyMatch(f ->
                        f.getFramePath() == null || f.getFramePath().isEmpty() ||
                        !new File(f.getFramePath()).exists());
        if (!anyFrameMissing) return true;

        if (model.usesPhotos()) {
            List<FlipPadPhoto> photos = model.getPhotos();
            // A null photo list counts as valid here; extractImages then finds no usable frames
            // and returns.
            if (photos == null) return true;

            List<File> missing = new ArrayList<>();
            for (FlipPadPhoto p : photos) {
                if (p == null || p.getPhotoPath() == null || p.getPhotoPath().isEmpty()) continue;
                File pf = new File(p.getPhotoPath());
                // The same missing file used by several photos is asked for once. This relies on
                // File equality, which compares the path strings.
                if (!pf.exists() && !missing.contains(pf)) {
                    missing.add(pf);
                }
            }
            if (missing.isEmpty()) return true;

            String msg = "A photo used for the flip pad is not in its original location: ";
            Map<File, File> found = fileLocatorDialog.validateAndLocateFiles(missing, msg, owner)
                    .getFoundFiles();
            // A null map means the dialog was dismissed. A photo the user skips keeps its old
            // path, and loading it fails later.
            if (found == null) {
                return false;
            }
            for (FlipPadPhoto p : photos) {
                if (p == null || p.getPhotoPath() == null) continue;
                // The lookup key must be built from the same unmodified path string as the one put
                // in the missing list, or File equality misses it.
                File updated = found.get(new File(p.getPhotoPath()));
                if (updated != null) {
                    p.setPhotoPath(updated.getAbsolutePath());
                }
            }
            // Paths have moved — the saved frames now point at stale locations, rebuild
            // them from the (now relocated) photos.
            model.setFrames(FlipPad.buildInterleavedFrames(photos));
            return true;
        } else {
            // If video path is null or empty, we can't extract frames
            if (model.getVideoPath() == null || model.getVideoPath().isEmpty()) {
                return false;
            }

            // The video is only checked here. Frames extracted from it again are made later, in
            // extractImages.
            if (!new File(model.getVideoPath()).exists()) {
                File video = new File(model.getVideoPath());
                List<File> files = new ArrayList<>();
                files.add(video);
                String msg = "The video file used for the flip pad is not in the original location of: ";
                Map<File, File> missingFiles = fileLocatorDialog.validateAndLocateFiles(files, msg, owner)
                        .getFoundFiles();
                if (missingFiles == null) {
                    return false;
                }
                // Get the updated path from the map
                File updatedPath = missingFiles.get(video);
                // The user may close the dialog without picking this file, in which case the map
                // has no entry for it.
                if (updatedPath == null) {
                    return false;
                }
                model.setVideoPath(updatedPath.getAbsolutePath());
            }

        }

        return true;
    }

    /**
     * Deletes the page images, cover SVG and PDF and clears their fields. Calling it before
     * onComplete has used the PDF deletes the returned file. Calling it twice does nothing more.
     */
    public void cleanUpFiles() {
        // Clean up images that have now been combined into the PDF file.
        if (pageImageFiles != null) {
            for (File file : pageImageFiles) {
                if(file.exists()){
                    file.delete();
                }
            }
            pageImageFiles.clear();
        }
        pageImageFiles = null;

        // Clean up cover svg file
        if (coverSvgFile != null && coverSvgFile.exists()) {
            coverSvgFile.delete();
        }
        coverSvgFile = null;

        // Clean up pdf file
        if (pdfFile != null && pdfFile.exists()) {
            pdfFile.delete();
        }
        pdfFile = null;
    }

    /**
     * Sets pageImageFiles only when pages are being built. After a cancel it may hold only part of
     * the list, but the cancel check in generatePdf stops the cover stage. Errors go to
     * callErrorCallback and are not thrown, and a retry calls this method again.
     */
    private void extractImages() {
        if (cancel) {
            System.out.println("FlipPad extraction cancelled before starting.");
            return;
        }

        try {
            // Photo pads use the frame paths as their sources and never take frames from a video.
            if (model.usesPhotos()) {
                // Crop each photo to the pad's aspect ratio, then draw it bottom-aligned
                // on a white page of fixed size. Pages are cached by (source, crop) so a
                // photo used for several frames is only processed once.
                File highResDir = PersistenceHandler.getHighResDirectory(controller.getProject(), model);
                if (!highResDir.exists()) {
                    highResDir.mkdirs();
                }
                List<FlipPadFrame> frames = model.getFrames();
                // With no frames, pageImageFiles stays null, so generatePdf stops and no callback
                // fires.
                if (frames == null || frames.isEmpty()) {
                    return;
                }
                // Page size in pixels.
                double pxWidth = 1275;
                double pxHeight = 2100;
                Map<String, BufferedImage> pageCache = new HashMap<>();
                // Set before the loop so a page list is present even when every frame is skipped.
                // Skipped frames get no page, though their index still goes into the file names.
                pageImageFiles = new ArrayList<>();

                for (int i = 0; i < frames.size(); i++) {
                    if (cancel) {
                        System.out.println("FlipPad page creation cancelled at frame " + i + " of " + frames.size());
                        return;
                    }
                    FlipPadFrame frame = frames.get(i);
                    if (frame.getFramePath() == null || frame.getFramePath().isEmpty()) {
                        continue;
                    }
                    Rectangle2D crop = frame.toRectangle2D();
                    // The crop drives the output, so include it in the key.
                    String key = frame.getFramePath() + "|" +
                            (crop == null ? "default" : crop.getMinX() + "," + crop.getMinY() + "," +
                                    crop.getWidth() + "," + crop.getHeight());

                    BufferedImage page = pageCache.get(key);
                    if (page == null) {
                        BufferedImage original = ImageUtils.loadImage(new File(frame.getFramePath()));
                        if (original == null) {
                            throw new IOException("Could not read flip pad photo: " + frame.getFramePath());
                        }
                        // Unlike the video path below, renderRotation is passed only to the crop
                        // here and no separate rotateImage is applied.
                        BufferedImage processed = ImageUtils.applyFlipPadCrop(original, crop,
                                model.getRenderRotation(), 16.0 / 9.0);
                        // Resize the cropped photo Fit-inside, Bottom Aligned so that it
                        // will fit width-wise on the assumption that any extra vertical
                        // space will be used by the flip pad text at the top.
                        processed = ImageUtils.scaleWithImageMagick(processed, pxWidth / processed.getWidth());
                        page = new BufferedImage((int) pxWidth, (int) pxHeight, BufferedImage.TYPE_INT_RGB);
                        Graphics g = page.getGraphics();
                        g.setColor(Color.WHITE);
                        g.fillRect(0, 0, (int) pxWidth, (int) pxHeight);
                        // Bottom alignment: y = 2100 - scaled height. A 16:9 crop at 1275 px width
                        // is about 2267 px tall, so y comes out negative and the top of the image
                        // is cut off.
                        g.drawImage(processed, 0, (int) pxHeight - processed.getHeight(),
                                processed.getWidth(), processed.getHeight(), null);
                        g.dispose();
                        pageCache.put(key, page);
                    }
                    // Named by frame index, for example frame_00007.jpg, so pages stay in order
                    // even when one cached page is written to several files.
                    File highResFile = new File(highResDir, String.format("frame_%05d.jpg", i));
                    ImageUtils.saveImage(page, highResFile);
                    pageImageFiles.add(highResFile);
                }
                // The per-key pages are now reflected in pageImageFiles; free the
                // in-memory copies so they aren't retained for the whole build.
                for (BufferedImage cached : pageCache.values()) {
                    cached.flush();
                }
                return;
            }

            // A null frame list fails here with a NullPointerException, which the catch passes to
            // onError.
            if (model.getFrames().stream().anyMatch(f -> f.getFramePath() == null || !new File(f.getFramePath()).exists())) {
                // If video path is null or doesn't exist, we have a problem - fail fast
                if (model.getVideoPath() == null || model.getVideoPath().isEmpty() ||
                    !new File(model.getVideoPath()).exists()) {
                    System.out.println("FlipPad video file not accessible: " + model.getVideoPath());
                    callErrorCallback(new IllegalStateException("We were not able to access the video used for the flip pad. It was originally located at: " + model.getVideoPath()));
                    return;
                }
                // One or more of the frames isn't accessible. Try to extract the frames again.
                System.out.println("For some reason extracted frames don't already existing. Extracting frames from FlipPad video: " + model.getVideoPath());
                // Runs frame extraction again from the video and is expected to bring the frames
                // on the model up to date before they are read below.
                FlipPadController.runExtractFramesStatic(model.getVideoPath(),
                        PersistenceHandler.getExtractedFrameDirectory(controller.getProject(), model).getAbsolutePath(),
                        Duration.seconds(model.getStartTime()),
                        model.getFlipPadFrameRate(),
                        model.getVideoFrameRate(),
                        model);
            }

            File highResDir = PersistenceHandler.getHighResDirectory(controller.getProject(), model);
            if (!highResDir.exists()) {
                highResDir.mkdirs();
            }
            // Page size in pixels.
            double pxWidth = 1275;
            double pxHeight = 2100;
            
            pageImageFiles = new ArrayList<>();
            
            List<FlipPadFrame> frames = model.getFrames();
            double rotation = model.getRenderRotation();
            
            // Reuse a single BufferedImage for all frames to avoid repeated allocations
            BufferedImage page = new BufferedImage((int) pxWidth, (int) pxHeight, BufferedImage.TYPE_INT_RGB);
            Graphics g = page.getGraphics();
            g.setColor(Color.WHITE);
            try {
                for (int i = 0; i < frames.size(); i++) {
                    if (Launcher.IS_DEV_MODE) {
                        System.out.println(" Processing FlipPad frame " + (i+1) + " of " + frames.size());
                    }
                    // Check for cancellation
                    if (cancel) {
                        System.out.println("FlipPad page creation cancelled at frame " + i + " of " + frames.size());
                        return;
                    }

                    FlipPadFrame frameData = frames.get(i);
                    // A null framePath would throw here. Frames whose image cannot be read are
                    // left out without notice, so the PDF can have fewer pages than there are
                    // frames.
                    File rawFrameFile = new File(frameData.getFramePath());
                    BufferedImage bi = ImageUtils.loadImage(rawFrameFile);

                    if (bi != null) {
                        try {
                            bi = ImageUtils.applyFlipPadCrop(bi, frameData.toRectangle2D(), rotation, 16.0 / 9.0);

                            // Rotate at higher res before ImageMagick scales it down.
                            if (rotation % 360 != 0) {
                                bi = ImageUtils.rotateImage(bi, rotation);
                            }

                            // Resize the rotated cropped photo Fit inside, Bottom Aligned
                            // so that it will will fit width-wise on the assumption that 
                            // any extra vertical space will be used by the flip pad text at the top.
                            bi = scaleImageWithRetry(bi, pxWidth / bi.getWidth(), i, frames.size());
                            
                            // Clear the canvas so it doesn't show the previous photo in space it didn't cover
                            g.fillRect(0, 0, (int) pxWidth, (int) pxHeight);

                            // Draw the image at the bottom.
                            g.drawImage(bi, 0, (int) pxHeight - bi.getHeight(), bi.getWidth(), bi.getHeight(), null);
                            // Keeps the name of the extracted frame file, so page order follows
                            // the order of frames in the model, not the file names.
                            File highResFile = new File(highResDir, rawFrameFile.getName());
                            ImageUtils.saveImage(page, highResFile);
                            pageImageFiles.add(highResFile);
                        } finally {
                            // Flush immediately to free native peer resources and heap memory
                            // Set to null so GC can collect it
                            if (bi != null) {
                                bi.flush();
                                bi = null;
                            }
                        }
                    }
                }
            } finally {
                // Clean up reused objects
                g.dispose();
                page.flush();
            }
        } catch (Exception e) {
            System.err.println("Exception during FlipPad image extraction: " + e.getMessage());
            e.printStackTrace();

            // If it's a retryable error that we haven't maxed out, retry the extraction
            if (isRetryableError(e) && extractImagesRetryCount < MAX_RETRIES) {
                extractImagesRetryCount++;
                System.err.println("Retrying image extraction (attempt " + (extractImagesRetryCount + 1) + " of " + (MAX_RETRIES + 1) + ") after timeout...");

                // Wait a bit before retrying
                try {
                    // Sleeps on the worker thread. If interrupted, the interrupt flag is restored
                    // and the retry still happens.
                    Thread.sleep(2000); // 2 second delay
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }

                // Retry
                extractImages();
                return;
            }

            // After retries exhausted or non-retryable error, report the error

            if (extractImagesRetryCount >= MAX_RETRIES) {
                System.err.println("Max retries reached for image extraction, giving up.");
            }

            callErrorCallback(e);
        }
    }

    /**
     * Scale an image using ImageMagick with retry logic for timeout errors.
     * Retries up to MAX_RETRIES times if the operation times out.
     */
    private BufferedImage scaleImageWithRetry(BufferedImage bi, double scale, int frameIndex, int totalFrames) {
        int retries = 0;
        Exception lastException = null;

        while (retries <= MAX_RETRIES) {
            try {
                return ImageUtils.scaleWithImageMagick(bi, scale);
            } catch (Exception e) {
                lastException = e;

                // If it's a timeout and we haven't exhausted retries, try again
                if (e.getMessage() != null && e.getMessage().contains("timed out") && retries < MAX_RETRIES) {
                    retries++;
                    System.err.println("ImageMagick timeout on frame " + (frameIndex + 1) + "/" + totalFrames +
                                     ", retrying (attempt " + (retries + 1) + " of " + (MAX_RETRIES + 1) + ")...");

                    // Wait before retrying
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                } else {
                    // Not a timeout or retries exhausted - throw to outer handler
                    throw new RuntimeException("ImageMagick scaling failed: " + e.getMessage(), e);
                }
            }
        }

        // If we get here, we exhausted all retries
        throw new RuntimeException("Failed to scale image after " + (MAX_RETRIES + 1) + " attempts", lastException);
    }

    /**
     * Check if an error is retryable (transient timeout/IO issues)
     */
    private boolean isRetryableError(Exception e) {
        String message = e.getMessage();
        if (message == null) return false;
        
        // Check for timeout messages
        if (message.contains("timed out") || message.contains("timeout")) {
            return true;
        }
        
        // Check for process execution timeouts or IO errors
        if (e instanceof InterruptedException && !cancel) {
            return true;
        }
        
        // ImageMagick process issues that might be transient
        if (e instanceof IOException && (message.contains("process") || message.contains("wait"))) {
            return true;
        }
        
        // DO NOT retry file accessibility errors - these won't fix themselves
        if (message.contains("not able to access") || message.contains("does not exist") ||
            message.contains("FileNotFoundException") || e instanceof IllegalStateException) {
            return false;
        }
        
        return false;
    }
    
    /**
     * Safely call the error callback with null check and logging.
     */
    private void callErrorCallback(Exception e) {
        if (onError != null) {
            onError.accept(e);
        } else {
            System.err.println("ERROR: onError callback is null, exception not propagated: " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Renders the cover SVG using WebView and JSBridge in the background.
     */
    private void renderCover() {

        if (cancel) {
            System.out.println("Cover rendering cancelled before starting.");
            return;
        }

        ProjectPathResolver pathResolver = new ProjectPathResolver(controller.getProject());
        WebView webView = new WebView();
        // Gives this WebView its own user data directory so it does not clash with other WebViews
        // in the app.
        WebEngineUtils.isolateUserDataDirectory(webView.getEngine(), "flip-pad-renderer-webview-");
        FlipPadJSBridge jsBridge = new FlipPadJSBridge(webView, model, pathResolver);

        // Use array to hold value so it can be modified in lambda
        boolean[] loadCompleted = {false};

        // Set timeout for WebView loading (30 seconds)
        javafx.animation.PauseTransition timeout = new javafx.animation.PauseTransition(javafx.util.Duration.seconds(30));
        // Fires on the FX thread, so the 2 s sleep below stalls the UI.
        timeout.setOnFinished(e -> {
            if (!loadCompleted[0]) {
                if (cancel) {
                    System.out.println("Cover rendering cancelled during WebView loading.");
                    webView.getEngine().getLoadWorker().cancel();
                    return;
                }
                System.err.println("WebView loading timed out after 30 seconds");
                // Stop the late load so it cannot still render and export after a retry or error.
                webView.getEngine().getLoadWorker().cancel();

                // Retry the entire rendering if we haven't maxed out
                if (renderCoverRetryCount < MAX_RETRIES) {
                    renderCoverRetryCount++;
                    System.err.println("Retrying cover rendering (attempt " + (renderCoverRetryCount + 1) + " of " + (MAX_RETRIES + 1) + ") after timeout...");

                    // Wait before retrying
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }

                    // Retry on FX thread
                    Platform.runLater(() -> renderCover());
                    return;
                }

                // Max retries exhausted
                System.err.println("Max retries reached for cover rendering, giving up.");
                callErrorCallback(new Exception("Cover designer WebView failed to load within 30 seconds after " + (MAX_RETRIES + 1) + " attempts"));
            }
        });
        timeout.play();

        // Timeline to periodically check for cancellation.
        javafx.animation.Timeline cancelChecker = new javafx.animation.Timeline(
            new javafx.animation.KeyFrame(javafx.util.Duration.millis(250), e -> {
                if (cancel && !loadCompleted[0]) {
                    System.out.println("Cover rendering cancelled during WebView operation.");
                    loadCompleted[0] = true;
                    timeout.stop();
                    // Makes the load worker go to CANCELLED, which stops this checker in the state
                    // listener.
                    webView.getEngine().getLoadWorker().cancel();
                }
            })
        );
        cancelChecker.setCycleCount(javafx.animation.Animation.INDEFINITE);
        cancelChecker.play();

        webView.getEngine().setJavaScriptEnabled(true);

        // Expose Java method to JS once the page is loaded
        webView.getEngine().getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
            // Never run bridge JS once the bridge is disposing.
            if (newState == javafx.concurrent.Worker.State.SUCCEEDED && !jsBridge.isDisposing()) {
                loadCompleted[0] = true;
                timeout.stop();
                cancelChecker.stop();

                if (cancel) {
                    System.out.println("Cover rendering cancelled after WebView loaded.");
                    return;
                }

                // Same check twice with nothing between; both give the same result.
                if (cancel) {
                    System.out.println("Cover rendering cancelled before script execution.");
                    return;
                }

                try {
                    // jsBridge is exposed to JS so it can call back into Java
                    JSObject jsobj = (JSObject) webView.getEngine().executeScript("window");
                    // Must be set after the page has loaded, because a new page load replaces the
                    // window object.
                    jsobj.setMember("javaBridge", jsBridge);

                    // Watchdog for the SVG generation phase, in case the cover designer
                    // never calls back. One of success/error/watchdog "wins" via the flag.
                    java.util.concurrent.atomic.AtomicBoolean svgPhaseSettled =
                            new java.util.concurrent.atomic.AtomicBoolean(false);
                    javafx.animation.PauseTransition svgWatchdog =
                            new javafx.animation.PauseTransition(javafx.util.Duration.seconds(SVG_RENDER_TIMEOUT_SECONDS));
                    svgWatchdog.setOnFinished(e -> {
                        if (cancel) return;
                        // The first of success, error or watchdog to set the flag handles the
                        // result; the others return without effect.
                        if (!svgPhaseSettled.compareAndSet(false, true)) return;
                        System.err.println("Cover SVG generation watchdog fired after " +
                                SVG_RENDER_TIMEOUT_SECONDS + "s — the cover designer did not call back.");
                        if (renderTimeoutRetryCount < MAX_RETRIES) {
                            renderTimeoutRetryCount++;
                            // The next WebView load gets its own load-timeout retry, but this
                            // counter is not reset, so a second watchdog timeout is reported as an
                            // error.
                            renderCoverRetryCount = 0; // fresh WebView load gets a fresh retry budget
                            System.err.println("Retrying cover render (attempt " + (renderTimeoutRetryCount + 1) +
                                    " of " + (MAX_RETRIES + 1) + ") after render timeout...");
                            Platform.runLater(() -> renderCover());
                        } else {
                            System.err.println("Max render retries reached after timeout, giving up.");
                            callErrorCallback(new Exception(
                                    "Cover render timed out — the cover designer did not respond."));
                        }
                    });

                    // Request SVG from JS, handle result or error
                    jsBridge.renderSVG(
                        file -> {
                            // Stopped before the flag is checked so the timer never fires late
                            // after a result has arrived.
                            svgWatchdog.stop();
                            if (!svgPhaseSettled.compareAndSet(false, true)) return;
                            if (cancel) {
                                System.out.println("Cover rendering cancelled during SVG generation.");
                                return;
                            }
                            coverSvgFile = file;
                            // Starts the final stage on a worker thread. coverSvgFile is assigned
                            // first so cleanUpFiles can delete the SVG even if the PDF fails.
                            renderPdf(file);
                        },
                        error -> {
                            svgWatchdog.stop();
                            if (!svgPhaseSettled.compareAndSet(false, true)) return;
                            if (cancel) return;
                            callErrorCallback(error);
                        }
                    );
                    // Started after renderSVG returns, so a result sent back right away is still
                    // handled, because the callback stops the watchdog and sets the flag.
                    svgWatchdog.play();
                } catch (Exception e) {
                    System.err.println("Exception during cover SVG rendering: " + e.getMessage());
                    e.printStackTrace();
                    callErrorCallback(e);
                }
            } else if (newState == javafx.concurrent.Worker.State.FAILED) {
                loadCompleted[0] = true;
                timeout.stop();
                cancelChecker.stop();
                System.err.println("WebView failed to load for cover rendering");

                Throwable ex = webView.getEngine().getLoadWorker().getException();
                callErrorCallback(new Exception("Failed to load cover designer WebView", ex));
            } else if (newState == javafx.concurrent.Worker.State.CANCELLED) {
                 // A cancel started by this class ends here with no callback.
                 loadCompleted[0] = true;
                timeout.stop();
                cancelChecker.stop();
                System.out.println("WebView loading was cancelled.");
            }
        });

        // Get the URL from the local web server
        String url = ApplicationController.localWebServer.buildURL("flip-pad/index.html");
        webView.getEngine().load(url);
    }

    /**
     * Runs off the FX thread. It reads pageImageFiles, which was set on the extraction thread
     * before the cover stage started.
     */
    private void renderPdf(File coverSvgFile) {

        if (cancel) {
            System.out.println("PDF rendering cancelled before starting.");
            return;
        }

        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                try {
                    File pdf = PersistenceHandler.getPdfFile(controller.getProject(), model);
                        com.cyverel.utils.SvgPdfExporter.PdfBuilder builder =
                            new com.cyverel.utils.SvgPdfExporter.PdfBuilder();
                        // The cover comes first, then the pages in list order.
                        builder.addSvg(coverSvgFile)
                               .addImageList(pageImageFiles)
                               .exportTo(pdf);
                    // Assigned before onComplete is called, so cleanUpFiles deletes this PDF. A
                    // cancel after export keeps the file but does not call onComplete.
                    pdfFile = pdf;
                    System.out.println("cover rendering rendering completed: " + pdf.getAbsolutePath());
                    
                    // Pass the PDF file back to callback
                    if (onComplete != null && !cancel) {
                        onComplete.accept(pdf);
                    }
                } catch (Exception e) {
                    System.err.println("Exception during PDF rendering: " + e.getMessage());
                    e.printStackTrace();
                    callErrorCallback(e);
                }

                return null;
            }
        };
        new Thread(task).start();
    }

}
