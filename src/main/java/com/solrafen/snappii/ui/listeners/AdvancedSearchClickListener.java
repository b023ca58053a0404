/*
 * Each click builds a dialog of single-line boxes, one per "text" field of the map's data source,
 * hinted with the field id. Search turns each non-blank box into a CONTAINS condition joined by
 * AND. Those conditions replace, in the control's server search items, the ones this listener
 * added last time, and then the map refreshes. The applied list is the state kept between clicks
 * that lets a new search replace the old one without touching conditions added elsewhere.
 */
package com.solrafen.snappii.ui.listeners;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.AdvancedMapControl;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.ui.view.advanced.map.AdvancedMapView;
import com.solrafen.snappii.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Advanced search button of a map: a form with a box per text field of the map's data source. The
 * filled boxes replace the previous search in the map's filter (rows whose field contains the
 * text) and the map reloads.
 */
public class AdvancedSearchClickListener implements View.OnClickListener {

    private final AdvancedMapControl control;
    private final AdvancedMapView mapView;
    /**
     * Holds the conditions this listener put into the filter last time; only these are ever
     * removed from it.
     */
    private final List<WhereItem> applied = new ArrayList<>();

    public AdvancedSearchClickListener(AdvancedMapControl control, AdvancedMapView mapView) {
        this.control = control;
        this.mapView = mapView;
    }

    @Override
    public void onClick(View v) {
        Context context = v.getContext();
        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        // A LinkedHashMap keeps the boxes in insertion order, so the conditions are added in the
        // order the fields were listed.
        Map<DataField, EditText> boxes = new LinkedHashMap<>();
        for (DataField field : SnappiiApplication.getConfig().getDataSourceById(control.getDataSourceId()).getFields().values()) {
            if ("text".equals(field.getType())) {
                EditText box = new EditText(context);
                box.setHint(field.getId());
                box.setSingleLine();
                form.addView(box);
                boxes.put(field, box);
            }
        }
        // The boxes are built new on each click, so the text of the previous search is not shown
        // again.
        new AlertDialog.Builder(context)
                .setTitle(Utils.getLocalString("advSearchButton", "Advanced Search"))
                .setView(form)
                .setPositiveButton(Utils.getLocalString("searchButton", "Search"), (dialog, which) -> search(boxes))
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                .show();
    }

    private void search(Map<DataField, EditText> boxes) {
        List<WhereItem> filter = control.getServerSearchOptions().getWhereItems();
        // The old conditions must be removed before applied is cleared; clearing first would leave
        // the previous search in the filter.
        filter.removeAll(applied);
        applied.clear();
        for (Map.Entry<DataField, EditText> box : boxes.entrySet()) {
            String text = box.getValue().getText().toString().trim();
            // The text is trimmed first, so a box holding only spaces adds nothing. Submitting
            // with every box empty removes the previous search and leaves only the other
            // conditions.
            if (!text.isEmpty()) {
                applied.add(new WhereItem(box.getKey(), AdvancedSearchCondition.CONTAINS, text, "AND"));
            }
        }
        filter.addAll(applied);
        mapView.refresh();
    }
}
