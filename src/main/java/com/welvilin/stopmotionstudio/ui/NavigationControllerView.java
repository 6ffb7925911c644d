/*
 * Modal that keeps a stack of views and shows only the top one in its root frame. pushView
 * replaces the shown view and appends to the stack; popView removes a view and shows whichever is
 * then on top. When canGoBack allows it, the back key pops the top view, or calls onBack when one
 * view is left.
 */
package com.welvilin.stopmotionstudio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welvilin.stopmotionstudiopro.R;

import java.util.ArrayList;
import java.util.List;

public class NavigationControllerView extends ModalView {

	/**
	 * The last element is the view on screen; the list holds the order, while the frame holds only
	 * the current child.
	 */
	private List<View> viewStack = new ArrayList<>();
	
	public NavigationControllerView(Context context, AttributeSet attrs) {
		super(context, attrs);		
	    LayoutInflater infl = LayoutInflater.from(context);
        infl.inflate(R.layout.canavigationcontrollerview, this);
        
        // Set key event listener.
        this.setFocusableInTouchMode(true);
        // The key listener receives keys only while this view has focus, hence focusable in touch
        // mode and the focus request.
        this.requestFocus();
        this.setOnKeyListener(new OnKeyListener() {
            
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                
                if(event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                {
                    if (NavigationControllerView.this.canGoBack()) {                        
                        if (NavigationControllerView.this.viewStack.size() > 1) {
                            NavigationControllerView.this.popView(NavigationControllerView.this.viewStack.get(NavigationControllerView.this.viewStack.size() -1));
                        } else {
                            NavigationControllerView.this.onBack();
                        }                        
                    }
                    // Back is consumed even when canGoBack refuses, so the key goes no further.
                    return true;
                }
                return false;
            }
        }); 		
	}
	
	protected void onBack() {
	    // Subclass can override.
	}
	
	protected boolean canGoBack() {
	    return true;
	}
	
	
	public void pushView(View view) {
		FrameLayout rootView = (FrameLayout) this.findViewById(R.id.canavigationcontroller_rootview);
		// Only the new view stays in the frame; earlier views remain in the list for popView to
		// show again.
		rootView.removeAllViews();
		rootView.addView(view);
		this.viewStack.add(view);
	}
	
    public void popView(View view) {
        ViewGroup viewGroup = (ViewGroup) this.findViewById(R.id.canavigationcontroller_rootview);
        viewGroup.removeView(view);
        this.viewStack.remove(view);
        if (this.viewStack.size() > 0) {
            // The new top is added back because pushView had removed it from the frame.
            viewGroup.addView(this.viewStack.get(this.viewStack.size() - 1));    
        }        
    }
	   
    public void clearViews() {
        // Only the list is cleared; the view currently in the frame stays there.
        this.viewStack.clear();
    }
}
