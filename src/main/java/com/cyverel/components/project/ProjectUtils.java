package com.cyverel.components.project;

import com.cyverel.ApplicationController;
import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.product.FlipPad;
import com.cyverel.models.product.Product;
import com.cyverel.models.project.Project;
import com.cyverel.utils.FileUtils;
import com.cyverel.utils.ProgressTracker;
import com.cyverel.utils.ZipUtils;

import java.io.File;
import java.io.IOException;

import javafx.scene.control.ProgressBar;

public class ProjectUtils {

    public static final String PROJECT_BACKUP_EXTENSION = ".backup";   
    private static final String FLIP_PAD_VIDEO_BACKUP_NAME = "user_flippad_video"; 

    /**
     * Zips the project directory and all its contents (images and models) into a single file.
     * @param project The project to backup.  
     * @return The path and name of the zip file.
     * @throws IOException 
     */
    public static File backupProject(Project project) throws IOException {
        // The backup goes to a fresh temp file named after the project, with the video and no
        // progress bar.
        return backupProject(project, FileUtils.createTempFile(project.getName(), PROJECT_BACKUP_EXTENSION), true, null);
    }

    /**
     * Zips the project directory and all its contents (images and models) into a single file.
     * @param project The project to backup.  
     * @return The path and name of the zip file.
     * @throws IOException 
     */
    public static File backupProject(Project project, File backupLocation, boolean includeVideo, ProgressBar progressBar) throws IOException {
        File projectDir = PersistenceHandler.getProjectDirectory(project);
        File videoPath = includeVideo ? getFlipPadVideoPath(project) : null;
        // The total includes the video size so the tracker reaches 100% only after the video entry
        // is written.
        long totalBytes = FileUtils.calculateTotalSize(projectDir) + ((videoPath != null) ? videoPath.length() : 0);
        var tracker = new ProgressTracker(totalBytes, progressBar, false);

        try {
            // When the video is included, the returned stream is kept open so the video can be
            // appended; otherwise the last argument asks zipDirectory to close it.
            var zos = ZipUtils.zipDirectory(projectDir, backupLocation, tracker, !includeVideo);

            // The video is separated from the other files as it can be very large. By separating it,
            // we can zip it out one by one which gives the user a more realistic progress. 
            if (includeVideo) {
                if (videoPath != null) {
                    ZipUtils.zipFile(videoPath, FLIP_PAD_VIDEO_BACKUP_NAME, zos, tracker);
                }
                
                // Closing here finishes the archive; it runs even when the project has no video.
                zos.close();
            }
        } finally {
            // Runs even if zipping fails, so the progress display is always ended.
            tracker.done();
        }

        return backupLocation;
    }

    /**
     * Restores a backup project.
     * @param backup The backup zip file. 
     * @param updateIdIfNeeded If a project with the same Id exists and this is true, the project's
     * ID will be regenerated.
     * @return The restored projects. 
     * @throws IOException
     */
    public static Project restoreBackup(File backup, boolean updateIdIfNeeded, ProgressBar progressBar) throws IOException {
        // Each restore unpacks into a new, empty folder, so the first entry listed can only be the
        // project folder.
        var restoreDir = createRestoreDir();
        ZipUtils.unzip(backup.getAbsolutePath(), restoreDir.getAbsolutePath(), progressBar);
        
        // Zip files should only have 1 directory under the top level - the project
        var restoredProjectDir = new File(restoreDir + File.separator + restoreDir.listFiles()[0].getName());
        
        // Check if the projectId of the restored project is a duplicate of one of our existing projects (it shouldn't be, but we'll check just in case). 
        // If it is, we'll want to regenerate the projectId of the restored project.
        var projectJson = new File(restoredProjectDir, "project.json");
        var project = PersistenceHandler.loadModel(projectJson, Project.class);
        if (project == null) {
            throw new IOException("Failed when trying to load the restored Project model. File: " + projectJson.getAbsolutePath());
        }

        // The id becomes a folder name under the projects directory, so an id holding a path
        // separator or "." or ".." is rejected before any move.
        if (!isPlainDirectoryName(project.getId())) {
            throw new IOException("The restored project has an invalid ID.");
        }
        
        if (isDuplicateProejectId(project.getId())) {
            if (updateIdIfNeeded == false) {
                throw new IOException("A project with the same ID already exists.");    
            }
            
            // The new id gives a folder name that no existing project uses, and the move below
            // relies on that.
            project.reGenerateID();    
        }
        
        // renameTo can fail across file systems or when the target exists; the unpacked folder
        // then stays in the restore directory.
        if (restoredProjectDir.renameTo(PersistenceHandler.getProjectDirectory(project.getId())) == false) {
            throw new IOException("Failed to move the restored project to the projects directory.");    
        }

        // The name is made unique only after the move, and only in memory here; addRestoredProject
        // receives the renamed project.
        project.setName(getRestoredProjectName(project.getName()));
        ApplicationController.getInstance().addRestoredProject(project);
        
        return project;
    }

