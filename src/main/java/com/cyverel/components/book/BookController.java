/*
 * Runs the book designer screen: it imports photos into the project, keeps the photo preview panel
 * in step with the project's image list, and starts either an automatic book build or manual page
 * design. Dropped or chosen files are scanned on a background thread and checked for duplicates.
 * They are then queued as import requests that a single worker drains one batch at a time, feeding
 * image data back to the FX thread as proxies are created. Cover logo and text edits go through a
 * WebView-backed JavaScript bridge, with live preview and revert. Closing compares the model's
 * last-modified stamp with the one captured at start to decide whether to ask, then fires
 * "restore-backup" and/or "designer-closed" to registered listeners.
 */
package com.cyverel.components.book;

import com.cyverel.ApplicationController;
import com.cyverel.components.image.ImagePreview;
import com.cyverel.components.image.ImagePreviewPanel;
import com.cyverel.components.project.ProjectController;
import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.ImageData;
import com.cyverel.models.image.ImageSortMethod;
import com.cyverel.models.product.Book;
import com.cyverel.models.product.BookCover;
import com.cyverel.models.product.BookPage;
import com.cyverel.models.product.Product;
import com.cyverel.models.project.Project;
import com.cyverel.models.template.Template;
import com.cyverel.utils.AppUtils;
import com.cyverel.utils.FaceDetectionService;
import com.cyverel.utils.FontUtils;
import com.cyverel.utils.ImageDataFactory;
import com.cyverel.utils.ImageUtils;
import com.cyverel.utils.NotificationFactory;
import com.cyverel.utils.UserPreferences;
import com.cyverel.utils.WebEngineUtils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Callback;
import javafx.util.Duration;

import netscape.javascript.JSObject;

import org.kordamp.ikonli.Ikon;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2AL;

public class BookController {
	/**
	 * Reuses the registered DataFormat for "text/uri-list" when one exists, because JavaFX throws
	 * when a DataFormat is constructed with an identifier that is already registered; only the
	 * first lookup miss creates a new one.
	 */
	private static final DataFormat URI_LIST =
	        (DataFormat.lookupMimeType("text/uri-list") != null)
	            ? DataFormat.lookupMimeType("text/uri-list")
	            : new DataFormat("text/uri-list");
		
	
	/**
	 * Listeners receive "restore-backup" (the model is passed as the new value) when changes are
	 * discarded, and "designer-closed" after the window is closed and resources are released.
	 */
	protected PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	
	private ProjectController projectController;
	/**
	 * Last-modified stamp of the model at construction; cancel and window-close compare against it
	 * to decide whether anything changed and a discard/save prompt is needed.
	 */
	private String orgLastModified;
	/**
	 * True only during the short delayed preview load in loadImagePreviews; canAutobuild and
	 * startManualDesign refuse to proceed while it is set.
	 */
	private boolean loadingPreviews = false;
	
	private BookDesigner view;
	private Book model;
	private WebView webView;
	private BookAutobuildJSBridge jsBridge;
	/**
	 * Seeded in init from what is on disk, then set by a successful auto-build or by starting
	 * manual design; showDesignerOrAutobuild skips the build-choice prompt when it is true.
	 */
	private boolean isBookBuilt = false;
	/**
	 * Set while the background generator runs; updateImagePreviewPanelUsedImages does nothing
	 * while it is true, so autobuidComplete clears it before refreshing the used-image flags.
	 */
	private boolean generatingBook = false;
	private Consumer<Exception> errorHandler = null;
	// Thread-safe import queue

    private final AtomicBoolean imageAddWorkerRunning = new AtomicBoolean(false);
    /**
     * Volatile because it is written from the FX thread and the worker's end-of-queue path and
     * read by the image-list listener; while true that listener skips full panel reloads, since
     * imports insert previews one at a time.
     */
    private volatile boolean addingImages = false;

    // Track outputs being processed so we can cancel if needed
    private final Set<ImageDataFactory.Output> activeOutputs =
            ConcurrentHashMap.newKeySet();

    // FIFO queue of import requests (thread-safe)
    private final Queue<ImageImportRequest> imageAddQueue =
            new ConcurrentLinkedQueue<>();
    
	// One FaceDetectionService instance shared by all imports
	private FaceDetectionService faceDetectionService;

	/**
	 * Extensions offered by the logo file chooser's filter; the chosen file is separately
	 * validated by actually loading it in isReadableImage.
	 */
	private static final List<String> LOGO_EXTENSIONS = Arrays.asList(".jpg", ".jpeg", ".png");
    
	/**
	 * Fields must be assigned before init, which reads model, view and projectController to
	 * register listeners and build the bridge.
	 */
	public BookController(Book model, BookDesigner view, ProjectController project) {
		this.view = view;
		this.projectController = project;
		this.model = model;
		init();
	}
    
	/**
	 * Falls back to printing the stack trace when no handler is set; init installs a printing
	 * handler, so both paths currently print.
	 */
	private void handleException(Exception e) {
		if (errorHandler != null) {
			errorHandler.accept(e);
		}else {
			e.printStackTrace();
		}
	}
    	
	/**
	 * Wires listeners and creates the WebView and bridge; the error handler is set first because
	 * the bridge constructor receives it.
	 */
	private void init() {
		errorHandler = Exception::printStackTrace;
		
		// A book counts as built when any interior page already has a saved file or assigned
		// images, so reopening a project goes straight to the designer.
		isBookBuilt = hasDesignedPages();
		
		faceDetectionService = new FaceDetectionService();
		
		 //keep image previews in synch with all images in project
        this.projectController.getImageDataList().addPropertyChangeListenerOnce(e -> {
        	// Only list-valued changes trigger a full reload, and imports in progress are excluded
        	// because processNextBatch inserts each new preview itself; the reload runs on the FX
        	// thread since the change may fire from a worker.
        	if (e.getNewValue() instanceof List && !addingImages) { 
        		Platform.runLater(() -> {
	        		List<ImageData> imageDataList = this.projectController.getImageDataList().getImageDatas();
	        	    boolean hasImages = imageDataList != null && !imageDataList.isEmpty();
	
	        	    view.updateUi(false, hasImages);
	        	    view.getImagePreviewPanel().setImages(imageDataList);
        		});
        	}   			
		});
        
        // Page image changes can come from any thread, so the used-image flags are refreshed on
        // the FX thread.
        model.addPropertyChangeListenerOnce(BookPage.BOOK_PAGE_IMAGES_UPDATED, e -> {
		   Platform.runLater(() -> updateImagePreviewPanelUsedImages());
	    });
        
        // Keeps the preview panel's ordering in step with the sort method stored on the book.
        model.addPropertyChangeListenerOnce(Book.BOOK_IMAGE_SORT_METHOD_MODIFIED, e -> {
        	 Platform.runLater(() -> view.getImagePreviewPanel().setSortMethod((ImageSortMethod) e.getNewValue()));
        });
        
        model.addPropertyChangeListenerOnce(Book.BOOK_PAGE_SEQUENCE_MODIFIED, e -> {
        	 //refresh the page navigation labels after the page order changes
        	Platform.runLater(() -> view.getCanvasPane().updateNavigationLabels());
        });
	    
        //used to determine if the book has been modified 
	    //when the close button is pressed.
	    orgLastModified = this.model.getLastModified();
	    
	    // The WebView hosts the page/cover layout scripts the bridge talks to; it gets its own
	    // user data directory with the given prefix.
	    webView = new WebView();
	    WebEngineUtils.isolateUserDataDirectory(webView.getEngine(), "book-controller-webview-");
        webView.getEngine().setJavaScriptEnabled(true);

        // The bridge gets the proxy image directory so the page scripts can reference the
        // project's proxy images.
        jsBridge = new BookAutobuildJSBridge(
        		webView, 
        		this, 
        		PersistenceHandler.getProxyImageDirectory(getProject()), 
        		errorHandler);
	}
	
	/**
	 * Adds rotate (±90 degrees) and remove actions to the preview panel's context menu; each acts
	 * on the panel's current selection.
	 */
	void addContextMenu(ImagePreviewPanel ipp) {
		MenuItem rotateLeft = new MenuItem("Rotate Left");
		rotateLeft.setOnAction(e -> rotateImages(-90));

		MenuItem rotateRight = new MenuItem("Rotate Right");
		rotateRight.setOnAction(e -> rotateImages(90));
		
		MenuItem remove = new MenuItem("Remove Selected Photo(s)");
		remove.setOnAction(e -> removeSelectedImages(view));
		
		List<MenuItem> customItems = new ArrayList<>();
		customItems.add(rotateLeft);
		customItems.add(rotateRight);
		customItems.add(remove);
		ipp.setCustomContextMenuItems(customItems);		
	}
		
	void save() {
		projectController.saveProduct(model);
	}
	
	public void navigate(boolean forward) {
		if (forward) {
			view.getBookPageColumnView().goNext();
		}else {
			view.getBookPageColumnView().goPrevious();
		}
	}
	
	/**
	 * Jumping to a specific interior page leaves cover editing mode in the bridge; the null check
	 * guards calls made before the bridge exists.
	 */
	public void navigateTo(int pageIndex) {
		view.getBookPageColumnView().goToPage(pageIndex);
		if (jsBridge != null) {
			jsBridge.setCoverMode(false);
		}
	}
		
	/**
	 * Uses the book's stored sort method, otherwise a default chosen by ImageUtils from the
	 * project's current images, so the result can change as images are added.
	 */
	ImageSortMethod getSortMethod() {
		ImageSortMethod method = model.getSortMethod();
		if (method == null) {
			method = ImageUtils.getDefaultSortMethod(
					projectController.getImageDataList().getImageDatas());
		}
		return method;
	}
		
	public Book getModel() {
		return model;
	}
	
	public WebView getWebView() {
		return webView;
	}
	
	public boolean isGeneratingBook() {
		return generatingBook;
	}
	
