/*
 * Receives calls from the template-builder web page through a JSBridge bound to a WebEngine.
 * Selection changes are handed to one registered listener on the JavaFX application thread. Saves
 * either create, persist and list a new Template or update an existing one in the application's
 * TemplateList, which is fetched once at construction. Each save first turns the page's base64
 * JPEG into a preview: it decodes the image, crops away the bleed margins computed from the layout
 * JSON's data object, and scales the result to 400 pixels wide.
 */
package com.cyverel.components.book.templatebuilder;

import com.cyverel.ApplicationController;
import com.cyverel.components.js.JSBridge;
import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.template.Template;
import com.cyverel.models.template.TemplateList;
import com.cyverel.utils.ImageUtils;
import com.fasterxml.jackson.core.type.TypeReference;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.web.WebEngine;

public class CanvasJSBridge extends JSBridge
{
    /**
     * Null until setSelectionListener is called; selection callbacks that arrive before then are
     * dropped.
     */
    private SelectionListener selectionListener;
    public void setSelectionListener(SelectionListener listener) { this.selectionListener = listener; }

    public void onSelectionChanged(String canvasImagesJSON)
    {
        // Reading the field once into a local means the null check and the deferred call use the
        // same listener, even if it is replaced in between.
        SelectionListener l = this.selectionListener;
        if (l == null) return;
        // The listener runs later on the JavaFX application thread, not inside the calling script.
        Platform.runLater(() -> l.onSelectionChanged(canvasImagesJSON));
    }

    public interface SelectionListener { void onSelectionChanged(String canvasImagesJSON); }

    /**
     * Each constant's toString gives its lower-case name, e.g. EMBEDDED gives "embedded".
     */
    public enum MODE
    {
        EMBEDDED { @Override public String toString() { return "embedded"; } },
        STANDALONE { @Override public String toString() { return "standalone"; } },
        AUTOBUILD { @Override public String toString() { return "autobuild"; } },
        RENDER { @Override public String toString() { return "render"; } }
    }

    /**
     * Each constant carries the hyphenated code that toString returns and fromValue maps back.
     */
    public enum LAYER_TYPE
    {
        USER_IMAGE("user-image"),
        USER_IMAGE_AREA("user-image-area"),
        USER_TEXT("user-text"),
        INDEPENDENT_IMAGE("independent-image"),
        INDEPENDENT_IMAGE_AREA("independent-image-area");

        private final String code;

        LAYER_TYPE(String code) { this.code = code; }

        @Override public String toString() { return code; }

        /**
         * Scans the constants for an exact, case-sensitive code match, e.g. "user-text" gives
         * USER_TEXT. Null or any unmatched code, such as "User-Text", throws
         * IllegalArgumentException.
         */
        public static LAYER_TYPE fromValue(String code)
        {
            if (code != null)
            {
                for (LAYER_TYPE t : values())
                {
                    if (t.code.equals(code))
                    {
                        return t;
                    }
                }
            }
            throw new IllegalArgumentException("Unknown TemplateType: " + code);
        }
    }

    private TemplateList templateList = null;

    public CanvasJSBridge(WebEngine webEngine)
    {
        super(webEngine);
        init();
    }

    private void init()
    {
        templateList = ApplicationController.getInstance().getTemplateList();
    }

    /**
     * The preview is built before the lookup, and it may be null if decoding failed. An unknown id
     * creates a Template from the strings and preview, saves it through PersistenceHandler and
     * adds it to the list; the id argument itself is not passed to the constructor. A known id
     * updates that Template in place.
     */
    public void saveTemplate(String id, String templateJSON, String imgAreas, String indepImgAreas, String textAreas, String base64JPG)
    {
        System.out.println("saveTemplate: " + id);
        BufferedImage bi = createPreview(base64JPG, templateJSON);
        Template template = templateList.getTemplate(id);
        if (template == null)
        {
            template = new Template(templateJSON, imgAreas, indepImgAreas, textAreas, bi);
            PersistenceHandler.saveTemplate(template);
            templateList.addTemplate(template);
        }
        else
        {
            template.updateTemplate(templateJSON, imgAreas, indepImgAreas, textAreas, bi);
        }
    }

