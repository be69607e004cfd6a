package com.cyverel.components.pdftools;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * Standalone PDF fixer for customer book PDFs.
 * <p>
 * Two modes:
 * <ul>
 *   <li><b>Fix PDF</b> &mdash; crop an OLD-size PDF (page 6.496&quot;x3.504&quot;
 *       / cover 6.811&quot;x3.504&quot;) to the CORRECTED full-bleed size:
 *       page 6.375&quot;x3.375&quot;, cover 6.6875&quot;x3.375&quot;.
 *   <li><b>Trim Bleed</b> &mdash; take a correctly-sized (full-bleed) PDF and drop the
 *       0.125&quot; bleed on each side: page 6.125&quot;x3.125&quot;, cover 6.4375&quot;x3.125&quot;.
 *       Like the fix, this crops symmetrically around a fixed center. It also <b>draws guides</b>
 *       &mdash; a dashed black center fold line on each trimmed PAGE, and two dashed black
 *       vertical lines at the SPINE boundaries on each trimmed COVER.
 * </ul>
 * Pages are auto-detected per page (by their size):
 * <table>
 *   <tr><th>category</th><th>size</th><th>source</th><th>Fix</th><th>Trim</th></tr>
 *   <tr><td>OLD_PAGE / OLD_COVER</td><td>6.496x3.504 / 6.811x3.504</td><td>bad export</td><td>crop to new</td><td>skip (fix first)</td></tr>
 *   <tr><td>NEW_PAGE / NEW_COVER</td><td>6.375x3.375 / 6.6875x3.375</td><td>good, full bleed</td><td>skip</td><td>trim bleed -&gt; TRIM size</td></tr>
 *   <tr><td>TRIM_PAGE / TRIM_COVER</td><td>6.125x3.125 / 6.4375x3.125</td><td>already trimmed</td><td>skip</td><td>skip</td></tr>
 * </table>
 * <p>
 * Output is never the same file as input &mdash; choose a distinct output path.
 */
public class PdfFixer {

    // ----- Bad sizes (inches) we've seen in the wild -----
    private static final float OLD_PAGE_W_IN  = 6.496063f; // 467.85 pt
    private static final float OLD_PAGE_H_IN  = 3.503937f; // 252.28 pt
    private static final float OLD_COVER_W_IN = 6.811024f; // 490.64 pt

    // ----- Corrected "new" sizes (inches) -----
    private static final float NEW_PAGE_W_IN  = 6.375f;    // 459 pt
    private static final float NEW_PAGE_H_IN  = 3.375f;    // 243 pt
    private static final float NEW_COVER_W_IN = 6.6875f;   // 481.5 pt

    // ----- Bleed / trimmed sizes (inches) -----
    // Full-bleed PDFs sit 0.125" larger than the visible design on each side, so trimming
    // 0.125" all around lands on the design size.
    private static final float BLEED_IN       = 0.125f;
    private static final float TRIM_PAGE_W_IN  = NEW_PAGE_W_IN  - 2 * BLEED_IN; // 6.125
    private static final float TRIM_PAGE_H_IN  = NEW_PAGE_H_IN  - 2 * BLEED_IN; // 3.125
    private static final float TRIM_COVER_W_IN = NEW_COVER_W_IN - 2 * BLEED_IN; // 6.4375

    // Cover spine width default, read from canvas.js at runtime.
    private static final String CANVAS_JS_RESOURCE =
            "/com/cyverel/html/book/assets/js/canvas.js";
    /**
     * Group 1 is the numeric default. The whitespace allowances let the spacing around ")" and
     * "||" vary.
     */
    private static final Pattern SPINE_DEFAULT_PATTERN =
            Pattern.compile(
                    "canvas-spine-inches'\\]\\s*\\)\\s*\\|\\|\\s*([0-9]*\\.?[0-9]+)");

    /**
     * Trim reuses these same counters for trimmed pages and covers.
     */
    public static class FixSummary {
        public int pagesProcessed;
        /**
         * pagesProcessed always equals pagesCropped + coversCropped + skipped, because every loop
         * iteration increments exactly one of these.
         */
        public int pagesCropped;   // page (book) pages resized
        public int coversCropped;  // cover pages resized
        public int skipped;        // already at new dimensions OR unknown size
    }

    /**
     * Per-page report: dimensions in points + inches, plus a guessed category.
     * Used by the inspect button and by the side-by-side verification log on fix/trim.
     */
    public static class PageReport {
        /**
         * The 1-based index matches how pages are numbered in the log.
         */
        public final int index;        // 1-based
        public final float widthPt;
        public final float heightPt;

        public PageReport(int index, float widthPt, float heightPt) {
            this.index = index;
            this.widthPt = widthPt;
            this.heightPt = heightPt;
        }

