/*
 * Runs a modal support dialog with two form tabs. On submit it validates the selected form, swaps
 * the dialog body for a status panel, builds a support bundle, uploads it to B2 and then sends an
 * email or callback ticket that carries the uploaded file name. Each stage is a JavaFX Task on its
 * own thread, and the next stage starts from the previous stage's success handler. On failure,
 * each stage updates the status label and shows a slide-in error notification. submitLabel and
 * selectedView are set in handleSubmit and read by the later stages.
 */
package com.cyverel.components.support;

import atlantafx.base.controls.Notification;
import atlantafx.base.util.Animations;

import com.cyverel.ApplicationController;
import com.cyverel.components.TextProgressBar;
import com.cyverel.io.B2Handler;
import com.cyverel.utils.AppUtils;
import com.cyverel.utils.ProgressTracker;

import java.io.File;
import java.util.Map;

import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2OutlinedAL;

/**
 * Uses a StackPane root so that error notifications can be layered over the BorderPane content.
 */
public class SupportView extends StackPane {
    private TabPane tabPane;
    private Label submitLabel;
    private CheckBox exitAfterSubmit;
    /**
     * Created only by showAndWait; while it is null, Close does nothing.
     */
    private Stage window;
    private BorderPane container;
    private CallbackView callbackView;
    private CreateTicketView createTicketView;
    /**
     * The form that was selected when Submit was pressed; the ticket stage and hideNotification
     * both read it.
     */
    private SupportViewComponent selectedView;
    /**
     * Tracks the visible error notification so that showError can remove it before adding a new
     * one, which keeps at most one on screen.
     */
    private Notification activeErrorNotification;

    public SupportView() {
        buildView();
    }

    private void buildView() {
        container = new BorderPane();

        // Top panel
        Label label = new Label("We have a very small support team (currently one person), so we appreciate your patience while waiting for our response.");
        label.setPadding(new Insets(20, 20, 0, 20));
        label.setWrapText(true);
        container.setTop(label);

        // Center panel
        createTicketView = new CreateTicketView();
        callbackView = new CallbackView();
        // handleSubmit casts each tab's content to SupportViewComponent, so any tab added here
        // must implement that interface.
        tabPane = new TabPane(new Tab("Email Ticket", createTicketView),
                new Tab("Request Callback", callbackView));
        tabPane.setPadding(new Insets(20));
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        container.setCenter(tabPane);

        // Bottom panel
        HBox hbox = new HBox(15);
        hbox.setAlignment(Pos.CENTER_RIGHT);
        hbox.setPadding(new Insets(20));
        Button submit = new Button("Submit Request");
        submit.setOnAction(e -> handleSubmit());
        Button cancel = new Button("Close");
        cancel.setOnAction(e -> handleCancel());
        hbox.getChildren().addAll(submit, cancel);
        hbox.setPadding(new Insets(0, 20, 20, 20));
        container.setBottom(hbox);

        getChildren().add(container);
    }

    private void handleSubmit() {
        // Takes the content of the currently selected tab, so the form that is submitted is
        // whichever tab is showing.
        selectedView = (SupportViewComponent) ((Tab)tabPane.getSelectionModel().getSelectedItem()).getContent();
        if (!selectedView.validateForm()) {
            showError(selectedView.getValidationErrors());
            return;
        }

        // The collector supplies the progress bar, the project and video choices, and the bundle
        // itself.
        ProjectDataCollector pdc = selectedView.getProjectDataCollector();


        VBox box = new VBox(15);
        box.setPadding(new Insets(40));
        box.setAlignment(Pos.CENTER);
        setAlignment(box, Pos.CENTER);
        submitLabel = new Label();
        submitLabel.setAlignment(Pos.CENTER);
        submitLabel.setTextAlignment(TextAlignment.CENTER);
        submitLabel.getStyleClass().addAll("text", "title-4");
        submitLabel.setWrapText(true);
        submitLabel.setMinWidth(Region.USE_PREF_SIZE);
        submitLabel.setMaxWidth(500);
        // Clearing the top and bottom removes the Submit and Close buttons, so the request cannot
        // be submitted twice from this view.
        container.setCenter(box);
        container.setTop(null);
        container.setBottom(null);
        String statusText = "Collecting application logs...";
        if (pdc.includeProject()) {
            statusText = "Collecting project details and logs...";
        }
        submitLabel.setText(statusText);
        box.getChildren().add(submitLabel);
        box.getChildren().add(getProgressBar(pdc).getStackPane());
        box.getChildren().add(getExitAfterSubmit());

        // The window is read here on the FX thread and captured for includeVideo, which runs in
        // the deferred step below.
        Window w = getScene().getWindow();

        // Posted with runLater so the status panel is in place before includeVideo is asked and
        // bundle collection begins.
        Platform.runLater(() -> {
            boolean includeVideo = false;
            if (pdc.includeProject()) {
                includeVideo = pdc.includeVideo(w);
            }
            backup(includeVideo, pdc);
        });

    }

