/*
 * A wizard step for choosing a clip's end point on a slider placed under a video display. The
 * constructor builds the frame-step buttons, the slider, a header with a legend or low-frame-rate
 * warning, and a "recommended time" checkbox. onShow works out the allowed and recommended ranges
 * from the controller's start time and frame rates, then restores or defaults the end time. Slider
 * changes go back through controller.handleEndTimeChanged, and the checkbox switches the slider
 * between the whole video and the recommended range via updateSliderBounds. The two ignore flags
 * stop the listeners from reacting while onShow or a checkbox revert changes values in code.
 */
package com.cyverel.components.flippad;

import com.cyverel.components.RestrictedSlider;
import com.cyverel.utils.AppUtils;
import com.cyverel.utils.NotificationFactory;

import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import org.kordamp.ikonli.Ikon;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2AL;

public class EndTimeView extends BorderPane implements WizardView {

    private final VideoDisplay videoDisplay;
    private final FlipPadController controller;
    private final RestrictedSlider restrictedSlider;

    private VBox controlsBox;
    private StackPane infoStack;
    private Label warningLabel;
    private HBox legendBox;
    private HBox restrictedKeyItem;
    private HBox warningKeyItem;
    private CheckBox recommendedTimeOnlyCheckBox;
    private Separator separator;

    /**
     * fullDuration, recMin and recMax are set only in onShow and then read by the checkbox handler
     * and updateSliderBounds, so those rely on onShow having run first.
     */
    private double fullDuration;
    private double recMin;
    private double recMax;

    /**
     * Set for the whole of onShow so its repeated setValue calls don't each reach the controller;
     * onShow reports the final value once at its end instead.
     */
    private boolean ignoreListener = false;
    /**
     * Blocks the checkbox listener while onShow restores the saved selection and while a cancelled
     * prompt unchecks the box, so neither case reopens the confirmation dialog.
     */
    private boolean ignoreCheckboxEvent = false;

