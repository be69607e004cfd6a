/*
 * Builds the personalize screen: one card for each flip-pad, book or note product in the cart, a
 * USB card that is always added, and a navigation row to change the box, change the theme or check
 * out. Clicking the pad, book or note card fires a property change through pcs to the
 * ProjectController, which the constructor registers as pcs's listener. The USB card calls the
 * controller directly instead. A product status change reaches pcl, which schedules buildView
 * again, so each rebuild clears the view and recreates every child from the controller's current
 * state.
 */
package com.cyverel.components.project;

import atlantafx.base.controls.Card;
import atlantafx.base.controls.Tile;

import com.cyverel.components.CardImageBrowser;
import com.cyverel.models.cart.Cart;
import com.cyverel.models.product.Book;
import com.cyverel.models.product.Box;
import com.cyverel.models.product.FlipPad;
import com.cyverel.models.product.GiftBoxUsb;
import com.cyverel.models.product.GiftNote;
import com.cyverel.models.product.Product;
import com.cyverel.models.product.ProductAvailability;
import com.cyverel.utils.AppUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.kordamp.ikonli.material2.Material2AL;

public class BuildBoxView extends StackPane {

    /**
     * Event source for card clicks; its only listener is the controller, added in the constructor.
     */
    private PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private ProjectController projectController;
    /**
     * Set once in the constructor from the project's order ids; buildView reads it to decide
     * whether the "Personalize" title row appears.
     */
    private boolean hasOrders = false;
    /**
     * Only PRODUCT_STATUS events are acted on. runLater defers the full rebuild to the FX
     * application thread, whichever thread fires the event.
     */
    private PropertyChangeListener pcl = (PropertyChangeEvent evt) -> {
        if (Product.PRODUCT_STATUS.equals(evt.getPropertyName())) {
            Platform.runLater(() -> buildView());
        }
    };

    /**
     * Needs a controller whose project and cart are already available, because buildView reads
     * both straight away.
     */
    public BuildBoxView(ProjectController projectController) {
        this.projectController = projectController;
        List<String> orderIds = projectController.getProject().getOrderIds();
        // A null order list and an empty one both count as no orders.
        if (orderIds != null && !orderIds.isEmpty()) {
            hasOrders = true;
        } else {
            hasOrders = false;
        }
        // The controller is registered before the first build, so the click handlers created in
        // buildView deliver to it.
        pcs.addPropertyChangeListener(projectController);
        buildView();
    }

    /**
     * Clears all children first, so repeated calls from pcl replace the old layout instead of
     * stacking a new one on top. Cards appear left to right as pad, book, note, then USB.
     */
    private void buildView() {
        getChildren().clear();
        VBox mainColumnVBox = new VBox(20);
        mainColumnVBox.setAlignment(Pos.TOP_CENTER);

        HBox productSelectionHBox = new HBox(10);
        productSelectionHBox.setAlignment(Pos.CENTER);
        Cart cart = projectController.getCart();
        if (cart.productTypeInCart(FlipPad.class)) {
            productSelectionHBox.getChildren().add(buildFlipPad());
            // This runs again on every rebuild. It goes through the product's
            // addPropertyChangeListenerOnce method rather than a plain add.
            addPropertyChangeListener(Product.ProductType.FLIP_PAD);
        }
        if (cart.productTypeInCart(Book.class)) {
            productSelectionHBox.getChildren().add(buildBook());
            addPropertyChangeListener(Product.ProductType.BOOK);
        }
        if (cart.productTypeInCart(GiftNote.class)) {
            productSelectionHBox.getChildren().add(buildGiftNote());
            addPropertyChangeListener(Product.ProductType.GIFT_NOTE);
        }
        // The USB card and its listener are added whatever the cart holds.
        productSelectionHBox.getChildren().add(buildUSB());
        addPropertyChangeListener(Product.ProductType.USB);

        Button chooseDifferentBox = AppUtils.createIkonButton("Change Box", Material2AL.ARROW_BACK);
        // Clears the box type on the controller. The help popup beside the button tells the user
        // their work carries over to the new box.
        chooseDifferentBox.setOnAction(e -> projectController.setBoxType(null));

        Node helpPopup = AppUtils.createHelpPopup("change box",
                "Any work you've completed will be saved and applied to your new box.");

        HBox leftNav = new HBox(5, chooseDifferentBox, helpPopup);
        leftNav.setAlignment(Pos.CENTER_LEFT);

        HBox themeIndicator = buildThemeIndicator();

        Button checkout = AppUtils.createIkonButton("Checkout", Material2AL.ARROW_FORWARD);
        checkout.setContentDisplay(ContentDisplay.RIGHT);
        // "build_box_view" is passed to startCheckout to identify where checkout began.
        checkout.setOnAction(e -> projectController.startCheckout("build_box_view"));

        // The grow regions on both sides of themeIndicator share the spare width, pushing leftNav
        // to the left edge and checkout to the right.
        HBox navigationHBox = new HBox(leftNav, getGrowRegion(), themeIndicator, getGrowRegion(), checkout);
        navigationHBox.setAlignment(Pos.CENTER);        // vertically center the navigation
        // Bottom padding shrinks as the window gets too short, down to a minimum of 10px.
        int bottomPadding = Math.max(10, 30 - AppUtils.getHeightTooShortBy());
        // Example: if the window is 5px too short, the bottom padding is 30 - 5 = 25. If it is
        // 25px too short, 30 - 25 = 5 is raised to the 10px floor.
        navigationHBox.setPadding(new Insets(30, 0, bottomPadding, 0));

        // The title row appears only for projects with no orders.
        if (!hasOrders) {
            Label title = new Label("Personalize");
            title.getStyleClass().add("title-6");
            title.setTextFill(Color.web("#C4A46C"));
            // Header row height shrinks on small screens so it doesn't eat vertical room.
            double headerHeight = AppUtils.isSmallScreen() ? 65 : 80;
            title.setMinHeight(headerHeight);
            title.setPrefHeight(headerHeight);
            title.setAlignment(Pos.CENTER_LEFT);

            // Top margin tightens on small screens.
            double headerTop = AppUtils.isSmallScreen() ? 15 : 30;
            HBox.setMargin(title, new Insets(headerTop, 0, 0, 0));
            HBox titleBox = new HBox(title, getGrowRegion());
            titleBox.setAlignment(Pos.CENTER_LEFT);
            mainColumnVBox.getChildren().add(titleBox);
        }

        mainColumnVBox.getChildren().addAll(productSelectionHBox, navigationHBox);

        // Grow regions on both sides keep the column horizontally centered in the pane.
        HBox hbox = new HBox(getGrowRegion(), mainColumnVBox, getGrowRegion());
        hbox.setAlignment(Pos.TOP_CENTER);

        getChildren().addAll(hbox);
    }

