package com.cyverel.components.cart;

import com.cyverel.ApplicationController;
import com.cyverel.components.ProgressPane;
import com.cyverel.components.project.ProjectController;
import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.cart.PendingOrderUpload;
import com.cyverel.models.product.Product;
import com.cyverel.models.project.Project;
import com.cyverel.utils.NotificationFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OrderUploadManager
{
    private static final Logger LOGGER = LoggerFactory.getLogger(OrderUploadManager.class);

    private static final String FILE_NAME_PENDING_UPLOAD = "pending-upload.json";

    private OrderUploadManager() {}

    // Projects whose order upload is currently running in this process,
    // mapped to the callback that abandons it. ConcurrentHashMap so
    // markActive/markInactive are safe from the upload's background threads.
    private static final Map<String, Runnable> activeUploads = new ConcurrentHashMap<>();

    /** Marks an upload in-flight for the project, with the callback that abandons it. */
    public static void markActive(String projectId, Runnable abandonAction)
    {
        if (projectId != null) {
            // A null callback is replaced with a no-op. The map can then hold a non-null value for
            // every key, which ConcurrentHashMap requires, and abandonForEdit never has to check
            // for null.
            activeUploads.put(projectId, abandonAction != null ? abandonAction : () -> {});
        }
    }

    /** Marks the project's upload as no longer running. */
    public static void markInactive(String projectId)
    {
        if (projectId != null) {
            activeUploads.remove(projectId);
        }
    }

    public static boolean isActive(String projectId)
    {
        return projectId != null && activeUploads.containsKey(projectId);
    }

    public static boolean hasActiveUploads()
    {
        return !activeUploads.isEmpty();
    }

    /**
     * A project has an in-flight order upload if one is running in this process or a
     * pending-upload.json record exists on disk.
     */
    public static boolean hasInFlightUpload(String projectId)
    {
        if (projectId == null) {
            return false;
        }

        // The on-disk record also covers an upload paused with Resume Later or cut off by an exit,
        // which is no longer active in this process.
        return isActive(projectId) || recordFile(projectId).exists();
    }

    /**
     * Abandons any in-flight order for {@code projectId} so a cart edit can proceed.
     *
     * <p>A running upload is abandoned through its registered callback. Otherwise, if a
     * record exists on disk, its order is queued for cancellation and its generated files
     * are deleted; the record is then removed.
     */
    public static void abandonForEdit(String projectId)
    {
        if (projectId == null) {
            return;
        }

        // A running upload takes precedence: its abandon callback cancels the order and clears the
        // record itself, so the disk path is skipped to avoid a second cancellation.
        Runnable active = activeUploads.get(projectId);
        if (active != null) {
            active.run();
            return;
        }

        PendingOrderUpload record = loadRecord(projectId);
        // No record means there is no known order to cancel.
        if (record != null) {
            cancelOrderQuietly(record.getOrderId(), record.getUserId());
            deleteGeneratedFiles(record);
        }
        // This runs even when loadRecord returned null, so a record file that exists but cannot be
        // parsed is still deleted.
        clearRecord(projectId);
    }

    /**
     * True when closing should warn. When {@code lastWindow} is true every running upload
     * counts, since closing the last window ends the application; otherwise only the
     * closing project's upload does.
     */
    public static boolean shouldWarnOnClose(boolean lastWindow, String closingProjectId)
    {
        // When the last window closes, the application ends, which interrupts every running
        // upload, not only the one for this project.
        return lastWindow ? hasActiveUploads() : isActive(closingProjectId);
    }

    private static File recordFile(String projectId)
    {
        return new File(PersistenceHandler.getProjectDirectory(projectId), FILE_NAME_PENDING_UPLOAD);
    }

    /** Builds a pending-upload record in the uploading phase from the generated product files. */
    public static PendingOrderUpload buildRecord(String orderId, String userId, String projectName,
                                                 String projectId, Map<Product, OrderFileGenerator.ProductFiles> productFiles)
    {
        PendingOrderUpload record = new PendingOrderUpload();
        record.setOrderId(orderId);
        record.setUserId(userId);
        record.setProjectName(projectName);
        record.setProjectId(projectId);

        record.setPhase(PendingOrderUpload.Phase.UPLOADING);

        List<PendingOrderUpload.ProductUpload> products = new ArrayList<>();

        // Products that have no existing files are skipped, so the record can end up with fewer
        // products than productFiles contains, or with none.
        for (Map.Entry<Product, OrderFileGenerator.ProductFiles> entry : productFiles.entrySet()) {
            Product product = entry.getKey();
            File[] files = OrderFileUploader.filesForProduct(product, entry.getValue());
            if (files == null || files.length == 0) {
                continue;
            }

            List<File> valid = new ArrayList<>();
            for (File f : files) {
                if (f != null && f.exists()) {
                    valid.add(f);
                }
            }
            if (valid.isEmpty()) {
                continue;
            }

            File[] validFiles = valid.toArray(new File[0]);
            // Upload names are built only from files that exist, so each name lines up with a path
            // at the same index in filePaths.
            List<String> uploadNames = OrderFileUploader.buildUploadNames(orderId, userId, product, validFiles);

            List<String> filePaths = new ArrayList<>();
            for (File f : validFiles) {
                filePaths.add(f.getAbsolutePath());
            }

            PendingOrderUpload.ProductUpload pu = new PendingOrderUpload.ProductUpload();
            pu.setProductId(product.getId());
            pu.setEcommerceId(product.getEcommerceId());
            pu.setProductType(product.getType().name());
            pu.setTypeSlug(product.getType().getSlug());
            pu.setProductVersion(product.getProductVersion());
            pu.setLastModified(product.getLastModified());
            pu.setUploadNames(uploadNames);
            pu.setFilePaths(filePaths);
            products.add(pu);
        }

        record.setProducts(products);

        return record;
    }

    /**
     * Builds a placeholder record for a checkout's render phase, before any files exist.
     * Its phase is {@link PendingOrderUpload.Phase#RENDERING} and it has no products, so
     * {@link #hasInFlightUpload} also covers the render phase. On restart,
     * {@link #checkAndResume} cancels such an order instead of offering a resume.
     */
    public static PendingOrderUpload buildRenderingRecord(String orderId, String userId, String projectName,
                                                          String projectId)
    {
        PendingOrderUpload record = new PendingOrderUpload();
        record.setOrderId(orderId);
        record.setUserId(userId);
        record.setProjectName(projectName);
        record.setProjectId(projectId);

        record.setPhase(PendingOrderUpload.Phase.RENDERING);

        return record;
    }

    /**
     * Abandons the project's prior in-flight order when a new checkout starts, unless the
     * new checkout is for that same order.
     */
    public static void supersedePriorOrder(String projectId, String newOrderId)
    {
        if (!hasInFlightUpload(projectId)) {
            return;
        }

        // A checkout that is re-entered for the same order keeps its record and its running
        // upload. Abandoning here would cancel the order that is being checked out.
        if (isReentrantCheckout(loadRecord(projectId), newOrderId)) {
            return;
        }

        LOGGER.info("Superseding prior in-flight order for project {} (new checkout {})", projectId, newOrderId);
        abandonForEdit(projectId);
    }

    /** True when the new checkout is for the order already recorded. */
    static boolean isReentrantCheckout(PendingOrderUpload prior, String newOrderId)
    {
        return prior != null && newOrderId != null && newOrderId.equals(prior.getOrderId());
    }

    public static void saveRecord(PendingOrderUpload record)
    {
        if (record == null || record.getProjectId() == null) {
            return;
        }
        PersistenceHandler.saveModel(record, recordFile(record.getProjectId()));
    }

    // Guards persistFileCompletion against clearRecord()'s delete, so a completion
    // callback landing after abandonment never recreates a deleted record file.
    private static final Object RECORD_IO_LOCK = new Object();

    /**
     * Adds one completed upload name to the record and saves it, but only while the
     * upload is still active and its record file still exists.
     */
    static void persistFileCompletion(PendingOrderUpload record, String uploadName)
    {
        final String projectId = record == null ? null : record.getProjectId();
        if (projectId == null) {
            return;
        }

        synchronized (RECORD_IO_LOCK) {
            // Both checks happen under the lock, which makes the existence check and the save
            // atomic with respect to clearRecord. Without the lock, a completion could pass the
            // check, then clearRecord could delete the file, and the save would bring it back.
            if (!isActive(projectId) || !recordFile(projectId).exists()) {
                return;
            }
            record.addCompletedUploadName(uploadName);
            saveRecord(record);
        }
    }

    public static PendingOrderUpload loadRecord(String projectId)
    {
        if (projectId == null) {
            return null;
        }
        return PersistenceHandler.loadModel(recordFile(projectId), PendingOrderUpload.class);
    }

    public static void clearRecord(String projectId)
    {
        if (projectId == null) {
            return;
        }

        synchronized (RECORD_IO_LOCK) {
            File f = recordFile(projectId);
            // A failed delete is only logged. The file stays, so hasInFlightUpload keeps reporting
            // it until some later clear succeeds.
            if (f.exists() && !f.delete()) {
                LOGGER.warn("Failed to delete pending-upload record: {}", f.getAbsolutePath());
            }
        }
    }

    /**
     * Checks the opened project for an interrupted order upload and either offers to
     * resume it or cancels it when it can no longer be finished.
     */
    public static void checkAndResume(ProjectController projectController)
    {
        if (projectController == null || projectController.getProject() == null) {
            return;
        }

        final Project project = projectController.getProject();
        final String projectId = project.getId();

        // A running upload owns this project and its record; leave both alone.
        if (isActive(projectId)) {
            return;
        }

        final PendingOrderUpload record = loadRecord(projectId);
        if (record == null) {
            // File present but unparseable: drop it so it isn't hit on every open.
            if (recordFile(projectId).exists()) {
                LOGGER.warn("Clearing unparseable pending-upload record for project {}", projectId);
                clearRecord(projectId);
            }
            return;
        }

        if (record.getPhase() == PendingOrderUpload.Phase.RENDERING) {
            // Interrupted during rendering: there is nothing to upload, so cancel the order.
            LOGGER.warn("Order {} for project {} was abandoned during render — cancelling (nothing to resume)",
                      record.getOrderId(), projectId);
            cancelOrderQuietly(record.getOrderId(), record.getUserId());
            clearRecord(projectId);
            return;
        }

        // A record in the uploading phase with no products has nothing to upload, so its order is
        // cancelled and the record is dropped.
        if (record.getProducts() == null || record.getProducts().isEmpty()) {
            if (recordFile(projectId).exists()) {
                LOGGER.warn("Clearing unusable pending-upload record for project {}", projectId);
                cancelOrderQuietly(record.getOrderId(), record.getUserId());
                clearRecord(projectId);
            }
            return;
        }

        // Rebuild the per-product files; a missing product or file means the order
        // can't be finished, so it is cancelled and a new checkout is offered.
        final Reconstruction rc = reconstructProductFiles(record, projectController::getProduct);
        switch (rc.status)
        {
            case MISSING_PRODUCT:
                LOGGER.warn("Cannot resume upload — product {} no longer exists in project {}", rc.detail, projectId);
                discardAndOfferRestart(projectController, record, projectId, "Your Design Changed",
                            "A product that was part of this order is no longer in the project, so that order can't be finished as it was — it has been cancelled and the hold on your card is being released.\n\nStart a new checkout to order the current version of your project.");
                return;
            case MISSING_FILE:
                LOGGER.warn("Cannot resume upload — missing file {} for project {}", rc.detail, projectId);
                discardAndOfferRestart(projectController, record, projectId, "Order Files Missing",
                            "The prepared order files for this project are no longer on your computer, so that order can't be finished — it has been cancelled and the hold on your card is being released.\n\nStart a new checkout to order your project.");
                return;
            case EMPTY:
                discardUnresumable(record, projectId);
                return;
            default:
                break;
        }

        // Compare each product's recorded lastModified with the live product.
        if (isEditedSince(record, projectController::getProduct)) {
            LOGGER.info("Project {} was edited since order {} was prepared — cancelling, offering restart", projectId, record.getOrderId());
            discardAndOfferRestart(projectController, record, projectId, "Your Design Changed",
                        "This project has changed since its last order was prepared, so that order can't be finished as it was — it has been cancelled and the hold on your card is being released.\n\nStart a new checkout to order the current version of your project.");
            return;
        }

        // The resume dialog is modal, so it is posted to the FX thread rather than shown from this
        // call.
        Platform.runLater(() -> promptAndResume(projectController, record, rc.productFiles));
    }

    /**
     * True when any recorded product's lastModified differs from the live product found
     * through {@code productLookup}.
     */
    static boolean isEditedSince(PendingOrderUpload record, java.util.function.Function<String, Product> productLookup)
    {
        if (record == null || record.getProducts() == null) {
            return false;
        }

        for (PendingOrderUpload.ProductUpload pu : record.getProducts()) {
            String recorded = pu.getLastModified();
            Product live = productLookup.apply(pu.getProductId());
            if (recorded != null && live != null && live.getLastModified() != null
                        && !recorded.equals(live.getLastModified())) {
                return true;
            }
        }

        return false;
    }

    /** Outcome of rebuilding uploadable files from a record's recorded paths. */
    enum ReconstructStatus { OK, MISSING_PRODUCT, MISSING_FILE, EMPTY }

    static final class Reconstruction
    {
        final ReconstructStatus status;
        final java.util.Map<Product, OrderFileGenerator.ProductFiles> productFiles;
        final String detail; // offending product id, file path or reason, for logging

        private Reconstruction(ReconstructStatus status,
                               java.util.Map<Product, OrderFileGenerator.ProductFiles> productFiles,
                               String detail)
        {
            this.status = status;
            this.productFiles = productFiles;
            this.detail = detail;
        }
    }

    /**
     * Rebuilds the per-product file sets from the record, checking that every recorded
     * product still exists and every recorded file is still on disk.
     */
    static Reconstruction reconstructProductFiles(PendingOrderUpload record,
                                                  java.util.function.Function<String, Product> productLookup)
    {
        // LinkedHashMap keeps the products in the order they were recorded.
        java.util.Map<Product, OrderFileGenerator.ProductFiles> productFiles = new LinkedHashMap<>();

        for (PendingOrderUpload.ProductUpload pu : record.getProducts()) {
            Product product = productLookup.apply(pu.getProductId());
            if (product == null) {
                return new Reconstruction(ReconstructStatus.MISSING_PRODUCT, null, pu.getProductId());
            }

            List<File> files = new ArrayList<>();
            // All recorded paths have to exist. A single missing file stops the rebuild and
            // returns that path as the detail.
            for (String path : pu.getFilePaths()) {
                File f = new File(path);
                if (!f.exists()) {
                    return new Reconstruction(ReconstructStatus.MISSING_FILE, null, path);
                }
                files.add(f);
            }

            // A recorded product with no files can't be uploaded; treat it as missing.
            if (files.isEmpty()) {
                return new Reconstruction(ReconstructStatus.MISSING_FILE, null,
                                          "no files recorded for product " + pu.getProductId());
            }

            OrderFileGenerator.ProductFiles pf = new OrderFileGenerator.ProductFiles();
            // A book, flip pad or gift note uses only the first recorded file. USB keeps every
            // file. Any other type gets an empty ProductFiles but is still added to the map.
            switch (product.getType())
            {
                case BOOK:
                    pf.setBookFile(files.get(0));
                    break;
                case FLIP_PAD:
                    pf.setFlipPadFile(files.get(0));
                    break;
                case GIFT_NOTE:
                    pf.setGiftNoteFile(files.get(0));
                    break;
                case USB:
                    pf.setGiftBoxUsbFiles(files.toArray(new File[0]));
                    break;
                default:
                    break;
            }
            productFiles.put(product, pf);
        }

        // This is reached only when the record lists no products at all, because every recorded
        // product either adds an entry or returns earlier.
        if (productFiles.isEmpty()) {
            return new Reconstruction(ReconstructStatus.EMPTY, null, null);
        }
        return new Reconstruction(ReconstructStatus.OK, productFiles, null);
    }

    private static void promptAndResume(ProjectController projectController, PendingOrderUpload record,
                                        Map<Product, OrderFileGenerator.ProductFiles> productFiles)
    {
        Window owner = projectController.getOwnerWindow();
        String projectId = projectController.getProject().getId();

        ButtonType resume = new ButtonType("Resume");
        ButtonType startNew = new ButtonType("Start New");
        ButtonType cancelOrder = new ButtonType("Cancel Order");

        // Closing the dialog without a choice leaves the record for the next open.
        Optional<ButtonType> choice = NotificationFactory.builder()
            .title("Resume Order Upload")
            .buttons(cancelOrder, startNew, resume)
            .message("An order upload for this project was interrupted before it finished, and your design hasn't changed since — so you can finish uploading it.\n\n" +
                     "Resume to finish this order, Start New to cancel it and begin a fresh checkout, or Cancel Order to cancel it. Close this to be asked again next time you open the project.")
            .owner(owner)
            .show();

        if (choice.isPresent() && choice.get() == resume) {
            startUpload(projectController, record, productFiles, owner);
        }
        else if (choice.isPresent() && choice.get() == startNew) {
            discardUnresumable(record, projectId);
            launchCheckout(projectController);
        }
        else if (choice.isPresent() && choice.get() == cancelOrder) {
            // The order is cancelled only after a second confirmation. If the user chooses Keep
            // Order, the record stays and the prompt appears again on the next open.
            confirmAndCancelOrder(record, projectId, owner);
        }
    }

    private static void confirmAndCancelOrder(PendingOrderUpload record, String projectId, Window owner)
    {
        ButtonType cancelIt = new ButtonType("Cancel Order");
        ButtonType keep = new ButtonType("Keep Order");

        Optional<ButtonType> confirm = NotificationFactory.builder()
            .title("Cancel Order?")
            .buttons(keep, cancelIt)
            .message("This cancels the order for good — you'll need to go through checkout again to reorder.\n\n" +
                     "Cancel the order?")
            .owner(owner)
            .type(Alert.AlertType.WARNING)
            .show();

        if (confirm.isPresent() && confirm.get() == cancelIt) {
            discardUnresumable(record, projectId);
            NotificationFactory.builder()
                .title("Order Cancelled")
                .message("Your order has been cancelled. You can start a new order from this project whenever you're ready.")
                .owner(owner)
                .show();
        }
    }

    // ── Upload run (restored order) ───────────────────────────────────────────────

    private static void startUpload(ProjectController projectController, PendingOrderUpload record,
                                    Map<Product, OrderFileGenerator.ProductFiles> productFiles, Window owner)
    {
        Project project = projectController.getProject();
        String projectId = project.getId();
        String orderId = record.getOrderId();
        String userId = record.getUserId();
        String projectName = record.getProjectName();

        ProgressPane progressPane = ProgressPane.createInDialog(owner, "Resume Order Upload", true, null);
        progressPane.setHeaderText("Uploading order files...");
        progressPane.setSubHeaderText("");
        progressPane.setUseFileAttributesForLabels(true);
        progressPane.setProgress(0L);
        progressPane.showProgressBar(true);
        progressPane.showPauseResumeButton(true);
        progressPane.showResilienceNote(true);

        // This is a one-element array so the cancel and resume-later lambdas, which are created
        // before the uploader exists, can reach it later.
        final OrderFileUploader[] uploaderHolder = new OrderFileUploader[1];

        // success path
        final Runnable onSuccess = () -> {
            project.addOrderId(orderId);
            // The record is cleared before markInactive, so checkAndResume never sees an inactive
            // project whose record still exists for an order that already succeeded.
            clearRecord(projectId);
            deleteGeneratedFiles(record);
            markInactive(projectId);

            Platform.runLater(() -> {
                // If the user asked to exit after submitting, the application shuts down once the
                // order has been recorded and its files deleted.
                if (progressPane.exitAfterSubmit()) {
                    ApplicationController.getInstance().exit();
                }
                else {
                    progressPane.showProgressBar(false);
                    progressPane.showPauseResumeButton(false);
                    progressPane.showResilienceNote(false);
                    progressPane.showExitAfterSubmit(false);
                    progressPane.setOnCancel(null);
                    // Clearing the cancel and resume-later handlers once the upload has succeeded
                    // means those buttons can no longer cancel or record an order that is already
                    // complete.
                    progressPane.setOnResumeLater(null);
                    progressPane.setHeaderText("Order files uploaded successfully!");
                    progressPane.setSubHeaderText("Your order is now complete.");
                }
            });
        };

        // error path
        final Consumer<Exception> errorHandler = e -> {
            LOGGER.error("Resume upload failed for project {} (order {})", projectId, orderId, e);
            // markInactive comes before clearRecord, so any later persistFileCompletion finds the
            // project inactive and cannot write the record back.
            markInactive(projectId);
            cancelOrderQuietly(orderId, userId);
            clearRecord(projectId);
            deleteGeneratedFiles(record);

            Platform.runLater(() -> {
                progressPane.close();
                NotificationFactory.builder()
                    .title("Error Resuming Upload")
                    .message("We ran into a problem finishing your order upload, so the order was cancelled. You can try the order again, or contact us using the Support option in the main menu. Order ID: " + orderId)
                    .owner(owner)
                    .type(Alert.AlertType.ERROR)
                    .setStackTrace(e)
                    .show();
            });
        };

        // The same callback is used by the Cancel button and by abandonForEdit. It stops the
        // uploader, cancels the order, and removes both the record and the generated files.
        final Runnable onCancel = () -> {
            OrderFileUploader uploader = uploaderHolder[0];
            if (uploader != null) {
                uploader.cancelUpload();
            }
            markInactive(projectId);
            cancelOrderQuietly(orderId, userId);
            clearRecord(projectId);
            deleteGeneratedFiles(record);
            Platform.runLater(progressPane::close);
        };
        progressPane.setOnCancel(onCancel);

        // Stops the uploader but keeps the record, so the upload can be resumed the
        // next time the project is opened.
        final Runnable onResumeLater = () -> {
            OrderFileUploader uploader = uploaderHolder[0];
            if (uploader != null) {
                uploader.stopForResumeLater();
            }
            // The record file and the generated files are kept, so the next checkAndResume can
            // offer a resume.
            markInactive(projectId);
            Platform.runLater(() -> {
                progressPane.close();
                NotificationFactory.builder()
                    .title("Upload Paused")
                    .message("Your upload has been paused. Reopen this project when you're ready to finish uploading your order.")
                    .owner(owner)
                    .show();
            });
        };
        progressPane.setOnResumeLater(onResumeLater);

        progressPane.show();

        OrderFileUploader uploader = new OrderFileUploader(orderId, userId, projectName, productFiles,
                                                           onSuccess, errorHandler);

        // Products without an id or without upload names are left out of this map.
        java.util.Map<String, java.util.List<String>> persistedUploadNames = new LinkedHashMap<>();
        for (PendingOrderUpload.ProductUpload pu : record.getProducts()) {
            if (pu.getProductId() != null && pu.getUploadNames() != null) {
                persistedUploadNames.put(pu.getProductId(), pu.getUploadNames());
            }
        }
        uploader.setPersistedUploadNames(persistedUploadNames);
        // Names that were recorded as completed before the interruption are passed in together
        // with the persisted upload names.
        uploader.setCompletedUploadNames(record.getCompletedUploadNames());
        // Each finished file is saved to the record, so a later resume does not upload it again.
        uploader.setOnFileCompleted(uploadName -> persistFileCompletion(record, uploadName));
        uploaderHolder[0] = uploader;

        // Mark active before the upload starts, with cancel as the abandon action.
        markActive(projectId, onCancel);

        uploader.uploadFiles(progressPane);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────────

    private static void discardUnresumable(PendingOrderUpload record, String projectId)
    {
        cancelOrderQuietly(record.getOrderId(), record.getUserId());
        clearRecord(projectId);
        // Deleting the files may take a while, so it runs off the calling thread. The order
        // cancellation and the record removal have already finished by the time this starts.
        deleteGeneratedFilesAsync(record);
    }

    /** Deletes the record's generated files on a daemon thread. */
    private static void deleteGeneratedFilesAsync(PendingOrderUpload record)
    {
        Thread t = new Thread(() -> deleteGeneratedFiles(record), "discard-generated-files");
        // This is a daemon thread, so it never keeps the JVM alive. Any files not yet deleted when
        // the application exits are left behind.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Cancels an order that can't be finished and offers to start a new checkout for
     * the project.
     */
    private static void discardAndOfferRestart(ProjectController projectController,
                                               PendingOrderUpload record, String projectId,
                                               String title, String message)
    {
        // The order is cancelled before the user is asked anything. Choosing Not Now does not
        // bring the order back.
        discardUnresumable(record, projectId);

        if (projectController == null) {
            return;
        }

        Platform.runLater(() -> {
            Window owner = projectController.getOwnerWindow();
            ButtonType startNew = new ButtonType("Start New");
            ButtonType notNow = new ButtonType("Not Now");

            Optional<ButtonType> choice = NotificationFactory.builder()
                .title(title)
                .buttons(notNow, startNew)
                .message(message)
                .owner(owner)
                .type(Alert.AlertType.WARNING)
                .show();

            if (choice.isPresent() && choice.get() == startNew) {
                launchCheckout(projectController);
            }
        });
    }

    /** Starts a new checkout tagged as a restart after a resume. */
    private static void launchCheckout(ProjectController projectController)
    {
        projectController.startCheckout("resume_restart");
    }

    private static void deleteGeneratedFiles(PendingOrderUpload record)
    {
        if (record == null || record.getProducts() == null) {
            return;
        }
        for (PendingOrderUpload.ProductUpload pu : record.getProducts()) {
            // This assumes every product's filePaths is non-null. Records built by buildRecord
            // always set it.
            for (String path : pu.getFilePaths()) {
                File f = new File(path);
                if (f.exists() && !f.delete()) {
                    LOGGER.warn("Failed to delete generated file: {}", path);
                }
            }
        }
    }

    private static void cancelOrderQuietly(String orderId, String userId)
    {
        // Cancellations go through the cancellation queue.
        OrderCancellationQueue.enqueue(orderId, userId);
    }
}
