/*
 * Shows a no-title dialog saying that a subscription is needed. onViewCreated first copies the
 * arguments into the protected fields, because everything after it reads them. It then fills the
 * title and subtitle from overridable localized getters, lists the non-empty phone and e-mail, and
 * gives OK a rounded background in the primary colour. Subclasses change the behaviour by
 * overriding getTitle, getSubtitle, openSubscriptions or initControlIdFromBundle; OK calls
 * openSubscriptions.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.DialogFragment;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.utils.Utils;

/**
 * A notice that the app needs a subscription: title, subtitle and the phone and e-mail to
 * subscribe through (arguments "phone", "email", "primaryColor", "controlId"); OK opens the
 * subscriptions.
 */
public abstract class AbstractSubscriptionsDialogFragment extends DialogFragment {

    protected String phone;
    protected String email;
    protected String controlId;
    protected int primaryColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.CustomTheme_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.subscription_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The arguments must be set before the view is created, because getArguments() is used
        // here without a null check.
        initControlIdFromBundle(getArguments());
        ((TextView) view.findViewById(R.id.sub_title)).setText(getTitle());
        ((TextView) view.findViewById(R.id.sub_description)).setText(getSubtitle());
        StringBuilder contacts = new StringBuilder();
        if (!TextUtils.isEmpty(phone)) {
            contacts.append(phone);
        }
        if (!TextUtils.isEmpty(email)) {
            // The line break only separates the two entries: with both present the text is the
            // phone, a newline, then the e-mail; with one present it is just that one; with
            // neither it stays empty.
            contacts.append(contacts.length() > 0 ? "\n" : "").append(email);
        }
        ((TextView) view.findViewById(R.id.sub_contacts)).setText(contacts);
        View ok = view.findViewById(R.id.sub_btn_ok);
        ok.setBackground(createDrawable(primaryColor));
        ok.setOnClickListener(v -> openSubscriptions());
    }

    protected void initControlIdFromBundle(Bundle bundle) {
        phone = bundle.getString("phone");
        email = bundle.getString("email");
        controlId = bundle.getString("controlId");
        // getInt returns 0 when "primaryColor" is missing, and colour 0 gives OK a fully
        // transparent background.
        primaryColor = bundle.getInt("primaryColor");
    }

    protected String getTitle() {
        return Utils.getLocalString("inAppPurchaseTitle", "Your App trial is over");
    }

    protected String getSubtitle() {
        return Utils.getLocalString("inAppPurchaseSubtitle", "To go on using the app, please subscribe. Contact us:");
    }

    /** What OK does; here it only closes the notice. */
    protected void openSubscriptions() {
        dismiss();
    }

    /** A rounded background of the color. */
    public static Drawable createDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // The 8 dp radius is converted to pixels with the system display density, not the
        // fragment's context. For example, at density 2.0 the radius is 8 × 2.0 = 16 px.
        drawable.setCornerRadius(8 * android.content.res.Resources.getSystem().getDisplayMetrics().density);
        return drawable;
    }
}
