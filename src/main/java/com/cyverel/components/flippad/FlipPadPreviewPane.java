/*
 * Animates a list of images as a page-flip preview on a canvas that fills the pane's center, with
 * a replay button at the bottom. Every redraw goes through drawBendFrame, which clears the canvas
 * and applies the stored rotation. It then either fits one frame flat or hands off to
 * PageBendRenderer, which draws a bent, tapered page with shadows, a sheen and a fan built from
 * the edges of later frames. A Timeline started by play advances currentFrameIndex once per tick,
 * while resizes, image updates and setting changes redraw the current frame. The layout from
 * calculateLayout is kept in cachedLayout until the size or the image list changes.
 */
package com.cyverel.components.flippad;

import com.cyverel.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.util.Duration;

import org.kordamp.ikonli.material2.Material2MZ;

/**
 * Renderer panel for animated page flip (bend) effect.
 * <p>
 * Displays animated frames with a bending effect and fan of pages below.
 * </p>
 */
public class FlipPadPreviewPane extends BorderPane {

    /**
     * Number of horizontal strips the page is cut into; the layout pass and the draw pass both use
     * it, so predicted and drawn heights agree.
     */
    private static final int SLICES = 120;
    /**
     * Cap on how many later frames appear as edges in the fan below the page.
     */
    private static final int MAX_FAN_PAGES = 49;
    /**
     * Fan height as a fraction of page height, e.g. 15 px under a 300 px page.
     */
    private static final double FAN_BLOCK_FRAC = 0.05;
    private static final double OUTLINE_LINE_WIDTH = 2.0;
    /**
     * Largest downward bend at the page bottom as a fraction of page height; drawing scales it by
     * the bend phase.
     */
    private static final double BEND_STRENGTH = 0.3;
    /**
     * Taper of the drawn page: its top row is 5% narrower than its bottom row.
     */
    private static final double PERSPECTIVE_FACTOR = 0.05;
    /**
     * Share of the extra bent length that is taken back out of the lower source rows.
     */
    private static final double COMPRESS_FRAC = 0.5;
    /**
     * Relative source height (80%) below which rows map linearly and above which compression
     * applies.
     */
    private static final double COMPRESS_START_REL = 0.8;

    private final List<Image> frames = new ArrayList<>();
    private Canvas canvas;
    private StackPane centerWrapper;
    private Timeline timeline;
    private int currentFrameIndex = 0;
    private Color backgroundColor = null;
    private boolean simpleMode = true;
    private double rotation;
    private double playbackFps = 16.0;
    /**
     * Computed from frame 0 and the render size, then reused for every frame until a resize or
     * image update sets it back to null.
     */
    private PageBendRenderer.LayoutMetrics cachedLayout = null;

    /**
     * Constructs the preview pane.
     *
     * @param images the initial list of frames to animate
     */
    public FlipPadPreviewPane(List<Image> images, boolean simpleMode, double rotation) {
        this.simpleMode = simpleMode;
        // Rotation is stored negated by updateImages, which init calls, so both entry points
        // agree on the sign.
        this.rotation = rotation;
        init(images);
    }

    private void init(List<Image> images) {
        setPadding(new Insets(10));
        canvas = new Canvas();
        canvas.setStyle("-fx-background-color: transparent;");
        centerWrapper = new StackPane(canvas);
        // A zero minimum keeps the wrapper's minimum size from following the canvas, whose size is
        // bound to the wrapper and would otherwise stop it from shrinking.
        centerWrapper.setMinSize(0, 0);

        // The canvas tracks the wrapper. The listeners below drop the cached layout and redraw,
        // because the layout depends on the container size.
        canvas.widthProperty().bind(centerWrapper.widthProperty());
        canvas.heightProperty().bind(centerWrapper.heightProperty());

        centerWrapper.widthProperty().addListener((o, old, newVal) -> {
            cachedLayout = null;
            drawBendFrame(currentFrameIndex);
        });
        centerWrapper.heightProperty().addListener((o, old, newVal) -> {
            cachedLayout = null;
            drawBendFrame(currentFrameIndex);
        });

        setCenter(centerWrapper);
        showPlayButton();
        // Must run after centerWrapper exists, since updateImages sets its maximum size and draws
        // through it.
        updateImages(images, rotation);
    }

