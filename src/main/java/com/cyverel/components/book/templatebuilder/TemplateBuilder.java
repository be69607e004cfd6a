/*
 * Builds a pane that shows the template-builder web page in a WebView, with a scrollable
 * TemplateBuilderPanel on its left. The page and the panel share one CanvasJSBridge created on the
 * view's engine, so both work through the same bridge. showWizardDialog places this pane as the
 * root of a new application-modal stage sized to the owner window.
 */
package com.cyverel.components.book.templatebuilder;

import com.cyverel.utils.AppUtils;
import com.cyverel.utils.WebEngineUtils;
import com.cyverel.utils.WindowsTitleBar;

import java.beans.PropertyChangeListener;

import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

public class TemplateBuilder extends StackPane
{
    private WebView webView;
    private WebEngine webEngine;
    private CanvasJSBridge jsBridge;
    private TemplateBuilderPanel templateBuilderPanel = null;

    public TemplateBuilder()
    {
        buildView();
    }

    /**
     * A minimum of 0 and a maximum of Double.MAX_VALUE on both this pane and the web view let them
     * shrink and stretch with the window instead of holding the web view's preferred size.
     */
    private void buildView()
    {
        // Prevent StackPane from growing to preferred size of children.
        BorderPane borderPane = new BorderPane();
        getChildren().add(borderPane);
        setMinSize(0, 0);
        setPrefSize(USE_COMPUTED_SIZE, USE_COMPUTED_SIZE);
        setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        webView = new WebView();
        webEngine = webView.getEngine();
        WebEngineUtils.isolateUserDataDirectory(webEngine, "template-builder-webview-");
        webEngine.setJavaScriptEnabled(true);
        webView.setMinSize(0, 0);
        webView.setPrefSize(USE_COMPUTED_SIZE, USE_COMPUTED_SIZE);
        webView.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        borderPane.setCenter(webView);
        // The bridge must exist before the panel, because the panel is constructed with it and the
        // same engine.
        jsBridge = new CanvasJSBridge(webView.getEngine());
        templateBuilderPanel = new TemplateBuilderPanel(jsBridge, webEngine);
        borderPane.setLeft(new ScrollPane(templateBuilderPanel));
    }

    /**
     * Returns false right after show() without waiting for the dialog to close. JavaFX refuses a
     * root node that is already the root of another Scene, so one instance can back only one
     * dialog.
     */
    public boolean showWizardDialog(Window owner)
    {
        Stage window = new Stage();
        WindowsTitleBar.applyDialog(window);
        window.initOwner(owner);
        window.initModality(Modality.APPLICATION_MODAL);
        window.setOnCloseRequest(event -> { window.close(); event.consume(); });
        Scene builderScene = new Scene(this, owner.getWidth(), owner.getHeight());
        AppUtils.applyAppStyles(builderScene);
        window.setScene(builderScene);
        window.show();
        return false;
    }

    public void addPropertyChangeListener(PropertyChangeListener pce)
    {
    }
}