    public EndTimeView(VideoDisplay videoDisplay, FlipPadController controller) {
        this.videoDisplay = videoDisplay;
        this.controller = controller;

        restrictedSlider = new RestrictedSlider();
        restrictedSlider.valueProperty().addListener((obs, oldVal, newVal) -> {
            if (ignoreListener) return;
            // Changes made during a drag are skipped here, and the mouse-release handler below
            // sends the value where the drag ends. Button and code-driven changes are forwarded at
            // once.
            if (!restrictedSlider.isValueChanging()) {
                controller.handleEndTimeChanged(newVal.doubleValue());
            }
        });
        restrictedSlider.setOnMouseReleased(e -> controller.handleEndTimeChanged(restrictedSlider.getValue()));
        restrictedSlider.setMaxWidth(Double.MAX_VALUE);
        restrictedSlider.showTickLabelsProperty().set(true);
        restrictedSlider.showTickMarksProperty().set(true);
        // These tick settings only apply at first; updateSliderBounds replaces the major tick unit
        // to fit the current range.
        restrictedSlider.setMajorTickUnit(5);
        restrictedSlider.setMinorTickCount(4);
        restrictedSlider.setLabelFormatter(AppUtils.getTimeStringConverter());
        restrictedSlider.setStyle("-fx-font-size: 14px;");

        // --- 1. BOTTOM CONTROLS ---
        HBox controlRow = new HBox(10);
        controlRow.setAlignment(Pos.CENTER);
        controlRow.setMaxWidth(Double.MAX_VALUE);
        controlRow.setPadding(new Insets(0, 10, 0, 10));

        Button rewindBtn = createButton("", Material2AL.FAST_REWIND, ContentDisplay.GRAPHIC_ONLY);
        // adjustSlider takes a count of video frames, so these buttons move by 20 frames and the
        // step buttons by 1 frame.
        rewindBtn.setOnAction(e -> adjustSlider(-20));
        Button stepBackBtn = createButton("Step", Material2AL.ARROW_LEFT, ContentDisplay.LEFT);
        stepBackBtn.setOnAction(e -> adjustSlider(-1));
        HBox.setMargin(stepBackBtn, new Insets(0, 15, 0, 0));
        HBox.setHgrow(restrictedSlider, Priority.ALWAYS);
        Button stepFwdBtn = createButton("Step", Material2AL.ARROW_RIGHT, ContentDisplay.RIGHT);
        stepFwdBtn.setOnAction(e -> adjustSlider(1));
        HBox.setMargin(stepFwdBtn, new Insets(0, 0, 0, 15));
        Button ffBtn = createButton("", Material2AL.FAST_FORWARD, ContentDisplay.GRAPHIC_ONLY);
        ffBtn.setOnAction(e -> adjustSlider(20));
        controlRow.getChildren().addAll(rewindBtn, stepBackBtn, restrictedSlider, stepFwdBtn, ffBtn);

        // --- 2. HEADER ROW ---
        HBox headerRow = new HBox(10);
        headerRow.setAlignment(Pos.CENTER);

        // A. Legend / Warning
        Rectangle restrictedRect = new Rectangle(12, 12, Color.web("#ffcccc"));
        restrictedRect.setStroke(Color.web("#ff6666"));
        Label restrictedLbl = new Label("Before starting point plus minimum frames");
        restrictedLbl.getStyleClass().add("small-label");
        restrictedKeyItem = new HBox(5, restrictedRect, restrictedLbl);
        restrictedKeyItem.setAlignment(Pos.CENTER_LEFT);

        Rectangle warningRect = new Rectangle(12, 12, Color.web("#fff3cd"));
        warningRect.setStroke(Color.web("#ffcc00"));
        Label warningLbl = new Label("May be choppy");
        warningLbl.getStyleClass().add("small-label");
        warningKeyItem = new HBox(5, warningRect, warningLbl);
        warningKeyItem.setAlignment(Pos.CENTER_LEFT);

        legendBox = new HBox(15);
        legendBox.setAlignment(Pos.CENTER);

        warningLabel = new Label("⚠ Low Frame Rate: your flip animation may be choppy.");
        warningLabel.getStyleClass().add("warning-label");
        warningLabel.setStyle("-fx-text-fill: #e67e22; -fx-font-weight: bold;");
        warningLabel.setVisible(false);

        // Legend and warning label share one stacked cell, and updateHeaderState shows only one of
        // them.
        infoStack = new StackPane(legendBox, warningLabel);
        infoStack.setAlignment(Pos.CENTER);

        // B. Checkbox
        separator = new Separator(Orientation.VERTICAL);
        separator.setMaxHeight(15);

        recommendedTimeOnlyCheckBox = new CheckBox("Show only recommended time");
        // Any user toggle runs the bounds logic and then refreshes the header so the legend row
        // hides or shows to match the new mode.
        recommendedTimeOnlyCheckBox.selectedProperty().addListener((obs, oldVal, isSelected) -> {
            if (ignoreCheckboxEvent) return;
            handleRecommendedCheckboxChange(isSelected);
            updateHeaderState();
        });

        headerRow.getChildren().addAll(infoStack, separator, recommendedTimeOnlyCheckBox);

        // When the slider reports that its value entered or left the warning span, the header
        // swaps the legend for the warning text or back.
        restrictedSlider.warningActiveProperty().addListener((obs, oldVal, active) -> {
            updateHeaderState();
        });

        controlsBox = new VBox(10);
        controlsBox.getChildren().addAll(headerRow, controlRow);
        controlsBox.setAlignment(Pos.CENTER);
        controlsBox.setPadding(new Insets(15, 20, 35, 20));

        // Add to Bottom
        setBottom(controlsBox);
    }

    /**
     * The recommended-only view hides the info area and separator and also unmanages them so they
     * take no layout space. Otherwise the warning label replaces the legend whenever the slider's
     * warning is active.
     */
    private void updateHeaderState() {
        boolean warningActive = restrictedSlider.isWarningActive();
        boolean cleanView = recommendedTimeOnlyCheckBox.isSelected();

        if (cleanView) {
            infoStack.setVisible(false);
            infoStack.setManaged(false);
            separator.setVisible(false);
            separator.setManaged(false);
        } else {
            infoStack.setVisible(true);
            infoStack.setManaged(true);
            separator.setVisible(true);
            separator.setManaged(true);

            if (warningActive) {
                legendBox.setVisible(false);
                warningLabel.setVisible(true);
            } else {
                legendBox.setVisible(true);
                warningLabel.setVisible(false);
            }
        }
    }

