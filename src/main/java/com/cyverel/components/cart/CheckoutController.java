package com.cyverel.components.cart;

import com.cyverel.ApplicationController;
import com.cyverel.components.ProgressPane;
import com.cyverel.components.book.PhotosEditedException;
import com.cyverel.components.project.ProjectController;
import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.cart.Cart;
import com.cyverel.models.cart.PendingOrderUpload;
import com.cyverel.models.product.Box;
import com.cyverel.models.product.GiftBoxUsb;
import com.cyverel.models.product.GiftNote;
import com.cyverel.models.product.Product;
import com.cyverel.models.product.ProductAvailability;
import com.cyverel.utils.Analytics;
import com.cyverel.utils.AppUtils;
import com.cyverel.utils.FileUtils;
import com.cyverel.utils.NetworkInterferenceDetector;
import com.cyverel.utils.NotificationFactory;
import com.cyverel.utils.Scrubber;
import com.cyverel.utils.Telemetry;
import com.cyverel.utils.UserPreferences;
import com.cyverel.utils.WebEngineUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.web.PopupFeatures;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import netscape.javascript.JSObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives one checkout for a single cart: it hosts the web checkout page, receives the order id
 * through the JS bridge, then generates the order files and uploads them. The cancel flag, once
 * set, stops later upload callbacks and silences their errors.
 */
public class CheckoutController {

    private static final Logger LOGGER = LoggerFactory.getLogger(CheckoutController.class);
    private static final String CHECKOUT_PATH = "/desktop-checkout/";
    private static final String LOGIN_PATH = "/desktop-my-account/";
    private static final int TOKEN_DURATION = 90; /* days */
    /**
     * This single shared thread only runs the 2 second delayed hand-off in checkoutComplete. It is
     * static, so every controller uses the same thread.
     */
    private static final ScheduledExecutorService SCHED = Executors.newSingleThreadScheduledExecutor();
    private UserPreferences prefs = ApplicationController.getInstance().getUserPreferences();
    private WebView webView = null;
    private ProjectController projectController = null;
    private Cart cart = null;
    private CheckoutBridge jsBridge = null;
    private Window owner = null;
    private OrderFileGenerator orderFileGenerator = null;
    private OrderFileUploader uploader = null;
    /**
     * Both handleCancel and resumeLater set this flag. It is never cleared, so a controller cannot
     * start a second upload after either one.
     */
    private boolean cancel = false;
    private ProgressPane progressPane = null;
    private String userId = null;
    private String orderId = null;
    private CheckoutView view = null;
    private boolean skipCheckout = false;
    private boolean skipUpload = false;
    private boolean removeGiftBoxUsb = false;

    public CheckoutController(CheckoutView view, Cart cart, ProjectController projectController, Window owner) {
        this.projectController = projectController;
        this.cart = cart;
        this.owner = owner;
        this.view = view;
    }

    /**
     * The progress pane and file generator are only created here, so this method must run before
     * checkoutComplete. Otherwise the scheduled task calls generateOrderFiles on a null generator.
     */
    public void setupCheckoutPage() {
        webView = new WebView();
        webView.setCache(false);
        webView.setContextMenuEnabled(false);
        var webEngine = webView.getEngine();
        jsBridge = new CheckoutBridge(webView, this);

        // The checkout page gets its own user data directory, apart from the other web views in
        // the app.
        WebEngineUtils.isolateUserDataDirectory(webEngine, "checkout-webview-");

        // Register a handler so popups created by JS (e.g., window.open) don't do nothing
        webEngine.setCreatePopupHandler(this::createPopupWebEngine);

        installWebEngineLogging(webEngine);

        // SUCCEEDED fires on every page load, so the bridge is re-attached to each new window
        // object. The error hooks guard themselves against being installed twice.
        webEngine.getLoadWorker()
                .stateProperty()
                .addListener((observable, oldValue, newValue) -> {

                    // Once the bridge is being disposed, it is not handed to newly loaded pages.
                    if (newValue == Worker.State.SUCCEEDED && !jsBridge.isDisposing()) {
                        JSObject jsobj = (JSObject) webEngine.executeScript("window");
                        jsobj.setMember("javaBridge", jsBridge);
                        installJsErrorHooks(webEngine);
                        Telemetry.funnelStep("checkout_web_loaded");
                        if (skipCheckout) {
                            // With skipCheckout set, checkout is completed as soon as the first
                            // page loads. The real checkout and the API cancellation are both
                            // bypassed.
                            checkoutComplete("4", "12345"); // Fake userId and orderId for testing purposes
                        }
                    }
                });
        // getUrl calls syncUsbQuantity, which can add or remove USB products in the cart and the
        // project before the page is requested.
        webView.getEngine().load(getUrl());

        Runnable onCancel = () -> handleCancel();
        progressPane = ProgressPane.createInDialog(owner, "Submit Order Files", true, onCancel);
        progressPane.showProgressBar(false); // Hide progress bar initially
        Consumer<Map<Product, OrderFileGenerator.ProductFiles>> onComplete = (productFiles) -> uploadOrderFiles(productFiles);
        Consumer<Exception> errorHandler = (e) -> handleException(e);

        orderFileGenerator = new OrderFileGenerator(projectController, progressPane, owner, onComplete, errorHandler);
    }

