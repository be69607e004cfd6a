/*
 * Shows an image scaled to fit the pane and lets the user drag a crop rectangle over it. A canvas
 * darkens everything outside the crop and draws corner handles. A primary-button press picks an
 * action from the pointer position (a corner handle or the interior). Each drag step then moves or
 * resizes the crop, clamped to the image view's layout bounds and, when the aspect ratio is
 * positive, held to that ratio. Every crop update after construction goes through setCropRect,
 * whose property changes redraw the overlay and notify the registered listeners. Press and release
 * bracket a gesture with started and finished notifications.
 */
package com.cyverel.components.crop;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

public class CropperPane extends Pane {

    private final ImageView imageView;
    private final Rectangle cropRect;
    /**
     * When false, the mouse handlers ignore input, the dashed rectangle is hidden and the overlay
     * is left cleared.
     */
    private final BooleanProperty cropVisible = new SimpleBooleanProperty(true);
    /**
     * Width divided by height. Any value of zero or below turns off ratio locking, because every
     * resize path checks ratio > 0.
     */
    private final DoubleProperty aspectRatio = new SimpleDoubleProperty(1.777777);
    private Timeline marchingAntsTimeline;
    /**
     * Grows by one on every animation tick and is never reset here, so restarting the animation
     * continues from the old offset.
     */
    private double dashOffset = 0;
    private final DoubleProperty strokeSize = new SimpleDoubleProperty(1.0);
    /**
     * Serves both as the drawn handle size and as the hit tolerance in near, so the clickable zone
     * around a corner is twice as wide as the drawn square.
     */
    private double cornerSize = 10.0;
    /**
     * Holds the last pointer position, not the press position, so moveCrop works with per-event
     * deltas.
     */
    private Point2D dragStart = null;
    /**
     * Chosen once on press and kept for the whole drag, so the pointer may leave the handle
     * without changing the gesture.
     */
    private Action currentAction = Action.NONE;
    private final List<CropChangeListener> cropChangeListeners = new ArrayList<>();

    public CropperPane() {
        imageView = new ImageView();
        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);
        // Binding the fit size to the pane while preserving ratio makes the image view's layout
        // bounds equal the displayed, scaled image size, which is what the clamping uses.
        imageView.fitWidthProperty().bind(widthProperty());
        imageView.fitHeightProperty().bind(heightProperty());

        // Placeholder geometry until createDefaultCrop or setCropRect replaces it.
        cropRect = new Rectangle(100, 100, 200, 150);
        cropRect.setStroke(Color.WHITE);
        cropRect.setStrokeWidth(getStrokeSize());
        cropRect.setFill(Color.TRANSPARENT);
        // An 8-on, 4-off dash pattern; the marching-ants animation shifts this pattern through the
        // dash offset.
        cropRect.getStrokeDashArray().addAll(8.0, 4.0);

        // Overlay canvas for darkening and corners
        Canvas overlayCanvas = new Canvas();
        // Keeps the canvas covering the whole pane so the darkening reaches every edge.
        overlayCanvas.widthProperty().bind(widthProperty());
        overlayCanvas.heightProperty().bind(heightProperty());

        // Redraw when size changes
        overlayCanvas.widthProperty().addListener((obs, o, n) -> drawOverlay(overlayCanvas));
        overlayCanvas.heightProperty().addListener((obs, o, n) -> drawOverlay(overlayCanvas));
        // setCropRect changes these four properties one at a time, so one update can redraw the
        // overlay up to four times, with mixed old and new values in between.
        cropRect.xProperty().addListener((obs, o, n) -> drawOverlay(overlayCanvas));
        cropRect.yProperty().addListener((obs, o, n) -> drawOverlay(overlayCanvas));
        cropRect.widthProperty().addListener((obs, o, n) -> drawOverlay(overlayCanvas));
        cropRect.heightProperty().addListener((obs, o, n) -> drawOverlay(overlayCanvas));

        cropVisible.addListener((obs, old, val) -> {
            cropRect.setVisible(val);
            drawOverlay(overlayCanvas);
        });

        // Adding order sets the stacking: image at the bottom, darkening above it, dashed border
        // on top so it stays undimmed.
        getChildren().addAll(imageView, overlayCanvas, cropRect);


