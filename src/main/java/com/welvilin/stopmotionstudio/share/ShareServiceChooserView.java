/*
 * Lists every share target for a project format in a grid and reports which one the user taps.
 * ShareTargetFinder supplies the targets: built-in options first (save, plus print for PDF), then
 * installed apps found through the package manager. For MP4, a YouTube option goes at the front of
 * the apps when the YouTube share target is found. A tap hands the ShareService at that grid
 * position to the listener, and the cancel button reports onCancel. Both do nothing until a
 * listener is set through the setter.
 */
package com.welvilin.stopmotionstudio.share;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvilin.stopmotionstudio.export.ExportFormat;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudiopro.R;

import java.util.ArrayList;
import java.util.List;

public class ShareServiceChooserView extends LinearLayout {

    public interface ShareServiceChooserListener {
        void onServiceSelected(ShareService shareService);
        void onCancel();
    }

    protected ShareServiceChooserListener listener;

    public ShareServiceChooserView(Context context, AttributeSet attrs, ExportFormat projectFormat) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.cashareservicechooserview, this);
        // Localization
        Localization.localizeViews((ViewGroup)this.findViewById(R.id.cashareservicechoose_root));


        // 1. Create list of available share targets.
        final ShareTargetFinder finder = new ShareTargetFinder(context);
        List<ShareService> shareServices = finder.getServices(projectFormat);
        List<ShareService> builtInServices = finder.getBuiltInServices(projectFormat);
        final List<ShareService> shareOptions = new ArrayList<>();
        // Built-in options are added first, so they lead the grid ahead of the app targets.
        shareOptions.addAll(builtInServices);
        shareOptions.addAll(shareServices);

        // 2. Show list of available share targets.
        GridView gridView = (GridView)this.findViewById(R.id.cashareservicechoose_gridView);
        // The adapter and the click listener share this one list, so a grid position picks the
        // same service in both.
        gridView.setAdapter(new ServiceAdapter(shareOptions));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Store selection.
                if (listener != null) {
                    ShareService shareService = shareOptions.get(position);
                    listener.onServiceSelected(shareService);
                }

            }
        });

        this.findViewById(R.id.cashareservicechoose_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    public void setShareServiceChooserListener(ShareServiceChooserListener listener) {
        this.listener = listener;
    }


    /**
     * Presents the share services as grid cells, each with an icon and a label.
     */
    private class ServiceAdapter extends BaseAdapter {
        private List<ShareService> items;

        ServiceAdapter(List<ShareService> items) {
            super();
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the service, so callers read the service from
            // shareOptions, as the click listener does.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled cells are reused as they are, so every field below is set again on each
                // call.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cashareservicechooseritemview, null);
            }

            ImageView imageView = (ImageView)convertView.findViewById(R.id.thumbimage);
            ShareService service = items.get(position);
            if (service.getIcon() == null) {
                imageView.setImageResource(service.getIconResId());
                // A recycled cell may still carry the black tint from a resource-icon row, which
                // is why the Drawable branch clears the filter.
                imageView.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_IN);
            } else {
                imageView.setImageDrawable(service.getIcon());
                imageView.clearColorFilter();
            }

            ((TextView)convertView.findViewById(R.id.cashareservicechooseritem_title)).setText(
                    service.getLabel()
            );

            return convertView;
        }
    }
}
