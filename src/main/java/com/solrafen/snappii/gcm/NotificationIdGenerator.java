package com.solrafen.snappii.gcm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persistent ids for stacked notifications, skipping the fixed ids 100 (service) and 101 (offline submit).
 */
public class NotificationIdGenerator {
    private static final String PREFS = "notification_ids";
    private static final String KEY = "last_id";

    /**
     * Synchronized so two callers in this process never get the same id. On a fresh install the
     * first id is 1.
     */
    public static synchronized int nextID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int id = prefs.getInt(KEY, 0) + 1;
        // Jumps over the fixed ids: a last id of 99 gives 100, which becomes 102, and the next
        // call gives 103.
        if (id == 100 || id == 101) {
            id = 102;
        }
        // apply() writes in the background but updates the in-memory preferences at once, so the
        // next call already sees this id.
        prefs.edit().putInt(KEY, id).apply();
        return id;
    }
}
