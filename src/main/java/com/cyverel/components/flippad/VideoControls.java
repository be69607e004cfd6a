/*
 * Playback bar for a video display: rewind, frame-step and fast-forward buttons around a time
 * slider measured in seconds. The constructor subscribes to time updates and media-loaded events,
 * so the slider's maximum follows the video's duration and its thumb follows playback. User input
 * flows the other way: pressing the slider begins a scrub on the shared controller, value changes
 * during the scrub become percentage seeks, and release ends it, while holding a button runs a
 * repeated step until release or exit. The isScrubbing flag keeps playback updates from moving the
 * thumb under the pointer.
 */
package com.cyverel.components.flippad;

import com.cyverel.utils.AppUtils;

import java.io.File;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Slider;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.util.Duration;

import org.kordamp.ikonli.Ikon;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2AL;

public class VideoControls extends HBox implements VideoDisplay.TimeListener {

    private final VideoDisplay videoDisplay;
    private VideoDisplayController controller;
    private Slider timeSlider;

    /**
     * True from a mouse press on the slider until its release; it gates both the value listener's
     * seeks and the playback updates in timeChanged.
     */
    private boolean isScrubbing = false;

    public VideoControls(VideoDisplay videoDisplay) {
        this.videoDisplay = videoDisplay;
        this.controller = videoDisplay.getController();

        // Register this controls component as a time listener
        videoDisplay.addTimeListener(this);
        // Subscribe to after-prepare event to bind duration once media is ready
        videoDisplay.addMediaLoadedListener(new VideoDisplay.MediaLoadedListener() {
            @Override
            public void mediaLoaded(VideoDisplay.VideoMediaInfo info) {
                if (info.duration > 0) {
                    setDuration(info.duration);
                }
            }

            @Override
            public void mediaLoadFailed(File mediaFile, ErrorCode code) {
                // no-op here
            }
        });

        // setDuration dereferences timeSlider, so buildView must run before the duration check
        // below.
        buildView();
        // Initialize with current duration if available (in case media already prepared)
        if (videoDisplay.getDuration() > 0) {
            setDuration(videoDisplay.getDuration());
        }
    }

