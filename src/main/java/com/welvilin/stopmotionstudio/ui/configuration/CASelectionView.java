/*
 * A horizontal picker made of a carousel of ConfigurationItem cells and a text label, specialised
 * by subclasses through hooks for the adapter, decoration, item text, bitmaps, feature id and
 * selection handling. setSelectionItems must run before the selection and item-editing methods,
 * since they read the items list and the adapter it installs. A tap selects a cell, scrolls to it
 * and refreshes the label. The item then goes to onItemSelected, or, when it still needs a
 * purchase, the store opens and the selection falls back to the first item. While attached, a
 * purchase notification redraws every cell so the lock icons follow the new state.
 */
package com.welvilin.stopmotionstudio.ui.configuration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvilin.stopmotionstudio.files.DeviceInfo;
import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.files.NotificationCenter;
import com.welvilin.stopmotionstudio.files.Size2D;
import com.welvilin.stopmotionstudio.store.BillingManager;
import com.welvilin.stopmotionstudio.store.StoreView;
import com.welvilin.stopmotionstudio.ui.carusel.CACaruselLayoutManager;
import com.welvilin.stopmotionstudio.ui.carusel.CACaruselView;
import com.welvilin.stopmotionstudio.ui.carusel.CaruselChildListener;
import com.welvilin.stopmotionstudio.ui.carusel.CaruselSelectionListener;
import com.welvilin.stopmotionstudiopro.R;

import java.util.List;
import java.util.Locale;

public class CASelectionView extends LinearLayout {

    @Override
    protected void onAttachedToWindow() {

        // Registered on every attach and removed in onDetachedFromWindow, so the observer lives
        // only while the view is attached to a window.
        NotificationCenter.addObserver(this, getContext(), "NotificationItemPurchased", new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Update display...
                RecyclerView.Adapter adapter = gallery.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        });

        super.onAttachedToWindow();

