package com.solrafen.snappii.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.Gson;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.UUID;

/**
 * App-wide helpers: the app's texts, the device, the network, money amounts.
 */
public final class Utils {

    /** Two taps closer than this count as one. */
    private static final long SECOND_CLICK_DELAY_MS = 500;

    private Utils() {
    }

    /**
     * The app's text for the key: from the config's localisation table, else the string resource of
     * that name, else the key itself.
     */
    public static String getLocalString(String key) {
        String text = getConfigString(key);
        if (text != null) {
            return text;
        }
        Context context = SnappiiApplication.getContext();
        int resId = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return resId != 0 ? context.getString(resId) : key;
    }

    /** The app's text for the key, else the fallback. */
    public static String getLocalString(String key, String fallback) {
        String text = getConfigString(key);
        return text != null ? text : fallback;
    }

    /** The app's text for the key, else the string resource. */
    public static String getLocalString(Context context, String key, int resId) {
        String text = getConfigString(key);
        return text != null ? text : context.getString(resId);
    }

    /** The app's text for the key, else the string resource, formatted with the arguments. */
    public static String getLocalString(Context context, String key, int resId, Object... formatArgs) {
        String text = getConfigString(key);
        return text != null ? String.format(text, formatArgs) : context.getString(resId, formatArgs);
    }

    private static String getConfigString(String key) {
        Config config = SnappiiApplication.getConfig();
        return config != null ? config.getLocalization().get(key) : null;
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Whether the device has a network connection. */
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) SnappiiApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static boolean isNetworkConnected() {
        return isConnected();
    }

    public static String getDeviceId() {
        return Settings.Secure.getString(SnappiiApplication.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /** 0 for a phone, 1 for a tablet (the index into Config.configFiles). */
    public static int getDeviceType() {
        Configuration configuration = SnappiiApplication.getContext().getResources().getConfiguration();
        return configuration.smallestScreenWidthDp >= 600 ? 1 : 0;
    }

    /** Closes the activity when no app is loaded; true when it did. */
    public static boolean checkConfigAndGoodbye(Activity activity) {
        if (SnappiiApplication.getConfig() == null) {
            activity.finish();
            return true;
        }
        return false;
    }

    public static void cancelNotification(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(id);
    }

    /** A plain number as money with the app's currency symbol, "1234.5" as "$1,234.50"; other text as it is. */
    public static String convertBigDecimalToCurrency(String number) {
        BigDecimal amount;
        try {
            amount = new BigDecimal(number.trim());
        } catch (NumberFormatException e) {
            return number;
        }
        Config config = SnappiiApplication.getConfig();
        String symbol = config != null ? config.getPaymentSettings().getCurrencySymbol() : "";
        return symbol + getCurrencyFromBigDecimal(amount);
    }

    /** The plain number in a money text, "$1,234.50" as "1234.50". */
    public static String getBigDecimalFromCurrency(String currency) {
        return currency.replaceAll("[^0-9.\\-]", "");
    }

    /** The amount with grouping and two decimals, without a symbol: "1,234.50". */
    public static String getCurrencyFromBigDecimal(BigDecimal amount) {
        return new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(amount);
    }

    /** False for a tap that comes too soon after the last one (clicked at lastClickTime). */
    public static boolean canPreformSecondClick(long lastClickTime) {
        return System.currentTimeMillis() - lastClickTime >= SECOND_CLICK_DELAY_MS;
    }

    public static int getPixelsFromDp(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static String guid() {
        return UUID.randomUUID().toString();
    }

    /** The logged-in user as JSON ("null" when no app is loaded). */
    public static String getUserInfoInJSON() {
        return new Gson().toJson(SnappiiApplication.getInstance().getUserInfo());
    }

    /** Numbers counting up from a start. */
    public static class Sequence {
        private int next;

        public Sequence(int start) {
            next = start;
        }

        public int next() {
            return next++;
        }
    }
}
