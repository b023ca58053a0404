package com.solrafen.snappii.ui.fragments;

import android.os.Bundle;

import com.solrafen.snappii.navigation.NavigationAction;

/**
 * A login or sign-up form of the config (its submitLogin/submitSignUp action logs the user in),
 * shown as a form screen in place of the built-in dialogs.
 */
public class CustomLoginSignupFormFragment extends FormFragment {

    public static CustomLoginSignupFormFragment create(String formId) {
        Bundle args = new Bundle();
        args.putString("controlId", formId);
        args.putSerializable("action_to", NavigationAction.DEFAULT);
        CustomLoginSignupFormFragment fragment = new CustomLoginSignupFormFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
