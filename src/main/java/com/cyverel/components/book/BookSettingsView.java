package com.cyverel.components.book;

import com.cyverel.ApplicationController;
import com.cyverel.models.image.ImageSortMethod;
import com.cyverel.models.product.Book;
import com.cyverel.utils.AppUtils;
import com.cyverel.utils.ImageUtils;
import com.cyverel.utils.NotificationFactory;
import com.cyverel.utils.UserPreferences;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * Settings strip under the book editor: sort order, cover title and logo, each laid out as one
 * column of a card.
 */
public class BookSettingsView extends HBox {
    /**
     * Lowercase and dot-prefixed; chooseLogo turns each entry into a "*.ext" chooser filter.
     */
    public static final List<String> LOGO_EXTENSIONS = Arrays.asList(".jpg", ".jpeg", ".png");

    private BookController controller;
    private ComboBox<ImageSortMethod> sortOrder;
    private TextArea coverTitle;
    private Label doubleClickInstruction;
    private Book model;
    private VBox logoContainer;
    private boolean logoRemoved = false;
    /**
     * Set while this view itself writes the sort combo box or the model, so the combo action and
     * the model listener skip the echo instead of looping.
     */
    private boolean settingVals = false;

    private UserPreferences prefs;

    /**
     * Needs both model and controller non-null: initView reads the model's cover title, logo path
     * and sort method, and the sort combo reads controller.getSortMethod().
     */
    public BookSettingsView(Book model, BookController controller) {
        prefs = ApplicationController.getInstance().getUserPreferences();
        this.model = model;

        this.controller = controller;
        initView();
    }

