package com.solrafen.snappii.ui.view.MultiplePhotoInput;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.solrafen.snappii.ui.view.CustomViewStates;

/**
 * An image as high as it is wide; a required one carries the required drawable state.
 */
public class SquareImageView extends ImageView {

    private boolean required;

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRequired(boolean required) {
        this.required = required;
        refreshDrawableState();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (required) {
            mergeDrawableStates(state, CustomViewStates.REQUIRED_STATE_SET);
        }
        return state;
    }
}