	public BookDesignerJSBridge getJsBridge() {
		 return jsBridge;
	}

	// ---- cover logo overlay ---------------------------------------------

	/** True when a cover logo is set and its file still exists. */
	public boolean hasCoverLogo() {
		String path = model.getLogoPath();
		return path != null && !path.isBlank() && new File(path).exists();
	}

	/** True when the cover has title text. */
	public boolean hasCoverText() {
		String t = model.getCoverTitle();
		return t != null && !t.trim().isEmpty();
	}

	/**
	 * Clicking the toolbar logo: removes it when present, otherwise opens the
	 * picker.
	 */
	public void toggleCoverLogo() {
		if (hasCoverLogo()) {
			jsBridge.removeLogo();
		} else {
			chooseAndAddCoverLogo();
		}
	}

	/**
	 * Shows a quality notice first and returns unless Browse was pressed; dismissing the notice or
	 * the file chooser leaves the model untouched.
	 */
	private void chooseAndAddCoverLogo() {
		UserPreferences prefs = ApplicationController.getInstance().getUserPreferences();
		Window owner = view.getScene().getWindow();

		// quality notice first, so the user picks a good file
		ButtonType browse = new ButtonType("Browse…", ButtonBar.ButtonData.OK_DONE);
		Optional<ButtonType> choice = NotificationFactory.builder()
				.title("Add Studio Logo")
				.message("For best results use a high-resolution logo — at least 600px on the "
						+ "shortest side. A PNG (ideally with a transparent background) is "
						+ "recommended, but a JPG works too.")
				.owner(owner)
				.type(Alert.AlertType.INFORMATION)
				.buttons(browse, ButtonType.CANCEL)
				.show();
		// An empty Optional means the notice was closed without a button, which is treated like
		// Cancel.
		if (choice.isEmpty() || choice.get() != browse) return;

		// pick a file, then store its path for reuse
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Choose Studio Logo");
		fileChooser.setInitialDirectory(getLogoDir(prefs));
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
				"Image Files",
				LOGO_EXTENSIONS.stream().map(ext -> "*" + ext).toArray(String[]::new)));

		File logoFile = fileChooser.showOpenDialog(owner);
		if (logoFile == null) return;

		// The file is test-loaded with the app's image loader, so a file that matches the
		// extension filter but cannot be decoded is rejected before any path is stored.
		if (!isReadableImage(logoFile)) {
			NotificationFactory.builder()
					.title("Could Not Load Logo")
					.message("We couldn't load your logo file — it may be corrupt or in an "
							+ "unsupported format. Please re-save it as a PNG or JPEG and try again.")
					.owner(owner)
					.type(Alert.AlertType.ERROR)
					.buttons(new ButtonType("OK"))
					.show();
			return;
		}

		// remember it (book-level default + cross-book preference), then place it
		model.setLogoPath(logoFile.getAbsolutePath());
		prefs.setLogoFilePath(logoFile.getAbsolutePath());

		// The path is saved both on the book and as the cross-book preference before the bridge
		// places the logo, so getLogoDir and the bridge both see the new file.
		jsBridge.addCoverLogo();
	}

	// ---- cover/page text overlay -----------------------------------------

	/** Opens the editor for the cover title. */
	public void editCoverText() {
		editText(null, true, "Cover Text", "Book cover title (optional)");
	}

	/** Opens the editor for the given page text overlay. */
	public void editPageText(String targetId) {
		editText(targetId, false, "Edit Text", "Text");
	}

	/**
	 * Live-edit dialog for every text overlay (cover title + page text).
	 * It is non-modal and the overlays apply as the user changes each field;
	 * OK keeps the applied look and Cancel restores the original.
	 */
	private Dialog<ButtonType> textDialog;

	/**
	 * Shared editor for the cover title (targetId null, isCover true) and page text overlays; the
	 * original style is read first so Cancel can restore it exactly.
	 */
	private void editText(String targetId, boolean isCover, String title, String prompt) {
		// singleton, non-modal: while open, re-triggering just raises it
		if (textDialog != null && textDialog.isShowing()) {
			// Only one editor exists at a time; a second request brings the open one to the front
			// and keeps its target, even when a different overlay was asked for.
			if (textDialog.getDialogPane().getScene().getWindow() instanceof Stage s) s.toFront();
			return;
		}
		Window owner = view.getScene().getWindow();
		CoverTextStyle orig = readTextStyle(targetId);

		// --- content nodes ---
		TextArea textArea = new TextArea(orig.text);
		textArea.setWrapText(true);
		textArea.setPrefRowCount(3);
		textArea.setPromptText(prompt);
		textArea.setMaxWidth(Double.MAX_VALUE);

		ComboBox<String> fontCombo = new ComboBox<>();
		fontCombo.getItems().addAll(coverFontFamilies());
		// Falls back to the default family when the overlay's current font is not in the offered
		// list, so the combo never shows an unselectable value.
		fontCombo.setValue(fontCombo.getItems().contains(orig.fontFamily)
				? orig.fontFamily : FontUtils.getDefaultFontFamily());

		// each entry renders in its own typeface
		Callback<ListView<String>, ListCell<String>> fontCells = lv -> new ListCell<>() {
			@Override protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) { setText(null); setStyle(""); }
				else { setText(item); setStyle("-fx-font-family: \"" + item + "\";"); }
			}
		};
		fontCombo.setCellFactory(fontCells);
		// The button cell uses the same factory, so the selected value is also drawn in its own
		// typeface.
		fontCombo.setButtonCell(fontCells.call(null));

		// size the combo to the widest font name so names are not clipped
		double maxNameW = 0;
		// Measures each family name at 14px in that family; a family that cannot be applied keeps
		// the probe's default font and still contributes a width.
		for (String fam : fontCombo.getItems()) {
			Text probe = new Text(fam);
			try { probe.setFont(Font.font(fam, 14)); } catch (Exception ignored) { }
			maxNameW = Math.max(maxNameW, probe.getLayoutBounds().getWidth());
		}
		// Adds 60px for the arrow and padding, clamped to 180..600; e.g. a widest name of 100px
		// gives 180, 200px gives 260, and 700px gives 600.
		final double comboW = Math.min(Math.max(maxNameW + 60, 180), 600);
		fontCombo.setMinWidth(comboW);
		fontCombo.setPrefWidth(comboW);
		// Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the combo does not stretch beyond
		// its computed width inside the VBox.
		fontCombo.setMaxWidth(Double.NEGATIVE_INFINITY);

		ToggleGroup alignGroup = new ToggleGroup();
		ToggleButton alignLeft = alignToggle(Material2AL.FORMAT_ALIGN_LEFT, "Left", "left", alignGroup);
		ToggleButton alignCenter = alignToggle(Material2AL.FORMAT_ALIGN_CENTER, "Center", "center", alignGroup);
		ToggleButton alignRight = alignToggle(Material2AL.FORMAT_ALIGN_RIGHT, "Right", "right", alignGroup);
		// one joined segmented control; each button is tagged for CSS styling
		alignLeft.getStyleClass().add("left-pill");
		alignCenter.getStyleClass().add("center-pill");
		alignRight.getStyleClass().add("right-pill");
		// Any alignment other than "center" or "right", including the "left" default from
		// readTextStyle, selects the left toggle, so exactly one toggle starts selected.
		switch (orig.textAlign) {
			case "center" -> alignCenter.setSelected(true);
			case "right" -> alignRight.setSelected(true);
			default -> alignLeft.setSelected(true);
		}
		HBox alignBox = new HBox(alignLeft, alignCenter, alignRight);

		ColorPicker colorPicker = new ColorPicker(orig.fill);
		colorPicker.setMinWidth(150);

		// --- two-row layout: Font spans full width; Alignment + Color share row 2 ---
		VBox fontCol = labeledField("Font", fontCombo);
		HBox row2 = new HBox(16, labeledField("Alignment", alignBox), labeledField("Color", colorPicker));
		VBox content = new VBox(10, textArea, fontCol, row2);
		content.setPadding(new Insets(20));
		content.setPrefWidth(430);

		// --- live preview + revert ---
		Runnable applyNow = () -> {
			// The toggle's user data holds the CSS alignment word set in alignToggle; "left" is
			// used if nothing is selected.
			String align = alignGroup.getSelectedToggle() != null
					? (String) alignGroup.getSelectedToggle().getUserData() : "left";
			String hex = BookTextUtil.toHex(colorPicker.getValue());
			if (isCover) {
				jsBridge.applyCoverText(textArea.getText(), fontCombo.getValue(), align, hex);
				// Toolbar labels depend on whether the cover now has text, so they are refreshed
				// after each cover apply.
				jsBridge.updateCoverToolbarLabels();
			} else {
				jsBridge.applyTextStyle(targetId, textArea.getText(), fontCombo.getValue(), align, hex);
			}
		};
		// coalesce rapid typing/drags into one re-render
		final PauseTransition applyDebounce = new PauseTransition(Duration.millis(120));
		// Every change restarts the 120ms pause, so a burst of keystrokes or colour drags triggers
		// one apply 120ms after the last change.
		applyDebounce.setOnFinished(e -> applyNow.run());
		Runnable applyLive = applyDebounce::playFromStart;

		textArea.textProperty().addListener((o, a, b) -> applyLive.run());
		fontCombo.valueProperty().addListener((o, a, b) -> applyLive.run());
		colorPicker.valueProperty().addListener((o, a, b) -> applyLive.run());
		// never allow zero selection — re-select the previous toggle on a no-op
		alignGroup.selectedToggleProperty().addListener((o, oldToggle, newToggle) -> {
			// Clicking the selected toggle again would clear the group; restoring the old toggle
			// keeps one alignment always active and avoids an apply for the no-op.
			if (newToggle == null) {
				if (oldToggle != null) alignGroup.selectToggle(oldToggle);
			} else {
				applyLive.run();
			}
		});

		// non-modal so the UI stays live (fields apply live)
		Dialog<ButtonType> dialog = new Dialog<>();
		// Stored so the open-check at the top of editText can find this dialog; onHidden clears
		// it.
		textDialog = dialog; // track the live instance so we can single-instance it
		dialog.initOwner(owner);
		// Non-modal so the book stays interactive and the live preview is visible while editing.
		dialog.initModality(Modality.NONE);
		dialog.setResizable(false);
		dialog.setTitle(title);
		dialog.getDialogPane().setContent(content);
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
		// The button type itself is the result, which onHidden compares with ButtonType.OK.
		dialog.setResultConverter(bt -> bt);

		AppUtils.applyDialogStyles(dialog);

		// once shown, move the dialog next to the edited text and focus the text body
		final String rectScript = isCover ? "getCoverTextScreenRect()"
				: "getTextScreenRect(" + BookTextUtil.jsArg(targetId) + ")";
		// Deferred one more pulse after showing so the dialog has a measured size;
		// positionNearText refuses to move it while width or height is still zero.
		dialog.setOnShown(e -> Platform.runLater(() -> {
			positionNearText(dialog, rectScript);
			textArea.requestFocus();
			textArea.selectAll();
		}));

		// Runs for OK, Cancel and the window close button alike; anything other than OK counts as
		// cancel and re-applies the original text and style.
		dialog.setOnHidden(e -> {
			textDialog = null; // allow a fresh editor to open next time
			applyDebounce.stop(); // don't fire a late apply on a committed/reverted overlay
			// The pending debounce was stopped first so a late apply cannot overwrite the
			// committed or restored state.
			boolean ok = dialog.getResult() == ButtonType.OK;
			if (ok) {
				applyNow.run();                       // commit exactly what is showing
			} else {
				if (isCover) {
					jsBridge.applyCoverText(orig.text, orig.fontFamily, orig.textAlign,
							BookTextUtil.toHex(orig.fill));
				} else {
					jsBridge.applyTextStyle(targetId, orig.text, orig.fontFamily,
							orig.textAlign, BookTextUtil.toHex(orig.fill));
				}
			}
			// Labels are refreshed after both commit and revert because either can change whether
			// the cover has text.
			if (isCover) jsBridge.updateCoverToolbarLabels();
		});

		dialog.show();
	}

	/**
	 * Position the dialog near the edited text; {@link BookTextUtil#dialogPositionNear}
	 * places and clamps it to the screen. Leaves the dialog where it is when the
	 * text rect or the dialog size is not known.
	 */
	private void positionNearText(Dialog<?> dialog, String rectScript) {
		// The rect script result is mapped to screen coordinates in textScreenRect; the placement
		// math and screen clamping happen in BookTextUtil.dialogPositionNear.
		double[] r = textScreenRect(rectScript); // x, y, w, h in screen coords
		if (r == null) return;                   // no sensible anchor: keep dialog centered
		double dw = dialog.getWidth();
		double dh = dialog.getHeight();
		// A zero size would make the placement math pin the dialog to a wrong spot, so an
		// unmeasured dialog stays where it opened.
		if (dw <= 0 || dh <= 0) return;   // not measured yet — never place at origin

		double[] xy = BookTextUtil.dialogPositionNear(r[0], r[1], r[2], r[3],
				dw, dh, screenBoundsFor(r[0], r[1]));
		dialog.setX(xy[0]);
		dialog.setY(xy[1]);
	}

	/**
	 * Screen rect of a text element via the WebView script, or null if it
	 * can't be resolved. Returns {x, y, w, h} in screen coords.
	 */
	private double[] textScreenRect(String rectScript) {
		// x and y from the script are treated as coordinates inside the WebView and converted with
		// localToScreen; width and height are passed through unscaled.
		try {
			Object res = webView.getEngine().executeScript(rectScript);
			if (!(res instanceof JSObject jo)) return null;
			double x = num(jo.getMember("x")), y = num(jo.getMember("y"));
			double w = num(jo.getMember("width")), h = num(jo.getMember("height"));
			// localToScreen returns null when the WebView is not in a showing window, which also
			// yields no anchor.
			Point2D scr = webView.localToScreen(x, y);
			if (scr == null) return null;
			return new double[] { scr.getX(), scr.getY(), w, h };
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Missing or non-numeric JavaScript members become 0 rather than failing the lookup.
	 */
	private static double num(Object o) {
		return o instanceof Number n ? n.doubleValue() : 0;
	}

	/** The bounds of the monitor containing the point — the on-screen target. */
	private static Rectangle2D screenBoundsFor(double x, double y) {
		// Returns the visual bounds of the first screen touching a 1x1 rect at the point; if the
		// point is on no screen, the primary screen is used.
		for (Screen s : Screen.getScreensForRectangle(x, y, 1, 1)) {
			return s.getVisualBounds();
		}
		return Screen.getPrimary().getVisualBounds();
	}

	/**
	 * Snapshot of one overlay's text and style, used both to fill the editor and to restore on
	 * cancel.
	 */
	private static final class CoverTextStyle {
		String text;
		String fontFamily;
		String textAlign;
		Color fill;
	}

	/** Current text + style of an overlay from the DOM, falling back to defaults. */
	private CoverTextStyle readTextStyle(String targetId) {
		// Defaults are empty text, the default font family, left alignment and black; each field
		// is replaced only by a non-empty string from the script, and a fill that Color.web cannot
		// parse stays black.
		CoverTextStyle s = new CoverTextStyle();
		s.text = "";
		s.fontFamily = FontUtils.getDefaultFontFamily();
		s.textAlign = "left";
		s.fill = Color.BLACK;
		try {
			Object res = webView.getEngine().executeScript("getTextStyle(" + BookTextUtil.jsArg(targetId) + ")");
			if (res instanceof JSObject jo) {
				if (jo.getMember("text") instanceof String t && !t.isEmpty()) s.text = t;
				if (jo.getMember("fontFamily") instanceof String f && !f.isEmpty()) s.fontFamily = f;
				if (jo.getMember("textAlign") instanceof String a && !a.isEmpty()) s.textAlign = a;
				if (jo.getMember("fill") instanceof String fl && !fl.isEmpty()) {
					try { s.fill = Color.web(fl); } catch (Exception ignored) { }
				}
			}
		} catch (Exception ignored) { }
		return s;
	}

	/** Font families reported by the bridge; falls back to the static font family list. */
	private String[] coverFontFamilies() {
		// Prefers the font list the bridge reports and falls back to FontUtils' universal list
		// when the bridge returns null or an empty array.
		String[] cached = jsBridge.getAvailableFontFamilies();
		if (cached != null && cached.length > 0) return cached;
		return FontUtils.getUniversalFontFamilyNames();
	}

	/** One mutually-exclusive, icon-only alignment toggle. */
	private static ToggleButton alignToggle(Ikon icon, String tip, String value, ToggleGroup group) {
		// The alignment word is stored as user data; applyNow reads it back from the group's
		// selected toggle.
		ToggleButton tb = new ToggleButton();
		tb.setGraphic(new FontIcon(icon));
		tb.setTooltip(new Tooltip(tip));
		tb.setAccessibleText(tip);
		tb.setToggleGroup(group);
		tb.setUserData(value);
		return tb;
	}

	/** A small muted label stacked over a full-width control. */
	private static VBox labeledField(String label, Region control) {
		Label l = new Label(label);
		l.getStyleClass().add("text-muted");
		return new VBox(4, l, control);
	}
	
	/** The directory the logo chooser should open in. */
	private File getLogoDir(UserPreferences prefs) {
		// book-level logo first (per-project), then the cross-book preference,
		// then the last accessed directory
		String logoPath = model.getLogoPath();
		// Tries the folder of this book's logo, then the folder of the cross-book preferred logo,
		// and only then the last accessed directory; a parent that no longer exists is skipped.
		if (logoPath != null) {
			File parent = new File(logoPath).getParentFile();
			if (parent != null && parent.isDirectory()) return parent;
		}
		String prefLogo = prefs.getLogoFilePath();
		if (prefLogo != null) {
			File parent = new File(prefLogo).getParentFile();
			if (parent != null && parent.isDirectory()) return parent;
		}
		return prefs.getLastAccessedDirectory();
	}

	/** Best-effort readability check via the app's image loader. */
	private static boolean isReadableImage(File file) {
		// Any exception from the loader counts as unreadable, as does a null image.
		try {
			return ImageUtils.loadImage(file) != null;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Puts the bridge in cover mode for page 0: a cover that already has a saved page file is
	 * reloaded, otherwise a default cover is built from a template; an empty book is left alone.
	 */
	public void initCoverDesign() {
		if (model.getPages().isEmpty()) return;
		
		BookPage coverPage = model.getPages().get(0);
		boolean hasDesigned = PersistenceHandler.getBookPageFile(
				getProject(), model, coverPage).exists();
		
		// Set context for the bridge
		jsBridge.setCurrentPage(coverPage, false);
		// Cover mode and the cover template set are set before loading or creating, so the bridge
		// treats the page as a cover.
		jsBridge.setCoverMode(true); 
        jsBridge.setTemplates(Template.TemplateType.BOOK_COVER);
                
        if (hasDesigned) {
            jsBridge.loadCurrentPageAndUpdate();
        } else {
            // Grab the single default template
        	Template defaultTemplate = getDefaultCoverTemplate();

            // With no cover templates at all, no cover is created and the page stays undesigned.
            if (defaultTemplate != null) {
            	jsBridge.createDefaultCoverFromTemplate(defaultTemplate, model.getLogoPath());
            }
        }
    }
	
    /**
     * Looks for one specific template ID first, then, when the book has no title, a second
     * specific ID, then asks BookGenerator for a template matching the logo and text counts.
     */
    private Template getDefaultCoverTemplate() {
        List<Template> coverTemplates = ApplicationController.getInstance().getTemplateList()
        		.getTemplates(Template.TemplateType.BOOK_COVER);
        
        Optional<Template> preferred = coverTemplates.stream()
               .filter(t -> t.getId().equals("a84802ab-ff08-495f-9e5e-d4c2b3ac7a40"))
               .findFirst();
        
        if (preferred.isPresent()) return preferred.get();
        
        // Fallback: If there is no title, try to find a "No Text" template
        if (model.getCoverTitle() == null || model.getCoverTitle().isEmpty()) {
            Optional<Template> noText = coverTemplates.stream()
                   .filter(t -> t.getId().equals("3875bb3f-a830-45cf-8cb6-357b2faa094d"))
                   .findFirst();
            if (noText.isPresent()) return noText.get();
        }

        // Standard logic (Text vs Logo-only vs Full)
        int numIndepImg = model.getLogoPath() == null ? 0 : 1;
        // Counts are 0 or 1: e.g. a logo and a title ask for one independent image and one text
        // area, neither asks for zero of both; no photos are passed because the cover holds none
        // here.
        int numTextAreas = (model.getCoverTitle() != null && !model.getCoverTitle().isEmpty()) ? 1 : 0;
        
        return BookGenerator.getTemplatesForImages(
            new ArrayList<>(), numIndepImg, numTextAreas, coverTemplates, false)
            .stream()
            .findFirst()
            .orElse(null);
    }
    
	/**
	 * Accepts a COPY drop for files, URLs, a uri-list, a string containing "://", or an image;
	 * some accepted payloads may still yield no files at drop time, which handleDragDropped then
	 * ignores.
	 */
	public void handleDragOver(DragEvent event) {
        Dragboard db = event.getDragboard();

        // Accept if we can see ANY of these after export:
        //  - Local files (rare when dropping directly from Photos)
        //  - A URL / URL list (some drops from Photos)
        //  - String that looks like a file:// URI list
        // Otherwise we'll try to import; if nothing on drop, we'll ignore it.
        boolean hasUsefulContent =
                db.hasFiles()
                || db.hasUrl()
                || db.getContentTypes().contains(URI_LIST)
                || (db.hasString() && looksLikeAnyUriList(db.getString()))
                || db.hasImage();

        if (hasUsefulContent) {
            event.acceptTransferModes(TransferMode.COPY);
        }
        event.consume();
    }
    
    //Recursively Check if any file contains a supported image file
    private boolean containsImageFile(File file) {
    	// Recurses into directories and stops at the first file whose lower-cased name ends with a
    	// known image extension; a directory that cannot be listed (null) counts as having no
    	// images.
    	if (file.isDirectory()) {
    	    File[] files = file.listFiles();
    	    if (files != null) {
    	        for (File child : files) {
    	            if (containsImageFile(child)) {
    	                return true; // Return immediately if a valid image file is found
    	            }
    	        }
    	    }
        } else {
    	    String lowerName = file.getName().toLowerCase();
    	    for (String ext : ImageData.IMAGE_EXTENSIONS) {
    	        if (lowerName.endsWith(ext)) {
    	            return true; // Return immediately if a valid image extension is found
    	        }
    	    }
    	}
    	return false; // Only return false after all files have been checked
    }
    
	/**
	 * Readable files take priority; the export guidance is shown only when none were found and the
	 * payload matches the signs checked in looksLikePhotosOnlyDrop.
	 */
	public void handleDragDropped(DragEvent event, Label dropLabel) {
        Dragboard db = event.getDragboard();
        boolean success = false;

        // 0) If real files exist, import normally
        List<java.io.File> files = collectFilesFromDragboard(db);
        // Files here can include directories, which addImages(List<File>) walks after asking about
        // subfolders.
        if (!files.isEmpty()) {
            addImages(files);
            success = true;
        } else if (looksLikePhotosOnlyDrop(db)) {
            // 1) Drop came from Photos but the payload isn’t readable — guide the user
            String msg =
                "To import from Apple Photos, please export the images to a folder first:\n\n" +
                "1) In Photos, select your images.\n" +
                "2) Go to File → Export → Export Photos… (or Export Unmodified Originals…).\n" +
                "3) Choose a folder (e.g., Desktop/Exported from Photos).\n" +
                "4) Drag the exported files from Finder into this app.\n\n" +
                "Tip: Exporting originals preserves full resolution and metadata.";

            NotificationFactory.showAlert(
                msg,
                "Export from Photos First",
                (dropLabel != null) ? dropLabel : view
            );
        }

        // The drop is reported complete only when files were handed to the import, so the source
        // sees a failed drop for the guidance case and for empty payloads.
        event.setDropCompleted(success);
        event.consume();
    }

	/**
	 * Asks about subfolders on the FX thread, then scans on a background task and passes the split
	 * result to promptForDuplicatesAndImport, which runs on the FX thread via onSucceeded.
	 */
	void addImages(List<File> droppedFiles) {
  	    boolean hasSubfolders = droppedFiles.stream()
	            .filter(File::isDirectory)
	            .anyMatch(dir -> {
	                // Only direct child directories of the dropped folders are checked, so the
	                // prompt appears only when a dropped folder has at least one subfolder.
	                File[] kids = dir.listFiles(File::isDirectory);
	                return kids != null && kids.length > 0;
	            });

	    boolean includeSubfolders;
	    
	    if (hasSubfolders) {
	    	ButtonType[] btns = new ButtonType[] { new ButtonType("No"), new ButtonType("Yes") };
	    	String msg = "The folder(s) you are adding contain subfolders. Include photos from " +
	    			"subfolders as well?";
	    	// Blocks until the user answers; picking "No" or anything other than "Yes" scans the
	    	// top level only.
	    	ButtonType result = NotificationFactory.showAlert(
	    		msg,
	    		"Include Subfolders?",
	        	null,
	        	(Stage) view.getScene().getWindow(), 
	        	btns
	    ).get();
			includeSubfolders = result == btns[1];	    	
	    }else {
	    	 includeSubfolders = false;
	    }

	    // Scan off the FX thread to avoid UI drag redraw jitter
	    Task<ScanResult> scanTask = (new Task<>() {
	        @Override
	        protected ScanResult call() {
	            List<String> newPaths = new ArrayList<>();
	            List<String> dupPaths = new ArrayList<>();

	            // Files.walk depth 1 visits only the folder's direct entries, while
	            // Integer.MAX_VALUE walks the whole tree.
	            int maxDepth = includeSubfolders ? Integer.MAX_VALUE : 1;

	            for (File f : droppedFiles) {
	                // Hidden names (leading dot) are skipped both for dropped items and, inside
	                // the walk, for individual files.
	                if (f.getName().startsWith(".")) continue; // skip hidden
	                if (f.isDirectory()) {
	                    try (Stream<Path> paths =
	                                 Files.walk(f.toPath(), maxDepth)) {
	                        // Each importable file is classified at scan time against the
	                        // project's images and waiting import requests, so the later prompt
	                        // only concerns duplicates known at that moment.
	                        paths.filter(Files::isRegularFile)
	                             .filter(p -> !p.getFileName().toString().startsWith("."))
	                             .map(Path::toFile)
	                             .map(File::getAbsolutePath)
	                             .filter(BookController.this::isImportableFile)
	                             .forEach(p -> {
	                                 if (isDuplicate(p)) dupPaths.add(p);
	                                 else newPaths.add(p);
	                             });
	                    } catch (IOException e) {
	                        e.printStackTrace();
	                    }
	                } else if (f.isFile() && isImportableFile(f.getAbsolutePath())) {
	                    String p = f.getAbsolutePath();
	                    if (isDuplicate(p)) dupPaths.add(p);
	                    else newPaths.add(p);
	                }
	            }
	            return new ScanResult(newPaths, dupPaths);
	        }
	    });

	    // Task success handlers run on the FX thread, which the duplicate dialogs require; a
	    // failed scan imports nothing.
	    scanTask.setOnSucceeded(e -> {
	        ScanResult result = scanTask.getValue();
	        promptForDuplicatesAndImport(result);
	    });

	    // A plain thread runs the scan so large folder walks do not stall drag feedback on the FX
	    // thread.
	    new Thread(scanTask).start();		
	}
	
	private void promptForDuplicatesAndImport(ScanResult scanResult) {
	    List<String> finalList = new ArrayList<>(scanResult.newPaths);

	    // Holds the answer once the user ticks "remember"; e.g. with three duplicates, answering
	    // Skip with the box ticked on the first skips all three without further dialogs.
	    Boolean rememberedAddAgain = null; // null = not set, true/false = remember choice

	    for (String dup : scanResult.duplicatePaths) {
	        boolean addThis;
	        if (rememberedAddAgain != null) {
	            addThis = rememberedAddAgain;
	        } else {
	            DuplicateChoice choice = showDuplicateDialog(dup);
	            // Without "remember", the next duplicate is asked about again even after an
	            // answer.
	            if (choice.remember) {
	                rememberedAddAgain = choice.addAgain; // save for remaining dups
	            }
	            addThis = choice.addAgain;
	        }
	        if (addThis) {
	            finalList.add(dup);
	        }
	    }

	    // When every path was a skipped duplicate, nothing is queued and the product status is not
	    // touched.
	    if (!finalList.isEmpty())
	    	 addImages(finalList, view.getProgressBar(), null);
	}
	 
	/**
	 * Blocking dialog per duplicate; closing it without a button counts as Skip, and the remember
	 * flag is read whatever was chosen.
	 */
	private DuplicateChoice showDuplicateDialog(String path) {
	    // Build friendly content: show filename, with a toggle to show full path.
	    Path p = Path.of(path);
	    String fileName = p.getFileName().toString();

	    Label nameLabel = new Label(fileName);
	    nameLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14;");

	    Label pathLabel = new Label(path);
	    pathLabel.setWrapText(true);
	    pathLabel.setMaxWidth(420.0); // wrap long paths nicely
	    pathLabel.setStyle("-fx-text-fill: #8A8078; -fx-font-size: 11;");
	    // The full path starts hidden and unmanaged so it takes no layout space until the link
	    // reveals it.
	    pathLabel.setVisible(false);
	    pathLabel.setManaged(false);

	    Hyperlink toggle = new Hyperlink("Show full path");
	    toggle.setOnAction(ev -> {
	        boolean show = !pathLabel.isVisible();
	        pathLabel.setVisible(show);
	        pathLabel.setManaged(show);
	        toggle.setText(show ? "Hide full path" : "Show full path");
	    });

	    CheckBox remember = new CheckBox("Apply this choice to remaining duplicates in this import");

	    VBox content = new VBox(
	        8,
	        nameLabel,
	        toggle,
	        pathLabel,
	        new Separator(),
	        remember
	    );

	    // Buttons: Skip and Add Again
	    ButtonType skip = new ButtonType("Skip");
	    ButtonType addAgain = new ButtonType("Add Again");

	    var result = NotificationFactory.builder()
	        .title("Photo Already Added")
	        .message("This photo is already in your project. Skip it or add it again?")
	        .component(content)
	        .owner(view.getScene().getWindow())
	        .buttons(skip, addAgain)
	        .show();

	    // Only an explicit "Add Again" press returns true.
	    boolean shouldAddAgain = result.isPresent() && result.get() == addAgain;
	    return new DuplicateChoice(shouldAddAgain, remember.isSelected());
    }
	
	/**
	 * Requires at least 11 project photos; e.g. with 9 the alert asks for "at least 2 more
	 * photos", with 10 for "1 more photo".
	 */
	boolean hasEnoughPhotos(Node btn) {
		int min = 11;		
		
		int ct = getProjectController().getImageDataList().getImageDatas().size();
		if (ct < min) {
			String msg = "Please add at least ";
			msg += (min - ct);
			msg += (min - ct > 1) ? " more photos" : " more photo";
			msg += " to continue.";
			
			NotificationFactory.showAlert(
					msg,
					"Add Photos",
					btn
			);
			return false;
		}
		
		return true;
	}	
	
	/**
	 * Passes as soon as the project has one photo; the alert is shown only for an empty project.
	 */
	boolean hasPhotos(Node btn) {
		int min = 11;		
		
		int ct = getProjectController().getImageDataList().getImageDatas().size();
		if (ct < 1) {
			String msg = "Please add at least ";
			msg += (min - ct);
			msg += (min - ct > 1) ? " more photos" : " more photo";
			msg += " to continue.";
			
			NotificationFactory.showAlert(
					msg,
					"Add Photos",
					btn
			);
			return false;
		}
		
		return true;
	}
	    
    /**
     * Hidden names are rejected, then the whole lower-cased path must end with one of
     * ImageData.IMAGE_EXTENSIONS.
     */
    private boolean isImportableFile(String path) {
        Path p = Path.of(path);
        if (p.getFileName().toString().startsWith(".")) return false;

        String lower = path.toLowerCase();
        return ImageData.IMAGE_EXTENSIONS.stream().anyMatch(lower::endsWith);
    }

    /**
     * Consider "duplicate" if:
     * - an existing ImageData with the same absolute path exists in the list, or
     * - a path in the queued import list is identical.
     */
    private boolean isDuplicate(String path) {
        // check existing image data list
        for (ImageData id : projectController.getImageDataList().getImageDatas()) {
            // Exact string comparison of absolute paths, so the same file reached by a different
            // path string is not caught.
            if (id.getPath().equals(path)) return true;
        }
        // check queued (not yet imported) paths
        for (ImageImportRequest req : imageAddQueue) {
            // The worker polls a request off the queue before processing it, so only paths in
            // requests still waiting are matched here.
            if (req.imagePaths.contains(path)) return true;
        }
        return false;
    }

    /**
     * Shows the size-based warnings and returns true to continue, false to cancel.
     */
    boolean checkAndNotifyTooManyImages(int adding, Node btn) {
        // Thresholds apply to the total after the import, not to the batch size alone.
        int notify1 = 85;   // first threshold (inclusive)
        int notify2 = 110;
        
        int curCount = getProjectController().getImageDataList().getImageDatas().size();
        // e.g. 70 existing plus 20 new gives 90, which is at least 85 but under 110 and so shows
        // the first message; 100 plus 20 gives 120 and shows the longer one.
        int totalAfterAdd = curCount + adding;
            	
    	// Below 85 in total no dialog is shown and the import continues.
    	if (totalAfterAdd < notify1) return true;
    	
    	String countInfo = String.format(
    		"\n\nYou are currently trying to add **%d** photos, which would bring your total to **%d**.", 
    		adding, totalAfterAdd);
    	
    	String msg;
    	if (totalAfterAdd < notify2) {
        	msg ="For the best book results we recommend you only add 25 - 35 photos." + 
        			countInfo +
        			"\n\nAre you sure you would like to continue?";			
    	}else {    	
    		msg = "For the best book results we recommend you only add 25 - 35 photos." + 
    			countInfo + 
    			"\n\nPlease note " +
        		"that if you choose to continue the app may be a bit sluggish and may not produce the " +
        		"best book results. \n\nNOTE - the photos you add here are just for the book.";
		}
    	    	
    	ButtonType[] btns = new ButtonType[] { new ButtonType("Cancel"), new ButtonType("Continue") };
    	ButtonType retVal = NotificationFactory.showAlert(
        	msg,
            "Add Photos?",
            null,
            (Stage) view.getScene().getWindow(), 
            btns
        ).get();
    	
    	// Only "Continue" proceeds; processNextBatch skips this request otherwise.
    	return retVal == btns[1];    	        
    }
	
	/**
     * Enqueue a new import request and start the worker if it isn't running.
     */
	void addImages(List<String> imagePaths,
                   ProgressIndicator progressIndicator,
                   ImageDataFactory.ImageDataFactoryListener listener) {
		
		// The status is set only when the project has no images yet at enqueue time, i.e. on the
		// first import.
		if (projectController.getImageDataList().getImageDatas().isEmpty()) {
            // Ensure the product status is set to "IN_PROGRESS" 
            // when the first image is added.
            projectController.updateProductStatus(model, Product.ProductStatus.IN_PROGRESS);
        }
		
        // Requests are processed in the order they were offered.
        imageAddQueue.offer(new ImageImportRequest(imagePaths, progressIndicator, listener));
        startImageAddWorker();
    }

    /**
     * Ensures a single worker is running; the worker processes queued
     * requests one after another until the queue is empty.
     */
    private void startImageAddWorker() {
        // compareAndSet lets only one caller start the chain; the flag is cleared in
        // processNextBatch when the queue is empty, so a later enqueue starts a new chain.
        if (imageAddWorkerRunning.compareAndSet(false, true)) {
        	processNextBatch();
        }
    }

	/**
	 * One step of the worker chain: take the next request, confirm its size on the FX thread, run
	 * the factory on a background task, and call itself again when that task ends.
	 */
	private void processNextBatch() {
        ImageImportRequest request = imageAddQueue.poll();
        // Reaching an empty queue is the only point where addingImages is reset and the worker
        // flag released.
        if (request == null) {
        	addingImages = false;
            imageAddWorkerRunning.set(false);
            return;
        }
        
        // The size dialog and UI updates need the FX thread; the request is already off the queue
        // at this point.
        Platform.runLater(() -> {
        	final int total = request.imagePaths.size();
    		// A declined request is dropped and the chain moves straight to the next one.
    		if (!checkAndNotifyTooManyImages(total, view)) {
	        	processNextBatch();  // continue to the next queued request
	            return;
	        }
    	
    		view.updateUi(false, true);    		
			AtomicInteger proxyCount = new AtomicInteger(0);
			
	        if (request.progressIndicator != null) {
	        	request.progressIndicator.setVisible(true);
	        	request.progressIndicator.setProgress(-1.0);
	        }
	        
	        // Set before the task starts so the image-list listener in init stops doing full
	        // reloads while proxies are inserted one by one.
	        addingImages = true;
            Task<Void> task = new Task<>() {
	            @Override protected Void call() throws Exception {
	            	// Each batch gets its own factory output sharing the face detection service;
	            	// it is tracked so dispose can cancel it mid-import.
	            	ImageDataFactory.Output out = new ImageDataFactory.Output(faceDetectionService);
	            	activeOutputs.add(out);
	            	
	            	try {
	            		out.setImageDataFactoryListener(new ImageDataFactory.ImageDataFactoryListener() {
	            			public void imageDataModelCreated(ImageData imageData) {
	            				if (request.listener != null)
	            					request.listener.imageDataModelCreated(imageData);
	            			}

	            			public void imageDataProxyCreated(ImageData imageData) {
	            				// The counter drives progress: e.g. the 3rd proxy of a 12-photo
	            				// request sets 3/12 = 0.25.
	            				int created = proxyCount.incrementAndGet();

	            				// The image data joins the project list as soon as its proxy
	            				// exists, on the factory's callback thread.
	            				projectController.getImageDataList().addImage(imageData);
	            				
	            				// The preview is inserted at its sorted position instead of
	            				// reloading the whole panel.
	            				Platform.runLater(() -> {
	            					view.getImagePreviewPanel().insertImageSorted(imageData);
	            					if (request.progressIndicator != null) {
	                            		request.progressIndicator.setProgress((double) created / total);
	                            	}
	            				});	            				
	            				
	            				if (request.listener != null)
	                                request.listener.imageDataProxyCreated(imageData);
	            			}

	            			public void imageDataFactoryCompleted(List<ImageData> images) {
	                           
	            				// On completion the indeterminate indicator is hidden and the
	            				// panel sort is re-applied, since getSortMethod may now resolve
	            				// differently with the new images.
	            				Platform.runLater(() -> {
	                                if (request.progressIndicator != null) {
	                                	request.progressIndicator.setProgress(1.0);
		                                request.progressIndicator.setVisible(false);
	                                }
	                                
	                                view.getBookSettingsView().updateDefaultSortOrderSelection();	                                
	                                							                                		
	                                view.getImagePreviewPanel().setSortMethod(getSortMethod());
	                            });

	                            // The output is removed on normal completion, or in the catch
	                            // below on failure, so dispose only cancels outputs still running.
	                            activeOutputs.remove(out);
	                            
	                            if (request.listener != null)
	                            	request.listener.imageDataFactoryCompleted(images);
	                        }
	                    });
	                    // Proxies are written to the project's proxy image directory using the
	                    // current sort method.
	                    ImageDataFactory.factory(request.imagePaths,
	                            PersistenceHandler.getProxyImageDirectory(projectController.getProject()),
	                            out, getSortMethod());
	                } catch (Exception e) {
	                    e.printStackTrace();
	                    activeOutputs.remove(out);
	                }
	                return null;
	            }	        
	        };
	        // Both outcomes continue the chain so one failing request does not stall the queue.
	        task.setOnSucceeded(e -> processNextBatch());
	        task.setOnFailed(e -> processNextBatch()); // continue with next request
	        new Thread(task).start();     
        });
	}
	
    /* ---------------------
     * Helpers & data types
     * --------------------- */

	private boolean looksLikeAnyUriList(String s) {
	    // A loose test: any non-blank string containing "://" counts, whatever its scheme.
	    return s != null && !s.isBlank() && s.contains("://");
	}

    /**
     * Detect a “Photos-only” drop that won’t expose real file paths.
     */
    private boolean looksLikePhotosOnlyDrop(Dragboard db) {
        // Custom/unknown formats that hint at Photos
        for (DataFormat df : db.getContentTypes()) {
            // Matches format identifiers containing "photos", "promise" or "pastel" anywhere in
            // their lower-cased text.
            String ids = df.getIdentifiers().toString().toLowerCase();
            if (ids.contains("photos") || ids.contains("promise") || ids.contains("pastel")) {
                return true;
            }
        }

        // Places seen in some Photos drops
        if (db.hasFiles()) {
            // sometimes we see internal library paths that are unreadable
            for (File f : db.getFiles()) {
                String p = f.getAbsolutePath().toLowerCase();
                // A dropped file inside a ".photoslibrary" folder counts as a library drop.
                if (p.contains(".photoslibrary")) return true;
            }
        }
        if (db.hasUrl()) {
            String url = db.getUrl().toLowerCase();
            if (url.startsWith("photos://") || url.startsWith("assets-library://")) return true;
        }

        // URI list that begins with photos:// or assets-library://
        if (db.getContentTypes().contains(URI_LIST)) {
            // Each line of the uri-list is checked for the same two schemes after trimming and
            // lower-casing.
            Object uriListObj = db.getContent(URI_LIST);
            if (uriListObj instanceof String uriListStr) {
                for (String line : uriListStr.split("\\r?\\n")) {
                    String s = line.strip().toLowerCase();
                    if (s.startsWith("photos://") || s.startsWith("assets-library://")) return true;
                }
            }
        }

        return false;
    }

    /**
     * Collect local files from all the places Photos might place them.
     */
    private List<File> collectFilesFromDragboard(Dragboard db) {
        // Gathers candidates from the file list, the uri-list, the URL and a URI-like string, then
        // removes duplicates and keeps only existing directories and importable files.
        List<File> out = new ArrayList<>();

        // 1) Normal file list (works when photos were exported to disk first)
        if (db.hasFiles()) {
            for (File f : db.getFiles()) {
                if (f != null && f.exists() && containsImageFile(f)) out.add(f);	             
            }
        }

        // 2) Standard URI list
        Object uriListObj = db.getContent(URI_LIST);
        // getContent returns null when the format is absent, which fails the instanceof check and
        // skips this source.
        if (uriListObj instanceof String uriListStr) {
            out.addAll(filesFromUriList(uriListStr));
        }

        // 3) Single URL (some drops show up here)
        if (db.hasUrl()) {
            // The URL is parsed the same way as a one-line uri-list, so non-file schemes add
            // nothing.
            out.addAll(filesFromUriList(db.getUrl())); // getUrl() likely returns a file:// or custom scheme
        }

        // 4) Sometimes a string holds newline separated file:// URIs
        if (db.hasString() && looksLikeAnyUriList(db.getString())) {
            out.addAll(filesFromUriList(db.getString()));
        }

        // Dedup and only keep real existing files
        return out.stream()
                .distinct()
                .filter(f -> f != null && f.exists()
                        && (f.isDirectory() || isImportableFile(f.getAbsolutePath())))
                .toList();
    }

    /** Parse a newline-delimited list of file:// URIs into File objects (when possible). */
    private List<File> filesFromUriList(String uriList) {
        // Returns an empty list for null input; each line may yield at most one existing file or
        // directory that contains an image.
        List<File> out = new ArrayList<>();
        if (uriList == null) return out;
        for (String line : uriList.split("\\r?\\n")) {
            String s = line.strip();
            if (s.isEmpty()) continue;
            // Lines starting with "#" are comments in the uri-list format and are skipped.
            if (s.startsWith("#")) continue;
            try {
                URI uri = new URI(s);
                // Only file: URIs are converted; other schemes are silently skipped.
                if ("file".equalsIgnoreCase(uri.getScheme())) {
                    File f = new File(uri);
                    if (f.exists() && containsImageFile(f)) out.add(f);
                }
                // Non-file schemes (e.g., photos://) are not resolvable to disk paths here.
            } catch (URISyntaxException e) {
                // Try a plain filesystem path string
                File f = new File(s);
                // Text that is not a valid URI, such as a raw path with spaces, is tried as a
                // plain filesystem path.
                if (f.exists() && containsImageFile(f))
            		out.add(f);
            }
        }
        return out;
    }
    
    /**
     * Removes the selected images from the project's image list; when
     * the model changes the image previews are updated automatically. 
     */
	void removeSelectedImages(Node component) {	
	    // Delegates to removeImages, which refuses the whole removal when any selected photo is
	    // placed in the book.
	    removeImages(view.getImagePreviewPanel().getSelectedImages(), component);
	}
	
	/**
	 * Asks for confirmation, then clears interior pages and auto-builds again; anything other than
	 * "Rebuild Book" does nothing.
	 */
	void rebuildBook(Node relativeTo) {
		ButtonType[] btns = new ButtonType[] { new ButtonType("Cancel"), 
	    		new ButtonType("Rebuild Book") };
		ButtonType retVal = null;
	    		
    	String msg = "Any changes you've made to the book design will be lost. Are you " + 
    			"sure you would like to rebuild the book?";
			
    	retVal = NotificationFactory.showAlert(
    		msg,
        	"Rebuild Book?",
        	relativeTo,
        	(Stage) view.getScene().getWindow(), 
        	btns
    ).get();
    
    	if (btns[1].equals(retVal)) {
    		// Clearing runs before generating so the generator starts from empty interior pages;
    		// the cover is kept by clearBookPages.
    		Platform.runLater(() -> {
    			clearBookPages(); 
    			generateBook(false);
    		});	    		
    	}		   
	}
	
	void imageSortOrderUpdatedAskToRebuild(Node relativeTo) {
		// There is nothing to rebuild when no interior page has a saved file or images, so no
		// prompt is shown.
		if (!hasDesignedPages()) return;
		
    	ButtonType[] btns = new ButtonType[] { new ButtonType("Don't Rebuild"), 
	    			new ButtonType("Rebuild Book") };
    	ButtonType retVal = null;
	    
    	String msg = 	"The sort order will not be reflected in your book until you " + 
    					"rebuild it. Would you like to do that now? \n\n" +
    					"NOTE: Any changes you've made to the book design will be lost. ";
    	
    	retVal = NotificationFactory.showAlert(
    		msg,
        	"Rebuild Book?",
        	relativeTo,
        	(Stage) view.getScene().getWindow(), 
        	btns
        ).get();
			    
    	if (btns[1].equals(retVal)) { 		
    		Platform.runLater(() -> {
    			clearBookPages(); 
    			generateBook(false);
    		});	    		
    	}	
	}
	
	/**
	 * Deletes each interior page's saved file and empties the page; the cover page is skipped.
	 */
	private void clearBookPages() {
		for (BookPage page : model.getPages()) {
			// BookCover pages keep their saved design and contents.
			if (page instanceof BookCover) continue;
				
        	File file = PersistenceHandler.getBookPageFile(getProject(), model, page);
        	if (file.exists()) {
        		try {
					Files.delete(file.toPath());
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        	
        	// Listeners are muted while a page is cleared so they do not react per page; delete
        	// errors are printed and the page is still cleared.
        	page.setNotifyListeners(false);
        	page.clearPage();
        	page.setNotifyListeners(true);
    	}
	}
	
	/**
	 * Needs at least 11 photos and no preview load or import in progress, otherwise shows why and
	 * returns false.
	 */
	boolean canAutobuild(Node relativeTo) {
		//check for enough photos
		if (!hasEnoughPhotos(relativeTo)) return false;
		
		if (loadingPreviews || addingImages) {
			String msg = "Please wait for the photos to load before building your book.";
			NotificationFactory.showAlert(
					msg,
					"Loading Photos..",
					view
			);
			return false;
		}
		
		return true;
	}
	
	void generateBook(boolean forceClosingPage) {
	    // Returns before touching any state when canAutobuild fails, so generatingBook stays
	    // false.
	    if (!canAutobuild(view)) return;
	    
	    generatingBook = true;
	    
	    // The ring overlay is sized to the whole view and centred so it covers the designer during
	    // the build.
	    view.ring.setPrefSize(view.getWidth(), view.getHeight());
	    view.ring.setRingSize(100.0);

	    // show the overlay
	    view.ring.show();
	    view.getChildren().add(view.ring);
	    StackPane.setAlignment(view.ring, Pos.CENTER);

	    // Initialize progress bar visibility
	    view.getCanvasPane().initAutobuild();

	    // Run generator in background
	    List<ImageData> backgroundImages = new ArrayList<>(
	    		projectController.getImageDataList().getImageDatas());
	    
	    // The generator gets a copy of the image list, so imports finishing during the build do
	    // not change the list it works from.
	    BookGenerator generator = new BookGenerator(
	        model,
	        backgroundImages,
	        jsBridge,
	        PersistenceHandler.getProxyImageDirectory(getProject()),
	        getSortMethod(),
	        getProject()
	    );

	    Task<Void> task = new Task<>() {
	        @Override
	        protected Void call() throws Exception {
	            generator.generate();
	            return null;
	        }

	        @Override
	        protected void succeeded() {
	            // On success only isBookBuilt is set; the overlay and generatingBook are left for
	            // autobuidComplete.
	            isBookBuilt = true;
	        }

	        @Override
	        protected void failed() {
	            Throwable e = getException();
	            e.printStackTrace();
	            // The failure is reported through handleException, and the overlay is removed on
	            // the FX thread so the user can retry.
	            handleException(new Exception(e));
	            Platform.runLater(() -> {
	                view.getChildren().remove(view.ring);
	                generatingBook = false;
	            });
	        }
	    };
	    new Thread(task).start();
	}
	
	/**
	 * True when any non-cover page has a saved file or at least one assigned image ID.
	 */
	private boolean hasDesignedPages() {
		for (BookPage page : model.getPages()) {
    		if (page instanceof BookCover) continue;

        	File file = PersistenceHandler.getBookPageFile(getProject(), model, page);
        	if (file.exists()) return true;
        	
        	Set<String> imageDataIds = page.getImageDataIds();
        	if (!imageDataIds.isEmpty()) return true;
    	}
		
		return false;
	}	
	
	boolean isBookBuilt() {
    	return isBookBuilt;
    }

    /**
     * Switches to design mode and shows the designer; generatingBook is cleared before the refresh
     * because updateImagePreviewPanelUsedImages returns early while it is set.
     */
    public void autobuidComplete() {
    	view.getCanvasPane().setDesignMode();    	
    	generatingBook = false;
    	view.showStep3(false);
    	updateImagePreviewPanelUsedImages();
    }
    
    void showDesignerOrAutobuild(Node relativeTo) {
    	// Once built (or manual design started) the prompt is skipped and the designer shown
    	// directly.
    	if (isBookBuilt) {
    		view.showStep3(false);
    		return;
    	}
    	
        ButtonType autoBtn = new ButtonType("Auto Build");
        ButtonType handBtn = new ButtonType("Design by Hand");

        String msg = "How would you like to build your book?\n\n" +
                "•  Auto Build — we'll lay your photos out across the pages for you.\n" +
                "•  Design by Hand — start with blank pages and design each one yourself.";

        var builder = NotificationFactory.builder()
                .title("Design Pages")
                .message(msg)
                .type(Alert.AlertType.CONFIRMATION)
                .buttons(autoBtn, handBtn);

        // anchor on the invoking button when it's part of the scene,
        // otherwise center over the window
        if (relativeTo != null && relativeTo.getScene() != null) {
            builder.relativeTo(relativeTo);
        } else {
            builder.owner(view.getScene().getWindow());
        }

        Optional<ButtonType> choice = builder.show();

        // Closing the prompt without choosing leaves everything as it was.
        if (choice.isEmpty()) {              // dismissed — take no action
            return;
        } else if (choice.get() == autoBtn) {
            generateBook(true);
        } else if (choice.get() == handBtn) {
            startManualDesign();
        }
    }
    
    void startManualDesign() {
    	// Same loading guard as canAutobuild, but without the minimum photo count.
    	if (loadingPreviews || addingImages) {
    		String msg = "Please wait for the photos to load before designing your book.";
            NotificationFactory.showAlert(msg, "Loading Photos..", view);
            return;
        }
    	
    	// Marking the book as built means the next showDesignerOrAutobuild goes straight to the
    	// designer.
    	isBookBuilt = true;
    	
		view.getCanvasPane().setDesignMode();
        view.showStep3(false, 1);
        view.getCanvasPane().openTemplatesDrawer();                
        updateImagePreviewPanelUsedImages();	  
    }
    
	void updateImagePreviewPanelUsedImages() {
    	// Skipped during generation; autobuidComplete calls it again once the build is done.
    	if (generatingBook) return;
    	
    	//update image previews
    	List<String> imageDataIds = new ArrayList<>();
    	// IDs from every page, the cover included, are flagged; an image used on several pages
    	// appears several times in the list.
    	for (BookPage page : model.getPages()) {
    		imageDataIds.addAll(page.getImageDataIds());
    	}
    	
    	//flag images in image preview panel
    	view.getImagePreviewPanel().setFlaggedImages(imageDataIds);
	}
	
    void loadImagePreviews() {
        // Updates the UI state, starts background face detection for images that have not had it,
        // and fills the preview panel after a 200ms pause.
        List<ImageData> list = getProjectController().getImageDataList().getImageDatas();
				
		boolean hasImages = list != null && !list.isEmpty();
		// UI changes are queued with runLater so this may be called off the FX thread.
		Platform.runLater(() -> {
	        view.updateUi(hasImages, hasImages);
	    });
		    
		if (hasImages) {
			// Images loaded from earlier sessions may lack face detection; only those are sent to
			// the background pass.
			List<ImageData> missedDetection = list.stream()
				    .filter(img -> !img.isFaceDetectionRun())
				    .collect(Collectors.toList());
			
			if (!missedDetection.isEmpty()) {
		        System.out.println("Running background face detection for " 
		                + missedDetection.size() + " existing images...");
		        runFaceDetectionOnExisting(missedDetection);
		    }
		}
    	
		Platform.runLater(() -> {
			// loadingPreviews is set on the FX thread and cleared when the pause ends, which
			// blocks autobuild and manual design for that window.
			loadingPreviews = true;
		    PauseTransition pt = new PauseTransition(Duration.millis(200));
			pt.setOnFinished(e -> {
				if (hasImages) {
				    view.getImagePreviewPanel().setImages(list);
				}
				
				view.updateUi(false, hasImages);
				loadingPreviews = false;
			});
			pt.play();
		});
	}
    
    private void runFaceDetectionOnExisting(List<ImageData> missedImages) {
        ImageDataFactory.Output out = new ImageDataFactory.Output(faceDetectionService);
        // The output is tracked so dispose can cancel detection, and removed in finally whether it
        // finishes or fails.
        activeOutputs.add(out);

        Task<Void> task = new Task<>() {
            @Override
            protected Void call() {
                try {
                    ImageDataFactory.processExistingImages( 
                		missedImages, 
                		PersistenceHandler.getProxyImageDirectory(projectController.getProject()), 
                		out);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    activeOutputs.remove(out);
                }
                return null;
            }
        };

        new Thread(task).start();
    }
    
    /**
     * Builds one "Page: X - name" line per page that uses each selected image; when any exist,
     * nothing is removed and the list is shown instead.
     */
    void removeImages(Set<ImagePreview> previews, Node component) {    
        List<ImageData> imageDataList = previews.stream()
	        .map(ImagePreview::getImageData)
	        .toList();
    
    	List<String> imageNames = new ArrayList<String>();
    	List<BookPage> pages = model.getPages();
    	for (ImageData imageData : imageDataList) {
    		for (BookPage page : model.getPagesUsingImage(imageData.getId())) {
    			// indexOf gives the page's position, which pageDescriptionForIndex turns into
    			// "cover" or a spread label.
    			String pageDescription = pageDescriptionForIndex(pages.indexOf(page));
    			imageNames.add("Page: " + pageDescription + " - " + imageData.getName() + "\n");
            }
    	}
    	
    	if (imageNames.size() > 0) {
    		Platform.runLater(() ->
    	    	notifyCantRemoveImagesInBook(imageNames, view)
    	    );
    		return;
    	}
    	
    	// Removal goes through the project's image list; its change listener in init then reloads
    	// the previews.
    	projectController.getImageDataList().removeAll(imageDataList);
	}
    
    private void notifyCantRemoveImagesInBook(List<String> imageNames, Node component) {
	    ButtonType[] btns = new ButtonType[] { new ButtonType("OK") };			
		String msg = "The following photo(s) are used in your book. Please remove the \n" + 
					"photo(s) from the book by opening the page and right clicking and \n" + 
					"selecting Remove Photo. \n\n" + 
					"It sounds silly to have to do this, but it ensures the image in the \n" + 
					"book prints correctly.";
    	NotificationFactory.showListAlert(
    		"Cannot Remove Photos in Book",
        	null,
        	msg,
        	imageNames,
	    	Alert.AlertType.CONFIRMATION,
        	component, 
        	btns
    );	    
	}
    
    public ProjectController getProjectController() {
		return projectController;
	}
	 
    Project getProject() {
    	return projectController.getProject();
    }
			
	public BookDesigner getView() {
		return view;
	}
	    
    /**
     * Cancels the book and restores all pages
     * @return - Returns true if canceling the dialog
     */
    boolean cancel(Stage stage) {
		// Returns true only when the user chose Cancel in the discard prompt, meaning the designer
		// stays open; false means it was closed.
		String curLastMod = model.getLastModified();
		boolean equals = curLastMod.equals(orgLastModified);
		// A changed stamp means edits happened; an unchanged stamp closes without asking.
		if (orgLastModified == null || !equals) {
			if (showCancelSaveBook(stage)) return true;
			// Listeners are told to restore the backup before close fires "designer-closed".
			pcs.firePropertyChange("restore-backup", null, model);
			
			close(stage);
		}else {
			close(stage);
		}
		
		return false;
	}   
    
    boolean handleWindowCloseRequest(Stage stage) {    	
		// Same change test as cancel; button indexes are 0 Cancel, 1 Save & Close, 2 Discard &
		// Close.
		String curLastMod = model.getLastModified();
		boolean equals = curLastMod.equals(orgLastModified);
		if (orgLastModified == null || !equals) {
			String msg = "Do you want to save or discard the changes you made to your book?";
			int result = NotificationFactory.showAlert(
				msg,
				"Save Or Discard Changes?",
				stage.getOwner(),
				
				new ButtonType("Cancel"),
				new ButtonType("Save & Close"),
				new ButtonType("Discard & Close")
		);
		if (result == 1) {
			saveAndClose(stage);	
		} else if (result == 2) {
			pcs.firePropertyChange("restore-backup", null, model);
			close(stage);
		}else {
			// Only Cancel returns true; every other path has already closed the window.
			return true;
		}
		}else {
			close(stage);
		}
		return false;
	}

    private static String pageDescriptionForIndex(int ct) {
    	 // Index 0 is the cover; index n covers the two facing pages starting at 2n-1, e.g. 1
    	 // gives "1&2" and 3 gives "5&6".
    	 if (ct == 0) return "cover";
         int start = (ct - 1) * 2 + 1;
         return start + "&" + (start + 1);
	}

	/**
	 * Rotates the selected images by the given angle (±90 from the context menu) in the
	 * background, unless any of them is placed in the book.
	 */
	void rotateImages(double angle) {
		Set<ImagePreview> selectedImages = view.getImagePreviewPanel().getSelectedImages();
		List<ImageData> imageDataList = selectedImages.stream()
			.map(ImagePreview::getImageData)
			.toList();
		
		// With no selection there is nothing to check or rotate.
		if (imageDataList.isEmpty()) return;
		
		//notify user that they cannot rotate any photos 
		//in the book - have them delete them, then rotate
		List<String> imageNames = new ArrayList<String>();
		// ct follows the page's position in model.getPages so each match gets its cover or spread
		// label.
		int ct = 0;
		for(BookPage page : model.getPages()) {
			Set<String> imageDataIds = page.getImageDataIds();
			String pageDescription = pageDescriptionForIndex(ct);								
			if (imageDataIds != null) {
				for (ImageData imageData : imageDataList) {
					if (imageDataIds.contains(imageData.getId())) {
						imageNames.add("Page: " + pageDescription + 
								" - " + imageData.getName() + "\n");
					}
				}
			}
			++ct;
		}
		
		// A single placed image blocks the whole rotation; none of the selection is rotated.
		if (imageNames.size() > 0) {
			notifyRotateImagesInBook(imageNames, view);
			return;
		}

	    // Store original notification state from project controller
	    boolean originalNotifyState = projectController.getImageDataList().getNotifyListeners();
	    
	    // Prevent project controller from notifying during the rotation process
	    projectController.getImageDataList().setNotifyListeners(false);
	    
	    // Create a background task for performing the long-running rotation process
	    Task<Void> task = new Task<>() {
	        @Override
	        protected Void call() throws Exception {
	            // Perform the rotation on all images in the list without saving them individually
	            ImageUtils.rotateImageDatas(imageDataList, angle, 
	            		PersistenceHandler.getProxyImageDirectory(projectController.getProject()));
	            return null;
	        }
	    };

	    // Set up the task's lifecycle callbacks
	    task.setOnSucceeded(e -> {
	        // Restore the listener notification state to its original value
	        projectController.getImageDataList().setNotifyListeners(originalNotifyState);
	        
	        // After the rotation is completed, save the list of modified images
	        PersistenceHandler.saveImageDataList(projectController.getProject(),
	        		projectController.getImageDataList());
	    });
	    
	    // The list's notify state is restored on both success and failure; only success saves the
	    // image list.
	    task.setOnFailed(e -> {
	        // Restore the listener notification state to its original value
	        projectController.getImageDataList().setNotifyListeners(originalNotifyState);
	        
	        Throwable exception = task.getException();
	        if (exception != null) {
	            exception.printStackTrace();
	            System.err.println("Task failed with exception: " + exception.getMessage());
	        }
	    });

	    // Launch the task in a separate thread
	    new Thread(task).start();
	}
	
	private void notifyRotateImagesInBook(List<String> imageNames, Node component) {
		 ButtonType[] btns = new ButtonType[] { new ButtonType("OK") };			
		 String msg = "The following photo(s) are used in your book. Please remove the \n" + 
					"photo(s) from the book by opening the page and right clicking and \n" + 
					"selecting Remove Photo, and then rotating. \n\n" + 
					"It sounds silly to have to do this, but it ensures the image in the \n" + 
					"book prints correctly.";
	     NotificationFactory.showListAlert(
	     		"Cannot Rotate Photos in Book",
	         	null,
	         	msg,
	         	imageNames,
	     	     	Alert.AlertType.CONFIRMATION,
	         	component,
	         	btns           	
	     );
	}
	
	public Set<ImagePreview> getSelectedImages(){
		return view.getImagePreviewPanel().getSelectedImages();
	}
	
	public ImagePreviewPanel getImagePreviewPanel(){
		return view.getImagePreviewPanel();
	}
	
	/**
	 * Asks whether to discard the changes made to the book.
	 * @return true if the user chose Cancel
	 */
	private boolean showCancelSaveBook(Stage stage) {
		String msg = "Do you want to discard the changes you made to your book?";
		// Button index 0 is Cancel, index 1 is Discard & Close.
		int result = NotificationFactory.showAlert(
			msg,
			"Discard Changes?",
			stage.getOwner(),			
			new ButtonType("Cancel"), 
			new ButtonType("Discard & Close")
		);
			
		return result == 0;
	}

	void finished(Stage stage) {
		// Returns without changes when the user chooses to stay and fix blank pages.
		if (!confirmBlankPages(stage)) return;

		// Status is set to COMPLETED before saving so the saved product carries it.
		projectController.updateProductStatus(model, Product.ProductStatus.COMPLETED);
		saveAndClose(stage);
	}
	
	/**
     * Warn before finishing when any interior page has no photos — such
     * pages print as blank. The user may finish anyway.
     * @return true to proceed with finishing, false to stay and fix the blank pages
     */
    private boolean confirmBlankPages(Stage stage) {
        // Labels of interior pages without photos come from the model; an empty list finishes
        // without asking.
        List<String> blankPages = model.getBlankInteriorPageLabels();
        if (blankPages.isEmpty()) return true;

        ButtonType finishAnyway = new ButtonType("Finish Anyway", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);

        String msg = "These pages in your book have no photos:\n\n"
                + String.join("\n", blankPages)
                + "\n\nThey will print as blank pages. You can go back and add photos,"
                + " or finish your book as-is.";

        Optional<ButtonType> res = NotificationFactory.builder()
                .type(Alert.AlertType.WARNING)
                .title("Some pages are blank")
                .header("Some pages have no photos")
                .message(msg)
                .owner(stage)
                .buttons(cancel, finishAnyway)
                .show();

        // Only "Finish Anyway" proceeds; Cancel or dismissing the dialog keeps the designer open.
        return res.isPresent() && res.get() == finishAnyway;
    }
	  
	void saveAndClose(Stage stage) {
		// Saves through the project controller first, then closes and fires "designer-closed".
		save();
		close(stage);			
	}
	
	private void close(Stage window) {
		// Background work is cancelled and the bridge released before the window closes; listeners
		// are notified last.
		dispose();
		if (window != null) window.close();
		pcs.firePropertyChange("designer-closed", null, model);
	}
		
	/** Cancel background work and release resources. */
	void dispose() {
	    // Cancels every import and face-detection output still running, then forgets them.
	    activeOutputs.forEach(ImageDataFactory.Output::cancel);
	    activeOutputs.clear();
		jsBridge.dispose();
		if (faceDetectionService != null) faceDetectionService.dispose();
		if (view != null && view.getBookPageColumnView() != null)
		    view.getBookPageColumnView().dispose();
	}
		
	/**
	 * Registers for all events fired by this controller, including "restore-backup" and
	 * "designer-closed".
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}
	
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(propertyName, listener);
	}
	
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}

	/** Scanned drop result: importable paths split into new vs. already-in-project. */
	private static class ScanResult {
	    /**
	     * Paths are absolute; duplicatePaths holds those already in the project or in a waiting
	     * request at scan time.
	     */
	    final List<String> newPaths;
	    final List<String> duplicatePaths;
	    ScanResult(List<String> newPaths, List<String> duplicatePaths) {
	        this.newPaths = newPaths;
	        this.duplicatePaths = duplicatePaths;
	    }
	}

	/** Result of the duplicate prompt: add again this one, and/or reuse for the rest. */
	private static class DuplicateChoice {
	    /**
	     * addAgain decides this duplicate; remember applies the same answer to the rest of the
	     * current import.
	     */
	    final boolean addAgain;
	    final boolean remember;
	    DuplicateChoice(boolean addAgain, boolean remember) {
	        this.addAgain = addAgain;
	        this.remember = remember;
	    }
	}
	
    /** Encapsulates a single import request. */
	private static class ImageImportRequest {
        /**
         * The request's paths, optional progress indicator and optional listener; both nullable
         * parts are checked before each use in processNextBatch.
         */
        final List<String> imagePaths;
        final ProgressIndicator progressIndicator;
        final ImageDataFactory.ImageDataFactoryListener listener;

        ImageImportRequest(
                List<String> imagePaths,
                ProgressIndicator progressIndicator,
                ImageDataFactory.ImageDataFactoryListener listener) {
            this.imagePaths = imagePaths;
            this.progressIndicator = progressIndicator;
            this.listener = listener;
        }
    }
}
