package com.cyverel.components.pdftools;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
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
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Utility for working with flip-pad PDFs. Verifies that every page is one of
 * the standard flip-pad sizes (cover or regular page) and writes an annotated
 * copy with:
 *
 *   - Magenta dashed  BLEED / TRIM box at 0.125" inside every known page
 *   - Two black dashed FOLD lines on the cover (0.92" & 1.625" from top)
 *   - Overall width/height and per-fold dimensions in inches: BLUE from the
 *     sheet edge (right), GREEN from the bleed/trim line (left)
 *   - A red label such as "FLIP-PAD COVER  4 1/4 x 8 1/2 in"
 *
 * It can also write a copy with a 1/16" black border around every page.
 *
 * MediaBox sizes are matched at 72, 300 and 96 units per inch, in that order.
 *
 * Tolerance is ±0.03 in.
 */
public class FlipPadPdfTool {

    // ----- Standard sizes (inches) -----
    private static final float WIDTH_IN         = 4.25f;
    private static final float COVER_H_IN       = 8.5f;
    private static final float PAGE_H_IN        = 7f;
    private static final float BLEED_IN         = 0.125f;
    private static final float BORDER_IN        = 1f / 16f;   // "1/16 solid black" outer frame
    // Top fold, measured from the top edge of the cover.
    private static final float FOLD_A_FROM_TOP_IN    = 0.92f;
    // Bottom fold, measured from the top edge of the cover.
    private static final float FOLD_B_FROM_TOP_IN = 1.625f;
    private static final float TOL              = 0.03f; // ±0.03"

    // "Units per inch" candidates, tried in order. 72 is the PDF default;
    // 300 and 96 cover pages sized in pixels.
    private static final float[] CANDIDATE_SCALES = {72f, 300f, 96f};

    // ----- Public driver -----

    public static void show(Window owner) {
        Stage stage = new Stage();
        stage.initOwner(owner);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle("Flip-Pad PDF Tool");

        TextField inputField = new TextField();
        inputField.setPromptText("Path to source flip-pad PDF");
        inputField.setPrefWidth(420);
        Button browseInput = new Button("Browse…");

        TextField outputField = new TextField();
        outputField.setPromptText("Path to output PDF (default: <input>.annotated.pdf)");
        outputField.setPrefWidth(420);
        Button browseOutput = new Button("Browse…");

        TextArea log = new TextArea();
        log.setEditable(false);
        log.setWrapText(true);
        log.setPrefRowCount(18);
        log.setStyle("-fx-font-family: monospace; -fx-font-size: 11px;");
        VBox.setVgrow(log, Priority.ALWAYS);

        Button inspectBtn      = new Button("Verify");
        Button annotateBtn     = new Button("Add Fold + Bleed Lines & Labels");
        annotateBtn.setStyle("-fx-font-weight: bold;");
        Button borderBtn       = new Button("Add 1/16\" Black Border");
        Button openOutputBtn   = new Button("Open Output");
        openOutputBtn.setDisable(true);
        CheckBox openWhenDone  = new CheckBox("Open output PDF when finished");
        openWhenDone.setSelected(true);
        Button closeBtn        = new Button("Close");

        closeBtn.setOnAction(e -> stage.close());

        browseInput.setOnAction(e -> {
            FileChooser fc = new FileChooser();
            fc.setTitle("Select flip-pad PDF");
            fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF", "*.pdf"));
            File chosen = fc.showOpenDialog(stage);
            if (chosen != null) {
                inputField.setText(chosen.getAbsolutePath());
                // An output path is filled in only when the field is empty, so a path the user
                // typed is never overwritten.
                if (outputField.getText().isBlank()) {
                    outputField.setText(defaultOutputFor(chosen));
                }
            }
        });

        browseOutput.setOnAction(e -> {
            FileChooser fc = new FileChooser();
            fc.setTitle("Save annotated PDF as");
            fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF", "*.pdf"));
            String def = inputField.getText();
            if (def != null && !def.isBlank()) {
                File defFile = new File(defaultOutputFor(new File(def)));
                fc.setInitialDirectory(defFile.getParentFile());
                fc.setInitialFileName(defFile.getName());
            }
            File chosen = fc.showSaveDialog(stage);
            if (chosen != null) outputField.setText(chosen.getAbsolutePath());
        });

        inspectBtn.setOnAction(e -> {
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
                List<PageReport> reports = inspect(f);
                int covers = 0, pages = 0, unknown = 0;
                for (PageReport r : reports) {
                    // Pages are reclassified from their stored sizes, using the same rules that
                    // annotate applies.
                    switch (classifyWithScale(r.widthPt, r.heightPt).category) {
                        case COVER:   covers++; break;
                        case PAGE:    pages++;  break;
                        default:      unknown++;
                    }
                }
                logLine(log, "Verified " + reports.size() + " pages from " + f.getName());
                logLine(log, "  >> " + covers + " cover(s), " + pages + " page(s)"
                        + (unknown > 0 ? ", " + unknown + " UNRECOGNIZED" : "") + ".");
                if (unknown > 0) {
                    logLine(log, "  NOTE: unrecognized pages don't match the flip-pad cover "
                            + "(4.25 × 8.5\") or page (4.25 × 7.0\") size — check the source.");
                }
                for (PageReport r : reports) {
                    logLine(log, "  page " + r.index + ": " + r.toString());
                }
            } catch (Exception ex) {
                logLine(log, "ERROR verifying: " + ex.getMessage());
                ex.printStackTrace();
            }
        });

