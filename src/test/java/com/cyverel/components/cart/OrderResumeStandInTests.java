/*
 * Builds an interrupted order upload by hand and checks that reopening the project finishes it.
 * The record for order 9200 lists two zip files with the first marked done. The second is started
 * as a resumable multipart B2 upload that aborts itself on its first progress report. A
 * ProjectView then opens the project and Resume is pressed. The checks read the project's order
 * ids, OrderUploadManager's in-flight state, the stored bucket file and the B2 call log. A second
 * project with an empty record checks that opening it sends /cancel-order for 9201.
 */
package com.cyverel.components.cart;

import com.backblaze.b2.client.exceptions.B2Exception;
import com.cyverel.components.project.ProjectView;
import com.cyverel.io.ApiClient;
import com.cyverel.io.B2Handler;
import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.cart.PendingOrderUpload;
import com.cyverel.models.product.GiftBoxUsb;
import com.cyverel.models.product.Product;
import com.cyverel.models.project.Project;
import com.cyverel.utils.ProgressTracker;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Resumes an interrupted order upload when its project is opened again, against the stand-ins: the
 * record says the small file was done and the large file stopped after it was started on B2; on
 * "Resume" only the large file is sent, continuing its unfinished B2 upload.
 */
public final class OrderResumeStandInTests {

    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("order-resume-home").toString());
        StandIns s = StandIns.start(true);
        try {
            Platform.startup(() -> {});
            ApiClient.initialize(s.endpoint(), () -> null);

            Project project = Project.factory("Resume harness");
            // Taken from the project's own products, so the record, the zip folder and the
            // reopened project refer to the same USB instance.
            GiftBoxUsb usb = (GiftBoxUsb) project.getProducts().stream()
                    .filter(p -> p.getType() == Product.ProductType.USB).findFirst().orElseThrow();
            File zipDir = PersistenceHandler.getUsbZipDirectory(project, usb);
            // 60 000 bytes is under the 100 000-byte minimum part, so this file would go through
            // b2_upload_file; the 450 000-byte file takes the large-file path.
            File small = OrderUploadStandInTests.randomFile(new File(zipDir, "files-01.zip"), 60_000);
            File large = OrderUploadStandInTests.randomFile(new File(zipDir, "files-02.zip"), 450_000);
            byte[] largeBytes = Files.readAllBytes(large.toPath()); // the order's files are deleted once it is done
            OrderFileGenerator.ProductFiles pf = new OrderFileGenerator.ProductFiles();
            pf.setGiftBoxUsbFiles(new File[]{small, large});
            PendingOrderUpload record = OrderUploadManager.buildRecord("9200", "7", project.getName(), project.getId(), Map.of(usb, pf));
            // Index 0 is taken as the small file and index 1 as the large one, in the order passed
            // to setGiftBoxUsbFiles; only the first is marked completed.
            List<String> names = record.getProducts().get(0).getUploadNames();
            record.addCompletedUploadName(names.get(0));
            OrderUploadManager.saveRecord(record);

            // The earlier run stopped right after starting the large file on B2.
            Map<String, String> creds = B2Handler.getB2Credentials("order");
            // A one-element array lets the tracker's anonymous subclass reach the handler that is
            // built after it.
            B2Handler[] interrupted = new B2Handler[1];
            interrupted[0] = B2Handler.builder().fileToUpload(large).bucket(creds.get("bucket_id"), names.get(1))
                    .resumableMultipart(true).progressTracker(new ProgressTracker(large.length()) {
                        // Aborts on the first progress report, so the large file is left started
                        // on B2 but unfinished.
                        @Override public synchronized void bytesProcessed(long bytes) { interrupted[0].abortForRetry(); }
                    }).build();
            try {
                // Uses the order credentials, so this is the same started upload that the resumed
                // run must find and continue.
                interrupted[0].upload(creds.get("key_id"), creds.get("app_key"));
            } catch (B2Exception expected) {
                // the interruption
            }

            // Posted without waiting; press below polls up to 30 s for the Resume button.
            Platform.runLater(() -> {
                ProjectView view = new ProjectView();
                Stage window = new Stage();
                window.setScene(new Scene(view, 1000, 700));
                window.show();
                view.setProject(project);
            });
            check("opening the project offers to resume", StandIns.press("Resume"));
            check("the upload finishes and the order is recorded", StandIns.waitFor(() ->
                    project.getOrderIds() != null && project.getOrderIds().contains("9200") && !OrderUploadManager.hasInFlightUpload(project.getId()), 120));
            check("the large file is complete on B2", Arrays.equals(largeBytes, Files.readAllBytes(s.ordersFile(names.get(1)).toPath())));
            // Splitting with limit -1 gives one more piece than there are matches, so a length of
            // 2 means b2_start_large_file was logged exactly once, by the interrupted run.
            check("its unfinished B2 upload was continued, not started again", s.b2Log().split("b2_start_large_file", -1).length == 2);
            // No single-file upload may appear at all, so the 60 000-byte file was not sent in
            // either run.
            check("the file done before the interruption is not sent again", !s.b2Log().contains("b2_upload_file"));

            Project empty = Project.factory("Empty record harness");
            // Map.of() gives a record with no files.
            OrderUploadManager.saveRecord(OrderUploadManager.buildRecord("9201", "7", empty.getName(), empty.getId(), Map.of()));
            StandIns.openProject(empty);
            check("an uploading record with no files cancels its order on open", StandIns.waitFor(() ->
                    s.requests("/cancel-order").stream().anyMatch(l -> l.contains("\"order_id\":\"9201\"")), 30));
        } catch (Throwable t) {
            t.printStackTrace();
            failed++;
        } finally {
            s.stop();
        }
        System.out.println("OrderResumeStandInTests: " + passed + " passed, " + failed + " failed");
        System.exit(failed == 0 ? 0 : 1);
    }

    private static void check(String name, boolean ok) {
        if (ok) passed++; else failed++;
        System.out.println((ok ? "  PASS  " : "  FAIL  ") + name);
    }
}
