/*
 * Hosts the flip-pad cover designer: a WebView loads the page from the local web server and, once
 * loading succeeds, exposes a FlipPadJSBridge to it as window.javaBridge. Image files dragged onto
 * the view go to the bridge, and a drop overlay is shown or hidden through page script. For the
 * front cover, a right-hand column holds full-frame and bordered layout toggles whose selection is
 * kept in step with the bridge in both directions. For the back cover, that column is a
 * fixed-width empty spacer. The suppressLayoutActions flag is shared by these paths so that
 * selection changes made by code are not sent back to the bridge.
 */
package com.cyverel.components.flippad;

import com.cyverel.ApplicationController;
import com.cyverel.models.product.FlipPad;
import com.cyverel.utils.ProjectPathResolver;
import com.cyverel.utils.Resources;
import com.cyverel.utils.WebEngineUtils;

import java.io.File;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import netscape.javascript.JSObject;

public class FlipPadCover extends BorderPane {

	public static final String COVER_FRONT = "front";
	public static final String COVER_BACK = "back";

	/**
	 * Last overlay state sent to the page, so a steady stream of drag-over events runs the show
	 * script only once.
	 */
	private boolean dropOverlayVisible = false;
    private WebView webView;
    private FlipPadJSBridge jsBridge;
    private FlipPad flipPad;
    private ProjectPathResolver pathResolver;
    private ToggleButton fullBtn;
    private ToggleButton borderedBtn;
    private ToggleGroup layoutGroup;
    /**
     * True while code changes the toggle selection; every place that sets it resets it right
     * after.
     */
    private boolean suppressLayoutActions = false;

    /**
     * Shared by the toggle column and the back-side spacer, so the WebView keeps the same width
     * when switching sides.
     */
    private static final double LAYOUT_COL_WIDTH = 90;

	public FlipPadCover(FlipPad flipPad, ProjectPathResolver pathResolver) {
		this.flipPad = flipPad;
		this.pathResolver = pathResolver;

		webView = buildWebView();

		setCenter(webView);
	}

	WebView buildWebView() {
		WebView webView = new WebView();
		WebEngine webEngine = webView.getEngine();
		WebEngineUtils.isolateUserDataDirectory(webEngine, "flip-pad-cover-webview-");
		// jsBridge is assigned here, before any listener that uses it, and the other methods rely
		// on it.
		jsBridge = new FlipPadJSBridge(webView, flipPad, pathResolver, this);
		webEngine.setJavaScriptEnabled(true);

		webEngine.getLoadWorker().stateProperty()
			.addListener((observable, oldValue, newValue) -> {
				// The bridge is injected and the designer initialised only after a successful load
				// and never while the bridge is disposing; an init failure is printed, not
				// rethrown.
				if (newValue == Worker.State.SUCCEEDED && !jsBridge.isDisposing()) {
					Platform.runLater(() -> {
						JSObject jsobj = (JSObject) webEngine.executeScript("window");
						jsobj.setMember("javaBridge", jsBridge);
						try {
							jsBridge.initCoverDesigner();
						} catch (Exception e) {
							e.printStackTrace();
						}
					});
				}
			});

		// Handle file drag-over
		webView.setOnDragOver(event -> {
		    Dragboard db = event.getDragboard();
		    boolean isImage = false;
		    if (db.hasFiles()) {
		        // Only the first dragged file is checked, by its lower-cased extension:
		        // "Photo.PNG" becomes "photo.png" and is accepted. For any other file no transfer
		        // mode is accepted, so the view refuses the drop.
		        File file = db.getFiles().get(0);
		        String name = file.getName().toLowerCase();
		        isImage = name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
		        		|| name.endsWith(".bmp") || name.endsWith(".gif")
		        		|| name.endsWith(".tif") || name.endsWith(".tiff");
		        if (isImage) {
		            event.acceptTransferModes(TransferMode.COPY);
		        }
		    }
		    if (isImage) {
		        setDropOverlay(true);
		    }
		    event.consume();
		});

		webView.setOnDragExited(event -> {
		    setDropOverlay(false);
		    event.consume();
		});

		// Handle file drop
		webView.setOnDragDropped(event -> {
		    // The overlay is cleared first so it disappears even if handling the image throws.
		    setDropOverlay(false);
		    Dragboard db = event.getDragboard();
		    // A drop without files still reports success; only an exception from
		    // handleImageDropped marks the drop as failed.
		    boolean success = true;
		    if (db.hasFiles()) {
		        File file = db.getFiles().get(0);
		        try {
		            jsBridge.handleImageDropped(file);
		        } catch (Exception e) {
		            e.printStackTrace();
		            success = false;
		        }
		    }
		    event.setDropCompleted(success);
		    event.consume();
		});

		// Force resize Fabric canvases on WebView resize
		webView.widthProperty().addListener((observable, oldValue, newValue) -> {
			// The && guard makes this a no-op until the page defines resizeFabricCanvases, because
			// resizes can happen before loading finishes.
			webView.getEngine().executeScript("window.resizeFabricCanvases && window.resizeFabricCanvases()");
		});
		webView.heightProperty().addListener((observable, oldValue, newValue) -> {
			webView.getEngine().executeScript("window.resizeFabricCanvases && window.resizeFabricCanvases()");
		});

		// Load the cover designer page
		webView.getEngine().load(ApplicationController.localWebServer.buildURL("flip-pad/index.html"));

		return webView;
	}