        /** Returns a one-line human-readable summary, e.g.
         *  "467.85 × 252.28 pt = 6.4979 × 3.5039 in   [OLD page (needs fix)]" */
        @Override
        public String toString() {
            // Try a few unit scales (pt=72, 300-ppi, screen=96) so we
            // can label whatever the source resolution apparently was.
            Classification c = classifyWithScale(widthPt, heightPt);
            String guess;
            switch (c.category) {
                case OLD_PAGE:   guess = "OLD page (needs fix)"; break;
                case OLD_COVER:  guess = "OLD cover (needs fix)"; break;
                case NEW_PAGE:   guess = "new page (full bleed)"; break;
                case NEW_COVER:  guess = "new cover (full bleed)"; break;
                case TRIM_PAGE:  guess = "trimmed page"; break;
                case TRIM_COVER: guess = "trimmed cover"; break;
                default:            guess = "unknown"; break;
            }
            float widthIn = widthPt / c.unitsPerInch;
            float heightIn = heightPt / c.unitsPerInch;
            // The scale note is shown only when the page matched at a non-point scale.
            String scaleNote = (c.unitsPerInch == 72f) ? "" :
                    String.format(" @ %.0f-ppi", c.unitsPerInch);
            return String.format("%.2f × %.2f pt = %.4f × %.4f in%s   [%s]",
                    widthPt, heightPt, widthIn, heightIn, scaleNote, guess);
        }
    }

    /** Run PDFBox "inspect" &mdash; read each page's mediabox and report. No modification. */
    public static List<PageReport> inspect(File file) throws IOException {
        List<PageReport> out = new ArrayList<>();
        // The document is opened read-only in effect and closed by try-with-resources. Nothing is
        // ever saved from here.
        try (PDDocument doc = PDDocument.load(file)) {
            for (int i = 0; i < doc.getNumberOfPages(); i++) {
                PDPage page = doc.getPage(i);
                PDRectangle m = page.getMediaBox();
                out.add(new PageReport(i + 1, m.getWidth(), m.getHeight()));
            }
        }
        return out;
    }

    /**
     * Detect each page's size and crop to the matching new target.
     * Pages that already equal the new target (or are smaller/unknown) are left alone.
     */
    public static FixSummary fix(File inFile, File outFile) throws IOException {
        FixSummary summary = new FixSummary();
        try (PDDocument doc = PDDocument.load(inFile)) {
            for (int i = 0; i < doc.getNumberOfPages(); i++) {
                PDPage page = doc.getPage(i);
                PDRectangle media = page.getMediaBox();
                CropAmounts crop = pickCrop(media.getWidth(), media.getHeight());
                summary.pagesProcessed++;
                if (crop == null) {
                    summary.skipped++;
                    continue;
                }
                applyCrop(page, crop);
                if (crop.kind == CropKind.PAGE) summary.pagesCropped++;
                else                              summary.coversCropped++;
            }
            doc.save(outFile);
        }
        return summary;
    }

    /**
     * Trim the 0.125" bleed off correctly-sized (full-bleed) pages (crop a fixed inset,
     * center preserved), and then <b>draw guide lines</b>:
     * <ul>
     *   <li>NEW_PAGE &rarr; a dashed black vertical &quot;center fold&quot; line through the page center.</li>
     *   <li>NEW_COVER &rarr; two dashed black vertical lines at the SPINE boundaries
     *       (spine centered in the cover, at {@code &plusmn;spine/2} about center).</li>
     * </ul>
     * Pages that aren&apos;t new size (old / already-trimmed / unknown) are skipped so we don&apos;t
     * double-crop or trim the wrong thing.
     */
    public static FixSummary trimBleed(File inFile, File outFile) throws IOException {
        FixSummary summary = new FixSummary();
        // Spine width from canvas.js, used for the cover guide lines.
        final float spineIn = coverSpineInches();
        try (PDDocument doc = PDDocument.load(inFile)) {
            for (int i = 0; i < doc.getNumberOfPages(); i++) {
                PDPage page = doc.getPage(i);
                PDRectangle media = page.getMediaBox();
                Classification c = classifyWithScale(media.getWidth(), media.getHeight());
                summary.pagesProcessed++;
                // Only full-bleed pages are trimmed. Old pages must go through Fix first, and
                // already-trimmed pages would otherwise lose another 0.125" per side.
                if (c.category != SizeCategory.NEW_PAGE
                        && c.category != SizeCategory.NEW_COVER) {
                    summary.skipped++;   // old / trimmed / unknown -> nothing to trim here
                    continue;
                }
                boolean cover = (c.category == SizeCategory.NEW_COVER);
                // Trim the bleed off each edge around a fixed center.
                final float inset = BLEED_IN * c.unitsPerInch;   // inches -> page units (pt, or px @ higher res)
                applyCrop(page, new CropAmounts(
                        cover ? CropKind.COVER : CropKind.PAGE, inset, inset));
                // This must run after applyCrop, because guideXs and the y-range read the media
                // box that applyCrop just replaced.
                drawGuides(doc, page, cover, c.unitsPerInch, spineIn);
                if (cover) summary.coversCropped++;
                else        summary.pagesCropped++;
            }
            doc.save(outFile);
        }
        return summary;
    }

