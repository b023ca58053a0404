/*
 * Turns navigation transitions into fragment changes inside one activity. Forward and back
 * transitions build an arguments bundle from the target stack item and replace the fragment tagged
 * "mainFragment" with a new FormFragment. A save transition instead asks the current main fragment
 * to save its form data and run the given executor. The activity is held weakly, and each step
 * that touches it first checks that it still exists and is not finishing. An optional callback is
 * notified just before each fragment transaction.
 */
package com.solrafen.snappii.navigation;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.navigation.transaction.Back;
import com.solrafen.snappii.navigation.transaction.Forward;
import com.solrafen.snappii.navigation.transaction.Save;
import com.solrafen.snappii.navigation.transaction.Transition;
import com.solrafen.snappii.ui.fragments.FormFragment;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.ui.view.form.FormView;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public class AppDispatcher implements Dispatcher {
    /**
     * Held weakly so the dispatcher does not keep the activity alive; a cleared reference or a
     * finishing activity makes the operations return without doing anything.
     */
    private final WeakReference<Activity> activityRef;
    /**
     * Called from performChange after the activity checks pass and before the transaction is
     * built, even if the commit later fails.
     */
    private TransactionCallback callback = null;

    public AppDispatcher(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public void setCallback(TransactionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void dispatch(Transition transition) {
        // The transition is routed by its runtime type; any other subtype is only logged.
        if (transition instanceof Back) {
            back(((Back) transition).from, ((Back) transition).to, ((Back) transition).saveFormResultToBundle);
        } else if (transition instanceof Forward) {
            forward(((Forward) transition).from, ((Forward) transition).to);
        } else if (transition instanceof Save) {
            backTo((Save) transition);
        } else {
            Timber.e("Transition is wrong");
        }
    }

    /**
     * If the activity is gone or finishing, this returns without running the executor. If the main
     * fragment is missing or cannot be cast, the exception is caught and the executor runs
     * directly, so the follow-up still happens without a save.
     */
    private void backTo(Executor executor) {
        if (activityRef.get() == null) {
            return;
        }
        Activity activity = activityRef.get();
        if (activity.isFinishing()) {
            return;
        }

        try {
            FormFragment mainFragment = (FormFragment) activity.getFragmentManager()
                    .findFragmentByTag("mainFragment");
            mainFragment.saveFormData(executor);
        } catch (Exception e) {
            Timber.e(e);
            executor.execute();
        }
    }

    private void forward(NavigationStackItem from, NavigationStackItem to) {
        // The outgoing item stores the current form state before it is replaced, so it can be
        // restored when navigating back to it; with no main fragment the stored state is null.
        if (from != null) {
            from.setState(getState());
        }

        Direction direction = Direction.FORWARD;
        // Forward moves pass no source action, and extras are only passed on when the target item
        // has a non-empty bundle.
        Bundle options = createStartFragmentOptions(direction, to.formValue.getControlId(), null, to.action, to.formState, to.extras != null && !to.extras.isEmpty() ? to.extras : null);
        performChange(direction, options);
    }

    private void back(NavigationStackItem from, NavigationStackItem to, boolean saveFormResult) {
        Direction direction = Direction.BACKWARD;
        String controlId = to.formValue.getControlId();
        NavigationAction actionFrom = from.action;
        NavigationAction actionTo = to.action;

        FormView.State formState = to.formState;

        Bundle extras = to.extras != null && !to.extras.isEmpty() ? to.extras : null;
        Bundle options = createStartFragmentOptions(direction, controlId, actionFrom, actionTo, to.formState, extras);

        // The returned form value and its original start arguments are attached only when the item
        // being left was opened for a result and the caller asked for the result to be saved.
        if (from.isForResult && saveFormResult) {
            options.putSerializable("formResult", from.formValue);
            if (from.extras != null && !from.extras.isEmpty()) {
                options.putBundle("returned_start_arguments", from.extras);
            }
        }
        if (formState != null) {
            options.putSerializable("mainSaveState", formState);
        }
        performChange(direction, options);
    }

    /**
     * Returns null when the activity is gone or finishing, or when no main fragment can be found,
     * because the exception is caught.
     */
    private FormView.State getState() {
        if (activityRef.get() == null) {
            return null;
        }
        Activity activity = activityRef.get();
        if (activity.isFinishing()) {
            return null;
        }

        try {
            FormFragment mainFragment = (FormFragment) activity.getFragmentManager().findFragmentByTag("mainFragment");
            return mainFragment.getFormState();
        } catch (Exception e) {
            Timber.e(e);
            return null;
        }
    }

    private Bundle createStartFragmentOptions(Direction direction,
                                              String controlId,
                                              NavigationAction actionFrom,
                                              NavigationAction actionTo,
                                              FormView.State state,
                                              Bundle extras) {
        // Every key is written, even when its value is null, except "start_arguments", which is
        // added only for non-null extras.
        Bundle options = new Bundle();
        options.putString("controlId", controlId);
        options.putSerializable("action_from", actionFrom);
        options.putSerializable("action_to", actionTo);
        options.putSerializable("navigationDirection", direction);
        options.putSerializable("mainSaveState", state);
        if (extras != null) {
            options.putBundle("start_arguments", extras);
        }
        return options;
    }

    private void performChange(Direction direction, Bundle options) {
        // The new fragment is created before the activity checks, so it is simply discarded when
        // the activity is unavailable.
        FormFragment mainFragment = new FormFragment();
        mainFragment.setArguments(options);

        if (activityRef.get() == null) {
            return;
        }
        Activity activity = activityRef.get();
        if (activity.isFinishing()) {
            return;
        }
        if (callback != null) {
            callback.onTransactionCompleted();
        }
        try {
            FragmentManager fragmentManager = activity.getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Both cases set the same enter and exit animators.
            switch (direction) {
                case FORWARD:
                    transaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
                    break;
                case BACKWARD:
                default:
                    transaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
            }
            // The first change adds the fragment and later changes replace it. Reusing the
            // "mainFragment" tag keeps later lookups pointing at the newest fragment. No
            // back-stack entry is recorded.
            if (fragmentManager.findFragmentByTag("mainFragment") == null) {
                transaction.add(R.id.app_content, mainFragment, "mainFragment");
            } else {
                transaction.replace(R.id.app_content, mainFragment, "mainFragment");
            }
            // A plain commit throws IllegalStateException once the activity has saved its state;
            // the catch below logs that and the change does not happen.
            transaction.commit();
        } catch (Exception e) {
            Timber.e(e);
        }
    }
}
