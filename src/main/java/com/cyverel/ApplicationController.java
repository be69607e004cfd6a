/*
 * Boots the desktop app on the JavaFX stage passed to the constructor. It applies theme and
 * platform settings, loads user preferences and points the API client at production or, in DEV
 * mode only, staging. It then starts background work (the cancellation drain, the update check,
 * the template load and the embedded web server), builds the first project window and prompts the
 * user to open or create a project. Open windows are tracked in appWindows, and a static singleton
 * lets other code reach the controller through getInstance. Project lifecycle events go through
 * static notify methods to ProjectStateListeners, the ProjectList among them. Closing the last
 * window or quitting through the macOS handler ends in exit(), and an active upload triggers a
 * confirmation on both paths.
 */
package com.cyverel;

import atlantafx.base.theme.NordLight;

import com.cyverel.components.cart.OrderCancellationQueue;
import com.cyverel.components.cart.OrderUploadManager;
import com.cyverel.components.help.HelpSystem;
import com.cyverel.components.project.CreateProject;
import com.cyverel.components.project.ProjectSelector;
import com.cyverel.components.project.ProjectStateListener;
import com.cyverel.components.project.ProjectView;
import com.cyverel.components.support.SupportTicketClient;
import com.cyverel.components.support.SupportView;
import com.cyverel.io.ApiClient;
import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.project.Project;
import com.cyverel.models.project.ProjectList;
import com.cyverel.models.template.TemplateList;
import com.cyverel.utils.Analytics;
import com.cyverel.utils.AppUtils;
import com.cyverel.utils.FileUtils;
import com.cyverel.utils.LocalWebServer;
import com.cyverel.utils.NotificationFactory;
import com.cyverel.utils.Resources;
import com.cyverel.utils.Telemetry;
import com.cyverel.utils.Theme;
import com.cyverel.utils.UserPreferences;
import com.cyverel.utils.updates.BackgroundUpdater;

import java.awt.Desktop;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitResponse;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Registered on the ProjectList as a property listener so that list changes are saved to disk
 * through propertyChange.
 */
public class ApplicationController implements PropertyChangeListener {

    /**
     * Plain name used by getApplicationName and in the About text; window titles use
     * getApplicationBrandName instead.
     */
    public static final String APP_NAME = "Shutter Grove";
    /** Production backend; the "server" property or APP_SERVER environment variable overrides it. */
    public static final String SERVER = Optional.ofNullable(Resources.getPropertyOrEnv("server", "APP_SERVER")).orElse("https://shuttergrove.example");
    /**
     * The SERVER override is used as given, with no trimming, so the path is appended directly to
     * whatever value it holds.
     */
    public static final String ENDPOINT = SERVER + "/wp-json/client-gifting/v1";

    /**
     * Backend used when staging is switched on in DEV mode. Can be overridden
     * through the "staging.server" property or the APP_STAGING_SERVER
     * environment variable; a trailing slash is stripped.
     */
    public static final String STAGING_SERVER = resolveStagingServer();
    /**
     * Built from the resolved staging server, which has already lost one trailing slash, so the
     * path joins with a single separator.
     */
    public static final String STAGING_ENDPOINT = STAGING_SERVER + "/wp-json/client-gifting/v1";

    private static String resolveStagingServer() {
        String override = Resources.getPropertyOrEnv("staging.server", "APP_STAGING_SERVER");
        if (override != null && !override.isBlank()) {
            String s = override.trim();
            return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
        }
        return "https://staging.shuttergrove.example";
    }

    /**
     * Starts false, so every launch targets production until setUseStaging flips it. It is
     * volatile so the getters see the current value from any thread.
     */
    private static volatile boolean useStaging = false;

    /**
     * Returns the bare server that matches the current flag, picking from the same pair as
     * getActiveEndpoint.
     */
    public static String getActiveServer() {
        return useStaging ? STAGING_SERVER : SERVER;
    }

    public static String getActiveEndpoint() {
        return useStaging ? STAGING_ENDPOINT : ENDPOINT;
    }

    public static boolean isUsingStaging() {
        return useStaging;
    }

