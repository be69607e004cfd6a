package com.cyverel.components.image;

import com.cyverel.models.ImageData;
import com.cyverel.models.image.ImageSortMethod;
import com.cyverel.utils.AppUtils;
import com.cyverel.utils.ThumbnailScaleCalculator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import org.kordamp.ikonli.material2.Material2AL;

/**
 * A panel for displaying a grid of image previews with support for selection, drag-and-drop, and sorting.
 * Supports multiple sort methods and visual feedback for flagged images.
 */
public class ImagePreviewPanel extends FlowPane {

    /**
     * setScale keeps the scale between MIN_SCALE and MAX_SCALE. DEFAULT_SCALE is the start value.
     */
    public static final double DEFAULT_SCALE = 0.64;
    public static final double MIN_SCALE = 0.15;
    public static final double MAX_SCALE = 1;

    private static final double PADDING = 20;
    private static final double HGAP = 20;
    private static final double VGAP = 20;
    // Subtracted from the panel width before fitting columns.
    private static final double COLUMN_FIT_INSET = 14;

    private final ObservableList<ImagePreview> images = FXCollections.observableArrayList();
    private final Map<ImagePreview, ImageWrapper> imageNodeMap = new HashMap<>();
    private final Set<ImagePreview> selectedImages = new LinkedHashSet<>();

    private final DoubleProperty scale = new SimpleDoubleProperty(DEFAULT_SCALE);
    private ImagePreview lastSelected = null;

    private boolean dragInProgress = false;
    private volatile boolean dragCopyIntent = false;
    public static final String DRAG_ID_DELIMITER = "\n";
    private boolean enableDragSelection = true;
    private final Rectangle dragBox = new Rectangle(0, 0, 0, 0);
    private Point2D dragStart;
    private final ContextMenu contextMenu = new ContextMenu();
    private final java.util.List<javafx.scene.control.MenuItem> customContextItems = new java.util.ArrayList<>();

    private File proxyDirectory = null;
    private DropShadow dropShadow = new DropShadow(BlurType.GAUSSIAN, Color.DARKGRAY, 30, 0.1, 0, 0);
    private List<EventHandler<? super MouseEvent>> mouseListeners = new ArrayList<>();

    // Flag support - allows parent to indicate which images are flagged
    private final Set<String> flaggedImageIds = new HashSet<>();
    private ImageSortMethod sortMethod = ImageSortMethod.DateTime;
    /**
     * Flag visuals are off by default. Changing this restyles every node.
     */
    private final BooleanProperty showFlagVisuals = new SimpleBooleanProperty(false);

    /**
     * Constructs an ImagePreviewPanel with a proxy directory and sort method.
     * @param proxyDirectory the directory containing image proxies
     * @param sortMethod the initial sort method
     */
    public ImagePreviewPanel(File proxyDirectory, ImageSortMethod sortMethod) {
        this.sortMethod = sortMethod;
        this.proxyDirectory = proxyDirectory;
        init();
    }

    /**
     * Initializes the panel's layout, event handlers, and appearance.
     */
    private void init() {
        setVgap(VGAP);
        setHgap(HGAP);
        setPadding(new Insets(PADDING));
        setOrientation(Orientation.HORIZONTAL);
        setAlignment(Pos.TOP_CENTER);
        setPrefWidth(FlowPane.USE_COMPUTED_SIZE);
        setMaxWidth(Double.MAX_VALUE);

        // Any width change triggers a full re-sort and child rebuild.
        widthProperty().addListener((obs, oldVal, newVal) -> {
            updateLayout();
        });
        dragBox.setFill(Color.web("#1A223633"));
        dragBox.setStroke(Color.web("#1A2236FF"));
        dragBox.setStrokeWidth(1.0);
        dragBox.setVisible(false);
        // Added at construction. From then on the layout code keeps it as the last child.
        getChildren().add(dragBox);
        setupContextMenu();
        setupInputHandlers();

        // Update visuals when flag visibility changes
        showFlagVisuals.addListener((obs, oldVal, newVal) -> {
            updateImageNodeStyles();
        });
    }

    /**
     * Sets the sort method used to order images.
     * @param method the sort method to use
     */
    public void setSortMethod(ImageSortMethod method) {
        // A null method is ignored. Setting the same method again skips the full relayout.
        if (method != null && method != sortMethod) {
            sortMethod = method;
            updateLayout();
        }
    }

