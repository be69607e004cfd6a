/*
 * Presents a video inside a padded drop area that doubles as an empty-state placeholder;
 * drag-and-drop, clicks on the placeholder and the public playback, seek and listener methods are
 * forwarded to a VideoDisplayController created here with the MediaView. Children stack as video,
 * still-frame image, placeholder, then drag overlay. Once media is bound, updateViewBindings sizes
 * the video and the still image from the media's native size and the padded area, shrinking with a
 * margin but never enlarging, and clips drawing to the content area. A missing-file mode replaces
 * the placeholder text with the path and a Locate button.
 */
package com.cyverel.components.flippad;

import com.cyverel.models.product.FlipPad;

import java.io.File;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

public class VideoDisplay extends StackPane {
    /**
     * Pixels taken from each side of both axes, only when the video has to shrink to fit.
     */
    private static final double FIT_MARGIN_WHEN_DOWNSCALED = 20.0;
    private MediaView mediaView;
    private ImageView staticFrameView;
    private VideoDisplayController controller;
    private Label dropPlaceholder;
    private Label orLabel;
    private VBox placeHolder;
    private Node dragOverlay;
    /**
     * Last visibility applied to dragOverlay, so the many drag-over events skip redundant updates.
     */
    private boolean dragOverlayVisible = false;
    private Button placeholderButton;
    /**
     * Set by enablePlaceholderChoose; while null, clicks on the area do nothing.
     */
    private Runnable onChooseRequested;
    private Runnable onPauseAction;
    /**
     * Non-null only while the missing-file state shows its Locate button; clearMissingState relies
     * on this to know whether to restore the title.
     */
    private Button locateVideoButton;

    public VideoDisplay(Runnable onPauseAction) {
        // Assigned before buildView because buildView hands it to the controller.
        this.onPauseAction = onPauseAction;
        buildView();
    }

    private void buildView() {
        // Margin around the display itself for styling
        double padding = 20;
        setPadding(new Insets(padding));

        // Subtle dashed border + soft background for a DnD affordance
        applyDropAreaStyle();

        // Layout & sizing
        setMinSize(10, 10);
        setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

        // Media view
        mediaView = new MediaView();
        mediaView.setPreserveRatio(true);
        mediaView.setSmooth(true);
        mediaView.setVisible(false);
        mediaView.setManaged(true);

        // A little elevation to the video frame
        DropShadow dropShadow = new DropShadow();
        dropShadow.setRadius(padding);
        dropShadow.setColor(Color.DARKGREY);
        mediaView.setEffect(dropShadow);

        // Screenshot view for still frames
        staticFrameView = new ImageView();
        staticFrameView.setPreserveRatio(true);
        staticFrameView.setSmooth(true);
        staticFrameView.setVisible(false);
        staticFrameView.setManaged(true);
        staticFrameView.setEffect(dropShadow);

        // Controller
        controller = new VideoDisplayController(this, mediaView, onPauseAction);

        // Onboarding visuals
        dropPlaceholder = DropAreaStyles.dropTitle("Drop Video Here");
        orLabel = DropAreaStyles.orLabel();

        placeHolder = new VBox(14);                  // spacing applies to children
        placeHolder.setAlignment(Pos.CENTER);
        placeHolder.getChildren().addAll(dropPlaceholder, orLabel);

        // Drag overlay (hidden until drag-over)
        dragOverlay = DropAreaStyles.buildDragOverlay("Drop to add your video");

        // Wire drag handlers on the StackPane (whole area)
        setOnDragOver(e -> {
            controller.handleDragOver(e);
            // The overlay shows only for drags the controller accepts as a supported video and
            // hides again for any other drag.
            setDragOverlay(controller.isSupportedVideoDrag(e));
        });

        setOnDragExited(e -> {
            setDragOverlay(false);
            e.consume();
        });

        setOnDragDropped(e -> {
            setDragOverlay(false);
            controller.handleDragDropped(e, dropPlaceholder);
            // The placeholder and dashed style go only when the drop was marked completed; a
            // rejected drop leaves the empty state as it was.
            if (e.isDropCompleted()) {
                placeHolder.setVisible(false);
                clearDropAreaStyle();
            }
        });

        // Clicking the drop area opens picker (if clicked not on button)
        setOnMouseClicked(e -> {
            if (onChooseRequested == null) return;
            // Clicks open the chooser only while the placeholder is showing and the click did not
            // land in the choose button, which runs its own action.
            if (placeHolder.isVisible() && !DropAreaStyles.isWithin(e.getTarget(), placeholderButton)) {
                onChooseRequested.run();
            }
        });

        // Layering: video, still, placeholder UI, overlay on top
        getChildren().addAll(mediaView, staticFrameView, placeHolder, dragOverlay);
        StackPane.setAlignment(mediaView, Pos.CENTER);
        StackPane.setAlignment(staticFrameView, Pos.CENTER);
        StackPane.setAlignment(placeHolder, Pos.CENTER);
        setAlignment(Pos.CENTER);
    }

