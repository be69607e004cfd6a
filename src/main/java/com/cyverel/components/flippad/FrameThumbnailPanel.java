/*
 * Builds a horizontally scrolling row of clickable thumbnails, one per frame, under an explanatory
 * label, and shows only each frame's crop region. The constructor creates every thumbnail up front
 * and records it in two maps keyed by frame. The wrapper-pane map lets selectFrame move a
 * highlight border and scroll the selection into view. The image-view map lets refreshCrops and
 * per-frame crop events reapply the viewport. Crops are stored as fractions and converted to pixel
 * viewports. Frames without a crop get a centered crop at the target aspect, inverted when the
 * rotation is near 90 degrees.
 */
package com.cyverel.components.flippad;

import com.cyverel.models.product.FlipPadFrame;
import com.cyverel.utils.Resources;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * A horizontal scrolling panel that shows all cropped frames in a row.
 * Clicking a thumbnail fires a selection callback.
 * Links and unlinks are shown with a lock icon
 */
public class FrameThumbnailPanel extends HBox {

	/**
	 * Each thumbnail is fitted into a square of this many pixels, and the row height is derived
	 * from it.
	 */
	private static final int THUMB_WIDTH = 150;

	/**
	 * Images are decoded at up to this size, twice the display width, so crop viewports are
	 * measured in these loaded pixels.
	 */
	private static final int THUMB_LOAD_WIDTH = 300;

	private static final int SPACING = 15;

	private final HBox thumbnailBox;

	private Consumer<FlipPadFrame> onFrameSelected;

	private ScrollPane scrollPane = new ScrollPane();

	private Image lock = new Image(Resources.getResourceAsStream("images/link.png"));

	/**
	 * Wrapper pane per frame; selectFrame looks panes up here to move the highlight border.
	 */
	private Map<FlipPadFrame, StackPane> frameMap = new HashMap<>();

	/**
	 * Image view per frame, walked by refreshCrops to reapply every crop.
	 */
	private Map<FlipPadFrame, ImageView> ivMap = new HashMap<>();

	private FlipPadFrame selectedFrame;

	/**
	 * Height of one cropped thumbnail; it sizes the scroll pane.
	 */
	private double thumbHeight = -1;

	private final double targetAspect;

	private final double rotation;

	/**
	 * @param frames the base frame list
	 */
	public FrameThumbnailPanel(List<FlipPadFrame> frames, double targetAspect, double rotation) {

		// Determine what the *rendered* crop aspect will be (may be rotated)
		this.targetAspect = targetAspect;
		this.rotation = rotation;

		// Account for rotation in the rendered crop aspect
		boolean willRotate = Math.abs((rotation % 180) - 90) < 1.0;
		double cropAR = willRotate ? (1.0 / targetAspect) : targetAspect;
		// For example, targetAspect 1.5 at rotation 0 gives cropAR 1.5 and thumbHeight 150 / 1.5 =
		// 100; at rotation 90 cropAR is about 0.67, and a portrait crop keeps the full 150.
		thumbHeight = cropAR >= 1 ? (THUMB_WIDTH / cropAR) : THUMB_WIDTH;

		// Horizontal box to hold thumbnails
		thumbnailBox = new HBox(SPACING);
		int ct = 0;
		for (FlipPadFrame frame : frames) {
			// createThumbView only tests whether the index is zero, so the first frame gets no
			// lock icon.
			thumbnailBox.getChildren().add(createThumbView(frame, ct++));
			ct++;
		}

		this.scrollPane.setContent(thumbnailBox);
		this.scrollPane.setPrefHeight(thumbHeight + 20);
		this.scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
		this.scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		// Turns vertical wheel motion into horizontal scrolling; Hvalue runs 0 to 1, so the delta
		// is divided by the content width, e.g. deltaY 40 over 2000 px of content moves Hvalue
		// back by 0.02, and consuming the event stops the default handling.
		this.scrollPane.addEventFilter(ScrollEvent.SCROLL, event -> {
			if (event.getDeltaY() != 0) {
				this.scrollPane.setHvalue(this.scrollPane.getHvalue() - (event.getDeltaY()
						/ this.scrollPane.getContent().getBoundsInLocal().getWidth()));
				event.consume();
			}
		});
		
		// The label sits above the scroll pane in a VBox that is this panel's only child.
		VBox vbox = new VBox();
		Label label = new Label("Adjusting one frame automatically adjusts the following frames. The frames below show the cropped view.");
		label.setPadding(new Insets(0, 0, 10, 0));
		vbox.getChildren().addAll(label, this.scrollPane);
		getChildren().add(vbox);
	}

	/**
	 * Highlight a specific frame thumbnail.
	 *
	 * @param frame the frame to select
	 */
	public void selectFrame(FlipPadFrame frame) {
		// Clear the previous selection's border before drawing the new one.
		if (this.selectedFrame != null) {
			var pane = this.frameMap.get(this.selectedFrame);
			pane.setStyle("-fx-border-width: 0px;");
		}
		this.selectedFrame = frame;
		var pane = this.frameMap.get(frame);
		pane.setStyle("-fx-border-color: #1A2236; -fx-border-width: 5px; -fx-border-radius: 5px;");
		var x = pane.getBoundsInParent().getMinX();
		var w = this.scrollPane.getWidth() / 2;
		// pw is the scrollable extent; when all thumbnails fit it is zero or less and the position
		// falls back to 0.
		var pw = this.thumbnailBox.getWidth() - this.scrollPane.getViewportBounds().getWidth();
		// Centers the pane in the viewport as a fraction of that extent, e.g. pane at x 330 and
		// width 150, scroll pane 400 wide, content 1000 wide with a 400 viewport: (330 - 200 + 75)
		// / 600 ≈ 0.34.
		var pos = pw > 0 ? (x - w + (pane.getWidth() / 2)) / pw : 0;
		this.scrollPane.setHvalue(pos);
	}

