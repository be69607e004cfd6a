/*
 * Lays out four photo drop slots in a 2x2 grid and keeps them in step with the controller's photo
 * list. onShow reads the model's photos and renders each slot by position, while drops, the add
 * button and each slot's remove button all call the controller instead of changing slots directly.
 * Slots are redrawn only through render, which onShow calls, so they reflect a change in the
 * photos only when onShow runs again.
 */
package com.cyverel.components.flippad;

import com.cyverel.models.product.FlipPadPhoto;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

/**
 * 2x2 grid of up to 4 photo drop targets. Only slot 1 is required;
 * slots 2-4 are optional and rotate through the pages of the pad. Uses the
 * shared {@link DropAreaStyles} helpers for the "Optional" label, the slot
 * title, and the drag-over overlay.
 */
public class ChoosePhotoView extends BorderPane implements WizardView {

    /**
     * Bound in pixels for the decoded thumbnail; each image is scaled to fit within 1000 by 1000
     * keeping its ratio, which caps memory for large photos.
     */
    private static final double THUMB_MAX_DIMENSION = 1000.0;

    private final FlipPadController controller;
    private final GridPane grid;
    private final List<PhotoSlot> slots = new ArrayList<>();

    public ChoosePhotoView(final FlipPadController controller) {
        this.controller = controller;

        grid = new GridPane();
        grid.setHgap(15);
        grid.setVgap(15);
        grid.setAlignment(Pos.CENTER);
        grid.setPadding(new Insets(10));

        // Two columns and two rows at 50 percent each keep the four cells equal and let them grow
        // with the view.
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

        for (int i = 0; i < 4; i++) {
            PhotoSlot slot = new PhotoSlot(i);
            slots.add(slot);
            // Slot i goes to column i % 2 and row i / 2, so slot 0 is top-left, 1 top-right, 2
            // bottom-left and 3 bottom-right.
            grid.add(slot.root, i % 2, i / 2);
        }

        Button addButton = new Button("Add Photo(s)");
        addButton.getStyleClass().add("action-button");
        addButton.setOnAction(e -> controller.addPhotosViaChooser());
        VBox bottomBox = new VBox(addButton);
        bottomBox.setAlignment(Pos.CENTER);
        bottomBox.setPadding(new Insets(18, 0, 6, 0));

        Label header = new Label("Choose 1–4 photos. They rotate through the pages of your pad as you flip it (1, 2, 3, 4, 1, 2, 3, 4 …). Only the first photo is required.");
        header.getStyleClass().add("instruction-label"); //Add Label Styling
        header.setWrapText(true);
        header.setTextAlignment(TextAlignment.CENTER);
        header.setMaxWidth(Double.MAX_VALUE);
        header.setAlignment(Pos.CENTER);
        header.setPadding(new Insets(4, 10, 10, 10));

        setTop(header);
        setCenter(grid);
        setBottom(bottomBox);
    }

    @Override
    public void onShow() {
        List<FlipPadPhoto> photos = controller.getModel().getPhotos();
        for (int i = 0; i < slots.size(); i++) {
            // A null list or fewer photos than slots renders the rest empty; with two photos,
            // slots 1 and 2 show images and 3 and 4 are cleared.
            FlipPadPhoto p = (photos != null && i < photos.size()) ? photos.get(i) : null;
            slots.get(i).render(p != null ? p.getPhotoPath() : null);
        }
    }

    /**
     * Matches by extension only and ignores case, so IMG.JPG passes while a .gif or a name with no
     * extension is skipped.
     */
    private static boolean isImageFile(File f) {
        String name = f.getName().toLowerCase();
        return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png");
    }

    @Override public void onHide() { /* nothing to tear down */ }
    @Override public Node getViewNode() { return this; }
    @Override public String getTitle() { return "Choose Your Photos"; }

    /**
     * One drop target; root stacks placeholder, image, remove button and overlay in that order, so
     * the overlay is drawn on top of everything.
     */
    private class PhotoSlot {
        final StackPane root;
        final ImageView imageView;
        final VBox placeholder;
        final Button removeButton;
        final Node dragOverlay;
        boolean dragOverlayVisible = false;