    public void setPlaybackFps(double fps) {
        this.playbackFps = fps;
    }

    /**
     * Shows a replay button in the bottom area.
     */
    public void showPlayButton() {
        // The button toggles. A click while the timeline runs stops it, and any other click
        // restarts from frame 0 through play. Calling this again replaces the bottom node.
        Button playPauseButton = AppUtils.createIkonButton("Replay", Material2MZ.PLAY_ARROW);
        playPauseButton.getStyleClass().add("flat");
        playPauseButton.setOnAction(event -> {
            if (timeline != null && timeline.getStatus() == Animation.Status.RUNNING) {
                timeline.stop();
            } else {
                play();
            }
        });
        HBox buttonBox = new HBox(10, playPauseButton);
        buttonBox.setAlignment(Pos.CENTER);
        setBottom(buttonBox);
    }

    /**
     * Sets the background color for the preview.
     * @param color the background color to apply
     */
    public void setBackgroundColor(Color color) {
        // Color.TRANSPARENT skips the background fill in both modes; a null color is replaced by
        // transparent on the next draw.
        this.backgroundColor = color;
        drawBendFrame(currentFrameIndex);
    }

    /**
     * Starts or restarts the animation.
     */
    public void play() {
        if (frames.isEmpty()) {
            return;
        }
        if (timeline != null) {
            timeline.stop();
        }
        currentFrameIndex = 0;
        // The interval comes from playbackFps at the moment play is called. At 16 fps each tick is
        // 62.5 ms, so 32 frames take about 2 s. A later setPlaybackFps only affects the next play.
        timeline = new Timeline(new KeyFrame(Duration.millis(1000 / playbackFps), event -> {
            drawBendFrame(currentFrameIndex);
            currentFrameIndex++;
            if (currentFrameIndex >= frames.size()) {
                timeline.stop();
            }
        }));
        // The cycle count equals the frame count, so the handler draws indexes 0 to size-1 once
        // each; the stop in the handler ends at the same point.
        timeline.setCycleCount(frames.size());
        timeline.play();
    }

    /**
     * Updates the list of images to animate and resets the preview.
     *
     * @param newImages the new list of {@link Image} frames (may be null)
     */
    public void updateImages(List<Image> newImages, double rotation) {
        // Negation happens before the null check, so a null list still changes the rotation used
        // on the next redraw.
        this.rotation = -rotation;
        if (newImages == null) {
            return;
        }
        // Remembers whether playback was running, so that swapping images restarts it from the new
        // first frame.
        boolean wasPlaying = timeline != null && timeline.getStatus() == Animation.Status.RUNNING;
        if (timeline != null) {
            timeline.stop();
        }
        frames.clear();
        frames.addAll(newImages);
        currentFrameIndex = 0;
        cachedLayout = null;
        
        if (!frames.isEmpty()) {
            Image ref = frames.get(0);
            double imgW = ref.getWidth();
            double imgH = ref.getHeight();
            // Quarter turns swap width and height. Math.abs makes -90 and 270 both count as
            // vertical.
            boolean isVertical = (Math.abs(rotation) % 180) == 90;
            double effectiveW = isVertical ? imgH : imgW;
            double effectiveH = isVertical ? imgW : imgH;
            // Caps the wrapper at the first frame's size plus room for the header and fan. For a
            // 1920x1080 frame turned 90 degrees the effective size is 1080x1920, the padding is 80
            // + 192 = 272, and the maximum is 1080x2192.
            double heightPadding = 80 + effectiveH * 0.1;
            centerWrapper.setMaxSize(effectiveW, effectiveH + heightPadding);
        }
        // Shows the first frame at once; this does nothing while the wrapper has no size yet.
        drawBendFrame(0);
        if (wasPlaying) {
            play();
        }
    }

    /**
     * Reloads the list of frames and recalculates layout when settings change.
     *
     * @param newImages the new frames to display
     */
    public void reloadImages(List<Image> newImages, double rotation) {
        updateImages(newImages, rotation);
    }

