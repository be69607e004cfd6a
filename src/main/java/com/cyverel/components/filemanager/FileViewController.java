/*
 * Keeps a JavaFX file tree in step with its model. Each TreeItem wraps a TreeItemModel, and every
 * add, move or remove changes both the view children and the model children lists. Files dragged
 * in from outside are scanned on a background thread and merged on the FX thread after a duplicate
 * check. Ids dragged within the tree are moved under the hovered folder. After each change,
 * finishUpdate sorts, expands, saves the model tree and recomputes a file count and size summary
 * that is written into the GiftBoxUsb product. During a drag, currentTargetItem tracks the hovered
 * row and expandedNodes holds the expansion snapshot taken on drag enter.
 */
package com.cyverel.components.filemanager;

import com.cyverel.components.project.ProjectController;
import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.product.GiftBoxUsb;
import com.cyverel.models.product.Product;
import com.cyverel.utils.NotificationFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

public class FileViewController {

    private TreeView<TreeItemModel> treeView;
    private TreeItem<TreeItemModel> rootItem;
    /**
     * Snapshot of the items that were expanded when a drag entered the tree. Drag-over uses it to
     * put a previously hovered folder back to its saved state, and drag-exit restores the whole
     * tree from it.
     */
    private final List<TreeItem<TreeItemModel>> expandedNodes = new ArrayList<>();
    /**
     * Row under the pointer during a drag; it decides where dropped or moved items go and which
     * folder's view children finishUpdate sorts. It is reset to null on drag enter and after each
     * update.
     */
    private TreeItem<TreeItemModel> currentTargetItem;
    private ProjectController projectController;
    private FileView view;
    private GiftBoxUsb giftBoxUsb;
    
    public FileViewController(FileView view, ProjectController projectController) {
        this.projectController = projectController;
        this.treeView = view.getTreeView();
        this.rootItem = treeView.getRoot();
        this.view = view;
        // The cast requires the USB product held by the project controller to be a GiftBoxUsb;
        // updateModel writes the file summary into it.
        this.giftBoxUsb = (GiftBoxUsb) projectController.getProduct(Product.ProductType.USB);
        this.giftBoxUsb.addPropertyChangeListenerOnce(projectController);
        // Computes the initial count and size summary from the tree the view already holds.
        updateSummary(rootItem, false);
    }

    /**
     * Only drags carrying files are accepted here; string drags of tree item ids are not.
     */
    public void handleInitialDragOver(DragEvent event) {
        if (event.getDragboard().hasFiles()) {
            event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
        }
        event.consume();
    }

    public void handleInitialDragDropped(DragEvent event) {
        final Dragboard db = event.getDragboard();
        boolean success = false;
        if (db.hasFiles()) {
            handleFilesDropped(db.getFiles());
            success = true;
        }
        if (success) {
            // finishUpdate treats a null currentTargetItem as the root.
            finishUpdate(currentTargetItem);
        }
        event.setDropCompleted(success);
        event.consume();
    }

    public void handleTreeDragEntered(DragEvent event) {
        // Each drag into the tree starts from a fresh snapshot, so the tree can be put back
        // exactly when the drag leaves.
        expandedNodes.clear();
        captureExpandedState(rootItem);
        currentTargetItem = null;
        event.consume();
    }