    /**
     * Draw dashed black vertical guide line(s), AFTER the crop so they anchor to the
     * final trimmed page.
     * <ul>
     *   <li>PAGE &rarr; one vertical line at the page center (the center fold).</li>
     *   <li>COVER &rarr; two vertical lines at the spine boundaries, spine/2 either side
     *       of the cover center.</li>
     * </ul>
     * The y-range is taken from the page media box so the lines span the full trimmed
     * height. Line width and dash length are 1 pt and 5 pt, converted to page units.
     */
    private static void drawGuides(PDDocument doc, PDPage page, boolean cover,
                                   float unitsPerInch, float spineIn) throws IOException {
        // lowerLeft is not assumed to be zero. After an inset the media box starts at the inset
        // offset, so the x and y values must include it.
        PDRectangle box = page.getMediaBox();
        float yBottom = box.getLowerLeftY();
        float yTop    = box.getUpperRightY();
        float[] xs = guideXs(box, cover, unitsPerInch, spineIn);

        float ptToUnit = unitsPerInch / 72f;   // page units per PDF point (1 at 72-ppi, 4.17 at 300)
        try (PDPageContentStream cs = new PDPageContentStream(doc, page,
                PDPageContentStream.AppendMode.APPEND, true, true)) {
            cs.setStrokingColor(0f, 0f, 0f);            // black
            // The width and dash are scaled by unitsPerInch / 72, so they look 1 pt and 5 pt on
            // paper even on a 300-units-per-inch page.
            cs.setLineWidth(ptToUnit);                    // 1 pt wide
            float dash = 5f * ptToUnit;                   // 5 pt on, 5 pt off
            cs.setLineDashPattern(new float[]{dash, dash}, 0);
            // All lines are collected into one path and stroked once, so covers get both spine
            // lines with a single stroke.
            for (float x : xs) {
                cs.moveTo(x, yBottom);
                cs.lineTo(x, yTop);
            }
            cs.stroke();
        }
    }

    /**
     * X coordinates (page units) for the guide line(s) on one trimmed page.
     * <ul>
     *   <li>PAGE &rarr; single line at the media-box center (the center fold).</li>
     *   <li>COVER &rarr; two lines at card-center &plusmn; spine/2.</li>
     * </ul>
     */
    static float[] guideXs(PDRectangle box, boolean cover, float unitsPerInch, float spineIn) {
        // This is the center of the trimmed box, not x = width / 2, because the box origin is
        // offset by the inset.
        float centerX = box.getLowerLeftX() + box.getWidth() / 2f;
        if (cover) {
            // half the spine on each side of card center, converted from inches to page units.
            float half = spineIn / 2f * unitsPerInch;
            return new float[]{centerX - half, centerX + half};
        }
        return new float[]{centerX};
    }

    /**
     * The cover spine width in inches: the default {@code canvas-spine-inches} value
     * from canvas.js. Falls back to 0.3125" if canvas.js can't be read or parsed.
     */
    static float coverSpineInches() {
        float fallback = 0.3125f;
        // This is a classpath lookup, so a null result means the resource is not packaged. That
        // case, a missing pattern match, and any read or parse error all fall back to 0.3125.
        try (InputStream in = PdfFixer.class.getResourceAsStream(CANVAS_JS_RESOURCE)) {
            if (in == null) return fallback;
            String js = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = SPINE_DEFAULT_PATTERN.matcher(js);
            if (!m.find()) return fallback;
            // This takes the first match only. The pattern captures the number after the || that
            // follows the canvas-spine-inches lookup, and it accepts forms like ".3" or "0.3125"
            // but no sign or exponent.
            return Float.parseFloat(m.group(1));
        } catch (Exception e) {
            return fallback;
        }
    }

    // ----- Crop decision -----

    private enum SizeCategory { OLD_PAGE, OLD_COVER, NEW_PAGE, NEW_COVER, TRIM_PAGE, TRIM_COVER, UNKNOWN }
    private enum CropKind     { PAGE, COVER }

    /** A page's category + the units-per-inch it was sized in (72 = pt, 300 = 300-ppi px, 96 = screen px). */
    private static class Classification {
        final SizeCategory category;
        final float unitsPerInch;
        Classification(SizeCategory category, float unitsPerInch) {
            this.category = category; this.unitsPerInch = unitsPerInch;
        }
    }

    /** Scales we'll consider as plausible "dpi" or unit sizes for the input file.
     *  We test the page width and height against these in order and use the first
     *  one that gives us a known size. */
    private static final float[] CANDIDATE_SCALES = {72f, 300f, 96f};

