/*
 * Turns 4×6-inch card PDFs into pages sized to a printer's printable area. It renders each page,
 * finds its non-white pixels, and wraps the existing content in one uniform scale-and-shift so
 * that ink box lands inside the new page. The page size selects the source unit scale (72 or 300
 * units per inch), and pages matching neither are left alone. reformat, inspect and debugDump all
 * go through detectUnitsPerInch, inkScan and computeTransformForBbox, so the written file, the
 * text report and the diagnostic dump with overlay PNGs agree on each page's numbers. A modal
 * JavaFX dialog collects paths and options, calls these entry points from its buttons, and appends
 * the results to a log area.
 */
package com.cyverel.components.pdftools;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.util.Matrix;

/**
 * Reformats legacy 4×6" gift-note PDFs to the printer's printable area.
 *
 * Strategy: render each page, find ink bounds, then scale and shift the content
 * so it fits inside the printable area (preserving aspect ratio). The existing
 * content is wrapped with a leading {@code q cm} and a trailing {@code Q}, and
 * every page box is set to the printable-area rectangle.
 *
 * <b>Transform.</b> With source ink bbox {@code bbox} (in PDF user units,
 * lower-left origin Y-up):
 *
 * <pre>
 *   scale = min(s_natural, s_fit)
 *   anchored:        tx = -scale*bbox.x
 *                    ty = (bboxTopInUnits / unitsPerInch − PRINTER_BOTTOM_MARGIN_IN) × 72 − scale×bboxTopInUnits
 *   centered:        tx = (PRINTABLE_W_PT − scale×bbox.w)/2 − scale×bbox.x
 *                    ty = (PRINTABLE_H_PT − scale×bbox.h)/2 − scale×bbox.y
 * </pre>
 *
 * where {@code s_natural = 72 / unitsPerInch} and {@code s_fit = min(PRINTABLE_W_PT/bbox.w,
 * PRINTABLE_H_PT/bbox.h)}.
 */
public class ReformatLegacyGiftNote {

    // --- Standard (PostScript / PDFBox-default) units ---
    private static final float STANDARD_PT_PER_IN = 72f;
    /**
     * Physical card size. matchesCard multiplies these by a units-per-inch value, giving expected
     * page sizes of 288 × 432 at 72 and 1200 × 1800 at 300.
     */
    private static final float CARD_W_IN = 4.0f;
    private static final float CARD_H_IN = 6.0f;

    // --- Printer hard margins (inches) ---
    private static final float PRINTER_LEFT_MARGIN_IN   = 0.41770935f;
    /**
     * The margins are subtracted from the card size to get the printable area: width 4 −
     * 0.41770935 − 0.1385948 ≈ 3.4437 in, height 6 − 0.039137833 − 0.65683496 ≈ 5.3040 in.
     */
    private static final float PRINTER_RIGHT_MARGIN_IN  = 0.1385948f;
    private static final float PRINTER_TOP_MARGIN_IN    = 0.039137833f;
    /**
     * The bottom margin also feeds the anchored-mode vertical offset in computeTransformForBbox,
     * where it moves the content's top edge down by 0.65683496 × 72 ≈ 47.29 pt from its true-size
     * height.
     */
    private static final float PRINTER_BOTTOM_MARGIN_IN = 0.65683496f;

    // --- Page-size detection tolerance (PDF units) ---
    private static final float SIZE_TOLERANCE = 2.0f;

    /** Units per inch of raw 300-unit legacy pages. */
    private static final float RAW_300_PT_PER_IN = 300f;
    /** Rendered pixels per card inch used for bbox detection. */
    private static final int RENDER_DPI = 150;
    /** Any channel < this counts as “ink”. */
    private static final int INK_THRESHOLD = 250;

    // -----------------------------------------------------------------------
    // Entry: small dialog
    // -----------------------------------------------------------------------

