/*
 * Provides the panel where the user assembles the files for the USB drive: an instruction and size
 * header, a row of action buttons, and a FileView tree that grows to fill the space. The panel
 * listens to the FileView, enabling the remove button when something is selected and refreshing
 * the size label and stored file count when the summary changes. Website shortcuts come from the
 * CreateLink dialog, are written to disk by PersistenceHandler, and are then added to the tree.
 * showDialog wraps the panel in a modal window, and closing it by either route sets the USB
 * product status from the last reported file count.
 */
package com.cyverel.components.filemanager;

import com.cyverel.components.project.ProjectController;
import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.product.Product;
import com.cyverel.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.Separator;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

public class FileManagerView extends GridPane implements FileView.TreeSelectionListener, FileView.SummaryListener {
    private Label totalSizeLabel;
    private Label instructionLabel;
    private Button removeButton;
    private FileView fileView = null;
    private ProjectController projectController;
    /**
     * Written only by updateTotalSize; it stays 0 until the FileView delivers its first summary.
     */
    private int lastFileCount;

    public FileManagerView(ProjectController projectController) {
        this.projectController = projectController;
        buildView();
    }

    private void buildView() {
        // Set the padding and spaces for this form
        setPadding(new Insets(0, 10, 10, 10));
        setVgap(20);
        setHgap(5);

        // Create the hbox with the instructions and the total size label
        HBox instructionBox = new HBox(10);
        instructionLabel = new Label("Add the files that you would like to be included on the USB drive in the gift box.");
        instructionLabel.setWrapText(true);
        instructionLabel.setAlignment(Pos.CENTER_LEFT);
        instructionLabel.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(instructionLabel, Priority.ALWAYS);
        totalSizeLabel = new Label("0.0 GB");
        totalSizeLabel.setAlignment(Pos.CENTER_RIGHT);
        instructionBox.getChildren().addAll(instructionLabel, totalSizeLabel);
        add(instructionBox, 0, 0, 3, 1);

        // Create the file view
        fileView = new FileView(projectController);
        // Registering the tree with the controller lets it rebuild whenever a project loads.
        projectController.addProjectLoadedListener(fileView);
        fileView.addTreeSelectionListener(this);
        fileView.addSummaryListener(this);
        // Binding the tree's maximum height to the grid's height keeps it from pushing the grid
        // taller than its allotted space.
        fileView.maxHeightProperty().bind(heightProperty());
        add(fileView, 0, 2, 3, 1);

        // Let the last column and the file view row grow to fill the space
        AppUtils.addColConstraints(this, 3);
        var column3 = new ColumnConstraints();
        column3.setHgrow(Priority.ALWAYS);
        getColumnConstraints().add(2, column3);
        AppUtils.addRowConstraints(this, 2);
        var row4 = new RowConstraints();
        row4.setVgrow(Priority.ALWAYS);
        getRowConstraints().add(2, row4);

        // Create the file view buttons
        MenuButton addButton = fileView.createAddMenuButton("Add Files");
        removeButton = new Button("Remove Selected Files");
        // Re-enabled by treeItemSelectionChanged once the selection is non-empty.
        removeButton.setDisable(true); // Initially disable the button
        removeButton.setOnAction(event -> {
            removeSelectedItem();
        });
        Button linkPortfolioButton = new Button("Add Website Shortcut");
        linkPortfolioButton.setOnAction(event -> {
            addLink();
        });
        HBox hbox = new HBox(10);
        hbox.setMaxWidth(Double.MAX_VALUE);

        hbox.getChildren().addAll(addButton, removeButton, new Separator(Orientation.VERTICAL), linkPortfolioButton);
        add(hbox, 0, 1, 3, 1);
    }

    public void reloadFileView() {
       // Re-runs the tree's project-loaded handling against the current project to rebuild the
       // tree.
       fileView.projectLoaded(projectController);
    }

    private void addLink() {

        // Show the add link dialog
        CreateLink clink = new CreateLink(getScene().getWindow());
        if (clink.showAndWait()) {

            // Save the shortcut to the project folder
            File file = PersistenceHandler.saveShortcut(projectController.getProject(), clink.getName(), clink.getUrl());

            // Remove the file extension from the name in the view
            Consumer<TreeItem<TreeItemModel>> onSuccess = item -> {
                // Everything from the last dot onward is dropped, so "Site.ext" shows as "Site"; a
                // name with no dot makes lastIndexOf return -1, and substring then throws.
                String name = item.getValue().getName();
                item.getValue().setName(name.substring(0, name.lastIndexOf('.')));
            };

            // Add the file to the file view
            fileView.handleFileSelection(file, onSuccess);
        }
    }

    public void removeSelectedItem() {
        TreeView<TreeItemModel> treeView = fileView.getTreeView();
        // Copying the selection gives a stable list to count and name, independent of later
        // changes to the live selection model.
        List<TreeItem<TreeItemModel>> selectedItems = new ArrayList<>(treeView.getSelectionModel().getSelectedItems());
        if (selectedItems == null || selectedItems.isEmpty()) {
            showAlert("Error", "Please select a file or folder to remove.", Alert.AlertType.ERROR);
            return;
        }
        // A single item is named in the prompt; two or more are reported only by their count.
        String message = selectedItems.size() == 1
                ? "Are you sure you want to remove \"" + selectedItems.get(0).getValue().getName() + "\"?"
                : "Are you sure you want to remove the selected " + selectedItems.size() + " items?";
        boolean confirm = showConfirmation("Confirmation", message);
        if (!confirm) {
            return;
        }
        fileView.removeSelectedItems();
    }

