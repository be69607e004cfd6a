/*
 * Shows a modal dialog that asks for a project name. showAndWait blocks until the dialog closes
 * and returns the trimmed name, or null if the user cancelled with the window's close button,
 * Escape or Cancel. Save and Enter both go through saveProject, which closes the dialog only when
 * the trimmed name is not empty.
 */
package com.cyverel.components.project;

import com.cyverel.ApplicationController;
import com.cyverel.utils.AppUtils;
import com.cyverel.utils.NotificationFactory;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TitledPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

public class CreateProject {

    private Window owner;
    /**
     * Set on every cancel path and left false when saving, so showAndWait can tell the two
     * outcomes apart.
     */
    private boolean cancel = false;
    private Stage createDialog;
    private TextField projectNameField;
    private StackPane stackPane = null;
    private boolean showWelcome = true;

    public CreateProject(Window owner, boolean showWelcomeMsg) {
        this.owner = owner;
        this.showWelcome = showWelcomeMsg;
        buildView();
    }

    private void buildView() {
        createDialog = new Stage();
        AppUtils.addIcons(createDialog);
        createDialog.initOwner(owner);
        createDialog.initModality(Modality.APPLICATION_MODAL);
        // Covers closing from the window itself.
        createDialog.setOnCloseRequest(event -> {
            cancel = true;
        });

        projectNameField = new TextField();
        projectNameField.setPromptText("Enter project name...");
        projectNameField.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                saveProject();
            } else if (event.getCode() == KeyCode.ESCAPE) {
                // Stage.close() does not fire a close request, so each programmatic cancel sets
                // the flag itself.
                cancel = true;
                createDialog.close();
            }
        });
        // Block leading whitespace; trailing whitespace is trimmed when the name is read
        projectNameField.setTextFormatter(new TextFormatter<>(change -> {
           // Changes that only move the selection or caret pass through untouched.
           if (!change.isContentChange()) {
               return change;
           }
           String newText = change.getControlNewText();
           String trimmedStart = newText.replaceFirst("^\\s+", "");
           if (trimmedStart.length() != newText.length()) {
               // Replaces the whole field with the stripped text. Example: pasting "  ab" into an
               // empty field gives "ab", with 2 chars removed, so the caret moves from 4 to 2.
               change.setRange(0, change.getControlText().length());
               change.setText(trimmedStart);
               int removed = newText.length() - trimmedStart.length();
               change.setCaretPosition(Math.max(0, change.getCaretPosition() - removed));
               change.setAnchor(Math.max(0, change.getAnchor() - removed));
           }
           return change;
        }));

        Button saveButton = new Button("Save");
        // Starts disabled because the field starts empty.
        saveButton.setDisable(true);
        saveButton.setOnAction(e -> saveProject());

        Button cancelButton = new Button("Cancel");
        cancelButton.setOnAction(e -> {
            cancel = true;
            createDialog.close();
        });

        projectNameField.textProperty().addListener((obs, oldVal, newVal) -> {
            // Whitespace-only text keeps Save disabled.
            saveButton.setDisable(newVal.trim().isEmpty());
        });

        String msg = this.showWelcome ? "Please start by entering in a name for your first project:"
                : "Enter the name of the new project:";
        VBox layout = new VBox(10,
                new Label(msg),
                projectNameField,
                new HBox(10, saveButton, cancelButton)
        );
        layout.setStyle("-fx-padding: 10 0 10 0;");
        // Index 2 is the button row, so this depends on the order of the VBox's children.
        layout.getChildren().get(2).setStyle("-fx-alignment: center-right;");

        msg = this.showWelcome ? "Welcome to " + ApplicationController.getApplicationBrandName() + "!" : "Create New Project";
        TitledPane createProjectPane = new TitledPane(msg, layout);
        createProjectPane.setCollapsible(false);

        stackPane = new StackPane(createProjectPane);
        createDialog.setOnShown(event -> {
            // Centering and focus happen once the stage is showing, after its size is known.
            AppUtils.centerStageToWindow(createDialog, owner);
            projectNameField.requestFocus();
        });
        Scene createScene = new Scene(stackPane, showWelcome ? 420 : 400, 200);
        AppUtils.applyAppStyles (createScene);
        createDialog.setScene(createScene);
    }

    private void saveProject() {
        String projectName = projectNameField.getText().trim();
        // This check is still needed because Enter reaches saveProject even while the Save button
        // is disabled.
        if (projectName.isEmpty()) {
            NotificationFactory.showWarningNotification("Please enter a project name.", stackPane);
        } else {
            // Closes without setting cancel, so showAndWait returns the name.
            createDialog.close();
        }
    }

    public String showAndWait() {
        createDialog.showAndWait();
        // The field is trimmed again here, so trailing spaces never reach the caller.
        return cancel ? null : projectNameField.getText().trim();
    }
}
