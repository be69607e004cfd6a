package com.cyverel.utils.updates;

import com.cyverel.ApplicationController;
import com.cyverel.io.PersistenceHandler;
import com.cyverel.utils.AppUtils;
import com.cyverel.utils.Resources;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

import org.update4j.Configuration;
import org.update4j.FileMetadata;
import org.update4j.OS;
import org.update4j.UpdateOptions;
import org.update4j.UpdateResult;

/**
 * Checks the update host for a newer build, downloads the changed files into
 * UpdateApplier.UPDATE_FILE and has the updater install them when the app exits.
 */
public class BackgroundUpdater {

    /** Update host; the "updates.server" property or APP_UPDATES_SERVER environment variable overrides it. */
    public static final String UPDATES_SERVER = Optional.ofNullable(
            Resources.getPropertyOrEnv("updates.server", "APP_UPDATES_SERVER")).orElse("https://updates-host.example");

    /**
     * Volatile because relaunch is written on the FX thread and installPending by the downloading
     * thread, and installOnExit reads both.
     */
    private static volatile boolean installPending = false;
    private static volatile boolean relaunch = false;

    private final String userId;
    /**
     * Distinct comments in first-seen order, kept across calls and shown in the dialog.
     */
    private final Set<String> comments = new LinkedHashSet<>();

    public BackgroundUpdater(String userId) {
        this.userId = userId;
    }

    /**
     * Reads the user's own update.xml (users/<id>/) or else the app's, and downloads the files
     * whose checksums differ from the installed ones. Returns true when an update is ready.
     */
    public boolean downloadUpdatesToTemp() throws Exception {
        Configuration config = readConfiguration();
        Map<String, String> installed = PersistenceHandler.loadInstalledChecksums();
        Map<String, String> latest = new LinkedHashMap<>();
        for (FileMetadata file : config.getFiles()) {
            // Files for other systems are skipped and left out of latest, so they never count as
            // changed.
            if (file.getOs() != null && file.getOs() != OS.CURRENT) continue;
            String path = file.getPath().toString();
            // Hex text of the checksum. It must match the strings saved earlier, or every file
            // looks changed.
            String checksum = Long.toHexString(file.getChecksum());
            if (!checksum.equals(installed.get(path)) && file.getComment() != null) comments.add(file.getComment());
            latest.put(path, checksum);
        }
        // A file dropped from the configuration also makes the maps differ and starts an update.
        if (latest.equals(installed)) return false;

        // Removed first, because the file's existence after update is how a download is detected
        // below.
        Files.deleteIfExists(UpdateApplier.UPDATE_FILE.toPath());
        UpdateResult result = config.update(UpdateOptions.archive(UpdateApplier.UPDATE_FILE.toPath())
                .updateHandler(new VerboseUpdateHandler()));
        if (result.getException() != null) throw new Exception(result.getException());
        if (!UpdateApplier.UPDATE_FILE.exists()) {
            // The files on disk already match the configuration: record them as installed.
            PersistenceHandler.saveInstalledChecksums(latest);
            return false;
        }
        // Recorded as pending; the installed checksums are not touched here.
        PersistenceHandler.savePendingChecksums(latest);
        installPending = true;
        return true;
    }

    private Configuration readConfiguration() throws IOException {
        String base = UPDATES_SERVER + "/updates/";
        // UpdateXmlGenerator writes basePath as ${app.dir}, resolved to this install's folder.
        Map<String, String> properties = Map.of("app.dir", UpdateApplier.getAppDirectory().toString());
        // Any failure reading the user's file, missing or not, falls back to the app's
        // configuration.
        if (userId != null) {
            try (Reader r = open(base + "users/" + userId + "/" + UpdateXmlGenerator.LIVE_UPDATE_XML)) {
                return Configuration.read(r, properties);
            } catch (IOException e) {
                System.out.println("No update configuration for user " + userId + ", using the app's.");
            }
        }
        try (Reader r = open(base + "app/" + UpdateXmlGenerator.LIVE_UPDATE_XML)) {
            return Configuration.read(r, properties);
        }
    }

    private static Reader open(String url) throws IOException {
        return new InputStreamReader(URI.create(url).toURL().openStream(), StandardCharsets.UTF_8);
    }

    /** Called off the FX thread; "Restart Now" exits the app, which installs and relaunches. */
    public void showUpdateDialog(Window owner) {
        Platform.runLater(() -> {
            ButtonType restart = new ButtonType("Restart Now", ButtonBar.ButtonData.OK_DONE);
            ButtonType later = new ButtonType("Later", ButtonBar.ButtonData.CANCEL_CLOSE);
            Alert alert = new Alert(Alert.AlertType.INFORMATION, String.join("\n", comments), restart, later);
            alert.initOwner(owner);
            alert.setTitle("Update Available");
            alert.setHeaderText("An update is ready. It will be installed when you close the app.");
            AppUtils.applyDialogStyles(alert);
            // Closing the dialog counts as Later.
            if (alert.showAndWait().orElse(later) == restart) {
                // Set before exit so installOnExit sees it.
                relaunch = true;
                ApplicationController.getInstance().exit();
            }
        });
    }

    /** Starts the updater if an update was downloaded; the updater's start ends this JVM. */
    public static boolean installOnExit() {
        if (!installPending) return false;
        UpdateApplier.launchUpdaterInternal(relaunch);
        return true;
    }
}
