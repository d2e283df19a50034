// Stand-in for com.mobeta.android.dslv.DragSortListView of the DragSortListView library (not served by any registry
// here): a ListView whose rows are moved by a long press, a drag and a release. The drop goes to the adapter when it
// implements DropListener.
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener dropListener;
    private final GestureDetector gestureDetector;
    private int dragFrom = INVALID_POSITION;
    private View dragView;
    private float dragStartY;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                startDrag(e);
            }
        });
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        dropListener = adapter instanceof DropListener ? (DropListener) adapter : null;
    }

    private void startDrag(MotionEvent e) {
        int position = pointToPosition((int) e.getX(), (int) e.getY());
        if (position == INVALID_POSITION) {
            return;
        }
        dragFrom = position;
        dragView = getChildAt(position - getFirstVisiblePosition());
        dragStartY = e.getY();
        dragView.setAlpha(0.6f);

        // The list stops its own press and scroll handling of this touch, and its parents leave the touch to it.
        getParent().requestDisallowInterceptTouchEvent(true);
        MotionEvent cancel = MotionEvent.obtain(e);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        if (dragFrom == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                dragView.setTranslationY(ev.getY() - dragStartY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int from = dragFrom;
                dragView.setTranslationY(0);
                dragView.setAlpha(1f);
                dragView = null;
                dragFrom = INVALID_POSITION;
                int to = pointToPosition((int) ev.getX(), (int) ev.getY());
                if (to == INVALID_POSITION) {
                    // Above the first row or below the last one.
                    to = ev.getY() < getChildAt(0).getTop() ? getFirstVisiblePosition() : getLastVisiblePosition();
                }
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && dropListener != null) {
                    dropListener.drop(from, to);
                }
                break;
        }
        return true;
    }
}
