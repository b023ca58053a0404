package com.solrafen.snappii.utils;

import android.os.Handler;
import android.os.Looper;

import com.solrafen.snappii.interfaces.LazyView;
import com.solrafen.snappii.values.SFormValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the values of lazy views (views that hand their value over only when asked) into the
 * form value.
 */
public final class LazyViewsProcessor {

    private LazyViewsProcessor() {
    }

    /**
     * Asks each lazy view among the views for its value and stores it in the form value; done runs
     * on the main thread once every lazy view has answered.
     */
    public static void process(List<?> views, final SFormValue formValue, final Runnable done) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final List<LazyView> lazyViews = new ArrayList<>();
        for (Object view : views) {
            if (view instanceof LazyView) {
                lazyViews.add((LazyView) view);
            }
        }
        if (lazyViews.isEmpty()) {
            handler.post(done);
            return;
        }
        final int[] pending = {lazyViews.size()};
        for (LazyView view : lazyViews) {
            view.getLazyValue(value -> handler.post(() -> {
                if (value != null) {
                    formValue.addControlValue(value);
                }
                if (--pending[0] == 0) {
                    done.run();
                }
            }));
        }
    }
}
