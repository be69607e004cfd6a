/*
 * Drives the app's UI end to end in DEV mode. It builds a GIFTNOTE_USB project, fills the USB
 * product with two random files and marks it completed, and types a message into the gift-note web
 * page before saving. It then checks out with Skip checkout and waits for the files to appear in
 * the B2 bucket folder. UI state is reached on the FX thread through StandIns.fx, and the
 * ApplicationController singleton comes from StandIns.appPreferences without its constructor
 * running. The system properties and StandIns.start come before any ApplicationController use, and
 * Platform.startup comes before any window is opened.
 */
package com.cyverel.components.cart;

import com.cyverel.ApplicationController;
import com.cyverel.components.filemanager.TreeItemModel;
import com.cyverel.components.project.ProjectController;
import com.cyverel.io.ApiClient;
import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.product.BoxTypes;
import com.cyverel.models.product.GiftBoxUsb;
import com.cyverel.models.product.Product;
import com.cyverel.models.project.Project;
import com.cyverel.utils.UserPreferences;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Window;

/**
 * From behind the payment (the DEV "Skip checkout" order option) to the stand-ins: the finished
 * note becomes a PDF and the USB drive's files a zip, and both reach the B2 stand-in.
 */
public final class OrderFilesStandInTests {

    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("order-files-home").toString());
        // Set before any app class loads, because the Skip checkout option is offered only in DEV
        // mode.
        System.setProperty("dev.mode", "DEV");
        // B2 starts together with the backend, because this flow uploads straight after the order.
        StandIns s = StandIns.start(true);
        try {
            Platform.startup(() -> {});
            UserPreferences prefs = StandIns.appPreferences();
            // The token comes from the preferences that appPreferences installed into the
            // ApplicationController singleton.
            ApiClient.initialize(s.endpoint(), prefs::getAuthToken);
            ApplicationController.localWebServer.start();
            ProjectController pc = StandIns.openProject(Project.factory("Order files harness"));
            // Runs on the FX thread because it changes the open project window; null is returned
            // only to satisfy Callable.
            StandIns.fx(() -> { pc.setBoxType(BoxTypes.GIFTNOTE_USB); return null; });

            File photos = Files.createTempDirectory("usb-files").toFile();
            // A root folder holding two files of 150 000 and 20 000 bytes is saved as the USB's
            // file tree.
            TreeItemModel root = new TreeItemModel(TreeItemModel.ROOT_NAME, TreeItemModel.NodeType.FOLDER);
            root.addChild(new TreeItemModel(OrderUploadStandInTests.randomFile(new File(photos, "photo.jpg"), 150_000)));
            root.addChild(new TreeItemModel(OrderUploadStandInTests.randomFile(new File(photos, "notes.txt"), 20_000)));
            GiftBoxUsb usb = (GiftBoxUsb) pc.getProduct(Product.ProductType.USB);
            PersistenceHandler.saveTreeItemModel(pc.getProject(), usb, root);
            Product note = pc.getProduct(Product.ProductType.GIFT_NOTE);
            String unedited = note.getLastModified();
            StandIns.fx(() -> {
                // 170 000 is the sum of the two file sizes, 150 000 + 20 000.
                usb.setTotalFileSize(170_000);
                pc.updateProductStatus(usb, Product.ProductStatus.COMPLETED);
                pc.showGiftNoteDesign();
                return null;
            });
            // Types a message into the designer page, as the user does.
            StandIns.waitFor(() -> {
                try {
                    StandIns.fx(() -> {
                        for (Window w : Window.getWindows()) {
                            for (Node n : w.getScene().getRoot().lookupAll(".web-view")) {
                                WebEngine e = ((WebView) n).getEngine();
                                if (e.getLocation() != null && e.getLocation().contains("gift-note")) {
                                    e.executeScript("var t = document.getElementById('message__text');"
                                            + "t.value = 'Happy birthday!'; t.dispatchEvent(new Event('input'));");
                                }
                            }
                        }
                        return null;
                    });
                    Thread.sleep(500);
                } catch (Exception e) {
                    // the page is not ready yet
                }
                // The changed timestamp is the signal that the typed text reached the product
                // model.
                return !note.getLastModified().equals(unedited);
            }, 30);
            StandIns.press("Save and Close");
            check("the note is finished in its designer", StandIns.waitFor(() -> note.getStatus() == Product.ProductStatus.COMPLETED, 30));

            StandIns.press("Checkout");
            // Each pass ticks Skip checkout and returns true at the first selected check box it
            // finds. Within one pass the select runs before the isSelected test, so the same box
            // counts at once.
            check("the DEV order options offer to skip checkout", StandIns.waitFor(() -> {
                try {
                    return StandIns.fx(() -> {
                        for (Window w : Window.getWindows()) {
                            for (Node n : w.getScene().getRoot().lookupAll(".check-box")) {
                                if (n instanceof CheckBox c && c.getText().equals("Skip checkout")) c.setSelected(true);
                                if (n instanceof CheckBox c && c.isSelected()) return true;
                            }
                        }
                        return false;
                    });
                } catch (Exception e) {
                    return false;
                }
            }, 30) && StandIns.press("OK"));

            // The return value is ignored; this only bounds the wait at 120 s, and a timeout shows
            // up in the check below.
            StandIns.waitFor(() -> s.requests("/order-assets").size() == 1, 120); // sent once the files are up
            // listFiles returns null when the folder does not exist, and the check treats that as
            // a failure.
            File[] stored = new File(s.dir, "b2/buckets/orders/12345-4").listFiles();
            // Requires exactly two files: a .pdf starting with %PDF and a .zip starting with PK,
            // the standard signatures of those formats.
            check("the note PDF and the USB zip reached B2", stored != null && stored.length == 2
                    && List.of(stored).stream().anyMatch(f -> f.getName().endsWith(".pdf") && starts(f, "%PDF"))
                    && List.of(stored).stream().anyMatch(f -> f.getName().endsWith(".zip") && starts(f, "PK")));
        } catch (Throwable t) {
            t.printStackTrace();
            failed++;
        } finally {
            s.stop();
        }
        System.out.println("OrderFilesStandInTests: " + passed + " passed, " + failed + " failed");
        System.exit(failed == 0 ? 0 : 1);
    }

    /**
     * A file shorter than magic makes the String constructor throw, which is caught, so unreadable
     * or short files both yield false.
     */
    private static boolean starts(File f, String magic) {
        try {
            return new String(Files.readAllBytes(f.toPath()), 0, magic.length()).equals(magic);
        } catch (Exception e) {
            return false;
        }
    }

    private static void check(String name, boolean ok) {
        if (ok) passed++; else failed++;
        System.out.println((ok ? "  PASS  " : "  FAIL  ") + name);
    }
}
