package com.cyverel.components.crop;

import com.cyverel.models.product.FlipPadFrame;
import com.cyverel.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.util.Duration;

/**
 * Custom panel that shows a zoomable, pannable image inside a fixed
 * aspect-ratio window. The visible part of the image is the crop.
 *
 * <p>The image view is wrapped in a {@link ScrollPane}; scroll positions are
 * read/written via {@code hvalue}/{@code vvalue}. Panning the image fires
 * {@link CropModifiedListener} on mouse release and once more after a short
 * idle debounce via {@link PauseTransition}; mouse-wheel zoom and zoom-slider
 * gestures fire when they finish.
 */
public class CropZoomPanel extends GridPane {
	
	// Holder for image
	private final ScrollPane scrollPane = new ScrollPane();
	
	// Mask over pannable area
	private static final Color BLEED_MASK_FILL = Color.web("#fafafc", 0.66);
	private final Pane bleedOverlay = new Pane();
	private final Rectangle bleedTop = new Rectangle();
	private final Rectangle bleedRight = new Rectangle();
	private final Rectangle bleedBottom = new Rectangle();
	private final Rectangle bleedLeft = new Rectangle();
	private final Label bleedTopLabel = new Label("Bleed");
	private final Label bleedRightLabel = new Label("Bleed");
	private final Label bleedBottomLabel = new Label("Bleed");
	private final Label bleedLeftLabel = new Label("Bleed");
	
	private final ImageView imageView;

	// Zoom slider
	private final Slider zoomSlider = new Slider(1, 2, 1);
	private final Text zoomLabel = new Text("Zoom Crop:");

	// Main container (GridPane)
	private GridPane imageContainer;

	// Crop state
	private boolean fitWidth = false;
	private double printedAreaWidth = 6.5;  // inches
	private double printedAreaHeight = 2.5;  // inches
	/**
	 * Width divided by height of the printed area; 6.5 by 2.5 inches gives 2.6, which sets the
	 * shape of the pannable window.
	 */
	private double aspectRatio = printedAreaWidth / printedAreaHeight;
	private double minDPI = 200.0;
	
	/**
	 * Set while the slider range is rebuilt and while listeners run, so slider value changes in
	 * that time do not call zoom.
	 */
	private boolean settingVals = false;
	/**
	 * True only between mouse press and release on the image, so scroll changes made in code do
	 * not start the debounce timer.
	 */
	private boolean userScrolling = false;
	/**
	 * Pixel size of the pannable window, set by adjustScrollPaneSize; zero until a layout pass has
	 * happened.
	 */
	private double panelW, panelH;
	/**
	 * Displayed size of the image in pixels, which is the current zoom; scroll math divides by
	 * these.
	 */
	private double imageW, imageH;
	private double imageAR;

	// Crop change listeners
	private List<CropModifiedListener> cropListeners = new ArrayList<>();