    /**
     * Sets which images are flagged. Pass a list of image IDs that should be visually marked as flagged.
     * @param ids list of image IDs to flag
     */
    public void setFlaggedImages(List<String> ids) {
        // A null list clears all flags.
        flaggedImageIds.clear();
        if (ids != null) {
            flaggedImageIds.addAll(ids);
        }
        updateImageNodeStyles();
    }

    /**
     * Sets whether flag visuals (checkmark and opacity) should be displayed.
     * @param show true to show flag visuals
     */
    public void setShowFlagVisuals(boolean show) {
        this.showFlagVisuals.set(show);
    }

    /**
     * Gets the property controlling flag visual display.
     * @return the BooleanProperty
     */
    public BooleanProperty showFlagVisualsProperty() {
        return showFlagVisuals;
    }

    /**
     * Checks if flag visuals are currently being shown.
     * @return true if flag visuals are shown
     */
    public boolean isShowFlagVisuals() {
        return showFlagVisuals.get();
    }

    /**
     * Updates visual styles of all image nodes based on selection and flag state.
     */
    private void updateImageNodeStyles() {
        // Runs for every wrapper, so selection, flag and opacity changes show at once. The cost
        // grows with the number of images.
        for (Map.Entry<ImagePreview, ImageWrapper> entry : imageNodeMap.entrySet()) {
            entry.getValue().updateNodePositions();
        }
    }

    /**
     * Enables or disables drag selection.
     * @param enabled true to enable drag selection
     */
    public void setEnableDragSelection(boolean enabled) {
        this.enableDragSelection = enabled;
    }

    /**
     * Returns whether drag selection is enabled.
     * @return true if drag selection is enabled
     */
    public boolean isEnableDragSelection() {
        return enableDragSelection;
    }

    /**
     * Sets custom context menu items, replacing any previously added custom items.
     * The built-in Select All / Clear Selection items are always shown first, followed by a
     * separator and then the provided items.
     * @param items the menu items to add; pass null or empty list to clear
     */
    public void setCustomContextMenuItems(java.util.List<javafx.scene.control.MenuItem> items) {
        customContextItems.clear();
        if (items != null) {
            customContextItems.addAll(items);
        }
        rebuildContextMenu();
    }

    /**
     * Sets the list of images to display.
     * @param imagePreviews the images to show
     */
    public void setImages(List<ImageData> imagePreviews) {
        HashMap<ImageData, ImagePreview> orgPreviews = new HashMap<>();

        // Store mapping of image file to the previews
        for (ImagePreview img : images) {
            orgPreviews.put(img.getImageData(), img);
        }

        // Replacing the image set always drops the current selection, even for images that stay.
        images.clear();
        imageNodeMap.clear();
        selectedImages.clear();
        // Sorting the incoming list first makes images be filled in display order. updateLayout
        // then sorts again with the same rule.
        sortImageDatas(imagePreviews);
        addImages(imagePreviews, orgPreviews);
    }

    /**
     * Adds a list of images to the panel.
     * @param imageDatas the images to add
     */
    public void addImages(List<ImageData> imageDatas) {
        addImages(imageDatas, null);
    }

    /**
     * Adds a list of images to the panel, using existing previews if available.
     * @param imageDatas images to add
     * @param orgPreviews mapping of ImageData to existing ImagePreview instances
     */
    private void addImages(List<ImageData> imageDatas, Map<ImageData, ImagePreview> orgPreviews) {
        for (ImageData imgData : imageDatas) {
            addImage(imgData, orgPreviews, false);
        }
        updateLayout();
    }

    /**
     * Adds a single image to the panel.
     * @param imgData the image to add
     */
    public void addImage(ImageData imgData) {
        addImage(imgData, null, false);
        updateLayout();
    }

