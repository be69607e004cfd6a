package com.cyverel.utils;

import com.cyverel.ApplicationController;
import com.cyverel.components.ProgressPane;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * Utility for locating missing files, prompting the user if needed.
 */
public class FileLocatorDialog {

    public class ValidationResults {
        private final Map<File, File> foundFiles;
        private final long totalSize;

        public ValidationResults(Map<File, File> foundFiles, long totalSize) {
            this.foundFiles = foundFiles;
            this.totalSize = totalSize;
        }

        public Map<File, File> getFoundFiles() {
            return foundFiles;
        }

        /**
         * Returns the total size in bytes of all found files.
         * @return total size of found files
         */
        public long getTotalSize() {
            return totalSize;
        }
    }

    // To preserve search dirs added
    private final List<File> searchDirs = new ArrayList<>();

    // Convenience overloads
    public ValidationResults validateAndLocateFiles(
            List<File> requiredFiles,
            Window window) {

        return validateAndLocateFiles(
                requiredFiles, // files to check
                null, // msg
                null,     // initialSearchDir,
                window,         // parentWindow
                false,  // calculateSize (no size calculation by default)
                null);          // progressPane (no progress by default)
    }

    public ValidationResults validateAndLocateFiles(
            List<File> requiredFiles,
            String msg,
            Window stageToUse) {

        return validateAndLocateFiles(
                requiredFiles, // files to check
                msg,    // msg
                null,     // initialSearchDir,
                stageToUse,         // parentWindow
                false,  // calculateSize (no size calculation by default)
                null);          // progressPane (no progress by default)
    }

