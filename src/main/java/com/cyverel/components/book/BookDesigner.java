package com.cyverel.components.book;

import com.cyverel.ApplicationController;
import com.cyverel.components.BetterScrollPane;
import com.cyverel.components.help.HelpButton;
import com.cyverel.components.help.HelpSystem;
import com.cyverel.components.image.ImagePreviewPanel;
import com.cyverel.components.project.ProjectController;
import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.product.Book;
import com.cyverel.utils.AppUtils;
import com.cyverel.utils.NotificationFactory;
import com.cyverel.utils.Telemetry;
import com.cyverel.utils.UserPreferences;

import java.awt.Dimension;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.animation.Animation;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import javax.swing.Timer;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2AL;
import org.kordamp.ikonli.material2.Material2MZ;

/**
 * Three-step book wizard: Photos, Cover (STEP_SETTINGS) and Pages (STEP_DESIGN). The thumbnail
 * panel, canvas and page column are built once and moved into each step's layout. Both the pill
 * switcher and the footer buttons drive the showStep methods.
 */
public class BookDesigner extends StackPane {
    public static final int STEP_PHOTOS = 1;
    public static final int STEP_SETTINGS = 2;
    public static final int STEP_DESIGN = 3;

    private int currentStep = STEP_PHOTOS;
    private boolean cancel = false;
    private BookController controller;
    private BorderPane mainLayout = new BorderPane();
    private VBox imageMsgPanel;
    private ImagePreviewPanel imagePreviewPanel;
    private Label stepOneInstruction;
    private StackPane imagePreviewPanelStack;
    /**
     * Holds both footer toolbars, full and condensed, so their visibility can be switched
     * together.
     */
    private final List<HBox> imageToolbars = new ArrayList<>();
    private BookSettingsView bookSettingsView;
    private BookPageColumnView bookPageColumnView;
    /**
     * One canvas is shared by the Cover and Pages steps and moved between their containers.
     */
    FabricCanvasPane canvasPane = null;
    private ProgressBar progressBar = new ProgressBar(0);

    private HelpButton helpButton;
    private ToggleButton stepPhotos;
    private ToggleButton stepCover;
    private ToggleButton stepPages;
    private HBox stepSwitcher;
    private StackPane stepContent;
    /**
     * Set while a step pill is selected in code, so the toggle listener does not navigate a second
     * time.
     */
    private boolean syncingStep = false;

    private HBox footer;
    private HBox footerControls;
    private HBox footerNav;
    private HBox footerToolbarFull;
    private HBox footerToolbarCondensed;
    /**
     * Page index opened on the first entry to Pages. Values of 0 or less open page 0.
     */
    private final int initialDesignPage;
    // Last-viewed page and drawer state, captured when leaving Pages so
    // returning restores them. -1 = page not yet set (first visit opens page 0);
    // the drawer only reopens on a return visit that had it open.
    private int lastPagesDesignPage = -1;
    private boolean lastPagesDrawerOpen = false;

    private Label dropPlaceholder = new Label("Drop Photos Here");
    private Label dropPlaceholder2 = new Label("Or");
    private Label recommendedCount = new Label("25 - 35 photos recommended");
    private MenuButton addPhotosButton;
    private Label loadingImages = new Label("Loading Photos...");

    private VBox stepTwoDesignContainer;

    private static final double DEFAULT_SPLIT_POSITION = 0.3;
    private static final int DEFAULT_THUMBNAIL_COLUMNS = 2;

    // Set while we programmatically apply a restored/derived scale, so the
    // scale listener doesn't write those values back as a user preference.
    private boolean suppressScalePersist;

    // Scale and split moves are saved only once the user stops adjusting,
    // via a 250ms debounce; a step switch flushes any pending save first so a
    // value set just before the switch isn't dropped.
    private static final Duration PREF_SAVE_DEBOUNCE = Duration.millis(250);
    /**
     * Separate timers, so a divider drag does not restart or cancel a pending scale save, and vice
     * versa.
     */
    private final PauseTransition scaleSaveDebounce = new PauseTransition(PREF_SAVE_DEBOUNCE);
    private final PauseTransition splitSaveDebounce = new PauseTransition(PREF_SAVE_DEBOUNCE);
    /**
     * Each pending value is stored with the step it belongs to, so a save that lands after a step
     * switch still goes to the right preference.
     */
    private int pendingScaleStep;
    private double pendingScaleValue;
    private int pendingSplitStep;
    private double pendingSplitValue;

    public AppUtils.ProgressIndicatorRingOverlay ring = new AppUtils.ProgressIndicatorRingOverlay("Building Pages", true);


    public BookDesigner(Book bookModel, ProjectController projectController) {
        this(bookModel, projectController, 0);
    }

    /**
     * Opens straight on Pages when the book is already built, with initialLoad set so the layout
     * stays hidden until revealed; otherwise starts on Photos.
     */
    public BookDesigner(Book bookModel, ProjectController projectController, int initialDesignPage) {
        this.initialDesignPage = initialDesignPage;
        controller = new BookController(bookModel, this, projectController);

        buildView(projectController, bookModel);

        if(controller.isBookBuilt()) {
            showStep3(true);
        } else {
            showStep1();
        }

    }

