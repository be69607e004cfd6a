/*
 * Shows a modal dialog where the user either picks an existing project from a table or chooses to
 * create a new one. showOpenOrNewProject builds the table, buttons and dialog, then blocks until
 * the dialog closes and returns the action recorded by whichever handler closed it. The Open
 * button and a double-click on a row both store the descriptor in selectedProject and go through
 * openProject, which refuses rows without an id. After the call returns, getSelectedProject gives
 * the chosen descriptor, or null when nothing real was chosen.
 */
package com.cyverel.components.project;

import com.cyverel.models.project.ProjectDescriptor;
import com.cyverel.models.project.ProjectList;
import com.cyverel.utils.AppUtils;
import com.cyverel.utils.NotificationFactory;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Comparator;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

public class ProjectSelector {
    
    /**
     * The result of the dialog; exactly one of these is returned by showOpenOrNewProject for each
     * time it is shown.
     */
    public enum ProjectAction {
        CREATE_NEW_PROJECT, OPEN_PROJECT, CANCEL
    }

    private Window owner;
    /**
     * Set by the button handlers and by the window close request just before the dialog closes,
     * and read once showAndWait returns.
     */
    private ProjectAction action;
    /**
     * Filled from the table at the moment Open or a double-click fires, not on every selection
     * change.
     */
    private ProjectDescriptor selectedProject;
    private ProjectList projectList = null;
    private Stage dialog = null;
    /**
     * Root of the dialog scene, kept so openProject can show its warning notification inside the
     * dialog.
     */
    private StackPane stackPane = null;
    
    public ProjectSelector(Window owner, ProjectList projectList) {
        this.owner = owner;
        this.projectList = projectList;
    }

    /**
     * Blocks the caller until the dialog closes; showCreateNew decides whether the Create A New
     * Project section appears above the project table.
     */
    public ProjectAction showOpenOrNewProject(boolean showCreateNew) {
        var root = new BorderPane();
        var projectTable = createProjectTable();
        
        dialog = new Stage();
        AppUtils.addIcons(dialog);
        
        dialog.initOwner(owner);
        dialog.initModality(Modality.APPLICATION_MODAL);
        // Centering runs once the stage is shown, when its size is known.
        dialog.setOnShown(e -> AppUtils.centerStageToWindow(dialog, owner));

        Button createNewProjectButton = new Button("Create a New Project >");
        createNewProjectButton.setOnAction(e -> {
            action = ProjectAction.CREATE_NEW_PROJECT;
            dialog.close();
        });

        var createNewProjectContainer = new VBox(createNewProjectButton);
        createNewProjectContainer.setStyle("-fx-padding: 0 0 20 0;");
        var newPane = new TitledPane("Create A New Project", createNewProjectContainer);
        newPane.setCollapsible(false);

        var openButton = new Button("Open");
        // Stays disabled until the listener below sees a real project selected.
        openButton.setDisable(true);
        openButton.setOnAction(e -> {
            selectedProject = projectTable.getSelectionModel().getSelectedItem();
            openProject();
        });

        var cancelButton = new Button("Cancel");
        cancelButton.setOnAction(e -> {
            action = ProjectAction.CANCEL;
            dialog.close();
        });

        // A null selection or the placeholder row without an id keeps Open disabled.
        projectTable.getSelectionModel().selectedItemProperty().addListener((obs, oldSelection, newSelection) -> {
            openButton.setDisable(newSelection == null || isNoProject(newSelection));
        });

        var bottomButtons = new HBox(10, openButton, cancelButton);
        bottomButtons.setStyle("-fx-padding: 0 -10 0 0; -fx-alignment: center-right;");

        var centerContent = new VBox(projectTable, bottomButtons);
        centerContent.setStyle("-fx-spacing: 10;");

        bottomButtons.setStyle("-fx-padding: 10; -fx-alignment: center-right;");
        
        var openPane = new TitledPane("Open A Project", centerContent);
        openPane.setCollapsible(false);

        // Without showCreateNew only the open section is shown, so the user can pick a project or
        // cancel.
        var vbox = showCreateNew ? new VBox(20, newPane, openPane) : new VBox(20, openPane);

        root.setCenter(vbox);
        root.setStyle("-fx-padding: 20;");

        // Covers closing the window from its title bar; the buttons set action themselves before
        // calling close(), because a programmatic close does not fire this handler.
        dialog.setOnCloseRequest(e -> action = ProjectAction.CANCEL);

        stackPane = new StackPane();
        stackPane.getChildren().add(root);

        var scene = new Scene(stackPane);
        AppUtils.applyAppStyles(scene);

        dialog.setScene(scene);
        // Returns only after one of the handlers closes the dialog or the user closes the window.
        dialog.showAndWait();
    
        return action;
    }
    
