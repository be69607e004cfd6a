/*
 * Builds a callback-request form (name, phone, email, availability, time zone, note) with a
 * ProjectDataCollector below it, and checks it through the SupportView.SupportViewComponent
 * methods. validateForm clears all red outlines, re-checks phone, email and note, outlines the
 * failing fields and rebuilds the error sentence that getValidationErrors returns. Text and value
 * listeners remove a field's outline as soon as the user edits it. The getters return trimmed
 * values for whoever sends the request.
 */
package com.cyverel.components.support;

import atlantafx.base.controls.MaskTextField;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class CallbackView extends BorderPane implements SupportView.SupportViewComponent {
    private TextField nameField;
    private MaskTextField phone;
    private TextField email;
    private TextField availability;
    private ComboBox<String> timeZone;
    private TextArea note;
    private VBox inputPanel;
    private ProjectDataCollector projectDataCollector;
    /**
     * Stays empty until validateForm runs, so getValidationErrors returns "" before the first
     * validation.
     */
    private String validationErrors = "";

    public CallbackView() {
        buildView();
    }

    private void buildView() {
        nameField = new TextField();
        phone = new MaskTextField("999 999-9999");
        phone.setText("");
        email = new TextField();
        availability = new TextField();
        availability.setPromptText("E.g. 8am - 10am today");
        timeZone = new ComboBox<>(FXCollections.observableArrayList(
                "Eastern Time", "Central Time", "Mountain Time", "Pacific Time"
        ));
        note = new TextArea();

        inputPanel = new VBox(15);
        inputPanel.getChildren().addAll(
                labeled(nameField, "Name"),
                labeled(phone, "Phone"),
                labeled(email, "Email"),
                labeled(availability, "Availability"),
                labeled(timeZone, "Time Zone"),
                labeled(note, "Note")
        );

        projectDataCollector = new ProjectDataCollector();
        // The left inset pushes the collector right of the label column (70-pixel labels plus the
        // 15-pixel row gap is 85); the negative bottom inset lets it overlap space below.
        projectDataCollector.setPadding(new Insets(0, 0, -20, 90));
        projectDataCollector.setMinHeight(95);

        inputPanel.getChildren().add(projectDataCollector);

        setPadding(new Insets(40, 20, 0, 20));
        setCenter(inputPanel);

        // Each listener clears only its own field's outline, so a corrected field loses its red
        // border right away while the others keep theirs.
        nameField.textProperty().addListener((obs, oldVal, newVal) -> clearOutline(nameField));
        phone.textProperty().addListener((obs, oldVal, newVal) -> clearOutline(phone));
        email.textProperty().addListener((obs, oldVal, newVal) -> clearOutline(email));
        availability.textProperty().addListener((obs, oldVal, newVal) -> clearOutline(availability));
        note.textProperty().addListener((obs, oldVal, newVal) -> clearOutline(note));
        timeZone.valueProperty().addListener((obs, oldVal, newVal) -> clearOutline(timeZone));
    }

    @Override
    public String getValidationErrors() {
        return validationErrors;
    }

    @Override
    public boolean validateForm() {
        // Only phone, email and note are checked; name, availability and time zone never block the
        // form. If everything passes, the message still becomes "Please ." and the method returns
        // true, so read getValidationErrors only after a false result.
        boolean isValid = true;
        validationErrors = "Please ";
        // Clearing first means fields that were fixed since the last attempt are not left red.
        removeErrorOutline();

        // Every non-digit, such as the mask's space and dash, is stripped, so "555 123-4567"
        // becomes "5551234567" and passes the ten-digit check.
        String phoneText = phone.getText().replaceAll("[^0-9]", "");
        if (phoneText.isEmpty()) {
            validationErrors = addNote(validationErrors, "enter a phone number");
            setErrorOutline(phone);
            isValid = false;
        } else if (!phoneText.matches("\\d{10}")) {
            validationErrors = addNote(validationErrors, "enter a valid phone number");
            setErrorOutline(phone);
            isValid = false;
        }

        String emailText = email.getText().trim();
        if (emailText.isEmpty()) {
            validationErrors = addNote(validationErrors, "enter an email");
            setErrorOutline(email);
            isValid = false;
        } else if (!emailText.matches("^[A-Za-z0-9+_.-]+@(.+)$")) {
            validationErrors = addNote(validationErrors, "enter a valid email");
            setErrorOutline(email);
            isValid = false;
        }
        // Checked without trimming, unlike phone and email, so a note of only spaces counts as
        // present.
        if (note.getText().isEmpty()) {
            validationErrors = addNote(validationErrors, "enter a note");
            setErrorOutline(note);
            isValid = false;
        }
        validationErrors += ".";
        return isValid;
    }

    /**
     * The first addition follows "Please " directly; later ones get " and ", so a missing phone
     * and note gives "Please enter a phone number and enter a note.".
     */
    private String addNote(String errors, String addition) {
        if (!"Please ".equals(errors)) {
            errors = errors.concat(" and ");
        }
        errors = errors.concat(addition);
        return errors;
    }

    @Override
    public ProjectDataCollector getProjectDataCollector() {
        return projectDataCollector;
    }

    /**
     * The 70-pixel minimum label width keeps every field in the same column; the 5-pixel top
     * padding lowers the label toward the field's text.
     */
    private HBox labeled(Node field, String text) {
        HBox box = new HBox(15);
        Label label = new Label(text + ":");
        label.setPadding(new Insets(5, 0, 0, 0));
        label.setMinWidth(70);
        box.getChildren().addAll(label, field);
        return box;
    }

    private void setErrorOutline(Node node) {
        node.setStyle("-fx-border-color: red; -fx-border-width: 2px;");
    }

    @Override
    public void removeErrorOutline() {
        clearOutline(nameField);
        clearOutline(phone);
        clearOutline(email);
        clearOutline(availability);
        clearOutline(timeZone);
        clearOutline(note);
    }

    /**
     * Setting "" drops the node's whole inline style, not just the border.
     */
    private void clearOutline(Node node) {
        node.setStyle("");
    }

    // Getters
    public String getName() { return nameField.getText().trim(); }
    public String getEmail() { return email.getText().trim(); }
    /**
     * Returns the masked text with its separators, not the digits-only form used in validation.
     */
    public String getPhone() { return phone.getText().trim(); }
    public String getAvailability() { return availability.getText().trim(); }
    /**
     * A ComboBox with nothing chosen yields null, mapped here to "".
     */
    public String getTimeZone() { return timeZone.getValue() == null ? "" : timeZone.getValue(); }
    public String getNote() { return note.getText().trim(); }
}
