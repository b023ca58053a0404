/*
 * Queues reminder messages with init and shows them on the next showReminders call. Each message
 * becomes a dialog with an OK button, and the queue is then emptied, so each message appears once
 * per init.
 */
package com.solrafen.snappii.ui.popupreminder;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.solrafen.snappii.config.PopupMessageSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the app's reminder messages, each once while the app runs.
 */
public final class PopupReminders {

    private static final List<PopupMessageSettings.PopupMessage> pending = new ArrayList<>();

    private PopupReminders() {
    }

    public static void init(PopupMessageSettings settings) {
        // Clearing first makes a second init replace any messages not yet shown rather than add to
        // them; null settings leave the queue empty.
        pending.clear();
        if (settings != null) {
            pending.addAll(settings.getMessages());
        }
    }

    public static void showReminders(Activity activity) {
        for (PopupMessageSettings.PopupMessage message : pending) {
            new AlertDialog.Builder(activity)
                    .setTitle(message.getTitle())
                    .setMessage(message.getMessage())
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
        // Emptying after the loop makes later calls show nothing until init runs again.
        pending.clear();
    }
}