    /**
     * Sets whether to display in simple or fancy mode.
     *
     * @param simple true for simple mode, false for fancy bend effect
     */
    public void setSimpleMode(boolean simple) {
        this.simpleMode = simple;
        drawBendFrame(currentFrameIndex);
    }

    private void drawBendFrame(int frameIdx) {
        // Also skips an index left past the end after the list shrinks.
        if (frames.isEmpty() || frameIdx >= frames.size()) {
            return;
        }

        double canvasW = centerWrapper.getWidth();
        double canvasH = centerWrapper.getHeight();
        // Before the first layout pass the wrapper is 0x0, and nothing is drawn.
        if (canvasW <= 0 || canvasH <= 0) {
            return;
        }

        // A missing background is fixed here on first draw: the pane itself is styled transparent
        // as well.
        if (backgroundColor == null) {
            backgroundColor = Color.TRANSPARENT;
            setStyle("-fx-background-color: transparent;");
        }

        GraphicsContext gc = canvas.getGraphicsContext2D();
        
        // Use save/restore to ensure we reset the transform
        gc.save();
        // The clear runs before any rotation, so the whole canvas is wiped in unrotated
        // coordinates.
        gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());

        double renderW = canvasW;
        double renderH = canvasH;

        // Drawing happens in a rotated space centred on the canvas. For a rotation of -90 on an
        // 800x600 canvas, the render area becomes 600x800, and its top-left is moved so that its
        // centre lands on the canvas centre.
        if (rotation % 360 != 0) {
            gc.translate(canvasW / 2, canvasH / 2);
            gc.rotate(rotation);
            if (Math.abs(rotation) % 180 == 90) {
                renderW = canvasH;
                renderH = canvasW;
            }
            gc.translate(-renderW / 2, -renderH / 2);
        }

        // The layout always uses frame 0, so the page keeps one size and position while the frames
        // play.
        if (cachedLayout == null) {
            cachedLayout = PageBendRenderer.calculateLayout(frames, 0, renderW, renderH, BEND_STRENGTH);
        }

        // With one frame the divisor is held at 1, so the phase is 1.0. With several
        // frames the phase falls from 1.0 on the first frame to 0.0 on the last, so the bend
        // relaxes as playback advances; for 5 frames, index 1 gives 1 - 1/4 = 0.75.
        double bendPhase = 1.0 - (double) frameIdx / Math.max(1, frames.size() - 1);
        if (simpleMode) {
            drawSimpleFrame(gc, frames.get(frameIdx), renderW, renderH, backgroundColor);
        } else {
            PageBendRenderer.drawVerticalBendWithPageFan(
                gc, frames, frameIdx, cachedLayout, bendPhase, backgroundColor
            );
        }
        