	private void setDropOverlay(boolean visible) {
	    if (visible == dropOverlayVisible) return;
	    dropOverlayVisible = visible;
	    String fn = visible
	        ? "window.showDropOverlay && window.showDropOverlay()"
	        : "window.hideDropOverlay && window.hideDropOverlay()";
	    this.webView.getEngine().executeScript(fn);
	}

	/**
	 * Needs jsBridge from buildWebView; each call builds new buttons and a new group and replaces
	 * the right column.
	 */
	private void addLayoutOptions() {
		fullBtn = new ToggleButton("full-frame", new ImageView(
				new Image(Resources.getResourceAsStream("images/layout-fullframe.png"))));
		fullBtn.setContentDisplay(ContentDisplay.TOP);
		fullBtn.getStyleClass().remove("flat");
		borderedBtn = new ToggleButton("bordered", new ImageView(
				new Image(Resources.getResourceAsStream("images/layout-bordered.png"))));
		borderedBtn.setContentDisplay(ContentDisplay.TOP);
		borderedBtn.getStyleClass().remove("flat");

		layoutGroup = new ToggleGroup();
		fullBtn.setToggleGroup(layoutGroup);
		borderedBtn.setToggleGroup(layoutGroup);

		// If a toggle is clicked while already selected,
		// just consume the event (ignore it)
		EventHandler<MouseEvent> consumeIfSelected = e -> {
			// Consuming the press on an already selected button stops a ToggleButton click from
			// clearing the only chosen layout.
			ToggleButton tb = (ToggleButton) e.getSource();
			if (tb.isSelected()) {
				// Stop this click from reaching selection logic
				e.consume();
			}
		};
		// Intercept the click before the ToggleGroup sees it
		fullBtn.addEventFilter(MouseEvent.MOUSE_PRESSED, consumeIfSelected);
		borderedBtn.addEventFilter(MouseEvent.MOUSE_PRESSED, consumeIfSelected);

		// Initialize selection from the bridge's current layout (actions suppressed)
		suppressLayoutActions = true;
		// The start selection mirrors the bridge; suppression keeps it from being pushed back as a
		// user choice.
		if (jsBridge.isFullFrameLayout()) {
			layoutGroup.selectToggle(fullBtn);
		} else {
			layoutGroup.selectToggle(borderedBtn);
		}
		suppressLayoutActions = false;

		// The listeners react only to later changes, so the refresh calls apply the style class to
		// the current selection.
		applyTransparentWhenUnselected(fullBtn);
		applyTransparentWhenUnselected(borderedBtn);
		refreshTransparentClass(fullBtn);
		refreshTransparentClass(borderedBtn);

		// When selection changes, apply the chosen layout via the bridge
		layoutGroup.selectedToggleProperty().addListener((obs, oldT, newT) -> {
			if (suppressLayoutActions)
				return;

			// Prevent deselection: re-select the previous toggle instead
			if (newT == null) {
				// A ToggleGroup allows an empty selection; the old toggle is selected again under
				// suppression so one layout always stays chosen.
				suppressLayoutActions = true;
				layoutGroup.selectToggle(oldT);
				suppressLayoutActions = false;
				return;
			}

			// User chose a valid layout
			if (newT == fullBtn) {
				jsBridge.setFullFrameLayout();
			} else if (newT == borderedBtn) {
				jsBridge.setBorderedLayout();
			}
			refreshTransparentClass(fullBtn);
			refreshTransparentClass(borderedBtn);
		});

		// Each call adds a further layout listener to the bridge, so every listener added calls
		// setLayoutSelection again.
		VBox box = new VBox(10, fullBtn, borderedBtn);
		box.setPadding(new Insets(35, 0, 0, 0));
		box.setAlignment(Pos.TOP_CENTER);
		// Fix the column width so the center (WebView) can’t push it around
		box.setMinWidth(LAYOUT_COL_WIDTH);
		box.setPrefWidth(LAYOUT_COL_WIDTH);
		box.setMaxWidth(LAYOUT_COL_WIDTH);

		setRight(box);
		
		// Keep UI in sync when Fabric updates the design after a toggle
		jsBridge.addLayoutListener(this::setLayoutSelection);

	}
	
