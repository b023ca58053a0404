/*
 * Checks the subscription paywall on a form tab under Robolectric. Setup publishes a definition
 * with a purchase config and a "tab-orders" form with freeSubmissionsLimit 0, grants the billing
 * permission and has the test BillingService offer the monthly SKU at $4.99. Each test then opens
 * the app through MainScreen and drives the store flow or the trial notice. A submit counts as
 * blocked when Submit brings up the IAP plans dialog again and no submission file appears in the
 * data folder. Teardown closes the screen before stopping the server.
 */
package com.solrafen.snappii.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.google.gson.JsonParser;
import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.AppStart;
import com.solrafen.snappii.ContentApp;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.server.ApiServer;
import com.solrafen.snappii.ui.fragments.IapSubscriptionsDialogFragment;
import com.solrafen.snappii.ui.fragments.SnappiiSubscriptionsDialogFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/**
 * The app sells a monthly subscription (the owner's purchase config) and its "tab-orders" form has
 * no free submits: the paywall, the store's buy screen answered by the test, and the platform's
 * trial notice.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private ApiServer server;
    private MainScreen main;

    @Before
    public void setUp() throws Exception {
        server = AppStart.startServer(data.getRoot());
        // publish runs after startServer and before any MainScreen is built, so the app's first
        // load sees the purchase config and the orders tab.
        MainScreen.publish(data.getRoot(), config -> {
            config.add("purchaseConfig", JsonParser.parseString("{\"monthlySubscriptionSku\": \"photos_monthly\","
                    + " \"yearlySubscriptionSku\": \"photos_yearly\"}"));
            MainScreen.addOrdersTab(config, "\"freeSubmissionsLimit\": 0");
        });
        // Granted at install on a device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.android.vending.BILLING");
        // Only the monthly product is offered, as a "subs" item with the price the plans dialog
        // must show, so pickMonthly expects the annual row hidden.
        BillingService.of(RuntimeEnvironment.getApplication()).offer("photos_monthly", "subs", "$4.99");
    }

    @After
    public void tearDown() {
        // Null when a test failed before building its screen.
        if (main != null) {
            main.close();
        }
        server.stop();
    }

    // The store licence key (R.string.iap) is blank in this build, so no purchase passes its check.
    @Test
    public void aSubscriptionOwnedBeforeTheStartStaysUnverifiedAndSubmitBlocked() throws Exception {
        String purchase = "{\"orderId\":\"GPA.3\",\"productId\":\"photos_monthly\"}";
        // The purchase is owned before the launch, so the app meets it while starting rather than
        // through a buy result.
        BillingService.of(RuntimeEnvironment.getApplication()).addPurchase("subs", purchase, "signature");
        main = new MainScreen();
        main.openTab("tab-orders");
        assertBlocked();
    }

    @Test
    public void aSubmitNeedingASubscriptionStaysBlockedAfterACancelledOrUnverifiedPurchase() throws Exception {
        main = new MainScreen();
        main.openTab("tab-orders");
        Intent buy = pickMonthly();
        assertEquals("photos_monthly", buy.getStringExtra(BillingService.EXTRA_SKU));
        // First attempt: the store answers RESULT_CANCELED with USER_CANCELED, after which Submit
        // must still lead to the plans again.
        shadowOf(main.activity()).receiveResult(buy, Activity.RESULT_CANCELED,
                new Intent().putExtra(BillingService.EXTRA_RESPONSE_CODE, BillingService.RESULT_USER_CANCELED));

        buy = pickMonthly();
        String purchase = "{\"orderId\":\"GPA.7\",\"productId\":\"photos_monthly\"}";
        // Second attempt returns a purchase that fails the signature check, so nothing is recorded
        // on the server for app 1001 and Submit stays blocked.
        shadowOf(main.activity()).receiveResult(buy, Activity.RESULT_OK, new Intent()
                .putExtra(BillingService.EXTRA_RESPONSE_CODE, BillingService.RESULT_OK)
                .putExtra(BillingService.EXTRA_PURCHASE_DATA, purchase)
                .putExtra(BillingService.EXTRA_SIGNATURE, "signature"));
        MainScreen.idle();
        assertTrue(server.purchases(1001).isEmpty());
        assertBlocked();
    }

    @Test
    public void withBillingRefusedTheAppShowsAndASubmitNeedingASubscriptionStaysBlocked() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("com.android.vending.BILLING");
        // Skips waiting for the toolbar; the test waits for the app's permission request instead
        // and answers it with DENIED.
        main = new MainScreen(false);
        MainScreen.idleUntil(() -> shadowOf(main.activity()).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(main.activity()).getLastRequestedPermission();
        main.activity().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        MainScreen.idle();
        main.openTab("tab-orders");
        assertBlocked();
    }

    /** Submit shows the plans again and sends nothing. */
    private void assertBlocked() {
        main.tap(101);
        assertNotNull(main.activity().getFragmentManager().findFragmentByTag(IapSubscriptionsDialogFragment.TAG));
        // The test takes the absence of the first submission file for app 1001 as proof that
        // nothing was sent.
        assertFalse(new File(data.getRoot(), "submissions/1001/1.json").exists());
    }

    @Test
    public void theTrialNoticeTellsTheOwnerAndTheUsersApart() throws Exception {
        // The first notice is the one shown at start; each later one comes from logging in another
        // user and posting NeedSnappiiSubscription again.
        main = new MainScreen();
        // The sample app's owner is user 1, the first to sign up.
        assertEquals("Your subscription is expired", notice("owner@example.com", R.id.sub_title));
        // A null email reads the dialog left from the previous call without reposting.
        assertTrue(notice(null, R.id.sub_contacts).contains("sales@vendor.example"));
        assertEquals("Please contact an app owner", notice("ann@example.com", R.id.sub_description));
        assertTrue(notice(null, R.id.sub_contacts).contains("owner@example.com"));
    }

    /** Taps Submit, sees the plans and picks the monthly one; the store's buy screen it starts. */
    private Intent pickMonthly() {
        FragmentManager fragments = main.activity().getFragmentManager();
        main.tap(101);
        DialogFragment paywall = (DialogFragment) fragments.findFragmentByTag(IapSubscriptionsDialogFragment.TAG);
        // The paywall's OK opens the individual plans dialog, where the monthly row must show the
        // offered price.
        paywall.getView().findViewById(R.id.sub_btn_ok).performClick();
        MainScreen.idle();
        View plans = fragments.findFragmentByTag("IndividualSubscriptionsDialog").getView();
        assertEquals("$4.99", ((TextView) plans.findViewById(R.id.sub_monthly).findViewById(R.id.sub_item_price)).getText().toString());
        assertEquals(View.GONE, plans.findViewById(R.id.sub_annual).getVisibility());
        plans.findViewById(R.id.sub_monthly).performClick();
        MainScreen.idle();
        // Both dialogs are dismissed if still shown before the buy intent is read;
        // getNextStartedActivityForResult consumes it, so each call returns the intent of its own
        // purchase attempt.
        for (String tag : new String[]{IapSubscriptionsDialogFragment.TAG, "IndividualSubscriptionsDialog"}) {
            Fragment shown = fragments.findFragmentByTag(tag);
            if (shown != null) {
                ((DialogFragment) shown).dismiss();
            }
        }
        MainScreen.idle();
        return shadowOf(main.activity()).getNextStartedActivityForResult().intent;
    }

    /** The notice FormView asks for when the module says the trial is over, for a new user (if given). */
    private String notice(String email, int textId) throws Exception {
        if (email != null) {
            ContentApp.logIn(email);
            Fragment old = main.activity().getFragmentManager().findFragmentByTag(SnappiiSubscriptionsDialogFragment.TAG);
            // The old notice is dismissed first so the tag lookup below finds the one raised for
            // the newly logged in user; the event is posted non-sticky, so only current
            // subscribers react.
            if (old != null) {
                ((DialogFragment) old).dismiss();
            }
            EventBus.getDefault().post(new BusMessages.NeedSnappiiSubscription());
            MainScreen.idle();
        }
        View view = main.activity().getFragmentManager().findFragmentByTag(SnappiiSubscriptionsDialogFragment.TAG).getView();
        // The OK button stays INVISIBLE in the trial notice whichever user is logged in.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.sub_btn_ok).getVisibility());
        return ((TextView) view.findViewById(textId)).getText().toString();
    }

}