    private void handleRecommendedCheckboxChange(boolean isSelected) {
        if (isSelected) {
            // If currently at or beyond safe limit, prompt user
            double currentVal = restrictedSlider.getValue();
            // The 0.001 tolerance makes a value sitting right at recMax count as beyond it, so
            // e.g. recMax 14 and value 13.9995 still trigger the prompt.
            if (currentVal >= recMax - 0.001) {
                String msg = "Switching to recommended time will move your end point to the safe limit. Do you want to continue?";
                ButtonType[] btns = {new ButtonType("Yes, Continue"), new ButtonType("Cancel")};
                Optional<ButtonType> result = NotificationFactory.builder()
                        .buttons(btns)
                        .type(Alert.AlertType.CONFIRMATION)
                        .title("Adjust End Time?")
                        .message(msg)
                        .show();

                if (result.isPresent() && result.get() == btns[0]) {
                    double safeMax = recMax;
                    // The 0.01 step keeps the end just before the warning start (start 4 gives
                    // recMax 14 and end 13.99), but is skipped when recMax is the video's end. The
                    // clamp keeps the limit from dropping below recMin. updateSliderBounds repeats
                    // this rule, so both places must change together.
                    if (recMax < fullDuration) safeMax -= 0.01;
                    if (safeMax < recMin) safeMax = recMin;

                    // ignoreListener is false here, so this move is forwarded to the controller
                    // before the recommended flag is set.
                    restrictedSlider.setValue(safeMax);
                    controller.setRecommendedTimeOnly(true);
                    updateSliderBounds();
                } else {
                    // Cancel: revert checkbox
                    Platform.runLater(() -> {
                        ignoreCheckboxEvent = true;
                        recommendedTimeOnlyCheckBox.setSelected(false);
                        ignoreCheckboxEvent = false;
                        updateHeaderState();
                    });
                }
            } else {
                controller.setRecommendedTimeOnly(true);
                updateSliderBounds();
            }
        } else {
            controller.setRecommendedTimeOnly(false);
            updateSliderBounds();
        }
    }

    private void adjustSlider(int frames) {
        double frameRate = controller.getVideoFrameRate();
        // A non-positive video rate falls back to 30 fps. At 25 fps, 20 frames gives 0.8 seconds.
        if (frameRate <= 0) frameRate = 30.0;
        double deltaSeconds = (double) frames / frameRate;
        double newValue = restrictedSlider.getValue() + deltaSeconds;
        restrictedSlider.setValue(newValue);
    }

    private Button createButton(String text, Ikon icon, ContentDisplay display) {
        FontIcon iconNode = new FontIcon(icon);
        iconNode.getStyleClass().add("accent");
        Button btn = new Button(text, iconNode);
        // The buttons don't take keyboard focus through traversal.
        btn.setFocusTraversable(false);
        btn.setContentDisplay(display);
        return btn;
    }

    @Override
    public Node getViewNode() {
        return this;
    }

    @Override
    public String getTitle() {
        return "Change Ending Point";
    }

