/*
 * Tests the multiple-choice field in three forms: a fixed-option field on the sample form, a field
 * built here from JSON that lets the user add options, and a field whose choices come from a data
 * source of site names. Clicking a field opens its choice dialog. The tests tap rows, press dialog
 * buttons, then read the field's value, its text and the form's value. Opening or reloading is
 * followed by InputApp.settle so choices are in place before checks.
 */
package com.solrafen.snappii.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.ui.adapters.FilteredChoiceListAdapter;
import com.solrafen.snappii.ui.view.customListDialog.CustomListDialog;
import com.solrafen.snappii.values.SListValue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

@RunWith(RobolectricTestRunner.class)
public class SMultiChoiceViewTest {

    @Rule
    public InputApp app = new InputApp();

    @Before
    public void addSites() throws Exception {
        // The cache is cleared before the three sites are added to data source 4; the tests then
        // expect exactly these rows.
        DataSourceManager.getInstance().clearMemoryCache();
        for (String site : new String[]{"South yard", "North yard", "North gate"}) {
            DataSourceManager.getInstance().add(4, Collections.singletonMap("Site", site));
        }
    }

    /**
     * Settle lets the choices load before the latest dialog is taken as the field's dialog.
     */
    private static CustomListDialog openedDialog(SMultiChoiceView view) {
        view.performClick();
        InputApp.settle();
        return (CustomListDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Asks the adapter for a fresh row view and clicks it, so the row's own click handler toggles
     * the choice.
     */
    private static void tap(CustomListDialog dialog, int row) {
        ListView list = dialog.getListView();
        list.getAdapter().getView(row, null, list).performClick();
    }

    /**
     * Idling after the click lets anything the button posts to the main thread take effect before
     * checks.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        InputApp.idle(0);
    }

    @Test
    public void aPickedOptionReachesTheFormAndClearEmptiesIt() {
        SMultiChoiceView view = app.field("project-kind");
        CustomListDialog dialog = openedDialog(view);
        tap(dialog, 1);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Row 1 of project-kind's options is Plumbing; the positive button writes it to the form's
        // value and to the field's text.
        assertEquals(Collections.singleton("Plumbing"), ((SListValue) app.form().getValue().getValueByControlId("project-kind")).getData());
        assertEquals("Plumbing", view.getText().toString());

        view.clear();
        assertTrue(view.getValue().isEmpty());
        assertEquals("", view.getText().toString());
    }

    @Test
    public void aNewOptionJoinsTheControlAndTheSelection() {
        // The JSON gives two options, multiple selection, adding of options and the delimiter that
        // joins picked options in the text.
        MultipleChoiceList control = (MultipleChoiceList) Config.createGson().fromJson("{\"type\": \"multipleChoice\","
                + " \"controlId\": \"tools\", \"options\": [\"Saw\", \"Drill\"], \"selectionType\": \"MULTIPLE\","
                + " \"allowAddOptions\": true, \"delimiter\": \"; \"}", Control.class);
        SMultiChoiceView view = (SMultiChoiceView) SMultiChoiceView.createView(app.main, control);
        view.setValue(new SListValue("tools"));
        view.showChoicesDialog();
        InputApp.settle();
        CustomListDialog dialog = (CustomListDialog) ShadowAlertDialog.getLatestAlertDialog();
        tap(dialog, 0);
        // The neutral button opens a dialog whose view is an EditText for the new option.
        press(dialog, DialogInterface.BUTTON_NEUTRAL);
        AlertDialog newOption = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) org.robolectric.Shadows.shadowOf(newOption).getView()).setText("Level");
        // This press adds Level; the next one confirms the choice dialog, which is the latest
        // dialog again.
        press(newOption, DialogInterface.BUTTON_POSITIVE);

        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Saw was tapped before Level was added, and the text joins them in that order with the ";
        // " delimiter; the new option is also written into the control.
        assertEquals("Saw; Level", view.getText().toString());
        assertTrue(control.getOptions().contains("Level"));
    }

    @Test
    public void dataSourceChoicesAreSearchedAndPickedWithChips() {
        SMultiChoiceView view = app.field("project-site");
        CustomListDialog dialog = openedDialog(view);
        FilteredChoiceListAdapter<?> adapter = (FilteredChoiceListAdapter<?>) dialog.getListView().getAdapter();
        assertEquals(3, adapter.getCount());
        tap(dialog, 1);  // North yard, the list being sorted by site
        // Picked choices show as chips in this container.
        FlowLayout chips = dialog.findViewById(R.id.choicesContainer);

        ((TextView) dialog.findViewById(R.id.searchInput)).setText("gate");
        // The search narrows the list to North gate but keeps the North yard chip, so a pick
        // outlives filtering.
        dialog.findViewById(R.id.searchButton).performClick();
        assertEquals("North yard", ((TextView) chips.getChildAt(0).findViewById(R.id.choiceTitle)).getText().toString());

        ((TextView) dialog.findViewById(R.id.searchInput)).setText("yard");
        dialog.findViewById(R.id.searchButton).performClick();
        assertEquals(1, chips.getChildCount());
        assertEquals("North yard", ((TextView) chips.getChildAt(0).findViewById(R.id.choiceTitle)).getText().toString());

        tap(dialog, 1);  // South yard
        // With South yard tapped there are two chips; removing the first drops North yard.
        chips.getChildAt(0).findViewById(R.id.removeChoiceButton).performClick();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.singleton("South yard"), view.getValue().getData());
    }

    @Test
    public void aReloadKeepsOnlyChoicesStillInTheDataSource() {
        SMultiChoiceView view = app.field("project-site");
        view.setValue(new SListValue("project-site", new LinkedHashSet<>(Arrays.asList("North yard", "Old depot"))));
        // Old depot is not among the data source's sites, so the reload drops it and keeps North
        // yard in both value and text.
        view.updateSelection();
        InputApp.settle();
        assertEquals(Collections.singleton("North yard"), view.getValue().getData());
        assertEquals("North yard", view.getText().toString());
    }
}
