package com.cyverel.components.project;

import com.cyverel.ApplicationController;
import com.cyverel.components.book.BookDesigner;
import com.cyverel.components.cart.CheckoutView;
import com.cyverel.components.cart.OrderUploadManager;
import com.cyverel.components.filemanager.FileManagerView;
import com.cyverel.components.flippad.FlipPadDesigner;
import com.cyverel.components.note.GiftNoteDesigner;
import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.cart.Cart;
import com.cyverel.models.product.Book;
import com.cyverel.models.product.Box;
import com.cyverel.models.product.BoxTypes;
import com.cyverel.models.product.FlipPad;
import com.cyverel.models.product.GiftBoxUsb;
import com.cyverel.models.product.GiftNote;
import com.cyverel.models.product.Product;
import com.cyverel.models.product.ProductAvailability;
import com.cyverel.models.project.ImageDataList;
import com.cyverel.models.project.Project;
import com.cyverel.utils.FontUtils;
import com.cyverel.utils.NotificationFactory;
import com.cyverel.utils.ProjectPathResolver;
import com.cyverel.utils.Telemetry;
import com.cyverel.utils.UserPreferences;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

/**
 * Controller for the project window.
 * 
 * This controller also listens for changes to modified files
 * so it can save the data to disk.
 *
 */
public class ProjectController implements PropertyChangeListener {
	
	/** 
	 * Signals that a designer has been closed/has exited from show().
	 * 
	 * <p>New value is the {@link Product} instance that's being closed/exited.
	 */
	public static final String DESIGNER_CLOSED = "designer-closed";
	
	public static final String EDIT_FLIP_PAD = "edit-flip-pad";
	
	public static final String EDIT_BOOK = "edit-book";
	
	public static final String EDIT_GIFT_NOTE = "edit-gift-note";

	private Project project = null;
	private ProjectView view = null;
	private ProjectPathResolver pathResolver = null;
	
	/** Fires when Project has loaded/reloaded and everything is ready to be displayed in the view. */
	private List<ProjectLoadedListener> listeners = new ArrayList<>();
	
	private Cart cart = null;
	private GiftNoteDesigner giftNoteDesigner = null;
	private ImageDataList images = null;
	
	
	public ProjectController(ProjectView view) {
		this.view = view;
	}
	
	/**
	 * Sets the current project and loads the project data.
	 */
	public void setProject(Project project) {
		// Detach from the previous project, cart, image list and gift note designer before
		// switching, so their events no longer trigger saves into the new project.
		if (this.project != null) {
			this.project.removePropertyChangeListener(this);
			if (cart != null) {
				this.cart.removePropertyChangeListener(this);
				this.cart = null;
			}
			if (images != null) {
				images.removePropertyChangeListener(this);
				images = null;
			}
			if (giftNoteDesigner != null) {
				giftNoteDesigner.removePropertyChangeListener(this);
				giftNoteDesigner.getGiftNote().removePropertyChangeListener(this);
				giftNoteDesigner = null;
			}
			pathResolver = null;
		}
		// The order matters: the cart and image list must be loaded before listeners are told the
		// project is ready, and the upload resume check runs last.
		this.project = project;
		this.project.addPropertyChangeListenerOnce(this);
		loadCart();
		loadImageDataList();
		
		// Notify listeners that project is loaded
		notifyProjectLoaded();
		
		// GiftNoteDesigner is slow to load, so preload it in a background thread
		preloadGiftNoteDesigner();
		
		// Resume any interrupted order upload once everything else is loaded
		OrderUploadManager.checkAndResume(this);
	}
	
	/**
	 * Returns the owner window to use as an alert's parent, or {@code null} 
	 * if the view hasn't been attached to a scene yet.
	 * 
	 * @return the current window of the main application
	 */
	public Window getOwnerWindow() {
		// Returns null until the view is attached to a scene, so alerts shown then have no owner.
		if (view == null || view.getScene() == null) {
			return null;
		}
		return this.view.getScene().getWindow();
	}
	