    @Override
    public void onShow() {
        ignoreListener = true;
        ignoreCheckboxEvent = true;

        try {
            // onHide removes the video display, so each showing puts it back as the center.
            if (getCenter() == null) setCenter(videoDisplay);

            // Calculate Logic
            double startTime = controller.getStartTime().toSeconds();
            double videoFps = controller.getVideoFrameRate();
            if (videoFps <= 0) videoFps = 30.0;

            // The shortest allowed clip is 50 video frames: at 25 fps that is 2 seconds, so start
            // 4 gives a minimum end of 6.
            double minDuration = 50.0 / videoFps;
            double minSeconds = startTime + minDuration;
            double warningDuration = 10.0;
            // The warning span begins 10 seconds after the start point.
            double warningStartSeconds = startTime + warningDuration;

            fullDuration = videoDisplay.getDuration();
            // If the video ends before the minimum, the minimum becomes the video's end.
            if (minSeconds > fullDuration) minSeconds = fullDuration;

            boolean hasWarningZone = warningStartSeconds < fullDuration;
            recMin = minSeconds;
            // For start 4 in a 60-second video, recMax is 14. In a 12-second video there is no
            // warning span and recMax is 12.
            recMax = hasWarningZone ? warningStartSeconds : fullDuration;

            legendBox.getChildren().clear();
            legendBox.getChildren().add(restrictedKeyItem);
            if (hasWarningZone) legendBox.getChildren().add(warningKeyItem);

            // Initialize Slider
            restrictedSlider.setMinSelectable(minSeconds);
            restrictedSlider.setMaxSelectable(fullDuration);
            if (hasWarningZone) {
                restrictedSlider.setWarnMin(warningStartSeconds);
                restrictedSlider.setWarnMax(fullDuration);
            } else {
                // With no warning span, both warning bounds go past the video's end.
                restrictedSlider.setWarnMin(fullDuration + 1);
                restrictedSlider.setWarnMax(fullDuration + 1);
            }

            double savedTime = controller.getEndTime().toSeconds();
            double currentRate = controller.getFlipPadFrameRate();
            if (currentRate <= 0) currentRate = 8.0;

            // The default end gives 50 output frames at the flip pad rate, with 8 as the fallback.
            // That is 6.25 seconds after the start at 8 fps. A saved time of 0.01 or less counts
            // as not saved.
            double calculatedDefault = startTime + (50.0 / currentRate);
            double targetTime = (savedTime > 0.01) ? savedTime : calculatedDefault;

            // This first setValue uses the slider's previous bounds. The value is applied again
            // after updateSliderBounds sets the bounds for this showing.
            restrictedSlider.setValue(targetTime);

            recommendedTimeOnlyCheckBox.setVisible(hasWarningZone);
            recommendedTimeOnlyCheckBox.setManaged(hasWarningZone);
            // ignoreCheckboxEvent is still set, so restoring the controller's flag skips the
            // confirmation logic.
            recommendedTimeOnlyCheckBox.setSelected(controller.isRecommendedTimeOnly());

            updateSliderBounds();
            updateHeaderState();

            restrictedSlider.setValue(targetTime);
            videoDisplay.seekToSecond(restrictedSlider.getValue());
            // Because the listener was muted, the controller hears about the end time only here,
            // and only when clamping or defaulting moved it off the saved value.
            if (restrictedSlider.getValue() != savedTime) controller.handleEndTimeChanged(restrictedSlider.getValue());

        } finally {
            ignoreListener = false;
            ignoreCheckboxEvent = false;
        }
    }

    /**
     * Recommended mode limits the slider to recMin up to just under recMax. Otherwise it spans the
     * whole video from 0.
     */
    private void updateSliderBounds() {
        boolean showRecommendedOnly = controller.isRecommendedTimeOnly();

        if (showRecommendedOnly) {
            restrictedSlider.setMin(recMin);
            double safeMax = recMax;
            if (this.recMax < fullDuration) safeMax -= 0.01;
            if (safeMax < recMin) safeMax = recMin;
            restrictedSlider.setMax(safeMax);

            double range = safeMax - recMin;
            // A recommended range under 10 seconds gets 1-second ticks. The full-range units grow
            // with length, so a 120-second video gets 15-second ticks.
            if (range < 10) restrictedSlider.setMajorTickUnit(1);
            else restrictedSlider.setMajorTickUnit(5);
        } else {
            restrictedSlider.setMin(0);
            restrictedSlider.setMax(fullDuration);
            if (fullDuration < 60) restrictedSlider.setMajorTickUnit(5);
            else if (fullDuration < 180) restrictedSlider.setMajorTickUnit(15);
            else restrictedSlider.setMajorTickUnit(30);
        }

        // The current value is pulled inside the new bounds explicitly. In recommended mode this
        // can move the end point and, outside onShow, notify the controller through the value
        // listener.
        double val = restrictedSlider.getValue();
        if (val < restrictedSlider.getMin()) restrictedSlider.setValue(restrictedSlider.getMin());
        if (val > restrictedSlider.getMax()) restrictedSlider.setValue(restrictedSlider.getMax());
    }

    @Override
    public void onHide() {
        // The video display is detached when the step hides, and onShow reattaches it.
        setCenter(null);
    }
}
