/*
 * Tests PurchaseHelper against the BillingService obtained for the application. A fresh 1024-bit
 * RSA key pair is made for each test: its public half is given to the helper and its private half
 * signs the purchase data. Purchases are seeded or offered, the helper is set up, and then its
 * inventory or purchase flow is driven. Results arrive through listeners that fill results and
 * purchases. The I/O scheduler is replaced by trampoline, and the main looper is idled wherever
 * callbacks are posted to it.
 */
package com.solrafen.snappii.iap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.BillingService;
import com.solrafen.snappii.SnappiiApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class PurchaseHelperTest {

    private final List<IabResult> results = new ArrayList<>();
    private final List<Purchase> purchases = new ArrayList<>();
    private Application app;
    private KeyPair keys;

    @Before
    public void setUp() throws Exception {
        // Trampoline runs io() work on the calling thread. RxJavaPlugins.reset in tearDown
        // restores the default schedulers.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        app = RuntimeEnvironment.getApplication();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    @Test
    public void onlyOwnedPurchasesSignedWithTheAppKeyCount() throws Exception {
        assertFalse(PurchaseHelper.isSubscriptionPurchased());
        BillingService billing = BillingService.of(app);
        // monthly is signed over its own data, so it counts. noads is signed over another
        // product's data, so its check fails and it does not count.
        billing.addPurchase("subs", purchase("monthly"), sign(purchase("monthly")));
        billing.addPurchase("inapp", purchase("noads"), sign(purchase("other")));
        PurchaseHelper helper = setUpHelper();

        PurchasesInfo[] inventory = new PurchasesInfo[1];
        helper.updatePurchaseInfo((result, info) -> inventory[0] = info);
        // The inventory callback only fills the array after the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // The static checks read the application's purchases info, so the inventory is installed
        // there first.
        SnappiiApplication.getInstance().setPurchasesInfo(inventory[0]);

        assertTrue(PurchaseHelper.isSubscriptionPurchased());
        assertFalse(PurchaseHelper.isAdRemovePurchased());
    }

    @Test
    public void aPurchaseFlowTakesOnlyASignedAnswerForAnOfferedProduct() throws Exception {
        BillingService.of(app).offer("monthly", "subs");
        PurchaseHelper helper = setUpHelper();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PurchaseHelper.OnIabPurchaseFinishedListener listener = (result, purchase) -> {
            results.add(result);
            purchases.add(purchase);
        };

        // yearly was never offered, so the flow fails at once, without any result intent.
        helper.launchSubscriptionPurchaseFlow(activity, "yearly", 5080, listener);
        assertTrue(results.get(0).isFailure());

        helper.launchSubscriptionPurchaseFlow(activity, "monthly", 5080, listener);
        // While the monthly flow awaits its answer, starting another flow throws
        // IabAsyncInProgressException.
        assertThrows(PurchaseHelper.IabAsyncInProgressException.class,
                () -> helper.launchPurchaseFlow(activity, "monthly", 5080, listener));
        // The answer pairs monthly data with a signature over yearly data, so verification fails.
        // The result is a failure, and the purchase passed on is null.
        helper.handleActivityResult(5080, Activity.RESULT_OK, answer(purchase("monthly"), sign(purchase("yearly"))));
        assertTrue(results.get(1).isFailure());
        assertNull(purchases.get(1));
    }

    private PurchaseHelper setUpHelper() {
        // The public key goes in as Base64 without line breaks.
        PurchaseHelper helper = new PurchaseHelper(app,
                Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        helper.startSetup(results::add);
        shadowOf(Looper.getMainLooper()).idle();
        // The setup success is removed so that each test's own results start at index 0.
        assertTrue(results.remove(0).isSuccess());
        return helper;
    }

    private static String purchase(String sku) {
        return "{\"orderId\":\"GPA.1\",\"productId\":\"" + sku + "\"}";
    }

    private String sign(String data) throws Exception {
        // SHA1withRSA over the UTF-8 bytes, Base64-encoded without wrapping. This is the format
        // the helper accepts in the first test.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    private static Intent answer(String purchaseJson, String signature) {
        return new Intent()
                .putExtra(BillingService.EXTRA_RESPONSE_CODE, BillingService.RESULT_OK)
                .putExtra(BillingService.EXTRA_PURCHASE_DATA, purchaseJson)
                .putExtra(BillingService.EXTRA_SIGNATURE, signature);
    }
}
