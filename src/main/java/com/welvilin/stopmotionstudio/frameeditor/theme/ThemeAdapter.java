/*
 * Fills a RecyclerView grid with theme items. Each cell shows either a solid color or a scaled
 * preview image from the assets, with a shared preview bitmap behind it and a lock badge. The
 * purchase flag is read when the adapter is built and again in refreshPurchaseState, which rebinds
 * every cell. Cell taps go to one OnThemeClickListener, which decides what choosing a theme does.
 */
package com.welvilin.stopmotionstudio.frameeditor.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvilin.stopmotionstudio.files.DeviceInfo;
import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.files.Size2D;
import com.welvilin.stopmotionstudio.store.BillingManager;
import com.welvilin.stopmotionstudiopro.R;

import java.util.List;

public class ThemeAdapter extends RecyclerView.Adapter {
    private final Context context;
    private final List<ThemeCardChooserView.ThemeItem> themes;
    private OnThemeClickListener listener;
    private Bitmap previewBitmap;

    /**
     * Holds the three child views of a grid cell so that binding does not search the layout each
     * time.
     */
    public static class ThemeViewHolder extends RecyclerView.ViewHolder {
        public final ImageView image;
        public final ImageView backgroundImage;
        public final View lockButton;

        public ThemeViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.grid_item_image);
            backgroundImage = itemView.findViewById(R.id.grid_item_image_background);
            lockButton = itemView.findViewById(R.id.lockbtn);
        }
    }

    public interface OnThemeClickListener {
        void onThemeClicked(ThemeCardChooserView.ThemeItem themeItem);
    }

    /**
     * A cached purchase state, so binding does not query billing for every cell. It changes only
     * in the constructor or in refreshPurchaseState.
     */
    private Boolean themesPurchased = false;
    public ThemeAdapter(Context context, List<ThemeCardChooserView.ThemeItem> items) {
        this.context = context;
        this.themes = items;
        this.themesPurchased = BillingManager.getInstance().isPurchased("stopmotion_moviethemes");
    }

    public void refreshPurchaseState() {
        this.themesPurchased = BillingManager.getInstance().isPurchased("stopmotion_moviethemes");
        // Rebinds every cell so the lock badges follow the new flag.
        super.notifyDataSetChanged();
    }

    /**
     * No refresh follows, so cells that are already bound keep the old bitmap until they are
     * rebound.
     */
    public void setPreviewBitmap(Bitmap image) {
        this.previewBitmap = image;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createThemeViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates a ThemeViewHolder.
        bindThemeViewHolder((ThemeViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return themes.size();
    }

    public void setOnThemeClickListener(OnThemeClickListener listener) {
        this.listener = listener;
    }

    public ThemeViewHolder createThemeViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.grid_item, parent, false);
        return new ThemeViewHolder(view);
    }

    public void bindThemeViewHolder(ThemeViewHolder holder, int position) {
        ThemeCardChooserView.ThemeItem item = themes.get(position);

        // A preview name that starts with "#" is a color string, which parseColor turns into a
        // color. For example, "#FF0000" becomes opaque red. The image is cleared so that a
        // recycled cell shows no earlier picture.
        if (item.getPreviewFileName().startsWith("#")) {
            int color = android.graphics.Color.parseColor(item.getPreviewFileName());
            holder.image.setBackgroundColor(color);
            holder.image.setImageDrawable(null);
        } else {
            // The request keeps a 1.8 to 1 aspect ratio. For example, if 75dp is 150px, the bitmap
            // is requested at 270 by 150.
            Size2D size = new Size2D(DeviceInfo.dpToPx(75) * 1.8, DeviceInfo.dpToPx(75));
            Bitmap tempBitmap = FileManager.getInstance().loadAssetBitmap(item.getPreviewFileName(), size);
            holder.image.setImageBitmap(tempBitmap);
            // Clearing the background stops a color from an earlier color cell showing through
            // around the image.
            holder.image.setBackgroundColor(0);
        }

        holder.backgroundImage.setImageBitmap(previewBitmap);

        // The badge is only ever hidden here, never shown, so locked cells rely on the layout's
        // own visibility.
        if (themesPurchased == true) {
            holder.lockButton.setVisibility(View.GONE);
        }

        // Each bind creates a listener that captures this cell's item. The listener field is read
        // at click time, so a listener set after binding still receives taps.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onThemeClicked(item);
                }
            }
        });
    }
}
