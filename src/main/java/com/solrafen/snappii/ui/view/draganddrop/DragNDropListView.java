package com.solrafen.snappii.ui.view.draganddrop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A list whose rows can be dragged to another place by their left quarter (the grip); the drop
 * listener gets the old and the new position.
 */
public class DragNDropListView extends ListView {
    private DropListener dropListener;
    private RemoveListener removeListener;
    private DragListener dragListener;
    private int startPosition = INVALID_POSITION;
    private View draggedView;

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    public void setDragListener(DragListener listener) {
        dragListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int position = pointToPosition(x, y);
                if (position != INVALID_POSITION && x < getWidth() / 4) {
                    startPosition = position;
                    draggedView = getChildAt(position - getFirstVisiblePosition());
                    if (dragListener != null && draggedView != null) {
                        dragListener.onStartDrag(draggedView);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (startPosition != INVALID_POSITION) {
                    if (dragListener != null) {
                        dragListener.onDrag(x, y, this);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (startPosition != INVALID_POSITION) {
                    int endPosition = pointToPosition(x, y);
                    if (dragListener != null && draggedView != null) {
                        dragListener.onStopDrag(draggedView);
                    }
                    if (dropListener != null && endPosition != INVALID_POSITION
                            && event.getAction() == MotionEvent.ACTION_UP) {
                        dropListener.onDrop(startPosition, endPosition);
                    }
                    startPosition = INVALID_POSITION;
                    draggedView = null;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }
}