        // A set selectionLabel replaces whatever item text the label held.
        if (selectionLabel != null)
            itemLabel.setText(selectionLabel);
    }

    @Override
    protected void onDetachedFromWindow() {
        NotificationCenter.removeObservers(this, getContext());
        super.onDetachedFromWindow();
    }

    public interface OnValueChangeListener {
        public void onValueChanged(float value);
    }

    protected OnValueChangeListener selectionListener;
    protected int itemBackgroundColor = 0;

    protected ConfigurationItem getSelectedItem() {
        // Requires a non-empty items list; selectedIndex starts at 0, so the first item counts as
        // selected until another is chosen.
        return items.get(selectedIndex);
    }

    private int selectedIndex;

    protected void setSelectedIdentifier(Object identifier) {
        setSelectedIndex(findIndexOfIdentifier(identifier));
    }

    /**
     * Returns the index of the first item whose payload matches, or -1 after logging, which
     * setSelectedIndex then ignores. Payloads must be non-null, and when a payload is a Number,
     * the identifier must be one too.
     */
    protected int findIndexOfIdentifier(Object identifier) {

        for (ConfigurationItem ci : items) {

            if (ci.getPayload() instanceof Number) {
                Number number = (Number) identifier;
                Number payload = (Number) ci.getPayload();
                // Numbers compare by float value, so an Integer 5 matches a Float 5.0; a mismatch
                // still falls through to equals, which is false across Number types.
                if (number.floatValue() == payload.floatValue())
                    return items.indexOf(ci);
            }

            if (ci.getPayload().equals(identifier)) {
                return items.indexOf(ci);
            }
        }

        Logger.log(String.format("Identifier not found. %s ", identifier));
        return -1;
    }

    protected void setSelectedIndex(final int index) {

        // An out-of-range index, including -1 from a failed lookup, leaves the selection and
        // scroll position unchanged.
        if ((index < 0) || (index >= items.size())) {
            // Index out of bounds...
            Logger.log(String.format(Locale.US, "Index is out of bounds. %d of %d", index, items.size()));
            return;
        }


        selectedIndex = index;
        // Posted so the jump runs from the gallery's queue after the current work; the label first
        // shows the item text and is then replaced by selectionLabel when one is set.
        gallery.post(new Runnable() {
            @Override
            public void run() {
                gallery.jumpToOffset(index);
                ConfigurationItem ci = items.get(index);
                itemLabel.setText(getItemText(ci));
                if (selectionLabel != null)
                    itemLabel.setText(selectionLabel);
            }
        });
    }

    public String selectionLabel;
    protected CACaruselView gallery;
    protected TextView itemLabel;
    protected List<ConfigurationItem> items;

    public CASelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates the layout into this view; gallery and itemLabel come from it, while items
        // stays null until setSelectionItems.
        LayoutInflater.from(context).inflate(R.layout.caselectionview, this);
        gallery = (CACaruselView) findViewById(R.id.caselectionview_gallery);
        itemLabel = (TextView) findViewById(R.id.caselectionview_itemlabel);
    }

    protected String getItemText(ConfigurationItem item) {
        return item.getTitle();
    }

    protected RecyclerView.Adapter getAdapter() {
        // The default adapter locks nothing, since getFeatureID returns null and so
        // getItemPurchaseId yields null for every item.
        return new CASelectionAdapter(getContext(), items, getFeatureID());
    }

    protected String getFeatureID() {
        return null;
    }

    protected RecyclerView.ItemDecoration getDecorator() {
        return null;
    }

    /**
     * An inner class, so while binding it reads the outer view's selection, item width, background
     * colour and purchase hooks.
     */
    public class CASelectionAdapter extends RecyclerView.Adapter<CASelectionAdapter.CASelectionViewHolder> implements CaruselSelectionListener {
        private LayoutInflater inflater;
        private List<ConfigurationItem> items;
        private CaruselChildListener clickListener;
        private String featureId;

        // data is passed into the constructor
        CASelectionAdapter(Context context, List<ConfigurationItem> data, String featureId) {
            this.inflater = LayoutInflater.from(context);
            this.items = data;
            this.featureId = featureId;
        }

        // inflates the row layout from xml when needed
        @Override
        public CASelectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.caselectionitemview, parent, false);
            return new CASelectionViewHolder(view);
        }

        // binds the item data to the views of each cell
        @Override
        public void onBindViewHolder(CASelectionViewHolder holder, int position) {
            ConfigurationItem item = this.items.get(position);

            // The image comes from the first available source: getItemBitmap, then an asset named
            // by the item, then a resource id, and only then the subtitle as text.
            Bitmap b1 = getItemBitmap(item);

            if (b1 != null) {
                // Show as bitmap.
                holder.thumbImage.setImageBitmap(b1);
            } else if (item.getName() != null) {

                // Asset thumbnails are 48 dp high and 1.8 times as wide; where 48 dp is 96 px,
                // that is 172.8 by 96.
                Size2D size2D = new Size2D(1.8 * DeviceInfo.dpToPx(48), DeviceInfo.dpToPx(48));
                Bitmap bitmap = FileManager.getInstance().loadAssetBitmap(item.getName(), size2D);
                holder.thumbImage.setImageBitmap(bitmap);
            } else if (item.getLabelRes() != 0) {
                holder.thumbImage.setImageResource(item.getLabelRes());
            } else if (item.getSubtitle() != null) {
                holder.textLabel.setText(item.getSubtitle());
            }


            // Uses the same lock test as the tap handler in setSelectionItems: never on the first
            // cell, and only for an item with a purchase id that BillingManager reports as not
            // bought.
            if (position != 0 && getItemPurchaseId(item) != null && BillingManager.getInstance().isPurchased(getItemPurchaseId(item)) == false) {
                holder.lockIcon.setVisibility(View.VISIBLE);
            } else {
                holder.lockIcon.setVisibility(View.INVISIBLE);
            }

            // Compared by identity with the selected item, and the tap handler redraws all cells,
            // so the marker moves to the newly chosen one.
            holder.selectedMarker.setVisibility(item == getSelectedItem() ? View.VISIBLE : View.GONE);
        }

        // total number of rows
        @Override
        public int getItemCount() {
            return items.size();
        }


        @Override
        public void setChildListener(CaruselChildListener listener) {
            clickListener = listener;
        }

        // stores and recycles views as they are scrolled off screen
        public class CASelectionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView thumbImage;
            TextView textLabel;
            View lockIcon;
            View selectedMarker;

            CASelectionViewHolder(View itemView) {
                super(itemView);
                thumbImage = (ImageView) itemView.findViewById(R.id.thumbimage);
                if (getItemWidth() != 0) {
                    ViewGroup.LayoutParams layoutParams = thumbImage.getLayoutParams();
                    layoutParams.width = getItemWidth();
                    thumbImage.setLayoutParams(layoutParams);
                }

                // itemBackgroundColor is read when a holder is created, so setBackgroundItemColor
                // affects only holders made after the call.
                thumbImage.setBackgroundColor(itemBackgroundColor);
                textLabel = (TextView) itemView.findViewById(R.id.caselectionitem_text);
                lockIcon = itemView.findViewById(R.id.lockbtn);
                selectedMarker = itemView.findViewById(R.id.caselection_selected);
                itemView.setOnClickListener(this);

                FrameLayout sizeMarker = (FrameLayout) itemView.findViewById(R.id.caselection_size_marker);
                sizeMarker.getLayoutParams().width = getItemWidth();
            }

            @Override
            public void onClick(View v) {
                if (clickListener != null) clickListener.onChildTapped(v, getAdapterPosition());
            }
        }
    }

    protected int getItemWidth() {
        // Cells are 90 dp wide by default; a subclass returning 0 keeps the thumbnail at its
        // layout width.
        return DeviceInfo.dpToPx(90);
    }

    protected int getItemHeight() {
        return DeviceInfo.dpToPx(60);
    }

    public void setSelectionItems(final List<ConfigurationItem> items) {
        // Each call installs a new layout manager and adapter; the adapter from getAdapter must
        // implement CaruselSelectionListener, or the cast below throws ClassCastException.
        this.items = items;

        CACaruselLayoutManager caruselLayoutManager = new CACaruselLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        gallery.setLayoutManager(caruselLayoutManager);
        if (getDecorator() != null)
            gallery.addItemDecoration(getDecorator());

        RecyclerView.Adapter adapter = getAdapter();
        gallery.setAdapter(adapter);
        ((CaruselSelectionListener) adapter).setChildListener(new CaruselChildListener() {
            @Override
            public void onChildTapped(View child, final int index) {
                if ((index >= 0) && (items != null) && (items.size() >= index)) {
                    // selectedIndex is updated before the redraw, so the rebound cells see the new
                    // selection.
                    selectedIndex = index;
                    gallery.scrollToOffset(index, true);
                    gallery.getAdapter().notifyDataSetChanged();

                    final ConfigurationItem cItem = items.get(index);
                    itemLabel.setText(getItemText(cItem));
                    Logger.log("Selection");

                    // An unbought item opens the store for its purchase id and resets the
                    // selection to item 0, so onItemSelected never receives a locked item.
                    if (index != 0 && getItemPurchaseId(cItem) != null && BillingManager.getInstance().isPurchased(getItemPurchaseId(cItem)) == false) {
                        StoreView.launch(getContext(), getItemPurchaseId(cItem));
                        setSelectedIndex(0);
                        return;
                    }

                    onItemSelected(items.get(index));
                }

            }

            @Override
            public void onChildDoubleTapped(View child, int index) {

            }
        });
    }

    public void updateItem(ConfigurationItem configItem) {
        // Redraws one cell after the caller has changed the item in place; the item is located
        // with equals.
        int position = items.indexOf(configItem);
        RecyclerView.Adapter adapter = gallery.getAdapter();
        if (adapter != null)
            adapter.notifyItemChanged(position);
    }

    public void addItem(ConfigurationItem configItem) {
        // Appends to the shared list, which the adapter reads directly, then reports the insert at
        // the item's index.
        items.add(configItem);
        // reload data...
        RecyclerView.Adapter adapter = gallery.getAdapter();
        if (adapter != null)
            adapter.notifyItemInserted(items.indexOf(configItem));
    }

    public void removeItem(ConfigurationItem configItem) {
        // The index is read before removal, so the notification names the slot the item occupied.
        int index = items.indexOf(configItem);
        items.remove(configItem);
        // reload data...
        RecyclerView.Adapter adapter = gallery.getAdapter();
        if (adapter != null)
            adapter.notifyItemRemoved(index);
    }

    protected boolean isSliderMode() {
        return false;
    }

    public Bitmap getItemBitmap(ConfigurationItem item) {
        // Returns null here, so binding falls back to the item's name, resource or subtitle unless
        // a subclass supplies a bitmap.
        return null;
    }

    protected void onItemSelected(ConfigurationItem item) {
        // Nothing to do...
    }

    protected String getItemPurchaseId(ConfigurationItem configurationItem) {
        // The item at index 1 needs no purchase.
        if (items.indexOf(configurationItem) == 1) return null;
        // Every other item uses the view's feature id; with the default null, nothing is locked.
        return getFeatureID();
    }

    public void setBackgroundItemColor(int backgroundItemColor) {
        this.itemBackgroundColor = backgroundItemColor;
    }

    public void setSelectionViewListener(OnValueChangeListener selectionListener) {
        // The listener receives the values sent by the slider subclass's onValueChanged.
        this.selectionListener = selectionListener;
    }
}
