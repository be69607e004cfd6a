/*
 * Shows a project's USB drive contents in a JavaFX StackPane, either as a drop placeholder with an
 * add menu or as a multi-select tree of file and folder entries. buildView loads the saved tree
 * through PersistenceHandler, stacks the tree above the placeholder, and routes drag events and
 * add or remove requests to a FileViewController that edits the tree. The tree is visible only
 * when a saved model exists; setPlaceHolderTextVisible switches between the two views. Selection
 * changes and summaries go out to registered listeners. projectLoaded must run before any add or
 * remove call, since it creates the controller.
 */
package com.cyverel.components.filemanager;

import com.cyverel.components.project.ProjectController;
import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.product.GiftBoxUsb;
import com.cyverel.models.project.Project;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.skin.TreeViewSkin;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

public class FileView extends StackPane implements ProjectController.ProjectLoadedListener {

    private TreeView<TreeItemModel> treeView;
    private VBox dropPlaceholder;
    /**
     * Set by the skin listener once the tree gets its skin; while null, drag auto-scroll does
     * nothing.
     */
    private VirtualFlow<?> virtualFlow = null;
    private List<TreeSelectionListener> treeSelectionListeners = new ArrayList<>();
    private FileViewController fileViewController;
    private List<SummaryListener> summaryListeners = new ArrayList<>();

    /**
     * Builds no children, so treeView and fileViewController stay null until projectLoaded is
     * called.
     */
    public FileView() {
    }
    public FileView(ProjectController projectController ){
        projectLoaded(projectController);
    }

    /**
     * dropPlaceholder must exist before buildTreeView runs, because buildTreeView sets the
     * placeholder's visibility.
     */
    public void buildView(ProjectController projectController, GiftBoxUsb giftBoxUsb) {

        Label dropPrompt = new Label("Drop files here, or");
        dropPrompt.setAlignment(Pos.CENTER);

        dropPlaceholder = new VBox(12, dropPrompt, createAddMenuButton("Add Files"));
        dropPlaceholder.setAlignment(Pos.CENTER);
        dropPlaceholder.setStyle("-fx-background-color: white;");

        treeView = buildTreeView(projectController.getProject(), giftBoxUsb);

        treeView.setPadding(new Insets(10));

        // Added before the tree so the tree is stacked on top of it.
        getChildren().add(dropPlaceholder);

        String style = "-fx-border-color: #D4C9BC; -fx-border-width: 1px;";
        // The light background is added only when the tree is hidden, meaning no saved model was
        // found.
        style += treeView.isVisible() ? "" : " -fx-background-color: #FDFBF8;";

        setStyle(style);

        getChildren().add(treeView);


        // The controller is created only after the tree exists, since it receives this view and
        // the tree's handlers are bound right after.
        fileViewController = new FileViewController(this, projectController);
        treeView.setOnDragOver(fileViewController::handleTreeDragOver);
        treeView.setOnDragDropped(fileViewController::handleTreeDragDropped);
        treeView.setOnDragEntered(fileViewController::handleTreeDragEntered);
        treeView.setOnDragExited(fileViewController::handleTreeDragExited);
        // Pane-level handlers catch drops on the placeholder while the tree is hidden.
        setOnDragOver(fileViewController::handleInitialDragOver);
        setOnDragDropped(fileViewController::handleInitialDragDropped);

    }

    private TreeView<TreeItemModel> buildTreeView(Project project, GiftBoxUsb giftBoxUsb) {
        TreeItem<TreeItemModel> rootItem;
        boolean setVisible = true;
        // A null result means nothing is saved: a bare "USB Drive" folder becomes the root and the
        // tree starts hidden.
        TreeItemModel rootModel = PersistenceHandler.loadTreeItemModel(project, giftBoxUsb);
        if (rootModel == null) {
            rootModel = new TreeItemModel("USB Drive", TreeItemModel.NodeType.FOLDER);
            rootItem = new TreeItem<>(rootModel);
            setVisible = false;
        } else {
            rootItem = buildTreeItems(rootModel);
            rootItem.setExpanded(true);
        }

        TreeView<TreeItemModel> treeView = new TreeView<>(rootItem);

        TreeViewUtil.configureTreeViewWithIcons(treeView);
        treeView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Each change passes the live selected-items list to every TreeSelectionListener.
        treeView.getSelectionModel().getSelectedItems().addListener((ListChangeListener<TreeItem<TreeItemModel>>) change -> {
            notifyTreeSelectionListeners(treeView.getSelectionModel().getSelectedItems());
        });

        treeView.setVisible(setVisible);
        dropPlaceholder.setVisible(!setVisible);

        // The skin is created lazily, so the VirtualFlow (first child of a TreeViewSkin) can only
        // be captured once the skin property changes.
        treeView.skinProperty().addListener((obs, oldSkin, newSkin) -> {
            if (newSkin instanceof TreeViewSkin<?> tvSkin) {
                if (!tvSkin.getChildren().isEmpty() && tvSkin.getChildren().get(0) instanceof VirtualFlow) {
                    virtualFlow = (VirtualFlow<?>) tvSkin.getChildren().get(0);
                }
            }
        });

        // The drag payload is the selected items' ids joined by "||", e.g. ids a and b give
        // "a||b". With an empty selection the drag still starts, but no content is set.
        treeView.setOnDragDetected(event -> {
            Dragboard db = treeView.startDragAndDrop(TransferMode.MOVE);
            ClipboardContent content = new ClipboardContent();

            List<TreeItem<TreeItemModel>> selectedItems = treeView.getSelectionModel().getSelectedItems();
            if (!selectedItems.isEmpty()) {
                String draggedString = selectedItems.stream()
                        .map(item -> item.getValue().getId())
                        .collect(Collectors.joining("||"));

                content.putString(draggedString);
                db.setContent(content);
            }

            event.consume();
        });

        // Auto-scroll the tree while dragging near its top or bottom edge
        treeView.addEventFilter(DragEvent.DRAG_OVER, event -> {
            if (virtualFlow != null) {
                double mouseY = event.getY();
                double visibleHeight = treeView.getHeight();
                double topThreshold = 100;
                double bottomThreshold = visibleHeight - 100;

                double currentPos = virtualFlow.getPosition();
                double perctMove = .09;

                // Scroll speed grows with depth into a 100-pixel band. With height 500 the bottom
                // band starts at 400; mouseY 450 adds 0.09 × 50/100 = 0.045 to the position,
                // capped at 1. mouseY 20 subtracts 0.09 × 80/100 = 0.072, floored at 0.
                if (mouseY < topThreshold) {
                    perctMove *= ((topThreshold - mouseY) / topThreshold);
                    double newPos = Math.max(0, currentPos - perctMove);
                    virtualFlow.setPosition(newPos);
                } else if (mouseY > bottomThreshold) {
                    perctMove *= ((mouseY - bottomThreshold) / topThreshold);
                    double newPos = Math.min(1, currentPos + perctMove);
                    virtualFlow.setPosition(newPos);
                }
            }
        });

        return treeView;
    }

