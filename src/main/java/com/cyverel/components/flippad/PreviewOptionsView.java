/*
 * Wizard step showing the rendered pad preview in the center, with buttons on the left for the
 * ending point, cropping and orientation, plus a drawn notepad picture. Orientation comes from the
 * model's render rotation: rotation congruent to 90 mod 180 counts as vertical, and that single
 * test drives the button text, icon and drawing. Rotating asks for confirmation when any frame has
 * a custom crop. It then toggles orientation, resets every frame's crop and requests a new preview
 * through onShow. While a preview is generated, a progress overlay stands in for the hidden
 * preview pane.
 */
package com.cyverel.components.flippad;

import com.cyverel.models.product.FlipPad;
import com.cyverel.models.product.FlipPadFrame;
import com.cyverel.utils.AppUtils;
import com.cyverel.utils.NotificationFactory;

import java.util.List;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.material2.Material2MZ;

/**
 * Follow-up preview screen for flip pads.
 * Shows the pad preview and controls pad orientation.
 */
public class PreviewOptionsView extends BorderPane implements WizardView {

	private final FlipPadController controller;

	private final FlipPadPreviewPane previewPane;
	/**
	 * Overlay shown while the controller renders; it is added to and removed from centerStack per
	 * request.
	 */
	private final AppUtils.ProgressIndicatorRingOverlay progressOverlay;
	private final StackPane centerStack;
	/**
	 * Holds the orientation canvas, whose children are replaced on each redraw.
	 */
	private final StackPane notepadGraphicContainer;
	private final Button rotateBtn;

	public PreviewOptionsView(FlipPadDesigner designer, FlipPadController controller) {
		this.controller = controller;

		this.previewPane = new FlipPadPreviewPane(null, false, controller.getModel().getRenderRotation());
		this.centerStack = new StackPane();
		this.centerStack.getChildren().add(this.previewPane);
		this.progressOverlay = new AppUtils.ProgressIndicatorRingOverlay("Generating Preview...", false);
		this.progressOverlay.setRingSize(80);
		this.progressOverlay.setStyle("-fx-background-color: transparent;");
		setCenter(this.centerStack);

		Label optionalLabel = new Label("Optional:");
		optionalLabel.getStyleClass().addAll("text-caption");
		BorderPane.setAlignment(optionalLabel, Pos.CENTER_LEFT);
		setTop(optionalLabel);

		Button changeEndBtn = new Button("Change Ending Point");
		changeEndBtn.setMaxWidth(Double.MAX_VALUE);
		changeEndBtn.setOnAction(e -> designer.showEndTimeScreen());

		Button cropBtn = new Button("Crop Video Frames");
		cropBtn.setMaxWidth(Double.MAX_VALUE);
		cropBtn.setOnAction(e -> controller.showCropping());

		Label orientationLabel = new Label("Orientation");
		orientationLabel.getStyleClass().addAll("text-caption");

		// Container for the orientation graphic
		this.notepadGraphicContainer = new StackPane();
		this.notepadGraphicContainer.setMinSize(100, 100);
		this.notepadGraphicContainer.setMaxSize(Double.MAX_VALUE, 100);
		this.notepadGraphicContainer.setAlignment(Pos.CENTER);

		this.rotateBtn = AppUtils.createIkonButton("Rotate Left", Material2MZ.ROTATE_LEFT);
		this.rotateBtn.setMaxWidth(Double.MAX_VALUE);
		this.rotateBtn.setOnAction(e -> handleRotate());

		// Must run after rotateBtn and the graphic container exist, since it sets both.
		syncOrientationControls();

		VBox leftBox = new VBox(15,
				optionalLabel, changeEndBtn, cropBtn,
				orientationLabel, this.notepadGraphicContainer, this.rotateBtn);
		leftBox.setPadding(new Insets(20, 20, 0, 0));
		leftBox.setAlignment(Pos.TOP_LEFT);
		setLeft(leftBox);
	}
	private void handleRotate() {
		FlipPad model = controller.getModel();
		List<FlipPadFrame> frames = model.getFrames();

		// Check if any frames have custom crops
		boolean hasCustomCrops = false;
		// A null frame list counts as having no custom crops.
		if (frames != null) {
			for (FlipPadFrame f : frames) {
				if (!f.hasDefaultCrop()) {
					hasCustomCrops = true;
					break;
				}
			}
		}

		if (hasCustomCrops) {
			ButtonType[] btns = { new ButtonType("Continue and Reset Crops"), new ButtonType("Cancel") };
			Optional<ButtonType> result = NotificationFactory.builder()
				.buttons(btns)
				.type(Alert.AlertType.CONFIRMATION)
				.title("Reset Crops?")
				.message("Changing the orientation will reset the custom crops you applied to your video frames. Continue?")
			    .show();

			// Any answer but the first button, including closing the dialog with no choice, leaves
			// orientation and crops untouched.
			if (result.isEmpty() || result.get() != btns[0]) {
				return;
			}
		}

		model.toggleOrientation();
		// Every frame's crop is reset, as the dialog warns, whether or not it was custom.
		if (frames != null) {
			for (FlipPadFrame f : frames)
				f.resetCrop();
		}

		syncOrientationControls();
		// Clears the pane's images under the new rotation before onShow generates fresh ones.
		this.previewPane.updateImages(null, model.getRenderRotation());

		// Request a fresh preview with the new rotation
		onShow();
	}

