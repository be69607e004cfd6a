/*
 * Exercises the gift note designer end to end. It points the app data directory at a temp folder,
 * starts the local web server and FX, and runs three jobs in a fixed order. J1 saves a note and a
 * default and returns its project id; J2 depends on the default saved in J1; J3 builds a PDF from
 * the project J1 left. The user's actions go through the FX Robot and page scripts in the
 * designer's WebView, and each script call is run on the FX thread by js.
 */
package com.cyverel.components.note;

import com.cyverel.ApplicationController;
import com.cyverel.components.project.ProjectController;
import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.product.BoxTypes;
import com.cyverel.models.product.GiftNote;
import com.cyverel.models.product.Product;
import com.cyverel.models.project.Project;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.robot.Robot;
import javafx.scene.web.WebView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import static com.cyverel.components.cart.StandIns.assertTrue;
import static com.cyverel.components.cart.StandIns.deleteRecursively;
import static com.cyverel.components.cart.StandIns.eq;
import static com.cyverel.components.cart.StandIns.failed;
import static com.cyverel.components.cart.StandIns.field;
import static com.cyverel.components.cart.StandIns.fx;
import static com.cyverel.components.cart.StandIns.openProject;
import static com.cyverel.components.cart.StandIns.passed;
import static com.cyverel.components.cart.StandIns.press;
import static com.cyverel.components.cart.StandIns.waitFor;

/**
 * Runs the gift note as a user does, under a real JavaFX toolkit (Xvfb) and the app's web server:
 * a project window opens the designer through the "edit-gift-note" event of the Build Box card,
 * the message is typed with the FX robot, and the buttons are fired.
 *
 * <p>Jobs: design + save + reopen + discard; the default note seeding a new project and being
 * cleared; the checkout PDF of the note. App data goes to a temp directory. Plain-Java runner.
 */
public final class GiftNoteDesignerTests {

    /**
     * Only lowercase letters and spaces are used, because type maps each character to a single
     * KeyCode.
     */
    private static final String TYPED = "dear sam happy birthday";

    public static void main(String[] args) throws Exception {
        File tmp = Files.createTempDirectory("gift-note-test").toFile();
        Field f = PersistenceHandler.class.getDeclaredField("appDataDir");
        f.setAccessible(true);
        // The static appDataDir is replaced through reflection before anything is saved, so
        // projects and the default note all land in the temp folder.
        f.set(null, tmp);
        try {
            // The server is started before any designer opens, because the designer's page is
            // served by it.
            ApplicationController.localWebServer.start();
            Platform.startup(() -> { });
            Platform.setImplicitExit(false);
            // The order matters: J2 needs the default that J1 saved, and J3 reloads J1's project
            // by id.
            String projectId = designSaveReopenDiscard();
            defaultNoteSeedsNewProject();
            checkoutPdf(projectId);
        } catch (Throwable t) {
            System.err.println("Fatal error in test runner:");
            t.printStackTrace();
            failed++;
        } finally {
            deleteRecursively(tmp);
        }

        System.out.println();
        System.out.println("====================================");
        System.out.println(" GiftNoteDesignerTests: " + passed + " passed, " + failed + " failed");
        System.out.println("====================================");
        System.exit(failed == 0 ? 0 : 1);
    }

    /** J1: type and style a note, Save and Close, reopen the project, then Cancel → Discard. */
    private static String designSaveReopenDiscard() throws Exception {
        System.out.println("\n--- J1 design, save, reopen, discard ---");
        Project project = Project.factory("Note test");
        project.setBoxType(BoxTypes.GIFTNOTE_USB);
        ProjectController pc = openProject(project);
        WebView web = openDesigner(pc);
        type(web, TYPED);
        choose(web, "message__size", "24");
        choose(web, "message__color", "#1f2f5c");
        // Clicking the checkbox saves the current note as the default that J2 later relies on.
        js(web, "document.getElementById('message__save-as-default').click()");
        press("Save and Close");

        GiftNote gn = (GiftNote) pc.getProduct(Product.ProductType.GIFT_NOTE);
        File design = PersistenceHandler.getGiftNoteDesignFile(pc.getProject(), gn);
        String saved = Files.readString(design.toPath());
        eq("GN1 Save and Close marks the note completed", Product.ProductStatus.COMPLETED, gn.getStatus());
        assertTrue("GN2 saved design holds the typed message and the styling",
                saved.contains(TYPED) && saved.contains("\"fontSize\":24") && saved.contains("#1f2f5c"));

        // The project is reloaded from disk into a new controller, so what the reopened designer
        // shows comes from saved files.
        ProjectController reopened = openProject(PersistenceHandler.loadProject(pc.getProject().getId()));
        web = openDesigner(reopened);
        eq("GN3 reopened note shows the saved message", TYPED, js(web, "document.getElementById('message__text').value"));
        eq("GN4 reopened note shows the saved size", "24", js(web, "document.getElementById('message__size').value"));

        // The edit is made only in the page; Cancel followed by Discard & Close must throw it
        // away.
        type(web, "changed");
        press("Cancel");
        press("Discard & Close");
        GiftNote restored = (GiftNote) reopened.getProduct(Product.ProductType.GIFT_NOTE);
        eq("GN5 Discard restores the saved message", TYPED, restored.getMessage());
        // The design file must be byte-for-byte what J1 saved.
        eq("GN6 Discard restores the saved design file", saved, Files.readString(design.toPath()));
        return reopened.getProject().getId();
    }