    private static CropAmounts pickCrop(float widthPt, float heightPt) {
        Classification c = classifyWithScale(widthPt, heightPt);
        // Crop amounts are in the page's own units, so scale the inch amounts by the
        // units-per-inch used for detection.
        float unitsPerIn = c.unitsPerInch;
        // Inset amounts are always multiplied by the scale that matched, so a 300-ppi page is
        // cropped in pixels, not points.
        if (c.category == SizeCategory.OLD_COVER) {
            return new CropAmounts(CropKind.COVER,
                    (OLD_COVER_W_IN - NEW_COVER_W_IN)/2 * unitsPerIn,
                    (OLD_PAGE_H_IN - NEW_PAGE_H_IN)/2 * unitsPerIn);
        }
        if (c.category == SizeCategory.OLD_PAGE) {
            return new CropAmounts(CropKind.PAGE,
                    (OLD_PAGE_W_IN - NEW_PAGE_W_IN)/2 * unitsPerIn,
                    (OLD_PAGE_H_IN - NEW_PAGE_H_IN)/2 * unitsPerIn);
        }
        // NEW_PAGE / NEW_COVER / TRIM_PAGE / TRIM_COVER / UNKNOWN -> nothing to do
        return null;
    }

    private static void applyCrop(PDPage page, CropAmounts crop) {
        PDRectangle media = page.getMediaBox();
        PDRectangle newBox = inset(media, crop.horiz, crop.vert);
        // Set the same rectangle on every page box so the page is resized
        // regardless of which box a consumer inspects.
        page.setMediaBox(newBox);
        page.setCropBox(newBox);
        page.setTrimBox(newBox);
        page.setBleedBox(newBox);
        page.setArtBox(newBox);
    }

    private static PDRectangle inset(PDRectangle src, float horiz, float vert) {
        // This shrinks the rectangle symmetrically. The width and height lose 2 x the inset, so
        // the center stays fixed and the content is cropped, not scaled.
        return new PDRectangle(
                src.getLowerLeftX() + horiz,
                src.getLowerLeftY() + vert,
                src.getWidth()  - 2*horiz,
                src.getHeight() - 2*vert);
    }

    // ----- File helpers -----

    /** Default output path: same dir as input, suffix ".fixed.pdf". */
    private static String defaultOutputFor(File input) {
        String n = input.getName();
        // The ".pdf" check is case-insensitive, and the substring drops exactly four characters.
        // Names without the extension get the suffix appended as they are.
        String base = n.toLowerCase().endsWith(".pdf") ? n.substring(0, n.length() - 4) : n;
        return new File(input.getParentFile(), base + ".fixed.pdf").getAbsolutePath();
    }

    /** Default TRIM output path: same dir as input, suffix ".trimmed.pdf". */
    private static String defaultTrimOutputFor(File input) {
        String n = input.getName();
        String base = n.toLowerCase().endsWith(".pdf") ? n.substring(0, n.length() - 4) : n;
        // A trailing ".fixed" is stripped, so "book.fixed.pdf" trims to "book.trimmed.pdf" instead
        // of "book.fixed.trimmed.pdf".
        if (base.toLowerCase().endsWith(".fixed")) base = base.substring(0, base.length() - ".fixed".length());
        return new File(input.getParentFile(), base + ".trimmed.pdf").getAbsolutePath();
    }

    // =====================================================================
    //  UI
    // =====================================================================

