package com.cyverel;

import com.cyverel.utils.AppUtils;
import com.cyverel.utils.Telemetry;

import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles exceptions no code caught: logs them, reports them to telemetry and shows an error
 * alert with the stack trace.
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultExceptionHandler.class);

    private final Stage stage;

    public DefaultExceptionHandler(Stage stage) {
        this.stage = stage;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable t) {
        // Logged and reported on the failing thread first, so the error is on record even if the
        // alert never appears.
        LOGGER.error("Uncaught exception in thread {}", thread.getName(), t);
        Telemetry.reportError(t, "uncaught in " + thread.getName());

        // The trace is turned into text now, so the deferred alert only needs the string.
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        // Always deferred: an alert cannot be shown during a layout or animation pulse.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            AppUtils.applyDialogStyles(alert);
            // The alert is owned by the main stage only while that stage is showing; otherwise it
            // stands alone.
            if (stage.isShowing()) alert.initOwner(stage);
            alert.setTitle("Error");
            alert.setHeaderText("An unexpected error occurred.");
            alert.setContentText(t.toString());
            TextArea text = new TextArea(trace.toString());
            text.setEditable(false);
            alert.getDialogPane().setExpandableContent(text);
            // show() returns at once, so each further uncaught exception opens its own alert.
            alert.show();
        });
    }
}