	/**
	 * Constructor for CropZoomPanel. Sets up the UI layout and event handlers.
	 */
	public CropZoomPanel() {
		setPadding(new Insets(10));
		setHgap(10);
		setVgap(10);

		ColumnConstraints growCol = new ColumnConstraints();
		growCol.setHgrow(Priority.ALWAYS);

		RowConstraints growRow = new RowConstraints();
		growRow.setVgrow(Priority.ALWAYS);

		AppUtils.addColConstraints(this, 3);
		AppUtils.addRowConstraints(this, 3);
		getColumnConstraints().add(1, growCol);

		imageView = new ImageView();

		scrollPane.setPannable(true);
		scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		scrollPane.setFitToWidth(true);
		scrollPane.setFitToHeight(true);
		scrollPane.setContent(imageView);

		// Mouse wheel zooms via the slider instead of scrolling
		scrollPane.addEventFilter(ScrollEvent.SCROLL, e -> {
			// The wheel step is 8% of the slider range; with a range of 0 there is nothing to
			// zoom, so the event is only consumed.
			double r = zoomSlider.getMax() - zoomSlider.getMin();
			if (r > 0.0 && e.getDeltaY() != 0.0) {
				double step = r * 0.08 * Math.signum(e.getDeltaY());
				double clamped = Math.max(zoomSlider.getMin(), Math.min(zoomSlider.getMax(), zoomSlider.getValue() + step));
				zoomSlider.setValue(clamped);
				// Deferred so the zoom queued by the slider listener runs first and the fired crop
				// reflects the new size.
				Platform.runLater(this::fireCropModified);
			}
			// Always consumed so the wheel never scrolls the pane itself.
			e.consume();
		});

		// While the user drags, restart a debounce timer on every scroll change
		// so a final settled value fires shortly after the motion stops.
		PauseTransition scrollFinishTimer = new PauseTransition(Duration.millis(200));
		// Each change restarts the 200 ms timer, so it fires once, 200 ms after the drag stops
		// moving.
		scrollPane.hvalueProperty().addListener((obs, oldV, newV) -> { if (userScrolling) scrollFinishTimer.playFromStart(); });
		scrollPane.vvalueProperty().addListener((obs, oldV, newV) -> { if (userScrolling) scrollFinishTimer.playFromStart(); });
		scrollFinishTimer.setOnFinished(e -> fireCropModified());
		scrollPane.getContent().setOnMousePressed(e -> userScrolling = true);
		// Fires before clearing the flag; the debounce timer, if still running, fires a second
		// time afterwards.
		scrollPane.getContent().setOnMouseReleased(e -> {
			fireCropModified();
			userScrolling = false;
		});

		imageContainer = new GridPane();
		AppUtils.addColConstraints(imageContainer, 3);
		AppUtils.addRowConstraints(imageContainer, 3);
		// Growing rows and columns on both sides keep the scroll pane centred in the middle cell.
		imageContainer.getRowConstraints().add(0, growRow);
		imageContainer.getRowConstraints().add(2, growRow);
		imageContainer.getColumnConstraints().add(0, growCol);
		imageContainer.getColumnConstraints().add(2, growCol);


		imageContainer.add(scrollPane, 1, 1);

		// Bleed mask over the pannable window.
		setupBleedOverlay();
		// Added after the scroll pane in the same cell so the mask draws on top of the image.
		imageContainer.add(bleedOverlay, 1, 1);

		getRowConstraints().add(1, growRow);
		add(imageContainer, 1, 1);

		// Zoom controls
		HBox sliderBox = new HBox(10, zoomLabel, zoomSlider);
		sliderBox.setAlignment(Pos.CENTER);
		add(sliderBox, 0, 2, 3, 1);

		// Slider events
		zoomSlider.valueProperty().addListener((obs, oldV, newV) -> {
			if (settingVals) return;
			// Deferred to a later pulse; zoom reads the current scroll position to keep the view
			// centre fixed.
			Platform.runLater(() -> zoom(newV.doubleValue()));
		});

		zoomSlider.setOnMouseReleased(e -> fireCropModified());

		zoomSlider.valueChangingProperty().addListener((obs, wasChanging, isChanging) -> {
			// Fires when a thumb drag ends; a click on the slider may also fire through the mouse
			// release handler.
			if (wasChanging && !isChanging) fireCropModified();
		});
	}
	
	/**
	 * Sets the top node.
	 * @param node The node to set at the top of the panel. Needs to be placed into grid.
	 */
	public void setTop(Node node, Pos pos) {
		// add the node to the top row
		add(node, 1, 0);
	}

	/**
	 * Sets the bottom node.
	 * @param node The node to set at the bottom of the panel.  Needs to be placed into grid.
	 */
	public void setBottom(Node node) {
		// add the node to the bottom row
		imageContainer.add(node, 0, 2, 3, 1);
	}
	

	/**
	 * Sets the left node.
	 * @param node The node to set at the left of the panel.  Needs to be placed into grid.
	 */
	public void setLeft(Node node) {
		// add the node to the left column
		imageContainer.add(node, 0, 1);
	}
	

	/**
	 * Sets the right node.
	 * @param node The node to set at the right of the panel.  Needs to be placed into grid.
	 */
	public void setRight(Node node) {
		// add the node to the right column
		imageContainer.add(node, 2, 1);
	}
	