    public static void show(Window owner) {
        // Application-modal, so the owner window is blocked while this dialog is open. Every
        // handler below runs its work directly on the JavaFX thread.
        Stage stage = new Stage();
        stage.initOwner(owner);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle("Reformat Legacy Gift-Note PDF");

        // ---- Inputs ----
        TextField inputField = new TextField();
        inputField.setPromptText("Path to source PDF");
        inputField.setPrefWidth(420);
        Button browseInput = new Button("Browse…");

        TextField outputField = new TextField();
        // An empty output field is filled later, either when an input is browsed or when Reformat
        // runs, using defaultOutputFor.
        outputField.setPromptText("Path to output PDF (default: <input>.reformatted.pdf)");
        outputField.setPrefWidth(420);
        Button browseOutput = new Button("Browse…");

        // ---- Log ----
        TextArea log = new TextArea();
        log.setEditable(false);
        log.setWrapText(true);
        log.setPrefRowCount(18);
        log.setStyle("-fx-font-family: monospace; -fx-font-size: 11px;");
        // ALWAYS makes the log absorb any extra height when the window is resized; it is the only
        // child given a grow priority.
        javafx.scene.layout.VBox.setVgrow(log, Priority.ALWAYS);

        // ---- Actions ----
        Button inspectBtn = new Button("Inspect");
        Button debugBtn = new Button("Debug Dump");
        Button reformatBtn = new Button("Reformat");
        reformatBtn.setStyle("-fx-font-weight: bold;");
        Button openOutputBtn = new Button("Open Output");
        // Stays disabled until a reformat succeeds. At that point its handler is bound to that
        // run's output file.
        openOutputBtn.setDisable(true);
        CheckBox openWhenDone = new CheckBox("Open output PDF when finished");
        openWhenDone.setSelected(true);
        CheckBox centerContent = new CheckBox("Center content in printable area");
        // The checkbox is read at each button press rather than stored, so toggling it between
        // Inspect and Reformat changes the placement each one computes.
        centerContent.setSelected(false);
        Button closeBtn = new Button("Close");
        closeBtn.setOnAction(e -> stage.close());

        // ---- Wiring ----
        browseInput.setOnAction(e -> {
            FileChooser fc = new FileChooser();
            fc.setTitle("Select legacy gift-note PDF");
            fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF", "*.pdf"));
            File f = fc.showOpenDialog(stage);
            if (f != null) {
                inputField.setText(f.getAbsolutePath());
                // Fills the output path only when it is blank, so a path the user already typed or
                // chose is not replaced by picking a new input.
                if (outputField.getText().isBlank()) {
                    outputField.setText(defaultOutputFor(f));
                }
            }
        });

        browseOutput.setOnAction(e -> {
            FileChooser fc = new FileChooser();
            fc.setTitle("Save reformatted PDF as");
            fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF", "*.pdf"));
            // Pre-seeds the save dialog from the current input's default name; for example,
            // /x/note.pdf gives directory /x and file name note.reformatted.pdf.
            String def = inputField.getText();
            if (def != null && !def.isBlank()) {
                File defFile = new File(defaultOutputFor(new File(def)));
                fc.setInitialDirectory(defFile.getParentFile());
                fc.setInitialFileName(defFile.getName());
            }
            File f = fc.showSaveDialog(stage);
            if (f != null) {
                outputField.setText(f.getAbsolutePath());
            }
        });

        inspectBtn.setOnAction(e -> {
            String path = inputField.getText();
            // The same guard appears in each action: a blank path or a nonexistent file is logged
            // as an error and nothing is opened.
            if (path == null || path.isBlank()) {
                logLine(log, "ERROR: Pick an input PDF first.");
                return;
            }
            File f = new File(path);
            if (!f.exists()) {
                logLine(log, "ERROR: File not found — " + path);
                return;
            }
            try {
                // Any exception from loading or rendering is caught below, logged by message and
                // printed to stderr, and the dialog stays usable.
                List<PageReport> reports = inspect(f, centerContent.isSelected());
                logLine(log, "Inspected " + reports.size() + " page(s) from " + f.getName()
                        + "  (mode: " + (centerContent.isSelected() ? "centered" : "left-flush + position-preserving") + ")");
                // The printable size does not depend on the page, so it is logged once per
                // inspection rather than per page.
                logLine(log, String.format(
                        "Output page = printable area: %.4f × %.4f in (%.2f × %.2f pt @ %.0f pt/in). " +
                        "Content scaled to fit on both axes (never past 1:1).",
                        printableWidthIn(), printableHeightIn(),
                        printableWidthPt(), printableHeightPt(), STANDARD_PT_PER_IN));
                for (PageReport r : reports) {
                    logLine(log, "  page " + r.index + ": " + r.toString());
                }
            } catch (Exception ex) {
                logLine(log, "ERROR inspecting: " + ex.getMessage());
                ex.printStackTrace();
            }
        });

        debugBtn.setOnAction(e -> {
            String path = inputField.getText();
            if (path == null || path.isBlank()) {
                logLine(log, "ERROR: Pick an input PDF first.");
                return;
            }
            File f = new File(path);
            if (!f.exists()) {
                logLine(log, "ERROR: File not found — " + path);
                return;
            }
            try {
                // debugDump writes its own log lines and also writes PNG files into the input's
                // directory.
                debugDump(f, log, centerContent.isSelected());
            } catch (Exception ex) {
                logLine(log, "ERROR in debug dump: " + ex.getMessage());
                ex.printStackTrace();
            }
        });

        reformatBtn.setOnAction(e -> {
            String inPath = inputField.getText();
            String outPath = outputField.getText();
            if (inPath == null || inPath.isBlank()) {
                logLine(log, "ERROR: Pick an input PDF first.");
                return;
            }
            File inFile = new File(inPath);
            if (!inFile.exists()) {
                logLine(log, "ERROR: Input file not found.");
                return;
            }
            // A blank output path is replaced by the default and written back into the field, so
            // the user sees where the file will go.
            if (outPath == null || outPath.isBlank()) {
                outPath = defaultOutputFor(inFile);
                outputField.setText(outPath);
            }
            File outFile = new File(outPath);
            // Compares the two File paths as given; when they are equal, an alert is shown and
            // reformat is never called.
            if (outFile.equals(inFile)) {
                new Alert(Alert.AlertType.ERROR,
                        "Output cannot equal input — choose a different file.").showAndWait();
                return;
            }
            try {
                // If this throws, the completion lines are not logged and the open-output button
                // keeps whatever state it had before.
                ReformatSummary summary = reformat(inFile, outFile, centerContent.isSelected());
                logLine(log, "");
                logLine(log, "=== REFORMAT COMPLETE ("
                        + (centerContent.isSelected() ? "centered" : "left-flush + position-preserving") + ") ===");
                logLine(log, "Input:  " + inFile.getAbsolutePath());
                logLine(log, "Output: " + outFile.getAbsolutePath());
                // pagesProcessed equals pagesReformatted plus skipped, since reformat counts every
                // page and puts each into exactly one of the other two counters.
                logLine(log, "Pages processed:    " + summary.pagesProcessed);
                logLine(log, "  pages reformatted: " + summary.pagesReformatted);
                logLine(log, "  pages skipped (not 4 × 6\"): " + summary.skipped);
                openOutputBtn.setDisable(false);
                // The handler is rebound on each successful run, so the button always opens the
                // most recent output.
                openOutputBtn.setOnAction(ev -> openWith(outFile, log));
                if (openWhenDone.isSelected()) {
                    openWith(outFile, log);
                }
            } catch (Exception ex) {
                logLine(log, "ERROR reformatting: " + ex.getMessage());
                ex.printStackTrace();
            }
        });

        // ---- Layout ----
        Label title = new Label("Reformat a legacy gift-note PDF to the printable area");
        title.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");

        // The description is built from the same helper values the transform uses, so the sizes it
        // shows track the constants.
        Label info = new Label(
                "Source assumed to be a 4 × 6\" legacy gift note. Output page is resized to the printable area "
                + String.format("(%.4f × %.4f in = %.2f × %.2f pt @ %.0f pt/in), matching known-good reformatted prints. ",
                        printableWidthIn(), printableHeightIn(),
                        printableWidthPt(), printableHeightPt(), STANDARD_PT_PER_IN)
                + "Content is uniformly scaled so its width and height fit the printable area "
                + "(never enlarged past 1:1). With \"Center content\" on, the bbox is centered "
                + "— guaranteeing it stays within the area; off, it keeps its on-screen anchoring "
                + String.format("(left → x = 0, top → canvas y_from_top − %.4f\"), ", PRINTER_TOP_MARGIN_IN)
                + "which can still clip if the original top sits low on the card.");
        info.setWrapText(true);
        info.setStyle("-fx-text-fill: #555;");

        HBox inRow = new HBox(8, new Label("Input:"), inputField, browseInput);
        inRow.setAlignment(Pos.CENTER_LEFT);
        HBox outRow = new HBox(8, new Label("Output:"), outputField, browseOutput);
        outRow.setAlignment(Pos.CENTER_LEFT);
        HBox actions = new HBox(8, inspectBtn, debugBtn, reformatBtn, openOutputBtn);
        actions.setAlignment(Pos.CENTER_LEFT);
        HBox options = new HBox(16, centerContent, openWhenDone);
        options.setAlignment(Pos.CENTER_LEFT);
        HBox bottom = new HBox(8, closeBtn);
        bottom.setAlignment(Pos.CENTER_RIGHT);

        // Children are stacked in on-screen order: title, description, path rows, options, action
        // buttons, log, then the close row.
        javafx.scene.layout.VBox root = new javafx.scene.layout.VBox(10,
                title, info, inRow, outRow, options, actions, log, bottom);
        root.setPadding(new Insets(15));

        // Initial window size is 750 × 540; the log takes whatever height the other rows leave.
        stage.setScene(new Scene(root, 750, 540));
        stage.show();
    }

