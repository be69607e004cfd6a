/*
 * Drives the flip pad designer end to end through its real JavaFX windows and reports how many
 * checks passed and failed. main prepares a temp app-data directory, the toolkit, the web server
 * and media made with ffmpeg, then runs the jobs in a fixed order. videoPad builds a video pad,
 * and cover, saveCancelDiscard and printPdf go on with that same project; cover also takes over
 * the designer window videoPad leaves open. photoPad starts a fresh project. User actions go
 * through click (a Robot mouse click), press (firing a button in any showing window) and js
 * (script run in the cover page), with waitFor retrying until the interface reaches each expected
 * state.
 */
package com.cyverel.components.flippad;

import com.cyverel.ApplicationController;
import com.cyverel.components.cart.StandIns;
import com.cyverel.components.help.HelpSystem;
import com.cyverel.components.project.ProjectController;
import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.product.FlipPad;
import com.cyverel.models.product.FlipPadFrame;
import com.cyverel.models.product.Product;
import com.cyverel.models.project.Project;

import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.robot.Robot;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import static com.cyverel.components.cart.StandIns.assertTrue;
import static com.cyverel.components.cart.StandIns.deleteRecursively;
import static com.cyverel.components.cart.StandIns.eq;
import static com.cyverel.components.cart.StandIns.failed;
import static com.cyverel.components.cart.StandIns.field;
import static com.cyverel.components.cart.StandIns.passed;

/**
 * Runs the flip pad designer as a user does, under a real JavaFX toolkit (Xvfb), ffmpeg and the
 * app's web server, on videos and photos made for the run. App data goes to a temp directory.
 * Plain-Java runner.
 */
public final class FlipPadDesignerTests {

    /**
     * Shared by main, ffmpeg and the file checks; every generated file and the app data live under
     * it.
     */
    private static File tmp;
    /**
     * Written by the default uncaught-exception handler, which may run on any thread, so it is a
     * copy-on-write list.
     */
    private static final List<Throwable> errors = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws Exception {
        tmp = Files.createTempDirectory("flip-pad-test").toFile();
        try {
            // Set before anything else runs, so that projects, products and cover files are all
            // written under tmp.
            setStatic(PersistenceHandler.class, "appDataDir", tmp);
            StandIns.appPreferences();
            ApplicationController.localWebServer.start();
            Platform.startup(() -> { });
            // Finish and Save & Close close the designer between jobs; without this, closing the
            // last window would shut the toolkit down before the next job.
            Platform.setImplicitExit(false);

            // The first-use help would cover the designer.
            Files.writeString(new File(tmp, "help-seen.txt").toPath(), "flip-pad\n");
            // Initialised only after help-seen.txt is written, so that it reads the file and does
            // not open the flip-pad help.
            HelpSystem.getInstance().initialize();
            // Any exception thrown on any thread, including the FX thread, is printed and kept so
            // that the crop checks can require that none occurred.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> { e.printStackTrace(); errors.add(e); });

            // Five seconds at 25 fps and 320x240 gives the duration, rate and width that V2
            // expects.
            File avi = ffmpeg("clip.avi", "-f", "lavfi", "-i", "testsrc=duration=5:size=320x240:rate=25");
            File photo = ffmpeg("photo.png", "-f", "lavfi", "-i", "testsrc=size=640x480", "-frames:v", "1");
            // The order matters: cover continues in the designer videoPad leaves open, and
            // printPdf needs the pad that cover completed.
            ProjectController pc = videoPad(avi);
            cover(pc, photo);
            saveCancelDiscard(pc);
            printPdf(pc);
            photoPad(photo, ffmpeg("photo2.jpg", "-f", "lavfi", "-i", "smptebars=size=480x640", "-frames:v", "1"));
        } catch (Throwable t) {
            System.err.println("Fatal error in test runner:");
            t.printStackTrace();
            // A crash outside the checks still counts as a failure, so the exit code shows it.
            failed++;
        } finally {
            // Runs even after a fatal error, so no temp media or project data is left behind.
            deleteRecursively(tmp);
        }
        System.out.println();
        System.out.println("FlipPadDesignerTests: " + passed + " passed, " + failed + " failed");
        // The exit code is 0 only when no check failed; System.exit also ends the toolkit threads
        // that setImplicitExit(false) keeps alive.
        System.exit(failed == 0 ? 0 : 1);
    }