    private void applyDropAreaStyle() {
        setStyle("-fx-background-color: #F6F1EB; -fx-border-color: #D4C9BC; -fx-border-style: dashed; -fx-border-width: 2;");
        setBackground(Background.EMPTY);
    }

    private void clearDropAreaStyle() {
        setStyle("");
        setBackground(Background.EMPTY);
    }

    private void setDragOverlay(boolean visible) {
        if (visible == dragOverlayVisible) return;
        dragOverlayVisible = visible;
        dragOverlay.setVisible(visible);
    }

    /** Call once after choose button is created to enable clicking anywhere on the drop area. */
    void enablePlaceholderChoose(Button chooseButton, Runnable chooseAction) {
        this.placeholderButton = chooseButton;
        this.onChooseRequested = chooseAction;
    }

    /** Optionally show the choose button inside the placeholder VBox (call after creating the button). */
    void showButtonInPlaceholder() {
        // The contains test keeps repeated calls from adding the button twice, which a JavaFX
        // parent rejects as a duplicate child.
        if (placeholderButton != null && !placeHolder.getChildren().contains(placeholderButton)) {
            placeHolder.getChildren().add(placeholderButton);
        }
    }

    /** Optionally remove the choose button from the placeholder VBox. */
    void removeButtonFromPlaceholder() {
        if (placeholderButton != null) {
            placeHolder.getChildren().remove(placeholderButton);
        }
    }

    // Show/hide placeholder and toggle the “empty” visual state
    void setEmptyState(boolean empty) {
        placeHolder.setVisible(empty);
        if (orLabel != null) {
            orLabel.setVisible(empty);
            orLabel.setManaged(empty); // do not participate if hidden => no top-gap
        }
        // Empty hides both the video and the still view; non-empty only clears the styling and
        // leaves their visibility to updateViewBindings, showStaticFrame and showVideoMode.
        if (empty) {
            mediaView.setVisible(false);
            staticFrameView.setVisible(false);
            applyDropAreaStyle();
            setCursor(Cursor.HAND);
        } else {
            clearDropAreaStyle();
            setCursor(Cursor.DEFAULT);
        }
    }

    public void clearVideo() {
        controller.clearVideo();
        clearMissingState();
        // clearMissingState runs before the placeholder is shown again, so it returns with the
        // default title and without a Locate button.
        setEmptyState(true);
    }