    public ValidationResults validateAndLocateFiles(
            List<File> requiredFiles,
            String msg,
            File initialSearchDir,
            Window parentWindow,
            boolean calculateSize,
            ProgressPane progressPane) {

        ensureNotOnFxThread();

        long totalSize = 0;

        // Synchronized only because entries may be added from more than one thread; the loops
        // below add to it from the calling thread alone.
        Set<File> missingFiles = Collections.synchronizedSet(new HashSet<>());
        // This is a one-element array so the count can be changed in place. Each file advances it
        // by exactly one, so progress ends at requiredFiles.size().
        long[] checkedCount = {0};

        if (progressPane != null) {
            progressPane.setTotal(requiredFiles.size());
            progressPane.setProgress(0);
        }

        // Always check for existence and optionally calculate size
        if (calculateSize) {
            for (File file : requiredFiles) {
                long length = file.length();
                totalSize += length;

                // A length of 0 alone does not mean the file is gone, since empty files also
                // report 0. So exists() is only consulted when length is 0, which saves one
                // file-system call per non-empty file.
                boolean fileLost = (length == 0 && !file.exists());

                if (fileLost) {
                    missingFiles.add(file);
                }

                checkedCount[0]++;

                if (progressPane != null) {
                    progressPane.setProgress(checkedCount[0]);
                }
            }
        } else {
            for (File file : requiredFiles) {
                if (!file.exists()) {
                    missingFiles.add(file);
                }
                checkedCount[0]++;
                if (progressPane != null) {
                    progressPane.setProgress(checkedCount[0]);
                }
            }
        }

        // If no missing files, all good!
        if (missingFiles.isEmpty()) {
            // When nothing is missing, the map is empty rather than holding identity entries.
            // Callers should treat an absent key as "file is where it was".
            return new ValidationResults(new HashMap<>(), totalSize);
        }

        // Prepare search directories: previously added search dirs, then the initial directory
        Map<File, File> foundFiles = new HashMap<>();
        // The copy keeps dirs found in this call from leaking into the instance list, except where
        // the "Locate File" branch below adds them on purpose.
        List<File> searchDirsLocal = new ArrayList<>(searchDirs);

        if (initialSearchDir != null && initialSearchDir.exists() && initialSearchDir.isDirectory()) {
            if (searchDirsLocal.stream().noneMatch(dir -> dir.equals(initialSearchDir))) {
                searchDirsLocal.add(initialSearchDir);
            }
        }

        // Build a map of base file names to original missing files
        Map<String, Set<File>> nameToOriginal = new HashMap<>();
        for (File missing : missingFiles) {
            // Several missing files can share a base name, for example a/x.txt and b/x.txt. One
            // match in a folder then resolves all of them, and they all map to the same found
            // file.
            nameToOriginal.computeIfAbsent(missing.getName(), k -> new HashSet<>()).add(missing);
        }

        // --- AUTOMATIC SEARCH: search all search dirs and subfolders for each missing file only ---
        // Now use totalSize parameter to accumulate size as we find files
        totalSize = searchAllDirs(searchDirsLocal, nameToOriginal, foundFiles, totalSize);

        // Build a set of missing files not found yet
        Set<File> stillMissing = new HashSet<>(missingFiles);
        stillMissing.removeAll(foundFiles.keySet());

        // --- MANUAL PROMPT: only for missing files not found ---
        final String finalMsg = msg;
        final Window finalStageToUse = parentWindow;
        // Manual prompt loop, one missing file at a time
        AtomicBoolean cancelled = new AtomicBoolean(false);
        while (!stillMissing.isEmpty() && !cancelled.get()) {
            // Order follows HashSet iteration, so the user is not prompted in the order of
            // requiredFiles.
            File missingFile = stillMissing.iterator().next();
            CountDownLatch latch = new CountDownLatch(1);
            FileLocatorDialog.FileLocateResult[] result = new FileLocatorDialog.FileLocateResult[1];
            // The dialog must be built on the FX thread. This thread then blocks on the latch
            // until the user closes it, which is why ensureNotOnFxThread runs first: on the FX
            // thread this would deadlock.
            Platform.runLater(() -> {
                result[0] = showLocateDialog(missingFile, finalMsg, searchDirsLocal, finalStageToUse);
                latch.countDown();
            });
            // Interruption while waiting is turned into an IllegalStateException. The dialog may
            // still be open on the FX thread when this is thrown.
            try { latch.await(); } catch (Exception e) { throw new IllegalStateException("This method must be called from within a Task.", e); }
            // Cancelling any single prompt abandons the whole run, and the method returns null
            // even if some files were already found.
            if (result[0].cancelled) {
                cancelled.set(true);
                break;
            }
            if (result[0].selectedFile != null) {
                foundFiles.put(missingFile, result[0].selectedFile);
                stillMissing.remove(missingFile);
                // Add size of the located file
                totalSize += result[0].selectedFile.length();
                // If a folder was also selected, and applyToOthersChecked, search that folder for other missing files
                if (result[0].selectedFolder != null && result[0].applyToOthersChecked) {
                    // In this branch the folder is also added to the instance-wide searchDirs.
                    // Later calls on the same instance then search it automatically first. The
                    // folder branch below adds it to the local list only.
                    if (searchDirsLocal.stream().noneMatch(dir -> dir.equals(result[0].selectedFolder))) {
                        // Inserted at index 0 so that later calls search the most recently chosen
                        // folder before older ones.
                        searchDirs.add(0, result[0].selectedFolder);
                        searchDirsLocal.add(0, result[0].selectedFolder);
                    }
                    // Only the new folder is searched here. The earlier dirs were already searched
                    // and could not have changed the outcome.
                    totalSize = searchAllDirs(Collections.singletonList(result[0].selectedFolder), nameToOriginal, foundFiles, totalSize);
                    stillMissing.removeAll(foundFiles.keySet());
                }
            } else if (result[0].selectedFolder != null) {
                boolean fileFoundInFolder = false;
                Map<String, List<File>> indexed = indexFilesByName(result[0].selectedFolder);
                if (indexed.containsKey(missingFile.getName())) {
                    // When the subtree holds several files with this name, the first one indexed
                    // wins. That choice depends on directory listing order.
                    File firstFound = indexed.get(missingFile.getName()).get(0);
                    foundFiles.put(missingFile, firstFound);
                    stillMissing.remove(missingFile);
                    // firstFound is always non-null here, because index lists only ever hold real
                    // children. The guard only keeps the size sum safe.
                    if (firstFound != null) {
                        totalSize += firstFound.length();
                    }
                    fileFoundInFolder = true;
                }
                if (!fileFoundInFolder) {
                    Platform.runLater(() ->
                        showSimpleError("We couldn't find that file in the folder you specified, please try again.", finalStageToUse));
                    // The same missing file is prompted for again, since it stays in stillMissing.
                    // The loop only ends by finding it or by cancelling.
                    continue;
                }
                // If user chose to apply to others, search this folder for other missing files
                if (result[0].applyToOthersChecked) {
                    if (searchDirsLocal.stream().noneMatch(dir -> dir.equals(result[0].selectedFolder))) {
                        searchDirsLocal.add(0, result[0].selectedFolder);
                    }
                    totalSize = searchAllDirs(Collections.singletonList(result[0].selectedFolder), nameToOriginal, foundFiles, totalSize);
                    stillMissing.removeAll(foundFiles.keySet());
                }
            }
        }
        if (cancelled.get()) {
            // Null means cancelled, as distinct from an empty result meaning nothing was missing.
            // Callers must check for null.
            return null;
        }

        return new ValidationResults(foundFiles, totalSize);
    }

