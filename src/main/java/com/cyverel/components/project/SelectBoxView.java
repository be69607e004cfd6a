package com.cyverel.components.project;

import atlantafx.base.controls.Card;
import atlantafx.base.controls.Tile;

import com.cyverel.ApplicationController;
import com.cyverel.components.CardImageBrowser;
import com.cyverel.models.product.BoxTypes;
import com.cyverel.models.product.ProductAvailability;
import com.cyverel.utils.AppUtils;
import com.cyverel.utils.UserPreferences;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * Displays the four box type options as Cards for the user to select.
 * Each card shows an image browser with the box and product photos.
 */
public class SelectBoxView extends StackPane {

    private static final int CARD_WIDTH = 300;
    /** Image width for the card sub-header (fits within the card minus padding). */
    private static final double IMAGE_FIT_WIDTH = CARD_WIDTH - 2;

    private static final String IMG = "images/product/";
    // Product photos shown after the box front in the card image browsers.
    private static final String PRODUCT_PAD   = IMG + "product-pad.jpg";
    private static final String PRODUCT_BOOK  = IMG + "product-book.jpg";
    private static final String PRODUCT_NOTE  = IMG + "product-note.jpg";
    private static final String PRODUCT_USB   = IMG + "product-usb-black.jpg";

    private ProjectController projectController;

    /**
     * Main Constructor for SelectBoxView
     *
     * @param projectController parent controller to handle events and pass the selected box type back to
     */
    public SelectBoxView(ProjectController projectController) {
        this.projectController = projectController;
        // Building is deferred to the FX thread's next pulse, so the children are empty right
        // after construction and anything reading them must run later.
        Platform.runLater(this::buildView);
    }

    /**
     * Returns the theme folder prefix for box mockup images (e.g. "dark" or "light"),
     * based on the user's saved default theme preference.
     */
    private String getThemePrefix() {
        // Only a saved preference of exactly "DARK" selects the dark images; a missing preference
        // or any other value, including "dark" in lower case, falls back to "light".
        UserPreferences up = ApplicationController.getInstance().getUserPreferences();
        if (up.hasDefaultBoxTheme() && "DARK".equals(up.getDefaultBoxTheme())) {
            return "dark";
        }
        return "light";
    }

    /**
     * Builds the UI view
     */
    private void buildView() {
        HBox hbox = new HBox(10);
        hbox.getChildren().addAll(buildBoxOne(), buildBoxTwo(), buildBoxThree(), buildBoxFour());
        hbox.setAlignment(Pos.CENTER);

        Label title = new Label("Choose your Box");
        title.getStyleClass().addAll("title-6");
        title.setTextFill(Color.web("#C4A46C"));
        title.setMinHeight(80);
        title.setPrefHeight(80);
        title.setAlignment(Pos.CENTER_LEFT);
        // A small screen halves the top margin from 30 to 15.
        double headerTop = com.cyverel.utils.AppUtils.isSmallScreen() ? 15 : 30;
        VBox.setMargin(title, new Insets(headerTop, 0, 0, 0));

        VBox vBox = new VBox(20);
        vBox.getChildren().addAll(title, hbox);
        vBox.setPrefWidth(1000);
        // NEGATIVE_INFINITY is the JavaFX USE_PREF_SIZE sentinel, so the column stays at its 1000
        // preferred width instead of stretching across the StackPane.
        vBox.setMaxWidth(Double.NEGATIVE_INFINITY);

        this.getChildren().add(vBox);
        StackPane.setAlignment(vBox, Pos.TOP_CENTER);
    }

    /**
     * Builds box card A, the 'everything' box
     */
    private Node buildBoxOne() {
        // The theme is read once per card when the view is built, so a default saved later only
        // shows on a freshly built view.
        String t = getThemePrefix();
        Card card = new Card();
        card.setMinWidth(CARD_WIDTH);
        card.setMaxWidth(CARD_WIDTH);
        Tile header = new Tile("Full Box Set", "$80");
        card.setHeader(header);

        // The getScene() lambda runs only when the browser asks for a window, and by then the card
        // is in a scene; calling it earlier would throw because getScene() returns null before
        // attachment.
        card.setSubHeader(CardImageBrowser.buildSelectable(
            List.of(
                    IMG + "box-" + t + "-full.jpg", // box front
                    PRODUCT_PAD,                    // pad pic
                    PRODUCT_BOOK,                   // book pic
                    PRODUCT_NOTE,                   // note pic
                    PRODUCT_USB                     // usb pic
            ),
            null, IMAGE_FIT_WIDTH, () -> this.getScene().getWindow(),
            CardImageBrowser.ZoomMode.LINK));

        VBox list = new VBox(5);
        list.setFillWidth(true);
        list.getChildren().addAll(
            new Label("Full Box Set includes: "),
            bulletItem("8.5×7.5\" linen box", list.widthProperty()),
            bulletItem("personalized note", list.widthProperty()),
            bulletItem("notepad", list.widthProperty()),
            bulletItem("3x3\" layflat book", list.widthProperty()),
            bulletItem("usb drive", list.widthProperty()),
            bulletItem("includes shipping.", list.widthProperty())
        );
        list.setAlignment(Pos.TOP_LEFT);
        list.setPadding(new Insets(0, 0, 0, 10));
        card.setBody(list);
        // The box type passed here decides what gets selected, so it has to match the header and
        // the image set above it.
        return finishBoxCard(card, BoxTypes.FLIPPAD_BOOK_GIFTNOTE_USB);
    }

