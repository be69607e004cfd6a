package com.cyverel.components.flippad;

import com.cyverel.AppEvent;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;
import javafx.util.Duration;

/**
 * Slides the frame cropping screen in over the whole wizard (title, steps and nav bar) and back
 * out again.
 */
class FlipPadDesignerTransitions {

    private static final Duration ANIM_DURATION = Duration.millis(600);

    private final FlipPadDesigner designer;
    private final BorderPane mainLayout;
    private final FlipPadController controller;
    private CropFrameView cropView;

    FlipPadDesignerTransitions(FlipPadDesigner designer, BorderPane mainLayout, FlipPadController controller) {
        this.designer = designer;
        this.mainLayout = mainLayout;
        this.controller = controller;
    }

    /**
     * Each call adds another DONE handler to the view the controller returns.
     */
    void animateTransition() {
        cropView = controller.getCroppingView();
        cropView.addEventHandler(AppEvent.DONE, e -> controller.hideCropping());
        double width = designer.getWidth();
        // The crop view starts one full designer width to the right, off screen.
        cropView.setTranslateX(width);
        // Placed right above the wizard so the help button stays on top.
        designer.getChildren().add(designer.getChildren().indexOf(mainLayout) + 1, cropView);
        // Laid out at once, so the crop panel has its size before the first frame is shown in it.
        cropView.applyCss();
        designer.layout();
        // Over 600 ms the wizard ends at -width and the crop view ends at 0.
        slide(mainLayout, -width, cropView, null);
    }

    void reverseAnimateTransition() {
        CropFrameView view = cropView;
        // The field is cleared at once, so only the finish callback still holds the view; it is
        // removed after the slide, staying visible while it leaves.
        cropView = null;
        slide(view, designer.getWidth(), mainLayout, () -> designer.getChildren().remove(view));
    }

    /**
     * Only end positions are set, and the eased slide starts from each node's current translateX.
     */
    private void slide(Node out, double outX, Node in, Runnable onFinished) {
        Timeline timeline = new Timeline(new KeyFrame(ANIM_DURATION,
                new KeyValue(out.translateXProperty(), outX, Interpolator.EASE_BOTH),
                new KeyValue(in.translateXProperty(), 0, Interpolator.EASE_BOTH)));
        if (onFinished != null) timeline.setOnFinished(e -> onFinished.run());
        timeline.play();
    }
}
