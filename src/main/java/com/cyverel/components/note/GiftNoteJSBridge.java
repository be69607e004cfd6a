/*
 * Connects a JavaFX WebEngine page that edits a gift note to the GiftNote model and its files on
 * disk. Edits made in the page are written straight into the model, while initGiftNote sends the
 * font list, starts the page and then pushes the saved design, a stored default or just the
 * message back into it. PDF export is a round trip that needs generatePDF first, because it stores
 * the callbacks that exportSvgToPdf later reads on a worker thread. The saved design on disk also
 * feeds the "save as default" option, which can store it as the default note.
 */
package com.cyverel.components.note;

import com.cyverel.components.js.JSBridge;
import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.product.GiftNote;
import com.cyverel.utils.FileUtils;
import com.cyverel.utils.FontUtils;
import com.cyverel.utils.ProjectPathResolver;
import com.cyverel.utils.SvgPdfExporter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.web.WebEngine;

public class GiftNoteJSBridge extends JSBridge {

	/**
	 * Replaced by setGiftNote; every design, SVG and PDF path is derived from this note.
	 */
	private GiftNote giftNote;
	private ProjectPathResolver pathResolver;
	/**
	 * Both callbacks stay null until generatePDF runs; exportSvgToPdf reads them afterwards on a
	 * background thread.
	 */
	private Consumer<File> exportCallback;
	private Consumer<Exception> errorCallback;



    // ------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------

    public GiftNoteJSBridge(WebEngine webEngine, GiftNote giftNote, ProjectPathResolver pathResolver) {
    	super(webEngine);
    	this.giftNote = giftNote;
    	this.pathResolver = pathResolver;
    }

    // ------------------------------------------------------------------
    // JS bridge (called from JS)
    // ------------------------------------------------------------------

    public void messageUpdated(String message) {
        // Only updates the model; nothing is sent back to the page.
        giftNote.setMessage(message);
    }

    public void designUpdated(String json, String fontStyling) {
        giftNote.getDesignAsset().designUpdated(json);
        // A null styling keeps whatever styling the note already had, while the design JSON is
        // always forwarded.
        if (fontStyling != null) {
            giftNote.setFontStyling(fontStyling);
        }
    }

    public void initGiftNote() {
    	String[] fontFamilies = null;
		// If the system fonts cannot be listed, the page still gets the universal family list.
		try {
			fontFamilies = FontUtils.getSystemFontFamilyNames();
		} catch (IOException e) {
			e.printStackTrace();
			fontFamilies = FontUtils.getUniversalFontFamilyNames();
		}

        // The cast makes the whole array a single argument instead of spreading its names into
        // separate arguments.
        callJS("setAvailableFontFamilies",
            (Object) fontFamilies,
            (Object) FontUtils.getDefaultFontFamily());

        // Fonts are sent before initApp, and the note content is pushed only after the app is
        // initialised.
        callJS("initApp");
        setGiftNote(giftNote);
    }

    // ------------------------------------------------------------------
    // Set gift note (from Java to JS)
    // ------------------------------------------------------------------

    void setGiftNote(GiftNote giftNote) {
    	this.giftNote = giftNote;
    	// The design file path depends on the note just assigned, so the field must be set first.
    	final File designFile = new File(pathResolver.getGiftNoteDesignPath(giftNote));
        if (designFile.exists()) {
        	// Load design from the file on a background thread
            new Thread(() -> {
                try {
                    final String json = FileUtils.readFromFile(designFile);
                    Platform.runLater(() -> {
                        // An existing but empty design file is treated like no design, so only the
                        // message is shown.
                        if (json == null || json.isEmpty()) {
                            callJS("setMessage", giftNote.getMessage());
                        } else {
                            callJS("setDesign", json, giftNote.getFontStyling());
                        }
                    });
                } catch (IOException e) {
                	e.printStackTrace();
                    Platform.runLater(() -> callJS("setMessage", giftNote.getMessage()));
                }
            }).start();

        } else if (PersistenceHandler.hasDefaultGiftNote()) {
            // use default gift note
            try {
                // Unlike the file branch, the default is read on the calling thread; only the JS
                // calls are deferred.
                final String defaultDesign = PersistenceHandler.loadDefaultGiftNoteDesign();
                final Map<String, String> meta = PersistenceHandler.loadDefaultGiftNoteMeta();
                final String fontStyling = meta != null ? meta.get("fontStyling") : null;
                final String message = (meta != null) ? meta.get("message") : null;
                Platform.runLater(() -> {
                    // An empty default design is skipped. The default message only goes into the
                    // model and is not sent with setMessage.
                    if (defaultDesign != null && !defaultDesign.isEmpty()) {
                        callJS("setDesign", defaultDesign, fontStyling);
                    }
                    if (message != null) {
                        giftNote.setMessage(message);
                    }
                });
            } catch (Exception e) {
            	e.printStackTrace();
                // If loading the default fails, the page falls back to the note's own message.
                Platform.runLater(() -> callJS("setMessage", giftNote.getMessage()));
            }
        } else {
            // With no saved design and no default, only the message is shown.
            Platform.runLater(() -> callJS("setMessage", giftNote.getMessage()));
        }
    }

