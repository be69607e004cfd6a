/*
 * Runs three PDF tool dialogs in one main. Each dialog is opened through its static show, its
 * input path is typed, its open-output checkboxes are cleared, and its action button is fired;
 * then the output file the tool wrote is checked with size. The fixer dialog stays open after Fix
 * PDF so Trim Bleed can run on its output. The output names checked here are the ones the tools
 * pick when the output field is empty, and the exit code is 1 on any failure or crash.
 */
package com.cyverel.components.pdftools;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import static com.cyverel.components.cart.StandIns.fx;

/**
 * The three DEV PDF tools as a user runs them from the View menu: each dialog gets an input PDF
 * made here, its action button is pressed, and the output PDF it writes is checked. Needs a
 * display (xvfb-run).
 */
public final class PdfToolsUiTests {

    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) throws Exception {
        File dir = Files.createTempDirectory("pdf-tools-ui").toFile();
        try {
            CountDownLatch started = new CountDownLatch(1);
            Platform.startup(started::countDown);
            started.await();
            Platform.setImplicitExit(false);

            // Fix then Trim: an old-size book page becomes 6.375 x 3.375, then 6.125 x 3.125
            File book = pdf(new File(dir, "book.pdf"), 6.496063f, 3.503937f);
            // Passing null means the dialog has no owner window.
            Stage fixer = open(() -> PdfFixer.show(null), "PDF Dimension Fixer");
            run(fixer, "Path to source PDF", book, "Fix PDF");
            // The output field was left empty, so the default name <input>.fixed.pdf is expected.
            File fixed = new File(dir, "book.fixed.pdf");
            check("Fix PDF writes book.fixed.pdf at 6.375 x 3.375 in", size(fixed, 6.375f, 3.375f));
            fx(() -> {
                // The fixer's source becomes the fixed output, and its output field is emptied so
                // Trim Bleed names its own file, book.trimmed.pdf.
                field(fixer, "Path to source PDF").setText(fixed.getAbsolutePath());
                field(fixer, "Path to output PDF (default: <input>.fixed.pdf)").setText("");
                button(fixer, "Trim Bleed").fire();
                fixer.close();
                return null;
            });
            check("Trim Bleed writes book.trimmed.pdf at 6.125 x 3.125 in", size(new File(dir, "book.trimmed.pdf"), 6.125f, 3.125f));

            File pad = pdf(new File(dir, "pad.pdf"), 4.25f, 8.5f);
            Stage padTool = open(() -> FlipPadPdfTool.show(null), "Flip-Pad PDF Tool");
            run(padTool, "Path to source flip-pad PDF", pad, "Add Fold + Bleed Lines & Labels");
            check("Flip-Pad tool writes pad.annotated.pdf, size unchanged", size(new File(dir, "pad.annotated.pdf"), 4.25f, 8.5f));

            File note = pdf(new File(dir, "note.pdf"), 4f, 6f);
            Stage reformat = open(() -> ReformatLegacyGiftNote.show(null), "Reformat Legacy Gift-Note PDF");
            run(reformat, "Path to source PDF", note, "Reformat");
            File out = new File(dir, "note.reformatted.pdf");
            check("Reformat writes note.reformatted.pdf at the printable size",
                    size(out, 4f - 0.41770935f - 0.1385948f, 6f - 0.039137833f - 0.65683496f));
        } catch (Throwable e) {
            e.printStackTrace();
            failed++;
        } finally {
            // deleteQuietly ignores errors, so a failed clean-up does not hide the test results.
            org.apache.commons.io.FileUtils.deleteQuietly(dir);
        }
        System.out.println("PdfToolsUiTests: " + passed + " passed, " + failed + " failed");
        System.exit(failed == 0 ? 0 : 1);
    }

    /** A one-page PDF of this size in inches with a grey box inked in its middle. */
    private static File pdf(File f, float wIn, float hIn) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            // At 72 points per inch, a 4 x 6 in page is 288 x 432 points.
            PDPage page = new PDPage(new PDRectangle(wIn * 72, hIn * 72));
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.setNonStrokingColor(0.5f);
                // w * 18 is a quarter of the width in points and w * 36 is half, so the box fills
                // the middle half of the page on each axis.
                cs.addRect(wIn * 18, hIn * 18, wIn * 36, hIn * 36);
                cs.fill();
            }
            doc.save(f);
        }
        return f;
    }

    private static boolean size(File f, float wIn, float hIn) throws Exception {
        // A missing output is a failed check rather than an exception.
        if (!f.isFile()) return false;
        try (PDDocument doc = PDDocument.load(f)) {
            // The crop box is compared with a tolerance of half a point on each side.
            PDRectangle box = doc.getPage(0).getCropBox();
            return Math.abs(box.getWidth() - wIn * 72) < 0.5 && Math.abs(box.getHeight() - hIn * 72) < 0.5;
        }
    }

    private static Stage open(Runnable show, String title) throws Exception {
        return fx(() -> {
            show.run();
            // Any window with the title matches, and the lookup throws if the dialog did not open.
            return (Stage) Window.getWindows().stream()
                    .filter(w -> w instanceof Stage s && title.equals(s.getTitle())).findFirst().orElseThrow();
        });
    }

    /** Types the input path, turns off "open when finished", presses the action, closes the dialog. */
    private static void run(Stage stage, String inputPrompt, File input, String action) throws Exception {
        fx(() -> {
            field(stage, inputPrompt).setText(input.getAbsolutePath());
            all(stage.getScene().getRoot(), CheckBox.class).stream()
                    .filter(c -> c.getText().startsWith("Open output")).forEach(c -> c.setSelected(false));
            button(stage, action).fire();
            // The fixer is left open because the test goes on to use its Trim Bleed button.
            if (!action.equals("Fix PDF")) stage.close();
            return null;
        });
    }

    private static TextField field(Stage stage, String prompt) {
        return all(stage.getScene().getRoot(), TextField.class).stream()
                .filter(f -> prompt.equals(f.getPromptText())).findFirst().orElseThrow();
    }

    private static Button button(Stage stage, String label) {
        return all(stage.getScene().getRoot(), Button.class).stream()
                .filter(b -> label.equals(b.getText())).findFirst().orElseThrow();
    }

    private static <T> List<T> all(Node root, Class<T> type) {
        // The walk is depth-first and includes the root, so a root of the requested type is listed
        // first.
        List<T> out = new ArrayList<>();
        walk(root, n -> { if (type.isInstance(n)) out.add(type.cast(n)); });
        return out;
    }

    private static void walk(Node n, Consumer<Node> visit) {
        visit.accept(n);
        // Only Parent nodes have children here, so controls are searched through their
        // unmodifiable child lists.
        if (n instanceof Parent p) for (Node k : p.getChildrenUnmodifiable()) walk(k, visit);
    }

    private static void check(String name, boolean ok) {
        if (ok) passed++; else failed++;
        System.out.println((ok ? "  PASS  " : "  FAIL  ") + name);
    }
}
