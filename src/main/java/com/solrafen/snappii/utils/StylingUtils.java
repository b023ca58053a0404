package com.solrafen.snappii.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.themes.AppTheme;

import org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fonts and font styles of the app. A font named "Verdana" is the file config/Verdana.ttf (or
 * .otf) in the assets; a font without a file is the default typeface.
 */
public class StylingUtils {

    private static final String FONTS_FOLDER = "config";
    private static final String[] FONT_EXTENSIONS = {".ttf", ".otf"};

    /**
     * Fonts that were found, kept for the life of the process. A name with no file is not cached,
     * so its assets are listed again on every call.
     */
    private static final Map<String, Typeface> fonts = new ConcurrentHashMap<>();

    private StylingUtils() {
    }

    /** The app theme's global font. */
    public static Typeface getAppTypeFace() {
        AppTheme theme = SnappiiApplication.getAppTheme();
        return getTypeFaceOneOf(theme != null ? theme.getGlobalFont() : null);
    }

    /** The named font, or the default typeface. */
    public static Typeface getTypeFaceOneOf(String name) {
        Typeface typeface = findTypeface(name);
        return typeface != null ? typeface : Typeface.DEFAULT;
    }

    /** The named font, else the fallback font, else the default typeface. */
    public static Typeface getTypeFaceOneOf(String name, String fallback) {
        Typeface typeface = findTypeface(name);
        return typeface != null ? typeface : getTypeFaceOneOf(fallback);
    }

    /** Typeface.BOLD, ITALIC, BOLD_ITALIC or NORMAL for "Bold", "Italic", "Bold Italic"... */
    public static int getStyleByName(String name) {
        // Case and every non-letter are dropped: "Bold Italic", "bold-italic" and "BOLD_ITALIC"
        // all become "bolditalic". Null or unknown names give NORMAL.
        String style = name != null ? name.toLowerCase().replaceAll("[^a-z]", "") : "";
        switch (style) {
            case "bold":
                return Typeface.BOLD;
            case "italic":
                return Typeface.ITALIC;
            case "bolditalic":
            case "italicbold":
                return Typeface.BOLD_ITALIC;
            default:
                return Typeface.NORMAL;
        }
    }

    private static Typeface findTypeface(String name) {
        if (StringUtils.isBlank(name)) {
            return null;
        }
        Typeface cached = fonts.get(name);
        if (cached != null) {
            return cached;
        }
        AssetManager assets = SnappiiApplication.getContext().getAssets();
        try {
            String[] files = assets.list(FONTS_FOLDER);
            // .ttf is tried before .otf, so with both files present the .ttf is used.
            for (String extension : FONT_EXTENSIONS) {
                if (files != null && Arrays.asList(files).contains(name + extension)) {
                    Typeface typeface = Typeface.createFromAsset(assets, FONTS_FOLDER + "/" + name + extension);
                    fonts.put(name, typeface);
                    return typeface;
                }
            }
        } catch (IOException e) {
            // An unreadable assets folder counts as no file; the public methods then fall back to
            // the default typeface.
            return null;
        }
        return null;
    }
}
