/*
 * Offers three text alignments, center, left and right, as selectable items in a
 * CAConfigurationWrapView and reports the user's pick to a single AlignmentListener. Each item
 * carries its TextLayer.TextAlignment value as payload. The constructor registers the items,
 * setTextAlignment marks one as selected, and onItemSelected casts the chosen item's payload back
 * to an alignment before forwarding it. The listener can be set at any time, and picks made while
 * it is null are dropped.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.ui.configuration.CAConfigurationWrapView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.welvilin.stopmotionstudiopro.R;

import java.util.ArrayList;

public class TextAlignmentSelectionView extends CAConfigurationWrapView
{

    /* private instance variables */
    private AlignmentListener alignmentListener;

    /* constructors */
    public TextAlignmentSelectionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // setup the view
        ArrayList<ConfigurationItem> items = new ArrayList<>();

        // The order of the list fixes the display order, Center then Left then Right, which
        // differs from the enum's declaration order Left, Center, Right.
        ConfigurationItem item1 = new ConfigurationItem(TextLayer.TextAlignment.Center);
        item1.setTitle(Localization.translate("Align Center"));
        item1.setLabelRes(R.drawable.ic_format_align_center);
        items.add(item1);

        ConfigurationItem item2 = new ConfigurationItem(TextLayer.TextAlignment.Left);
        item2.setTitle(Localization.translate("Align Left"));
        item2.setLabelRes(R.drawable.ic_format_align_left);
        items.add(item2);

        ConfigurationItem item3 = new ConfigurationItem(TextLayer.TextAlignment.Right);
        item3.setTitle(Localization.translate("Align Right"));
        item3.setLabelRes(R.drawable.ic_format_align_right);
        items.add(item3);

        setSelectionItems(items);
        selectionLabel = Localization.translate("Alignment");
    }

    // ------------------------------------------------------------------------------------------------
    //region Public Methods
    // ------------------------------------------------------------------------------------------------

    public void setTextAlignment(TextLayer.TextAlignment alignment)
    {
        // Passes the enum constant itself, the same object each ConfigurationItem was built with,
        // so the parent can match it against the registered items.
        setSelectedIdentifier(alignment);
    }

    //endregion

    // ------------------------------------------------------------------------------------------------
    //region Protected Methods
    // ------------------------------------------------------------------------------------------------

    @Override
    protected void onItemSelected(ConfigurationItem item)
    {
        if (alignmentListener != null)
        {
            // The cast relies on every item added in the constructor having a TextAlignment
            // payload; an item with any other payload would throw ClassCastException here.
            alignmentListener.onAlignmentSelected((TextLayer.TextAlignment)item.getPayload());
        }
    }

    //endregion

    // ------------------------------------------------------------------------------------------------
    //region Listener Class
    // ------------------------------------------------------------------------------------------------

    public interface AlignmentListener
    {
        void  onAlignmentSelected(TextLayer.TextAlignment alignment);
    }

    // ------------------------------------------------------------------------------------------------
    //endregion

    // ------------------------------------------------------------------------------------------------
    //region Getter/Setter/Binders
    // ------------------------------------------------------------------------------------------------

    public void setTextAlignmentSelectionViewListener(AlignmentListener listener)
    {
        // Replaces any earlier listener; passing null stops alignment callbacks.
        this.alignmentListener = listener;
    }

    // ------------------------------------------------------------------------------------------------
    //endregion

}
