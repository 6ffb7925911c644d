/*
 * A mirror picker with three items, None, Flip Horizontal and Flip Vertical, each carrying its
 * PainterLayer.Orientation as payload. setImageOrientation highlights the item matching that
 * orientation, and a user's choice is passed to the listener as the payload orientation.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.ui.configuration.CAConfigurationWrapView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.welvilin.stopmotionstudiopro.R;

import java.util.ArrayList;

public class ImageOrientationConfiguration extends CAConfigurationWrapView {

    public interface OrientationListener {
        void onOrientationSelected(PainterLayer.Orientation value);
    }

    private ImageOrientationConfiguration.OrientationListener listener;

    public ImageOrientationConfiguration(Context c, AttributeSet attrs) {
        super(c, attrs);

        // Create selection array.
        final ArrayList<ConfigurationItem> items = new ArrayList<ConfigurationItem>();
        ConfigurationItem item;

        // The Orientation is the item's identifier, which is what setImageOrientation matches
        // through setSelectedIdentifier.
        item = new ConfigurationItem(PainterLayer.Orientation.Up);
        item.setTitle(Localization.translate("None"));
        item.setLabelRes(R.drawable.ic_none);
        items.add(item);

        item = new ConfigurationItem(PainterLayer.Orientation.UpMirrored);
        item.setLabelRes(R.drawable.ic_flip_horiz);
        item.setTitle(Localization.translate("Flip Horizontal"));
        items.add(item);

        item = new ConfigurationItem(PainterLayer.Orientation.DownMirrored);
        item.setTitle(Localization.translate("Flip Vertical"));
        item.setLabelRes(R.drawable.ic_flip_vert);
        items.add(item);

        this.setSelectionItems(items);
        this.selectionLabel = Localization.translate("Mirror");
    }

    public void setImageOrientation(PainterLayer.Orientation orientation) {
        this.setSelectedIdentifier(orientation);
    }

    @Override
    protected void onItemSelected(ConfigurationItem item){
        // Without a listener the choice only changes the highlight.
        if (listener != null){
            // The payload is always one of the three Orientation values set in the constructor, so
            // this cast holds.
            listener.onOrientationSelected((PainterLayer.Orientation)item.getPayload());
        }
    }

    public void setImageOrientationSelectionViewListener(ImageOrientationConfiguration.OrientationListener listener) {
        this.listener = listener;
    }
}