    /**
     * Adds a single image to the panel with optional reuse of existing preview.
     * @param imgData the image data
     * @param orgPreviews mapping of ImageData to existing previews
     * @param addToChildren whether to add the node to children immediately
     */
    private void addImage(ImageData imgData, Map<ImageData, ImagePreview> orgPreviews, boolean addToChildren) {
        ImagePreview img;

        // Check if preview exists; Create new one if not
        if(orgPreviews != null && orgPreviews.containsKey(imgData)) {
            img = orgPreviews.get(imgData);
        }
        else {
            img = new ImagePreview(imgData, proxyDirectory);
        }

        // A reused preview is not added twice, but it still gets a new wrapper below, which
        // replaces the old map entry.
        if(!images.contains(img)){
            images.add(img);
        }

        ImageWrapper iw = createImageNode(img);
        imageNodeMap.put(img, iw);
        if(addToChildren) {
            getChildren().add(iw.container);
        }
    }

    /**
     * Creates a visual node for an image, including selection rectangle and file name.
     * @param img the ImagePreview to wrap
     * @return the ImageWrapper containing the node
     */
    private ImageWrapper createImageNode(ImagePreview img) {
        ImageView imageView = img.getImageView();
        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);

        // Selection rectangle that will match the actual rendered image bounds
        Rectangle selectionRect = new Rectangle();
        selectionRect.setStroke(Color.WHITE);
        selectionRect.setStrokeWidth(4);
        selectionRect.setMouseTransparent(true);
        StackPane.setAlignment(selectionRect, Pos.CENTER);
        selectionRect.setEffect(dropShadow);

        Label name = new Label(img.getName());
        name.setTextOverrun(OverrunStyle.LEADING_ELLIPSIS);
        name.setStyle("-fx-font-size: 11px; -fx-background-color: transparent;");
        name.setTooltip(new Tooltip(img.getName()));

        StackPane wrapper = new StackPane(selectionRect, imageView);

        wrapper.setOnMouseClicked(e -> {
            // The copied event carries the ImageData as its source, so listeners can tell which
            // image was clicked. Listeners run before the selection changes.
            MouseEvent e2 = e.copyFor(img.getImageData(), e.getTarget());

            for(EventHandler<? super MouseEvent> listener : mouseListeners) {
                listener.handle(e2);
            }

            handleSelection(e, img);
        });

        wrapper.setOnContextMenuRequested(e -> {
            contextMenu.show(wrapper, e.getScreenX(), e.getScreenY());
        });

        VBox box = new VBox(5);
        box.setAlignment(Pos.CENTER);
        box.getChildren().addAll(wrapper, name);

        wrapper.setOnDragDetected(e -> {
            // Dragging an unselected image first makes it the only selection. Dragging a selected
            // image carries the whole selection.
            if (!selectedImages.contains(img)) {
                selectedImages.clear();
                selectedImages.add(img);
                updateImageNodeStyles();
                lastSelected = img;
            }
            // The shortcut state is captured when the drag starts, and callers read it later
            // through isDragCopyIntent. It is volatile so a read from another thread sees the
            // latest value.
            dragCopyIntent = e.isShortcutDown();
            Dragboard db = wrapper.startDragAndDrop(TransferMode.COPY);
            ClipboardContent content = new ClipboardContent();
            content.putString(getSelectedIDsForDrag());
            db.setContent(content);
            e.consume();
        });

        wrapper.setOnDragDone(e -> {
            dragInProgress = false;
            e.consume();
        });