    private void buildView(ProjectController projectController, Book bookModel) {
        mainLayout.setPadding(new Insets(25.0, 25.0, 15.0, 25.0));

        progressBar.setVisible(false);
        // Managed follows visibility, so the hidden bar takes no footer space until shown.
        progressBar.managedProperty().bind(progressBar.visibleProperty());

        bookPageColumnView = new BookPageColumnView(projectController.getProject(), bookModel);

        canvasPane = new FabricCanvasPane(controller);

        // Forward page navigation from the page column to the canvas.
        bookPageColumnView.addEventHandler(BookNavigationEvent.NAVIGATION_CHANGED, event -> canvasPane.handleNavigation(event));

        buildStepOne(projectController);
        buildStepTwo();
        buildStepSwitcher();
        buildFooter();

        mainLayout.setTop(stepSwitcher);
        mainLayout.setCenter(stepContent);
        mainLayout.setBottom(footer);

        getChildren().add(mainLayout);

        helpButton = new HelpButton("book-designer");
        StackPane.setAlignment(helpButton, Pos.TOP_RIGHT);
        StackPane.setMargin(helpButton, new Insets(8, 8, 0, 0));
        getChildren().add(helpButton);

        // drag and drop must be applied to the BookDesigner stack and not the imagePreviewPanelStack for it to work
        setOnDragOver(controller::handleDragOver);
        setOnDragDropped((evt) -> controller.handleDragDropped(evt, dropPlaceholder));


        controller.updateImagePreviewPanelUsedImages();
    }

    private void buildStepSwitcher() {
        stepContent = new StackPane();

        ToggleGroup group = new ToggleGroup();
        stepPhotos = makeStepToggle("Photos", group);
        stepCover = makeStepToggle("Cover", group);
        stepPages = makeStepToggle("Pages", group);
        // Attach-edged centered pill: left / center / right caps so adjacent
        // segments fuse into a single continuous capsule.
        stepPhotos.getStyleClass().add("left-pill");
        stepCover.getStyleClass().add("center-pill");
        stepPages.getStyleClass().add("right-pill");
        stepCover.setDisable(true);
        stepPages.setDisable(true);

        stepSwitcher = new HBox(stepPhotos, stepCover, stepPages);
        // Pills sit at their natural (attach-edged) size, centered — not stretched
        // across the full width.
        stepSwitcher.setAlignment(Pos.CENTER);
        stepSwitcher.setPadding(new Insets(10, 0, 20, 0));

        // A ToggleGroup lets the user deselect the current toggle by clicking it, which reports
        // null here. The previous toggle is reselected under syncingStep so that reselection does
        // not navigate again. Selections made through selectStep also return early.
        group.selectedToggleProperty().addListener((obs, prev, cur) -> {
            if (syncingStep) return;
            if (cur == null) {
                // Keep one step always selected.
                syncingStep = true;
                group.selectToggle(prev);
                syncingStep = false;
            } else if (cur == stepPhotos) {
                showStep1();
            } else if (cur == stepCover) {
                showStep2();
            } else if (cur == stepPages) {
                showStep3(false);
            }
        });
    }

    private ToggleButton makeStepToggle(String text, ToggleGroup group) {
        Label label = new Label(text);
        label.getStyleClass().add("title-3");
        label.setPadding(new Insets(0, 30, 0, 30));
        ToggleButton toggle = new ToggleButton();
        toggle.setGraphic(label);
        toggle.setAccessibleText(text);
        toggle.setToggleGroup(group);
        toggle.getStyleClass().add("step-pill");
        return toggle;
    }

    // Selects a step toggle programmatically (no navigation). The pill is
    // re-enabled first so the selection takes; the syncingStep guard keeps the
    // selection listener from re-entering navigation.
    private void selectStep(ToggleButton step) {
        // Returns before touching syncingStep or the disabled state when the pill is already
        // selected, so repeated showStep calls leave the group alone.
        if (step.isSelected()) return;
        syncingStep = true;
        step.setDisable(false);
        step.setSelected(true);
        syncingStep = false;
    }

    private void setStepContent(javafx.scene.Node body) {
        stepContent.getChildren().setAll(body);
    }
    
