/*
 * Holds one named input style, its background colour, border, corner radii, padding and font, that
 * AppTheme finds by name. Every field type here is Serializable, as Java serialization of an
 * InputTheme needs; a field of another type would throw NotSerializableException when written.
 */
package com.solrafen.snappii.config.themes;

import com.solrafen.snappii.config.themes.common.Color;
import com.solrafen.snappii.config.themes.common.CornerRadius;
import com.solrafen.snappii.config.themes.common.Font;
import com.solrafen.snappii.config.themes.common.Outline;
import com.solrafen.snappii.config.themes.common.Padding;

import java.io.Serializable;

/**
 * The look of input fields, found by name in the app theme.
 */
public class InputTheme implements Serializable {

    private String name;
    private Color backgroundColor;
    private Outline outline;
    private CornerRadius cornerRadius;
    private Padding padding;
    private Font font;

    public String getName() {
        return name;
    }

    /**
     * The setters change the instance in place; a theme found by name is the one AppTheme keeps,
     * so changes reach later lookups, while the fallback comes from a fresh create call.
     */
    public void setName(String name) {
        this.name = name;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public Outline getOutline() {
        return outline;
    }

    public void setOutline(Outline outline) {
        this.outline = outline;
    }

    public CornerRadius getCornerRadius() {
        return cornerRadius;
    }

    public void setCornerRadius(CornerRadius cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public Padding getPadding() {
        return padding;
    }

    public void setPadding(Padding padding) {
        this.padding = padding;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }
}