    /** J2: the default saved in J1 seeds a new project's note; the page's button clears it. */
    private static void defaultNoteSeedsNewProject() throws Exception {
        System.out.println("\n--- J2 default note ---");
        assertTrue("DF1 checked box saved the default note", PersistenceHandler.hasDefaultGiftNote());
        Project project = Project.factory("Second project");
        project.setBoxType(BoxTypes.GIFTNOTE_USB);
        ProjectController pc = openProject(project);
        WebView web = openDesigner(pc);
        // The designer fills a new note asynchronously, so this waits until the model holds the
        // default message before the page is read.
        waitFor(() -> TYPED.equals(((GiftNote) pc.getProduct(Product.ProductType.GIFT_NOTE)).getMessage()));
        eq("DF2 new note shows the default message", TYPED, js(web, "document.getElementById('message__text').value"));
        eq("DF3 new note takes the default colour", "#1f2f5c", js(web, "document.getElementById('message__color').value"));
        js(web, "document.getElementById('message__clear-default').click()");
        // Checked once right after the click, with no wait.
        assertTrue("DF4 clearing removes the default note", !PersistenceHandler.hasDefaultGiftNote());
    }

    /** J3: checkout's call turns the saved note into a PDF holding the typed message. */
    private static void checkoutPdf(String projectId) throws Exception {
        System.out.println("\n--- J3 checkout PDF ---");
        ProjectController pc = openProject(PersistenceHandler.loadProject(projectId));
        // The future carries the callback's result or error back to this thread.
        CompletableFuture<File> pdf = new CompletableFuture<>();
        // The order generator calls this from its worker thread.
        new Thread(() -> {
            try {
                // Success completes the future with the file; both the error callback and a thrown
                // exception complete it exceptionally.
                pc.getGiftNoteDesigner().generatePDF(pdf::complete, pdf::completeExceptionally);
            } catch (Exception e) {
                pdf.completeExceptionally(e);
            }
        }).start();
        // This waits up to 60 s; a timeout throws and main counts it as a failure.
        try (PDDocument doc = PDDocument.load(pdf.get(60, TimeUnit.SECONDS))) {
            // Whitespace runs are collapsed because text extraction may break the message across
            // lines.
            String text = new PDFTextStripper().getText(doc).replaceAll("\\s+", " ");
            assertTrue("PDF1 the note's PDF holds the typed message", text.contains(TYPED));
            // At 72 points per inch, 4 x 6 in is 288 x 432 points.
            eq("PDF2 one 4 x 6 in page", "1 288x432", doc.getNumberOfPages() + " "
                    + Math.round(doc.getPage(0).getMediaBox().getWidth()) + "x" + Math.round(doc.getPage(0).getMediaBox().getHeight()));
        }
    }

    // ------------------------------------------------------------------
    // A user's actions
    // ------------------------------------------------------------------

    /** Opens the designer as the Build Box card does and waits for the page to show the note. */
    private static WebView openDesigner(ProjectController pc) throws Exception {
        // This fires the same property change the Build Box card sends: EDIT_GIFT_NOTE going from
        // false to true.
        fx(() -> { pc.propertyChange(new PropertyChangeEvent(pc, ProjectController.EDIT_GIFT_NOTE, false, true)); return null; });
        GiftNoteDesigner designer = (GiftNoteDesigner) field(pc, "giftNoteDesigner");
        WebView web = fx(() -> (WebView) designer.lookup(".web-view"));
        // The wait ends once the page's script has set up its text object and the message field is
        // no longer empty. The extra 500 ms lets the page settle.
        waitFor(() -> Boolean.TRUE.equals(js(web, "typeof text === 'object' && document.getElementById('message__text').value !== ''")));
        Thread.sleep(500);
        return web;
    }

    private static void type(WebView web, String s) throws Exception {
        fx(() -> {
            Robot robot = new Robot();
            // The click lands 20 px inside the message field's top-left corner, converted from
            // page coordinates to screen coordinates.
            Point2D p = web.localToScreen(
                    ((Number) web.getEngine().executeScript("document.getElementById('message__text').getBoundingClientRect().left")).doubleValue() + 20,
                    ((Number) web.getEngine().executeScript("document.getElementById('message__text').getBoundingClientRect().top")).doubleValue() + 20);
            robot.mouseMove(p);
            robot.mouseClick(MouseButton.PRIMARY);
            // Ctrl+A selects the existing text, so the typed characters replace it instead of
            // being appended.
            robot.keyPress(KeyCode.CONTROL);
            robot.keyType(KeyCode.A);
            robot.keyRelease(KeyCode.CONTROL);
            for (char c : s.toCharArray()) {
                // KeyCode.getKeyCode takes a key name such as "A", so each letter is uppercased
                // first; space has its own code.
                robot.keyType(c == ' ' ? KeyCode.SPACE : KeyCode.getKeyCode(String.valueOf(Character.toUpperCase(c))));
            }
            return null;
        });
        // Typing is asynchronous; the wait ends once the field holds exactly the typed text.
        waitFor(() -> s.equals(js(web, "document.getElementById('message__text').value")));
        Thread.sleep(500);
    }

    private static void choose(WebView web, String id, String value) throws Exception {
        // Setting value from a script fires no change event, so one is dispatched by hand. The
        // value is spliced in between single quotes.
        js(web, "var s = document.getElementById('" + id + "'); s.value = '" + value + "'; s.dispatchEvent(new Event('change'))");
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private static Object js(WebView web, String script) {
        // executeScript must run on the FX thread, so every script call goes through fx.
        return fx(() -> web.getEngine().executeScript(script));
    }
}