    /**
     * Builds box card B, pad only
     */
    private Node buildBoxTwo() {
        String t = getThemePrefix();
        Card card = new Card();
        card.setMinWidth(CARD_WIDTH);
        card.setMaxWidth(CARD_WIDTH);
        Tile header = new Tile("Flip Box Set", "$60");
        card.setHeader(header);

        card.setSubHeader(CardImageBrowser.buildSelectable(
            List.of(
                    IMG + "box-" + t + "-pad.jpg", // box front
                    PRODUCT_PAD,                   // pad pic
                    PRODUCT_NOTE,                  // note pic
                    PRODUCT_USB                    // usb pic
            ),
            null, IMAGE_FIT_WIDTH, () -> this.getScene().getWindow(),
            CardImageBrowser.ZoomMode.LINK));

        VBox list = new VBox(5);
        list.setFillWidth(true);
        list.getChildren().addAll(
            new Label("Flip Box Set includes: "),
            bulletItem("7.5×6.5\" linen box", list.widthProperty()),
            bulletItem("personalized note", list.widthProperty()),
            bulletItem("notepad", list.widthProperty()),
            bulletItem("usb drive", list.widthProperty()),
            bulletItem("includes shipping.", list.widthProperty())
        );
        list.setAlignment(Pos.TOP_LEFT);
        list.setPadding(new Insets(0, 0, 0, 10));
        card.setBody(list);
        return finishBoxCard(card, BoxTypes.FLIPPAD_GIFTNOTE_USB);
    }

    /**
     * Builds box card C, book only
     */
    private Node buildBoxThree() {
        String t = getThemePrefix();
        Card card = new Card();
        card.setMinWidth(CARD_WIDTH);
        card.setMaxWidth(CARD_WIDTH);
        Tile header = new Tile("Book Box Set", "$60");
        card.setHeader(header);

        card.setSubHeader(CardImageBrowser.buildSelectable(
            List.of(
                    IMG + "box-" + t + "-book.jpg", // box front
                    PRODUCT_BOOK,                   // book pic
                    PRODUCT_NOTE,                   // note pic
                    PRODUCT_USB                     // usb pic
            ),
            null, IMAGE_FIT_WIDTH, () -> this.getScene().getWindow(),
            CardImageBrowser.ZoomMode.LINK));

        VBox list = new VBox(5);
        list.setFillWidth(true);
        list.getChildren().addAll(
            new Label("Book Box Set includes: "),
            bulletItem("7.5×6.5\" linen box", list.widthProperty()),
            bulletItem("personalized note", list.widthProperty()),
            bulletItem("3x3\" layflat book", list.widthProperty()),
            bulletItem("usb drive", list.widthProperty()),
            bulletItem("includes shipping.", list.widthProperty())
        );
        list.setAlignment(Pos.TOP_LEFT);
        list.setPadding(new Insets(0, 0, 0, 10));
        card.setBody(list);
        return finishBoxCard(card, BoxTypes.BOOK_GIFTNOTE_USB);
    }

    /**
     * Builds box card D, files
     */
    private Node buildBoxFour() {
        String t = getThemePrefix();
        Card card = new Card();
        card.setMinWidth(CARD_WIDTH);
        card.setMaxWidth(CARD_WIDTH);
        Tile header = new Tile("Files Box Set", "$40");
        card.setHeader(header);

        card.setSubHeader(CardImageBrowser.buildSelectable(
            List.of(
                    IMG + "box-" + t + "-usb.jpg", // box front
                    PRODUCT_NOTE,                  // note pic
                    PRODUCT_USB                    // usb pic
            ),
            null, IMAGE_FIT_WIDTH, () -> this.getScene().getWindow(),
            CardImageBrowser.ZoomMode.LINK));

        VBox list = new VBox(5);
        list.setFillWidth(true);
        list.getChildren().addAll(
            new Label("Files Box Set includes: "),
            bulletItem("7.5×6.5\" linen box", list.widthProperty()),
            bulletItem("personalized note", list.widthProperty()),
            bulletItem("metal usb & usbc jump drive", list.widthProperty()),
            bulletItem("max 256GB capacity", list.widthProperty()),
            bulletItem("includes shipping.", list.widthProperty())
        );
        list.setAlignment(Pos.TOP_LEFT);
        list.setPadding(new Insets(0, 0, 0, 10));
        card.setBody(list);
        return finishBoxCard(card, BoxTypes.GIFTNOTE_USB);
    }

