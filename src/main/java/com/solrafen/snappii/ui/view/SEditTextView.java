/*
 * A themed text input is laid out as one row: a before-text group, the inner EditText taking the
 * spare width, and an after-text group holding a hidden error icon driven by
 * InstructionsPresenter. The input theme is looked up by name in the app theme, or built as a
 * default when no app theme is loaded. That theme gives the background shapes, padding and font,
 * all scaled from theme units to pixels. The background is a state list whose required entry is
 * picked when onCreateDrawableState adds the required state, and a text watcher refreshes that
 * state on every edit.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.config.themes.DefaultInputThemeFactoryKt;
import com.solrafen.snappii.config.themes.InputTheme;
import com.solrafen.snappii.config.themes.common.CornerRadius;
import com.solrafen.snappii.config.themes.common.Outline;
import com.solrafen.snappii.config.themes.common.Padding;
import com.solrafen.snappii.interfaces.HasInputHistory;
import com.solrafen.snappii.ui.SnappiiContext;
import com.solrafen.snappii.ui.listeners.UserInputListener;

import org.apache.commons.lang3.StringUtils;

/**
 * A text input styled by an input theme of the app: a row of views shown before the text, the
 * EditText and views shown after it (with the error mark). A required input with no text gets the
 * theme's required border. Text calls go to the inner EditText.
 */
public class SEditTextView extends LinearLayout implements HasInputHistory, SCanBeChanged {

    protected String controlId;
    protected UserInputListener listener;
    protected EditText editText;
    protected LinearLayout beforeTextGroup;
    protected LinearLayout afterTextGroup;

    /**
     * Drives the error icon in the after-text group.
     */
    private final InstructionsPresenter instructionsPresenter;
    /**
     * Optional; InputEditText forwards keys to it before the input method sees them.
     */
    private KeyPreImeListener keyPreImeListener;
    private boolean required;
    private boolean historyEnabled;
    /**
     * True by default, so a multi-line input grows up to maxHeight until this is turned off.
     */
    private boolean autoExtension = true;
    /**
     * Pixels; 0 means no limit. Read together with minHeight by applyHeights.
     */
    private int maxHeight;
    /**
     * Pixels; when autoExtension is off and this is positive, it also caps the height.
     */
    private int minHeight;

    public SEditTextView(Context context, String inputThemeName) {
        super(context);
        setOrientation(HORIZONTAL);

        beforeTextGroup = new LinearLayout(context);
        beforeTextGroup.setOrientation(HORIZONTAL);
        afterTextGroup = new LinearLayout(context);
        afterTextGroup.setOrientation(HORIZONTAL);
        editText = new InputEditText(context);
        // The EditText's own background and padding are removed so the row's themed background and
        // padding frame the text alone.
        editText.setBackground(null);
        editText.setPadding(0, 0, 0, 0);

        ImageView errorView = new ImageView(context);
        errorView.setId(R.id.input_error_icon);
        errorView.setImageResource(R.drawable.ic_input_error);
        // Hidden until the presenter built below shows it.
        errorView.setVisibility(GONE);
        afterTextGroup.addView(errorView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        instructionsPresenter = new InstructionsPresenter(errorView);

        addView(beforeTextGroup, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Zero width with weight 1 lets the text take all the width the two groups leave.
        addView(editText, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        addView(afterTextGroup, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Runs before the watchers added later, so they see the required state of the new text.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, setText included, so the border follows the text.
                updateState();
            }
        });

        // Applied last, once editText exists, because applyTheme sets its font.
        applyTheme(findTheme(inputThemeName));
    }

    private InputTheme findTheme(String name) {
        AppTheme appTheme = SnappiiApplication.getAppTheme();
        return appTheme != null ? appTheme.getInputThemeByName(name) : DefaultInputThemeFactoryKt.create(getResources());
    }

    /** Screen pixels per theme unit. */
    private double getScale() {
        Context context = getContext();
        // A SnappiiContext gives its own scale; otherwise the display density is used, e.g. 2.0
        // turns a padding of 10 units into 20 px.
        return context instanceof SnappiiContext ? ((SnappiiContext) context).getSnappiiResources().getScale()
                : getResources().getDisplayMetrics().density;
    }

    private void applyTheme(InputTheme theme) {
        double scale = getScale();
        Outline outline = theme.getOutline();
        StateListDrawable background = new StateListDrawable();
        // The required entry goes first because a StateListDrawable picks the first matching
        // entry, and the wildcard matches every state.
        background.addState(CustomViewStates.REQUIRED_STATE_SET,
                createShape(theme, outline != null ? outline.getRequiredColor().getValue() : 0, scale));
        background.addState(StateSet.WILD_CARD,
                createShape(theme, outline != null ? outline.getNormalColor().getValue() : 0, scale));
        setBackground(background);

        Padding padding = theme.getPadding();
        if (padding != null) {
            // Values are truncated to ints: 3.5 units at scale 1.5 give 5.25, so 5 px.
            setPadding((int) (padding.getLeft() * scale), (int) (padding.getTop() * scale),
                    (int) (padding.getRight() * scale), (int) (padding.getBottom() * scale));
        }
        if (theme.getFont() != null) {
            editText.setTextColor(theme.getFont().getColor().getValue());
            // The size is given in raw pixels, already scaled, so Android does not scale it a
            // second time.
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (theme.getFont().getSize() * scale));
        }
    }