    private void buildView() {
        setSpacing(10);
        setAlignment(Pos.CENTER);
        setMaxWidth(Double.MAX_VALUE);
        setPadding(new Insets(0, 10, 0, 10));

        // Define Buttons
        Button rewindBtn = createButton("", Material2AL.FAST_REWIND, ContentDisplay.GRAPHIC_ONLY);
        // The sign of the delta gives the direction and its size the stride: -20 and 20 for the
        // fast buttons, -1 and 1 for the step buttons.
        setupChainButton(rewindBtn, -20);

        Button stepBackBtn = createButton("Step", Material2AL.ARROW_LEFT, ContentDisplay.LEFT);
        setupChainButton(stepBackBtn, -1);

        // Time Slider
        timeSlider = new Slider();
        timeSlider.setMin(0);
        timeSlider.setValue(0);
        // Placeholder range until a real duration arrives; timeChanged tests for this exact 100 to
        // tell that no duration was applied yet.
        timeSlider.setMax(100);
        timeSlider.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
        timeSlider.setShowTickLabels(true);
        timeSlider.setShowTickMarks(true);
        timeSlider.setMajorTickUnit(10);
        timeSlider.setMinorTickCount(4);
        timeSlider.setLabelFormatter(AppUtils.getTimeStringConverter());
        timeSlider.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(timeSlider, Priority.ALWAYS);

        // Track dragging state and update controller for scrubbing start
        timeSlider.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
            isScrubbing = true;
            controller.beginSliderScrub();
            // Immediate seek to click position
            double width = timeSlider.getWidth();
            if (width > 0) {
                // Maps the click to a fraction clamped to 0..1: a click at x=150 on a 600-pixel
                // slider gives 0.25, which on a 40-second video sets the value to 10 seconds. The
                // width test avoids dividing by zero before layout.
                double percent = Math.max(0, Math.min(1, e.getX() / width));
                timeSlider.setValue(percent * timeSlider.getMax());
                controller.scrubToPercent(percent);
            }
        });
        // While dragging value changes, seek continuously if scrubbing
        timeSlider.valueProperty().addListener((obs, oldVal, newVal) -> {
            // timeChanged only sets the value while isScrubbing is false, so playback updates
            // never echo back here as seeks; only user scrubs do.
            if (isScrubbing && timeSlider.getMax() > 0) {
                controller.scrubToPercent(newVal.doubleValue() / timeSlider.getMax());
            }
        });
        // On release, finalize scrub
        timeSlider.addEventHandler(MouseEvent.MOUSE_RELEASED, e -> {
            isScrubbing = false;
            controller.endSliderScrub();
        });

        Button stepFwdBtn = createButton("Step", Material2AL.ARROW_RIGHT, ContentDisplay.RIGHT);
        setupChainButton(stepFwdBtn, 1);

        Button ffBtn = createButton("", Material2AL.FAST_FORWARD, ContentDisplay.GRAPHIC_ONLY);
        setupChainButton(ffBtn, 20);

        // Add controls to container
        getChildren().addAll(rewindBtn, stepBackBtn, timeSlider, stepFwdBtn, ffBtn);
    }

    public void setDuration(double durationSeconds) {
        if(durationSeconds <= 0) return;
        // An unchanged duration returns early, so repeated media-loaded and time events do not
        // reapply the tick settings.
        if(timeSlider.getMax() == durationSeconds) return;
        timeSlider.setMax(durationSeconds);
        // Tick spacing grows with length: a 45-second clip falls in the up-to-60 band, giving
        // labels every 10 seconds with one minor tick between, and anything over three minutes
        // gets one label per minute.
        if(durationSeconds <= 10) {
            timeSlider.setMajorTickUnit(1);
            timeSlider.setMinorTickCount(0);
        } else if(durationSeconds <= 30) {
            timeSlider.setMajorTickUnit(5);
            timeSlider.setMinorTickCount(4);
        } else if(durationSeconds <= 60) {
            timeSlider.setMajorTickUnit(10);
            timeSlider.setMinorTickCount(1);
        } else if (durationSeconds <= 180) {
            timeSlider.setMajorTickUnit(30);
            timeSlider.setMinorTickCount(2);
        } else {
            timeSlider.setMajorTickUnit(60);
            timeSlider.setMinorTickCount(3);
        }
    }

    private void setupChainButton(Button btn, double deltaFrames) {
        // Start stepping while pressed, stop on release or exit
        btn.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
            controller.beginChainReaction(deltaFrames);
        });

        btn.addEventHandler(MouseEvent.MOUSE_RELEASED, e -> controller.stopChainReaction());
        // Leaving the button also stops stepping, so holding only keeps stepping while the pointer
        // stays over it.
        btn.addEventHandler(MouseEvent.MOUSE_EXITED, e -> controller.stopChainReaction());
    }

    private Button createButton(String text, Ikon icon, ContentDisplay display) {
        FontIcon iconNode = new FontIcon(icon);
        iconNode.getStyleClass().add("accent");
        Button btn = new Button(text, iconNode);
        btn.setFocusTraversable(false);
        btn.setContentDisplay(display);
        return btn;
    }

    @Override
    public void timeChanged(Duration time) {
        // If duration arrived after initialization, rebind slider max
        if (timeSlider.getMax() == 100 && videoDisplay.getDuration() > 0 && videoDisplay.getDuration() != 100) {
            setDuration(videoDisplay.getDuration());
        }
        // Both the slider's own value-changing flag and isScrubbing must be false, so playback
        // never moves the thumb during a drag or press.
        if(!timeSlider.isValueChanging() && !isScrubbing) {
            // Avoid fighting with user input while dragging
            timeSlider.setValue(time.toSeconds());
        }
    }

    @Override
    public void timeReset() {
        timeSlider.setValue(0);
    }

    public void setSliderTimeValue(Duration time) {
        if(time != null) {
            timeSlider.setValue(time.toSeconds());
        }
    }
}
