package com.cyverel.utils;

import java.io.IOException;
import java.nio.file.Files;

import javafx.scene.web.WebEngine;

public final class WebEngineUtils {

    private WebEngineUtils() {
    }

    /**
     * Gives the engine its own new temporary user data directory, so WebViews never share (or
     * lock) one directory. Must be called before the engine loads anything.
     */
    public static void isolateUserDataDirectory(WebEngine engine, String prefix) {
        try {
            // Each call creates a new, uniquely named directory.
            engine.setUserDataDirectory(Files.createTempDirectory(prefix).toFile());
        } catch (IOException e) {
            // On failure the engine keeps its default user data directory.
            e.printStackTrace();
        }
    }
}
