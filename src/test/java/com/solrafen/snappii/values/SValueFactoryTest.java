/*
 * Checks that SValueFactory.createControlValue turns a control parsed from JSON and a
 * DatasourceItem row into the value class that the control's type calls for. It reads the row
 * field named by fieldId, and falls back to the control's defaultValue when the row lacks that
 * field. It also gives an empty value when emptiness is forced, or for a button control.
 */
package com.solrafen.snappii.values;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.database.DatasourceItem;

import org.junit.Test;

public class SValueFactoryTest {

    /**
     * The test JSON uses single quotes, which works only because Gson's fromJson parses leniently.
     */
    private static Control control(String json) {
        return Config.createGson().fromJson(json, Control.class);
    }

    @Test
    public void buildsTheTypedValueFromTheRowElseTheDefault() {
        DatasourceItem row = new DatasourceItem(1, "7", ImmutableMap.of(
                "Kind", "Roofing, Plumbing", "Location", "40.5, -73.25", "Photo", "/p.jpg"));
        Control kind = control("{'type':'multipleChoice','controlId':'kind','fieldId':'Kind'}");
        Control name = control("{'type':'text','controlId':'name','fieldId':'Name','defaultValue':'n/a'}");

        // The text "Roofing, Plumbing" becomes a set of two entries without the space after the
        // comma. The initial data starts equal to the data, and isDefault stays false because the
        // row had the field.
        SListValue list = (SListValue) SValueFactory.createControlValue(kind, row);
        assertEquals(ImmutableSet.of("Roofing", "Plumbing"), list.getData());
        assertEquals(list.getData(), list.getInitialData());
        assertFalse(list.isDefault());

        // "40.5, -73.25" gives longitude -73.25 and leaves the location without a photo path,
        // while a photo control keeps the row text "/p.jpg" as its path.
        SLocationValue location = (SLocationValue) SValueFactory.createControlValue(
                control("{'type':'location','controlId':'loc','fieldId':'Location'}"), row);
        assertEquals(-73.25, location.getLongitude(), 0);
        assertNull(location.getPath());
        assertEquals("/p.jpg", ((SImageValue) SValueFactory.createControlValue(
                control("{'type':'photo','controlId':'photo','fieldId':'Photo'}"), row)).getPath());

        // The row has no Name field, so the value takes the control's defaultValue "n/a" and is
        // marked as default.
        SValue byDefault = SValueFactory.createControlValue(name, row);
        assertEquals("n/a", byDefault.getTextValue());
        assertTrue(byDefault.isDefault());

        // With a null row, a youtube value's text is the v parameter of videoUrl, without the
        // following &t=1.
        assertEquals("aaaaaaaaaaa", SValueFactory.createControlValue(control(
                "{'type':'youtube','controlId':'yt','videoUrl':'https://www.youtube.com/watch?v=aaaaaaaaaaa&t=1'}"), null).getTextValue());

        // The third argument, true, forces an empty value that still has the list class of a
        // multipleChoice control.
        SValue forcedEmpty = SValueFactory.createControlValue(kind, row, true);
        assertTrue(forcedEmpty instanceof SListValue && forcedEmpty.isEmpty());
        assertTrue(SValueFactory.createControlValue(control("{'type':'button','controlId':'b'}"), null).isEmpty());
    }
}
