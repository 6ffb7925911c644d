/*
 * Drives a camera2 device with manual exposure, focus, white balance and zoom. attachToContainer
 * adds a TextureView; once its surface exists, openCamera reads the camera's characteristics, sets
 * default values, builds a JPEG ImageReader and opens the device, whose onOpened creates a session
 * over the preview surface and the reader. When the session is configured, ready is set, the
 * values go out as a repeating preview request and the listener is told the camera is initialized.
 * Each setter stores its value and rebuilds that repeating request, and captureFrame sends one
 * still request whose image is decoded and passed to onFrameCaptured. Camera and reader callbacks
 * run on the main-looper handler.
 */
package com.welvilin.stopmotionstudio.capture.camera2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.welvilin.stopmotionstudio.capture.CaptureSource;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.files.Resolutions;
import com.welvilin.stopmotionstudio.files.Size2D;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The cameras with full manual control (camera2): the "Manual" camera mode, with ISO, shutter,
 * focus distance, white balance, exposure compensation and zoom set by the app.
 */
public class LocalCamera2 extends CaptureSource implements TextureView.SurfaceTextureListener {

    /**
     * Pairs each app white-balance mode, by enum ordinal, with its camera2 AWB constant;
     * openCamera uses it to list the modes the camera supports and request uses it to pick the AWB
     * value. AutoWhiteBalance has no row and falls to the automatic default.
     */
    private static final int[][] WHITE_BALANCE = {
            {WhiteBalanceMode.Incandescent.ordinal(), CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT},
            {WhiteBalanceMode.Fluorescent.ordinal(), CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT},
            {WhiteBalanceMode.Warm_Fluorescent.ordinal(), CameraMetadata.CONTROL_AWB_MODE_WARM_FLUORESCENT},
            {WhiteBalanceMode.Daylight.ordinal(), CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT},
            {WhiteBalanceMode.Cloudy.ordinal(), CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT},
            {WhiteBalanceMode.Twilight.ordinal(), CameraMetadata.CONTROL_AWB_MODE_TWILIGHT},
            {WhiteBalanceMode.Shade.ordinal(), CameraMetadata.CONTROL_AWB_MODE_SHADE}};

    /**
     * The camera2 ids to choose from; cameraIndex selects one of them.
     */
    private final List<String> cameraIds;
    private int cameraIndex;
    /**
     * Posting every callback to the main looper keeps the fields below touched from the main
     * thread only.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FrameLayout container;
    private TextureView textureView;
    private CameraCharacteristics characteristics;
    private CameraDevice device;
    private CameraCaptureSession session;
    private ImageReader imageReader;
    private Surface previewSurface;

    private float iso;
    private float exposureDuration;
    private float focusDistance;
    private float exposureCompensation;
    /**
     * 1 means no crop; setZoom keeps it at 1 or more.
     */
    private float zoom = 1;

    public LocalCamera2(List<String> cameraIds) {
        this.cameraIds = cameraIds;
    }

    @Override
    public String getDeviceId() {
        return "camera2";
    }

    @Override
    public String getName() {
        return Localization.translate("Camera");
    }

    @Override
    public int getCameraCount() {
        return cameraIds.size();
    }

    @Override
    public int getCameraId() {
        return cameraIndex;
    }

    @Override
    public void setCameraId(int id) {
        // Clamps into the list: with two cameras, 5 becomes 1 and -3 becomes 0; with an empty list
        // the result is 0.
        cameraIndex = Math.max(0, Math.min(id, cameraIds.size() - 1));
    }

