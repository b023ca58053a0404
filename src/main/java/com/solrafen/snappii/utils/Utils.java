package com.solrafen.snappii.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
 * App-wide helpers: the app's localised texts, keyboard, network, device and currency text.
 */
public class Utils {

    /** Two taps on a list item closer than this count as one. */
    private static final long SECOND_CLICK_INTERVAL_MS = 1000;

    private static final String DEVICE_PREFS = "device";
    private static final String DEVICE_ID_KEY = "deviceId";

    private Utils() {
    }

    /**
     * The app's text for the key from the config; else the app's string resource of that name;
     * else the key itself.
     */
    public static String getLocalString(String key) {
        Context context = SnappiiApplication.getContext();
        // getIdentifier returns 0 when no such string resource exists; the key is then its own
        // fallback.
        int resId = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return getLocalString(key, resId != 0 ? context.getString(resId) : key);
    }

    /** The app's text for the key from the config, or the fallback. */
    public static String getLocalString(String key, String fallback) {
        String text = findLocalString(key);
        return text != null ? text : fallback;
    }

    /** The app's text for the key from the config, or the string resource. */
    public static String getLocalString(Context context, String key, int resId) {
        String text = findLocalString(key);
        return text != null ? text : context.getString(resId);
    }

    /** As {@link #getLocalString(Context, String, int)}, formatted with the arguments. */
    public static String getLocalString(Context context, String key, int resId, Object... formatArgs) {
        String text = findLocalString(key);
        // A config text gets the same arguments as the resource, so it must use the same
        // placeholders.
        return text != null ? String.format(text, formatArgs) : context.getString(resId, formatArgs);
    }

    private static String findLocalString(String key) {
        Config config = SnappiiApplication.getConfig();
        // Before an app is loaded there is no config, so every lookup falls back.
        return config != null ? config.getLocalizedStrings().get(key) : null;
    }

    /** Nothing to hide when no view has the focus. */
    public static void hideKeyboard(Context context, View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // hideSoftInputFromWindow needs the token of the view's window, hence the view.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Whether the device has a working network connection. */
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) SnappiiApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkConnected() {
        return isConnected();
    }

    /** An id of this installation, made once and kept. */
    public static String getDeviceId() {
        SharedPreferences prefs = SnappiiApplication.getContext().getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE);
        String deviceId = prefs.getString(DEVICE_ID_KEY, null);
        // The first call makes a random UUID and stores it. apply() writes in the background, but
        // later reads already see the new value.
        if (deviceId == null) {
            deviceId = guid();
            prefs.edit().putString(DEVICE_ID_KEY, deviceId).apply();
        }
        return deviceId;
    }

    /** 1 on a tablet (smallest width 600dp or more), 0 on a phone: an index into Config.configFiles. */
    public static int getDeviceType() {
        Configuration configuration = SnappiiApplication.getContext().getResources().getConfiguration();
        // E.g. a phone with a smallest width of 411dp gives 0; a tablet with 800dp gives 1.
        return configuration.smallestScreenWidthDp >= 600 ? 1 : 0;
    }

    /** Closes the activity when no app is loaded; true then. */
    public static boolean checkConfigAndGoodbye(Activity activity) {
        if (SnappiiApplication.getConfig() == null) {
            // finish() does not stop the caller, so callers return when this gives true.
            activity.finish();
            return true;
        }
        return false;
    }

    public static void cancelNotification(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(id);
    }

    /**
     * A plain number as currency text with the app's currency symbol, e.g. "1234.5" as
     * "$1,234.50"; text that is not a number comes back as it is.
     */
    public static String convertBigDecimalToCurrency(String number) {
        BigDecimal value;
        try {
            // number must not be null. Spaces around it are allowed. "-3" gives "-$3.00".
            value = new BigDecimal(number.trim());
        } catch (NumberFormatException e) {
            return number;
        }
        // US symbols fix ',' for grouping and '.' for decimals on every device locale; only the
        // currency symbol comes from the app.
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
        symbols.setCurrencySymbol(getCurrencySymbol());
        // DecimalFormat rounds half-even to two decimals: 2.345 gives "$2.34", 2.355 gives
        // "$2.36".
        return new DecimalFormat("\u00A4#,##0.00", symbols).format(value);
    }

    /**
     * The plain number in a currency text, e.g. "$1,234.50" as "1234.50"; "" when it holds none.
     */
    public static String getBigDecimalFromCurrency(String currency) {
        // Everything but digits, '.' and '-' is dropped, so the grouping commas go. Text with two
        // dots, or with no digits, fails to parse and gives "".
        String number = currency.replaceAll("[^0-9.\\-]", "");
        try {
            return new BigDecimal(number).toPlainString();
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /** The amount with grouping and two decimals, without a symbol, e.g. "1,234.50". */
    public static String getCurrencyFromBigDecimal(BigDecimal amount) {
        return new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(amount);
    }

    private static String getCurrencySymbol() {
        Config config = SnappiiApplication.getConfig();
        // Without a loaded app the symbol is "$".
        return config != null ? config.getPaymentSettings().getCurrencySymbol() : "$";
    }

    /** Whether a tap after one at lastClickTime (System.currentTimeMillis) counts as a new tap. */
    public static boolean canPerformSecondClick(long lastClickTime) {
        // Strictly more than 1000 ms: a tap exactly 1000 ms after the last is still ignored.
        return System.currentTimeMillis() - lastClickTime > SECOND_CLICK_INTERVAL_MS;
    }

    public static int getPixelsFromDp(Context context, int dp) {
        // Rounded to the nearest pixel: 16dp at density 2.0 gives 32px, and 3dp at 1.5 gives 5px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static String guid() {
        return UUID.randomUUID().toString();
    }

    /** The logged-in user as JSON, for web pages of the app. */
    public static String getUserInfoInJSON() {
        return new Gson().toJson(SnappiiApplication.getInstance().getUserInfo());
    }

    /** Consecutive numbers from a start. */
    public static class Sequence {
        private int next;

        public Sequence(int start) {
            this.next = start;
        }

        public int next() {
            // Returns the current number, then advances: new Sequence(5) gives 5, 6, 7.
            return next++;
        }
    }
}
