package com.solrafen.snappii.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.themes.AppTheme;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.util.Locale;

/**
 * The fonts the config names: a font file in the app's assets (fonts/&lt;name&gt;.ttf or .otf),
 * else the system font family of that name.
 */
public final class StylingUtils {

    private StylingUtils() {
    }

    /** The app's global font. */
    public static Typeface getAppTypeFace() {
        AppTheme theme = SnappiiApplication.getAppTheme();
        return getTypeFaceOneOf(theme != null ? theme.getGlobalFont() : null);
    }

    /** The named font, or the default font when no name is given. */
    public static Typeface getTypeFaceOneOf(String name) {
        return getTypeFaceOneOf(name, null);
    }

    /** The named font; the fallback font when no name is given; the default font when neither is. */
    public static Typeface getTypeFaceOneOf(String name, String fallback) {
        String font = StringUtils.isNotBlank(name) ? name : fallback;
        if (StringUtils.isBlank(font)) {
            return Typeface.DEFAULT;
        }
        AssetManager assets = SnappiiApplication.getContext().getAssets();
        try {
            String[] files = assets.list("fonts");
            for (String extension : new String[]{".ttf", ".otf"}) {
                if (files != null && ArrayUtils.contains(files, font + extension)) {
                    return Typeface.createFromAsset(assets, "fonts/" + font + extension);
                }
            }
        } catch (IOException e) {
            // no font files in the assets
        }
        return Typeface.create(font, Typeface.NORMAL);
    }

    /** The Typeface style of a config style name: "bold", "italic", "bold italic"; else normal. */
    public static int getStyleByName(String name) {
        String style = StringUtils.defaultString(name).toLowerCase(Locale.ROOT);
        boolean bold = style.contains("bold");
        boolean italic = style.contains("italic");
        if (bold && italic) {
            return Typeface.BOLD_ITALIC;
        }
        return bold ? Typeface.BOLD : italic ? Typeface.ITALIC : Typeface.NORMAL;
    }
}