    // Utility to show a simple error dialog
    private static void showSimpleError(String message, Window stage) {
        // This is already wrapped in runLater, so a caller that uses runLater too simply queues a
        // second hop before the alert shows.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR, message, ButtonType.OK);
            AppUtils.applyDialogStyles(alert);
            alert.setHeaderText(null);
            if (stage != null) {
                alert.initOwner(stage);
            }
            alert.showAndWait();
        });
    }

    /**
     * Throws if the calling thread is the JavaFX Application Thread.
     * Use this for any method that must only be called from a background thread.
     */
     public static void ensureBackgroundTask() {
        if (Platform.isFxApplicationThread()) {
            throw new IllegalStateException("This method must not be called on the JavaFX Application Thread! Use a background Task.");
        }
        // Also require a Task specifically
        if (!isRunningInTaskCall()) {
            throw new IllegalStateException("This method should be called from within a javafx.concurrent.Task.");
        }
    }

    /**
     * Returns true if the current thread is running inside the call() method of a JavaFX Task.
     * This is a best-effort check using the stack trace.
     */
    public static boolean isRunningInTaskCall() {
        // The check matches Task's internal callable, whose call() invokes the Task's own call()
        // for every Task subclass.
        for (StackTraceElement elem : Thread.currentThread().getStackTrace()) {
            if ("call".equals(elem.getMethodName())
                    && "javafx.concurrent.Task$TaskCallable".equals(elem.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Throws if the calling thread is the JavaFX Application Thread.
     * Use this for any method that must never be called from the UI thread.
     */
    public static void ensureNotOnFxThread() {
        if (Platform.isFxApplicationThread()) {
            throw new IllegalStateException("This method must not be called on the JavaFX Application Thread!");
        }
    }    
    // Helper to recursively search all directories for all missing files, accumulating size
    private static long searchAllDirs(List<File> dirs, Map<String, Set<File>> nameToOriginal, Map<File, File> foundFiles, long totalSize) {
        // Dirs are searched in list order, and a missing file already in foundFiles is never
        // replaced. So the first dir containing a matching name decides the result.
        for (File dir : dirs) {
            Map<String, List<File>> indexed = indexFilesByName(dir);
            for (String name : nameToOriginal.keySet()) {
                if (indexed.containsKey(name)) {
                    for (File missing : nameToOriginal.get(name)) {
                        // Besides avoiding double entries, this keeps totalSize from counting the
                        // same missing file twice across dirs.
                        if (!foundFiles.containsKey(missing)) {
                            File firstFound = indexed.get(name).get(0);
                            totalSize += (firstFound != null) ? firstFound.length() : 0;
                            foundFiles.put(missing, firstFound);
                        }
                    }
                }
            }
        }
        return totalSize;
    }

    // Helper to index all files in a folder and subfolders by name
    private static Map<String, List<File>> indexFilesByName(File root) {
        Map<String, List<File>> map = new HashMap<>();
        Deque<File> stack = new ArrayDeque<>();
        // This is an iterative depth-first walk, so deep trees do not risk stack overflow.
        // Symlinked directory loops are not detected.
        stack.push(root);
        while (!stack.isEmpty()) {
            File dir = stack.pop();
            File[] children = dir.listFiles();
            // listFiles returns null for unreadable dirs, non-directories and I/O errors. Those
            // are skipped silently, so root itself may be a plain file and give an empty map.
            if (children == null) continue;
            for (File child : children) {
                if (child.isDirectory()) {
                    stack.push(child);
                } else {
                    map.computeIfAbsent(child.getName(), k -> new ArrayList<>()).add(child);
                }
            }
        }
        return map;
    }

    // Result holder
    private static class FileLocateResult {
        boolean cancelled = false;
        File selectedFile = null;
        File selectedFolder = null;
        /**
         * This defaults to true to match the checkbox default. It is only overwritten when a file
         * or folder is actually chosen.
         */
        boolean applyToOthersChecked = true;
    }

    // Locate dialog with custom buttons and a checkbox option
    private static FileLocateResult showLocateDialog(File missingFile, String msg, List<File> searchDirs, Window stageToUse) {
        FileLocateResult result = new FileLocateResult();
        Stage dialog = new Stage(StageStyle.DECORATED);
        AppUtils.addIcons(dialog);
        dialog.initModality(Modality.APPLICATION_MODAL);
        if (stageToUse != null) dialog.initOwner(stageToUse);
        dialog.setTitle("Locate Missing File");

        // Handle window close (X button) as cancel
        dialog.setOnCloseRequest(event -> {
            // Closing via the window's X counts as cancelling. Button handlers call close()
            // directly, which does not fire this handler.
            result.cancelled = true;
        });

        VBox root = new VBox();
        root.setPadding(new Insets(32));
        root.setSpacing(0);
        root.setFillWidth(true);

        Label headline = new Label("Locate missing file");
        headline.getStyleClass().addAll("text", "title-4");
        VBox.setMargin(headline, new Insets(0, 0, 40, 0));
        root.getChildren().add(headline);

        Label fileNameLabel = new Label(missingFile.getName());
        fileNameLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
        VBox.setMargin(fileNameLabel, new Insets(0, 0, 40, 0));
        root.getChildren().add(fileNameLabel);
        
        // Default msg
        String defaultMsg = "We were unable to locate this file in its original location of:";

        Label infoLabel = new Label( msg != null ? msg : defaultMsg);
        VBox.setMargin(infoLabel, new Insets(0, 0, 20, 0));
        root.getChildren().add(infoLabel);

        // File path label with horizontal scroll
        Label filePathLabel = new Label(missingFile.getAbsolutePath());
        filePathLabel.setWrapText(false);
        filePathLabel.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
        filePathLabel.setPrefWidth(javafx.scene.layout.Region.USE_COMPUTED_SIZE);
        ScrollPane filePathScrollPane = new ScrollPane(filePathLabel);
        filePathScrollPane.setFitToHeight(true);
        filePathScrollPane.setFitToWidth(true);
        filePathScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        filePathScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        filePathScrollPane.setPrefHeight(32);
        filePathScrollPane.setMaxWidth(Double.MAX_VALUE);
        VBox.setMargin(filePathScrollPane, new Insets(0, 0, 12, 0));
        root.getChildren().add(filePathScrollPane);

        Label noteLabel = new Label(
            "Your options: " +
            "\n\n1) Move the file(s) back to the location above." +
            "\n2) Use the Locate Containing Folder and we will search that folder and sub folders for the file." +
            "\n3) If you renamed the file you need to use Locate File as we don't know the new file name to search for.\n"
        );
        noteLabel.setWrapText(true);
        noteLabel.setMaxWidth(Double.MAX_VALUE);
        noteLabel.setPrefWidth(436);
        VBox.setMargin(noteLabel, new Insets(0, 0, 24, 0));
        root.getChildren().add(noteLabel);

        CheckBox applyToAllCheck = new CheckBox("Look in this new location for any other missing files.");
        applyToAllCheck.setSelected(true); // <-- checked by default
        VBox.setMargin(applyToAllCheck, new Insets(0, 0, 24, 0));
        root.getChildren().add(applyToAllCheck);

        HBox mainButtons = new HBox(12);
        Button locateFileBtn = new Button("Locate File");
        Button locateFolderBtn = new Button("Locate Containing Folder");
        Button cancelBtn = new Button("Cancel");
        mainButtons.getChildren().addAll(locateFileBtn, locateFolderBtn, cancelBtn);
        root.getChildren().add(mainButtons);

        // Handlers
        locateFileBtn.setOnAction(e -> {
            FileChooser fc = new FileChooser();
            fc.setTitle("Select File");
            fc.setInitialFileName(missingFile.getName());
            File start = getStartDir(missingFile);
            fc.setInitialDirectory(start);
            File result2 = fc.showOpenDialog(dialog);
            // A dismissed or non-existent choice leaves the dialog open so the user can try again.
            if (result2 != null && result2.exists()) {
                result.selectedFile = result2;
                result.applyToOthersChecked = applyToAllCheck.isSelected();
                // The parent folder is kept only when the checkbox is ticked. The caller needs
                // both the folder and the flag before it searches further.
                result.selectedFolder = result.applyToOthersChecked ? result2.getParentFile() : null;
                dialog.close();
            }
        });

        locateFolderBtn.setOnAction(e -> {
            DirectoryChooser dc = new DirectoryChooser();
            dc.setTitle("Select Folder");
            File start = getStartDir(missingFile);
            dc.setInitialDirectory(start);
            File folder = dc.showDialog(dialog);
            if (folder != null && folder.exists()) {
                result.selectedFolder = folder;
                result.applyToOthersChecked = applyToAllCheck.isSelected();
                dialog.close();
            }
        });

        cancelBtn.setOnAction(e -> {
            result.cancelled = true;
            dialog.close();
        });

        // Allow ESC key to close dialog
        root.setOnKeyPressed(e -> {
            if (e.getCode() == javafx.scene.input.KeyCode.ESCAPE) {
                result.cancelled = true;
                dialog.close();
            }
        });

        // The dialog opens at a fixed 710x500. noteLabel's preferred width of 436 is smaller, and
        // wrapping handles the rest.
        Scene scene = new Scene(root, 710, 500);
        AppUtils.applyAppStyles(scene);
        dialog.setScene(scene);
        dialog.showAndWait();
        return result;
    }

    // Helper to get a sensible start directory for dialogs, falling back to the last accessed directory
    private static File getStartDir(File missingFile) {
        File dir = missingFile.getParentFile();
        // This climbs to the nearest existing ancestor so the chooser opens near the file's old
        // location. The loop stops at a filesystem root even if that root does not exist.
        while (dir != null && !dir.exists() && !isRoot(dir)) {
            dir = dir.getParentFile();
        }
        // If no ancestor exists, the last accessed directory is used. That may itself be null, and
        // then the chooser keeps its default start folder.
        if (dir == null || !dir.exists()) {
            dir = ApplicationController.getInstance().getUserPreferences().getLastAccessedDirectory();
        }
        return dir;
    }

    // Helper to check if a directory is a root directory
    public static boolean isRoot(File dir) {
        // Relative paths are never roots, even when they have no parent component, so "x" is not
        // treated as a root.
        return dir != null && dir.isAbsolute() && dir.getParentFile() == null;
    }
}