    private void buildStepOne(ProjectController projectController) {
        stepOneInstruction = new Label("You are building a 20 page (10 spread) 3x3\" layflat photo book. Because of the small size, it's important not to add too many photos. The book holds a minimum of 11 photos and a maximum of 60, however 25-35 photos seems to produce the best design results.");
        stepOneInstruction.setWrapText(true);
        stepOneInstruction.setPadding(new Insets(32.0, 0.0, 10.0, 0));

        imageMsgPanel = new VBox (10);
        imageMsgPanel.setStyle("-fx-border-color: #D4C9BC; -fx-border-width: 1px;-fx-background-color: #FDFBF8;");
        imageMsgPanel.setVisible(false);
        dropPlaceholder.setStyle("-fx-text-alignment: center; -fx-background-color: #FDFBF8;");
        dropPlaceholder.getStyleClass().add("title-2");
        dropPlaceholder.setAlignment(Pos.CENTER);
        dropPlaceholder.setVisible(false);

        dropPlaceholder2.setVisible(false);
        dropPlaceholder2.getStyleClass().add("text-bold");
        dropPlaceholder2.setAlignment(Pos.CENTER);
        dropPlaceholder2.setStyle("-fx-text-alignment: center; -fx-background-color: #FDFBF8;");

        recommendedCount.setVisible(false);
        recommendedCount.managedProperty().bind(recommendedCount.visibleProperty());
        recommendedCount.getStyleClass().add("text-muted");
        recommendedCount.setAlignment(Pos.CENTER);
        recommendedCount.setStyle("-fx-text-alignment: center; -fx-background-color: #FDFBF8;");
        VBox.setMargin(recommendedCount, new Insets(23, 0, 0, 0));

        addPhotosButton = new MenuButton("Add Photos");
        MenuItem addPhotosIndividual = new MenuItem("Add Individual Photos");
        addPhotosIndividual.setOnAction(e -> addFiles(false));
        MenuItem addPhotosFolder = new MenuItem("Add a Folder of Photos");
        addPhotosFolder.setOnAction(e -> addFiles(true));
        addPhotosButton.getItems().addAll(addPhotosIndividual, addPhotosFolder);
        addPhotosButton.setVisible(false);
        addPhotosButton.managedProperty().bind(addPhotosButton.visibleProperty());
        // if a user clicks anywhere but directly on the MenuButton indicator icon/arrow it will display the context menu
        // this causes the context menu to flash open and not work at all
        addPhotosButton.addEventFilter(MouseEvent.MOUSE_CLICKED, (e) -> e.consume());

        loadingImages.setAlignment(Pos.CENTER);
        loadingImages.setVisible(false);
        loadingImages.getStyleClass().add("title-2");

        imageMsgPanel.setAlignment(Pos.CENTER);
        imageMsgPanel.getChildren().addAll(dropPlaceholder, dropPlaceholder2, addPhotosButton, recommendedCount, loadingImages);
        // A click anywhere in the message panel opens the add menu, but only while the empty-state
        // prompt is showing, not during loading.
        imageMsgPanel.setOnMouseClicked(e -> {
            if(dropPlaceholder.isVisible()) {
                addPhotosButton.show();
            }
        });

        imagePreviewPanel = new ImagePreviewPanel(PersistenceHandler.getProxyImageDirectory(projectController.getProject()), controller.getSortMethod());
        imagePreviewPanel.setStyle("-fx-border-color: #D4C9BC; -fx-border-width: 1px;-fx-background-color: #FDFBF8;");
        controller.addContextMenu(imagePreviewPanel);

        // Persist the thumbnail scale / split position only once the user stops
        // adjusting (250ms debounce). Don't overwrite the restored value (or set
        // the fit-from-width default) when we change the scale programmatically
        // on a step switch.
        scaleSaveDebounce.setOnFinished(e ->
                persistThumbnailScale(pendingScaleStep, pendingScaleValue));
        splitSaveDebounce.setOnFinished(e ->
                persistSplitPosition(pendingSplitStep, pendingSplitValue));

        // The step is captured when the change happens, not when the debounce fires, so a scale
        // set on one step is saved under that step even if currentStep has moved on by then.
        imagePreviewPanel.getScaleProperty().addListener((obs, oldVal, newVal) -> {
            if (suppressScalePersist) return;
            pendingScaleStep = currentStep;
            pendingScaleValue = newVal.doubleValue();
            scaleSaveDebounce.playFromStart();
        });

        // With no saved thumbnail scale, fit-from-width (2 columns) until the
        // viewport's real size is known, which happens after the first layout pass.
        imagePreviewPanel.widthProperty().addListener((obs, oldVal, newVal) ->
                fitThumbnailColumnsIfUnset(currentStep));

        imagePreviewPanelStack = new StackPane(createScrollPane(imagePreviewPanel), imageMsgPanel);
        imagePreviewPanel.prefHeightProperty().bind(imagePreviewPanelStack.heightProperty());
    }

    private void buildStepTwo() {
        bookSettingsView = new BookSettingsView(controller.getModel(), controller);
        stepTwoDesignContainer = new VBox();
    }

    private void buildFooter() {
        footerToolbarCondensed = buildToolbar(true);
        footerToolbarFull = buildToolbar(false);

        footerControls = new HBox(8, progressBar);
        footerControls.setAlignment(Pos.CENTER_LEFT);
        // Zero the minimum so the controls shrink instead of forcing the footer wide.
        footerControls.setMinWidth(0);
        HBox.setHgrow(footerControls, Priority.ALWAYS);

        footerNav = new HBox(15);
        footerNav.setAlignment(Pos.BOTTOM_RIGHT);
        // Keep the navigation buttons at their natural size; they must never be
        // compressed when the window is narrow.
        HBox.setHgrow(footerNav, Priority.NEVER);

        footer = new HBox(footerControls, footerNav);
        footer.setPadding(new Insets(15.0, 0, 10.0, 10.0));
        footer.setAlignment(Pos.BOTTOM_LEFT);
    }

