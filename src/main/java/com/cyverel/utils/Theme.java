/*
 * Holds the app's shared visual constants: colors as hex strings for inline JavaFX CSS and as
 * parsed JavaFX Color objects, font family names and CSS font stacks, and style class names, plus
 * a one-time registration of the bundled font files. Each Color is built from the matching hex
 * string, so editing a hex value changes both forms together. The family names and stacks can only
 * resolve to the bundled faces once loadFonts has registered them, so it should run before any
 * node styled with them is shown.
 */
package com.cyverel.utils;

import java.net.URL;

import javafx.scene.paint.Color;
import javafx.scene.text.Font;

/**
 * Centralized design tokens for the desktop app's visual system: colors,
 * font families, font stacks, style class names, and loading of the bundled
 * fonts.
 *
 * Fonts: Cormorant Garamond (serif) and Outfit (sans).
 */
public final class Theme {

    /**
     * The private constructor keeps this a static-only holder that is never instantiated.
     */
    private Theme() {}

    // ---- Color tokens -----------------------------------------------------
    // Hex form, for inline -fx-* CSS strings.
    public static final String CREAM_HEX         = "#F6F1EB";
    public static final String WARM_WHITE_HEX    = "#FDFBF8";
    public static final String STONE_HEX         = "#D4C9BC";
    public static final String STONE_DARK_HEX    = "#B8A99A";
    public static final String NAVY_HEX          = "#1A2236";
    public static final String NAVY_LIGHT_HEX    = "#2A3550";
    public static final String INK_HEX           = "#0F1520";
    public static final String GOLD_HEX          = "#C4A46C";
    public static final String GOLD_LIGHT_HEX    = "#D4BC92";
    public static final String TEXT_BODY_HEX     = "#4A4440";
    public static final String TEXT_MUTED_HEX    = "#8A8078";
    public static final String SUCCESS_HEX       = "#008000";

    // JavaFX Color equivalents for cases that need an actual Color object.
    public static final Color CREAM        = Color.web(CREAM_HEX);
    /**
     * Color.web parses during class initialization, so every hex string used here must stay valid;
     * a bad one would fail loading of the whole class, string constants included.
     */
    public static final Color WARM_WHITE   = Color.web(WARM_WHITE_HEX);
    public static final Color STONE        = Color.web(STONE_HEX);
    public static final Color STONE_DARK   = Color.web(STONE_DARK_HEX);
    public static final Color NAVY         = Color.web(NAVY_HEX);
    public static final Color NAVY_LIGHT   = Color.web(NAVY_LIGHT_HEX);
    public static final Color INK          = Color.web(INK_HEX);
    public static final Color GOLD         = Color.web(GOLD_HEX);
    public static final Color GOLD_LIGHT   = Color.web(GOLD_LIGHT_HEX);
    public static final Color TEXT_BODY    = Color.web(TEXT_BODY_HEX);
    public static final Color TEXT_MUTED   = Color.web(TEXT_MUTED_HEX);

    // ---- Font family names -----------------------------------------------
    public static final String SERIF         = "Cormorant Garamond";
    public static final String SERIF_LIGHT   = "Cormorant Garamond Light";
    public static final String SANS          = "Outfit";
    public static final String SANS_LIGHT    = "Outfit Light";
    public static final String SANS_MEDIUM   = "Outfit Medium";

    // CSS font-stack strings.
    public static final String SERIF_STACK       = "'Cormorant Garamond', Georgia, serif";
    /**
     * Each stack names the preferred family first and falls through to later entries when a face
     * is not registered; for example, if the light serif file failed to load, this stack drops to
     * the regular serif family before the generic fallbacks.
     */
    public static final String SERIF_LIGHT_STACK = "'Cormorant Garamond Light', 'Cormorant Garamond', Georgia, serif";
    public static final String SANS_STACK        = "'Outfit', 'Segoe UI', sans-serif";
    public static final String SANS_MEDIUM_STACK = "'Outfit Medium', 'Outfit', 'Segoe UI', sans-serif";

    // ---- Stylesheet class names ------------------------------------------
    public static final String SC_EYEBROW        = "ll-eyebrow";
    public static final String SC_FIELD_LABEL    = "ll-field-label";
    public static final String SC_CARD           = "ll-card";
    public static final String SC_CARD_FEATURED  = "ll-card-featured";
    public static final String SC_BTN_LINK       = "ll-btn-link";
    public static final String SC_DIVIDER        = "ll-divider";

    /** Class for click-anywhere selectable cards. The state modifiers below
     *  combine with this on the same node. */
    public static final String SC_CARD_SELECTABLE        = "selectable-card";
    /**
     * These are modifiers added alongside SC_CARD_SELECTABLE on the same node, not used alone; any
     * stylesheet selector that styles them must use these exact strings.
     */
    public static final String SC_CARD_HOVER_LIFT        = "selectable-card-lift";
    public static final String SC_CARD_HOVER_TINT        = "selectable-card-tint";
    public static final String SC_CARD_SELECTED          = "selectable-card-selected";

    // ---- Lazy font loading -----------------------------------------------
    // Loads the bundled font files once; later calls return immediately.
    private static volatile boolean fontsLoaded = false;

    /**
     * The method is synchronized and the flag is volatile, so concurrent first calls load the
     * files once and later callers see the finished flag without re-entering the loop.
     */
    public static synchronized void loadFonts() {
        if (fontsLoaded) return;
        String[] fonts = {
            "/fonts/ll/CormorantGaramond-Light.ttf",
            "/fonts/ll/CormorantGaramond-Regular.ttf",
            "/fonts/ll/CormorantGaramond-LightItalic.ttf",
            "/fonts/ll/CormorantGaramond-Italic.ttf",
            "/fonts/ll/Outfit-Light.ttf",
            "/fonts/ll/Outfit-Regular.ttf",
            "/fonts/ll/Outfit-Medium.ttf",
        };
        for (String path : fonts) {
            try {
                // The leading slash makes each path absolute from the classpath root rather than
                // relative to this class's package; getResource returns null when the file is not
                // packaged.
                URL url = Theme.class.getResource(path);
                if (url == null) {
                    // Missing font is reported, not fatal.
                    System.out.println("Theme: bundled font not found on classpath: " + path);
                    continue;
                }
                // Font.loadFont registers the face with JavaFX so its family name works in CSS and
                // Font lookups; the size of 12 applies only to the returned Font, which is
                // discarded, and a null result means the file could not be loaded.
                Font f = Font.loadFont(url.toExternalForm(), 12);
                if (f == null) {
                    System.out.println("Theme: failed to load bundled font: " + path);
                }
            } catch (Exception e) {
                // Each font is caught on its own, so one bad file does not stop the remaining
                // files from loading.
                System.out.println("Theme: error loading font " + path + ": " + e.getMessage());
            }
        }
        // The flag is set after the loop whatever happened, so a font that was missing or failed
        // is not retried on later calls.
        fontsLoaded = true;
    }
}
