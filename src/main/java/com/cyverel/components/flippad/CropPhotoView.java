package com.cyverel.components.flippad;

import com.cyverel.components.crop.CropZoomPanel;
import com.cyverel.models.product.FlipPad;
import com.cyverel.models.product.FlipPadPhoto;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;

/**
 * Photo cropping step. Shows each photo in a zoom-and-pan panel laid out
 * in a two-column grid.
 */
public class CropPhotoView extends BorderPane implements WizardView {

    // Cap on the dimensions at which source photos are decoded for display;
    // large photos are scaled down on load to keep memory use modest.
    private static final double MAX_UI_IMAGE_DIMENSION = 1600;

    private final FlipPadController controller;
    private final FlipPad model;
    private final GridPane grid;
    private final java.util.List<CropZoomPanel> panels = new java.util.ArrayList<>();
    // Set once images have been handed to the panels; reset when the panels
    // are (re)built or the view is hidden. loadImages() retries until the
    // view is laid out, then does nothing until the next onShow.
    private boolean imagesLoaded = false;

    public CropPhotoView(FlipPadController controller) {
        this.controller = controller;
        this.model = controller.getModel();

        setPadding(new Insets(20));

        Label instructions = new Label("Zoom and pan to position each photo.");
        instructions.getStyleClass().add("instruction-label");
        setTop(instructions);
        BorderPane.setAlignment(instructions, Pos.CENTER);

        this.grid = new GridPane();
        this.grid.setHgap(15);
        this.grid.setVgap(15);
        this.grid.setAlignment(Pos.CENTER);
        this.grid.setPadding(new Insets(15, 0, 0, 0));
        // Two 50% columns and two 50% rows give a 2x2 grid; a fifth photo would fall into a row
        // with no constraint.
        for (int i = 0; i < 2; i++) {
            ColumnConstraints cc = new ColumnConstraints();
            cc.setPercentWidth(50);
            cc.setHgrow(Priority.ALWAYS);
            grid.getColumnConstraints().add(cc);

            RowConstraints rc = new RowConstraints();
            rc.setPercentHeight(50);
            rc.setVgrow(Priority.ALWAYS);
            grid.getRowConstraints().add(rc);
        }
        setCenter(grid);

        // Load the images once the view is attached to a scene, if that
        // hasn't happened yet.
        sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene != null && !imagesLoaded) {
                Platform.runLater(this::loadImages);
            }
        });
    }

    @Override
    public void onShow() {
        buildPanels();
        // Without a scene, the sceneProperty listener schedules loadImages()
        // once the scene arrives; otherwise try now.
        if (getScene() != null) {
            Platform.runLater(this::loadImages);
        }
    }

    private void buildPanels() {
        grid.getChildren().clear();
        panels.clear();
        imagesLoaded = false;

        double ratio = 16.0 / 9.0;
        double wIn = 4.25;
        double hIn = wIn / ratio;

        int count = model.getPhotoCount();
        for (int i = 0; i < count; i++) {
            CropZoomPanel panel = new CropZoomPanel();
            panel.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
            panel.setPrintAreaDimension(
                    model.isVertical() ? hIn : wIn,
                    model.isVertical() ? wIn : hIn);
            // Mask the bleed area of the photo.
            panel.setBleedMask(FlipPad.getPhotoBleedFractionX(),
                               FlipPad.getPhotoBleedFractionBottom());
            panels.add(panel);

            Label caption = new Label("Photo " + (i + 1));
            caption.getStyleClass().add("instruction-label");

            // Each cell stacks the caption above the panel, with the panel
            // filling the remaining height.
            VBox cell = new VBox(8, caption, panel);
            cell.setAlignment(Pos.TOP_CENTER);
            VBox.setVgrow(panel, Priority.ALWAYS);

            // Two columns: photo 3 (i = 2) goes to column 0, row 1.
            int col = i % 2;
            int row = i / 2;
            grid.add(cell, col, row);
        }
    }

    private void loadImages() {
        if (imagesLoaded) return;
        // If we're not laid out yet, retry on a later pulse.
        if (getWidth() <= 0 || getHeight() <= 0) {
            Platform.runLater(this::loadImages);
            return;
        }
        java.util.List<FlipPadPhoto> photos = model.getPhotos();
        if (photos == null) return;
        // Stops at the shorter of the panel and photo lists; missing, empty or nonexistent paths
        // leave that panel blank.
        for (int i = 0; i < panels.size() && i < photos.size(); i++) {
            FlipPadPhoto photo = photos.get(i);
            if (photo == null || photo.getPhotoPath() == null
                    || photo.getPhotoPath().isEmpty()) continue;
            File f = new File(photo.getPhotoPath());
            if (!f.exists()) continue;
            CropZoomPanel panel = panels.get(i);
            // Take the crop now, before the image finishes loading.
            Rectangle2D crop = photo.toRectangle2D();
            // Decode at a bounded size, loading in the background.
            Image img = new Image(f.toURI().toString(),
                    MAX_UI_IMAGE_DIMENSION, MAX_UI_IMAGE_DIMENSION,
                    true /* keep aspect ratio */, true /* smooth */,
                    true /* background loading */);
            // An image already finished, for example from cache, is applied now; otherwise the
            // crop taken above is applied once progress reaches 1 without error.
            if (img.getProgress() >= 1.0 && !img.isError()) {
                panel.setImage(img, crop);
            } else {
                img.progressProperty().addListener((obs, oldV, newV) -> {
                    if (newV.doubleValue() >= 1.0 && !img.isError()) {
                        // Progress listeners can fire off the FX thread when loading in the
                        // background, so the panel update is posted back to it.
                        Platform.runLater(() -> panel.setImage(img, crop));
                    }
                });
            }
        }
        // Set even when some images are still loading, so the pending listeners are not duplicated
        // by a retry.
        imagesLoaded = true;
    }

    public void saveCrop() {
        for (int i = 0; i < panels.size(); i++) {
            CropZoomPanel panel = panels.get(i);
            // Skip panels whose images never loaded, so a previously saved
            // crop isn't overwritten.
            if (panel.getImageView() == null || panel.getImageView().getImage() == null) continue;
            Rectangle2D crop = panel.getCrop();
            // Empty or degenerate crops are skipped, so a stored crop is never replaced by a
            // zero-size one.
            if (crop == null || crop.getWidth() <= 0 || crop.getHeight() <= 0) continue;
            controller.applyPhotoCrop(i, crop);
        }
    }

    @Override
    public Node getViewNode() {
        return this;
    }

    @Override
    public String getTitle() {
        return "Crop Your Photos";
    }

    @Override
    public void onHide() {
        // Saves before resetting the flag, while the panels still hold their images.
        saveCrop();
        imagesLoaded = false;
    }
}