        PhotoSlot(final int index) {
            root = new StackPane();
            root.setStyle("-fx-background-color: #F6F1EB; -fx-border-color: #D4C9BC; -fx-border-style: dashed; -fx-border-width: 2;");
            root.setMinSize(120, 90);
            root.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

            // The clip follows the slot's size so an image or overlay larger than the slot is cut
            // off at its border.
            javafx.scene.shape.Rectangle clip = new javafx.scene.shape.Rectangle();
            clip.widthProperty().bind(root.widthProperty());
            clip.heightProperty().bind(root.heightProperty());
            root.setClip(clip);

            imageView = new ImageView();
            imageView.setPreserveRatio(true);
            imageView.setSmooth(true);
			imageView.setVisible(false);
            // Fitting 20 pixels smaller than the slot leaves a 10-pixel margin on each side of the
            // centered image.
            imageView.fitWidthProperty().bind(root.widthProperty().subtract(20));
            imageView.fitHeightProperty().bind(root.heightProperty().subtract(20));

            placeholder = new VBox(8);
            placeholder.setAlignment(Pos.CENTER);
            placeholder.getChildren().add(DropAreaStyles.dropTitle("Photo " + (index + 1)));
            // Only the first slot lacks the Optional label, matching the rule that photo 1 is
            // required.
            if (index > 0) placeholder.getChildren().add(DropAreaStyles.optionalLabel());

            removeButton = new Button("✕");
            removeButton.setVisible(false);
            removeButton.setStyle("-fx-background-radius: 50%; -fx-min-width: 26; -fx-min-height: 26; "
                    + "-fx-background-color: rgba(0,0,0,0.55); -fx-text-fill: white; -fx-font-weight: bold; -fx-cursor: hand;");
            // Removes by this slot's fixed position, so it acts on whatever photo the controller
            // holds at that index.
            removeButton.setOnAction(e -> controller.removePhoto(index));
            StackPane.setAlignment(removeButton, Pos.TOP_RIGHT);
            StackPane.setMargin(removeButton, new Insets(8, 8, 0, 0));

            dragOverlay = DropAreaStyles.buildDragOverlay("Drop photo here");

            root.getChildren().addAll(placeholder, imageView, removeButton, dragOverlay);

            root.setOnDragOver(e -> {
                // Only file drags are accepted; other content gets no transfer mode and the
                // overlay stays hidden.
                if (e.getDragboard().hasFiles()) {
                    e.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                    setDragOverlayVisible(true);
                }
                e.consume();
            });
            root.setOnDragExited(e -> {
                setDragOverlayVisible(false);
                e.consume();
            });
            root.setOnDragDropped(e -> {
                setDragOverlayVisible(false);
                Dragboard db = e.getDragboard();
                boolean success = false;
                if (db.hasFiles()) {
                    List<File> images = new ArrayList<>();
                    for (File f : db.getFiles()) {
                        // Non-image files in a mixed drop are left out; if none remain the drop
                        // reports failure.
                        if (isImageFile(f)) images.add(f);
                    }

                    if (!images.isEmpty()) {
                        //Insert at this slot's index, capped at the current photo count
                        int target = Math.min(index, controller.getModel().getPhotoCount());
                        controller.addPhotos(images, target);
                        success = true;
                    }
                }
                e.setDropCompleted(success);
                e.consume();
            });
        }

        /**
         * Toggles the drag overlay state and its visibility.
         *
         * @param visible True to show the overlay, false to hide it.
         */
        private void setDragOverlayVisible(final boolean visible) {
            // Repeated drag-over events arrive continuously, so unchanged state returns early
            // without touching the overlay.
            if (visible == dragOverlayVisible) return;
            dragOverlayVisible = visible;
            dragOverlay.setVisible(visible);
        }

        void render(final String path) {
            // A null or empty path, or one whose file no longer exists, shows the placeholder and
            // hides the remove button.
            if (path == null || path.isEmpty() || !new File(path).exists()) {
                imageView.setImage(null);
				imageView.setVisible(false);
                placeholder.setVisible(true);
                removeButton.setVisible(false);
                return;
            }

            placeholder.setVisible(false);
            removeButton.setVisible(true);
			// The image stays hidden until loading has finished and the slot has a non-zero size,
			// so a half-loaded or unsized image is never shown.
			imageView.setVisible(false);

            // Loads in the background (last argument true), scaled to fit THUMB_MAX_DIMENSION with
            // ratio preserved and smooth filtering.
            Image img = new Image(new File(path).toURI().toString(), THUMB_MAX_DIMENSION, THUMB_MAX_DIMENSION, true, true, true);
            imageView.setImage(img);

            // Called from both the load path and the layout path; whichever condition is met last
            // finds both true and shows the image, while an earlier call does nothing and a failed
            // load never shows it.
            Runnable attemptShow = () -> {
                boolean layoutReady = root.getWidth() > 0 && root.getHeight() > 0;
                boolean imageReady = img.getProgress() >= 1.0 && !img.isError();
                if (layoutReady && imageReady) imageView.setVisible(true);
            };

            if (img.getProgress() >= 1.0) {
                attemptShow.run();
            } else {
                // runLater hands attemptShow to the FX application thread once progress reaches
                // 1.0.
                img.progressProperty().addListener((obs, oldV, newV) -> {
                    if (newV.doubleValue() >= 1.0) Platform.runLater(attemptShow);
                });
            }

            // Before the first layout the slot can have zero width; the listener waits for a
            // positive width and height, then removes itself so it triggers at most one attempt.
            if (root.getWidth() > 0) {
                attemptShow.run();
            } else {
                root.widthProperty().addListener(new javafx.beans.value.ChangeListener<Number>() {
                    @Override public void changed(javafx.beans.value.ObservableValue<? extends Number> obs,
                                                  Number o, Number n) {
                        if (root.getWidth() > 0 && root.getHeight() > 0) {
                            root.widthProperty().removeListener(this);
                            Platform.runLater(attemptShow);
                        }
                    }
                });
            }
        }
    }
}
