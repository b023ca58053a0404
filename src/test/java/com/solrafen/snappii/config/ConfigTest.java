/*
 * Loads a sample app configuration from a JSON file and checks how Config parses it: the app ids,
 * the tab count, the exact Control class each control id resolves to, some data source settings
 * and the app theme. readSample is the shared entry point for the control and theme tests, and
 * because it is public static, other test classes can call it too. The last two tests call
 * Color.parse directly and need no configuration.
 */
package com.solrafen.snappii.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.config.controls.AdvancedList;
import com.solrafen.snappii.config.controls.AdvancedMapControl;
import com.solrafen.snappii.config.controls.BasePhotoInput;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.CardInput;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.config.controls.CommunityControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DrawingInput;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.LoginControl;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.NotificationsControl;
import com.solrafen.snappii.config.controls.PdfForm;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.ShoppingCart;
import com.solrafen.snappii.config.controls.SignUpControl;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.config.controls.VideoButton;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.config.controls.VideoPlayer;
import com.solrafen.snappii.config.controls.WebControl;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.config.themes.InputTheme;
import com.solrafen.snappii.config.themes.common.Color;
import com.solrafen.snappii.database.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    public static Config readSample() throws Exception {
        // The path is relative to the process working directory, so it only resolves when the
        // tests run from the folder that holds stubs.
        byte[] json = Files.readAllBytes(new File("stubs/server-data/config/1001.json").toPath());
        return Config.fromJson(new String(json, StandardCharsets.UTF_8));
    }

    @Test
    public void sampleConfigReadsEveryControlTypeFoundById() throws Exception {
        Config config = readSample();
        assertEquals("1001", config.getAppId());
        assertEquals(Integer.valueOf(1001), config.getAppDbId());
        // The expected table below lists controls inside these six tabs and, after its inner
        // comment, some controls that sit outside them.
        assertEquals(6, config.getTabs().size());

        // Each row pairs a control id with the class the parser must build. AdvancedList and
        // AdvancedMapControl each appear twice, so a type must resolve correctly for more than one
        // id.
        Object[][] expected = {
                {"tab-report", UniversalForm.class}, {"project-name", TextInput.class},
                {"project-site", MultipleChoiceList.class}, {"evidence-photo", BasePhotoInput.class},
                {"evidence-signature", DrawingInput.class}, {"evidence-video", VideoInput.class},
                {"evidence-location", LocationInput.class}, {"evidence-code", CodeInput.class},
                {"evidence-card", CardInput.class}, {"evidence-help", SnappiiButton.class},
                {"media-web", WebControl.class}, {"media-youtube", VideoButton.class},
                {"media-player", VideoPlayer.class}, {"people-community", CommunityControl.class},
                {"people-offers", NotificationsControl.class}, {"projects-list", AdvancedList.class},
                {"photos-gallery", AdvancedList.class}, {"supplies-cart", ShoppingCart.class},
                {"sites-map", AdvancedMapControl.class}, {"crew-map", AdvancedMapControl.class},
                {"tab-pdf", PdfForm.class}, {"login-form", LoginControl.class},
                {"signup-form", SignUpControl.class},
                // nested in list cells, map popups and forms outside the tabs
                {"projects-list-name", CalculatedField.class}, {"sites-map-name", TextInput.class},
                {"site-location", LocationInput.class},
        };
        for (Object[] entry : expected) {
            Control control = config.getControlById((String) entry[0]);
            // assertSame on Class objects means a subclass instance fails as surely as an
            // unrelated type. The id is the failure message, so a failure names the control.
            assertSame((String) entry[0], entry[1], control.getClass());
            // The control must also carry the id it was found by, which rules out a lookup that
            // returns a different control of the right class.
            assertEquals(entry[0], control.getControlId());
        }
        // An id that is absent from the configuration gives null, not an exception.
        assertNull(config.getControlById("no-such-control"));

        UniversalForm report = (UniversalForm) config.getControlById("tab-report");
        // The form's own lookup and the config-wide lookup must return the same instance, not
        // separately parsed copies.
        assertSame(config.getControlById("evidence-code"), report.getControlByControlId("evidence-code"));
        assertTrue(((CodeInput) config.getControlById("evidence-code")).isQRCode());
        assertEquals(UniversalForm.ActionAfterSubmit.CLEAR, report.getActionAfterSubmit());
        // Only the first of the report form's actions is checked.
        assertTrue(report.getActions().get(0).isDataSourceAction());
        // isPdfFormControl accepts the PdfForm tab and rejects the UniversalForm below.
        assertTrue(PdfFormControl.isPdfFormControl(config.getControlById("tab-pdf")));
        assertFalse(PdfFormControl.isPdfFormControl(report));
        assertEquals(30, ((AdvancedMapControl) config.getControlById("crew-map")).getTrackingSettings().getRefreshRate());

        // Data source 5 is a geotracking source whose settings hold another data source id. That
        // second source carries the DynamoDB table name, so the check follows one id to the other.
        DataSource crew = config.getDataSourceById(5);
        assertEquals(DataSource.Type.GEOTRACKING, crew.getType());
        assertEquals("crew_positions", config.getDataSourceById(crew.getGeotrackingSettings().getDynamoDataSourceId())
                .getGeotrackingDynamoDbSettings().getTableName());
        // getoAuthMode keeps its casing as declared. For data source 7 the sample gives none.
        assertEquals("none", config.getDataSourceById(7).getWebSettings().getoAuthMode());
        assertTrue(config.getDataSourceById(1).getFieldById("Name").isSortable());
    }

    @Test
    public void themeGivesConfiguredColoursAndTheDefaultInputTheme() throws Exception {
        AppTheme theme = readSample().getAppTheme();
        // Colours come back as ARGB ints with the alpha byte included.
        assertEquals(0xFF1565C0, theme.getNavBarColor());
        assertEquals(0xFF0D47A1, theme.getButtonTheme().getPressColor());
        assertEquals(8, theme.getInputThemeByName("roundedInput").getPadding().getRight());

        // Robolectric supplies the Resources. The default input theme's required-border colour
        // must equal the app's colour resource, not a value from the JSON.
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        InputTheme byDefault = theme.getInputThemeByName("defaultInputTheme");
        assertEquals("defaultInputTheme", byDefault.getName());
        assertEquals(resources.getColor(R.color.required_input_border_color),
                byDefault.getOutline().getRequiredColor().getValue());
        assertEquals(13, byDefault.getFont().getSize());
        // an unknown or missing name falls back to a new copy of the default
        InputTheme fallback = theme.getInputThemeByName(null);
        assertEquals("defaultInputTheme", fallback.getName());
        // The fallback has the default's name but a different identity.
        assertNotSame(byDefault, fallback);
    }

    @Test
    public void colourTextIsOpaqueUnlessItGivesAlpha() {
        // Six hex digits give an opaque colour, so #102030 becomes 0xFF102030. With eight digits
        // the first pair is alpha, so #80102030 keeps 0x80.
        assertEquals(0xFF102030, Color.parse("#102030").getValue());
        assertEquals(0x80102030, Color.parse("#80102030").getValue());
    }

    /**
     * #1234 has four hex digits. The test passes only if parse refuses it with
     * IllegalArgumentException rather than reading it as a short form.
     */
    @Test(expected = IllegalArgumentException.class)
    public void colourTextOfAnotherLengthIsRefused() {
        Color.parse("#1234");
    }
}