    /**
     * The bar belongs to the collector, and uploadBackup reuses this same instance to show upload
     * progress.
     */
    private TextProgressBar getProgressBar(ProjectDataCollector pdc) {
        TextProgressBar bar = pdc.getProgressBar();
        bar.setMinWidth(400);
        bar.setMinHeight(30);
        return bar;
    }

    /**
     * Builds the checkbox whose state the ticket stage reads to decide between exiting the app and
     * showing the success message.
     */
    public VBox getExitAfterSubmit() {
        VBox box = new VBox(15);
        box.setPadding(new Insets(20));
        box.setAlignment(Pos.CENTER);

        Label label = new Label("(after submitting the ticket, the app will automatically close)");
        label.setWrapText(true);
        label.setAlignment(Pos.CENTER);
        label.getStyleClass().addAll("text", "accent");

        exitAfterSubmit = new CheckBox("Close app after the ticket has been submitted.");
        exitAfterSubmit.setPadding(new Insets(20));

        exitAfterSubmit.setOnAction(event -> {
            if (exitAfterSubmit.isSelected()) {
                // The contains check stops repeated toggling from adding the label twice; JavaFX
                // rejects duplicate children in a parent.
                if (!box.getChildren().contains(label)) {
                    box.getChildren().add(label);

                }
            } else {
                box.getChildren().remove(label);
            }
        });

        box.getChildren().add(exitAfterSubmit);
        return box;

    }

    private void handleCancel() {
        if (window != null) {
            window.close();
        }
    }

    /**
     * Stage one builds the bundle off the FX thread. A null bundle skips the upload, and the
     * ticket is sent with a null reference instead.
     */
    private void backup(final boolean includeVideo, ProjectDataCollector projectDataCollector) {
        final Task<File> task = new Task<File>() {
            @Override
            protected File call() throws Exception {
                return projectDataCollector.getSupportBundle(includeVideo);
            }
        };

        // If the task fails we need to notify the user:
        task.setOnFailed(event -> {
            Throwable ex = event.getSource().getException();
            if (ex != null) {
                ex.printStackTrace();
            }
            Platform.runLater(() -> {
                submitLabel.setText("There was an error collecting support data.");
                showError("There was an error collecting support data.");
            });
        });

        task.setOnSucceeded(event -> {
            File backup = task.getValue();
            if (backup != null) {
                uploadBackup(backup, projectDataCollector.getProgressBar());
            } else {
                submitTicketAsync(null);
            }
        });

        // Starting the thread runs call(), and Task then invokes the success or failure handler on
        // the FX thread.
        Thread backupThread = new Thread(task);
        backupThread.start();
    }