    // ------------------------------------------------------------------
    // Generate PDF
    // ------------------------------------------------------------------

    public void generatePDF(Consumer<File> exportCallback, Consumer<Exception> errorHandler) {
        // These callbacks are used later by exportSvgToPdf, so bridgeSvgGenerated only finishes an
        // export after this call.
        this.exportCallback = exportCallback;
        this.errorCallback = errorHandler;
        try {
            // The design is read synchronously on the calling thread; only the generateSVG call is
            // posted to the JavaFX thread.
            final String json = FileUtils.readFromFile(new File(pathResolver.getGiftNoteDesignPath(giftNote)));
            Platform.runLater(() -> callJS("generateSVG", json));
        } catch (IOException e) {
            // This read error is reported on the caller's thread, whereas export errors are posted
            // with runLater.
            if (errorCallback != null) {
                errorCallback.accept(e);
            } else {
                e.printStackTrace();
            }
        }
    }

    public void bridgeSvgGenerated(String svgContent) {
    	// Exporting runs in a Task on a new thread so that writing the PDF does not block the
    	// JavaFX thread; exportSvgToPdf catches its own errors.
    	Task<Void> task = new Task<Void>() {
    	    @Override protected Void call() throws Exception {
    	    	GiftNoteJSBridge.this.exportSvgToPdf(svgContent);
    	        return null;
    	    }
    	};
    	new Thread(task).start();
    }

    private void exportSvgToPdf(String svgContent) {
        try {
            File svg = PersistenceHandler.saveGiftNoteSVG(pathResolver.getProject(), giftNote,
            		svgContent);
            List<File> svgs = new ArrayList<>();
            // The exporter takes a list of SVG files; a gift note contributes exactly one.
            svgs.add(svg);
            File pdf = PersistenceHandler.getPdfFile(pathResolver.getProject(), giftNote);
            SvgPdfExporter.exportSvgListToPdf(svgs, pdf);
            // The success callback runs on the worker thread, not on the JavaFX thread.
            exportCallback.accept(pdf);
        } catch (Exception e) {
        	if (errorCallback != null) {
        		Platform.runLater(() -> errorCallback.accept(e));
        	} else {
        		e.printStackTrace();
        	}
        }
    }

    // ------------------------------------------------------------------
    // Default gift note
    // ------------------------------------------------------------------

    public void saveDefaultIfChecked() {
        try {
            // The && short-circuits, so a missing checkbox yields false instead of a script error.
            Boolean checked = (Boolean) webEngine.executeScript(
                "document.getElementById('message__save-as-default') !== null && " +
                "document.getElementById('message__save-as-default').checked"
            );
            // Boolean.TRUE.equals treats a null script result as unchecked.
            if (!Boolean.TRUE.equals(checked)) {
                return;
            }

            final File designFile = new File(pathResolver.getGiftNoteDesignPath(giftNote));
            if (!designFile.exists()) {
                log("WARNING: Design file does not exist, cannot save default");
                return;
            }

            // The default combines the design file on disk with the model's current styling and
            // message.
            final String designJson = FileUtils.readFromFile(designFile);
            PersistenceHandler.saveDefaultGiftNote(designJson, giftNote.getFontStyling(), giftNote.getMessage());
            log("Default gift note saved successfully");

        } catch (Exception e) {
            // Failures are only printed; callers get no signal that the default was not saved.
            e.printStackTrace();
        }
    }

    public void clearDefaultNote() {
        PersistenceHandler.clearDefaultGiftNote();
    }
}