    public void handleTreeDragOver(DragEvent event) {
        // A string carries ids of items dragged within the tree, and files come from outside;
        // either may be dropped.
        if (event.getDragboard().hasString() || event.getDragboard().hasFiles()) {
            event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
        }
        TreeItem<TreeItemModel> newItem = getTreeItem(event);
        // Work happens only when the hovered row changes, so repeated drag-over events on the same
        // row do nothing.
        if (newItem != null && newItem != currentTargetItem) {
            // user is hovering over a different parts of the tree
            // update selected item
            treeView.getSelectionModel().clearSelection();
            if (newItem.getValue().isFolder()) {
                treeView.getSelectionModel().select(newItem);
            } else {
                // Hovering a file highlights its parent folder, because a drop onto a file lands
                // in that folder.
                treeView.getSelectionModel().select(newItem.getParent());
            }
            // Moving to a row outside the previous target's subtree undoes its temporary
            // expansion. A folder returns to its snapshot state. For a file, its parent is
            // collapsed unless it was expanded before or the new row sits directly under the root.
            if (currentTargetItem != null && !isDescendantOf(newItem, currentTargetItem)) {
                // collapse node if it is not part of the new targets
                // branch
                if (currentTargetItem.getValue().isFolder()) {
                    // restore to it's saved state
                    currentTargetItem.setExpanded(expandedNodes.contains(currentTargetItem));
                } else if (newItem.getParent() != rootItem && !expandedNodes.contains(currentTargetItem.getParent())) {
                    currentTargetItem.getParent().setExpanded(false);
                }
            }
            // expand the new target node only if it contains folders
            newItem.setExpanded(hasFolderChild(newItem));
            currentTargetItem = newItem;
        }
        event.consume();
    }

    private TreeItem<TreeItemModel> getTreeItem(DragEvent event) {
        // The picked node may be text or a graphic inside the cell, so the loop climbs parents
        // until it reaches a TreeCell. Null means the pointer is over no cell.
        Node node = event.getPickResult().getIntersectedNode();
        // Traverse up the node hierarchy to find the TreeCell
        while (node != null && !(node instanceof TreeCell)) {
            node = node.getParent();
        }

        // Return the associated TreeItem if a TreeCell is found
        return node == null ? null : ((TreeCell<TreeItemModel>) node).getTreeItem();
    }

    public void handleTreeDragExited(DragEvent event) {
        // Returns every item to the expansion captured on drag enter, always keeping the root
        // open.
        restoreExpandedRecursive(rootItem);
        event.consume();
    }

    public void handleTreeDragDropped(DragEvent event) {
        Dragboard db = event.getDragboard();
        boolean success = false;
        // Outside files count as success at once because they are added asynchronously. An
        // internal string drag succeeds only if at least one item actually moved.
        if (db.hasFiles()) {
            success = true;
            handleFilesDropped(db.getFiles());
        } else if (db.hasString()) {
            success = handleFilesMoved(db.getString(), currentTargetItem);
        }
        if (success) {
            finishUpdate(currentTargetItem);
        }
        event.setDropCompleted(success);
        event.consume();
    }

    private void handleFilesDropped(List<File> fileList) {
        // Copying to an array lets the files be ordered folders first, then by name ignoring case,
        // e.g. [b.txt, Zed/, a/] becomes [a/, Zed/, b.txt].
        File[] files = fileList.toArray(new File[0]);
        Arrays.sort(files, (a, b) -> {
            if (a.isDirectory() && !b.isDirectory()) {
                return -1; // a is a directory, b is not, a comes first
            } else if (!a.isDirectory() && b.isDirectory()) {
                return 1; // b is a directory, a is not, b comes first
            } else {
                return a.getName().compareToIgnoreCase(b.getName());  // sort alphabetically
            }
        });
        // A null parent makes addFilesAsync add to the root.
        addFilesAsync(Arrays.asList(files), null, null);
    }

