package com.solrafen.snappii.utils;

import android.os.Handler;
import android.os.Looper;

import com.solrafen.snappii.interfaces.LazyView;
import com.solrafen.snappii.interfaces.SViewListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the values of lazy views (views that hand their value over only when asked) to their form
 * as typed changes, so the form stores them and recalculates what depends on them.
 */
public final class LazyViewsProcessor {

    private LazyViewsProcessor() {
    }

    /**
     * Asks each lazy view among the views for its value and passes it to the form's onValueChanged;
     * done runs on the main thread once every lazy view has answered.
     */
    public static void process(List<?> views, final SViewListener form, final Runnable done) {
        // Answers are handled on the main thread, so the pending count needs no locking and
        // onValueChanged can touch views.
        final Handler handler = new Handler(Looper.getMainLooper());
        final List<LazyView> lazyViews = new ArrayList<>();
        for (Object view : views) {
            if (view instanceof LazyView) {
                lazyViews.add((LazyView) view);
            }
        }
        if (lazyViews.isEmpty()) {
            // Posted even with nothing to wait for, so done always runs later and never inside
            // this call.
            handler.post(done);
            return;
        }
        // A one-element array lets the lambdas count down. With three lazy views, done runs after
        // the third answer; if a view never answers, done never runs.
        final int[] pending = {lazyViews.size()};
        for (LazyView view : lazyViews) {
            view.getLazyValue(value -> handler.post(() -> {
                // A null value is skipped, but it still counts as an answer.
                if (value != null) {
                    form.onValueChanged(value);
                }
                if (--pending[0] == 0) {
                    done.run();
                }
            }));
        }
    }
}