    private TableView<ProjectDescriptor> createProjectTable() {
        var table = new TableView<ProjectDescriptor>();
        var nameColumn = new TableColumn<ProjectDescriptor, String>("Project Name");
        nameColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getName()));
        nameColumn.setPrefWidth(300); 
        
        var dateColumn = new TableColumn<ProjectDescriptor, String>("Date Created");
        dateColumn.setCellValueFactory(cellData -> new SimpleStringProperty(formatDateString(cellData.getValue().getDateCreated())));
        dateColumn.setPrefWidth(200); 
        
        table.getColumns().add(nameColumn);
        table.getColumns().add(dateColumn);

        var projectDescriptors = projectList.getProjectDescriptors();
        // Orders rows by modification date, most recently modified first, even though the column
        // shows the creation date.
        projectDescriptors.sort(Comparator.comparing(ProjectDescriptor::getDateModifiedAsDate).reversed());

        ObservableList<ProjectDescriptor> list = FXCollections.observableArrayList(projectDescriptors);

        // With no saved projects the table gets a single message row instead of staying empty;
        // double-clicking it reaches openProject, which shows a warning because the row has no id.
        if (list.size() == 0) {
            list = FXCollections.observableArrayList( new ProjectDescriptor(null, "You have no project. Press Create Project", "", ""));
        }

        table.setItems(list);
        table.setPrefHeight(300);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        table.setRowFactory(tv -> {
            TableRow<ProjectDescriptor> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // The empty-row check stops double-clicks on blank filler rows below the last item
                // from opening anything.
                if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2 && !row.isEmpty()) {
                    selectedProject = row.getItem();
                    openProject();
                }
            });
            return row;
        });


        return table;
    }

    /**
     * Either records OPEN_PROJECT and closes the dialog, or keeps it open with a warning when
     * selectedProject is null or has no id.
     */
    private void openProject() {
        if (isNoProject()) {
            NotificationFactory.showWarningNotification("You have no projects. Please press Create a New Project.", stackPane);
        } else {
            action = ProjectAction.OPEN_PROJECT;
            dialog.close();     
        }
    }

    private boolean isNoProject() {
        return isNoProject(selectedProject);
    } 

    /**
     * The placeholder row is recognised by its null id, so this also rejects it.
     */
    private boolean isNoProject(ProjectDescriptor pd) {
        return pd == null || pd.getId() == null; 
    }

    /**
     * Hides the placeholder row from callers by returning null for it, as it does when nothing was
     * chosen.
     */
    public ProjectDescriptor getSelectedProject() {
        if (isNoProject()) {
            return null;
        }

        return selectedProject;
    }

    /**
     * Expects an ISO-8601 instant such as one ending in Z and turns it into a month/day/year
     * string in the system time zone, so near midnight the shown day can differ from the UTC day.
     * Null or empty input gives an empty cell.
     */
    private String formatDateString(String dateString) {
        if (dateString == null || dateString.isEmpty()) {
            return "";
        }
        
        try {
            Instant instant = Instant.parse(dateString);
            LocalDate date = instant.atZone(ZoneId.systemDefault()).toLocalDate();

            DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("MM/dd/yyyy");
            return date.format(outputFormatter);
        } catch (DateTimeParseException e) {
            e.printStackTrace();
            return dateString;
        }
    }
}
