/*
 * Shows a list of menu items inside a popover and sizes the popover to fit them. The constructor
 * stores the caller's item list, and both the list adapter and the click listener bound in
 * setupViews read that list by position. getContentSizeForViewInPopover derives the popover size
 * from the title widths and the item count. Tapping an enabled item that has a listener closes the
 * popover and then calls that listener, and releasing the back key closes it too.
 */
package com.welvilin.stopmotionstudio.ui.cameramenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvilin.stopmotionstudio.files.DeviceInfo;
import com.welvilin.stopmotionstudiopro.R;
import com.popover.view.base.Popover;

import java.util.List;

/**
 * Popover view listing menu items.
 */
public class CACameraMenuView extends Popover  {
	
	// list of menu items
	private List<CAMenuItem> items;
	
	@Override
	protected void setupViews() {
		
		ListView listView = (ListView) findViewById(R.id.menuitem_listView);
		MenuAdapter adapter = new MenuAdapter();
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Disabled rows and rows without a listener ignore taps and leave the popover
				// open. The popover is dismissed before onSelected runs, so the item's action
				// starts with the menu already closing.
				if ((items.get(position).getListener() != null) && (items.get(position).isEnabled() == true)) {
					// dismiss
					dismiss(true);
					items.get(position).getListener().onSelected();
				}
			}
			
		});
		
		// The view must be focusable and hold focus, or its key listener never receives the back
		// key.
		setFocusableInTouchMode(true);
        requestFocus();
        setOnKeyListener( new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				
		        // Only the key release closes the popover; the press itself returns false and is
		        // not consumed.
		        if(event.getAction() == KeyEvent.ACTION_UP 
		           && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
		        	dismiss(true);
		            return true;
		        }
		        return false;
		        
			}
        	
        });
		
	}
	
	public CACameraMenuView(Context context,List<CAMenuItem> items) {
		super(context, R.layout.camenuview);
		
		this.items = items;
		
	}
	
	@Override
	public Point getContentSizeForViewInPopover() {
		
		// calcular el ancho necesario del menu, maximo el ancho definido
		
		int totalWidth = 0;
		float loadedWidth = 0;
		int heightForItem = 0;
		int heightOfAllItems = 0;
		
		// calcular ancho maximo de texto de los menutiems
		Paint paint = new Paint();
		// Width is the widest title measured at 15sp plus 98dp for the rest of the row, capped at
		// the menuitem_width dimension. Example: a widest title of 120px, with 98dp giving 294px,
		// yields 414px, so a 300px cap returns 300.
		paint.setTextSize(DeviceInfo.spToPx(15));
		float maxWidthText = 0;
		for (CAMenuItem item : items) {
			maxWidthText = Math.max(paint.measureText(item.getTitle()), maxWidthText); 
		}
		
		loadedWidth = maxWidthText + DeviceInfo.dpToPx(98);
		
		totalWidth = (int) Math.min(loadedWidth,(int)getResources().getDimension(R.dimen.menuitem_width)); 
		
		heightForItem = (int) getResources().getDimension(R.dimen.menuitem_height);
		
		// An empty list leaves the height at 0.
		if (items.size() > 0) {
			heightOfAllItems = heightForItem * items.size();	
		}
		
		return new Point(totalWidth,heightOfAllItems);
	
	}
	
	// Adapter de los items del menu
	private class MenuAdapter extends BaseAdapter { 
		
       public int getCount() {
           return items.size();
       }

       /**
        * Returns the position itself, not the CAMenuItem; getView takes items from the list
        * directly.
        */
       public Object getItem(int position) {
           return position;
       }

       public long getItemId(int position) {
           return position;
       }

       public View getView(int position, View convertView, ViewGroup parent) {
           
           // Rows are recycled, so the icon and alpha are set in both branches to clear what an
           // earlier row left behind.
           if (convertView == null) {
        	   LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        	   convertView = inflater.inflate(R.layout.camenuitemview, null);
           }
           
           ImageView image = (ImageView) convertView.findViewById(R.id.camenuitem_image);
           
           final CAMenuItem item = items.get(position);
           
           if (item.getIconRes() != 0) {
        	   image.setImageResource(item.getIconRes());
           } else {
        	   image.setImageDrawable(null);
           }
           
           if (item.getTitle() != null) {
               TextView textView = (TextView) convertView.findViewById(R.id.camenuitem_label);
               textView.setText(item.getTitle());
               if (item.isEnabled()) {
            	   textView.setTextColor(Color.BLACK);
               }
               else {
            	   textView.setTextColor(Color.LTGRAY);
               }
            }
           
           // Disabled rows are drawn at half opacity on top of the grey label colour.
           if (item.isEnabled()) {
           	   convertView.setAlpha(1.0f);
           }
           else {
        	   convertView.setAlpha(0.5f);
           }
           
           return convertView;
       }

   }
	
}
