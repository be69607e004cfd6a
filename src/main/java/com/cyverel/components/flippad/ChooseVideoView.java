package com.cyverel.components.flippad;

import java.io.File;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

/**
 * Wizard step for choosing the video. Shows the shared {@link VideoDisplay}
 * with a button to choose or change the clip.
 */
public class ChooseVideoView extends BorderPane implements WizardView {

    private final FlipPadController controller;
    private final VideoDisplay videoDisplay;

    private final Button actionButton;
    private final Label noteLabel;
    private final VBox bottomBox;

    /**
     * The VideoDisplay is shared with other steps, so this view attaches it when shown and
     * detaches it when hidden.
     */
    public ChooseVideoView(
            final FlipPadDesigner designer,
            final FlipPadController controller,
            final VideoDisplay videoDisplay) {

        this.controller = controller;
        this.videoDisplay = videoDisplay;

        setCenter(videoDisplay);

        actionButton = new Button("Choose Video");
        actionButton.getStyleClass().add("action-button");
        actionButton.setOnAction(e -> controller.loadVideo());
        // The same button either sits in the video placeholder or goes below the video;
        // showEmptyState and showChosenState move it between the two.
        videoDisplay.enablePlaceholderChoose(actionButton, () -> controller.loadVideo());

        noteLabel = new Label("A horizontal video of at least 7 seconds works best.");
        noteLabel.setStyle("-fx-text-fill: #8A8078; -fx-padding: 5 0 0 0;");

        bottomBox = new VBox(10, noteLabel);
        bottomBox.setAlignment(Pos.CENTER);
        bottomBox.setPadding(new Insets(20, 0, 0, 0));
        setBottom(bottomBox);

        videoDisplay.addMediaLoadedListener(new VideoDisplay.MediaLoadedListener() {
            @Override public void mediaLoaded(VideoDisplay.VideoMediaInfo info) {
                showChosenState();
                designer.onAssetSelected();
            }
            // Load failures are ignored here, so the view stays in its current state.
            @Override public void mediaLoadFailed(File videoFile, ErrorCode errorCode) {
            }
        });
    }

    private void showEmptyState() {
        actionButton.setText("Choose Video");
        videoDisplay.setEmptyState(true);
        // A node can have only one parent, so the button is taken out of the bottom box before the
        // placeholder shows it.
        bottomBox.getChildren().remove(actionButton);
        videoDisplay.showButtonInPlaceholder();
    }

    private void showChosenState() {
        actionButton.setText("Change Video");
        videoDisplay.setEmptyState(false);
        videoDisplay.removeButtonFromPlaceholder();
        // The check keeps the button from being added twice when this state is shown again; it
        // goes above the note label.
        if (!bottomBox.getChildren().contains(actionButton)) {
            bottomBox.getChildren().add(0, actionButton);
        }
    }

    @Override public Node getViewNode() { return this; }
    @Override public String getTitle() { return "Choose Your Video"; }

    @Override
    public void onShow() {
        // Reattach in case onHide() previously removed it.
        if (getCenter() == null) setCenter(videoDisplay);

        if (controller.getVideoPath() != null) {
            showChosenState();
        } else {
            showEmptyState();
        }

        // Mark the controller as choosing a video and rewind the preview to the start.
        controller.setChoosingVideo(true);
        // Rewinds every time the step is shown, even when the video was already chosen.
        videoDisplay.seekToSecond(0);
    }

    @Override
    public void onHide() {
        // Take the button out of the placeholder.
        videoDisplay.removeButtonFromPlaceholder();

        // Detach the shared VideoDisplay from this view.
        setCenter(null);

        // Tell the controller we are no longer choosing a video.
        controller.setChoosingVideo(false);
    }
}
