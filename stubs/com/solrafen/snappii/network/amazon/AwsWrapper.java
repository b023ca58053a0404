// Stand-in for the app's AWS access, an outside service: keeps what is put in it, in files under
// the app's private folder, and answers from them.
package com.solrafen.snappii.network.amazon;

import android.content.Context;

import java.io.File;

public final class AwsWrapper {

    private static File cacheFolder;

    private AwsWrapper() {
    }

    /** Where the stand-in keeps what is put in it. */
    public static void loadCachingConfiguration(Context context) {
        cacheFolder = new File(context.getFilesDir(), "aws");
    }
}
