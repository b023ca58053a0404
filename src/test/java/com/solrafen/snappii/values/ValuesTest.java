/*
 * Checks behaviour of the value classes outside the factory. Clones of SListValue and SFormValue
 * own their data, and SFormValue replaces a value with the same control id in place. It searches
 * nested forms only when asked, and SPhotoSetValue's data decides whether it is empty.
 * STableInputValue removes its table-selection rows apart from rows added directly, and
 * SLocationValue's text parses back through LocationUtils.parseLocation.
 */
package com.solrafen.snappii.values;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ValuesTest {

    @Test
    public void listValueKeepsItsOwnCopyOfTheData() {
        SListValue value = new SListValue("colors");
        value.setData(ImmutableSet.of("red", "blue"));
        // clone takes the copy's control id. Clearing the copy's set leaves the original's two
        // colors, so the copy holds its own set rather than a shared one.
        SListValue cleared = value.clone("colors");
        cleared.getData().clear();

        assertTrue(cleared.getData().isEmpty());
        assertEquals(ImmutableSet.of("red", "blue"), value.getData());
    }

    @Test
    public void formValueReplacesInPlaceAndFindsNestedValues() {
        SFormValue form = new SFormValue("form");
        SValue first = new SValue("a");
        form.addControlValue(first);
        form.addControlValue(new SValue("b"));
        SValue replacement = new SValue("a");
        // This value has the same control id "a" as first, so it takes first's slot at index 0
        // instead of being appended. The form ends with three values: a, b and nested.
        form.addControlValue(replacement);
        SFormValue nested = new SFormValue("nested");
        SValue inner = new SValue("c");
        nested.addControlValue(inner);
        form.addControlValue(nested);

        assertEquals(3, form.getValues().size());
        assertSame(replacement, form.getValues().get(0));
        // The one-argument lookup searches only the top level, so "c" inside nested is not found;
        // passing true searches nested forms as well.
        assertNull(form.getValueByControlId("c"));
        assertSame(inner, form.getValueByControlId("c", true));

        // Changing the copy's "b" must leave the original's text at its initial empty string, so
        // cloning a form copies the values it contains too.
        SFormValue copy = form.clone("copy");
        copy.getValueByControlId("b").setTextValue("changed");
        assertEquals("", form.getValueByControlId("b").getTextValue());
    }

    @Test
    public void photoSetDataIsAnArrayListAndDecidesEmptiness() {
        SPhotoSetValue value = new SPhotoSetValue("photos");
        assertTrue(value.isEmpty());
        value.setData(Arrays.asList(new SPhotoSetValue.PhotoItem("/a.jpg", null)));
        // Inserting at index 0 puts /b.jpg ahead of /a.jpg, which the copy's first item then
        // shows.
        value.addAll(0, Arrays.asList(new SPhotoSetValue.PhotoItem("/b.jpg", null)));

        SPhotoSetValue copy = (SPhotoSetValue) value.clone("photos");
        assertTrue(copy.getData() instanceof ArrayList);
        assertFalse(copy.isEmpty());
        assertEquals("/b.jpg", copy.getData().get(0).getUrl());
    }

    @Test
    public void tableSelectionReplacesOnlyTheRowsItAdded() {
        STableInputValue table = new STableInputValue("table");
        SFormValue userRow = new SFormValue("table");
        table.add(userRow);
        // Rows added through table selection carry a number (7, 8). Clearing the selection removes
        // just those two and keeps userRow, which was added with plain add.
        table.addRowFromTableSelection(new SFormValue("table"), 7);
        table.addRowFromTableSelection(new SFormValue("table"), 8);

        table.clearRowsFromTableSelection();

        List<SFormValue> rows = table.getRows();
        assertEquals(1, rows.size());
        assertSame(userRow, rows.get(0));
    }

    @Test
    public void locationTextParsesBack() {
        SLocationValue location = new SLocationValue(40.5, -73.25, "Main St");
        assertFalse(location.isEmpty());
        // toString gives text that parseLocation reads back to the same coordinates; the control
        // id comes from the second argument, not from the text.
        SLocationValue parsed = com.solrafen.snappii.utils.LocationUtils.parseLocation(location.toString(), "loc");
        assertEquals(40.5, parsed.getLatitude(), 0);
        assertEquals(-73.25, parsed.getLongitude(), 0);
        assertEquals("loc", parsed.getControlId());
    }
}