    private HBox buildThemeIndicator() {
        // Casts whatever product the controller holds for BOX to Box.
        Box box = (Box) projectController.getProduct(Product.ProductType.BOX);
        String themeName = "Light";
        // A missing box or a missing theme both show "Light"; only Theme.DARK shows "Dark".
        if (box != null && box.getTheme() != null) {
            themeName = (box.getTheme() == Box.Theme.DARK) ? "Dark" : "Light";
        }
        Label themeLabel = new Label(themeName + " theme selected");
        themeLabel.setStyle("-fx-font-size: 13; -fx-text-fill: #8A8078;");
        Hyperlink changeLink = new Hyperlink("change");
        changeLink.setStyle("-fx-font-size: 13;");
        changeLink.setOnAction(e -> projectController.showThemeSelection());
        HBox themeBox = new HBox(8, themeLabel, changeLink);
        themeBox.setAlignment(Pos.CENTER);
        return themeBox;
    }

    /**
     * Returns a new Region on each call because a JavaFX node can have only one parent, and
     * callers place several of them in different rows.
     */
    private Region getGrowRegion() {
        Region growRegion = new Region();
        HBox.setHgrow(growRegion, Priority.ALWAYS);
        return growRegion;
    }

    /**
     * Each card sets CARD_WIDTH as both its min and max width, so all cards stay the same fixed
     * width. Images fit to 298, which is 2px narrower than the card.
     */
    private static final int CARD_WIDTH = 300;
    private static final double IMAGE_FIT_WIDTH = 298;

    private Card buildFlipPad() {
        Card card = new Card();
        card.setMinWidth(CARD_WIDTH);
        card.setMaxWidth(CARD_WIDTH);

        // The "MEET: " prefix appears only when AppUtils reports a first launch.
        String title = (AppUtils.isFirstLaunch() ? "MEET: " : "") + "Flip, The NotePad";
        card.setHeader(new Tile(title, FlipPad.DEFAULT_DESCRIPTION));
        card.setSubHeader(selectablePhoto("images/product/product-pad.jpg"));

        VBox list = new VBox(6);
        list.setFillWidth(true);
        list.getChildren().addAll(
                new Label("What you need: "),
                bulletItem("cover photo (vertical works best)", list.widthProperty()),
                bulletItem("for the pad pages, your choice of:", list.widthProperty()),
                bulletItem("a short video clip", 1, list.widthProperty()),
                bulletItem("a photo", 1, list.widthProperty()),
                bulletItem("your logo, high-res, as a png or jpg.", list.widthProperty())
        );
        list.setAlignment(Pos.TOP_LEFT);
        card.setBody(list);

        card.setFooter(statusFooter(statusOf(Product.ProductType.FLIP_PAD)));
        // The event goes from false to true because PropertyChangeSupport drops events whose old
        // and new values are equal and non-null. Distinct values make sure the controller receives
        // it.
        AppUtils.makeSelectableCard(card, AppUtils.CardHover.TINT, () -> pcs.firePropertyChange("edit-flip-pad", false, true));
        return card;
    }

