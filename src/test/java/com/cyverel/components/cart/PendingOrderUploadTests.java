package com.cyverel.components.cart;

import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.BaseModel;
import com.cyverel.models.cart.PendingOrderUpload;
import com.cyverel.models.product.Product;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Self-contained test runner for the pending-upload persistence + naming logic ({@link
 * PendingOrderUpload}, {@link OrderFileUploader#buildUploadNames}, and the pure decision logic in
 * {@link OrderUploadManager}). It uses {@code main()} + assertion counting rather than JUnit
 * annotations.
 *
 * <p>This exercises the FTP-free halves of the resume feature: does the record persist and
 * reload faithfully, do upload names follow the expected format (including the {@code -01}/{@code
 * -02} indexing for multi-file products), and does the close-warning and record lifecycle logic
 * behave. The reconstruct round-trip is covered here with stub {@link Product}s.
 *
 * <p>Exit code 0 means all assertions passed; non-zero means at least one failed.
 */
public final class PendingOrderUploadTests {

    /**
     * Static counters are shared by every test method and read once at the end of main.
     */
    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) {
        try {
            recordRoundTrips();
            completedNamesLogic();
            phaseTracking();
            uploadNameFormat();
            buildRecordLogic();
            editDetection();
            reconstructRoundTrip();
            reconstructFailureModes();
            closeWarningLogic();
            editGuardLogic();
            recordLifecycleGuards();
        } catch (Throwable t) {
            System.err.println("Fatal error in test runner:");
            t.printStackTrace();
            failed++;
        }

        System.out.println();
        System.out.println("====================================");
        System.out.println(" results: " + passed + " passed, " + failed + " failed");
        System.out.println("====================================");
        // Exit 0 only when nothing failed. Callers such as a build script can rely on the status
        // alone.
        System.exit(failed == 0 ? 0 : 1);
    }

    // --- Record JSON round-trip ----------------------------------------

    private static void recordRoundTrips() throws Exception {
        System.out.println("\n--- PendingOrderUpload save/load round-trip ---");
        PendingOrderUpload rec = new PendingOrderUpload();
        rec.setOrderId("ORD-123");
        rec.setUserId("USER-9");
        rec.setProjectName("My Project");
        rec.setProjectId("proj-abc");

        // A book (single file) and a usb (multi-file) to exercise both the slot and the list.
        PendingOrderUpload.ProductUpload book = new PendingOrderUpload.ProductUpload();
        book.setProductId("book-1");
        book.setEcommerceId("1001");
        book.setProductType(Product.ProductType.BOOK.name());
        book.setTypeSlug(Product.ProductType.BOOK.getSlug());
        book.setProductVersion("2");
        book.setUploadNames(Arrays.asList("ORD-123-USER-9/ORD-123-1001-book-v2-book-1.pdf"));
        book.setFilePaths(Arrays.asList("/tmp/proj/products/book-1/high-res/book-1.pdf"));

        PendingOrderUpload.ProductUpload usb = new PendingOrderUpload.ProductUpload();
        usb.setProductId("usb-1");
        usb.setEcommerceId("2002");
        usb.setProductType(Product.ProductType.USB.name());
        usb.setTypeSlug(Product.ProductType.USB.getSlug());
        usb.setProductVersion("1");
        usb.setUploadNames(Arrays.asList(
                "ORD-123-USER-9/ORD-123-2002-usb-v1-usb-1-01.zip",
                "ORD-123-USER-9/ORD-123-2002-usb-v1-usb-1-02.zip"));
        usb.setFilePaths(Arrays.asList(
                "/tmp/proj/products/usb-1/zip/files-01.zip",
                "/tmp/proj/products/usb-1/zip/files-02.zip"));

        rec.setProducts(Arrays.asList(book, usb));
        rec.setCompletedUploadNames(Arrays.asList(
                "ORD-123-USER-9/ORD-123-1001-book-v2-book-1.pdf",
                "ORD-123-USER-9/ORD-123-2002-usb-v1-usb-1-01.zip"));

        // createTempFile makes an empty file, so length > 0 below proves that saveModel actually
        // wrote content.
        File tmp = File.createTempFile("pending-upload-test", ".json");
        tmp.deleteOnExit();
        PersistenceHandler.saveModel(rec, tmp);

        check("record file written", tmp.exists() && tmp.length() > 0);

        PendingOrderUpload loaded = PersistenceHandler.loadModel(tmp, PendingOrderUpload.class);
        check("record loads back non-null", loaded != null);
        // Stop here, because every later check would throw on a null record.
        if (loaded == null) return;

        check("orderId round-trips", "ORD-123".equals(loaded.getOrderId()));
        check("userId round-trips", "USER-9".equals(loaded.getUserId()));
        check("projectName round-trips", "My Project".equals(loaded.getProjectName()));
        check("projectId round-trips", "proj-abc".equals(loaded.getProjectId()));

        check("product count round-trips",
                loaded.getProducts() != null && loaded.getProducts().size() == 2);
        // This repeats the size guard so that a wrong count fails the one check above instead of
        // throwing IndexOutOfBoundsException.
        if (loaded.getProducts() != null && loaded.getProducts().size() == 2) {
            PendingOrderUpload.ProductUpload lb = loaded.getProducts().get(0);
            check("book productId round-trips", "book-1".equals(lb.getProductId()));
            check("book ecommerceId round-trips", "1001".equals(lb.getEcommerceId()));
            check("book type round-trips", Product.ProductType.BOOK.name().equals(lb.getProductType()));
            check("book typeSlug round-trips", "book".equals(lb.getTypeSlug()));
            check("book version round-trips", "2".equals(lb.getProductVersion()));
            check("book single uploadName preserved",
                    lb.getUploadNames().size() == 1
                            && "ORD-123-USER-9/ORD-123-1001-book-v2-book-1.pdf"
                            .equals(lb.getUploadNames().get(0)));
            check("book single filePath preserved", lb.getFilePaths().size() == 1);

            PendingOrderUpload.ProductUpload lu = loaded.getProducts().get(1);
            check("usb productId round-trips", "usb-1".equals(lu.getProductId()));
            check("usb keeps both upload names in order",
                    lu.getUploadNames().size() == 2
                            && lu.getUploadNames().get(0).endsWith("-usb-1-01.zip")
                            && lu.getUploadNames().get(1).endsWith("-usb-1-02.zip"));
            check("usb keeps both file paths in order",
                    lu.getFilePaths().size() == 2
                            && lu.getFilePaths().get(0).endsWith("files-01.zip")
                            && lu.getFilePaths().get(1).endsWith("files-02.zip"));
        }

        // completedUploadNames — the durable resume checkpoint.
        check("completed upload names round-trip (count)",
                loaded.getCompletedUploadNames() != null
                        && loaded.getCompletedUploadNames().size() == 2);
        check("completed upload names round-trip (values)",
                loaded.getCompletedUploadNames()
                        .contains("ORD-123-USER-9/ORD-123-1001-book-v2-book-1.pdf")
                        && loaded.getCompletedUploadNames()
                        .contains("ORD-123-USER-9/ORD-123-2002-usb-v1-usb-1-01.zip"));
    }

    // --- Completed-upload-name tracking logic --------------------------

    private static void completedNamesLogic() throws Exception {
        System.out.println("\n--- PendingOrderUpload completed-name tracking ---");

        // addCompletedUploadName is the single append point; it dedups and ignores null/blank.
        PendingOrderUpload rec = new PendingOrderUpload();
        rec.addCompletedUploadName("a.zip");
        rec.addCompletedUploadName("a.zip");      // duplicate ignored
        rec.addCompletedUploadName("b.zip");
        rec.addCompletedUploadName(null);          // null ignored
        rec.addCompletedUploadName("   ");         // blank ignored
        check("addCompletedUploadName appends, dedups, ignores null/blank",
                rec.getCompletedUploadNames().size() == 2
                        && rec.getCompletedUploadNames().contains("a.zip")
                        && rec.getCompletedUploadNames().contains("b.zip"));

        // A null list reads back empty; a real list is copied.
        rec.setCompletedUploadNames(null);
        check("setCompletedUploadNames(null) -> empty list",
                rec.getCompletedUploadNames() != null
                        && rec.getCompletedUploadNames().isEmpty());

        PendingOrderUpload imm = new PendingOrderUpload();
        imm.setCompletedUploadNames(Arrays.asList("x.zip"));
        // Arrays.asList returns a fixed-size list, so add throws UnsupportedOperationException
        // unless setCompletedUploadNames copied it.
        imm.addCompletedUploadName("y.zip"); // must not throw on an immutable input list
        check("setCompletedUploadNames copies (immutable input still accepts adds)",
                imm.getCompletedUploadNames().size() == 2
                        && imm.getCompletedUploadNames().contains("x.zip")
                        && imm.getCompletedUploadNames().contains("y.zip"));

        // Back-compat: a record JSON with no completedUploadNames field must load with a non-null
        // empty list so resume treats all files as pending.
        File legacy = File.createTempFile("pending-upload-legacy", ".json");
        legacy.deleteOnExit();
        // This is a hand-written legacy JSON with no completedUploadNames field. Loading it must
        // leave a non-null empty list, so every file counts as pending.
        Files.writeString(legacy.toPath(),
                "{\"orderId\":\"O\",\"userId\":\"U\",\"projectId\":\"P\",\"products\":[]}");
        PendingOrderUpload loadedLegacy =
                PersistenceHandler.loadModel(legacy, PendingOrderUpload.class);
        check("legacy record (no field) loads non-null", loadedLegacy != null);
        check("legacy record -> empty completed list (not null)",
                loadedLegacy != null && loadedLegacy.getCompletedUploadNames() != null
                        && loadedLegacy.getCompletedUploadNames().isEmpty());
    }

    // --- Phase tracking (rendering record + legacy compat + reentrant) ----

    private static void phaseTracking() throws Exception {
        System.out.println("\n--- PendingOrderUpload phase ---");

        // A fresh record defaults to UPLOADING.
        check("new record defaults to UPLOADING",
                new PendingOrderUpload().getPhase() == PendingOrderUpload.Phase.UPLOADING);

        // buildRenderingRecord carries the identifying identity, an empty product list, and
        // phase=RENDERING.
        PendingOrderUpload rendering =
                OrderUploadManager.buildRenderingRecord("O", "U", "Proj", "proj-1");
        check("buildRenderingRecord: phase RENDERING",
                rendering.getPhase() == PendingOrderUpload.Phase.RENDERING);
        check("buildRenderingRecord: identity captured",
                "O".equals(rendering.getOrderId()) && "U".equals(rendering.getUserId())
                        && "proj-1".equals(rendering.getProjectId()));
        check("buildRenderingRecord: no products yet",
                rendering.getProducts() != null && rendering.getProducts().isEmpty());

        // The RENDERING phase round-trips through JSON.
        File tmp = File.createTempFile("pending-rendering", ".json");
        tmp.deleteOnExit();
        PersistenceHandler.saveModel(rendering, tmp);
        PendingOrderUpload back = PersistenceHandler.loadModel(tmp, PendingOrderUpload.class);
        check("RENDERING round-trips",
                back != null && back.getPhase() == PendingOrderUpload.Phase.RENDERING);

        // Back-compat: a record JSON with no phase field must deserialize as UPLOADING.
        File legacy = File.createTempFile("pending-legacy-phase", ".json");
        legacy.deleteOnExit();
        // There is no phase field here. The default of UPLOADING must survive deserialization and
        // not come back as null.
        Files.writeString(legacy.toPath(),
                "{\"orderId\":\"O\",\"userId\":\"U\",\"projectId\":\"P\","
                        + "\"products\":[{\"productId\":\"b\",\"filePaths\":[\"/x.pdf\"]}]}");
        PendingOrderUpload loadedLegacy =
                PersistenceHandler.loadModel(legacy, PendingOrderUpload.class);
        check("legacy record (no phase) -> UPLOADING",
                loadedLegacy != null
                        && loadedLegacy.getPhase() == PendingOrderUpload.Phase.UPLOADING);

        // Reentrant-checkout decision: only a prior record for the SAME order counts as reentrant;
        // a different order is superseded; no record or no new order id is not reentrant.
        PendingOrderUpload prior =
                OrderUploadManager.buildRenderingRecord("A", "U", "P", "proj");
        check("reentrant: same orderId -> true (don't supersede)",
                OrderUploadManager.isReentrantCheckout(prior, "A"));
        check("reentrant: different orderId -> false (supersede)",
                !OrderUploadManager.isReentrantCheckout(prior, "B"));
        check("reentrant: no prior record -> false (nothing to supersede here)",
                !OrderUploadManager.isReentrantCheckout(null, "A"));
        check("reentrant: null new orderId -> false",
                !OrderUploadManager.isReentrantCheckout(prior, null));
    }

    // --- Upload name format (-01/-02 multi-file indexing) --------------

    private static void uploadNameFormat() {
        System.out.println("\n--- OrderFileUploader.buildUploadNames format ---");

        Product usb = stubProduct("ECOM7", Product.ProductType.USB, "3");
        // The expected name is <order>-<user>/<order>-<ecommerceId>-<slug>-v<version>-<productId>.
        // For example, with order "ORD", user "USER", ecommerce "ECOM7", USB and version "3", the
        // prefix is "ORD-USER/ORD-ECOM7-usb-v3-".
        String base = "ORD-USER/ORD-ECOM7-usb-v3-" + usb.getId();

        // Multi-file: each file gets a 2-digit index before its own extension.
        File[] multi = {new File("a.pdf"), new File("b.mp4")};
        List<String> multiNames = OrderFileUploader.buildUploadNames("ORD", "USER", usb, multi);
        check("multi: count matches files", multiNames.size() == 2);
        check("multi: first file -> -01 + ext", (base + "-01.pdf").equals(multiNames.get(0)));
        check("multi: second file -> -02 + ext", (base + "-02.mp4").equals(multiNames.get(1)));

        // Single-file: NO index suffix; just the file's extension appended.
        Product book = stubProduct("ECOM1", Product.ProductType.BOOK, "2");
        String bookBase = "ORD-USER/ORD-ECOM1-book-v2-" + book.getId();
        File[] one = {new File("x.zip")};
        List<String> oneName = OrderFileUploader.buildUploadNames("ORD", "USER", book, one);
        check("single: count is 1", oneName.size() == 1);
        // A single file gets no -01 suffix, so one book PDF maps to <base>.pdf.
        check("single: no -NN suffix, ext appended", (bookBase + ".zip").equals(oneName.get(0)));

        // The shared <order>-<user>/ directory prefix is preserved by buildUploadNames.
        check("name starts with orderId-userId/ directory",
                oneName.get(0).startsWith("ORD-USER/ORD-"));
    }

    // --- OrderUploadManager.buildRecord matches the upload names --------

    private static void buildRecordLogic() throws Exception {
        System.out.println("\n--- OrderUploadManager.buildRecord ---");
        final String orderId = "ORD";
        final String userId = "USER";

        Product book = stubProduct("1001", Product.ProductType.BOOK, "2");
        Product usb = stubProduct("2002", Product.ProductType.USB, "1");
        // BOX gets an empty ProductFiles, which resolves to no files. The record should therefore
        // hold 2 products, not 3.
        Product box = stubProduct("3003", Product.ProductType.BOX, "1"); // no files → skipped

        File bookPdf = tempFile("book", ".pdf");
        File zip1 = tempFile("files-01", ".zip");
        File zip2 = tempFile("files-02", ".zip");

        // Insertion order matters. buildRecord is expected to keep the map's order (book, then
        // usb), and the checks read products by index 0 and 1.
        Map<Product, OrderFileGenerator.ProductFiles> map = new LinkedHashMap<>();
        OrderFileGenerator.ProductFiles bookPf = new OrderFileGenerator.ProductFiles();
        bookPf.setBookFile(bookPdf);
        map.put(book, bookPf);

        OrderFileGenerator.ProductFiles usbPf = new OrderFileGenerator.ProductFiles();
        usbPf.setGiftBoxUsbFiles(new File[]{zip1, zip2});
        map.put(usb, usbPf);

        map.put(box, new OrderFileGenerator.ProductFiles()); // resolves to empty → skipped

        PendingOrderUpload rec = OrderUploadManager.buildRecord(
                orderId, userId, "Proj", "proj-1", map);

        check("buildRecord: order/user/project captured",
                orderId.equals(rec.getOrderId()) && userId.equals(rec.getUserId())
                        && "Proj".equals(rec.getProjectName())
                        && "proj-1".equals(rec.getProjectId()));
        check("buildRecord: phase UPLOADING (render done, resumable)",
                rec.getPhase() == PendingOrderUpload.Phase.UPLOADING);
        check("buildRecord: file-less Box product skipped", rec.getProducts().size() == 2);

        PendingOrderUpload.ProductUpload b = rec.getProducts().get(0);
        check("buildRecord: order preserved (book first)",
                Product.ProductType.BOOK.name().equals(b.getProductType()));
        check("buildRecord: book productId captured", book.getId().equals(b.getProductId()));
        check("buildRecord: book ecommerceId captured", "1001".equals(b.getEcommerceId()));
        check("buildRecord: book typeSlug captured", "book".equals(b.getTypeSlug()));
        check("buildRecord: book single name",
                b.getUploadNames().size() == 1
                        && b.getUploadNames().get(0).equals(
                        "ORD-USER/ORD-1001-book-v2-" + book.getId() + ".pdf"));
        // The stored path must be absolute so that a resume from another working directory can
        // still find the file.
        check("buildRecord: book path is absolute",
                b.getFilePaths().size() == 1
                        && new File(b.getFilePaths().get(0)).isAbsolute()
                        && b.getFilePaths().get(0).equals(bookPdf.getAbsolutePath()));

        PendingOrderUpload.ProductUpload u = rec.getProducts().get(1);
        check("buildRecord: usb second, two files",
                Product.ProductType.USB.name().equals(u.getProductType())
                        && u.getUploadNames().size() == 2
                        && u.getFilePaths().size() == 2);
        check("buildRecord: usb names get -01/-02 in order",
                u.getUploadNames().get(0).equals(
                        "ORD-USER/ORD-2002-usb-v1-" + usb.getId() + "-01.zip")
                        && u.getUploadNames().get(1).equals(
                        "ORD-USER/ORD-2002-usb-v1-" + usb.getId() + "-02.zip"));
        check("buildRecord: usb file paths in order",
                u.getFilePaths().get(0).equals(zip1.getAbsolutePath())
                        && u.getFilePaths().get(1).equals(zip2.getAbsolutePath()));
    }

    // --- Edit-since-render detection (lastModified comparison) --------

    private static void editDetection() throws Exception {
        System.out.println("\n--- isEditedSince + lastModified capture ---");

        Product b = stubProduct("1001", Product.ProductType.BOOK, "2");
        Product u = stubProduct("2002", Product.ProductType.USB, "1");

        // buildRecord snapshots each contributing product's lastModified.
        setLastModified(b, "rendered-at");
        Map<Product, OrderFileGenerator.ProductFiles> m = new LinkedHashMap<>();
        OrderFileGenerator.ProductFiles pf = new OrderFileGenerator.ProductFiles();
        pf.setBookFile(tempFile("book", ".pdf"));
        m.put(b, pf);
        // The book's lastModified was set before buildRecord, so the snapshot must be the value
        // seen at build time.
        PendingOrderUpload built = OrderUploadManager.buildRecord("O", "U", "P", "proj", m);
        check("buildRecord captures product lastModified snapshot",
                "rendered-at".equals(built.getProducts().get(0).getLastModified()));

        // A real on-disk save/load round-trip of this record must carry the snapshot.
        File rtTmp = File.createTempFile("pending-lastmod-rt", ".json");
        rtTmp.deleteOnExit();
        PersistenceHandler.saveModel(built, rtTmp);
        PendingOrderUpload reloaded =
                PersistenceHandler.loadModel(rtTmp, PendingOrderUpload.class);
        check("lastModified snapshot survives JSON round-trip",
                reloaded != null
                        && "rendered-at".equals(reloaded.getProducts().get(0).getLastModified()));

        // Now exercise isEditedSince against a fresh hand-built record keyed by product id.
        PendingOrderUpload rec = new PendingOrderUpload();
        rec.setProducts(Arrays.asList(pu("b", "t1"), pu("u", "t1")));
        setLastModified(b, "t1");
        setLastModified(u, "t1");

        Map<String, Product> live = new HashMap<>();
        live.put("b", b);
        live.put("u", u);
        check("unchanged: both lastModified match -> not edited",
                !OrderUploadManager.isEditedSince(rec, live::get));

        // Only b changes. One edited product is enough to report the whole record as edited.
        setLastModified(b, "t2"); // simulate a post-render edit
        check("edited: a product's lastModified advanced -> edited",
                OrderUploadManager.isEditedSince(rec, live::get));

        // Legacy record without a snapshot — null snapshot → unchanged.
        PendingOrderUpload legacy = new PendingOrderUpload();
        legacy.setProducts(Arrays.asList(pu("b", null)));
        check("legacy: null snapshot -> treated as unchanged",
                !OrderUploadManager.isEditedSince(legacy, live::get));

        // Product removed (MISSING_PRODUCT case): not reported as edited.
        PendingOrderUpload missing = new PendingOrderUpload();
        missing.setProducts(Arrays.asList(pu("gone", "t1")));
        check("missing live product -> not edited (handled as MISSING_PRODUCT)",
                !OrderUploadManager.isEditedSince(missing, id -> null));

        // Live product with no lastModified: not an edit.
        Product noTs = stubProduct("3003", Product.ProductType.BOOK, "1");
        PendingOrderUpload recNoTs = new PendingOrderUpload();
        recNoTs.setProducts(Arrays.asList(pu("x", "t1")));
        check("live lastModified null -> treated as unchanged",
                !OrderUploadManager.isEditedSince(recNoTs, id -> noTs));

        // Defensive: null record never throws / never reports edited.
        check("null record -> not edited (no NPE)", !OrderUploadManager.isEditedSince(null, id -> null));
    }

    /**
     * This builds a record entry with only an id and a snapshot, which is all isEditedSince reads
     * in these checks.
     */
    private static PendingOrderUpload.ProductUpload pu(String id, String lastModified) {
        PendingOrderUpload.ProductUpload p = new PendingOrderUpload.ProductUpload();
        p.setProductId(id);
        p.setLastModified(lastModified);
        return p;
    }

    private static void setLastModified(Product p, String value) throws Exception {
        // Writes the private BaseModel field directly.
        Field f = BaseModel.class.getDeclaredField("lastModified");
        f.setAccessible(true);
        f.set(p, value);
    }

    // --- Reconstruction round-trip + failure modes ---------------------

    private static void reconstructRoundTrip() throws Exception {
        System.out.println("\n--- buildRecord -> save -> load -> reconstructProductFiles ---");

        Product book = stubProduct("1001", Product.ProductType.BOOK, "2");
        Product usb = stubProduct("2002", Product.ProductType.USB, "1");

        File bookPdf = tempFile("book", ".pdf");
        File zip1 = tempFile("files-01", ".zip");
        File zip2 = tempFile("files-02", ".zip");

        Map<Product, OrderFileGenerator.ProductFiles> map = new LinkedHashMap<>();
        OrderFileGenerator.ProductFiles bookPf = new OrderFileGenerator.ProductFiles();
        bookPf.setBookFile(bookPdf);
        map.put(book, bookPf);
        OrderFileGenerator.ProductFiles usbPf = new OrderFileGenerator.ProductFiles();
        usbPf.setGiftBoxUsbFiles(new File[]{zip1, zip2});
        map.put(usb, usbPf);

        PendingOrderUpload rec = OrderUploadManager.buildRecord(
                "ORD", "USER", "Proj", "proj-1", map);

        // Round-trip through real JSON persistence.
        File tmp = File.createTempFile("pending-upload-rt", ".json");
        tmp.deleteOnExit();
        PersistenceHandler.saveModel(rec, tmp);
        PendingOrderUpload loaded = PersistenceHandler.loadModel(tmp, PendingOrderUpload.class);

        // Resolve each product from an "in-memory" lookup (both still exist + unchanged).
        Map<String, Product> byId = new HashMap<>();
        byId.put(book.getId(), book);
        byId.put(usb.getId(), usb);
        Function<String, Product> lookup = byId::get;

        OrderUploadManager.Reconstruction rc =
                OrderUploadManager.reconstructProductFiles(loaded, lookup);

        check("reconstruct: status OK", rc.status == OrderUploadManager.ReconstructStatus.OK);
        check("reconstruct: 2 products rebuilt",
                rc.productFiles != null && rc.productFiles.size() == 2);

        // The rebuilt names, fed through the shared naming path, must match the recorded names.
        boolean namesMatch = true;
        int idx = 0;
        for (Map.Entry<Product, OrderFileGenerator.ProductFiles> e : rc.productFiles.entrySet()) {
            File[] files = OrderFileUploader.filesForProduct(e.getKey(), e.getValue());
            List<String> rebuilt = OrderFileUploader.buildUploadNames("ORD", "USER", e.getKey(), files);
            List<PendingOrderUpload.ProductUpload> recProducts = loaded.getProducts();
            if (!rebuilt.equals(recProducts.get(idx).getUploadNames())) namesMatch = false;
            idx++;
        }
        check("reconstruct: rebuilt upload names match the persisted names", namesMatch);

        // Content mapping: book slot + usb list restored to the right files, in record order.
        Product[] keys = rc.productFiles.keySet().toArray(new Product[0]);
        check("reconstruct: book file restored to book slot",
                bookPdf.getAbsolutePath()
                        .equals(rc.productFiles.get(keys[0]).getBookFile().getAbsolutePath()));
        File[] usbFiles = rc.productFiles.get(keys[1]).getGiftBoxUsbFiles();
        check("reconstruct: usb files restored in order",
                usbFiles.length == 2
                        && usbFiles[0].getAbsolutePath().equals(zip1.getAbsolutePath())
                        && usbFiles[1].getAbsolutePath().equals(zip2.getAbsolutePath()));
    }

    private static void reconstructFailureModes() throws Exception {
        System.out.println("\n--- reconstructProductFiles failure modes ---");

        Product book = stubProduct("1001", Product.ProductType.BOOK, "2");
        File bookPdf = tempFile("book", ".pdf");

        Map<Product, OrderFileGenerator.ProductFiles> map = new LinkedHashMap<>();
        OrderFileGenerator.ProductFiles pf = new OrderFileGenerator.ProductFiles();
        pf.setBookFile(bookPdf);
        map.put(book, pf);
        PendingOrderUpload rec = OrderUploadManager.buildRecord(
                "ORD", "USER", "Proj", "proj-1", map);

        // (a) A recorded product is GONE from the live project.
        OrderUploadManager.Reconstruction missingProduct =
                OrderUploadManager.reconstructProductFiles(rec, id -> null);
        check("reconstruct: missing product -> MISSING_PRODUCT",
                missingProduct.status == OrderUploadManager.ReconstructStatus.MISSING_PRODUCT
                        && book.getId().equals(missingProduct.detail));

        // (b) A recorded file was DELETED from disk.
        bookPdf.delete();
        Map<String, Product> byId = new HashMap<>();
        byId.put(book.getId(), book);
        OrderUploadManager.Reconstruction missingFile =
                OrderUploadManager.reconstructProductFiles(rec, byId::get);
        check("reconstruct: missing file -> MISSING_FILE",
                missingFile.status == OrderUploadManager.ReconstructStatus.MISSING_FILE
                        && missingFile.detail != null && missingFile.detail.endsWith(".pdf"));

        // (c) Record with no products at all.
        PendingOrderUpload empty = new PendingOrderUpload();
        // byId still maps the book, so EMPTY is caused only by the empty product list and not by a
        // failed lookup.
        empty.setProducts(new ArrayList<>());
        OrderUploadManager.Reconstruction emptyRc =
                OrderUploadManager.reconstructProductFiles(empty, byId::get);
        check("reconstruct: no products -> EMPTY",
                emptyRc.status == OrderUploadManager.ReconstructStatus.EMPTY);

        // (d) A product entry with no recorded files must surface as MISSING_FILE rather than
        // resolve to an empty ProductFiles.
        PendingOrderUpload noFiles = new PendingOrderUpload();
        PendingOrderUpload.ProductUpload puNoFiles = new PendingOrderUpload.ProductUpload();
        puNoFiles.setProductId(book.getId());
        puNoFiles.setProductType(Product.ProductType.BOOK.name());
        // An explicitly empty list is set here, unlike a legacy record that has no filePaths field
        // at all. The expected status is MISSING_FILE, with the product id in detail.
        puNoFiles.setFilePaths(new ArrayList<>()); // no files recorded
        noFiles.setProducts(Arrays.asList(puNoFiles));
        OrderUploadManager.Reconstruction noFilesRc =
                OrderUploadManager.reconstructProductFiles(noFiles, byId::get);
        check("reconstruct: product with empty filePaths -> MISSING_FILE (no crash)",
                noFilesRc.status == OrderUploadManager.ReconstructStatus.MISSING_FILE
                        && noFilesRc.detail != null && noFilesRc.detail.contains(book.getId()));
    }

    // --- Close-with-active-upload warning decision ----------------------

    private static void closeWarningLogic() {
        System.out.println("\n--- OrderUploadManager.shouldWarnOnClose ---");
        // Start from a known-empty registry for deterministic decisions.
        OrderUploadManager.markInactive("p1");
        OrderUploadManager.markInactive("p2");

        // No active uploads -> never warn, regardless of which project closes.
        check("no active uploads -> no warning (last window)",
                !OrderUploadManager.shouldWarnOnClose(true, "p1"));
        check("no active uploads -> no warning (non-last)",
                !OrderUploadManager.shouldWarnOnClose(false, "p1"));

        // p1 starts uploading: the registry now holds it.
        OrderUploadManager.markActive("p1", () -> { });
        // The no-op teardown is enough for this test, because nothing here calls abandonForEdit.
        check("registry: isActive reflects markActive", OrderUploadManager.isActive("p1"));
        check("registry: hasActiveUploads true", OrderUploadManager.hasActiveUploads());

        // A non-last close warns ONLY for the project being uploaded; closing an unrelated project
        // while p1 uploads must NOT warn.
        check("non-last close of the uploading project warns",
                OrderUploadManager.shouldWarnOnClose(false, "p1"));
        check("non-last close of a different project does NOT warn",
                !OrderUploadManager.shouldWarnOnClose(false, "p2"));
        check("non-last close with null project does NOT warn",
                !OrderUploadManager.shouldWarnOnClose(false, null));

        // Last-window close warns for ANY active project.
        check("last-window close warns for a DIFFERENT active project (checks all)",
                OrderUploadManager.shouldWarnOnClose(true, "p2"));
        check("last-window close warns even with null closing project",
                OrderUploadManager.shouldWarnOnClose(true, null));

        // Once p1 is no longer active, no uploads are tracked.
        OrderUploadManager.markInactive("p1");
        check("registry: markInactive clears it", !OrderUploadManager.isActive("p1"));
        check("all inactive -> hasActiveUploads false", !OrderUploadManager.hasActiveUploads());
    }

    // --- Confirm-then-abandon edit-path guard -------------------------

    private static void editGuardLogic() {
        System.out.println("\n--- OrderUploadManager.hasInFlightUpload / abandonForEdit (active path) ---");
        // This resets pEdit in the static registry. No record is saved under pEdit, so in-flight
        // can only come from markActive.
        OrderUploadManager.markInactive("pEdit");

        // Nothing active + no record → nothing to abandon.
        check("hasInFlightUpload false when nothing active/pending",
                !OrderUploadManager.hasInFlightUpload("pEdit"));

        // An active upload registers a teardown; the guard reports in-flight, and abandonForEdit runs
        // that teardown (which marks the project inactive).
        boolean[] tornDown = {false};
        // The teardown marks the project inactive itself. The later check that the project is
        // inactive therefore passes only because this callback ran, so keep the two in step.
        OrderUploadManager.markActive("pEdit", () -> {
            tornDown[0] = true;
            OrderUploadManager.markInactive("pEdit");
        });
        check("hasInFlightUpload true while active", OrderUploadManager.hasInFlightUpload("pEdit"));
        OrderUploadManager.abandonForEdit("pEdit");
        check("abandonForEdit ran the registered teardown", tornDown[0]);
        check("abandonForEdit left the project inactive", !OrderUploadManager.isActive("pEdit"));
    }

    // --- Record lifecycle guards (resume must not resurrect a cancelled/completed order) ----

    /**
     * Pins the {@link OrderUploadManager} record lifecycle guarantees:
     *
     * <ol>
     *   <li>a cleared (completed) record is NOT {@link OrderUploadManager#hasInFlightUpload
     *       in-flight}; conversely a present record for a project with no live upload IS in-flight;
     *       and
     *   <li>{@link OrderUploadManager#persistFileCompletion} NEVER resurrects a cleared or
     *       markInactive (cancelled) record.
     * </ol>
     *
     * Runs against a throwaway app-data dir.
     */
    private static void recordLifecycleGuards() throws Exception {
        System.out.println("\n--- OrderUploadManager record lifecycle (resume guard) ---");

        // This is a fresh directory, so no record from a real run or an earlier run can make
        // hasInFlightUpload report true.
        File appData = Files.createTempDirectory("pending-upload-lifecycle").toFile();
        Field f =
                PersistenceHandler.class.getDeclaredField("appDataDir");
        f.setAccessible(true);
        // The field is static, so the receiver passed to set is null. Every later
        // PersistenceHandler path, including project directories and record files, now resolves
        // under the temp dir. It is never restored, which is why this test runs last in main.
        f.set(null, appData);

        String pid = "proj-lifecycle";
        // Start from a clean slate for this project (not active, no lingering record).
        OrderUploadManager.markInactive("proj-lifecycle");
        // This clears any record already in the redirected app-data dir, so the first in-flight
        // check starts from "no record".
        OrderUploadManager.clearRecord("proj-lifecycle");
        // This makes sure the project directory exists under the temp app-data dir before
        // saveRecord writes into it.
        PersistenceHandler.getProjectDirectory("proj-lifecycle").mkdirs();

        // --- in-flight iff a file-bearing record is persisted ---------------------------------
        check("no record + not active → not in-flight",
                !OrderUploadManager.hasInFlightUpload("proj-lifecycle"));

        // an order WITH files → buildRecord is non-empty → saveRecord persists it
        Product book = stubProduct("1001", Product.ProductType.BOOK, "2");
        File bookPdf = tempFile("book", ".pdf");
        Map<Product, OrderFileGenerator.ProductFiles> map = new LinkedHashMap<>();
        OrderFileGenerator.ProductFiles pf = new OrderFileGenerator.ProductFiles();
        pf.setBookFile(bookPdf);
        map.put(book, pf);
        PendingOrderUpload rec =
                OrderUploadManager.buildRecord("ORD", "USER", "Proj", "proj-lifecycle", map);
        OrderUploadManager.saveRecord(rec);

        check("persisted record → in-flight even when not active in this session",
                OrderUploadManager.hasInFlightUpload("proj-lifecycle"));
        check("persisted record loads back",
                OrderUploadManager.loadRecord("proj-lifecycle") != null);

        // complete the order → clearRecord → no longer in-flight, so a completed order is never resumed
        OrderUploadManager.clearRecord("proj-lifecycle");
        check("cleared record → not in-flight (a completed order won't resume)",
                !OrderUploadManager.hasInFlightUpload("proj-lifecycle"));
        check("cleared record loads as null",
                OrderUploadManager.loadRecord("proj-lifecycle") == null);

        // --- persistFileCompletion is gated & never resurrects -------------------------------
        // cancelled (inactive): a late completion callback must not write the record back.
        OrderUploadManager.markInactive("proj-lifecycle");
        // rec is still the in-memory object from before clearRecord. Only the inactive gate stops
        // the write, because the record on disk is already gone.
        OrderUploadManager.persistFileCompletion(rec, "late-after-cancel.zip");
        check("persistFileCompletion no-ops when inactive (cancelled) — no resurrection",
                OrderUploadManager.loadRecord("proj-lifecycle") == null);

        // gated on the record file existing: a late callback after clearRecord, even if still
        // active, must not resurrect a record
        OrderUploadManager.markActive("proj-lifecycle", () -> { });
        OrderUploadManager.persistFileCompletion(rec, "late-after-clear.zip");
        check("persistFileCompletion no-ops when record file is gone — no resurrection",
                OrderUploadManager.loadRecord("proj-lifecycle") == null);

        // happy path: active + record present → the completion IS persisted
        OrderUploadManager.saveRecord(rec);
        OrderUploadManager.persistFileCompletion(rec, "done-1.zip");
        PendingOrderUpload afterActive = OrderUploadManager.loadRecord("proj-lifecycle");
        check("persistFileCompletion writes the record while active + record present",
                afterActive != null
                        && afterActive.getCompletedUploadNames().contains("done-1.zip"));
        // This leaves the static registry empty for anything that runs after this test.
        OrderUploadManager.markInactive("proj-lifecycle");
    }

    // --- helpers ---------------------------------------------------------

    /**
     * A minimal concrete {@link Product} with a stubbed ecommerce ID, type, and version so the
     * upload-name math and slot resolution are exercised without constructing a full persisted
     * product.
     */
    private static Product stubProduct(String ecommerceId, Product.ProductType type, String version) {
        // This anonymous subclass overrides only the values that the naming and slot code read.
        // getId still comes from Product itself, so the tests always build expected names from
        // getId() and never hard-code them.
        return new Product("stub", "stub") {
            @Override public String getEcommerceId() { return ecommerceId; }
            @Override public ProductType getType() { return type; }
            @Override public String getProductVersion() { return version; }
        };
    }

    /**
     * Each file is deleted on exit, so repeated runs do not pile up temp files. Case (b) in
     * reconstructFailureModes deletes its file early on purpose.
     */
    private static File tempFile(String prefix, String suffix) throws Exception {
        File f = File.createTempFile(prefix, suffix);
        f.deleteOnExit();
        return f;
    }

    /**
     * A failing check is counted and printed but does not stop the run, so one run reports every
     * failure.
     */
    private static void check(String label, boolean ok) {
        if (ok) {
            passed++;
            System.out.println("  PASS: " + label);
        } else {
            failed++;
            System.out.println("  FAIL: " + label);
        }
    }
}