    // -----------------------------------------------------------------------
    // Core: reformat
    // -----------------------------------------------------------------------

    public static ReformatSummary reformat(File inFile, File outFile, boolean center) throws IOException {
        // Only pages of a recognised card size go through rendering and wrapping; every page still
        // increments pagesProcessed.
        ReformatSummary summary = new ReformatSummary();
        // try-with-resources closes the document after saving. If any page throws, save is never
        // reached and this call writes no output.
        try (PDDocument doc = PDDocument.load(inFile)) {
            PDFRenderer renderer = new PDFRenderer(doc);
            for (int i = 0; i < doc.getNumberOfPages(); i++) {
                PDPage page = doc.getPage(i);
                summary.pagesProcessed++;
                // A nonzero result sets both the pixel-to-unit conversion in the ink scan and the
                // natural scale. Zero means the size matched neither card layout.
                float u = detectUnitsPerInch(page.getMediaBox());
                if (u <= 0) {
                    summary.skipped++;
                    continue;
                }
                Rectangle2D.Float bbox = findInkBounds(renderer, i, page, u);
                // A null box means no pixel was darker than the ink threshold. Such a page keeps
                // its original content and page boxes.
                if (bbox == null) {
                    // Blank page — counted as reformatted, left unchanged.
                    summary.pagesReformatted++;
                    continue;
                }
                Transform t = computeTransformForBbox(bbox, u, center);
                // Modifies the page object inside the loaded document, which is saved to outFile
                // once all pages are done.
                wrapWithTransform(doc, page, t);
                summary.pagesReformatted++;
            }
            // Saved after the loop, so skipped and blank pages are carried into the output exactly
            // as loaded.
            doc.save(outFile);
        }
        return summary;
    }

