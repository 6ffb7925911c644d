/*
 * Base type for all capture sources: the nested enums for source types and modes, protected state
 * that subclasses fill in, and default methods that either do nothing or return fixed values. The
 * defaults describe a source with no adjustable controls. Each min and max getter returns the same
 * value, and the default zoom equals the max zoom, so none of the configuration tabs gated on a
 * range appear. The mode lists stay null until a subclass sets them, and their getters return the
 * stored lists directly. Captured frames and initialization are reported through the FrameListener
 * given to setListener.
 */
package com.welvilin.stopmotionstudio.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;

import com.welvilin.stopmotionstudio.files.Point2;
import com.welvilin.stopmotionstudio.model.Project;

import java.util.Arrays;
import java.util.List;

public abstract class CaptureSource {

    // <editor-fold defaultstate="collapsed" desc="Classes">
    public interface FrameListener {
        /** The source is running on the given device. */
        void onInitialized(int deviceIndex);

        /** A picture was taken (captureFrame()); null when it failed. */
        void onFrameCaptured(Bitmap image);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Flags">

    public enum SourceType {
        None,
        LocalCamera,
        RemoteCamera,
        Screen,
        IPCamera,
        Folder
    }

    public enum CameraFacing {
        Unspecified,
        Back,
        Front
    }

     /**
      * The ordinals are stored under the "CameraMode" preference, so reordering or inserting
      * values changes the meaning of saved settings.
      */
     public enum CameraMode {
        AutoContinuous,
        AutoLocked,
        Program,
        Manual
    }

    public enum WhiteBalanceMode {
        Locked,
        AutoWhiteBalance,
        ContinuousAutoWhiteBalance,
        Incandescent,
        Sunrise,
        Fluorescent,
        Warm_Fluorescent,
        Daylight,
        Overcast,
        Cloudy,
        Twilight,
        Shade
    }

    public enum FocusMode {
        Locked,
        AutoFocus,
        ContinuousAutoFocus
    }

    public enum ExposureMode {
        Locked,
        AutoExposure,
        ContinuousAutoExposure,
        Custom
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Properties">
    protected Context context;
    /**
     * Read through the package-private isReady. Until a subclass sets it, CaptureConfigurationView
     * shows only the Source tab.
     */
    protected boolean ready;
    protected boolean hasExposureControl;
    protected boolean hasIsoControl;
    protected boolean hasFocusControl;

    protected WhiteBalanceMode whiteBalanceMode;
    /**
     * A null list counts as unsupported. The Mode tab needs at least one of the three lists to be
     * non-null, and the white balance tab needs more than two entries.
     */
    protected List<WhiteBalanceMode> whiteBalanceModes;
    protected FocusMode focusMode;
    protected List<FocusMode> focusModes;
    protected ExposureMode exposureMode;
    protected List<ExposureMode> exposureModes;


    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Public methods">

    /**
     * Set the context.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Release Context.
     */
    public void releaseContext() {
        // context is null before setContext and after this call.
        context = null;
    }

    public void attachToContainer(FrameLayout container) {
    }

    public void startPreview() {
    }

    public void captureFrame() {
    }

    /**
     * Get source type.
     */
    public SourceType getSourceType() {
        // Every source reports LocalCamera unless a subclass overrides this.
        return SourceType.LocalCamera;
    }

    boolean isReady() {
        return ready;
    }

    public int getCameraCount() {
        return 0;
    }

    public int getCameraId() {
        return 0;
    }

    public void setCameraId(int id) {
    }

    public String getCameraName(int index) { return null; }

    /**
     * Equal min and max hide the Exposure tab. ExposureCompensationView builds max minus min plus
     * one whole-number steps from these values.
     */
    public int getMinExposureCompensation() {
        return 0;
    }

    public int getMaxExposureCompensation() {
        return 0;
    }

    public float getExposureCompensation() {
        return 0;
    }

    public void setExposureCompensation(float f) {
    }

    public int getMinIso() {
        return 0;
    }

    public int getMaxIso() {
        return 0;
    }

    public float getIso() {
        return 0;
    }

    public void setIso(float iso) {

    }

    public float getMinExposureDuration() {
        return 0;
    }

    public float getMaxExposureDuration() {
        return 0;
    }

    public float getExposureDuration() {
        return 0;
    }

    public void setExposureDuration(float duration) {
    }

    public float getMinFocusDistance() {
        return 0;
    }

    public float getMaxFocusDistance() {
        return 0;
    }

    public float getFocusDistance() {
        return 0;
    }

    public void setFocusDistance(float d) {
    }

    public void setZoom(float z) { }
    /**
     * The Zoom tab appears only when getMaxZoom differs from this value.
     */
    public float getDefaultZoom() { return 1; }
    public float getZoom() { return 1; }
    public float getMaxZoom() { return 1; }

    /**
     * get white balance modes.
     */
    public List<WhiteBalanceMode> getWhiteBalanceModes() {
        return whiteBalanceModes;
    }

    public WhiteBalanceMode getWhiteBalanceMode() {
        return whiteBalanceMode;
    }

    /**
     * By default this ignores the mode, so getWhiteBalanceMode keeps returning whatever the field
     * already holds.
     */
    public void setWhiteBalanceMode(WhiteBalanceMode mode) {
    }

    /**
     * get focus modes.
     */
    public List<FocusMode> getFocusModes() {
        return focusModes;
    }

    /**
     * get exposure modes.
     */
    public List<ExposureMode> getExposureModes() {
        return exposureModes;
    }

    /**
     * Zoom factors offered as presets on the Zoom tab.
     */
    public List<Double> getZoomPresets() {
        // Arrays.asList gives a new fixed-size list on each call.
        return Arrays.asList(1.0, 2.0, 4.0);
    }

    public void setExposureMode(ExposureMode mode) {
    }

    /**
     * Focus view at point.
     */
    public boolean focusAt(Point2 point) {
        return false;
    }

    public void setFocusMode(FocusMode mode) {
    }

    /**
     * CameraModeView and CaptureConfigurationView compare device ids against a different fixed id,
     * which this default never matches.
     */
    public String getDeviceId() {
        return "4eea0ca5-1426-4e52-9483-b49998708d5b";
    }

    public String getDeviceName() { return null; }

    public String getName() {
        return "NO DEVICE FOUND";
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Listeners">
    protected FrameListener listener;

    /**
     * Set Frame listener.
     */
    public void setListener(FrameListener listener) {
        this.listener = listener;
    }
    // </editor-fold>

    protected Project project;
}
