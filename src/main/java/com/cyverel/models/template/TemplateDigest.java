/*
 * Holds the parsed description of a template canvas: its ID, width and height in inches, its type,
 * a list of proportional image areas with derived aspect ratios, and two maps of free-form area
 * data keyed by area ID. The static factory builds one from four JSON strings (layout, image
 * areas, independent image areas and text areas). It validates the layout's data block, computes
 * each image area's aspect ratio from the canvas size, and returns null on any failure. The
 * Jackson-annotated getters and setters let the same object be written to and read back from JSON,
 * and the cover and count helpers are excluded from that.
 */
package com.cyverel.models.template;

import com.cyverel.models.BaseModel;
import com.cyverel.models.template.Template.TemplateType;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents the digest of the template.
 * This includes details about image areas, canvas dimensions, and an ID.
 */
public class TemplateDigest extends BaseModel {

    /**
     * A single mapper, shared by every factory call, parses all four input strings.
     */
    @JsonIgnore
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private List<ImageArea> imageAreas = new ArrayList<>();
    /**
     * Each value is the whole JSON object of one area, including its "id", keyed by that id. A
     * later area with the same id replaces the earlier one.
     */
    private Map<String,Map<String, Object>> independentImageAreas = new HashMap<>();
    private Map<String,Map<String, Object>> textAreas = new HashMap<>();
    /**
     * Width and height are canvas dimensions in inches as read from the layout. Number keeps
     * whichever numeric type Jackson produced, such as Integer for 8 or Double for 8.5.
     */
    private Number width;
    private Number height;
    private String id; // Unique ID for the template
    private TemplateType type;

    /**
     * Holds information about an image area within a template.
     */
    public static class ImageArea {
        /**
         * Width and height are the widthPct and heightPct values copied unchanged from the
         * image-area JSON. The aspect ratio is computed by factory rather than read from the
         * input.
         */
        private double percentWidth;
        private double percentHeight;
        private double aspectRatio;
        private String id;

        /**
         * The no-argument constructor lets Jackson create the object before it applies the
         * annotated setters.
         */
        public ImageArea() {

        }

        public ImageArea(String id, double percentWidth, double percentHeight, double aspectRatio) {
            this.percentWidth = percentWidth;
            this.percentHeight = percentHeight;
            this.aspectRatio = aspectRatio;
            this.id = id;
        }

        // --- Getters and Setters ---
        @JsonProperty("percentWidth")
        public double getPercentWidth() { return percentWidth; }
        @JsonProperty("percentWidth")
        public void setPercentWidth(double percentWidth) { this.percentWidth = percentWidth; }

        @JsonProperty("percentHeight")
        public double getPercentHeight() { return percentHeight; }
        @JsonProperty("percentHeight")
        public void setPercentHeight(double percentHeight) { this.percentHeight = percentHeight; }

        @JsonProperty("aspectRatio")
        public double getAspectRatio() { return aspectRatio; }
        @JsonProperty("aspectRatio")
        public void setAspectRatio(double aspectRatio) { this.aspectRatio = aspectRatio; }

        @JsonProperty("id")
        public String getId() { return id; }
        @JsonProperty("id")
        public void setId(String id) { this.id = id; }
    }

    /**
     * Default constructor. Initializes empty maps and defaults the type to BOOK_PAGE.
     */
    public TemplateDigest() {
        // No type has been set when the constructor runs, so a digest built this way, including
        // one read from JSON, starts as BOOK_PAGE until setType replaces it.
        this.independentImageAreas = new HashMap<>();
        this.textAreas = new HashMap<>();
        if(this.type == null) {
            this.type = TemplateType.BOOK_PAGE; // Default type
        }
    }

    /**
     * Constructor with ID, width, height and type.
     * Initializes empty maps for independent image areas and text areas.
     *
     * @param templateId The ID of the template
     * @param width The width of the canvas
     * @param height The height of the canvas
     * @param type The type of the template
     */
    public TemplateDigest(String templateId, Number width, Number height, TemplateType type) {
        // The factory uses this constructor. The image area list comes from its field initializer
        // and starts empty.
        this.id = templateId;
        this.width = width;
        this.height = height;
        this.type = type;
        this.independentImageAreas = new HashMap<>();
        this.textAreas = new HashMap<>();
    }