    /**
     * Wrap the page's existing content stream(s) with a single uniform transform,
     * then relabel the page to the printable-area size. {@code /Rotate} is left
     * untouched.
     *
     * <p>Math (lower-left origin): for any content point {@code p}, output =
     * {@code scale*p.x + tx, scale*p.y + ty}.
     */
    private static void wrapWithTransform(PDDocument doc, PDPage page, Transform t)
            throws IOException {
        // Prepend `q cm`, then append `Q` at the end.
        Matrix m = new Matrix(
                t.scale, 0, 0, t.scale, t.tx, t.ty);
        // PREPEND places this stream before the existing content, so q and cm apply to everything
        // the page already draws. The arguments request compression and no context reset.
        try (PDPageContentStream prefix = new PDPageContentStream(doc, page,
                PDPageContentStream.AppendMode.PREPEND, true, false)) {
            prefix.saveGraphicsState();
            prefix.transform(m);
        }
        // APPEND adds the matching Q after the existing content, popping the state pushed by the
        // prefix's q so the pair stays balanced.
        try (PDPageContentStream suffix = new PDPageContentStream(doc, page,
                PDPageContentStream.AppendMode.APPEND, true, false)) {
            suffix.restoreGraphicsState();
        }

        // Relabel MediaBox + every cosmetic box to the same printable-area rectangle
        // the uniform transform fits the bbox into.
        PDRectangle out = new PDRectangle(0, 0,
                printableWidthPt(), printableHeightPt());
        // All five boxes get the same rectangle at origin (0,0), about 247.95 × 381.89 pt. Leaving
        // any one unchanged would keep describing the old 4×6 card.
        page.setMediaBox(out);
        page.setCropBox(out);
        page.setTrimBox(out);
        page.setBleedBox(out);
        page.setArtBox(out);
    }

    /**
     * Uniform scale plus translation, in output-page points.
     * Direction: {@code output.x = scale*input.x + tx}, {@code output.y = scale*input.y + ty}.
     */
    private static class Transform {
        /**
         * One scale for both axes keeps the aspect ratio. tx and ty are in output points and are
         * added after scaling, matching the cm matrix built from them.
         */
        final float scale;
        final float tx, ty;

        Transform(float scale, float tx, float ty) {
            this.scale = scale; this.tx = tx; this.ty = ty;
        }
    }

    /**
     * Scan the rendered page once, returning the raw BufferedImage and the ink
     * bbox computed with {@link #INK_THRESHOLD}. Keeping the image lets
     * {@link #debugDump} reuse it for the overlay PNG.
     */
    private static InkScan inkScan(PDFRenderer renderer, int pageIdx, PDPage page, float unitsPerInch)
            throws IOException {
        // PDFBox DPI is per 72 units, so this yields RENDER_DPI pixels per card inch.
        float pdfBoxDpi = RENDER_DPI * STANDARD_PT_PER_IN / unitsPerInch;
        // Example: at 72 units per inch the DPI is 150, rendering a 288 × 432 page to 600 × 900
        // px. At 300 it is 36, rendering 1200 × 1800 units to the same 600 × 900 px.
        BufferedImage img = renderer.renderImageWithDPI(pageIdx, pdfBoxDpi, ImageType.RGB);
        int w = img.getWidth();
        int h = img.getHeight();
        int[] row = new int[w];
        // Min values start past the far edge and max values at -1, so the first ink pixel replaces
        // them. maxX still at -1 after the loop means no ink was found.
        int minX = w, minY = h, maxX = -1, maxY = -1;
        for (int y = 0; y < h; y++) {
            // Reads one row per call into a reused buffer instead of fetching pixel by pixel.
            img.getRGB(0, y, w, 1, row, 0, w);
            int rowMinX = -1, rowMaxX = -1;
            for (int x = 0; x < w; x++) {
                int p = row[x];
                int r = (p >> 16) & 0xff;
                int g = (p >> 8) & 0xff;
                int b = p & 0xff;
                // A pixel is ink if any single channel is below 250, so faint colored marks count
                // as well as gray. Only pixels with all three channels at 250 or more are
                // background.
                if (r < INK_THRESHOLD || g < INK_THRESHOLD || b < INK_THRESHOLD) {
                    if (rowMinX < 0) {
                        rowMinX = x;
                    }
                    rowMaxX = x;
                }
            }
            // Only rows containing ink update the vertical extent, so minY and maxY end as the
            // first and last inked rows.
            if (rowMinX >= 0) {
                if (rowMinX < minX) {
                    minX = rowMinX;
                }
                if (rowMaxX > maxX) {
                    maxX = rowMaxX;
                }
                if (y < minY) {
                    minY = y;
                }
                if (y > maxY) {
                    maxY = y;
                }
            }
        }
        if (maxX < 0) {
            // A blank result carries -1 pixel bounds and a null box. Callers check isBlank or the
            // null box before using either.
            return new InkScan(img, -1, -1, -1, -1, null);
        }
        // Converts pixels back to source units at u/150: 0.48 at 72 and 2 at 300. The max edges
        // add 1 so the box covers the whole last pixel; ink in columns 10..109 at 72 gives x from
        // 4.8 to 52.8.
        float pxToUnits = unitsPerInch / RENDER_DPI;
        float pageH = page.getMediaBox().getHeight();
        float bx0 = minX * pxToUnits;
        float bx1 = (maxX + 1) * pxToUnits;
        // Image rows grow downward from the page top while PDF y grows upward, so rows are
        // subtracted from the MediaBox height. With height 432 and rows 20..119 at 0.48, y runs
        // from 374.4 to 422.4.
        float by0 = pageH - (maxY + 1) * pxToUnits;
        float by1 = pageH - minY * pxToUnits;
        return new InkScan(img, minX, minY, maxX, maxY, new Rectangle2D.Float(bx0, by0, bx1 - bx0, by1 - by0));
    }

    /** Pixel-grid ink scan plus the equivalent unit-space bbox; null if blank. */
    private static class InkScan {
        /**
         * The image is kept so debugDump can save it and draw overlays on it without rendering the
         * page again.
         */
        final BufferedImage image;
        final int pxMinX, pxMinY, pxMaxX, pxMaxY;
        final Rectangle2D.Float bboxUnits;
        InkScan(BufferedImage image, int pxMinX, int pxMinY, int pxMaxX, int pxMaxY,
                Rectangle2D.Float bboxUnits) {
            this.image = image;
            this.pxMinX = pxMinX; this.pxMinY = pxMinY; this.pxMaxX = pxMaxX; this.pxMaxY = pxMaxY;
            this.bboxUnits = bboxUnits;
        }
        boolean isBlank() { return bboxUnits == null; }
    }

