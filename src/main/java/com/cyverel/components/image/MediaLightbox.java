package com.cyverel.components.image;

import com.cyverel.utils.JpegAlphaImage;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * Full-screen lightbox for viewing images. Supports scroll-to-zoom for up to 400% zoom.
 * Can display a single image or a collection with arrow navigation.
 */
public class MediaLightbox {

    /**
     * Zoom is a uniform scale on the image view, clamped to 0.5..4.0 and moved 0.15 per scroll
     * notch, so from 1.0 it takes 20 notches to reach 4.0 and about 4 to reach 0.5.
     */
    private static final double MIN_ZOOM = 0.5;
    private static final double MAX_ZOOM = 4.0;
    private static final double ZOOM_STEP = 0.15;

    /**
     * Shows a lightbox with multiple images and arrow navigation.
     * @param owner the owning window
     * @param resourcePaths the list of image resource paths (classpath or file)
     * @param initialIndex the index of the image to show first
     */
    public static void show(Window owner, List<String> resourcePaths, int initialIndex) {
        // A null or empty list shows nothing and returns at once, so the modulo arithmetic below
        // never divides by zero.
        if (resourcePaths == null || resourcePaths.isEmpty()) return;

        // Clamps the start index into range, so -3 becomes 0 and 9 with 4 paths becomes 3. It is a
        // one-element array so the lambdas below can change it.
        int[] currentIndex = {Math.max(0, Math.min(initialIndex, resourcePaths.size() - 1))};
        // With a single image the arrows and counter are hidden and unmanaged, and the arrow keys
        // are ignored.
        boolean multipleItems = resourcePaths.size() > 1;

        // A transparent modal stage lets the dark backdrop look like an overlay on the owner
        // window.
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.initOwner(owner);

        // Scale factor for zoom - tracked manually
        ImageView imageView = new ImageView();
        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);

        // Limit size to 80% of the owner dimensions
        double maxW = owner.getWidth() * 0.8;
        double maxH = owner.getHeight() * 0.8;

        // Load current image
        Runnable loadCurrent = () -> {
            // If the load returns null, the previous image stays on screen while the index and
            // counter still advance.
            Image img = JpegAlphaImage.load(resourcePaths.get(currentIndex[0]));
            if (img != null) {
                imageView.setImage(img);
                // Reset zoom on navigation
                imageView.setScaleX(1.0);
                imageView.setScaleY(1.0);
                imageView.setFitWidth(maxW);
                imageView.setFitHeight(maxH);
            }
        };
        loadCurrent.run();

