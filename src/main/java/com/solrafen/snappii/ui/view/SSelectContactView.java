/*
 * Takes the result of a contact pick. When the result belongs to this control, succeeded and
 * carries a contact URI, it reads that contact's display name and reports it as a new non-empty
 * value through userChanged.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.values.SValue;

import java.util.List;

import timber.log.Timber;

/**
 * A button that picks a contact; the picked contact's name becomes this control's value and goes
 * to the form.
 */
public class SSelectContactView extends SCustomButtonView implements WaitActivityResult {
    private List<SView> views;

    public SSelectContactView(Context context, Control control) {
        super(context, control);
    }

    /** The form's views at the time a result arrives. */
    public void setViews(List<SView> views) {
        this.views = views;
    }

    @Override
    public boolean onActivityResult(SBundle bundle) {
        // Results for another control, cancelled picks and results without a data URI return
        // false, leaving them to other views.
        if (!getControlId().equals(bundle.getControlId()) || bundle.getResultCode() != Activity.RESULT_OK
                || bundle.getData() == null || bundle.getData().getData() == null) {
            return false;
        }
        Uri uri = bundle.getData().getData();
        // Queries only the display-name column; try-with-resources closes the cursor even when
        // returning from inside the block.
        try (Cursor cursor = getContext().getContentResolver().query(uri,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null)) {
            // A null cursor or a cursor with no rows falls through to return false.
            if (cursor != null && cursor.moveToFirst()) {
                SValue picked = new SValue(getControlId());
                picked.setTextValue(cursor.getString(0));
                picked.setEmpty(false);
                userChanged(picked);
                return true;
            }
        } catch (Exception e) {
            // Any exception from the query is logged, and the result is then reported as not
            // consumed.
            Timber.e(e);
        }
        return false;
    }
}
