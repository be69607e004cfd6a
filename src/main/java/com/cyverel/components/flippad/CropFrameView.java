/*
 * Lets the user crop each frame of a flip pad in one zoom-and-pan panel, moving between frames
 * with arrow buttons (which repeat while held) or a thumbnail strip. When the view leaves a frame,
 * it writes that frame's crop back to the model. It then copies the crop forward to the run of
 * following frames that inherit their crop, stopping at the first frame that does not. A checkbox
 * toggles inheritance for every frame except the first. The settingVals flag suppresses
 * crop-modified callbacks while the view itself pushes values into the panel. Save stores the crop
 * and fires a DONE AppEvent, and Cancel asks the controller to hide cropping.
 */
package com.cyverel.components.flippad;

import com.cyverel.AppEvent;
import com.cyverel.components.crop.CropZoomPanel;
import com.cyverel.components.crop.CropperPane;
import com.cyverel.models.product.FlipPad;
import com.cyverel.models.product.FlipPadFrame;
import com.cyverel.utils.AppUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.kordamp.ikonli.material2.Material2AL;

public class CropFrameView extends BorderPane{

	private CropperPane cropperPane; 
	private FrameThumbnailPanel thumbnailPanel;
	private FlipPadFrame currentFrame; 
	private CropZoomPanel zoomPanCropPane; 
	
	/**
	 * Holds an entry for every frame except the first, linking it to the frame before it; the
	 * first frame has no entry, which is why the checkbox is hidden there.
	 */
	private Map<FlipPadFrame, CropInheritance> cropInheritance = new HashMap<FlipPadFrame, CropInheritance>();
	private CheckBox inheritCropCheckBox = new CheckBox("Inherit crop from previous frame."); 
	private FlipPad model;
	/**
	 * Appended after "Frame n of m" to form the checkbox label.
	 */
	private String textBoxText = ": inherit crop from previous frame."; 
	private Button left; 
	private Button right;
	private Timeline stepForwardTimeline;
	private Timeline stepBackTimeline;
	/**
	 * Milliseconds between repeated steps while an arrow button is held down.
	 */
	private double delay = 250;
	/**
	 * True while the view sets the panel or checkbox itself, so handleCropModified does not treat
	 * those changes as user edits.
	 */
	private boolean settingVals = false; 
	private FlipPadController controller;
	
	public CropFrameView(FlipPad model, boolean isVertical, FlipPadController controller) {
		this.controller = controller;
		this.model = model;
		init(isVertical);  
	}

	private void init(boolean isVertical) {
		List<FlipPadFrame> frames = model.getFrames(); 
		for (int i = 0; i < frames.size(); i++) {
			FlipPadFrame frame = frames.get(i);
			if (i > 0) {
				cropInheritance.put(frame, new CropInheritance(frame, frames.get(i - 1)));
			}
		}
		buildView(frames, isVertical);
		// Deferred so that the first selection runs after buildView has created the thumbnail
		// panel and buttons that handleFrameSelected uses.
		Platform.runLater(() -> {
			if (frames.size() > 0) {
				handleFrameSelected(frames.get(0));
			}
		});
	}

	private void buildView(List<FlipPadFrame> frames, boolean isVertical) {
		
		String text = "Zoom and pan to crop. Tip: hold the left/right arrow keys to quickly step through the frames."; 
		setTop(new Label(text));
		
		double ratio = 16.0 / 9.0;
		double wIn = 4.25;
		double hIn = wIn / ratio;
		// Normalizes the rotation into 0..179 so negative values work; for example, -90 gives (-90
		// + 180) % 180 = 90, so the pad counts as vertical and the 4.25 by about 2.39 print area
		// is swapped.
		boolean verticalPad = ((model.getRenderRotation() % 180) + 180) % 180 == 90;
		double width = verticalPad ? hIn : wIn;
		double height = verticalPad ? wIn : hIn;
		
		zoomPanCropPane = new CropZoomPanel();
		zoomPanCropPane.setPrintAreaDimension(width, height);

		double bx = FlipPad.getPhotoBleedFractionX();
		double bb = FlipPad.getPhotoBleedFractionBottom();
		// Maps the rotation into 0..359, so -90 becomes 270. Each 90-degree step moves the bleed
		// margins one position around, so the bottom bleed follows the rotated pad edge.
		int rot = ((model.getRenderRotation() % 360) + 360) % 360;
		switch (rot) {
			case 90:  zoomPanCropPane.setBleedMask(bx, bb, bx, 0);  break;
			case 180: zoomPanCropPane.setBleedMask(bb,  bx, 0,  bx); break;
			case 270: zoomPanCropPane.setBleedMask(bx,  0,  bx, bb); break;
			default:  zoomPanCropPane.setBleedMask(0,   bx, bb, bx); break;
		}

		zoomPanCropPane.addCropModifiedListener(r -> handleCropModified(r));
		inheritCropCheckBox.setOnAction(evt -> handleCheckboxAction(inheritCropCheckBox.isSelected()));
		inheritCropCheckBox.setAlignment(Pos.BOTTOM_CENTER);
		inheritCropCheckBox.setPadding(new Insets(10));
		HBox hBox = new HBox(inheritCropCheckBox);
		hBox.setAlignment(Pos.CENTER);
		zoomPanCropPane.setTop(hBox, Pos.BOTTOM_CENTER);
		
		left = AppUtils.createIkonButton("", Material2AL.ARROW_LEFT);
		left.setOnAction(evt -> handleLeftButtonAction());
		// A single click already steps once through onAction; the press starts a timeline that
		// adds one more step every 250 ms until release.
		left.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> startStepBack());
		left.addEventHandler(MouseEvent.MOUSE_RELEASED, e -> stopStepBack());
		