    /** Convenience wrapper: returns the unit-space bbox or null. */
    private static Rectangle2D.Float findInkBounds(PDFRenderer renderer, int pageIdx,
            PDPage page, float unitsPerInch) throws IOException {
        // Still renders the full page on each call; only the unit-space box is returned and the
        // image is dropped.
        return inkScan(renderer, pageIdx, page, unitsPerInch).bboxUnits;
    }

    /** Returns units-per-inch (72 or 300), or 0 if size doesn't match a known 4×6 layout. */
    private static float detectUnitsPerInch(PDRectangle box) {
        // 72 is tried first. 288×432 ±2 matches it and 1200×1800 ±2 matches 300; these windows are
        // too far apart for both to match. A page with width and height swapped matches neither
        // and gets 0.
        if (matchesCard(box, STANDARD_PT_PER_IN)) {
            return STANDARD_PT_PER_IN;
        }
        if (matchesCard(box, RAW_300_PT_PER_IN)) {
            return RAW_300_PT_PER_IN;
        }
        return 0f;
    }

    private static boolean matchesCard(PDRectangle box, float unitsPerInch) {
        float expectedW = CARD_W_IN * unitsPerInch;
        float expectedH = CARD_H_IN * unitsPerInch;
        // Both dimensions must lie within 2 units in the page's own units. At 300 units per inch
        // that allows less slack in inches (2/300 in) than at 72 (2/72 in).
        return Math.abs(box.getWidth() - expectedW) <= SIZE_TOLERANCE
                && Math.abs(box.getHeight() - expectedH) <= SIZE_TOLERANCE;
    }

