package com.cyverel.components.flippad;

import javafx.scene.Node;

/**
 * One step of the flip pad designer wizard. FlipPadDesigner slides the step's node in and out and
 * calls onShow/onHide as it does.
 */
public interface WizardView {

    Node getViewNode();

    String getTitle();

    /**
     * Called as the step's node slides in; onHide as it slides out.
     */
    void onShow();

    void onHide();
}