    /**
     * @return list of ImageAreas
     */
    @JsonProperty("imageAreas")
    public List<ImageArea> getImageAreas() {
        return this.imageAreas;
    }

    @JsonProperty("imageAreas")
    public void setImageAreas(List<ImageArea> imageAreas) {
        // Replaces the list reference outright, and getImageAreaCount reports 0 if null is set.
        this.imageAreas = imageAreas;
    }

    /**
     * Appends without checking for an existing area with the same id, so duplicates are kept in
     * order.
     */
    public void addImageArea(String id, double percentWidth, double percentHeight, double aspectRatio) {
        this.imageAreas.add(new ImageArea(id, percentWidth, percentHeight, aspectRatio));
    }

    @JsonProperty("width")
    public Number getWidth() {
        return this.width;
    }

    @JsonProperty("width")
    public void setWidth(Number width) {
        this.width = width;
    }

    @JsonProperty("height")
    public Number getHeight() {
        return this.height;
    }

    @JsonProperty("height")
    public void setHeight(Number height) {
        this.height = height;
    }

    @JsonProperty("id")
    public String getId() {
        return this.id;
    }

    @JsonProperty("id")
    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty("type")
    public TemplateType getType() {
        return this.type;
    }

    @JsonProperty("type")
    public void setType(TemplateType type) {
        this.type = type;
    }

    @JsonProperty("independentImageAreas")
    public Map<String,Map<String, Object>> getIndependentImageAreas() {
        return this.independentImageAreas;
    }

    @JsonProperty("independentImageAreas")
    public void setIndependentImageAreas(Map<String,Map<String, Object>> independentImageAreas) {
        this.independentImageAreas = independentImageAreas;
    }

    @JsonProperty("textAreas")
    public Map<String,Map<String, Object>> getTextAreas() {
        return this.textAreas;
    }

    @JsonProperty("textAreas")
    public void setTextAreas(Map<String,Map<String, Object>> textAreas) {
        this.textAreas = textAreas;
    }

    /**
     * JsonIgnore keeps these derived values out of the serialized JSON.
     */
    @JsonIgnore
    public boolean isCoverTemplate() {
        return this.type == TemplateType.BOOK_COVER;
    }

    @JsonIgnore
    public int getImageAreaCount() {
        return this.imageAreas != null ? this.imageAreas.size() : 0;
    }

    @JsonIgnore
    public int getIndependentImageAreaCount() {
        return this.independentImageAreas != null ? this.independentImageAreas.size() : 0;
    }

    @JsonIgnore
    public int getTextAreaCount() {
        return this.textAreas != null ? this.textAreas.size() : 0;
    }

