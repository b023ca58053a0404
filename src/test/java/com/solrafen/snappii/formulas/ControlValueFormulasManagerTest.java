/*
 * Drives ControlValueFormulasManager over controls parsed from inline JSON with Config's Gson, and
 * over SFormValue forms built by hand from plain text values. The first test recalculates a whole
 * form, then feeds single changed values through recalculateDependentCalc and records what each
 * listener reports. The second recalculates table rows whose formula mixes a row field with a form
 * field. The third gives the manager a cycle and a cycle callback. Every expected number below is
 * traced from the formulas.
 */
package com.solrafen.snappii.formulas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.reflect.TypeToken;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.AbstractTableInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.utils.view.TableUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlValueFormulasManagerTest {

    private static List<Control> controls(String json) {
        // Gson reads the single-quoted JSON leniently. The table test's cast shows that createGson
        // maps each 'type' to a Control subclass.
        return Config.createGson().fromJson(json, new TypeToken<List<Control>>() {}.getType());
    }

    private static SValue text(String controlId, String text) {
        SValue value = new SValue(controlId);
        value.setTextValue(text);
        // An empty text is marked empty, which is how discount starts below.
        value.setEmpty(text.isEmpty());
        return value;
    }

    @Test
    public void recalculatesValuesDefaultsAndVisibilityOfDependents() {
        // With qty 2 and price 3, total is 6 and discount's default is 6/10 = 0.6. note stays
        // hidden because 6 is not > 10, and page big stays hidden because 6 < 100.
        List<Control> controls = controls("["
                + "{'type':'text','controlId':'qty'},{'type':'text','controlId':'price'},"
                + "{'type':'calculated','controlId':'total','formula':'[qty] * [price]'},"
                + "{'type':'text','controlId':'discount','defaultValueFormula':'[total] / 10'},"
                + "{'type':'text','controlId':'note','visibleFormula':'[total] > 10'},"
                + "{'type':'container','controlId':'tabs','pages':[{'pageId':'big','visibleFormula':'[total] >= 100'}]},"
                + "{'type':'calculated','controlId':'onSubmit','formula':'[qty] + 1','recalculateOnSubmit':true}]");
        SFormValue form = new SFormValue("form");
        form.addControlValue(text("qty", "2"));
        form.addControlValue(text("price", "3"));
        // discount is present but empty, so its default formula may fill it.
        form.addControlValue(text("discount", ""));
        Map<String, Object> reported = new HashMap<>();
        ControlValueFormulasManager manager = new ControlValueFormulasManager(controls, form);
        // The six listeners report, in order: default value, enable, upload, page visibility,
        // control visibility and recalculated value. Each one writes a key that names its kind and
        // its control.
        manager.setListeners((id, value) -> reported.put("default " + id, value.getTextValue()),
                (id, enabled) -> reported.put("enable " + id, enabled),
                (id, field, value) -> reported.put("upload " + id, value),
                (id, page, show) -> reported.put("page " + id + " " + page, show),
                (id, show) -> reported.put("show " + id, show),
                (id, value) -> reported.put("value " + id, value.getTextValue()));

        manager.recalculateAll();
        assertEquals("6", form.getValueByControlId("total").getTextValue());
        assertEquals("0.6", reported.get("default discount"));
        assertEquals(false, reported.get("show note"));
        assertEquals(false, reported.get("page tabs big"));
        // onSubmit is set to recalculate on submit, so recalculateAll leaves it with no value.
        assertNull(form.getValueByControlId("onSubmit"));

        form.addControlValue(text("qty", "5"));
        // Adding qty again replaces it. Then 5 × 3 gives total 15, which passes > 10 for note, and
        // discount is still a default, so it follows to 1.5.
        manager.recalculateDependentCalc(form.getValueByControlId("qty"));
        assertEquals("15", reported.get("value total"));
        assertEquals(true, reported.get("show note"));
        assertEquals("1.5", form.getValueByControlId("discount").getTextValue());

        SValue edited = text("discount", "2");
        // setDefault(false) marks discount as user-edited, so it keeps 2 even though total becomes
        // 40 × 3 = 120. Since 120 >= 100, page big is shown.
        edited.setDefault(false);
        form.addControlValue(edited);
        form.addControlValue(text("qty", "40"));
        manager.recalculateDependentCalc(form.getValueByControlId("qty"));
        assertEquals("2", form.getValueByControlId("discount").getTextValue());
        assertEquals(true, reported.get("page tabs big"));

        List<String> done = new ArrayList<>();
        // The result appears only after the main looper is idled: qty 40 + 1 = 41. The completion
        // callback runs exactly once.
        manager.recalculateCalcManual(java.util.Collections.singleton("onSubmit"), () -> done.add("done"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("41", form.getValueByControlId("onSubmit").getTextValue());
        assertEquals(1, done.size());
    }

    @Test
    public void tableRowsReadTheirOwnFieldsThenTheForms() {
        // Each row has qty, but rate exists only on the parent form. cost therefore reads qty from
        // the row and rate from the form: 1 × 4 = 4 and 2.5 × 4 = 10.
        AbstractTableInput table = (AbstractTableInput) Config.createGson().fromJson("{'type':'table','controlId':'lines',"
                + "'controls':[{'type':'text','controlId':'qty'},{'type':'calculated','controlId':'cost','formula':'[qty] * [rate]'}]}",
                Control.class);
        SFormValue form = new SFormValue("form");
        form.addControlValue(text("rate", "4"));
        STableInputValue lines = new STableInputValue("lines");
        // Through this parent link the rows reach the form's rate.
        lines.setParentValue(form);
        for (String qty : new String[]{"1", "2.5"}) {
            SFormValue row = new SFormValue("lines");
            row.addControlValue(text("qty", qty));
            lines.add(row);
        }

        TableUtils.fullRecalculateTableRows(lines, table);

        assertEquals("4", lines.getRows().get(0).getValueByControlId("cost").getTextValue());
        assertEquals("10", lines.getRows().get(1).getValueByControlId("cost").getTextValue());
    }

    @Test
    public void reportsACycleAndThenRunsNoFormula() {
        // a needs b, b needs c and c needs a, so the three form one cycle. d's visibility depends
        // on a.
        List<Control> controls = controls("["
                + "{'type':'calculated','controlId':'a','formula':'[b] + 1'},"
                + "{'type':'calculated','controlId':'b','formula':'[c] * 2'},"
                + "{'type':'calculated','controlId':'c','formula':'[a]'},"
                + "{'type':'text','controlId':'d','visibleFormula':'[a] > 1'}]");
        SFormValue form = new SFormValue("form");
        List<String> cycles = new ArrayList<>();
        // The third constructor argument is called with the formula and its control when a cycle
        // is found.
        ControlValueFormulasManager manager = new ControlValueFormulasManager(controls, form,
                (formula, control) -> cycles.add(formula + " @ " + control.getControlId()));
        List<String> reported = new ArrayList<>();
        manager.setShowRecalculatedListener((id, show) -> reported.add(id));
        manager.setValueRecalculatedListener((id, value) -> reported.add(id));

        manager.recalculateAll();
        manager.recalculateDependentCalc(text("a", "1"));

        // Across recalculateAll and the later change to a, the cycle is reported only once, and no
        // value or visibility is reported at all, not even for d.
        assertEquals(1, cycles.size());
        // The check accepts any member of the cycle as the one blamed.
        assertTrue(cycles.get(0).endsWith(" @ a") || cycles.get(0).endsWith(" @ b") || cycles.get(0).endsWith(" @ c"));
        assertTrue(reported.isEmpty());
        assertFalse(manager.needLocationPermission());
    }
}
