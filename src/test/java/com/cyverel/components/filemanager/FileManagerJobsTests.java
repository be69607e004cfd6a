/*
 * Drives the USB file manager end to end from one main. It builds a tree of sized files under a
 * temporary user.home, opens a project whose box type carries a USB product, finds the file
 * manager panel among the open windows, and then runs a chain of actions where each step starts
 * from the tree the previous step left. Each check compares a text rendering of the tree (dump) or
 * of the USB totals (summary) with an expected string, polling on the FX thread because updates
 * may land later. The pass and fail counts are the shared static counters imported from StandIns,
 * and the exit code is 1 if any check failed.
 */
package com.cyverel.components.filemanager;

import com.cyverel.components.project.ProjectController;
import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.product.BoxTypes;
import com.cyverel.models.product.GiftBoxUsb;
import com.cyverel.models.product.Product;
import com.cyverel.models.project.Project;
import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.Toolkit;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.PickResult;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.stage.Window;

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
 * Runs the USB file manager as a user does, under a real JavaFX toolkit (Xvfb): a project window
 * opens it as the Build Box USB card does; a folder is dropped on the empty view, a file and a
 * folder come through the chooser's handler, an item is dragged onto a folder, one is removed,
 * website shortcuts are cancelled and saved, Save &amp; Close sets the USB's status, and
 * the project is reopened. user.home points at a temp folder, so no app data reaches the real
 * home. Plain-Java runner.
 */
public final class FileManagerJobsTests {

