package com.cyverel.components.book;

import com.cyverel.ApplicationController;
import com.cyverel.components.book.templatebuilder.CanvasJSBridge;
import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.ImageData;
import com.cyverel.models.product.Book;
import com.cyverel.models.product.BookCover;
import com.cyverel.models.product.BookPage;
import com.cyverel.models.template.Template;
import com.cyverel.utils.FontUtils;
import com.cyverel.utils.ImageDataFactory;
import com.cyverel.utils.ImageUtils;
import com.cyverel.utils.TemplateImageAreaMatcher;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.web.WebView;

public class BookDesignerJSBridge extends CanvasJSBridge {

	private File proxyDirectory = null;


	protected BookController bookController = null;

	// Available font families as detected by the app
	private volatile String[] availableFontFamilies = null;

	// Drop point for group add
	private int dropPointX = 0;
	private int dropPointY = 0;

	private BookPage currentPage = null;
	private List<Template> pageTemplates = ApplicationController.getInstance().getTemplateList()
			.getTemplates(Template.TemplateType.BOOK_PAGE);
	private List<Template> coverTemplates = ApplicationController.getInstance().getTemplateList()
			.getTemplates(Template.TemplateType.BOOK_COVER);
	private BookPage queuedPage = null;

	// Pending state management
	private boolean isPageLoaded = false;
	private Boolean pendingCoverMode = null;
	private Template.TemplateType pendingTemplatesType = null;
	private boolean pendingLoadPage = false;

	private volatile List<Template> currentPageTemplates = Collections.emptyList();
	private volatile int currentTemplateIndex = -1;
	private volatile Future<?> lastComputeFuture;

	private Consumer<Exception> errorHandler;

	private final WebView webView;

	// View-wide keyboard navigation via a scene event filter (captures arrow keys
	// before WebView consumes them for scrolling). Skipped while any text input has
	// focus or Alt, Ctrl or Meta is held.
	private final EventHandler<KeyEvent> globalArrowNavHandler = this::handleGlobalArrowNavKey;

	// True while the designer is in cover mode
	private volatile boolean coverModeActive = false;

	// Unique local web server route prefix for this bridge's image proxy
	private final String proxyRoutePrefix;

	// JavaFX → JS drag-hover feedback. JavaFX can't see template-area highlights
	// over the page (they live in the HTML), so the native fast-path never shows
	// which template area an image would drop into. We forward the hover point to
	// JS, which runs a lightweight point-in-rect hit-test; throttled to one forward per 60 ms.
	private static final long DRAG_OVER_THROTTLE_MS = 60L;
	private long lastDragOverForwardNanos = 0L;

	private static final ObjectMapper JSON = new ObjectMapper();

	// Tracks the Ctrl/Cmd modifier from key events so an in-progress page-thumbnail
	// drag can build the correct copy-vs-move intent.
	private volatile boolean copyModifierDown = false;
	private final EventHandler<KeyEvent> copyModifierHandler = this::trackCopyModifier;

