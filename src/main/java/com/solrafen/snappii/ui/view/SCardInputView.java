/*
 * Shows a saved payment card as a form control: a header, the card number, a brand image, a
 * loading bar and a select button, all inside a vertical layout. The value and the select click
 * are handled by a presenter, which this view registers itself with when it is built. `createView`
 * only builds the view and sets its control id. `init` must run next: it inflates the layout and
 * fills the child-view fields, and every setter that touches a child view depends on those fields.
 * `setValue` updates the presenter first and then tells the listener.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.CardInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.SnappiiContext;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SCardInputValue;

public class SCardInputView extends LinearLayout implements View.OnClickListener, SCanBeCleared, SView<SCardInputValue> {
    private TextView headerTextView;
    private TextView cardNumberTextView;
    private ImageView cardBrandImageView;
    private ProgressBar loadingProgressBar;
    private SystemButton selectButton;
    private String controlId;
    /**
     * Starts as VALUE_LOADING and is only stored and returned here; no view state in this class
     * reads it.
     */
    private CardViewMode mode = CardViewMode.VALUE_LOADING;
    /**
     * A do-nothing default, so `setValue` can call the listener before `setSViewListener` has
     * supplied a real one.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;

    private CardInputPresenter presenter;

    /**
     * The presenter is dereferenced at once, so it must not be null here.
     */
    public SCardInputView(Context context, CardInputPresenter presenter) {
        super(context);

        this.presenter = presenter;
        this.presenter.setView(this);
    }

    /**
     * Returns this for chaining. Until it runs, the child-view fields are null, so it must come
     * before `setHeader`, `setCardNumber`, `setCardBrand`, `setSelectButtonName` or
     * `changeProgressbarVisibility`.
     */
    public SCardInputView init(Control control) {
        // `attachToRoot` is true, so the inflated views become direct children of this
        // LinearLayout.
        LayoutInflater.from(getContext()).inflate(R.layout.card_input_layout, this, true);

        setOrientation(VERTICAL);

        // `getDimension` returns pixels as a float; the cast drops the fraction, for example 16.8
        // becomes 16.
        int padding = (int) getResources().getDimension(R.dimen.cardinput_margin);
        setPadding(padding, padding, padding, padding);

        headerTextView = findViewById(R.id.header_text);
        cardNumberTextView = findViewById(R.id.card_number_text);
        cardBrandImageView = findViewById(R.id.card_brand_image);
        loadingProgressBar = findViewById(R.id.loading_bar);

        // set color white
        RelativeLayout cardLayout = findViewById(R.id.card_layout);
        cardLayout.setBackgroundColor(getResources().getColor(android.R.color.white));

        // set styled select button
        selectButton = findViewById(R.id.select_card_btn);
        // Clicks on the button reach `onClick` below, which passes them to the presenter.
        selectButton.setOnClickListener(this);

        // set font
        Config config = SnappiiApplication.getConfig();
        Typeface typeface = StylingUtils.getTypeFaceOneOf(control.getCustomFontName());
        int style = StylingUtils.getStyleByName(control.getCustomFontStyle());
        // The cast needs the context to be a SnappiiContext; any other context throws
        // ClassCastException here.
        float initTextSize = ((SnappiiContext) getContext()).getSnappiiResources().getFontSize(config.getInitTextSize());

        headerTextView.setTypeface(typeface, style);
        // The size from `getFontSize` is applied as raw pixels, so the platform adds no further
        // scaling.
        headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, initTextSize);

        cardNumberTextView.setTypeface(typeface, style);
        cardNumberTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, initTextSize);

        return this;
    }

    /**
     * Does not inflate the layout; the caller still has to call `init`.
     */
    public static SCardInputView createView(Context context, CardInput config, CardInputPresenter presenter) {
        SCardInputView view = new SCardInputView(context, presenter);

        view.setControlId(config.getControlId());
        view.setFocusable(false);

        return view;
    }

    @Override
    public SCardInputValue getValue() {
        // The value lives in the presenter, not in this view.
        return presenter.getValue();
    }

    @Override
    public void setValue(SCardInputValue value) {
        if (presenter != null)
            presenter.setValue(value);

        // The presenter is updated first, and the listener is told only when `wantReceive` returns
        // true.
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(value);
        }
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener sViewChangeListener) {
        this.sViewListener = sViewChangeListener;
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean viewEnabled) {
        setEnabled(viewEnabled);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    /**
     * Goes through `setValue`, so the presenter is reset and the listener hears the empty value
     * for this control id.
     */
    public void clear() {
        setValue(new SCardInputValue(controlId));
    }

    public SCardInputView setHeader(String header) {
        headerTextView.setText(header);
        return this;
    }

    @Override
    public void setBackgroundColor(int color) {
        // Every background colour set on this view keeps its RGB and gets 15% of its alpha.
        super.setBackgroundColor(adjustAlpha(color, 0.15f));
    }

    /**
     * Only alpha is scaled and rounded; for example alpha 255 with factor 0.15 gives 38.25, which
     * rounds to 38.
     */
    public int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    public SCardInputView setSelectButtonName(String name) {
        selectButton.setText(name);
        return this;
    }

    public SCardInputView setCardNumber(String number) {
        cardNumberTextView.setText(number);

        return this;
    }

    public SCardInputView setCardBrand(String brand) {
        // Matches exact, case-sensitive names, and any other string shows the unknown-card image.
        // The brand must be non-null, because a Java switch on a null String throws
        // NullPointerException.
        switch (brand) {
            case "American Express":
                cardBrandImageView.setImageResource(R.drawable.card_american_express);
                break;
            case "Discover":
                cardBrandImageView.setImageResource(R.drawable.card_discover);
                break;
            case "JCB":
                cardBrandImageView.setImageResource(R.drawable.card_jcb);
                break;
            case "Diners Club":
                cardBrandImageView.setImageResource(R.drawable.card_diners_club);
                break;
            case "Visa":
                cardBrandImageView.setImageResource(R.drawable.card_visa);
                break;
            case "MasterCard":
                cardBrandImageView.setImageResource(R.drawable.card_mastercard);
                break;
            default:
                cardBrandImageView.setImageResource(R.drawable.card_unknown);
        }

        return this;
    }

    public CardViewMode getMode() {
        return mode;
    }

    public SCardInputView setMode(CardViewMode mode) {
        this.mode = mode;
        return this;
    }

    /**
     * Switches between two mutually exclusive states: the loading bar alone, or the card content
     * alone. GONE also frees the layout space of the hidden views.
     */
    public SCardInputView changeProgressbarVisibility(boolean visible) {
        loadingProgressBar.setVisibility(visible ? VISIBLE : GONE);
        cardNumberTextView.setVisibility(visible ? GONE : VISIBLE);
        selectButton.setVisibility(visible ? GONE : VISIBLE);
        cardBrandImageView.setVisibility(visible ? GONE : VISIBLE);

        return this;
    }

    @Override
    public void onClick(View v) {
        // The presenter decides what a tap on the select button does.
        if (presenter != null) {
            presenter.listInputClick();
        }
    }

    public enum CardViewMode {
        VALUE_LOADING,
        VALUE_SELECTED,
        NO_VALUE
    }
}
