/*
 * Main window content: a menu across the top and, once a project is set, a scrollable center view
 * that depends on the project's state. The constructor shows only the menu. setProject hands the
 * project to the ProjectController and rebuilds both regions. If no box type has been chosen the
 * center is a box selection view, otherwise a build view. The package-private showThemeSelection
 * and showBuildBox replace only the center, and showSubmittedOrderIds rebuilds everything so the
 * order banner shows the project's current order ids.
 */
package com.cyverel.components.project;

import atlantafx.base.controls.Message;

import com.cyverel.ApplicationController;
import com.cyverel.components.MainMenu;
import com.cyverel.models.product.BoxTypes;
import com.cyverel.models.project.Project;
import com.cyverel.utils.AppUtils;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2OutlinedAL;

public final class ProjectView extends BorderPane {
    public final static int MIN_WIDTH = 1400;
    /**
     * The minimum height differs between macOS and other platforms.
     */
    public final static int MIN_HEIGHT = AppUtils.isMac() ? 830 : 860;
    
    /**
     * Created with this view and kept for its lifetime; every center view is built around it.
     */
    private ProjectController controller = null;
    private MainMenu mainMenu  = null;

    public ProjectView() {
        controller = new ProjectController(this);
        setTop(getTop(null));
        ProductImages.preload();
    } 

    private void initProject(Project project) {
        controller.setProject(project);
        buildView(project);
    }

    private void buildView(Project project) {
        // Clears every region before the top and center are set again, so nothing from the
        // previous project stays on screen.
        getChildren().clear();
        setTop(getTop(project));

        StackPane centerContent = null;

        // A null box type means the box has not been chosen yet, so the user starts with box
        // selection.
        if (project.getBoxType() == null) {
            centerContent = new SelectBoxView(controller);
        } else {
            centerContent = new BuildBoxView(controller);
        }

        setCenterContent(centerContent);
    }

    void showThemeSelection(BoxTypes boxType) {
        StackPane centerContent = new SelectThemeView(controller, boxType);
        setCenterContent(centerContent);    
    }

    void showBuildBox() {
        StackPane centerContent = new BuildBoxView(controller);
        setCenterContent(centerContent);
    }

    /**
     * Every center view is wrapped in a vertical-only scroll pane that stretches it to the
     * available width.
     */
    private void setCenterContent(StackPane content) {
        ScrollPane scrollPane = new ScrollPane(content);
        scrollPane.setFitToWidth(true);  
        scrollPane.setFitToHeight(true);  
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);

        setCenter(scrollPane);

        // The scroll reset is deferred until the new content has been laid out, so a new view
        // starts at the top instead of keeping the old scroll position.
        Platform.runLater(() -> {
            scrollPane.setVvalue(0);
        });    
    }

    /**
     * Builds a new MainMenu on each call and stores it in mainMenu. With a project that has order
     * ids, the menu is stacked above an order banner; otherwise the menu alone is returned.
     */
    private Node getTop(Project project) {
        mainMenu = new MainMenu(this);

        // On Mac, we use a system menu so we don't need the menu in associated with the the main window.
        if (AppUtils.isMac()) {
            mainMenu.setVisible(false);
        }

        if (project == null) {
            return mainMenu;
        }
        
        var orderIds = project.getOrderIds();

        if ((orderIds == null) || orderIds.isEmpty()) {
            return mainMenu;   
        }

        var vbox = new VBox(15);

        // With one order id the banner names it; with two or more it lists them all, separated by
        // commas.
        var str = "This project has had an order submitted for it: " + orderIds.get(0);
        if ((orderIds != null) && (orderIds.size() > 1)) {
            str = "This project has the following orders: " + String.join(", ", orderIds);
        }

        Node orderMsg = null;
        // Small screens get a compact label with less vertical padding instead of the larger
        // message control.
        if (AppUtils.isSmallScreen() == false) {
            Message msg = new Message("Order Submitted", 
                                            str, 
                                            new FontIcon(Material2OutlinedAL.CHECK_CIRCLE_OUTLINE));
            
            msg.getStyleClass().addAll("success");
            msg.setPadding(new Insets(20, 20, 20, 20));
            orderMsg = msg;
        } else {
            Label msg = new Label(str, new FontIcon(Material2OutlinedAL.CHECK_CIRCLE_OUTLINE));              
            msg.getStyleClass().addAll("success");
            msg.setPadding(new Insets(10, 20, 10, 20));
            orderMsg = msg;
        }

        vbox.setPadding(new Insets(0, 0, 20, 0));
        vbox.getChildren().addAll(mainMenu, orderMsg);

        return vbox;
    }

    /**
     * The window title becomes the brand name, a colon and the project name.
     */
    public void setProject(Project project) {
        initProject(project);

        Stage stage = (Stage) getScene().getWindow();
        
        if (stage != null) {
            stage.setTitle(ApplicationController.getApplicationBrandName() + ": " + project.getName());
        }
    }

    public void showSubmittedOrderIds() {
        // Rebuilding runs on the JavaFX thread, so this may be called from another thread once an
        // order has been recorded.
        Platform.runLater(()-> {
            buildView(getProject());
        });
    }

    public Project getProject() {
        return controller.getProject();
    } 
}