	// Shared worker for the template scoring pipeline.
	// A single low-priority thread keeps the autobuild ordered and off the FX thread.
	private final ExecutorService templateExec = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "TemplateWorker");
			t.setPriority(Thread.MIN_PRIORITY);
			return t;
	});

	public void initDesigner() {
		isPageLoaded = true;
		callJS("setAppMode", MODE.EMBEDDED.toString());
		loadCustomFonts();

		// Execute pending actions
		if (pendingCoverMode != null) {
			setCoverMode(pendingCoverMode);
			pendingCoverMode = null;
		}
		if (pendingTemplatesType != null) {
			setTemplates(pendingTemplatesType);
			pendingTemplatesType = null;
		}
		if (pendingLoadPage) {
			loadCurrentPageAndUpdate();
		}
	}

	public void initAutobuild() {
		isPageLoaded = true;
		callJS("setAppMode", MODE.AUTOBUILD.toString());
	}

	/**
	 * Sets the operating mode of the designer.
	 * @param mode The mode to set.
	 */
	public void setMode(MODE mode) {
		callJS("setAppMode", mode.toString());
		if (mode == MODE.EMBEDDED) {
			setCoverMode(false);
		}
	}

	/**
	 * Switches the UI between Cover Mode (Wizard) and Page Editor Mode.
	 * @param active True for Cover Mode, False for Editor Mode.
	 */
	public void setCoverMode(boolean active) {
		if (!isPageLoaded) {
			pendingCoverMode = active;
			return;
		}
		this.coverModeActive = active;
		callJS("setNavArrowEnabled", "left", String.valueOf(!active));
		callJS("setNavArrowEnabled", "right", String.valueOf(!active));
		if (active) {
			callJS("setNavLabel", "");
		} else {
			callJS("setNavLabel", getNavLabel());
		}
		callJS("setCoverUIState", String.valueOf(active));
		if (active) {
			updateCoverToolbarLabels();
		}
	}

    private void loadCustomFonts() {
        Thread fontLoader = new Thread(() -> {
            String[] tmp = null;
            try {
                tmp = FontUtils.getSystemFontFamilyNames();
            } catch (IOException e) {
                e.printStackTrace();
                tmp = FontUtils.getUniversalFontFamilyNames();
            }
            final String[] fontFamilies = tmp;

            availableFontFamilies = fontFamilies;
            Platform.runLater(() -> callJS("setAvailableFontFamilies", fontFamilies, FontUtils.getDefaultFontFamily()));
        }, "FontLoader");
        fontLoader.setPriority(Thread.MIN_PRIORITY);
        fontLoader.start();
    }


	/**
	 * This does nothing once the executor has been shut down in dispose, so late callbacks cannot
	 * submit work.
	 */
	private void scheduleTemplateCompute() {
		if (templateExec == null || templateExec.isShutdown()) return;

		// The page is read once, because currentPage can change on the FX thread while the task is
		// queued. The suggestions are computed for the page as it was when the task was scheduled.
		BookPage page = currentPage;  // capture once
		lastComputeFuture = templateExec.submit(() -> {
			List<Template> results;
			if (page == null) {
				results = Collections.emptyList();
			} else {
		    List<ImageData> images = new ArrayList<>();
		    for (String id : page.getImageDataIds()) {
		        ImageData img = bookController.getProjectController().getImageDataList().getImageData(id);
		        if (img != null)
		            images.add(img);
		    }
		     // The page type is read from the captured page, not from currentPage at run time, so a
		     // page switch between scheduling and running cannot pick the wrong branch.
		     if (page instanceof BookCover) {
		        BookCover cover = (BookCover)page;
		        // A cover counts one independent image when a logo file name is set, and one text
		        // area when the cover text is non-empty.
		        int numIndepImg = cover.getLogoFileName() == null?0:1;
		        int numTextAreas = ( cover.getCoverText() == null || cover.getCoverText().isEmpty() )?0:1;
		      	results = BookGenerator.getTemplatesForImages(images, numIndepImg, numTextAreas, coverTemplates, false);
		      } else {
		      	results = BookGenerator.getTemplatesForImages(images, 0, 0, pageTemplates, true);
		      }
		   }
			// Results are published on the worker before the future completes, and the cycle index
			// is reset to -1. The next autoSwapTemplate call then searches the list again for the
			// active template.
			currentPageTemplates = results;
			currentTemplateIndex = -1;
		});
	}

	public void autoSwapTemplate(String currentSourceTemplateId) {
		final Future<?> computeFuture = lastComputeFuture;
		// This runs on the same single-thread executor as scheduleTemplateCompute. It is therefore
		// queued behind any compute submitted earlier, and successive swap requests run one at a
		// time, in order.
		templateExec.submit(() -> {
			// Wait for any in-flight or just-scheduled compute.
			try {
				// The future captured at call time is awaited, which covers a compute scheduled
				// just before this call.
				if (computeFuture != null) computeFuture.get();
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
				return;
			} catch (ExecutionException ee) {
				// Compute crashed — fall through; we'll pick from empty list
				// and bail out below.
				ee.printStackTrace();
			}

			// The copy is taken after the compute future completes, so it holds the suggestions
			// for the current page contents. The swap is posted through Platform.runLater, so it
			// may land slightly later.
			final List<Template> list = new ArrayList<>(currentPageTemplates);
			if (list.isEmpty()) {
				System.out.println("No templates found for this page.");
				return;
			}
			final Template nextTemplate;
			// Compute on the shared worker so each call advances the cycle by one.
			synchronized (currentPageTemplates) {
				if(currentTemplateIndex == -1) {
					// Search the list for the incoming template
					for(int i = 0; i < list.size(); ++i) {
						if(list.get(i).getId().equals(currentSourceTemplateId)) {
							currentTemplateIndex = i;
							break;
						}
					}
					// The source template is moved to the front so that the cycle reaches it only
					// after every alternative has been offered once.
					if(currentTemplateIndex >= 0) {
						// Remove it from its current location, put it at the front of the list, and move the index to 1
						Template current = list.remove(currentTemplateIndex);
						list.add(0, current);
						currentPageTemplates = list;
						currentTemplateIndex = 1;
					}
				}
				if(currentTemplateIndex == -1) {
					System.out.println("Current template with id " + currentSourceTemplateId + " not found in list, starting at beginning.");
					currentTemplateIndex = 0;
				}
				if(currentTemplateIndex >= list.size()) {
					currentTemplateIndex = 0;
				}
				// The index is read and then advanced, so the next call returns the following
				// template. When the source template was found, the list starts as [source, a, b,
				// ...] and the index starts at 1. The first call therefore returns a, and the
				// cycle wraps back to the source after the last entry.
				nextTemplate = list.get(currentTemplateIndex++);
			}
			Platform.runLater(() -> swapTemplate(nextTemplate.getId()));
		});
	}

	public void swapTemplate(String newId) {
		if (newId == null || newId.isEmpty() || currentPage == null) return;

		Template template = ApplicationController.getInstance().getTemplateList()
				.getTemplate(newId);
		if (template == null) {
			System.out.println("swapTemplate: template not found for id=" + newId);
			return;
		}

		// Reset the page's image set to exactly what the new template can show.
		// matchImagesToAreas is called with all page images so scoring
		// considers every candidate for every area.
		Set<String> imageIds = new HashSet<>(currentPage.getImageDataIds());
		List<ImageData> images = new ArrayList<>();
		for (String id : imageIds) {
			ImageData imageData = bookController.getProjectController().getImageDataList().getImageData(id);
			if (imageData != null)
				images.add(imageData);
		}
		Map<String, ImageData> mappedAreas = TemplateImageAreaMatcher
				.matchImagesToAreas(template.getDigest(), images);
		if (mappedAreas == null)
			mappedAreas = Collections.emptyMap();

		// Any page image the template couldn't place is dropped so the canvas and
		// the Java-side id set stay consistent.
		Set<String> unmappedIds = new HashSet<>(imageIds);
		for (ImageData img : mappedAreas.values()) {
			if (img != null)
				unmappedIds.remove(img.getId());
		}
		boolean imagesDropped = !unmappedIds.isEmpty();
		for (String id : unmappedIds) {
			currentPage.removeImageDataId(id);
		}

		// Serialize the mapped map as a JSON object before handing off.
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		for (Map.Entry<String, ImageData> e : mappedAreas.entrySet()) {
			String area = e.getKey();
			ImageData img = e.getValue();
			if (area == null || img == null)
				continue;
			sb.append("\"").append(area).append("\":\"").append(img.getId()).append("\",");
		}
		// The trailing comma is removed only when at least one entry was written. An empty mapping
		// gives "{}".
		if (sb.length() > 1 && sb.charAt(sb.length() - 1) == ',') {
			sb.setLength(sb.length() - 1);
		}
		sb.append("}");

		this.callJS("swapTemplate", template.getLayoutJSON(), sb.toString(), getCoverTitle(), getLogoFile());

		// If images were dropped, recompute suggestions for the smaller set.
		if (imagesDropped) {
			scheduleTemplateCompute();
		}
	}

	/**
	 * Applies a template to the canvas programmatically (e.g. for the default book title page).
	 * Uses an empty image mapping.
	 */
	public void createDefaultCoverFromTemplate(Template template, String logoPath) {
		String logoData = (logoPath == null) ? null : ImageUtils.encodeImageToBase64(logoPath);
		String coverTitle = getCoverTitle();
		// A single space, instead of null, makes the template still create its title slot when no
		// title is set.
		if (coverTitle == null) coverTitle = " "; // Ensure the slot is picked even if title is empty
		this.callJS("swapTemplate", template.getLayoutJSON(), "{}", coverTitle, logoData);
	}

	private String getCoverTitle() {
		if (currentPage instanceof BookCover) {
			Book model = bookController.getModel();
			// A title that is only whitespace counts as absent, and null is returned.
			if (model.getCoverTitle() != null && !"".equals(model.getCoverTitle().trim()))
				return model.getCoverTitle();
		}
		return null;
	}

	private String getLogoFile() {
		if (currentPage instanceof BookCover) {
			Book model = bookController.getModel();
			// A logo path that no longer exists on disk is treated as no logo.
			if (model.getLogoPath() != null && new File(model.getLogoPath()).exists())
				return ImageUtils.encodeImageToBase64(model.getLogoPath());
		}
		return null;
	}

	/**
	 * Registers the image on the current page and returns its proxy URL for the requested size.
	 */
	public String getImageData(String id, int size) {
		if (currentPage == null) {
			System.err.println("[getImageData] currentPage is null, ID=" + id);
			return null;
		}
		// Asking for an image registers it on the current page as a side effect. The page's id set
		// therefore follows what the canvas loads, and new ids trigger a suggestion recompute.
		if (!currentPage.hasImageDataId(id)) {
			currentPage.addImageDataId(id);
			scheduleTemplateCompute();
		}

		ImageData imageData = bookController.getProjectController().getImageDataList().getImageData(id);

		// Inject cached face coordinates directly if available and idle
		if (!coverModeActive && imageData != null && imageData.getFaceRects() != null && !imageData.getFaceRects().isEmpty()) {
			if (bookController.getView().getCurrentStep() != 1 && !bookController.isGeneratingBook()) {
				final String jsonFaces = formatFacesForJS(imageData);
				// The push is deferred, so the proxy URL below returns first and the face data
				// arrives on a later FX pulse.
				Platform.runLater(() -> callJS("setCachedFaces", id, jsonFaces));
			}
		}

		// The URL has the form {prefix}{id}/{size}. handleProxyRequest splits this back apart at
		// the first slash after the prefix.
		return ApplicationController.localWebServer.buildURL(proxyRoutePrefix + id + "/" + size);
	}

	private String formatFacesForJS(ImageData data) {
		StringBuilder sb = new StringBuilder("[");
		for (java.awt.geom.Rectangle2D r : data.getFaceRects()) {
			// String.format uses Locale.ROOT so numbers always use a decimal point that JS can
			// parse as JSON.
			sb.append(String.format(Locale.ROOT, "{\"x\":%f,\"y\":%f,\"width\":%f,\"height\":%f},", r.getX(), r.getY(), r.getWidth(), r.getHeight()));
		}
		// The trailing comma is dropped only when at least one rectangle was written, so an empty
		// list gives "[]".
		if (sb.length() > 1) sb.setLength(sb.length() - 1);
		sb.append("]");
		return sb.toString();
	}

	/** Called from JS when an image is removed from a template area; recomputes
	 *  template suggestions. */
	public void imageRemovedFromArea(String id) {
		// This throws if no page is current. Unlike getImageData, there is no null guard.
		currentPage.removeImageDataId(id);
		scheduleTemplateCompute();
	}

	/**
	 * Returns a URL that asks the local proxy server to crop and scale the
	 * image to the desired width before serving it.
	 *
	 * @param id           ImageData UUID
	 * @param finalWidth   desired output width in pixels
	 * @param cropX        crop origin X
	 * @param cropY        crop origin Y
	 * @param cropW        crop width
	 * @param cropH        crop height
	 * @return a full URL string
	 */
	public String getCroppedScaledImage(String id, int finalWidth, double cropX, double cropY, double cropW, double cropH) {
		// The crop values are fractions of the image and are passed unencoded. serveCroppedImage
		// parses them back with parseDouble.
		return ApplicationController.localWebServer.buildURL(proxyRoutePrefix + id + "/cropped?w=" + finalWidth + "&cx=" + cropX + "&cy=" + cropY + "&cw=" + cropW + "&ch=" + cropH);
	}

	/** Hands whole-group drop bookkeeping back to JS. */
	private void addGroupAt(List<String> ids, int x, int y, boolean copy) {
		if (ids == null || ids.isEmpty()) return;
		// Snapshot so the lambda can't observe later mutation of the caller's list.
		final List<String> snapshot = new ArrayList<>(ids);
		Platform.runLater(() -> callJS("handleJavaGroupDrop", snapshot, x, y, copy));
	}

	/** Add all the image files represented by the paths to the current page or cover
	 * @param files The list of files to be added.
	 * @param x The position of dropping.
	 * @param y The position of dropping.
	 */
	public void addImagesAt(List<File> files, int x, int y) {
		addImagesAt(files, x, y, copyModifierDown);
	}

	/** Add all the image files represented by the paths to the current page or cover
	 * @param files The list of files to be added.
	 * @param x The drop x position
	 * @param y The drop y position
	 * @param copy Whether the drop is intended to be a copy rather than a move.
	 */
	public void addImagesAt(List<File> files, int x, int y, boolean copy) {
		List<String> paths = new ArrayList<>();
		for (File file : files) {
			paths.add(file.getAbsolutePath());
		}
		// The drop point is stored in fields and then copied into locals inside addImages. The
		// completion callback therefore uses this drop's position even if another drop follows.
		dropPointX = x;
		dropPointY = y;
		// The group drop is handed to JS once ingest of the whole batch completes.
		addImages(paths, copy);
	}

	/** Set the current page and load it
	 * @param page The page to be set as the current page.
	 */
	public void setCurrentPage(BookPage page) {
		setCurrentPage(page, true);
	}

	/** Set the current page and load it
	 * @param index The index of the page to be set as the current page.
	 */
	public void setCurrentPage(int index) {
		setCurrentPage(bookController.getModel().getPages().get(index), true);
	}

	/** Set the current page and optionally load it
	 * @param page The page to be set as the current page.
	 * @param load If true then do a load now.
	 */
	public void setCurrentPage(BookPage page, boolean load) {
		if (load) {
			// If the canvas is not safe for an async cross-page save (still
			// cropping), defer the switch until saveCanvas → loadQueuedPage.
			if (currentPage != null && (( Boolean) this.callJS("isCropping"))) {
				// While cropping, the switch is deferred. JS saves the canvas and then calls back
				// loadQueuedPage, which installs this page.
				queuedPage = page;
				this.callJS("saveCanvas", "loadQueuedPage");
			} else {
				// Force-flush any debounced (non-cropping) canvas edit to the
				// OUTGOING page before replacing currentPage.
 				if (currentPage != null && isPageLoaded)
					callJS("(() => { if (typeof window.forceSaveCanvasSync === 'function') window.forceSaveCanvasSync(); })");
				currentPage = page;
				// The active page id is published to JS before loading, so JS-side saves can tag
				// the right page.
				callJS("(id => window.__activePageId = id)", page.getId());
				loadCurrentPageAndUpdate();
			}
		} else {
			// Same flush on the deferred (navigation) switch path.
			if (currentPage != null && isPageLoaded)
				callJS("(() => { if (typeof window.forceSaveCanvasSync === 'function') window.forceSaveCanvasSync(); })");
			currentPage = page;
			// The id is published only when the page is loaded. Before initDesigner there is no JS
			// to receive it.
			if (isPageLoaded) callJS("(id => window.__activePageId = id)", page.getId());
		}
	}

	/**
	 * Called after a cropping action is complete.
	 */
	public void loadQueuedPage() {
		// A second call without a new queued page does nothing.
		if (queuedPage != null) {
			currentPage = queuedPage;
			callJS("(id => window.__activePageId = id)", currentPage.getId());
			queuedPage = null;
			loadCurrentPageAndUpdate();
		}
	}

	void loadCurrentPageAndUpdate() {
		// Before the HTML calls initDesigner, the load is recorded as pending and replayed there.
		// Only the flag is stored, and currentPage is read at replay time.
		if (!isPageLoaded) {
			pendingLoadPage = true;
			return;
		}
		pendingLoadPage = false;
		// Load the saved page JSON into the browser.
		try {
			String json = PersistenceHandler.loadBookPageJSON(bookController.getProject(), bookController.getModel(), currentPage);
			// Covers with no saved JSON load as-is, and only normal pages get a blank layout. The
			// blank layout may itself be null if there are no page templates.
			if ((json == null || json.isBlank()) && !isCover()) {
				// New blank page. Build an empty layout from the default template.
				json = buildBlankPageLayout();
			}
			// Load canvas
			this.callJS("loadCanvas", json);

			// Update labels
			updateNavigationLabels();
			// Reset the per-page template cycle so it doesn't resume from the
			// previous page's position.
			currentTemplateIndex = -1;
			// Set templates for this page
			setTemplates();
			// Precompute suggestions for the current page contents.
			scheduleTemplateCompute();
		} catch (IOException e) {
			if (this.errorHandler != null)
				this.errorHandler.accept(e);
			else
				e.printStackTrace();
		}
	}

	/**
	 * Opens the templates drawer in the canvas.
	 */
	public void openTemplatesDrawer() {
		if (isPageLoaded) {
			callJS("openTemplatesDrawer");
		}
	}

	/**
	 * Returns true if the templates drawer is currently showing.
	 */
	public boolean isTemplatesDrawerShowing() {
		if (!isPageLoaded) return false;
		Object result = callJS("isTemplatesDrawerShowing");
		// Both a Boolean and a string "true" are accepted, because the JS result may come back in
		// either form.
		return Boolean.TRUE.equals(result) || "true".equals(String.valueOf(result));
	}

	/**
	 * Constructs a minimal layout JSON for an empty spread by stripping all objects
	 * from the first available book page template.
	 *
	 * @return A JSON layout string with no objects, or null if no template is available.
	 */
	private String buildBlankPageLayout() {
		if (pageTemplates == null || pageTemplates.isEmpty()) return null;
		String layout = pageTemplates.get(0).getLayoutJSON();
		try {
			return stripObjectsFromLayout(layout);
		} catch (Exception e) {
			if (this.errorHandler != null)
				this.errorHandler.accept(e);
			else
				e.printStackTrace();
			return null;
		}
	}

	/**
	 * Strips all objects from a template layout JSON, returning a blank layout
	 * with the other properties intact.
	 *
	 * @param layoutJSON The template layout JSON string.
	 * @return A JSON string with an empty "objects" array.
	 */
	static String stripObjectsFromLayout(String layoutJSON) throws JsonProcessingException {
		if (layoutJSON == null || layoutJSON.isBlank()) return layoutJSON;
		ObjectMapper mapper = new ObjectMapper();
		JsonNode root = mapper.readTree(layoutJSON);
		// Any input that is not a JSON object, such as an array, is returned unchanged.
		if (!(root instanceof ObjectNode obj)) return layoutJSON;
		// The "objects" array is replaced, or added if missing, and all other properties are kept.
		obj.set("objects", mapper.createArrayNode());
		return mapper.writeValueAsString(obj);
	}

	/** Return to previous page */
	public void previousPage() {
		bookController.navigate(false);
	}

	/** Advance to next page */
	public void nextPage() {
		bookController.navigate(true);
	}

	public void navigate(BookNavigationEvent event) {
		// This compares references. Navigating to the page that is already showing does not reload
		// it.
		if (event.getCurrentPage() != currentPage)
			setCurrentPage(event.getCurrentPage());
	}

	/** Update the navigation labels from the current model. */
	public void updateNavigationLabels() {
		try {
			 this.callJS("setNavArrowEnabled", "left", String.valueOf(canGoBack()));
			 this.callJS("setNavArrowEnabled", "right", String.valueOf(canGoForward()));
			 this.callJS("setNavLabel", getNavLabel());
		} catch (Exception e) {
			System.err.println("Ignored JS exception during updateNavigationLabels: " + e.getMessage());
		}
	}

	private boolean canGoBack() {
		// indexOf returns -1 for a page not in the model, such as the cover. Back is then
		// disabled, and forward is enabled whenever the model has at least one page.
		return bookController.getModel().getPages().indexOf(currentPage) > 0;
	}

	private boolean canGoForward() {
		return bookController.getModel().getPages().indexOf(currentPage) < bookController.getModel().getPages().size() - 1;
	}

	// Returns the spread label for the current page
	private String getNavLabel() {
		int index = bookController.getModel().getPages().indexOf(currentPage);
		// The label is derived from the index, so a page not in the list passes -1.
		return Book.pageSpreadLabel(index);
	}

	/** Get the ID for the image that was just dropped onto the canvas: the first
	 * selected ID in the image preview panel. The id argument is not used.
	 */
	public String getDroppedImageId(String id) {
		return bookController.getImagePreviewPanel().getFirstSelectedID();
	}

	// Shared ingest path for image-add entry points. The whole batch is delivered to
	// ONE completion callback, which hands the group drop to JS once.
	private void addImages(List<String> imagePaths, boolean copy) {
		// The list is synchronized because proxy callbacks may arrive on factory threads. It is
		// locked explicitly when copied, as iteration requires.
		final List<String> ingestedIds = Collections.synchronizedList(new ArrayList<>());
		final int dropX = dropPointX;
		final int dropY = dropPointY;
		bookController.addImages(imagePaths, null, new ImageDataFactory.ImageDataFactoryListener() {
			@Override public void imageDataModelCreated(ImageData imageData) { }
			@Override public void imageDataProxyCreated(ImageData imageData) {
				if (imageData != null) ingestedIds.add(imageData.getId());
			}
			@Override public void imageDataFactoryCompleted(List<ImageData> images) {
				final List<String> ids = new ArrayList<>();
				// If the factory reports no images, the ids collected from proxy callbacks are
				// used instead, so a completed batch still drops whatever was ingested.
				if (images == null || images.isEmpty()) {
					synchronized (ingestedIds) { ids.addAll(ingestedIds); }
				} else {
					for (ImageData img : images) if (img != null) ids.add(img.getId());
				}
				addGroupAt(ids, dropX, dropY, copy);
			}
		});
	}

	/** Applies the outcome of a whole-group drop onto the current page.
	 *  `currentPage.imageDataIds` is the page's id set. */
	public void applyGroupDrop(String idsJson, boolean copy, boolean hitFilled, String hitFilledPhotoId, int emptyAreaCount, int x, int y) {
		if (currentPage == null) return;

		List<String> dropped = parseJsonIds(idsJson);
		// Keep only ids whose ImageData actually exists in the project.
		dropped.removeIf(id -> bookController.getProjectController().getImageDataList().getImageData(id) == null);
		if (dropped.isEmpty()) return;

		if (isCover()) {
			// Covers take only the first dropped image
			callJS("handleJavaDrop", dropped.get(0), String.valueOf(x), String.valueOf(y));
			return;
		}

		List<String> existing = new ArrayList<>(currentPage.getImageDataIds());
		// A blank target id is normalised to null, so the planner sees one value for "no filled
		// area hit".
		String targetPhoto = (hitFilledPhotoId == null || hitFilledPhotoId.isBlank()) ? null : hitFilledPhotoId;
		DropAutobuildPlanner.DropPlan plan =
				DropAutobuildPlanner.plan(existing, dropped, copy, hitFilled, targetPhoto,
						emptyAreaCount, maxTemplateAreaCount());

		switch (plan.action) {
			case REPLACE_SINGLE:
				if (plan.replaceWithId != null)
					callJS("handleJavaDrop", plan.replaceWithId, String.valueOf(x), String.valueOf(y));
				break;
			case FILL_EMPTY:
				if (!plan.fillIds.isEmpty()) {
					for (String id : plan.fillIds) currentPage.addImageDataId(id);
					callJS("fillEmptyAreas", new ArrayList<>(plan.fillIds));
					scheduleTemplateCompute();
				}
				break;
			default:
				applyRebuild(plan);
				break;
		}
	}

	private void applyRebuild(DropAutobuildPlanner.DropPlan plan) {
		// A LinkedHashSet keeps the planner's photo order while removing duplicates, and that
		// order feeds template ranking.
		currentPage.setImageDataIds(new LinkedHashSet<>(plan.resultingIds));
		Template best = pickTemplateForIds(plan.resultingIds);
		if (best != null) {
			// swapTemplate rebuilds the layout and remaps the photo areas.
			swapTemplate(best.getId());
		} else {
			System.out.println("applyGroupDrop: no page template found for "
				+ plan.resultingIds.size() + " photos.");
		}
		scheduleTemplateCompute();
		if (!plan.overflowIds.isEmpty()) {
			System.out.println("applyGroupDrop: " + plan.overflowIds.size()
				+ " photo(s) exceeded the largest template and were not placed: "
				+ plan.overflowIds);
		}
	}

	/** Resolve ids against the ImageDataList, skipping any that no longer exist. */
	private List<ImageData> resolveImages(List<String> ids) {
		List<ImageData> images = new ArrayList<>();
		for (String id : ids) {
			ImageData img = bookController.getProjectController().getImageDataList().getImageData(id);
			if (img != null) images.add(img);
		}
		return images;
	}

	/** Best-match page template: the first ranked candidate, retrying without
	 *  the strict flag when the first ranking is empty. */
	private Template pickTemplateForIds(List<String> ids) {
		List<ImageData> images = resolveImages(ids);
		if (images.isEmpty()) return null;
		// The strict pass runs first. The lenient pass runs only when the strict pass ranks
		// nothing, so an exact fit is preferred when one exists.
		List<Template> ranked = BookGenerator.getTemplatesForImages(images, 0, 0, pageTemplates, true);
		if (ranked.isEmpty())
			ranked = BookGenerator.getTemplatesForImages(images, 0, 0, pageTemplates, false);
		return ranked.isEmpty() ? null : ranked.get(0);
	}

	/** The biggest template's photo-area count — a page can never hold more,
	 *  regardless of which template the matcher picks. */
	private int maxTemplateAreaCount() {
		int max = 0;
		if (pageTemplates != null)
			for (Template t : pageTemplates)
				max = Math.max(max, t.getDigest().getImageAreaCount());
		return max;
	}

	/** Splits the newline-joined drag id string, dropping any empty segments. */
	private static List<String> parseDragIds(String raw) {
		List<String> ids = new ArrayList<>();
		if (raw == null || raw.isEmpty()) return ids;
		// The -1 limit keeps trailing empty segments. These are trimmed and skipped, as are blank
		// lines and the whitespace around ids.
		for (String part : raw.split("\n", -1)) {
			part = part.trim();
			if (!part.isEmpty()) ids.add(part);
		}
		return ids;
	}

	/** First id of a drag, or null — for single-image canvas drops where only the
	 *  photo under the cursor matters. */
	private static String firstDragId(String raw) {
		List<String> ids = parseDragIds(raw);
		return ids.isEmpty() ? null : ids.get(0);
	}

	// Tracks the Ctrl/Cmd modifier from key events for the copy-vs-move intent.
	private void trackCopyModifier(KeyEvent e) {
		// The state is taken from both press and release, so releasing the key clears it.
		// isShortcutDown is Ctrl on most platforms and Meta on macOS.
		copyModifierDown = e.isShortcutDown();
	}

	/** Parses a JSON array of ids with Jackson. Falls back to a single-element
	 *  list if it isn't a JSON array. */
	private static List<String> parseJsonIds(String idsJson) {
		if (idsJson == null || idsJson.isBlank())
			return Collections.emptyList();
		try {
			String[] arr = JSON.readValue(idsJson, String[].class);
			return new ArrayList<>(Arrays.asList(arr));
		} catch (Exception _e) {
			// A string that is not a JSON string array is treated as one raw id. The later
			// existence filter discards it if it is not a real id.
			return new ArrayList<>(Collections.singletonList(idsJson));
		}
	}

	/**
        * Method called from the canvas. It is passed the canvas as a JSON object and a Base64 of
        * the preview JPG image. It's used to save the page content to disk
        * @param jsonTemplate The canvas JSON. The model is updated and saved on disk.
        * @param base64JPG The Canvas in Base64 jpg format. The page thumbnail is replaced in the model and saved to disk.
        * */
	public void saveCanvas(String jsonTemplate, String base64JPG) {
		// The save always targets currentPage. The page switch relies on the synchronous flush
		// before currentPage changes for this to hold.
		BufferedImage bi = createPreview(base64JPG, jsonTemplate);
		PersistenceHandler.saveBookPage(bookController.getProject(), bookController.getModel(), currentPage, jsonTemplate, bi);
		bookController.getModel().updateDateModified();
	}

	/** Saves an SVG snapshot of the canvas for the current page. */
	public void saveSVG(String svg) {
		PersistenceHandler.saveBookPageSVG(bookController.getProject(), bookController.getModel(), currentPage, svg);
	}

	/**
         * save page content and preview JPG to a specific page
         * @param jsonTemplate The layout JSON.
         * @param base64JPG The preview image.
         * @param targetPageId The ID of the page to save to.
         */
	public void saveCanvasWithId(String jsonTemplate, String base64JPG, String targetPageId) {
		// If the id is missing, or matches no page, the save falls back to the current page.
		BookPage targetPage = currentPage;
		if (targetPageId != null && !targetPageId.isEmpty()) {
			for (BookPage p : bookController.getModel().getPages()) {
				if (p.getId().equals(targetPageId)) {
					targetPage = p;
					break;
				}
			}
		}
		BufferedImage bi = createPreview(base64JPG, jsonTemplate);
		PersistenceHandler.saveBookPage(bookController.getProject(), bookController.getModel(), targetPage, jsonTemplate, bi);
		bookController.getModel().updateDateModified();
	}

	private boolean isCover() {
		return currentPage instanceof BookCover;
	}

	/**
	 * Sets the available templates for the current page type in the sidebar.
	 */
	private void setTemplates() {
		if (isCover()) {
			setTemplates(Template.TemplateType.BOOK_COVER);
		} else {
			setTemplates(Template.TemplateType.BOOK_PAGE);
		}
	}

	/**
	 * Sets the available templates for a specific type in the sidebar.
	 *
	 * @param type The template type filter.
	 */
	public void setTemplates(Template.TemplateType type) {
		if (!isPageLoaded) {
			System.out.println("BookDesignerJSBridge: Page not loaded, queuing setTemplates(" + type + ")");
			// Only the most recent request is kept, and it is replayed in initDesigner.
			pendingTemplatesType = type;
			return;
		}

		List<Template> templates = null;
		if (type == Template.TemplateType.BOOK_COVER) {
			templates = coverTemplates;
		} else {
			templates = pageTemplates;
		}

		if (templates != null) {
			this.callJS("clearTemplates");
			for(var template: templates) {
				String previewUrl = ApplicationController.localWebServer.buildURL("/template/preview/" + template.getId());
				this.callJS("addTemplate", template.getId(), previewUrl);
			}
		} else {
			System.out.println("BookDesignerJSBridge: Warning - No templates found for " + type);
		}
	}
	
	/**
	 *	Called when cover text is modified through the UI dialog
	 * @param text The text for the cover.
	 */
	public void setCoverText(String text) {
		if (currentPage instanceof BookCover) {
			this.bookController.getModel().setCoverTitle(text);
			if (isPageLoaded) this.callJS("setText", text);
			scheduleTemplateCompute();
		}
	}
	
	/**
	 * Called when logo is modified through the UI dialog
	 */
	public void removeLogo() {
		if (currentPage instanceof BookCover) {
			this.bookController.getModel().setLogoPath(null);
			// JS is updated only when loaded, but the model is always changed and suggestions are
			// always recomputed.
			if (isPageLoaded) this.callJS("removeIndependentImage", null, null);
			scheduleTemplateCompute();
		}
	}
	
	/**
	 * Called when logo is modified through the UI dialog
	 */
	public void addCoverLogo() {
		Book m = this.bookController != null ? this.bookController.getModel() : null;
		if (m == null)
			return;
		// A logo path whose file no longer exists is treated as a removal.
		if (m.getLogoPath() != null && new File(m.getLogoPath()).exists()) {
			if (isPageLoaded) {
				String base64 = ImageUtils.encodeImageToBase64(m.getLogoPath());
				this.callJS("replaceIndependentImage", base64, null, null);
			}
			scheduleTemplateCompute();
		} else {
			removeLogo();
		}
	}

	public void onAddLogoClicked() {
		Platform.runLater(() -> {
			this.bookController.toggleCoverLogo();
			updateCoverToolbarLabels();
		});
	}

	public void onEditCoverTextClicked() {
		Platform.runLater(() -> {
			this.bookController.editCoverText();
			updateCoverToolbarLabels();
		});
	}

	/** Return the array of available font family names dynamically loaded by the application for use by the canvas */
	public String[] getAvailableFontFamilies() {
		return availableFontFamilies;
	}

    public void applyCoverText(String text, String fontFamily, String textAlign, String fill) {
    	if (currentPage instanceof BookCover) {
			this.bookController.getModel().setCoverTitle(text);
			if (isPageLoaded) this.callJS("setCoverTextStyle", text, fontFamily, textAlign, fill);
			scheduleTemplateCompute();
        }
    }

	public void onEditTextClicked(String targetId) {
		Platform.runLater(() -> {
			this.bookController.editPageText(targetId);
		});
	}

	public void applyTextStyle(String targetId, String text, String fontFamily, String textAlign, String fill) {
		if (isPageLoaded) this.callJS("setTextStyle", targetId, text, fontFamily, textAlign, fill);
		scheduleTemplateCompute();
	}

	// ── Cover toolbar helpers ────────────────────────────────────────────────

	/** Push current logo/text state to the JS toolbar labels. Called on cover-mode enter. */
	public void updateCoverToolbarLabels() {
		boolean hasLogo = this.bookController.hasCoverLogo();
		boolean hasText = this.bookController.hasCoverText();
	    callJS("setCoverToolbarState",
				hasLogo ? "Remove studio logo" : "Add studio logo",
				hasText ?  "Edit text" : "Add cover text");
	}

	public void addImageIdToCurrentPage(String id) {
		if (id != null && !id.isEmpty() && currentPage != null) {
			if (!currentPage.hasImageDataId(id)) {
				currentPage.addImageDataId(id);
				scheduleTemplateCompute();
			}
		}
	}

	// ── Global keyboard navigation (arrow keys cycle pages) ────────────────

	private void installGlobalArrowNavigation() {
		Scene existing = webView.getScene();
		if (existing != null) {
			existing.addEventFilter(KeyEvent.KEY_PRESSED, globalArrowNavHandler);
			existing.addEventFilter(KeyEvent.KEY_PRESSED, copyModifierHandler);
			existing.addEventFilter(KeyEvent.KEY_RELEASED, copyModifierHandler);
		}
		// Filters move with the web view when its scene changes, so they are never left on a scene
		// it no longer belongs to.
		webView.sceneProperty().addListener((obs, oldScene, newScene) -> {
			if (oldScene != null) {
				oldScene.removeEventFilter(KeyEvent.KEY_PRESSED, globalArrowNavHandler);
				oldScene.removeEventFilter(KeyEvent.KEY_PRESSED, copyModifierHandler);
				oldScene.removeEventFilter(KeyEvent.KEY_RELEASED, copyModifierHandler);
			}
			if (newScene != null) {
				newScene.addEventFilter(KeyEvent.KEY_PRESSED, globalArrowNavHandler);
				newScene.addEventFilter(KeyEvent.KEY_PRESSED, copyModifierHandler);
				newScene.addEventFilter(KeyEvent.KEY_RELEASED, copyModifierHandler);
			}
		});
	}

	private void handleGlobalArrowNavKey(KeyEvent e) {
		// The key filter sits on the whole scene, so it ignores keys while the web view is hidden
		// or detached.
		if (webView.getScene() == null || !webView.isVisible()) return;
		Scene scene = webView.getScene();
		Node focusOwner = scene != null ? scene.getFocusOwner() : null;
		// While the designer canvas has focus, arrow keys belong to it, so stay
		// out of its way.
		if (isDescendantOfWebView(focusOwner)) return;
		// Page-cycle arrows are disabled in cover mode.
		if (coverModeActive) return;
		if (focusOwner instanceof TextInputControl) return;
		if (e.isAltDown() || e.isControlDown() || e.isMetaDown()) return;
		KeyCode code = e.getCode();
		boolean left = code == KeyCode.LEFT || code == KeyCode.KP_LEFT;
		boolean right = code == KeyCode.RIGHT || code == KeyCode.KP_RIGHT;
		if (!left && !right) return;
		if (left) {
			if (canGoBack()) previousPage();
		} else {
			if (canGoForward()) nextPage();
		}
		// The event is consumed only for arrow keys that were handled, even at the first or last
		// page, so scrolling never sees them.
		e.consume();
	}

	private boolean isDescendantOfWebView(Node node) {
		for (Node cur = node; cur != null; cur = cur.getParent()) {
			if (cur == webView) return true;
		}
		return false;
	}

	// ── HTTP image proxy ─────────────────────────────────────────────────────

	/**
	 * Handles image proxy requests:
	 * <pre>
	 * {prefix}{imageId}/{size}           → proxy JPEG via getImagePathForSize
	 * {prefix}{imageId}/cropped?...      → crop and scale
	 * </pre>
	 */
	private void handleProxyRequest(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			// Routes are matched by prefix, so the path is assumed to start with this bridge's
			// prefix.
			String remaining = path.substring(proxyRoutePrefix.length());

			// Only the first slash splits the path. Anything after it, including more slashes,
			// forms the action.
			int slash = remaining.indexOf('/');
			if (slash < 0) {
				System.err.println("[ProxyRoute] 404 — no slash in remaining: " + remaining);
				send404(exchange);
				return;
			}

			String imageId = remaining.substring(0, slash);
			String action = remaining.substring(slash + 1);

			ImageData imageData = bookController.getProjectController().getImageDataList().getImageData(imageId);
			if (imageData == null) {
				System.err.println("[ProxyRoute] 404 — ImageData not found for ID: " + imageId);
				send404(exchange);
				return;
			}

			if ("cropped".equals(action)) {
				serveCroppedImage(exchange, imageData);
			} else {
				int size;
				try {
					// A number that does not parse becomes a 404, not a 500.
					size = Integer.parseInt(action);
				} catch (NumberFormatException e) {
					System.err.println("[ProxyRoute] 404 — invalid size: " + action);
					send404(exchange);
					return;
				}
				serveProxyImage(exchange, imageData, size);
			}
		} catch (Exception e) {
			System.err.println("[ProxyRoute] ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage());
			e.printStackTrace();
			// An error after the headers were sent cannot send a second status. That failure is
			// swallowed.
			try { sendError(exchange, 500, "Internal Server Error"); } catch (Exception _e) {}
		}
	}

	/**
	 * Serve a pre-existing proxy image via the existing getImagePathForSize logic.
	 */
	private void serveProxyImage(HttpExchange exchange, ImageData imageData, int size) throws IOException {
		String path = ImageUtils.getImagePathForSize(imageData, size, proxyDirectory);
		File imageFile = new File(path);
		if (!imageFile.exists()) {
			System.err.println("[ProxyRoute] 404 — file not found: " + imageFile.getAbsolutePath());
			send404(exchange);
			return;
		}
		exchange.getResponseHeaders().add("Content-Type", "image/jpeg");
		exchange.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
		exchange.getResponseHeaders().add("Cache-Control", "no-store");

		// Sizes above the large proxy use the original source image, which is
		// rotated here; smaller proxies are served as stored.
		boolean usingOriginal = size > ImageData.PROXY_LARGE_SIZE;
		// The modulo allows any multiple of 360, including negative ones, to count as unrotated.
		if (usingOriginal && imageData.getRotation() % 360 != 0) {
			BufferedImage bi = ImageUtils.loadImage(imageFile);
			bi = ImageUtils.rotateImage(bi, imageData.getRotation());
			byte[] bytes = ImageUtils.encodeImageToBytes(bi, "jpg", 0.95f);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(bytes);
			}
		} else {
			// The file length is sent up front, so the body is streamed with a fixed length.
			exchange.sendResponseHeaders(200, imageFile.length());
			try (OutputStream os = exchange.getResponseBody()) {
				Files.copy(imageFile.toPath(), os);
			}
		}
	}

	/**
	 * Serve a template preview, from the saved preview file if present,
	 * otherwise from the template's in-memory preview.
	 */
	private void handleTemplatePreviewRequest(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			// path is /template/preview/{templateId}
			String templateId = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
			
			File previewFile = new File(PersistenceHandler.getAppDataDirectory(), "template_previews/" + templateId + ".png");
			if (previewFile.exists()) {
				exchange.getResponseHeaders().add("Content-Type", "image/png");
				// Saved previews may be cached for a day. In-memory previews are sent without a
				// cache header.
				exchange.getResponseHeaders().add("Cache-Control", "max-age=86400");
				exchange.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
				exchange.sendResponseHeaders(200, previewFile.length());
				try (OutputStream os = exchange.getResponseBody()) {
					Files.copy(previewFile.toPath(), os);
				}
				return;
			}
			
			Template template = ApplicationController.getInstance().getTemplateList().getTemplate(templateId);
			if (template == null || template.getPreview() == null) {
				send404(exchange);
				return;
			}
			
			byte[] bytes = ImageUtils.encodeImageToBytes(template.getPreview(), "png", null);
			exchange.getResponseHeaders().add("Content-Type", "image/png");
			exchange.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(bytes);
			}
		} catch (Exception e) {
			e.printStackTrace();
			sendError(exchange, 500, "Internal Server Error");
		}
	}

	/**
	 * Serve a cropped-and-scaled image as JPEG.
	 * Parameters: w={finalWidth}&cx={cropX}&cy={cropY}&cw={cropW}&ch={cropH}
	 */
	private void serveCroppedImage(HttpExchange exchange, ImageData imageData) throws IOException {
		Map<String, String> params = parseQueryParams(exchange.getRequestURI().getQuery());

		// A missing parameter makes parseInt or parseDouble throw. The caller's catch turns that
		// into a 500.
		int finalWidth = Integer.parseInt(params.get("w"));
		double cropX = Double.parseDouble(params.get("cx"));
		double cropY = Double.parseDouble(params.get("cy"));
		double cropW = Double.parseDouble(params.get("cw"));
		double cropH = Double.parseDouble(params.get("ch"));

		// Estimate the proxy size needed for the crop at the final width.
		int proxySize = (int) Math.round(finalWidth / cropW);

		File imageFile = new File(ImageUtils.getImagePathForSize(imageData, proxySize, proxyDirectory));
		BufferedImage bi;
		// The choice of original versus stored proxy mirrors serveProxyImage, so a rotated
		// original is turned upright before the crop rectangle is applied.
		boolean usingOriginal = proxySize > ImageData.PROXY_LARGE_SIZE;
		if (usingOriginal && imageData.getRotation() % 360 != 0) {
			// Rotated original: rotate the full image first, then crop.
			bi = ImageUtils.loadImage(imageFile);
			bi = ImageUtils.rotateImage(bi, imageData.getRotation());
			bi = ImageUtils.cropPerctRect(bi, new Rectangle2D.Double(cropX, cropY, cropW, cropH));
		} else {
			// Unrotated (or proxy): crop straight from disk.
			bi = ImageUtils.loadAndCropImage(imageFile, new Rectangle2D.Double(cropX, cropY, cropW, cropH));
		}

		// Scale to the exact requested output width.
		double scale = (double) finalWidth / bi.getWidth();
		bi = ImageUtils.scaleImage(bi, scale);

		byte[] bytes = ImageUtils.encodeImageToBytes(bi, "jpg", 0.95f);
		exchange.getResponseHeaders().add("Content-Type", "image/jpeg");
		exchange.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
		exchange.getResponseHeaders().add("Cache-Control", "no-store");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	/** Parse URL query string into a key→value map. */
	private static Map<String, String> parseQueryParams(String query) {
		Map<String, String> params = new LinkedHashMap<>();
		if (query == null || query.isEmpty()) return params;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			// A pair with no '=' or with an empty key is skipped. Only the first '=' splits the
			// key from the value.
			if (eq > 0) {
				String key = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
				String val = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				params.put(key, val);
			}
		}
		return params;
	}

	private static void send404(HttpExchange exchange) throws IOException {
		byte[] body = "404 Not Found".getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(404, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	private static void sendError(HttpExchange exchange, int code, String msg) throws IOException {
		byte[] body = msg.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	@Override
	public void dispose() {
		// The route is removed before the engine is disposed, so no proxy request can reach a
		// disposed bridge. The template preview route registered by the constructor is not removed
		// here.
		ApplicationController.localWebServer.unregisterRoute(proxyRoutePrefix);
		super.dispose();
		if (templateExec != null && !templateExec.isShutdown())
			templateExec.shutdownNow();
	}

	/** Creates the bridge, wires drag-and-drop and keyboard handling on the web view,
	 *  and registers the image proxy and template preview routes. */
	public BookDesignerJSBridge(WebView webView, BookController bookController, File proxyDirectory, Consumer<Exception> errorHandler) {
		super(webView.getEngine());
		this.webView = webView;
		this.errorHandler = errorHandler;
		// The filters are installed before bookController is assigned. An arrow key handled before
		// the end of the constructor would reach a null controller.
		installGlobalArrowNavigation();
		webView.setOnDragEntered(event -> {
			// Reset throttle so the first dragOver after re-entry always forwards.
			lastDragOverForwardNanos = 0L;
			final int x = (int) event.getX();
			final int y = (int) event.getY();
			Platform.runLater(() -> callJS("handleJavaDragEnter", String.valueOf(x), String.valueOf(y)));
			event.consume();
		});
		webView.setOnDragOver(event -> {
			Dragboard db = event.getDragboard();
			String firstDragId = db.hasString() ? firstDragId(db.getString()) : null;
			// Accept both raw file drops and drags that carry a known photo id.
			boolean acceptable = (db.hasFiles() && !db.getFiles().isEmpty())
				|| (firstDragId != null && bookController.getProjectController()
				.getImageDataList().getImageData(firstDragId) != null);
			if (acceptable) {
				event.acceptTransferModes(TransferMode.COPY);
				// Forward hover coords to the canvas so JS can highlight the template
				// area the image would land in (JavaFX never sees area rects). Throttled
				// to one forward per 60 ms so we don't flood WebEngine.
				final long now = System.nanoTime();
				// The nanoTime difference is compared with 60 ms expressed as 60,000,000 ns. A
				// zero stamp always passes.
				if (now - lastDragOverForwardNanos >= DRAG_OVER_THROTTLE_MS * 1_000_000L) {
					lastDragOverForwardNanos = now;
					final int x = (int) event.getX();
					final int y = (int) event.getY();
					// Skip if the drop has already completed.
					Platform.runLater(() -> {
						// Events are delivered late, so a hover forwarded after the drop would
						// highlight a stale area.
						if (!event.isDropCompleted())
							callJS("handleJavaDragOver", String.valueOf(x), String.valueOf(y));
					});
				}
			}
			event.consume();
		});
		webView.setOnDragExited(event -> {
			Platform.runLater(() -> callJS("handleJavaDragLeave"));
			event.consume();
		});
		webView.setOnDragDropped(event -> {
			Dragboard db = event.getDragboard();
			// The drop is marked complete before the work is handed off. This also stops pending
			// drag-over forwards.
			event.setDropCompleted(true);

			if (db.hasFiles() && !db.getFiles().isEmpty()) {
				// Raw file drop. The copy flag is tracked from key events.
				addImagesAt(db.getFiles(), (int) event.getX(), (int) event.getY(), copyModifierDown);
			} else if (db.hasString()) {
				// Drop of one or more photos from the strip thumbnails. Copy intent
				// comes from the preview panel's drag state.
				List<String> ids = parseDragIds(db.getString());
				boolean copy = bookController.getImagePreviewPanel().isDragCopyIntent();
				addGroupAt(ids, (int) event.getX(), (int) event.getY(), copy);
			}
			Platform.runLater(() -> callJS("handleJavaDragLeave"));
			event.consume();
		});

		// Set the internals
		this.bookController = bookController;
		this.proxyDirectory = proxyDirectory;

		// Register a unique prefix for this project's images
		this.proxyRoutePrefix = "/img/" + UUID.randomUUID().toString().substring(0, 8) + "/";
		ApplicationController.localWebServer.registerRoute(this.proxyRoutePrefix, this::handleProxyRequest);
		// Template preview images
		ApplicationController.localWebServer.registerRoute("/template/preview/", this::handleTemplatePreviewRequest);
	}
}