	private boolean isVerticalOrientation() {
		// The double modulo keeps negative rotations in 0..179: -90 gives (-90 + 180) % 180 = 90,
		// vertical, while 0, 180 and -180 give 0.
		return ((controller.getModel().getRenderRotation() % 180) + 180) % 180 == 90;
	}

	/**
	 * Updates the rotate button text/icon and the notepad graphic to reflect
	 * the current renderRotation orientation.
	 */
	private void syncOrientationControls() {
		boolean isVertical = isVerticalOrientation();
		this.rotateBtn.setText(isVertical ? "Rotate Right" : "Rotate Left");
		this.rotateBtn.setGraphic(AppUtils.createFontIcon(isVertical ? Material2MZ.ROTATE_RIGHT : Material2MZ.ROTATE_LEFT));

		updateNotepadGraphic();
	}

	/**
	 * Draws on a new 90 x 90 canvas: a wide pad bound on the left with its flip area on the right
	 * when vertical, otherwise a tall pad bound on top with its flip area along the bottom.
	 */
	private void updateNotepadGraphic() {
		boolean isVertical = isVerticalOrientation();

		double canvasW = 90;
		double canvasH = 90;
		Canvas canvas = new Canvas(canvasW, canvasH);
		GraphicsContext gc = canvas.getGraphicsContext2D();

		// Notepad dimensions
		double padW, padH;
		if (isVertical) {
			padW = 72;
			padH = 44;
		} else {
			padW = 52;
			padH = 72;
		}

		// Centers the pad, e.g. vertical: (90 - 72) / 2 = 9 and (90 - 44) / 2 = 23.
		double padX = (canvasW - padW) / 2;
		double padY = (canvasH - padH) / 2;

		// Fanned background pages
		int fanPages = 4;
		// Drawing from i = 4 down to 1 lets nearer pages cover farther ones; shade runs 0.84 to
		// 0.90, darker when farther, and offsets fan right and slightly up when vertical, down and
		// slightly left otherwise.
		for (int i = fanPages; i >= 1; i--) {
			double offsetX = 0, offsetY = 0;
			if (isVertical) {
				offsetX = i * 1.5;
				offsetY = -i * 0.5;
			} else {
				offsetX = -i * 0.5;
				offsetY = i * 1.5;
			}
			double shade = 0.92 - i * 0.02;
			gc.setFill(Color.gray(shade));
			gc.setStroke(Color.gray(0.7));
			gc.setLineWidth(0.5);
			gc.fillRoundRect(padX + offsetX, padY + offsetY, padW, padH, 3, 3);
			gc.strokeRoundRect(padX + offsetX, padY + offsetY, padW, padH, 3, 3);
		}

		// Top page
		gc.setFill(Color.WHITE);
		gc.setStroke(Color.gray(0.5));
		gc.setLineWidth(1.0);
		// The top page, drawn last at offset zero, covers the fan.
		gc.fillRoundRect(padX, padY, padW, padH, 3, 3);
		gc.strokeRoundRect(padX, padY, padW, padH, 3, 3);

		// Binding strip (dark)
		gc.setFill(Color.gray(0.35));
		if (isVertical) {
			// Strip along the left edge
			gc.fillRoundRect(padX - 3, padY + 2, 5, padH - 4, 2, 2);
		} else {
			// Strip along the top edge
			gc.fillRoundRect(padX + 2, padY - 3, padW - 4, 5, 2, 2);
		}

		// Flip area (semi-transparent)
		gc.setFill(Color.web("#1A2236", 0.3));
		gc.setStroke(Color.web("#1A2236", 0.6));
		gc.setLineWidth(0.8);
		double frameW, frameH, frameX, frameY;
		// Vertical flip area is the right 30% of the pad, e.g. 21.6 x 42; otherwise the bottom
		// quarter, e.g. 50 x 18; one side is drawn 1 px short.
		if (isVertical) {
			frameW = padW * 0.3;
			frameH = padH - 2;
			frameX = padX + padW - frameW;
			frameY = padY + 1;
			gc.fillRect(frameX, frameY, frameW - 1, frameH);
			gc.strokeRect(frameX, frameY, frameW - 1, frameH);
		} else {
			frameW = padW - 2;
			frameH = padH * 0.25;
			frameX = padX + 1;
			frameY = padY + padH - frameH;
			gc.fillRect(frameX, frameY, frameW, frameH - 1);
			gc.strokeRect(frameX, frameY, frameW, frameH - 1);
		}

		// Person figure
		double targetFigureH = isVertical ? 20 : 16;
		drawPersonFigure(gc, frameX, frameY, frameW, frameH, targetFigureH);

		// setAll replaces the previous canvas so redraws do not pile up.
		notepadGraphicContainer.getChildren().setAll(canvas);
	}