    /**
     * Rebuilt on every step change. Photos gets Save & Close and Next; Cover adds Back; Pages
     * replaces Next with Autobuilder, Back and Finish Book.
     */
    private void buildFooterNav(int step) {
        footerNav.getChildren().clear();

        Button saveAndClose = new Button("Save & Close");
        setBtnStyle(saveAndClose);
        saveAndClose.setOnAction(e -> {
            // Clears the flag that showWizardDialog returns before the controller takes over.
            cancel = false;
            controller.saveAndClose((Stage) getScene().getWindow());
        });

        if (step == STEP_DESIGN) {
            Button autobuilder = AppUtils.createIkonButton("Autobuilder", Material2AL.MDAL_360);
            setBtnStyle(autobuilder);

            // rebuildBook runs on a later pulse rather than inside the click handler.
            autobuilder.setOnAction(e -> Platform.runLater(() -> controller.rebuildBook(autobuilder)));

            Button back = AppUtils.createIkonButton("Back", Material2AL.ARROW_BACK);
            setBtnStyle(back);
            back.setOnAction(e -> onBack(step));

            Button finish = new Button("Finish Book");
            finish.setOnAction(e -> {
                cancel = false;
                controller.finished((Stage) getScene().getWindow());
            });

            footerNav.getChildren().addAll(autobuilder, new Separator(Orientation.VERTICAL), saveAndClose, new Separator(Orientation.VERTICAL), back, finish);
        } else {
            footerNav.getChildren().addAll(saveAndClose, new Separator(Orientation.VERTICAL));

            if (step != STEP_PHOTOS) {
                Button back = AppUtils.createIkonButton("Back", Material2AL.ARROW_BACK);
                setBtnStyle(back);
                back.setOnAction(e -> onBack(step));
                footerNav.getChildren().add(back);
            }

            // The leading underscore, with mnemonic parsing on, makes N the keyboard mnemonic.
            Button next = AppUtils.createIkonButton(step == STEP_PHOTOS ? "_Next: Design Cover" : "_Next: Design Pages", Material2AL.ARROW_FORWARD);
            AppUtils.setLooksDefault(next, true);
            next.setContentDisplay(ContentDisplay.RIGHT);
            next.setMnemonicParsing(true);
            next.setOnAction(e -> onNext(step, next));
            footerNav.getChildren().add(next);
        }
    }

    /**
     * From Photos, hasPhotos gates the move, and the Cover pill is enabled only once it passes.
     * From Cover, the controller decides where Next leads.
     */
    private void onNext(int step, Button source) {
        if (step == STEP_PHOTOS) {
            if (controller.hasPhotos(source)) {
                stepCover.setDisable(false);
                showStep2();
            }
        } else if (step == STEP_SETTINGS) {
            controller.showDesignerOrAutobuild(source);
        }
    }

    private void onBack(int step) {
        if (step == STEP_SETTINGS) {
            showStep1();
        } else if(step == STEP_DESIGN) {
            // Back from Pages rebuilds the Cover step on a later pulse rather than inside this
            // event handler.
            Platform.runLater(this::showStep2);
        }
    }

    // --- Thumbnail scale / split position preferences -------

    private UserPreferences prefs() {
        return ApplicationController.getInstance().getUserPreferences();
    }

    /**
     * Returns null when no scale has been saved for the step, and for any step outside the three
     * constants. Callers treat null as "use a default".
     */
    private Double savedThumbnailScale(int step) {
        UserPreferences p = prefs();
        if (step == STEP_PHOTOS) return p.getBookPhotosThumbnailScale();
        if (step == STEP_SETTINGS) return p.getBookCoverThumbnailScale();
        if (step == STEP_DESIGN) return p.getBookPagesThumbnailScale();
        return null;
    }

    /**
     * Skips the write when the stored value is within 1e-6 of the new one. For a step outside the
     * three constants nothing is saved.
     */
    private void persistThumbnailScale(int step, double scale) {
        Double current = savedThumbnailScale(step);
        if (current != null && Math.abs(current - scale) < 1e-6) return;
        UserPreferences p = prefs();
        if (step == STEP_PHOTOS) p.setBookPhotosThumbnailScale(scale);
        else if (step == STEP_SETTINGS) p.setBookCoverThumbnailScale(scale);
        else if (step == STEP_DESIGN) p.setBookPagesThumbnailScale(scale);
    }

    /** Applies the saved scale for a step, if one exists. */
    private void restoreThumbnailScale(int step) {
        Double saved = savedThumbnailScale(step);
        if (saved != null) {
            setScaleProgrammatic(saved);
        } else if (step == STEP_PHOTOS) {
            // The photo step defaults to a fixed comfortable size rather than
            // fit-from-width. A saved scale always wins over this.
            setScaleProgrammatic(0.64);
        }
    }

    /** First-ever exposure (no saved scale) fits the cover/pages panel to 2 columns. */
    private void fitThumbnailColumnsIfUnset(int step) {
        // Only the Cover and Pages steps fit from width; Photos uses the fixed default in
        // restoreThumbnailScale. Once a scale has been saved for the step, the width listener does
        // nothing.
        if (step != STEP_SETTINGS && step != STEP_DESIGN) return;
        if (savedThumbnailScale(step) != null) return;
        // A real debounced scale edit for this step takes precedence over the
        // fit-from-width default.
        if (scaleSaveDebounce.getStatus() == Animation.Status.RUNNING
                && pendingScaleStep == step) return;
        double width = imagePreviewPanel.getWidth();
        if (width <= 0) return;   // not laid out yet; widthProperty will re-fire
        // Derives the scale that fits DEFAULT_THUMBNAIL_COLUMNS (2) across the current width. It
        // is applied without being persisted, so it is recomputed on every resize until the user
        // picks a scale.
        setScaleProgrammatic(ImagePreviewPanel.scaleForColumns(width, DEFAULT_THUMBNAIL_COLUMNS));
    }

    /**
     * Raises suppressScalePersist for the duration of setScale, so the scale listener, which runs
     * synchronously inside setScale, skips the debounced save. The finally block lowers it again
     * even if setScale throws; otherwise every later user change would go unsaved.
     */
    private void setScaleProgrammatic(double scale) {
        suppressScalePersist = true;
        try {
            imagePreviewPanel.setScale(scale);
        } finally {
            suppressScalePersist = false;
        }
    }

