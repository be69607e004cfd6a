/*
 * Drives OrderFileUploader directly, with no B2 process running at first. The upload is started
 * and paused on the FX thread, resumed after 1.5 s, and B2 is launched a second later, so the
 * uploader must retry until the port answers. Completion is signalled through a CountDownLatch and
 * errors are collected in a thread-safe list, while progress is read from the ProgressPane's
 * tracker. A second uploader with an empty order id checks where a refused /order-assets call ends
 * up. randomFile is also used by the other order tests.
 */
package com.cyverel.components.cart;

import com.cyverel.components.ProgressPane;
import com.cyverel.io.ApiClient;
import com.cyverel.models.product.GiftBoxUsb;
import com.cyverel.models.product.Product;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Uploads an order's files through {@link OrderFileUploader} to the B2 stand-in and sends
 * /order-assets to the backend stand-in: a paused upload sends nothing until resumed, B2 comes up
 * only after the upload started (the upload retries), and /order-assets names the files.
 */
public final class OrderUploadStandInTests {

    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) throws Exception {
        // With false, the B2 port and URL are already set but no process listens on them yet.
        StandIns s = StandIns.start(false);
        try {
            Platform.startup(() -> {});
            ApiClient.initialize(s.endpoint(), () -> null);

            File dir = Files.createTempDirectory("order-upload").toFile();
            // The 60 000-byte file is under the 100 000-byte minimum part and the 450 000-byte
            // file is over it, so both B2 upload paths are exercised.
            File small = randomFile(new File(dir, "files-01.zip"), 60_000);
            File large = randomFile(new File(dir, "files-02.zip"), 450_000);
            GiftBoxUsb usb = new GiftBoxUsb(GiftBoxUsb.DEFAULT_NAME, GiftBoxUsb.DEFAULT_DESCRIPTION);
            OrderFileGenerator.ProductFiles pf = new OrderFileGenerator.ProductFiles();
            pf.setGiftBoxUsbFiles(new File[]{small, large});
            Map<Product, OrderFileGenerator.ProductFiles> files = new LinkedHashMap<>();
            files.put(usb, pf);
            // Computed with the same inputs as the uploader, so the /order-assets body can be
            // matched exactly.
            List<String> names = OrderFileUploader.buildUploadNames("9001", "7", usb, new File[]{small, large});

            CountDownLatch done = new CountDownLatch(1);
            List<Exception> errors = new CopyOnWriteArrayList<>();
            // The list is a CopyOnWriteArrayList because the error handler may be called off the
            // main thread.
            OrderFileUploader uploader = new OrderFileUploader("9001", "7", "Harness project", files, done::countDown, errors::add);
            ProgressPane pane = StandIns.fx(() -> ProgressPane.createInDialog(null, "Submit Order Files", true, null));
            // The pause is issued in the same FX task as the start, before control returns; the
            // check after 1.5 s expects zero bytes processed.
            StandIns.fx(() -> { uploader.uploadFiles(pane); uploader.pauseUpload(); return null; });

            Thread.sleep(1500);
            check("nothing is sent while paused", pane.getTracker().getProcessed() == 0);
            uploader.resumeUpload();
            Thread.sleep(1000);
            // B2 is launched only now, after the resume, so the first attempts fail; startB2
            // returns once its port accepts connections.
            s.startB2();

            check("the upload completes once B2 is reachable", done.await(180, TimeUnit.SECONDS) && errors.isEmpty());
            // The total is 60 000 + 450 000 = 510 000 bytes; a retry that counted bytes twice
            // would overshoot it.
            check("progress reached the total", pane.getTracker().getProcessed() == small.length() + large.length());
            List<String> assets = s.requests("/order-assets");
            // Exactly one call, whose compact JSON maps the USB's ecommerce id to both names in
            // order.
            check("/order-assets names both files under the USB's id", assets.size() == 1
                    && assets.get(0).contains("\"order_id\":\"9001\"")
                    && assets.get(0).contains("\"" + usb.getEcommerceId() + "\":[\"" + names.get(0) + "\",\"" + names.get(1) + "\"]"));

            CountDownLatch refused = new CountDownLatch(1);
            List<Exception> refusals = new CopyOnWriteArrayList<>();
            // Empty order id. Both callbacks count down the same latch, so the wait ends on either
            // path, and success needs exactly one recorded refusal.
            OrderFileUploader noOrderId = new OrderFileUploader("", "7", "Harness project", files,
                    refused::countDown, e -> { refusals.add(e); refused.countDown(); });
            ProgressPane pane2 = StandIns.fx(() -> ProgressPane.createInDialog(null, "Submit Order Files", true, null));
            StandIns.fx(() -> { noOrderId.uploadFiles(pane2); return null; });
            check("a refused /order-assets reaches the error handler, not the completion callback",
                    refused.await(120, TimeUnit.SECONDS) && refusals.size() == 1);
        } catch (Throwable t) {
            t.printStackTrace();
            failed++;
        } finally {
            s.stop();
        }
        System.out.println("OrderUploadStandInTests: " + passed + " passed, " + failed + " failed");
        System.exit(failed == 0 ? 0 : 1);
    }

    static File randomFile(File f, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeded with the size, so a given size always produces the same bytes.
        new Random(size).nextBytes(data);
        Files.write(f.toPath(), data);
        return f;
    }

    private static void check(String name, boolean ok) {
        if (ok) passed++; else failed++;
        System.out.println((ok ? "  PASS  " : "  FAIL  ") + name);
    }
}
