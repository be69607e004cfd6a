/*
 * Helpers for a file-manager TreeView: wrapping a File in a TreeItemModel node, drawing each cell
 * with the model's name and a 24-pixel icon, starting a move drag whose content is the ids of
 * every selected row joined into one string, and probing a path's content type. The drag handler
 * reads the TreeView's selection, not just the dragged cell, so a multi-row selection travels
 * together.
 */
package com.cyverel.components.filemanager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

public class TreeViewUtil {

    //Delimiter between the item ids in dragged content
    public static final String ID_DEL_STRING = "||";

    /**
     * Builds one node only and adds no TreeItem children; a non-null parent model receives the new
     * model through addChild, while placing the returned TreeItem in the view is left to the
     * caller.
     */
    public static TreeItem<TreeItemModel> buildTree(final TreeItemModel parent, final File file) {
        TreeItemModel nodeModel = new TreeItemModel(file);
        if (parent != null) parent.addChild(nodeModel);
        TreeItem<TreeItemModel> item = new TreeItem<>(nodeModel);
        return item;
    }

    public static void configureTreeViewWithIcons(final TreeView<TreeItemModel> treeView) {
        treeView.setCellFactory(tv -> {
            TreeCell<TreeItemModel> cell = new TreeCell<>() {
                @Override
                protected void updateItem(TreeItemModel item, boolean empty) {
                    super.updateItem(item, empty);
                    // Cells are reused while scrolling, so an empty or null update must clear both
                    // text and graphic or a stale name and icon would stay visible.
                    if (empty || item == null) {
                        setText(null);
                        setGraphic(null);
                    } else {
                        setText(item.getName());
                        ImageView iconView = new ImageView(item.getIcon());
                        iconView.setFitWidth(24);
                        iconView.setFitHeight(24);
                        setGraphic(iconView);
                    }
                }
            };

            cell.setOnDragDetected(event -> {
                // Empty cells start no drag.
                if (cell.getItem() == null) return;

                Dragboard db = cell.startDragAndDrop(TransferMode.MOVE);
                ClipboardContent content = new ClipboardContent();
                //Join the ids of all selected items with ID_DEL_STRING
                ObservableList<TreeItem<TreeItemModel>> selectedItems = treeView.getSelectionModel().getSelectedItems();
                // With selected ids a and b the dragged string is a||b.
                String itemIds = selectedItems.stream().map(item -> item.getValue().getId()).collect(Collectors.joining(ID_DEL_STRING));
                content.putString(itemIds);
                db.setContent(content);
                event.consume();
            });

            return cell;
        });
    }

    public static String getMimeType(final Path path) {
        // Files.probeContentType may return null when the type cannot be determined; an
        // IOException is folded into that same null result.
        try {
            return Files.probeContentType(path);
        } catch (IOException e) {
            return null;
        }
    }
}
