/*
 * Tests that QueryUtils resolves a table-selection control's server filter from the values of a
 * form registered under a key. The control's where item and request parameter refer to the
 * variable site as "[site]"; while site is empty the filter is not ready, and once it has text the
 * built query carries it in place of each "[site]".
 */
package com.solrafen.snappii.utils.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.formulas.ControlValueFormulasManager;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QueryUtilsTest {

    @Test
    public void fillsTheFilterWithTheKeyedFormsFields() {
        // Parsed through Control.class with type "tableSelection", so the result can be cast to
        // TableSelectionControl.
        TableSelectionControl control = (TableSelectionControl) Config.createGson().fromJson(
                "{'type':'tableSelection','controlId':'pick','dataSourceId':4,'serverSearchOptions':{"
                        + "'whereItems':[{'fieldId':'Site','condition':'EQUALS','value':'[site]'}],"
                        + "'variables':['site'],'requestParams':{'area':'near [site]'}}}", Control.class);
        SFormValue form = new SFormValue("form");
        SValue site = new SValue("site");
        form.addControlValue(site);
        // Registers the form under key "k", the key later passed to QueryUtils, which reads the
        // site value from this form.
        new ControlValueFormulasManager(Collections.<Control>emptyList(), form).setKey("k");
        // site has no value yet, so the filter is not ready.
        assertFalse(QueryUtils.isFilterReady(control.getServerSearchOptions(), "k"));

        site.setTextValue("North");
        // The value gets both its text and a non-empty flag before the query is built.
        site.setEmpty(false);
        SelectDataQuery query = QueryUtils.createQueryForControl(control, "k");

        assertTrue(QueryUtils.isFilterReady(control.getServerSearchOptions(), "k"));
        assertEquals(4, query.getDataSourceId());
        assertEquals("North", query.getWhereItems().get(0).getValue());
        assertEquals("Site", query.getWhereItems().get(0).getFieldId());
        // The placeholder is replaced inside longer text too: "near [site]" becomes "near North".
        assertEquals("near North", query.getRequestParams().get("area"));
    }
}
