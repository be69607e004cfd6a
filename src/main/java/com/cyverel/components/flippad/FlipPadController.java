/*
 * Builds and previews a flip pad from either a span of video or a set of photos, keeping the
 * model's frame list current and ready once it holds 50 frames. Scrubbing reaches timeChanged,
 * which turns the paused position into a start time, derives an end time and marks frames dirty.
 * setFramesDirty then schedules a debounced background extraction that rewrites the project's
 * frame folder and reloads the model's frames from it. Photo mode skips extraction and rebuilds
 * frames from the photos in commitPhotos. Preview and crop paths wait for or restart extraction,
 * then load, crop and rotate frames on worker threads and hand the images to the JavaFX thread.
 * Frame file access is serialized by one lock shared by all instances, and dispose ends the
 * debounce scheduler, so it comes last.
 */
package com.cyverel.components.flippad;

import com.cyverel.ApplicationController;
import com.cyverel.components.ProgressPane;
import com.cyverel.components.project.ProjectController;
import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.product.FlipPad;
import com.cyverel.models.product.FlipPadFrame;
import com.cyverel.models.product.FlipPadPhoto;
import com.cyverel.models.product.Product;
import com.cyverel.utils.AppUtils;
import com.cyverel.utils.FileUtils;
import com.cyverel.utils.ImageUtils;
import com.cyverel.utils.NotificationFactory;
import com.cyverel.utils.UserPreferences;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.imageio.ImageIO;

/**
 * Registered with the VideoDisplay as its time listener in the constructor, so seeking and
 * playback call timeChanged and timeReset on this instance.
 */
public class FlipPadController implements VideoDisplay.TimeListener {