    public void setSkipOptions(boolean skipCheckout, boolean skipUpload, boolean removeGiftBoxUsb) {
        this.skipCheckout = skipCheckout;
        this.skipUpload = skipUpload;
        this.removeGiftBoxUsb = removeGiftBoxUsb;
    }

    /**
     * The order of steps matters here. The resume record is saved and the project is marked active
     * before the uploader starts. This way a crash or Resume Later partway through leaves a record
     * to resume from.
     */
    private void uploadOrderFiles(Map<Product, OrderFileGenerator.ProductFiles> productFiles) {
        // After a cancel or pause, the generator may still finish. Its result is dropped here, so
        // nothing is uploaded.
        if (cancel) return;

        progressPane.setHeaderText("Uploading order files...");
        progressPane.setSubHeaderText("");
        progressPane.setUseFileAttributesForLabels(true);
        progressPane.setProgress(0);
        progressPane.showProgressBar(true);

        Consumer<Exception> errorHandler = (e) -> handleException(e);

        // On success: record the order, clear the pending upload record and clean up the generated files.
        Runnable onSuccess = () -> {
            // Runs on the uploader's callback thread. The order id is recorded and the pending
            // record is cleared before anything on the FX thread runs.
            projectController.getProject().addOrderId(orderId);
            OrderUploadManager.clearRecord(projectController.getProject().getId());
            OrderUploadManager.markInactive(projectController.getProject().getId());
            Telemetry.funnelStep("order_files_uploaded");
            // In skip-upload mode nothing was uploaded, so the generated files are kept.
            if (!skipUpload) {
                orderFileGenerator.cleanUpFiles();
            }
            Platform.runLater(() -> {
                // The pane is only turned into a confirmation when the user did not ask to exit.
                if (progressPane.exitAfterSubmit()) {
                    // The user asked to exit once files are submitted, so close the app now
                    // instead of leaving the success dialog up.
                    ApplicationController.getInstance().exit();
                    return;
                }
                // Strip the cancel/pause buttons and resilience note, and re-purpose the header so
                // the pane shows a permanent confirmation.
                progressPane.showProgressBar(false);
                progressPane.showPauseResumeButton(false);
                progressPane.showResilienceNote(false);
                progressPane.showExitAfterSubmit(false);
                // The cancel handler is cleared so that closing the confirmation cannot cancel an
                // order that is already uploaded.
                progressPane.setOnCancel(null);
                progressPane.setOnResumeLater(null);
                progressPane.setHeaderText("Order files uploaded successfully!");
                progressPane.setSubHeaderText("An order receipt has been emailed to you.");
            });
        };

        // With skipUpload set, no uploader is created, so onSuccess never runs and the pane stays
        // in its uploading state.
        if (!skipUpload) {
            // "Resume Later" lets the user step away without cancelling the order.
            progressPane.showPauseResumeButton(true);
            progressPane.showResilienceNote(true);
            progressPane.setOnResumeLater(this::resumeLater);

            // Persist a descriptor BEFORE the upload starts so the job can be resumed later.
            // Per-file completion is checkpointed as uploads finish.
            String projectId = projectController.getProject().getId();
            PendingOrderUpload record =
                    OrderUploadManager.buildRecord(orderId, userId,
                            projectController.getProject().getName(), projectId, productFiles);
            OrderUploadManager.saveRecord(record);
            // handleCancel is registered here, so an outside cancel of the active project runs the
            // same cleanup and API cancel.
            OrderUploadManager.markActive(projectId, this::handleCancel);

            uploader = new OrderFileUploader(orderId, userId, projectController.getProject().getName(),
                    productFiles, onSuccess, errorHandler);
            // Seed from the checkpoint already in the record and persist each newly-completed file.
            uploader.setCompletedUploadNames(record.getCompletedUploadNames());
            // Each finished file is written to the record right away. After a pause or crash, only
            // the unfinished files are uploaded again.
            uploader.setOnFileCompleted(uploadName ->
                    OrderUploadManager.persistFileCompletion(record, uploadName));
            uploader.uploadFiles(progressPane);
        }
    }

