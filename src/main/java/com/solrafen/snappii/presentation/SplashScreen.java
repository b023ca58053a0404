/*
 * Launch activity that builds an app load request, hands it to AppLoaderService and reacts to the
 * outcome through BaseSplashScreen callbacks. A request carried in the launching intent is used if
 * present; otherwise one is built from resources. A successful load opens TabBottomAppActivity as
 * a fresh task. A failure shows one of three modal dialogs: branch choice, update offer or retry.
 * Each dialog either sends a request again through loadApp or finishes the activity. The branch
 * choice comes back through onItemChosen, which reuses the request kept in chooseBranchRequest.
 */
package com.solrafen.snappii.presentation;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.common.collect.Lists;
import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.exceptions.CustomizableAppException;
import com.solrafen.snappii.application.exceptions.NewVersionAvailableException;
import com.solrafen.snappii.application.live.ChooseBranchException;
import com.solrafen.snappii.application.service.AppLoaderService;
import com.solrafen.snappii.network.exceptions.SnappiiApiExceptionHelper;
import com.solrafen.snappii.presentation.fragments.IconifiedSelectItemDialog;
import com.solrafen.snappii.ui.activities.BaseSplashScreen;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;

public class SplashScreen extends BaseSplashScreen implements IconifiedSelectItemDialog.ItemChoosingListener {
    public static final String TAG = SplashScreen.class.getSimpleName();

    /**
     * Set only when the branch dialog is shown, so onItemChosen has a request to reload; on every
     * other path it stays null.
     */
    private AppLoadRequest chooseBranchRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_layout);
    }

    @Override
    public void onItemChosen(int index) {
        // A choice that arrives with no stored request loads nothing.
        if (chooseBranchRequest != null) {
            // The dialog lists "Published version" first, so index 0 selects branch 2 and any
            // other index selects branch 0; the flag marks the branch as already chosen for the
            // next load.
            int branch = index == 0 ? 2 : 0;
            chooseBranchRequest.setBranch(branch);
            chooseBranchRequest.setBranchSelected(true);
            loadApp(chooseBranchRequest);
        }
    }

    @Override
    protected void onInitialized() {
        Intent intent = getIntent();
        AppLoadRequest request;
        // A request attached to the launching intent is reused as is; otherwise the app id and
        // branch come from build resources.
        if (AppLoadRequest.hasResult(intent)) {
            request = AppLoadRequest.extractResult(intent);
        } else {
            int appId = getResources().getInteger(R.integer.appDbId);
            String appState = getResources().getString(R.string.appState);
            int branch;
            // An appState of "2" gives branch 2; any other string gives branch 0.
            if ("2".equals(appState)) {
                branch = 2;
            } else {
                branch = 0;
            }
            request = new AppLoadRequest(appId, branch);

        }

        loadApp(request);
    }

    private void loadApp(AppLoadRequest request) {
        AppLoaderService.startService(this, request);
    }

    @Override
    protected void onAppLoaded(SnappiiAppModule appModule) {
        // The flag is set before the next screen starts, and the launching intent is forwarded to
        // it as the "intent" extra.
        SnappiiApplication.setFromBackground(true);
        Intent intent = new Intent(getApplicationContext(), TabBottomAppActivity.class);
        // NEW_TASK with CLEAR_TASK clears the existing task, so TabBottomAppActivity starts alone;
        // finish also removes this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("intent", getIntent());
        startActivity(intent);
        finish();
    }

    @Override
    protected void onAppLoadError(SnappiiAppModule appModule, final AppLoadRequest request, Exception e) {

        String message = getLoadingErrorMessage(e);

        // Stored credentials are cleared for customizable-app and disabled-user errors before any
        // dialog appears, so a retry starts without them.
        if (e instanceof CustomizableAppException || SnappiiApiExceptionHelper.isUserDisabledException(e)) {
            appModule.getUserCredentialsProvider().clear();
        }

        // The branch dialog ignores the computed message; other errors get either the update
        // prompt or the generic retry dialog.
        if (e instanceof ChooseBranchException) {
            showChooseBranchDialog(request);
        } else if (e instanceof NewVersionAvailableException) {
            showNewVersionDialog(message, request);
        } else {
            showErrorDialog(message, request);
        }
    }

    private void showChooseBranchDialog(AppLoadRequest request) {
        // Kept so the later onItemChosen callback can reload this same request with the chosen
        // branch.
        this.chooseBranchRequest = request;
        DialogFragment dialogFragment = new IconifiedSelectItemDialog.Builder()
                .setIcons(Lists.newArrayList(R.drawable.ic_production, R.drawable.ic_development))
                .setTitle("Choose version you want to load")
                .setIconBackground(Color.GRAY)
                .setItems(Lists.newArrayList("Published version", "Saved version"))
                .setCancelable(false)
                .build();
        dialogFragment.show(getSupportFragmentManager(), "ChooseVersionDialog");
    }

    private void showNewVersionDialog(String message, final AppLoadRequest appLoadRequest) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.yesButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateApp();
                    }
                })
                .setNegativeButton(R.string.noButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining the update reloads the same request with the update check
                        // switched off.
                        appLoadRequest.setNotCheckUpdate(true);
                        loadApp(appLoadRequest);
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    private void showErrorDialog(String message, final AppLoadRequest appLoadRequest) {
        new AlertDialog.Builder(this)
                .setTitle("App loading error")
                .setMessage(message)
                .setPositiveButton(R.string.retryButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry resends the unchanged request; Cancel finishes the activity.
                        loadApp(appLoadRequest);
                    }
                })
                .setNegativeButton(R.string.cancelButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    private void updateApp() {
        String packageName = getPackageName();

        try {
            // Tries the store app's market scheme first and falls back to the web store page if no
            // activity handles it; either way the splash screen then finishes.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stops the loader service before the activity is torn down.
        AppLoaderService.stopService(this);
        super.onDestroy();
    }
}