    /**
     * Moves the items whose ids are in the dragged string under the target folder, in both view
     * and model. Returns false when no id resolves or every item is rejected.
     */
    private boolean handleFilesMoved(String draggedString, TreeItem<TreeItemModel> targetItem) {
        boolean success = false;
        List<TreeItem<TreeItemModel>> itemsToMove = new ArrayList<>();
        // Split the string back into individual IDs
        if (draggedString.contains("||")) {
            String delimiter = Pattern.quote("||");  // Escapes the delimiter for use in regex
            String[] ids = draggedString.split(delimiter);
            for (String id : ids) {
                TreeItem<TreeItemModel> item = findTreeItemById(treeView.getRoot(), id);
                if (item != null) {
                    itemsToMove.add(item);
                }
            }
        } else {
            // Single item
            TreeItem<TreeItemModel> item = findTreeItemById(treeView.getRoot(), draggedString);
            if (item != null) {
                itemsToMove.add(item);
            }
        }
        
        // no valid items to move
        if (itemsToMove.isEmpty()) return false;
        
        // Check if the target item is a file and adjust to its parent if needed
        if (targetItem != null && !targetItem.getValue().isFolder()) {
            targetItem = targetItem.getParent();
        }
        // If targetItem is null, fallback to rootItem
        if (targetItem == null) {
            targetItem = rootItem;
        }
        // Filter out invalid moves
        List<TreeItem<TreeItemModel>> validItemsToMove = new ArrayList<>();
        // An item is rejected if it is the target itself, already sits in the target, or is an
        // ancestor of the target. Moving folder A onto A/B is rejected because isDescendantOf(B,
        // A) is true, and moving it would detach A into its own subtree.
        for (TreeItem<TreeItemModel> item : itemsToMove) {
            boolean isSelf = item.equals(targetItem);
            boolean isSameParent = item.getParent() != null && item.getParent().equals(targetItem);
            boolean isDropIntoChild = isDescendantOf(targetItem, item);

            if (!isSelf && !isSameParent && !isDropIntoChild) {
                validItemsToMove.add(item);
            }
        }
        // If no valid items remain, return false
        if (validItemsToMove.isEmpty()) return false;
        // Remove valid items from their old parent
        for (TreeItem<TreeItemModel> item : validItemsToMove) {
            // Model and view are removed from the old parent together, so the saved model matches
            // the tree.
            item.getParent().getValue().removeChild(item.getValue());
            item.getParent().getChildren().remove(item);
        }
        // Add all valid items to the target item's children
        targetItem.getChildren().addAll(validItemsToMove);
        targetItem.getValue().addChildren(validItemsToMove.stream()
                .map(TreeItem::getValue).collect(Collectors.toList()));
        // sort tree
        sortList(targetItem);
        // Expand the target item to show the moved items
        targetItem.setExpanded(true);
        success = true; // Operation was successful
        return success;
    }

    private void captureExpandedState(TreeItem<TreeItemModel> item) {
        // Pre-order walk that records every expanded item, including expanded items whose
        // ancestors are collapsed.
        if (item.isExpanded()) {
            expandedNodes.add(item);
        }
        for (TreeItem<TreeItemModel> child : item.getChildren()) {
            captureExpandedState(child);
        }
    }

    /**
     * Returns how many items in this subtree are left expanded.
     */
    private int restoreExpandedRecursive(TreeItem<TreeItemModel> item) {
        // ensure always expand root
        item.setExpanded(expandedNodes.contains(item) || item == rootItem);
        int ct = item.isExpanded() ? 1 : 0;
        for (TreeItem<TreeItemModel> child : item.getChildren()) {
            ct += restoreExpandedRecursive(child);
        }
        return ct;
    }

