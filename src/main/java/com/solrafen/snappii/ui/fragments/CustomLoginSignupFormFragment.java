package com.solrafen.snappii.ui.fragments;

import android.os.Bundle;

import com.solrafen.snappii.navigation.NavigationAction;

/**
 * A login or sign-up form of the config, shown as a form screen in place of the built-in dialogs
 * (in Settings, or over the screen from the login dialog's sign-up); a form screen like any other,
 * whose submit logs the user in as every form with a submitLogin/submitSignUp action does
 * (Submitter).
 */
public class CustomLoginSignupFormFragment extends FormFragment {

    public static CustomLoginSignupFormFragment create(String formId) {
        Bundle args = new Bundle();
        args.putString("controlId", formId);
        // DEFAULT, not a detail-view action, so FormFragmentHelper shows it as an ordinary form
        // (type 1).
        args.putSerializable("action_to", NavigationAction.DEFAULT);
        CustomLoginSignupFormFragment fragment = new CustomLoginSignupFormFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