        return new ImageWrapper(img, imageView, selectionRect, box);
    }

    /**
     * Inserts a single image at its correct sorted position without rebuilding
     * the entire grid.
     */
    public void insertImageSorted(ImageData imgData) {
        ImagePreview img = new ImagePreview(imgData, proxyDirectory);
        // Skipped when images already holds an equal preview. Equality of the freshly built
        // preview decides this, not identity.
        if (images.contains(img)) return;

        int insertIndex = findSortedInsertIndex(img);
        images.add(insertIndex, img);

        ImageWrapper iw = createImageNode(img);
        imageNodeMap.put(img, iw);
        iw.updateSize();

        int dragBoxIndex = getChildren().indexOf(dragBox);
        // The dragBox is kept as the last child so it draws above the thumbnails. The new node is
        // placed no later than the dragBox, which keeps the children in the same order as images.
        int childIndex = dragBoxIndex < 0
                ? getChildren().size()
                : Math.min(insertIndex, dragBoxIndex);
        getChildren().add(childIndex, iw.container);

        iw.updateNodePositions();
    }

    private int findSortedInsertIndex(ImagePreview newImg) {
        java.util.Comparator<ImagePreview> comparator = getSortComparator();
        // With no comparator, sortImages leaves the order unchanged, so appending at the end
        // matches what a full relayout would give.
        if (comparator == null) return images.size();

        int low = 0;
        int high = images.size();
        while (low < high) {
            int mid = (low + high) >>> 1;
            // Uses <= 0 so a new item goes after any items that compare equal to it.
            // Collections.sort is stable, so a later full re-sort keeps the same relative order
            // and the item does not jump.
            if (comparator.compare(images.get(mid), newImg) <= 0) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }

    private java.util.Comparator<ImagePreview> getSortComparator() {
        if (sortMethod == ImageSortMethod.DateTime) {
            return java.util.Comparator.comparing(
                    ip -> ip.getImageData().getDateCreated(),
                    java.util.Comparator.nullsLast(java.util.Comparator.naturalOrder()));
        } else if (sortMethod == ImageSortMethod.FileNameAsc) {
            return java.util.Comparator.comparing(
                    ip -> ip.getImageData().getName(),
                    java.util.Comparator.nullsLast(java.util.Comparator.naturalOrder()));
        } else if (sortMethod == ImageSortMethod.FileNameDes) {
            return java.util.Comparator.<ImagePreview, String>comparing(
                    ip -> {
                        ImageData data = ip.getImageData();
                        return data != null ? data.getName() : null;
                    },
                    java.util.Comparator.nullsLast(java.util.Comparator.naturalOrder())).reversed();
        }
        return null;
    }

    /**
     * Returns the ID of the first selected image.
     * @return the first selected image ID, or empty string
     */
    public String getFirstSelectedID() {
        if (selectedImages.isEmpty()) {
            return "";
        }
        // The LinkedHashSet keeps insertion order, so this is the earliest-selected image still
        // selected, not the first in display order.
        return selectedImages.iterator().next().getImageData().getId();
    }

    /**
     * Returns a delimited string of selected image IDs for drag-and-drop.
     * @return ID string delimited by DRAG_ID_DELIMITER
     */
    public String getSelectedIDsForDrag() {
        if (selectedImages.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();

        // Walks images rather than the selection set, so IDs come out in display order rather than
        // click order. For example, images A,B,C with C then A selected gives "A\nC".
        for (ImagePreview img : images) {
            if (!selectedImages.contains(img)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(DRAG_ID_DELIMITER);
            }
            sb.append(img.getImageData().getId());
        }

        return sb.toString();
    }

    /**
     * Returns true if the active drag started with the shortcut modifier held.
     */
    public boolean isDragCopyIntent() {
        return dragCopyIntent;
    }

    /**
     * Sets the image preview scale and updates the layout.
     * @param val scale value
     */
    public void setScale(double val) {
        // Clamps to [MIN_SCALE, MAX_SCALE]. For example, 2 becomes 1 and 0.1 becomes 0.15.
        scale.set(Math.max(MIN_SCALE, Math.min(MAX_SCALE, val)));
        updateLayout();
    }

    /**
     * Returns the scale property.
     * @return DoubleProperty for scale
     */
    public DoubleProperty getScaleProperty() {
        return scale;
    }

    /**
     * Returns the scroll increment for mouse wheel scrolling.
     * @return scroll increment in pixels
     */
    public double getScrollableIncrement() {
        // One wheel step is half a thumbnail edge at the current scale, so it grows and shrinks
        // with zoom.
        return ImageData.PROXY_SMALL_SIZE * scale.doubleValue() * 0.5;
    }

    /**
     * Computes the scale that fits {@code columns} thumbnails across {@code panelWidth},
     * accounting for panel padding and horizontal gaps.
     */
    public static double scaleForColumns(double panelWidth, int columns) {
        // The panel width is reduced by COLUMN_FIT_INSET before the padding and gaps are accounted
        // for.
        return ThumbnailScaleCalculator.scaleForColumns(
                panelWidth - COLUMN_FIT_INSET, columns, ImageData.PROXY_SMALL_SIZE,
                PADDING, HGAP, MIN_SCALE, MAX_SCALE);
    }

    /**
     * Selects all images in the panel.
     */
    public void selectAll() {
        selectedImages.clear();
        selectedImages.addAll(images);
        updateImageNodeStyles();
    }

    /**
     * Clears the current selection.
     */
    public void clearSelection() {
        selectedImages.clear();
        updateImageNodeStyles();
    }

    /**
     * Returns the set of currently selected images.
     * @return unmodifiable set of selected ImagePreview
     */
    public Set<ImagePreview> getSelectedImages() {
        return Collections.unmodifiableSet(selectedImages);
    }

    /**
     * Returns the list of all images in the panel.
     * @return unmodifiable list of ImagePreview
     */
    public List<ImagePreview> getImagePreviews() {
        return Collections.unmodifiableList(images);
    }

    /**
     * Handles selection logic for mouse clicks, including ctrl and shift support.
     * @param event the mouse event
     * @param clicked the image that was clicked
     */
    private void handleSelection(MouseEvent event, ImagePreview clicked) {
        if (dragInProgress) {
            return;
        }
        boolean ctrl = event.isShortcutDown();
        boolean shift = event.isShiftDown();
        // Shortcut-click toggles one image and moves the anchor for later shift-clicks.
        if (ctrl) {
            if (selectedImages.contains(clicked)) {
                selectedImages.remove(clicked);
            } else {
                selectedImages.add(clicked);
            }
            lastSelected = clicked;
        } else if (shift && lastSelected != null) {
            // The shift range is taken over the current display order and replaces the selection.
            // lastSelected is not moved, so repeated shift-clicks pivot around the same anchor. If
            // either image is no longer listed, the selection is left unchanged.
            int from = images.indexOf(lastSelected);
            int to = images.indexOf(clicked);
            if (from != -1 && to != -1) {
                int start = Math.min(from, to);
                int end = Math.max(from, to);
                selectedImages.clear();
                selectedImages.addAll(images.subList(start, end + 1));
            }
        } else {
            selectedImages.clear();
            selectedImages.add(clicked);
            lastSelected = clicked;
        }
        updateImageNodeStyles();
    }

    /**
     * Updates the layout, sizes, and ordering of image nodes.
     */
    private void updateLayout() {
        // Children are rebuilt from scratch in sorted order each time. The dragBox is re-added
        // last so it stays on top and stays the last child, which insertImageSorted relies on.
        sortImages(images);
        getChildren().clear();

        for (ImagePreview img : images) {
            ImageWrapper wrapper = imageNodeMap.get(img);
            // updateSize returns early when the pixel size is unchanged, so a relayout without a
            // scale change costs little per node.
            wrapper.updateSize();
            getChildren().add(wrapper.container);
        }
        getChildren().add(dragBox);
        updateImageNodeStyles();
    }

    /**
     * Sorts the provided list of ImagePreview using the current sort method.
     * @param imagesToSort the list to sort
     */
    private void sortImages(List<ImagePreview> imagesToSort) {
        if(sortMethod == ImageSortMethod.DateTime) {
            Collections.sort(imagesToSort, Comparator.comparing(
                    imgPreview -> imgPreview.getImageData().getDateCreated(),
                    Comparator.nullsLast(Comparator.naturalOrder())
            ));
        }
        else if(sortMethod == ImageSortMethod.FileNameAsc) {
            Collections.sort(imagesToSort, Comparator.comparing(
                    imgPreview -> imgPreview.getImageData().getName(),
                    Comparator.nullsLast(Comparator.naturalOrder())
            ));
        }
        else if(sortMethod == ImageSortMethod.FileNameDes) {
            Collections.sort(imagesToSort, Comparator.<ImagePreview, String>comparing(
                    imgPreview -> {
                        ImageData data = imgPreview.getImageData();
                        return data != null ? data.getName() : null;
                    },
                    Comparator.nullsLast(Comparator.naturalOrder())
            ).reversed());
        }
    }

    /**
     * Sorts the provided list of ImageData using the current sort method.
     * @param imagesToSort the list to sort
     */
    private void sortImageDatas(List<ImageData> imagesToSort) {
        if(sortMethod == ImageSortMethod.DateTime) {
            Collections.sort(imagesToSort, Comparator.comparing(
                    ImageData::getDateCreated,
                    Comparator.nullsLast(Comparator.naturalOrder())
            ));
        }
        else if(sortMethod == ImageSortMethod.FileNameAsc) {
            Collections.sort(imagesToSort, Comparator.comparing(
                    ImageData::getName,
                    Comparator.nullsLast(Comparator.naturalOrder())
            ));
        }
        else if(sortMethod == ImageSortMethod.FileNameDes) {
            Collections.sort(imagesToSort, Comparator.comparing(
                    ImageData::getName,
                    Comparator.nullsLast(Comparator.naturalOrder())
            ).reversed());
        }
    }

    /**
     * Sets up the context menu for the panel.
     */
    private void setupContextMenu() {
        rebuildContextMenu();
    }

    private void rebuildContextMenu() {
        contextMenu.getItems().clear();

        MenuItem selectAll = new MenuItem("Select All");
        selectAll.setOnAction(e -> selectAll());

        MenuItem clear = new MenuItem("Clear Selection");
        clear.setOnAction(e -> clearSelection());

        contextMenu.getItems().addAll(selectAll, clear);

        // The separator appears only when there are custom items to separate.
        if (!customContextItems.isEmpty()) {
            contextMenu.getItems().add(new javafx.scene.control.SeparatorMenuItem());
            contextMenu.getItems().addAll(customContextItems);
        }
    }

    /**
     * Sets up keyboard and mouse event handlers for selection and drag.
     */
    private void setupInputHandlers() {
        setOnKeyPressed(e -> {
            // On macOS Command+A selects all. Elsewhere Control+A does, and a Meta press on macOS
            // is never also read as Control.
            boolean isMacShortcut = System.getProperty("os.name").toLowerCase().contains("mac") && e.isMetaDown();
            boolean isCtrlShortcut = !isMacShortcut && e.isControlDown();

            if ((isMacShortcut || isCtrlShortcut) && e.getCode() == KeyCode.A) {
                selectAll();
                e.consume();
            }
        });

        setOnMousePressed(e -> {
            if (enableDragSelection && e.getButton() == MouseButton.PRIMARY) {
                contextMenu.hide();
                // The drag start is stored in the panel's local coordinates, the same space the
                // dragBox uses.
                dragStart = new Point2D(e.getX(), e.getY());
                dragBox.setX(dragStart.getX());
                dragBox.setY(dragStart.getY());
                dragBox.setWidth(0);
                dragBox.setHeight(0);
                dragBox.setVisible(true);
            }
        });

        // The release always hides the box and forgets the start point, even when drag selection
        // is disabled.
        setOnMouseReleased(e -> {
            dragBox.setVisible(false);
            dragStart = null;
        });
    }

    /**
     * Adds a mouse listener to the panel.
     * @param listener event handler for mouse events
     */
    public void addMouseListener(EventHandler<? super MouseEvent> listener) {
        mouseListeners.add(listener);
    }

    /**
     * Removes a mouse listener from the panel.
     * @param listener event handler to remove
     */
    public void removeMouseListener(EventHandler<? super MouseEvent> listener) {
        mouseListeners.remove(listener);
    }

    /**
     * Internal wrapper for image nodes, including selection rectangle and layout logic.
     */
    private class ImageWrapper {
        private final ImagePreview imagePreview;
        ImageView view;
        Rectangle selectionRect;
        VBox container;
        Node flagIcon;
        int lastUpdateSize = -1;
        private final ChangeListener<Image> imageListener =
                (obs, oldImage, newImage) -> Platform.runLater(() -> updateNodePositions());
        private final ChangeListener<Bounds> boundsListener =
                (obs, oldBounds, newBounds) -> Platform.runLater(() -> updateNodePositions());

        ImageWrapper(ImagePreview imgPreview, ImageView view, Rectangle rect, VBox container) {
            this.imagePreview = imgPreview;
            this.view = view;
            this.selectionRect = rect;
            this.container = container;

            // Updates are posted with runLater so they run after the current change or layout
            // pass, when fit size and bounds have settled.
            // A reused view drops the listeners of the wrapper it previously belonged to.
            Object previous = view.getProperties().put(ImageWrapper.class, this);
            if (previous instanceof ImageWrapper) {
                ((ImageWrapper) previous).detachListeners();
            }
            view.imageProperty().addListener(imageListener);
            view.boundsInParentProperty().addListener(boundsListener);
            updateSize();
        }

        private void detachListeners() {
            view.imageProperty().removeListener(imageListener);
            view.boundsInParentProperty().removeListener(boundsListener);
        }

        public ImagePreview getImagePreview() {
            return imagePreview;
        }

        /**
         * Updates the size of the image node based on the current scale.
         */
        public void updateSize() {
            // Example: at the default scale 0.64, the edge is PROXY_SMALL_SIZE * 0.64 rounded to
            // whole pixels. Small scale changes that round to the same pixel size do nothing.
            int size = (int) Math.round(ImageData.PROXY_SMALL_SIZE * scale.get());
            if(size == lastUpdateSize) {
                return;
            }
            view.setFitWidth(size);
            view.setFitHeight(size);
            // The extra 10 pixels of height leave room beside the square image area inside the
            // VBox.
            container.setPrefSize(size, size + 10);
            lastUpdateSize = size;

            Platform.runLater(() -> updateNodePositions());
        }

        /**
         * Updates the positions and styles of the selection rectangle and flag icon based on the rendered image size.
         */
        private void updateNodePositions() {
            Image image = view.getImage();
            // With no image loaded yet, nothing is drawn around it. The image listener calls this
            // again once the image arrives.
            if (image == null) {
                selectionRect.setVisible(false);
                if (flagIcon != null) {
                    flagIcon.setVisible(false);
                }
                return;
            }

            double fitWidth = view.getFitWidth();
            double fitHeight = view.getFitHeight();
            double imageWidth = image.getWidth();
            double imageHeight = image.getHeight();

            // Calculate actual rendered dimensions based on aspect ratio (mimic preserveRatio=true)
            double ratio = Math.min(fitWidth / imageWidth, fitHeight / imageHeight);
            double displayWidth = imageWidth * ratio;
            double displayHeight = imageHeight * ratio;

            // Update selection rect size
            selectionRect.setWidth(displayWidth);
            selectionRect.setHeight(displayHeight);
            selectionRect.setVisible(selectedImages.contains(getImagePreview()));

            // Check flag state
            boolean isFlagged = flaggedImageIds.contains(getImagePreview().getImageData().getId());
            boolean showVisuals = isShowFlagVisuals();

            // Update flag icon positioning and visibility
            if (isFlagged && showVisuals) {
                if (flagIcon == null) {
                    flagIcon = AppUtils.createFontIcon(Material2AL.CHECK);
                    // The ImageView's parent is the StackPane built in createImageNode. The icon
                    // is added only once, even if this runs repeatedly.
                    StackPane imagePane = (StackPane) view.getParent();
                    if (imagePane != null && !imagePane.getChildren().contains(flagIcon)) {
                        imagePane.getChildren().add(flagIcon);
                    }
                }
                flagIcon.setVisible(true);

                // Position flag at top-right corner of the image
                // Get the actual rendered bounds of the image
                Bounds imageBounds = view.getBoundsInParent();

                // Calculate position for the icon to appear at top-right corner
                // Add a small offset (5px) for better visual separation
                Region imagePane = (Region)view.getParent();
                if (imagePane != null && !imageBounds.isEmpty()) {
                    double paneWidth = imagePane.getWidth();
                    double paneHeight = imagePane.getHeight();

                    // Position at top-right corner of the image
                    // imageBounds.getMaxX() is the right edge, getMinY() is the top edge
                    double targetX = imageBounds.getMaxX() + 5;
                    double targetY = imageBounds.getMinY() - 5;

                    // JavaFX StackPane centers children, so we need to calculate the offset from center
                    // to the absolute position we want
                    double translateX = targetX - (paneWidth / 2.0);
                    double translateY = targetY - (paneHeight / 2.0);

                    flagIcon.setTranslateX(translateX);
                    flagIcon.setTranslateY(translateY);

                    // Ensure flag is on top of other elements
                    flagIcon.toFront();
                }
            } else {
                // Remove flag icon from scene graph when not needed
                if (flagIcon != null) {
                    StackPane imagePane = (StackPane) view.getParent();
                    if (imagePane != null && imagePane.getChildren().contains(flagIcon)) {
                        imagePane.getChildren().remove(flagIcon);
                    }
                    // Cleared so that the next time it is shown a fresh icon is created and
                    // attached.
                    flagIcon = null;
                }
            }

            // Update opacity - dim flagged images only when showing flag visuals
            view.setOpacity((isFlagged && showVisuals) ? 0.5 : 1.0);
        }
    }
}