    /** Dump per-page diagnostics: MediaBox, ink bbox in pixels and in card inches, transform, printable area. */
    public static void debugDump(File file, TextArea log, boolean center) throws IOException {
        // base drops a trailing .pdf in any letter case. Images are written beside the input as
        // base.debug-pageN.png, with N counting from 1.
        File dir = file.getParentFile();
        String base = file.getName().toLowerCase().endsWith(".pdf")
                ? file.getName().substring(0, file.getName().length() - 4)
                : file.getName();
        try (PDDocument doc = PDDocument.load(file)) {
            PDFRenderer renderer = new PDFRenderer(doc);
            int pageCount = doc.getNumberOfPages();
            logLine(log, "── Debug dump: " + file.getName() + " (" + pageCount + " page(s))");
            logLine(log, "");
            for (int i = 0; i < pageCount; i++) {
                PDPage page = doc.getPage(i);
                PDRectangle media = page.getMediaBox();
                PDRectangle crop = page.getCropBox();
                int rotation = page.getRotation();
                logLine(log, "Page " + (i + 1) + ":");
                logLine(log, String.format("  MediaBox: x=%.2f y=%.2f w=%.2f h=%.2f pt",
                        media.getLowerLeftX(), media.getLowerLeftY(),
                        media.getWidth(), media.getHeight()));
                logLine(log, String.format("  CropBox:  x=%.2f y=%.2f w=%.2f h=%.2f pt",
                        crop.getLowerLeftX(), crop.getLowerLeftY(),
                        crop.getWidth(), crop.getHeight()));
                logLine(log, "  Rotation: " + rotation + "°");

                // Unknown sizes are logged and skipped before any rendering, the same rule
                // reformat applies.
                float upi = detectUnitsPerInch(media);
                logLine(log, "  Detected units-per-inch: " + (upi > 0 ? upi : "UNKNOWN — will skip"));
                if (upi <= 0) {
                    logLine(log, "");
                    continue;
                }

                logLine(log, String.format("  Card physical size: %.4f × %.4f in", CARD_W_IN, CARD_H_IN));
                logLine(log, String.format("  Printer hard margins (in): L=%.4f R=%.4f T=%.4f B=%.4f",
                        PRINTER_LEFT_MARGIN_IN, PRINTER_RIGHT_MARGIN_IN,
                        PRINTER_TOP_MARGIN_IN, PRINTER_BOTTOM_MARGIN_IN));
                // Shows the printable area with a top-left origin: its right edge is 4 − 0.1385948
                // ≈ 3.8614 in and its bottom edge is 6 − 0.65683496 ≈ 5.3432 in.
                logLine(log, String.format("  Printable area (in): x=%.4f y_top=%.4f → x=%.4f y_top=%.4f   "
                                + "(W=%.4f H=%.4f)",
                        PRINTER_LEFT_MARGIN_IN, PRINTER_TOP_MARGIN_IN,
                        CARD_W_IN - PRINTER_RIGHT_MARGIN_IN, CARD_H_IN - PRINTER_BOTTOM_MARGIN_IN,
                        printableWidthIn(), printableHeightIn()));

                // Uses the same scan as reformat, but keeps the rendered image for the PNG.
                InkScan scan = inkScan(renderer, i, page, upi);
                logLine(log, String.format("  Rendered image: %d × %d px (%.0f DPI in PDFBox terms, %d DPI per card-in)",
                        scan.image.getWidth(), scan.image.getHeight(),
                        RENDER_DPI * STANDARD_PT_PER_IN / upi, RENDER_DPI));
                if (scan.isBlank()) {
                    logLine(log, "  Page is BLANK — no ink detected.");
                    File img = new File(dir, base + ".debug-page" + (i + 1) + ".png");
                    ImageIO.write(scan.image, "PNG", img);
                    logLine(log, "  wrote " + img.getName());
                    logLine(log, "");
                    continue;
                }
                // Widths and heights add 1 because the pixel max values are inclusive indexes.
                logLine(log, String.format("  Ink bbox (px, top-left origin): "
                                + "minX=%d minY=%d maxX=%d maxY=%d   (W=%d H=%d)",
                        scan.pxMinX, scan.pxMinY, scan.pxMaxX, scan.pxMaxY,
                        scan.pxMaxX - scan.pxMinX + 1, scan.pxMaxY - scan.pxMinY + 1));
                Rectangle2D.Float b = scan.bboxUnits;
                logLine(log, String.format("  Ink bbox (units, PDF lower-left origin): x=%.2f y=%.2f w=%.2f h=%.2f",
                        b.x, b.y, b.width, b.height));
                // Converts to inches from the card's top-left corner, where top is the card height
                // minus the box's upper y. At 72 with an upper y of 422.4, top = 6 − 5.8667 =
                // 0.1333 in.
                logLine(log, String.format("  Ink bbox (in, top-left of card origin): "
                                + "left=%.4f top=%.4f right=%.4f bottom=%.4f   (W=%.4f H=%.4f)",
                        unitsToInches(b.x, upi),
                        CARD_H_IN - unitsToInches(b.y + b.height, upi),
                        unitsToInches(b.x + b.width, upi),
                        CARD_H_IN - unitsToInches(b.y, upi),
                        unitsToInches(b.width, upi),
                        unitsToInches(b.height, upi)));

                Transform t = computeTransformForBbox(b, upi, center);
                logLine(log, String.format("  Output page (= printable area): %.2f × %.2f pt = %.4f × %.4f in",
                        printableWidthPt(), printableHeightPt(),
                        printableWidthPt() / STANDARD_PT_PER_IN,
                        printableHeightPt() / STANDARD_PT_PER_IN));
                logLine(log, String.format("  Transform (output-page pt): scale=%.6f  tx=%.4f pt (%.4f in)  ty=%.4f pt (%.4f in)",
                        t.scale, t.tx, t.tx / STANDARD_PT_PER_IN,
                        t.ty, t.ty / STANDARD_PT_PER_IN));
                // Where the bbox lands in output-page coords (Y-up).
                float postLeft = t.scale * b.x + t.tx;
                float postRight = t.scale * (b.x + b.width) + t.tx;
                float postBot = t.scale * b.y + t.ty;
                float postTop = t.scale * (b.y + b.height) + t.ty;
                logLine(log, String.format("  Post-transform bbox (output page, PDF coords): "
                                + "x=%.2f y=%.2f → x=%.2f y=%.2f pt",
                        postLeft, postBot, postRight, postTop));
                // Flips to a top-left origin using printableHeightPt, which is the output page's
                // height.
                logLine(log, String.format("  Post-transform bbox (output page, top-left origin in): "
                                + "left=%.4f top=%.4f right=%.4f bottom=%.4f",
                        postLeft / STANDARD_PT_PER_IN,
                        (printableHeightPt() - postTop) / STANDARD_PT_PER_IN,
                        postRight / STANDARD_PT_PER_IN,
                        (printableHeightPt() - postBot) / STANDARD_PT_PER_IN));

                // The overlay uses the same file name pattern as the blank-page image, so each
                // page writes one PNG either way.
                File img = new File(dir, base + ".debug-page" + (i + 1) + ".png");
                writeOverlay(scan, t, upi, img);
                logLine(log, "  wrote " + img.getName()
                        + "   (red = detected ink, green = printable area / output page, blue = where bbox lands)");
                logLine(log, "");
            }
        }
    }