        annotateBtn.setOnAction(e -> {
            String inPath  = inputField.getText();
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
            if (outPath == null || outPath.isBlank()) {
                outPath = defaultOutputFor(inFile);
                outputField.setText(outPath);
            }
            File outFile = new File(outPath);
            // File.equals compares abstract paths, so a relative path and an absolute path to the
            // same file are not caught here.
            if (outFile.equals(inFile)) {
                logLine(log, "ERROR: Output cannot equal input — choose a different file.");
                return;
            }
            try {
                List<PageReport> before = inspect(inFile);
                AnnotateSummary summary = annotate(inFile, outFile);
                logLine(log, "");
                logLine(log, "=== ANNOTATE COMPLETE ===");
                logLine(log, "Input:  " + inFile.getAbsolutePath());
                logLine(log, "Output: " + outFile.getAbsolutePath());
                logLine(log, "Pages processed: " + summary.pagesProcessed);
                logLine(log, "  covers (folds + dim lines + fold dims edge/bleed + bleed + label): " + summary.covers);
                logLine(log, "  pages  (bleed + label):                     " + summary.pages);
                logLine(log, "  unrecognized (label only):                  " + summary.unknown);

                List<PageReport> after = inspect(outFile);
                logLine(log, "");
                // Annotation only appends content streams, so any change in page count points to a
                // problem in loading or saving.
                if (after.size() != before.size()) {
                    logLine(log, "**ERROR**: page count changed (" + before.size()
                            + " → " + after.size() + "). Investigate.");
                } else {
                    logLine(log, "Page count preserved: " + after.size() + ".");
                }
                logLine(log, "Dimensions unchanged (annotation is overlay-only):");
                for (int i = 0; i < Math.max(before.size(), after.size()); i++) {
                    String b = i < before.size() ? before.get(i).toString() : "(missing)";
                    String a = i < after.size()  ? after.get(i).toString()  : "(missing)";
                    logLine(log, "  page " + (i+1));
                    logLine(log, "    in : " + b);
                    logLine(log, "    out: " + a);
                }

                openOutputBtn.setDisable(false);
                // The handler is replaced on each run, so Open Output always opens the latest
                // result.
                openOutputBtn.setOnAction(ev -> openWith(outFile, log));
                if (openWhenDone.isSelected()) openWith(outFile, log);
            } catch (Exception ex) {
                logLine(log, "ERROR annotating: " + ex.getMessage());
                ex.printStackTrace();
            }
        });

        borderBtn.setOnAction(e -> {
            String inPath = inputField.getText();
            if (inPath == null || inPath.isBlank()) {
                logLine(log, "ERROR: Pick an input PDF first.");
                return;
            }
            File inFile = new File(inPath);
            if (!inFile.exists()) {
                logLine(log, "ERROR: Input file not found.");
                return;
            }
            String outPath = outputField.getText();
            if (outPath == null || outPath.isBlank()) {
                // With an empty output field the border gets its own ".bordered.pdf" name. A name
                // already filled in, even one made by the annotate step, is reused as it stands.
                outPath = defaultOutputFor(inFile, "bordered");
                outputField.setText(outPath);
            }
            File outFile = new File(outPath);
            if (outFile.equals(inFile)) {
                logLine(log, "ERROR: Output cannot equal input — choose a different file.");
                return;
            }
            try {
                int n = addBorder(inFile, outFile);
                logLine(log, "");
                logLine(log, "=== BORDER COMPLETE ===");
                logLine(log, "Input:  " + inFile.getAbsolutePath());
                logLine(log, "Output: " + outFile.getAbsolutePath());
                logLine(log, "Added a 1/16\" black border to " + n + " page(s). Overlay only — sizes unchanged.");
                openOutputBtn.setDisable(false);
                openOutputBtn.setOnAction(ev -> openWith(outFile, log));
                if (openWhenDone.isSelected()) openWith(outFile, log);
            } catch (Exception ex) {
                logLine(log, "ERROR adding border: " + ex.getMessage());
                ex.printStackTrace();
            }
        });

        Label title = new Label("Verify flip-pad PDF sizes and add fold/bleed guides + dimension labels");
        title.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");

