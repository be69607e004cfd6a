package com.cyverel.components.flippad;

import javafx.event.EventTarget;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

/**
 * Shared visual helpers for the drop areas, so the drop affordances look
 * identical. Package-private.
 */
final class DropAreaStyles {

    static final String DROP_AREA_STYLE =
            "-fx-background-color: #F6F1EB; "
            + "-fx-border-color: #D4C9BC; "
            + "-fx-border-style: dashed; "
            + "-fx-border-width: 2;";

    private DropAreaStyles() {}

    static Label dropTitle(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-font-size: 1.5em; -fx-text-fill: #8A8078; -fx-font-weight: bold;");
        return l;
    }

    static Label orLabel() {
        Label l = new Label("Or");
        l.setStyle("-fx-text-fill: #B8A99A;");
        return l;
    }

    static Label optionalLabel() {
        Label l = new Label("Optional");
        l.setStyle("-fx-text-fill: #B8A99A;");
        return l;
    }

    /**
     * Build the translucent overlay that appears on a drop area when the user drags files over it.
     * The overlay is mouse-transparent so drop events still reach the underlying pane.
     */
    static StackPane buildDragOverlay(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-font-size: 1.3em; -fx-font-weight: bold; -fx-text-fill: #1A2236;");
        StackPane overlay = new StackPane(l);
        overlay.setAlignment(Pos.CENTER);
        overlay.setStyle(
                "-fx-background-color: rgba(246,241,235,0.88); "
                        + "-fx-border-color: #1A2236; "
                        + "-fx-border-style: dashed; "
                        + "-fx-border-width: 3;");
        overlay.setMouseTransparent(true);
        // Hidden at first; the drag handlers are expected to show it while files hover over the
        // area.
        overlay.setVisible(false);
        return overlay;
    }

    /** Walk up the scene graph from {@code target} looking for {@code ancestor}. */
    static boolean isWithin(EventTarget target, Node ancestor) {
        // A null ancestor always gives false rather than matching a target whose parent chain ends
        // in null.
        if (ancestor == null) return false;
        // Non-Node targets, such as a Scene, are never counted as being inside the ancestor.
        Node n = (target instanceof Node) ? (Node) target : null;
        while (n != null) {
            if (n == ancestor) return true;
            n = n.getParent();
        }
        return false;
    }
}