    public void updateViewBindings(MediaPlayer mediaPlayer, VideoMediaInfo mediaInfo) {
        // Without a player or media nothing changes, and the current view stays as it is.
        if (mediaPlayer == null || mediaPlayer.getMedia() == null) return;

        clearDropAreaStyle();
        placeHolder.setVisible(false);
        clearMissingState();

        Media media = mediaPlayer.getMedia();
        double rotateValue = mediaInfo.rotateValue;
        // The rotation goes to both views so a still frame lines up with the video.
        mediaView.setRotate(rotateValue);
        staticFrameView.setRotate(rotateValue);

        // --- Clear old bindings ---
        mediaView.fitWidthProperty().unbind();
        mediaView.fitHeightProperty().unbind();
        staticFrameView.fitWidthProperty().unbind();
        staticFrameView.fitHeightProperty().unbind();

        // Native size is read as properties so the bindings recompute when the media reports its
        // dimensions, which are 0 until it does.
        final ReadOnlyIntegerProperty nativeW = media.widthProperty();
        final ReadOnlyIntegerProperty nativeH = media.heightProperty();

        // Content area is the pane size minus its insets, recomputed on every resize.
        final DoubleBinding contentW = Bindings.createDoubleBinding(
                () -> getWidth() - getInsets().getLeft() - getInsets().getRight(),
                widthProperty(), insetsProperty()
        );
        final DoubleBinding contentH = Bindings.createDoubleBinding(
                () -> getHeight() - getInsets().getTop() - getInsets().getBottom(),
                heightProperty(), insetsProperty()
        );

        // At 90 or 270 degrees the shown frame is turned sideways, so the available width and
        // height are swapped before fitting.
        final boolean rightAngle = isRightAngleRotation(rotateValue);
        final DoubleBinding effCW = rightAngle ? contentH : contentW;
        final DoubleBinding effCH = rightAngle ? contentW : contentH;

        // Margen de 20px por lado SOLO si hay downscale:
        // - Si s_raw < 1 => hay downscale → usa área efectiva reducida por 20px en cada lado de ambos ejes
        // - Si s_raw ≥ 1 => NO hay downscale → usa área completa (crece con la ventana)
        final DoubleBinding downOnlyScale = Bindings.createDoubleBinding(() -> {
            double nw = nativeW.get();
            double nh = nativeH.get();
            double cw = effCW.get();
            double ch = effCH.get();
            // Any size of zero or less, such as media whose dimensions are not known yet, gives
            // scale 0; the fit properties then become 0, which JavaFX treats as no fit constraint.
            if (nw <= 0 || nh <= 0 || cw <= 0 || ch <= 0) return 0.0;

            // factor sin margen (para decidir si es downscale)
            double rawS = Math.min(cw / nw, ch / nh);

            // área efectiva con o sin margen
            if (rawS < 1.0) {
                // Example: a 1920x1080 frame in a 960x720 area gives rawS = min(0.5, 0.667) = 0.5,
                // so the area shrinks to 920x680 and the final scale is min(0.479, 0.630) = 0.479,
                // about 920x517 pixels.
                cw = Math.max(0, cw - 2 * FIT_MARGIN_WHEN_DOWNSCALED);
                ch = Math.max(0, ch - 2 * FIT_MARGIN_WHEN_DOWNSCALED);
            }

            // factor final: nunca > 1 (no hacemos up-scaling)
            double s = Math.min(cw / nw, ch / nh);
            // A 640x360 video in that same 960x720 area has rawS 1.5, keeps the full area and is
            // capped at scale 1, staying 640x360.
            return Math.min(1.0, s);
        }, nativeW, nativeH, effCW, effCH);

        // Bindeos de tamaño: se actualiza dinámicamente al redimensionar
        mediaView.fitWidthProperty().bind(Bindings.multiply(nativeW, downOnlyScale));
        mediaView.fitHeightProperty().bind(Bindings.multiply(nativeH, downOnlyScale));
        // The still view gets the same fit, so a screenshot shown by showStaticFrame takes the
        // video's exact on-screen size.
        staticFrameView.fitWidthProperty().bind(Bindings.multiply(nativeW, downOnlyScale));
        staticFrameView.fitHeightProperty().bind(Bindings.multiply(nativeH, downOnlyScale));

        ensureContentClip();

        mediaView.setVisible(true);
    }

    /** Displays a screenshot and hides the video */
    public void showStaticFrame(Image image) {
        // A null image is ignored and the current view stays unchanged.
        if(image == null) {
            return;
        }
        staticFrameView.setImage(image);
        staticFrameView.setVisible(true);
        mediaView.setVisible(false); // In case it was playing
    }

