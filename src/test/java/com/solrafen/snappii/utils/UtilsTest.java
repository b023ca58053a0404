/*
 * Tests Utils text lookup and currency conversion with a config injected through a proxy app
 * module, and InputHistoryManager ordering and limits. The first test sets the module; @After
 * clears it so later tests do not see this config.
 */
package com.solrafen.snappii.utils;

import static org.junit.Assert.assertEquals;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.config.Config;

import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @After
    public void unload() {
        SnappiiApplication.getInstance().setAppModule(null);
    }

    @Test
    public void textsComeFromTheConfigThenResourcesAndMoneyRoundTrips() {
        // okButton is overridden by the config while validationNumberMessage is not, so the two
        // lookups below exercise both sources.
        Config config = Config.fromJson("{'localizedStrings':{'okButton':'Fine'},'paymentSettings':{'currencySymbol':'$'}}");
        // getConfig answers the parsed config; every other module method answers null.
        SnappiiApplication.getInstance().setAppModule((SnappiiAppModule) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{SnappiiAppModule.class},
                (proxy, method, args) -> method.getName().equals("getConfig") ? config : null));

        assertEquals("Fine", Utils.getLocalString("okButton"));
        // A key missing from the config falls back to the app's string resources.
        assertEquals("Please enter a number.", Utils.getLocalString("validationNumberMessage"));
        // An unknown key answers the key itself, or the default when one is given.
        assertEquals("noSuchKey", Utils.getLocalString("noSuchKey"));
        assertEquals("Later", Utils.getLocalString("noSuchKey", "Later"));

        String shown = Utils.convertBigDecimalToCurrency("1234.5");
        // "1234.5" gets the config's "$" symbol, a thousands comma and two decimals.
        assertEquals("$1,234.50", shown);
        // Converting back strips the symbol and comma and keeps the two decimals.
        assertEquals("1234.50", Utils.getBigDecimalFromCurrency(shown));
    }

    @Test
    public void inputHistoryKeepsEachEntryOnceNewestFirstUpToTheLimit() {
        InputHistoryManager.addToHistory("name", "Alpha");
        InputHistoryManager.addToHistory("name", "Beta");
        // Adding "Alpha" again moves it to the front instead of storing a second copy; the blank
        // entry is not stored.
        InputHistoryManager.addToHistory("name", "Alpha");
        InputHistoryManager.addToHistory("name", " ");
        assertEquals(java.util.Arrays.asList("Alpha", "Beta"), InputHistoryManager.getHistory("name"));

        // Five more entries than the limit; only the newest MAX_ENTRIES stay, newest first, so the
        // head is the last added, "entry " + (MAX_ENTRIES + 4).
        for (int i = 0; i < InputHistoryManager.MAX_ENTRIES + 5; i++) {
            InputHistoryManager.addToHistory("other", "entry " + i);
        }
        assertEquals(InputHistoryManager.MAX_ENTRIES, InputHistoryManager.getHistory("other").size());
        assertEquals("entry " + (InputHistoryManager.MAX_ENTRIES + 4), InputHistoryManager.getHistory("other").get(0));
    }
}
