/*
 * Builds the application menu bar: a File menu, a View menu of tools shown only in dev mode, and a
 * Support menu. Every item's action calls the shared ApplicationController and passes it a
 * ProjectView, which getProjectView resolves only when the item is clicked. On macOS the bar moves
 * into the system menu bar and the File menu leaves out Exit. Each PDF tool entry is added only if
 * both the PDFBox document class and that tool's own class can be loaded by name, so builds
 * without them simply show fewer items.
 */
package com.cyverel.components;

import com.cyverel.ApplicationController;
import com.cyverel.Launcher;
import com.cyverel.components.project.ProjectView;
import com.cyverel.utils.AppUtils;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.KeyCombination;

import org.kordamp.ikonli.material2.Material2AL;
import org.kordamp.ikonli.material2.Material2MZ;

public class MainMenu extends MenuBar {

    /**
     * May be null, for example when the bar belongs to a window with no project yet;
     * getProjectView then supplies a view on demand.
     */
    private ProjectView projectView;

    public MainMenu(ProjectView projectView) {
        this.projectView = projectView;
        // Checked again in buildMenu, so the native macOS bar and the missing Exit item always go
        // together.
        setUseSystemMenuBar(AppUtils.isMac());
        buildMenu();
    }

    private void buildMenu() {
        ApplicationController app = ApplicationController.getInstance();
        Menu fileMenu = new Menu("File");
        MenuItem openProjectItem = new MenuItem("Open Project");
        openProjectItem.setGraphic(AppUtils.createFontIcon(Material2AL.FOLDER_OPEN));
        openProjectItem.setAccelerator(KeyCombination.keyCombination("Ctrl+O"));
        // The view is resolved inside the lambda, so a null field causes no window to be created
        // until the item is actually used.
        openProjectItem.setOnAction(e-> app.showOpenProject(getProjectView()));

        MenuItem newItem = new MenuItem("New Project");
        newItem.setGraphic(AppUtils.createFontIcon(Material2AL.CREATE_NEW_FOLDER));
        newItem.setAccelerator(KeyCombination.keyCombination("Ctrl+N"));
        newItem.setOnAction(e-> app.showCreateProject(getProjectView()));

        MenuItem exit = new MenuItem("Exit");
        exit.setAccelerator(KeyCombination.keyCombination("Ctrl+Shift+E"));
        exit.setOnAction(e -> app.exit());
        fileMenu.getItems().addAll(openProjectItem, newItem);
        // Off macOS, Exit is appended after a separator; on macOS the item is built but never
        // attached, so its accelerator has no menu to fire from.
        if (!AppUtils.isMac()) fileMenu.getItems().addAll(new SeparatorMenuItem(), exit);
        getMenus().add(fileMenu);

        if( Launcher.IS_DEV_MODE) {
            Menu view = new Menu("View");
            MenuItem templateBuilder = new MenuItem("Template Builder");
            templateBuilder.setGraphic(AppUtils.createFontIcon(Material2AL.BOOK));
            templateBuilder.setOnAction(e -> app.showTemplateBuilder(getProjectView()));
            view.getItems().add(templateBuilder);

            // PDFBox presence is checked once and reused, and each tool below also needs its own
            // class, so any one can appear without the others.
            boolean pdfBoxAvailable = isClassAvailable("org.apache.pdfbox.pdmodel.PDDocument");

            if (pdfBoxAvailable && isClassAvailable("com.cyverel.components.pdftools.PdfFixer")) {
                MenuItem pdfFixer = new MenuItem("Fix PDF Dimensions");
                pdfFixer.setGraphic(AppUtils.createFontIcon(Material2AL.CROP));
                pdfFixer.setOnAction(e -> app.showPdfFixer(getProjectView()));
                view.getItems().add(pdfFixer);
            }

            if (pdfBoxAvailable && isClassAvailable("com.cyverel.components.pdftools.FlipPadPdfTool")) {
                MenuItem flipPadPdfTool = new MenuItem("Flip-Pad PDF Tool");
                flipPadPdfTool.setGraphic(AppUtils.createFontIcon(Material2MZ.STRAIGHTEN));
                flipPadPdfTool.setOnAction(e -> app.showFlipPadPdfTool(getProjectView()));
                view.getItems().add(flipPadPdfTool);
            }

            if (pdfBoxAvailable && isClassAvailable("com.cyverel.components.pdftools.ReformatLegacyGiftNote")) {
                MenuItem reformatGiftNote = new MenuItem("Reformat Legacy Gift-Note PDF");
                reformatGiftNote.setGraphic(AppUtils.createFontIcon(Material2AL.ASPECT_RATIO));
                reformatGiftNote.setOnAction(e -> app.showReformatLegacyGiftNote(getProjectView()));
                view.getItems().add(reformatGiftNote);
            }

            getMenus().add(view);
        }

        Menu support = new Menu("Support");
        MenuItem createTicket = new MenuItem("Contact Support");
        createTicket.setGraphic(AppUtils.createFontIcon(Material2AL.HELP));
        createTicket.setOnAction(e -> app.showSupport(getProjectView()));
        support.getItems().add(createTicket);

        MenuItem about = new MenuItem("About");
        about.setGraphic(AppUtils.createFontIcon(Material2AL.INFO));
        // About needs a Scene rather than a view; when the field is null, this is the scene of the
        // freshly added window.
        about.setOnAction(e -> app.showAbout(getProjectView().getScene()));
        support.getItems().add(new SeparatorMenuItem());
        support.getItems().add(about);

        getMenus().add(support);
    }

    private ProjectView getProjectView() {
        // The fallback is not stored in the field, so with a null field each menu action calls
        // addAppWindow again and gets another window.
        return projectView == null ? ApplicationController.getInstance().addAppWindow() : projectView;
    }

    /**
     * Class.forName also initializes the class; only ClassNotFoundException maps to false, and
     * linkage errors raised while loading still propagate.
     */
    private static boolean isClassAvailable(String fqcn) {
        try {
            Class.forName(fqcn);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
