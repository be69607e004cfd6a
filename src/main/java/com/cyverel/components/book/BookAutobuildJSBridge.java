package com.cyverel.components.book;

import com.cyverel.components.book.templatebuilder.CanvasJSBridge;
import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.ImageData;
import com.cyverel.models.product.Book;
import com.cyverel.utils.ImageUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.scene.web.WebView;

/**
 * A JavaScript bridge used in conjunction with a WebView containing the canvas
 * to build the cover and pages of a book automatically.
 *
 */
public class BookAutobuildJSBridge extends BookDesignerJSBridge {

    private BookGenerator.BookPageData currentPageData = null;
    private List<BookGenerator.BookPageData> pages = null;
    /**
     * When set, this model takes precedence over the controller's in getModel, so autobuild can
     * run against a book the controller isn't showing.
     */
    private Book model = null;  // Book state for autobuild, independent of bookController
    public boolean coverOnly = false;

    public BookAutobuildJSBridge(WebView webView, BookController controller,
                                 File proxyDirectory, Consumer<Exception> exceptionHandler) {
        super(webView, controller, proxyDirectory, exceptionHandler);
    }

    public void setModel(Book model) {
        this.model = model;
    }

    private Book getModel() {
        if (model != null) return model;
        if (bookController != null) return bookController.getModel();
        return null;
    }

    public void buildBook(Book model, BookGenerator.BookPageData cover, List<BookGenerator.BookPageData> pages) {

        try {
            // The list is kept, not copied, and processNextPage removes from it, so the caller's
            // list is emptied as pages are built.
            this.pages = pages;
            this.model = model;

            callJS("setAppMode", CanvasJSBridge.MODE.AUTOBUILD.toString());

            // A cover with an existing design is skipped and the run goes straight to the interior
            // pages.
            if (cover.isExistingDesign) {
                processNextPage();
            } else {
                buildCover(model, cover);
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (bookController != null) {
                // On failure the controller is still told autobuild is complete, so the caller
                // isn't left waiting.
                bookController.autobuidComplete();
            }
        }

    }

    private void buildCover(Book model, BookGenerator.BookPageData cover) {
        currentPageData = cover;
        setCurrentPage(cover.page, false);

        // Load the blank cover JSON into the canvas
        callJS("loadCanvas", currentPageData.template.getLayoutJSON(), 150, "addCoverText");
    }

    /**
     * Set the cover text, or remove it when the title is blank, then continue with the logo
     */
    public void addCoverText() {
        Book m = getModel();
        // With no model the callback chain stops here and autobuidComplete is never called.
        if (m == null) return;

        // Set the text for the cover
        String coverText = m.getCoverTitle();
        // Blank or whitespace-only titles count as no title, and the text object is removed
        // instead.
        if (coverText != null && !"".equals(coverText.trim())) {
            callJS("setText", m.getCoverTitle(), "autobuildCoverLogo");
        } else {
            callJS("removeText", "autobuildCoverLogo");
        }
    }

    /**
     * Callback after the cover text is handled; adds the logo if present, then fills the image areas
     */
    public void autobuildCoverLogo() {
        // Add and fit logo image if one is present
        Book m = getModel();
        if (m == null) return;
        if (m.getLogoPath() != null && new File(m.getLogoPath()).exists()) {
            String base64 = ImageUtils.encodeImageToBase64(m.getLogoPath());
            // The logo file is sent inline as base64; a path that no longer exists is treated like
            // no logo.
            callJS("replaceIndependentImage", base64, "processNextImageArea", null);
        } else {
            processNextImageArea();
        }
    }

    @Override
    public void removeLogo() {
        if (bookController != null) {
            bookController.getModel().setLogoPath(null);
        }
        callJS("removeIndependentImage", null, null, true);
    }

    /*
     * Loads the next queued page into the canvas, or finishes the autobuild when none are left
     */
    public void processNextPage() {

        // The queue empties one page per round trip; once empty, completion is reported only when
        // a controller is present.
        if (pages != null && pages.size() > 0) {
            currentPageData = pages.remove(0);
            setCurrentPage(currentPageData.page, false);

            // Load the blank JSON into the canvas
            callJS("loadCanvas", currentPageData.template.getLayoutJSON(), 150, "processNextImageArea");
        } else if (bookController != null) {
            bookController.autobuidComplete();
        }
    }

    /**
     * This function is a callback that assigns images to image areas as long as
     * there are areas and images to process
     */
    public void processNextImageArea() {
        // Remove one item from the map
        if (currentPageData != null && currentPageData.imageAssignments.size() > 0) {

            Map.Entry<String, ImageData> entry = getAnyEntry(currentPageData.imageAssignments);
            String id = entry.getKey();
            ImageData imageData = entry.getValue();
            // Each area is taken off the map before the JS call, so every callback shrinks it and
            // the loop ends when the map is empty.
            currentPageData.imageAssignments.remove(id);
            callJS("setImageInArea", id, imageData.getId(), "processNextImageArea");
        } else if (currentPageData != null) { // stop the recursion
            callJS("saveCanvasForAutobuild", currentPageData.page.getId());
        }
    }

    public static <K, V> Map.Entry<K, V> getAnyEntry(Map<K, V> map) {
        // Returns null for a null or empty map; which entry comes first depends on the map's
        // iteration order.
        if (map == null || map.isEmpty()) return null;
        Iterator<Map.Entry<K, V>> iterator = map.entrySet().iterator();
        return iterator.hasNext() ? iterator.next() : null;
    }

    public void saveCanvasForAutobuild(String jsonTemplate, String base64JPG) {
        Book m = getModel();
        if (m != null && currentPageData != null) {
            BufferedImage bi = createPreview(base64JPG, jsonTemplate);
            // Uses bookController directly, so a null controller throws here even if a model was
            // set with setModel.
            PersistenceHandler.saveBookPage(bookController.getProject(), m, currentPageData.page, jsonTemplate, bi);
        }
        // Called even when nothing is saved, so the chain always moves on to the next page.
        processNextPage();
    }
}