    private static boolean isPlainDirectoryName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && new File(name).getName().equals(name);
    }

    private static File createRestoreDir() {
        // The millisecond timestamp is retried until no folder of that name exists.
        var dir = new File(PersistenceHandler.getAppDataDirectory(), "restore-" + System.currentTimeMillis());
        
        while (dir.exists()) {
            dir = new File(PersistenceHandler.getAppDataDirectory(),  "restore-" + System.currentTimeMillis());
        }

        dir.mkdirs();

        return dir; 
    }

    // If the ProjectList doesn't have a project with the same id, we shouldn't have a duplicate,
    // so reuse the same id.
    private static boolean isDuplicateProejectId(String id) throws IOException {
        var pd = ApplicationController.getInstance().getProjectList().getProjectDescriptors().stream()
                                                  .filter(p -> p.getId().equals(id))
                                                  .findFirst()
                                                  .orElse(null);    
        return pd != null;
    }

    /**
     * Adds a counter until the name is free, e.g. "Box" taken gives "Box - 1", then "Box - 2".
     */
    private static String getRestoredProjectName(String name) {
        var orgName = new String(name);
        int ct = 1;

        while (isDuplicateProejectName(name)) {
            name = orgName + " - " + ct++;
        }

        return name;
    }

    public static boolean doesBackupHaveVideo(Project project) {
        return getFlipPadVideoPath(project) != null;
    }

    private static boolean isDuplicateProejectName(String name) {
        var pd = ApplicationController.getInstance().getProjectList().getProjectDescriptors().stream()
                                                  .filter(p -> p.getName().equals(name))
                                                  .findFirst()
                                                  .orElse(null);    

        return pd != null;
    }

    /**
     * Looks for the entry "<first entry>/user_flippad_video"; this assumes the first entry name is
     * the project folder with no trailing slash.
     */
    public static boolean doesBackupHaveVideo(File backup) throws IOException {
        return ZipUtils.doesEntryExist(backup.getAbsolutePath(), getBackedUpVideoPath(backup));
    }

    private static String getBackedUpVideoPath(File backup) throws IOException {
        return getBackedUpProjectId(backup) + "/" + FLIP_PAD_VIDEO_BACKUP_NAME;
    }

    private static String getBackedUpProjectId(File backup) throws IOException {
        var entryName = ZipUtils.getFirstEntryName(backup.getAbsolutePath());
        return entryName;
    }

    /**
     * Returns null when the project has no FlipPad product or it has no video path; the file
     * itself is not checked to exist.
     */
    public static File getFlipPadVideoPath(Project project) {
        var flipPad = (FlipPad) getProduct(project, Product.ProductType.FLIP_PAD);

        if ((flipPad != null) && (flipPad.getVideoPath() != null)) {
            return new File(flipPad.getVideoPath());
        }

        return null;
    }

    /**
     * Returns the first product of the given type, or null if there is none.
     */
    public static Product getProduct(Project project, Product.ProductType type) {
        var product = project.getProducts().stream()
                             .filter(p -> p.getType().equals(type))
                             .findFirst()
                             .orElse(null);    

        return product;
    }
}
