/*
 * Supplies the tabs of the capture configuration panel: which tabs appear for the current source
 * and saved camera mode, each tab's icon, and the view behind it. getTabCount rebuilds
 * visibleItems, and getTabIconRes and createContentView index into that list, so getTabCount must
 * run first after every reset. setCaptureSource clears every cached tab view and asks the content
 * listener to reset the tabs. It runs on source-selection and source-init broadcasts and after
 * each mode change. A mode change that needs a different camera implementation posts a
 * source-selection broadcast instead of changing modes. The broadcast observers are removed on
 * done or cancel.
 */
package com.welvilin.stopmotionstudio.capture;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.welvilin.stopmotionstudio.capture.camera2.LocalCamera2;
import com.welvilin.stopmotionstudio.capture.chromakey.BackdropPicker;
import com.welvilin.stopmotionstudio.capture.chromakey.ChromaKeyCamera;
import com.welvilin.stopmotionstudio.capture.chromakey.ChromaSensitivityPicker;
import com.welvilin.stopmotionstudio.capture.sizing.LocalCamera;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.files.NotificationCenter;
import com.welvilin.stopmotionstudio.files.Preferences;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContentView;
import com.welvilin.stopmotionstudiopro.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CaptureConfigurationView extends ConfigurationContentView {

    /**
     * The order in which tabs are shown comes from the order of the add calls in getTabCount, not
     * from the order of this enum.
     */
    private enum ConfigurationTab {
        Audio,
        WhiteBalance,
        Exposure,
        Focus,
        Iso,
        Shutter,
        Position,
        Source,
        Grid,
        Zoom,
        Mode,
        Chroma_Sensitivity,
        Chroma_Backdrop
    }

    /**
     * Recreated on each getTabCount call and null before the first one. Its positions are the tab
     * indices the other overrides receive.
     */
    private List<ConfigurationTab> visibleItems;

    private CaptureSource captureSource;

    /**
     * Each view is built on the first createContentView for its tab and dropped by
     * setCaptureSource, so it is rebuilt against the current source.
     */
    private CaptureSourceView sourceView;
    private CameraModeView modeView;
    private ExposureCompensationView exposureView;
    private WhiteBalanceView whiteBalanceView;
    private IsoView isoView;
    private ShutterConfigView shutterView;
    private FocusView focusView;
    private ZoomConfigView zoomView;
    private ChromaSensitivityPicker chromaSensitivityView;
    private BackdropPicker chromaBackdropView;

    public CaptureConfigurationView(Context context, AttributeSet attrs, CaptureSource source) {
        super(context, attrs);
        captureSource = source;

        NotificationCenter.addObserver(this, getContext(), "DidSelectCaptureSourceNotification", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A selection clears the source until the init broadcast delivers the initialized
                // one. Meanwhile getTabCount offers only the Source tab.
                setCaptureSource(null);
            }
        });
        NotificationCenter.addObserver(this, getContext(), "DidInitCaptureSourceNotification", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The init broadcast carries a Hashtable under "USER_DATA", whose "CAPTURESOURCE"
                // entry is the id to look up in the manager.
                Hashtable data = (Hashtable) intent.getSerializableExtra("USER_DATA");
                String id = (String) data.get("CAPTURESOURCE");
                CaptureSource source = CaptureSourceManager.getInstance().findSource(id);
                setCaptureSource(source);
            }
        });
    }

    /**
     * Set the camera mode.
     */
    private void setCameraMode(CaptureSource.CameraMode m) {
        // A LocalCamera does not take Manual here. Choosing Manual asks for the "camera2" source
        // and returns without touching any modes. The preference already says Manual, so the
        // replacement source's tabs follow it.
        if (this.captureSource instanceof LocalCamera) {
            if (m == CaptureSource.CameraMode.Manual) {
                NotificationCenter.post(getContext(), "DidSelectCaptureSourceNotification", new Hashtable<String, Object>() {{
                    put("CAPTURESOURCE", "camera2");
                }});
                return;
            }
        }

        // The reverse case: leaving Manual on a LocalCamera2 requests the source with this device
        // id, and the modes are left unchanged.
        if (this.captureSource instanceof LocalCamera2) {
            if (m != CaptureSource.CameraMode.Manual) {
                NotificationCenter.post(getContext(), "DidSelectCaptureSourceNotification", new Hashtable<String, Object>() {{
                    put("CAPTURESOURCE", "6d7184db-ea4e-49fe-80c5-1f59cadefdcc");
                }});
                return;
            }
        }

        // Every mode sets white balance, focus and exposure, then re-applies the same source so
        // cached views are dropped and the tabs are recomputed. AutoContinuous uses the continuous
        // modes, AutoLocked uses the one-shot auto modes, Program locks white balance and exposure
        // but keeps autofocus, and Manual locks all three.
        switch (m) {
            case AutoContinuous:
                captureSource.setWhiteBalanceMode(CaptureSource.WhiteBalanceMode.ContinuousAutoWhiteBalance);
                captureSource.setFocusMode(CaptureSource.FocusMode.ContinuousAutoFocus);
                captureSource.setExposureMode(CaptureSource.ExposureMode.ContinuousAutoExposure);
                setCaptureSource(captureSource);
                break;
            case AutoLocked:
                captureSource.setWhiteBalanceMode(CaptureSource.WhiteBalanceMode.AutoWhiteBalance);
                captureSource.setFocusMode(CaptureSource.FocusMode.AutoFocus);
                captureSource.setExposureMode(CaptureSource.ExposureMode.AutoExposure);
                setCaptureSource(captureSource);
                break;
            case Program:
                captureSource.setWhiteBalanceMode(CaptureSource.WhiteBalanceMode.Locked);
                captureSource.setFocusMode(CaptureSource.FocusMode.AutoFocus);
                captureSource.setExposureMode(CaptureSource.ExposureMode.Locked);
                setCaptureSource(captureSource);
                break;
            case Manual:
                captureSource.setWhiteBalanceMode(CaptureSource.WhiteBalanceMode.Locked);
                captureSource.setFocusMode(CaptureSource.FocusMode.Locked);
                captureSource.setExposureMode(CaptureSource.ExposureMode.Locked);
                setCaptureSource(captureSource);
                break;
        }

    }

    /**
     * Null is accepted and only logged; getTabCount then shows just the Source tab.
     * contentViewListener is inherited and may be null, in which case no reset is requested.
     */
    public void setCaptureSource(CaptureSource captureSource) {
        Logger.log("Update Configuration");

        if (captureSource == null) {
            Logger.log("Capture source is null.");
        }
        this.captureSource = captureSource;
        sourceView = null;
        modeView = null;
        exposureView = null;
        whiteBalanceView = null;
        isoView = null;
        shutterView = null;
        focusView = null;
        zoomView = null;
        chromaSensitivityView = null;
        chromaBackdropView = null;

        if (this.contentViewListener != null) {
            this.contentViewListener.onTabsReset();
        }
    }

    private boolean isItemVisible(ConfigurationTab item) {
        // The mode comes from the shared preference, except that a LocalCamera2 is always treated
        // as Manual. AutoContinuous has no case and falls through to false, so no mode-gated tab
        // appears. Program shows Exposure, WhiteBalance and Focus but hides Iso and Shutter.
        // Manual shows everything except Exposure.
        int cameraModeValue = Preferences.getInstance().getInt("CameraMode", CaptureSource.CameraMode.AutoContinuous.ordinal());
        CaptureSource.CameraMode cameraMode = CaptureSource.CameraMode.values()[cameraModeValue];
        if (captureSource instanceof LocalCamera2) {
            cameraMode = CaptureSource.CameraMode.Manual;
        }
        switch (cameraMode) {
            case AutoLocked:
                switch (item) {
                    case Exposure:
                        return true;
                    default:
                        return false;
                }
            case Program:
                switch (item) {
                    case Exposure:
                    case WhiteBalance:
                    case Focus:
                        return true;
                    default:
                        return false;
                }
            case Manual:
                switch (item) {
                    case Exposure:
                        return false;
                    default:
                        return true;
                }
        }
        return false;
    }

    @Override
    public int getTabCount() {
        // Source is always first. Every other tab needs a non-null, ready source, and each range
        // tab also needs min and max to differ. For example, a ready source in Manual with ISO 100
        // to 3200 and a focus range gives Source, Mode, Focus, Iso, plus any other ranged tabs.
        visibleItems = new ArrayList<>();
        visibleItems.add(ConfigurationTab.Source);
        if (this.captureSource != null && this.captureSource.isReady()) {
            // The Mode tab appears when at least one of the three mode lists is non-null, even if
            // that list is empty.
            if (this.captureSource.getExposureModes() != null ||
                    this.captureSource.getFocusModes() != null ||
                    this.captureSource.getWhiteBalanceModes() != null) {
                visibleItems.add(ConfigurationTab.Mode);
            }
            // More than two white balance modes are needed; a list of exactly two does not show
            // the tab.
            if (this.captureSource.getWhiteBalanceModes() != null &&
                    this.captureSource.getWhiteBalanceModes().size() > 2) {
                if (isItemVisible(ConfigurationTab.WhiteBalance)) {
                    visibleItems.add(ConfigurationTab.WhiteBalance);
                }
            }
            if (this.captureSource.getMinExposureCompensation() != this.captureSource.getMaxExposureCompensation()) {
                if (isItemVisible(ConfigurationTab.Exposure)) {
                    visibleItems.add(ConfigurationTab.Exposure);
                }
            }
            if (this.captureSource.getMinFocusDistance() != this.captureSource.getMaxFocusDistance()) {
                if (isItemVisible(ConfigurationTab.Focus)) {
                    visibleItems.add(ConfigurationTab.Focus);
                }
            }
            if (this.captureSource.getMinIso() != this.captureSource.getMaxIso()) {
                if (isItemVisible(ConfigurationTab.Iso)) {
                    visibleItems.add(ConfigurationTab.Iso);
                }
            }
            if (this.captureSource.getMinExposureDuration() != this.captureSource.getMaxExposureDuration()) {
                if (isItemVisible(ConfigurationTab.Shutter)) {
                    visibleItems.add(ConfigurationTab.Shutter);
                }
            }
            // Zoom and the chroma tabs do not depend on camera mode, only on the source.
            if (this.captureSource.getDefaultZoom() != this.captureSource.getMaxZoom()) {
                visibleItems.add(ConfigurationTab.Zoom);
            }
            if (this.captureSource instanceof ChromaKeyCamera) {
                visibleItems.add(ConfigurationTab.Chroma_Sensitivity);
                visibleItems.add(ConfigurationTab.Chroma_Backdrop);
            }

        } else {
            Logger.log("Capture source is not ready yet.");
        }

        return visibleItems.size();
    }

    @Override
    public int getTabIconRes(final int index) {
        // The index must be valid for the list built by the last getTabCount. Tab kinds without a
        // case here yield 0.
        ConfigurationTab titem = visibleItems.get(index);
        switch (titem) {
            case Mode:
                return R.drawable.ic_cameramode;
            case Exposure:
                return R.drawable.ic_camera_exposure;
            case WhiteBalance:
                return R.drawable.ic_camera_whitebalance;
            case Focus:
                return R.drawable.ic_focus;
            case Source:
                return R.drawable.ic_camera;
            case Iso:
                return R.drawable.ic_iso;
            case Shutter:
                return R.drawable.ic_shutter;
            case Zoom:
                return R.drawable.ic_zoom;
            case Chroma_Sensitivity:
                return R.drawable.ic_green_screen;
            case Chroma_Backdrop:
                return R.drawable.ic_background;
        }
        return 0;
    }

    @Override
    public String getConfigurationID() {
        return "Configuration-Capture";
    }

    @Override
    public ViewGroup createContentView(int index) {
        ConfigurationTab titem = visibleItems.get(index);
        // The shared side buttons and middle tab bar are reset before every tab. The Source, Zoom
        // and chroma views reattach whichever of them they use.
        leftButton.setVisibility(INVISIBLE);
        rightButton.setVisibility(INVISIBLE);
        middleTabLayout.removeAllTabs();
        middleTabLayout.clearOnTabSelectedListeners();
        switch (titem) {
            case Mode:
                if (this.modeView == null) {
                    this.modeView = new CameraModeView(getContext(), null);
                    this.modeView.setCaptureSource(this.captureSource);
                }
                // The listener is set again on every visit, even for a cached view, and routes
                // each choice to setCameraMode.
                this.modeView.setCameraModeSelectionViewListener(new CameraModeView.CameraModeSelectionListener() {
                    @Override
                    public void onCameraModeSelected(CaptureSource.CameraMode m) {
                        CaptureConfigurationView.this.setCameraMode(m);
                    }
                });
                return this.modeView;
            case Exposure:
                if (this.exposureView == null) {
                    this.exposureView = new ExposureCompensationView(getContext(), null);
                    this.exposureView.setConfigurationContentViewListener(contentViewListener);
                    this.exposureView.setCaptureSource(this.captureSource);
                }
                return this.exposureView;
            case WhiteBalance:
                if (this.whiteBalanceView == null) {
                    this.whiteBalanceView = new WhiteBalanceView(getContext(), null);
                    this.whiteBalanceView.setCaptureSource(this.captureSource);
                }
                return this.whiteBalanceView;
            case Focus:
                if (this.focusView == null) {
                    this.focusView = new FocusView(getContext(), null);
                    this.focusView.setConfigurationContentViewListener(contentViewListener);
                    this.focusView.setCaptureSource(this.captureSource);
                }
                return this.focusView;
            case Source:
                if (this.sourceView == null) {
                    this.sourceView = new CaptureSourceView(getContext(), null);
                    this.sourceView.setCaptureSource(this.captureSource);
                }
                this.sourceView.setConfigButton(leftButton);
                this.sourceView.setMiddleTab(middleTabLayout);
                return this.sourceView;
            case Iso:
                if (this.isoView == null) {
                    this.isoView = new IsoView(getContext(), null);
                    this.isoView.setConfigurationContentViewListener(contentViewListener);
                    this.isoView.setCaptureSource(this.captureSource);
                }
                return this.isoView;
            case Shutter:
                if (this.shutterView == null) {
                    this.shutterView = new ShutterConfigView(getContext(), null);
                    this.shutterView.setConfigurationContentViewListener(contentViewListener);
                    this.shutterView.setCaptureSource(this.captureSource);
                }
                return this.shutterView;
            case Zoom:
                if (this.zoomView == null) {
                    this.zoomView = new ZoomConfigView(getContext(), null);
                    this.zoomView.setConfigurationContentViewListener(contentViewListener);
                    this.zoomView.setCaptureSource(this.captureSource);
                }
                this.zoomView.setMiddleTab(middleTabLayout);
                return this.zoomView;
            case Chroma_Sensitivity:
                if (this.chromaSensitivityView == null) {
                    this.chromaSensitivityView = new ChromaSensitivityPicker(getContext(), null);
                    this.chromaSensitivityView.setConfigurationContentViewListener(contentViewListener);
                    // This cast holds because the chroma tabs are only added when the source is a
                    // ChromaKeyCamera.
                    this.chromaSensitivityView.bindCamera((ChromaKeyCamera) this.captureSource);
                }
                this.chromaSensitivityView.setMiddleTab(middleTabLayout);
                return this.chromaSensitivityView;
            case Chroma_Backdrop:
                if (this.chromaBackdropView == null) {
                    this.chromaBackdropView = new BackdropPicker(getContext(), null);
                }
                // Unlike the other tabs, the backdrop picker is bound to the import button and
                // camera on every visit, not just when it is created.
                this.chromaBackdropView.setImportButton(rightButton);
                this.chromaBackdropView.bindCamera((ChromaKeyCamera) this.captureSource);
                return this.chromaBackdropView;
        }
        return null;
    }

    @Override
    public boolean showsCancelButton() {
        return false;
    }

    /**
     * This only removes the observers registered in the constructor. After done or cancel, later
     * source broadcasts no longer update this view.
     */
    private void refreshConfiguration() {
        NotificationCenter.removeObservers(this, this.getContext());
    }

    @Override
    public void onCancel() {
        super.onCancel();
        refreshConfiguration();
    }

    @Override
    public void onDone() {
        super.onDone();
        refreshConfiguration();
    }
}