    private void initView() {
        boolean isSmallScreen = AppUtils.isSmallScreen();

        // 1. Adjust Padding for small screens
        double topPad = isSmallScreen ? 0 : 20;
        double sidePad = isSmallScreen ? 15 : 10;
        double bottomPad = isSmallScreen ? 10 : 15;
        setPadding(new Insets(topPad, sidePad, bottomPad, sidePad));

        // 2. Adjust Overall Spacing
        setSpacing(isSmallScreen ? 0 : 60);

        // --- COLUMN 1: Instructions ---
        VBox col1 = new VBox(5);
        double col1Width = 300;
        col1.setPrefWidth(col1Width);
        col1.setMaxWidth(col1Width);
        HBox.setHgrow(col1, Priority.ALWAYS);

        Label step1Label = new Label("1) Add a cover photo (optional)");
        step1Label.setStyle("-fx-font-weight: bold;");
        step1Label.setWrapText(true);

        // Forcing narrow wrap for descriptive text
        Label bullet1 = new Label("- Drag and drop a photo");
        bullet1.setPadding(new Insets(0,0,0,10));
        bullet1.setWrapText(true);

        Label bullet2 = new Label("- Swap layout by clicking one at the bottom"); // Not shown
        bullet2.setPadding(new Insets(0,0,0,10));
        bullet2.setWrapText(true);

        Label bullet3 = new Label("- Double click to crop");
        bullet3.setPadding(new Insets(0,0,0,10));
        bullet3.setWrapText(true);

        sortOrder = buildSortMethod();
        sortOrder.setMaxWidth(Double.MAX_VALUE);

        // bullet2 and sortOrder are built but not added here, so they never show in this column.
        col1.getChildren().addAll(step1Label, bullet1, bullet3);

        // --- COLUMN 2: Cover Title ---
        VBox col2 = new VBox(5);
        double col2Width = 315;
        col2.setPrefWidth(col2Width);
        col2.setMaxWidth(col2Width);
        HBox.setHgrow(col2, Priority.ALWAYS);

        Label step2Label = new Label("2) Cover text (optional)");
        step2Label.setStyle("-fx-font-weight: bold;");

        Label infoLabel = new Label("Add a title to your cover");
        infoLabel.setWrapText(true);
        infoLabel.getStyleClass().add("text-caption");
        infoLabel.setStyle("-fx-font-weight: normal;");

        // --- Instruction for editing cover text ---
        doubleClickInstruction = new Label("Double click text on cover for more text options");
        // Use caption style to make it subtle, but explicitly not bold
        doubleClickInstruction.getStyleClass().add("text-caption");
        doubleClickInstruction.setStyle("-fx-font-style: italic; -fx-text-fill: #8A8078;");
        doubleClickInstruction.setWrapText(true);

        // Hide it initially!
        doubleClickInstruction.setVisible(false);

        coverTitle = buildTextArea();

        // Keep the text area in sync when the model's cover title changes
        model.addPropertyChangeListenerOnce(Book.BOOK_COVER_TITLE_MODIFIED, evt -> {
            Platform.runLater(() -> {
                String uiText = coverTitle.getText();
                String modelText = model.getCoverTitle();
                // Null-safe comparison
                if (uiText == null) uiText = "";
                if (modelText == null) modelText = "";

                if (!uiText.equals(modelText)) {
                    coverTitle.setText(modelText);
                    updateInstructionVisibility(modelText);
                }
            });
        });

        coverTitle.setPromptText("Book cover title (optional)");
        coverTitle.setStyle("-fx-background-color: #FDFBF8; -fx-border-color: #D4C9BC; -fx-border-width: 1px;"); // TODO: #FDFBF8 to constant
        coverTitle.setPrefRowCount(2);

        // For small screens, skip adding the instruction label
        if (isSmallScreen) {
            col2.getChildren().addAll(step2Label, infoLabel, coverTitle);
        } else {
            col2.getChildren().addAll(step2Label, infoLabel, coverTitle, doubleClickInstruction);
        }

        // --- COLUMN 3: Logo ---
        VBox col3 = new VBox(5);
        double col3Width = 300;
        col3.setPrefWidth(col3Width);
        col3.setMaxWidth(col3Width);
        HBox.setHgrow(col3, Priority.ALWAYS);

        Label logoLabel = new Label("3) Your Logo (optional)");
        logoLabel.getStyleClass().addAll("text-caption");

        logoContainer = new VBox(10);
        updateLogoView();

        col3.getChildren().addAll(logoLabel, logoContainer);


        // Wrap in a white card
        HBox hbox = new HBox(col1, col2, col3);
        hbox.setStyle("-fx-background-color: #FDFBF8; -fx-border-color: #D4C9BC; -fx-border-width: 1 1 1 1;");
        hbox.setSpacing(isSmallScreen ? 20 : 60);
        hbox.setPadding(new Insets(20, 20, 20, 20));
        hbox.setAlignment(Pos.TOP_CENTER);

        // Clears any earlier children, so running initView again rebuilds the layout instead of
        // stacking a second card.
        getChildren().clear();
        if (isSmallScreen) {
            // Compact View: No spacers, just let the HBox take everything
            HBox.setHgrow(hbox, Priority.ALWAYS);
            getChildren().add(hbox);
        } else {
            // Full View: spacers for wide screens
            Region col0 = new Region();
            HBox.setHgrow(col0, Priority.ALWAYS);
            Region col4 = new Region();
            HBox.setHgrow(col4, Priority.ALWAYS);
            getChildren().addAll(col0, hbox, col4);
        }
    }

    private void updateInstructionVisibility(String text) {
        if (doubleClickInstruction != null) {
            // Check if text is null or whitespace-only
            boolean hasText = (text != null && !text.trim().isEmpty());
            doubleClickInstruction.setVisible(hasText);
        }
    }

