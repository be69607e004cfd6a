/*
 * Builds a modal dialog that collects a shortcut name and a web URL, then reports whether the user
 * confirmed it. Escape, the Cancel button and closing the window set the cancel flag. Pressing
 * Enter in the URL field or clicking Save runs both validations, and the flag is cleared only if
 * both pass. Call showAndWait first, then read the trimmed values through getName and getUrl. The
 * Save button is enabled only while both fields hold non-blank text.
 */
package com.cyverel.components.filemanager;

import com.cyverel.utils.AppUtils;
import com.cyverel.utils.NotificationFactory;

import java.awt.Desktop;
import java.net.URI;
import java.net.URISyntaxException;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

public class CreateLink {

    private Window owner;
    /**
     * Set true by every dismissal path and reset to false only by a successful saveLink;
     * showAndWait returns its negation.
     */
    private boolean cancel = false;
    private Stage createDialog;
    private TextField nameField;
    private TextField urlField;
    private StackPane stackPane = null;

    public CreateLink(Window owner) {
        this.owner = owner;
        buildView("", "");
    }

    public CreateLink(Window owner, String linkName, String url) {
        this.owner = owner;
        buildView(linkName, url);
    }

    private void buildView(String name, String url) {

        // Create a new stage for the dialog
        createDialog = new Stage();
        AppUtils.addIcons(createDialog);
        createDialog.initOwner(owner);
        createDialog.initModality(Modality.APPLICATION_MODAL);
        // Closing through the window frame counts as a cancel, so showAndWait returns false.
        createDialog.setOnCloseRequest(event -> {
            cancel = true;
        });

        // Name field
        nameField = new TextField(name);
        nameField.setPromptText("Name (e.g. Example Studio Website)");
        // Only Escape is handled here, so pressing Enter in the name field does not submit the
        // dialog.
        nameField.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                cancel = true;
                createDialog.close();
            }
        });

        // Url field
        urlField = new TextField(url);
        urlField.setPromptText("URL (e.g. https://studio.example)");
        urlField.setOnKeyPressed(event -> {
            // Enter submits even while the Save button is disabled; saveLink's own checks still
            // reject a blank name with an alert.
            if(event.getCode() == KeyCode.ENTER) {
                saveLink();
            } else if (event.getCode() == KeyCode.ESCAPE) {
                cancel = true;
                createDialog.close();
            }
        });

        // Save button
        Button saveButton = new Button("Save");
        saveButton.getStyleClass().add("accent");
        saveButton.setDisable(true);
        saveButton.setOnAction(event -> saveLink());

        // Build Buttons
        Button cancelButton = new Button("Cancel");
        cancelButton.setOnAction(event -> {
            cancel = true;
            createDialog.close();
        });
        // Both listeners apply the same rule: the button is enabled only when each field is
        // non-blank after trimming, with the other field read at the moment of the change.
        urlField.textProperty().addListener((observable, oldValue, newValue) -> {
            saveButton.setDisable("".equals(nameField.getText().trim()) || newValue.trim().isEmpty());
        });
        nameField.textProperty().addListener((observable, oldValue, newValue) -> {
            saveButton.setDisable(newValue.trim().isEmpty() || urlField.getText().trim().isEmpty());
        });

        // Explanation label
        String msg = "Create a link / shortcut to include on the USB drive. This is most commonly a link to your website or portfolio for your client's future reference.";
        Label msgLabel = new Label(msg);
        msgLabel.setWrapText(true);
        msgLabel.setMaxWidth(400);

        Button testLink = new Button("Test Link");
        testLink.setOnAction(event -> testURL());
        Separator separator = new Separator();
        separator.setOrientation(Orientation.VERTICAL);
        HBox butBox = new HBox(10, testLink, separator, saveButton, cancelButton);
        butBox.setStyle("-fx-alignment: center-right;");

        // Build the layout
        Label header = new Label("Create Shortcut / Link");
        header.getStyleClass().add("title-4");
        header.setPadding(new Insets(0, 0, 20, 0));
        VBox layout = new VBox(10, header, msgLabel, nameField, urlField, butBox);
        VBox.setMargin(urlField, new Insets(0,0,20, 0));
        layout.setPadding(new Insets(20));
        stackPane = new StackPane(layout);

        // Set focus to the header when the dialog is shown
        createDialog.setOnShown(event -> header.requestFocus());

        // Set up the scene
        Scene createScene = new Scene(stackPane, 420, 320);
        AppUtils.applyAppStyles(createScene);
        createDialog.setScene(createScene);
    }

    /**
     * An invalid URL produces the "Bad URL" alert inside isValidUrl, so only URLs that pass are
     * handed to the browser.
     */
    private void testURL() {
        String url = urlField.getText().trim();
        if (isValidUrl(url)) {
            openUrl(url);
        }
    }

    /**
     * Any exception, from URI construction or from the browse call, ends in an error alert that
     * shows the exception message.
     */
    private void openUrl(String url) {
        if (Desktop.isDesktopSupported()) {
            try {
                Desktop.getDesktop().browse(new URI(url));
            } catch (Exception e) {
                e.printStackTrace();
                NotificationFactory.showAlert("Failed to open URL: " + e.getMessage(), "Error", owner, ButtonType.CLOSE);
            }
        } else {
            NotificationFactory.showAlert("We were unable to open your default browser to test the URL ", "Error", owner, ButtonType.CLOSE);
        }
    }

    /**
     * The name is checked against a character class of backslash, slash, colon, asterisk, question
     * mark, double quote, angle brackets and pipe. For example, "A/B:C" yields the alert text
     * "File name contains invalid characters: / :".
     */
    private boolean hasValidFileName() {
        String fileName = nameField.getText().trim();
        String invalidChars = "[\\\\/:*?\"<>|]"; // Regex for invalid file characters

        if (fileName == null || fileName.trim().isEmpty()) {
            NotificationFactory.showAlert("File name cannot be empty.", "Invalid File Name", owner, ButtonType.CLOSE);
            return false;
        }

        StringBuilder invalidFound = new StringBuilder();
        for (char c : fileName.toCharArray()) {
            if (String.valueOf(c).matches(invalidChars)) {
                invalidFound.append(c).append(' ');
            }
        }

        if (invalidFound.length() > 0) {
            NotificationFactory.showAlert("File name contains invalid characters: " + invalidFound.toString().trim(),
                    "Invalid File Name", owner, ButtonType.CLOSE);
            return false;
        }

        return true;
    }

    /**
     * Accepts only http or https schemes, matched case-insensitively, with a non-empty host.
     * "studio.example" fails because it has no scheme, and "mailto:x@y" fails on its scheme.
     * Because && binds tighter than ||, the test reads as (neither http nor https) or no host. On
     * failure this method shows the alert itself.
     */
    private boolean isValidUrl(String urlString) {
        boolean valid = true;
        try {
            URI uri = new URI(urlString);
            if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getHost() == null || uri.getHost().isEmpty()) {
                valid = false; // URL is not a valid http/https link
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
            valid = false; // URL is invalid
        }
        if (!valid) {
            String msg = "The URL you provided is not valid. The easiest way to fix this is to open a browser and navigate to the website you are trying to link to, and then copy and paste the URL here. ";
            NotificationFactory.showAlert(msg, "Bad URL", owner, ButtonType.CLOSE);
        }
        return valid;
    }

    private void saveLink() {
        // Short-circuiting checks the name first, so a bad name shows one alert and the URL is not
        // checked.
        if (hasValidFileName() && isValidUrl(urlField.getText().trim())) {
            cancel = false;
            createDialog.close();
        }
    }

    public String getUrl() {
        return urlField.getText().trim();
    }

    public String getName() {
        return nameField.getText().trim();
    }

    /**
     * Blocks until the dialog closes by any path.
     */
    public boolean showAndWait() {
        createDialog.showAndWait();
        return !cancel;
    }
}
