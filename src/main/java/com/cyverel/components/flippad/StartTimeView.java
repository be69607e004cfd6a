/*
 * Wizard step for picking the flip pad's start time: an instruction label and the shared playback
 * controls sit at the bottom, and the shared video display is put in the center by onShow and
 * taken out by onHide, which frees it for another parent since a JavaFX node can have only one.
 * onShow then syncs the slider's range and thumb with the controller's stored start time and seeks
 * the video there.
 */
package com.cyverel.components.flippad;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class StartTimeView extends BorderPane implements WizardView {
    private final VideoDisplay videoDisplay;
    private final VideoControls videoControls;
    private final FlipPadController controller;
    private final VBox controlsBox;

    public StartTimeView(VideoDisplay videoDisplay, VideoControls videoControls,
                        FlipPadController controller) {
        this.videoDisplay = videoDisplay;
        this.videoControls = videoControls;
        this.controller = controller;

        Label instructionLabel = new Label("Choose the starting point for your flip pad:");
        instructionLabel.getStyleClass().add("instruction-label");

        controlsBox = new VBox(10);
        controlsBox.setAlignment(Pos.CENTER);
        controlsBox.setPadding(new Insets(15, 100, 40, 100));
        controlsBox.getChildren().addAll(instructionLabel, videoControls);

        setBottom(controlsBox);
    }

    @Override
    public Node getViewNode() {
        return this;
    }

    @Override
    public String getTitle() {
        return "Choose Starting Point";
    }

    @Override
    public void onShow() {
        if (getCenter() == null) {
            setCenter(videoDisplay);
        }

        // The maximum is set before the value because a Slider clamps its value to its range; left
        // at the placeholder maximum of 100, a later start time would be cut to 100 seconds.
        videoControls.setDuration(videoDisplay.getDuration());
        Duration startTime = controller.getStartTime();
        videoControls.setSliderTimeValue(startTime);

        videoDisplay.seekToSecond(startTime.toSeconds());
    }

    @Override
    public void onHide() {
        // Remove video display from wizard when hiding
        setCenter(null);
    }
}
