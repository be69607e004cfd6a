package com.cyverel.components.project;

import atlantafx.base.controls.Card;
import atlantafx.base.controls.Tile;

import com.cyverel.ApplicationController;
import com.cyverel.components.CardImageBrowser;
import com.cyverel.models.product.Box;
import com.cyverel.models.product.BoxTypes;
import com.cyverel.utils.AppUtils;
import com.cyverel.utils.UserPreferences;

import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * Displays theme selection cards shown after the user picks a box type.
 * Shows Light and Dark theme options side by side using the box mockup photos.
 * Includes a save-as-default checkbox that persists the user's preference.
 */
public class SelectThemeView extends StackPane {

    private static final int CARD_WIDTH = 450;
    /** Image width for the card sub-header. */
    private static final double IMAGE_FIT_WIDTH = CARD_WIDTH - 2;

    private static final String IMG = "images/product/";
    /**
     * The closeup is the second image in each card's zoom list and is the same file on both theme
     * cards.
     */
    private static final String CLOSEUP = IMG + "box-themes-closeup.jpg";

    /** The filename suffix for each BoxType's photo filenames. */
    private static final Map<BoxTypes, String> BOX_PHOTO_SUFFIX = Map.of(
        BoxTypes.FLIPPAD_BOOK_GIFTNOTE_USB, "full",   // Full Box Set (all items)
        BoxTypes.FLIPPAD_GIFTNOTE_USB,      "pad",    // Flip Box Set (includes Pad)
        BoxTypes.BOOK_GIFTNOTE_USB,         "book",   // Book Box Set (includes Book)
        BoxTypes.GIFTNOTE_USB,              "usb"     // Files Box Set (files only)
    );

    private ProjectController projectController;
    private BoxTypes selectedBoxType;

    public SelectThemeView(ProjectController projectController, BoxTypes selectedBoxType) {
        this.projectController = projectController;
        this.selectedBoxType = selectedBoxType;
        // Building happens on the next FX pulse, like in SelectBoxView.
        Platform.runLater(this::buildView);
    }

    private void buildView() {
        // Title
        Label title = new Label("Choose Your Theme");
        title.getStyleClass().addAll("title-6");
        title.setTextFill(Color.web("#C4A46C"));
        title.setMinHeight(80);
        title.setPrefHeight(80);
        title.setAlignment(Pos.CENTER_LEFT);
        double headerTop = com.cyverel.utils.AppUtils.isSmallScreen() ? 15 : 30;
        VBox.setMargin(title, new Insets(headerTop, 0, 0, 0));

        // A box type with no mapping, or a null one, falls back to the full-box photos rather than
        // building a path to a missing file.
        String suffix = BOX_PHOTO_SUFFIX.getOrDefault(selectedBoxType, "full");
        String lightBoxPhoto = IMG + "box-light-" + suffix + ".jpg";
        String darkBoxPhoto  = IMG + "box-dark-" + suffix + ".jpg";

        // "Save as default theme" checkbox
        CheckBox saveAsDefault = new CheckBox("Save my choice as the default for future boxes.");
        saveAsDefault.setStyle("-fx-font-size: 13;");

        // Theme cards
        Card lightCard = buildThemeCard("Light Theme", lightBoxPhoto, Box.Theme.LIGHT, saveAsDefault);
        Card darkCard  = buildThemeCard("Dark Theme", darkBoxPhoto, Box.Theme.DARK, saveAsDefault);

        HBox cardsBox = new HBox(20, lightCard, darkCard);
        cardsBox.setAlignment(Pos.CENTER);

        HBox checkboxRow = new HBox(saveAsDefault);
        checkboxRow.setAlignment(Pos.CENTER);
        checkboxRow.setPadding(new Insets(15, 0, 0, 0));

        VBox mainColumn = new VBox(20);
        mainColumn.getChildren().addAll(title, cardsBox, checkboxRow);
        // Limiting the width to the preferred size keeps the two cards and the checkbox centred as
        // one column.
        mainColumn.setMaxWidth(Double.NEGATIVE_INFINITY);

        this.getChildren().add(mainColumn);
        StackPane.setAlignment(mainColumn, Pos.TOP_CENTER);
    }

    /**
     * Builds a single theme selection card.
     *
     * @param themeName  display name (e.g. "Light Theme")
     * @param boxPhoto   path to the box mockup photo
     * @param theme      the theme value to pass back to the controller
     * @param saveAsDefault checkbox to read when clicked
     * @return the constructed Card node
     */
    private Card buildThemeCard(String themeName, String boxPhoto, Box.Theme theme, CheckBox saveAsDefault) {
        Card card = new Card();
        card.setMinWidth(CARD_WIDTH);
        card.setMaxWidth(CARD_WIDTH);
        Tile header = new Tile(themeName, null);
        card.setHeader(header);

        // Only the mockup shows on the card itself; the second list adds the closeup, which the
        // zoom view can page to.
        card.setSubHeader(CardImageBrowser.buildSelectable(
            List.of(boxPhoto),  // box mockup photo
            List.of(
                boxPhoto,   // box mockup photo
                CLOSEUP     // closeup photo of both themes
            ),
            IMAGE_FIT_WIDTH, () -> this.getScene().getWindow(),
            CardImageBrowser.ZoomMode.LINK));

        AppUtils.makeSelectableCard(card, AppUtils.CardHover.TINT,
            () -> handleThemeSelected(theme, saveAsDefault.isSelected()));
        return card;
    }

    /**
     * Handles theme card selection. Saves the theme as the user's global default
     * preference if the checkbox is checked, then notifies the project controller.
     *
     * @param theme        the selected theme (LIGHT or DARK)
     * @param saveDefault  whether to persist this as the global default
     */
    private void handleThemeSelected(Box.Theme theme, boolean saveDefault) {
        if (saveDefault) {
            UserPreferences up = ApplicationController.getInstance().getUserPreferences();
            // The theme is stored by enum name, so LIGHT and DARK are saved as "LIGHT" and "DARK";
            // SelectBoxView's exact "DARK" check relies on this.
            up.setDefaultBoxTheme(theme.name());
        }
        // The controller is notified whether or not the default was saved, and always with the box
        // type fixed at construction.
        this.projectController.onThemeSelected(selectedBoxType, theme);
    }
}