    /** Write out any in-flight debounced scale/split change before its step is replaced. */
    private void flushPendingPrefSaves() {
        // Only a running timer holds an unsaved value. Each is stopped before the direct write so
        // its onFinished cannot fire later and write the same value a second time.
        if (scaleSaveDebounce.getStatus() == Animation.Status.RUNNING) {
            scaleSaveDebounce.stop();
            persistThumbnailScale(pendingScaleStep, pendingScaleValue);
        }
        if (splitSaveDebounce.getStatus() == Animation.Status.RUNNING) {
            splitSaveDebounce.stop();
            persistSplitPosition(pendingSplitStep, pendingSplitValue);
        }
    }

    /**
     * Any step other than STEP_SETTINGS reads the Pages preference. With nothing saved the divider
     * sits at 0.3, giving 30% of the split width to the thumbnail column.
     */
    private double savedSplitPosition(int step) {
        Double saved = step == STEP_SETTINGS
                ? prefs().getBookCoverSplitPosition()
                : prefs().getBookPagesSplitPosition();
        return saved != null ? saved : DEFAULT_SPLIT_POSITION;
    }

    /**
     * Writes only for STEP_SETTINGS or STEP_DESIGN; any other step compares against the Pages
     * value and then stores nothing. Differences under 1e-6 are skipped so rounding noise does not
     * rewrite preferences.
     */
    private void persistSplitPosition(int step, double position) {
        UserPreferences p = prefs();
        Double current = step == STEP_SETTINGS
                ? p.getBookCoverSplitPosition()
                : p.getBookPagesSplitPosition();
        if (current != null && Math.abs(current - position) < 1e-6) return;
        if (step == STEP_SETTINGS) p.setBookCoverSplitPosition(position);
        else if (step == STEP_DESIGN) p.setBookPagesSplitPosition(position);
    }

    private VBox thumbnailColumn(double minWidth) {
        VBox column = photoPanelWithToolbar(footerToolbarCondensed);
        column.setMinWidth(minWidth);
        // -1 is USE_COMPUTED_SIZE, so the preferred width returns to the content's computed size
        // and the SplitPane sets the actual width.
        column.setPrefWidth(-1);
        return column;
    }

    private VBox photoPanelWithToolbar(HBox toolbar) {
        // The shared thumbnail panel is reparented across steps, so detach each
        // child from any prior parent before mounting it (JavaFX forbids having a
        // node in two parents at once).
        detachFromParent(imagePreviewPanelStack);
        detachFromParent(toolbar);
        // The top border width is 0, so the toolbar closes the box drawn by the panel's border
        // above it without doubling the line.
        toolbar.setStyle("-fx-border-color: #D4C9BC;-fx-border-width: 0 1 1 1;-fx-border-style: solid;-fx-background-color: #FDFBF8;");
        VBox panel = new VBox(imagePreviewPanelStack, toolbar);
        VBox.setVgrow(imagePreviewPanelStack, Priority.ALWAYS);
        return panel;
    }

    private static void detachFromParent(javafx.scene.Node node) {
        // Only a Pane parent is handled; a null node or one with no parent is left alone.
        if (node != null && node.getParent() instanceof Pane parent) {
            parent.getChildren().remove(node);
        }
    }

    private void makeCompact(ButtonBase btn) {
        btn.setPadding(new Insets(2, 5, 2, 5));

        // Only a FontIcon graphic is shrunk to 14; other graphics keep their size.
        if (btn.getGraphic() instanceof FontIcon fi) {
            fi.setIconSize(14);
        }
    }

    // Every photo-tool button is icon-only, so each one needs an explicit text
    // alternative for screen readers plus a hover tooltip.
    private static void describe(Control control, String text) {
        control.setTooltip(new Tooltip(text));
        control.setAccessibleText(text);
    }

