/*
 * Reads a JSON object into a Rectangle2D.Double, taking its x, y, width and height fields as
 * doubles.
 */
package com.cyverel.io;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.awt.geom.Rectangle2D;
import java.io.IOException;

public class Rectangle2DDeserializer extends JsonDeserializer<Rectangle2D> {

    @Override
    public Rectangle2D deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        // Reading the whole value as a tree lets the four keys appear in any order.
        JsonNode node = jp.getCodec().readTree(jp);

        // A missing key falls back to 0.0, so {"x":5} yields a rectangle at (5,0) with zero width
        // and height.
        double x = node.has("x") ? node.get("x").asDouble() : 0.0;
        double y = node.has("y") ? node.get("y").asDouble() : 0.0;
        double width = node.has("width") ? node.get("width").asDouble() : 0.0;
        double height = node.has("height") ? node.get("height").asDouble() : 0.0;

        return new Rectangle2D.Double(x, y, width, height);
    }
}