	/**
	 * A null frame passes a null crop, which selects the default crop.
	 */
	public void setImage(Image image, FlipPadFrame frame) {
		setImage(image, frame == null ? null : frame.toRectangle2D());
	}
	
	/**
	 * Set the image and optional initial crop.
	 * Sets to default if initialCrop is null.
	 */
	public void setImage(Image image, Rectangle2D initialCrop) {
		if (image == null) {
			imageView.setImage(null);
			return;
		}
		
		// The window is sized only when the first image arrives; later images keep the current
		// panelW and panelH.
		boolean isFirst = imageView.getImage() == null;
		imageView.setImage(image);
		
		// First time
		if (isFirst) {
			// Needs a non-zero container size, or panelW and panelH come out as zero or NaN.
			adjustScrollPaneSize();
		}
		
		// Set initial crop or create a default one
		Rectangle2D crop = initialCrop;
		if (crop == null) {
			crop = createDefaultCrop(image);
		}
		setCrop(crop);
	}
	
	/**
	 * Set the crop normalized coords.
	 */
	public void setCrop(Rectangle2D crop) {
		Image image = imageView.getImage();
		// Crop is normalised (0 to 1), and an image with zero height gives an infinite or NaN
		// aspect ratio.
		imageAR = image.getWidth() / image.getHeight();
		// When the image is relatively narrower than the window, zoom is measured as image width,
		// otherwise as height.
		fitWidth = imageAR < (panelW / panelH);
		
		
		// Calculate dimensions based on orientation and set imageView size
		imageW = panelW / crop.getWidth();
		imageH = panelH / crop.getHeight();
		
		imageView.setFitWidth(imageW);
		imageView.setFitHeight(imageH);
		
		// Set scroll position
		setScrollX(crop.getMinX() * imageW);
		setScrollY(crop.getMinY() * imageH);
		
		// Set the zoom slider to represent the crop
		setZoomVals();
		// Re-applies the zoom so the height or width not used for fit follows the image aspect
		// ratio rather than the crop's.
		zoom(fitWidth ? imageW : imageH);
	}
	
	/**
	 * Set the max and min for the zoom slider based on min dpi and image size.
	 */
	private void setZoomVals() {
		if (imageView.getImage() == null) return;
		double imgW = imageView.getImage().getWidth();
		double imgH = imageView.getImage().getHeight();
		
		// Setting min, max and value below would otherwise trigger the slider listener and zoom.
		settingVals = true; // Flag to avoid updating while resetting
		// Min for slider will be the width or height of the view, depending on fit,
		// and max will be determined by min dpi and printable area dimensions
		if (fitWidth) {
			// Set the max for the zoom slider
			double minPixNeeded = minDPI * printedAreaWidth;
			// Window width times source pixels over the pixels needed at minDPI; a 4000 px wide
			// image, 200 DPI and 6.5 in needs 1300 px, so a 650 px window allows up to 2000 px.
			double maxZoom = (panelW * imgW) / minPixNeeded;
			// If the image cannot reach minDPI even unzoomed, the maximum is 5% above the window
			// so the slider still has a range.
			zoomSlider.setMax(maxZoom > panelW ? maxZoom : panelW * 1.05);
			// Minimum is the window size, so the image never becomes smaller than the window along
			// the fit side.
			zoomSlider.setMin(panelW);
		} else {
			// Set the max for the zoom slider
			double minPixNeeded = minDPI * printedAreaHeight;
			double maxZoom = (panelH * imgH) / minPixNeeded;
			zoomSlider.setMax(maxZoom > panelH ? maxZoom : panelH * 1.05);
			zoomSlider.setMin(panelH);
		}

		// Set while settingVals is still true, so this does not zoom.
		zoomSlider.setValue(fitWidth ? imageW : imageH);
		settingVals = false;
	}
	