    /**
     * On any exception the trace is printed and bi keeps the last step that succeeded. It is null
     * if decoding failed, and uncropped or unscaled if a later step failed. The scale factor
     * targets 400 pixels of width, e.g. a cropped width of 1600 gives 0.25.
     */
    protected BufferedImage createPreview(String base64JPG, String layoutJSON)
    {
        BufferedImage bi = null;
        try
        {
            bi = ImageUtils.decodeBase64ToBufferedImage(base64JPG);
            // Crop away the bleed area
            bi = ImageUtils.cropPerctRect(bi, getBleedCropRectangle(layoutJSON));
            bi = ImageUtils.scaleImage(bi, 400.0 / Double.valueOf(bi.getWidth()));
        }
        catch (Exception e) { e.printStackTrace(); }
        return bi;
    }

    /**
     * Parses the layout JSON and returns its nested "data" object. A parse error, or a "data"
     * value that is not an object, is caught and yields null, and a missing key also gives null.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> getLayoutData(String layoutJSON)
    {
        Map<String, Object> data = null;
        try
        {
            Map<String, Object> meta = objectMapper.readValue(
                layoutJSON,
                new TypeReference<Map<String, Object>>() {}
            );
            data = (Map<String, Object>) meta.get("data");
        }
        catch (Exception e) { e.printStackTrace(); }
        return data;
    }

    /**
     * Compute crop rectangle from layout (meta.data.canvas-bleed-*).
     *
     * If any dimension is missing/zero, treat as no bleed (return full rect).
     */
    private static Rectangle2D.Double getBleedCropRectangle(String layoutJSON)
    {
        Map<String, Object> data = getLayoutData(layoutJSON);
        if (data == null) return new Rectangle2D.Double(0.0, 0.0, 1.0, 1.0);

        final double bleedTopIn = toDouble(data.get("canvas-bleed-top"));
        final double bleedRightIn = toDouble(data.get("canvas-bleed-right"));
        final double bleedBottomIn = toDouble(data.get("canvas-bleed-bottom"));
        final double bleedLeftIn = toDouble(data.get("canvas-bleed-left"));
        final double widthInches = toDouble(data.get("canvas-width-inches"));
        final double heightInches = toDouble(data.get("canvas-height-inches"));

        // A width or height of zero or less would make the divisions below meaningless, so the
        // full unit rectangle is returned.
        if (widthInches <= 0 || heightInches <= 0) return new Rectangle2D.Double(0.0, 0.0, 1.0, 1.0);

        // Normalized crop rectangle (0..1)
        double x = clamp(bleedLeftIn / widthInches, 0.0, 1.0);
        double y = clamp(bleedTopIn / heightInches, 0.0, 1.0);
        // Example: width 8.5 in with left and right bleed 0.125 gives x = 0.125/8.5 ≈ 0.0147 and w
        // = 1 − 0.25/8.5 ≈ 0.9706. Capping w at 1 − x keeps the rectangle inside the unit square.
        double w = clamp(1.0 - ((bleedLeftIn + bleedRightIn) / widthInches), 0.0, 1.0 - x);
        double h = clamp(1.0 - ((bleedTopIn + bleedBottomIn) / heightInches), 0.0, 1.0 - y);

        return new Rectangle2D.Double(x, y, w, h);
    }

    /**
     * Numbers pass through, and strings such as "0.125" are parsed. Null becomes the text "null",
     * which fails to parse, so it and any other non-numeric value give 0.0.
     */
    private static double toDouble(Object value)
    {
        if (value instanceof Number) return ((Number) value).doubleValue();
        try { return Double.parseDouble(String.valueOf(value)); }
        catch (Exception e) { return 0.0; }
    }

    /**
     * Returns min when val is below min and max when val is above max; if min exceeds max, min
     * wins.
     */
    private static double clamp(double val, double min, double max)
    {
        return Math.max(min, Math.min(max, val));
    }
}
