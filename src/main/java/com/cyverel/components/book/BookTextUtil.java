package com.cyverel.components.book;

import javafx.geometry.Rectangle2D;
import javafx.scene.paint.Color;

/**
 * Book-editor text helpers. {@link #dialogPositionNear} positions a Screen-local JavaFX Stage
 * next to a target rectangle; {@link #jsArg} and {@link #toHex} marshal values into the embedded
 * editor's web functions.
 */
final class BookTextUtil {

    private BookTextUtil() {
    }

    /** Gap between a tapped target and a dialog positioned beside it. */
    static final double DIALOG_GAP = 12;

    /**
     * Position a dialog of size {@code dw x dh} next to a target rect of size {@code tw x th} at
     * {@code (tx, ty)} (Screen coordinates), clamped to {@code screen} bounds. Preference: ABOVE
     * the target (horizontally centered); if no room above, LEFT of the target (vertically
     * centered); if no room left either, BELOW. Pure function of inputs so it's unit-testable with
     * any {@code Rectangle2D} (including offset/negative pixel bounds, e.g. {@code minX=-1680} for
     * a display left of the primary monitor) without needing a live {@code Screen}.
     *
     * @return {@code double[]{x, y}}
     */
    static double[] dialogPositionNear(double tx, double ty, double tw, double th,
                                       double dw, double dh, Rectangle2D screen) {
        double x, y;
        // Prefer above, then left, then below. Only the above and left cases test for room; below
        // is clamped even if it overlaps the target.
        if (ty - dh - DIALOG_GAP >= screen.getMinY()) {
            // Prefer ABOVE the target, horizontally centered on it.
            y = ty - dh - DIALOG_GAP;
            x = clamp(tx + tw / 2 - dw / 2, screen.getMinX(), screen.getMaxX() - dw);
        } else if (tx - dw - DIALOG_GAP >= screen.getMinX()) {
            // No room above, but there IS room LEFT of the target (e.g. the user tapped an
            // image near the top of the screen). Place the dialog to the left, vertically
            // centered on the target rather than burying it below.
            x = tx - dw - DIALOG_GAP;
            y = clamp(ty + th / 2 - dh / 2, screen.getMinY(), screen.getMaxY() - dh);
        } else {
            // No room above or to the left either: fall back to below the target.
            y = clamp(ty + th + DIALOG_GAP, screen.getMinY(), screen.getMaxY() - dh);
            x = clamp(tx + tw / 2 - dw / 2, screen.getMinX(), screen.getMaxX() - dw);
        }
        return new double[]{x, y};
    }

    /** Clamp that tolerates {@code hi < lo} (screen smaller than the dialog) by returning {@code lo}. */
    static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(Math.max(lo, hi), v));
    }

    // A line/paragraph separator INSIDE a JS string literal is a SyntaxError ("unterminated
    // string literal"), so it must be escaped as a unicode escape rather than left raw.
    private static final String JS_LINE_SEP = String.valueOf((char) 0x2028);
    private static final String JS_PARA_SEP = String.valueOf((char) 0x2029);

    /**
     * Single-quoted, escaped JS string literal for embedding in {@code executeScript} strings.
     * Line breaks are escaped ({@code \r}, {@code \n}, {@code \u2028}, {@code \u2029}).
     */
    static String jsArg(String s) {
        if (s == null) return "null";
        return "'" + s.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\r", "\\r")
                .replace("\n", "\\n")
                .replace(JS_LINE_SEP, "\\u2028")
                .replace(JS_PARA_SEP, "\\u2029") + "'";
    }

    /** "#RRGGBB" from a JavaFX {@link Color}, ignoring its alpha. */
    static String toHex(Color c) {
        return String.format("#%02X%02X%02X",
                (int) Math.round(c.getRed() * 255),
                (int) Math.round(c.getGreen() * 255),
                (int) Math.round(c.getBlue() * 255));
    }
}
