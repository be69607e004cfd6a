package com.cyverel.utils;

import javafx.stage.Stage;

/**
 * Hook for styling the native Windows title bar of the main window and of dialogs. The system
 * title bar is left as it is on every OS, so both methods do nothing.
 */
public final class WindowsTitleBar {

    private WindowsTitleBar() {
    }

    /**
     * Callers need no OS check, since both calls change nothing.
     */
    public static void applyMain(Stage stage) {
    }

    public static void applyDialog(Stage stage) {
    }
}