    /**
     * DEV-only: flip the app's order-backend target between production and
     * staging. No-op outside DEV mode.
     *
     * Re-initializes the ApiClient so new requests go to the new backend.
     */
    public static void setUseStaging(boolean staging) {
        // Outside DEV mode the call returns at once, so production can't be swapped out in release
        // builds.
        if (!Launcher.IS_DEV_MODE) return;
        // Skips re-initializing the ApiClient when the target is unchanged.
        if (useStaging == staging) return;
        useStaging = staging;
        // The token supplier reads preferences on every call, so a token saved later is picked up
        // without another initialize.
        ApiClient.initialize(getActiveEndpoint(), () ->
            getInstance().getUserPreferences().getAuthToken());
        System.out.println("[dev] Order backend = " + getActiveEndpoint());
    }

    /**
     * Slash, Ctrl+T and Ctrl+W. Scenes route key presses through dispatchHotkeys, which matches
     * them against this list.
     */
    public static final List<KeyCodeCombination> SUPPORTED_HOTKEYS = List.of(
        new KeyCodeCombination(KeyCode.SLASH),
        new KeyCodeCombination(KeyCode.T, KeyCombination.CONTROL_DOWN),
        new KeyCodeCombination(KeyCode.W, KeyCombination.CONTROL_DOWN)
    );

    /**
     * Created with the controller and exposed through getSupportTicketClient.
     */
    private final SupportTicketClient supportTicketClient = new SupportTicketClient();

    /**
     * Set during init from the saved list, or to an empty ProjectList when nothing loads, before
     * any window is built.
     */
    private ProjectList projectList = null;

    /**
     * Assigned in the constructor before init runs, so lambdas and dialogs that call getInstance
     * during startup already get this object.
     */
    private static ApplicationController instance = null;

    /**
     * Kept in creation order. The first entry owns the update dialog and the About box, and the
     * list size decides whether a close is the last one.
     */
    private List<ProjectView> appWindows = new ArrayList<>();
    /**
     * Static and shared; iterated in registration order by the notify methods.
     */
    private static List<ProjectStateListener> projectStateListeners = new ArrayList<>();

    private TemplateList templateList = null;
    /**
     * Kept so getTemplateList can join the loader and wait until templateList has been assigned.
     */
    private Thread templateLoaderThread = null;
    private UserPreferences userPreferences = null;

    /**
     * Both fields are written from the update-check thread, not the FX thread.
     */
    private BackgroundUpdater updater = null;
    private boolean needsUpdate = false;

    /**
     * Started during init and stopped first in exit().
     */
    public static final LocalWebServer localWebServer = new LocalWebServer();

    public ApplicationController(Stage primaryStage) {
        // Must come before init, which relies on getInstance.
        instance = this;
        init(primaryStage);
    }

    private void init(Stage primaryStage) {
        Application.setUserAgentStylesheet(new NordLight().getUserAgentStylesheet());

        Theme.loadFonts();
        // With implicit exit off, hiding the last window does not stop JavaFX. Shutdown only
        // happens through exit(), which handleWindowClose and the macOS quit handler call.
        Platform.setImplicitExit(false);
        // Loads application.properties into system properties and, on macOS, registers the About
        // and Quit handlers.
        configPlatform();

        // Before any app state is loaded: warn if the user is running
        // straight out of the installer volume.
        if (AppUtils.isMac()) {
            if (checkIfRunningFromDmg()) {
                // checkIfRunningFromDmg() calls System.exit when the user picks
                // "Close App". Bail before the rest of init touches the app.
                return;
            }
        }

        // Snapshot whether the preferences file existed before this launch, so a
        // brand-new install can be told apart from an existing user.
        java.io.File prefs = com.cyverel.io.PersistenceHandler.getUserPreferencesFile();
        // Taken before preferences are loaded. It drives the first-launch flag, the appOpened
        // report and whether installed() runs.
        boolean prefsExist = prefs.exists();
        com.cyverel.utils.AppUtils.setFirstLaunch(!prefsExist);

        // Must precede initApiClient, whose token supplier reads these preferences, and
        // installed(), which reads the stored identity.
        userPreferences = UserPreferences.load(prefs);

        // Initialize API client
        initApiClient();

        // Drain any cancellation posts that didn't complete on a prior session.
        OrderCancellationQueue.drainAsync();

        // Existing installs report appOpened here. New installs report it from installed(), either
        // directly or after the identity fetch.
        if (prefsExist) {
            Telemetry.appOpened();
        }

        HelpSystem.getInstance().initialize();

        // Check for updates in background (non-blocking). Skipped in DEV builds.
        if (!Launcher.IS_DEV_MODE) {
            checkForUpdates();
        }

        // Only a launch with no prior preferences file looks up the download identity.
        if (!prefsExist) {
            installed();
        }

        projectList = PersistenceHandler.loadProjectList();
        // A failed or empty load still leaves a usable list, so later calls on projectList need no
        // null checks.
        if (projectList == null) { projectList = new ProjectList(); }

        // The "Once" variant keeps this controller from being registered twice, which would save
        // the list twice per change.
        projectList.addPropertyChangeListenerOnce(this);
        // The ProjectList also acts as a ProjectStateListener, so it receives created, opened and
        // closed events.
        addProjectStateListener(projectList);
        localWebServer.start(); // start embedded web server
        // Runs on a background thread; callers get the result through getTemplateList, which
        // blocks until loading ends.
        loadTemplates();

        // The first window reuses the primary stage rather than a new Stage.
        ProjectView win = addAppWindow(primaryStage);
        // Queued with runLater after the window's own show call, so the prompt appears once the
        // window is visible.
        showOpenOrNewProject(win);
        // Kick off the video prefetch after the first window has been created.
        HelpSystem.getInstance().startVideoPrefetch();
    }

