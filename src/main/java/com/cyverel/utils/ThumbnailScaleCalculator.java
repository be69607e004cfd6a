package com.cyverel.utils;

/**
 * Pure function: converts a target column count + panel width into a
 * scale factor for the thumbnail preview, clamped to the supplied bounds.
 *
 * The math, given panel width W, padding P, gap G, base thumbnail size B,
 * and target column count N:
 *
 *   contentWidth = W - 2 * P
 *   thumbPx      = (contentWidth - (N - 1) * G) / N
 *   scale        = thumbPx / B
 *   clamp(scale, min, max)
 */
public final class ThumbnailScaleCalculator {

    private ThumbnailScaleCalculator() {
    }

    /**
     * @param panelWidth     panel width in pixels
     * @param columns        target visible column count (values below 1 are treated as 1)
     * @param baseThumbSize  the thumbnail's nominal pixel width at scale 1.0
     * @param gap            gap between cells in pixels
     * @param padding        padding on each side of the grid contents
     * @param minScale       min allowed scale
     * @param maxScale       max allowed scale
     * @return clamped scale factor
     * @throws IllegalArgumentException if baseThumbSize <= 0 or minScale > maxScale
     */
    public static double scaleForColumns(
            double panelWidth,
            int columns,
            double baseThumbSize,
            double gap,
            double padding,
            double minScale,
            double maxScale) {

        if (baseThumbSize <= 0) {
            throw new IllegalArgumentException("baseThumbSize must be > 0, was " + baseThumbSize);
        }
        if (minScale > maxScale) {
            throw new IllegalArgumentException("minScale (" + minScale + ") must be <= maxScale (" + maxScale + ")");
        }
        // Fewer than one column is treated as one, so the division below never divides by zero or
        // flips sign.
        if (columns < 1) {
            columns = 1;
        }

        // Nothing stops a negative content width; a panel narrower than its padding and gaps then
        // falls to minScale.
        double contentWidth = panelWidth - 2 * padding;
        double totalGaps = gap * (columns - 1);
        double targetCellWidth = (contentWidth - totalGaps) / columns;
        // Example: width 476, padding 20, gap 20, 2 columns gives (436 - 20) / 2 = 208 and 208 /
        // 416 = 0.5.
        double rawScale = targetCellWidth / baseThumbSize;

        // Bounds are inclusive; a raw value equal to either bound comes back unchanged.
        if (rawScale < minScale) {
            return minScale;
        }
        if (rawScale > maxScale) {
            return maxScale;
        }
        return rawScale;
    }
}