	/**
	 * Create a centered default crop based on the aspect ratio, filling the limiting side.
	 */
	private Rectangle2D createDefaultCrop(Image img) {
		double w = img.getWidth();
		double h = img.getHeight();
		double imgAR = w / h;
		
		double cropX, cropY, cropW, cropH;
		
		// Create normalized crop (0-1 range)
		if (imgAR > aspectRatio) {
			// Image is wider, so use full height
			cropH = 1.0;
			// Fraction of width that gives the target ratio at full height; 2000x1000 at ratio 1.3
			// gives 0.65.
			cropW = (aspectRatio * h) / w;
			cropX = (1.0 - cropW) / 2.0;
			cropY = 0.0;
		} else {
			// Image is taller, so use full width
			cropW = 1.0;
			// Fraction of height that gives the target ratio at full width; 1000x1000 at ratio 2.6
			// gives about 0.385.
			cropH = w / (aspectRatio * h);
			cropX = 0.0;
			cropY = (1.0 - cropH) / 2.0;
		}
		
		return new Rectangle2D(cropX, cropY, cropW, cropH);
	}
	
	/**
	 * Zoom the image to the specified level.
	 */
	private void zoom(double z) {
	    // The view centre is kept as a fraction of the image so zooming stays centred on what the
	    // user sees.
	    double scrollX = getScrollX();
	    double scrollY = getScrollY();

	    double halfViewW = panelW / 2;
	    double halfViewH = panelH / 2;

	    double centerX = scrollX + halfViewW;
	    double centerY = scrollY + halfViewH;

	    double percentX = centerX / imageW;
	    double percentY = centerY / imageH;

	    if (fitWidth) {
	        // Only the fit side takes z; the other follows from the image aspect ratio.
	        imageW = z;
	        imageH = z / imageAR;
	    } else {
	        imageH = z;
	        imageW = z * imageAR;
	    }
	    imageView.setFitWidth(imageW);
	    imageView.setFitHeight(imageH);

	    double newScrollX = percentX * imageW - halfViewW;
	    double newScrollY = percentY * imageH - halfViewH;

	    setScrollX(newScrollX);
	    setScrollY(newScrollY);
	}
	
	private double getScrollX() {
        // hvalue 0 to 1 maps to 0 through the overflow width; the overflow is 0 when the image is
        // no wider than the window.
        return scrollPane.getHvalue() * (imageW - panelW);
    }

    private double getScrollY() {
        return scrollPane.getVvalue() * (imageH - panelH);
    }

    private void setScrollX(double x) {
        // Negative offsets clamp to 0, as does an image no wider than the window.
        double h = (x <= 0 || imageW <= panelW) ? 0 : x / (imageW - panelW);
        scrollPane.setHvalue(h);
    }

    private void setScrollY(double y) {
    	double v = (y <= 0 || imageH <= panelH) ? 0 : y / (imageH - panelH);
    	 scrollPane.setVvalue(v);
    }


	/**
	 * Get the current crop as normalized coordinates (0-1).
	 */
	public Rectangle2D getCrop() {
		// Crop size is the fraction of the image the window shows.
		double w = panelW / imageW;
		double h = panelH / imageH;
		
	    double x = getScrollX() / imageW;
	    double y = getScrollY() / imageH;
		
	    return new Rectangle2D(x, y, w, h);
	}
	
	/**
	 * Fire the crop modified event to all listeners.
	 */
	private void fireCropModified() {
		fireCropModified(getCrop());
	}
	
	
	/**
	 * Returns the image view to allow setting the image.
	 */
	public ImageView getImageView() {
		return imageView;
	}
	
	

	/**
	 * Set the printed area dimensions; if the aspect ratio changes, the
	 * window is resized and the crop is reset to the default.
	 */
	public void setPrintAreaDimension(double w, double h) {
	    double newAspect = w / h;
	    // Tolerance so tiny floating point differences do not reset the user's crop.
	    boolean changed = Math.abs(newAspect - aspectRatio) > 1e-6;

	    // Dimensions are stored even when the ratio is unchanged, since they affect the zoom
	    // maximum.
	    printedAreaWidth  = w;
	    printedAreaHeight = h;
	    aspectRatio       = newAspect;

	    if (!changed) return;

	    Image img = imageView.getImage();
	    if (img == null) return;

	    // Defer until the container has a layout pass so panelW/panelH are valid.
	    Runnable relayout = () -> {
	        adjustScrollPaneSize();
	        setCrop(createDefaultCrop(imageView.getImage()));
	    };

	    // A zero width means no layout pass yet, so the resize is deferred one pulse.
	    if (imageContainer.getLayoutBounds().getWidth() > 0) {
	        relayout.run();
	    } else {
	        Platform.runLater(relayout);
	    }
	}