    private Drawable createShape(InputTheme theme, int borderColor, double scale) {
        GradientDrawable shape = new GradientDrawable();
        // With no background colour the shape has no fill.
        if (theme.getBackgroundColor() != null) {
            shape.setColor(theme.getBackgroundColor().getValue());
        }
        CornerRadius radius = theme.getCornerRadius();
        if (radius != null) {
            float tl = (float) (radius.getTopLeft() * scale);
            float tr = (float) (radius.getTopRight() * scale);
            float br = (float) (radius.getBottomRight() * scale);
            float bl = (float) (radius.getBottomLeft() * scale);
            // GradientDrawable takes an x and a y radius per corner, clockwise from top-left, so
            // each value appears twice.
            shape.setCornerRadii(new float[]{tl, tl, tr, tr, br, br, bl, bl});
        }
        Outline outline = theme.getOutline();
        if (outline != null && outline.getWidth() > 0) {
            // Thin outlines stay visible: width 0.3 at scale 2 gives 0.6, truncated to 0, then
            // raised to 1 px. A width of 0 or less draws nothing.
            shape.setStroke(Math.max(1, (int) (outline.getWidth() * scale)), borderColor);
        }
        return shape;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for the required state merged below; mergeDrawableStates
        // needs that room.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (needRequiredState()) {
            mergeDrawableStates(drawableState, CustomViewStates.REQUIRED_STATE_SET);
        }
        return drawableState;
    }

    /** Whether the border shows the required state: a required input without text. */
    protected boolean needRequiredState() {
        // Text made only of spaces counts as filled, since the check is on length alone.
        return required && editText != null && StringUtils.isEmpty(editText.getText());
    }

    /** Shows the required state of the current text. */
    public void updateState() {
        // Recomputes the drawable state, which calls onCreateDrawableState and switches the
        // border.
        refreshDrawableState();
    }

    public void setRequired(boolean required) {
        this.required = required;
        // Refreshes at once so the border matches without waiting for an edit.
        updateState();
    }

    public InstructionsPresenter getInstructionsPresenter() {
        return instructionsPresenter;
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    @Override
    public void setGravity(int gravity) {
        // Gravity goes to the text only; the row's own gravity is left unchanged.
        if (editText != null) {
            editText.setGravity(gravity);
        }
    }

    @Override
    public int getGravity() {
        return editText.getGravity();
    }

    /** Whether a multi-line input grows with its text (up to the max height) or keeps its height. */
    public void setAutoExtension(boolean autoExtension) {
        this.autoExtension = autoExtension;
        applyHeights();
    }

    /** The most pixels the text may take in height; 0 for no limit. */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        applyHeights();
    }

    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
        // Also set on the EditText itself so the text never gets shorter than this.
        editText.setMinHeight(minHeight);
        applyHeights();
    }

    private void applyHeights() {
        // Example: with auto extension off and minHeight 120, the text is capped at 120 px and
        // keeps that fixed height. Otherwise it may grow to maxHeight, or without limit when
        // maxHeight is 0.
        if (!autoExtension && minHeight > 0) {
            editText.setMaxHeight(minHeight);
        } else {
            editText.setMaxHeight(maxHeight > 0 ? maxHeight : Integer.MAX_VALUE);
        }
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public Editable getText() {
        return editText.getText();
    }

    public void addTextChangedListener(TextWatcher watcher) {
        editText.addTextChangedListener(watcher);
    }

    public void removeTextChangedListener(TextWatcher watcher) {
        editText.removeTextChangedListener(watcher);
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        editText.setOnFocusChangeListener(listener);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        editText.setOnEditorActionListener(listener);
    }

    public void setKeyPreImeListener(KeyPreImeListener keyPreImeListener) {
        this.keyPreImeListener = keyPreImeListener;
    }

    public void setKeyListener(KeyListener keyListener) {
        editText.setKeyListener(keyListener);
    }

    public void setInputType(int inputType) {
        editText.setInputType(inputType);
    }

    public int getInputType() {
        return editText.getInputType();
    }

    public void setImeOptions(int imeOptions) {
        editText.setImeOptions(imeOptions);
    }

    public void setSingleLine() {
        editText.setSingleLine();
    }

    public void setTypeface(Typeface typeface) {
        editText.setTypeface(typeface);
    }

    public void setTypeface(Typeface typeface, int style) {
        editText.setTypeface(typeface, style);
    }

    /** A tap on the text counts as a tap on this view. */
    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        // The wrapper passes this view, not the inner EditText, so one listener sees the same view
        // for either tap; null clears both.
        editText.setOnClickListener(l == null ? null : v -> l.onClick(this));
    }

    /** A view that is not focusable takes taps without showing the keyboard. */
    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        if (editText != null) {
            // Focusable in touch mode follows too, since otherwise a touch would still focus the
            // text and open the keyboard.
            editText.setFocusable(focusable);
            editText.setFocusableInTouchMode(focusable);
        }
    }

    public boolean isViewEnabled() {
        return isEnabled();
    }

    public void setViewEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        editText.setEnabled(enabled);
        // The children of both groups follow, so any added before or after views and the error
        // icon match the input's state.
        for (int i = 0; i < beforeTextGroup.getChildCount(); i++) {
            beforeTextGroup.getChildAt(i).setEnabled(enabled);
        }
        for (int i = 0; i < afterTextGroup.getChildCount(); i++) {
            afterTextGroup.getChildAt(i).setEnabled(enabled);
        }
    }

    @Override
    public void setHistoryEnabled(boolean enabled) {
        this.historyEnabled = enabled;
    }

    @Override
    public boolean isHistoryEnabled() {
        return historyEnabled;
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        this.listener = listener;
    }

    /**
     * Told of keys before the input method handles them (e.g. Back, which would just close the
     * keyboard).
     */
    public interface KeyPreImeListener {
        void onKeyPreIme(int keyCode, KeyEvent event);
    }

    private class InputEditText extends EditText {

        InputEditText(Context context) {
            super(context);
            // The text is centred vertically and starts at the layout direction's start.
            setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            if (keyPreImeListener != null) {
                // The listener only observes; the key still goes to the default handling, whose
                // result is returned.
                keyPreImeListener.onKeyPreIme(keyCode, event);
            }
            return super.onKeyPreIme(keyCode, event);
        }
    }
}