    /**
     * Shared tail of the box card builders. If books are not available
     * ({@link ProductAvailability}), any box that includes a book is returned wrapped in a
     * "currently not available" overlay and carries no selection handler. Otherwise the card is
     * wired up as a normal selectable card for {@code boxType}.
     *
     * @param card    the fully built card
     * @param boxType the {@link BoxTypes} this card represents
     * @return the card, or the card wrapped with an unavailable message overlay
     */
    private Node finishBoxCard(Card card, BoxTypes boxType) {
        // Book boxes are checked before wiring, so an unavailable card never gets a click handler
        // and cannot set a box type.
        if (!ProductAvailability.BOOK_AVAILABLE && boxType.includesBook()) {
            return AppUtils.makeUnavailableOverlay(card, CARD_WIDTH,
                    "This gift set is currently not available", null);
        }
        // The handler captures boxType, so each card reports its own type to the controller when
        // clicked.
        AppUtils.makeSelectableCard(card, AppUtils.CardHover.TINT, () -> this.projectController.setBoxType(boxType));
        return card;
    }

    /**
     * Top-level bullet item.
     * @param text the text to display adjacent to the bullet
     * @param availableWidth the width available for the bullet item
     * @return an HBox with a bullet and text
     */
    private Node bulletItem(String text, ReadOnlyDoubleProperty availableWidth) {
        return bulletItem(text, 0, availableWidth);
    }

    /**
     * Builds a bullet item for the list, supporting nested levels.
     *
     * - indent 0 = top-level: "•"
     * - indent above 0 = sub-bullet: "◦"
     *
     * @param text the text to display adjacent to the bullet
     * @param indent the nesting level of the bullet item
     * @param availableWidth the width available for the bullet item
     * @return an HBox with a bullet and text
     */
    private Node bulletItem(String text, int indent, ReadOnlyDoubleProperty availableWidth) {
        Text content = new Text(text);
        TextFlow flow = new TextFlow(content);

        String glyph = indent > 0 ? "\u25E6" : "\u2022";
        Text bullet = new Text(glyph);
        bullet.fontProperty().bind(content.fontProperty());

        // Invisible metrics text with the SAME font drives alignment math
        Text metrics = new Text("Ag");
        metrics.fontProperty().bind(content.fontProperty());
        // Unmanaged and invisible, it takes no space in the row and is never drawn, yet it still
        // gets bounds for the alignment math.
        metrics.setManaged(false);
        metrics.setVisible(false);

        HBox row = new HBox(8, bullet, flow, metrics);
        row.setAlignment(Pos.TOP_LEFT);

        // horizontal indent for sub-bullets
        if (indent > 0) {
            // Each nesting level adds 15px, so indent 2 pads 30px on the left.
            row.setPadding(new Insets(0, 0, 0, (indent * 15)));
        }

        // reserve space for bullet + padding + indent
        if (availableWidth != null) {
            // The 24 allowance must cover the bullet glyph plus the HBox spacing of 8; the indent
            // term matches the left padding above. At indent 1 in a 280px list the text gets 280 -
            // 39 = 241px.
            flow.maxWidthProperty().bind(
                availableWidth.subtract(24 + (indent * 15))
            );
        }

        Runnable align = () -> {
            double ascent = metrics.getBaselineOffset();
            double totalH = metrics.getBoundsInLocal().getHeight();
            // This expression simplifies to totalH / 2, the vertical middle of one metrics line,
            // so the bullet centres on the first line of wrapped text rather than on the whole
            // paragraph.
            double firstLineCenterY = (ascent + (totalH - ascent)) / 2.0;

            double bulletH = bullet.getBoundsInLocal().getHeight();
            // It moves by translation, not layout, so the bullet is offset without the row's
            // height changing.
            bullet.setTranslateY(firstLineCenterY - bulletH / 2.0);
        };

        // Realignment listens for font and bounds changes, because CSS may apply the real font
        // only after the first layout pass.
        content.fontProperty().addListener((o,ov,nv) -> align.run());
        bullet.boundsInLocalProperty().addListener((o,ov,nv) -> align.run());
        metrics.boundsInLocalProperty().addListener((o,ov,nv) -> align.run());

        // A first alignment is also queued for the next pulse so it happens even if no listener
        // fires.
        Platform.runLater(align);
        return row;
    }

}
