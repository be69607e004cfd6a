package com.cyverel.components;

import com.cyverel.components.image.MediaLightbox;
import com.cyverel.utils.AppUtils;
import com.cyverel.utils.JpegAlphaImage;

import java.util.List;
import java.util.function.Supplier;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2MZ;

/**
 * Shared image browser helpers: a clickable image viewer with optional
 * prev/next navigation.
 */
public class CardImageBrowser {

    /**
     * Build a clickable image viewer with optional prev/next navigation.
     * Uses the same images for both display and lightbox.
     *
     * @param imagePaths  list of image file paths to browse
     * @param fitWidth    the width to fit the ImageView to
     * @param windowGetter supplier of the window for the lightbox overlay
     * @return StackPane node with the image browser
     */
    public static Node build(List<String> imagePaths, double fitWidth, Supplier<Window> windowGetter) {
        return build(imagePaths, null, fitWidth, windowGetter);
    }

    /**
     * Build a clickable image viewer with separate paths for display and lightbox.
     * The display image is scaled to fit. Clicking opens the lightbox, at the
     * current image when no separate lightbox paths are given, otherwise at the
     * first one. Arrows navigate in the display.
     *
     * @param displayPaths   paths for inline display (can be scaled versions)
     * @param lightboxPaths  paths for the lightbox (full resolution), may be null
     * @param fitWidth       the width to fit the ImageView to
     * @param windowGetter   supplier of the window for the lightbox overlay
     * @return StackPane node with the image browser
     */
    public static Node build(List<String> displayPaths, List<String> lightboxPaths, double fitWidth, Supplier<Window> windowGetter) {
        // Null and empty lists both yield an empty pane, so callers never see a bare index error
        // from displayPaths.get(0).
        if (displayPaths == null || displayPaths.isEmpty()) {
            return new StackPane();
        }
        List<String> lbPaths = lightboxPaths != null ? lightboxPaths : displayPaths;
        // A one-element array lets the click handler and the arrow lambdas share and change the
        // same index, which a captured local could not do.
        int[] currentIndex = {0};

        ImageView iv = new ImageView();
        iv.setPreserveRatio(true);
        iv.setSmooth(!AppUtils.isMac());

        // A path that fails to load leaves the previous image in place rather than blanking the
        // view.
        Runnable loadImage = () -> {
            javafx.scene.image.Image img = JpegAlphaImage.load(displayPaths.get(currentIndex[0]));
            if (img != null) {
                iv.setImage(img);
            }
        };
        loadImage.run();

        // Click to enlarge via lightbox
        iv.setOnMouseClicked(e -> {
            // Separate lightbox lists may differ in length or order from the display list, so the
            // lightbox opens at 0 then; with no separate list both lists are the same and the
            // current index is valid.
            int lightboxIdx = lightboxPaths != null ? 0 : currentIndex[0];
            MediaLightbox.show(windowGetter.get(), lbPaths, lightboxIdx);
        });

        StackPane imagePane = new StackPane(iv);
        imagePane.setCursor(Cursor.HAND);
        // Pane and image share the same width, 6 less than requested: fitWidth 300 gives 294.
        imagePane.setMaxWidth(fitWidth - 6);
        iv.setFitWidth(fitWidth - 6);
        // Negative side padding lets the image reach 16 beyond each side of the pane's content
        // area.
        imagePane.setPadding(new Insets(0, -16, 0, -16));

        // Arrows only appear with two or more images; a single image has nothing to step through.
        if (displayPaths.size() > 1) {
            Button prev = createCardNavButton("\u276E");
            Button next = createCardNavButton("\u276F");
            StackPane.setAlignment(prev, Pos.CENTER_LEFT);
            StackPane.setAlignment(next, Pos.CENTER_RIGHT);
            StackPane.setMargin(prev, new Insets(0, 0, 0, 6));
            StackPane.setMargin(next, new Insets(0, 6, 0, 0));

            // Arrows start hidden and are shown only while the pointer is over the pane.
            prev.setVisible(false);
            next.setVisible(false);

            prev.setOnAction(e -> {
                // Adding the size before the modulo keeps the result non-negative, so stepping
                // back from 0 wraps to the last image: with 4 images, (0 - 1 + 4) % 4 = 3.
                currentIndex[0] = (currentIndex[0] - 1 + displayPaths.size()) % displayPaths.size();
                loadImage.run();
            });
            next.setOnAction(e -> {
                // Wraps from the last image back to 0.
                currentIndex[0] = (currentIndex[0] + 1) % displayPaths.size();
                loadImage.run();
            });

            imagePane.getChildren().addAll(prev, next);

            imagePane.setOnMouseEntered(e -> { prev.setVisible(true); next.setVisible(true); });
            imagePane.setOnMouseExited(e -> { prev.setVisible(false); next.setVisible(false); });
        }

        return imagePane;
    }

