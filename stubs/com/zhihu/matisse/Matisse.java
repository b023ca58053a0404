// Replacement for Matisse (com.zhihu.matisse), the gallery picker library, which isn't served
// here: starts its picker (MatisseActivity) and reads the picked files from the picker's result.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;

import java.util.List;
import java.util.Set;

public final class Matisse {

    /** Extra of the picker's result intent: the picked files' paths (a String ArrayList). */
    public static final String EXTRA_RESULT_SELECTION_PATH = "extra_result_selection_path";

    private final Activity activity;

    private Matisse(Activity activity) {
        this.activity = activity;
    }

    /** A picker started from the activity, which gets the result. */
    public static Matisse from(Activity activity) {
        return new Matisse(activity);
    }

    /** Picks files of these types. */
    public SelectionCreator choose(Set<MimeType> mimeTypes) {
        return new SelectionCreator(activity, mimeTypes);
    }

    /** The paths of the picked files, or null when the result carries none. */
    public static List<String> obtainPathResult(Intent data) {
        // Null data gives null here, where the library throws.
        return data == null ? null : data.getStringArrayListExtra(EXTRA_RESULT_SELECTION_PATH);
    }
}