    /**
     * Rebuilds the logo column from scratch. It shows the logo with Change/Remove buttons when the
     * path points to an existing file, and otherwise shows the upload prompt.
     */
    private void updateLogoView() {
        logoContainer.getChildren().clear();
        String path = model.getLogoPath();

        // A book with no logo takes the logo from the user preferences, if that file still exists,
        // and writes that path into the model. logoRemoved stops this after an explicit Remove, so
        // the global logo does not come straight back.
        if (path == null && !logoRemoved) {
            String globalPath = prefs.getLogoFilePath();
            if (globalPath != null && !globalPath.isBlank()) {
                File f = new File(globalPath);
                // If the global logo still exists on disk, use it automatically
                if (f.exists()) {
                    model.setLogoPath(globalPath);
                    path = globalPath;
                }
            }
        }

        boolean hasValidLogo = false;
        if (path != null && !path.isBlank()) {
            File f = new File(path);
            if (f.exists()) {
                hasValidLogo = true;
            }
        }

        if (hasValidLogo) {
            try {
                Image img = new Image(new File(path).toURI().toString());
                ImageView logoView = new ImageView(img);
                logoView.setPreserveRatio(true);

                logoView.setFitHeight(50);
                logoView.setFitWidth(200);

                FlowPane buttons = new FlowPane();
                buttons.setHgap(10);
                buttons.setVgap(5);
                buttons.setAlignment(Pos.CENTER_LEFT);

                Button changeBtn = new Button("Change");
                changeBtn.setOnAction(e -> chooseLogo());

                Button removeBtn = new Button("Remove");
                removeBtn.setOnAction(e -> {
                    // Set before clearing the model path; otherwise the redraw below would adopt
                    // the global logo again.
                    logoRemoved = true;
                    model.setLogoPath(null);
                    controller.getJsBridge().removeLogo(); // Update the Web
                    updateLogoView(); // Redraw
                });

                buttons.getChildren().addAll(changeBtn, removeBtn);
                logoContainer.getChildren().addAll(logoView, buttons);
            } catch (Exception e) {
                e.printStackTrace();
                buildLogoUploadView();
            }
        } else {
            buildLogoUploadView();
        }
    }

    private void buildLogoUploadView() {
        String inst = "A transparent png is recommended, however you can also use a .jpg.";
        Label instLabel = new Label(inst);
        instLabel.setWrapText(true);

        HBox logoBox = new HBox(5);
        Button logoButton = new Button("Choose Logo");
        logoButton.setMinWidth(110);
        logoBox.getChildren().add(logoButton);

        logoButton.setOnAction(e -> chooseLogo());
        logoContainer.getChildren().addAll(instLabel, logoBox);
    }

    private TextArea buildTextArea() {
        String initialText = model.getCoverTitle();
        if (initialText == null) initialText = "";

        TextArea ta = new TextArea(initialText);
        ta.setWrapText(true);
        updateInstructionVisibility(initialText);

        // 1. TYPING LISTENER (Passes Text Directly)
        ChangeListener<String> listener = (obs, oldText, newText) -> {
            // Update UI visibility immediately
            if (newText == null) newText = "";
            updateInstructionVisibility(newText);

            // Update WebEngine & Model
            if (controller != null && controller.getJsBridge() != null) {
                controller.getJsBridge().setCoverText(newText);
                model.setCoverTitle(newText);
            }
        };

        ta.textProperty().addListener(listener);

        // 2. FOCUS LOST LISTENER (Safety Net only)
        // Pushes the current UI text to the model and the WebEngine.
        ta.focusedProperty().addListener((obs, wasF, isNowF) -> {
            if (!isNowF) {
                String txt = ta.getText();
                if (txt == null) txt = "";
                model.setCoverTitle(txt);
                controller.getJsBridge().setCoverText(txt);
            }
        });

        return ta;
    }

