/*
 * Shows a progress bar with a text label centred over it on a translucent rounded backdrop that
 * grows with the text. The constructor puts the bar, backdrop and label into one StackPane, so
 * that pane, from getStackPane, is the node to place in a layout, and changing the bar's
 * visibility also shows or hides the backdrop and label.
 */
package com.cyverel.components;

import javafx.beans.binding.DoubleBinding;
import javafx.geometry.Pos;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

public class TextProgressBar extends ProgressBar {

    private final Text progressText = new Text();
    private final StackPane stackPane;
    /**
     * Starts hidden and appears once setProgressText gets non-empty text or the bar's visible
     * property changes to true.
     */
    private Rectangle back = new Rectangle();


    public TextProgressBar() {
        back.setFill(Color.web("#F6F1EB", 0.5));
        back.setArcWidth(5);
        back.setArcHeight(5);
        back.setVisible(false);
        // The bar becomes this pane's first child, so it should not be given another parent; the
        // backdrop and then the label draw on top of it.
        stackPane = new StackPane(this, back, progressText);
        stackPane.setAlignment(Pos.CENTER);

        // Both bindings follow the label's local bounds and add 6 px, so the centred backdrop
        // reaches 3 px past the text on each side.
        DoubleBinding textWidthBinding = new DoubleBinding() {
            {
                super.bind(progressText.boundsInLocalProperty());
            }

            @Override
            protected double computeValue() {
                return progressText.getBoundsInLocal().getWidth() + 6;
            }
        };

        DoubleBinding textHeightBinding = new DoubleBinding() {
            {
                super.bind(progressText.boundsInLocalProperty());
            }

            @Override
            protected double computeValue() {
                return progressText.getBoundsInLocal().getHeight() + 6;
            }
        };
        back.widthProperty().bind(textWidthBinding);
        back.heightProperty().bind(textHeightBinding);

        visibleProperty().addListener((observable, oldValue, newValue) -> {
            back.setVisible(newValue);
            progressText.setVisible(newValue);
        });

    }


    public void setTextHeight(double height) {
        // The value is concatenated as a double, so 12 gives "-fx-font-size: 12.0px;", and this
        // replaces any inline style the label had.
        progressText.setStyle("-fx-font-size: " + height + "px;");
    }

    public void setProgressText(String text) {
        // Null or empty text leaves the backdrop's visibility as it was.
        if (text != null && !text.isEmpty() && progressText.isVisible()) {
            back.setVisible(true);
        }
        progressText.setText(text);
    }

    public StackPane getStackPane() {
        return stackPane;
    }
}
