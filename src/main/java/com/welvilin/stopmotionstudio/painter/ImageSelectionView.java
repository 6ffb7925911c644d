/*
 * A wrap-style picker over ConfigurationItem entries that reports the chosen item's payload string
 * to a single listener. The payload is what identifies the selection, both for the initial choice
 * and in setSelectBackgroundImage.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.ui.configuration.CAConfigurationWrapView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;

import java.util.List;

public class ImageSelectionView extends CAConfigurationWrapView {
    private ImageSelectionView.SelectionListener listener;
    
    public interface SelectionListener {
        public void onSelected(String assetName);
    }
    
    public ImageSelectionView(Context context, AttributeSet attrs,
            List<ConfigurationItem> items) {
        super(context, attrs);
        setSelectionItems(items);
        // items must not be empty, since get(0) throws on an empty list; the first payload is
        // preselected.
        setSelectedIdentifier( items.get(0).getPayload() );
    }
    
    @Override
    protected String getFeatureID() {
        return "stopmotion_moviethemes";
    }
    
    public void setSelectBackgroundImage(String assetName) {
        setSelectedIdentifier(assetName);
    }
    
    @Override
    protected void onItemSelected(ConfigurationItem item) {
        if (this.listener != null) {
            // The payload must be a String; with no listener set, the selection is dropped.
            this.listener.onSelected((String) item.getPayload());
        }
    }
    
    @Override
    protected String getItemPurchaseId(ConfigurationItem item) {
        // Every item shares the one feature ID as its purchase ID.
        return this.getFeatureID();
    }
    
    public void setBackgroundSelectionViewListener(SelectionListener listener) {
        this.listener = listener;
    }
}
