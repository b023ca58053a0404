// Replacement for Matisse (com.zhihu.matisse), the gallery picker library, which isn't served
// here: reads the picked files from the picker's result.
package com.zhihu.matisse;

import android.content.Intent;

import java.util.List;

public final class Matisse {

    /** Extra of the picker's result intent: the picked files' paths (a String ArrayList). */
    public static final String EXTRA_RESULT_SELECTION_PATH = "extra_result_selection_path";

    private Matisse() {
    }

    /** The paths of the picked files, or null when the result carries none. */
    public static List<String> obtainPathResult(Intent data) {
        return data == null ? null : data.getStringArrayListExtra(EXTRA_RESULT_SELECTION_PATH);
    }
}
