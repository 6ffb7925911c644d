/*
 * Shows tooltips inside a given ToolTipLayout. Each show call wraps the text in a padded TextView
 * with black text on the tooltip colour. It then builds a tooltip anchored to the target view,
 * with the TextView as content, and hands it to the layout. The constructor turns on dimming and
 * forwards the layout's dismissal callback to the DismissListener. That listener may be set at any
 * time, since it is read when a dismissal happens.
 */
package com.welvilin.stopmotionstudio.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvilin.stopmotionstudio.files.DeviceInfo;
import com.ryanharter.android.tooltips.ToolTipLayout;

public class ToolTipController {
    
    public interface DismissListener {
        void onDismiss();
    }
    
    protected DismissListener dismissListener;
    
    Context context;
    ToolTipLayout toolTipLayout;
    /**
     * These are defaults only; the constructor replaces both with 8 dp in pixels.
     */
    int horizontalMargin = 10;
    int textPadding = 8;
    
    public ToolTipController(Context context, ToolTipLayout toolTipLayout) {
        this.context = context;
        this.toolTipLayout = toolTipLayout;
        this.toolTipLayout.setDimWhenShowingToolTips(true);
        this.toolTipLayout.setToolTipDismissedListener(new ToolTipLayout.a() {
            @Override
            public void a() {
                // The null check lets tooltips be dismissed with no listener set.
                if (dismissListener != null) {
                	dismissListener.onDismiss();
                }
            }
        });     
        
        this.horizontalMargin = DeviceInfo.dpToPx(8);
        this.textPadding = DeviceInfo.dpToPx(8);
    }
    
    public void dismiss() {
        this.toolTipLayout.a(true);
    }
    
    public boolean isShowing() {
        return false;
    }
    
    public void show(View view, String text, int position) {
        // The default background is a light grey, parsed from its hex string.
        this.show(view, text, position, Color.parseColor("#e9e9e9"));
    }
    
    public void show(View view, String text, int position, int color) {
        this.show(view, text, position, color, null);
    }
    
    /**
     * The position value is passed unchanged to the tooltip builder.
     */
    public void show(View view, String text, int position, int color, View.OnClickListener onClickListener) {
        View textView = createTextView(text, Color.BLACK, color);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    
        com.ryanharter.android.tooltips.a toolTipView = new com.ryanharter.android.tooltips.a.a_2(this.context)
        .b(view)
        .b(color)
        .a(position)
        .c(this.horizontalMargin)
        .a(textView)
        .a();
        toolTipView.a(true);
        toolTipView.b(true);        
        if (onClickListener != null) {
            // The listener goes on the text view, so a tap on the tooltip's text triggers it.
            textView.setOnClickListener(onClickListener);
        }
        this.toolTipLayout.a(toolTipView);  
    }
    
    private View createTextView(String text, int textColor, int backgroundColor) {
        int padding = this.textPadding;

        TextView textView = new TextView(this.context);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(text);
        textView.setTextColor(textColor);
        textView.setBackgroundColor(backgroundColor);
        
        return textView;
    }

    public void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;        
    }    
}
