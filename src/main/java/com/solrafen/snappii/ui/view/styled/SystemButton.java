/*
 * A Button that takes its colors, font and base text size from the app theme and config, and
 * builds a background that uses one drawable while pressed and another otherwise. The press and
 * normal colors are applied with MULTIPLY. The unscaled size is kept in fontSize, and
 * setRawTextSize scales it through the SnappiiContext found behind the view's context. That
 * scaling runs again on attach, and on a configuration change when the context reports an
 * orientation change. In the layout editor the theme and config are skipped and fixed gray, white
 * and black defaults are used.
 */
package com.solrafen.snappii.ui.view.styled;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.widget.Button;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.ui.SnappiiContext;
import com.solrafen.snappii.ui.drawable.CustomStateListDrawable;
import com.solrafen.snappii.utils.StylingUtils;

import timber.log.Timber;

/**
 * Button styled from the app's button theme, with text size scaled by the SnappiiContext
 */
public class SystemButton extends Button {

    /**
     * Base text size before context scaling; it stays 0 until setCustomTextSize runs, and
     * setRawTextSize treats 0 as no size set.
     */
    private float fontSize;

    public SystemButton(Context context) {
        super(context);
        setTheme();
    }

    public SystemButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTheme();
    }

    public SystemButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTheme();
    }

    /**
     * Called from every constructor. Any exception is only logged, which can leave the button with
     * only part of its styling.
     */
    public void setTheme() {

        int pressColor = Color.LTGRAY;
        int defaultColor = Color.WHITE;
        int textColor = Color.BLACK;

        try {
            if (!isInEditMode()) {
                AppTheme appTheme = SnappiiApplication.getAppTheme();

                pressColor = appTheme.getButtonTheme().getPressColor();
                // A press color of -1 from the theme means none is configured, so a fixed opaque
                // fallback color is used.
                if(pressColor == -1){
                    pressColor = Color.argb(255, 255, 187, 0);
                }

                defaultColor = appTheme.getButtonTheme().getBackgroundColor();
                textColor = appTheme.getButtonTheme().getTextColor();
                setCustomTextSize(SnappiiApplication.getConfig().getInitTextSize());

                Typeface typeface = StylingUtils.getTypeFaceOneOf(appTheme.getGlobalFont(), "Verdana");
                // Keeps the typeface bold when the chosen font is bold, and normal otherwise.
                setTypeface(typeface, typeface.isBold() ? Typeface.BOLD : Typeface.NORMAL);
            }

            Drawable normal = getResources().getDrawable(R.drawable.btn_snappii_normal);
            Drawable pressed = getResources().getDrawable(R.drawable.btn_snappii_pressed);

            CustomStateListDrawable background = new CustomStateListDrawable(PorterDuff.Mode.MULTIPLY);
            background.setPressColor(pressColor);
            background.addState(new int[]{android.R.attr.state_pressed}, pressed);
            background.setNormalColor(defaultColor);
            background.addState(StateSet.WILD_CARD, normal);

            setTextColor(textColor);
            setBackground(background);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Applies the stored base size again on attach, so the scaled size uses the context the
        // view is attached in.
        setRawTextSize(fontSize);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SnappiiContext snappiiContext = getSnappiiContext();
        // Text is rescaled only when the SnappiiContext reports an orientation change, not on
        // every configuration change.
        if (snappiiContext != null && snappiiContext.isOrientationChanged()) {
            setRawTextSize(fontSize);
        }
    }

    public void setCustomTextSize(float textSize) {
        this.fontSize = textSize;
        setRawTextSize(fontSize);
    }

    private void setRawTextSize(float size) {
        // A base size never set (layout editor, failed theme lookup) keeps the button's own size.
        if (size == 0) {
            return;
        }
        SnappiiContext snappiiContext = getSnappiiContext();
        if (snappiiContext != null) {
            // The context converts the base size into the size actually shown; without a
            // SnappiiContext the base size is used unchanged.
            size = snappiiContext.getFontSize(size);
        }
        // Skips setTextSize when the size is unchanged, avoiding a needless re-layout; the
        // comparison is in pixels, matching getTextSize.
        if (size == getTextSize()) {
            return;
        }
        // Pixel units keep the size exactly as computed and stop any further sp scaling.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    private SnappiiContext getSnappiiContext() {
        Context context = getContext();
        if (!(context instanceof SnappiiContext)) {
            // Unwraps one level of either the platform or the AppCompat ContextThemeWrapper; the
            // two are separate classes, so each needs its own check.
            if (context instanceof ContextThemeWrapper) {
                context = ((ContextThemeWrapper) context).getBaseContext();
            } else if (context instanceof androidx.appcompat.view.ContextThemeWrapper) {
                context = ((androidx.appcompat.view.ContextThemeWrapper) context).getBaseContext();
            }
        }
        return context instanceof SnappiiContext ? (SnappiiContext) context : null;
    }

}
