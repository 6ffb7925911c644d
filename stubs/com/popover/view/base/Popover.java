// Stand-in for a popover library that no registry serves (a fork of PopoverView): a content layout shown
// over a ViewGroup next to a rectangle, dismissed by a touch outside it.
package com.popover.view.base;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class Popover extends RelativeLayout {

    /** Where the arrow points; the content goes on the other side of the rectangle. */
    public static final int ARROW_UP = 1, ARROW_DOWN = 2, ARROW_RIGHT = 4, ARROW_LEFT = 8, ARROW_ANY = 15;

    public interface PopoverDelegate {
        void popoverViewWillShow(Popover popover);

        void popoverViewDidShow(Popover popover);

        void popoverViewWillDismiss(Popover popover);

        void popoverViewDidDismiss(Popover popover);
    }

    private final View content;
    private Point contentSize;
    private PopoverDelegate delegate;

    public Popover(Context context, int layoutRes) {
        super(context);
        content = LayoutInflater.from(context).inflate(layoutRes, this, false);
        addView(content);
    }

    /** Called once the subclass is built, before the popover shows. */
    protected void setupViews() {
    }

    public Point getContentSizeForViewInPopover() {
        content.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        return new Point(content.getMeasuredWidth(), content.getMeasuredHeight());
    }

    public void setContentSizeForViewInPopover(Point size) {
        contentSize = size;
    }

    public void setDelegate(PopoverDelegate delegate) {
        this.delegate = delegate;
    }

    /** The view's rectangle in screen coordinates. */
    public static Rect getViewRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /** Shows the content over root, beside rect (screen coordinates). */
    public void showPopoverFromRectInViewGroup(ViewGroup root, Rect rect, int arrowDirection, boolean animated) {
        setupViews();
        Point size = contentSize != null ? contentSize : getContentSizeForViewInPopover();
        int[] origin = new int[2];
        root.getLocationOnScreen(origin);
        Rect anchor = new Rect(rect);
        anchor.offset(-origin[0], -origin[1]);
        int x, y;
        if (arrowDirection == ARROW_LEFT || arrowDirection == ARROW_RIGHT) {
            x = arrowDirection == ARROW_LEFT ? anchor.right : anchor.left - size.x;
            y = anchor.centerY() - size.y / 2;
        } else {
            boolean above = arrowDirection == ARROW_DOWN
                    || (arrowDirection == ARROW_ANY && anchor.bottom + size.y > root.getHeight());
            x = anchor.centerX() - size.x / 2;
            y = above ? anchor.top - size.y : anchor.bottom;
        }
        LayoutParams params = new LayoutParams(size.x, size.y);
        params.leftMargin = Math.max(0, Math.min(x, root.getWidth() - size.x));
        params.topMargin = Math.max(0, Math.min(y, root.getHeight() - size.y));
        content.setLayoutParams(params);

        if (delegate != null) delegate.popoverViewWillShow(this);
        root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (delegate != null) delegate.popoverViewDidShow(this);
    }

    public void dismiss(boolean animated) {
        if (getParent() == null)
            return;
        if (delegate != null) delegate.popoverViewWillDismiss(this);
        ((ViewGroup) getParent()).removeView(this);
        if (delegate != null) delegate.popoverViewDidDismiss(this);
    }

    /** A touch outside the content dismisses the popover. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            dismiss(true);
        return true;
    }
}
