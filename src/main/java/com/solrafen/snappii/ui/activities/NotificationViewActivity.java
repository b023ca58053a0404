/*
 * Shows a pushed notification from intent extras: an optional message with clickable links, an
 * image loaded with Glide, a web link with a button that opens it, and an Open the app button.
 * onCreate reads the extras and passes them to renderForm, then sets up the toolbar with a close
 * icon and the app name as title. The close icon behaves like the back button.
 */
package com.solrafen.snappii.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.imageloader.GlideApp;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

public class NotificationViewActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notification_viewer);


        Bundle bundle = getIntent().getExtras();
        // Stays empty when the intent has no extras; the title is then blank and renderForm is not
        // called, so the layout keeps its default visibility.
        String title = "";
        if (bundle != null) {
            String pictureUrl = bundle.getString("image_url", "");
            String message = bundle.getString("message", "");
            String webLink = bundle.getString("web_link", "");
            title = bundle.getString("app_name", "");
            // A missing app_id becomes 0 and a missing version_type becomes null; both go
            // unchanged to NotificationActionHandlerImpl.
            long appId = bundle.getLong("app_id", 0);
            String versionType = bundle.getString("version_type");
            bundle.getString("notificationId", "");

            renderForm(pictureUrl, message, webLink, appId, versionType);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_black_24_dp);
            actionBar.setTitle(title);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void renderForm(String pictureUrl, String message, String webLink, long openTheAppId, String versionType) {
        // isNotBlank treats null, empty and whitespace-only text alike, so each such section is
        // set to GONE and takes no space.
        boolean messageVisible = StringUtils.isNotBlank(message);
        TextView tv = findViewById(R.id.msg_notification);
        tv.setVisibility(messageVisible ? View.VISIBLE : View.GONE);
        if (messageVisible) {
            tv.setText(message);
            tv.setLinksClickable(true);
            // Linkify.ALL turns web addresses, email addresses and phone numbers in the message
            // into tappable links.
            Linkify.addLinks(tv,
                    Linkify.ALL);
        }

        boolean pictureUrlVisible = StringUtils.isNotBlank(pictureUrl);
        ImageView imageView = findViewById(R.id.img_notification);
        imageView.setVisibility(pictureUrlVisible ? View.VISIBLE : View.GONE);
        if (pictureUrlVisible) {
            // centerCrop fills the view and trims any overflow; GlideApp.with(this) ties the load
            // to this activity's lifecycle.
            GlideApp.with(this)
                    .asDrawable()
                    .centerCrop()
                    .load(pictureUrl)
                    .into(imageView);
        }

        boolean webLinkVisible = StringUtils.isNotBlank(webLink);
        View webLinkGroup = findViewById(R.id.web_link_group);
        webLinkGroup.setVisibility(!webLinkVisible ? View.GONE : View.VISIBLE);
        if (webLinkVisible) {
            TextView tvWebLink = findViewById(R.id.url_web_link_notification);
            tvWebLink.setText(webLink);
            Button btnWebLink = findViewById(R.id.btn_web_link_notification);
            btnWebLink.setText(Utils.getLocalString("offersLinkText", "See more at"));
            btnWebLink.setOnClickListener((v) -> {
                openWebPage(webLink);
            });
        }

        Button btnOpenTheApp = findViewById(R.id.btn_open_app_notification);
        // The button is wired only when the layout contains it.
        if (btnOpenTheApp != null) {
            btnOpenTheApp.setText(Utils.getLocalString("openTheApp", "Open the app"));
            btnOpenTheApp.setOnClickListener((v) -> {
                new NotificationActionHandlerImpl().handle(this, openTheAppId, versionType);
            });
        }
    }

    public void openWebPage(String url) {
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // The intent starts only if some installed app can handle the Uri; otherwise the tap does
        // nothing, which avoids ActivityNotFoundException.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }
}