    /**
     * Checks if the current cart has all of the required products for checkout.
     *
     * @return True if product requirements are satisfied, false otherwise.
     */
    public boolean checkProductCompleteness() {
        // Hard precondition: no single file may be larger than one USB drive.
        if (!checkUsbFilesFitDrives()) {
            // This check runs first. An oversized file blocks checkout even when the user would
            // otherwise be asked about the USB.
            return false;
        }

        // When books are unavailable, drop any Book from the cart after asking the user;
        // declining cancels checkout.
        if (!ProductAvailability.BOOK_AVAILABLE) {
            java.util.List<Product> books = new java.util.ArrayList<>();
            for (Product p : cart.getCartProducts()) {
                if (p.getType() == Product.ProductType.BOOK) books.add(p);
            }
            if (!books.isEmpty()) {
                // Declining keeps the books in the cart and aborts checkout. Accepting removes
                // every book before the completeness loop below runs.
                if (!askExcludeUnavailableBook()) return false;
                books.forEach(cart::removeFromCart);
            }
        }

        // Iterate over a snapshot so an optional item can be pulled from the cart without a
        // ConcurrentModificationException. Only optional items (USB, Note) are offered for
        // removal; printable items that are not finished redirect the user to their editor.
        // Only the first USB in the cart is checked, so the USB prompt appears at most once.
        java.util.List<Product> products = new java.util.ArrayList<>(cart.getCartProducts());
        // The USB check runs only on the first USB. Later USBs are satellites that syncUsbQuantity
        // forces to COMPLETED.
        boolean firstUsbHandled = false;
        for (var p : products) {
            if (p.getType() == Product.ProductType.USB) {
                if (firstUsbHandled) continue;
                firstUsbHandled = true;
            }
            if (p.getStatus() != Product.ProductStatus.COMPLETED) {
                switch (p.getType()) {
                    case GIFT_NOTE:
                        // An unfinished note is either removed from the cart or checkout is
                        // aborted. Choosing "Add Note" opens the note designer and returns false.
                        if (askExcludeNote((GiftNote) p)) {
                            cart.removeFromCart(p);
                        } else {
                            return false;
                        }
                        break;
                    case USB:
                        // An unfinished USB stays in the cart when the user continues. It is never
                        // removed here, because a drive ships with every box.
                        if (!askExcludeUsb((GiftBoxUsb) p)) {
                            return false;
                        }
                        break;
                    case BOOK:
                        notifyBookNotComplete();
                        return false;
                    case FLIP_PAD:
                        notifyFlipNotComplete();
                        return false;
                    default:
                        break;
                }
            }
        }
        // True only when the dialogs pass and every remaining unfinished item is of a type not
        // listed in the switch.
        return true;
    }

    /**
     * Checkout is always aborted after this dialog. The button choice only decides whether the
     * designer is opened.
     */
    private void notifyFlipNotComplete() {
        var bt = new ButtonType("Cancel Checkout");
        var bt2 = new ButtonType("Open Flip Designer");
        var btns = new ButtonType[]{bt, bt2};
        var btn = NotificationFactory.builder()
            .title("Flip NotePad Not Complete")
            .buttons(btns)
            .message("Please open the notepad designer and use the navigation buttons at the bottom to step through and review Flip and press Finish at the end.")
            .owner(owner)
            .show();
        if (btn.isPresent() && btn.get() == btns[1]) {
            projectController.showFlipPadDesigner();
        }
    }

    private void notifyBookNotComplete() {
        var bt = new ButtonType("Cancel Checkout");
        var bt2 = new ButtonType("Open Book Designer");
        var btns = new ButtonType[]{bt, bt2};
        var btn = NotificationFactory.builder()
                .title("Book Not Complete")
                .buttons(btns)
                .message("Please open the book designer and use the navigation buttons at the bottom to step through and review the Book and press Finish at the end.")
                .owner(owner)
                .show();
        if (btn.isPresent() && btn.get() == btns[1]) {
            projectController.showBookDesigner();
        }
    }

