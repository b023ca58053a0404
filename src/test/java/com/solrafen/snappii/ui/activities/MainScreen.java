package com.solrafen.snappii.ui.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.AppStart;
import com.solrafen.snappii.ui.listeners.TabChanger;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** The started app's main screen as the account and subscription tests use it. */
final class MainScreen {

    /**
     * Field initialisers run before the constructor body, so the app has started before any wait
     * for the toolbar.
     */
    final ActivityController<TabBottomAppActivity> controller = AppStart.start();

    MainScreen() throws Exception {
        this(true);
    }

    /** Started; with rendered, once the screen shows its toolbar. */
    MainScreen(boolean rendered) throws Exception {
        // With false nothing is awaited, so a caller can answer something the app asks first, such
        // as a permission request.
        if (rendered) {
            idleUntil(() -> activity().findViewById(R.id.toolbar) != null);
        }
    }

    TabBottomAppActivity activity() {
        return controller.get();
    }

    /** The owner changes the app definition that the server replacement serves from the data folder. */
    static void publish(File data, Consumer<JsonObject> edit) throws Exception {
        File file = new File(data, "config/1001.json");
        // The edit changes the parsed tree in place, and the whole file is then written back as
        // compact JSON.
        JsonObject config = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        edit.accept(config);
        Files.write(file.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Adds a tab "tab-orders": one text field and Submit, with the given form settings. */
    static void addOrdersTab(JsonObject config, String settings) {
        config.getAsJsonArray("tabs").add(JsonParser.parseString("{\"type\": \"form\", \"controlId\": \"tab-orders\","
                + " \"title\": \"Orders\", \"showSubmitButton\": true, " + settings + ", \"pages\": [{\"controls\":"
                + " [{\"type\": \"text\", \"controlId\": \"order-note\", \"title\": \"Note\"}]}]}"));
    }

    void openTab(String tabId) {
        assertTrue(new TabChanger().changeTab(tabId, activity()));
        idle();
    }

    /** Taps the toolbar item (e.g. R.id.menu_login, or 101 for a form's Submit). */
    void tap(int itemId) {
        // The menu is rebuilt first so it matches the tab just opened. A missing or hidden item
        // then fails the test instead of being tapped.
        activity().invalidateOptionsMenu();
        idle();
        MenuItem item = ((Toolbar) activity().findViewById(R.id.toolbar)).getMenu().findItem(itemId);
        assertTrue(item != null && item.isVisible());
        activity().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        idle();
    }

    void close() {
        // A test may already have finished and destroyed the activity.
        if (!activity().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // Sticky events stay on the default bus after the activity is gone, so they are cleared
        // for the next test.
        EventBus.getDefault().removeAllStickyEvents();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the app works on other threads, until done (at most 10 s). */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 400 rounds of 25 ms make the 10 s limit. The final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
