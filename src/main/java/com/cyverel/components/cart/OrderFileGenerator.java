/*
 * Builds the output files for every product in a project's cart by validating all inputs first and
 * then generating files one product at a time. generateOrderFiles runs validateFiles,
 * startAutoMessages and handleNextProduct on a low-priority background thread. handleNextProduct
 * takes the next product from a private copy of the cart and dispatches it to a per-type
 * generator. Each generator's completion callback calls handleNextProduct again. When the list is
 * empty, onComplete receives the productFiles map. The renderers and USB packer are built during
 * validation and reused during generation, so validateFiles must run before handleNextProduct, and
 * the cancel flag stops the chain at its next step.
 */
package com.cyverel.components.cart;

import com.cyverel.Launcher;
import com.cyverel.components.ProgressPane;
import com.cyverel.components.book.BookRenderer;
import com.cyverel.components.flippad.FlipPadRenderer;
import com.cyverel.components.note.GiftNoteDesigner;
import com.cyverel.components.project.ProjectController;
import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.product.Book;
import com.cyverel.models.product.FlipPad;
import com.cyverel.models.product.GiftBoxUsb;
import com.cyverel.models.product.GiftNote;
import com.cyverel.models.product.Product;
import com.cyverel.utils.FileLocatorDialog;
import com.cyverel.utils.NotificationFactory;
import com.cyverel.utils.WebEngineUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.ButtonType;
import javafx.scene.web.WebView;
import javafx.stage.Window;
import javafx.util.Duration;

public class OrderFileGenerator {
    /**
     * Result map with one entry per product that produced files; LinkedHashMap keeps insertion
     * order. The flip pad entry is inserted during validation, and the other entries as their
     * products are generated. The same instance is passed to onComplete and returned by
     * getProductFiles.
     */
    private Map<Product, ProductFiles> productFiles = new LinkedHashMap<>();
    
    /**
     * One dialog instance shared by every validator, so all file-location prompts go through the
     * same object.
     */
    private FileLocatorDialog fileLocatorDialog = new FileLocatorDialog();

    private ProjectController projectController;
    
    private Window owner;
    
    /**
     * Receives productFiles when handleNextProduct finds no products left; it runs on whichever
     * thread ran the last completion callback.
     */
    private Consumer<Map<Product, ProductFiles>> onComplete;
    
    private Consumer<Exception> errorHandler;
    
    /**
     * Work queue consumed from the head by handleNextProduct; the lock guards both removal and the
     * emptiness checks in the auto-message timers, which run on a different thread from the
     * generation chain.
     */
    private List<Product> orderedProducts;
    private final Object orderedProductsLock = new Object();
    
    private UsbFilePacker usbFilePacker;
    /**
     * Set only after a successful packing pass; one pass covers every USB line item in the cart.
     */
    private boolean usbZipsPacked = false;
    
    private BookRenderer bookRenderer = null;
    private FlipPadRenderer flipPadRenderer = null;
    
    private ProgressPane progressPane = null;
    
    /**
     * Volatile because cancel() may run on a different thread from the chain that reads it at each
     * step.
     */
    private volatile boolean cancel = false;
    // Offscreen WebView container for BookRenderer (does not attach to scene)
    private WebView bookRendererWebView = null;
    
    /**
     * Copies the cart's product list so that removing items from the queue never touches the cart
     * itself. It also creates a WebView, which JavaFX requires to happen on the FX application
     * thread.
     */
    public OrderFileGenerator(ProjectController projectController, ProgressPane progressPane, Window owner, Consumer<Map<Product, ProductFiles>> onComplete, Consumer<Exception> errorHandler) {
        this.projectController = projectController;
        this.progressPane = progressPane;
        this.owner = owner;
        this.onComplete = onComplete;
        this.errorHandler = errorHandler;
        
        this.orderedProducts = new ArrayList<>(projectController.getCart().getCartProducts());
        // Create offscreen book renderer webview with its own user data directory
        bookRendererWebView = new WebView();
        WebEngineUtils.isolateUserDataDirectory(bookRendererWebView.getEngine(), "order-file-book-renderer-webview-");
    }