    /** Pop up the fixer window. Safe to call from a JavaFX button handler. */
    public static void show(Window owner) {
        Stage stage = new Stage();
        stage.initOwner(owner);
        // The window is application-modal, so its owner cannot be used while the fixer is open.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle("PDF Dimension Fixer");

        TextField inputField = new TextField();
        inputField.setPromptText("Path to source PDF");
        inputField.setPrefWidth(420);
        Button browseInput = new Button("Browse…");

        TextField outputField = new TextField();
        outputField.setPromptText("Path to output PDF (default: <input>.fixed.pdf)");
        outputField.setPrefWidth(420);
        Button browseOutput = new Button("Browse…");

        TextArea log = new TextArea();
        log.setEditable(false);
        log.setWrapText(true);
        log.setPrefRowCount(18);
        log.setStyle("-fx-font-family: monospace; -fx-font-size: 11px;");
        VBox.setVgrow(log, Priority.ALWAYS);

        Button inspectBtn = new Button("Inspect");
        Button fixBtn = new Button("Fix PDF");
        fixBtn.setStyle("-fx-font-weight: bold;");
        Button trimBtn = new Button("Trim Bleed");
        Button openOutputBtn = new Button("Open Output");
        openOutputBtn.setDisable(true);
        CheckBox openWhenDone = new CheckBox("Open output PDF when finished");
        openWhenDone.setSelected(true);
        Button closeBtn = new Button("Close");
        closeBtn.setOnAction(e -> stage.close());

        // ---- Handlers ----
        browseInput.setOnAction(e -> {
            FileChooser fc = new FileChooser();
            fc.setTitle("Select PDF to fix");
            fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF", "*.pdf"));
            File chosen = fc.showOpenDialog(stage);
            if (chosen != null) {
                inputField.setText(chosen.getAbsolutePath());
                // The output path is only filled in when the field is empty, so a path the user
                // typed is never overwritten by Browse.
                if (outputField.getText().isBlank()) {
                    outputField.setText(defaultOutputFor(chosen));
                }
            }
        });
        browseOutput.setOnAction(e -> {
            FileChooser fc = new FileChooser();
            fc.setTitle("Save fixed PDF as");
            fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF", "*.pdf"));
            String def = inputField.getText();
            if (def != null && !def.isBlank()) {
                // The save dialog starts at the Fix default next to the input, even when the field
                // holds another path.
                File defFile = new File(defaultOutputFor(new File(def)));
                fc.setInitialDirectory(defFile.getParentFile());
                fc.setInitialFileName(defFile.getName());
            }
            File chosen = fc.showSaveDialog(stage);
            if (chosen != null) outputField.setText(chosen.getAbsolutePath());
        });

        inspectBtn.setOnAction(e -> {
            String path = inputField.getText();
            if (path == null || path.isBlank()) { logLine(log, "ERROR: Pick an input PDF first."); return; }
            File f = new File(path);
            if (!f.exists()) { logLine(log, "ERROR: File not found — " + path); return; }
            try {
                List<PageReport> reports = inspect(f);
                int alreadyCorrect = 0, needsFix = 0, unknown = 0;
                for (PageReport r : reports) {
                    // Inspect counts trimmed pages as unknown because it only checks for new or
                    // old sizes.
                    SizeCategory c = classify(r.widthPt, r.heightPt);
                    if (c == SizeCategory.NEW_PAGE || c == SizeCategory.NEW_COVER) alreadyCorrect++;
                    else if (c == SizeCategory.OLD_PAGE || c == SizeCategory.OLD_COVER) needsFix++;
                    else unknown++;
                }
                logLine(log, "Inspected " + reports.size() + " pages from " + f.getName());
                // The size > 0 guards keep an empty document from being reported as all-correct or
                // all-needing-fix.
                if (reports.size() > 0 && alreadyCorrect == reports.size()) {
                    logLine(log, "  >> ALL PAGES ALREADY AT CORRECT DIMENSIONS — no fix needed.");
                } else if (reports.size() > 0 && needsFix == reports.size()) {
                    logLine(log, "  >> All " + reports.size() + " pages need fixing.");
                } else {
                    logLine(log, "  >> Mixed: " + alreadyCorrect + " already correct, "
                            + needsFix + " need fixing"
                            + (unknown > 0 ? ", " + unknown + " unknown size" : "") + ".");
                }
                for (PageReport r : reports) logLine(log, "  page " + r.index + ": " + r.toString());
            } catch (Exception ex) {
                logLine(log, "ERROR inspecting: " + ex.getMessage());
                ex.printStackTrace();
            }
        });

        fixBtn.setOnAction(e -> {
            String inPath = inputField.getText();
            String outPath = outputField.getText();
            if (inPath == null || inPath.isBlank()) { logLine(log, "ERROR: Pick an input PDF first."); return; }
            File inFile = new File(inPath);
            if (!inFile.exists()) { logLine(log, "ERROR: Input file not found."); return; }
            if (outPath == null || outPath.isBlank()) {
                outPath = defaultOutputFor(inFile);
                outputField.setText(outPath);
            }
            File outFile = new File(outPath);
            // File.equals compares abstract paths, not canonical ones, so this only catches
            // identical path text.
            if (outFile.equals(inFile)) {
                new Alert(Alert.AlertType.ERROR,
                        "Output cannot equal input — choose a different file.").showAndWait();
                return;
            }

            // ---- Pre-flight: classify the INPUT and warn if it looks already-fixed ----
            try {
                // The input report is kept so it can be compared page-by-page with the output
                // after saving.
                List<PageReport> before = inspect(inFile);
                int alreadyCorrect = 0, needsFix = 0;
                for (PageReport r : before) {
                    SizeCategory c = classify(r.widthPt, r.heightPt);
                    if (c == SizeCategory.NEW_PAGE || c == SizeCategory.NEW_COVER) alreadyCorrect++;
                    else if (c == SizeCategory.OLD_PAGE || c == SizeCategory.OLD_COVER) needsFix++;
                }
                // The warning triggers only when no old pages exist and at least one new page
                // does. Files that are entirely unknown or trimmed go straight to fix, where every
                // page is skipped.
                if (needsFix == 0 && alreadyCorrect > 0) {
                    // No old-size pages at all — ask before cropping it again.
                    Alert a = new Alert(Alert.AlertType.WARNING,
                            "This PDF appears to already be at the corrected dimensions ("
                            + alreadyCorrect + " of " + before.size() + " pages match the new size).\n\n"
                            + "Cropping it again will shrink it further, which is almost "
                            + "certainly NOT what you want.\n\nContinue anyway?",
                            ButtonType.YES, ButtonType.NO);
                    a.setHeaderText("PDF looks already-correct");
                    Optional<ButtonType> choice = a.showAndWait();
                    // Closing the dialog gives an empty Optional, which counts as No.
                    if (choice.isEmpty() || choice.get() != ButtonType.YES) {
                        logLine(log, "Aborted: PDF appeared to already be at the correct size.");
                        return;
                    }
                    logLine(log, "User confirmed re-crop on already-correct PDF.");
                } else if (alreadyCorrect > 0 && needsFix > 0) {
                    logLine(log, "NOTE: " + alreadyCorrect + " page(s) already at new size, "
                            + needsFix + " need fixing. Already-correct pages will be left alone.");
                }

                FixSummary summary = fix(inFile, outFile);
                logLine(log, "");
                logLine(log, "=== FIX COMPLETE ===");
                logLine(log, "Input:  " + inFile.getAbsolutePath());
                logLine(log, "Output: " + outFile.getAbsolutePath());
                logLine(log, "Pages processed:  " + summary.pagesProcessed);
                logLine(log, "  pages cropped (book page → "
                        + NEW_PAGE_W_IN + " × " + NEW_PAGE_H_IN + "): " + summary.pagesCropped);
                logLine(log, "  covers cropped (cover → "
                        + NEW_COVER_W_IN + " × " + NEW_PAGE_H_IN + "):   " + summary.coversCropped);
                logLine(log, "  pages skipped (already correct or unknown size): " + summary.skipped);

                // ---- Sanity-check the OUTPUT: page count preserved + classification side-by-side ----
                List<PageReport> after = inspect(outFile);
                logLine(log, "");
                if (after.size() != before.size()) {
                    logLine(log, "**ERROR**: page count changed ("
                            + before.size() + " input → " + after.size() + " output). "
                            + "Investigate immediately.");
                } else {
                    logLine(log, "Page count preserved: " + after.size()
                            + " in both input and output.");
                }
                logLine(log, "Verification — input vs output (sequence preserved):");
                // The loop runs to the longer list so extra or missing pages show as "(missing)"
                // instead of throwing.
                for (int i = 0; i < Math.max(before.size(), after.size()); i++) {
                    String b = i < before.size() ? before.get(i).toString() : "(missing)";
                    String a = i < after.size()  ? after.get(i).toString() : "(missing)";
                    logLine(log, "  page " + (i + 1));
                    logLine(log, "    in : " + b);
                    logLine(log, "    out: " + a);
                }

                openOutputBtn.setDisable(false);
                // The handler is rebound on each successful run, so Open Output always opens the
                // latest output.
                openOutputBtn.setOnAction(ev -> openWith(outFile, log));
                if (openWhenDone.isSelected()) {
                    openWith(outFile, log);
                }
            } catch (Exception ex) {
                logLine(log, "ERROR fixing: " + ex.getMessage());
                ex.printStackTrace();
            }
        });

        trimBtn.setOnAction(e -> {
            String inPath = inputField.getText();
            if (inPath == null || inPath.isBlank()) { logLine(log, "ERROR: Pick an input PDF first."); return; }
            File inFile = new File(inPath);
            if (!inFile.exists()) { logLine(log, "ERROR: Input file not found."); return; }
            String outPath = outputField.getText();
            // If the field still holds the Fix default, it is replaced with the trim default.
            // Otherwise, trimming right after a browse would write onto the .fixed.pdf path.
            if (outPath == null || outPath.isBlank() || outPath.equals(defaultOutputFor(inFile))) {
                // swap in the trim-flavoured default so the two operations don't collide
                outPath = defaultTrimOutputFor(inFile);
                outputField.setText(outPath);
            }
            File outFile = new File(outPath);
            if (outFile.equals(inFile)) {
                new Alert(Alert.AlertType.ERROR,
                        "Output cannot equal input — choose a different file.").showAndWait();
                return;
            }
            try {
                // pre-flight: warn if the PDF looks like the old (bad) size or already trimmed
                List<PageReport> before = inspect(inFile);
                int trimmable = 0, alreadyTrimmed = 0, needsFix = 0;
                for (PageReport r : before) {
                    SizeCategory c = classify(r.widthPt, r.heightPt);
                    if (c == SizeCategory.NEW_PAGE || c == SizeCategory.NEW_COVER) trimmable++;
                    else if (c == SizeCategory.TRIM_PAGE || c == SizeCategory.TRIM_COVER) alreadyTrimmed++;
                    else if (c == SizeCategory.OLD_PAGE || c == SizeCategory.OLD_COVER) needsFix++;
                }
                // This check runs before trimBleed so the user can abort when no page matches the
                // full-bleed size.
                if (trimmable == 0 && alreadyTrimmed > 0) {
                    Alert a = new Alert(Alert.AlertType.WARNING,
                            "This PDF appears to already have the bleed trimmed off ("
                            + alreadyTrimmed + " of " + before.size() + " pages match the "
                            + "trimmed size).\n\nNothing will be trimmed — already-trimmed "
                            + "pages are skipped — so the output will essentially match the "
                            + "input (just re-saved). This is probably not what you intended."
                            + "\n\nContinue anyway?",
                            ButtonType.YES, ButtonType.NO);
                    a.setHeaderText("PDF looks already-trimmed");
                    Optional<ButtonType> choice = a.showAndWait();
                    if (choice.isEmpty() || choice.get() != ButtonType.YES) {
                        logLine(log, "Aborted: PDF appeared to already have the bleed trimmed.");
                        return;
                    }
                    logLine(log, "User confirmed re-run on already-trimmed PDF (nothing will be trimmed).");
                } else if (trimmable == 0 && needsFix > 0) {
                    logLine(log, "NOTE: " + needsFix + " page(s) are at the OLD size — run \"Fix PDF\" first, then trim. Nothing will be trimmed.");
                } else if (alreadyTrimmed > 0 && trimmable > 0) {
                    logLine(log, "NOTE: " + alreadyTrimmed + " page(s) already trimmed, "
                            + trimmable + " will be trimmed. Already-trimmed pages will be left alone.");
                }

                FixSummary summary = trimBleed(inFile, outFile);
                logLine(log, "");
                logLine(log, "=== TRIM COMPLETE ===");
                logLine(log, "Input:  " + inFile.getAbsolutePath());
                logLine(log, "Output: " + outFile.getAbsolutePath());
                logLine(log, "Pages processed:  " + summary.pagesProcessed);
                logLine(log, "  pages trimmed (page → "
                        + TRIM_PAGE_W_IN + " × " + TRIM_PAGE_H_IN + "):   "
                        + summary.pagesCropped);
                logLine(log, "  covers trimmed (cover → "
                        + TRIM_COVER_W_IN + " × " + TRIM_PAGE_H_IN + "): "
                        + summary.coversCropped);
                logLine(log, "  pages skipped (not full-bleed new size): " + summary.skipped);
                int trimmed = summary.pagesCropped + summary.coversCropped;
                if (trimmed > 0) {
                    logLine(log, "  guides drawn on " + trimmed + " trimmed page(s): "
                            + "center fold on pages, spine lines on covers (spine "
                            + coverSpineInches() + "\" from canvas.js).");
                } else {
                    logLine(log, "  guides drawn: none (no pages were trimmed).");
                }

                // side-by-side verification
                List<PageReport> after = inspect(outFile);
                logLine(log, "");
                if (after.size() != before.size()) {
                    logLine(log, "**ERROR**: page count changed ("
                            + before.size() + " input → " + after.size() + " output). "
                            + "Investigate immediately.");
                } else {
                    logLine(log, "Page count preserved: " + after.size()
                            + " in both input and output.");
                }
                logLine(log, "Verification — input vs output (sequence preserved):");
                for (int i = 0; i < Math.max(before.size(), after.size()); i++) {
                    String b = i < before.size() ? before.get(i).toString() : "(missing)";
                    String a = i < after.size()  ? after.get(i).toString() : "(missing)";
                    logLine(log, "  page " + (i + 1));
                    logLine(log, "    in : " + b);
                    logLine(log, "    out: " + a);
                }

                openOutputBtn.setDisable(false);
                openOutputBtn.setOnAction(ev -> openWith(outFile, log));
                if (openWhenDone.isSelected()) openWith(outFile, log);
            } catch (Exception ex) {
                logLine(log, "ERROR trimming: " + ex.getMessage());
                ex.printStackTrace();
            }
        });

        // ---- Layout ----
        Label title = new Label("Crop a customer's PDF to the corrected book dimensions");
        title.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");

        Label info = new Label(
                "Fix PDF:    crop to page " + NEW_PAGE_W_IN + " × " + NEW_PAGE_H_IN + "\", "
                + "cover " + NEW_COVER_W_IN + " × " + NEW_PAGE_H_IN + "\" (full bleed).\n"
                + "Trim Bleed: remove the " + BLEED_IN + "\" bleed → page "
                + TRIM_PAGE_W_IN + " × " + TRIM_PAGE_H_IN + "\", cover "
                + TRIM_COVER_W_IN + " × " + TRIM_PAGE_H_IN + "\",\n"
                + "            and draw guides (center fold on pages, spine lines on covers).\n"
                + "Each page is auto-detected by size and cropped symmetrically (no scaling).");
        info.setWrapText(true);
        info.setStyle("-fx-text-fill: #555;");

        HBox inRow = new HBox(8, new Label("Input:"), inputField, browseInput);
        inRow.setAlignment(Pos.CENTER_LEFT);
        HBox outRow = new HBox(8, new Label("Output:"), outputField, browseOutput);
        outRow.setAlignment(Pos.CENTER_LEFT);

        HBox actions = new HBox(8, inspectBtn, fixBtn, trimBtn, openOutputBtn, openWhenDone);
        actions.setAlignment(Pos.CENTER_LEFT);

        HBox bottom = new HBox(8, closeBtn);
        bottom.setAlignment(Pos.CENTER_RIGHT);

        VBox root = new VBox(10, title, info, inRow, outRow, actions, log, bottom);
        root.setPadding(new Insets(15));

        stage.setScene(new Scene(root, 750, 540));
        stage.show();
    }