    /**
     * Units are powers of 1024. For example, 1,572,864 bytes is at least 1 MB but under 1 GB, so
     * it shows as "1.5 MB", and 512 bytes shows as "0.5 KB". The int constants stay below
     * Integer.MAX_VALUE, and each comparison widens them to long.
     */
    private void updateTotalSize(FileView.FileViewSummary summary) {
        long bytes = summary.totalFileSize;
        lastFileCount = summary.fileCount;
        double size;
        String unit;

        if (bytes < 1024 * 1024) { // Less than 1 MB
            size = bytes / 1024.0;
            unit = "KB";
        } else if (bytes < 1024 * 1024 * 1024) { // Less than 1 GB
            size = bytes / (1024.0 * 1024.0);
            unit = "MB";
        } else {
            size = bytes / (1024.0 * 1024.0 * 1024.0); // Default to GB
            unit = "GB";
        }

        // Grouping follows the default locale, so 1234 becomes "1,234" and the label reads like
        // "1.5 MB, 1,234 files".
        String fileCountStr = String.format("%,d", lastFileCount);
        String labelText = String.format("%.1f %s, %s files", size, unit, fileCountStr);
        // runLater applies the text on the JavaFX application thread, whatever thread delivered
        // the summary.
        javafx.application.Platform.runLater(() -> totalSizeLabel.setText(labelText));
    }

    private void showAlert(String title, String message, Alert.AlertType alertType) {
        Alert alert = new Alert(alertType);
        AppUtils.applyDialogStyles(alert);
        alert.setTitle(title);
        alert.setContentText(message);
        alert.showAndWait();
    }

    private boolean showConfirmation(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        AppUtils.applyDialogStyles(alert);
        alert.setTitle(title);
        alert.setContentText(message);
        // An empty result, such as the alert being closed without a button, maps to CANCEL and
        // therefore returns false.
        return alert.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK;
    }

    @Override
    public void treeItemSelectionChanged(List<TreeItem<TreeItemModel>> list) {
        removeButton.setDisable(list.size() == 0);
    }

    public int getLastFileCount() {
        return lastFileCount;
    }

    @Override
    public void summaryChanged(FileView.FileViewSummary summary) {
        updateTotalSize(summary);
    }

    /**
     * The USB product is marked COMPLETED when at least one file was last reported, and
     * IN_PROGRESS otherwise.
     */
    private static void close(ProjectController controller, FileManagerView fileManagerView) {
        Product model = controller.getProduct(Product.ProductType.USB);
        controller.updateProductStatus(model, fileManagerView.getLastFileCount() > 0 ? Product.ProductStatus.COMPLETED: Product.ProductStatus.IN_PROGRESS);
    }

    public static void showDialog(ProjectController controller, Window owner) {
        FileManagerView fileManagerView = new FileManagerView(controller);
        fileManagerView.setStyle("-fx-border-color: #D4C9BC; -fx-border-width: 1px 0 0 0;");
        // On small screens the height is capped at the visual height minus 130; a 720-pixel visual
        // height gives 590, which is below 685.
        int prefHeight = 685;
        if (AppUtils.isSmallScreen()) {
            int cal = ((int) Screen.getPrimary().getVisualBounds().getHeight()) - 130;
            prefHeight = Math.min(cal, prefHeight);
        }
        fileManagerView.setPrefHeight(prefHeight);
        fileManagerView.setPadding(new Insets(20, 20, 0, 20));
        BorderPane panel = new BorderPane();
        Label title = new Label("Files to Send");
        title.setPadding(new Insets(20, 20, 20, 20));
        title.getStyleClass().addAll("title-5");
        panel.setTop(title);
        panel.setCenter(fileManagerView);

        Stage window = new Stage();
        AppUtils.addIcons(window);
        window.initOwner(owner);
        window.initModality(Modality.APPLICATION_MODAL);
        // Closing from the window frame records the status just as the button does, so neither
        // exit skips it.
        window.setOnCloseRequest(event -> {
           close(controller, fileManagerView);
        });
        Button close = new Button("Save & Close");
        close.setOnAction(event -> {
            close(controller, fileManagerView);
            window.close();
        });
        HBox hbox = new HBox(10, close);
        hbox.setAlignment(Pos.CENTER_RIGHT);
        hbox.setPadding(new Insets(20, 20, 20, 20));
        panel.setBottom(hbox);
        // The extra 50 pixels allow for the title and button bars around the panel.
        Scene scene = new Scene(panel, 800, prefHeight + 50);
        AppUtils.applyAppStyles(scene);
        window.setScene(scene);
        // show() does not block, so showDialog returns at once, and status updates happen later in
        // the close handlers.
        window.show();
    }
}