    /**
     * Verifies every file fits on a single USB drive before allowing purchase. If any single file
     * is larger than the USB variant's capacity, no drive can hold it, so checkout is blocked until
     * that file is removed or replaced.
     *
     * @return true if every file fits on one USB, false if checkout must be blocked.
     */
    private boolean checkUsbFilesFitDrives() {
        // Only the first USB in the cart is checked, which matches the primary that
        // syncUsbQuantity uses.
        GiftBoxUsb primary = null;
        for (Product p : cart.getCartProducts()) {
            if (p.getType() == Product.ProductType.USB) {
                primary = (GiftBoxUsb) p;
                break;
            }
        }
        if (primary != null && primary.hasOversizedFile()) {
            String largest = FileUtils.formatFileSize(primary.getLargestFileSize());
            String capacity = FileUtils.formatFileSize(primary.getVariant().getCapacity());
            var cancelBtn = new ButtonType("Cancel Checkout");
            var reviewBtn = new ButtonType("Review Files");
            var btns = new ButtonType[]{cancelBtn, reviewBtn};
            var btn = NotificationFactory.builder()
                    .title("File Too Large for USB Drive")
                    .buttons(btns)
                    .message("One of your files (" + largest + ") is larger than a single USB drive ("
                            + capacity + "). Files can't be split across drives, so this order can't be "
                            + "completed as-is. Please remove or replace that file, then try checkout again.")
                    .owner(owner)
                    .show();
            if (btn.isPresent() && btn.get() == reviewBtn) {
                projectController.showFileManager();
            }
            // Checkout stays blocked whichever button is chosen, and also when the dialog is
            // dismissed.
            return false;
        }
        return true;
    }

    private boolean askExcludeUsb(GiftBoxUsb giftBoxUsb) {
        var bt = new ButtonType("Continue Without Files");
        var bt2 = new ButtonType("Add Files");
        var btns = new ButtonType[]{bt, bt2};
        var btn = NotificationFactory.builder()
            .title("Add Files to USB Drive?")
            .buttons(btns)
            .message("Would you like to include files on the USB Drive? There is no additional cost to add files, and a USB Drive is included in every Box even if no files are added.")
            .owner(owner)
            .show();
        if (btn.isPresent() && btn.get() == btns[1]) {
            projectController.showFileManager();
            return false;
        }
        // Returns true, continuing checkout, for "Continue Without Files" and also when the dialog
        // is dismissed without a choice.
        return true;
    }

    /**
     * Offers to cancel checkout when the Book is no longer available. Explains that the order
     * fulfills without the Book and that the user isn't charged for it, with a pointer to support
     * for questions.
     *
     * @return true to continue checkout without the Book, false to cancel checkout.
     */
    private boolean askExcludeUnavailableBook() {
        var continueBtn = new ButtonType("Continue Without Book");
        var cancelBtn = new ButtonType("Cancel Checkout");
        var btns = new ButtonType[]{cancelBtn, continueBtn};
        var btn = NotificationFactory.builder()
            .title("Book No Longer Available")
            .buttons(btns)
            .message("The book is no longer available. Your order will be fulfilled without it, and "
                + "you won't be charged for it — the rest of your gift set is unaffected. Please "
                + "contact support@keepsake-studio.example with any questions.")
            .owner(owner)
            .show();
        // Closing the dialog without choosing counts as cancelling checkout.
        return btn.isPresent() && btn.get() == continueBtn;
    }

    private boolean askExcludeNote(GiftNote giftNote) {
        var bt = new ButtonType("Continue Without Note");
        var bt2 = new ButtonType("Add Note");
        var btns = new ButtonType[]{bt, bt2};
        var btn = NotificationFactory.builder()
            .title("Add Note?")
            .buttons(btns)
            .message("Would you like to include a personalized note in your Box? There is no cost to add it.")
            .owner(owner)
            .show();
        if (btn.isPresent() && btn.get() == btns[1]) {
            projectController.showGiftNoteDesign();
            return false;
        }
        // A dismissed dialog counts as continuing without the note, so the caller then removes it
        // from the cart.
        return true;
    }

