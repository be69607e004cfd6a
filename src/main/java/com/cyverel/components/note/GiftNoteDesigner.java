package com.cyverel.components.note;

import com.cyverel.components.project.ProjectController;
import com.cyverel.models.product.GiftNote;
import com.cyverel.utils.AppUtils;
import com.cyverel.utils.ProjectPathResolver;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Handles the user interactions with the gift note.
 */
public class GiftNoteDesigner extends StackPane {

    private Stage stage;
    private WebView webView;
    private Window parent;
    private GiftNote giftNote;
    private GiftNoteController controller = null;

    public GiftNoteDesigner(GiftNote giftNote, ProjectPathResolver pathResolver, Window parent, ProjectController projectController) {
        this.parent = parent;
        this.giftNote = giftNote;
        init(pathResolver, projectController);
    }

    private void init(ProjectPathResolver pathResolver, ProjectController projectController) {
        stage = new Stage();
        AppUtils.addIcons(stage);
        stage.initOwner(parent);

        controller = new GiftNoteController(giftNote, stage, pathResolver, projectController);
        // The web view starts loading here, before the stage is shown.
        webView = controller.buildWebView();
        BorderPane root = new BorderPane();
        root.setCenter(webView);

        Button cancelButton = new Button("Cancel");
        Button saveAndCloseButton = new Button("Save and Close");
        saveAndCloseButton.getStyleClass().add("accent");

        cancelButton.setOnAction(e -> controller.handleCancel());
        saveAndCloseButton.setOnAction(e -> controller.handleSaveAndClose());

        HBox buttonBox = new HBox(10, saveAndCloseButton, cancelButton);
        buttonBox.setStyle("-fx-padding: 10; -fx-alignment: center-right;");

        root.setBottom(buttonBox);
        this.getChildren().add(root);

        // The designer pane is the scene root, with the web view above a right-aligned button bar.
        Scene scene = new Scene(this, 1024, 800);
        AppUtils.applyAppStyles(scene);

        stage.setScene(scene);
        stage.setTitle("Gift Note");
    }

    /**
     * Split out from constructor to allow updating the gift note without closing the designer.
     *
     * @param giftNote The gift note to manage. This can be updated later via setGiftNote()
     */
    public void setGiftNote(GiftNote giftNote) {
        this.giftNote = giftNote;
        // The controller defers pushing the note to the page until the bridge is ready.
        controller.setGiftNote(giftNote);
    }

    public void show() {
        stage.show();
    }

    public void hide() {
        stage.hide();
    }

    /**
     * Get the stage owned by this designer.
     */
    public Stage getStage() {
        return stage;
    }

    /**
     * Get the gift note managed by this designer.
     *
     * @return The gift note.
     */
    public GiftNote getGiftNote() {
        return giftNote;
    }

    /**
     * Generate a PDF from the gift note.
     *
     * @param exportCallback Callback to handle the PDF file. Not invoked if PDF generation fails.
     * @param errorHandler Callback to handle the error on PDF generation failure. Not invoked if PDF generation succeeds.
     */
    public void generatePDF(Consumer<File> exportCallback, Consumer<Exception> errorHandler)
            throws IOException {
        // Returns before the PDF exists; the result arrives later through the callbacks.
        controller.generatePDF(exportCallback, errorHandler);
    }

    /**
     * Register a listener to be notified of events specific to this gift note only.
     * Events fired by the controller:
     * <ul>
     * <li><strong>restore-backup (GiftNote)</strong> - changes were discarded on cancel.</li>
     * <li><strong>designer-closed (GiftNote)</strong> - the designer window was hidden.</li>
     * </ul>
     *
     * @param listener The property change listener to be notified of events.
     */
    public void addPropertyChangeListenerOnce(PropertyChangeListener listener) {
        // Remove-then-add leaves one registration however often it is called.
        controller.removePropertyChangeListener(listener);
        controller.addPropertyChangeListenerOnce(listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        // Despite the name, this also replaces an earlier registration of the same listener for
        // that property.
        controller.removePropertyChangeListener(propertyName, listener);
        controller.addPropertyChangeListenerOnce(propertyName, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        controller.removePropertyChangeListener(listener);
    }
}
