package com.solrafen.snappii.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.AccountApp;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.iap.IabResult;
import com.solrafen.snappii.iap.PurchaseHelper;
import com.solrafen.snappii.iap.PurchasesInfo;
import com.solrafen.snappii.iap.SkuDetails;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The paywalls: plans of the app's subscriptions, and the platform's notice. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsDialogFragmentTest {

    private AccountApp app;
    private Activity activity;
    private BusMessages.StartPurchaseEvent purchase;

    @Before
    public void setUp() {
        app = new AccountApp("{\"appId\": \"guid-1001\", \"purchaseConfig\":"
                + " {\"monthlySubscriptionSku\": \"pro_monthly\", \"yearlySubscriptionSku\": \"pro_yearly\"}}");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        SnappiiApplication.getInstance().setPurchasesInfo(null);
        app.close();
    }

    @Subscribe
    public void onEvent(BusMessages.StartPurchaseEvent event) {
        purchase = event;
    }

    @Test
    public void anUnpaidUserPicksTheMonthlyPlan() throws Exception {
        BillingService.of(activity).offer("pro_monthly", "subs", "$4.99");
        PurchaseHelper helper = new PurchaseHelper(activity, "no-key");
        IabResult[] setUp = {null};
        helper.startSetup(result -> setUp[0] = result);
        shadowOf(Looper.getMainLooper()).idle();
        PurchasesInfo[] owned = {null};
        helper.updatePurchaseInfo((result, info) -> owned[0] = info);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(setUp[0].isSuccess());
        SnappiiApplication.getInstance().setPurchasesInfo(owned[0]);
        Map<String, SkuDetails> plans = helper.subscriptionsNotOwnedUser(owned[0], app.config.getPurchaseConfig());
        assertTrue(PurchaseHelper.isEnabledIap());
        assertFalse(PurchaseHelper.isSubscriptionPurchased());
        assertFalse(PurchaseHelper.isTrialEnabledAndExpired());
        app.trialOver = true;
        assertTrue(PurchaseHelper.isTrialEnabledAndExpired());

        IapSubscriptionsDialogFragment.newInstance("555-0100", "owner@example.com", "orders", 0xff3366cc,
                plans.get("monthly"), plans.get("yearly")).show(activity.getFragmentManager(), "iap");
        activity.getFragmentManager().executePendingTransactions();
        activity.getFragmentManager().findFragmentByTag("iap").getView().findViewById(R.id.sub_btn_ok).performClick();
        activity.getFragmentManager().executePendingTransactions();
        View plansView = activity.getFragmentManager().findFragmentByTag("IndividualSubscriptionsDialog").getView();
        View monthly = plansView.findViewById(R.id.sub_monthly);
        assertEquals("$4.99", ((TextView) monthly.findViewById(R.id.sub_item_price)).getText().toString());
        assertEquals(View.GONE, plansView.findViewById(R.id.sub_annual).getVisibility());

        monthly.performClick();
        assertEquals("pro_monthly", purchase.productId);
        assertEquals("subs", purchase.purchaseItemType);
        assertEquals("orders", purchase.controlId);
    }

    @Test
    public void theOwnerIsToldTheSubscriptionExpiredAndOthersToAskTheOwner() {
        assertEquals("Your subscription is expired", notice(true, R.id.sub_title));
        assertTrue(notice(true, R.id.sub_contacts).contains("sales@vendor.example"));
        assertEquals("Please contact an app owner", notice(false, R.id.sub_description));
        assertTrue(notice(false, R.id.sub_contacts).contains("owner@example.com"));
    }

    private String notice(boolean isOwner, int textId) {
        String tag = "notice" + isOwner + textId;
        SnappiiSubscriptionsDialogFragment.newInstance("555-0100", "owner@example.com", 0xff3366cc, isOwner)
                .show(activity.getFragmentManager(), tag);
        activity.getFragmentManager().executePendingTransactions();
        View view = activity.getFragmentManager().findFragmentByTag(tag).getView();
        assertEquals(View.INVISIBLE, view.findViewById(R.id.sub_btn_ok).getVisibility());
        return ((TextView) view.findViewById(textId)).getText().toString();
    }
}