	/**
	 * Draws a simple person figure (head, torso, arms, legs)
	 * proportioned relative to {@code figureH} and centered in the frame.
	 */
	private void drawPersonFigure(GraphicsContext gc, double frameX, double frameY, double frameW, double frameH, double targetFigureH) {
		// Height is capped at 90% of frame height, width is 0.45 of height capped at 75% of frame
		// width, then height shrinks if width was capped; e.g. a 50 x 18 frame with target 16
		// gives 16 x 7.2.
		double figureH = Math.min(targetFigureH, frameH * 0.9);
		double figureW = Math.min(figureH * 0.45, frameW * 0.75);
		figureH = Math.min(figureH, figureW / 0.45);

		// Head, torso and legs take 1 + 2 + 2 head diameters, so the figure spans exactly figureH
		// and topY centers it.
		double headDia = figureH / 5.0;
		double torsoLen = headDia * 2.0;
		double legLen = headDia * 2.0;

		double cx = frameX + frameW / 2.0;
		double topY = frameY + (frameH - figureH) / 2.0;

		gc.setFill(Color.WHITE);
		gc.setStroke(Color.web("#1A2236"));
		gc.setLineWidth(1.0);

		// Head
		gc.fillOval(cx - headDia / 2, topY, headDia, headDia);
		gc.strokeOval(cx - headDia / 2, topY, headDia, headDia);

		// Torso
		double shoulderY = topY + headDia;
		double waistY = shoulderY + torsoLen;
		gc.strokeLine(cx, shoulderY, cx, waistY);

		// Arms
		double armSpan = figureW;
		// Arms cross the full figure width, 18% of the way down the torso.
		double armY = shoulderY + torsoLen * 0.18;
		gc.strokeLine(cx - armSpan / 2, armY, cx + armSpan / 2, armY);

		// Legs
		double legSpread = figureW * 0.7;
		gc.strokeLine(cx, waistY, cx - legSpread / 2, waistY + legLen);
		gc.strokeLine(cx, waistY, cx + legSpread / 2, waistY + legLen);
	}

	@Override
	public Node getViewNode() {
		return this;
	}

	@Override
	public String getTitle() {
		return "Preview and Options";
	}

	@Override
	public void onShow() {
		syncOrientationControls();

		// The guard stops repeated calls, including the one from handleRotate, from adding the
		// overlay twice.
		if (!this.centerStack.getChildren().contains(this.progressOverlay)) {
			this.centerStack.getChildren().add(this.progressOverlay);
		}
		this.progressOverlay.show();
		// The preview stays hidden until the controller's callback shows it and detaches the
		// overlay.
		this.previewPane.setVisible(false);

		controller.updatePreview(this.previewPane, () -> {
			this.previewPane.setVisible(true);
			this.progressOverlay.hide();
			this.centerStack.getChildren().remove(this.progressOverlay);
		});
	}

	@Override
	public void onHide() {
	}

	public FlipPadPreviewPane getPreviewPane() {
		return this.previewPane;
	}
}