	/**
	 * Register a handler called when the user clicks a thumbnail.
	 *
	 * @param handler consumer that receives the selected frame
	 */
	public void setOnFrameSelected(Consumer<FlipPadFrame> handler) {
		this.onFrameSelected = handler;
	}

	/**
	 * Refresh all thumbnail crop previews (call after a drag-crop completes).
	 */
	public void refreshCrops() {
		// Reapplies each frame's current crop so views pick up changes made elsewhere.
		for (var e : ivMap.entrySet()) {
			applyCrop(e.getValue(), e.getKey());
		}
	}

	// ── helpers ───────────────────────────────────────────────────────────────

	private StackPane createThumbView(FlipPadFrame frame, int index) {
		StackPane pane = new StackPane();
		pane.setAlignment(Pos.CENTER_LEFT);
		ImageView icon = new ImageView(this.lock);
		icon.setTranslateX(-24);
		ImageView iv = createImageView(frame);
		this.ivMap.put(frame,  iv);
		// Keeps the thumbnail in step with the frame: an inherit change toggles the lock icon, a
		// crop change recomputes the viewport.
		frame.addPropertyChangeListenerOnce(evt -> {
			if (evt.getPropertyName().equals("video-frame-inherit")) {
				// Show the link icon while the frame inherits its crop
				icon.setVisible(frame.getInheritsCrop());
			} else if (evt.getPropertyName().equals("video-frame-crop")) {
				applyCrop(iv, frame);
			}
		});
		iv.setOnMouseClicked(e -> {
			if (this.onFrameSelected != null)
				this.onFrameSelected.accept(frame);
		});
		pane.getChildren().add(iv);
		this.frameMap.put(frame, pane);
		// The first thumbnail never shows the icon; later ones show it only while the frame
		// inherits its crop.
		if (index != 0) {
			pane.getChildren().add(icon);
			icon.setVisible(frame.getInheritsCrop());
		}
		return pane;
	}

	private ImageView createImageView(FlipPadFrame frame) {
		String path = frame.getFramePath();
		Image image = loadThumbnail(path);
		ImageView iv = new ImageView(image);
		iv.setSmooth(true);
		iv.setPreserveRatio(true);
		// With preserveRatio on, fitting into 150 x 150 bounds the longer side of the cropped view
		// at 150 pixels.
		iv.setFitWidth(THUMB_WIDTH);
		iv.setFitHeight(THUMB_WIDTH);
		applyCrop(iv, frame);
		return iv;
	}

	private void applyCrop(ImageView iv, FlipPadFrame frame) {
		Image image = iv.getImage();
		// No viewport is set when the image has no size, for example after a failed load.
		if (image == null || image.getWidth() <= 0)
			return;

		Rectangle2D crop = frame.toRectangle2D();

		if (crop == null) {
			crop = defaultCrop(image.getWidth(), image.getHeight());
		}

		// Fractions scaled to loaded pixels: crop (0.1, 0, 0.8, 1) on a 300 x 200 image gives
		// viewport (30, 0, 240, 200).
		iv.setViewport(new Rectangle2D(
				crop.getMinX() * image.getWidth(),
				crop.getMinY() * image.getHeight(),
				crop.getWidth() * image.getWidth(),
				crop.getHeight() * image.getHeight()));
	}

	/**
	 * Largest centered crop at the aspect, as fractions; a wider image keeps full height, e.g. 300
	 * x 200 at aspect 1.0 gives width 200 / 300 ≈ 0.67 and x ≈ 0.17, otherwise full width is kept
	 * and the height trimmed.
	 */
	private Rectangle2D defaultCrop(double imgW, double imgH) {
		double imageAspect = imgW / imgH;
		// Account for the rotation when computing the default crop
		boolean willRotate = Math.abs((rotation % 180) - 90) < 1.0;
		double aspect = willRotate ? (1.0 / targetAspect) : targetAspect;
		double cropX, cropY, cropW, cropH;
		if (imageAspect > aspect) {
			cropH = 1.0;
			cropW = (imgH * aspect) / imgW;
			cropX = (1.0 - cropW) / 2.0;
			cropY = 0.0;
		} else {
			cropW = 1.0;
			cropH = (imgW / aspect) / imgH;
			cropX = 0.0;
			cropY = (1.0 - cropH) / 2.0;
		}
		return new Rectangle2D(cropX, cropY, cropW, cropH);
	}

	private Image loadThumbnail(String framePath) {
		var f = new File(framePath);

		// Loads synchronously from a file URI, bounded to 300 x 300 with ratio kept and smoothing
		// on.
		return new Image(f.toURI().toString(), THUMB_LOAD_WIDTH, THUMB_LOAD_WIDTH, true, true);
	}
}
