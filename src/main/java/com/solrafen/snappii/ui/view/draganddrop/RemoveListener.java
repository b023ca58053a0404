package com.solrafen.snappii.ui.view.draganddrop;

/** Marks a list whose rows may not be removed by dragging them off; it has nothing to call. */
public interface RemoveListener {
}
