/*
 * A popover menu laid out as two grid rows, each filled from its own list of CAMenuItem through
 * one shared adapter class. A tap runs the item's listener and then dismisses the popover, but
 * only for enabled items that have a listener. Disabled items are drawn at half opacity and are
 * also reported as disabled to the grid. setupViews reads both lists, so they must be in place by
 * then, with the grid positions indexing them directly.
 */
package com.welvilin.stopmotionstudio.frameeditor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.popover.view.base.Popover;
import com.welvilin.stopmotionstudio.ui.cameramenu.CAMenuItem;
import com.welvilin.stopmotionstudiopro.R;

import java.util.List;

public class FrameEditMenuView extends Popover {

    /**
     * Items for the first grid. A click's position indexes straight into this list.
     */
    private List<CAMenuItem> topRowItems;
    private List<CAMenuItem> bottomRowItems;

    public FrameEditMenuView(Context context, int resource, List<CAMenuItem> topRowItems, List<CAMenuItem> bottomRowItems) {
        super(context, resource);

        this.topRowItems = topRowItems;
        this.bottomRowItems = bottomRowItems;
    }

    @Override
    protected void setupViews() {

        GridView gridViewRow0 = (GridView) this.findViewById(R.id.caframeeditmenu_row0);
        FrameEditMenuView.MenuAdapter adapterRow0 = new MenuAdapter(this.topRowItems);
        gridViewRow0.setAdapter(adapterRow0);
        gridViewRow0.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                // Acts only when the item has a listener and is enabled. dismiss(true) is called only
                // after that listener has run.
                if (topRowItems.get(position).getListener() != null && topRowItems.get(position).isEnabled()){
                    topRowItems.get(position).getListener().onSelected();
                    dismiss(true);
                }
            }
        });

        GridView gridViewRow1 = (GridView) this.findViewById(R.id.caframeeditmenu_row1);
        FrameEditMenuView.MenuAdapter adapterRow1 = new MenuAdapter(this.bottomRowItems);
        gridViewRow1.setAdapter(adapterRow1);
        gridViewRow1.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                // Same rule as the top row: for disabled items or items with no listener, nothing
                // happens and the popover stays open.
                if (bottomRowItems.get(position).getListener() != null && bottomRowItems.get(position).isEnabled()){
                    bottomRowItems.get(position).getListener().onSelected();
                    dismiss(true);
                }
            }
        });
    }

    /**
     * Maps one item list onto grid cells. getItem and getItemId both return the position, so the
     * click listeners look up the CAMenuItem in their own list.
     */
    private class MenuAdapter extends BaseAdapter {

        List<CAMenuItem> items;

        MenuAdapter(List<CAMenuItem> items){
            this.items = items;
        }

        @Override
        public int getCount(){
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position){
            // Reporting a cell as disabled here makes the grid treat it as not clickable, on top
            // of the check in the click listeners.
            return items.get(position).isEnabled();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View menuEntryView;
            // Reused cells are fully reconfigured below, alpha included, so nothing carries over
            // from the item they showed before.
            if (convertView == null) {
                // Instanciate menu.

                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                menuEntryView = inflater.inflate(R.layout.caframeeditmenubutton, null);
            } else {
                menuEntryView = convertView;
            }

            ImageView imageView = (ImageView)menuEntryView.findViewById(R.id.caframeeditmenubuttonimage);
            TextView textlabel = (TextView)menuEntryView.findViewById(R.id.caframeeditmenubuttonlabel);

            // Configure entry.
            CAMenuItem menuItem = items.get(position);

            imageView.setImageResource(menuItem.getIconRes());
            textlabel.setText(menuItem.getTitle());
            
            float alpha = 1f;
            // Disabled entries drop to 0.5 alpha, and enabled ones are set back to 1 so that a
            // reused cell is never left dimmed.
            if (!items.get(position).isEnabled()){
                alpha = 0.50f;
            }
            menuEntryView.setAlpha(alpha);

            // Done.
            return menuEntryView;
        }
    }
}