    /**
     * Build a clickable image viewer for a single image (no navigation arrows).
     */
    public static Node build(String imagePath, double fitWidth, Supplier<Window> windowGetter) {
        // Single-image variant; a null path would make List.of throw.
        return build(List.of(imagePath), null, fitWidth, windowGetter);
    }

    public enum ZoomMode { ICON, LINK, BOTH }

    /**
     * Build an image browser with per-card larger preview affordance.
     * Separate display and lightbox paths. The display image is scaled to fit,
     * lightbox shows the full-resolution version.
     *
     * @param displayPaths   paths for inline display (can be scaled)
     * @param lightboxPaths  paths for the lightbox (full resolution), may be null
     * @param fitWidth       width to fit the ImageView to
     * @param windowGetter   supplier of the window for the lightbox overlay
     * @param mode           which zoom affordance to show
     * @return VBox containing the image pane and optional link
     */
    public static Node buildSelectable(List<String> displayPaths, List<String> lightboxPaths, double fitWidth,
                                        Supplier<Window> windowGetter, ZoomMode mode) {
        // Returns a StackPane, not the VBox described below, when there is nothing to show.
        if (displayPaths == null || displayPaths.isEmpty()) {
            return new StackPane();
        }
        List<String> lbPaths = lightboxPaths != null ? lightboxPaths : displayPaths;
        int[] currentIndex = {0};

        ImageView iv = new ImageView();
        iv.setPreserveRatio(true);
        iv.setSmooth(!AppUtils.isMac());

        Runnable loadImage = () -> {
            javafx.scene.image.Image img = JpegAlphaImage.load(displayPaths.get(currentIndex[0]));
            if (img != null) {
                iv.setImage(img);
            }
        };
        loadImage.run();

        StackPane imagePane = new StackPane(iv);
        imagePane.setCursor(Cursor.HAND);
        imagePane.setMaxWidth(fitWidth - 6);
        iv.setFitWidth(fitWidth - 6);
        imagePane.setPadding(new Insets(0, -16, 0, -16));

        Button prev = null, next = null;
        if (displayPaths.size() > 1) {
            prev = createCardNavButton("\u276E");
            next = createCardNavButton("\u276F");
            StackPane.setAlignment(prev, Pos.CENTER_LEFT);
            StackPane.setAlignment(next, Pos.CENTER_RIGHT);
            StackPane.setMargin(prev, new Insets(0, 0, 0, 6));
            StackPane.setMargin(next, new Insets(0, 6, 0, 0));
            prev.setVisible(false);
            next.setVisible(false);

            prev.setOnAction(e -> {
                currentIndex[0] = (currentIndex[0] - 1 + displayPaths.size()) % displayPaths.size();
                loadImage.run();
            });
            next.setOnAction(e -> {
                currentIndex[0] = (currentIndex[0] + 1) % displayPaths.size();
                loadImage.run();
            });
            // Filtering clicks on the buttons stops them from also reaching any click handling set
            // on the pane behind them.
            consumeClick(prev);
            consumeClick(next);
            imagePane.getChildren().addAll(prev, next);
        }

        // Higher-resolution preview button (top-right corner)
        boolean wantIcon = mode == ZoomMode.ICON || mode == ZoomMode.BOTH;
        boolean wantLink = mode == ZoomMode.LINK || mode == ZoomMode.BOTH;

        Button zoomBtn = null;
        if (wantIcon) {
            zoomBtn = createCardIconButton(Material2MZ.ZOOM_IN);
            StackPane.setAlignment(zoomBtn, Pos.TOP_RIGHT);
            StackPane.setMargin(zoomBtn, new Insets(6, 6, 0, 0));
            zoomBtn.setVisible(false);
            zoomBtn.setOnAction(e -> {
                // Same index rule as the plain viewer: 0 for a separate lightbox list, else the
                // current image.
                MediaLightbox.show(windowGetter.get(), lbPaths,
                        lightboxPaths != null ? 0 : currentIndex[0]);
            });
            consumeClick(zoomBtn);
            imagePane.getChildren().add(zoomBtn);
        }

        // Hover detection
        final Button fPrev = prev, fNext = next, fZoom = zoomBtn;
        imagePane.setOnMouseEntered(e -> {
            if (fPrev != null) { fPrev.setVisible(true); fNext.setVisible(true); }
            if (fZoom != null) fZoom.setVisible(true);
        });
        imagePane.setOnMouseExited(e -> {
            if (fPrev != null) { fPrev.setVisible(false); fNext.setVisible(false); }
            if (fZoom != null) fZoom.setVisible(false);
        });

        // Wrap in VBox, optionally add link below
        VBox container = new VBox(imagePane);
        container.setAlignment(Pos.TOP_CENTER);

        if (wantLink) {
            // Text link under the image, shown for LINK and BOTH modes.
            String linkText = "larger preview \u2197";
            Hyperlink link = new Hyperlink(linkText);
            link.setStyle("-fx-font-size: 13; -fx-underline: false; -fx-text-fill: #C4A46C;");
            link.setOnAction(e -> {
                MediaLightbox.show(windowGetter.get(), lbPaths,
                        lightboxPaths != null ? 0 : currentIndex[0]);
            });
            consumeClick(link);

            HBox linkRow = new HBox(link);
            linkRow.setAlignment(Pos.CENTER);
            VBox.setMargin(linkRow, new Insets(4, 0, 0, 0));
            container.getChildren().add(linkRow);
        }

        return container;
    }