    /** Shows the video and hides the still */
    public void showVideoMode() {
        staticFrameView.setVisible(false);
        mediaView.setVisible(true);
    }

    public File getVideoFile() {
        return controller.getVideoFile();
    }

    public void loadVideo(File videoFile) {
        // The placeholder is hidden before the controller loads the file, so the area shows as
        // occupied right away.
        placeHolder.setVisible(false);
        clearDropAreaStyle();
        controller.setMedia(videoFile);
    }

    VideoDisplayController getController() {
        return controller;
    }

    private void clearMissingState() {
        // Acts only while the Locate button is present, restoring the default title that
        // loadExistingVideo replaced with the missing-file message.
        if (locateVideoButton != null) {
            placeHolder.getChildren().remove(locateVideoButton);
            locateVideoButton = null;
            dropPlaceholder.setText("Drop Video Here");
        }
    }

    public void loadExistingVideo(File videoFile, double frameRate, int rotation, Runnable missingFileCallback, FlipPad flipPad) {
        // An existing file loads through the controller with the stored frame rate, rotation and
        // model; otherwise the placeholder turns into the missing-file prompt.
        if (videoFile.exists()) {
            placeHolder.setVisible(false);
            clearDropAreaStyle();
            controller.loadExistingVideo(videoFile, frameRate, rotation, flipPad);
        } else {
            // Para estado "missing": ocultamos el botón y el label OR
            removeButtonFromPlaceholder();
            if (orLabel != null) { orLabel.setVisible(false); orLabel.setManaged(false); }

            dropPlaceholder.setText("Video file not found in its original location. Please put it back or use the Locate button.\n" + videoFile.getAbsolutePath());
            placeHolder.setVisible(true);
            applyDropAreaStyle();

            // A Locate button from an earlier missing-file call is removed first, so only one is
            // ever shown.
            if (locateVideoButton != null) placeHolder.getChildren().remove(locateVideoButton);
            Button locateButton = new Button("Locate Video");
            locateVideoButton = locateButton;
            // The button removes itself when used; the removal and then the callback run later so
            // the click is handled by the button before the UI changes.
            locateButton.setOnAction(e -> Platform.runLater(() -> {
                placeHolder.getChildren().remove(locateButton);
                missingFileCallback.run();
            }));
            // Consuming the click keeps it from reaching the pane's click handler, which would
            // otherwise also open the chooser while the placeholder is visible.
            locateButton.setOnMouseClicked(e -> e.consume());
            locateButton.setAlignment(Pos.CENTER);
            placeHolder.getChildren().add(locateButton);
            placeHolder.setDisable(false);
        }
    }

    public void setSeekMode(boolean isEndTimeMode) {
        controller.setSeekMode(isEndTimeMode);
    }

    public void dispose() {
        controller.dispose();
    }

    public void fastForwardVideo(double durationInFrames) {
        controller.fastForwardVideo(durationInFrames);
    }

    public void rewindVideo(double durationInFrames) {
        controller.rewindVideo(durationInFrames);
    }

    public boolean togglePlay() {
        return controller.togglePlay();
    }

    public boolean isPlaying() {
        return controller.isPlaying();
    }

    public void pause() {
        controller.pauseVideo();
    }

    /**
     * VideoControls and StartTimeView treat this value as seconds and ignore values of 0 or less
     * as not yet known.
     */
    public double getDuration() {
        return controller.getDuration();
    }

    public Duration getCurrentTime() {
        return controller.getCurrentTime();
    }

    public void addMediaLoadedListener(MediaLoadedListener listener) {
        controller.addMediaLoadedListener(listener);
    }

    public void removeMediaLoadedListener(MediaLoadedListener listener) {
        controller.removeMediaLoadedListener(listener);
    }

    public void addTimeListener(TimeListener newTimeListener) {
        removeTimeListener(newTimeListener); // To avoid adding duplicates
        controller.addTimeListener(newTimeListener);
    }

    public void removeTimeListener(TimeListener timeListener) {
        controller.removeTimeListener(timeListener);
    }

