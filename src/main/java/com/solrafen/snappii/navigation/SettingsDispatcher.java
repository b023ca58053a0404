/*
 * Handles navigation inside a settings screen. Only forward transitions whose target control is a
 * login control are acted on; each one replaces the given container with a login/signup fragment
 * and records the move on the back stack. The activity is held weakly and checked for existence
 * and finishing before the fragment manager is used.
 */
package com.solrafen.snappii.navigation;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.LoginControl;
import com.solrafen.snappii.navigation.transaction.Forward;
import com.solrafen.snappii.navigation.transaction.Transition;
import com.solrafen.snappii.ui.fragments.CustomLoginSignupFormFragment;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public class SettingsDispatcher implements Dispatcher {
    private int containerId;
    private WeakReference<Activity> activityRef;

    public SettingsDispatcher(Activity activity, int containerId) {
        this.containerId = containerId;
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void dispatch(Transition transition) {
        // Back and save transitions are ignored here.
        if (!(transition instanceof Forward)) {
            return;
        }
        Forward tx = (Forward) transition;
        String controlId = tx.to.formValue.getControlId();

        Control ctrl = SnappiiApplication.getConfig().getControlById(controlId);
        // Targets that are not login controls produce no change at all.
        if (ctrl instanceof LoginControl) {
            CustomLoginSignupFormFragment loginFragment = CustomLoginSignupFormFragment.create(controlId);

            if (activityRef.get() == null) {
                return;
            }
            if (activityRef.get().isFinishing()) {
                return;
            }
            try {
                FragmentManager fm = activityRef.get().getFragmentManager();
                String backStateName;
                // The back-stack entry is named after the class of the fragment currently tagged
                // "settingsFragment", or after the login fragment's own class when no such
                // fragment exists yet.
                Fragment settingsFragment = fm.findFragmentByTag("settingsFragment");
                if (settingsFragment != null) {
                    backStateName = settingsFragment.getClass().getName();
                } else {
                    backStateName = loginFragment.getClass().getName();
                }
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
                // Adding to the back stack lets back navigation restore the previous fragment; the
                // new fragment takes over the "settingsFragment" tag, so a later dispatch names
                // its entry after it.
                ft.addToBackStack(backStateName);
                ft.replace(containerId, loginFragment, "settingsFragment");
                ft.commit();
            } catch (Exception e) {
                // Failures in the transaction, such as committing after the activity saved its
                // state, are logged and swallowed.
                Timber.e(e);
            }
        }
    }
}