    /**
     * Returns immediately; the progress pane is updated through Platform.runLater, and all
     * validation and generation start on a separate thread.
     */
    public void generateOrderFiles() {
        System.out.println("Generating order files for " + orderedProducts.size() + " products.");
        Platform.runLater(() -> {
            progressPane.setHeaderText("Gathering files...");
            progressPane.setSubHeaderText("(making sure they are still in same location they were added from)");
            progressPane.show();
            
            progressPane.setSubHeaderText("(this can take several minutes)");
            progressPane.showProgressBar(false);
        });
        
        // Wrap background processing in a Task to allow exceptions to propagate properly to onFailed
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                System.out.println(" Starting to validate files ");
                // A false result ends the task quietly, with neither onComplete nor errorHandler
                // called here, so the failing validator has to tell the user itself, as
                // validateGiftNoteFiles does with its dialog.
                if (!validateFiles()) {
                    return null;
                }
                System.out.println(" Starting auto messages ");
                startAutoMessages();
                System.out.println(" Starting to handle next product ");
                // Returns once the first product's work has been started; the later products are
                // processed from renderer callbacks, so the task finishing does not mean
                // generation is done.
                handleNextProduct();
                return null;
            }
        };
        
        // Covers only exceptions thrown inside call() on this worker thread; failures in later
        // callbacks are caught by handleNextProduct's own try block.
        task.setOnFailed(e -> handleThrowable(task.getException()));
        
        Thread t = new Thread(task);
        // Minimum priority lets the long-running validation and packing yield to the UI thread.
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    // process all the products in the order
    private void handleNextProduct() {
        // Once cancelled, the chain stops here without calling onComplete.
        if (cancel) {
            return;
        }
        Product cartProduct;
        synchronized (orderedProductsLock) {
            if (orderedProducts.isEmpty()) {
                System.out.println("All products processed.");
                onComplete.accept(productFiles);
                return;
            }
            // USB items are deferred until no other type is pending. For example, [USB, BOOK,
            // NOTE] becomes [BOOK, NOTE, USB], and BOOK is taken, leaving [NOTE, USB]. For [USB,
            // USB], the head is simply taken.
            cartProduct = orderedProducts.get(0);
            // Reorder: if first is USB, process other types before USB.
            if (cartProduct.getType() == Product.ProductType.USB) {
                boolean hasNonUsbPending = orderedProducts.stream()
                    .anyMatch(p -> p.getType() != Product.ProductType.USB);
                if (hasNonUsbPending) {
                    // Move current USB head to end and process next in list.
                    orderedProducts.remove(0);
                    orderedProducts.add(cartProduct);
                    cartProduct = orderedProducts.remove(0);
                } else {
                    // Only USB work remains.
                    orderedProducts.remove(0);
                }
            } else {
                orderedProducts.remove(0);
            }
        }

        // Catches Throwable, so Errors raised synchronously by a generator, or by a nested
        // handleNextProduct call on this stack, also reach the error handler.
        try {
                switch (cartProduct.getType()) {
                    case FLIP_PAD -> generateFlipPadFiles((FlipPad) cartProduct);
                    case BOOK -> generateBookFiles((Book) cartProduct);
                    case GIFT_NOTE -> generateGiftNoteFiles((GiftNote) cartProduct);
                    case USB -> generateUsbZip((GiftBoxUsb) cartProduct);
                // Product types without a generator are skipped and get no entry in productFiles.
                default -> handleNextProduct();
            }
        } catch (Throwable t) {
            handleThrowable(t);
        }
    }

    // Package USB files into zip file(s) to be written to 1 or more USB drives
    private void generateUsbZip(GiftBoxUsb model) throws IOException {
        // One packing pass fills entries for every USB line item in the cart, so a later USB item
        // is skipped rather than zipped again, also one that got no zip.
        if (usbZipsPacked) {
            handleNextProduct();
            return;
        }   
        // Updates the pane headline and shows the progress bar for the packing step, which reports
        // its progress while it runs.
        progressPane.setHeaderText("Packing files for USB drive...");
        progressPane.setSubHeaderText(""); // hide this
        progressPane.showProgressBar(true);

        // The packer exists only if validateUsbFiles ran and found a USB product.
        if (usbFilePacker == null) {
            handleException(new IllegalStateException("USB file packer not initialized. This should not happen."));
            return;
        }

        // Collect all cart USB products (order preserved from List<Product>)
        List<GiftBoxUsb> allUsbs = new ArrayList<>();
        // Reads the cart rather than orderedProducts, because the current item, and possibly
        // others, have already been removed from the queue.
        for (Product p : projectController.getCart().getCartProducts()) {
            if (p.getType() == Product.ProductType.USB) {
                allUsbs.add((GiftBoxUsb) p);
            }
        }

        // The zip directory and per-drive capacity come from the USB item that reached this step
        // first, and they apply to every drive packed in this pass.
        File zipDir = PersistenceHandler.getUsbZipDirectory(projectController.getProject(), model);
        long perDriveCapacity = model.getVariant().getCapacity();
        File[] giftBoxUsbFiles = usbFilePacker.zipTreeItemModelFilesWithDialog(zipDir, perDriveCapacity);
        // A null result means the packing dialog was cancelled. The flag stops the chain, so
        // onComplete is not called, and the pane is closed on the FX thread.
        if (giftBoxUsbFiles == null) {
            System.out.println("USB file packing cancelled by user.");
            this.cancel = true;
            Platform.runLater(() -> progressPane.close());
            return;
        }
        usbZipsPacked = true;

        // If zipping produced fewer/more zips than cart USB quantity we still proceed, but log a warning.
        if (giftBoxUsbFiles.length != allUsbs.size()) {
            System.err.println("WARNING: Produced " + giftBoxUsbFiles.length +
                " zip(s) for " + allUsbs.size() + " USB line item(s) in cart. Drive content may not match line items.");
        }

        // Map produced zips to cart USB models in order; unmatched zips or models are left out.
        for (int i = 0; i < Math.min(giftBoxUsbFiles.length, allUsbs.size()); i++) {
            GiftBoxUsb usb = allUsbs.get(i);
            // Reuses an existing entry for the item if there is one, and otherwise creates it.
            ProductFiles pf = productFiles.computeIfAbsent(usb, k -> new ProductFiles());
            pf.setGiftBoxUsbFiles(new File[]{ giftBoxUsbFiles[i] });
        }

        handleNextProduct();
    }

    // report an exception to the UI so the user knows what went on.
    private void handleException(Exception e) {
        // Runs on whichever thread raised the problem; errorHandler is responsible for any thread
        // switching.
        errorHandler.accept(e);
    }

    // Convert Throwable (including Errors like OutOfMemoryError) into an Exception for reporting
    private void handleThrowable(Throwable t) {
        // Exceptions pass through unchanged; a null arises when the task reports failure without
        // an exception.
        if (t instanceof Exception ex) {
            handleException(ex);
        } else if (t == null) {
            handleException(new Exception("An unknown error occurred during file generation."));
        } else {
            // Uses the message when it is present and not blank, and otherwise toString. For
            // example, an Error with no message is reported by its class name, and the original is
            // kept as the cause.
            String msg = t.getMessage() != null && !t.getMessage().isBlank() ? t.getMessage() : t.toString();
            handleException(new Exception(msg, t));
        }
    }

    //get the first product of the given type in the order
    private Product getProduct(Product.ProductType type) {
        // Returns the first queued product of the type, or null; the validators therefore check
        // only the first product of each type.
        for (Product p : orderedProducts) {
            if (p.getType() == type) {
                return p;
            }
        }
        return null;
    }
    
    /**
     * First pass of file validation to see the order is valid.
     */
    public boolean validateFiles() {
        // The order is book, flip pad, USB, gift note, and the first failure stops the rest, so
        // the renderers or packer for later types are not created.
        if (!validateBookFiles()) {
            return false;
        }
        if (!validateFlipPadFiles()) {
            return false;
        }
        if (!validateUsbFiles()) {
            return false;
        }
        if (!validateGiftNoteFiles()) {
            return false;
        }
        return true;
    }
    
    /**
     * Cleans up the files created by the renderers and the USB file packer.
     */
    public void cleanUpFiles() {
        // Each of these objects exists only if validation reached its product type, so a null
        // means there is nothing to clean.
        if (this.bookRenderer != null) {
            bookRenderer.cleanUpFiles();
        }
        if (this.flipPadRenderer != null) {
            flipPadRenderer.cleanUpFiles();
        }
        if (usbFilePacker != null) {
            usbFilePacker.cleanUpFiles();
        }
    }
    
    private boolean validateGiftNoteFiles() {
        GiftNote giftNote = (GiftNote) getProduct(Product.ProductType.GIFT_NOTE);
        if (giftNote == null) {
            return true; // no gift note in this order
        }
        // If the design file is missing, validation returns false at once on the worker thread.
        // The dialog and designer are then shown later on the FX thread, and the user has to
        // restart checkout.
        File design = PersistenceHandler.getGiftNoteDesignFile(projectController.getProject(), giftNote);
        if (design == null || !design.exists()) {
            Platform.runLater(() -> {
                progressPane.close();
                ButtonType bt = new ButtonType("Review Note");
                ButtonType[] btns = {bt};
                NotificationFactory.builder().title("Problem With Note")
                    .buttons(btns).message("Unfortunately your personalized note did not save correctly. Please review it, make a small edit (so it knows to save the file) resave it, and then start the checkout process again.")
                    .owner(owner).show();
                projectController.showGiftNoteDesign();
            });
            return false;
        }
        return true;
    }
    
    private boolean validateFlipPadFiles() {
        FlipPad flipPad = (FlipPad) getProduct(Product.ProductType.FLIP_PAD);
        if (flipPad != null) {
            // The renderer is created only once. Its callback captures pf, which is put in
            // productFiles now, so the flip pad entry comes first in map order. The callback
            // stores the rendered file and continues the chain.
            if (flipPadRenderer == null) {
                // setup things for renderer first time in
                ProductFiles pf = new ProductFiles();
                productFiles.put(flipPad, pf);
        
                Consumer<File> setFiles = file -> {
                    pf.setFlipPadFile(file);
                    handleNextProduct();
                };
                flipPadRenderer = new FlipPadRenderer(flipPad, projectController, setFiles, this::handleException);
            }
            return flipPadRenderer.validateFiles(fileLocatorDialog, owner);
        }
        return true;
    }
    
    private boolean validateUsbFiles() {
        GiftBoxUsb giftBoxUsb = (GiftBoxUsb) getProduct(Product.ProductType.USB);
        if (giftBoxUsb != null) {
            // The packer is created once, from the first USB product, and generateUsbZip reuses
            // it.
            if (usbFilePacker == null) {
                this.usbFilePacker = new UsbFilePacker(giftBoxUsb, projectController, progressPane, owner);
            }
            List<File> usbFiles = usbFilePacker.generateUsbFileList();
            // A null file list skips both the file check and the capacity check, and is treated as
            // valid.
            if (usbFiles == null) {
                return true;
            }
            if (!usbFilePacker.validateFiles(fileLocatorDialog, progressPane)) {
                return false;
            }
            //now validate the total file size fits in the usb capacity
            if (!usbFilePacker.calculateTotalFileSizeAndVerifyAvailable(PersistenceHandler.getUsbZipDirectory(projectController.getProject(), giftBoxUsb))) {
                return false;
            }
        }
        return true;
    }

    private boolean validateBookFiles() {
        Book book = (Book) getProduct(Product.ProductType.BOOK);
        if (book != null) {
            // Use offscreen WebView-based renderer
            this.bookRenderer = new BookRenderer(book, projectController, errorHandler, this.bookRendererWebView.getEngine());
            return bookRenderer.validateBookFiles(fileLocatorDialog, owner);
        }
        return true;
    }
    
    private void startAutoMessages() {
        // There are three one-shot timers, at 30, 60 and 120 seconds after start, each updating
        // the sub-header only while products remain and nothing is cancelled. Because a product
        // leaves the queue when its work starts, no message appears while the last product is
        // still generating.
        PauseTransition timer = new PauseTransition(Duration.seconds(30)); 
        timer.setOnFinished(e -> {
            boolean shouldUpdate;
            synchronized (orderedProductsLock) {
                shouldUpdate = !orderedProducts.isEmpty() && !cancel;
            }
            if (shouldUpdate) {
                Platform.runLater(() -> progressPane.setSubHeaderText("\u201cPatience is bitter, but its fruit is sweet.\u201d - Rousseau"));
            }
        });
        timer.play();
        
        PauseTransition timer2 = new PauseTransition(Duration.seconds(60));
        timer2.setOnFinished(e -> {
            boolean shouldUpdate;
            synchronized (orderedProductsLock) {
                shouldUpdate = !orderedProducts.isEmpty() && !cancel;
            }
            if (shouldUpdate) {
                Platform.runLater(() -> progressPane.setSubHeaderText("Yep, we are still working on it!"));
            }
        });
        timer2.play();
        
        PauseTransition timer3 = new PauseTransition(Duration.seconds(120)); 
        timer3.setOnFinished(e -> {
            boolean shouldUpdate;
            synchronized (orderedProductsLock) {
                shouldUpdate = !orderedProducts.isEmpty() && !cancel;
            }
            if (shouldUpdate) {
                Platform.runLater(() -> progressPane.setSubHeaderText("Still working... Thank you for your patience!"));
            }
        });
        timer3.play();
    }

    /**
     * Sets the flag first so the chain stops at its next step, then updates the pane on the FX
     * thread, directly or through runLater, and signals each component that was created.
     */
    public void cancel() {
        cancel = true;
        if (Platform.isFxApplicationThread()) {
            progressPane.setHeaderText("Canceling...");
            progressPane.setSubHeaderText("Please wait while we stop the current operation.");
        } else {
            Platform.runLater(() -> {
                progressPane.setHeaderText("Canceling...");
                progressPane.setSubHeaderText("Please wait while we stop the current operation.");
            });
        }
        if (usbFilePacker != null) {
            usbFilePacker.cancel();
        }
        if (bookRenderer != null) {
            bookRenderer.cancel();
        }
        if (flipPadRenderer != null) {
            // Signal FlipPad renderer to cancel; it may be mid-render
            flipPadRenderer.cancel();
        }
        if (!Launcher.IS_DEV_MODE) {
            // Clean up generated files unless in dev mode
            cleanUpFiles();
        }
    }
    
    /*
     * GIFT NOTE FILES
     */
    
    // Generate the gift note PDF if the note is completed, then call the next product
    private void generateGiftNoteFiles(com.cyverel.models.product.GiftNote model) throws IOException {
        // Only a completed note produces a PDF; any other status skips the note, and it gets no
        // entry in productFiles.
        if (model.getStatus() == Product.ProductStatus.COMPLETED) {
            ProductFiles pf = new ProductFiles();
            productFiles.put(model, pf);
        
            GiftNoteDesigner giftNoteDesigner = projectController.getGiftNoteDesigner();
            progressPane.setHeaderText("Generating gift note...");
            Consumer<Exception> handleError = this::handleException; 
            // The PDF callback stores the file and continues the chain; failures go to
            // handleException instead.
            giftNoteDesigner.generatePDF(file -> {
                pf.setGiftNoteFile(file);
                handleNextProduct();
                }, 
            handleError);
        } else {
            handleNextProduct();
        }
        
    }
    /* 
     * BOOK FILES
     */
    
    // Call the renderer for the book. When it finishes, call next step.
    private void generateBookFiles(Book model) {
        // The entry is added before rendering starts, so it stays in productFiles with a null file
        // until the render callback fills it.
        ProductFiles pf = new ProductFiles();
        productFiles.put(model, pf);
        progressPane.setHeaderText("Generating book page files...");
        if (bookRenderer == null) {
            handleException(new IllegalStateException("Book renderer not initialized. This should not happen."));
            return;
        }
        // Rendering is started on the FX thread because the renderer works through a WebEngine,
        // which JavaFX allows only on that thread.
        javafx.application.Platform.runLater(() -> bookRenderer.renderBook(pdf -> {
            pf.setBookFile(pdf);
            handleNextProduct();
        }));
    }
    
    /*
     * FLIP PAD FILES
    */
    private void generateFlipPadFiles(FlipPad model) {
        // FlipPadRenderer was constructed during validateFiles() with callbacks that
        // place generated files into productFiles and call handleNextProduct().
        // Just kick off generation here instead of constructing the renderer again.
        progressPane.setHeaderText("Gathering notepad files...");
        if (flipPadRenderer == null) {
            handleException(new IllegalStateException("FlipPad renderer not initialized. This should not happen."));
            return;
        }
        try {
            // Completion goes through the callback set up in validateFlipPadFiles, which stores
            // the file and calls handleNextProduct, so nothing follows this call.
            flipPadRenderer.generatePdf();
        } catch (Exception e) {
            // Report the error to the error handler
            System.err.println("Exception while starting FlipPad generation: " + e.getMessage());
            e.printStackTrace();
            handleException(e);
        }
    }

    /**
     * Returns the live map rather than a copy, so entries can still change while generation runs.
     */
    public Map<Product, ProductFiles> getProductFiles() {
        return productFiles;
    }
    
    /**
     * Holds the generated files for a single product; only the field matching that product's type
     * is set, and the others stay null. USB items receive a single-element array.
     */
    public static class ProductFiles {
        private File bookFile;
        private File flipPadFile;
        private File giftNoteFile;
        private File[] giftBoxUsbFiles;

        public void setBookFile(File bookFile) {
            this.bookFile = bookFile;
        }

        public void setFlipPadFile(File flipPadFile) {
            this.flipPadFile = flipPadFile;
        }

        public void setGiftNoteFile(File giftNoteFile) {
            this.giftNoteFile = giftNoteFile;
        }

        public void setGiftBoxUsbFiles(File[] giftBoxUsbFiles) {
            this.giftBoxUsbFiles = giftBoxUsbFiles;
        }
        
        public File getBookFile() {
            return bookFile;
        }

        public File getFlipPadFile() {
            return flipPadFile;
        }

        public File getGiftNoteFile() {
            return giftNoteFile;
        }

        public File[] getGiftBoxUsbFiles() {
            return giftBoxUsbFiles;
        }
    }

}