    public void addPlayEventListener(OnPlayListener listener) {
        controller.addPlayEventListener(listener);
    }

    public void removePlayEventListener(OnPlayListener listener) {
        controller.removePlayEventListener(listener);
    }

    private static boolean isRightAngleRotation(double deg) {
        // Rounds to whole degrees and folds negatives into 0..359: -90 gives -90 % 360 = -90, plus
        // 360 = 270, a right angle; 450 gives 90.
        int r = (int)Math.round(deg) % 360;
        if (r < 0) r += 360;
        return r == 90 || r == 270;
    }

    /**
     * Ensures the media view is clipped to its content area (padding excluded).
     * This prevents drawing over the *image* border/padding so the clip & shadow don't bleed into the border.
     */
    private void ensureContentClip() {
        // A Rectangle clip from an earlier call already tracks size and insets through its
        // bindings, so it is kept rather than rebuilt.
        if (getClip() instanceof Rectangle) return;

        Rectangle clip = new Rectangle();
        // Its origin sits at the top-left insets and its size follows the same content-area
        // formula as contentW and contentH.
        clip.xProperty().bind(Bindings.createDoubleBinding(
                () -> getInsets().getLeft(), insetsProperty()
        ));
        clip.yProperty().bind(Bindings.createDoubleBinding(
                () -> getInsets().getTop(), insetsProperty()
        ));
        clip.widthProperty().bind(Bindings.createDoubleBinding(
                () -> getWidth() - getInsets().getLeft() - getInsets().getRight(),
                widthProperty(), insetsProperty()
        ));
        clip.heightProperty().bind(Bindings.createDoubleBinding(
                () -> getHeight() - getInsets().getTop() - getInsets().getBottom(),
                heightProperty(), insetsProperty()
        ));

        setClip(clip);
    }

    public void seekByPercent(double percent) {
        controller.seekByPercent(percent);
    }

    public void seekToSecond(double time) {
        controller.seekToSecond(time);
    }

    /*
     *  LISTENERS
     */
    public interface MediaLoadedListener {
        int FORMAT_ERROR = 0;
        enum ErrorCode {FORMAT_ERROR, FILE_NOT_FOUND_ERROR, LOAD_ERROR, UNKNOWN_ERROR};
        void mediaLoaded(VideoMediaInfo mediaInfo);
        void mediaLoadFailed(File mediaFile, ErrorCode errorCode);
    }

    public interface TimeListener {
        void timeChanged(Duration time);
        void timeReset();
    }

    public interface OnPlayListener {
        void videoPlaying();
        void videoPaused();
    }

    /*
    * HELPER CLASSES
     */
    public static class VideoMediaInfo {
        /**
         * Metadata for one video: frame rate, rotation in degrees, frame size, orientation and
         * duration, filled either from the saved model or by reading the file.
         */
        public double frameRate;
        public int rotateValue = 0;
        public File videoPath;
        public int width;
        public int height;
        public boolean isVertical;
        public double duration;

        public static VideoMediaInfo factory(FlipPad model, File videoFile) {
            String modelVideoPath = model != null ? model.getVideoPath() : null;
            String videoFilePath = videoFile != null ? videoFile.getAbsolutePath() : null;
            // Saved model values are reused only when the model's stored path equals this file's
            // absolute path; a null model or a different path falls through to reading the file's
            // metadata through VideoUtils.
            if (modelVideoPath != null && modelVideoPath.equals(videoFilePath)) {
                VideoMediaInfo mediaInfo = new VideoMediaInfo();
                mediaInfo.frameRate = model.getVideoFrameRate();
                mediaInfo.rotateValue = model.getRotation();
                mediaInfo.width = model.getVideoFrameWidth();
                mediaInfo.height = model.getVideoFrameHeight();
                mediaInfo.isVertical = model.isVertical();
                mediaInfo.videoPath = videoFile;
                // duration provided by model
                mediaInfo.duration = model.getVideoDuration();
                return mediaInfo;
            } else {
                return VideoUtils.loadMetaData(videoFile.getAbsolutePath());
            }
        }
    }
}
