/*
 * Builds the camera mode choices for a capture source and preselects the mode stored in
 * preferences. The three automatic modes are always listed, and Manual is added only when the
 * source passes either of two checks. A user choice is saved to the "CameraMode" preference as the
 * enum ordinal and then passed to the single registered listener. CaptureConfigurationView reads
 * the same preference to decide which tabs to show.
 */
package com.welvilin.stopmotionstudio.capture;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.capture.camera2.LocalCamera2;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Preferences;
import com.welvilin.stopmotionstudio.ui.configuration.CAConfigurationWrapView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;

import java.util.ArrayList;
import java.util.List;

public class CameraModeView extends CAConfigurationWrapView {

    public CameraModeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private CameraModeSelectionListener listener;

    public void setCaptureSource(CaptureSource captureSource) {
        List<ConfigurationItem> itemList = new ArrayList<>();
        // Each item's identifier is the CameraMode value itself, so setSelectedIdentifier and
        // onItemSelected can work with the enum directly.
        ConfigurationItem item = new ConfigurationItem(CaptureSource.CameraMode.AutoContinuous);
        item.setTitle(Localization.translate("Automatic Continuous"));
        item.setSubtitle("AUTO");
        itemList.add(item);
        item = new ConfigurationItem(CaptureSource.CameraMode.AutoLocked);
        item.setTitle(Localization.translate("Automatic Locked"));
        item.setSubtitle("AL");
        itemList.add(item);
        item = new ConfigurationItem(CaptureSource.CameraMode.Program);
        item.setTitle(Localization.translate("Exposure Lock"));
        item.setSubtitle("P");
        itemList.add(item);

        // Manual is offered if the source has this exact device id and the manager knows a source
        // called "camera2". It is also offered if the source's ISO range is not a single value;
        // for example, min 100 and max 100 does not unlock it.
        boolean manualAvailable = false;
        if ("6d7184db-ea4e-49fe-80c5-1f59cadefdcc".equals(captureSource.getDeviceId())) {
            CaptureSource csCamera2 = CaptureSourceManager.getInstance().findSource("camera2");
            if (csCamera2 != null) {
                manualAvailable = true;
            }
        }
        if (captureSource.getMaxIso() != captureSource.getMinIso()) {
            manualAvailable = true;
        }

        if (manualAvailable) {
            item = new ConfigurationItem(CaptureSource.CameraMode.Manual);
            item.setTitle(Localization.translate("Manual Exposure and Focus"));
            item.setSubtitle("M");
            itemList.add(item);
        }

        setSelectionItems(itemList);
        // The stored value is an ordinal (AutoContinuous 0, AutoLocked 1, Program 2, Manual 3) and
        // defaults to 0. A LocalCamera2 source always shows Manual, whatever was saved.
        int cameraModeValue = Preferences.getInstance().getInt("CameraMode", CaptureSource.CameraMode.AutoContinuous.ordinal());
        if (captureSource instanceof LocalCamera2) {
            cameraModeValue = CaptureSource.CameraMode.Manual.ordinal();
        }
        // values()[ordinal] throws if the stored number is outside 0 to 3.
        setSelectedIdentifier(CaptureSource.CameraMode.values()[cameraModeValue]);
        selectionLabel = Localization.translate("Mode");
    }

    @Override
    protected void onItemSelected(ConfigurationItem item) {
        // The preference is written before the listener runs. CaptureConfigurationView's handler
        // rebuilds its tabs from this preference, so the new mode must already be stored.
        CaptureSource.CameraMode m = (CaptureSource.CameraMode) item.getPayload();
        Preferences.getInstance().setInt("CameraMode", m.ordinal());
        if (listener != null) {
            listener.onCameraModeSelected(m);
        }
    }

    public interface CameraModeSelectionListener {
        void onCameraModeSelected(CaptureSource.CameraMode m);
    }

    /**
     * Only one listener is kept, and each call replaces the previous one.
     */
    public void setCameraModeSelectionViewListener(CameraModeSelectionListener listener) {
        this.listener = listener;
    }

}