        // Restore to clear transforms so the next call starts fresh
        gc.restore();
    }

    /**
     * Allows access to the internal canvas for snapshots or overlays.
     *
     * @return the JavaFX {@link Canvas} used for rendering
     */
    public Canvas getCanvas() {
        return canvas;
    }

    public boolean hasImages() {
        return frames != null && !frames.isEmpty();
    }

    /**
     * Draws a simple centered image on the graphics context.
     */
    private static void drawSimpleFrame(GraphicsContext gc, Image image, double width, double height, Color backgroundColor) {
        // With a transparent background nothing is filled and the cleared canvas shows through.
        if (!Color.TRANSPARENT.equals(backgroundColor)) {
            gc.setFill(backgroundColor);
            gc.fillRect(0, 0, width, height);
        }
        if (image == null) {
            return;
        }
        double imgW = image.getWidth();
        double imgH = image.getHeight();
        // Fits the whole image inside the area, width first and then height. A 1600x900 image in
        // 400x300 gets 400x225 at offset (0, 37.5).
        double aspectRatio = imgW / imgH;
        double targetW = width;
        double targetH = width / aspectRatio;
        if (targetH > height) {
            targetH = height;
            targetW = height * aspectRatio;
        }
        double xOffset = (width - targetW) / 2;
        double yOffset = (height - targetH) / 2;
        gc.drawImage(image, 0, 0, imgW, imgH, xOffset, yOffset, targetW, targetH);
    }

    public static class PageBendRenderer {
        /**
         * Page size and page origin for the fancy mode. magentaRectHeight is a band reserved above
         * the page; with a 12 px gap it gives the 72 px top margin that both layout and drawing
         * use.
         */
        public static class LayoutMetrics {
            double targetW, targetH, xOffset, yOffset;
            double magentaRectHeight = 60;
        }

        /**
         * Fits the frame into the container, then repeatedly shrinks it by 5% until margin, bent
         * page and fan fit. Content height is about 1.3 times the page height, so the total is
         * about 72 + 1.35H. A 400x300 image in 400x600 fits at once, at 476.8 px total with
         * yOffset about 61.6. In 400x400 it shrinks five times, to a page height of about 232.
         */
        public static LayoutMetrics calculateLayout(List<Image> frames, int frameIdx, double containerW, double containerH, double bendStrength) {
            LayoutMetrics metrics = new LayoutMetrics();
            if (frames.isEmpty()) return metrics;

            Image frame = frames.get(frameIdx);
            double imgW = frame.getWidth();
            double imgH = frame.getHeight();

            // Initial fit
            double scaleW = containerW / imgW;
            double scaleH = containerH / imgH;
            double scale = Math.min(scaleW, scaleH);

            metrics.targetW = imgW * scale;
            metrics.targetH = imgH * scale;

            // Robust Fit Loop: Calculate total height and scale down if it exceeds container
            double bendStartRel = -0.1;
            int slices = SLICES;
            double[] sliceYs = new double[slices + 1];
            
            // Keep trying to scale down until everything fits
            while (true) {
                // Predict necessary vertical space including bend and fan
                double maxBendPx = bendStrength * metrics.targetH * 1.0;
                double grayBlockHeight = metrics.targetH * FAN_BLOCK_FRAC;
                
                // Calculate slices with the predicted bend
                for (int i = 0; i <= slices; i++) {
                    double rel = (double) i / slices;
                    double bend = 0;
                    if (rel >= bendStartRel) {
                        double adjRel = (rel - bendStartRel) / (1.0 - bendStartRel);
                        bend = maxBendPx * Math.pow(adjRel, 2.5);
                    }
                    sliceYs[i] = metrics.targetH * rel + bend;
                }

                double minY = sliceYs[0];
                double maxY = sliceYs[slices];
                // Total height = Top Margin + Content Height + Bottom Fan
                double topMargin = metrics.magentaRectHeight + 12;
                double contentHeight = (maxY - minY);
                
                double totalVisualHeight = topMargin + contentHeight + grayBlockHeight;

                if (totalVisualHeight <= containerH && metrics.targetW <= containerW) {
                    // It fits!
                    metrics.xOffset = (containerW - metrics.targetW) / 2;
                    metrics.yOffset = (containerH - totalVisualHeight) / 2;
                    return metrics;
                }

                // Scale down and try again
                double fitScale = 0.95;
                metrics.targetW *= fitScale;
                metrics.targetH *= fitScale;

                // Safety break for very small containers
                if (metrics.targetW < 10) break;
            }

            return metrics;
        }

        /**
         * Draws one frame as a bent page. It cuts the image into SLICES strips that are pushed
         * down by a bend that grows toward the bottom and are narrowed by the taper. It compresses
         * the lower source rows to match, then adds a shadow wedge above the page, side outlines,
         * a bottom shadow, a fading sheen and a fan of up to MAX_FAN_PAGES edges taken from the
         * frames after frameIdx. The layout must come from calculateLayout using the same render
         * size.
         */
        public static void drawVerticalBendWithPageFan(
            GraphicsContext gc,
            List<Image> frames,
            int frameIdx,
            LayoutMetrics layout,
            double bendPhase,
            Color backgroundColor
        ) {
            double width = layout.targetW;
            double height = layout.targetH;
            double xOffset = layout.xOffset;

            Image frame = frames.get(frameIdx);
            double imgW = frame.getWidth();
            double imgH = frame.getHeight();

            int slices = SLICES;
            double[] sliceYs = new double[slices + 1];
            double perspectiveFactor = PERSPECTIVE_FACTOR;
            double bendStartRel = -0.1;
            // Bend shrinks with the phase, so the first frame is bent most and the last is flat.
            double maxBendPx = BEND_STRENGTH * height * bendPhase;
            double blockFrac = COMPRESS_FRAC;
            double grayBlockHeight = height * FAN_BLOCK_FRAC;

            for (int i = 0; i <= slices; i++) {
                double rel = (double) i / slices;
                double bend = 0;
                if (rel >= bendStartRel) {
                    double adjRel = (rel - bendStartRel) / (1.0 - bendStartRel);
                    bend = maxBendPx * Math.pow(adjRel, 2.5);
                }
                sliceYs[i] = height * rel + bend;
            }

            // Resets to the identity transform so the background covers the whole canvas even when
            // drawing is rotated.
            if (!Color.TRANSPARENT.equals(backgroundColor)) {
                gc.save();
                gc.setTransform(1, 0, 0, 1, 0, 0);
                gc.setFill(backgroundColor);
                gc.fillRect(0, 0, gc.getCanvas().getWidth(), gc.getCanvas().getHeight());
                gc.restore();
            }

            double relBottom = 0.0;
            double adjRelBottom = (relBottom - bendStartRel) / (1.0 - bendStartRel);
            double bendBottom = relBottom < bendStartRel ? 0 : maxBendPx * Math.pow(adjRelBottom, 2.5);
            
            double headerStartY = layout.yOffset;
            // The image starts below the 72 px margin, lowered by the small bend at the top row;
            // at phase 1 on a 300 px page that is about 0.22 px.
            double imageStartY = headerStartY + layout.magentaRectHeight + 12 + bendBottom;

            // At -0.5 the wedge top lies before bendStartRel and gets no bend. It sits half a page
            // height above the image start and is 0.925 of the page width, against 0.95 at its
            // bottom.
            double relTop = -blockFrac;
            double adjRelTop = (relTop - bendStartRel) / (1.0 - bendStartRel);
            double bendTop = relTop < bendStartRel ? 0 : maxBendPx * Math.pow(adjRelTop, 2.5);
            
            // The shadow should start at the actual top of the page taper, shifted down by page curl
            double yTop = layout.yOffset + (height * relTop + bendTop) + layout.magentaRectHeight + 12;

            double widthBottom = width * (1 - perspectiveFactor);
            double widthTop = width * (1 - perspectiveFactor) + (width - width * (1 - perspectiveFactor)) * relTop;

            double xLeftBottom = xOffset + (width - widthBottom) / 2;
            double xRightBottom = xLeftBottom + widthBottom;
            double xLeftTop = xOffset + (width - widthTop) / 2;
            double xRightTop = xLeftTop + widthTop;

            // The gradient runs in absolute y from yTop down to the image start, so it stretches
            // with the wedge.
            LinearGradient greenShadowGradient = new LinearGradient(0, yTop, 0, imageStartY, false, CycleMethod.NO_CYCLE, new Stop(0, Color.web("#aaaaaa")), new Stop(0.5, Color.web("#dbd9d9")), new Stop(0.9, Color.web("#FFFFFF")), new Stop(1, Color.web("#FFFFFF")));
            gc.save();
            gc.setFill(greenShadowGradient);
            gc.beginPath();
            gc.moveTo(xLeftTop, yTop);
            gc.lineTo(xRightTop, yTop);
            gc.lineTo(xRightBottom, imageStartY);
            gc.lineTo(xLeftBottom, imageStartY);
            gc.closePath();
            gc.fill();
            gc.restore();

            // Draw the image content with a compression gradient effect starting from destination slices
            double frameYOffset = imageStartY - bendBottom;
            double compressFrac = COMPRESS_FRAC;
            double compressStartRel = COMPRESS_START_REL;
            double[] srcYs = new double[slices + 1];
            int[] destYs = new int[slices + 1];
            
            for (int i = 0; i <= slices; i++) {
                // Whole-pixel rows let neighbouring strips share an edge.
                destYs[i] = (int) Math.round(sliceYs[i] + frameYOffset);
            }
            
            // Calculate compression based on the total destination height vs page height
            double totalCompression = compressFrac * ((destYs[slices] - destYs[0]) - height);

            for (int i = 0; i <= slices; i++) {
                double rel = (double) i / slices;
                double srcY;
                // Rows above 80% map straight across, and the rest map from a source span that is
                // shorter by totalCompression.
                if (rel < compressStartRel) {
                    srcY = rel * imgH;
                } else {
                    double frac = (rel - compressStartRel) / (1.0 - compressStartRel);
                    double uncompressedLength = (1.0 - compressStartRel) * imgH;
                    double compressedLength = uncompressedLength - totalCompression;
                    srcY = compressStartRel * imgH + frac * compressedLength;
                }
                srcYs[i] = srcY;
            }

            Image mainImg = frames.get(frameIdx);
            for (int i = 0; i < slices; i++) {
                double sliceRelTop = (double) i / slices;
                double sliceRelBottom = (double) (i + 1) / slices;

                // Strip width grows from 0.95 of the page width at the top to the full width at
                // the bottom, centred on the page.
                double sliceWidthTop = width * (1 - perspectiveFactor) + (width - width * (1 - perspectiveFactor)) * sliceRelTop;
                double sliceWidthBottom = width * (1 - perspectiveFactor) + (width - width * (1 - perspectiveFactor)) * sliceRelBottom;
                
                double sliceAvgWidth = (sliceWidthTop + sliceWidthBottom) / 2;
                double sliceAvgX = xOffset + (width - sliceAvgWidth) / 2;

                int sliceDestTop = destYs[i];
                int sliceDestBottom = destYs[i + 1];
                int sliceDestHeight = sliceDestBottom - sliceDestTop;

                // A zero-height strip is still drawn; only a negative one is skipped.
                if (sliceDestHeight < 0) continue;

                double srcTop = srcYs[i];
                double srcBottom = srcYs[i + 1];
                double srcHeight = srcBottom - srcTop;
                
                // Skips strips whose source span is empty or reversed, which happens once
                // totalCompression exceeds the last 20% of the source.
                if (srcHeight <= 0) continue;

                gc.drawImage(mainImg, 0, srcTop, imgW, srcHeight, sliceAvgX, sliceDestTop, sliceAvgWidth, sliceDestHeight);
            }

            // The side outlines run from 2.5% inside the page at the top to the page edge at the
            // bottom, matching the taper. They use the background color and are drawn only when
            // that color is not transparent.
            double xTopFrame = xOffset + (width - width * (1 - perspectiveFactor)) / 2;
            double xBotFrame = xOffset;
            double yTopImgFrame = destYs[0];
            double yBotFrame = destYs[slices];

            if (!Color.TRANSPARENT.equals(backgroundColor)) {
                gc.save();
                gc.setStroke(backgroundColor);
                gc.setLineWidth(OUTLINE_LINE_WIDTH);
                gc.strokeLine(xTopFrame, yTopImgFrame, xBotFrame, yBotFrame);
                gc.strokeLine(xTopFrame + width * (1 - perspectiveFactor), yTopImgFrame, xBotFrame + width, yBotFrame);
                gc.restore();
            }

            // A 10 px shadow under the page fades from 15% black to transparent.
            LinearGradient bottomShadowFrame = new LinearGradient(0, yBotFrame, 0, yBotFrame + 10, false, CycleMethod.NO_CYCLE, new Stop(0, new Color(0, 0, 0, 0.15)), new Stop(1, Color.TRANSPARENT));
            gc.save();
            gc.setFill(bottomShadowFrame);
            gc.fillRect(xBotFrame, yBotFrame, width, 10);
            gc.restore();

            // Page sheen effect - only overlaid on main frame (not fan pages)
            double sheenFracTop = 0.4;     // Start at 40% of page height
            double sheenFracBot = 0.99;    // End at 99% of page (just above bottom shadow)
            
            // The sheen covers 40% to 99% of the drawn page height, and its width follows the
            // taper plus 4 px.
            double sheenTopY = yTopImgFrame + (yBotFrame - yTopImgFrame) * sheenFracTop;
            double sheenBotY = yTopImgFrame + (yBotFrame - yTopImgFrame) * sheenFracBot;
            
            // Sheen width follows the page taper, slightly widened
            double widthSheenTop = (width * (1 - PERSPECTIVE_FACTOR) + (width - width * (1 - PERSPECTIVE_FACTOR)) * sheenFracTop) + 4;
            double widthSheenBot = (width * (1 - PERSPECTIVE_FACTOR) + (width - width * (1 - PERSPECTIVE_FACTOR)) * sheenFracBot) + 4;
            
            double xSheenTop = xOffset + (width - widthSheenTop) / 2;
            double xSheenBot = xOffset + (width - widthSheenBot) / 2;

            double sheenAlpha = 0.30;
            // Fade out the sheen during the last 10% of animation
            double fadeOutStartFrac = 0.90;
            // Fades over the last 10% of frames. With 20 frames it starts at index 18 at full
            // alpha 0.30, and index 19 gets 0.15.
            if (frameIdx >= (frames.size() * fadeOutStartFrac)) {
                double fade = 1.0 - (frameIdx - (frames.size() * fadeOutStartFrac)) / (frames.size() * 0.10);
                sheenAlpha *= Math.max(0, Math.min(1, fade));
            }
            
            LinearGradient sheenGradient = new LinearGradient(0, sheenTopY, 0, sheenBotY, false, CycleMethod.NO_CYCLE,
                new Stop(0, Color.TRANSPARENT),
                new Stop(0.25, Color.WHITE),
                new Stop(0.45, Color.WHITE),
                new Stop(0.85, Color.WHITE),
                new Stop(1, Color.TRANSPARENT)
            );
            
            gc.save();
            gc.setGlobalAlpha(sheenAlpha);
            gc.setFill(sheenGradient);
            gc.beginPath();
            gc.moveTo(xSheenTop, sheenTopY);
            gc.lineTo(xSheenTop + widthSheenTop, sheenTopY);
            gc.lineTo(xSheenBot + widthSheenBot, sheenBotY);
            gc.lineTo(xSheenBot, sheenBotY);
            gc.closePath();
            gc.fill();
            gc.restore();

            // One edge is drawn for each later frame, capped at MAX_FAN_PAGES; the last frame has
            // none.
            int pagesBelow = Math.min(MAX_FAN_PAGES, frames.size() - 1 - frameIdx);
            if (pagesBelow > 0) {
                double fanTotalHeight = grayBlockHeight;
                double[] edgeHeights = new double[pagesBelow];
                double totalEdgeHeight = 0;
                for (int n = 0; n < pagesBelow; n++) {
                    // The edge height falls from 10 for the first page below to 1 for the last.
                    // With three pages the heights are 10, about 3.59 and 1, and a single page
                    // gets 1.
                    double t = pagesBelow <= 1 ? 0 : 1.0 - (double) n / (pagesBelow - 1);
                    double h = 1 + 9 * Math.pow(t, 1.8);
                    edgeHeights[n] = h;
                    totalEdgeHeight += h;
                }

                // Scales the edges so that together they fill exactly the fan height. On a 300 px
                // page the three edges above become about 10.28, 3.69 and 1.03 px.
                double scaleFan = fanTotalHeight / totalEdgeHeight;
                double fanY = yBotFrame;

                for (int n = 0; n < pagesBelow; n++) {
                    int underIdx = frameIdx + n + 1;
                    if (underIdx >= frames.size()) return;
                    double eh = edgeHeights[n] * scaleFan;

                    gc.save();
                    gc.setGlobalAlpha(0.25);
                    // Each edge stretches the bottom 5 source rows of its frame to the edge height
                    // at 25% alpha, with a light gray line on top.
                    gc.drawImage(frames.get(underIdx), 0, frames.get(underIdx).getHeight() - 5, frames.get(underIdx).getWidth(), 5, xOffset, fanY, width, eh);
                    gc.setGlobalAlpha(1.0);
                    gc.setStroke(Color.LIGHTGRAY);
                    gc.setLineWidth(1);
                    gc.strokeLine(xOffset, fanY, xOffset + width, fanY);
                    gc.restore();
                    fanY += eh;
                }
            }
        }
    }
}