    private Node buildBook() {
        Card card = new Card();
        card.setMinWidth(CARD_WIDTH);
        card.setMaxWidth(CARD_WIDTH);

        String title = (AppUtils.isFirstLaunch() ? "MEET: " : "") + "Tiny, The Book";
        card.setHeader(new Tile(title, Book.DEFAULT_DESCRIPTION));
        card.setSubHeader(selectablePhoto("images/product/product-book.jpg"));

        VBox list = new VBox(6);
        list.setFillWidth(true);
        list.getChildren().addAll(
                new Label("What you need: "),
                bulletItem("photos:", list.widthProperty()),
                bulletItem("minimum of 10, maximum of 60", 1, list.widthProperty()),
                bulletItem("25 - 35 photos recommended", 1, list.widthProperty()),
                bulletItem("your logo, high-res, as a png or jpg.", list.widthProperty())
        );
        list.setAlignment(Pos.TOP_LEFT);
        card.setBody(list);

        // An unavailable book returns the overlay early, so its card gets no status footer and no
        // click handler.
        if (!ProductAvailability.BOOK_AVAILABLE) {
            return AppUtils.makeUnavailableOverlay(card, CARD_WIDTH, "Book No Longer Available",
                    "Please contact support@shop.example with any questions.");
        }
        card.setFooter(statusFooter(statusOf(Product.ProductType.BOOK)));
        AppUtils.makeSelectableCard(card, AppUtils.CardHover.TINT, () -> pcs.firePropertyChange("edit-book", false, true));
        return card;
    }

    private Card buildGiftNote() {
        Card card = new Card();
        card.setMinWidth(CARD_WIDTH);
        card.setMaxWidth(CARD_WIDTH);

        String title = (AppUtils.isFirstLaunch() ? "MEET: " : "") + "Thoughtful, The Note";
        card.setHeader(new Tile(title, GiftNote.DEFAULT_DESCRIPTION));
        card.setSubHeader(selectablePhoto("images/product/product-note.jpg"));

        VBox list = new VBox(6);
        list.setFillWidth(true);
        list.getChildren().addAll(
                new Label("What you need: "),
                bulletItem("optional: your signature, as a high-res png or jpg.", list.widthProperty())
        );
        list.setAlignment(Pos.TOP_LEFT);
        card.setBody(list);

        card.setFooter(statusFooter(statusOf(Product.ProductType.GIFT_NOTE)));
        AppUtils.makeSelectableCard(card, AppUtils.CardHover.TINT, () -> pcs.firePropertyChange("edit-gift-note", false, true));
        return card;
    }

    private Card buildUSB() {
        Card card = new Card();
        card.setMinWidth(CARD_WIDTH);
        card.setMaxWidth(CARD_WIDTH);

        String title = (AppUtils.isFirstLaunch() ? "MEET: " : "") + "Archive, The USB";
        Tile header = new Tile(title, GiftBoxUsb.DEFAULT_DESCRIPTION);
        card.setHeader(header);

        Box box = (Box) projectController.getProduct(Product.ProductType.BOX);
        // Only an explicit LIGHT theme picks the silver image. A dark theme, a missing box or a
        // missing theme all pick the black one.
        String usbImage = (box != null && box.getTheme() == Box.Theme.LIGHT)
                ? "images/product/product-usb-silver.jpg"
                : "images/product/product-usb-black.jpg";
        card.setSubHeader(selectablePhoto(usbImage));

        VBox list = new VBox(6);
        list.setFillWidth(true);
        list.getChildren().addAll(
                new Label("What you need:"),
                bulletItem("up to 128GB of any files you wish to include.", list.widthProperty())
        );
        list.setAlignment(Pos.TOP_LEFT);
        card.setBody(list);

        card.setFooter(statusFooter(statusOf(Product.ProductType.USB)));
        // The USB card bypasses pcs and opens the file manager on the controller directly.
        AppUtils.makeSelectableCard(card, AppUtils.CardHover.TINT, () -> projectController.showFileManager());
        return card;
    }

    private Product.ProductStatus statusOf(Product.ProductType type) {
        Product prod = projectController.getProduct(type);
        // A type with no product yet reports NOT_STARTED.
        return prod != null ? prod.getStatus() : Product.ProductStatus.NOT_STARTED;
    }