    private static void logLine(TextArea log, String s) {
        log.appendText(s + "\n");
        // also mirror to stdout
        System.out.println("[PdfFixer] " + s);
    }

    private static void openWith(File f, TextArea log) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(f);
            } else {
                logLine(log, "Desktop.open not supported on this platform.");
            }
        } catch (IOException ioe) {
            logLine(log, "Couldn't open output: " + ioe.getMessage());
        }
    }

    // ----- Classification helpers -----

    /**
     * Try a few common source resolutions (72-ppi PDF, 300-ppi, 96-ppi screen pixel)
     * and return the first one that lands the page in a known category. Falls back
     * to UNKNOWN at 72 units per inch.
     */
    private static Classification classifyWithScale(float widthPt, float heightPt) {
        // Scales are tried in the order 72, 300, 96, and the first known category wins. A page is
        // labelled at 300 or 96 only if it matches nothing at 72. For example, a 1912.5 x 1012.5
        // page is 26.56" at 72, so it falls through; at 300 it is 6.375" x 3.375", which is
        // NEW_PAGE.
        for (float unitsPerInch : CANDIDATE_SCALES) {
            float w = widthPt / unitsPerInch;
            float h = heightPt / unitsPerInch;
            SizeCategory cat = classifyByInches(w, h);
            if (cat != SizeCategory.UNKNOWN) {
                return new Classification(cat, unitsPerInch);
            }
        }
        // Unknown sizes report 72 so the inch figures in PageReport read as plain points.
        return new Classification(SizeCategory.UNKNOWN, 72f);
    }

    private static SizeCategory classify(float widthPt, float heightPt) {
        return classifyWithScale(widthPt, heightPt).category;
    }

    private static SizeCategory classifyByInches(float widthIn, float heightIn) {
        // Tolerances are in inches after scaling: ±0.02" for the exact new/trim sizes, ±0.05" for
        // the old export sizes. The height bands are about 0.129" apart and 0.25" apart, so only
        // one height test can pass for a given input.
        boolean newHeight  = Math.abs(heightIn - NEW_PAGE_H_IN)     < 0.02f;
        boolean oldHeight  = Math.abs(heightIn - OLD_PAGE_H_IN)     < 0.05f;
        boolean trimHeight = Math.abs(heightIn - TRIM_PAGE_H_IN)    < 0.02f;
        if (newHeight) {
            // Cover is tested before page at the same height. Their widths differ by 0.3125", far
            // more than the tolerance, so the order only matters if the tolerances are widened.
            if (Math.abs(widthIn - NEW_COVER_W_IN) < 0.02f) return SizeCategory.NEW_COVER;
            if (Math.abs(widthIn - NEW_PAGE_W_IN)  < 0.02f) return SizeCategory.NEW_PAGE;
        }
        if (oldHeight) {
            if (Math.abs(widthIn - OLD_COVER_W_IN) < 0.05f) return SizeCategory.OLD_COVER;
            if (Math.abs(widthIn - OLD_PAGE_W_IN)  < 0.05f) return SizeCategory.OLD_PAGE;
        }
        if (trimHeight) {
            if (Math.abs(widthIn - TRIM_COVER_W_IN) < 0.02f) return SizeCategory.TRIM_COVER;
            if (Math.abs(widthIn - TRIM_PAGE_W_IN)  < 0.02f) return SizeCategory.TRIM_PAGE;
        }
        return SizeCategory.UNKNOWN;
    }

    private static class CropAmounts {
        final CropKind kind;
        final float horiz;
        final float vert;
        CropAmounts(CropKind kind, float horiz, float vert) {
            this.kind = kind; this.horiz = horiz; this.vert = vert;
        }
    }

}
