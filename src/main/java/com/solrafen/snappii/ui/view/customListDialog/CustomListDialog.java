package com.solrafen.snappii.ui.view.customListDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * A dialog around a list, with a button under the list that clears the selection (what it does
 * is up to the caller).
 */
public class CustomListDialog extends AlertDialog {

    private final ListView listView;
    private final Button clearButton;

    public CustomListDialog(Context context) {
        super(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        listView = new ListView(context);
        content.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        clearButton = new Button(context);
        content.addView(clearButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setView(content);
    }

    @Override
    public ListView getListView() {
        return listView;
    }

    public Button getClearButton() {
        return clearButton;
    }
}
