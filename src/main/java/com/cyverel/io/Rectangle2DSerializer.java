package com.cyverel.io;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.awt.geom.Rectangle2D;
import java.io.IOException;

/**
 * Writes only x, y, width and height, the fields {@link Rectangle2DDeserializer} reads back. Left
 * to bean serialization, Rectangle2D recurses through getBounds2D without end.
 */
public class Rectangle2DSerializer extends JsonSerializer<Rectangle2D> {

    @Override
    public void serialize(Rectangle2D rect, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // Always exactly these four keys, whatever the Rectangle2D subclass.
        gen.writeStartObject();
        gen.writeNumberField("x", rect.getX());
        gen.writeNumberField("y", rect.getY());
        gen.writeNumberField("width", rect.getWidth());
        gen.writeNumberField("height", rect.getHeight());
        gen.writeEndObject();
    }
}