        // Mouse interactions
        setOnMousePressed(e -> {

            // Only the primary button starts a gesture.
            if(e.getButton() != MouseButton.PRIMARY) return;
            if (!isCropVisible()) return;
            dragStart = new Point2D(e.getX(), e.getY());
            // The action may be NONE when the press lands outside the crop. The started
            // notification still fires in that case, while release only reports finished after a
            // real action.
            currentAction = determineAction(dragStart);
            notifyCropChangeStarted();
            e.consume();
        });

        setOnMouseDragged(e -> {
            if (!isCropVisible()) return;
            // A drag that began outside the crop and its handles changes nothing.
            if (currentAction == Action.NONE) return;

            Point2D current = new Point2D(e.getX(), e.getY());
            switch (currentAction) {
                case MOVE -> moveCrop(current);
                case RESIZE_TOP_LEFT -> resizeTopLeft(current);
                case RESIZE_TOP_RIGHT -> resizeTopRight(current);
                case RESIZE_BOTTOM_LEFT -> resizeBottomLeft(current);
                case RESIZE_BOTTOM_RIGHT -> resizeBottomRight(current);
            }
            // Advancing the reference point makes the next drag event's delta relative to this
            // one.
            dragStart = current;
            e.consume();
        });

        setOnMouseReleased(e -> {
            if (!isCropVisible()) return;
            if(e.getButton() != MouseButton.PRIMARY) return;
            // Resetting here ensures finished is reported once per gesture, even if release is
            // delivered again.
            if (currentAction != Action.NONE) {
                currentAction = Action.NONE;
                notifyCropChangeFinished();
            }
            e.consume();
        });

        // Update cursor on hover
        setOnMouseMoved(e -> {
            if (!isCropVisible()) {
                setCursor(Cursor.DEFAULT);
                return;
            }
            // Runs the same hit test as a press, so the cursor previews what a press would do.
            Action action = determineAction(new Point2D(e.getX(), e.getY()));
            setCursorForAction(action);
        });

