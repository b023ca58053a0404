package com.solrafen.snappii.ui.view.draganddrop;

import android.view.View;
import android.widget.ListView;

/** Follows a row drag. */
public interface DragListener {
    void onDrag(int x, int y, ListView listView);

    void onStartDrag(View itemView);

    void onStopDrag(View itemView);
}