    /**
     * Stage two uploads the bundle and then hands its file name to the ticket stage.
     */
    private void uploadBackup(final File backup, ProgressBar progressBar) {
        // Resets the bar, which still shows the progress from bundle collection.
        progressBar.setProgress(0.0);
        // Now we need to upload the backup to B2.
        final ProgressTracker handler = new ProgressTracker(backup.length(), progressBar, true);
        handler.useFileAttributesForLabels(true);

        final Task<String> task = new Task<String>() {
            @Override
            protected String call() throws Exception {
                try {
                    // call() runs on a worker thread, so the label change is posted to the FX
                    // thread.
                    Platform.runLater(() -> submitLabel.setText("Uploading project details and logs..."));

                    // Credentials are looked up under "support", and the returned map must contain
                    // key_id, app_key and bucket_id.
                    Map<String, String> b2Creds = B2Handler.getB2Credentials("support");
                    String keyId = b2Creds.get("key_id");
                    String appKey = b2Creds.get("app_key");
                    String bucketId = b2Creds.get("bucket_id");

                    // Uploads under the bundle's own file name, which call() returns and the
                    // ticket uses as its reference.
                    final B2Handler b2Handler = new B2Handler.Builder().fileToUpload(backup).
                            bucket(bucketId, backup.getName()).
                            progressTracker(handler).
                            build();

                    b2Handler.upload(keyId, appKey);
                    return backup.getName();
                } catch (final Exception e1) {
                    throw e1;
                }
            }
        };

        // If the task fails we need to notify the user:
        task.setOnFailed(event -> {
            // The tracker is finished on both failure and success, so it does not stay in
            // progress.
            handler.done();
            Throwable ex = event.getSource().getException();
            if (ex != null) {
                ex.printStackTrace();
            }
            Platform.runLater(() -> {
                submitLabel.setText("There was an error uploading your project data.");
                showError("There was an error uploading your project data.");
            });
        });

        task.setOnSucceeded(event -> {
            handler.done();
            // The local bundle is deleted only after a successful upload; after a failure it stays
            // on disk.
            if (backup != null) {
                // If we got this far delete the backup to reclaim space.
                backup.delete();
            }

            String backupId = task.getValue();
            submitTicketAsync(backupId);
        });

        Thread backupThread = new Thread(task);
        backupThread.start();
    }