        Label info = new Label(
                "Expected: cover 4.25 × 8.5\", page 4.25 × 7.0\" (full bleed, from FlipPad constants).\n"
                + "Cover gets two fold lines (0.92\" & 1.625\" from top) + overall width/height dimension lines\n"
                + "+ per-fold dimensions labelled in inches — BLUE from the sheet edge (right), GREEN from the\n"
                + "bleed/trim line (left); cover & pages get a 0.125\" bleed/trim box and a label. Overlay only.");
        info.setWrapText(true);
        info.setStyle("-fx-text-fill: #555;");

        HBox inRow  = new HBox(8, new Label("Input:"),  inputField,  browseInput);  inRow.setAlignment(Pos.CENTER_LEFT);
        HBox outRow = new HBox(8, new Label("Output:"), outputField, browseOutput); outRow.setAlignment(Pos.CENTER_LEFT);
        HBox actions = new HBox(8, inspectBtn, annotateBtn, borderBtn, openOutputBtn, openWhenDone);
        actions.setAlignment(Pos.CENTER_LEFT);
        HBox bottom = new HBox(8, closeBtn); bottom.setAlignment(Pos.CENTER_RIGHT);

        VBox root = new VBox(10, title, info, inRow, outRow, actions, log, bottom);
        root.setPadding(new Insets(15));
        stage.setScene(new Scene(root, 770, 560));
        stage.show();
    }

    // ----- Annotation (overlay cover trim box + folds + dim label) -----

    public static AnnotateSummary annotate(File inFile, File outFile) throws IOException {
        AnnotateSummary summary = new AnnotateSummary();
        try (PDDocument doc = PDDocument.load(inFile)) {
            for (int i = 0; i < doc.getNumberOfPages(); i++) {
                PDPage page = doc.getPage(i);
                PDRectangle box = page.getMediaBox();
                // Classification picks the scale used for every inset and font size below; a page
                // that matches no size still gets a scale, so its label can always be drawn.
                Classification c = classifyWithScale(box.getWidth(), box.getHeight());
                summary.pagesProcessed++;
                // APPEND with compress=true and resetContext=true wraps the existing content in
                // save/restore, so graphics state left behind by the page's own content cannot
                // shift or recolour the overlay.
                try (PDPageContentStream cs = new PDPageContentStream(
                        doc, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
                    // Unrecognized pages get no bleed box, because a 0.125" inset is only
                    // meaningful on a known flip-pad size.
                    if (c.category != Category.UNKNOWN) {
                        drawBleedBox(cs, box, c.unitsPerInch);
                    }
                    if (c.category == Category.COVER) {
                        drawCoverFolds(cs, box, c.unitsPerInch);
                        drawCoverDimensions(cs, box, c.unitsPerInch);
                        drawCoverFoldDimensions(cs, box, c.unitsPerInch);          // height, sheet edge
                        drawCoverBleedFoldDimensions(cs, box, c.unitsPerInch);     // height, bleed/trim edge
                    }
                    // The label is drawn last so its white chip sits above the fold lines and
                    // dimension lines.
                    drawDimLabel(cs, box, c);
                }
                switch (c.category) {
                    case COVER:   summary.covers++;  break;
                    case PAGE:    summary.pages++;   break;
                    default:      summary.unknown++; break;
                }
            }
            // Saving happens only after every page is drawn; an exception on any page leaves no
            // output file, because the document closes without a save.
            doc.save(outFile);
        }
        return summary;
    }

    /**
     * Writes a copy of the PDF with every page framed by a BLACK border one
     * sixteenth of an inch wide. The border is drawn entirely INSIDE the page
     * box: each strip is a rectangle flush against one MediaBox edge, so the
     * outer boundary is the page edge itself. Page sizes are left untouched —
     * this is overlay only. Returns the number of pages framed.
     */
    public static int addBorder(File inFile, File outFile) throws IOException {
        int pagesBordered = 0;
        try (PDDocument doc = PDDocument.load(inFile)) {
            for (int i = 0; i < doc.getNumberOfPages(); i++) {
                PDPage page = doc.getPage(i);
                PDRectangle box = page.getMediaBox();
                // The border uses the classified scale, so a 300-units-per-inch page gets a 1/16"
                // border of 18.75 units rather than 4.5 units; unknown pages fall back to the
                // scale chosen by classifyWithScale.
                float scale = classifyWithScale(box.getWidth(), box.getHeight()).unitsPerInch;
                try (PDPageContentStream cs = new PDPageContentStream(
                        doc, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
                    drawOuterBorder(cs, box, scale);
                }
                pagesBordered++;
            }
            doc.save(outFile);
        }
        return pagesBordered;
    }

    /**
     * Draws the 1/16" black frame as four filled edge strips (bottom, top,
     * left, right), filled in a single operation.
     */
    private static void drawOuterBorder(PDPageContentStream cs, PDRectangle box, float scale) throws IOException {
        // At 72 units per inch the thickness is 4.5 units, at 300 it is 18.75 and at 96 it is 6.
        float b  = BORDER_IN * scale;            // border thickness
        float x0 = box.getLowerLeftX();
        float y0 = box.getLowerLeftY();
        float w  = box.getWidth();
        float h  = box.getHeight();

        // The corner squares are covered twice, but a single nonzero fill keeps the overlap solid
        // with no gaps or seams.
        cs.setNonStrokingColor(0f, 0f, 0f);
        cs.addRect(x0,          y0,          w, b);   // bottom
        cs.addRect(x0,          y0 + h - b,  w, b);   // top
        cs.addRect(x0,          y0,          b, h);   // left
        cs.addRect(x0 + w - b,  y0,          b, h);   // right
        cs.fill();
    }

    /** Magenta dashed rectangle inset by BLEED_IN on every side of `box`. */
    private static void drawBleedBox(PDPageContentStream cs, PDRectangle box, float scale) throws IOException {
        // At 72 units per inch the inset is 9 units; on a 306 × 612 cover the box runs 288 × 594
        // units starting at (9, 9).
        float inset = BLEED_IN * scale;
        float x0 = box.getLowerLeftX() + inset;
        float y0 = box.getLowerLeftY() + inset;
        float w  = box.getWidth()  - 2 * inset;
        float h  = box.getHeight() - 2 * inset;
        // Line widths and dashes are given in points and converted to box units, so a
        // 300-units-per-inch page gets a line the same physical width as a 72-units-per-inch page.
        float ptToUnit = scale / 72f;
        cs.setStrokingColor(1f, 0f, 1f);         // magenta
        cs.setLineWidth(ptToUnit);
        float dash = 5f * ptToUnit;
        cs.setLineDashPattern(new float[]{dash, dash}, 0f);
        cs.addRect(x0, y0, w, h);
        cs.stroke();
    }

    /**
     * Two dashed horizontal lines at the exact fold positions, with a wider
     * white halo underneath for contrast over dense artwork.
     */
    private static void drawCoverFolds(PDPageContentStream cs, PDRectangle box, float scale) throws IOException {
        float ptToUnit = scale / 72f;
        float xL = box.getLowerLeftX(), xR = box.getUpperRightX();
        float[] ys = coverFoldYs(box, scale);

        // The halo must be solid, so any dash pattern left by an earlier drawing call on this
        // stream is cleared first.
        cs.setLineDashPattern(new float[]{}, 0f);

        // White halo (wider, solid).
        cs.setStrokingColor(1f, 1f, 1f);
        // The halo is three times the width of the dashed line, leaving a one-point white edge on
        // each side of it.
        cs.setLineWidth(3f * ptToUnit);
        for (float y : ys) { cs.moveTo(xL, y); cs.lineTo(xR, y); }
        // The halo is stroked before the dashed line so that the dashed line lands on top of it.
        cs.stroke();

        // Foreground: thin black dashed, same dash as the bleed box.
        cs.setStrokingColor(0f, 0f, 0f);
        cs.setLineWidth(1f * ptToUnit);
        float dash = 5f * ptToUnit;
        cs.setLineDashPattern(new float[]{dash, dash}, 0f);
        for (float y : ys) { cs.moveTo(xL, y); cs.lineTo(xR, y); }
        cs.stroke();
    }

    /**
     * Blue dimension lines with arrowheads + width/height labels:
     *   - one horizontal line near the bottom of the cover showing overall
     *     width, labelled just above the line;
     *   - one vertical line near the left edge showing overall height,
     *     labelled to the right of the line.
     *
     * Both lines run inside the bleed/trim box and are drawn in solid blue so
     * they don't get confused with the magenta trim marks.
     */
    private static void drawCoverDimensions(PDPageContentStream cs, PDRectangle box, float scale) throws IOException {
        float ptToUnit = scale / 72f;
        float xL = box.getLowerLeftX(),  xR = box.getUpperRightX();
        float yB = box.getLowerLeftY(),  yT = box.getUpperRightY();

        // Offset the dim lines inside the bleed/trim box (bleed inset is
        // BLEED_IN*scale = 0.125*scale from the MediaBox edges, so 0.45*scale
        // gives 0.325" of clearance).
        float off    = 0.45f * scale;
        float arrLen = 0.12f * scale;
        float arrWid = 0.05f * scale;

        cs.setLineDashPattern(new float[]{}, 0f);
        cs.setStrokingColor(0f, 0f, 1f);      // Blue dimension lines
        cs.setLineWidth(1f * ptToUnit);

        // ----- Width: horizontal dim line near the bottom -----
        float yDim = yB + off;
        cs.moveTo(xL, yDim); cs.lineTo(xR, yDim);
        cs.stroke();
        arrowHead(cs, xL, yDim, -1f,  0f, arrLen, arrWid);
        arrowHead(cs, xR, yDim,  1f,  0f, arrLen, arrWid);

        // ----- Height: vertical dim line on the inside left -----
        float xDim = xL + off;
        cs.moveTo(xDim, yB); cs.lineTo(xDim, yT);
        cs.stroke();
        arrowHead(cs, xDim, yB,  0f, -1f, arrLen, arrWid);
        arrowHead(cs, xDim, yT,  0f,  1f, arrLen, arrWid);

        // ----- Width label (just above the bottom dim line, centred) -----
        PDType1Font font = PDType1Font.HELVETICA_BOLD;
        float fontSize = 9f * ptToUnit;

        // Labels show the measured MediaBox size, not the nominal one, so a cover that is slightly
        // off size still shows its real width and height to the nearest 1/16".
        String wLabel = fmtFrac(box.getWidth()  / scale) + " in";
        String hLabel = fmtFrac(box.getHeight() / scale) + " in";

        drawChipLabel(cs, font, fontSize, wLabel,
                (xL + xR) / 2f,
                yDim + 0.05f * scale,
                /*centerX*/ true, ptToUnit, 0f, 0f, 1f);

        // Height label, horizontal text just right of the vertical dim line,
        // vertically centred on it.
        drawChipLabel(cs, font, fontSize, hLabel,
                xDim + 0.06f * scale,
                (yB + yT) / 2f - (fontSize * 0.33f),
                /*centerX*/ false, ptToUnit, 0f, 0f, 1f);
    }

    /**
     * Per-fold vertical dimensions measured from the sheet edges, in three
     * blue columns along the right side of the cover:
     *   - column A: top of cover → fold A, fold A → bottom of cover
     *   - column B: top of cover → fold B, fold B → bottom of cover
     *   - column G: fold A → fold B (the gap between the folds)
     * Each segment gets a line with arrowheads at both ends and its length in
     * inches as a chip label to the left of the line.
     */
    private static void drawCoverFoldDimensions(PDPageContentStream cs, PDRectangle box, float scale) throws IOException {
        float ptToUnit = scale / 72f;
        float xR = box.getUpperRightX();
        float yB = box.getLowerLeftY();
        float yT = box.getUpperRightY();
        float[] foldYs = coverFoldYs(box, scale);
        float foldA = foldYs[0];               // top fold
        float foldB = foldYs[1];               // bottom fold

        PDType1Font font = PDType1Font.HELVETICA_BOLD;
        float fontSize = 9f * ptToUnit;
        float r = 0f, g = 0f, b = 1f;          // solid blue, same as cover overall dims

        // Columns measured inward from the right sheet edge.
        float colA = xR - 0.45f * scale;        // sheet edges ↔ fold A
        float colB = xR - 1.15f * scale;        // sheet edges ↔ fold B
        float colG = xR - 1.85f * scale;        // fold A → fold B

        // Top to fold A on a 72-units-per-inch cover is 0.92 × 72 = 66.24 units, which fmtFrac
        // rounds to the label "15/16 in".
        drawVDim(cs, colA, yT, foldA, font, fontSize, scale, r, g, b, /*labelLeft*/ true);
        drawVDim(cs, colA, foldA, yB, font, fontSize, scale, r, g, b, /*labelLeft*/ true);

        drawVDim(cs, colB, yT, foldB, font, fontSize, scale, r, g, b, /*labelLeft*/ true);
        drawVDim(cs, colB, foldB, yB, font, fontSize, scale, r, g, b, /*labelLeft*/ true);

        // fold A → fold B, one column further in.
        drawVDim(cs, colG, foldA, foldB, font, fontSize, scale, r, g, b, /*labelLeft*/ true);
    }

    /**
     * Per-fold vertical dimensions measured from the BLEED/TRIM line at
     * 0.125" (NOT the sheet edge), i.e. the same y's as the top and bottom of
     * the trim dashed box.
     *
     * Rendered in green so they're visually distinct from the blue dimension
     * lines that measure from the sheet edge. Two columns, placed by distance
     * from the left sheet edge, with labels to the right of each line.
     */
    private static void drawCoverBleedFoldDimensions(PDPageContentStream cs, PDRectangle box, float scale) throws IOException {
        float ptToUnit = scale / 72f;

        float xL      = box.getLowerLeftX();
        // The BLEED_IN inset, so these lines end exactly on the top and bottom edges of the
        // magenta box.
        float bleed   = BLEED_IN * scale;
        float yTrimTop = box.getUpperRightY() - bleed;
        float yTrimBot = box.getLowerLeftY()  + bleed;

        float[] foldYs = coverFoldYs(box, scale);
        float foldA = foldYs[0];
        float foldB = foldYs[1];

        PDType1Font font = PDType1Font.HELVETICA_BOLD;
        float fontSize = 9f * ptToUnit;
        float r = 0f, g = 0.55f, b = 0f;       // medium green

        // Green columns sit 1.3" and 2.0" from the left edge, clear of the blue height line at
        // 0.45" and its label.
        float colA = xL + 1.3f * scale;         // trim lines ↔ fold A
        float colB = xL + 2.0f * scale;         // trim lines ↔ fold B

        drawVDim(cs, colA, yTrimTop, foldA,       font, fontSize, scale, r, g, b, /*labelLeft*/ false);
        drawVDim(cs, colA, foldA,    yTrimBot,    font, fontSize, scale, r, g, b, /*labelLeft*/ false);
        drawVDim(cs, colB, yTrimTop, foldB,       font, fontSize, scale, r, g, b, /*labelLeft*/ false);
        drawVDim(cs, colB, foldB,    yTrimBot,    font, fontSize, scale, r, g, b, /*labelLeft*/ false);
    }

    /**
     * Vertical dimension line at x, between y_a and y_b (order-insensitive).
     * Draws one solid line with arrowheads at both ends plus a chip label
     * displaying the segment length in inches. labelLeft=true puts the
     * label on the left side of the line; false puts it on the right side.
     * Line and label use the passed RGB.
     */
    private static void drawVDim(PDPageContentStream cs, float x, float yA, float yB,
                                 PDType1Font font, float fontSize,
                                 float scale, float r, float g, float b,
                                 boolean labelLeft) throws IOException {
        float ptToUnit = scale / 72f;
        float arrLen = 0.12f * scale;
        float arrWid = 0.05f * scale;

        // Sorting the ends lets callers pass the segment top-first, and it keeps the up arrow on
        // the higher end.
        float yLo = Math.min(yA, yB), yHi = Math.max(yA, yB);

        cs.setLineDashPattern(new float[]{}, 0f);
        cs.setStrokingColor(r, g, b);
        cs.setLineWidth(1f * ptToUnit);
        cs.moveTo(x, yLo); cs.lineTo(x, yHi);
        cs.stroke();

        arrowHead(cs, x, yHi, 0f,  1f, arrLen, arrWid);
        arrowHead(cs, x, yLo, 0f, -1f, arrLen, arrWid);

        // The length is taken from drawn coordinates, so it matches coverFoldDimInches only when
        // the cover height is exactly 8.5".
        String label = fmtFrac((yHi - yLo) / scale) + " in";
        // Type 1 glyph widths are in thousandths of the font size, hence the division by 1000.
        float tw    = font.getStringWidth(label) / 1000f * fontSize;
        float labelX = labelLeft
                ? x - 0.06f * scale - tw
                : x + 0.06f * scale;
        drawChipLabel(cs, font, fontSize, label,
                labelX, (yLo + yHi) / 2f - (fontSize * 0.33f),
                /*centerX*/ false, ptToUnit, r, g, b);
    }

    /**
     * Small V-shaped arrowhead at (tipX, tipY) pointing along the unit
     * direction (ux, uy). Stroked, not filled, so it reads as part of the
     * line.
     */
    private static void arrowHead(PDPageContentStream cs,
                                  float tipX, float tipY,
                                  float ux, float uy,
                                  float len, float wid) throws IOException {
        // The base point sits len back from the tip; the two barbs spread ±wid along the
        // perpendicular (−uy, ux), which assumes (ux, uy) is a unit vector.
        float bx = tipX - ux * len;
        float by = tipY - uy * len;
        // Perpendicular.
        float px = -uy, py = ux;
        cs.moveTo(tipX, tipY); cs.lineTo(bx + px * wid, by + py * wid);
        cs.moveTo(tipX, tipY); cs.lineTo(bx - px * wid, by - py * wid);
        cs.stroke();
    }

    /**
     * Small white-backed label at (x, baseY). When centerX=true, x is the
     * centre of the text; when false, x is the left-edge of the text.
     */
    private static void drawChipLabel(PDPageContentStream cs, PDType1Font font, float fontSize,
                                      String text, float x, float baseY, boolean centerX,
                                      float ptToUnit, float r, float g, float b) throws IOException {
        float tw = font.getStringWidth(text) / 1000f * fontSize;
        float startX = centerX ? x - tw / 2f : x;
        float pad = 2f * ptToUnit;
        cs.setNonStrokingColor(1f, 1f, 1f);
        // The chip starts a quarter of the font size below the baseline to cover descenders, and
        // its height is 1.15 font sizes.
        cs.addRect(startX - pad, baseY - 0.25f * fontSize, tw + 2 * pad, fontSize * 1.15f);
        cs.fill();
        cs.beginText();
        // The fill colour is set again after the white chip; otherwise the text would be drawn
        // white on white.
        cs.setNonStrokingColor(r, g, b);
        cs.setFont(font, fontSize);
        cs.newLineAtOffset(startX, baseY);
        cs.showText(text);
        cs.endText();
    }

    /**
     * Small white-backed red label near the left edge: at 35% of the height
     * on a cover, in the top-left corner on other pages.
     */
    private static void drawDimLabel(PDPageContentStream cs, PDRectangle box, Classification c) throws IOException {
        float scale = c.unitsPerInch;
        float ptToUnit = scale / 72f;
        String text = labelText(box, c);

        PDType1Font font = PDType1Font.HELVETICA_BOLD;
        float fontSize = 10f * ptToUnit;
        float tx = box.getLowerLeftX() + 0.12f * scale;
        float ty;
        if (c.category == Category.COVER) {
            // 35% up from the bottom, clear of the folds near the top.
            ty = box.getLowerLeftY() + 0.35f * box.getHeight();
        } else {
            ty = box.getUpperRightY() - 0.12f * scale - fontSize;
        }

        float tw = font.getStringWidth(text) / 1000f * fontSize;
        float pad = 2f * ptToUnit;
        cs.setNonStrokingColor(1f, 1f, 1f);
        cs.addRect(tx - pad, ty - 0.25f * fontSize, tw + 2 * pad, fontSize * 1.15f);
        cs.fill();

        cs.beginText();
        cs.setNonStrokingColor(1f, 0f, 0f);      // red
        cs.setFont(font, fontSize);
        cs.newLineAtOffset(tx, ty);
        cs.showText(text);
        cs.endText();
    }

    private static String labelText(PDRectangle box, Classification c) {
        float wIn = box.getWidth()  / c.unitsPerInch;
        float hIn = box.getHeight() / c.unitsPerInch;
        // Only scales other than 72 are noted, so a standard-point page reads, for example,
        // "FLIP-PAD COVER  4 1/4 x 8 1/2 in".
        String scaleNote = (c.unitsPerInch == 72f) ? "" : " @" + (int) c.unitsPerInch + "dpi";
        return c.category.label + "  " + fmtFrac(wIn) + " x " + fmtFrac(hIn) + " in" + scaleNote;
    }

    /** Y coordinates (in box units) of the two cover folds, measured down from the top edge. */
    static float[] coverFoldYs(PDRectangle box, float scale) {
        float top = box.getUpperRightY();
        // PDF y grows upward, so folds measured from the top are subtracted from the upper edge;
        // at 72 units per inch on a box with top 612, this gives 545.76 and 495.0.
        return new float[]{ top - FOLD_A_FROM_TOP_IN * scale,
                            top - FOLD_B_FROM_TOP_IN * scale };
    }

    /**
     * The fold→sheet-edge gaps (plus the gap between the folds) in inches,
     * derived from FOLD_A_FROM_TOP_IN / FOLD_B_FROM_TOP_IN and the cover
     * height (no bleed). Order: [aboveFoldA, belowFoldA, aboveFoldB,
     * belowFoldB, foldAToFoldB].
     */
    static float[] coverFoldDimInches() {
        float h = COVER_H_IN;
        float a = FOLD_A_FROM_TOP_IN;
        float b = FOLD_B_FROM_TOP_IN;
        // With the current constants this yields {0.92, 7.58, 1.625, 6.875, 0.705}.
        return new float[]{ a, h - a, b, h - b, b - a };
    }

    /**
     * The four fold→bleed-line gaps in inches, derived from the same fold
     * constants but offset by the BLEED_IN inset that drawBleedBox uses.
     * Order: [aboveFoldA, belowFoldA, aboveFoldB, belowFoldB].
     */
    static float[] coverBleedFoldDimInches() {
        float h     = COVER_H_IN;
        float b     = BLEED_IN;
        float a     = FOLD_A_FROM_TOP_IN;
        float bd    = FOLD_B_FROM_TOP_IN;
        // With the current constants this yields {0.795, 7.455, 1.5, 6.75}.
        return new float[]{ a - b, (h - b) - a, bd - b, (h - b) - bd };
    }

    // ----- Inspector -----

    public static class PageReport {
        public final int   index;
        public final float widthPt;
        public final float heightPt;
        public PageReport(int index, float widthPt, float heightPt) {
            this.index = index; this.widthPt = widthPt; this.heightPt = heightPt;
        }
        @Override public String toString() {
            // Classification is redone here, so the report uses the same scale choice that
            // annotate and addBorder will make.
            Classification c = classifyWithScale(widthPt, heightPt);
            float widthIn  = widthPt  / c.unitsPerInch;
            float heightIn = heightPt / c.unitsPerInch;
            // This note reads "@ 300-ppi", while labelText writes "@300dpi" for the same case; the
            // two texts differ.
            String scaleNote = c.unitsPerInch == 72f ? ""
                    : String.format(" @ %.0f-ppi", c.unitsPerInch);
            return String.format("%.2f × %.2f pt = %s × %s in%s   [%s]",
                    widthPt, heightPt, fmt(widthIn), fmt(heightIn), scaleNote, c.category.label);
        }
    }

    public static List<PageReport> inspect(File file) throws IOException {
        List<PageReport> out = new ArrayList<>();
        try (PDDocument doc = PDDocument.load(file)) {
            for (int i = 0; i < doc.getNumberOfPages(); i++) {
                PDRectangle m = doc.getPage(i).getMediaBox();
                // Index is 1-based to match the page numbers shown in the log.
                out.add(new PageReport(i + 1, m.getWidth(), m.getHeight()));
            }
        }
        return out;
    }

    enum Category {
        COVER("FLIP-PAD COVER"),
        PAGE ("FLIP-PAD PAGE"),
        UNKNOWN("UNRECOGNIZED");
        final String label;
        Category(String label) { this.label = label; }
    }

    /** Result of matching one page's MediaBox against the known sizes at some scale. */
    static class Classification {
        final Category category;
        final float    unitsPerInch;
        Classification(Category category, float unitsPerInch) {
            this.category = category; this.unitsPerInch = unitsPerInch;
        }
    }

    /**
     * Try each candidate unit-per-inch scale in order and return the first
     * classification that lands in a known bucket. A page that's e.g.
     * 1275x2550 units classifies as COVER at unitsPerInch=300.
     */
    static Classification classifyWithScale(float widthPt, float heightPt) {
        for (float s : CANDIDATE_SCALES) {
            // The first scale that matches wins, so 72 is tried before 300 or 96. A 1275 × 2550
            // page fails at 72 (17.7") and matches at 300 (4.25 × 8.5).
            Category c = byInches(widthPt / s, heightPt / s);
            if (c != Category.UNKNOWN) return new Classification(c, s);
        }
        // No size matched; report UNKNOWN at the first scale whose width
        // matches, otherwise at the default 72, so the log is still readable.
        for (float s : CANDIDATE_SCALES) {
            // Matching on width alone still gives wrong-height pages at 300 or 96 units a readable
            // inch size in the log.
            if (Math.abs(widthPt / s - WIDTH_IN) < TOL) return new Classification(Category.UNKNOWN, s);
        }
        return new Classification(Category.UNKNOWN, 72f);
    }

    private static Category byInches(float widthIn, float heightIn) {
        // Both checks are strict less-than, so a value exactly 0.03" off counts as UNKNOWN.
        if (Math.abs(widthIn - WIDTH_IN) < TOL) {
            if (Math.abs(heightIn - COVER_H_IN) < TOL) return Category.COVER;
            if (Math.abs(heightIn - PAGE_H_IN)  < TOL) return Category.PAGE;
        }
        return Category.UNKNOWN;
    }

    // ----- Summary -----

    public static class AnnotateSummary {
        public int covers, pages, unknown, pagesProcessed;
    }

    /** <base>.<suffix>.pdf next to the input */
    private static String defaultOutputFor(File input) {
        return defaultOutputFor(input, "annotated");
    }

    private static String defaultOutputFor(File input, String suffix) {
        String name = input.getName();
        // The extension is stripped without regard to case, so "A.PDF" becomes "A.annotated.pdf".
        // A name with no parent directory resolves against the working directory.
        String base = name.toLowerCase().endsWith(".pdf")
                ? name.substring(0, name.length() - 4)
                : name;
        return new File(input.getParentFile(), base + "." + suffix + ".pdf").getAbsolutePath();
    }

    private static String fmt(float v) {
        String s = String.format("%.4f", v);
        if (s.contains(".")) {
            // Trailing zeros are trimmed and then a dangling dot, so 8.5000 becomes "8.5" and
            // 7.0000 becomes "7". The contains check stops integers from losing their zeros.
            s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
        }
        return s;
    }

    /**
     * Format inches as a fraction to the nearest 1/16th for easier reading:
     *   8.5     → "8 1/2"
     *   0.9375  → "15/16"
     *   4.25    → "4 1/4"
     * Whole-number inches are printed without a fraction.
     */
    static String fmtFrac(float inches) {
        boolean neg = inches < 0;
        float v = Math.abs(inches);
        int whole = (int) Math.floor(v);
        // Rounding is to the nearest 1/16"; 0.92 × 16 = 14.72 rounds to 15, giving "15/16".
        int sixteenths = Math.round((v - whole) * 16f);
        // Carry over rounding (e.g., 8.96875 → 16/16 → bump to 9 0/16).
        if (sixteenths == 16) { whole += 1; sixteenths = 0; }

        String sign = neg ? "-" : "";
        // Whole inches print with no fraction; a negative value that rounds to zero prints as
        // "-0".
        if (sixteenths == 0) return sign + whole;
        // The fraction is reduced by its gcd, so 8/16 prints as 1/2 and 4/16 as 1/4.
        int g = gcd(sixteenths, 16);
        int num = sixteenths / g;
        int den = 16 / g;
        return whole == 0
                ? sign + num + "/" + den
                : sign + whole + " " + num + "/" + den;
    }

    private static int gcd(int a, int b) { return b == 0 ? a : gcd(b, a % b); }

    private static void logLine(TextArea log, String s) {
        log.appendText(s + "\n");
        // Every line is also echoed to stdout with a prefix, so the log is kept even after the
        // dialog closes.
        System.out.println("[FlipPadPdfTool] " + s);
    }

    private static void openWith(File f, TextArea log) {
        try {
            // Both checks are needed: Desktop can be supported while the OPEN action is not, for
            // example on some headless or Linux setups.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(f);
            } else {
                logLine(log, "Desktop.open not supported on this platform.");
            }
        } catch (IOException ioe) {
            logLine(log, "Couldn't open output: " + ioe.getMessage());
        }
    }
}