	/**
	 * Preloads components for the GiftNoteDesigner in a background thread 
	 * so it's ready right away when the user wants to design a GiftNote.
	 */
	private void preloadGiftNoteDesigner() {
		Task<Void> preloadTask = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                try {
					// A short delay before the font family lookup gives the window time to open
					// first. An interrupt only cuts the delay short.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
                
                FontUtils.getSystemFontFamilyNames();
                
                return null;
            }
        };
        
        // Create the giftNoteDesigner when task is done
        preloadTask.setOnSucceeded(event -> {
            Platform.runLater(() -> {
                giftNoteDesigner = loadGiftNoteDesigner();
            });
        });
        
        preloadTask.setOnFailed(event -> {
            Throwable t = preloadTask.getException();
            System.err.println("Failed to preload GiftNoteDesigner: " + t.getMessage());
        });
        
        // Start the background task
        Thread preloadThread = new Thread(preloadTask);
        preloadThread.start();
	}
	
	/**
	 * Returns the current project.
	 * 
	 * @return a Project
	 */
	public Project getProject() {
		return project;
	}
	
	private Cart loadCart() {
		this.cart = PersistenceHandler.loadCart(project);
		// No cart is saved for this project yet, so a new one is created with a quantity of 1 for
		// the USB product. The USB is created if the project has none yet.
		if (this.cart == null) {
			this.cart = new Cart("Cart 1");
			
			// A new cart gets the USB added by default
			this.cart.updateCart(getOrCreateUSB(), 1);
		}
		// The cart is initialised with the project's current products whether it was loaded or
		// new.
		this.cart.initProducts(project.getProducts());
		this.cart.addPropertyChangeListenerOnce(this);
		return this.cart;
	}
	
	public Cart getCart() {
		return this.cart;
	}

	public void startCheckout(String from) {
		// funnel: checkout clicked. `from` says where checkout was started.
		String source = (from == null || from.isBlank()) ? "unknown" : from;
		Telemetry.funnelStep("checkout_clicked", Map.of("from", source));

		new CheckoutView(this.cart, this, getOwnerWindow()); 
	}
	
	public void reloadFileView() {
		if (this.view != null) {
		}
	}
	
	private ImageDataList loadImageDataList() {
		this.images = PersistenceHandler.loadImageDataList(project);
		// A missing image list is created empty and written to disk right away, so later loads
		// find a file.
		if (this.images == null) {
			this.images = new ImageDataList();
			PersistenceHandler.saveImageDataList(project, this.images);
		}
		// Notifications are turned on before this controller subscribes, so later changes trigger
		// saveImageDataList.
		this.images.setNotifyListeners(true);
		this.images.addPropertyChangeListenerOnce(this);
		
		return this.images;
	}
	
	public ImageDataList getImageDataList() {
		return this.images;
	}

	private void backupProduct(Product p) {
		PersistenceHandler.backupProduct(project, p);
	}

	private void restoreBackedUpProduct(Product p) {
		// Only a successful restore reloads the product from disk and hands it to the project. The
		// cart is then re-synced so it refers to the restored product.
		if (PersistenceHandler.restoreBackedUpProduct(project, p)) {
			// Restored backup, product has changed so tell listeners
			Product restored = PersistenceHandler.loadProduct(project, p.getId());
			project.setRestoredProduct(restored);
			
			// Re-sync the cart with the project's products
			if (this.cart != null) {
				this.cart.initProducts(project.getProducts());				
			}
		}
	}
	
	public File getProjectDirectory() {
		return PersistenceHandler.getProjectDirectory(project);
	}

	public List<Product> loadProducts(String[] ids) throws IOException {
		return PersistenceHandler.loadProducts(project, ids);
	}
	
	public boolean hasProduct(Product.ProductType productType) {
		return getProduct(productType) != null;
	}
	
	/**
	 * Returns the first product of the given type, or null if there is none. Callers cast the
	 * result to a concrete class based on the type.
	 */
	public Product getProduct(Product.ProductType productType) {
		return project.getProducts()
			.stream()
			.filter(p -> p.getType().equals(productType))
			.findFirst()
			.orElse(null);
	}
	
	public Product getProduct(String id) {
		return project.getProducts()
			.stream()
			.filter(p -> p.getId().equals(id))
			.findFirst()
			.orElse(null);
	}
	
	/**
	 * Creation also writes the new product to disk before adding it to the project; the other
	 * getOrCreate methods follow the same order.
	 */
	private GiftNote getOrCreateGiftNote() {
		GiftNote gn = (GiftNote)getProduct(Product.ProductType.GIFT_NOTE);
		if (gn == null) {
			gn = GiftNote.factory(project);
			saveProduct(gn);
			project.addProduct(gn);
		}
		return gn;
	}

	private GiftNoteDesigner loadGiftNoteDesigner() {
		GiftNote gn = getOrCreateGiftNote();
		return new GiftNoteDesigner(gn, getProjectPathResolver(), view.getScene().getWindow(), this);
	}
	
	/**
	 * Loads and shows the GiftNoteDesigner dialog.
	 */
	public void showGiftNoteDesign() {
		// Guard against in-flight or resumable uploads 
		if (!confirmEditWithInFlightUpload()) {
			return;
		}
		
		// funnel: user clicked Design on a product
		Telemetry.funnelStep("design_started",
				Map.of("product_type", Product.ProductType.GIFT_NOTE.name()));

		// The preloaded designer is reused, with the current gift note set so its saved state is
		// loaded. It is built on demand if the preload has not finished.
		if (this.giftNoteDesigner != null) {
			this.giftNoteDesigner.setGiftNote(getOrCreateGiftNote()); // load saved imgData/params
		} else {
			// For some reason it wasn't loaded in the background, go ahead and load it
			this.giftNoteDesigner = loadGiftNoteDesigner();
		}
		
		this.giftNoteDesigner.addPropertyChangeListenerOnce(this); // monitor when gift note design is done
		this.giftNoteDesigner.getGiftNote().addPropertyChangeListenerOnce(this); // monitor for on product updates

		// A backup is taken before the designer opens so that a restore-backup event can return
		// the product to this state.
		backupProduct(this.giftNoteDesigner.getGiftNote());
		this.giftNoteDesigner.show();
	}
	
	public GiftNoteDesigner getGiftNoteDesigner() {
		if (this.giftNoteDesigner != null) {
			this.giftNoteDesigner.setGiftNote(getOrCreateGiftNote()); // load saved imgData/params
		} else {
			// For some reason it wasn't loaded in the background, go ahead and load it
			this.giftNoteDesigner = loadGiftNoteDesigner();
		}
		return giftNoteDesigner;
	}
	
	public ProjectPathResolver getProjectPathResolver() {
		if (pathResolver == null) {
			this.pathResolver = new ProjectPathResolver(project);
		}
		return pathResolver;
	}
	
	/**
	 * Product notifies us that GiftNote design has been updated so we can save to disk.
	 * 
	 * @param pce 	event whose new value is the updated design
	 */
	private void handleGiftNoteDesignUpdated(PropertyChangeEvent pce) {
		GiftNote gn = (GiftNote) getProduct(Product.ProductType.GIFT_NOTE);
		// The new value of a gift-note-design event is expected to be a String.
		PersistenceHandler.saveProductDesign(project, gn, gn.getDesignAsset(), (String)pce.getNewValue());
	}
	
	/**
	 * Gets the {@link GiftBoxUsb} product, creating if necessary.
	 * 
	 * @return the USB
	 */
	public GiftBoxUsb getOrCreateUSB() {
		GiftBoxUsb usb = (GiftBoxUsb)getProduct(Product.ProductType.USB);
		if (usb == null) {
			usb = new GiftBoxUsb(GiftBoxUsb.DEFAULT_NAME, GiftBoxUsb.DEFAULT_DESCRIPTION);
			saveProduct(usb);
			project.addProduct(usb);
		}
		return usb;
	}

	private FlipPad getOrCreateFlipPad() {
		FlipPad fp = (FlipPad)getProduct(Product.ProductType.FLIP_PAD);
		if (fp == null) {
			fp = FlipPad.factory(project);
			saveProduct(fp);
			project.addProduct(fp);
		}
		return fp;
	}
	
	public void showFlipPadDesigner() {
		// Guard against in-flight or resumable uploads 
		if (!confirmEditWithInFlightUpload()) {
			return;
		}
		
		// funnel: user clicked Design on a product
		Telemetry.funnelStep("design_started",
				Map.of("product_type", Product.ProductType.FLIP_PAD.name()));

		FlipPad fp = getOrCreateFlipPad();
		fp.addPropertyChangeListenerOnce(this);
		backupProduct(fp);
		
		FlipPadDesigner designer = new FlipPadDesigner(fp, this);
		designer.addPropertyChangeListenerOnce(this);
		designer.showWizardDialog(view.getScene().getWindow());
	}
	
	private Book getOrCreateBook() {
		Book book = (Book)getProduct(Product.ProductType.BOOK);
		if (book == null) {
			book = Book.factory();
			saveProduct(book);
			project.addProduct(book);
		}
		return book;
	}
	
	/**
	 * Stops listening to the closed product and deletes its backup.
	 * 
	 * @param gn	the product whose designer was closed
	 */
	private void handleDesignerClosed(Product gn) {
		// Removes this controller's listener from the product and deletes the backup taken when
		// the designer opened.
		gn.removePropertyChangeListener(this);
		PersistenceHandler.deleteProductBackup(project, gn);		
	}

	private void handleAddGiftNote() {
		GiftNote gn = getOrCreateGiftNote();
		this.cart.updateCart(gn, 1);
		
		showGiftNoteDesign();
	}
	
	private void handleAddFlipPad() {
		FlipPad fp = getOrCreateFlipPad();
		this.cart.updateCart(fp, 1);
		
		showFlipPadDesigner();
	}
	
	private void handleAddBook() {
		// While books are unavailable, the add-book request is ignored.
		if (!ProductAvailability.BOOK_AVAILABLE) return;
		Book book = getOrCreateBook();
		this.cart.updateCart(book, 1);
		
		showBookDesigner();
	}
	
	private Box getOrCreateBox() {
		Box box = (Box) getProduct(Product.ProductType.BOX);
		if (box == null) {
			box = Box.factory();
			saveProduct(box);
			project.addProduct(box);
		}
		return box;
	}
	
	/**
	 * Maps the project's BoxTypes to the corresponding Box.Size value.
	 *
	 * @param boxType the BoxTypes value selected by the user
	 * @return the Box.Size enum value corresponding to the box type
	 */
	private Box.Size sizeForBoxType(BoxTypes boxType) {
		// Only the box type with all four products gets a LARGE box. Every other type, including
		// null, gets SMALL.
		if (BoxTypes.FLIPPAD_BOOK_GIFTNOTE_USB.equals(boxType)) {
			return Box.Size.LARGE;
		} else {
			return Box.Size.SMALL;
		}
	}

	/**
	 * Initializes cart with required products in cart based on project's BoxType
	 * @param boxType
	 */
	public void setBoxType(BoxTypes boxType) {
		this.project.setBoxType(boxType);

		// Clearing the box type removes the optional products from the cart and refreshes the view
		// without showing theme selection.
		if (boxType == null) {
			this.cart.removeOptionalProducts();
			this.view.setProject(this.project);
			return;				
		}

		// funnel: user picked a box type
		Telemetry.funnelStep("box_type_selected", Map.of("box_type", boxType.name()));

		// Always add GiftNote to cart
		if (BoxTypes.FLIPPAD_BOOK_GIFTNOTE_USB.equals(boxType)) {
			this.cart.updateCart(getOrCreateFlipPad(), 1);
			this.cart.updateCart(getOrCreateBook(), 1);
		} else if (BoxTypes.BOOK_GIFTNOTE_USB.equals(boxType)) {
			this.cart.updateCart(getOrCreateBook(), 1);
		} else if (BoxTypes.FLIPPAD_GIFTNOTE_USB.equals(boxType)) {
			this.cart.updateCart(getOrCreateFlipPad(), 1);
		}
		// The gift note is added for every non-null box type. Book and flip pad depend on the
		// type.
		this.cart.updateCart(getOrCreateGiftNote(), 1);
		
		// If a default theme is set, skip the theme panel and apply it directly
		UserPreferences up = ApplicationController.getInstance().getUserPreferences();
		if (up.hasDefaultBoxTheme()) {
			try {
				// The saved theme name is matched to a Box.Theme constant. An unknown name throws
				// IllegalArgumentException, and the user is then shown the theme panel.
				Box.Theme defaultTheme = Box.Theme.valueOf(up.getDefaultBoxTheme());
				applyThemeAndContinue(boxType, defaultTheme);
				return;
			} catch (IllegalArgumentException e) {
				// Saved theme name no longer exists - fall through to show theme panel
			}
		}
		
		// Show theme selection in main window
		this.view.showThemeSelection(boxType);
	}
	
	/**
	 * Called when the user selects a theme from the theme selection panel.
	 * Delegates to {@link #applyThemeAndContinue(BoxTypes, Box.Theme)}.
	 * 
	 * @param boxType	the selected box type
	 * @param theme	the selected theme
	 */
	public void onThemeSelected(BoxTypes boxType, Box.Theme theme) {
		applyThemeAndContinue(boxType, theme);
	}
	
	/**
	 * Applies the given theme to the box and USB, transitions to the build box state.
	 * Can be called from user selection or from auto-applying the default theme.
	 * 
	 * @param boxType	the selected box type
	 * @param theme		the theme to apply
	 */
	private void applyThemeAndContinue(BoxTypes boxType, Box.Theme theme) {
		// funnel: user picked a theme
		Telemetry.funnelStep("theme_selected", Map.of("theme", theme.name()));

		// Get or create the Box product
		Box box = getOrCreateBox();
		box.setSize(sizeForBoxType(boxType));
		box.setTheme(theme);
		// The box counts as finished as soon as a theme is applied.
		box.setStatus(Product.ProductStatus.COMPLETED);
		
		// Add the box to the cart only if it isn't there yet; there is only one box
		if (this.cart.getQuantity(box) == 0) {
			this.cart.updateCart(box, 1);
		}
		saveProduct(box);

		// Apply the theme to the USB as well
		GiftBoxUsb usb = getOrCreateUSB();
		usb.setTheme(theme);
		saveProduct(usb);
		
		// Transition to build box
		view.showBuildBox();
	}
	
	/**
	 * Shows the theme selection panel so the user can change their theme.
	 * Re-uses the current project's BoxType for regeneration.
	 */
	public void showThemeSelection() {
		BoxTypes currentBoxType = this.project.getBoxType();
		if (currentBoxType != null) {
			view.showThemeSelection(currentBoxType);
		}
	}

	public void showFileManager() {
		// Guard against in-flight or resumable uploads 
		if (!confirmEditWithInFlightUpload()) {
			return;
		}
		
		// Open the file manager dialog; state changes arrive through events
		FileManagerView.showDialog(this, view.getScene().getWindow());
	}
	
	public void updateProductStatus(Product product, Product.ProductStatus status) {
		Product.ProductStatus cur = product.getStatus();
		// Status only moves forward: the new status is applied only when its code is greater than
		// the current one, so an equal or lower status is ignored. A null status or a product with
		// a null status throws here.
		if (status.getCode() > cur.getCode()) {
			product.setStatus(status);

			// funnel: design finished. status only moves forward, so
			// this fires once per product.
			if (status == Product.ProductStatus.COMPLETED && product.getType() != Product.ProductType.BOX) {
				Telemetry.funnelStep("design_completed",
						Map.of("product_type", product.getType().name()));
				Telemetry.flushFunnel("product_done");
			}
		}
	}
	
	private void handleOrderSubmitted(PropertyChangeEvent evt) {
		
		view.showSubmittedOrderIds();
	}
	
	public void showBookDesigner() {
		showBookDesigner(0);
	}

	public void showBookDesigner(int initialPage) {
		// Guard against in-flight or resumable uploads 
		if (!confirmEditWithInFlightUpload()) {
			return;
		}

		// funnel: user clicked Design on a product
		Telemetry.funnelStep("design_started",
				Map.of("product_type", Product.ProductType.BOOK.name()));

		Book book = getOrCreateBook();
		book.addPropertyChangeListenerOnce(this);
		backupProduct(book);
		
		BookDesigner designer = new BookDesigner(book, this, initialPage);
		// Unlike the other designers, this listener is added with addPropertyChangeListener and
		// not the Once variant.
		designer.addPropertyChangeListener(this);
		designer.showWizardDialog(view.getScene().getWindow());
	}
	
	public void saveProduct(Product product) {
		PersistenceHandler.saveProduct(this.project, product);
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		String propertyName = evt.getPropertyName();
		
		switch (propertyName) {
			case "project-modified" -> {
				PersistenceHandler.saveProject(project);
			}
			case "order-id-added" -> {	
				handleOrderSubmitted(evt);
			}
			case "gift-note-design" -> {
				handleGiftNoteDesignUpdated(evt);
			}
			case EDIT_GIFT_NOTE -> {
				showGiftNoteDesign();
			}
			case EDIT_FLIP_PAD -> {
				showFlipPadDesigner();
			}
			case EDIT_BOOK -> {
				showBookDesigner();
			}
			case DESIGNER_CLOSED -> {
				handleDesignerClosed((Product)evt.getNewValue());
			}
			case "backup-product" -> {
				Product product = (Product)evt.getNewValue();
				backupProduct(product);
			}
			case "restore-backup" -> {
				Product product = (Product)evt.getNewValue();
				restoreBackedUpProduct(product);
			}
			case "cart-modified" -> {
				PersistenceHandler.saveCart(project, this.cart);
			}
			case "add-gift-note-to-cart" -> {
				handleAddGiftNote();
			}
			case "add-flip-pad-to-cart" -> {
				handleAddFlipPad();
			}
			case "add-book-to-cart" -> {
				handleAddBook();
			}
			case "image-data-list-modified" -> {
				PersistenceHandler.saveImageDataList(project, this.images);
			}
			default -> {
			}
		}
		
		// Events from a product save that product and the project file
		if (evt.getSource() instanceof Product) {
			PersistenceHandler.saveProduct(project, (Product)evt.getSource());
			PersistenceHandler.saveProject(project);
		}
	}

	/**
	 * Enforces in-flight upload guard before editing/opening product designers.
	 * 
	 * <p>Shows a confirmation alert if the project has an in-flight order upload.
	 * If the user confirms, the in-flight upload is abandoned.
	 * 
	 * @return true if the edit should be allowed, false if cancelled
	 */
	private boolean confirmEditWithInFlightUpload() {
		// With no project, or no in-flight upload, editing is allowed without asking.
		if (project != null && OrderUploadManager.hasInFlightUpload(project.getId())) {
			ButtonType editAnyway = new ButtonType("Edit Anyway");
			ButtonType keepOrder = new ButtonType("Keep My Order");
			
			Optional<ButtonType> choice = NotificationFactory.builder()
				.title("Order Submission In Progress")
				.buttons(keepOrder, editAnyway)
				.message("This project has an order submission in progress. "
					+ "Editing this product will cancel that order submission, "
					+ "and you'll need to go through checkout again.\n\n"
					+ "Do you want to continue?")
				.owner(getOwnerWindow())
				.type(Alert.AlertType.WARNING)
				.show();
			
			// Closing the dialog without a choice, or choosing Keep My Order, cancels the edit.
			// Only Edit Anyway abandons the upload.
			if (choice.isPresent() && choice.get() == editAnyway) {
				OrderUploadManager.abandonForEdit(project.getId());
				return true;
			} else {
				return false;
			}
		}
		
		return true; // No in-flight upload, allow edit
	}
	
	public void addProjectLoadedListener(ProjectLoadedListener listener) {
		this.listeners.add(listener);
	}
	
	private void notifyProjectLoaded() {
		for (ProjectLoadedListener listener : listeners) {
			listener.projectLoaded(this);
		}
	}
	
	/**
	 * Listener to be notified when Project has been loaded (or reloaded) from disk.<br>
	 * <p>This will coincide when all components of a Project have been loaded, such as Cart
	 */
	public interface ProjectLoadedListener {
		public void projectLoaded(ProjectController controller);
	}
}