    /**
     * Recursively mirrors the model tree; a null children list is treated as a leaf.
     */
    private TreeItem<TreeItemModel> buildTreeItems(TreeItemModel model) {
        TreeItem<TreeItemModel> node = new TreeItem<>(model);

        if (model.getChildren() != null) {
            for (TreeItemModel child : model.getChildren()) {
                node.getChildren().add(buildTreeItems(child));
            }
        }

        return node;
    }

    public MenuButton createAddMenuButton(String label) {
        MenuButton add = new MenuButton(label);
        MenuItem addFiles = new MenuItem("Add Individual Files");
        addFiles.setOnAction(e -> browseFiles());
        MenuItem addFolder = new MenuItem("Add a Folder");
        addFolder.setOnAction(e -> browseFolder());

        add.getItems().addAll(addFiles, addFolder);
        return add;

    }

    private void browseFiles() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select Files");
        // Returns null when the dialog is cancelled. getScene() must be non-null here, so the view
        // has to be attached to a scene.
        List<File> selectedFiles = fileChooser.showOpenMultipleDialog(getScene().getWindow());
        if (selectedFiles != null) {
            for (File file : selectedFiles) {
                handleFileSelection(file);
            }
        }
    }

    private void browseFolder() {
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle("Select Folder");
        File selectedDirectory = directoryChooser.showDialog(getScene().getWindow());
        if (selectedDirectory != null) {
            handleFileSelection(selectedDirectory);
        }
    }

    /**
     * onSuccess is handed to the controller along with the file; the one-argument overload passes
     * null instead.
     */
    public void handleFileSelection(File file, Consumer<TreeItem<TreeItemModel>> onSuccess) {
        fileViewController.addFileToTree(file, onSuccess);
    }

    public void handleFileSelection(File file) {
        fileViewController.addFileToTree(file, null);
    }

    public TreeView<TreeItemModel> getTreeView() {
        return treeView;
    }

    /**
     * Resets the style to the border only, dropping the background added in buildView for an empty
     * tree.
     */
    void setPlaceHolderTextVisible(boolean visible) {
        dropPlaceholder.setVisible(visible);
        treeView.setVisible(!visible);
        setStyle("-fx-border-color: #D4C9BC; -fx-border-width: 1px;");
    }

    @Override
    public void projectLoaded(ProjectController projectController) {
        // Clearing first keeps repeated loads from stacking duplicate placeholders and trees. The
        // listener lists are kept and carry over to the new tree.
        getChildren().clear();
        buildView(projectController, projectController.getOrCreateUSB());
    }

    public void removeSelectedItems() {
        fileViewController.removeSelectedItems();
    }

    public void addTreeSelectionListener(TreeSelectionListener listener) {
        treeSelectionListeners.add(listener);
    }

    public void notifyTreeSelectionListeners(List<TreeItem<TreeItemModel>> selectedItems) {
        for (TreeSelectionListener listener : treeSelectionListeners) {
            listener.treeItemSelectionChanged(selectedItems);
        }
    }

    public void addSummaryListener(SummaryListener listener) {
        summaryListeners.add(listener);
    }

    public void notifySummaryListeners(FileViewSummary summary) {
        // Iteration holds the list's monitor while each listener is called in turn.
        synchronized (summaryListeners) {
            for (SummaryListener listener : summaryListeners) {
                listener.summaryChanged(summary);
            }
        }
    }

    /**
     * Plain mutable counters filled by whoever builds the summary; fileSizes is final but its
     * contents can change.
     */
    public static  class FileViewSummary {
        public int fileCount = 0;
        public long totalFileSize = 0;
        public final List<Long> fileSizes = new ArrayList<>();
    }

    public interface SummaryListener {
        void summaryChanged(FileViewSummary summary);
    }

    public interface TreeSelectionListener {
        void treeItemSelectionChanged(List<TreeItem<TreeItemModel>> selectedItem);
    }
}
