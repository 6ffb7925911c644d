/*
 * Shows fourteen movie filters as thumbnails and reports a tap to a registered listener. Each
 * thumbnail except the first is drawn by applying its filter to one shared preview bitmap. That
 * bitmap is public, so a subclass can fill it with its own image before items are drawn. Otherwise
 * a bundled sample is loaded on first use and reused for every later item.
 */
package com.welvilin.stopmotionstudio.frameeditor.configuration;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.files.DeviceInfo;
import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.files.FilterApplier;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Size2D;
import com.welvilin.stopmotionstudio.ui.configuration.CAConfigurationWrapView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;

import java.util.ArrayList;

public class FilterSelectionView extends CAConfigurationWrapView {
    public FilterSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // fill effects
        ArrayList<ConfigurationItem> effectItems = new ArrayList<ConfigurationItem>();
        // Index i is stored as the icon resource, and getItemBitmap uses it to spot the first
        // item.
        for (int i = 0; i < 14; i++) {
            ConfigurationItem item = new ConfigurationItem(i);
            item.setIconRes(i);
            effectItems.add(item);
        }
        this.setSelectionItems(effectItems);

    }

    @Override
    protected String getItemText(ConfigurationItem item) {
        return Localization.translate("Filter");
    }

    @Override
    public Bitmap getItemBitmap(ConfigurationItem currentItem) {
        // Thumbnails are 1.8 times as wide as they are tall: 48dp high and about 86dp wide.
        Size2D itemSize = new Size2D(DeviceInfo.dpToPx(48) * 1.8, DeviceInfo.dpToPx(48));
        int imageNumber = currentItem.getIconRes();

        // load the intro effect for the first position
        if (imageNumber == 0) {
            // Item 0 uses a fixed image instead of a filtered preview.
            return FileManager.getInstance().loadAssetBitmap("edit_effect_0.png", itemSize);
        }

        // load the image sample
        if (previewImage == null) {
            // Loaded once and kept in previewImage, so later items reuse it instead of reloading
            // it.
            previewImage = FileManager.getInstance().loadAssetBitmap("edit_effect_sample.jpg", itemSize);
        }

        // apply the filter to the sample.
        FilterApplier apply = new FilterApplier();
        // The item's payload is passed to FilterApplier as the filter number.
        return apply.applyFilter(previewImage, (Integer)currentItem.getPayload());
    }

    @Override
    protected void onItemSelected(final ConfigurationItem selectedItem) {
        // With no listener set, a tap changes only the highlighted item.
        if (this.listener != null) {
            this.listener.onEffectSelected((int)selectedItem.getPayload());
        }
    }

    public void setEffect(final int value) {
        this.setSelectedIdentifier(value);
    }

    public Bitmap previewImage;

    private Listener listener;

    public void setMovieEffectSelectionViewListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        public void onEffectSelected(final int effect);
    }

    @Override
    protected String getFeatureID() {
        // Returns the store feature identifier for movie effects.
        return "stopmotion_movieeffects";
    }
}