    /** PNG with three rectangles overlaid on the rendered page. */
    private static void writeOverlay(InkScan scan, Transform t, float unitsPerInch, File out)
            throws IOException {
        BufferedImage src = scan.image;
        // Draws onto a fresh RGB copy so scan.image itself is left unmarked.
        BufferedImage canvas = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = canvas.createGraphics();
        g.drawImage(src, 0, 0, null);
        // Red: detected ink bbox (pixel grid).
        g.setStroke(new BasicStroke(2f));
        g.setColor(Color.RED);
        // drawRect outlines a width+1 span, so passing max − min traces exactly the inclusive
        // pixel range.
        g.drawRect(scan.pxMinX, scan.pxMinY,
                scan.pxMaxX - scan.pxMinX, scan.pxMaxY - scan.pxMinY);
        // Green: printable area (offset by render origin = top-left of MediaBox).
        int prL = Math.round((PRINTER_LEFT_MARGIN_IN * RENDER_DPI));
        int prT = Math.round((PRINTER_TOP_MARGIN_IN * RENDER_DPI));
        int prW = Math.round((printableWidthIn() * RENDER_DPI));
        int prH = Math.round((printableHeightIn() * RENDER_DPI));
        g.setColor(new Color(0, 160, 0));
        g.drawRect(prL, prT, prW, prH);
        // Blue: where ink bbox lands after transform
        // (convert from output-page PDF coords back to render pixels, top-left origin).
        Rectangle2D.Float b = scan.bboxUnits;
        // Converts output-page points to inches, then offsets by the left and top margins. This
        // draws the blue box on the card as if the output page's origin sat at the printable
        // area's top-left corner.
        float postLeftPt = t.scale * b.x + t.tx;
        float postRightPt = t.scale * (b.x + b.width) + t.tx;
        float postTopPt = t.scale * (b.y + b.height) + t.ty;
        float postBotPt = t.scale * b.y + t.ty;
        float outPageHPt = printableHeightPt();
        float postLeftIn = postLeftPt / STANDARD_PT_PER_IN;
        float postRightIn = postRightPt / STANDARD_PT_PER_IN;
        float postTopFromTopIn = (outPageHPt - postTopPt) / STANDARD_PT_PER_IN;
        float postBotFromTopIn = (outPageHPt - postBotPt) / STANDARD_PT_PER_IN;
        int blueL = Math.round((PRINTER_LEFT_MARGIN_IN + postLeftIn) * RENDER_DPI);
        int blueR = Math.round((PRINTER_LEFT_MARGIN_IN + postRightIn) * RENDER_DPI);
        int blueT = Math.round((PRINTER_TOP_MARGIN_IN + postTopFromTopIn) * RENDER_DPI);
        int blueB = Math.round((PRINTER_TOP_MARGIN_IN + postBotFromTopIn) * RENDER_DPI);
        g.setColor(Color.BLUE);
        g.drawRect(blueL, blueT, blueR - blueL, blueB - blueT);
        g.dispose();
        ImageIO.write(canvas, "PNG", out);
    }

    /** Inspection — same math as {@link #reformat}, but produces a per-page text report. */
    public static List<PageReport> inspect(File file, boolean center) throws IOException {
        // Produces one entry per page. An unknown-size page has units-per-inch 0 and a null box
        // and transform.
        List<PageReport> out = new ArrayList<>();
        try (PDDocument doc = PDDocument.load(file)) {
            PDFRenderer renderer = new PDFRenderer(doc);
            for (int i = 0; i < doc.getNumberOfPages(); i++) {
                PDPage page = doc.getPage(i);
                PDRectangle m = page.getMediaBox();
                float u = detectUnitsPerInch(m);
                Rectangle2D.Float bbox = null;
                Transform t = null;
                if (u > 0) {
                    bbox = findInkBounds(renderer, i, page, u);
                    if (bbox != null) {
                        t = computeTransformForBbox(bbox, u, center);
                    }
                }
                // The index is one-based, matching the page numbering used in the debug dump.
                out.add(new PageReport(i + 1, m.getWidth(), m.getHeight(), u, bbox, t));
            }
        }
        return out;
    }

    /**
     * Immutable per-page record from inspect. Its nullable fields form a chain: a transform exists
     * only if a box exists, and a box only if the size was recognised.
     */
    public static class PageReport {
        public final int index;
        public final float widthPt, heightPt;
        /** Detected units-per-inch: 72 or 300, or 0 (unknown). */
        public final float unitsPerInch;
        /** Detected ink bbox in PDF units; null if blank page or unknown size. */
        public final Rectangle2D.Float inkBbox;
        /** Computed transform; null if no ink or unknown page size. */
        public final Transform transform;

        public PageReport(int index, float widthPt, float heightPt, float unitsPerInch,
                          Rectangle2D.Float inkBbox, Transform transform) {
            this.index = index;
            this.widthPt = widthPt; this.heightPt = heightPt;
            this.unitsPerInch = unitsPerInch;
            this.inkBbox = inkBbox; this.transform = transform;
        }

        /**
         * Returns one of three forms: the size alone for unknown pages, the size plus a tag for
         * blank pages, or three lines with the box and transform. The size is always in
         * 72-per-inch units, so a 300-unit page shows as 16.6667 × 25 PDF in.
         */
        @Override public String toString() {
            String size = String.format("%.2f × %.2f pt = %.4f × %.4f PDF in",
                    widthPt, heightPt,
                    unitsToInches(widthPt, STANDARD_PT_PER_IN),
                    unitsToInches(heightPt, STANDARD_PT_PER_IN));
            if (unitsPerInch <= 0) {
                return size + "   [unknown size — will skip]";
            }
            // In inspect this value comes straight from detectUnitsPerInch, so exact equality with
            // 72 marks the standard case and any other positive value is the 300 case.
            String tag = unitsPerInch == STANDARD_PT_PER_IN
                    ? "legacy 4×6 (72 pt/in)"
                    : String.format("legacy 4×6 (%.0f pt/in raw)", unitsPerInch);
            if (inkBbox == null) {
                return size + "   [" + tag + ", blank page — no transform]";
            }
            String bbox = String.format("ink bbox %.2f,%.2f → %.2f,%.2f units (%.4f × %.4f card-in)",
                    inkBbox.x, inkBbox.y, inkBbox.x + inkBbox.width, inkBbox.y + inkBbox.height,
                    unitsToInches(inkBbox.width, unitsPerInch), unitsToInches(inkBbox.height, unitsPerInch));
            String tx = String.format("scale=%.4f, tx=%.2f pt, ty=%.2f pt   "
                    + "(output page %.2f × %.2f pt)",
                    transform.scale, transform.tx, transform.ty,
                    printableWidthPt(), printableHeightPt());
            return size + "   [" + tag + "]\n      " + bbox + "\n      " + tx;
        }
    }

