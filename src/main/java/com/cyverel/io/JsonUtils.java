package com.cyverel.io;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.util.Optional;

/**
 * The JSON mapper for the app's models. Unknown properties are ignored so older and newer files load.
 */
public class JsonUtils {

    /**
     * One mapper shared by all calls; it is fully configured before first use.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .registerModule(new SimpleModule()
                    .addSerializer(Rectangle2D.class, new Rectangle2DSerializer())
                    .addDeserializer(Rectangle2D.class, new Rectangle2DDeserializer()));

    public static String toJson(Object model) throws IOException {
        return MAPPER.writeValueAsString(model);
    }

    public static <T> T fromJson(String json, Class<T> type) throws IOException {
        return MAPPER.readValue(json, type);
    }

    public static <T> T fromJsonFile(File file, Class<T> type) throws IOException {
        return MAPPER.readValue(file, type);
    }

    /**
     * Reads extraData.isFullFrameLayout from a fabric canvas JSON; empty when the flag is absent.
     */
    public static Optional<Boolean> parseIsFullFrameLayout(String fabricJson) throws IOException {
        // path() yields missing nodes instead of null, so a missing extraData or flag gives empty.
        // A string "true" is not boolean and also gives empty. Malformed JSON throws.
        JsonNode flag = MAPPER.readTree(fabricJson).path("extraData").path("isFullFrameLayout");
        return flag.isBoolean() ? Optional.of(flag.booleanValue()) : Optional.empty();
    }
}
