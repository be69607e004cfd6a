package com.cyverel.components;

import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.ScrollEvent;

public class BetterScrollPane extends ScrollPane {

  private int scrollableIncrement = 20;

  public BetterScrollPane() {
    this.initScrollHandler();
  }

  public BetterScrollPane(Node content) {
    super(content);
    this.initScrollHandler();
  }
  
  /**
   * Sets the scroll increment in pixels.
   * This determines how many pixels the content will scroll for one unit of mouse wheel or touchpad scroll input.
   *
   * @param pixelSize the number of pixels to scroll per unit.
   */
  public void setScrollableIncrement(int pixelSize) {
    this.scrollableIncrement = pixelSize;
  }

  public int getScrollableIncrement() {
    return this.scrollableIncrement;
  }

  /**
   * Replaces the default scroll handling with fixed-pixel steps; scroll events with Ctrl held are passed on.
   */
  private void initScrollHandler() {
    // A filter, not a handler, so this runs before ScrollPane's built-in scrolling, and consuming
    // the event suppresses it.
    this.addEventFilter(ScrollEvent.SCROLL, event -> {

      if (!event.isControlDown()) {
        double delta = event.getDeltaY();
        // The axis with the larger magnitude wins; on a tie, including 0/0, the horizontal branch
        // runs.
        boolean vertical = Math.abs(delta) > Math.abs(event.getDeltaX());

        if (vertical) {
          // Vvalue is treated as a 0..1 fraction of the scrollable range. This assumes the default
          // vmin=0 and vmax=1.
          double contentHeight = this.getContent().getBoundsInLocal().getHeight();
          double viewportHeight = this.getViewportBounds().getHeight();
          double maxV = contentHeight - viewportHeight;

          // When the content fits the viewport, nothing scrolls, but the event is still consumed.
          if (maxV > 0) {
            double currentV = this.getVvalue() * maxV;
            // Only the sign of the delta is used, so each event moves by exactly
            // scrollableIncrement pixels whatever the wheel or touchpad speed.
            double newV = clamp(currentV - Math.signum(delta) * this.scrollableIncrement, 0, maxV);
            this.setVvalue(newV / maxV);
          }

        } else {
          double contentWidth = this.getContent().getBoundsInLocal().getWidth();
          double viewportWidth = this.getViewportBounds().getWidth();
          double maxH = contentWidth - viewportWidth;

          if (maxH > 0) {
            double currentH = this.getHvalue() * maxH;
            double newH = clamp(currentH - Math.signum(event.getDeltaX()) * this.scrollableIncrement, 0, maxH);
            this.setHvalue(newH / maxH);
          }
        }

        // Ctrl+scroll is left unconsumed so that zoom or other handlers further along can receive
        // it.
        event.consume();
      }
    });
  }

  private double clamp(double value, double min, double max) {
    return Math.max(min, Math.min(max, value));
  }
}
