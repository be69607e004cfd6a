package com.cyverel.components.help;

import com.cyverel.io.PersistenceHandler;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Keeps help videos in the app data folder ("help-videos/<id>.mp4"), so they play offline once
 * downloaded.
 */
public class HelpVideoCacheService {

    private final File cacheDir = new File(PersistenceHandler.getAppDataDirectory(), "help-videos");

    public boolean isVideoCached(String id) {
        // A file exists here only after a completed move.
        return getCachedVideoFile(id).exists();
    }

    public File getCachedVideoFile(String id) {
        return new File(cacheDir, id + ".mp4");
    }

    /**
     * Downloads to a temporary file first and moves it into place when complete, so a partial
     * download is never taken for a cached video.
     */
    public void downloadInBackground(String url, String id) {
        Thread t = new Thread(() -> {
            try (InputStream in = URI.create(url).toURL().openStream()) {
                cacheDir.mkdirs();
                // The temporary name starts with the id and is unique, so parallel downloads of
                // one id never share a part file; the last move wins.
                Path part = Files.createTempFile(cacheDir.toPath(), id, ".part");
                Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
                Files.move(part, getCachedVideoFile(id).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                System.err.println("Help video download failed: " + url + " (" + e.getMessage() + ")");
            }
        }, "HelpVideoDownload");
        // Daemon, so a running download does not keep the app from exiting. A cut download leaves
        // only a .part file.
        t.setDaemon(true);
        t.start();
    }
}