    /**
     * Returns false off macOS, when user.dir is null or not under /Volumes/, or when the user
     * picks Continue Anyway. Close App ends the process through System.exit.
     */
    private boolean checkIfRunningFromDmg() {
        if (!AppUtils.isMac()) return false;

        // Check if the current working directory is within a macOS disk image mount
        String userDir = System.getProperty("user.dir");
        if (userDir != null && userDir.startsWith("/Volumes/")) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            Dialog<ButtonType> d = alert;
            AppUtils.applyDialogStyles(d);
            alert.setTitle("Running from Installer");
            alert.setHeaderText("Action Required: Install App First");
            alert.setContentText("It looks like you are running Shutter Grove directly from the installer.\n\n" +
                    "To ensure the app can update correctly and save your files, please close the app, " +
                    "drag the \"Shutter Grove.app\" icon into your Applications folder, and launch it from there.");

            // Close App carries CANCEL_CLOSE, so JavaFX treats it as the cancel button. Pressing
            // Escape or closing the alert therefore selects it and exits.
            ButtonType closeBtn = new ButtonType("Close App", javafx.scene.control.ButtonBar.ButtonData.CANCEL_CLOSE);
            ButtonType continueBtn = new ButtonType("Continue Anyway", javafx.scene.control.ButtonBar.ButtonData.OK_DONE);

            alert.getButtonTypes().setAll(closeBtn, continueBtn);

            Optional<ButtonType> result = alert.showAndWait();
            if (result.isPresent() && result.get() == closeBtn) {
                System.exit(0);
                return true;
            }
        }
        return false;
    }

    /**
     * Any exception is printed and startup continues.
     */
    private void initApiClient() {
        try {
            ApiClient.initialize(getActiveEndpoint(), () -> {
                var prefs = getInstance().getUserPreferences();
                return prefs.getAuthToken();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void installed() {
        String currentId = userPreferences.getDownloadId();
        String currentEmail = userPreferences.getEmail();

        // If we already have an identity stored, skip the network call.
        if ((currentId != null && !currentId.isBlank())
                || (currentEmail != null && !currentEmail.isBlank())) {
            Telemetry.appOpened();
            return;
        }

        // A daemon thread, so the network call neither blocks startup nor keeps the JVM alive.
        Thread installThread = new Thread(() -> {
            try {
                // Fetch the download identity (download ID and email).
                Analytics.DownloadIdentity identity = Analytics.getDownloadIdentity();
                // Preference writes and the telemetry report are handed back to the FX thread.
                // Blank or null identity fields leave the stored values untouched.
                Platform.runLater(() -> {
                    if (identity.downloadId != null && !identity.downloadId.isBlank()) {
                        userPreferences.setDownloadId(identity.downloadId);
                        System.out.println("Set download ID: " + identity.downloadId);
                    }
                    if (identity.email != null && !identity.email.isBlank()) {
                        userPreferences.setEmail(identity.email);
                        System.out.println("Set email from download: " + identity.email);
                    }
                    Telemetry.appOpened();
                });
            } catch (IOException e) {
                e.printStackTrace();
                // A failed lookup still reports appOpened, so the launch is counted.
                Platform.runLater(Telemetry::appOpened);
            }
        });
        installThread.setDaemon(true);
        installThread.start();
    }

    private void checkForUpdates() {
        // Run update check on background thread to avoid blocking initialization
        Task<Void> updateCheckTask = new Task<>() {
            @Override
            protected Void call() throws Exception {
                try {
                    System.out.println("Checking for updates...");
                    // Creates the updater with the stored user id and downloads any update to a
                    // temporary location. needsUpdate is true only when an update is waiting.
                    updater = new BackgroundUpdater(userPreferences.getUserId());
                    needsUpdate = updater.downloadUpdatesToTemp();

                    if (needsUpdate) {
                        // Wait for UI to be ready
                        while (getFirstProjectView() == null || getFirstProjectView().getProject() == null) {
                            Thread.sleep(1000);
                        }
                        Thread.sleep(1_000);

                        // The dialog is owned by the first window, which the loop above guarantees
                        // has a scene.
                        updater.showUpdateDialog(getFirstProjectView().getScene().getWindow());
                    }
                } catch (Exception e) {
                    // Every failure in the check is printed and then dropped, so a failed check
                    // never reaches the user.
                    e.printStackTrace();
                }
                return null;
            }
        };

        // Run the update check on a background thread
        Thread updateThread = new Thread(updateCheckTask);
        updateThread.start();
    }

    /**
     * Returns null before any window exists. Callers here test for that or only run once a window
     * is up.
     */
    private ProjectView getFirstProjectView() {
        if (appWindows.isEmpty()) return null;
        return appWindows.get(0);
    }

    public SupportTicketClient getSupportTicketClient() {
        return supportTicketClient;
    }

    private void loadTemplates() {
        // A low-priority thread, so parsing templates competes less with UI startup.
        templateLoaderThread = new Thread(() -> {
            templateList = PersistenceHandler.loadTemplates();
        });
        templateLoaderThread.setPriority(Thread.MIN_PRIORITY);
        templateLoaderThread.start();
    }

    /**
     * Blocks the caller until the loader thread finishes. If the wait is interrupted, the current
     * value, which may still be null, is returned.
     */
    public TemplateList getTemplateList() {
        if (templateLoaderThread != null && templateLoaderThread.isAlive()) {
            try {
                templateLoaderThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return templateList;
    }

    public ProjectView addAppWindow() {
        return addAppWindow(new Stage());
    }

    /**
     * Builds and registers the window, then applies the app icons and the title-bar styling to its
     * stage.
     */
    public ProjectView addAppWindow(Stage newStage) {
        ProjectView window = buildAppWindow(newStage);
        AppUtils.addIcons(newStage);
        com.cyverel.utils.WindowsTitleBar.applyMain(newStage);
        return window;
    }

    private ProjectView buildAppWindow(Stage stage) {

        Rectangle2D screenBounds = Screen.getPrimary().getVisualBounds();
        // The size is capped by the primary screen's visual bounds. On a 1280x720 visual area, the
        // width becomes min(1400, 1280) = 1280 and the height becomes min(MIN_HEIGHT, 720).
        double width = Math.min(1400, screenBounds.getWidth());
        double height = Math.min(ProjectView.MIN_HEIGHT, screenBounds.getHeight());

        ProjectView appWindow = new ProjectView();
        Scene scene = new Scene(appWindow, width, height);
        AppUtils.applyAppStyles(scene);
        scene.setOnKeyPressed(this::dispatchHotkeys);
        stage.setScene(scene);

        stage.setTitle(getApplicationBrandName());
        stage.setResizable(true);

        // Each window passes its own ProjectView to the close handler, which uses it to find the
        // project being closed.
        stage.setOnCloseRequest(we -> handleWindowClose(we, appWindow));

        // Showing is deferred, so the caller can set a project or queue a prompt before the stage
        // appears.
        Platform.runLater(() -> {
            stage.show();
            stage.requestFocus();
        });

        // The window joins appWindows at once, even though it is shown later.
        appWindows.add(appWindow);
        return appWindow;
    }

    private void handleWindowClose(WindowEvent we, ProjectView appWindow) {
        // Measured before this window is removed, so a value of 1 means this is the last open
        // window.
        boolean lastWindow = appWindows.size() <= 1;
        Project closingProject = appWindow.getProject();
        String closingProjectId = closingProject != null ? closingProject.getId() : null;

        // OrderUploadManager decides from the last-window flag and the project id, which is null
        // for an empty window, whether a running upload needs a warning.
        if (OrderUploadManager.shouldWarnOnClose(lastWindow, closingProjectId)) {
            Window owner = we.getSource() instanceof javafx.stage.Stage
                ? (javafx.stage.Stage) we.getSource() : null;
            if (!confirmCloseWithActiveUpload(owner)) {
                // Consuming the event cancels the close, so the window stays open and stays in
                // appWindows.
                we.consume();
                return;
            }
        }

        appWindows.remove(appWindow);
        // Listeners receive the window's project, which is null if the window never had one.
        notifyProjectClosed(appWindow.getProject());

        if (appWindows.isEmpty()) {

            // Hide the window first so the user gets visual feedback instantly,
            // then shut down on a worker thread.
            if (we.getSource() instanceof javafx.stage.Stage) {
                ((javafx.stage.Stage) we.getSource()).hide();
            }

            // exit() ends with System.exit. It runs on a separate non-daemon thread so the FX
            // thread is not blocked and the JVM does not stop before exit() completes.
            Thread shutdown = new Thread(this::exit, "app-shutdown");
            shutdown.setDaemon(false);
            shutdown.start();
        }
    }

    /**
     * Styled confirmation shown when closing while an order upload is in
     * progress. Returns true if the user chose to close anyway, false if they
     * asked to keep the app open.
     *
     * <p>Reached from the window's close request and from macOS's
     * {@code QuitHandler}.
     */
    private boolean confirmCloseWithActiveUpload(Window owner) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        AppUtils.applyDialogStyles(alert);
        // The owner may be null when called from the quit handler before any window exists.
        if (owner != null) {
            alert.initOwner(owner);
        }
        alert.setTitle("Upload In Progress");
        alert.setHeaderText("An order upload is in progress.");
        alert.setContentText(
            "If you close now, you can resume the upload right where it left off by reopening the project when you are ready.");

        javafx.scene.control.ButtonType closeAnyway =
            new javafx.scene.control.ButtonType("Close Anyway", javafx.scene.control.ButtonBar.ButtonData.OK_DONE);
        javafx.scene.control.ButtonType keepOpen =
            new javafx.scene.control.ButtonType("Keep Open", javafx.scene.control.ButtonBar.ButtonData.CANCEL_CLOSE);
        alert.getButtonTypes().setAll(closeAnyway, keepOpen);

        Optional<javafx.scene.control.ButtonType> result = alert.showAndWait();
        // Any result other than Close Anyway, including dismissing the alert, counts as "keep
        // open".
        return result.isPresent() && result.get() == closeAnyway;
    }

    public static String getApplicationName() {
        return APP_NAME;
    }

    /**
     * Used as the title of every project window.
     */
    public static String getApplicationBrandName() {
        return "Shutter + Grove";
    }

    /* match key events against the supported hotkeys; no action is taken yet */
    private void dispatchHotkeys(KeyEvent event) {
        // Returns on the first match without consuming the event, so key presses keep propagating
        // as usual.
        for (KeyCodeCombination k : SUPPORTED_HOTKEYS) {
            if (k.match(event)) {
                return;
            }
        }
    }

    public UserPreferences getUserPreferences() {
        return userPreferences;
    }

    public ProjectList getProjectList() { return projectList; }

    /**
     * Null until the constructor has run.
     */
    public static ApplicationController getInstance() {
        return instance;
    }

    public void showOpenOrNewProject(ProjectView view) {
        // Deferred to the FX thread, so the prompt runs after window-show tasks already queued.
        Platform.runLater(() -> openOrCreateProject(view));
    }

    /**
     * Open the Template Builder wizard.
     */
    public void showTemplateBuilder(ProjectView view) {
        Platform.runLater(() -> {
            com.cyverel.components.book.templatebuilder.TemplateBuilder builder =
                new com.cyverel.components.book.templatebuilder.TemplateBuilder();
            // The wizard is owned by the calling window's stage.
            builder.showWizardDialog(view.getScene().getWindow());
        });
    }

    /**
     * Open the "PDF Fixer" tool, if it is included in this build.
     */
    public void showPdfFixer(ProjectView view) {
        Platform.runLater(() -> {
            try {
                // Looks up the tool by name at run time and calls its static show(Window). A
                // missing class only logs a message, and any other reflection failure is printed.
                Class<?> c = Class.forName("com.cyverel.components.pdftools.PdfFixer");
                c.getMethod("show", Window.class).invoke(null, view.getScene().getWindow());
            } catch (ClassNotFoundException ex) {
                System.out.println("[ApplicationController] PdfFixer not available in this build.");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * Open the FlipPad PDF tool, if it is included in this build.
     */
    public void showFlipPadPdfTool(ProjectView view) {
        Platform.runLater(() -> {
            try {
                Class<?> c = Class.forName("com.cyverel.components.pdftools.FlipPadPdfTool");
                c.getMethod("show", Window.class).invoke(null, view.getScene().getWindow());
            } catch (ClassNotFoundException ex) {
                System.out.println("[ApplicationController] FlipPadPdfTool not available in this build.");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * Open the "Reformat a legacy gift note" tool, if it is included in this build.
     */
    public void showReformatLegacyGiftNote(ProjectView view) {
        Platform.runLater(() -> {
            try {
                Class<?> c = Class.forName("com.cyverel.components.pdftools.ReformatLegacyGiftNote");
                c.getMethod("show", Window.class).invoke(null, view.getScene().getWindow());
            } catch (ClassNotFoundException ex) {
                System.out.println("[ApplicationController] ReformatLegacyGiftNote not available in this build.");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    public void showSupport(ProjectView view) {
        SupportView supportView = new SupportView();
        // Blocks until the support view is closed.
        supportView.showAndWait(view.getScene().getWindow());
    }

    private void openOrCreateProject(ProjectView view) {
        ProjectList projectList = getInstance().getProjectList();

        // With no saved projects the selector is skipped and the user goes straight to project
        // creation.
        boolean showWelcome = projectList.getProjectDescriptors().size() == 0;

        ProjectSelector projectSelector = null;
        ProjectSelector.ProjectAction action = null;

        if (showWelcome) {
            // If this is the first time opening, go directly to "create new project".
            action = ProjectSelector.ProjectAction.CREATE_NEW_PROJECT;
        } else {
            // Otherwise, show projectselector.
            com.cyverel.utils.Telemetry.funnelStep("project_selector_shown");
            projectSelector = new ProjectSelector(view.getScene().getWindow(), projectList);
            // Passing true lets the selector offer both actions, while showOpenProject passes
            // false.
            action = projectSelector.showOpenOrNewProject(true);
        }

        switch (action) {

            case CREATE_NEW_PROJECT:
                String projectName = new CreateProject(view.getScene().getWindow(), showWelcome).showAndWait();
                // A null name means creation was cancelled, so the whole prompt runs again through
                // a recursive call.
                if (projectName != null) {
                    com.cyverel.utils.Telemetry.funnelStep("project_created");
                    Project project = Project.factory(projectName);
                    // Listeners, the ProjectList among them, learn of the new project before
                    // openProject reports it as opened.
                    notifyProjectCreated(project);
                    openProject(project, view);
                } else {
                    // Re-show the prompt
                    openOrCreateProject(view);
                }
                break;

            case OPEN_PROJECT:
                com.cyverel.utils.Telemetry.funnelStep("project_opened");
                // The selector is non-null here, because OPEN_PROJECT can only come from the
                // branch that created it.
                String projectId = projectSelector.getSelectedProject().getId();
                openProject(projectId, view);
                break;

            // Any other action leaves the window without a project.
            default:
                break;
        }
    }

    public void showOpenProject(ProjectView view) {
        ProjectSelector projectSelector = new ProjectSelector(view.getScene().getWindow(), projectList);
        // Only OPEN_PROJECT acts here. Other results leave the current window unchanged.
        if (ProjectSelector.ProjectAction.OPEN_PROJECT == projectSelector.showOpenOrNewProject(false)) {
            openProject(projectSelector.getSelectedProject().getId(), view);
        }
    }

    public void showCreateProject(ProjectView view) {
        // Runs on the FX thread. Unlike the first-run flow, a cancelled name simply does nothing.
        Platform.runLater(() -> {
            String projectName = new CreateProject(view.getScene().getWindow(), false).showAndWait();
            if (projectName != null) {
                Project project = Project.factory(projectName);
                notifyProjectCreated(project);
                openProject(project, view);
            }
        });
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        String propertyName = evt.getPropertyName();
        switch (propertyName) {
            // Each list change writes the whole project list to disk. Other property names are
            // ignored.
            case "list-modified":
                PersistenceHandler.saveProjectList(getInstance().getProjectList());
                break;
            default:
                break;
        }
    }

    public void openProject(String projectId, ProjectView window) {
        // Loads the project by id, then takes the same path as an in-memory project.
        openProject(PersistenceHandler.loadProject(projectId), window);
    }

    public void openProject(Project project, ProjectView appWindow) {

        // Check if the project is already opened in another window.
        for (ProjectView window : appWindows) {
            // Projects are matched by id, not by object, so a project loaded afresh from disk is
            // still caught as already open.
            if (window.getProject() != null && window.getProject().getId().equals(project.getId())) {
                // Project is already open; show an alert and bring the existing window to focus.
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                AppUtils.applyDialogStyles(alert);
                alert.setTitle("Project Already Open");
                alert.setContentText("This project is already open in another window.");
                alert.setHeaderText(null);
                alert.showAndWait();

                // Bring the existing window to the front
                Stage existingStage = (Stage) window.getScene().getWindow();
                existingStage.toFront();
                window.getScene().getWindow().requestFocus();

                // The project-opened event is not sent again for a duplicate.
                return; // Exit method to prevent opening a duplicate window
            }
        }

        // An empty window takes the project without asking.
        if (appWindow.getProject() == null) {
            appWindow.setProject(project);
        } else {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            AppUtils.applyDialogStyles(alert);
            alert.setTitle("Close Project?");
            alert.setContentText("You already have a project open. Would you like to close it or open a new window?");
            alert.setHeaderText(null);

            ButtonType newWindowButton = new ButtonType("New Window", ButtonBar.ButtonData.OK_DONE);
            ButtonType closeProjectButton = new ButtonType("Close Current Project", ButtonBar.ButtonData.CANCEL_CLOSE);
            ButtonType cancelButton = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);

            alert.getButtonTypes().setAll(newWindowButton, closeProjectButton, cancelButton);
            Optional<ButtonType> response = alert.showAndWait();

            // New Window opens a separate stage for the project. Close Current Project reports the
            // old project as closed before swapping the new one in.
            response.ifPresent(t -> {
                if (t == newWindowButton) {
                    ProjectView newAppWindow = addAppWindow(); // This opens a new window
                    newAppWindow.setProject(project);
                } else if (t == closeProjectButton) {
                    notifyProjectClosed(appWindow.getProject());
                    appWindow.setProject(project);
                }
            });
            // Cancel, or no result, returns without sending project-opened, so listeners see no
            // event.
            if (!response.isPresent() || response.get() == cancelButton) {
                return;
            }
        }

        // Runs once a window has taken the project.
        notifyProjectOpened(project);
    }

    /**
     * Adds a project that was restored without user interaction.
     * This is separate from the normal createProject flow but still notifies listeners.
     */
    public void addRestoredProject(Project project) {
        // Sends only projectCreated; no project-opened event follows.
        notifyProjectCreated(project);
    }

    private void configPlatform() {
        try {
            // The properties are merged into the system properties. A read failure is printed and
            // startup continues.
            System.getProperties().load(new StringReader(Resources.loadResourceAsString("application.properties")));
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (AppUtils.isMac()) {
            Desktop desktop = Desktop.getDesktop();

            if (desktop.isSupported(Desktop.Action.APP_ABOUT)) {
                // The About box is posted to the FX thread and owned by the first window's scene.
                desktop.setAboutHandler((event) -> Platform.runLater(() -> showAbout(getFirstProjectView().getScene())));
            }

            if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
                // macOS waits for this handler to call performQuit or cancelQuit. With an active
                // upload, the answer is deferred until the user decides on the FX thread.
                desktop.setQuitHandler((QuitEvent event, QuitResponse response) -> {
                    if (OrderUploadManager.hasActiveUploads()) {
                        Platform.runLater(() -> {
                            ProjectView first = getFirstProjectView();
                            javafx.stage.Window owner = (first != null && first.getScene() != null)
                                ? first.getScene().getWindow() : null;
                            if (confirmCloseWithActiveUpload(owner)) {
                                response.performQuit();
                                // After allowing the quit, exit() still runs so the web server,
                                // telemetry and pending update are handled.
                                exit();
                            } else {
                                response.cancelQuit();
                            }
                        });
                    } else {
                        // With no active upload the quit proceeds at once, with no prompt.
                        response.performQuit();
                        exit();
                    }
                });
            }
        }
    }

    public void exit() {
        if (localWebServer != null) {
            // The web server is stopped before telemetry is flushed.
            localWebServer.stop();
        }

        com.cyverel.utils.Telemetry.flushFunnelOnShutdown();

        // Implicit exit is off and background threads stay alive, so the process is ended here,
        // after a pending update install (if any) was started.
        BackgroundUpdater.installOnExit();
        Platform.exit();
        System.exit(0);
    }

    public void showAbout(Scene scene) {
        ButtonType bt = new ButtonType("Close About");
        ButtonType bt2 = new ButtonType("Open Application Data Folder");
        // The build date is appended to the About message, after a blank line.
        String appVersion = "\n\nBuild date: " + AppUtils.getFormattedCompileTime();
        ButtonType[] btns = {bt, bt2};

        Optional<ButtonType> btn = NotificationFactory.builder()
                .title("About")
                .buttons(btns)
                .message("At " + getApplicationName() + ", we turn photo delivery into a high-quality, share-worthy experience that properly represents your work, strengthens client loyalty, and drives referrals." + appVersion)
                .owner(scene.getWindow())
                .show();

        if (btn.isPresent()) {
            // Only the second button opens the app data folder. Close About or dismissing the box
            // does nothing more.
            if (btn.get() == btns[1]) {
                try {
                    FileUtils.openInFileBrowser(PersistenceHandler.getAppDataDirectory());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Duplicates are allowed, so a listener added twice gets every event twice. Removal drops only
     * the first occurrence.
     */
    public static void addProjectStateListener(ProjectStateListener listener) {
        projectStateListeners.add(listener);
    }

    public static void removeProjectStateListener(ProjectStateListener listener) {
        projectStateListeners.remove(listener);
    }

    private static void notifyProjectCreated(Project project) {
        // Listeners run synchronously on the caller's thread, in the order they were added.
        for (ProjectStateListener listener : projectStateListeners) {
            listener.projectCreated(project);
        }
    }

    private static void notifyProjectOpened(Project project) {
        for (ProjectStateListener listener : projectStateListeners) {
            listener.projectOpened(project);
        }
    }

    private static void notifyProjectClosed(Project project) {
        for (ProjectStateListener listener : projectStateListeners) {
            listener.projectClosed(project);
        }
    }

    /**
     * Callback pair for window lifecycle events, delivered through AppWindowListenerHandler.
     */
    public interface AppWindowListener {
        public void windowClosed(ProjectView window);
        public void windowOpened(ProjectView window);
    }

    /**
     * An inner class, so each handler belongs to a controller instance. It relays each event to
     * its listeners in the order they were added.
     */
    public class AppWindowListenerHandler {
        private List<AppWindowListener> listeners = new ArrayList<>();

        public void addListener(AppWindowListener listener) {
            listeners.add(listener);
        }

        public void removeListener(AppWindowListener listener) {
            listeners.remove(listener);
        }

        public void windowClosed(ProjectView window) {
            for (AppWindowListener listener : listeners) {
                listener.windowClosed(window);
            }
        }

        public void windowOpened(ProjectView window) {
            for (AppWindowListener listener : listeners) {
                listener.windowOpened(window);
            }
        }
    }

}