    static final String FLIP_PAD_COVER_DEIGNER_HTML_PATH = "flip-pad/index.html";
    /**
     * Longest side, in pixels, of the downscaled JPEG that composite page previews are built from;
     * the page canvas takes its width from the cropped result.
     */
    private static final int PREVIEW_PROXY_MAX_SIDE = 800;
    /**
     * Accepts names ending in lowercase .png, .jpg or .jpeg and skips dot-files. Every count of
     * extracted frames goes through this filter, so a file named FRAME.JPG is not counted.
     */
    private static final FilenameFilter FRAME_FILTER = (dir, name) ->
            !name.startsWith(".") && (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg"));

    /**
     * Carries the "flip-pad-frames-updated", "restore-backup" and "designer-closed" events to
     * outside listeners.
     */
    protected PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private FlipPadDesigner view;
    private VideoDisplay videoDisplay;
    private ProjectController projectController;
    private FlipPad model;
    private Duration currentTime;
    /**
     * True while a saved video is being reopened, so the next setVideo or timeReset seeks to the
     * model's saved start instead of zero; each of them clears it after use.
     */
    private boolean setTimeFromModel = false;
    /**
     * Set when start or end changed since the last extraction; waitForFramesReady re-extracts on
     * the calling thread while it is still true.
     */
    private boolean extractedFramesDirty = false;
    /**
     * Last-modified value captured at open; cancel compares against it to decide whether to ask
     * about unsaved changes.
     */
    private String orgLastModified;
    private boolean isCroppingShowing = false;
    private FlipPadDesignerTransitions transitions;

    /**
     * Single thread that runs the delayed extraction start. setFramesDirty replaces any pending
     * task, so a burst of edits within 1500 ms leads to one extraction.
     */
    private final ScheduledExecutorService debounceScheduler =
            Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> debounceFuture;

    /**
     * Guards extractFramesInProgress, extractFramesRequested, extractionThread and the handoff of
     * the pending debounce task in waitForFramesReady.
     */
    private final Object extractLock = new Object();

    /**
     * Static, so every controller shares it: deleting, writing, listing and reading frame files
     * are serialized across all flip pads, and a reader that takes it does not see a folder
     * halfway through a rewrite.
     */
    private static final Object FRAME_IO_LOCK = new Object();

    private Thread extractionThread;
    private volatile boolean extractFramesInProgress = false;
    /**
     * Records that extraction was requested while a run was active; the running thread's finally
     * block then starts one more run instead of dropping the request.
     */
    private volatile boolean extractFramesRequested = false;
    private UserPreferences prefs = ApplicationController.getInstance().getUserPreferences();
    /**
     * Flip-pad frame rate saved before enforceValidateFrameRate raised it; -1 means nothing is
     * saved. Only the first forced raise stores a value, and handleEndTimeChanged resets it to -1.
     */
    private double originalFrameRate = -1;
    private boolean isPreviewingEndTime = false;
    /**
     * End time captured when end-time preview begins, so revertEndTimeChange can restore it; -1
     * means no preview is in progress.
     */
    private double tempOriginalEndTime = -1;
    private boolean isChoosingVideo = false;
    private PreviewState lastPreviewState = null;
    /**
     * Blocks timeChanged while a saved video loads, so time events fired during loading cannot
     * overwrite the saved start and end.
     */
    private boolean ignoreTimeUpdates = false;
    /**
     * Composite previews per photo index and the photo state each was built from.
     * generateCompositePagePreview reuses an entry only while the state still matches; concurrent
     * maps because preview tasks write them from worker threads.
     */
    private final Map<Integer, Image> cachedPhotoPreviews = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<Integer, PhotoPreviewState> lastPhotoStates = new java.util.concurrent.ConcurrentHashMap<>();

    private boolean recommendedTimeOnly = true;

    /**
     * One-shot callbacks for the next finished extraction. fireExtractionComplete drains the list,
     * so each callback runs once; access is synchronized on the list itself.
     */
    private final List<Runnable> extractionCompleteListeners = new ArrayList<>();

    public FlipPadController(FlipPad model, FlipPadDesigner view,
                             VideoDisplay videoDisplay, ProjectController project) {
        this.view = view;
        this.videoDisplay = videoDisplay;
        this.projectController = project;
        this.model = model;

        // Registered before init so the time events fired while an existing video loads reach this
        // controller, where ignoreTimeUpdates filters them.
        videoDisplay.addTimeListener(this);

        // mediaLoaded fires for a newly chosen video and for a reopened one alike; setVideo tells
        // them apart by comparing the file path with the model's.
        videoDisplay.addMediaLoadedListener(new VideoDisplay.MediaLoadedListener() {
            @Override
            public void mediaLoaded(VideoDisplay.VideoMediaInfo videoMediaInfo) {
                logMemoryUsage("Video Loaded (MediaView)");
                setVideo(videoMediaInfo);
            }

            @Override
            public void mediaLoadFailed(File videoFile, VideoDisplay.MediaLoadedListener.ErrorCode errorCode) {
                handleMediaLoadError(videoFile, errorCode);
            }
        });

        init();
    }


    /**
     * Runs from the constructor and again after the user relocates a missing video. It records the
     * last-modified value cancel compares against and, when the model has a video path, reloads
     * that video with the saved frame rate and rotation.
     */
    private void init() {
        transitions = new FlipPadDesignerTransitions(view, view.getMainLayout(), this);
        orgLastModified = model.getLastModified();
        model.normalizePhotosAfterLoad();

        String videoPath = model.getVideoPath();

        if (videoPath != null) {
            // Both flags go up before loading so that setVideo seeks to the saved start and
            // re-enables time updates only after that seek.
            setTimeFromModel = true;
            ignoreTimeUpdates = true;
            File videoFile = new File(videoPath);
            videoDisplay.loadExistingVideo(videoFile, model.getVideoFrameRate(), model.getRotation(), getMissingVideoRunnable(videoFile), model);
        }

        // The "Once" variant keeps a second init call from registering the project controller
        // twice.
        model.addPropertyChangeListenerOnce(projectController);
    }

    /**
     * Builds the callback the VideoDisplay gets for a saved video file it cannot find. It asks for
     * a replacement with the old file name preselected; on a choice it stores the new path and
     * folder and calls init to reload, while cancelling leaves the model as it was.
     */
    private Runnable getMissingVideoRunnable(File file) {
        return () -> {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setInitialDirectory(prefs.getLastAccessedDirectory());
            fileChooser.setInitialFileName(file.getName());
            fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Video Files",
                        VideoDisplayController.VIDEO_EXTENSIONS.stream().map(ext -> "*" + ext).toArray(String[]::new))
            );
            File newPath = fileChooser.showOpenDialog(view.getScene().getWindow());
            if (newPath != null) {
                model.setVideoPath(newPath.getAbsolutePath());
                prefs.setLastAccessedDirectory(newPath.getParentFile());
                init();
            }
        };
    }

    /**
     * The chosen file loads asynchronously; its outcome arrives through the media-loaded listener,
     * which calls setVideo or handleMediaLoadError.
     */
    void loadVideo() {
        logMemoryUsage("Before Video Load");
        FileChooser fileChooser = new FileChooser();
        fileChooser.setInitialDirectory(prefs.getLastAccessedDirectory());
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Video Files",
                        VideoDisplayController.VIDEO_EXTENSIONS.stream().map(ext -> "*" + ext).toArray(String[]::new))
        );
        File videoFile = fileChooser.showOpenDialog(view.getScene().getWindow());

        if (videoFile != null) {
            prefs.setLastAccessedDirectory(videoFile.getParentFile());
            videoDisplay.loadVideo(videoFile);
        }
    }

    /**
     * Turns a load failure into a message. LOAD_ERROR gets a plain error, FORMAT_ERROR on a file
     * whose extension is not MP4 offers an MP4 conversion, and every other case, including
     * FORMAT_ERROR on an MP4, gets a general error. ignoreTimeUpdates is cleared first so a failed
     * reopen does not leave scrubbing blocked.
     */
    private void handleMediaLoadError(File videoFile, VideoDisplay.MediaLoadedListener.ErrorCode errorCode) {
        ignoreTimeUpdates = false;
        System.out.println(errorCode);
        String msg;
        if (errorCode == VideoDisplay.MediaLoadedListener.ErrorCode.LOAD_ERROR) {
            msg = "We couldn't read this video file. " +
                    "Try opening it in another app to check if it's corrupt. " +
                    "If it plays fine elsewhere, close and reopen this app and try again. " +
                    "If the problem persists, contact Support or use a different file.";
            NotificationFactory.builder()
                    .type(Alert.AlertType.ERROR)
                    .title("Error loading video")
                    .message(msg)
                    .show();
            return;
        }

        if (errorCode == VideoDisplay.MediaLoadedListener.ErrorCode.FORMAT_ERROR &&
                !"MP4".equalsIgnoreCase(FileUtils.getFileExtension(videoFile))) {

            // For clip.mov the target is clip.mp4 in the same folder; if that exists, the
            // application-named copy name is used instead, and a file already at that second name
            // is deleted first.
            String base = FileUtils.getBaseName(videoFile.getAbsolutePath());
            File newFile = new File(videoFile.getParentFile(), base + ".mp4");
            if (newFile.exists()) {
                newFile = new File(newFile.getParentFile(), base + "_" + ApplicationController.getApplicationName() + " copy.mp4");
                if (newFile.exists()) {
                    newFile.delete();
                }
            }

            msg = "To use a this video we need to make a copy of it and save it as an mp4. " +
                    "We can convert it and save it next to your original video file. " +
                    "Would you like us to do that? You can delete this copy after you submit your order. ";

            ButtonType[] btns = {
                    new ButtonType("Yes, Convert"),
                    new ButtonType("Cancel")
            };

            Optional<ButtonType> res = NotificationFactory.builder()
                    .buttons(btns)
                    .type(Alert.AlertType.INFORMATION)
                    .title("Convert video format")
                    .message(msg)
                    .show();

            // Only the first button, compared by identity, starts conversion; Cancel or closing
            // the dialog leaves no video loaded.
            if (res.isPresent() && res.get() == btns[0]) {
                convertVideo(videoFile, newFile);
            }
            return;
        }

        msg = "An error occurred while loading the video file. " +
                "If you think it may fix the issue you can try to open the video in another application and convert it to a different format (preferably MP4 if it's not already an MP4) and try again.";
        NotificationFactory.builder()
                .type(Alert.AlertType.ERROR)
                .title("Error loading video")
                .message(msg)
                .show();
    }

    /**
     * Converts on a background thread while a progress dialog runs on the JavaFX thread. An
     * IOException is caught inside call, so the task still ends as succeeded; the cancel flag is
     * raised there so succeeded deletes the output instead of loading it. A user cancel only
     * closes the dialog and raises the same flag, and the output is deleted once conversion ends.
     */
    private void convertVideo(File videoFile, File newFile) {
        Platform.runLater(() -> {
            AtomicBoolean cancel = new AtomicBoolean(false);

            ProgressPane progressPane = ProgressPane
                    .createInDialog(view.getScene().getWindow(), "Converting Video", false, null);
            progressPane.setHeaderText("Converting video to MP4 format...");
            progressPane.setSubHeaderText("This can range from a few seconds to a few minutes\n depending on the size of the video.");
            progressPane.setCancelMessage("Would you like to cancel adding this video?");
            progressPane.setCancelTitle("Cancel?");
            progressPane.setOnCancel(() -> {
                Platform.runLater(progressPane::close);
                cancel.set(true);
            });
            progressPane.show();

            Task<Void> convertTask = new Task<>() {
                @Override
                protected Void call() {
                    try {
                        // Progress callbacks arrive on the conversion thread and are forwarded to
                        // the dialog through Platform.runLater.
                        VideoUtils.convertVideoFormat(videoFile, newFile,
                                progress -> Platform.runLater(() -> progressPane.setProgress(progress.doubleValue())));
                    } catch (IOException e) {
                        cancel.set(true);
                        Platform.runLater(() -> {
                            NotificationFactory.builder()
                                    .type(Alert.AlertType.ERROR)
                                    .title("Error converting video")
                                    .setStackTrace(e)
                                    .message("We encountered an error while trying to convert the video file. Please try again or use a different video file.")
                                    .show();
                        });
                    }
                    return null;
                }

                protected void succeeded() {
                    Platform.runLater(() -> {
                        progressPane.close();
                        if (cancel.get()) {
                            newFile.delete();
                        } else {
                            videoDisplay.loadVideo(newFile);
                        }
                    });
                }

                // Reached by an unchecked exception from call; the output file is deleted only
                // when the user had cancelled.
                protected void failed() {
                    Platform.runLater(progressPane::close);
                    if (cancel.get()) {
                        newFile.delete();
                    }
                }
            };
            new Thread(convertTask).start();
        });
    }

    List<FlipPadFrame> getFrames() {
        return model.getFrames();
    }

    /**
     * Applies a loaded video's metadata. A video is new when its path differs from the model's or
     * the model had none; then video-specific state is reset, metadata is written, start goes to
     * zero and end to a default span, old frame files are removed and extraction is scheduled. A
     * reopened video keeps its saved times.
     */
    void setVideo(VideoDisplay.VideoMediaInfo info) {
        boolean isNewVideo = info.videoPath != null
                && (model.getVideoPath() == null
                || !info.videoPath.getAbsolutePath().equals(model.getVideoPath()));

        if (isNewVideo) {
            resetVideoSpecificData();
            // The metadata setters sit between setNotifyListeners(false) and (true); duration and
            // end time are set after that, with notifications switched back on.
            model.setNotifyListeners(false);

            model.setVideoFrameRate(info.frameRate);
            model.setRotation(info.rotateValue);
            model.setFrames(null);
            model.setVertical(info.isVertical);
            model.setRenderRotationOverride(null);
            model.setVideoFrameWidth(info.width);
            model.setVideoFrameHeight(info.height);
            model.setStartTime(0.0);

            model.setNotifyListeners(true);
            model.setVideoDuration(info.duration);

            // Default span is 50 frames at 8 fps, 6.25 s, clipped to the video: a 4 s video gets
            // end 4.0, a 20 s video gets 6.25.
            double defaultRate = 8.0;
            double maxDuration = info.duration;
            double defaultDuration = 50.0 / defaultRate;

            if (defaultDuration > maxDuration) {
                model.setEndTime(maxDuration);
            } else {
                model.setEndTime(defaultDuration);
            }

            cleanFrameDirectory();
            setFramesDirty(true);
        }

        model.setVideoPath(info.videoPath.getAbsolutePath());
        projectController.updateProductStatus(model, Product.ProductStatus.IN_PROGRESS);

        // Layout is requested on two successive JavaFX pulses; the nested runLater queues the
        // second request behind the first.
        Platform.runLater(() -> {
            if (view != null) {
                System.out.println("[DEBUG] Requesting Layout (RunLater 1)");
                view.requestLayout();
                Platform.runLater(() -> {
                    System.out.println("[DEBUG] Requesting Layout (RunLater 2 - Double Pulse)");
                    view.requestLayout();
                });
            }
        });

        // Reopen case: the seek to the saved start runs on the JavaFX thread, and
        // ignoreTimeUpdates is cleared in a further runLater so the time event caused by that seek
        // is still ignored.
        if (setTimeFromModel) {
            Platform.runLater(() -> {
                videoDisplay.seekToSecond((getStartTime().toSeconds()));
                currentTime = getStartTime();
                Platform.runLater(() -> ignoreTimeUpdates = false);
            });
            setTimeFromModel = false;
        } else {
            // Fresh selection: time updates are live at once, and the display is moved to zero if
            // it sits elsewhere.
            ignoreTimeUpdates = false;
            Platform.runLater(() -> {
                if (videoDisplay.getCurrentTime().toSeconds() != 0.0) {
                    videoDisplay.seekToSecond(0.0);
                }
            });
        }
    }

    /**
     * Clears flags and caches tied to one video, manual duration included, so the next scrub
     * recomputes the end time. It only resets the in-progress flag and does not stop an extraction
     * thread that is already running.
     */
    private void resetVideoSpecificData() {
        ignoreTimeUpdates = false;
        model.setManualDuration(false);
        setTimeFromModel = false;
        invalidatePhotoPreviewCache();
        lastPreviewState = null;
        isPreviewingEndTime = false;
        extractFramesInProgress = false;
        extractedFramesDirty = false;
        originalFrameRate = -1;
        tempOriginalEndTime = -1;

        System.gc();
    }

    FlipPad getModel() {
        return model;
    }

    /**
     * Switches between photo and video mode and discards frames, media paths, photos and cached
     * previews of the old mode. Photo mode also forces a landscape orientation with rotation 0.
     */
    public void setProductMode(boolean isPhotoPad) {
        model.setPhotoPad(isPhotoPad);
        resetVideoSpecificData();
        model.setFrames(null);
        model.setVideoPath(null);
        model.setPhotoPath(null);
        model.setPhotos(new ArrayList<>());
        invalidatePhotoPreviewCache();
        videoDisplay.clearVideo();
        model.setRenderRotationOverride(null);

        if (isPhotoPad) {
            model.setVertical(false);
            model.setRotation(0);
        }
    }

    /**
     * Offers as many picks as a limit of four leaves: with one photo present the title reads
     * "Select Photos (up to 3)". Nothing happens at four or more photos or when the dialog is
     * cancelled; chosen files are placed from the current photo count and the first file's folder
     * is remembered.
     */
    public void addPhotosViaChooser() {
        final int remaining = 4 - model.getPhotoCount();
        if (remaining <= 0) return;

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(remaining == 1 ? "Select Photo" : "Select Photos (up to " + remaining + ")");
        File startDir = prefs.getLastAccessedDirectory();
        if (startDir != null && startDir.isDirectory()) {
            fileChooser.setInitialDirectory(startDir);
        }
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Image Files", "*.png", "*.jpg", "*.jpeg")
        );
        List<File> chosen = fileChooser.showOpenMultipleDialog(view.getScene().getWindow());
        if (chosen == null || chosen.isEmpty()) return;

        rememberDirectory(chosen.get(0));
        addPhotos(chosen, model.getPhotoCount());
    }

    /**
     * Stores the folder as the next dialog start; a RuntimeException from the preferences store is
     * swallowed so adding photos still goes ahead.
     */
    private void rememberDirectory(File file) {
        if (file == null) return;
        File parent = file.getParentFile();
        if (parent != null && parent.isDirectory()) {
            try {
                prefs.setLastAccessedDirectory(parent);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Keeps non-null files with an image extension, in the given order, and lets
     * FlipPad.placePhotos put them into the current photos from startIndex; a list without image
     * files changes nothing.
     */
    public void addPhotos(List<File> files, int startIndex) {
        if (files == null || files.isEmpty()) return;

        List<String> paths = new ArrayList<>();
        for (File f : files) {
            if (f != null && isImageFile(f)) paths.add(f.getAbsolutePath());
        }
        if (paths.isEmpty()) return;

        commitPhotos(FlipPad.placePhotos(model.getPhotos(), paths, startIndex));
    }

    /**
     * Works on a copy so the model's list is replaced through commitPhotos rather than changed in
     * place; an out-of-range index is ignored.
     */
    public void removePhoto(int index) {
        List<FlipPadPhoto> photos = new ArrayList<>(currentPhotos());
        if (index < 0 || index >= photos.size()) return;
        photos.remove(index);
        commitPhotos(photos);
    }

    private List<FlipPadPhoto> currentPhotos() {
        return model.getPhotos() != null ? model.getPhotos() : new ArrayList<>();
    }

    private boolean isImageFile(File f) {
        String n = f.getName().toLowerCase();
        return n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg");
    }

    /**
     * Route through which the photo list changes here. It clears the video and single photo paths,
     * resets orientation, sets the photos, rebuilds the interleaved frames and drops every cached
     * page preview, then refreshes the photo view if it is showing and the nav bar.
     */
    private void commitPhotos(List<FlipPadPhoto> photos) {
        model.setNotifyListeners(false);
        model.setVideoPath(null);
        model.setPhotoPath(null);
        model.setVertical(false);
        model.setRotation(0);
        model.setPhotos(photos);
        model.setNotifyListeners(true);

        regenerateInterleavedFrames();
        invalidatePhotoPreviewCache();

        if (view.getCurrentView() instanceof ChoosePhotoView) {
            ((ChoosePhotoView) view.getCurrentView()).onShow();
        }
        view.refreshNavBar();
    }

    /**
     * Photo-mode frames come straight from the photos, so the dirty flag is cleared and no
     * extraction is scheduled; with no photos the frame list becomes null.
     */
    private void regenerateInterleavedFrames() {
        if (model.getPhotoCount() == 0) {
            model.setFrames(null);
        } else {
            model.setFrames(FlipPad.buildInterleavedFrames(model.getPhotos()));
        }
        setFramesDirty(false);
    }

    private void invalidatePhotoPreviewCache() {
        cachedPhotoPreviews.clear();
        lastPhotoStates.clear();
    }

    private void invalidatePhotoPreviewCache(int index) {
        cachedPhotoPreviews.remove(index);
        lastPhotoStates.remove(index);
    }

    /**
     * Stores a new crop for one photo and rebuilds the frames from it. Empty or negative sizes, a
     * bad index and a crop within 0.00001 of the current one on every field are ignored. Only that
     * photo's cached preview is dropped, and listeners get "flip-pad-frames-updated" with the new
     * frames.
     */
    public void applyPhotoCrop(int photoIndex, Rectangle2D crop) {
        if (crop == null || crop.getWidth() <= 0 || crop.getHeight() <= 0) return;
        List<FlipPadPhoto> photos = model.getPhotos();
        if (photos == null || photoIndex < 0 || photoIndex >= photos.size()) return;
        FlipPadPhoto photo = photos.get(photoIndex);
        if (photo == null) return;
        if (isSameCrop(photo.toRectangle2D(), crop)) return;

        model.setNotifyListeners(false);
        photo.setFromRectangle2D(crop);
        model.setNotifyListeners(true);

        regenerateInterleavedFrames();
        invalidatePhotoPreviewCache(photoIndex);

        pcs.firePropertyChange("flip-pad-frames-updated", null, model.getFrames());
    }

    /**
     * Tolerant comparison: 0.1 and 0.100000001 count as the same edge, so rounding noise from a
     * crop view does not rebuild frames.
     */
    private boolean isSameCrop(Rectangle2D r1, Rectangle2D r2) {
        if (r1 == null && r2 == null) return true;
        if (r1 == null || r2 == null) return false;
        double epsilon = 0.00001;
        return Math.abs(r1.getMinX() - r2.getMinX()) < epsilon
                && Math.abs(r1.getMinY() - r2.getMinY()) < epsilon
                && Math.abs(r1.getWidth() - r2.getWidth()) < epsilon
                && Math.abs(r1.getHeight() - r2.getHeight()) < epsilon;
    }

    double getMaxFrameRate(){
        return model.getVideoFrameRate();
    }

    double getVideoFrameRate(){
        return model.getVideoFrameRate();
    }

    /**
     * Empties the extracted-frame folder for this project and model through VideoUtils.
     */
    private void cleanFrameDirectory() {
        File dir = PersistenceHandler.getExtractedFrameDirectory(projectController.getProject(), model);
        VideoUtils.cleanFrameDirectory(dir.getAbsolutePath());
    }

    String getVideoPath() {
        return model.getVideoPath();
    }

    void setStartTime(double time) {
        model.setStartTime(time);
    }

    public void setChoosingVideo(boolean choosing){
        this.isChoosingVideo = choosing;
    }

    Duration getStartTime() {
        return Duration.seconds(model.getStartTime());
    }

    Duration getEndTime() {
        return Duration.seconds(model.getEndTime());
    }

    /**
     * Entering end-time preview puts the display in seek mode and saves the current end time;
     * leaving it seeks back to the start and forgets the saved value. Repeating the current state
     * only updates seek mode.
     */
    public void setPreviewingEndTime(boolean isPreviewing) {
        this.videoDisplay.setSeekMode(isPreviewing);
        if (isPreviewingEndTime && !isPreviewing) {
            double start = model.getStartTime();
            videoDisplay.seekToSecond(start);
            currentTime = Duration.seconds(start);

            tempOriginalEndTime = -1;
        } else if (!isPreviewingEndTime && isPreviewing) {
            tempOriginalEndTime = model.getEndTime();
        }
        isPreviewingEndTime = isPreviewing;
    }

    /**
     * Restores the end time saved when preview began and schedules re-extraction; with nothing
     * saved it changes nothing.
     */
    public void revertEndTimeChange() {
        if (tempOriginalEndTime != -1) {
            model.setEndTime(tempOriginalEndTime);
            setFramesDirty(true);
        }
    }

    void save() {
        projectController.saveProduct(model);
    }

    /**
     * Photo mode checks the in-memory frame list; video mode counts frame files on disk under the
     * shared lock. Both need exactly 50, so a folder with 49 or 51 images is not ready.
     */
    boolean areFramesReady() {
        if (model.usesPhotos()) {
            return model.getFrames() != null && model.getFrames().size() == 50;
        }
        File frameDir = PersistenceHandler.getExtractedFrameDirectory(projectController.getProject(), model);
        synchronized (FRAME_IO_LOCK) {
            File[] files = frameDir.listFiles(FRAME_FILTER);
            return files != null && files.length == 50;
        }
    }

    private void addExtractionCompleteListener(Runnable r) {
        synchronized (extractionCompleteListeners) {
            extractionCompleteListeners.add(r);
        }
    }

    /**
     * Copies and clears under the lock, then runs callbacks outside it, so a callback that
     * registers a new listener neither blocks on the lock nor runs in the same pass. Callbacks run
     * on whichever thread finished extraction.
     */
    private void fireExtractionComplete() {
        List<Runnable> copy;
        synchronized (extractionCompleteListeners) {
            copy = new ArrayList<>(extractionCompleteListeners);
            extractionCompleteListeners.clear();
        }
        for (Runnable r : copy) {
            r.run();
        }
    }

    /**
     * Opens the crop view at once when frames are ready. Otherwise it shows an overlay, queues a
     * one-shot callback that removes it and opens the view or reports failure, and starts
     * extraction unless one is running, in which case that run fires the callback when it ends.
     */
    void showCropping() {
        if (areFramesReady()) {
            showCroppingView();
        } else {
            AppUtils.ProgressIndicatorRingOverlay bar = showProgressOverlay("Extracting frames...");
            addExtractionCompleteListener(() -> Platform.runLater(() -> {
                view.getChildren().remove(bar);
                if (areFramesReady()) {
                    showCroppingView();
                } else {
                    NotificationFactory.builder()
                            .type(Alert.AlertType.ERROR)
                            .title("Issue extracting frames")
                            .message("Extraction failed. Try a different video.")
                            .show();
                }
            }));
            startExtractionIfNeeded();
        }
    }

    /**
     * Notifications stay off for the whole crop session; hideCropping turns them back on after
     * saving.
     */
    private void showCroppingView() {
        model.setNotifyListeners(false);
        transitions.animateTransition();
        isCroppingShowing = true;
    }

    /**
     * Saves before the reverse transition, then re-enables notifications and refreshes the
     * preview.
     */
    void hideCropping() {
        save();
        transitions.reverseAnimateTransition();
        this.isCroppingShowing = false;
        model.setNotifyListeners(true);
        view.refreshPreview();
    }

    public boolean isRecommendedTimeOnly() {
        return recommendedTimeOnly;
    }

    public void setRecommendedTimeOnly(boolean recommendedTimeOnly) {
        this.recommendedTimeOnly = recommendedTimeOnly;
    }

    boolean isCroppingShowing() {
        return isCroppingShowing;
    }

    double getFlipPadFrameRate() {
        return model.getFlipPadFrameRate();
    }

    /**
     * True exactly when a video path is set; photos alone do not count here.
     */
    boolean hasUserEdited() {
        return model.getVideoPath() != null;
    }

    /**
     * Setting dirty cancels a pending delayed start without interrupting it and schedules a new
     * one 1500 ms later, so a drag that fires many time events starts one extraction after it
     * settles. Passing false only clears the flag. After dispose the scheduler takes no tasks, so
     * true must not be passed then.
     */
    private void setFramesDirty(boolean dirty) {
        extractedFramesDirty = dirty;
        if (dirty) {
            if (debounceFuture != null && !debounceFuture.isDone()) {
                debounceFuture.cancel(false);
            }
            debounceFuture = debounceScheduler.schedule(() -> {
                startFrameExtractionThread();
            }, 1500, TimeUnit.MILLISECONDS);
        }
    }

    void startExtractionIfNeeded() {
        synchronized (extractLock) {
            if (extractFramesInProgress) {
                return;
            }
            setFramesDirty(true);
        }
    }

    /**
     * Starts the extraction worker or, when one is running, records a request for one more run.
     * The worker's finally block clears the in-progress flag and starts that follow-up while
     * holding extractLock, so requests arriving during a run collapse into a single re-run.
     */
    private void startFrameExtractionThread() {
        synchronized (extractLock) {
            if (extractFramesInProgress) {
                extractFramesRequested = true;
                return;
            }
            extractFramesInProgress = true;
            extractFramesRequested = false;
            extractionThread = new Thread(() -> {
                try {
                    runExtractFrames();
                } finally {
                    synchronized (extractLock) {
                        extractFramesInProgress = false;
                        if (extractFramesRequested) {
                            extractFramesRequested = false;
                            startFrameExtractionThread();
                        }
                    }
                }
            }, "FlipPadFrameExtractor");
            extractionThread.start();
        }
    }

    /**
     * Replaces the output folder with a fresh extraction of 50 frames from the given start at the
     * given rate, then stores them in the model sorted case-insensitively by name. All of it runs
     * under the shared frame lock, so readers that take the lock see either the old folder or the
     * finished one.
     */
    public static void runExtractFramesStatic(String videoFilePath, String outputDir, Duration currentTime,
                                              double flipPadFrameRate, double videoFrameRate, FlipPad model) {
        synchronized (FRAME_IO_LOCK) {
            File dir = new File(outputDir);
            FileUtils.deleteDirectory(dir);
            dir.mkdirs();
            VideoUtils.extractFrames(videoFilePath, outputDir, currentTime, flipPadFrameRate, videoFrameRate, 50);
            List<FlipPadFrame> frames = new ArrayList<>();
            File[] files = dir.listFiles(FRAME_FILTER);
            if (files != null) {
                Arrays.sort(files, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
                for (File file : files) {
                    frames.add(new FlipPadFrame(file.getAbsolutePath()));
                }
            }
            model.setFrames(frames);
        }
    }

    /**
     * Extracts at the rate that spreads 50 frames over the selected span, retrying up to three
     * times. Old crops are copied back by position when the new list has the same length.
     * Completion callbacks fire in finally, so waiting views are released even when extraction
     * throws.
     */
    private void runExtractFrames() {
        try {
            File dir = PersistenceHandler.getExtractedFrameDirectory(projectController.getProject(), model);
            List<Rectangle2D> oldCrops = new ArrayList<>();
            List<FlipPadFrame> oldFrames = model.getFrames();
            if (oldFrames != null) {
                for (FlipPadFrame f : oldFrames) {
                    oldCrops.add(f.toRectangle2D());
                }
            }

            // The latest scrub position wins over the saved start; currentTime is null before any
            // time event.
            double startSeconds = currentTime != null ? currentTime.toSeconds() : model.getStartTime();
            double endSeconds = model.getEndTime();
            double duration = endSeconds - startSeconds;
            // Spans of 0.05 s or less become 0.05 s, keeping the rate below finite at 1000 fps at
            // most.
            if (duration <= 0.05) duration = 0.05;

            // Example: start 2.0 s and end 8.25 s give 6.25 s, so the rate is 50 / 6.25 = 8 fps.
            double baseRate = 50.0 / duration;
            double rateToUse = baseRate;

            int maxRetries = 3;
            int attempt = 1;
            boolean success = false;

            while (attempt <= maxRetries && !success) {
                runExtractFramesStatic(videoDisplay.getVideoFile().getAbsolutePath(), dir.getAbsolutePath(),
                        Duration.seconds(startSeconds), rateToUse, model.getVideoFrameRate(), model);

                File[] files;
                synchronized (FRAME_IO_LOCK) {
                    files = dir.listFiles(FRAME_FILTER);
                }
                int count = (files != null) ? files.length : 0;

                // Too few frames raises the rate by 2.5% per try, 8 then 8.2 then 8.405 fps. Too
                // many deletes the files past the 50th by name and reloads the model from the
                // folder.
                if (count == 50) {
                    success = true;
                } else if (count < 50) {
                    System.out.println("Frame extraction attempt " + attempt + " yielded only " + count + " frames. Retrying with higher rate.");
                    rateToUse = rateToUse * 1.025;
                    attempt++;
                } else {
                    System.out.println("Frame extraction attempt " + attempt + " yielded " + count + " frames (too many). Trimming down.");
                    trimExtraFrames(files, 50);
                    updateModelWithFrames(dir);
                    success = true;
                }
            }

            // After three short results the last frame is duplicated to fill the count.
            if (!success) {
                fixMissingFrames(dir);
            }

            List<FlipPadFrame> newFrames = model.getFrames();
            // Crops carry over only when the counts match; new frame i takes the crop of old frame
            // i.
            if (newFrames != null && oldCrops.size() == newFrames.size()) {
                model.setNotifyListeners(false);
                for (int i = 0; i < newFrames.size(); i++) {
                    Rectangle2D oldCrop = oldCrops.get(i);
                    if (oldCrop != null) {
                        newFrames.get(i).setFromRectangle2D(oldCrop);
                    }
                }
                model.setNotifyListeners(true);
            }
            extractedFramesDirty = false;
        } finally {
            fireExtractionComplete();
        }
    }

    /**
     * Sorts by name and deletes files from position max on: with 52 files and max 50, the last two
     * by name go.
     */
    private void trimExtraFrames(File[] files, int max) {
        if (files == null) return;
        Arrays.sort(files, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        for (int i = max; i < files.length; i++) {
            if (files[i].exists()) files[i].delete();
        }
    }

    /**
     * Rebuilds the model's frames from every matching file in name order; a folder that cannot be
     * listed leaves the model untouched.
     */
    private void updateModelWithFrames(File dir) {
        synchronized (FRAME_IO_LOCK) {
            File[] files = dir.listFiles(FRAME_FILTER);
            if (files != null) {
                Arrays.sort(files, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
                List<FlipPadFrame> frames = new ArrayList<>();
                for (File file : files) {
                    frames.add(new FlipPadFrame(file.getAbsolutePath()));
                }
                model.setFrames(frames);
            }
        }
    }

    /**
     * Pads a partial folder to 50 by copying the last frame by name: with 47 files it writes
     * frame_000048.jpg to frame_000050.jpg. Empty or full folders are left alone. Files.copy
     * throws if a target name exists, and the IOException is printed with the model unchanged.
     * updateModelWithFrames takes the same lock again, which reentrant monitors allow.
     */
    private void fixMissingFrames(File dir) {
        synchronized (FRAME_IO_LOCK) {
            File[] files = dir.listFiles(FRAME_FILTER);
            if (files == null) return;

            Arrays.sort(files, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
            int currentCount = files.length;

            if (currentCount > 0 && currentCount < 50) {
                try {
                    File lastFile = files[currentCount - 1];
                    for (int i = currentCount; i < 50; i++) {
                        String newName = String.format("frame_%06d.jpg", i + 1);
                        File dest = new File(dir, newName);
                        Files.copy(lastFile.toPath(), dest.toPath());
                    }
                    updateModelWithFrames(dir);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Blocks until frames are current. It joins a running worker outside extractLock so the worker
     * can take that lock to finish; then, holding extractLock, it cancels any pending delayed
     * start and extracts on the calling thread if frames are dirty or incomplete. Returns false if
     * interrupted while joining, otherwise whether 50 frames are present.
     */
    private boolean waitForFramesReady() {
        Thread toJoin = null;
        synchronized (extractLock) {
            if (extractFramesInProgress && extractionThread != null) {
                toJoin = extractionThread;
            }
        }
        if (toJoin != null) {
            try {
                toJoin.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        synchronized (extractLock) {
            if (debounceFuture != null && !debounceFuture.isDone()) {
                debounceFuture.cancel(false);
                debounceFuture = null;
            }
            if (extractedFramesDirty || !areFramesReady()) {
                runExtractFrames();
                extractedFramesDirty = false;
            }
        }
        return areFramesReady();
    }

    /**
     * Lowest rate that still fits the 50 frames in the remaining video (end = start + 50 / rate),
     * capped at the video's own fps. For example, 5 s left gives 10 fps. The remaining time is
     * floored at 1 ms to avoid dividing by zero.
     */
    public double getMinFrameRate() {
        double durationLeft = Math.max(0.001, getDurationLeft());
        return Math.min(50.0 / durationLeft, model.getVideoFrameRate());
    }

    /**
     * Seconds from the start time to the video's end, floored at zero.
     */
    private double getDurationLeft(){
        double videoDuration = model.getVideoDuration();
        double startTimeSeconds = model.getStartTime();
        return Math.max(0.0, videoDuration - startTimeSeconds);
    }

    /**
     * Whole source frames after the start: 3 s left at 30 fps gives 90.
     */
    private int getFramesLeft() {
        return (int) (getDurationLeft() * model.getVideoFrameRate());
    }

    /**
     * Returns true when the flip-pad rate is at least the minimum for the remaining video.
     * Otherwise it returns false at once and later, on the JavaFX thread, saves the original rate
     * if none is stored, moves the end so the span holds 50 frames at the minimum rate and, with
     * fewer than 50 source frames left, pulls the start back so 50 fit before the end.
     */
    public boolean enforceValidateFrameRate() {
        double minFps = getMinFrameRate();
        double currentRate = model.getFlipPadFrameRate();

        if (minFps > currentRate) {
            Platform.runLater(() -> {
                if (originalFrameRate == -1) {
                    setOrgFrameRate(currentRate);
                }
                applyTargetFrameRate(minFps);
                int framesLeft = getFramesLeft();
                if (framesLeft < 50) {
                    // Example: a 4 s video at 30 fps with start 3.5 s leaves 15 frames; 120 total
                    // frames give a new start of (120 - 50) / 30 = 2.333 s, floored at 0 for
                    // videos shorter than 50 frames.
                    double totalFrames = model.getVideoDuration() * model.getVideoFrameRate();
                    double newStartTime = (totalFrames - 50.0) / model.getVideoFrameRate();
                    if (newStartTime < 0) newStartTime = 0.0;

                    model.setStartTime(newStartTime);
                    videoDisplay.pause();
                    videoDisplay.seekToSecond(newStartTime);
                    setFramesDirty(true);
                }
            });
            return false;
        }
        return true;
    }

    /**
     * Handles scrubbing. While paused and not previewing the end, the new time becomes the start;
     * without a manual duration the end follows at start + 6.25 s, clipped to the video, and the
     * span is widened to at least 51 source frames, moving the start back if the end hits the
     * video's end. Each change schedules extraction; during playback only currentTime follows.
     */
    @Override
    public void timeChanged(Duration time) {
        if (isChoosingVideo || ignoreTimeUpdates) return;

        if (!videoDisplay.isPlaying()) {
            if (originalFrameRate != -1) {

            }
            if (!isPreviewingEndTime) {
                double newStart = time.toSeconds();
                double currentEnd = model.getEndTime();

                if (!model.isManualDuration()) {
                    double defaultRate = 8.0;
                    double targetDuration = 50.0 / defaultRate;
                    double autoEndTime = newStart + targetDuration;

                    if (autoEndTime > model.getVideoDuration()) {
                        autoEndTime = model.getVideoDuration();
                    }

                    model.setEndTime(autoEndTime);
                    setFramesDirty(true);
                    currentEnd = autoEndTime;
                }

                double videoFps = model.getVideoFrameRate() > 0 ? model.getVideoFrameRate() : 30.0;
                // Example at 30 fps: the minimum span is 1.7 s. With a 10 s video and a scrub to
                // 9.5 s the end clips to 10, the 0.5 s span is too short, so the start becomes 8.3
                // s and currentTime follows it.
                double minDuration = 51.0 / videoFps;
                if (currentEnd - newStart < minDuration) {
                    double newEnd = newStart + minDuration;
                    if (newEnd > model.getVideoDuration()) {
                        newEnd = model.getVideoDuration();
                        newStart = newEnd - minDuration;

                        if (newStart < 0) newStart = 0;
                        time = Duration.seconds(newStart);
                    }

                    model.setEndTime(newEnd);
                    setFramesDirty(true);
                }

                // A difference under 1 ms is ignored, so repeated events at the same position do
                // not reschedule extraction.
                if (Math.abs(model.getStartTime() - newStart) > 0.001) {
                    model.setStartTime(newStart);
                    setFramesDirty(true);
                }

                currentTime = time;
            }

            // Runs on every paused time event, including during end-time preview, and may move the
            // end or start again later on the JavaFX thread.
            enforceValidateFrameRate();

        } else if (!isPreviewingEndTime) {
            currentTime = time;
        }
    }

    /**
     * Marks the duration manual so later scrubs keep this end, moves the display to it, forgets
     * any saved original rate and schedules re-extraction.
     */
    public void handleEndTimeChanged(double newEndTime) {
        model.setManualDuration(true);
        model.setEndTime(newEndTime);
        videoDisplay.seekToSecond(newEndTime);
        setOrgFrameRate(-1);
        setFramesDirty(true);
    }

    /**
     * Sets the end so the span holds 50 frames at the target rate: at 10 fps from a 3 s start the
     * end becomes 8 s.
     */
    private void applyTargetFrameRate(double targetRate) {
        double newDuration = 50.0 / targetRate;
        double newEndTime = model.getStartTime() + newDuration;
        model.setEndTime(newEndTime);
    }

    private void setOrgFrameRate(double val){
        originalFrameRate = val;
    }

    /**
     * Blocks until frames are extracted, then builds the crop view over the model's frames.
     */
    CropFrameView getCroppingView() {
        waitForFramesReady();
        return new CropFrameView(model, model.isVertical(), this);
    }

    /**
     * On reopen, seeks to the saved start and consumes setTimeFromModel; otherwise the position is
     * taken as zero.
     */
    @Override
    public void timeReset() {
        if (setTimeFromModel) {
            Platform.runLater(() -> videoDisplay.seekToSecond((getStartTime().toSeconds())));
            currentTime = getStartTime();
            setTimeFromModel = false;
        } else {
            currentTime = Duration.ZERO;
        }
    }

    /**
     * Closes at once when the last-modified value is unchanged since open. Otherwise it asks,
     * passing the buttons as Cancel, Discard & Close, Save & Close; result 1 fires
     * "restore-backup" and closes, result 2 saves and closes. Returns true only when the window
     * stays open.
     */
    boolean cancel(Stage stage) {
        String curLastMod = model.getLastModified();
        boolean equals = curLastMod.equals(orgLastModified);
        if (orgLastModified != null && equals) {
            close(stage);
        }else {
            int result = showCancelSaveNote(stage);
            if (result == 1){
                pcs.firePropertyChange("restore-backup", null, model);
                close(stage);
            } else if (result == 2){
                saveAndClose(stage);
            }else{
                return true;
            }
        }
        return false;
    }

    /**
     * Plays the existing preview when the model matches the last rendered state and the pane has
     * images. Otherwise a worker waits for frames and loads scaled images; on success they go to
     * the pane, playback starts and the state is recorded. onComplete runs after success and after
     * failure.
     */
    public void updatePreview(FlipPadPreviewPane pane, Runnable onComplete) {
        pane.setPlaybackFps(model.getFlipPadFrameRate());
        boolean isModelDirty = (lastPreviewState == null || !lastPreviewState.matches(model));
        boolean isPaneEmpty = !pane.hasImages();
        if (!isModelDirty && !isPaneEmpty) {
            pane.play();
            if (onComplete != null) onComplete.run();
            return;
        }
        Task<List<Image>> task = new Task<>() {
            @Override
            protected List<Image> call() {
                logMemoryUsage("Before update Preview Load");
                if (!waitForFramesReady()) {

                }
                List<Image> result = getOptimizedPreviewImages();
                logMemoryUsage("After Preview Load");
                return result;
            }
        };
        // JavaFX runs this handler on its application thread, where the pane is updated and the
        // rendered state recorded.
        task.setOnSucceeded((event) -> {
            pane.updateImages(task.getValue(), model.getRenderRotation());
            pane.play();
            lastPreviewState = new PreviewState(model);
            if (onComplete != null) onComplete.run();
        });
        task.setOnFailed(event -> {
            event.getSource().getException().printStackTrace();
            if (onComplete != null) onComplete.run();
        });
        new Thread(task).start();
    }

    /**
     * Sizes the overlay to the view now but adds and shows it on the JavaFX thread; the caller
     * removes the returned node later.
     */
    private AppUtils.ProgressIndicatorRingOverlay showProgressOverlay(String text) {
        AppUtils.ProgressIndicatorRingOverlay bar = new AppUtils.ProgressIndicatorRingOverlay(text, false);
        bar.setPrefSize(view.getWidth(), view.getHeight());
        bar.setRingSize(100.0);
        bar.setBackgroundColor(Color.TRANSPARENT);
        Platform.runLater(() -> {
            view.getChildren().add(bar);
            bar.show();
        });
        return bar;
    }

    /**
     * Retrieves a specific photo from the model based on the provided index,
     * and applies its associated transformations such as cropping or rotating.
     *
     * @param model the {@code FlipPad} model containing the photo data.
     * @param photoIndex the index of the photo to process, must be within bounds of available photos.
     * @return the processed {@code BufferedImage}, or {@code null} if any condition is not met.
     */
    public static BufferedImage getCroppedPhoto(FlipPad model, int photoIndex) {
        if (!model.usesPhotos()) return null;
        List<FlipPadPhoto> photos = model.getPhotos();
        if (photos == null || photoIndex < 0 || photoIndex >= photos.size()) return null;
        FlipPadPhoto photo = photos.get(photoIndex);
        if (photo == null || photo.getPhotoPath() == null || photo.getPhotoPath().isEmpty()) return null;
        File f = new File(photo.getPhotoPath());
        if (!f.exists()) return null;

        java.awt.image.BufferedImage bi = ImageUtils.loadImage(f);
        if (bi == null) return null;

        // A stored crop with zero or negative size counts as no crop.
        Rectangle2D fxCrop = photo.toRectangle2D();
        if (fxCrop != null && (fxCrop.getWidth() <= 0 || fxCrop.getHeight() <= 0)) {
            fxCrop = null;
        }

        bi = ImageUtils.applyFlipPadCrop(bi, fxCrop, model.getRenderRotation(), 1.7777777777777777);
        // Rotation follows the crop and is skipped for multiples of 360 degrees.
        if (model.getRenderRotation() % 360 != 0) {
            bi = ImageUtils.rotateImage(bi, model.getRenderRotation());
        }
        return bi;
    }

    /**
     * Shorthand for the photo at index 0.
     */
    public static BufferedImage getSingleCroppedPhoto(FlipPad model) {
        return getCroppedPhoto(model, 0);
    }

    /**
     * Processes and retrieves a cropped, scaled, and optionally rotated photo proxy
     * for a given FlipPad model and photo index. This method reads an image file,
     * applies cropping based on the model's photo settings, resizes the image to a
     * provided maximum side length, and optionally applies a rotation. If the photo
     * is not found, invalid, or fails any processing step, null is returned.
     *
     * @param model      the FlipPad model containing the photo data, rotation, and other settings
     * @param photoIndex the index of the photo to process from the FlipPad model
     * @param maxSide    the maximum length of the longest side of the resized image
     * @return the processed BufferedImage of the cropped photo proxy, or null if processing fails
     */
    private static BufferedImage getCroppedPhotoProxy(FlipPad model, int photoIndex, int maxSide) {
        if (!model.usesPhotos()) return null;
        List<FlipPadPhoto> photos = model.getPhotos();
        if (photos == null || photoIndex < 0 || photoIndex >= photos.size()) return null;
        FlipPadPhoto photo = photos.get(photoIndex);
        if (photo == null || photo.getPhotoPath() == null || photo.getPhotoPath().isEmpty()) return null;
        File f = new File(photo.getPhotoPath());
        if (!f.exists()) return null;

        java.awt.image.BufferedImage bi = null;
        try {
            // Decoding a downscaled JPEG at quality 0.85 keeps a large photo from being held at
            // full size for a preview.
            byte[] proxy = ImageUtils.makeProxyBytesFromFile(f, maxSide, "jpg", 0.85f);
            bi = ImageIO.read(new ByteArrayInputStream(proxy));
        } catch (Exception e) {
            // Fallback to full load if proxy fails
            bi = ImageUtils.loadImage(f);
        }

        if (bi == null) return null;

        Rectangle2D fxCrop = photo.toRectangle2D();
        if (fxCrop != null && (fxCrop.getWidth() <= 0 || fxCrop.getHeight() <= 0)) {
            fxCrop = null;
        }

        bi = ImageUtils.applyFlipPadCrop(bi, fxCrop, model.getRenderRotation(), 1.7777777777777777);
        if (model.getRenderRotation() % 360 != 0) {
            bi = ImageUtils.rotateImage(bi, model.getRenderRotation());
        }
        return bi;
    }

    /**
     * Retrieves a list of cropped and processed images from the given FlipPad model.
     * Each frame is processed with cropping, aspect ratio adjustment, and optional rotation,
     * based on the attributes defined in the FlipPad model.
     *
     * @param model the FlipPad model containing the frames to process.
     * @return a list of processed BufferedImage objects.
     */
    static List<BufferedImage> getCroppedImages(FlipPad model) {
        List<BufferedImage> images = new ArrayList<>();
        double rotation = model.getRenderRotation();

        // Holding the shared frame lock keeps extraction from replacing files while they are read;
        // with no frames an empty list comes back.
        synchronized (FRAME_IO_LOCK) {
            List<FlipPadFrame> frames = model.getFrames();
            if (frames == null || frames.isEmpty()) return images;

            // Frames with the same path and crop are loaded once, and the same image object is
            // added again for each repeat.
            Map<String, BufferedImage> cache = new HashMap<>();

            for (FlipPadFrame frame : frames) {
                if (frame.getFramePath() == null || frame.getFramePath().isEmpty()) continue;

                Rectangle2D fxCrop = frame.toRectangle2D();
                String key = frame.getFramePath() + "|" + cropKey(fxCrop);

                BufferedImage bi = cache.get(key);
                if (bi != null) {
                    images.add(bi);
                    continue;
                }

                File f = new File(frame.getFramePath());
                bi = ImageUtils.loadImage(f);
                if (bi == null) continue;

                bi = ImageUtils.applyFlipPadCrop(bi, fxCrop, rotation, 1.7777777777777777);
                if (rotation % 360 != 0) {
                    bi = ImageUtils.rotateImage(bi, rotation);
                }

                cache.put(key, bi);
                images.add(bi);
            }
            return images;
        }
    }

    /**
     * Null maps to "default". The exact text of each double is used, so crops that differ only in
     * a last digit load separately.
     */
    private static String cropKey(Rectangle2D r) {
        if (r == null) return "default";
        return r.getMinX() + "," + r.getMinY() + "," + r.getWidth() + "," + r.getHeight();
    }

    public void generateCompositePagePreview(Consumer<Image> onReady) {
        generateCompositePagePreview(0, onReady);
    }

    /**
     * Generates a composite preview image for a specific photo page. The method processes the
     * selected photo by resizing, cropping, and arranging it onto a canvas to simulate its
     * appearance when displayed or included on a printed page. The processed image is returned
     * as a JavaFX Image and is passed to the provided callback for further handling.
     *
     * @param photoIndex the index of the photo to process within the page
     * @param onReady a Consumer that is invoked with the generated Image or null in case of failure
     */
    public void generateCompositePagePreview(int photoIndex, Consumer<Image> onReady) {
        javafx.concurrent.Task<Image> task = new javafx.concurrent.Task<>() {
            @Override
            protected Image call() throws Exception {
                PhotoPreviewState currentState = new PhotoPreviewState(model, photoIndex);
                Image cached = cachedPhotoPreviews.get(photoIndex);
                PhotoPreviewState last = lastPhotoStates.get(photoIndex);

                // Reuse needs both a cached image and its state, and the state must match on path,
                // rotation and crop.
                if (cached != null && last != null && last.matches(currentState)) {
                    return cached;
                }

                BufferedImage croppedPhoto = getCroppedPhotoProxy(model, photoIndex, PREVIEW_PROXY_MAX_SIDE);
                if (croppedPhoto == null) return null;

                double pageHeightInches = 7.0;
                int pageW = croppedPhoto.getWidth();
                // Page height follows width at 7 : 4.25, so an 800-pixel width gives round(800 ×
                // 1.647) = 1318.
                int pageH = (int) Math.round(pageW * (pageHeightInches / 4.25));
                BufferedImage page = new BufferedImage(pageW, pageH, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = page.createGraphics();

                g.setColor(java.awt.Color.WHITE);
                g.fillRect(0, 0, pageW, pageH);

                // The photo sits at the bottom of a white page; any space above it stays white.
                int yPos = pageH - croppedPhoto.getHeight();
                g.drawImage(croppedPhoto, 0, yPos, null);
                g.dispose();

                // Bleed fractions: 0.25 of 8.5 on the sides, about 0.029, and 0.125 of 7 at the
                // bottom, about 0.018.
                double pageFracX = 0.25 / 8.5;
                double pageFracBottom = 0.125 / pageHeightInches;
                page = ImageUtils.cropFlipPadBleed(page, pageFracX, pageFracBottom);

                Image fxImage = ImageUtils.getFXImage(page);

                // Written from the worker thread, which the concurrent maps allow.
                cachedPhotoPreviews.put(photoIndex, fxImage);
                lastPhotoStates.put(photoIndex, currentState);
                return fxImage;
            }
        };

        task.setOnSucceeded(e -> {
            if (onReady != null) onReady.accept(task.getValue());
        });

        task.setOnFailed(e -> {
            if (onReady != null) onReady.accept(null);
        });

        Thread t = new Thread(task, "PhotoCompositePreview");
        t.start();
    }

    private int showCancelSaveNote(Stage stage) {
        String msg = "Would you like to discard or save the changes you made?";
        int result = NotificationFactory.showAlert(msg,
                "Save or Discard Changes?",
                stage.getOwner(),
                new ButtonType("Cancel"),
                new ButtonType("Discard & Close"),
                new ButtonType("Save & Close"));
        return result;
    }

    /**
     * Marks the product completed only when a video or single photo path is set, then saves and
     * closes.
     */
    void finished(Stage stage) {
        if (model.getVideoPath() != null || model.getPhotoPath() != null) {
            projectController.updateProductStatus(model, Product.ProductStatus.COMPLETED);
        }
        saveAndClose(stage);
    }

    void saveAndClose(Stage stage){
        save();
        close(stage);
    }

    /**
     * Disposes before closing the window and fires "designer-closed" last, so listeners receive a
     * controller that is already released.
     */
    private void close(Stage window) {
        dispose();
        if (window != null) {
            window.close();
        }
        pcs.firePropertyChange("designer-closed", null, model);
    }

    /**
     * Stops the debounce scheduler from taking new delayed starts, releases the video display and
     * cover view, clears cached previews and requests garbage collection.
     */
    void dispose() {
        debounceScheduler.shutdown();
        videoDisplay.dispose();
        invalidatePhotoPreviewCache();
        if (view.getCoverView() != null) {
            view.getCoverView().dispose();
        }
        System.gc();
    }

    /**
     * Removing before adding holds the listener once however often it is passed; the named variant
     * below does the same per property.
     */
    public void addPropertyChangeListenerOnce(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
        pcs.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListenerOnce(String propertyName, PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(propertyName, listener);
        pcs.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    /**
     * Copies the frame list while synchronized on the model, then loads frames in parallel. Frames
     * sharing path and crop share one image through computeIfAbsent; a null result is not stored,
     * so a missing file is tried again for each repeat. Output keeps frame order, since the
     * collect keeps encounter order, and null or error images are dropped.
     */
    private List<Image> getOptimizedPreviewImages() {
        double targetHeight = calculateOptimalPreviewHeight();
        double rotation = model.getRenderRotation();

        List<FlipPadFrame> framesSnapshot;

        synchronized (model) {
            List<FlipPadFrame> rawFrames = model.getFrames();
            if (rawFrames == null || rawFrames.isEmpty()) return new ArrayList<>();
            framesSnapshot = new ArrayList<>(rawFrames);
        }

        Map<String, Image> cache = new ConcurrentHashMap<>();

        return framesSnapshot.parallelStream()
                .filter(frame -> frame.getFramePath() != null && !frame.getFramePath().isEmpty())
                .map(frame -> {
                    String key = frame.getFramePath() + "|" + cropKey(frame.toRectangle2D());
                    return cache.computeIfAbsent(key, k ->
                            loadAndProcessSingleFrame(frame, targetHeight, rotation));
                })
                .filter(img -> img != null && !img.isError())
                .collect(Collectors.toList());
    }

    /**
     * Loads at a height scaled up by the crop so the cropped area still reaches the target: a 900
     * px target with crop height 0.5 loads at 1800 px, and 0.25 would need 3600, capped at 3000.
     * Crop values are fractions of the image; a crop within 1% of the full frame is passed as
     * null. Rotation and bleed trimming follow.
     */
    private Image loadAndProcessSingleFrame(FlipPadFrame frame, double targetViewHeight, double rotation) {
        File f = new File(frame.getFramePath());
        if (!f.exists()) return null;

        Rectangle2D cropRect = frame.toRectangle2D();
        double loadHeight = targetViewHeight;

        if (cropRect != null && cropRect.getHeight() > 0) {
            loadHeight = targetViewHeight / cropRect.getHeight();
            if (loadHeight > 3000) loadHeight = 3000;
        }

        BufferedImage bImage = ImageUtils.loadImage(f);
        bImage = ImageUtils.scaleImageToSize(bImage, (int) loadHeight);

        if (bImage == null) return null;

        if (cropRect != null) {
            boolean isFullImage = cropRect.getWidth() > 0.99
                    && cropRect.getHeight() > 0.99
                    && cropRect.getMinX() < 0.01
                    && cropRect.getMinY() < 0.01;

            if (isFullImage) {
                bImage = ImageUtils.applyFlipPadCrop(bImage, null, rotation, 1.7777777777777777);
            } else {
                bImage = ImageUtils.applyFlipPadCrop(bImage, cropRect, rotation, 1.7777777777777777);
            }
        } else {
            bImage = ImageUtils.applyFlipPadCrop(bImage, null, rotation, 1.7777777777777777);
        }

        if (rotation % 360 != 0) {
            bImage = ImageUtils.rotateImage(bImage, rotation);
        }

        bImage = ImageUtils.cropFlipPadBleed(bImage, FlipPad.getPhotoBleedFractionX(), FlipPad.getPhotoBleedFractionBottom());

        return ImageUtils.getFXImage(bImage);
    }

    /**
     * Aims at 1.5 times the view height, or 80% of the screen when the view is under 100 px,
     * limited by memory: 40% of reachable heap split over 50 frames at 4 bytes per pixel, taken as
     * a square. With 1 GiB reachable that is about 2,147,483 pixels, a side of 1465, so a 600 px
     * view gets 900. The result is capped at 1000 and floored at 300.
     */
    private double calculateOptimalPreviewHeight() {
        double viewHeight = view.getHeight();
        if (viewHeight < 100) {
            viewHeight = Screen.getPrimary().getVisualBounds().getHeight() * 0.8;
        }
        double targetUiHeight = viewHeight * 1.5;

        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        long allocatedMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();

        // Reachable heap is the part not yet allocated plus the free part of what is allocated.
        long realAvailableMemory = (maxMemory - allocatedMemory) + freeMemory;
        long safeMemoryBudget = (long) (realAvailableMemory * 0.40);
        long bytesPerFrame = safeMemoryBudget / 50;
        long pixelsPerFrame = bytesPerFrame / 4;

        double maxMemoryHeight = Math.sqrt(pixelsPerFrame);
        double optimalHeight = Math.min(targetUiHeight, maxMemoryHeight);
        double gpuSafetyCap = 1000.0;
        optimalHeight = Math.min(optimalHeight, gpuSafetyCap);
        return Math.max(optimalHeight, 300);
    }

    /**
     * Snapshot of what a rendered video preview depends on; its exact comparisons make any change
     * to times, rotation, path or a crop force a reload.
     */
    private static class PreviewState {
        final double startTime;
        final double endTime;
        final double rotation;
        final String videoPath;
        final List<Rectangle2D> frameCrops;

        /**
         * Records each frame's crop in frame order, so matches can compare crops by position.
         */
        PreviewState(FlipPad model) {
            this.startTime = model.getStartTime();
            this.endTime = model.getEndTime();
            this.rotation = model.getRenderRotation();
            this.videoPath = model.getVideoPath();
            this.frameCrops = new ArrayList<>();

            List<FlipPadFrame> frames = model.getFrames();
            if (frames != null) {
                for (FlipPadFrame f : frames) {
                    frameCrops.add(f.toRectangle2D());
                }
            }
        }

        boolean matches(FlipPad model) {
            if (model == null) return false;

            if (Double.compare(model.getStartTime(), startTime) != 0) return false;
            if (Double.compare(model.getEndTime(), endTime) != 0) return false;
            if (Double.compare(model.getRenderRotation(), rotation) != 0) return false;
            // Path comparison treats two null paths as a match.
            if (videoPath != null ? !videoPath.equals(model.getVideoPath()) : model.getVideoPath() != null)
                return false;

            List<FlipPadFrame> currentFrames = model.getFrames();
            int currentSize = currentFrames == null ? 0 : currentFrames.size();

            // A change in frame count, including from none to some, fails the match.
            if (currentSize != frameCrops.size()) return false;

            if (currentFrames != null) {
                for (int i = 0; i < currentSize; i++) {
                    Rectangle2D oldCrop = frameCrops.get(i);
                    Rectangle2D newCrop = currentFrames.get(i).toRectangle2D();

                    if (!isSameCrop(oldCrop, newCrop)) return false;
                }
            }
            return true;
        }

        /**
         * Exact per-field comparison, unlike the tolerant isSameCrop of the controller;
         * Double.compare treats NaN as equal to itself and 0.0 as different from -0.0.
         */
        private boolean isSameCrop(Rectangle2D r1, Rectangle2D r2) {
            if (r1 == null && r2 == null) return true;
            if (r1 == null || r2 == null) return false;

            return Double.compare(r1.getMinX(), r2.getMinX()) == 0 &&
                    Double.compare(r1.getMinY(), r2.getMinY()) == 0 &&
                    Double.compare(r1.getWidth(), r2.getWidth()) == 0 &&
                    Double.compare(r1.getHeight(), r2.getHeight()) == 0;
        }
    }

    /**
     * Represents the state of a photo preview.
     */
    private static class PhotoPreviewState {
        final String photoPath;
        final javafx.geometry.Rectangle2D crop;
        final int rotation;

        /**
         * A bad index or a null photo gives a state with null path and crop, which still matches
         * another such state with the same rotation.
         */
        PhotoPreviewState(FlipPad model, int photoIndex) {
            this.rotation = model.getRenderRotation();
            List<FlipPadPhoto> photos = model.getPhotos();
            if (photos != null && photoIndex >= 0 && photoIndex < photos.size() && photos.get(photoIndex) != null) {
                this.photoPath = photos.get(photoIndex).getPhotoPath();
                this.crop = photos.get(photoIndex).toRectangle2D();
            } else {
                this.photoPath = null;
                this.crop = null;
            }
        }

        boolean matches(PhotoPreviewState other) {
            if (other == null) return false;
            if (photoPath == null ? other.photoPath != null : !photoPath.equals(other.photoPath)) return false;
            if (rotation != other.rotation) return false;
            if (crop == null && other.crop == null) return true;
            if (crop != null && other.crop != null) return crop.equals(other.crop);
            return false;
        }
    }

    /**
     * Requests a collection first so the used figure leans toward live data; 1048576 converts
     * bytes to MiB.
     */
    private void logMemoryUsage(String label) {
        System.gc();

        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        long max = runtime.maxMemory();

        double usedMB = used / 1048576.0;
        double maxMB = max / 1048576.0;
        double percent = usedMB / maxMB * 100.0;

        System.out.println(String.format("[MEM] %-20s : Used: %6.1f MB / Max: %6.1f MB (%.1f%%)",
                label, usedMB, maxMB, percent));
    }
}
