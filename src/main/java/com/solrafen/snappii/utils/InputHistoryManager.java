package com.solrafen.snappii.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.interfaces.HasInputHistory;
import com.solrafen.snappii.ui.view.SEditTextView;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import timber.log.Timber;

/**
 * Remembers what was entered into each control (newest first, at most MAX_ENTRIES), and offers it
 * below a text field while the user types the start of an earlier entry.
 */
public final class InputHistoryManager {

    public static final int MAX_ENTRIES = 20;
    private static final String PREFERENCES = "input_history";

    /** The fields that already offer their history. */
    private static final Map<HasInputHistory, HistoryWatcher> watchers = new WeakHashMap<>();

    private InputHistoryManager() {
    }

    /** The entries of the control, newest first. */
    public static List<String> getHistory(String controlId) {
        List<String> history = new ArrayList<>();
        try {
            // Kept per control id as a JSON array string; a missing key reads as empty. Broken
            // JSON gives only the entries read before the error.
            JSONArray array = new JSONArray(preferences().getString(controlId, "[]"));
            for (int i = 0; i < array.length(); i++) {
                history.add(array.getString(i));
            }
        } catch (JSONException e) {
            Timber.e(e);
        }
        return history;
    }

    /** Puts the text first in the control's history (once); blank text is not kept. */
    public static void addToHistory(String controlId, String text) {
        if (StringUtils.isBlank(text)) {
            return;
        }
        List<String> history = getHistory(controlId);
        // Drops an earlier equal entry so the text appears once: [b, a] plus "a" gives [a, b].
        history.remove(text);
        history.add(0, text);
        // Beyond MAX_ENTRIES the oldest entries are dropped from the end.
        while (history.size() > MAX_ENTRIES) {
            history.remove(history.size() - 1);
        }
        // apply writes to disk later, but the in-memory preferences update at once, so the next
        // getHistory already sees the new list.
        preferences().edit().putString(controlId, new JSONArray(history).toString()).apply();
    }

    /** Keeps the field's current text in the control's history. */
    public static void addInputHistory(String controlId, SEditTextView view) {
        addToHistory(controlId, view.getText().toString());
    }

    /** Makes the text field offer the control's history while its history is enabled. */
    public static void setInputHistory(String controlId, HasInputHistory view) {
        // Only SEditTextView fields get a watcher, and a field already watched is skipped so it
        // isn't listened to twice.
        if (!(view instanceof SEditTextView) || watchers.containsKey(view)) {
            return;
        }
        HistoryWatcher watcher = new HistoryWatcher(controlId, (SEditTextView) view);
        watchers.put(view, watcher);
        ((SEditTextView) view).addTextChangedListener(watcher);
    }

    private static SharedPreferences preferences() {
        return SnappiiApplication.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Shows the earlier entries that start with the typed text; picking one puts it in the field. */
    private static final class HistoryWatcher implements TextWatcher {
        private final String controlId;
        private final SEditTextView view;
        private ListPopupWindow popup;
        private boolean picking;

        HistoryWatcher(String controlId, SEditTextView view) {
            this.controlId = controlId;
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // picking keeps the text set from the popup from opening the popup again. The history
            // switch is checked on every change, so turning it off stops the popup at once.
            if (picking || !view.isHistoryEnabled()) {
                return;
            }
            String typed = s.toString();
            List<String> matches = new ArrayList<>();
            for (String entry : getHistory(controlId)) {
                // An entry matches when it starts with the typed text in any case and isn't that
                // exact text; empty text matches nothing.
                if (!typed.isEmpty() && !entry.equals(typed) && StringUtils.startsWithIgnoreCase(entry, typed)) {
                    matches.add(entry);
                }
            }
            // The earlier popup is closed on every change, so at most one is shown.
            if (popup != null) {
                popup.dismiss();
            }
            // Without a window token the field isn't attached to a window, and a popup can't be
            // shown on it.
            if (matches.isEmpty() || view.getWindowToken() == null) {
                return;
            }
            popup = new ListPopupWindow(view.getContext());
            popup.setAnchorView(view);
            popup.setAdapter(new ArrayAdapter<>(view.getContext(), android.R.layout.simple_list_item_1, matches));
            // Each popup's click listener uses the matches list that popup was built from.
            popup.setOnItemClickListener((parent, item, position, id) -> {
                picking = true;
                view.setText(matches.get(position));
                picking = false;
                popup.dismiss();
            });
            popup.show();
        }
    }
}
