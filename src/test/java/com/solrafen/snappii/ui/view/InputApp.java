package com.solrafen.snappii.ui.view;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.snappii.ContentApp;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.view.form.FormView;

import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/** The sample app started from its launcher with the server replacement, for input jobs on tab-report. */
public class InputApp extends ContentApp {

    /**
     * Runs the shared start-up first, then starts the app and discards every activity queued for a
     * result, so each test sees only the activities that its own actions start.
     */
    @Override
    protected void before() throws Throwable {
        super.before();
        start();
        // Each call to started() removes one queued request. The loop therefore ends once the
        // queue is empty.
        while (started() != null) {
            // the splash's start of the main screen
        }
    }

    public FormView form() {
        // A null control id matches the first FormView found depth-first under the main window.
        return findView(main.getWindow().getDecorView(), null);
    }

    /** The view of the field on the shown form. */
    public <V extends View> V field(String controlId) {
        return findView(form(), controlId);
    }

    @SuppressWarnings("unchecked")
    private static <V extends View> V findView(View view, String controlId) {
        // With a null id, any FormView matches. Otherwise only an SView whose control id is equal
        // matches. The first match found depth-first wins, and the result is null if nothing
        // matches.
        if (controlId == null ? view instanceof FormView : view instanceof SView && controlId.equals(((SView<?>) view).getControlId())) {
            return (V) view;
        }
        // The ViewGroup test sits in the loop condition, so leaf views run no iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = findView(((ViewGroup) view).getChildAt(i), controlId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The activity a field started for its result (camera, scanner, gallery, map...). */
    public ShadowActivity.IntentForResult started() {
        // Removes the request from the queue. Returns null when no request is waiting.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** Delivers the result the device would give to the main screen, then returns to the form. */
    public void answer(ShadowActivity.IntentForResult request, int resultCode, Intent data) {
        main.onActivityResult(request.requestCode, resultCode, data);
        // Pauses and resumes the screen as a return from another activity would, so work the form
        // does on resume also runs.
        controller.pause().resume();
        settle();
    }

    /** Writes the photo a camera takes into the file the request names. */
    public static void takePhoto(ShadowActivity.IntentForResult camera, int width, int height) throws IOException {
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The new file is used only to locate the photos folder.
        File photos = InternalStorageProvider.getInstance().getAppStorage().photos().newFile("x").getParentFile();
        try (FileOutputStream out = new FileOutputStream(new File(photos, output.getLastPathSegment()))) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Lets background work (encoding, copying, loading) finish and answer on the main thread. */
    public static void settle() {
        // Twenty rounds of 25 ms give background threads about half a second of real time. After
        // each round, main-thread work that is already due is run.
        for (int i = 0; i < 20; i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            idle(0);
        }
    }

    public static void idle(long millis) {
        // Advances the paused main looper's clock and runs tasks due by then. Zero runs only tasks
        // that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
