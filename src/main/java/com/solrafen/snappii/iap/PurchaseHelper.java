/*
 * Calls must come in order: startSetup once, and only once its listener reports success do
 * updatePurchaseInfo and the launch methods run; before that they throw IllegalStateException.
 * Each of those takes the single slot in asyncOperation and frees it when it ends. A purchase flow
 * ends only when the activity passes the buy screen's result to handleActivityResult. Background
 * work runs on the io scheduler and results come back on the main thread, where the disposed flag
 * drops late ones. The static ownership checks read the PurchasesInfo stored on the application,
 * not this helper's state.
 */
package com.solrafen.snappii.iap;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.BillingService;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.config.Config;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import timber.log.Timber;

/**
 * In-app billing over Google Play: set-up, the owned purchases and purchase flows. Only purchases
 * whose JSON is signed with the app's licence key (base64 X.509 RSA public key) count. Listeners
 * are called on the main thread, and no longer after {@link #disposeWhenFinished()}. One
 * asynchronous operation runs at a time.
 */
public class PurchaseHelper {

    /**
     * Play's item-type strings, also stored in each Purchase and compared when checking ownership
     * by type.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    /**
     * The helper's own error codes, negative so they never match a Play response; isSuccess is
     * false for them.
     */
    private static final int ERROR_BAD_RESPONSE = -1002;
    private static final int ERROR_VERIFICATION_FAILED = -1003;
    private static final int ERROR_SEND_INTENT_FAILED = -1004;

    private final Context context;
    private final String publicKey;
    /**
     * Null until startSetup; putNotOwned checks for that.
     */
    private BillingService billing;
    private boolean debugLogging;
    /**
     * setupStarted blocks a second startSetup even after a failed one; setupDone turns true only
     * when both item types are supported.
     */
    private boolean setupStarted;
    private boolean setupDone;
    private boolean disposed;
    /**
     * Name of the running operation, null when idle; read and written only in the synchronized
     * startAsync and endAsync.
     */
    private String asyncOperation;

    /**
     * State of the pending purchase flow; a non-null purchaseListener means a flow is waiting for
     * handleActivityResult.
     */
    private int purchaseRequestCode;
    private String purchaseItemType;
    private OnIabPurchaseFinishedListener purchaseListener;

