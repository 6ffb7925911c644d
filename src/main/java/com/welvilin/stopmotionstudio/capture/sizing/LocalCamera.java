/*
 * Runs a device camera through the legacy android.hardware.Camera API as a capture source.
 * attachToContainer adds a TextureView to a layout, and once its surface texture exists
 * startCamera opens the camera, picks formats and sizes, starts the preview, derives the supported
 * focus, exposure and white balance modes, and notifies the listener. An orientation listener
 * keeps the preview rotation in step with the display. captureFrame takes a JPEG, then decodes,
 * rotates and (for front cameras) mirrors it on a worker thread, restarts the preview and passes
 * the bitmap to the listener. The zoom, exposure, white balance and focus setters each read the
 * live parameters, change them and write them back, so they need a started camera until
 * releaseContext stops and releases it.
 */
package com.welvilin.stopmotionstudio.capture.sizing;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.welvilin.stopmotionstudio.analytics.AnalyticsTracker;
import com.welvilin.stopmotionstudio.capture.CaptureSource;
import com.welvilin.stopmotionstudio.files.DeviceInfo;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.files.Point2;
import com.welvilin.stopmotionstudio.files.Resolutions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the TextureView's surface listener, so onSurfaceTextureAvailable is the
 * usual path into startCamera.
 */
public class LocalCamera extends CaptureSource implements TextureView.SurfaceTextureListener {

    /**
     * Created by createPreviewView; startPreview dereferences it, so attachToContainer must run
     * before startPreview.
     */
    private TextureView textureView;

    // The frame layout that holds the preview
    protected FrameLayout frameLayout;

    // The camera
    protected Camera camera;

    /**
     * Index passed to Camera.open and Camera.getCameraInfo; a change through setCameraId only
     * takes effect on the next startCamera.
     */
    protected int cameraId;

    /**
     * Set by configureParameters on each start; captureFrame reads it to decide whether to mirror
     * the picture, so it stays Unspecified until a camera has started.
     */
    private CameraFacing cameraFacing = CameraFacing.Unspecified;

    /**
     * A new listener is created on every startCamera; releaseContext disables it.
     */
    private OrientationEventListener orientationListener;