    @Override
    public void attachToContainer(FrameLayout container) {
        this.container = container;
        textureView = new TextureView(context);
        container.addView(textureView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The listener opens the camera once the surface appears; startPreview covers a surface
        // that is already there.
        textureView.setSurfaceTextureListener(this);
    }

    @Override
    public void startPreview() {
        if (textureView != null && textureView.isAvailable())
            openCamera(textureView.getSurfaceTexture());
    }

    private void openCamera(SurfaceTexture surfaceTexture) {
        // A device that is already open, or no context yet, means nothing to do.
        if (device != null || context == null)
            return;
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            String id = cameraIds.get(cameraIndex);
            characteristics = manager.getCameraCharacteristics(id);
            Range<Integer> isoRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
            // Defaults to the camera's lowest ISO, or 0 when it reports no range.
            iso = isoRange != null ? isoRange.getLower() : 0;
            Range<Long> timeRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
            // Defaults to the longest exposure, capped at 33,333,333 ns (1/30 s), in seconds: a 1
            // s maximum gives 0.0333 s, a 20 ms maximum gives 0.02 s.
            exposureDuration = timeRange != null ? Math.min(timeRange.getUpper(), 33333333L) / 1e9f : 0;
            // Auto is always offered first; each table mode follows only if the camera lists its
            // AWB constant.
            whiteBalanceModes = new ArrayList<>(Arrays.asList(WhiteBalanceMode.AutoWhiteBalance));
            int[] awbModes = characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
            for (int[] mode : WHITE_BALANCE) {
                if (awbModes != null && Arrays.stream(awbModes).anyMatch(m -> m == mode[1]))
                    whiteBalanceModes.add(WhiteBalanceMode.values()[mode[0]]);
            }
            whiteBalanceMode = WhiteBalanceMode.AutoWhiteBalance;

            // Aims for UHD when the project's quality is UHDTV, otherwise full HD.
            Size2D target = project.getImageQuality() == Resolutions.VideoQuality.UHDTV ? Resolutions.uhdSize() : Resolutions.fullHdSize();
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] sizes = map == null ? null : map.getOutputSizes(ImageFormat.JPEG);
            Size size = SizeSelector.chooseSize(new Size((int) target.getWidth(), (int) target.getHeight()),
                    sizes == null ? null : new ArrayList<>(Arrays.asList(sizes)));
            // With no JPEG sizes, or no choice made, the target size itself is used.
            if (size == null)
                size = new Size((int) target.getWidth(), (int) target.getHeight());
            // JPEG reader holding at most two images.
            imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.JPEG, 2);
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    // acquireLatestImage takes the newest image and drops older ones still queued.
                    deliver(reader.acquireLatestImage());
                }
            }, handler);
            // The preview buffer takes the capture size, so preview and picture share an aspect.
            surfaceTexture.setDefaultBufferSize(size.getWidth(), size.getHeight());
            previewSurface = new Surface(surfaceTexture);

            manager.openCamera(id, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    // The device is stored only here, asynchronously after openCamera returns, and
                    // the session is built at once.
                    device = camera;
                    createSession();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // Closing and clearing device lets a later openCamera pass its guard and
                    // reopen.
                    camera.close();
                    device = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    Logger.logFormat("Camera error %d", error);
                    camera.close();
                    device = null;
                }
            }, handler);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    private void createSession() {
        try {
            // Both surfaces go into the session because camera2 only lets requests target surfaces
            // the session was configured with; preview requests use the first, stills the second.
            device.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession captureSession) {
                    session = captureSession;
                    // ready goes true only once a session exists; releaseContext sets it back.
                    ready = true;
                    applySettings();
                    // The listener hears the camera index once the preview is running.
                    if (listener != null)
                        listener.onInitialized(cameraIndex);
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession captureSession) {
                    Logger.log("Camera session could not be configured.");
                }
            }, handler);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /** The request with the values set in the app: manual exposure, focus, white balance and zoom. */
    private CaptureRequest.Builder request(int template, Surface target) throws Exception {
        // Builds the request from the current field values, so preview and still use the same
        // settings.
        CaptureRequest.Builder builder = device.createCaptureRequest(template);
        builder.addTarget(target);
        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        // Auto exposure and autofocus are turned off so the ISO, exposure time and focus distance
        // fields take effect.
        builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF);
        builder.set(CaptureRequest.SENSOR_SENSITIVITY, (int) iso);
        // Seconds back to nanoseconds: 0.0333 s is about 33,300,000 ns.
        builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, (long) (exposureDuration * 1e9));
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, (int) exposureCompensation);
        builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
        builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, focusDistance);
        // Stays automatic when no mode is set or the mode has no row, such as AutoWhiteBalance.
        int awb = CameraMetadata.CONTROL_AWB_MODE_AUTO;
        for (int[] mode : WHITE_BALANCE) {
            if (whiteBalanceMode != null && mode[0] == whiteBalanceMode.ordinal())
                awb = mode[1];
        }
        builder.set(CaptureRequest.CONTROL_AWB_MODE, awb);
        Rect sensor = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (sensor != null) {
            // Crops a centred region 1/zoom of the sensor: a 4000 × 3000 array at zoom 2 gives dx
            // = 1000, dy = 750 and the rectangle (1000, 750, 3000, 2250), 2000 × 1500.
            int dx = (int) (sensor.width() * (1 - 1 / zoom) / 2), dy = (int) (sensor.height() * (1 - 1 / zoom) / 2);
            builder.set(CaptureRequest.SCALER_CROP_REGION, new Rect(dx, dy, sensor.width() - dx, sensor.height() - dy));
        }
        return builder;
    }

    private void applySettings() {
        // Before the session is configured values are only stored; onConfigured applies them.
        if (session == null)
            return;
        try {
            // Each call replaces the running preview request with one built from the current
            // values.
            session.setRepeatingRequest(request(CameraDevice.TEMPLATE_PREVIEW, previewSurface).build(), null, handler);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /** Takes a picture; it reaches the listener as onFrameCaptured. */
    @Override
    public void captureFrame() {
        if (session == null)
            return;
        try {
            // One still aimed at the reader's surface; the picture arrives later through
            // onImageAvailable.
            session.capture(request(CameraDevice.TEMPLATE_STILL_CAPTURE, imageReader.getSurface()).build(), null, handler);
        } catch (Exception e) {
            Logger.logException(e);
            // A request that could not be sent reports a null picture so the listener still gets
            // an answer.
            if (listener != null)
                listener.onFrameCaptured(null);
        }
    }

    private void deliver(Image image) {
        if (image == null)
            return;
        // A JPEG image carries its compressed bytes in its single plane; they are copied out
        // before close, after which the buffer may no longer be read.
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        image.close();
        // BitmapFactory returns null for bytes it cannot decode, and that null is passed on.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (listener != null)
            listener.onFrameCaptured(bitmap);
    }

    @Override
    public void releaseContext() {
        // ready drops first; then session, device and reader close in that order, the fields are
        // cleared so openCamera can run again, and the preview view leaves the container.
        ready = false;
        if (session != null)
            session.close();
        if (device != null)
            device.close();
        if (imageReader != null)
            imageReader.close();
        session = null;
        device = null;
        imageReader = null;
        if (container != null && textureView != null)
            container.removeView(textureView);
        super.releaseContext();
    }

    // Manual controls, within the ranges the camera reports.

    @Override
    public int getMinIso() {
        // Before a camera is opened characteristics is null, so these range getters return 0.
        Range<Integer> range = range(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        return range == null ? 0 : range.getLower();
    }

    @Override
    public int getMaxIso() {
        Range<Integer> range = range(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        return range == null ? 0 : range.getUpper();
    }

    @Override
    public float getIso() {
        return iso;
    }

    @Override
    public void setIso(float iso) {
        this.iso = iso;
        applySettings();
    }

    /** Seconds. */
    @Override
    public float getMinExposureDuration() {
        Range<Long> range = range(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        // Nanoseconds reported by the camera, returned as seconds.
        return range == null ? 0 : range.getLower() / 1e9f;
    }

    @Override
    public float getMaxExposureDuration() {
        Range<Long> range = range(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        return range == null ? 0 : range.getUpper() / 1e9f;
    }

    @Override
    public float getExposureDuration() {
        return exposureDuration;
    }

    @Override
    public void setExposureDuration(float seconds) {
        exposureDuration = seconds;
        applySettings();
    }

    /** Diopters: 0 is infinity, the maximum the nearest focus. */
    @Override
    public float getMaxFocusDistance() {
        // Camera2 reports the nearest focus as the largest diopter value; 0 when none is known.
        Float minimum = characteristics == null ? null : characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        return minimum == null ? 0 : minimum;
    }

    @Override
    public float getFocusDistance() {
        return focusDistance;
    }

    @Override
    public void setFocusDistance(float d) {
        focusDistance = d;
        applySettings();
    }

    @Override
    public int getMinExposureCompensation() {
        Range<Integer> range = range(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        return range == null ? 0 : range.getLower();
    }

    @Override
    public int getMaxExposureCompensation() {
        Range<Integer> range = range(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        return range == null ? 0 : range.getUpper();
    }

    @Override
    public float getExposureCompensation() {
        return exposureCompensation;
    }

    @Override
    public void setExposureCompensation(float value) {
        exposureCompensation = value;
        applySettings();
    }

    @Override
    public void setWhiteBalanceMode(WhiteBalanceMode mode) {
        whiteBalanceMode = mode;
        applySettings();
    }

    @Override
    public float getMaxZoom() {
        Float max = characteristics == null ? null : characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        // 1 when unknown, so setZoom then holds zoom at 1.
        return max == null ? 1 : max;
    }

    @Override
    public float getZoom() {
        return zoom;
    }

    @Override
    public void setZoom(float z) {
        // Clamps into 1..max: with a maximum of 4, 10 gives 4 and 0.5 gives 1; the lower bound
        // also keeps 1 / zoom in the crop finite.
        zoom = Math.max(1, Math.min(z, getMaxZoom()));
        applySettings();
    }

    /**
     * Null until openCamera has read characteristics.
     */
    private <T extends Comparable<? super T>> Range<T> range(CameraCharacteristics.Key<Range<T>> key) {
        return characteristics == null ? null : characteristics.get(key);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        openCamera(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
