/*
 * Builds a support-ticket form with name, email and message rows plus a ProjectDataCollector, and
 * checks it through the SupportView.SupportViewComponent methods. validateForm checks email and
 * message, outlines failing fields in red and builds the sentence returned by getValidationErrors.
 * It never clears outlines itself and there are no edit listeners, so red borders remain until
 * removeErrorOutline is called.
 */
package com.cyverel.components.support;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class CreateTicketView extends BorderPane implements SupportView.SupportViewComponent {
    private TextField nameField;
    private TextField email;
    private TextArea message;
    private VBox inputPanel;
    private ProjectDataCollector projectDataCollector;
    private String validationErrors = "";

    public CreateTicketView() {
        buildView();
    }

    private void buildView() {
        nameField = new TextField();
        email = new TextField();
        message = new TextArea();

        inputPanel = new VBox(15);

        // The three rows share an inner box so the collector sits as a separate child of
        // inputPanel beneath them.
        VBox box = new VBox(15);
        box.getChildren().addAll(
                create(nameField, "Name"),
                create(email, "Email"),
                create(message, "Message")
        );

        inputPanel.getChildren().addAll(box);
        projectDataCollector = new ProjectDataCollector();
        // The left inset of 85 moves the collector past the label column (70-pixel labels plus the
        // 10-pixel row gap is 80).
        projectDataCollector.setPadding(new Insets(0, 0, 0, 85));
        projectDataCollector.setMinHeight(90);
        inputPanel.getChildren().add(projectDataCollector);

        setPadding(new Insets(40, 20, 0, 20));
        setCenter(inputPanel);
    }

    @Override
    public String getValidationErrors() {
        return validationErrors;
    }

    @Override
    public boolean validateForm() {
        // Name is never checked. If both checks pass, the message is "Please ." and the result is
        // true.
        boolean isValid = true;
        validationErrors="Please ";

        if (email.getText().isEmpty()) {
            validationErrors = addNote(validationErrors, "enter in an email");
            setErrorOutline(email);
            isValid = false;
        } else if (!isValidEmail(email.getText())) {
            validationErrors = addNote(validationErrors, "enter a valid email");
            setErrorOutline(email);
            isValid = false;
        }

        // A message of only spaces passes this test.
        if (message.getText().isEmpty()) {
            validationErrors = addNote(validationErrors, "enter a message");
            setErrorOutline(message);
            isValid = false;
        }
        validationErrors += ".";
        return isValid;
    }

    /**
     * Same joining as the callback form: the first addition follows "Please ", later ones get "
     * and ", e.g. "Please enter in an email and enter a message.".
     */
    private String addNote(String errors, String addition) {
        if (!"Please ".equals(errors)) {
            errors = errors.concat(" and ");
        }
        errors = errors.concat(addition);
        return errors;
    }

    private boolean isValidEmail(String email) {
        // Needs one or more letters, digits or "+_.-" characters, then "@", then anything
        // non-empty.
        String emailRegex = "^[A-Za-z0-9+_.-]+@(.+)$";
        return email.matches(emailRegex);
    }

    @Override
    public ProjectDataCollector getProjectDataCollector() {
        return projectDataCollector;
    }

    private HBox create(Node node, String label) {
        Label l = new Label(label + ":");
        l.setMinWidth(70);
        l.setPadding(new Insets(5,0,0,0));
        HBox hbox = new HBox(10);
        hbox.getChildren().addAll(l, node);
        return hbox;
    }

    private void setErrorOutline(Node node) {
        node.setStyle("-fx-border-color: red; -fx-border-width: 2px;");
    }

    /**
     * Callers need this before re-validating, since validateForm only adds outlines.
     */
    @Override
    public void removeErrorOutline() {
        removeErrorOutline(nameField);
        removeErrorOutline(email);
        removeErrorOutline(message);
    }

    private void removeErrorOutline(Node node) {
        node.setStyle("");
    }

    // Getters
    public String getName() { return nameField.getText().trim(); }
    public String getEmail() { return email.getText().trim(); }
    public String getMessageText() { return message.getText().trim(); }
}