    /** Jobs 1-8: open, pick Flip Pad, convert and load a video, start, end, preview, rotate, crop. */
    private static ProjectController videoPad(File avi) throws Exception {
        System.out.println("\n--- video pad ---");
        ProjectController pc = openProject(Project.factory("Flip test"));
        FlipPadDesigner designer = openDesigner(pc);
        // The controller is read from the designer's own field so that frame extraction and
        // validation can be queried directly.
        FlipPadController controller = (FlipPadController) field(designer, "controller");
        click(designer, "Flip Pad", 0);
        waitFor(() -> "Choose Your Video".equals(title(designer)));

        // JavaFX cannot play the AVI, so the designer offers the MP4 copy.
        fx(() -> { designer.getVideoDisplay().loadVideo(avi); return null; });
        // Answers the conversion prompt; the converted file is written beside the AVI, in tmp.
        press("Yes, Convert");
        waitFor(() -> "Choose Starting Point".equals(title(designer)));
        FlipPad pad = (FlipPad) pc.getProduct(Product.ProductType.FLIP_PAD);
        eq("V1 the AVI is converted to an MP4 beside it and loaded", new File(tmp, "clip.mp4").getAbsolutePath(), pad.getVideoPath());
        // Worked values: duration 5.0 s and 25 fps from the ffmpeg source, width 320, and an end
        // that defaults to the full duration.
        eq("V2 video metadata and the default end", "5.0 25.0 320 5.0",
                pad.getVideoDuration() + " " + pad.getVideoFrameRate() + " " + pad.getVideoFrameWidth() + " " + pad.getEndTime());

        // Index 1 picks the second visible node labelled Step.
        click(designer, "Step", 1);
        // One frame at 25 fps is 1/25 = 0.04 s; the tolerance absorbs floating-point error.
        waitFor(() -> Math.abs(pad.getStartTime() - 0.04) < 1e-6);
        waitFor(() -> controller.areFramesReady());
        eq("V3 one step forward starts a frame later; 50 frames are extracted",
                "frame_000001.jpg frame_000050.jpg", frameNames(pad));

        press("Next");
        waitFor(() -> "Preview and Options".equals(title(designer)));
        FlipPadPreviewPane preview = fx(() -> (FlipPadPreviewPane) designer.lookupAll("*").stream()
                .filter(n -> n instanceof FlipPadPreviewPane).findFirst().get());
        // The preview loads its frames in the background, so the test waits until all 50 are
        // present before reading the rate.
        waitFor(() -> ((List<?>) field(preview, "frames")).size() == 50);
        // The span is 5.0 - 0.04 = 4.96 s, so 50 frames are flipped at 50 / 4.96, about 10.08 fps.
        eq("V4 the preview flips the 50 frames at the pad's rate", 50 / 4.96, field(preview, "playbackFps"));

        stepEndBack(designer);
        // One frame back from 5.0 is 5.0 - 0.04 = 4.96, and the end is now marked as manual.
        eq("V5 stepping the end back one frame sets a manual end", "4.96 true", pad.getEndTime() + " " + pad.isManualDuration());

        // An end of 6.0 lies one second past the 5.0 s video; validation has to clamp it.
        fx(() -> { pad.setEndTime(6.0); return controller.enforceValidateFrameRate(); });
        waitFor(() -> pad.getEndTime() < 6.0);
        // Rounding to 1e-9 removes floating-point error before comparing with exactly 5.0.
        eq("V6 a span past the video's end is pulled back to the end, not beyond", 5.0, Math.round(pad.getEndTime() * 1e9) / 1e9);

        press("Rotate Left");
        eq("V7 rotate turns the landscape pad to portrait", 90, pad.getRenderRotation());

        // Earlier exceptions are dropped, so that V8 and V8b judge only what happens in the crop
        // view.
        errors.clear();
        press("Crop Video Frames");
        CropFrameView crop = waitFor(() -> fx(() -> designer.getChildren().stream()
                .filter(n -> n instanceof CropFrameView).map(n -> (CropFrameView) n).findFirst().orElse(null)));
        settle();
        fx(() -> {
            // A frame that owns its crop but was never cropped, as after a rotate reset the crops.
            pad.getFrames().get(1).setInheritsCrop(false);
            // ivMap maps each frame to its thumbnail node; clicking frame 2's thumbnail selects it
            // in the crop view.
            Node thumb = ((Map<?, Node>) field(crop.getThumbnailPanel(), "ivMap")).get(pad.getFrames().get(2));
            thumb.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
                    MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
        settle();
        fx(() -> {
            CheckBox box = (CheckBox) field(crop, "inheritCropCheckBox");
            // Cleared first so that fire() turns the box on and runs its action: frame 2 then
            // inherits from frame 1, which owns a crop but still has the default one.
            box.setSelected(false);
            box.fire();
            return null;
        });
        assertTrue("V8 inheriting from a frame with the default crop keeps the default crop",
                fx(() -> pad.getFrames().get(2).getInheritsCrop() && pad.getFrames().get(2).hasDefaultCrop()) && errors.isEmpty());
        fx(() -> {
            // Frame 2 owns a crop that frame 3 inherited; ticking inherit on frame 2 again must reach frame 3.
            CheckBox box = (CheckBox) field(crop, "inheritCropCheckBox");
            // The first fire unticks inherit, so frame 2 owns its crop; frames 2 and 3 then get
            // the same own crop, and the second fire ticks inherit again.
            box.fire();
            javafx.geometry.Rectangle2D own = new javafx.geometry.Rectangle2D(0.1, 0.1, 0.5, 0.5);
            pad.getFrames().get(2).setFromRectangle2D(own);
            pad.getFrames().get(3).setFromRectangle2D(own);
            box.fire();
            return null;
        });
        assertTrue("V8b ticking inherit passes the new crop on to the frames inheriting from this one",
                fx(() -> pad.getFrames().get(3).getInheritsCrop() && pad.getFrames().get(3).hasDefaultCrop()) && errors.isEmpty());
        press("Save & Return");
        // The crop view is removed from the designer only after Save & Return has been handled.
        waitFor(() -> fx(() -> !designer.getChildren().contains(crop)));
        eq("V9 Save & Return goes back to the preview", "Preview and Options false", title(designer) + " " + controller.isCroppingShowing());
        return pc;
    }

    /** Job 10: design the front (photo, layout, crop) and back (logo) covers, then Finish. */
    private static void cover(ProjectController pc, File photo) throws Exception {
        System.out.println("\n--- cover ---");
        // Reuses the designer window videoPad left open on the preview.
        FlipPadDesigner designer = designer();
        FlipPad pad = (FlipPad) pc.getProduct(Product.ProductType.FLIP_PAD);
        press("Next");
        waitFor(() -> "Front Cover Design".equals(title(designer)));
        // The cover's nav bar replaces the preview's only when the slide ends: a Next pressed before
        // that is the preview's, which shows the front cover again.
        waitFor(() -> fx(() -> ((Pane) field(designer, "contentArea")).getChildren().size() == 1));
        WebView web = fx(() -> (WebView) designer.getCoverView().lookup(".web-view"));
        // Waits until the page script has built the front canvas and is showing the front side,
        // before anything is dropped onto it.
        waitFor(() -> Boolean.TRUE.equals(js(web, "!!canvases.front && document.getElementById('side-front').style.display === 'block'")));
        // The cover view's bridge is used directly in place of a drag and drop; the current page
        // is front, so the photo becomes the cover image.
        FlipPadJSBridge bridge = (FlipPadJSBridge) field(designer.getCoverView(), "jsBridge");

        fx(() -> { bridge.handleImageDropped(photo); return null; });
        waitFor(() -> Boolean.TRUE.equals(js(web, "!!images.cover && images.cover.canvas === canvases.front")));
        Rectangle2D crop = pad.getCoverCrop();
        // For a 640x480 photo, a crop that spans the full height of 480 px is 0.5561 x 480, about
        // 267 px wide, or 0.417 of 640; centred, its x is (1 - 0.417) / 2, about 0.2915.
        eq("C1 a dropped photo is stored and starts with a centred full-frame crop", "true 0.5561 0.2915",
                new File(PersistenceHandler.getProductDirectory(pc.getProject(), pad), "flip-pad-cover-image.png").exists() + " "
                + String.format("%.4f %.4f", crop.getWidth() * 640 / (crop.getHeight() * 480), crop.getX()));

        press("bordered");
        // The page writes the front design through designUpdated; read returns null until the file
        // can be read, so waitFor keeps retrying.
        assertTrue("C2 the bordered layout is saved in the front design",
                waitFor(() -> read(new File(pc.getProjectPathResolver().getFlipPadCoverFrontDesignPath(pad)))).contains("\"isFullFrameLayout\":false"));

        File back = new File(pc.getProjectPathResolver().getFlipPadCoverBackDesignPath(pad));
        String backJson = read(back);
        back.delete();
        // With a directory where the back design file should be, the write in designUpdated
        // throws, which brings up the error alert.
        back.mkdir();
        press("full-frame");
        assertTrue("C2b a cover design that can't be written is reported to the user", waitFor(() -> fx(() -> Window.getWindows().stream()
                .anyMatch(w -> w.isShowing() && w instanceof Stage s && "Cover design not saved".equals(s.getTitle())))));
        press("OK");
        back.delete();
        // The directory is empty, so delete succeeds; the saved JSON is then put back so later
        // steps read a valid back design.
        Files.writeString(back.toPath(), backJson);
        // Returns the front to the bordered layout now that both design files can be written
        // again.
        press("bordered");

        js(web, "document.getElementById('crop').click()");
        Node navBar = (Node) field(designer, "navBar");
        // Read while crop mode is open; on opening it, the bridge's cropDialogChanged makes the
        // cover modal.
        boolean lockedWhileCropping = fx(navBar::isDisabled);
        // Moving the photo 40 px left and firing object:moving makes the page report a new crop
        // through coverCropChanged; done then closes crop mode.
        js(web, "images.cover.set({ left: images.cover.left - 40 }); canvases.front.fire('object:moving', { target: images.cover }); document.getElementById('done').click()");
        assertTrue("C3 moving the photo in crop mode moves the stored crop; the nav bar is locked meanwhile",
                lockedWhileCropping && !fx(navBar::isDisabled) && pad.getCoverCrop().getX() > crop.getX());

        press("Next");
        waitFor(() -> "Back Cover Logo".equals(title(designer)));
        // The current page is now back, so the same photo is stored as the logo rather than as the
        // cover image.
        fx(() -> { bridge.handleImageDropped(photo); return null; });
        waitFor(() -> Boolean.TRUE.equals(js(web, "!!images.logo")));
        press("Finish");
        // Finish closes the designer, so the wait ends once its window is gone or hidden.
        waitFor(() -> fx(() -> designer.getScene().getWindow() == null || !designer.getScene().getWindow().isShowing()));
        eq("C4 Finish completes the pad and stores the logo", "COMPLETED true", pad.getStatus() + " "
                + new File(PersistenceHandler.getProductDirectory(pc.getProject(), pad), "flip-pad-cover-logo.png").exists());
    }

    /** Job 11: a change closed with Discard is undone; one closed with Save & Close is kept. */
    private static void saveCancelDiscard(ProjectController pc) throws Exception {
        System.out.println("\n--- save, cancel, discard ---");
        // The end time as saved by cover, before anything is changed.
        double end = ((FlipPad) pc.getProduct(Product.ProductType.FLIP_PAD)).getEndTime();
        FlipPadDesigner designer = openDesigner(pc);
        stepEndBack(designer);
        // Fires the close request the title-bar button would send; the prompt it brings up is
        // answered by press.
        Platform.runLater(() -> {
            Window w = designer.getScene().getWindow();
            w.fireEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSE_REQUEST));
        });
        press("Discard & Close");
        eq("S1 Discard & Close restores the pad as it was opened", end,
                waitFor(() -> ((FlipPad) pc.getProduct(Product.ProductType.FLIP_PAD)).getEndTime()));

        FlipPadDesigner again = openDesigner(pc);
        stepEndBack(again);
        press("Save & Close");
        // Loaded again from disk, so the check sees what was written, not the pad in memory.
        FlipPad saved = (FlipPad) PersistenceHandler.loadProduct(pc.getProject(), pc.getProduct(Product.ProductType.FLIP_PAD).getId());
        // One step back from the saved end is end - 0.04; both sides are rounded to 1e-9 before
        // comparing.
        eq("S2 Save & Close writes the change to disk", Math.round((end - 0.04) * 1e9) / 1e9, Math.round(saved.getEndTime() * 1e9) / 1e9);
    }