    /**
     * Called twice, once per layout. The condensed toolbar goes under the thumbnail column on
     * Cover and Pages; the full one goes under the panel on Photos. Each builds its own buttons
     * and slider and is recorded in imageToolbars, so updateUi can hide both while photos load.
     */
    private HBox buildToolbar(boolean condensed) {
        HBox tools = new HBox();
        tools.setSpacing(condensed ? 5 : 10);

        MenuButton add = new MenuButton("");
		Node addIcon = AppUtils.createFontIcon(Material2AL.ADD);
        MenuItem addFiles = new MenuItem("Add Individual Photos");
        addFiles.setOnAction(e -> addFiles(false));
        MenuItem addDir = new MenuItem("Add a Folder of Photos");
        addDir.setOnAction(e -> addFiles(true));

        add.getItems().addAll(addFiles, addDir);
        add.setGraphic(addIcon);
        // "flat" drops the button chrome (like the other photo-tool buttons);
        // "no-arrow" removes the dropdown indicator since the add icon already
        // signals it.
        add.getStyleClass().addAll("flat", "no-arrow");
        // Open the menu upward: the toolbar sits at the bottom of the window,
        // so the default downward popup would run off-screen.
        add.setPopupSide(Side.TOP);
        describe(add, "Add photos");

        Button remove = AppUtils.createIkonButton("", Material2MZ.REMOVE);
        setBtnStyle(remove);
        describe(remove, "Remove selected photos");
        // Each photo tool checks for a selection first and shows an alert anchored to the button
        // when there is none.
        remove.setOnAction(e -> {
            if (imagePreviewPanel.getSelectedImages().isEmpty()) {
                NotificationFactory.showAlert("Please select photos to remove.", "Select Photo(s)", remove);
            } else {
                controller.removeSelectedImages(remove);
            }
        });

        Button left = AppUtils.createIkonButton("", Material2MZ.ROTATE_LEFT);
        setBtnStyle(left);
        describe(left, "Rotate left");
        left.setOnAction(e -> {
            if (imagePreviewPanel.getSelectedImages().isEmpty()) {
                NotificationFactory.showAlert("Please select photos to rotate.", "Select Photo(s)", left);
            } else {
                controller.rotateImages(-90);
            }
        });

        Button right = AppUtils.createIkonButton("", Material2MZ.ROTATE_RIGHT);
        setBtnStyle(right);
        describe(right, "Rotate right");
        right.setOnAction(e -> {
            if (imagePreviewPanel.getSelectedImages().isEmpty()) {
                NotificationFactory.showAlert("Please select photos to rotate.", "Select Photo(s)", right);
            } else {
                controller.rotateImages(90);
            }
        });

        FontIcon smallImageIcon = new FontIcon(Material2AL.IMAGE);

        // The range 0.15 to 1.0 bounds the scale the user can pick. The starting value is whatever
        // scale the panel had when this toolbar was built.
        Slider slider = new Slider(0.15, 1.0, imagePreviewPanel.getScaleProperty().doubleValue());
        slider.valueProperty().addListener((obs, oldVal, newVal) -> {
            double value = newVal.doubleValue();
            // A slider drag sets the scale directly, so it passes through the persisting scale
            // listener as a user edit.
            imagePreviewPanel.setScale(value);
        });
        // Pushes scale changes from any source back into this toolbar's slider. The 1e-6 tolerance
        // stops the slider and panel from echoing a value back and forth. Both toolbars register
        // their own copy of this listener.
        imagePreviewPanel.getScaleProperty().addListener((obs, oldVal, newVal) -> {
            if(Math.abs(newVal.doubleValue() - slider.getValue()) > 1.0e-6) {
                slider.setValue(newVal.doubleValue());
            }
        });

        // Bound the condensed slider's width so it stays small in the narrow column.
        if(condensed) {
            slider.setMinWidth(40);
            slider.setPrefWidth(100);
            slider.setMaxWidth(100);
        }

        FontIcon largeImageIcon = new FontIcon(Material2AL.IMAGE);
        largeImageIcon.setScaleX(1.5);
        largeImageIcon.setScaleY(1.5);

		if(!condensed) {
            tools.getChildren().add(new Label("Photos:"));
        }
        tools.getChildren().addAll(add, remove, new Separator(Orientation.VERTICAL));
		if(!condensed) {
            tools.getChildren().add(new Label("Rotate:"));
        }
        tools.getChildren().addAll(left, right, new Separator(Orientation.VERTICAL), smallImageIcon, slider, largeImageIcon);
        
        // Condensed centers its compact buttons and may shrink; full hugs the left.
        if (condensed) {
            makeCompact(left);
            makeCompact(right);
            makeCompact(add);
            makeCompact(remove);
            tools.setAlignment(Pos.CENTER);
            tools.setPadding(new Insets(8, 10, 8, 10));
            // Zero the toolbar's minimum so it can shrink with its column.
            tools.setMinWidth(0);
        } else {
            tools.setAlignment(Pos.CENTER_LEFT);
            tools.setPadding(new Insets(8, 10, 8, 10));
        }

        imageToolbars.add(tools);

        return tools;
    }

    private void addFiles(boolean directory) {
        if (directory) {
            addDirectory();
        } else {
            addFilesFromDialog();
        }
    }

    private void addDirectory() {
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle("Select Folder with Photos");
        UserPreferences up = ApplicationController.getInstance().getUserPreferences();
        directoryChooser.setInitialDirectory(up.getLastAccessedDirectory());
        File selectedDirectory = directoryChooser.showDialog((Stage) getScene().getWindow());
        
        // Null means the dialog was cancelled. The chosen folder is passed whole to addImages and
        // remembered as the next starting directory.
        if (selectedDirectory != null) {
            controller.addImages(List.of(selectedDirectory));
            up.setLastAccessedDirectory(selectedDirectory);
        }
    }

