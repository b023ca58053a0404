/*
 * Scrollable detail view for a single deal. The constructor inflates the layout and styles the
 * text and link button. setValue fills the text with linkified content, loads the deal image with
 * Glide or hides it, and when a URL exists shows a shortened button label. Clicking the button
 * opens the URL in an ACTION_VIEW activity, or shows an error toast if it cannot be parsed. The
 * control id is fixed, and listener and id setters do nothing.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.imageloader.GlideApp;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SDealValue;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class SNotificationItemView extends ScrollView implements SView<SDealValue> {

    private ImageView imgLogo;
    private TextView txtText;
    private Button btnUrl;

    // Displayed deal
    private SDealValue deal;

    // Constructor
    public SNotificationItemView(Context context) {
        super(context);

        // The control looked up here is not kept.
        SnappiiApplication.getConfig().getControlById("notification-item");

        // Prepare font
        Typeface typeFace = StylingUtils.getAppTypeFace();

        // Inflate views
        LayoutInflater layoutInflater = ((Activity) getContext()).getLayoutInflater();
        // Attaches the layout to this view; the inflater comes from casting the Context, so the
        // Context must be an Activity.
        layoutInflater.inflate(R.layout.notification_item_layout, this, true);
        SnappiiApplication.getConfig();

        // Prepare layout - notification text
        txtText = findViewById(R.id.txt_notification_text);
        txtText.setTextColor(SnappiiApplication.getAppTheme().getForegroundColor());
        txtText.setLinksClickable(true);
        txtText.setTypeface(typeFace);

        // Prepare layout - notification image
        imgLogo = findViewById(R.id.img_notification_details);
        imgLogo.setAdjustViewBounds(true);

        // Btn URL
        btnUrl = findViewById(R.id.txt_notification_url);
        btnUrl.setTypeface(typeFace);
    }

    // Try to parse URL
    private Uri tryToParseUrl(String input) {
        Uri url = null;

        if (StringUtils.isNotBlank(input)) {
            try {
                url = Uri.parse(input);
                if (url.getScheme() == null) {
                    url = Uri.parse("http://" + input);
                }
            } catch (Exception e) {
                // URL is invalid
                Timber.e("Invalid URL: " + input);
            }
        } else {
            // URL is blank
            Timber.w("Blank URL!");
        }

        // Null for blank input or a parse exception; the click handler shows an error toast
        // instead.
        return url;
    }

    // SView
    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SDealValue getValue() {
        return deal;
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public void setValue(SDealValue value) {
        // Get values
        deal = value;

        // Text
        txtText.setText(deal.getNotificationText());
        // Turns every kind of link Linkify recognises in the text into a clickable span.
        Linkify.addLinks(txtText, Linkify.ALL);

        // Logo
        String imageUrl = deal.getNotificationImage();
        // A blank image URL hides the logo instead of loading it.
        if (StringUtils.isNotBlank(imageUrl))
            GlideApp.with(getContext()).load(imageUrl).fitCenter().into(imgLogo);
        else imgLogo.setVisibility(GONE);

        // URL
        if (StringUtils.isNotBlank(deal.getNotificationURL())) {
            String url =
                    Utils.getLocalString("offersLinkText") + " " + deal.getNotificationURL();
            // Labels over 40 characters keep their first 37 and gain "...", so a 55-character
            // label ends up exactly 40 long.
            if (url.length() > 40) url = url.substring(0, 37) + "...";

            btnUrl.setText(url);
            btnUrl.setOnClickListener(
                    v -> {
                        // Parses the deal's raw URL at click time rather than the shortened label.
                        Uri parsedUrl = tryToParseUrl(deal.getNotificationURL());
                        if (parsedUrl != null) {
                            Intent i = new Intent(Intent.ACTION_VIEW).setData(parsedUrl);
                            getContext().startActivity(i);
                        } else {
                            Toast.makeText(
                                            v.getContext(),
                                            Utils.getLocalString("Error", "Error"),
                                            Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
            btnUrl.setVisibility(VISIBLE);
        }
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        // No listener
    }

    @Override
    public String getControlId() {
        // Fixed id, matching the id SNotificationView gives a clicked deal before pushing its
        // form.
        return "notification-item";
    }

    @Override
    public void setControlId(String controlId) {
        // Control is hardcoded
    }
}
