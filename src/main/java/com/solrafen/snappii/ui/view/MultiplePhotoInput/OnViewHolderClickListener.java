package com.solrafen.snappii.ui.view.MultiplePhotoInput;

/**
 * Told which item of a list was tapped.
 */
interface OnViewHolderClickListener {
    void onViewHolderClick(int position);
}