	/**
	 * Create the (initially hidden) bleed strips inside the pannable
	 * window, one per edge, each with a label. The side labels are rotated.
	 */
	private void setupBleedOverlay() {
		bleedOverlay.setMouseTransparent(true);

		// Stretch to the scroll pane's full layout bounds in both directions.
		bleedOverlay.setMinSize(0, 0);
		// A zero preferred size keeps the overlay from widening the cell; the max size lets it
		// stretch to the scroll pane.
		bleedOverlay.setPrefSize(0, 0);
		bleedOverlay.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

		for (Rectangle r : new Rectangle[]{bleedTop, bleedRight, bleedBottom, bleedLeft}) {
			r.setFill(BLEED_MASK_FILL);
			// Unmanaged strips are placed only by their bindings, not by the Pane.
			r.setManaged(false);
			r.setMouseTransparent(true);
			r.setVisible(false);
		}

		// The side strip labels read top-to-bottom / bottom-to-top.
		bleedLeftLabel.setRotate(-90);
		bleedRightLabel.setRotate(90);

		for (Label l : new Label[]{bleedTopLabel, bleedRightLabel, bleedBottomLabel, bleedLeftLabel}) {
			l.setTextFill(Color.web("#6b6b6b"));
			l.setFont(Font.font(9));
			l.setManaged(true);
			l.setMouseTransparent(true);
			l.setVisible(false);
		}

		bleedOverlay.getChildren().addAll(bleedTop, bleedRight, bleedBottom, bleedLeft,
				bleedTopLabel, bleedRightLabel, bleedBottomLabel, bleedLeftLabel);
	}

	/**
	 * Bleed mask with no top strip and equal left/right strips.
	 * @param fracX      fraction of the width for each side strip
	 * @param fracBottom fraction of the height for the bottom strip
	 */
	public void setBleedMask(double fracX, double fracBottom) {
		setBleedMask(0, fracX, fracBottom, fracX);
	}

	/**
	 * Position the bleed strips for each edge independently, as fractions
	 * of the scroll pane area's width/height. Side strips span the full
	 * height; top/bottom strips fill the width between them.
	 * Fractions of 0 fully hide that strip.
	 */
	public void setBleedMask(double topFrac, double rightFrac, double bottomFrac, double leftFrac) {
		// Old bindings are removed first, because setX or bind on an already bound property
		// throws.
		for (Rectangle r : new Rectangle[]{bleedTop, bleedRight, bleedBottom, bleedLeft}) {
			r.xProperty().unbind();
			r.yProperty().unbind();
			r.widthProperty().unbind();
			r.heightProperty().unbind();
		}
		for (Label l : new Label[]{bleedTopLabel, bleedRightLabel, bleedBottomLabel, bleedLeftLabel}) {
			l.layoutXProperty().unbind();
			l.layoutYProperty().unbind();
		}

		ReadOnlyDoubleProperty w = scrollPane.widthProperty();
		ReadOnlyDoubleProperty h = scrollPane.heightProperty();

		// Full-height side strips cover the corners.
		bleedLeft.setX(0);
		bleedLeft.setY(0);
		bleedLeft.widthProperty().bind(w.multiply(leftFrac));
		bleedLeft.heightProperty().bind(h);

		bleedRight.setY(0);
		bleedRight.widthProperty().bind(w.multiply(rightFrac));
		// Right edge stays flush with the pane as it resizes.
		bleedRight.xProperty().bind(w.subtract(bleedRight.widthProperty()));
		bleedRight.heightProperty().bind(h);

		// Top/bottom strips fill the width between the side strips.
		bleedTop.xProperty().bind(w.multiply(leftFrac));
		bleedTop.setY(0);
		// Fractions summing over 1 give a negative width.
		bleedTop.widthProperty().bind(w.multiply(1 - leftFrac - rightFrac));
		bleedTop.heightProperty().bind(h.multiply(topFrac));

		bleedBottom.xProperty().bind(w.multiply(leftFrac));
		bleedBottom.widthProperty().bind(w.multiply(1 - leftFrac - rightFrac));
		bleedBottom.heightProperty().bind(h.multiply(bottomFrac));
		bleedBottom.yProperty().bind(h.subtract(bleedBottom.heightProperty()));

		// Center each label on its strip.
		centerLabel(bleedLeftLabel, w.multiply(leftFrac / 2), h.multiply(0.5));
		centerLabel(bleedRightLabel, w.multiply(1 - rightFrac / 2), h.multiply(0.5));
		centerLabel(bleedTopLabel, w.multiply(0.5), h.multiply(topFrac / 2));
		centerLabel(bleedBottomLabel, w.multiply(0.5), h.multiply(1 - bottomFrac / 2));

		// Only positive fractions show their strip and label; zero or negative hides both.
		toggle(bleedTop, bleedTopLabel, topFrac > 0);
		toggle(bleedRight, bleedRightLabel, rightFrac > 0);
		toggle(bleedBottom, bleedBottomLabel, bottomFrac > 0);
		toggle(bleedLeft, bleedLeftLabel, leftFrac > 0);
	}

