// Stand-in for the DragSortGridView library, which no registry serves: a GridView whose items are
// reordered by a long press on one item and a drag onto another.
package com.studioirregular.dragsortgridview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

public class DragSortGridView extends GridView {

    public interface OnReorderingListener {
        void onReordering(int fromPosition, int toPosition);
    }

    private OnReorderingListener reorderingListener;
    private int dragPosition = INVALID_POSITION;

    public DragSortGridView(Context context) {
        this(context, null);
    }

    public DragSortGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                dragPosition = position;
                return true;
            }
        });
    }

    public void setOnReorderingListener(OnReorderingListener listener) {
        reorderingListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragPosition != INVALID_POSITION) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_UP) {
                int target = pointToPosition((int) event.getX(), (int) event.getY());
                if (target != INVALID_POSITION && target != dragPosition && reorderingListener != null) {
                    reorderingListener.onReordering(dragPosition, target);
                }
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                dragPosition = INVALID_POSITION;
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