    /**
     * Combines the sensor's mounting angle with the display rotation to get the degrees for
     * setDisplayOrientation and for rotating captures. Front cameras are mirrored, so the angles
     * are added and the sum negated; back cameras subtract. For a back sensor at 90 with the
     * display at 90 the result is (90-90+360)%360 = 0; for a front sensor at 270 with the display
     * at 0 it is (360-270)%360 = 90.
     */
    protected int getDisplayOrientation(int cameraId) {
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, camInfo);
        // The cast requires context to be an Activity; this also runs on the capture worker
        // thread.
        int rotation = ((Activity) context).getWindowManager().getDefaultDisplay().getRotation();
        // An unexpected rotation value leaves degrees at 0.
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result;
        if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (camInfo.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            // Adding 360 keeps the value non-negative before the modulo, e.g. orientation 0 with
            // degrees 270 gives 90.
            result = (camInfo.orientation - degrees + 360) % 360;
        }
        return result;
    }

    /**
     * Does nothing without an open camera. Exceptions are reported rather than thrown because this
     * also runs from the orientation listener callback.
     */
    protected void updateDisplayOrientation(int cameraid) {
        try {
            if (camera != null) {
                int result = getDisplayOrientation(cameraid);
                camera.setDisplayOrientation(result);
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().sendException("CALocalCamera-107",e);
        }
    }

    /**
     * Does no work; the camera is opened later, by startCamera.
     */
    public LocalCamera() {
    }

    @Override
    public void attachToContainer(FrameLayout frameLayout) {
        this.frameLayout = frameLayout;
        // The preview view is built as soon as a container is known; the camera itself waits for
        // the surface texture.
        createPreviewView();
    }

    protected void createPreviewView() {
        textureView = new TextureView(this.context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        textureView.setLayoutParams(layoutParams);
        this.frameLayout.addView(textureView);
        // The listener is set after the view is added, so onSurfaceTextureAvailable fires once the
        // view has a surface and then starts the camera.
        textureView.setSurfaceTextureListener(this);
    }

    /**
     * Order matters: open, attach the preview texture, configure formats and sizes, apply
     * parameters, start the preview, then read the resulting modes back, signal readiness and
     * begin tracking orientation.
     */
    private void startCamera(SurfaceTexture surface) {

        // Selected picture and preview size
        Camera.Size size;

        // Stored parameters
        Camera.Parameters parameters;

        // Initialized the camera
        if (camera != null) {
            // Guards against opening twice when both startPreview and the surface callback reach
            // this method; releaseContext clears the field so a restart is possible.
            Logger.log("Camera is already initialized. Release first.");
            return;
        }
        camera = openCamera(cameraId);
        if (camera == null) {
            Logger.log("Error initializing the camera device.");
            // On failure ready stays false and onInitialized is never called.
            AnalyticsTracker.getInstance().trackScreen("no_camera");
            return;
        }

        // The surface is available on the texture
        try {
            // A failure here is only printed; setup continues with the camera attached to no
            // surface.
            camera.setPreviewTexture(surface);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Read available image formats from camera
        parameters = camera.getParameters();
        List<Integer> previewFormats = parameters.getSupportedPreviewFormats();
        for (Integer previewFormat : previewFormats) {
            Logger.log("Preview Format: " + getPixelFormatName(previewFormat));
        }
        // NV21 is requested only when listed; otherwise the camera's default preview format stays.
        if (previewFormats.contains(ImageFormat.NV21)) {
            parameters.setPreviewFormat(ImageFormat.NV21);
        } else {
            Logger.log("Image format not supported.");
        }
        List<Integer> pictureFormats = parameters.getSupportedPictureFormats();
        for (Integer pictureFormat : pictureFormats) {
            Logger.log("Picture Format: " + getPixelFormatName(pictureFormat));
        }
        if (pictureFormats.contains(ImageFormat.JPEG)) {
            parameters.setPictureFormat(ImageFormat.JPEG);
        } else {
            Logger.log("Image format not supported.");
        }


        // Choose the picture size, falling back to smaller resolutions
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        // Falls back from UHD (tried only when the project quality is UHDTV) to full HD to HD,
        // stopping at the first non-null match. If all three give null, the camera keeps its
        // default picture size.
        size = null;
        if (this.project.getImageQuality() == Resolutions.VideoQuality.UHDTV) {
            size = PreviewSizeChooser.chooseOptimalSize((int) Resolutions.uhdSize().getWidth(), (int) Resolutions.uhdSize().getHeight(), sizes);
        }
        if (size == null) {
            size = PreviewSizeChooser.chooseOptimalSize((int) Resolutions.fullHdSize().getWidth(), (int) Resolutions.fullHdSize().getHeight(), sizes);
        }
        if (size == null) {
            size = PreviewSizeChooser.chooseOptimalSize((int) Resolutions.hdSize().getWidth(), (int) Resolutions.hdSize().getHeight(), sizes);
        }
        if (size == null) {
            Logger.log("No picture size available.");
        } else {
            Logger.logFormat("Set picture size to %dx%d", size.width, size.height);
            parameters.setPictureSize(size.width, size.height);
        }


        // Set to desired preview size
        sizes = parameters.getSupportedPreviewSizes();
        // The preview target depends only on the DeviceInfo flags and is chosen independently of
        // the picture size picked above.
        if (DeviceInfo.getFullHdSupported()) {
            size = PreviewSizeChooser.chooseOptimalSize((int) Resolutions.fullHdSize().getWidth(), (int) Resolutions.fullHdSize().getHeight(), sizes);
        } else if (DeviceInfo.getHdSupported()) {
            size = PreviewSizeChooser.chooseOptimalSize((int) Resolutions.hdSize().getWidth(), (int) Resolutions.hdSize().getHeight(), sizes);
        } else {
            size = PreviewSizeChooser.chooseOptimalSize((int) Resolutions.sdSize().getWidth(), (int) Resolutions.sdSize().getHeight(), sizes);
        }
        if (size == null) {
            Logger.log("No preview size available.");
        } else {
            Logger.logFormat("Set preview size to %dx%d", size.width, size.height);
            parameters.setPreviewSize(size.width, size.height);
        }

        // Set parameters
        try {
            // All format and size choices are applied in this one call; if it throws, the preview
            // still starts with the camera's defaults.
            camera.setParameters(parameters);
        } catch (Exception ex) {
            Logger.logException(ex);
            AnalyticsTracker.getInstance().sendException("CALocalCamera", ex);
        }

        // Start the preview
        try {
            camera.startPreview();
        } catch (Exception ex) {
            Logger.logException(ex);
            AnalyticsTracker.getInstance().sendException("CALocalCamera-272", ex);
        }
        // Runs after the preview starts so the mode lists are built from the parameters the camera
        // actually accepted.
        configureParameters();

        // Readiness is signalled even when setParameters or startPreview failed above.
        ready = true;
        if (listener != null) {
            listener.onInitialized(0);
        }
        // Sets the initial rotation; afterwards the orientation listener only reacts to changes.
        updateDisplayOrientation(cameraId);

        orientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Sensor ticks are filtered by the display rotation, so the camera is only
                // reconfigured when the screen actually rotates.
                int rotation = ((Activity) context).getWindowManager().getDefaultDisplay().getRotation();
                if (rotation != lastRotation) {
                    lastRotation = rotation;
                    if (camera != null) {
                        updateDisplayOrientation(cameraId);
                    }
                }
            }
        };
        // Without orientation sensing the rotation set during start stays until the next start.
        if (orientationListener.canDetectOrientation()) {
            Logger.log("Can detect orientation");
            orientationListener.enable();
        } else {
            Logger.log("Cannot detect orientation");
            orientationListener.disable();
        }
    }

    /**
     * Last Surface.ROTATION_* value seen by the orientation listener; it starts at 0, which equals
     * ROTATION_0.
     */
    private int lastRotation;

    @Override
    public void releaseContext() {
        if (orientationListener != null) {
            orientationListener.disable();
        }
        ready = false;
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            // Removes every child of the container, including the preview TextureView.
            this.frameLayout.removeAllViews();
        }
    }

    @Override
    public void startPreview() {
        // If the surface already exists the camera starts at once; otherwise the listener is
        // re-registered so startCamera runs when the surface appears.
        if (textureView.isAvailable()) {
            this.startCamera(textureView.getSurfaceTexture());
        } else {
            textureView.setSurfaceTextureListener(this);
        }
    }

    @Override
    public int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    @Override
    public void setCameraId(int cameraId) {
        // Only stores the id; no camera is reopened here.
        this.cameraId = cameraId;
    }

    @Override
    public int getCameraId() {
        return cameraId;
    }

    @Override
    public String getDeviceId() {
        // Returns a constant string, the same for every LocalCamera instance.
        return "6d7184db-ea4e-49fe-80c5-1f59cadefdcc";
    }

    @Override
    public String getDeviceName() {
        // No device name is given; getName supplies the translated display label.
        return null;
    }

    @Override
    public String getName() {
        return Localization.translate("Camera");
    }

    /**
     * Rebuilds the supported focus, exposure and white balance lists from the live parameters and
     * derives the current mode of each. It also records which way the camera faces, which captureFrame()
     * uses to mirror captures.
     */
    private void configureParameters() {

        // Camera facing
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            cameraFacing = CameraFacing.Front;
        } else {
            cameraFacing = CameraFacing.Back;
        }

        // Get parameters
        Camera.Parameters parameters = camera.getParameters();

        // Focus mode
        focusModes = new ArrayList<FocusMode>();
        // Camera FOCUS_MODE_AUTO backs two app modes, Locked and AutoFocus, which differ only in
        // whether setFocusMode triggers a focus pass. If neither auto nor continuous-picture is
        // supported the list is empty and setFocusMode rejects every mode.
        List<String> s = parameters.getSupportedFocusModes();
        if (s.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            this.focusModes.add(FocusMode.Locked);
            this.focusModes.add(FocusMode.AutoFocus);
        }
        if (s.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            this.focusModes.add(FocusMode.ContinuousAutoFocus);
        }
        // A camera in auto mode reads as Locked; every other mode, including fixed or infinity, is
        // reported as ContinuousAutoFocus.
        if (parameters.getFocusMode().compareToIgnoreCase(Camera.Parameters.FOCUS_MODE_AUTO) == 0) {
            this.focusMode = FocusMode.Locked;
        } else {
            this.focusMode = FocusMode.ContinuousAutoFocus;
        }
        this.exposureModes = new ArrayList<ExposureMode>();
        // All three exposure modes depend only on lock support; AutoExposure and
        // ContinuousAutoExposure differ only in how focusAt relocks exposure.
        if (parameters.isAutoExposureLockSupported()) {
            this.exposureModes.add(ExposureMode.Locked);
            this.exposureModes.add(ExposureMode.AutoExposure);
            this.exposureModes.add(ExposureMode.ContinuousAutoExposure);
        }
        if (parameters.getAutoExposureLock()) {
            this.exposureMode = ExposureMode.Locked;
        } else {
            this.exposureMode = ExposureMode.ContinuousAutoExposure;
        }
        whiteBalanceModes = new ArrayList<WhiteBalanceMode>();
        // The lock-based modes come first and the named presets are appended; camera values
        // without a case, such as auto, add nothing.
        if (parameters.isAutoWhiteBalanceLockSupported()) {
            this.whiteBalanceModes.add(WhiteBalanceMode.Locked);
            this.whiteBalanceModes.add(WhiteBalanceMode.AutoWhiteBalance);
            this.whiteBalanceModes.add(WhiteBalanceMode.ContinuousAutoWhiteBalance);
        }
        s = parameters.getSupportedWhiteBalance();
        // A null preset list is treated as empty, leaving only the lock-based modes.
        if (s == null) {
            s = new ArrayList<String>();
        }
        for (String aS : s) {
            switch (aS) {
                case Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT:
                    this.whiteBalanceModes.add(WhiteBalanceMode.Cloudy);
                    break;
                case Camera.Parameters.WHITE_BALANCE_DAYLIGHT:
                    this.whiteBalanceModes.add(WhiteBalanceMode.Daylight);
                    break;
                case Camera.Parameters.WHITE_BALANCE_FLUORESCENT:
                    this.whiteBalanceModes.add(WhiteBalanceMode.Fluorescent);
                    break;
                case Camera.Parameters.WHITE_BALANCE_INCANDESCENT:
                    this.whiteBalanceModes.add(WhiteBalanceMode.Incandescent);
                    break;
                case Camera.Parameters.WHITE_BALANCE_SHADE:
                    this.whiteBalanceModes.add(WhiteBalanceMode.Shade);
                    break;
                case Camera.Parameters.WHITE_BALANCE_TWILIGHT:
                    this.whiteBalanceModes.add(WhiteBalanceMode.Twilight);
                    break;
                case Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT:
                    this.whiteBalanceModes.add(WhiteBalanceMode.Warm_Fluorescent);
                    break;
            }
        }
        // A missing value counts as daylight. Warm fluorescent folds into Fluorescent, and any
        // unlisted value, including auto, falls to the default and reads as Daylight.
        String wb = parameters.getWhiteBalance();
        if (wb == null) {
            wb = "daylight";
        }
        switch (wb) {
            case Camera.Parameters.WHITE_BALANCE_INCANDESCENT:
                this.whiteBalanceMode = WhiteBalanceMode.Incandescent;
                break;
            case Camera.Parameters.WHITE_BALANCE_SHADE:
                this.whiteBalanceMode = WhiteBalanceMode.Shade;
                break;
            case Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT:
                this.whiteBalanceMode = WhiteBalanceMode.Cloudy;
                break;
            case Camera.Parameters.WHITE_BALANCE_FLUORESCENT:
            case Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT:
                this.whiteBalanceMode = WhiteBalanceMode.Fluorescent;
                break;
            case Camera.Parameters.WHITE_BALANCE_TWILIGHT:
                this.whiteBalanceMode = WhiteBalanceMode.Twilight;
                break;
            default:
                this.whiteBalanceMode = WhiteBalanceMode.Daylight;
                break;
        }

        // Output camera params
        Logger.logFormat("Camera: %s", parameters.flatten());
    }

    /**
     * Returns null when the device reports no cameras or when Camera.open throws (for instance
     * with an out-of-range id); the exception is only logged.
     */
    private Camera openCamera(int id) {
        Camera camera = null;
        if (Camera.getNumberOfCameras() == 0) {
            Logger.log("No camera found!");
            return null;
        }

        try {
            camera = Camera.open(id);
        } catch (Exception e) {
            Logger.logException(e);
        }
        return camera;
    }

    @Override
    public void captureFrame() {
        ready = false;
        try {
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(final byte[] data, Camera camera) {
                    // Decoding and rotating run on a new thread, so listener.onFrameCaptured is
                    // called off the main thread.
                    // Read here, while the camera is open: a release clears the shared field.
                    final Camera.Size size = camera.getParameters().getPictureSize();
                    // The decoding thread runs while the preview is stopped after the shot; ready
                    // only returns to true once it finishes.
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bmp;

                            bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                            Logger.logFormat("Got picture %d:%d", bmp.getWidth(), bmp.getHeight());

                            // rotate to correct orientation
                            int rotation = getDisplayOrientation(cameraId);
                            // The rotation is computed from the display at processing time. When
                            // it is 0 on a back camera the decoded bitmap is passed on unchanged.
                            if (rotation != 0 || cameraFacing == CameraFacing.Front) {
                                Matrix matrix = new Matrix();
                                matrix.postRotate(rotation);
                                if (cameraFacing == CameraFacing.Front) {
                                    // preScale puts the horizontal flip before the rotation, so
                                    // front captures are mirrored left-right and then rotated.
                                    matrix.preScale(-1.0f, 1.0f);
                                }
                                // The source rectangle is the configured picture size, and the
                                // matrix swaps the output dimensions for 90 or 270 degrees, e.g.
                                // 1920x1080 rotated by 90 becomes 1080x1920.
                                bmp = Bitmap.createBitmap(bmp, 0, 0, size.width, size.height, matrix, false);
                            }

                            try {
                                // This camera is the callback parameter captured by the runnable,
                                // not the field, so a release that clears the field does not
                                // affect this call.
                                camera.startPreview();
                            } catch (Exception e) {
                                AnalyticsTracker.getInstance().sendException("Error starting camera.", e);
                            }
                            // Reset before delivery so the listener may request the next capture
                            // straight from onFrameCaptured.
                            ready = true;
                            if (listener != null) {
                                listener.onFrameCaptured(bmp);
                            }
                        }
                    });
                    t.start();
                }
            });
        } catch (RuntimeException e) {
            // If takePicture throws, readiness is restored immediately so later captures are still
            // accepted.
            ready = true;
            AnalyticsTracker.getInstance().sendException("Error capture image.", e);
        }
    }

    public float getMinZoom() {
        // Returns 0 whatever the camera state.
        return 0;
    }

    @Override
    public float getMaxZoom() {
        // Without a camera or zoom support the range collapses to the factor 1.
        if (camera == null) {
            Logger.log("No camera!!!");
            return 1;
        }
        if (camera.getParameters().isZoomSupported()) {
            // Maximum index divided by 10, plus 1 as in getZoom: a maximum index of 30 gives 4.0.
            return (float) camera.getParameters().getMaxZoom() / 10.f + 1;
        } else {
            Logger.log("Zoom is not supported");
            return 1;
        }
    }

    @Override
    public float getDefaultZoom() {
        // The factor 1 corresponds to zoom index 0 under the mapping in getZoom.
        return 1;
    }

    @Override
    public float getZoom() {
        if (camera == null) {
            Logger.log("No camera!!!");
            return 1;
        }
        if (camera.getParameters().isZoomSupported()) {
            // The factor is index/10 + 1: index 0 gives 1.0 and index 15 gives 2.5.
            return (float) camera.getParameters().getZoom() / 10.f + 1;
        } else {
            Logger.log("Zoom is not supported");
            return 1;
        }
    }

    @Override
    public void setZoom(float zoomFactor) {
        if (camera == null) {
            Logger.log("No camera!!!");
            return;
        }
        if (!camera.getParameters().isZoomSupported()) {
            Logger.log("Zoom is not supported");
            return;
        }
        // Inverts getZoom's mapping: a factor of 2.5 becomes 1.5 and then index 15. The cast
        // truncates, so 2.57 also gives 15.
        zoomFactor = zoomFactor - 1;
        try {
            Camera.Parameters parameters = camera.getParameters();
            // Values are passed on as computed; anything setParameters rejects ends in the catch
            // below and leaves the zoom unchanged.
            int zoom = (int) ((zoomFactor * 10.f));
            parameters.setZoom(zoom);
            camera.setParameters(parameters);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    @Override
    public float getMinExposureDuration() {
        // Exposure duration is not controlled through this camera API: both bounds are 0 and the
        // setter below ignores its argument.
        return 0;
    }

    @Override
    public float getMaxExposureDuration() {
        return 0;
    }

    @Override
    public void setExposureDuration(float v) {

    }

    // EXPOSURE
    @Override
    public void setExposureMode(ExposureMode exposureMode) {

        // Only modes listed by configureParameters are accepted. The field is updated before the
        // write, so a failed setParameters still changes the reported mode.
        if (this.getExposureModes().contains(exposureMode) == false) {
            Logger.log("Exposure mode not supported.");
            return;
        }
        this.exposureMode = exposureMode;
        try {
            Camera.Parameters parameters = camera.getParameters();
            switch (exposureMode) {
                case AutoExposure:
                case ContinuousAutoExposure:
                    // Only positive compensation is reset to 0; a negative value is kept. Metering
                    // areas from focusAt are cleared so the camera meters the whole frame again.
                    if (parameters.getExposureCompensation() > 0) {
                        parameters.setExposureCompensation(0);
                    }
                    parameters.setMeteringAreas(null);
                    parameters.setAutoExposureLock(false);
                    break;
                case Locked:
                    parameters.setAutoExposureLock(true);
                    break;
            }
            camera.setParameters(parameters);
        } catch (Exception e) {
            Logger.logException(e);
        }

    }

    @Override
    public int getMinExposureCompensation() {
        // These read the live parameters and require an open camera.
        return camera.getParameters().getMinExposureCompensation();
    }

    @Override
    public int getMaxExposureCompensation() {
        return camera.getParameters().getMaxExposureCompensation();
    }

    @Override
    public float getExposureCompensation() {
        return camera.getParameters().getExposureCompensation();
    }

    @Override
    public void setExposureCompensation(float value) {
        try {
            Camera.Parameters parameters = camera.getParameters();
            // The fraction is truncated toward zero: 1.7 becomes 1 and -1.7 becomes -1. Values are
            // compensation steps within the min..max range above.
            parameters.setExposureCompensation((int) value);
            camera.setParameters(parameters);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    // WHITE BALANCE
    @Override
    public List<WhiteBalanceMode> getWhiteBalanceModes() {
        // Returns the list built by configureParameters itself, not a copy.
        return whiteBalanceModes;
    }

    @Override
    public void setWhiteBalanceMode(WhiteBalanceMode whiteBalance) {
        if (this.getWhiteBalanceModes().contains(whiteBalance) == false) {
            Logger.log("Whitebalance mode not supported.");
            return;
        }
        this.whiteBalanceMode = whiteBalance;

        try {
            // Any running focus pass is cancelled before white balance is changed; a failure is
            // only logged.
            camera.cancelAutoFocus();
        } catch (Exception e) {
            Logger.logException(e);
        }

        try {
            switch (whiteBalance) {
                // Locked and the two auto modes only toggle the white balance lock; a named preset
                // sets the camera's white balance and leaves the lock as it was.
                case Locked:
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setAutoWhiteBalanceLock(true);
                    camera.setParameters(parameters);
                    break;
                case AutoWhiteBalance:
                case ContinuousAutoWhiteBalance:
                    parameters = camera.getParameters();
                    parameters.setAutoWhiteBalanceLock(false);
                    camera.setParameters(parameters);
                    break;
                default:
                    // A mode with no preset mapping leaves s null, and nothing is written.
                    String s = null;
                    switch (whiteBalance) {
                        case Cloudy:
                            s = Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT;
                            break;
                        case Fluorescent:
                            s = Camera.Parameters.WHITE_BALANCE_FLUORESCENT;
                            break;
                        case Incandescent:
                            s = Camera.Parameters.WHITE_BALANCE_INCANDESCENT;
                            break;
                        case Shade:
                            s = Camera.Parameters.WHITE_BALANCE_SHADE;
                            break;
                        case Warm_Fluorescent:
                            s = Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT;
                            break;
                        case Daylight:
                            s = Camera.Parameters.WHITE_BALANCE_DAYLIGHT;
                            break;
                        case Twilight:
                            s = Camera.Parameters.WHITE_BALANCE_TWILIGHT;
                            break;
                    }
                    if (s != null) {
                        parameters = camera.getParameters();
                        parameters.setWhiteBalance(s);
                        camera.setParameters(parameters);
                    }
                    break;
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    // FOCUS
    @Override
    public void setFocusMode(FocusMode focusMode) {
        // Rejects modes missing from the list built by configureParameters; the field is updated
        // before the camera is changed.
        if (this.getFocusModes().contains(focusMode) == false) {
            Logger.log("Focus mode not supported.");
            return;
        }
        this.focusMode = focusMode;
        try {
            camera.cancelAutoFocus();
        } catch (Exception e) {
        }

        try {
            Camera.Parameters parameters = camera.getParameters();
            switch (focusMode) {
                case AutoFocus:
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    break;
                case Locked:
                    // Locked uses the same camera mode as AutoFocus; the difference is that no
                    // focus pass is started below.
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    break;
                case ContinuousAutoFocus:
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    // Continuous focus drops the focus areas focusAt may have set.
                    parameters.setFocusAreas(null);
                    break;
            }

            camera.setParameters(parameters);

            if (focusMode != FocusMode.Locked) {
                // Starts one focus pass for AutoFocus and ContinuousAutoFocus. On success the
                // callback checks the field at that moment and re-applies FOCUS_MODE_AUTO only if
                // the mode is still AutoFocus.
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        if (success) {
                            if (LocalCamera.this.focusMode == FocusMode.AutoFocus) {
                                Camera.Parameters params = LocalCamera.this.camera.getParameters();
                                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                                LocalCamera.this.camera.setParameters(params);
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public boolean focusAt(Point2 focus) {

        try {

            if (this.focusMode == FocusMode.Locked) {
                return false;
            }

            try {
                camera.cancelAutoFocus();
            } catch (Exception e) {
                Logger.logException(e);
            }

            Camera.Parameters parameters = camera.getParameters();
            Logger.logFormat("FocusMode: %s ExpL:%s WBL:%s",
                    parameters.getFocusMode(),
                    parameters.getAutoExposureLock() ? "yes" : "no",
                    parameters.getAutoWhiteBalanceLock() ? "yes" : "no");

            /* #1 set correct focus mode for auto-focus */
            if (this.focusMode == FocusMode.AutoFocus) {
                // AutoFocus forces FOCUS_MODE_AUTO when supported, since a focus pass needs it.
                if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }

            // camera works with a coordinate system that is [-1000, 1000]
            // with the upper left corner as [-1000, -1000]

            // We know (from before) what touch x,y are, we now need to translate that into camera space
            int fx = (int) ((focus.getX() - 0.5) * 2000.0);
            int fy = (int) ((focus.getY() - 0.5) * 2000.0);

            // The centre (0.5, 0.5) maps to (0, 0). A tap at (0.75, 0.25) gives fx=500 and
            // fy=-500, so the area spans (450,-550) to (550,-450), 100 units per side.
            Rect focusRect = new Rect(
                    fx - 50,
                    fy - 50,
                    fx + 50,
                    fy + 50);
            // Near an edge the area shrinks instead of shifting: a tap at (1.0, 0.0) gives
            // (950,-1050,1050,-950), clamped to (950,-1000,1000,-950).
            focusRect = clampRect(focusRect);

            List<Camera.Area> focusList = new ArrayList<Camera.Area>();
            // One area at the maximum weight 1000 serves both focus and metering.
            Camera.Area focusArea = new Camera.Area(focusRect, 1000);
            focusList.add(focusArea);

            // Each list is only set when the camera supports at least one area of that kind.
            if (parameters.getMaxNumFocusAreas() > 0) {
                Logger.logFormat("Focus to %s", focusRect.toString());
                parameters.setFocusAreas(focusList);
            }
            if (parameters.getMaxNumMeteringAreas() > 0) {
                parameters.setMeteringAreas(focusList);
            }

            // In AutoExposure mode exposure is unlocked so the new metering area takes effect,
            // then relocked in the callback once focus succeeds. ContinuousAutoExposure is never
            // locked here.
            if (this.exposureMode == ExposureMode.AutoExposure) {
                if (parameters.isAutoExposureLockSupported()) {
                    parameters.setAutoExposureLock(false);
                }
            }
            camera.setParameters(parameters);

            // A fixed-focus camera still gets the metering area, but no focus pass; in
            // AutoExposure mode exposure is locked right away instead of after focusing.
            if (parameters.getFocusMode().compareTo(Camera.Parameters.FOCUS_MODE_FIXED) == 0) {
                Logger.log("Autofocus not supported.");
                if (this.exposureMode == ExposureMode.AutoExposure) {
                    if (parameters.isAutoExposureLockSupported()) {
                        parameters.setAutoExposureLock(true);
                        camera.setParameters(parameters);
                    }
                }
                return false;
            }

            // The callback reads the current modes and parameters when it runs, not those captured
            // here, and changes nothing when focusing fails.
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {

                    if (success) {
                        Logger.log("auto focus sucess");

                        Camera.Parameters params = LocalCamera.this.camera.getParameters();

                        if (exposureMode == ExposureMode.AutoExposure) {
                            if (params.isAutoExposureLockSupported()) {
                                params.setAutoExposureLock(true);
                            }
                        }

                        if (focusMode == FocusMode.AutoFocus) {
                            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                            }
                        }

                        LocalCamera.this.camera.setParameters(params);
                    }
                }
            });
            // True means the pass has started; success is only seen in the callback.
            return true;

        } catch (Exception ex) {
            Logger.logException(ex);
        }
        return false;
    }

    /**
     * Clamps each edge to the camera's -1000..1000 space and modifies the given Rect in place.
     */
    private Rect clampRect(Rect rect) {
        rect.left = Math.max(rect.left, -1000);
        rect.right = Math.min(rect.right, 1000);
        rect.top = Math.max(rect.top, -1000);
        rect.bottom = Math.min(rect.bottom, 1000);
        return rect;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The main way the camera starts: startCamera needs a SurfaceTexture for the preview.
        this.startCamera(surface);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false leaves releasing the SurfaceTexture to the app under TextureView's
        // contract; the camera is only stopped by releaseContext.
        return false;
    }

    /**
     * Nothing to do here: preview rotation follows the orientation listener, not surface size
     * changes.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    // utility functions for debug purpose

    private String getPixelFormatName(int nex) {
        // Only used to name formats in startCamera's log lines; an unlisted format gives null,
        // which string concatenation logs as "null".
        String cameraFormatStr;

        switch (nex) {
            case ImageFormat.NV21:
                cameraFormatStr = "PIXEL_FORMAT_YUV420SP";
                break;
            case ImageFormat.RGB_565:
                cameraFormatStr = "PIXEL_FORMAT_RGB565";
                break;
            case ImageFormat.YV12:
                cameraFormatStr = "PIXEL_FORMAT_YUV420P";
                break;
            case ImageFormat.YUY2:
                cameraFormatStr = "PIXEL_FORMAT_YUV422I";
                break;
            case ImageFormat.NV16:
                cameraFormatStr = "PIXEL_FORMAT_YUV422SP";
                break;
            case ImageFormat.JPEG:
                cameraFormatStr = "PIXEL_FORMAT_JPEG";
                break;
            default:
                cameraFormatStr = null;
                break;
        }
        return cameraFormatStr;
    }
}
