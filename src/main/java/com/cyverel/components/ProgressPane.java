package com.cyverel.components;

import com.cyverel.utils.AppUtils;
import com.cyverel.utils.ProgressTracker;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class ProgressPane extends VBox {

    private Stage dialog;
    private final TextProgressBar progressBar;
    private  ProgressTracker tracker;
    private Label progressHeader;
    private CheckBox exitAfterSubmit;
    private Label subHeader;
    private VBox exitAfterSubmitContainer;
    private Runnable onCancel;
    private Runnable onResumeLater;
    private Button retryNowButton;
    private Runnable onRetryNow;
    private Button pauseResumeButton;
    private Runnable onPauseResume;
    private javafx.scene.control.Label resilienceNote;

    private String cancelTile = "Cancel Upload";
    private String cancelMessage = "Would you like to cancel your order upload?";

    private ProgressPane(TextProgressBar progressBar, boolean showExitAfterSubmit, Runnable onCancel) {
        this.progressBar = progressBar;
        this.onCancel = onCancel;
        setPadding(new Insets(40));
        setAlignment(Pos.CENTER);

        // Header label
        progressHeader = new Label();
        progressHeader.setAlignment(Pos.CENTER);
        progressHeader.setTextAlignment(TextAlignment.CENTER);
        progressHeader.getStyleClass().addAll("text", "title-4");
        progressHeader.setWrapText(true);
        progressHeader.setMinWidth(Region.USE_PREF_SIZE);
        progressHeader.setMaxWidth(400);
        progressHeader.setPadding(new Insets(20));

        // Sub-header label for extra lines
        subHeader = new Label();
        subHeader.setAlignment(Pos.CENTER);
        subHeader.setTextAlignment(TextAlignment.CENTER);
        subHeader.setWrapText(true);
        subHeader.setMinWidth(Region.USE_PREF_SIZE);
        subHeader.setMaxWidth(400);
        subHeader.setPadding(new Insets(0));
        // Ensure the progress bar has a good minimum width
        progressBar.setMinWidth(400);
        progressBar.setMinHeight(30);

        // "Retry now" button. Hidden by default; the caller decides when to surface it.
        retryNowButton = new Button("Retry now");
        retryNowButton.getStyleClass().add("accent");
        // Hidden nodes are also unmanaged so they take no layout space until shown.
        retryNowButton.setVisible(false);
        retryNowButton.setManaged(false);
        retryNowButton.setOnAction(e -> { if (onRetryNow != null) onRetryNow.run(); });

        // Pause / Resume toggle. Hidden by default.
        pauseResumeButton = new Button("Pause");
        pauseResumeButton.getStyleClass().add("accent");
        pauseResumeButton.setVisible(false);
        pauseResumeButton.setManaged(false);
        pauseResumeButton.setOnAction(e -> { if (onPauseResume != null) onPauseResume.run(); });

        javafx.scene.layout.HBox buttonRow = new javafx.scene.layout.HBox(12, retryNowButton, pauseResumeButton);
        buttonRow.setAlignment(Pos.CENTER);

        // Resilience note — small line below the buttons explaining the
        // auto-resume behavior. Hidden by default.
        resilienceNote = new javafx.scene.control.Label(
                "Safe to go offline \u2014 the upload auto-resumes, and picks up where it "
                + "left off if you close and reopen the project.");
        resilienceNote.setWrapText(true);
        resilienceNote.setAlignment(Pos.CENTER);
        resilienceNote.setTextAlignment(TextAlignment.CENTER);
        resilienceNote.setMaxWidth(400);
        resilienceNote.getStyleClass().addAll("text", "text-muted");
        resilienceNote.setVisible(false);
        resilienceNote.setManaged(false);

        getChildren().addAll(progressHeader, subHeader, progressBar.getStackPane(), buttonRow, resilienceNote);

        // Add margin to the progress bar
        VBox.setMargin(progressBar.getStackPane(), new Insets(10, 0, 0, 0));
        // Margin for button row and resilience note
        VBox.setMargin(buttonRow, new Insets(20, 0, 0, 0));
        VBox.setMargin(resilienceNote, new Insets(30, 0, 0, 0));

        // Add margin to the exitAfterSubmit container if present
        if (showExitAfterSubmit) {
            exitAfterSubmitContainer = getExitAfterSubmit();
            VBox.setMargin(exitAfterSubmitContainer, new Insets(30, 0, 0, 0));
            getChildren().add(exitAfterSubmitContainer);
        }
    }

    private VBox getExitAfterSubmit() {
        VBox box = new VBox(15);
        box.setPadding(new Insets(0));
        box.setAlignment(Pos.CENTER);

        final Label label = new Label("(after submitting, the app will automatically close)");
        label.setWrapText(true);
        label.setAlignment(Pos.CENTER);
        label.getStyleClass().addAll("text", "accent");

        exitAfterSubmit = new CheckBox("Minimize & close app when complete.");
        exitAfterSubmit.setOnAction(e -> {
            if (exitAfterSubmit.isSelected()) {
                // Update label and start countdown
                label.setText("We will email you a receipt. Minimizing in: 5");
                box.getChildren().add(label);
                // Count down once per second, then minimize if still selected
                new Thread(() -> {
                    try {
                        for (int i = 4; i >= 0; i--) {
                            int count = i;
                            Thread.sleep(1000);
                            Platform.runLater(() -> label.setText("We will email you a receipt. Minimizing in: " + count));
                        }
                        // The checkbox is checked again after the countdown, so unticking during
                        // the wait stops the minimize; an earlier countdown thread is not stopped
                        // and still minimizes if the box is ticked again later.
                        if (exitAfterSubmit()) {
                            Platform.runLater(() -> {
                                box.getChildren().remove(label);
                                AppUtils.minimizeTopmostWindow(this);
                            });
                        }
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        Platform.runLater(() -> box.getChildren().remove(label));
                    }
                }).start();
            } else {
                box.getChildren().remove(label);
            }
        });

        box.getChildren().add(exitAfterSubmit);

        return box;
    }

    // Add a method to show/hide the exitAfterSubmit checkbox dynamically
    public void showExitAfterSubmit(boolean show) {
        // Run on the FX thread because it edits the scene graph; it only adds when no container
        // exists and only removes when one does, so repeated calls change nothing.
        Platform.runLater(() -> {
            if (!show && exitAfterSubmitContainer != null) {
                getChildren().remove(exitAfterSubmitContainer);
                exitAfterSubmitContainer = null;
            } else if (show && exitAfterSubmitContainer == null) {
                exitAfterSubmitContainer = getExitAfterSubmit();
                VBox.setMargin(exitAfterSubmitContainer, new Insets(30, 0, 0, 0));
                getChildren().add(exitAfterSubmitContainer);
            }
        });
    }

    public TextProgressBar getProgressBar() {
        return progressBar;
    }

    public void show() {
        if(dialog != null) {
            dialog.show();
        }
    }

    /** Shows or hides the determinate progress bar below the progress text. */
    public void showProgressBar(boolean show) {
        if (progressBar == null) return;
        // This call is not deferred when already on the FX thread, so visibility changes right
        // away; from other threads it is queued.
        if (Platform.isFxApplicationThread()) {
            progressBar.setVisible(show);
        } else {
            Platform.runLater(() -> progressBar.setVisible(show));
        }
    }

    public void setOnCancel(Runnable onCancel) {
        this.onCancel = onCancel;
    }

    /**
     * Set the handler invoked when the user chooses "Resume Later" while closing
     * the window. When non-null, the close-request dialog shows Resume Later /
     * Keep Uploading, plus Cancel Order if a cancel handler is set; picking
     * "Resume Later" fires this runnable and lets the window close without cancelling.
     * Pass null to revert to the classic two-option confirm.
     */
    public void setOnResumeLater(Runnable onResumeLater) {
        this.onResumeLater = onResumeLater;
    }

    /**
     * Set the handler invoked when the user clicks the "Retry now" button.
     */
    public void setOnRetryNow(Runnable onRetryNow) {
        this.onRetryNow = onRetryNow;
    }

    /**
     * Show or hide the "Retry now" button.
     */
    public void showRetryNow(boolean show) {
        javafx.application.Platform.runLater(() -> {
            retryNowButton.setVisible(show);
            retryNowButton.setManaged(show);
        });
    }

    /**
     * Show or hide the "safe to go offline" resilience note below the buttons.
     */
    public void showResilienceNote(boolean show) {
        javafx.application.Platform.runLater(() -> {
            if (resilienceNote != null) {
                resilienceNote.setVisible(show);
                resilienceNote.setManaged(show);
            }
        });
    }

    /**
     * Handler invoked when the user clicks Pause or Resume. The caller decides
     * which based on its own state.
     */
    public void setOnPauseResume(Runnable onPauseResume) {
        this.onPauseResume = onPauseResume;
    }

    /**
     * Show or hide the Pause/Resume button (manual pause toggle).
     */
    public void showPauseResumeButton(boolean show) {
        javafx.application.Platform.runLater(() -> {
            pauseResumeButton.setVisible(show);
            pauseResumeButton.setManaged(show);
        });
    }

    /**
     * Update the Pause/Resume button label to reflect the current manual-pause
     * state. If {@code paused} is true, label becomes "Resume"; otherwise
     * "Pause".
     */
    public void setPaused(boolean paused) {
        javafx.application.Platform.runLater(() -> {
            pauseResumeButton.setText(paused ? "Resume" : "Pause");
        });
    }

    public boolean exitAfterSubmit() {
        return exitAfterSubmit != null && exitAfterSubmit.isSelected();
    }

    public void setHeaderText(String text) {
        Platform.runLater(() -> {
            progressHeader.setText(text);
            // An empty or null header is hidden rather than kept as blank space, although it stays
            // managed and still takes up layout room.
            if(text != null && !text.isEmpty()) {
                progressHeader.setVisible(true);
            } else {
                progressHeader.setVisible(false);
            }
        });
    }

    public void setSubHeaderText(String text) {
        Platform.runLater(() -> {
            subHeader.setText(text);
            if(text != null && !text.isEmpty()) {
                subHeader.setVisible(true);
            } else {
                subHeader.setVisible(false);
            }
        });
    }

    public Label getHeaderLabel() {
        return progressHeader;
    }

    public void setText(String text) {
        progressBar.setProgressText(text);
    }

    public void setTotal(long total) {
        initTracker();
        tracker.setTotal(total);
    }

    public void setProgress(long processed) {
        initTracker();
        tracker.setProgress(processed);
    }

    /** Directly set a determinate progress fraction (0.0–1.0). Runs on FX thread. */
    public void setProgress(double fraction) {
        // The fraction is clamped to the range 0 to 1, so -1 never switches the bar to
        // indeterminate here; use setProgressIndeterminate for that.
        Platform.runLater(() -> progressBar.setProgress(Math.min(1.0, Math.max(0.0, fraction))));
    }

    public void setProgressIndeterminate(boolean indeterminate) {
        initTracker();
        if (indeterminate) {
            // Use the underlying ProgressBar to set indeterminate
            tracker.getProgressBar().setProgress(-1.0);
        } else {
            tracker.getProgressBar().setProgress(0.0);
        }
    }

    public void addProgress(long val) {
        initTracker();
        tracker.bytesProcessed(val);
    }

    public void close() {
        if(dialog != null) {
            dialog.close();
        }
        // Closing the pane also finishes the tracker, but only if one was ever created.
        if(tracker != null) {
            tracker.done();
        }
    }

    public void setUseFileAttributesForLabels(boolean useFileAttributes) {
        initTracker();
        tracker.useFileAttributesForLabels(useFileAttributes);
    }

    public ProgressTracker getTracker() {
        if(tracker == null) {
            initTracker();
        }
        return tracker;
    }

    /**
     * The tracker is created lazily on first use, with a total of 0, and drives the same progress
     * bar; all tracker-based setters go through here.
     */
    private void initTracker() {
        if(tracker == null) {
            tracker = new ProgressTracker(0, progressBar, true);
        }
    }

    private void setDialog(Stage dialog) {
        this.dialog = dialog;
    }

    /**
     * Clears all existing children and replaces them with a success message label.
     * @param text the success message to display
     * @param textLine2 an optional second line, or null
     */
    public void showSuccess(String text, String textLine2) {
        // Remove all children
        getChildren().clear();
        // Add a single label with success styling
        Label label = new Label(text);
        label.setAlignment(Pos.CENTER);
        label.setTextAlignment(TextAlignment.CENTER);
        label.getStyleClass().addAll("text", "success", "title-4");
        label.setWrapText(true);
        getChildren().add(label);
        // Optionally add a second line
        if(textLine2 != null) {
            label = new Label(textLine2);
            label.setAlignment(Pos.CENTER);
            label.setWrapText(true);
            label.setTextAlignment(TextAlignment.CENTER);
            getChildren().add(label);
        }
        setPadding(new Insets(100, 40, 20, 40));
    }

    public void setCancelTitle(String cancelTitle) {
        this.cancelTile = cancelTitle;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    /**
     * Handle a request to close the dialog. Returns true if the close should
     * proceed; returns false otherwise (caller should consume the event).
     *
     * Paths:
     *  - onResumeLater set: three-option dialog
     *    (Cancel Order / Resume Later / Keep Uploading).
     *  - onResumeLater not set: classic two-option
     *    confirm that fires onCancel on YES.
     */
    private boolean handleUserCloseRequest() {
        // No handlers -> allow close immediately
        if(onCancel == null && onResumeLater == null) return true;

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        AppUtils.applyDialogStyles((Dialog)alert);
        // An owner is set only once the pane is in a dialog, so the alert stays on top of the
        // progress window.
        if(dialog != null) alert.initOwner(dialog);
        alert.setHeaderText(null);

        if(onResumeLater != null) {
            // Three-option dialog
            alert.setTitle("Upload In Progress");
            alert.setContentText(
                "Your order upload is still in progress.\n\n"
                + "You can cancel this order, or stop now and resume the upload "
                + "later by reopening the project.");

            javafx.scene.control.ButtonType resumeLater = new javafx.scene.control.ButtonType("Resume Later");
            javafx.scene.control.ButtonType keepGoing   = new javafx.scene.control.ButtonType("Keep Uploading",
                    javafx.scene.control.ButtonBar.ButtonData.CANCEL_CLOSE);
            // Without a cancel handler, the three-option dialog drops Cancel Order and offers only
            // Resume Later and Keep Uploading.
            javafx.scene.control.ButtonType cancelOrder = onCancel != null ? new javafx.scene.control.ButtonType("Cancel Order") : null;

            if(cancelOrder != null) {
                alert.getButtonTypes().setAll(cancelOrder, resumeLater, keepGoing);
            } else {
                alert.getButtonTypes().setAll(resumeLater, keepGoing);
            }

            java.util.Optional<javafx.scene.control.ButtonType> result = alert.showAndWait();
            // Only an explicit Cancel Order choice runs onCancel; closing the alert any other way
            // gives Keep Uploading or an empty result and keeps the window open.
            if(cancelOrder != null && result.isPresent() && result.get() == cancelOrder) {
                if(onCancel != null) onCancel.run();
                return true;
            }
            if(result.isPresent() && result.get() == resumeLater) {
                if(onResumeLater != null) onResumeLater.run();
                return true;
            }
            return false;
        }

        // Classic two-option path (generic dialogs without resume capability).
        alert.setTitle(cancelTile);
        alert.setContentText(cancelMessage);
        alert.getButtonTypes().setAll(javafx.scene.control.ButtonType.YES, javafx.scene.control.ButtonType.NO);
        java.util.Optional<javafx.scene.control.ButtonType> result = alert.showAndWait();
        // If onCancel is null, YES still returns false, so the window cannot close this way unless
        // a cancel handler exists.
        if (result.isPresent() && result.get() == javafx.scene.control.ButtonType.YES && onCancel != null) {
            onCancel.run();
            return true;
        }
        return false;
    }

    public static ProgressPane createInDialog(Window owner, String title, boolean showExitAfterSubmit, Runnable onCancel) {
        TextProgressBar progressBar = new TextProgressBar();
        ProgressPane pane = new ProgressPane(progressBar,showExitAfterSubmit, onCancel);
        Scene scene = new Scene(pane);
        AppUtils.applyAppStyles(scene);
        Stage dialog = new Stage(StageStyle.UTILITY);
        AppUtils.addIcons(dialog);
        dialog.setScene(scene);
        dialog.setTitle(title != null ? title : "");
        // Fixed 500x560 and not resizable; the labels cap at 400 wide and the bar's minimum is
        // 400, which fits inside the 40-pixel padding on each side.
        dialog.setWidth(500);
        dialog.setHeight(560);
        dialog.setResizable(false);

        // Use Modality.NONE so the progress dialog doesn't block its owner window.
        dialog.initModality(Modality.NONE);

        // Returning false from handleUserCloseRequest consumes the event so the window stays open;
        // true lets the close go ahead after any handler has run.
        dialog.setOnCloseRequest(we -> {
            // Ask for confirmation; keep the window open if the user declines
            if(!pane.handleUserCloseRequest()) {
                we.consume();
            }
        });

        // If an owner is provided, set it as the owner for proper centering
        if (owner != null) {
            dialog.initOwner(owner);
            AppUtils.centerStageToWindow(dialog, owner);
        }
        pane.setDialog(dialog);
        return pane;
    }
}
