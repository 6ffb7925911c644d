/*
 * Shows the available capture sources as a row of selectable text tiles, leaving out LocalCamera2
 * sources, and posts DidSelectCaptureSourceNotification with the chosen device id. The list starts
 * from the manager's current sources and then follows its added and removed notifications. After
 * setCaptureSource, setConfigButton marks the active source and shows a Configure button for
 * remote cameras. setMiddleTab fills tabs for picking one of that source's cameras. Both return
 * early while no source is set.
 */
package com.welvilin.stopmotionstudio.capture;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.welvilin.stopmotionstudio.capture.camera2.LocalCamera2;
import com.welvilin.stopmotionstudio.capture.remotecamera.RemoteCamera;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.NotificationCenter;
import com.welvilin.stopmotionstudio.ui.CAToggleButton;
import com.welvilin.stopmotionstudio.ui.configuration.CAConfigurationWrapView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.welvilin.stopmotionstudiopro.R;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class CaptureSourceView extends CAConfigurationWrapView {

    /**
     * The active source supplied by the owner; it stays null until setCaptureSource is called.
     */
    private CaptureSource captureSource;

    public CaptureSourceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        //
        // Subscribe to notifications.
        //
        NotificationCenter.addObserver(this, context, "NOTIFICATION_CAPTURESOURCE_ADDED", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The user data is the table that addSource posts, with the device id under
                // "source id".
                Hashtable table = (Hashtable) intent.getSerializableExtra("USER_DATA");
                String id = (String) table.get("source id");

                // The lookup succeeds because the manager appends a source to its list before
                // posting this notification.
                CaptureSource source = CaptureSourceManager.getInstance().findSource(id);

                if (source instanceof LocalCamera2) {
                    // Sources of this type are not offered for selection.
                } else {
                    // Built the same way as in loadSources. The tag keeps the source for
                    // getItemPurchaseId, and the payload holds the device id that the removal
                    // observer and onItemSelected use.
                    ConfigurationItem item = new ConfigurationItem(null);
                    item.setTag(source);
                    item.setPayload(source.getDeviceId());
                    item.setSubtitle(source.getName());
                    item.setTitle(source.getName());

                    CaptureSourceView.this.addItem(item);
                }
            }
        });

        NotificationCenter.addObserver(this, context, "NOTIFICATION_CAPTURESOURCE_REMOVED", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Hashtable userData = (Hashtable) intent.getSerializableExtra("USER_DATA");
                String sourceId = (String) userData.get("source id");

                ConfigurationItem sourceItem = null;
                for (ConfigurationItem item : CaptureSourceView.this.items) {
                    // Exact, case-sensitive comparison against payloads. The first match is
                    // removed, and an unknown id leaves the list unchanged.
                    if (sourceId.equals(item.getPayload())) {
                        sourceItem = item;
                        break;
                    }
                }

                if (sourceItem != null)
                    CaptureSourceView.this.removeItem(sourceItem);
            }
        });

        // load the sources
        this.loadSources();

    }


    private void loadSources() {
        // A snapshot taken at construction; sources found later arrive through the added observer.
        List<CaptureSource> cameraSources = CaptureSourceManager.getInstance().getSources();
        ArrayList<ConfigurationItem> sourceItems = new ArrayList<>();

        for (CaptureSource source : cameraSources) {
            if (source instanceof LocalCamera2) {
                // Sources of this type are not offered for selection.
            } else {
                ConfigurationItem capturesourceItem = new ConfigurationItem(null);
                capturesourceItem.setTag(source);
                capturesourceItem.setPayload(source.getDeviceId());
                capturesourceItem.setSubtitle(source.getName());
                capturesourceItem.setTitle(source.getName());
                sourceItems.add(capturesourceItem);
            }
        }

        this.setSelectionItems(sourceItems);
    }

    public void setCaptureSource(CaptureSource captureSource) {
        this.captureSource = captureSource;
    }


    @Override
    public Bitmap getItemBitmap(ConfigurationItem item) {

        Bitmap result = Bitmap.createBitmap(getItemWidth(), getItemHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(result);

        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setColor(Color.WHITE);
        // Text is 35% of the tile height, so a 100 px tall tile gets 35 px text.
        textPaint.setTextSize( getItemHeight() * 0.35f);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // With CENTER paint alignment each line is drawn centred on the layout's x origin, so
        // shifting by half the width centres it. For example, a 200 px wide tile shifts by 100.
        int xPos = (c.getWidth() / 2);

        StaticLayout textLayout = new StaticLayout(item.getTitle(), textPaint, c.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

        c.save();
        // Centres the wrapped block vertically: a 100 px tile with a 40 px tall layout starts at y
        // = 30.
        int yPos = (c.getHeight() - textLayout.getHeight()) / 2;
        c.translate(xPos, yPos);
        textLayout.draw(c);
        c.restore();

        return result;
    }


    public void setConfigButton(CAToggleButton button) {

        if( this.captureSource == null ) {
            return;
        }

        // Highlights the active source's tile by the same device id stored as each item's payload.
        this.setSelectedIdentifier(captureSource.getDeviceId());

        if( captureSource instanceof RemoteCamera) {
            button.setVisibility(View.VISIBLE);
            button.useTint = false;
            button.setTintColor( getResources().getColor( R.color.white ) );
            button.setText( Localization.translate( "Configure" ) );
            // The handler reads the field when clicked, so call this again after each
            // setCaptureSource to keep the button matched to the current source.
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((RemoteCamera)captureSource).openConfiguration();
                }
            });
        } else {
            button.setVisibility(View.GONE);
        }
    }


    public void setMiddleTab(TabLayout tabLayout) {

        if( this.captureSource == null ) {
            return;
        }

        // A source with fewer than two cameras gets no tabs.
        if( captureSource.getCameraCount() < 2 ) {
            return;
        }

        for (int i = 0; i < captureSource.getCameraCount(); i++) {
            TabLayout.Tab tab = tabLayout.newTab();

            // Fill the source selector.
            if (captureSource.getCameraCount() == 2) {
                if (i == 0) {
                    tab.setText(Localization.translate("Rear"));
                } else {
                    tab.setText(Localization.translate("Front"));
                }
            } else {
                String labelKey = captureSource.getCameraName(i);
                String label = labelKey != null ? Localization.translate(labelKey) : String.format(Locale.US, Localization.translate("Camera %d"), i + 1);
                tab.setText(label);
            }

            // The tag keeps the camera index, which the selection notification sends as DEVICE.
            tab.setTag(i);

            // Added unselected; only the tab matching the source's current camera id is selected
            // below.
            tabLayout.addTab(tab, false);

            if( i == captureSource.getCameraId() ) {
                tab.select();
            }
        }

        // Registered after the tabs are filled, so the initial selection above posts no
        // notification.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                // Post the did select capture source notification.
                NotificationCenter.post(CaptureSourceView.this.getContext(), "DidSelectCaptureSourceNotification", new Hashtable<String, Object>() {{
                    put("CAPTURESOURCE", captureSource.getDeviceId());
                    put("DEVICE", tab.getTag()); }});

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }



    /**
     * Sends only the source id, without the DEVICE index that the camera tabs add.
     */
    @Override
    protected void onItemSelected(final ConfigurationItem item) {

        // Post the selection notification.

        NotificationCenter.post(this.getContext(), "DidSelectCaptureSourceNotification", new Hashtable<String, Object>() {{
            put("CAPTURESOURCE", item.getPayload());
        }});
    }

    @Override
    protected String getItemText(ConfigurationItem item) {
        // No caption; the title is already drawn into the tile by getItemBitmap.
        return "";
    }

    @Override
    protected String getItemPurchaseId(ConfigurationItem item) {
        // Both item builders store the source as the tag, so this cast holds. The purchase id is
        // the source's device name.
        CaptureSource source = (CaptureSource) item.getTag();

        String id = source.getDeviceName();

        return id;
    }
}
