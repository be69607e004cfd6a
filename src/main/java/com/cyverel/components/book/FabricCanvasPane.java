/*
 * Hosts the controller's WebView and holds back calls into the JavaScript bridge until the page
 * has loaded. The constructor posts setup to the JavaFX thread, where the pane adds the WebView,
 * listens for the load to succeed and then starts loading the page. On success the bridge is
 * exposed to scripts, the designer is initialised, the loaded flag completes and queued actions
 * are released. Each public command goes through enqueue, so callers may use them before or after
 * the load.
 */
package com.cyverel.components.book;

import com.cyverel.ApplicationController;
import com.cyverel.components.book.templatebuilder.CanvasJSBridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import netscape.javascript.JSObject;

public class FabricCanvasPane extends StackPane {

	private final BookDesignerJSBridge jsBridge;
	/**
	 * Completes on the first successful load that happens while the bridge is not disposing;
	 * enqueue and isTemplatesDrawerShowing read it to decide between queuing and acting.
	 */
	private final CompletableFuture<Void> loaded = new CompletableFuture<>();
	/**
	 * Synchronized because enqueue can be called from any thread while the load listener drains
	 * the list on the JavaFX thread.
	 */
	private final List<Runnable> pending = Collections.synchronizedList(new ArrayList<>());

	public FabricCanvasPane(BookController bookController) {
		this.jsBridge = bookController.getJsBridge();
		initializeInBackground(bookController);
	}

	private void initializeInBackground(BookController bookController) {
		long start = System.currentTimeMillis();

		Platform.runLater(() -> {
			// Let this pane and the WebView shrink freely so the WebView's own
			// natural size is not imposed on the ancestors.
			setMinSize(0, 0);
			setPrefSize(USE_COMPUTED_SIZE, USE_COMPUTED_SIZE);
			setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

			WebView webView = bookController.getWebView();
			WebEngine webEngine = webView.getEngine();
			webView.setMinSize(0, 0);
			webView.setPrefSize(-1, -1);
			webView.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
			getChildren().add(webView);

			webEngine.getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> {
				if (newState == Worker.State.SUCCEEDED && !jsBridge.isDisposing()) {
					// Scripts reach Java through window.javaBridge, so it is set before
					// initDesigner and before any queued action runs.
					JSObject window = (JSObject) webEngine.executeScript("window");
					window.setMember("javaBridge", jsBridge);
					jsBridge.initDesigner();

					long elapsed = System.currentTimeMillis() - start;
					System.out.println("FabricCanvasPane: loaded in " + elapsed + "ms");

					loaded.complete(null);
					// Each queued entry only posts its action with runLater, so the actions run
					// afterwards in the order they were queued.
					synchronized (pending) {
						pending.forEach(Runnable::run);
						pending.clear();
					}
				}
			});

			String path = "book/index.html";
			webEngine.load(ApplicationController.localWebServer.buildURL(path));
		});

	}

	/**
	 * Either path ends with the action running on the JavaFX thread.
	 */
	private void enqueue(Runnable action) {
		if (!loaded.isDone()) {
			pending.add(() -> Platform.runLater(action));
		} else {
			Platform.runLater(action);
		}
	}

	public void initAutobuild() {
		enqueue(jsBridge::initAutobuild);
	}

	public void handleNavigation(BookNavigationEvent event) {
		enqueue(() -> jsBridge.navigate(event));
	}

	public void setDesignMode() {
		enqueue(() -> jsBridge.setMode(CanvasJSBridge.MODE.EMBEDDED));
	}

	public void openTemplatesDrawer() {
		enqueue(() -> jsBridge.openTemplatesDrawer());
	}

	public boolean isTemplatesDrawerShowing() {
		if (!Platform.isFxApplicationThread()) {
			throw new IllegalStateException("isTemplatesDrawerShowing() must be called on the JavaFX Application Thread");
		}
		// Before the load completes this returns false without calling the bridge.
		return loaded.isDone() && jsBridge.isTemplatesDrawerShowing();
	}

	public void updateNavigationLabels() {
		enqueue(() -> jsBridge.updateNavigationLabels());
	}
}
