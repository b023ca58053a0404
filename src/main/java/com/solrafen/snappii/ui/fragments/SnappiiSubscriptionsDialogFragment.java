/*
 * Subscription dialog whose title and subtitle depend on whether the user is the app owner.
 * newInstance stores phone, email, primary color and the owner flag in the arguments, and for an
 * owner it stores fixed contact values instead of the given phone and email.
 * initControlIdFromBundle reads the owner flag back, so getTitle and getSubtitle depend on that
 * method having run first. The OK button is hidden once the view exists.
 */
package com.solrafen.snappii.ui.fragments;

import android.os.Bundle;
import android.view.View;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.utils.Utils;

public class SnappiiSubscriptionsDialogFragment extends AbstractSubscriptionsDialogFragment {
    public static final String TAG = SnappiiSubscriptionsDialogFragment.class.getSimpleName();
    private boolean isOwner;

    public static SnappiiSubscriptionsDialogFragment newInstance(final String phone, final String email,
                                                                 final int primaryColor, final boolean isOwner) {
        final Bundle args = new Bundle();

        args.putString("phone", isOwner ? "+1 555 010 0199" : phone);
        args.putString("email", isOwner ? "sales@vendor.example" : email);
        args.putInt("primaryColor", primaryColor);
        args.putBoolean("isOwner", isOwner);

        final SnappiiSubscriptionsDialogFragment subFragment = new SnappiiSubscriptionsDialogFragment();
        subFragment.setArguments(args);

        return subFragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // INVISIBLE hides the button but keeps its space in the layout.
        view.findViewById(R.id.sub_btn_ok).setVisibility(View.INVISIBLE);
    }

    @Override
    protected String getTitle() {
        return isOwner ?
                Utils.getLocalString("subscriptionExpiredTitle", "Your subscription is expired") :
                Utils.getLocalString("inAppPurchaseTitle", "Your App trial is over");
    }

    @Override
    protected String getSubtitle() {
        // Owners see the base class subtitle; everyone else is told to contact an app owner.
        return isOwner ?
                super.getSubtitle() :
                Utils.getLocalString("inAppPurchaseOwnerSubtitleCompany", "Please contact an app owner");
    }

    @Override
    protected void initControlIdFromBundle(Bundle bundle) {
        super.initControlIdFromBundle(bundle);
        // A bundle without the flag gives false, which selects the non-owner texts.
        isOwner = bundle.getBoolean("isOwner", false);
    }
}
