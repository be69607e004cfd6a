/*
 * A Slider that keeps its value within a narrower selectable sub-range and reports whether that
 * value falls inside a warning band. A listener on the value clamps any out-of-range value back to
 * the nearest selectable bound and otherwise recomputes the warning flag. Changes to either
 * warning bound recompute the flag against the current value. Rendering is delegated to a custom
 * skin, and the "restricted-slider" style class lets stylesheets target it.
 */
package com.cyverel.components;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.control.Skin;
import javafx.scene.control.Slider;

public class RestrictedSlider extends Slider {

    private final DoubleProperty minSelectable = new SimpleDoubleProperty(this, "minSelectable", 0);
    private final DoubleProperty maxSelectable = new SimpleDoubleProperty(this, "maxSelectable", 100);
    /**
     * The default bounds make the band empty, because no value can be both >= Double.MAX_VALUE and
     * <= -Double.MAX_VALUE, so the warning stays off until both are set.
     */
    private final DoubleProperty warnMin = new SimpleDoubleProperty(this, "warnMin", Double.MAX_VALUE);
    private final DoubleProperty warnMax = new SimpleDoubleProperty(this, "warnMax", -Double.MAX_VALUE);
    private final BooleanProperty warningActive = new SimpleBooleanProperty(this, "warningActive", false);

    public RestrictedSlider() {
        super();
        init();
    }

    private void init() {
        // Clamping calls setValue, which fires this listener again with the bound; for example,
        // with minSelectable 10 a value of 4 becomes 10, and the nested call computes
        // warningActive for 10.
        valueProperty().addListener((obs, oldVal, newVal) -> {
            double currentVal = newVal.doubleValue();
            if (currentVal < getMinSelectable()) {
                setValue(getMinSelectable());
            } else if (currentVal > getMaxSelectable()) {
                setValue(getMaxSelectable());
            } else {
                // Both ends are inclusive; with warnMin 80 and warnMax 100, a value of exactly 80
                // is in warning.
                boolean inWarning = currentVal >= getWarnMin() && currentVal <= getWarnMax();
                warningActive.set(inWarning);
            }
        });
        // Only the warning bounds have listeners here; changing minSelectable or maxSelectable
        // does not move the current value until it next changes.
        warnMin.addListener((obs, oldVal, newVal) -> updateWarning());
        warnMax.addListener((obs, oldVal, newVal) -> updateWarning());
        getStyleClass().add("restricted-slider");
    }

    private void updateWarning() {
        double currentVal = getValue();
        warningActive.set(currentVal >= getWarnMin() && currentVal <= getWarnMax());
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new RestrictedSliderSkin(this);
    }

    // Property accessors
    public final DoubleProperty minSelectableProperty() { return minSelectable; }
    public final double getMinSelectable() { return minSelectable.get(); }
    public final void setMinSelectable(double value) { minSelectable.set(value); }

    public final DoubleProperty maxSelectableProperty() { return maxSelectable; }
    public final double getMaxSelectable() { return maxSelectable.get(); }
    public final void setMaxSelectable(double value) { maxSelectable.set(value); }

    public final DoubleProperty warnMinProperty() { return warnMin; }
    public final double getWarnMin() { return warnMin.get(); }
    public final void setWarnMin(double value) { warnMin.set(value); }

    public final DoubleProperty warnMaxProperty() { return warnMax; }
    public final double getWarnMax() { return warnMax.get(); }
    public final void setWarnMax(double value) { warnMax.set(value); }

    /**
     * Exposed read-only so that only the listeners above set the flag, while callers can still
     * bind to or observe it.
     */
    public final ReadOnlyBooleanProperty warningActiveProperty() { return warningActive; }
    public final boolean isWarningActive() { return warningActive.get(); }
}
