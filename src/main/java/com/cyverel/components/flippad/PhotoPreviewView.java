/*
 * Wizard step that shows one preview image per photo page in a centered row and rebuilds the row
 * each time it is shown. Each page starts as a spinner stacked under a hidden image view. The
 * controller is asked to compose that page, and its callback swaps the image in.
 */
package com.cyverel.components.flippad;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

/**
 * Wizard step for PhotoPads that shows the composited pages in the center of
 * the screen.
 *
 * <p>When multiple pages exist, they are displayed side-by-side.</p>
 */
public class PhotoPreviewView extends BorderPane implements WizardView {

	/**
	 * Every preview is scaled to this height, with width following its aspect.
	 */
	private static final double PREVIEW_HEIGHT = 460;

	private final FlipPadController controller;
	private final HBox previewRow;

	public PhotoPreviewView(FlipPadController controller) {
		this.controller = controller;
		setPadding(new Insets(20));

		Label title = new Label("Preview Your Pad");
		title.getStyleClass().add("title-4");
		BorderPane.setAlignment(title, Pos.CENTER);

		previewRow = new HBox(24);
		previewRow.setAlignment(Pos.CENTER);

		setCenter(previewRow);
	}

	@Override
	public void onShow() {
		// Clearing first makes repeated shows replace the row instead of adding to it; the page
		// count is read fresh each time.
		previewRow.getChildren().clear();
		int count = controller.getModel().getPhotoCount();
		for (int i = 0; i < count; i++) {
			ImageView imageView = new ImageView();
			imageView.setPreserveRatio(true);
			imageView.setFitHeight(PREVIEW_HEIGHT);
			// Hide until image is ready
			imageView.setVisible(false);
			DropShadow shadow = new DropShadow();
			shadow.setColor(Color.gray(0.5));
			shadow.setRadius(10);
			shadow.setOffsetY(3);
			imageView.setEffect(shadow);

			ProgressIndicator progress = new ProgressIndicator();
			progress.setMaxSize(48, 48);

			final int pageIndex = i;
			// The spinner sits beneath the image view, which stays invisible until its image
			// arrives.
			StackPane cell = new StackPane(progress, imageView);
			cell.setAlignment(Pos.CENTER);
			previewRow.getChildren().add(cell);
			controller.generateCompositePagePreview(pageIndex, img -> {
				// UI changes are posted to the JavaFX application thread with runLater.
				Platform.runLater(() -> {
					// With a null image the spinner still hides, leaving the cell empty.
					if (img != null) {
						imageView.setImage(img);
						imageView.setVisible(true);
					}
					progress.setVisible(false);
				});
			});
		}
	}

	@Override
	public Node getViewNode() {
		return this;
	}

	@Override
	public String getTitle() {
		return "Pad Page Preview";
	}

	@Override
	public void onHide() {
	}
}