	/** Update the selected toggle to match Fabric (isFull=true → fullBtn). */
	public void setLayoutSelection(boolean isFullFrame) {
		// Runs on the FX application thread, and suppression keeps this sync from calling
		// setFullFrameLayout or setBorderedLayout again.
		Platform.runLater(() -> {
			suppressLayoutActions = true;
			layoutGroup.selectToggle(isFullFrame ? fullBtn : borderedBtn);
			refreshTransparentClass(fullBtn);
			refreshTransparentClass(borderedBtn);
			suppressLayoutActions = false;
		});
	}

	/**
	 * Unselected buttons carry the "layout-toggle" class, and selected ones drop it; the contains
	 * check stops the class being added twice.
	 */
	private static void applyTransparentWhenUnselected(ToggleButton tb) {
		tb.selectedProperty().addListener((obs, was, isSel) -> {
			if (isSel) {
				tb.getStyleClass().remove("layout-toggle");
			} else {
				if (!tb.getStyleClass().contains("layout-toggle"))
					tb.getStyleClass().add("layout-toggle");
			}
		});
	}

	private static void refreshTransparentClass(ToggleButton tb) {
		if (tb.isSelected()) {
			tb.getStyleClass().remove("layout-toggle");
		} else if (!tb.getStyleClass().contains("layout-toggle")) {
			tb.getStyleClass().add("layout-toggle");
		}
	}

	/**
	 * Public entry point: ask Fabric to resize its canvases.
	 */
	public void refreshCanvasOffsets() {
		// Queued on the FX thread, so callers may invoke this from any thread.
		Platform.runLater(() -> jsBridge.callJS("resizeFabricCanvases"));
	}

	void showCoverBack(boolean navigate) {
		// Remove layout options while showing back:
		// keep the column width but show nothing
		setRight(layoutColumnSpacer());
		if (navigate)
			jsBridge.navigateCover("back");
	}

	private Region layoutColumnSpacer() {
		Region spacer = new Region();
		spacer.setMinWidth(LAYOUT_COL_WIDTH);
		spacer.setPrefWidth(LAYOUT_COL_WIDTH);
		spacer.setMaxWidth(LAYOUT_COL_WIDTH);
		return spacer;
	}

	void showCoverFront(boolean navigate) {
		// Navigate first, then add options
		if (navigate)
			jsBridge.navigateCover("front");
		// The toggles are built after navigation is requested and start from the bridge's
		// isFullFrameLayout value.
		addLayoutOptions();
	}

	public void addCoverNavListener(FlipPadJSBridge.CoverNavListener listener) {
		jsBridge.addCoverNavListener(listener);
	}
	
	/** Disable/enable side controls while the crop modal is visible. */
	void setCropDialogModal(boolean modal) {
	    // This acts on whatever the right column holds (toggles on the front, spacer on the back)
	    // and skips it if nothing is set.
	    Platform.runLater(() -> {
	        // right column
	        if (modal) {
	            if (this.getRight() != null) this.getRight().setDisable(true);
	        } else {
	            if (this.getRight() != null) this.getRight().setDisable(false);
	        }
	    });
	}
	
	
	public void addCropDialogListener(FlipPadJSBridge.CropDialogListener listener) {
		jsBridge.addCropDialogListener(listener);
	}
	
	public void dispose() {
		// Once the bridge reports it is disposing, a later successful load no longer injects it
		// into the page.
		jsBridge.dispose();
	}
}