    /**
     * A filter runs before handlers on the node, so the click is consumed ahead of its usual
     * dispatch.
     */
    private static void consumeClick(Node node) {
        node.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> e.consume());
    }

    private static Button createCardIconButton(org.kordamp.ikonli.Ikon icon) {
        FontIcon fi = new FontIcon(icon);
        fi.setIconColor(Color.WHITE);
        fi.setIconSize(16);
        Button btn = new Button("", fi);
        // Equal min and max sizes with a radius of 50 keep the button a fixed 32 by 32 circle.
        String base = "-fx-background-radius: 50; -fx-min-width: 32; -fx-min-height: 32; " +
                "-fx-max-width: 32; -fx-max-height: 32; -fx-padding: 0; -fx-cursor: hand;";
        btn.setStyle("-fx-background-color: rgba(0,0,0,0.4); " + base);
        // Setting the style replaces the whole inline style, so the shared base is added again on
        // each hover change.
        btn.setOnMouseEntered(e -> btn.setStyle("-fx-background-color: rgba(0,0,0,0.7); " + base));
        btn.setOnMouseExited(e -> btn.setStyle("-fx-background-color: rgba(0,0,0,0.4); " + base));
        return btn;
    }

    private static Button createCardNavButton(String symbol) {
        Button btn = new Button(symbol);
        String base = "-fx-text-fill: white; -fx-font-size: 16; -fx-background-radius: 50; " +
                "-fx-min-width: 32; -fx-min-height: 32; -fx-max-width: 32; -fx-max-height: 32; " +
                "-fx-padding: 0; -fx-cursor: hand;";
        btn.setStyle("-fx-background-color: rgba(0,0,0,0.4); " + base);
        btn.setOnMouseEntered(e -> btn.setStyle("-fx-background-color: rgba(0,0,0,0.7); " + base));
        btn.setOnMouseExited(e -> btn.setStyle("-fx-background-color: rgba(0,0,0,0.4); " + base));
        return btn;
    }
}