    /**
     * 100 * 1024^3 = 107374182400 bytes. Sizes are set with RandomAccessFile.setLength, so on file
     * systems with sparse files the two videos take almost no real disk space.
     */
    private static final long BIG = 100L * 1024 * 1024 * 1024; // sparse files: 100 GiB each
    /**
     * The same list is passed to every press call; this class never reads it itself.
     */
    private static final List<Throwable> fxErrors = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        File tmp = Files.createTempDirectory("file-manager-test").toFile();
        // This must be set before any app code reads user.home; the finally block below deletes
        // the whole folder.
        System.setProperty("user.home", tmp.getPath());
        try {
            // Platform.startup may run only once per JVM. Turning off implicit exit keeps the FX
            // runtime alive when the dialogs and project windows close between steps.
            Platform.startup(() -> { });
            Platform.setImplicitExit(false);
            jobs(tmp);
        } catch (Throwable t) {
            System.err.println("Fatal error in test runner:");
            t.printStackTrace();
            // A crash counts as a single failure on top of whatever the earlier checks recorded.
            failed++;
        } finally {
            deleteRecursively(tmp);
        }
        System.out.println("FileManagerJobsTests: " + passed + " passed, " + failed + " failed");
        System.exit(failed == 0 ? 0 : 1);
    }

    private static void jobs(File tmp) throws Exception {
        // Layout: Photos holds a.jpg (1000 bytes) and sub/b.txt (2000 bytes), notes.txt sits
        // beside it (300 bytes), and Video holds two 100 GiB files. The small files add up to 1000
        // + 2000 + 300 = 3300 bytes.
        File user = new File(tmp, "user files");
        File photos = new File(user, "Photos");
        make(new File(photos, "a.jpg"), 1000);
        make(new File(photos, "sub/b.txt"), 2000);
        File notes = make(new File(user, "notes.txt"), 300);
        File video = new File(user, "Video");
        make(new File(video, "big1.mov"), BIG);
        make(new File(video, "big2.mov"), BIG);

        Project project = Project.factory("USB test");
        // GIFTNOTE_USB gives the project the USB product that is read back below.
        project.setBoxType(BoxTypes.GIFTNOTE_USB);
        ProjectController pc = openProject(project);
        FileManagerView fm = openFileManager(pc);
        // fileView is fetched by name through the imported field helper, because the test needs
        // the FileView inside the panel.
        FileView fv = (FileView) field(fm, "fileView");
        TreeView<TreeItemModel> tree = fv.getTreeView();
        GiftBoxUsb usb = (GiftBoxUsb) pc.getProduct(Product.ProductType.USB);

        System.out.println("\n--- J1 drop a folder on the empty view ---");
        // With no picked node and a list of files, drag puts the files on the dragboard and picks
        // the FileView itself, as a drop from the desktop onto empty space would.
        drag(fv, DragEvent.DRAG_DROPPED, null, List.of(photos));
        // dump sorts children, so the order in which items are added does not affect the expected
        // text.
        eventually("FM1 dropped folder shows its files and sizes",
                "USB Drive[Photos[a.jpg:1000,sub[b.txt:2000]]]", () -> dump(tree.getRoot()));

        System.out.println("\n--- J2 chooser: a file and a folder ---");
        // handleFileSelection is called directly on the FX thread in place of the native chooser.
        // Nothing is selected yet, so both items land at the root.
        fx(() -> { fv.handleFileSelection(notes); fv.handleFileSelection(video); return null; });
        // Sorting is by plain string order, so "Photos[" and "Video[" come before "notes.txt"
        // because uppercase letters sort before lowercase ones.
        String all = "USB Drive[Photos[a.jpg:1000,sub[b.txt:2000]],Video[big1.mov:" + BIG + ",big2.mov:" + BIG + "],notes.txt:300]";
        eventually("FM2 chosen file and folder join the tree", all, () -> dump(tree.getRoot()));
        // 5 files; 3300 + 2 * 107374182400 = 214748368100 bytes; 2 drives. The label shows the
        // total as GB with one decimal: 214748368100 / 1024^3 is just over 200, shown as "200.0
        // GB".
        eventually("FM3 totals, label and drive count follow (2 x 100 GiB need 2 drives)",
                "5 " + (3300 + 2 * BIG) + " 2 200.0 GB, 5 files", () -> summary(usb, fm));

        System.out.println("\n--- J3 drag notes.txt onto Photos ---");
        TreeItem<TreeItemModel> notesItem = child(tree.getRoot(), "notes.txt");
        // A drop on the tree needs a rendered cell for Photos; cell waits until one shows that
        // item.
        TreeCell<?> photosCell = cell(tree, child(tree.getRoot(), "Photos"));
        // DRAG_OVER is fired on the Photos cell before the drop, as a real drag passes over the
        // target first. The drop then carries the moved item's id as a string, which is how a drag
        // inside the tree is modelled.
        drag(tree, DragEvent.DRAG_OVER, photosCell, null);
        drag(tree, DragEvent.DRAG_DROPPED, photosCell, notesItem.getValue().getId());
        String moved = "USB Drive[Photos[a.jpg:1000,notes.txt:300,sub[b.txt:2000]],Video[big1.mov:" + BIG + ",big2.mov:" + BIG + "]]";
        // notes.txt leaves the root and now appears inside Photos.
        eventually("FM4 moved item sits in the folder it was dropped on", moved, () -> dump(tree.getRoot()));

        System.out.println("\n--- J4 remove the Video folder ---");
        fx(() -> { tree.getSelectionModel().select(child(tree.getRoot(), "Video")); return null; });
        // The removal is queued with runLater instead of going through fx, so this thread does not
        // wait on it and can go on to press OK in the dialog it brings up.
        Platform.runLater(fm::removeSelectedItem);
        press("OK", fxErrors);
        String kept = "USB Drive[Photos[a.jpg:1000,notes.txt:300,sub[b.txt:2000]]]";
        eventually("FM5 removed folder leaves the tree", kept, () -> dump(tree.getRoot()));
        // After the removal: 3 files, 1000 + 2000 + 300 = 3300 bytes, 1 drive, and 3300 / 1024 ≈
        // 3.22, shown as "3.2 KB".
        eventually("FM6 totals and drive count drop with it", "3 3300 1 3.2 KB, 3 files", () -> summary(usb, fm));

        System.out.println("\n--- J5 website shortcuts ---");
        shortcut("Studio Site", "https://studio.example/", "Cancel");
        // Checked once, without polling, right after the dialog is cancelled.
        eq("SC1 a cancelled shortcut leaves the tree as it was", kept, fx(() -> dump(tree.getRoot())));
        File shortcuts = new File(PersistenceHandler.getProjectDirectory(project), "shortcuts");
        shortcut("Studio Site", "https://studio.example/", "Save");
        File page = new File(shortcuts, "Studio Site.html");
        // The shortcut item is shown under its name without ".html", and its size is that of the
        // saved page file.
        String withLink = "USB Drive[Photos[a.jpg:1000,notes.txt:300,sub[b.txt:2000]],Studio Site:" + page.length() + "]";
        // The label text here is fixed, so this check holds only while the page's length keeps
        // (3300 + length) / 1024 rounding to 3.7.
        String totals = "4 " + (3300 + page.length()) + " 1 3.7 KB, 4 files";
        eventually("SC3 the saved shortcut joins the tree under its name, and the totals",
                withLink + " " + totals, () -> dump(tree.getRoot()) + " " + summary(usb, fm));
        String html = Files.readString(page.toPath());
        assertTrue("SC4 the shortcut page redirects to the URL",
                html.contains("http-equiv=\"refresh\" content=\"0; url=https://studio.example/\""));

        System.out.println("\n--- J6 Save & Close, reopen ---");
        press("Save & Close", fxErrors);
        // This is read right after the button press, with no polling.
        eq("CL1 Save & Close marks the USB completed", Product.ProductStatus.COMPLETED, usb.getStatus());
        File list = new File(PersistenceHandler.getProductDirectory(project, usb), PersistenceHandler.FILE_NAME_USB_FILE_LIST);
        // Waiting until the USB file list on disk names the shortcut makes sure the reload below
        // reads the saved state. read returns "" while the file is missing or cannot be read, so
        // the condition simply stays false.
        waitFor(() -> list.exists() && read(list).contains("Studio Site"));
        // The project is loaded from disk by id into a fresh controller, so everything below comes
        // from what was saved.
        ProjectController reopened = openProject(PersistenceHandler.loadProject(project.getId()));
        FileManagerView fm2 = openFileManager(reopened);
        TreeView<TreeItemModel> tree2 = ((FileView) field(fm2, "fileView")).getTreeView();
        GiftBoxUsb usb2 = (GiftBoxUsb) reopened.getProduct(Product.ProductType.USB);
        eventually("RO1 reopened project shows the same tree", withLink, () -> dump(tree2.getRoot()));
        eventually("RO2 reopened project keeps totals, drive count and status",
                totals + " COMPLETED", () -> summary(usb2, fm2) + " " + usb2.getStatus());

        System.out.println("\n--- J7 chooser while a file is selected ---");
        // c.txt (50 bytes) is created only now, after the reopen.
        File extra = make(new File(user, "c.txt"), 50);
        FileView fv2 = (FileView) field(fm2, "fileView");
        fx(() -> {
            TreeItem<TreeItemModel> photosItem = child(tree2.getRoot(), "Photos");
            // Photos is expanded before a.jpg inside it is selected.
            photosItem.setExpanded(true);
            tree2.getSelectionModel().select(child(photosItem, "a.jpg"));
            // With a.jpg selected, the chosen file is expected to go into a.jpg's folder (Photos)
            // rather than the root.
            fv2.handleFileSelection(extra);
            return null;
        });
        eventually("FM7 a file chosen while a file is selected joins that file's folder",
                "USB Drive[Photos[a.jpg:1000,c.txt:50,notes.txt:300,sub[b.txt:2000]],Studio Site:" + page.length() + "]",
                () -> dump(tree2.getRoot()));
    }

    // ------------------------------------------------------------------
    // A user's actions
    // ------------------------------------------------------------------

    /** Opens the dialog as the Build Box USB card does and returns its panel. */
    private static FileManagerView openFileManager(ProjectController pc) {
        // The dialog is shown in one FX call and searched for in a second one, so the search runs
        // after the showing call has returned. If several windows match, the last one wins; if
        // none match, the result is null.
        fx(() -> { pc.showFileManager(); return null; });
        return fx(() -> {
            FileManagerView found = null;
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w.getScene().getRoot() instanceof BorderPane bp
                        && bp.getCenter() instanceof FileManagerView f) found = f;
            }
            return found;
        });
    }

    /**
     * Fires a drag event at the target as the toolkit does for a drag from the desktop (a file
     * list) or from the tree itself (the dragged items' ids); picked is the node under the pointer.
     */
    @SuppressWarnings("unchecked")
    private static void drag(Node target, EventType<DragEvent> type, Node picked, Object content) {
        fx(() -> {
            // The dragboard wraps a local clipboard from the toolkit rather than the system
            // clipboard, so nothing outside the test is touched.
            Dragboard db = DragboardHelper.createDragboard(Toolkit.getToolkit().createLocalClipboard());
            ClipboardContent c = new ClipboardContent();
            // A List becomes a file list, any other non-null value a string, and null leaves the
            // dragboard empty.
            if (content instanceof List<?> files) c.putFiles((List<File>) files);
            else if (content != null) c.putString((String) content);
            db.setContent(c);
            // All coordinates are zero and the transfer mode is MOVE. The PickResult tells the
            // handlers which node is under the pointer, and falls back to the target when picked
            // is null.
            Event.fireEvent(target, new DragEvent(type, db, 0, 0, 0, 0, TransferMode.MOVE, null, null,
                    new PickResult(picked == null ? target : picked, 0, 0)));
            return null;
        });
    }

    /** Opens "Add Website Shortcut", fills the dialog and presses the given button. */
    private static void shortcut(String name, String url, String button) {
        press("Add Website Shortcut", fxErrors);
        // The dialog opens asynchronously, so this polls until a field whose prompt starts with
        // "Name" is showing.
        waitFor(() -> fx(() -> textField("Name") != null));
        fx(() -> { textField("Name").setText(name); textField("URL").setText(url); return null; });
        press(button, fxErrors);
    }

    /**
     * Callers must run this on the FX thread. It searches every showing window, matches on the
     * start of the prompt text, and returns null when nothing matches.
     */
    private static TextField textField(String prompt) {
        for (Window w : Window.getWindows()) {
            if (!w.isShowing()) continue;
            for (Node n : w.getScene().getRoot().lookupAll(".text-field")) {
                if (n instanceof TextField t && t.getPromptText() != null && t.getPromptText().startsWith(prompt)) return t;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    /** The tree as text: a file is name:size, a folder name[children], children in name order. */
    private static String dump(TreeItem<TreeItemModel> item) {
        TreeItemModel m = item.getValue();
        // A file renders as name:size; any other item is treated as a folder.
        if (!m.isFolder()) return m.getName() + ":" + m.getFileSize();
        // Children are sorted by their whole rendered text, which starts with the name. For
        // example, "Photos[...]" sorts before "Video[...]".
        return m.getName() + item.getChildren().stream().map(FileManagerJobsTests::dump).sorted()
                .collect(Collectors.joining(",", "[", "]"));
    }

    private static String summary(GiftBoxUsb usb, FileManagerView fm) {
        // The format is: file count, total bytes, required drive count, then the label text,
        // separated by spaces.
        return usb.getTotalFileCount() + " " + usb.getTotalFileSize() + " " + usb.getRequiredQuantity() + " "
                + ((Label) field(fm, "totalSizeLabel")).getText();
    }

    private static TreeItem<TreeItemModel> child(TreeItem<TreeItemModel> parent, String name) {
        // This matches the exact name and throws NoSuchElementException when no child has it.
        return parent.getChildren().stream().filter(c -> c.getValue().getName().equals(name)).findFirst().orElseThrow();
    }

    private static TreeCell<?> cell(TreeView<TreeItemModel> tree, TreeItem<TreeItemModel> item) {
        // A one-slot array lets the lambda hand back the cell. Cells exist only for rows the tree
        // has rendered, so the lookup is retried until one shows the item.
        TreeCell<?>[] found = new TreeCell<?>[1];
        waitFor(() -> fx(() -> {
            for (Node n : tree.lookupAll(".tree-cell")) {
                if (n instanceof TreeCell<?> c && c.getTreeItem() == item) found[0] = c;
            }
            return found[0] != null;
        }));
        return found[0];
    }

    private static File make(File f, long size) throws Exception {
        // mkdirs creates nested parents such as Photos/sub for b.txt.
        f.getParentFile().mkdirs();
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            // This extends the file to the size without writing any content.
            r.setLength(size);
        }
        return f;
    }

    private static String read(File f) {
        try {
            return Files.readString(f.toPath());
        } catch (Exception e) {
            // Any read failure yields "", so callers can use this inside a polling condition.
            return "";
        }
    }

    /** Polls (on the FX thread) until the value is the expected one, up to 15 s, then records it. */
    private static void eventually(String name, Object expected, Supplier<Object> actual) {
        long end = System.currentTimeMillis() + 15_000;
        // The value is read once before the loop, so a value that is already right passes without
        // sleeping.
        Object v = fx(actual::get);
        while (!Objects.equals(expected, v) && System.currentTimeMillis() < end) {
            try { Thread.sleep(100); } catch (InterruptedException e) { throw new RuntimeException(e); }
            v = fx(actual::get);
        }
        // After 15 s the last value seen is recorded, so a failure reports what was actually
        // there.
        eq(name, expected, v);
    }
}
