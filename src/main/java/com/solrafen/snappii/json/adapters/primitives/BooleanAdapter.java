/*
 * Gson adapter that writes a Boolean as it is and reads one from any of four JSON token kinds,
 * failing with an IOException on arrays, objects and other tokens.
 */
package com.solrafen.snappii.json.adapters.primitives;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads a boolean leniently: JSON true/false, a number (non-zero is true) or a string ("true" in
 * any case, or a non-zero number, is true).
 */
public class BooleanAdapter extends TypeAdapter<Boolean> {

    @Override
    public void write(JsonWriter out, Boolean value) throws IOException {
        out.value(value);
    }

    @Override
    public Boolean read(JsonReader in) throws IOException {
        JsonToken token = in.peek();
        switch (token) {
            case BOOLEAN:
                return in.nextBoolean();
            case NUMBER:
                // Any non-zero number counts: 0.5 and -1 give true, while 0 gives false.
                return in.nextDouble() != 0;
            case STRING:
                String text = in.nextString().trim();
                if (text.equalsIgnoreCase("true")) {
                    return true;
                }
                try {
                    // Trimmed text such as " 2 " gives true and "0.0" gives false; text like "yes"
                    // fails to parse and falls to false.
                    return Double.parseDouble(text) != 0;
                } catch (NumberFormatException e) {
                    return false;
                }
            case NULL:
                // The null token is consumed so the reader moves past it.
                in.nextNull();
                return null;
            default:
                throw new IOException("Expected a boolean but was " + token);
        }
    }
}
