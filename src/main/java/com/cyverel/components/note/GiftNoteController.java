package com.cyverel.components.note;

import com.cyverel.ApplicationController;
import com.cyverel.components.project.ProjectController;
import com.cyverel.models.product.GiftNote;
import com.cyverel.models.product.Product;
import com.cyverel.utils.NotificationFactory;
import com.cyverel.utils.ProjectPathResolver;
import com.cyverel.utils.WebEngineUtils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.concurrent.Worker;
import javafx.scene.control.ButtonType;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import netscape.javascript.JSObject;

/**
 * Handles the lifecycle of the gift note including bridging the canvas to user interactions.
 */
public class GiftNoteController {

    protected PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private Stage stage = null;
    private GiftNote giftNote = null;
    private String orgLastModified;
    private GiftNoteJSBridge jsBridge;
    private ProjectPathResolver pathResolver;

    private boolean bridgeReady = false;
    private final List<Runnable> pendingBridgeCalls = new ArrayList<>();
    private ProjectController projectController;

    private WebView webView;

    /**
     * A new controller for the gift note designer.
     *
     * @param giftNote The gift note to encapsulate and manage.
     * @param stage The stage owned by the designer.
     */
    public GiftNoteController(GiftNote giftNote, Stage stage, ProjectPathResolver pathResolver, ProjectController projectController) {
        this.stage = stage;
        this.giftNote = giftNote;
        this.pathResolver = pathResolver;
        this.projectController = projectController;

        // Consuming the close request keeps the window open until handleCancel decides whether to
        // hide it.
        stage.setOnCloseRequest(event -> {
            event.consume();
            handleCancel();
        });
        stage.setOnHidden(event -> {
            event.consume();
            handleClosed();
        });
    }

    WebView buildWebView() {
        webView = new WebView();
        WebEngine webEngine = webView.getEngine();

        // The isolated user data directory keeps this view's storage apart from other web views.
        WebEngineUtils.isolateUserDataDirectory(webEngine, "gift-note-webview-"); // Give the gift note web view its own user data directory

        jsBridge = new GiftNoteJSBridge(webEngine, giftNote, pathResolver);

        webEngine.setJavaScriptEnabled(true);

        webEngine.getLoadWorker().stateProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == Worker.State.SUCCEEDED) {
                // A load that finishes after dispose() has started must not rebind the bridge.
                if (jsBridge.isDisposing()) return;

                JSObject window = (JSObject) webEngine.executeScript("window");
                // The bridge is exposed to the page's JavaScript as window.javaBridge.
                window.setMember("javaBridge", jsBridge);

                jsBridge.initGiftNote();
                // The baseline timestamp is read after init, so wasModified() compares against the
                // state right after loading.
                setLastModified(giftNote);

                // Ensure that any calls to the JS happen after it has been loaded.
                bridgeReady = true;
                for (Runnable r : pendingBridgeCalls) r.run();
                pendingBridgeCalls.clear();
            }
        });

        String path = ApplicationController.localWebServer.buildURL("gift-note/index.html");
        webView.getEngine().load(path);
        return webView;
    }

    void reloadCanvas() {
        webView.getEngine().reload();
    }

    private void setLastModified(GiftNote giftNote) {
        if (giftNote == null) {
            orgLastModified = null;
            return;
        }
        orgLastModified = giftNote.getLastModified();
    }

    public void runWhenBridgeReady(Runnable action) {
        // Once ready, actions run at once on the calling thread; before that they wait for the
        // first successful load.
        if (bridgeReady) {
            action.run();
        } else {
            pendingBridgeCalls.add(action);
        }
    }

    public void callJavaScriptFunction(String message) {
        runWhenBridgeReady(() -> jsBridge.callJS("showMessageFromJava", message));
    }

    /**
     * Generate a PDF from the gift note.
     *
     * @param exportCallback Callback to handle the PDF file. Not invoked if PDF generation fails.
     * @param errorHandler Callback to handle the error on PDF generation failure. Not invoked if PDF generation succeeds.
     */
    public void generatePDF(Consumer<File> exportCallback, Consumer<Exception> errorHandler) {
        runWhenBridgeReady(() -> {
            jsBridge.generatePDF(exportCallback, errorHandler);
        });
    }

    /**
     * Split out from constructor to allow updating the gift note without closing the designer.
     */
    void setGiftNote(GiftNote giftNote) {
        this.giftNote = giftNote;
        // The baseline is reset so the new note starts out unmodified.
        setLastModified(giftNote);
        runWhenBridgeReady(() -> {
            jsBridge.setGiftNote(giftNote);
        });
    }

    /**
     * Handle cancellation requests from the GUI.
     */
    void handleCancel() {
        if (wasModified()) {
            // A true result means the user chose to keep editing, so the window stays open.
            if (showCancelSaveNote()) return;

            // Restore the current document in the case of a modification and a cancel.
            pcs.firePropertyChange("restore-backup", null, giftNote);
            stage.hide();
            reloadCanvas();
        } else {
            stage.hide();
        }
    }

    private boolean wasModified() {
        String curLastMod = giftNote.getLastModified();
        // With no baseline, meaning the page never loaded, the note always counts as unmodified.
        // curLastMod must not be null once a baseline exists.
        return orgLastModified != null && !curLastMod.equals(orgLastModified);
    }

    /**
     * Handles save and close events from the GUI.
     */
    void handleSaveAndClose() {
        jsBridge.saveDefaultIfChecked();

        // The note is marked completed only when it was edited and is not completed already.
        if (giftNote.getStatus() != Product.ProductStatus.COMPLETED && wasModified()) {
            projectController.updateProductStatus(giftNote, Product.ProductStatus.COMPLETED);
        }
        stage.hide();
    }

    /**
     * Handles a window-close event from the GUI.
     */
    private void handleClosed() {
        pcs.firePropertyChange("designer-closed", null, giftNote);
    }

    // Returns true when the user chose "Cancel", i.e. keeps editing.
    private boolean showCancelSaveNote() {
        String msg = "Do you want to discard the changes you made to the gift note?";

        int result = NotificationFactory.showAlert(
                msg,
                "Discard Changes?",
                stage.getOwner(),
                new ButtonType("Cancel"),
                new ButtonType("Discard & Close")
        );
        // Index 0 is the first button, "Cancel".
        return result == 0;
    }

    public void addPropertyChangeListenerOnce(PropertyChangeListener listener) {
        // Removing before adding keeps the same listener from being registered twice.
        pcs.removePropertyChangeListener(listener);
        pcs.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListenerOnce(String propertyName, PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(propertyName, listener);
        pcs.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(propertyName, listener);
    }
}