    /**
     * This can run more than once, for example from the pane, from markActive and from
     * handleException. Each step here is guarded or idempotent, so a repeat call clears the record
     * and closes the pane again, then hands the order to the cancellation queue again.
     */
    private void handleCancel() {
        cancel = true;
        if (uploader != null) uploader.cancelUpload();
        if (orderFileGenerator != null) orderFileGenerator.cancel();
        // Clear the pending record so a later Open Project does not resume a cancelled upload.
        if (projectController != null && projectController.getProject() != null) {
            String projectId = projectController.getProject().getId();
            OrderUploadManager.clearRecord(projectId);
            OrderUploadManager.markInactive(projectId);
        }
        if (progressPane != null) progressPane.close();
        // The API cancel comes last. The local upload and record cleanup do not wait on the
        // network.
        cancelOrderWithApi();
    }

    /**
     * Stops the foreground upload without cancelling the order, so the user can step away. The
     * pending record is kept, and the user is told to reopen the project to finish uploading.
     */
    private void resumeLater() {
        // The pending record is not cleared, unlike in handleCancel. Reopening the project can
        // then resume from the saved checkpoints.
        cancel = true; // Stop any remaining foreground callbacks; the order itself is NOT cancelled.
        if (uploader != null) uploader.stopForResumeLater();
        if (projectController != null && projectController.getProject() != null) {
            OrderUploadManager.markInactive(projectController.getProject().getId());
        }
        if (progressPane != null) progressPane.close();
        Platform.runLater(() -> NotificationFactory.builder()
                .title("Upload Paused")
                .message("Your upload has been paused. Reopen this project when you're ready to "
                        + "finish uploading your order.")
                .owner(owner)
                .show());
    }

    private void cancelOrderWithApi() {
        // Nothing is queued before an order id exists, or for the fake order used in skip-checkout
        // mode.
        if (orderId == null || orderId.isEmpty() || skipCheckout) return;
        // Queued instead of called directly, so the cancel can finish later if the machine is
        // offline right now.
        OrderCancellationQueue.enqueue(orderId, userId);
    }

    private void handleException(Exception e) {
        // Once a cancel or pause has happened, errors from background work that is still winding
        // down are logged only.
        if (cancel) {
            // suppress any errors after order cancellation.
            LOGGER.info("Exception after cancel, not showing error: {}", e.getMessage(), e);
            return;
        }
        LOGGER.error("Order submission failed", e);
        if (e instanceof PhotosEditedException) {
            Platform.runLater(() -> {
                // The order is cancelled before the dialog is shown, so the cleanup does not wait
                // on the user.
                handleCancel();
                var builder = NotificationFactory.builder()
                    .title("Photos Were Edited")
                    .message(e.getMessage())
                    .owner(owner)
                    .type(Alert.AlertType.ERROR);
                builder.setStackTrace(e);
                builder.show();
            });
            return;
        }
        // An OutOfMemoryError (possibly wrapped, so walk the cause chain) gets its own message
        // and is kept out of the stack-trace expander.
        final boolean oom = isOutOfMemory(e);
        Platform.runLater(() -> {
            handleCancel();
            String title = "Error Submitting Order Files";
            String msg;
            if (oom) {
                title = "Out of Memory";
                msg = "The app ran out of memory while building your order files.\n\n"
                        + "We suggest you restart your computer and try again without any other apps open. "
                        + "If you run into the same problem, please contact support via the Support option in the main menu.";
            } else {
                msg = "We ran into an issue collecting and uploading your order files, so the "
                        + "order is being cancelled (this finishes automatically once you're back "
                        + "online if it didn't complete just now). You can try again, or contact us "
                        + "using the Support option in the main menu if you need assistance.";
            }
            var builder = NotificationFactory.builder()
                .title(title)
                .message(msg)
                .owner(owner)
                .type(Alert.AlertType.ERROR);
            if (!oom) builder.setStackTrace(e);
            builder.show();
        });
    }