    /**
     * Parses the JSON data from the template builder to create a TemplateDigest.
     *
     * @param layoutJSON        JSON string for general layout (canvas dimensions, ID, etc.)
     * @param imageAreaJSON     JSON string for image areas (containing widthPct, heightPct, id)
     * @param indepImgAreasJSON JSON string for independent image areas (each containing an id)
     * @param textAreasJSON     JSON string for text areas (each containing an id)
     * @return A TemplateDigest object, or null if parsing fails.
     */
    @JsonIgnore
    public static TemplateDigest factory(String layoutJSON, String imageAreaJSON, String indepImgAreasJSON, String textAreasJSON) {
        // Each failure below is caught, logged to stderr and turned into a null return, so callers
        // must check for null.
        try {
            // --- 1. Parse Layout JSON (for canvas info and ID) ---
            Map<String, Object> meta = objectMapper.readValue(layoutJSON, new TypeReference<Map<String, Object>>() {});
            // The layout must be a JSON object whose "data" member is itself an object. A
            // non-object value fails the cast, and the last catch handles it.
            Map<String, Object> data = (Map<String, Object>) meta.get("data");

            if (data == null) {
                throw new IllegalArgumentException("Missing 'data' field in layout JSON: " + layoutJSON);
            }

            // The casts require canvas-id to be a JSON string and both sizes to be numbers. For
            // example, "canvas-id": 5 throws ClassCastException and the result is null.
            String canvasId = (String) data.get("canvas-id");
            Number widthInches = (Number) data.get("canvas-width-inches");
            Number heightInches = (Number) data.get("canvas-height-inches");
            String strType = (String) data.get("canvas-type");
            // A missing canvas-type means BOOK_PAGE, while an unknown one makes fromValue throw,
            // which yields null.
            TemplateType type = strType == null ? TemplateType.BOOK_PAGE : TemplateType.fromValue(strType); // Default to BOOK_PAGE if not specified

            if (canvasId == null || widthInches == null || heightInches == null) {
                throw new IllegalArgumentException("Canvas metadata must include canvas-id, canvas-width-inches, and canvas-height-inches: " + data);
            }

            // --- 2. Create the TemplateDigest object ---
            TemplateDigest digest = new TemplateDigest(canvasId, widthInches, heightInches, type);

            // --- 3. Parse Image Areas JSON ---
            if (imageAreaJSON != null && !imageAreaJSON.trim().isEmpty()) {
                // Image areas must be a JSON array of objects. A null or blank string leaves the
                // list empty.
                List<Map<String, Object>> imageAreaData = objectMapper.readValue(imageAreaJSON, new TypeReference<List<Map<String, Object>>>() {});
                for (Map<String, Object> area : imageAreaData) {
                    Number wPctNum = (Number) area.get("widthPct");
                    Number hPctNum = (Number) area.get("heightPct");
                    String id = (String) area.get("id");

                    if (wPctNum != null && hPctNum != null && id != null) {
                        double wPct = wPctNum.doubleValue();
                        double hPct = hPctNum.doubleValue();
                        // The ratio compares the area's real width and height in inches. On an 8
                        // by 10 canvas, widthPct 0.5 and heightPct 0.25 give (0.5*8)/(0.25*10) =
                        // 4/2.5 = 1.6. Because the division uses doubles, a heightPct of 0 gives
                        // Infinity, or NaN when widthPct is also 0, and raises no exception.
                        double aspectRatio = (wPct * widthInches.doubleValue()) / (hPct * heightInches.doubleValue());
                        digest.addImageArea(id, wPct, hPct, aspectRatio);
                    } else {
                        // An incomplete area is skipped and logged. It doesn't fail the digest.
                        System.err.println("Skipping image area due to missing data: " + area);
                    }
                }
            }

            // --- Parse Independent Image Areas JSON ---
            if (indepImgAreasJSON != null && !indepImgAreasJSON.trim().isEmpty()) {
                // Independent image areas are a JSON array of objects too. Only "id" is checked,
                // and every other key is kept as given.
                List<Map<String, Object>> indepImgAreasList = objectMapper.readValue(indepImgAreasJSON, new TypeReference<List<Map<String, Object>>>() {});
                for (Map<String, Object> areaData : indepImgAreasList) {
                    String id = (String) areaData.get("id");
                    if (id != null) {
                        digest.independentImageAreas.put(id, areaData); // Store the whole map
                    } else {
                        System.err.println("Skipping independent image area due to missing 'id': " + areaData);
                    }
                }
            }

            // --- Parse Text Areas JSON ---
            if (textAreasJSON != null && !textAreasJSON.trim().isEmpty()) {
                List<Map<String, Object>> textAreasList = objectMapper.readValue(textAreasJSON, new TypeReference<List<Map<String, Object>>>() {});
                for (Map<String, Object> areaData : textAreasList) {
                    String id = (String) areaData.get("id");
                    if (id != null) {
                        digest.textAreas.put(id, areaData); // Store the whole map
                    } else {
                        System.err.println("Skipping text area due to missing 'id': " + areaData);
                    }
                }
            }
            return digest;

        } catch (JsonProcessingException e) {
            // Malformed JSON in any of the four strings discards the whole digest, not just the
            // bad section.
            System.err.println("JSON Error creating TemplateDigest: " + e.getMessage());
            e.printStackTrace();
            return null;
        } catch (IllegalArgumentException e) {
            System.err.println("Validation Error creating TemplateDigest: " + e.getMessage());
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            System.err.println("Unexpected Error creating TemplateDigest: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
}