    /**
     * Stage three sends the ticket. selectedView is copied to a local on the FX thread before the
     * worker thread reads it.
     */
    private void submitTicketAsync(String backupIdOrUrl) {
        SupportViewComponent currentView = selectedView;
        final Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                SupportTicketClient client = ApplicationController.getInstance().getSupportTicketClient();
                // The version is the formatted compile time. The platform string joins os.name and
                // os.version, so "Linux" and "6.1" give "Linux 6.1".
                String appVersion = AppUtils.getFormattedCompileTime();
                String platform = System.getProperty("os.name") + " " + System.getProperty("os.version");
                // Chooses the ticket type from the form's class. Any other component type sends an
                // email ticket with empty name, email and message fields.
                if (currentView instanceof CreateTicketView) {
                    CreateTicketView ctv = (CreateTicketView) currentView;
                    client.sendEmailTicket(ctv.getName(), ctv.getEmail(), ctv.getMessageText(), backupIdOrUrl, appVersion, platform);
                } else if (currentView instanceof CallbackView) {
                    CallbackView cbv = (CallbackView) currentView;
                    client.sendCallbackTicket(cbv.getName(),
                                            cbv.getEmail(),
                                            cbv.getPhone(),
                                            cbv.getAvailability(),
                                            cbv.getTimeZone(),
                                            cbv.getNote(),
                                            backupIdOrUrl, appVersion, platform);
                } else {
                    client.sendEmailTicket("", "", "",
                                            backupIdOrUrl,
                                            appVersion, platform);
                }
                return null;
            }
        };

        // If the task fails we need to notify the user:
        task.setOnFailed(event -> {
            Throwable ex = event.getSource().getException();
            if (ex != null) {
                ex.printStackTrace();
            }
            Platform.runLater(() -> {
                submitLabel.setText("There was an error submitting your support request.");
                showError("There was an error submitting your support request.");
            });
        });

        task.setOnSucceeded(event -> Platform.runLater(() -> {
             // If the exit after submit was selected then exit the application.
            if(exitAfterSubmit != null && exitAfterSubmit.isSelected()) {
                ApplicationController.getInstance().exit();
            } else {
                showSuccess();
            }
        }));

        Thread submitThread = new Thread(task);
        submitThread.start();
    }

    /**
     * Replaces only the center; the top and bottom stay empty after submit, so the dialog shows no
     * buttons.
     */
    private void showSuccess() {
        VBox box = new VBox(15);
        Label label = new Label("Your request has been submitted. Our typical response time is 1 business day.");
        label.setAlignment(Pos.CENTER);
        label.setTextAlignment(TextAlignment.CENTER);
        label.getStyleClass().addAll("text", "success", "title-4");
        label.setWrapText(true);
        box.getChildren().add(label);

        label = new Label("We have a very small support team (currently one person), so we appreciate your patience while waiting for our response.");
        label.setAlignment(Pos.CENTER);
        label.setWrapText(true);
        label.setTextAlignment(TextAlignment.CENTER);
        box.getChildren().add(label);

        // The large top inset places the message lower in the 680-pixel-high scene.
        box.setPadding(new Insets(200, 40, 20, 40));

        container.setCenter(box);
    }

    /**
     * Shows a notification that slides in, sizes itself to its text and hides itself after five
     * seconds unless it is closed sooner.
     */
    private void showError(String error) {
        if (activeErrorNotification != null) {
            getChildren().remove(activeErrorNotification);
            activeErrorNotification = null;
        }

        final Notification msg = new Notification(error, new FontIcon(Material2OutlinedAL.INFO));
        activeErrorNotification = msg;
        msg.getStyleClass().addAll("elevated-1", "danger");
        msg.setPrefHeight(Region.USE_PREF_SIZE);
        msg.setMaxHeight(Region.USE_PREF_SIZE);

        // Calculate the width needed for the text:
        Text tempText = new Text(error);

        // Text width plus room for the icon and padding:
        double textWidth = tempText.getLayoutBounds().getWidth() + 100;

        // The maximum size we'll allow the text to get is 350:
        double w = Math.min(textWidth, 350);

        // The width is the text width plus 100, capped at 350. A 180 px message gives 280, and a
        // 400 px message gives 500, which is cut to 350. Pref and max are both set so the
        // StackPane does not stretch it.
        msg.setPrefWidth(w);
        msg.setMaxWidth(w);

        StackPane.setAlignment(msg, Pos.TOP_CENTER);
        StackPane.setMargin(msg, new Insets(10, 10, 0, 0));
        // The close button and the five-second timer both hide through hideNotification, so both
        // play the same slide-out and cleanup.
        msg.setOnClose(e -> hideNotification(msg));

        getChildren().add(msg);
        Animations.slideInDown(msg, Duration.millis(250)).playFromStart();

        PauseTransition delay = new PauseTransition(Duration.seconds(5));
        delay.setOnFinished(event -> {
        // Skips notifications that are no longer present, such as one that was replaced by a newer
        // error or already hidden.
        if (getChildren().contains(msg)) {
            hideNotification(msg);
        }
        });
        delay.playFromStart();
    }

    /**
     * Slides the notification out and removes it only when the animation finishes.
     * activeErrorNotification is cleared only if it still points to this message, so a newer
     * notification keeps its reference. The form's error outline is then removed.
     */
    private void hideNotification(Notification msg) {
        if (msg == null) {
            return;
        }

        Timeline out = Animations.slideOutUp(msg, Duration.millis(250));
        out.setOnFinished(event -> {
            getChildren().remove(msg);
            if (msg == activeErrorNotification) {
                activeErrorNotification = null;
            }
            if (selectedView != null) {
                selectedView.removeErrorOutline();
            }
        });
        out.playFromStart();
    }

    /**
     * Creates a window-modal stage owned by parent, with this view as the 600x680 scene root. It
     * calls show(), so it returns without waiting for the dialog to close.
     */
    public void showAndWait(Window parent) {
        window = new Stage();
        AppUtils.addIcons(window);

        window.initModality(Modality.WINDOW_MODAL);
        window.initOwner(parent);
        Scene scene = new Scene(this, 600, 680);
        AppUtils.applyAppStyles(scene);
        window.setScene(scene);
        window.show();
    }

    /**
     * Contract for each tab: validateForm is called before getValidationErrors is shown,
     * getProjectDataCollector feeds the submit pipeline, and removeErrorOutline runs when an error
     * notification is hidden.
     */
    public interface SupportViewComponent {
        void removeErrorOutline();
        boolean validateForm();
        ProjectDataCollector getProjectDataCollector();
        String getValidationErrors();
    }
}
