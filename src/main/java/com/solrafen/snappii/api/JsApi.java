/*
 * Exposes device features to a WebView page's JavaScript: the device id and user JSON, toasts,
 * reading and writing text files and GPS location updates. File calls work directly on the bridge
 * thread, while toasts and location registration are posted to the main looper through one shared
 * handler. At most one location listener is held at a time; watchLocation replaces it and
 * unregisterListeners drops it, so the owner should call unregisterListeners when the page goes
 * away.
 */
package com.solrafen.snappii.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.solrafen.snappii.utils.Utils;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import timber.log.Timber;

/**
 * Device features for a page's JavaScript, as the object {@code SnappiiDroid}. Files are kept in
 * the page's work folder; location updates go to a page function until the listeners are dropped.
 */
public class JsApi {
    private final Context context;
    private final WebView webView;
    private final File workFolder;
    /**
     * JavascriptInterface methods run on a WebView background thread, so UI work and listener
     * registration are posted here to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set and cleared by watchLocation and unregisterListeners; null while no updates are
     * requested.
     */
    private LocationListener locationListener;

    public JsApi(Context context, WebView webView, File workFolder) {
        this.context = context;
        this.webView = webView;
        this.workFolder = workFolder;
    }

    @JavascriptInterface
    public String getDeviceId() {
        return Utils.getDeviceId();
    }

    @JavascriptInterface
    public String getUser() {
        return Utils.getUserInfoInJSON();
    }

    @JavascriptInterface
    public void showToast(String message) {
        mainHandler.post(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
    }

    /** Writes a file of the work folder; false when it can't. */
    @JavascriptInterface
    public boolean writeFile(String name, String text) {
        try {
            // getName keeps only the last path segment, so "notes/x.txt" writes "x.txt" inside
            // workFolder; an existing file is overwritten, and a null name or text lands in the
            // RuntimeException branch.
            Files.write(new File(workFolder, new File(name).getName()).toPath(), text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException | RuntimeException e) {
            Timber.e(e);
            return false;
        }
    }

    /** A file of the work folder, or null. */
    @JavascriptInterface
    public String readFile(String name) {
        try {
            // The name is cut to its last segment as in writeFile; a missing or unreadable file
            // gives null without logging.
            return new String(Files.readAllBytes(new File(workFolder, new File(name).getName()).toPath()), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Calls the page function {@code callback({latitude, longitude})} on each GPS fix. */
    @SuppressLint("MissingPermission")
    @JavascriptInterface
    public void watchLocation(String callback) {
        mainHandler.post(() -> {
            // Removing the earlier listener first keeps a second watchLocation call from leaving
            // two callbacks receiving fixes.
            unregisterListeners();
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    JSONObject json = new JSONObject();
                    try {
                        // put throws only for non-finite doubles; the exception is swallowed and
                        // whatever fields were added are still sent.
                        json.put("latitude", location.getLatitude()).put("longitude", location.getLongitude());
                    } catch (Exception ignore) {
                    }
                    // The callback name is spliced in as given, so "onFix" becomes a call like
                    // onFix({"latitude":…,"longitude":…}) on the page.
                    webView.evaluateJavascript(callback + "(" + json + ")", null);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            };
            // Asks for GPS fixes at most every 1000 ms, with no minimum distance between them.
            try {
                ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                        .requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
            } catch (SecurityException | IllegalArgumentException e) {
                Timber.e(e);
                locationListener = null;
            }
        });
    }

    /** Stops the location updates a page asked for. */
    public void unregisterListeners() {
        // Does nothing when no listener is registered, so calling it repeatedly is harmless.
        if (locationListener != null) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
            locationListener = null;
        }
    }
}