	/**
	 * Center the label on the given point by binding to its own width and height.
	 */
	private static void centerLabel(Label label, DoubleBinding centerX, DoubleBinding centerY) {
		// Binds to the label's own size so it stays centred when its text or rotation changes
		// size.
		label.layoutXProperty().bind(centerX.subtract(label.widthProperty().divide(2)));
		label.layoutYProperty().bind(centerY.subtract(label.heightProperty().divide(2)));
	}

	private static void toggle(Rectangle strip, Label label, boolean visible) {
		strip.setVisible(visible);
		label.setVisible(visible);
	}


	/**
	 * Resize scroll area to fit within the grid container based on aspect ratio.
	 */
	private void adjustScrollPaneSize() {
		Bounds containerBounds = imageContainer.getLayoutBounds();
  	    // Zero when not yet laid out, which leaves panelW and panelH as zero or NaN.
  	    double containerWidth = containerBounds.getWidth();
	    double containerHeight = containerBounds.getHeight();
 	    double containerAspectRatio = containerWidth / containerHeight;

	    // Fits the largest window of the print ratio inside the container: 800x400 at 2.6 gives
	    // about 1040 by 400 would overflow, so the else branch gives 800 by about 308.
	    if (containerAspectRatio > aspectRatio) {
	        // Container is wider than our aspect ratio, so h is limiting factor
	    	panelH = containerHeight;
	        panelW = panelH * aspectRatio;
	    } else {
	        // Container is taller than our aspect ratio, so w is limiting factor
	        panelW = containerWidth;
	        panelH = panelW / aspectRatio;
	    }
	    
	    scrollPane.setPrefSize(panelW, panelH);
	    scrollPane.setPrefViewportWidth(panelW);
	    scrollPane.setPrefViewportHeight(panelH);
		imageContainer.requestLayout();
		scrollPane.requestLayout();
	}
	
	/**
	 * Add a crop modification listener.
	 */
	public void addCropModifiedListener(CropModifiedListener l) {
		cropListeners.add(l);
	}
	
	/**
	 * Remove a crop modification listener.
	 */
	public void removeCropModifiedListener(CropModifiedListener l) {
		cropListeners.remove(l);
	}

	private void fireCropModified(Rectangle2D crop) {
		// Slider changes made by listeners during the callback do not zoom.
		settingVals = true;
		for (CropModifiedListener l : cropListeners) {
			l.cropModified(crop);
		}
		settingVals = false;
	}
	
	/**
	 * Listener for when the crop rectangle is modified.
	 */
	public interface CropModifiedListener {
		void cropModified(Rectangle2D cropRect);
	}
}
