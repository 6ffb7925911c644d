/*
 * Lets the user choose which export format to render for an already chosen share service. The
 * constructor inflates and localises the layout and shows the service's label and icon. It then
 * lists the formats offered by the renderer for the project's own format, keeping only those the
 * service accepts through acceptsUti. Row taps and the cancel button report to the
 * ShareConfigurationListener set through the setter; with no listener set, both do nothing.
 */
package com.welvilin.stopmotionstudio.share;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welvilin.stopmotionstudio.export.ExportFormat;
import com.welvilin.stopmotionstudio.export.Renderer;
import com.welvilin.stopmotionstudio.export.RendererRegistry;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudiopro.R;

import java.util.ArrayList;
import java.util.List;

public class ShareConfigurationView extends LinearLayout {

    public interface ShareConfigurationListener {
        void onFormatSelected(ExportFormat format);
        void onCancel();
    }

    protected ShareConfigurationListener listener;

    public ShareConfigurationView(Context context, AttributeSet attrs, ExportFormat projectFormat, ShareService share) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.cashareconfigurationview, this);
        // Localization
        Localization.localizeViews((ViewGroup)this.findViewById(R.id.cashareconfigurationview_root));

        // Header
        TextView titleTextView = (TextView)this.findViewById(R.id.cashareconfigurationview_title);
        titleTextView.setText(share.getLabel());


        ImageView imageView = (ImageView)this.findViewById(R.id.cashareconfigurationview_logo);
        // A service with no Drawable falls back to its resource id, tinted black with SRC_IN so
        // only its shape shows. A Drawable, which ShareTargetFinder sets for queried apps, is
        // shown in its own colours.
        if (share.getIcon() == null) {
            imageView.setImageResource(share.getIconResId());
            imageView.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_IN);
        } else {
            imageView.setImageDrawable(share.getIcon());
            imageView.clearColorFilter();
        }

        // Cancel button
        this.findViewById(R.id.cashareconfigurationview_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        // List to select an export format.
        RendererRegistry rendererRegistry = new RendererRegistry();
        // The renderer for the project's own format supplies the candidate export formats through
        // getOptions; with no renderer, the list below is empty.
        Renderer mainRenderer = rendererRegistry.getRendererFor(projectFormat);

        // This list is filled in the same order as labels, so a row position in the list view picks
        // the matching format. If the service accepts no format, both lists stay empty and nothing
        // can be picked.
        final List<ExportFormat> matchingFormats = new ArrayList<ExportFormat>();
        List<ExportFormat> formats = mainRenderer != null ? mainRenderer.getOptions() : new ArrayList<ExportFormat>();
        for (ExportFormat format : formats) {
            if (share.acceptsUti(format.getId())) {
                matchingFormats.add(format);
            }
        }

        List<String> labels = new ArrayList<String>();
        for (ExportFormat format : matchingFormats) {
            labels.add(format.getLabel());
        }

        // Each row shows only the format label; the ExportFormat is recovered from matchingFormats
        // by the row position.
        ArrayAdapter<String> exportFormatAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, labels);
        ListView exportFormatListView = (ListView)this.findViewById(R.id.cashareconfigurationview_exportformat);
        exportFormatListView.setAdapter(exportFormatAdapter);
        exportFormatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The view itself starts no export; it only hands the chosen format to the
                // listener.
                Logger.log("Start Export.");
                if (listener != null) {
                    // position indexes the labels adapter, which runs parallel to matchingFormats.
                    listener.onFormatSelected(matchingFormats.get(position));
                }
            }
        });

    }


    public void setShareConfigurationListener(ShareConfigurationListener listener) {
        this.listener = listener;
    }
}
