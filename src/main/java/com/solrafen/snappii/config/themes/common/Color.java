/*
 * Wraps one ARGB int and converts it to and from hex text; Gson uses the nested adapter for Color
 * values, so reading goes through parse and writing always gives eight digits.
 */
package com.solrafen.snappii.config.themes.common;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Serializable;

/**
 * A colour of the app's theme, as an ARGB int. In the config it is "#RRGGBB" or "#AARRGGBB".
 */
@JsonAdapter(Color.GsonAdapter.class)
public class Color implements Serializable {

    private final int value;

    public Color(int value) {
        this.value = value;
    }

    /** Reads "#RRGGBB" (opaque) or "#AARRGGBB". */
    public static Color parse(String text) {
        String hex = text.startsWith("#") ? text.substring(1) : text;
        // Parsed as a long because eight digits such as FF336699 exceed Integer.MAX_VALUE; non-hex
        // text throws NumberFormatException here, before the length check.
        long argb = Long.parseLong(hex, 16);
        if (hex.length() == 6) {
            // Six digits get full alpha: 336699 becomes 0xFF336699, which the cast on return turns
            // into the int -13408615.
            argb |= 0xFF000000L;
        } else if (hex.length() != 8) {
            throw new IllegalArgumentException("Unknown colour: " + text);
        }
        return new Color((int) argb);
    }

    public int getValue() {
        return value;
    }

    /** Reads and writes colours as "#AARRGGBB" strings. */
    public static class GsonAdapter extends TypeAdapter<Color> {
        @Override
        public void write(JsonWriter out, Color color) throws IOException {
            if (color == null) {
                out.nullValue();
            } else {
                // Always eight uppercase digits with alpha, so "#336699" is written back as
                // "#FF336699".
                out.value(String.format("#%08X", color.value));
            }
        }

        @Override
        public Color read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            return parse(in.nextString());
        }
    }
}