    /** Builds a product image that can be clicked to open a zoomed view. */
    private Node selectablePhoto(String imagePath) {
        // The image list holds just this one path. The window is passed as a supplier, so
        // getScene() is read when the browser needs it rather than while the card is built, when
        // this view may not yet be in a scene.
        return CardImageBrowser.buildSelectable(
                java.util.List.of(imagePath), null,
                IMAGE_FIT_WIDTH, () -> getScene().getWindow(),
                CardImageBrowser.ZoomMode.LINK);
    }

    private Node statusFooter(Product.ProductStatus status) {
        ProductStatusBadge badge = ProductStatusBadge.of(status);
        Label label;
        // Only COMPLETED gets the check icon. Every other status, including null (which
        // ProductStatusBadge maps to "Not started"), is shown as text only.
        if (Product.ProductStatus.COMPLETED.equals(status)) {
            label = new Label(badge.text, checkIcon());
        } else {
            label = new Label(badge.text);
        }
        label.setStyle("-fx-text-fill: " + badge.colorHex + ";");
        VBox box = new VBox(label);
        box.setAlignment(Pos.CENTER_LEFT);
        box.setPadding(new Insets(10, 0, 0, 0));
        return box;
    }

    /**
     * Loads the image from the classpath on each call, sized to fit a 20x20 box with its aspect
     * ratio kept.
     */
    private static ImageView checkIcon() {
        javafx.scene.image.Image image =
                new javafx.scene.image.Image(com.cyverel.utils.Resources.getResourceAsStream("images/check-mark-green.png"));
        javafx.scene.image.ImageView imageView = new javafx.scene.image.ImageView(image);
        imageView.setFitWidth(20);
        imageView.setFitHeight(20);
        imageView.setPreserveRatio(true);
        return imageView;
    }

    // Renders a single bullet line. The bullet glyph is positioned manually and
    // vertically centered against the text's first line, so it stays aligned for
    // any font size or wrap count.
    private Node bulletItem(String text, ReadOnlyDoubleProperty availableWidth) {
        // A top-level bullet has zero indents.
        return bulletItem(text, 0, availableWidth);
    }

    /**
     * The row holds the bullet glyph, a TextFlow that can wrap, and a hidden "Ag" probe used to
     * measure line height.
     */
    private Node bulletItem(String text, int consecutiveIndents, ReadOnlyDoubleProperty availableWidth) {
        Text content = new Text(text);
        TextFlow flow = new TextFlow(content);

        // Any nested level uses the hollow bullet, and every nesting depth uses the same glyph.
        Text bullet = new Text(consecutiveIndents > 0 ? "◦" : "•");
        // The bullet shares the text's font, so its size follows any font change applied to the
        // content.
        bullet.fontProperty().bind(content.fontProperty());

        // Probes measure the first line's natural bounds (NOT the wrapped TextFlow),
        // so the bullet lines up with the first line even when the body wraps.
        Text metrics = new Text("Ag");
        metrics.fontProperty().bind(content.fontProperty());
        // Unmanaged and invisible, the probe takes no layout space and draws nothing, but its
        // bounds are still computed for measurement.
        metrics.setManaged(false);
        metrics.setVisible(false);

        HBox row = new HBox(8, bullet, flow, metrics);
        row.setAlignment(Pos.TOP_LEFT);
        if (consecutiveIndents > 0) {
            // Each indent level adds 15px of left padding.
            row.setPadding(new Insets(0, 0, 0, consecutiveIndents * 15));
        }

        if (availableWidth != null) {
            // The 15px per level here matches the padding above. Example: a list 268px wide at one
            // indent gives the text 268 - (24 + 15) = 229px.
            flow.maxWidthProperty().bind(
                    availableWidth.subtract(24 + consecutiveIndents * 15));
        }

        Runnable align = () -> {
            double ascent = metrics.getBaselineOffset();
            double totalH = metrics.getBoundsInLocal().getHeight();
            // Center the bullet on the first line's text box.
            double firstLineCenterY = (ascent + (totalH - ascent)) / 2;
            double bulletH = bullet.getBoundsInLocal().getHeight();
            // Pin the bullet center, not its top, to that Y.
            bullet.setTranslateY(firstLineCenterY - bulletH / 2);
        };

        // Re-aligns whenever the font or either measured node's bounds change, so the offset stays
        // correct after styling or CSS is applied.
        content.fontProperty().addListener((obs, o, n) -> align.run());
        bullet.boundsInLocalProperty().addListener((obs, o, n) -> align.run());
        metrics.boundsInLocalProperty().addListener((obs, o, n) -> align.run());
        // The first alignment is deferred until after the row is built and can be styled.
        Platform.runLater(align);
        return row;
    }

    private void addPropertyChangeListener(Product.ProductType type) {
        // Hooks pcl to the controller's product of this type through that product's
        // addPropertyChangeListenerOnce method.
        projectController.getProduct(type).addPropertyChangeListenerOnce(pcl);
    }
}
