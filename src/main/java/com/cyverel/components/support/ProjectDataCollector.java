/*
 * Lets the user pick a saved project to attach to a support request and packages the logs, plus
 * that project's backup, into one zip file. The combo lists projects newest-modified first, behind
 * a placeholder whose id is null; with no projects nothing is shown and projectList stays null.
 * Callers check includeProject, ask about video with includeVideo, then build the file with
 * getSupportBundle, or with getBackup, which returns null on failure. Progress goes to a bar the
 * caller obtains through getProgressBar and places itself.
 */
package com.cyverel.components.support;

import com.cyverel.ApplicationController;
import com.cyverel.components.TextProgressBar;
import com.cyverel.components.project.ProjectUtils;
import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.project.Project;
import com.cyverel.models.project.ProjectDescriptor;
import com.cyverel.models.project.ProjectList;
import com.cyverel.utils.FileUtils;
import com.cyverel.utils.NotificationFactory;
import com.cyverel.utils.ProgressTracker;
import com.cyverel.utils.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public class ProjectDataCollector extends VBox {
    /**
     * Left null when the user has no projects, which makes includeProject return false.
     */
    private ComboBox<ProjectDescriptor> projectList;
    private TextProgressBar progressBar;

    public ProjectDataCollector() {
        // Never added to this VBox; the caller shows it wherever it wants.
        progressBar = new TextProgressBar();
        buildView();
    }

    private void buildView() {
        ProjectList projectListData = ApplicationController.getInstance().getProjectList();
        List<ProjectDescriptor> projectDescriptors = projectListData.getProjectDescriptors();
        // Sorts the descriptor list in place, most recently modified first.
        projectDescriptors.sort(Comparator.comparing(ProjectDescriptor::getDateModifiedAsDate).reversed());
        ObservableList<ProjectDescriptor> list = FXCollections.observableArrayList(projectDescriptors);
        if (!list.isEmpty()) {
            // The placeholder's null id is how getSelectedProject recognises "no project".
            list.add(0, new ProjectDescriptor(null, "No project..", "", ""));
            projectList = new ComboBox<>(list);
            projectList.getSelectionModel().select(0);

            Label label = new Label("Are you having an issue with a project? If so, please select it below so we can include it with your request.");
            label.setWrapText(true);
            // Binding to this box's width lets the text wrap as the container resizes.
            label.prefWidthProperty().bind(widthProperty());
            label.setPadding(new Insets(0, 0, 10, 0));

            getChildren().addAll(label, projectList);
        }
    }

    private ProjectDescriptor getSelectedProject() {
        if (projectList == null) return null;
        ProjectDescriptor project = projectList.getSelectionModel().getSelectedItem();
        return project.getId() == null ? null : project;
    }

    public boolean includeProject() {
        return getSelectedProject() != null;
    }

    /**
     * Only valid when includeProject is true; otherwise getSelectedProject returns null and getId
     * throws a NullPointerException.
     */
    private Project getProject() {
        return PersistenceHandler.loadProject(getSelectedProject().getId());
    }

    public TextProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * Returns false without a selected project or when its backup has no video; otherwise shows a
     * modal alert, and only index 0, the "Yes, Include Video" button, yields true.
     */
    public boolean includeVideo(Window parent) {
        if (!includeProject()) return false;
        Project project = getProject();
        if (ProjectUtils.doesBackupHaveVideo(project)) {
            ButtonType[] buttons = {new ButtonType("Yes, Include Video"), new ButtonType("Don't Include Video")};
            int choice = NotificationFactory.showAlert(
                    "Is it OK to include the Flip Pad video in project information? " +
                            "This will help with troubleshooting if you are experiencing issues related to the Flip Pad product.",
                    "Include Flip Pad video?",
                    parent,
                    buttons
            );
            return choice == 0;
        }
        return false;
    }

    public File getSupportBundle(boolean includeVideo) throws IOException {
        // Queued on the FX application thread so the bundle can be built from a background thread
        // while the bar updates.
        Platform.runLater(() -> {
            progressBar.setVisible(true);
            progressBar.setProgress(0);
        });
        // The millisecond timestamp keeps successive bundles from sharing a name.
        File bundleFile = FileUtils.createTempFile("support_bundle_" + System.currentTimeMillis(), ".zip");
        File logDir = PersistenceHandler.getLogDirectory();
        // Sizes only the log step; the project step gets its own tracker sized to the backup file.
        long totalBytes = FileUtils.calculateTotalSize(logDir);

        Project project = includeProject() ? getProject() : null;

        try (FileOutputStream fos = new FileOutputStream(bundleFile);
             ZipOutputStream zos = new ZipOutputStream(fos)) {

            // Logs
            ProgressTracker logTracker = new ProgressTracker(totalBytes, progressBar, false);
            // Log files go under the "logs/" prefix inside the zip.
            ZipUtils.zipFile(logDir, "logs/", zos, logTracker);
            logTracker.done();

            if (project != null) {
                // The project is first backed up to a temp file, then copied in as the single
                // entry "project_backup.zip" and deleted.
                File tempProjectBackup = ProjectUtils.backupProject(
                        project,
                        FileUtils.createTempFile(project.getName(), ".backup"),
                        includeVideo,
                        null
                );

                // If the backup produced no file, the bundle holds only the logs.
                if (tempProjectBackup != null && tempProjectBackup.exists()) {
                    ProgressTracker projectTracker = new ProgressTracker(tempProjectBackup.length(), progressBar, false);
                    ZipUtils.zipFile(tempProjectBackup, "project_backup.zip", zos, projectTracker);
                    projectTracker.done();
                    tempProjectBackup.delete();
                }
            }
            zos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException("Failed to create support bundle", e);
        }
        return bundleFile;
    }
    /**
     * Prints the failure and returns null instead of throwing, so callers must check for null.
     */
    public File getBackup(boolean includeVideo) {
        try {
            return getSupportBundle(includeVideo);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