        // Changes to the stroke property after construction reach the rectangle through this
        // listener.
        strokeSize.addListener((obs, old, val) -> cropRect.setStrokeWidth(val.doubleValue()));
    }

    /**
     * Clears the canvas first, so a hidden crop leaves no overlay. It then paints 50% black over
     * everything and clears the crop area to cut a hole. Handles are squares centred on each crop
     * corner.
     */
    private void drawOverlay(Canvas overlayCanvas) {
        GraphicsContext gc = overlayCanvas.getGraphicsContext2D();
        gc.clearRect(0, 0, overlayCanvas.getWidth(), overlayCanvas.getHeight());
        if (!isCropVisible()) return;

        double w = overlayCanvas.getWidth();
        double h = overlayCanvas.getHeight();
        // Darken area outside crop:
        gc.setFill(Color.color(0, 0, 0, 0.5));
        // Fill entire canvas
        gc.fillRect(0, 0, w, h);

        Rectangle2D r = getCropRect();
        // Cut out crop area
        gc.clearRect(r.getMinX(), r.getMinY(), r.getWidth(), r.getHeight());

        // Draw corner rectangles
        gc.setStroke(Color.WHITE);
        gc.setLineWidth(1.0);
        double halfC = cornerSize / 2.0;
        // Top-left corner
        gc.strokeRect(r.getMinX() - halfC, r.getMinY() - halfC, cornerSize, cornerSize);
        // Top-right corner
        gc.strokeRect(r.getMaxX() - halfC, r.getMinY() - halfC, cornerSize, cornerSize);
        // Bottom-left corner
        gc.strokeRect(r.getMinX() - halfC, r.getMaxY() - halfC, cornerSize, cornerSize);
        // Bottom-right corner
        gc.strokeRect(r.getMaxX() - halfC, r.getMaxY() - halfC, cornerSize, cornerSize);
    }

    /**
     * Corners are tested before the interior, so a point near a corner resizes even inside or just
     * outside the rectangle. For example, with cornerSize 10 and a crop at (100,100,200,150), the
     * point (108,95) lies within 10 of (100,100) and gives RESIZE_TOP_LEFT. On a crop smaller than
     * the tolerance, top-left wins over the other corners.
     */
    private Action determineAction(Point2D p) {
        Rectangle2D r = getCropRect();
        if (near(p.getX(), p.getY(), r.getMinX(), r.getMinY())) return Action.RESIZE_TOP_LEFT;
        if (near(p.getX(), p.getY(), r.getMaxX(), r.getMinY())) return Action.RESIZE_TOP_RIGHT;
        if (near(p.getX(), p.getY(), r.getMinX(), r.getMaxY())) return Action.RESIZE_BOTTOM_LEFT;
        if (near(p.getX(), p.getY(), r.getMaxX(), r.getMaxY())) return Action.RESIZE_BOTTOM_RIGHT;
        if (r.contains(p)) return Action.MOVE;
        return Action.NONE;
    }

    private void setCursorForAction(Action action) {
        switch (action) {
            case MOVE -> setCursor(Cursor.MOVE);
            case RESIZE_TOP_LEFT -> setCursor(Cursor.NW_RESIZE);
            case RESIZE_TOP_RIGHT -> setCursor(Cursor.NE_RESIZE);
            case RESIZE_BOTTOM_LEFT -> setCursor(Cursor.SW_RESIZE);
            case RESIZE_BOTTOM_RIGHT -> setCursor(Cursor.SE_RESIZE);
            default -> setCursor(Cursor.DEFAULT);
        }
    }

    /**
     * A square test, not a circle: each axis may differ by up to cornerSize on either side.
     */
    private boolean near(double x1, double y1, double x2, double y2) {
        return Math.abs(x1 - x2) <= cornerSize && Math.abs(y1 - y2) <= cornerSize;
    }

    /**
     * Shifts by the drag delta and keeps the size. The position is clamped so the whole crop stays
     * inside the image bounds. If the crop is larger than the bounds, the upper limit falls below
     * the lower one and clamp returns the lower one.
     */
    private void moveCrop(Point2D current) {
        Rectangle2D old = getCropRect();
        double dx = current.getX() - dragStart.getX();
        double dy = current.getY() - dragStart.getY();
        double newX = old.getMinX() + dx;
        double newY = old.getMinY() + dy;

        Bounds b = getImageDisplayBounds();
        double minX = b.getMinX();
        double minY = b.getMinY();
        double maxX = b.getMaxX() - old.getWidth();
        double maxY = b.getMaxY() - old.getHeight();
        newX = clamp(newX, minX, maxX);
        newY = clamp(newY, minY, maxY);

        setCropRect(new Rectangle2D(newX, newY, old.getWidth(), old.getHeight()));
    }

    /**
     * Anchors the old bottom-right corner and takes the raw size from the pointer. With a ratio,
     * it fixes the dimension needing the smaller change. Example: anchor (300,250), ratio 2,
     * pointer (100,120) gives 200x130. expectH 100 differs by 30 and expectW 260 by 60, so the
     * height becomes 100 and the top becomes 150. Dragging past the anchor makes a size negative,
     * and the minimum check drops that event.
     */
    private void resizeTopLeft(Point2D current) {
        Rectangle2D old = getCropRect();
        double newX = current.getX();
        double newY = current.getY();
        double newW = old.getMaxX() - newX;
        double newH = old.getMaxY() - newY;
        double ratio = getAspectRatio();
        if (ratio > 0) {
            double expectH = newW / ratio;
            double diffH = Math.abs(expectH - newH);
            double expectW = newH * ratio;
            double diffW = Math.abs(expectW - newW);
            if (diffH < diffW) {
                newH = expectH;
                newY = old.getMaxY() - newH;
            } else {
                newW = expectW;
                newX = old.getMaxX() - newW;
            }
        }

        Bounds b = getImageDisplayBounds();
        // clamp
        if (newX < b.getMinX()) {
            newX = b.getMinX();
            newW = old.getMaxX() - newX;
            if (ratio > 0) {
                newH = newW / ratio;
                newY = old.getMaxY() - newH;
            }
        }
        if (newY < b.getMinY()) {
            newY = b.getMinY();
            newH = old.getMaxY() - newY;
            if (ratio > 0) {
                newW = newH * ratio;
                newX = old.getMaxX() - newW;
            }
        }
        if (newX + newW > b.getMaxX()) {
            newW = b.getMaxX() - newX;
            if (ratio > 0) {
                newH = newW / ratio;
                newY = old.getMaxY() - newH;
            }
        }
        if (newY + newH > b.getMaxY()) {
            newH = b.getMaxY() - newY;
            if (ratio > 0) {
                newW = newH * ratio;
                newX = old.getMaxX() - newW;
            }
        }

        // Minimum size check
        if (newW < 5 || newH < 5) {
            return;
        }

        setCropRect(new Rectangle2D(newX, newY, newW, newH));
    }

    /**
     * Anchors the bottom-left corner (old minX, old maxY). The left edge stays put, so a width
     * change never moves x; a height change moves the top edge up or down.
     */
    private void resizeTopRight(Point2D current) {
        Rectangle2D old = getCropRect();
        double newX = old.getMinX();
        double newY = current.getY();
        double newW = current.getX() - old.getMinX();
        double newH = old.getMaxY() - newY;
        double ratio = getAspectRatio();
        if (ratio > 0) {
            double expectH = newW / ratio;
            double diffH = Math.abs(expectH - newH);
            double expectW = newH * ratio;
            double diffW = Math.abs(expectW - newW);
            if (diffH < diffW) {
                newH = expectH;
                newY = old.getMaxY() - newH;
            } else {
                newW = expectW;
            }
        }

        Bounds b = getImageDisplayBounds();
        if (newY < b.getMinY()) {
            newY = b.getMinY();
            newH = old.getMaxY() - newY;
            if (ratio > 0) newW = newH * ratio;
        }
        // The left edge is only clamped here, without recomputing the width.
        if (newX < b.getMinX()) newX = b.getMinX();
        if (newX + newW > b.getMaxX()) {
            newW = b.getMaxX() - newX;
            if (ratio > 0) {
                newH = newW / ratio;
                newY = old.getMaxY() - newH;
            }
        }
        if (newY + newH > b.getMaxY()) {
            newH = b.getMaxY() - newY;
            if (ratio > 0) newW = newH * ratio;
        }

        if (newW < 5 || newH < 5) return;
        setCropRect(new Rectangle2D(newX, newY, newW, newH));
    }

    /**
     * Anchors the top-right corner (old maxX, old minY). Here a tie in the two differences adjusts
     * the height, whereas the other corner methods adjust the width on a tie.
     */
    private void resizeBottomLeft(Point2D current) {
        Rectangle2D old = getCropRect();
        double newX = current.getX();
        double newY = old.getMinY();
        double newW = old.getMaxX() - newX;
        double newH = current.getY() - old.getMinY();
        double ratio = getAspectRatio();
        if (ratio > 0) {
            double expectW = newH * ratio;
            double diffW = Math.abs(expectW - newW);
            double expectH = newW / ratio;
            double diffH = Math.abs(expectH - newH);
            if (diffW < diffH) {
                newW = expectW;
                newX = old.getMaxX() - newW;
            } else {
                newH = expectH;
            }
        }

        Bounds b = getImageDisplayBounds();
        if (newX < b.getMinX()) {
            newX = b.getMinX();
            newW = old.getMaxX() - newX;
            if (ratio > 0) newH = newW / ratio;
        }
        // The top edge is only clamped here, without recomputing the height.
        if (newY < b.getMinY()) newY = b.getMinY();
        if (newX + newW > b.getMaxX()) {
            newW = b.getMaxX() - newX;
            if (ratio > 0) newH = newW / ratio;
        }
        if (newY + newH > b.getMaxY()) {
            newH = b.getMaxY() - newY;
            if (ratio > 0) {
                newW = newH * ratio;
                newX = old.getMaxX() - newW;
            }
        }

        if (newW < 5 || newH < 5) return;
        setCropRect(new Rectangle2D(newX, newY, newW, newH));
    }

    /**
     * Anchors the top-left corner, so only the width and height change. The left and top clamps
     * recompute the size from the pointer instead of from the old rectangle.
     */
    private void resizeBottomRight(Point2D current) {
        Rectangle2D old = getCropRect();
        double newX = old.getMinX();
        double newY = old.getMinY();
        double newW = current.getX() - old.getMinX();
        double newH = current.getY() - old.getMinY();
        double ratio = getAspectRatio();
        if (ratio > 0) {
            double expectH = newW / ratio;
            double diffH = Math.abs(expectH - newH);
            double expectW = newH * ratio;
            double diffW = Math.abs(expectW - newW);
            if (diffH < diffW) newH = expectH;
            else newW = expectW;
        }

        Bounds b = getImageDisplayBounds();
        if (newX < b.getMinX()) {
            newX = b.getMinX();
            newW = current.getX() - newX;
            if (ratio > 0) newH = newW / ratio;
        }
        if (newY < b.getMinY()) {
            newY = b.getMinY();
            newH = current.getY() - newY;
            if (ratio > 0) newW = newH * ratio;
        }
        if (newX + newW > b.getMaxX()) {
            newW = b.getMaxX() - newX;
            if (ratio > 0) newH = newW / ratio;
        }
        if (newY + newH > b.getMaxY()) {
            newH = b.getMaxY() - newY;
            if (ratio > 0) newW = newH * ratio;
        }

        if (newW < 5 || newH < 5) return;
        setCropRect(new Rectangle2D(newX, newY, newW, newH));
    }

    /**
     * When min exceeds max, the result is min.
     */
    private double clamp(double val, double min, double max) {
        return Math.max(min, Math.min(max, val));
    }

    private Bounds getImageDisplayBounds() {
        return imageView.getLayoutBounds();
    }

    /**
     * Returns an immutable snapshot built from the rectangle's four properties, in pane
     * coordinates.
     */
    public Rectangle2D getCropRect() {
        return new Rectangle2D(cropRect.getX(), cropRect.getY(), cropRect.getWidth(), cropRect.getHeight());
    }

    /**
     * Applies the values without validation or clamping, then notifies listeners once after all
     * four properties are set.
     */
    public void setCropRect(Rectangle2D rect) {
        cropRect.setX(rect.getMinX());
        cropRect.setY(rect.getMinY());
        cropRect.setWidth(rect.getWidth());
        cropRect.setHeight(rect.getHeight());
        notifyCropChanged();
    }

    /**
     * Sets the preferred size to the image's pixel size. The default crop is built only if the
     * pane already has a nonzero size; otherwise createDefaultCrop must be called again after
     * layout. A null image leaves the crop unchanged.
     */
    public void setImage(Image image) {
        imageView.setImage(image);
        if (image != null) {
            setPrefSize(image.getWidth(), image.getHeight());
            createDefaultCrop();
        }
    }

    /**
     * Forces a 16:9 ratio; setAspectRatio then reshapes the current crop and notifies once before
     * the final crop is set. It then computes the largest centred 16:9 box as fractions of the
     * image. Example: a 1000x1000 image has ratio 1, so the width fraction is 1, the height is
     * 9/16 = 0.5625, and yNorm is 0.21875. The fractions are finally scaled into the displayed
     * image bounds.
     */
    public void createDefaultCrop() {
        if (imageView.getImage() == null) return;
        double paneW = getWidth();
        double paneH = getHeight();
        if (paneW <= 0 || paneH <= 0) return;

        // Try 16:9 aspect ratio default crop
        setAspectRatio(16.0 / 9.0);
        double imgW = imageView.getImage().getWidth();
        double imgH = imageView.getImage().getHeight();
        double imageAR = imgW / imgH;
        double cropWNorm, cropHNorm;
        // A wider image than the crop ratio fills the full height, a narrower one fills the full
        // width.
        if (imageAR >= getAspectRatio()) {
            cropHNorm = 1.0;
            cropWNorm = getAspectRatio() / imageAR;
        } else {
            cropWNorm = 1.0;
            cropHNorm = imageAR / getAspectRatio();
        }

        double xNorm = (1 - cropWNorm) / 2.0;
        double yNorm = (1 - cropHNorm) / 2.0;
        Bounds b = getImageDisplayBounds();
        double actualX = b.getMinX() + xNorm * b.getWidth();
        double actualY = b.getMinY() + yNorm * b.getHeight();
        double actualW = cropWNorm * b.getWidth();
        double actualH = cropHNorm * b.getHeight();
        setCropRect(new Rectangle2D(actualX, actualY, actualW, actualH));
    }

    public boolean isCropVisible() {
        return cropVisible.get();
    }

    public void setCropVisible(boolean visible) {
        cropVisible.set(visible);
    }

    public BooleanProperty cropVisibleProperty() {
        return cropVisible;
    }

    public double getAspectRatio() {
        return aspectRatio.get();
    }

    /**
     * Keeps the width and the vertical centre and recomputes the height. Example: 200x150 with
     * ratio 2 gives height 100, shifting the top down by 25. The reshape is skipped when the width
     * is 5 or less or the new height is below 5, and its result is not clamped to the image
     * bounds. A non-positive value is only stored.
     */
    public void setAspectRatio(double ar) {
        aspectRatio.set(ar);
        if (ar > 0) {
            Rectangle2D old = getCropRect();
            double w = old.getWidth();
            double h = old.getHeight();
            if (w > 5) {
                double newH = w / ar;
                double dy = (h - newH) / 2.0;
                if (newH >= 5) {
                    setCropRect(new Rectangle2D(old.getMinX(), old.getMinY() + dy, w, newH));
                }
            }
        }
    }

    public DoubleProperty aspectRatioProperty() {
        return aspectRatio;
    }

    public double getStrokeSize() {
        return strokeSize.get();
    }

    public void setStrokeSize(double sz) {
        strokeSize.set(sz);
    }

    public DoubleProperty strokeSizeProperty() {
        return strokeSize;
    }

    public double getCornerSize() {
        return cornerSize;
    }

    /**
     * The overlay is not redrawn until the crop or pane size next changes.
     */
    public void setCornerSize(double size) {
        this.cornerSize = size;
    }

    /**
     * Each 100 ms tick shifts the dash pattern by one unit. Turning it on twice does not add a
     * second timeline, and turning it off restores the displayed offset to zero.
     */
    public void toggleMarchingAnts(boolean turnOn) {
        if (turnOn) {
            if (marchingAntsTimeline == null) {
                marchingAntsTimeline = new Timeline(
                        new KeyFrame(Duration.millis(100), evt -> {
                            dashOffset += 1.0;
                            cropRect.setStrokeDashOffset(dashOffset);
                        })
                );
                marchingAntsTimeline.setCycleCount(Animation.INDEFINITE);
                marchingAntsTimeline.play();
            }
        } else {
            if (marchingAntsTimeline != null) {
                marchingAntsTimeline.stop();
                marchingAntsTimeline = null;
                cropRect.setStrokeDashOffset(0);
            }
        }
    }

    /**
     * Divides by the pane size, not the displayed image bounds. Where the fitted image is narrower
     * or shorter than the pane, the fractions are relative to the pane. A pane with zero size
     * yields infinite or NaN values.
     */
    public Rectangle2D getNormalizedCrop() {
        double w = getWidth();
        double h = getHeight();
        Rectangle2D r = getCropRect();
        return new Rectangle2D(r.getMinX() / w, r.getMinY() / h,
                r.getWidth() / w, r.getHeight() / h);
    }

    /**
     * Duplicates are allowed and then notified once per registration; removal takes out one
     * occurrence.
     */
    public void addCropChangeListener(CropChangeListener listener) {
        cropChangeListeners.add(listener);
    }

    public void removeCropChangeListener(CropChangeListener listener) {
        cropChangeListeners.remove(listener);
    }

    /**
     * Listeners run synchronously in registration order on the calling thread.
     */
    private void notifyCropChangeStarted() {
        for (CropChangeListener c : cropChangeListeners) {
            c.cropChangeStarted();
        }
    }

    private void notifyCropChanged() {
        for (CropChangeListener c : cropChangeListeners) {
            // Each listener receives its own fresh snapshot of the crop.
            c.cropChanged(getCropRect());
        }
    }

    private void notifyCropChangeFinished() {
        for (CropChangeListener c : cropChangeListeners) {
            c.cropChangeFinished(getCropRect());
        }
    }

    /**
     * NONE covers presses and hovers that are neither near a corner nor inside the crop.
     */
    private enum Action {
        NONE, MOVE, RESIZE_TOP_LEFT, RESIZE_TOP_RIGHT, RESIZE_BOTTOM_LEFT, RESIZE_BOTTOM_RIGHT
    }

}