    /** True if the Throwable or anything in its cause chain is an OutOfMemoryError. */
    private static boolean isOutOfMemory(Throwable t) {
        // The walk stops at the end of the chain. A cause chain that loops back on itself would
        // never end.
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof OutOfMemoryError) return true;
        }
        return false;
    }

    private void installWebEngineLogging(WebEngine engine) {
        engine.setOnAlert(evt -> LOGGER.info("[JS ALERT] {}", evt.getData()));

        // Log engine-level errors, skipping intercepted resources.
        engine.setOnError(evt -> {
            // Resources blocked by network filtering are expected, and they would only flood the
            // error log.
            if (NetworkInterferenceDetector.looksLikeInterceptedResource(evt.getMessage())) {
                return; // Expected: intercepted resource. Not an error.
            }
            // Engine messages can hold URLs with a token, which is why they are redacted before
            // being logged.
            LOGGER.error("[JS ENGINE ERROR] {}", Scrubber.redactUrlSecrets(evt.getMessage()), evt.getException());
        });

        // Log load failures with the current URL & exception if present.
        engine.getLoadWorker().exceptionProperty().addListener((obs, oldEx, newEx) -> {
            if (newEx != null) {
                // The current location is added so a load failure can be traced to its page. The
                // URL may carry the auth token, so the whole detail is redacted below.
                String detail = newEx.getMessage() + " (url=" + engine.getLocation() + ")";

                if (NetworkInterferenceDetector.looksLikeInterceptedResource(detail)) {
                    return; // Expected: intercepted resource. Not an error.
                }

                LOGGER.error("[WEBENGINE LOAD ERROR] {}", Scrubber.redactUrlSecrets(detail), newEx);

            }
        });
    }

    private void installJsErrorHooks(WebEngine engine) {
        // The injected script forwards page errors, unhandled rejections, console.error and
        // console.warn to the Java bridge. The originals still run. The window flag keeps a reload
        // from wrapping the console twice in the same page.
        String script = """
        (function() {
          if (window.__javaBridgeErrorHooksInstalled) return;
          window.__javaBridgeErrorHooksInstalled = true;

          function fmt(v) {
            try {
              if (v && v.stack) return String(v.stack);
              if (typeof v === 'string') return v;
              return JSON.stringify(v);
            } catch (e) {
              return String(v);
            }
          }

          function safe(fn) {
            try { fn(); } catch (e) { /* ignore */ }
          }

          // Window errors (script/resource errors)
          window.addEventListener('error', function(e) {
            safe(function() {
              var msg = 'window.onerror: ' + (e.message || '') +
                        ' at ' + (e.filename || '?') + ':' + (e.lineno || '?') + ':' + (e.colno || '?');
              if (e.error && e.error.stack) msg += '\\n' + e.error.stack;
              window.javaBridge.logError(msg);
            });
          }, true);

          // Unhandled promise rejections
          window.addEventListener('unhandledrejection', function(e) {
            safe(function() {
              window.javaBridge.logError('unhandledrejection: ' + fmt(e.reason));
            });
          });

          // console.error
          var origErr = console.error;
          console.error = function() {
            safe(function() {
              var a = Array.prototype.slice.call(arguments).map(fmt).join(' ');
              window.javaBridge.logError(a);
            });
            return origErr.apply(console, arguments);
          };

          // console.warn
          var origWarn = console.warn;
          console.warn = function() {
            safe(function() {
              var a = Array.prototype.slice.call(arguments).map(fmt).join(' ');
              window.javaBridge.logWarning(a);
            });
            return origWarn.apply(console, arguments);
          };
        })();
        """;

        try {
            engine.executeScript(script);
        } catch (Exception e) {
            // Don't let injection failure break checkout; just surface it once.
            System.err.println("Failed to install JS error hooks: " + e.getMessage());
        }
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * A stored token that is still within TOKEN_DURATION goes straight to checkout. Otherwise the
     * login page is used, with the checkout URL as its redirect_to target. The checkout URL is
     * encoded, so its own & and = become part of that single parameter.
     */
    private String getUrl() {
        String checkoutUrl = buildCheckoutUrl();
        String encodedCheckoutUrl = URLEncoder.encode(checkoutUrl, StandardCharsets.UTF_8);
        String loginUrl = ApplicationController.getActiveServer() + LOGIN_PATH + "?redirect_to=" + encodedCheckoutUrl;

        String email = prefs.getEmail();
        if (email != null && !email.isEmpty()) {
            loginUrl += "&prefill_email=" + URLEncoder.encode(email, StandardCharsets.UTF_8);
        }

        String token = prefs.getAuthToken();
        // The token's age is checked from its stored creation date. The token value itself is not
        // checked here.
        if (token != null && isTokenValid(TOKEN_DURATION)) {
            // The checkout URL already has a query string, so the token is appended with &.
            String urlWithToken = checkoutUrl + "&token=" + URLEncoder.encode(token, StandardCharsets.UTF_8);
            return urlWithToken;
        }
        return loginUrl;
    }

    /**
     * Keeps the USBs in the cart in sync with the number of drives the primary USB requires.
     * Missing USBs are added as completed satellites, extra ones are removed from the cart, every
     * remaining USB gets quantity 1 and the primary's theme and total size, and orphaned USB
     * satellite products (no cart entry) are deleted.
     */
    private void syncUsbQuantity() {
        List<GiftBoxUsb> usbs = new ArrayList<>();
        for (var p : cart.getCartProducts()) {
            if (p.getType() == Product.ProductType.USB) {
                usbs.add((GiftBoxUsb) p);
            }
        }
        // Returns early so that nothing is added and no orphan cleanup runs when the cart has no
        // USB.
        if (usbs.isEmpty()) return; // graceful no-op for projects without a USB
        var primary = usbs.get(0);

        // For example, if the cart holds 1 USB and the primary needs 3, two satellites are added.
        // If it holds 4 and the primary needs 2, the last two are removed. This assumes needed is
        // at least 1. With 0, the removal loop would also drop the primary.
        int needed = primary.getRequiredQuantity();
        Box.Theme theme = primary.getTheme();
        long totalSize = primary.getTotalFileSize();

        // Grow the cart to the required number of USBs.
        while (usbs.size() < needed) {
            var satellite = new GiftBoxUsb(GiftBoxUsb.DEFAULT_NAME, GiftBoxUsb.DEFAULT_DESCRIPTION);
            satellite.setTheme(theme);
            satellite.setTotalFileSize(totalSize);
            satellite.setStatus(Product.ProductStatus.COMPLETED);
            // The satellite is saved and added to the project before it goes into the cart, so its
            // cart entry never points at an unsaved product.
            projectController.saveProduct(satellite);
            projectController.getProject().addProduct(satellite);
            cart.updateCart(satellite, 1);
            usbs.add(satellite);
        }

        // Drop any USBs beyond the required number from the cart.
        while (usbs.size() > needed) {
            // USBs are removed from the end, so the primary at index 0 is kept whenever needed is
            // at least 1.
            var extra = usbs.remove(usbs.size() - 1);
            cart.removeFromCart(extra);
        }

        // The remaining USBs carry quantity 1 (reconcile any stale count in either direction)
        // and the shared size/theme.
        for (int i = 0; i < usbs.size(); i++) {
            var u = usbs.get(i);
            int currentQty = cart.getQuantity(u);
            if (currentQty != 1) {
                // The change is applied as a delta, so a quantity of 3 gets -2 and a quantity of 0
                // gets +1, leaving each USB at 1.
                cart.updateCart(u, 1 - currentQty);
            }
            u.setTheme(theme);
            u.setTotalFileSize(totalSize);
            // Only the primary is checked for completeness; force satellites COMPLETED.
            if (i > 0 && u.getStatus() != Product.ProductStatus.COMPLETED) {
                u.setStatus(Product.ProductStatus.COMPLETED);
                projectController.saveProduct(u);
            }
        }

        // Best-effort cleanup of orphaned USB satellite product folders (no cart entry).
        Set<String> cartUsbIds = new HashSet<>();
        for (var p : cart.getCartProducts()) {
            if (p.getType() == Product.ProductType.USB) {
                cartUsbIds.add(p.getId());
            }
        }
        for (var orphan : GiftBoxUsb.orphanedSatellites(projectController.getProject().getProducts(), cartUsbIds)) {
            deleteSatellite(orphan);
        }
    }

    private void deleteSatellite(GiftBoxUsb satellite) {
        var project = projectController.getProject();
        project.removeProduct(satellite);
        // A failed delete is only logged when the folder still exists afterwards. A folder that
        // never existed is not reported.
        if (!PersistenceHandler.deleteProductDirectory(project, satellite)
                && PersistenceHandler.getProductDirectory(project, satellite).exists()) {
            LOGGER.warn("Failed to delete orphaned USB satellite folder for product {}", satellite.getId());
        }
    }

    private String buildCheckoutUrl() {
        var productIds = new StringBuilder();
        var quantities = new StringBuilder();
        // The cart is synced before it is read, so the URL lists the corrected USB set and
        // quantities.
        syncUsbQuantity();
        var products = cart.getCartProducts();
        for (int i = 0; i < products.size(); i++) {
            var product = products.get(i);
            // In remove-USB mode, both USBs and boxes are left out of the URL, although they stay
            // in the cart.
            if (removeGiftBoxUsb && (product.getType() == Product.ProductType.USB || product.getType() == Product.ProductType.BOX)) {
                continue;
            }
            // The quantities buffer decides when to add a separator. This keeps the two lists in
            // step when the first products are skipped.
            if (quantities.length() > 0) {
                productIds.append(",");
                quantities.append(",");
            }
            productIds.append(URLEncoder.encode(product.getEcommerceId(), StandardCharsets.UTF_8));
            // For example, products A at 1 and B at 2 give add-to-cart=A,B and quantity=1,2.
            quantities.append(cart.getQuantity(product));
        }
        var url = ApplicationController.getActiveServer() + CHECKOUT_PATH + "?add-to-cart=" + productIds.toString() + "&quantity=" + quantities.toString();
        System.out.println(url);
        return url;
    }

    /**
     * The bridge can report the same order more than once. Only a new, non-null order id starts
     * file generation. A different order id would start it again.
     */
    public void checkoutComplete(String userId, String orderId) {
        if (orderId != null && !orderId.equals(this.orderId)) {
            this.userId = userId;
            this.orderId = orderId;
            Telemetry.funnelStep("checkout_complete", Map.of("order_id", orderId));
            // Persist the checkout events now; the order_files_uploaded event is recorded when the
            // upload completes.
            Telemetry.flushFunnel("checkout");

            if (!skipUpload) {
                // Mark the order as mid-rendering before file generation starts, so a cancel at
                // any point afterwards finds an order record to clean up. Any prior order for this
                // project is superseded.
                String projectId = projectController.getProject().getId();
                String projectName = projectController.getProject().getName();
                // Any earlier order record for this project is superseded before the new rendering
                // record is saved, so only one order is tracked per project.
                OrderUploadManager.supersedePriorOrder(projectId, orderId);
                var renderingRecord = OrderUploadManager.buildRenderingRecord(orderId, userId, projectName, projectId);
                OrderUploadManager.saveRecord(renderingRecord);
                OrderUploadManager.markActive(projectId, this::handleCancel);
            }

            // After a 2s delay, close the checkout view and start generating the order files.
            SCHED.schedule(() -> {
                Platform.runLater(view::closeCheckout);
                orderFileGenerator.generateOrderFiles();
            }, 2, TimeUnit.SECONDS);
        }
    }

    public void updateUserCreds(String userId, String token) {
        prefs.setUserId(userId);
        prefs.setAuthToken(token);
        // Link the analytics user to the download id, if there is one
        if (prefs.getDownloadId() != null && !prefs.getDownloadId().isEmpty()) {
            Analytics.setMid(userId, prefs.getDownloadId());
        }

        // The email is cleared once credentials are stored, so later login URLs no longer prefill
        // it.
        prefs.setEmail(null);
    }

    /**
     * Inclusive bound: for days = 90, a token created 90 days ago is still valid and one created
     * 91 days ago is not. A missing creation date is treated as invalid.
     */
    public boolean isTokenValid(int days) {
        var created = prefs.getTokenCreatedDate();
        if (created == null) return false;
        long daysOld = ChronoUnit.DAYS.between(created, LocalDate.now());
        return daysOld <= days;
    }

    /**
     * Each JS popup gets its own window, owned by the checkout window when one is set, and its own
     * user data directory. Returning the engine lets the opener script keep its handle to the
     * popup.
     */
    private WebEngine createPopupWebEngine(PopupFeatures popupFeatures) {
        // Create a WebView for the popup and return its WebEngine
        WebView popupWebView = new WebView();
        popupWebView.setContextMenuEnabled(false);
        popupWebView.setCache(false);
        WebEngineUtils.isolateUserDataDirectory(popupWebView.getEngine(), "checkout-popup-webview-");

        Stage popupStage = new Stage();

        if (owner != null) {
            popupStage.initOwner(owner);
        }
        popupStage.setTitle(ApplicationController.getApplicationBrandName());
        AppUtils.addIcons(popupStage);

        Scene scene = new Scene(popupWebView, 900, 700);
        popupStage.setScene(scene);
        popupStage.show();

        // Listen to location changes to update the popup stage title. (For Terms of Service and Privacy Policy links)
        popupWebView.getEngine().locationProperty().addListener((obs, oldLoc, newLoc) -> {
            if (newLoc == null) return;
            if (newLoc.contains("/terms-of-service/")) {
                popupStage.setTitle("Terms of Service");
            } else if (newLoc.contains("/privacy-policy/")) {
                popupStage.setTitle("Privacy Policy");
            } else {
                popupStage.setTitle("Keepsake Studio");
            }
        });

        // Return the popup's WebEngine so JS can continue working in that context
        return popupWebView.getEngine();
    }

}