        // Scroll to zoom - manual scale tracking
        imageView.addEventHandler(ScrollEvent.SCROLL, event -> {
            // Only the sign of the scroll delta counts, so one event always moves the zoom by
            // exactly one step.
            double delta = event.getDeltaY() > 0 ? ZOOM_STEP : -ZOOM_STEP;
            double newScale = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, imageView.getScaleX() + delta));
            imageView.setScaleX(newScale);
            imageView.setScaleY(newScale);
            // Consuming the event stops the scroll from reaching the containers behind the image.
            event.consume();
        });

        // Close button in top-right corner
        Button closeBtn = new Button("\u2715");
        closeBtn.setStyle("-fx-background-color: rgba(0,0,0,0.5); "
                + "-fx-text-fill: white; -fx-font-size: 20; -fx-background-radius: 50; "
                + "-fx-min-width: 40; -fx-min-height: 40; -fx-cursor: hand;");
        closeBtn.setOnAction(e -> stage.close());

        // Counter label
        Label counter = new Label();
        counter.setStyle("-fx-text-fill: white; -fx-font-size: 14;");
        counter.setVisible(multipleItems);
        counter.setManaged(multipleItems);

        Runnable updateCounter = () -> counter.setText((currentIndex[0] + 1) + " / " + resourcePaths.size());
        updateCounter.run();

        // Navigation buttons
        Button prevBtn = createNavButton("\u276E");
        prevBtn.setVisible(multipleItems);
        prevBtn.setManaged(multipleItems);
        prevBtn.setOnAction(e -> {
            // Adding the size before the modulo keeps the result non-negative, so stepping back
            // from index 0 of 5 wraps to 4.
            currentIndex[0] = (currentIndex[0] - 1 + resourcePaths.size()) % resourcePaths.size();
            loadCurrent.run();
            updateCounter.run();
        });

        Button nextBtn = createNavButton("\u276F");
        nextBtn.setVisible(multipleItems);
        nextBtn.setManaged(multipleItems);
        nextBtn.setOnAction(e -> {
            // Stepping forward from the last index wraps to 0.
            currentIndex[0] = (currentIndex[0] + 1) % resourcePaths.size();
            loadCurrent.run();
            updateCounter.run();
        });

        // Layout: image with nav arrows on sides, counter at bottom
        HBox centerRow = new HBox(15, prevBtn, imageView, nextBtn);
        centerRow.setAlignment(Pos.CENTER);
        // Bounds picking is off so clicks in the empty layout space fall through to the backdrop,
        // which closes the stage.
        centerRow.setPickOnBounds(false);

        HBox bottomRow = new HBox(counter);
        bottomRow.setAlignment(Pos.CENTER);
        bottomRow.setPadding(new Insets(10, 0, 0, 0));
        bottomRow.setPickOnBounds(false);

        VBox contentBox = new VBox(centerRow, bottomRow);
        contentBox.setAlignment(Pos.CENTER);
        contentBox.setPickOnBounds(false);

        StackPane overlay = new StackPane(contentBox);
        overlay.setStyle("-fx-background-color: rgba(0, 0, 0, 0.85);");
        overlay.setAlignment(Pos.CENTER);

        // The close button sits above the overlay so it stays clickable and is not covered by the
        // backdrop.
        StackPane root = new StackPane(overlay, closeBtn);
        StackPane.setAlignment(closeBtn, Pos.TOP_RIGHT);
        StackPane.setMargin(closeBtn, new Insets(20, 20, 0, 0));

        // Click backdrop to close
        overlay.setOnMouseClicked(e -> {
            // Only clicks whose target is the backdrop itself close the stage, so clicks on the
            // image or arrows do not.
            if (e.getTarget() == overlay) stage.close();
        });

        // Size the overlay to match the owner window exactly
        double stageWidth = owner.getWidth();
        double stageHeight = owner.getHeight();

        Scene scene = new Scene(root, stageWidth, stageHeight);
        scene.setFill(Color.TRANSPARENT);

        // Escape to close, arrow keys to navigate
        scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                stage.close();
            } else if (multipleItems && e.getCode() == KeyCode.LEFT) {
                // Arrow keys fire the buttons so keyboard and mouse navigation share one code
                // path.
                prevBtn.fire();
                e.consume();
            } else if (multipleItems && e.getCode() == KeyCode.RIGHT) {
                nextBtn.fire();
                e.consume();
            }
        });

        stage.setScene(scene);
        stage.setX(owner.getX());
        stage.setY(owner.getY());
        // Blocks until the lightbox closes.
        stage.showAndWait();
    }

    /**
     * Shows a lightbox overlay for a single image.
     * @param owner the owning window
     * @param resourcePath the path of the image resource (classpath or file)
     */
    public static void show(Window owner, String resourcePath) {
        // List.of rejects a null path with an exception.
        show(owner, List.of(resourcePath), 0);
    }

    /**
     * Hover swaps only the background alpha, from 0.2 to 0.4, and keeps the shared base style.
     */
    private static Button createNavButton(String text) {
        Button btn = new Button(text);
        String baseStyle = "-fx-text-fill: white; -fx-font-size: 28; "
                + "-fx-background-radius: 50; -fx-min-width: 50; -fx-min-height: 50; "
                + "-fx-cursor: hand;";
        btn.setStyle("-fx-background-color: rgba(255,255,255,0.2); " + baseStyle);
        btn.setOnMouseEntered(e -> btn.setStyle("-fx-background-color: rgba(255,255,255,0.4); " + baseStyle));
        btn.setOnMouseExited(e -> btn.setStyle("-fx-background-color: rgba(255,255,255,0.2); " + baseStyle));
        return btn;
    }
}