    /**
     * Moves from the preview to the end-point step, steps once and returns. Each settle lets a
     * slide finish before the next button is pressed.
     */
    private static void stepEndBack(FlipPadDesigner designer) {
        waitFor(() -> "Preview and Options".equals(title(designer)));
        settle();
        press("Change Ending Point");
        waitFor(() -> "Change Ending Point".equals(title(designer)));
        settle();
        press("Step");
        press("Save and Return");
        waitFor(() -> "Preview and Options".equals(title(designer)));
    }

    /** Lets a sliding step come to rest. */
    private static void settle() {
        try {
            // 800 ms: long enough for a slide to come to rest.
            Thread.sleep(800);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Job 12: checkout's renderer makes the print PDF: the cover, then 50 pages. */
    private static void printPdf(ProjectController pc) throws Exception {
        System.out.println("\n--- print PDF ---");
        FlipPad pad = (FlipPad) pc.getProduct(Product.ProductType.FLIP_PAD);
        CompletableFuture<File> pdf = new CompletableFuture<>();
        // The renderer reports through the future, so a failure is raised by get below rather than
        // lost.
        fx(() -> { new FlipPadRenderer(pad, pc, pdf::complete, pdf::completeExceptionally).generatePdf(); return null; });
        // Waits at most 180 s for the PDF; try-with-resources closes the document after the
        // checks.
        try (PDDocument doc = PDDocument.load(pdf.get(180, TimeUnit.SECONDS))) {
            PDRectangle cover = doc.getPage(0).getMediaBox(), page = doc.getPage(1).getMediaBox();
            // The cover is 4.25 x 72 = 306 by 8.5 x 72 = 612 PDF points; pages are 4.25 x 300 =
            // 1275 by 7 x 300 = 2100; 51 is the cover plus 50 pages.
            eq("P1 51 pages: a 4.25 x 8.5 in cover, then 4.25 x 7 in pages at 300 units per inch", "51 306x612 1275x2100",
                    doc.getNumberOfPages() + " " + Math.round(cover.getWidth()) + "x" + Math.round(cover.getHeight())
                    + " " + Math.round(page.getWidth()) + "x" + Math.round(page.getHeight()));
            // Images may sit inside form XObjects, so they are counted recursively; at least the
            // photo and the logo must be there.
            assertTrue("P2 the cover page holds the cover photo and logo", imageCount(doc.getPage(0).getResources()) >= 2);
        }
    }

    /** Job 9: a photo pad from two photos: 50 interleaved frames, crops, page previews. */
    private static void photoPad(File photo, File photo2) throws Exception {
        System.out.println("\n--- photo pad ---");
        ProjectController pc = openProject(Project.factory("Photo test"));
        FlipPadDesigner designer = openDesigner(pc);
        FlipPadController controller = (FlipPadController) field(designer, "controller");
        click(designer, "Photo Pad", 0);
        waitFor(() -> "Choose Your Photos".equals(title(designer)));
        // As dropped on the first slot; the file chooser adds them the same way.
        fx(() -> { controller.addPhotos(List.of(photo, photo2), 0); return null; });
        FlipPad pad = (FlipPad) pc.getProduct(Product.ProductType.FLIP_PAD);
        // Interleaving puts photo.png at even indices and photo2.jpg at odd ones, so frame 48 is
        // photo.png again.
        eq("Ph1 two photos interleave into 50 frames", "50 photo.png photo2.jpg photo.png", pad.getFrames().size() + " "
                + new File(pad.getFrames().get(0).getFramePath()).getName() + " " + new File(pad.getFrames().get(1).getFramePath()).getName()
                + " " + new File(pad.getFrames().get(48).getFramePath()).getName());

        settle();
        // Back then Next with no wait between them: Next arrives while the slide back is still
        // running.
        press("Back");
        press("Next");
        settle();
        // The content area must show the node of the view the designer now counts as current.
        assertTrue("Ph1b Next pressed during the slide back leaves the photo step showing", fx(() ->
                ((Pane) field(designer, "contentArea")).getChildren().contains(((WizardView) field(designer, "currentView")).getViewNode())));
        press("Next");
        waitFor(() -> "Crop Your Photos".equals(title(designer)));
        settle();
        press("Next");
        waitFor(() -> "Pad Page Preview".equals(title(designer)));
        // Counts visible image views 460 high that hold an image; any count other than 2 returns
        // null, so waitFor keeps polling until both page previews are drawn.
        long shown = waitFor(() -> fx(() -> {
            long n = designer.lookupAll(".image-view").stream()
                    .filter(n2 -> n2 instanceof ImageView iv && iv.getImage() != null && iv.isVisible()
                            && iv.getFitHeight() == 460).count();
            return n == 2 ? n : null;
        }));
        assertTrue("Ph2 leaving the crop step stores both crops; both pages are previewed",
                shown == 2 && pad.getPhotos().get(0).toRectangle2D() != null && pad.getPhotos().get(1).toRectangle2D() != null);
        press("Save & Close");
    }

    /**
     * Adds up the image XObjects in these resources and, recursively, in those of any form
     * XObjects they hold.
     */
    private static int imageCount(PDResources res) throws Exception {
        int n = 0;
        for (COSName name : res.getXObjectNames()) {
            PDXObject x = res.getXObject(name);
            if (x instanceof PDImageXObject) n++;
            else if (x instanceof PDFormXObject f) n += imageCount(f.getResources());
        }
        return n;
    }

    private static String frameNames(FlipPad pad) {
        List<FlipPadFrame> f = pad.getFrames();
        // The first and last frame files show where extraction began and how many frames it made.
        return new File(f.get(0).getFramePath()).getName() + " " + new File(f.get(f.size() - 1).getFramePath()).getName();
    }

    // ------------------------------------------------------------------
    // A user's actions
    // ------------------------------------------------------------------

    private static ProjectController openProject(Project project) {
        ProjectController pc = StandIns.openProject(project, 60);
        // Lets the project window finish opening before the designer is asked for.
        settle();
        return pc;
    }

    /** Opens the designer as the Build Box card does. */
    private static FlipPadDesigner openDesigner(ProjectController pc) {
        // Fires the same EDIT_FLIP_PAD change, from false to true, that opens the designer.
        fx(() -> { pc.propertyChange(new PropertyChangeEvent(pc, ProjectController.EDIT_FLIP_PAD, false, true)); return null; });
        return designer();
    }

    /** Clicks, with the mouse, the index-th node showing this text. */
    private static void click(Node root, String text, int index) {
        // The index-th visible Labeled whose text matches exactly; waitFor repeats the search
        // until it exists.
        Node target = waitFor(() -> fx(() -> root.lookupAll("*").stream()
                .filter(n -> n instanceof Labeled l && text.equals(l.getText()) && n.isVisible())
                .skip(index).findFirst().orElse(null)));
        settle();
        fx(() -> {
            // A Robot click at the centre of the node's screen bounds goes through the real
            // mouse-event path, unlike firing the control.
            Bounds b = target.localToScreen(target.getBoundsInLocal());
            Robot robot = new Robot();
            robot.mouseMove(b.getCenterX(), b.getCenterY());
            robot.mouseClick(MouseButton.PRIMARY);
            return null;
        });
        waitFor(() -> fx(() -> true));
    }

    /** Fires the button with this text in whichever window shows it. */
    private static void press(String text) {
        // Fires the first enabled, visible button with exactly this text in any showing window;
        // returning null when none is found makes waitFor search again.
        waitFor(() -> fx(() -> {
            for (Window w : Window.getWindows()) {
                if (!w.isShowing()) continue;
                for (Node n : w.getScene().getRoot().lookupAll("*")) {
                    if (n instanceof ButtonBase b && text.equals(b.getText()) && !b.isDisabled() && b.isVisible()) {
                        b.fire();
                        return true;
                    }
                }
            }
            return null;
        }));
        waitFor(() -> fx(() -> true));
    }

    private static FlipPadDesigner designer() {
        // The first showing window whose scene root is a FlipPadDesigner; null while none exists,
        // so waitFor keeps looking.
        return waitFor(() -> fx(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w.getScene().getRoot() instanceof FlipPadDesigner d) return d;
            }
            return null;
        }));
    }

    private static Object js(WebView web, String script) {
        return fx(() -> web.getEngine().executeScript(script));
    }

    private static String read(File f) {
        try {
            return Files.readString(f.toPath());
        } catch (IOException e) {
            // Null lets waitFor keep retrying while the file is absent or unreadable.
            return null;
        }
    }

    private static String title(FlipPadDesigner d) {
        // The top of the designer's main layout is the step title that every wait in this file
        // compares against.
        return fx(() -> ((Labeled) d.getMainLayout().getTop()).getText());
    }

    private static File ffmpeg(String name, String... args) throws Exception {
        File out = new File(tmp, name);
        // Five extra slots: ffmpeg, -v and error before the arguments, then -y and the output path
        // after them.
        String[] cmd = new String[args.length + 5];
        cmd[0] = "ffmpeg"; cmd[1] = "-v"; cmd[2] = "error";
        System.arraycopy(args, 0, cmd, 3, args.length);
        cmd[args.length + 3] = "-y";
        cmd[args.length + 4] = out.getAbsolutePath();
        // Output goes to this console, and the call blocks until ffmpeg ends. For photo.png the
        // command is ffmpeg -v error -f lavfi -i testsrc=size=640x480 -frames:v 1 -y followed by
        // the path of photo.png in tmp.
        new ProcessBuilder(cmd).inheritIO().start().waitFor();
        return out;
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private static <T> T fx(Callable<T> c) {
        return StandIns.fx(c, 60);
    }

    /** Waits for a non-null, non-false value and returns it. */
    private static <T> T waitFor(Supplier<T> cond) {
        return StandIns.waitFor(cond, 60);
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        // getDeclaredField and setAccessible reach the private field; the null target works
        // because the field is static.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
