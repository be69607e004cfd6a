/*
 * Callbacks for a crop edit: its start, each update, its final bounds.
 */
package com.cyverel.components.crop;

import javafx.geometry.Rectangle2D;

public interface CropChangeListener {
    void cropChangeStarted();
    void cropChanged(Rectangle2D newBounds);
    void cropChangeFinished(Rectangle2D finalBounds);
}
