package com.cyverel.components;

import javafx.geometry.Orientation;
import javafx.scene.control.skin.SliderSkin;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

/**
 * Skin for RestrictedSlider that draws two invalid-range bands and one warning band over the
 * slider track, sized from the slider's min/max and selectable and warning bounds.
 */
public class RestrictedSliderSkin extends SliderSkin {

    private final Region invalidRangeStart = new Region();
    private final Region invalidRangeEnd = new Region();
    private final Region warningRegion = new Region();
    private StackPane track;

    public RestrictedSliderSkin(RestrictedSlider slider) {
        super(slider);
        invalidRangeStart.getStyleClass().add("invalid-range");
        invalidRangeEnd.getStyleClass().add("invalid-range");
        warningRegion.getStyleClass().add("warning-range");
        invalidRangeStart.setMouseTransparent(true);
        invalidRangeEnd.setMouseTransparent(true);
        warningRegion.setMouseTransparent(true);
        // Insertion order sets paint order: the warning band goes in first so the invalid bands
        // are drawn over it where they overlap.
        getChildren().addAll(warningRegion, invalidRangeStart, invalidRangeEnd);

        // Listen for restricted slider property changes to update the visual range
        slider.minSelectableProperty().addListener(o -> getSkinnable().requestLayout());
        // Each bound change only requests layout; all geometry is recomputed in layoutChildren, so
        // these listeners keep no state of their own.
        slider.maxSelectableProperty().addListener(o -> getSkinnable().requestLayout());
        slider.warnMinProperty().addListener(o -> getSkinnable().requestLayout());
        slider.warnMaxProperty().addListener(o -> getSkinnable().requestLayout());
    }

    @Override
    protected void layoutChildren(double x, double y, double w, double h) {
        // The superclass lays out the track first, so its size and position read below are current
        // for this pass.
        super.layoutChildren(x, y, w, h);
        if (track == null) {
            // The track is looked up once by style class and cached; if the lookup finds nothing,
            // the bands are never positioned.
            track = (StackPane) getSkinnable().lookup(".track");
        }
        if (track != null) {
            RestrictedSlider s = (RestrictedSlider) getSkinnable();
            double min = s.getMin();
            double max = s.getMax();
            double range = max - min;
            // A zero or negative range would divide by zero below, so the bands keep their last
            // layout.
            if (range <= 0) return;

            double trackWidth = track.getWidth();
            double trackHeight = track.getHeight();
            // The track's layout position already includes the content offset, so it is used
            // directly to place the bands in the same space.
            double trackX = track.getLayoutX();
            double trackY = track.getLayoutY();

            // Calculate positions as ratios [0..1]
            double startRatio = (s.getMinSelectable() - min) / range;
            double endRatio = (s.getMaxSelectable() - min) / range;

            // Clamp ratios just in case
            startRatio = Math.max(0, Math.min(1, startRatio));
            // Clamping keeps bands inside the track when a selectable bound lies outside min..max.
            // Example: min 0, max 100, minSelectable -10 gives -0.1, clamped to 0, so the left
            // band has zero width.
            endRatio = Math.max(0, Math.min(1, endRatio));

            // Calculate warning region ratios
            // Compute the intersection of the warning range with the slider range
            double wStartVal = Math.max(min, s.getWarnMin());
            double wEndVal = Math.min(max, s.getWarnMax());
            // An empty or inverted intersection hides the warning band. Example: slider 0..100,
            // warn 120..150 gives start 120, end 100, so nothing is shown.
            boolean showWarning = wEndVal > wStartVal;
            double wStartRatio = 0;
            double wEndRatio = 0;
            if (showWarning) {
                wStartRatio = (wStartVal - min) / range;
                wEndRatio = (wEndVal - min) / range;
                wStartRatio = Math.max(0, Math.min(1, wStartRatio));
                wEndRatio = Math.max(0, Math.min(1, wEndRatio));
            } else {
                // The hide happens here, before the orientation branch, so both orientations share
                // it; each branch only turns the band back on.
                warningRegion.setVisible(false);
            }

            if (s.getOrientation() == Orientation.HORIZONTAL) {
                // Position warning region (behind invalid regions)
                if (showWarning) {
                    warningRegion.setVisible(true);
                    double wX = trackX + trackWidth * wStartRatio;
                    double wWidth = trackWidth * (wEndRatio - wStartRatio);
                    warningRegion.resizeRelocate(wX, trackY, wWidth, trackHeight);
                }

                // Position Left Invalid Region
                double startWidth = trackWidth * startRatio;
                invalidRangeStart.resizeRelocate(trackX, trackY, startWidth, trackHeight);

                // Position Right Invalid Region
                double endWidth = trackWidth * (1 - endRatio);
                double endX = trackX + (trackWidth * endRatio);
                invalidRangeEnd.resizeRelocate(endX, trackY, endWidth, trackHeight);
            } else {
                // Vertical: Y position is inverted in JavaFX (0 is top), logic needs care.
                // Min is bottom, Max is top.

                // Warning Region (vertical)
                if (showWarning) {
                    warningRegion.setVisible(true);
                    double wHeight = trackHeight * (wEndRatio - wStartRatio);
                    // The top edge comes from the high end of the band because y grows downward.
                    // Example: height 100, ratios 0.2..0.5 gives y = trackY + 50, height 30.
                    double wY = trackY + trackHeight - (trackHeight * wEndRatio);
                    warningRegion.resizeRelocate(trackX, wY, trackWidth, wHeight);
                }

                // Bottom Region (Invalid Low)
                // Height from bottom to startRatio
                double startHeight = trackHeight * startRatio;
                // The low invalid band is anchored to the bottom of the track: startRatio 0.3 on a
                // track 100 high gives y = trackY + 70, height 30.
                double startY = trackY + trackHeight - startHeight;
                invalidRangeStart.resizeRelocate(trackX, startY, trackWidth, startHeight);

                // Top Region (Invalid High)
                // Height from endRatio to top
                double endHeight = trackHeight * (1 - endRatio);
                double endY = trackY;
                invalidRangeEnd.resizeRelocate(trackX, endY, trackWidth, endHeight);
            }
        }
    }
}
