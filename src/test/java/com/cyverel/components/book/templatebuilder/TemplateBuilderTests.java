/*
 * Starts JavaFX in this JVM, opens the Template Builder wizard over a shown owner stage, and waits
 * until its page has defined its script functions. It then drives the Java controls by button
 * label and text-field prompt and reads the results back from the page canvas through JavaScript.
 * What Save writes is checked by reloading templates.zip from a temp app directory through
 * PersistenceHandler. All UI and script access runs through StandIns.fx, whose lambda's return
 * value is handed back to the test.
 */
package com.cyverel.components.book.templatebuilder;

import com.cyverel.ApplicationController;
import com.cyverel.components.cart.StandIns;
import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.template.Template;
import com.cyverel.models.template.TemplateDigest;
import com.cyverel.models.template.TemplateList;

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
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import static com.cyverel.components.cart.StandIns.fx;

/**
 * Template Builder as a user drives it (View > Template Builder): create a page canvas, lay out
 * two image areas, edit the selected one in inches, Save, and find the template in templates.zip
 * and in the builder's list. The panel opens the page from the classpath; run under a display,
 * e.g. xvfb-run.
 */
public final class TemplateBuilderTests {

    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) throws Exception {
        File appDir = Files.createTempDirectory("template-builder-test").toFile();
        try {
            // templates.zip is written to the app directory
            System.setProperty("install4j.appDir", appDir.getAbsolutePath());
            StandIns.appPreferences();
            // Loaded from the new empty directory, so the builder's list starts empty and the
            // later count of one is only the saved template.
            StandIns.set(ApplicationController.getInstance(), "templateList", PersistenceHandler.loadTemplates());

            CountDownLatch started = new CountDownLatch(1);
            // Starts the toolkit without an Application; the latch holds the test until the
            // startup runnable has run.
            Platform.startup(started::countDown);
            started.await();

            // The owner stage is shown first so the wizard dialog has a visible window to attach
            // to.
            TemplateBuilder builder = fx(() -> {
                Stage owner = new Stage();
                owner.setWidth(1400);
                owner.setHeight(900);
                owner.show();
                TemplateBuilder b = new TemplateBuilder();
                b.showWizardDialog(owner);
                return b;
            });
            WebView web = fx(() -> all(builder, WebView.class).get(0));
            // Polls up to 100 times, 100 ms apart (about 10 seconds), until the page exposes
            // javaBridge and createCanvas; after that the test goes on regardless and the checks
            // report any failure.
            for (int i = 0; i < 100 && !"function".equals(fx(() -> String.valueOf(
                    web.getEngine().executeScript("window.javaBridge ? typeof createCanvas : ''")))); i++) {
                Thread.sleep(100);
            }

            // Returns null only because fx expects a lambda with a result.
            fx(() -> { button(builder, "Create Canvas").fire(); return null; });
            fx(() -> {
                button(builder, "Add Image Area").fire();
                button(builder, "Add Image Area").fire();
                List<TextField> f = all(builder, TextField.class);
                // The index picks which area's field gets the value: the first area gets W 45 and
                // H 80, the second W 45 and AR 1.
                text(f, "W %", 0, "45"); text(f, "H %", 0, "80");
                text(f, "W %", 1, "45"); text(f, "AR", 1, "1");
                text(f, "Cols", 0, "2");
                button(builder, "Update Layout").fire();
                return null;
            });
            // Counts only canvas objects whose data marks them as image areas.
            check("layout puts two image areas on the canvas",
                    "2".equals(js(web, "String(canvas.getObjects().filter(o => o.data.isImageArea).length)")));

            js(web, "canvas.setActiveObject(canvas.item(0))");
            // The pause lets the page's selection reach the Java fields before X (in) is edited.
            Thread.sleep(300);
            fx(() -> {
                text(all(builder, TextField.class), "X (in)", 0, "0.5");
                button(builder, "Apply").fire();
                return null;
            });
            // 48 pixels for 0.5 in means the canvas uses 96 pixels per inch.
            check("Apply moves the selected area to 0.5 in", "48".equals(js(web, "String(Math.round(canvas.item(0).left))")));

            fx(() -> { button(builder, "Save").fire(); return null; });
            // The id the page gave the canvas is the key looked up in the reloaded list.
            String id = js(web, "canvas.data['canvas-id']");
            TemplateList loaded = PersistenceHandler.loadTemplates();
            Template t = loaded.getTemplate(id);
            check("templates.zip holds the saved template", t != null && loaded.getTemplateIds().contains(id));
            TemplateDigest d = t == null ? null : t.getDigest();
            check("its digest has the two image areas of a book page",
                    d != null && d.getImageAreaCount() == 2 && d.getType() == Template.TemplateType.BOOK_PAGE);
            // 45% of the 6.125 in trim width by 80% of the 3.125 in trim height
            check("the first area keeps its shape (aspect 1.1025)",
                    d != null && Math.abs(d.getImageAreas().get(0).getAspectRatio() - 1.1025) < 0.01);
            check("the preview was stored", t != null && t.getPreview() != null && t.getPreview().getWidth() == 400);

            // Refresh and the item count run in one FX call, so the size is read just after the
            // list is reloaded.
            int listed = fx(() -> {
                button(builder, "Refresh").fire();
                return all(builder, ListView.class).get(0).getItems().size();
            });
            check("the builder's template list shows it", listed == 1);

            fx(() -> {
                all(builder, ListView.class).get(0).getSelectionModel().select(0);
                // The canvas is cleared first, so two objects afterwards can only come from
                // loading the stored template.
                js(web, "canvas.clear()");
                button(builder, "Load Selected").fire();
                return null;
            });
            // Gives the page time to finish loading the template before it is read back.
            Thread.sleep(500);
            check("Load Selected brings the layout back into the canvas",
                    "2".equals(js(web, "String(canvas.getObjects().length)")) && id.equals(js(web, "canvas.data['canvas-id']")));
        } catch (Throwable e) {
            e.printStackTrace();
            failed++;
        } finally {
            org.apache.commons.io.FileUtils.deleteQuietly(appDir);
        }
        System.out.println("TemplateBuilderTests: " + passed + " passed, " + failed + " failed");
        System.exit(failed == 0 ? 0 : 1);
    }

    private static String js(WebView web, String script) throws Exception {
        // String.valueOf turns a null script result into the text "null" rather than throwing.
        return fx(() -> String.valueOf(web.getEngine().executeScript(script)));
    }

    /** Types into the n-th text field with this prompt. */
    private static void text(List<TextField> fields, String prompt, int n, String value) {
        // skip(n) selects the n-th field with this exact prompt; orElseThrow fails when there are
        // fewer.
        fields.stream().filter(f -> prompt.equals(f.getPromptText())).skip(n).findFirst().orElseThrow().setText(value);
    }

    private static Button button(Node root, String label) {
        return all(root, Button.class).stream().filter(b -> label.equals(b.getText())).findFirst().orElseThrow();
    }

    private static <T> List<T> all(Node root, Class<T> type) {
        List<T> out = new ArrayList<>();
        walk(root, n -> { if (type.isInstance(n)) out.add(type.cast(n)); });
        return out;
    }

    private static void walk(Node n, Consumer<Node> visit) {
        visit.accept(n);
        // A ScrollPane is searched only through its content node; its other children are not
        // walked.
        if (n instanceof ScrollPane sp) walk(sp.getContent(), visit);
        else if (n instanceof Parent p) for (Node k : p.getChildrenUnmodifiable()) walk(k, visit);
    }

    private static void check(String name, boolean ok) {
        if (ok) passed++; else failed++;
        System.out.println((ok ? "  PASS  " : "  FAIL  ") + name);
    }
}