    private boolean hasFolderChild(TreeItem<TreeItemModel> child) {
        // Only direct children are checked, not deeper levels.
        for (TreeItem<TreeItemModel> item : child.getChildren()) {
            if (item.getValue().isFolder()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks up from the child's parent comparing identity, so an item is never its own descendant
     * and a null argument gives false.
     */
    private boolean isDescendantOf(TreeItem<TreeItemModel> child, TreeItem<TreeItemModel> potentialParent) {
        if (child == null || potentialParent == null) {
            return false;
        }
        TreeItem<TreeItemModel> parent = child.getParent();
        while (parent != null) {
            if (parent == potentialParent) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    private static TreeItem<TreeItemModel> findTreeItemById(TreeItem<TreeItemModel> root, String id) {
        // Depth-first search by model id, where the first pre-order match wins. getId assigns a
        // fresh id to a node that has none, so the comparison never sees a null id.
        if (root.getValue().getId().equals(id)) {
            return root;
        }
        for (TreeItem<TreeItemModel> child : root.getChildren()) {
            TreeItem<TreeItemModel> result = findTreeItemById(child, id);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * The target is the hover target if there is one, otherwise the single selected item. With no
     * target or several selected items, the file goes to the root. A file target is replaced by its
     * parent folder.
     */
    public void addFileToTree(File file, Consumer<TreeItem<TreeItemModel>> onSuccess) {
        TreeItem<TreeItemModel> targetItem = null;
        // The selection is used only when there is no drag target and exactly one item is
        // selected.
        if (currentTargetItem == null && treeView.getSelectionModel().getSelectedItems().size() == 1) {
            targetItem = treeView.getSelectionModel().getSelectedItem();
        } else if (currentTargetItem != null) {
            targetItem = currentTargetItem;
        }

        if (targetItem != null && !targetItem.getValue().isFolder()) {
            targetItem = targetItem.getParent();
        }
        addFileAsync(file, targetItem, onSuccess);
        // Cleared at once, before the background build finishes, so the next add starts with no
        // hover target.
        currentTargetItem = null;
    }

    
    /**
     * Runs after each change. It sorts and expands the affected folder's model, sorts the view
     * children of the hover target's folder or the root, clears selection and target, then shows
     * the tree, saves it and recomputes the summary.
     */
    private void finishUpdate(TreeItem<TreeItemModel> toExpand) {
        // A null argument means the root, and a file is swapped for its parent so sorting and
        // expansion apply to a folder.
        toExpand = toExpand == null ? rootItem : toExpand;
        if (toExpand != null) {
            toExpand = toExpand.getValue().isFolder() ? toExpand : toExpand.getParent();
            toExpand.getValue().sortChildren();
            toExpand.setExpanded(true);
        }
        // The view list sorted here follows currentTargetItem, not the argument; with no hover
        // target the root's children are sorted.
        if (currentTargetItem != null) {
            sortList(currentTargetItem.getValue().isFolder() ? currentTargetItem : currentTargetItem.getParent());
        } else {
            // item added to root
            sortList(rootItem);
        }
        treeView.getSelectionModel().clearSelection();
        currentTargetItem = null;
        treeView.setVisible(true);

        // Hides the placeholder text once the tree is shown.
        view.setPlaceHolderTextVisible(false);
        saveFileTree();
        updateSummary(rootItem, true);
        
    }
    
    private void updateSummary(TreeItem<TreeItemModel> root, boolean clearModel) {
        // The tree walk runs on the common fork-join pool. Its result is applied through
        // Platform.runLater so the product update and summary listeners run on the FX thread.
        CompletableFuture.supplyAsync(() -> {
            FileView.FileViewSummary summary = new FileView.FileViewSummary();
            traverse(root.getValue(), summary);
            return summary;
        }).thenAcceptAsync(summary -> {
            updateModel(summary);
            view.notifySummaryListeners(summary);
        }, Platform::runLater
        );
    }

    private void updateModel(FileView.FileViewSummary summary) {
        if (giftBoxUsb != null) {
            // suppress listener notifications while the summary values are written
            giftBoxUsb.setNotifyListeners(false);
            // Unboxes the Long list into a primitive array, keeping the pre-order in which
            // traverse visited the files.
            long[] sizes = new long[summary.fileSizes.size()];
            for (int i = 0; i < sizes.length; i++) {
                sizes[i] = summary.fileSizes.get(i);
            }
            giftBoxUsb.setFileSizes(sizes);
            giftBoxUsb.setTotalFileSize(summary.totalFileSize);
            giftBoxUsb.setTotalFileCount(summary.fileCount);
            // Notification is turned back on before the product is saved.
            giftBoxUsb.setNotifyListeners(true);
            projectController.saveProduct(giftBoxUsb);
        }
    }
        
    /**
     * Only files are counted; folders add nothing themselves and contribute through their
     * children. A root holding a 10-byte file and a folder with a 5-byte file gives count 2, total
     * 15 and sizes [10, 5].
     */
    private void traverse(TreeItemModel model, FileView.FileViewSummary summary) {
            if (model == null) return;
            if (!model.isFolder()) {
                summary.fileCount++;
                summary.totalFileSize += model.getFileSize();
                summary.fileSizes.add(model.getFileSize());
            } else if (model.getChildren() != null) {
                for (TreeItemModel child : model.getChildren()) {
                    traverse(child, summary);
                }
            }
    }
    
    private void sortList(TreeItem<TreeItemModel> toSort) {
        // FXCollections.sort sorts the observable list in place. The order matches
        // TreeItemModel.sortChildren: folders first, then names ignoring case.
        FXCollections.sort(toSort.getChildren(), (a, b) -> {
            TreeItemModel aModel = a.getValue();
            TreeItemModel bModel = b.getValue();

            if (aModel.isFolder() && !bModel.isFolder()) {
                return -1; // Folders come before files
            } else if (!aModel.isFolder() && bModel.isFolder()) {
                return 1; // Files come after folders
            } else {
                return aModel.getName().compareToIgnoreCase(bModel.getName()); // Alphabetical order
            }
        });
    }

    /**
     * Recursively builds a TreeItem and its model for a file or directory, keeping view and model
     * children in step. It runs off the FX thread, before the items are attached to the tree.
     */
    private TreeItem<TreeItemModel> buildTreeInBackground(File file) {
        // A filesystem root such as "/" has an empty name, so it is skipped along with null files.
        if (file == null || file.getName() == null || file.getName().isEmpty()) {
            return null;
        }
        TreeItemModel nodeModel = new TreeItemModel(file);
        TreeItem<TreeItemModel> item = new TreeItem<>(nodeModel);
        if (file.isDirectory()) {
            // listFiles returns null on an I/O error or an unreadable directory; the folder is
            // then added empty.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    TreeItem<TreeItemModel> childItem = buildTreeInBackground(child);
                    if (childItem != null) {
                        item.getChildren().add(childItem);
                        nodeModel.addChild(childItem.getValue());
                    }
                }
            }
        }
        return item;
    }

    /**
     * Builds items on a new thread, then on the FX thread drops any whose absolute path already
     * matches a direct child of the target, asking the user about each one. Only direct children
     * are compared, so a copy nested deeper is not treated as a duplicate. A null parent means the
     * root.
     */
    public void addFilesAsync(List<File> filesToAdd, TreeItem<TreeItemModel> parentItem, Consumer<TreeItem<TreeItemModel>> onSuccess) {

        Task<List<TreeItem<TreeItemModel>>> buildTreeTask = new Task<List<TreeItem<TreeItemModel>>>() {
            @Override
            protected List<TreeItem<TreeItemModel>> call() throws Exception {
                List<TreeItem<TreeItemModel>> nodes = new ArrayList<>();
                for (File file : filesToAdd) {
                    TreeItem<TreeItemModel> node = buildTreeInBackground(file);
                    if (node != null) {
                        nodes.add(node);
                    }
                }
                return nodes;
            }
        };
        
        buildTreeTask.setOnSucceeded(evt -> {
            List<TreeItem<TreeItemModel>> nodes = buildTreeTask.getValue();
            // Task handlers already run on the FX thread; runLater queues the merge and any
            // dialogs as a separate event.
            Platform.runLater(() -> {
                // check that the list does not duplicate anything
                boolean skipAllDuplicates = false;
                List<TreeItem<TreeItemModel>> filteredNodes = new ArrayList<>();
                for (TreeItem<TreeItemModel> node : nodes) {
                    TreeItem<TreeItemModel> targetParent = parentItem != null ? parentItem : rootItem;
                    String newPath = node.getValue().getPath();
                    boolean alreadyExists = targetParent.getChildren().stream()
                            .anyMatch(child -> child.getValue().getPath().equals(newPath));

                    // Skip drops this item. Skip All drops it and every later duplicate without
                    // asking. Cancel or closing the dialog abandons the whole batch, so nothing is
                    // added and finishUpdate does not run.
                    if (alreadyExists && !skipAllDuplicates) {
                        ButtonType[] btns = {new ButtonType("Skip"), new ButtonType("Skip All Duplicates"), ButtonType.CANCEL};
                        Optional<ButtonType> btn = NotificationFactory.builder()
                                .title("File or Folder Already Exists")
                                .message("The file or folder is already exists: \n\n" 
                                        + node.getValue().getName())
                                .type(Alert.AlertType.WARNING)
                                .owner(view.getScene().getWindow())
                                .buttons(btns)
                                .show();
                        if (btn.isPresent() && btn.get() == btns[0]) {
                            continue;
                        } else if (btn.isPresent() && btn.get() == btns[1]) {
                            skipAllDuplicates = true;
                            continue;
                        } else {
                            // cancelled
                            return;
                        }
                    }
                    // Duplicates reach this point only after Skip All, and they are left out.
                    if (!alreadyExists) {
                        filteredNodes.add(node);
                    }
                }
                // add list
                if (parentItem != null) {
                    parentItem.getChildren().addAll(filteredNodes);
                    parentItem.getValue().addChildren(filteredNodes.stream()
                            .map(TreeItem::getValue).collect(Collectors.toList()));
                } else {
                    rootItem.getChildren().addAll(filteredNodes);
                    rootItem.getValue().addChildren(
                            filteredNodes.stream()
                                    .map(TreeItem::getValue)
                                    .collect(Collectors.toList())
                    );
                }
                // onSuccess is called once per added top-level item, not for nested children.
                if (onSuccess != null) {
                    for (TreeItem<TreeItemModel> node : filteredNodes) {
                        onSuccess.accept(node);
                    }
                }
                // parentItem may be null, in which case finishUpdate expands and sorts the root.
                finishUpdate(parentItem);
            });
        });
        // Build errors are printed and shown in an error dialog, and the tree is left unchanged.
        buildTreeTask.setOnFailed(evt -> {
            Throwable ex = buildTreeTask.getException();
            ex.printStackTrace();
            Platform.runLater(() -> NotificationFactory.builder()
                    .title("Problem adding files")
                    .message("There was a probelem updating your file list: + \n\n"
                            + ex.getMessage() + "\n\n"
                            + "If you need help please contact Support "
                            + "from the main menu. We apologise for the inconvenience.")
                    .type(Alert.AlertType.ERROR)
                    .owner(view.getScene().getWindow())
                    .buttons(ButtonType.OK)
                    .show()
            );
        });
        // Each call starts its own thread for the build.
        new Thread(buildTreeTask).start();
    }

    public void addFileAsync(File file, TreeItem<TreeItemModel> parentItem, Consumer<TreeItem<TreeItemModel>> onSuccess) {
        // List.of throws on a null file.
        addFilesAsync(List.of(file), parentItem, onSuccess);
    }
    
    public void removeSelectedItems() {
        // Get the list of selected items
        List<TreeItem<TreeItemModel>> selectedItems = new ArrayList<>(treeView.getSelectionModel().getSelectedItems());
        if (selectedItems == null || selectedItems.isEmpty()) {
             return;
        }
        // Sort selected items by depth (deepest items first) to avoid premature removal of parents
        selectedItems.sort((a, b) -> {
            int depthA = getDepth(a);
            int depthB = getDepth(b);
            return Integer.compare(depthB, depthA); // Descending order
        });
        
        // Remove each selected item
        for (TreeItem<TreeItemModel> selectedItem : selectedItems) {
            if (selectedItem == rootItem) continue; // Skip the root item itself

            TreeItem<TreeItemModel> parent = selectedItem.getParent();
            if (parent != null) {
                // Model and view are removed together so the saved tree matches; removing the
                // deepest items first keeps each parent attached while its children go.
                parent.getValue().removeChild(selectedItem.getValue());
                parent.getChildren().remove(selectedItem);
            }
        }
        
        // A null argument makes finishUpdate sort and expand the root.
        finishUpdate(null);
        treeView.getSelectionModel().clearSelection();

    }

    // Helper method to calculate depth of an item in the tree
    private int getDepth(TreeItem<?> item) {
        // The root has depth 0 and its children depth 1, one more for each level down.
        int depth = 0;
        TreeItem<?> current = item;
        while (current.getParent() != null) {
            depth++;
            current = current.getParent();
        }
        return depth;
    }

    private void saveFileTree() {
        // Saves the whole model tree from the root for this project and product; nothing is saved
        // without a project controller.
        if (projectController != null) {
            PersistenceHandler.saveTreeItemModel
                    (projectController.getProject(), giftBoxUsb, rootItem.getValue());
        }
    }
}
