package com.solrafen.snappii.ui.view;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;

/**
 * Fits the digits typed into a mask where '#' stands for a digit and every other character is
 * put in as it is, e.g. "###-##-####" turns "123456789" into "123-45-6789". A fixed character
 * is put in only once a digit follows it; digits beyond the mask are dropped.
 */
public class MaskTextWatcher implements TextWatcher {

    private final String mask;
    private boolean updating;

    public MaskTextWatcher(String mask) {
        this.mask = mask;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The replace below calls afterTextChanged again; this flag stops that call from masking a
        // second time.
        if (updating) {
            return;
        }
        String masked = apply(s.toString());
        // Replacing only on a change ends the loop once the text is in masked form.
        if (!masked.contentEquals(s)) {
            // The input's filters (e.g. a digits-only key listener) would drop the mask's own
            // characters, so they are off while the masked text goes in.
            InputFilter[] filters = s.getFilters();
            updating = true;
            s.setFilters(new InputFilter[0]);
            s.replace(0, s.length(), masked);
            s.setFilters(filters);
            updating = false;
        }
    }

    /** The digits of the text laid into the mask. */
    public String apply(String text) {
        String digits = text.replaceAll("\\D", "");
        StringBuilder result = new StringBuilder();
        int next = 0;
        // Stops at the last digit, so a fixed character waits for a digit after it; e.g. "12345"
        // with "###-##-####" gives "123-45".
        for (int i = 0; i < mask.length() && next < digits.length(); i++) {
            char c = mask.charAt(i);
            result.append(c == '#' ? digits.charAt(next++) : c);
        }
        return result.toString();
    }
}