    private void addFilesFromDialog() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select Photos");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Image Files", "*.png", "*.jpg", "*.jpeg", "*.gif")
        );
        UserPreferences up = ApplicationController.getInstance().getUserPreferences();
        fileChooser.setInitialDirectory(up.getLastAccessedDirectory());
        // Null means the dialog was cancelled. The folder of the first selected file becomes the
        // next starting directory.
        List<File> selectedFiles = fileChooser.showOpenMultipleDialog((Stage) getScene().getWindow());

        if (selectedFiles != null) {
            controller.addImages(selectedFiles);
            if(!selectedFiles.isEmpty()) {
                up.setLastAccessedDirectory(selectedFiles.get(0).getParentFile());
            }
        }
    }

    private ScrollPane createScrollPane(ImagePreviewPanel imagePreviewPanel) {
        BetterScrollPane scrollPane = new BetterScrollPane(imagePreviewPanel);
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(false);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        // The increment depends on the scale, so it is recomputed on every scale change. The value
        // is truncated to int.
        scrollPane.setScrollableIncrement((int)imagePreviewPanel.getScrollableIncrement());
        imagePreviewPanel.getScaleProperty().addListener((obs, oldVal, newVal) ->
                scrollPane.setScrollableIncrement((int) imagePreviewPanel.getScrollableIncrement()));
        return scrollPane;
    }

    /**
     * capturePagesState must run before currentStep is reassigned, because its guard reads the
     * step being left.
     */
    private void showStep1() {
        // Persist any pending scale tweak before the step is rebuilt, then
        // restore this step's saved scale once mounted.
        flushPendingPrefSaves();
        // Remember the Pages step's state when leaving it.
        if (currentStep == STEP_DESIGN) {
            capturePagesState();
        }
        currentStep = STEP_PHOTOS;
        selectStep(stepPhotos);
        Telemetry.funnelStep("design_step", Map.of(
                "product_type", "BOOK", "sub_step", "photos"));
        // The instruction label is reused on every visit, so it is detached from the previous body
        // before being placed in a new one.
        detachFromParent(stepOneInstruction);
        VBox panel = photoPanelWithToolbar(footerToolbarFull);
        // Instruction sits at its natural height and the panel takes the rest.
        VBox body = new VBox(stepOneInstruction, panel);
        VBox.setVgrow(panel, Priority.ALWAYS);
        setStepContent(body);
        buildFooterNav(STEP_PHOTOS);
        // Back to plain thumbnails on step 1: no flag / number corner icons.
        imagePreviewPanel.setShowFlagVisuals(false);
        restoreThumbnailScale(STEP_PHOTOS);
    }

    private void showStep2() {
        // Persist any pending scale tweak / split-divider move before the step
        // is rebuilt, then restore this step's saved scale and divider position.
        flushPendingPrefSaves();
        // Remember the Pages step's state when leaving it.
        if (currentStep == STEP_DESIGN) {
            capturePagesState();
        }
        currentStep = STEP_SETTINGS;
        selectStep(stepCover);
        Telemetry.funnelStep("design_step", Map.of(
                "product_type", "BOOK", "sub_step", "settings"));
        // canvasPane may still sit in the Pages SplitPane, so it is removed from its current
        // parent before stepTwoDesignContainer takes it.
        if (canvasPane.getParent() != null) {
            ((Pane)canvasPane.getParent()).getChildren().remove(canvasPane);
        }

        // No flag / number corner icons on the cover step.
        imagePreviewPanel.setShowFlagVisuals(false);
        restoreThumbnailScale(STEP_SETTINGS);

        // The 250 minimum width stops the divider from collapsing the thumbnail column.
        VBox thumbnailColumn = thumbnailColumn(250);

        stepTwoDesignContainer.getChildren().clear();
        stepTwoDesignContainer.getChildren().add(canvasPane);
        VBox.setVgrow(canvasPane, Priority.ALWAYS);
        stepTwoDesignContainer.setMinWidth(0); // Allow SplitPane divider to move fully

        SplitPane splitPane = new SplitPane();
        splitPane.getItems().addAll(thumbnailColumn, stepTwoDesignContainer);
        splitPane.setDividerPositions(savedSplitPosition(STEP_SETTINGS));
        // With two items there is a single divider, at index 0. Each move restarts the 250 ms
        // debounce tagged with STEP_SETTINGS.
        splitPane.getDividers().get(0).positionProperty().addListener((obs, oldVal, newVal) -> {
            pendingSplitStep = STEP_SETTINGS;
            pendingSplitValue = newVal.doubleValue();
            splitSaveDebounce.playFromStart();
        });
        setStepContent(splitPane);
        buildFooterNav(STEP_SETTINGS);
        // Make sure the cover design is initialized whenever the step is shown,
        // including reverse navigation from step 3.
        controller.initCoverDesign();
    }

    /**
     * Capture the Pages step's last-viewed page and nav-drawer state so
     * returning to it restores where the user left off.
     */
    private void capturePagesState() {
        if (bookPageColumnView != null) {
            lastPagesDesignPage = bookPageColumnView.getCurrentIndex();
        }
        if (canvasPane != null) {
            lastPagesDrawerOpen = canvasPane.isTemplatesDrawerShowing();
        }
    }

    protected void showStep3(boolean initialLoad) {
        // Open on the page the caller requested on first entry (page index);
        // on a return visit restore the last-viewed page.
        int startPage;
        // A non-positive initialDesignPage opens page 0. On a return visit, -1 (Pages not yet
        // left) also falls back to page 0.
        if (initialLoad) {
            startPage = initialDesignPage > 0 ? initialDesignPage : 0;
        } else {
            startPage = lastPagesDesignPage >= 0 ? lastPagesDesignPage : 0;
        }
        showStep3(initialLoad, startPage);
    }

    /**
     * @param startPage page index to land on after the design step mounts.
     */
    protected void showStep3(boolean initialLoad, int startPage) {
        // Persist any pending thumbnail-scale / split-divider change before this
        // step is (re)built, then apply the Pages step's saved values once it's
        // shown.
        flushPendingPrefSaves();
        currentStep = STEP_DESIGN;
        // Reaching Pages unlocks both later pills, including when the wizard opens straight on
        // this step.
        stepCover.setDisable(false);
        stepPages.setDisable(false);
        selectStep(stepPages);
        Telemetry.funnelStep("design_step", Map.of(
                "product_type", "BOOK", "sub_step", "design"));

        // Build the design step on a later pulse; on initial load the layout
        // stays hidden until the timer below reveals it.
        Platform.runLater(() -> {
            // On initial load the layout is hidden while the design step is assembled, and the
            // timer reveals it 1500 ms later. On a return visit it stays visible throughout.
            mainLayout.setVisible(!initialLoad);
            if (canvasPane.getParent() != null) {
                ((Pane) canvasPane.getParent()).getChildren().remove(canvasPane);
            }

            // Re-apply the saved thumbnail scale in case it changed on another step.
            restoreThumbnailScale(STEP_DESIGN);

            VBox thumbnailColumn = thumbnailColumn(250);

            SplitPane splitPane = new SplitPane();
            splitPane.getItems().addAll(thumbnailColumn, canvasPane);
            splitPane.setDividerPositions(savedSplitPosition(STEP_DESIGN));
            splitPane.getDividers().get(0).positionProperty().addListener((obs, oldVal, newVal) -> {
                pendingSplitStep = STEP_DESIGN;
                pendingSplitValue = newVal.doubleValue();
                splitSaveDebounce.playFromStart();
            });
            BorderPane pagesBody = new BorderPane();
            pagesBody.setCenter(splitPane);
            // Detach the page column from any prior parent before mounting it.
            detachFromParent(bookPageColumnView);
            pagesBody.setRight(bookPageColumnView);
            setStepContent(pagesBody);
            buildFooterNav(STEP_DESIGN);

            controller.navigateTo(startPage);
            // Reopen the nav drawer only on a return visit that had it open.
            if (!initialLoad && lastPagesDrawerOpen) {
                // Posted as a further runLater, so the drawer opens only after this runnable,
                // including the navigation above, has completed.
                Platform.runLater(() -> canvasPane.openTemplatesDrawer());
            }
            // Full visuals on the design screens: flag for photos assigned to a
            // page, nothing for unassigned.
            imagePreviewPanel.setShowFlagVisuals(true);

            requestFocus();

            // The progress ring is dropped once the design step is mounted; removing it when it is
            // not a child changes nothing.
            getChildren().remove(ring);

            // Reveal the layout after a short delay.
            Timer timer = new Timer(1500, e -> Platform.runLater(() -> mainLayout.setVisible(true)));
            timer.setRepeats(false);
            timer.start();

        });
    }

    /**
     * Three states. While loading, only the loading message shows. Loaded with no photos shows the
     * drop prompt, the Add Photos button and the recommended count. Loaded with photos shows the
     * thumbnails. The toolbars are hidden only while loading.
     */
    void updateUi(boolean loading, boolean hasImages) {
        loadingImages.setVisible(loading);
        dropPlaceholder.setVisible(!loading && !hasImages);
        dropPlaceholder2.setVisible(!loading && !hasImages);
        addPhotosButton.setVisible(!loading && !hasImages);
        recommendedCount.setVisible(!loading && !hasImages);
        imageMsgPanel.setVisible(loading || !hasImages);
        imagePreviewPanel.setVisible(!loading && hasImages);
        imageToolbars.forEach(t -> t.setVisible(!loading));
        refreshStepAvailability(hasImages);
    }

    /**
     * Enables the Cover pill once there are photos; without photos it is
     * disabled unless it is the currently selected step.
     */
    private void refreshStepAvailability(boolean hasImages) {
        if (stepCover == null) return; // not built yet
        if (hasImages) {
            stepCover.setDisable(false);
        } else if (!stepCover.isSelected()) {
            // Never disable the current step's pill (that would drop selection).
            stepCover.setDisable(true);
        }
    }

    private void setBtnStyle(Button btn) {
        // "flat" gives a soft pill (transparent idle, tinted on hover).
        btn.getStyleClass().add("flat");
    }

    // Package-private accessors
    ProgressBar getProgressBar() { return progressBar; }
    ImagePreviewPanel getImagePreviewPanel() { return imagePreviewPanel; }
    BorderPane getMainLayout() { return mainLayout; }
    BookPageColumnView getBookPageColumnView() { return bookPageColumnView; }
    FabricCanvasPane getCanvasPane() { return canvasPane; }
    BookSettingsView getBookSettingsView() { return bookSettingsView; }
    public int getCurrentStep() { return currentStep; }

    /**
     * Opens the designer in its own window, modal to its owner. Close requests are consumed and
     * left to the controller, which decides whether the window closes.
     */
    public boolean showWizardDialog(Window owner) {
        Stage window = new Stage();
        AppUtils.addIcons(window);
        window.initOwner(owner);
		window.initModality(Modality.WINDOW_MODAL);
        // Let the controller handle the close request instead of closing directly.
        window.setOnCloseRequest(e -> {
            controller.handleWindowCloseRequest(window);
            e.consume();
        });

		// The ideal 2300x1400 size is shrunk as needed to fit within 90% of the screen.
		Dimension idealScreenSize = new Dimension(2300, 1400);
        Dimension size = AppUtils.fitWithin90PercentOfScreen(idealScreenSize);
        Scene scene = new Scene(this, size.width, size.height);
		AppUtils.applyAppStyles(scene);

        window.setScene(scene);

        controller.loadImagePreviews();
        window.show();
        // Deferred so the first-use help appears after the window has been shown and the help
        // button is on screen.
        Platform.runLater(() -> HelpSystem.getInstance().showHelpIfFirstUse("book-designer", helpButton));

        return cancel;
    }

    public void addPropertyChangeListener(PropertyChangeListener pce) {
        controller.addPropertyChangeListener(pce);
    }
}
