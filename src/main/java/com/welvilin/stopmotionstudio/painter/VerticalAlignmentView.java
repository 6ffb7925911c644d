package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.ui.configuration.CAConfigurationWrapView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.welvilin.stopmotionstudiopro.R;

import java.util.ArrayList;

/**
 * This view shows the different vertical alignments.
 */
public class VerticalAlignmentView extends CAConfigurationWrapView{

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public VerticalAlignmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		ArrayList<ConfigurationItem> items = new ArrayList<ConfigurationItem>();
		
		// Items show in this order: None, Center, Top, Botton. Each payload is the
		// VerticalAlignment that onItemSelected casts back.
		ConfigurationItem item = new ConfigurationItem(PainterLayer.VerticalAlignment.None);
		item.setTitle(Localization.translate("None"));
		item.setLabelRes(R.drawable.ic_none);
		items.add(item);
		
		item = new ConfigurationItem(PainterLayer.VerticalAlignment.Center);
		item.setLabelRes(R.drawable.ic_vertical_align_center);
		item.setTitle(Localization.translate("Align Center"));
		items.add(item);
		
		item = new ConfigurationItem(PainterLayer.VerticalAlignment.Top);
		item.setTitle(Localization.translate("Align Top"));
		item.setLabelRes(R.drawable.ic_vertical_align_top);
		items.add(item);
		
		item = new ConfigurationItem(PainterLayer.VerticalAlignment.Botton);
		item.setTitle(Localization.translate("Align Bottom"));
		item.setLabelRes(R.drawable.ic_vertical_align_bottom);
		items.add(item);
		
		setSelectionItems(items);
		selectionLabel = Localization.translate("Alignment");
	}

	@Override
	protected void onItemSelected(ConfigurationItem item) {
		if (listener != null) {
			// With no listener set, a selection changes only this view.
			listener.onVerticalAlignmentSelected((PainterLayer.VerticalAlignment) item.getPayload());
		}
	}
	
	private VerticalAlignmentListener listener;
	
	/**
	 * Set the vertical alignment.
	 * 
	 * @param alignment Vertical alignment to set.
	 */
	public void setVerticalAlignment(PainterLayer.VerticalAlignment alignment) {
		// Pass one of the four VerticalAlignment values used as item payloads above.
		setSelectedIdentifier(alignment);
		
	}
	

	/**
	 * Set a {@link VerticalAlignmentListener} listener.
	 * 
	 * @param l
	 */
	public void setVerticalAlignmentSelectionViewListener(VerticalAlignmentListener l) {
		// Replaces any earlier listener. TextConfigurationView sets a new one each time its tab
		// opens.
		listener = l;
	}
	
	/**
	 * Vertical alignment listener. Listener for vertical alignment changes.
	 */
	public interface VerticalAlignmentListener {

		/**
		 * Is called if a new vertical alignment is selected.
		 * 
		 * @param alignment
		 */
		public void onVerticalAlignmentSelected(PainterLayer.VerticalAlignment alignment);
		
	};
}