		right = AppUtils.createIkonButton("", Material2AL.ARROW_RIGHT);
		right.setOnAction(evt -> handleRightButtonAction());
		right.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> startStepForward());
		right.addEventHandler(MouseEvent.MOUSE_RELEASED, e -> stopStepForward());
		
		hBox = new HBox(left);
		hBox.setPadding(new Insets(10));
		hBox.setAlignment(Pos.CENTER_RIGHT); 
		zoomPanCropPane.setLeft(hBox);
		
		hBox = new HBox(right);
		hBox.setAlignment(Pos.CENTER_LEFT);
		hBox.setPadding(new Insets(10));
		zoomPanCropPane.setRight(hBox); 
				
		setCenter(zoomPanCropPane);
	
		//bottom
		VBox box = new VBox(15);
		thumbnailPanel = new FrameThumbnailPanel(frames, 16.0/9.0, model.getRenderRotation()); 
		Button btn = new Button("Save & Return");
		AppUtils.setLooksDefault(btn, true); 
		Button cancel = new Button("Cancel");
		cancel.setOnAction(evt -> controller.hideCropping());
		HBox btnBox = new HBox(10, btn, cancel);
		btnBox.setAlignment(Pos.CENTER);

 		// Only a frame that does not inherit is written back, because inheriting frames already
 		// hold the crop copied from their parent.
 		btn.onActionProperty().set(evt -> {
			if (currentFrame != null && currentFrame.getInheritsCrop() == false) {
				currentFrame.setFromRectangle2D(zoomPanCropPane.getCrop());
				updateChildCrops(); 
			}
			fireEvent(new AppEvent(AppEvent.DONE, "Cropping Complete"));
		});
		
 		
		box.getChildren().addAll(thumbnailPanel, btnBox);
		setBottom(box);
		
		thumbnailPanel.setOnFrameSelected(frame -> handleFrameSelected(frame)); 
		setPadding(new Insets(20));
	}

	/**
	 * Any user pan or zoom turns off inheritance for the current frame and pushes the new crop to
	 * the inheriting frames after it. The method does nothing while settingVals is set.
	 */
	private void handleCropModified(Rectangle2D crop) {
		if (currentFrame != null && !settingVals) {
			currentFrame.setInheritsCrop(false);
			inheritCropCheckBox.setSelected(false);
			currentFrame.setFromRectangle2D(crop);
			updateChildCrops(); 
		}
	}

	/**
	 * Checking the box copies the parent's crop into the frame, updates its followers, and
	 * redisplays the image so the panel shows the inherited crop. Unchecking only clears the flag
	 * and keeps the current crop. settingVals stops the redisplay from registering as a user edit.
	 */
	private void handleCheckboxAction(boolean selected) {
		settingVals = true;
		if (inheritCropCheckBox.isSelected()) {
			cropInheritance.get(currentFrame).inheritCrop();
			updateChildCrops();
			// A frame left at the default crop shows the panel's default crop.
			zoomPanCropPane.setImage(zoomPanCropPane.getImageView().getImage(), currentFrame);
		} else {
			cropInheritance.get(currentFrame).disinheritCrop();
		}
		if (thumbnailPanel != null) {
			thumbnailPanel.refreshCrops(); 
		}
		settingVals = false;
	}

	private void startStepForward() {
		if(stepForwardTimeline == null) {
			// The timeline is created on first use and then reused. playFromStart restarts it, so
			// the first repeat fires a full delay after the press.
			stepForwardTimeline = new Timeline(new KeyFrame(Duration.millis(delay), e ->  handleRightButtonAction()));
			stepForwardTimeline.setCycleCount(Animation.INDEFINITE);
		}
		stepForwardTimeline.playFromStart();
	}

	private void stopStepForward() {
		if (stepForwardTimeline != null) {
			stepForwardTimeline.stop(); 
		}
	}
	
	private void startStepBack() {
		if(stepBackTimeline == null) {
			stepBackTimeline = new Timeline(new KeyFrame(Duration.millis(delay), e -> handleLeftButtonAction()));
			stepBackTimeline.setCycleCount(Animation.INDEFINITE);
		}
		stepBackTimeline.playFromStart();
	}

	private void stopStepBack() {
		if (stepBackTimeline != null) {
			stepBackTimeline.stop(); 
		}
	}


	private void handleLeftButtonAction() {
		if (currentFrame != null) {
			List<FlipPadFrame> framesList = model.getFrames();  
			int index = framesList.indexOf(currentFrame);
			if (index > 0) {
				handleFrameSelected(framesList.get(index - 1)); 				
			} else {
				// This only disables the button when stepping back from the first frame;
				// handleFrameSelected also keeps it disabled there.
				left.setDisable(true); 
			}
		}
	}

	private void handleRightButtonAction() {
		if (currentFrame != null) {
			List<FlipPadFrame> framesList = model.getFrames(); 
			int index = framesList.indexOf(currentFrame);
			if (index < framesList.size() - 1) {
				handleFrameSelected(framesList.get(index + 1));
			}
		}
	}

	/**
	 * Copies the current frame's crop to each following frame until one does not inherit. For
	 * example, with frames A, B, C and D, B current, C inheriting and D not, only C receives B's
	 * crop and the loop stops at D. A null crop resets each inheriting frame instead.
	 */
	private void updateChildCrops() {
		if (currentFrame == null) return;
		List<FlipPadFrame> frames = model.getFrames();
		int ct = frames.indexOf(currentFrame) + 1;
		int size = frames.size();
		Rectangle2D crop = currentFrame.toRectangle2D();
		for (; ct < size; ct++) {
			FlipPadFrame frame = frames.get(ct);
			if(frame.getInheritsCrop() == false) break; 
			if (crop == null) frame.resetCrop();
			else frame.setFromRectangle2D(crop);
		}

		if (thumbnailPanel != null) {
			thumbnailPanel.refreshCrops();
		}
	}

	/**
	 * Reselecting the same frame does nothing. The outgoing frame's crop is saved before
	 * switching, and the first frame is saved even when flagged as inheriting, since it has no
	 * parent to inherit from.
	 */
	private void handleFrameSelected(FlipPadFrame frame) {
		if (frame == currentFrame)
			return;
		settingVals = true;
		if (currentFrame != null && (currentFrame.getInheritsCrop() == false || model.getFrames().indexOf(currentFrame) == 0)) {
			currentFrame.setFromRectangle2D(zoomPanCropPane.getCrop());
			updateChildCrops(); 
		}
		currentFrame = frame;
		File f = new File(frame.getFramePath());
		zoomPanCropPane.setImage(new Image(f.toURI().toString()), frame);
		thumbnailPanel.selectFrame(frame);
		// One-based position for the label; the second of five frames reads "Frame 2 of 5: inherit
		// crop from previous frame."
		int index = model.getFrames().indexOf(frame) + 1; 
		int size = model.getFrames().size();
		if (model.getFrames().indexOf(frame) != 0) {
			settingVals = true; 
			inheritCropCheckBox.setSelected(currentFrame.getInheritsCrop());
			settingVals = false; 
			inheritCropCheckBox.setVisible(true);
			inheritCropCheckBox.setText("Frame " + index + " of " + size + textBoxText);
		} else {
			inheritCropCheckBox.setVisible(false);
		}
		left.setDisable(model.getFrames().indexOf(frame) == 0);
		right.setDisable(model.getFrames().indexOf(frame) == model.getFrames().size() - 1);
		// Stops a held button's timeline at either end, so it does not keep firing against a
		// disabled button.
		if (left.isDisable()) stopStepBack();
		if (right.isDisable()) stopStepForward();
		settingVals = false; 
	}
	
	public CropperPane getCropperPane() {
		return cropperPane;
	}

	public FrameThumbnailPanel getThumbnailPanel() {
		return thumbnailPanel;
	}
	
	/**
	 * Links a frame to its predecessor so that toggling the checkbox can copy or release the
	 * predecessor's crop.
	 */
	private class CropInheritance {
		private FlipPadFrame frame;
		private FlipPadFrame parent; 

		public CropInheritance(FlipPadFrame frame, FlipPadFrame parent) {
			this.frame = frame;
			this.parent = parent; 
		}
		
		public void inheritCrop() {
			frame.setInheritsCrop(true);
			// A parent still at the default crop makes the child reset to default too, rather than
			// copying a rectangle.
			if (parent.hasDefaultCrop()) frame.resetCrop();
			else frame.setFromRectangle2D(parent.toRectangle2D());
		}
		
		public void disinheritCrop() {
			frame.setInheritsCrop(false);
		}
	}
	
}