    /** Aggregate counts returned by {@link #reformat}. */
    public static class ReformatSummary {
        /**
         * pagesReformatted includes blank pages left unchanged; skipped counts pages whose size
         * matched neither card layout.
         */
        public int pagesProcessed;
        public int pagesReformatted;
        public int skipped;
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------

    private static float printableWidthIn() {
        return CARD_W_IN - PRINTER_LEFT_MARGIN_IN - PRINTER_RIGHT_MARGIN_IN;
    }
    private static float printableHeightIn() {
        return CARD_H_IN - PRINTER_TOP_MARGIN_IN - PRINTER_BOTTOM_MARGIN_IN;
    }
    private static float printableWidthPt() {
        // These two values are fixed rather than derived. If a margin constant changes, they must
        // be updated to printableWidthIn and printableHeightIn times 72, or the page boxes and fit
        // will disagree with the inch figures in logs and overlays.
        return 247.94609f;  // printableWidthIn()  * 72
    }
    private static float printableHeightPt() {
        return 381.88995f;  // printableHeightIn() * 72
    }
    private static double unitsToInches(double units, float unitsPerInch) {
        // Plain division: passing 72 gives PDF inches, passing the detected value gives card
        // inches.
        return units / unitsPerInch;
    }

    /**
     * Pure transform-from-bbox math, shared by {@link #reformat},
     * {@link #inspect}, and {@link #debugDump}. Inputs and output are in PDF
     * user space.
     *
     * <p>Scale is capped at {@code min(s_natural, s_fit)} so content is never
     * enlarged past 1:1 (natural size) and never exceeds what fits inside the
     * printable area.
     *
     * <p>Two placement modes (selected by {@code center}):
     * <ul>
     *   <li><b>Anchored (default)</b>: {@code tx = -scale*bbox.x},
     *       {@code ty = (bbox.top / unitsPerInch − PRINTER_BOTTOM_MARGIN_IN) * 72
     *       − scale*bbox.top}. Preserves the design's relative on-screen
     *       anchor; can still clip if the design is tall/low on the card.</li>
     *   <li><b>Centered</b>: {@code tx, ty} chosen so the scaled bbox is
     *       centered in the printable area. Trade-off: shifts where content
     *       sits relative to the source layout.</li>
     * </ul>
     */
    private static Transform computeTransformForBbox(Rectangle2D.Float b, float unitsPerInch, boolean center) {
        // The natural scale maps source units to output points at true size: 1 at 72 units per
        // inch and 0.24 at 300.
        float sNatural = STANDARD_PT_PER_IN / unitsPerInch;

        // Fit within printable area while keeping aspect.
        float printableWPt = printableWidthPt();
        float printableHPt = printableHeightPt();
        // An ink box is at least one pixel wide and tall (0.48 or 2 units), since it is only built
        // when ink exists, so these divisions never divide by zero.
        float sFitW = printableWPt / b.width;
        float sFitH = printableHPt / b.height;

        // Example at 72: full-card ink of 288 × 432 gives sFitW ≈ 0.861 and sFitH ≈ 0.884, so
        // scale ≈ 0.861. A 100 × 100 box gives fits above 1, so the scale stays at 1.
        float scale = Math.min(sNatural, Math.min(sFitW, sFitH));

        float tx, ty;
        if (center) {
            // Splits the leftover space evenly, then subtracts scale × b.x to cancel the box's own
            // offset. For example, a scaled width of 200 leaves a left gap of (247.95 − 200) / 2 ≈
            // 23.97 pt.
            tx = (printableWPt - scale * b.width) / 2f - scale * b.x;
            ty = (printableHPt - scale * b.height) / 2f - scale * b.y;
        } else {
            // The left edge goes to x = 0, and the box's top lands at (top in card inches − bottom
            // margin) × 72. At 72 with top 400 and scale 1: ty = (5.5556 − 0.6568) × 72 − 400 ≈
            // −47.29, so the top lands at 352.71 pt on a 381.89 pt page.
            float bboxTopSrc = b.y + b.height;
            tx = -scale * b.x;
            ty = (bboxTopSrc / unitsPerInch - PRINTER_BOTTOM_MARGIN_IN) * STANDARD_PT_PER_IN
                    - scale * bboxTopSrc;
        }
        return new Transform(scale, tx, ty);
    }

    /**
     * Default output path: same directory as input, name = input base name +
     * {@code .reformatted.pdf}.
     */
    private static String defaultOutputFor(File in) {
        String n = in.getName();
        // Example: "Note.PDF" gives "Note.reformatted.pdf", while "scan.bin" gives
        // "scan.bin.reformatted.pdf". A name with no parent directory resolves against the working
        // directory.
        String base = n.toLowerCase().endsWith(".pdf") ? n.substring(0, n.length() - 4) : n;
        File dir = in.getParentFile();
        return new File(dir, base + ".reformatted.pdf").getAbsolutePath();
    }

    private static void logLine(TextArea log, String s) {
        // Each line goes to both the text area and standard output, the latter with a class-name
        // prefix.
        log.appendText(s + "\n");
        System.out.println("[ReformatLegacyGiftNote] " + s);
    }

    private static void openWith(File f, TextArea log) {
        try {
            // Logs a message when the desktop cannot open files. An IOException from opening is
            // logged rather than thrown, so a failed viewer launch does not turn a completed
            // reformat into an error.
            if (Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(f);
            } else {
                logLine(log, "Desktop.open not supported on this platform.");
            }
        } catch (IOException ioe) {
            logLine(log, "Couldn't open output: " + ioe.getMessage());
        }
    }
}