    public PurchaseHelper(Context context, String base64PublicKey) {
        // Keeps the application context, so the helper does not hold on to the calling activity.
        this.context = context.getApplicationContext();
        publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    /** Connects to billing; the listener learns whether purchases can be made. */
    public void startSetup(OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (setupStarted) {
            throw new IllegalStateException("Billing is already set up");
        }
        setupStarted = true;
        billing = BillingService.of(context);
        // Runs on the io thread; because of &&, subscriptions are not asked about once in-app
        // billing is unsupported.
        Single.fromCallable(() -> billing.isBillingSupported(ITEM_TYPE_INAPP) && billing.isBillingSupported(ITEM_TYPE_SUBS))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(supported -> {
                    // A result arriving after disposeWhenFinished reaches no listener, and
                    // setupDone stays as it was.
                    if (disposed) {
                        return;
                    }
                    // Unsupported billing leaves setupDone false, so every later operation throws
                    // instead of calling billing.
                    setupDone = supported;
                    log("Setup finished, billing supported: " + supported);
                    listener.onIabSetupFinished(supported
                            ? new IabResult(BillingService.RESULT_OK, "Setup successful.")
                            : new IabResult(BillingService.RESULT_BILLING_UNAVAILABLE, "Billing is not available."));
                }, error -> {
                    // A failed check also leaves setupDone false.
                    Timber.e(error, "Billing setup");
                    if (!disposed) {
                        listener.onIabSetupFinished(new IabResult(BillingService.RESULT_ERROR, "Billing setup failed."));
                    }
                });
    }

    /** Reads the owned in-app products and subscriptions; unsigned ones are left out. */
    public void updatePurchaseInfo(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // The setup check comes first, so a throw here leaves no async slot held.
        checkSetupDone("updatePurchaseInfo");
        startAsync("refresh inventory");
        Single.fromCallable(() -> {
            PurchasesInfo info = new PurchasesInfo();
            // In-app products and then subscriptions go into one PurchasesInfo.
            addOwned(ITEM_TYPE_INAPP, info);
            addOwned(ITEM_TYPE_SUBS, info);
            return info;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> {
                    // The slot is freed before the disposed check, so it is released even when
                    // nobody hears the result.
                    endAsync();
                    if (!disposed) {
                        listener.onQueryInventoryFinished(new IabResult(BillingService.RESULT_OK, "Inventory refresh successful."), info);
                    }
                }, error -> {
                    Timber.e(error, "Inventory refresh");
                    endAsync();
                    if (!disposed) {
                        // On failure the listener gets a null info.
                        listener.onQueryInventoryFinished(new IabResult(BillingService.RESULT_ERROR, "Inventory refresh failed."), null);
                    }
                });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
            throws IabAsyncInProgressException {
        launch(activity, sku, ITEM_TYPE_INAPP, requestCode, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
            throws IabAsyncInProgressException {
        launch(activity, sku, ITEM_TYPE_SUBS, requestCode, listener);
    }

    /**
     * Starts Play's buy screen for result; the activity must pass the result to
     * {@link #handleActivityResult}.
     */
    private void launch(Activity activity, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener)
            throws IabAsyncInProgressException {
        checkSetupDone("launchPurchaseFlow");
        startAsync("launchPurchaseFlow");
        // Asked on the calling thread; a null intent means Play won't sell this sku, and the slot
        // is freed before the listener hears of it.
        Intent buyIntent = billing.getBuyIntent(sku, itemType);
        if (buyIntent == null) {
            endAsync();
            listener.onIabPurchaseFinished(new IabResult(BillingService.RESULT_ITEM_UNAVAILABLE, "Unable to buy item " + sku), null);
            return;
        }
        // Saved before the screen starts, because its result arrives later through
        // handleActivityResult and is matched by requestCode.
        purchaseRequestCode = requestCode;
        purchaseItemType = itemType;
        purchaseListener = listener;
        try {
            activity.startActivityForResult(buyIntent, requestCode);
        } catch (ActivityNotFoundException e) {
            // With the listener cleared, a stray result carrying this request code is ignored
            // later.
            purchaseListener = null;
            endAsync();
            listener.onIabPurchaseFinished(new IabResult(ERROR_SEND_INTENT_FAILED, "Failed to open the buy screen."), null);
        }
    }

    /**
     * Takes the buy screen's result. Returns false when the result is not the one the running
     * purchase flow waits for.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // False lets the activity handle other results: with request 10001 pending, a result for
        // 42 returns false and the flow keeps waiting.
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // The listener is cleared and the slot freed before any callback, so the callback may
        // start a new operation.
        purchaseListener = null;
        endAsync();
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(ERROR_BAD_RESPONSE, "No data in the purchase result."), null);
            return true;
        }
        // A missing response code counts as RESULT_ERROR.
        int response = data.getIntExtra(BillingService.EXTRA_RESPONSE_CODE, BillingService.RESULT_ERROR);
        // Cancel is checked first, so a canceled screen reports RESULT_USER_CANCELED whatever
        // response code it carried.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(BillingService.RESULT_USER_CANCELED, "User canceled."), null);
        } else if (resultCode != Activity.RESULT_OK || response != BillingService.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else {
            String purchaseJson = data.getStringExtra(BillingService.EXTRA_PURCHASE_DATA);
            String signature = data.getStringExtra(BillingService.EXTRA_SIGNATURE);
            // An unsigned purchase is reported as a failure with no Purchase.
            if (!isSigned(purchaseJson, signature)) {
                listener.onIabPurchaseFinished(new IabResult(ERROR_VERIFICATION_FAILED, "Signature verification failed."), null);
                return true;
            }
            try {
                // The item type remembered by launch labels the purchase, and ownership checks by
                // type compare it.
                Purchase purchase = new Purchase(purchaseItemType, purchaseJson);
                log("Purchase successful: " + purchase);
                listener.onIabPurchaseFinished(new IabResult(BillingService.RESULT_OK, "Success"), purchase);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(ERROR_BAD_RESPONSE, "Can't read the purchase."), null);
            }
        }
        return true;
    }

    /** Stops the helper; results that arrive later reach no listener. */
    public void disposeWhenFinished() {
        disposed = true;
        // Dropping the listener makes handleActivityResult return false for a pending flow's
        // result.
        purchaseListener = null;
    }

    /**
     * The configured subscriptions ("monthly", "yearly") that billing offers and the user does not
     * own yet; a subscription missing from the config or from billing is left out.
     */
    public Map<String, SkuDetails> subscriptionsNotOwnedUser(PurchasesInfo owned, PurchaseConfig config) {
        // Keyed by "monthly" and "yearly"; empty when neither qualifies.
        Map<String, SkuDetails> notOwned = new HashMap<>();
        putNotOwned(notOwned, "monthly", config.getMonthlySubscriptionSku(), owned);
        putNotOwned(notOwned, "yearly", config.getYearlySubscriptionSku(), owned);
        return notOwned;
    }

    private void putNotOwned(Map<String, SkuDetails> notOwned, String key, String sku, PurchasesInfo owned) {
        // Skipped when the sku is unset, setup never started, or the user owns it; a null owned
        // counts as owning nothing.
        if (TextUtils.isEmpty(sku) || billing == null || (owned != null && owned.hasPurchaseOfSku(sku))) {
            return;
        }
        // Fetched on the calling thread; null details or unreadable JSON leave the key out.
        String json = billing.getSkuDetails(sku, ITEM_TYPE_SUBS);
        try {
            if (json != null) {
                notOwned.put(key, new SkuDetails(ITEM_TYPE_SUBS, json));
            }
        } catch (JSONException e) {
            Timber.w(e, "Unreadable details of %s", sku);
        }
    }

    /** Whether the loaded app sells a subscription through in-app billing. */
    public static boolean isEnabledIap() {
        Config config = SnappiiApplication.getConfig();
        PurchaseConfig purchaseConfig = config != null ? config.getPurchaseConfig() : null;
        // True when either sku is set, and false when no config is loaded.
        return purchaseConfig != null && (!TextUtils.isEmpty(purchaseConfig.getMonthlySubscriptionSku())
                || !TextUtils.isEmpty(purchaseConfig.getYearlySubscriptionSku()));
    }

    /**
     * Whether the app sells subscriptions and its trial is over; without a loaded app module the
     * trial counts as over.
     */
    public static boolean isTrialEnabledAndExpired() {
        SnappiiAppModule module = SnappiiApplication.getInstance().getAppModule();
        // Short-circuits: without in-app billing there is no trial to expire.
        return isEnabledIap() && (module == null || module.isTrialAndExpired());
    }

    /** Whether the stored owned purchases hold a one-time (in-app) product, which removes ads. */
    public static boolean isAdRemovePurchased() {
        return isOwned(ITEM_TYPE_INAPP);
    }

    /** Whether the stored owned purchases hold a subscription. */
    public static boolean isSubscriptionPurchased() {
        return isOwned(ITEM_TYPE_SUBS);
    }

    private static boolean isOwned(String itemType) {
        // Reads the purchases stored on the application, so the answer follows the last stored
        // update rather than a live query; when none are stored it gives false.
        PurchasesInfo info = SnappiiApplication.getInstance().getPurchasesInfo();
        return info != null && info.hasPurchaseOfType(itemType);
    }

    private void addOwned(String itemType, PurchasesInfo info) {
        // Each entry holds the purchase JSON at index 0 and its signature at index 1.
        List<String[]> owned = billing.getPurchases(itemType);
        for (String[] purchase : owned) {
            // Unsigned and unreadable purchases are logged and skipped, so the rest still count.
            if (!isSigned(purchase[0], purchase[1])) {
                Timber.w("Purchase with a bad signature left out: %s", purchase[0]);
                continue;
            }
            try {
                info.addPurchase(new Purchase(itemType, purchase[0]));
            } catch (JSONException e) {
                Timber.w(e, "Unreadable purchase left out");
            }
        }
    }

    /** Whether the signature (base64) is the licence key's SHA1withRSA signature of the data. */
    private boolean isSigned(String data, String signature) {
        // With no licence key nothing verifies, so no purchase counts.
        if (TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(data) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded and parsed again on each call.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Timber.w(e, "Signature check failed");
            return false;
        }
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("PurchaseHelper was disposed of");
        }
    }

    private void checkSetupDone(String operation) {
        checkNotDisposed();
        if (!setupDone) {
            throw new IllegalStateException("Billing is not set up; can't " + operation);
        }
    }

    /**
     * Throws rather than waits, so callers must handle IabAsyncInProgressException.
     */
    private synchronized void startAsync(String operation) throws IabAsyncInProgressException {
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start " + operation + " while " + asyncOperation + " runs");
        }
        asyncOperation = operation;
    }

    private synchronized void endAsync() {
        asyncOperation = null;
    }

    private void log(String message) {
        if (debugLogging) {
            Timber.d(message);
        }
    }

    /**
     * Called once per startSetup, on the main thread, unless the helper is disposed first.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * info is null when the result is a failure.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, PurchasesInfo info);
    }

    /**
     * purchase is non-null only on success.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /** Thrown when an operation starts while another one still runs. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }
}