    /**
     * Open the FileChooser to choose a logo. A readable selection becomes the logo of the book
     * and of the user preferences; a cancel does nothing.
     */
    void chooseLogo() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setInitialDirectory(getLogoDir());

        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Image Files",
                LOGO_EXTENSIONS.stream().map(ext -> "*" + ext).toArray(String[]::new)));

        File logoFile = fileChooser.showOpenDialog(getScene().getWindow());
        if (logoFile != null) {
            // Validate by decoding, not by extension
            if (!isReadableImage(logoFile)) {
                NotificationFactory.builder()
                        .title("Could Not Load Logo")
                        .message("We couldn't load your logo file — it may be corrupt or in an unsupported format. "
                                + "Please open it in a photo editor, re-save it as a PNG or JPEG, and try adding it again.")
                        .owner(getScene().getWindow())
                        .type(Alert.AlertType.ERROR)
                        .buttons(new ButtonType("OK"))
                        .show();
                return;
            }
            // Choosing a logo re-enables fallback to the global logo. The path is stored both on
            // the book and as the new default for later books.
            logoRemoved = false;
            model.setLogoPath(logoFile.getAbsolutePath());
            prefs.setLogoFilePath(logoFile.getAbsolutePath());
            controller.getJsBridge().addCoverLogo(); // Tell the Web
            updateLogoView(); // Update UI
        }
    }

    /**
     * Whether the file is actually decodable as an image (right type, not corrupt).
     */
    private static boolean isReadableImage(File file) {
        try {
            return com.cyverel.utils.ImageUtils.loadImage(file) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the parent directory of the book's logo, then of the global logo, then the last
     * accessed directory. A logo parent that is missing or not an existing directory is skipped.
     */
    private File getLogoDir() {
        // First option: the logo of this book
        String logoPath = model.getLogoPath();
        if (logoPath != null) {
            File dir = new File(logoPath).getParentFile();
            if (dir != null && dir.isDirectory()) return dir;
        }
        // Second option allows the user to reuse one logo for many projects
        logoPath = prefs.getLogoFilePath();
        if (logoPath != null) {
            File dir = new File(logoPath).getParentFile();
            if (dir != null && dir.isDirectory()) return dir;
        }
        // Fall back to the last accessed directory
        return prefs.getLastAccessedDirectory();
    }

    private ComboBox<ImageSortMethod> buildSortMethod() {
        ComboBox<ImageSortMethod> sortMethod = new ComboBox<>();

        sortMethod.getItems().addAll(
                ImageSortMethod.DateTime,
                ImageSortMethod.FileNameAsc,
                ImageSortMethod.FileNameDes
        );
        sortMethod.setStyle("-fx-background-color: #FDFBF8; -fx-border-color: #D4C9BC; -fx-border-width: 1px;"); // TODO: #FDFBF8 to constant

        sortMethod.getSelectionModel().select(controller.getSortMethod());

        // The date sort needs date data on every image. Because askSortDateTime always declines, a
        // date sort with any undated image falls back to the controller's current method.
        sortMethod.setOnAction(e -> {
            if (settingVals) return;

            ImageSortMethod selected = sortMethod.getValue();

            // Check if we're trying to sort by date
            if (ImageSortMethod.DateTime.equals(selected)) {
                // Check if all images have date data
                boolean allHaveDateTime = ImageUtils.imagesAllHaveDateTime(controller.getProjectController().getImageDataList().getImageDatas());

                if (!allHaveDateTime) {
                    // Ask whether to proceed anyway
                    boolean proceed = askSortDateTime();

                    if (!proceed) {
                        // Revert selection to previous value
                        settingVals = true;
                        sortMethod.getSelectionModel().select(controller.getSortMethod());
                        settingVals = false;
                        return;
                    }
                }
            }

            // Proceed with sorting
            settingVals = true;
            model.setSortMethod(selected);
            settingVals = false;
        });


        // Reflects external sort changes in the combo box. settingVals is checked both before and
        // inside runLater, because the flag may change between queuing and running.
        model.addPropertyChangeListenerOnce(Book.BOOK_IMAGE_SORT_METHOD_MODIFIED, evt -> {
            if (!settingVals) {
                Platform.runLater(() -> {
                    if (settingVals) return;
                    ImageSortMethod selected = (ImageSortMethod) evt.getNewValue();
                    sortMethod.getSelectionModel().select(selected);
                });
            }
        });

        return sortMethod;
    }

    // Always declines, so a date sort over images without date data is reverted
    private boolean askSortDateTime() {
        return false;
    }

    // Reset the drop down box if no model specific sort
    public void updateDefaultSortOrderSelection() {
        if ((controller.getModel().getSortMethod() == null) && !settingVals) {
            ImageSortMethod sortMethod = controller.getSortMethod();

            // Check if selection needs to change
            if (!sortOrder.getSelectionModel().getSelectedItem().equals(sortMethod)) {
                settingVals = true;
                sortOrder.getSelectionModel().select(sortMethod);
                settingVals = false;
            }
        }
    }

    /**
     * The text area is left untouched when the model title is null, but the logo is always
     * redrawn.
     */
    public void refreshTextFromModel() {
        if (this.coverTitle != null && model.getCoverTitle() != null) {
            // Update the text area
            this.coverTitle.setText(model.getCoverTitle());
            // Hide/show the double-click instruction
            updateInstructionVisibility(model.getCoverTitle());
        }
        // Refresh logo
        updateLogoView();
    }
}
