/*
 * Presents a networked camera, reached over HTTP at baseUrl, as a CaptureSource. attachToContainer
 * adds a preview ImageView and a no-camera icon to the container, then starts a worker thread.
 * That thread fetches /status, copies the reply into fields through applyStatus, sets ready, and
 * starts a loop that polls /preview about every 100 ms. Each setter sends a GET command on its own
 * thread, and the JSON reply goes back through applyStatus, so getters return what the remote last
 * reported, not what was last requested. captureFrame requests one full-size image and pauses
 * preview polling while the request runs.
 */
package com.welvilin.stopmotionstudio.capture.remotecamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welvilin.stopmotionstudio.capture.CaptureSource;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.files.Point2;
import com.welvilin.stopmotionstudio.files.Resolutions;
import com.welvilin.stopmotionstudio.files.Size2D;
import com.welvilin.stopmotionstudiopro.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteCameraDevice extends CaptureSource {

    /**
     * The preview loop checks this flag between iterations. releaseContext sets it to end the
     * loop, and attachToContainer and resume clear it.
     */
    private boolean liveImageStopped;
    /**
     * Non-null while a preview loop thread exists. startLiveImageLoop refuses to start a second
     * loop, and releaseContext clears the reference so a later start can create a new thread.
     */
    private Thread liveImageThread;
    /**
     * This value is used only by the no-argument constructor. Discovery passes a base URL built
     * from the resolved host and port.
     */
    String baseUrl = "http://192.168.0.56";
    private String serviceName;
    private ImageView previewView;
    private ImageView noCameraView;

    /**
     * Each min, max and current group is filled by applyStatus and reset to 0 when any one key of
     * its group is missing from the reply.
     */
    private double minISO;
    private double maxISO;
    private double currentISO;

    private double minExposureDuration;
    private double maxExposureDuration;
    private double currentExposureDuration;

    private double minFocusLensPosition;
    private double maxFocusLensPosition;
    private double currentFocusLensPosition;

    private double minExposureTargetBias;
    private double exposureTargetBiasMax;
    private double exposureTargetBias;

    /**
     * Starts at 1 and falls back to 1, not 0, when the reply lacks the zoom keys.
     */
    private double maxZoomFactor = 1;
    private double zoomFactor;

    private double minWhiteBalanceGains;
    private double maxWhiteBalanceGains;
    private double whiteBalanceGains;

    /**
     * Taken from the reply's zoomFactors array, or from the base presets when that key is absent.
     * It stays null until the first status reply is applied.
     */
    private List<Double> zoomFactors;

    /**
     * Raw position number from the remote. getCameraId turns it into an index only when no device
     * count is reported.
     */
    private int cameraPosition;

    /**
     * Set by captureFrame and cleared in its finally block. While it is true, the preview loop
     * only sleeps.
     */
    private boolean capturing;

    private boolean multipleCaptureDevicesAvailable;
    /**
     * When this is greater than 0, getCameraCount and getCameraId use it and the current device
     * number, and ignore the boolean flag and cameraPosition.
     */
    private int numberOfCaptureDevices = 0;
    private int currentCaptureDeviceNumber = 0;
    private List<String> captureDeviceNames;

    RemoteCameraDevice() {
    }

    RemoteCameraDevice(String baseUrl, String serviceName) {
        this.baseUrl = baseUrl;
        this.serviceName = serviceName;
    }

    /**
     * Reads one character at a time until end of stream. The BufferedReader that fetchJson wraps
     * around the stream keeps each read from going straight to the network.
     */
    private static String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        int cp;
        while ((cp = rd.read()) != -1) {
            sb.append((char) cp);
        }
        return sb.toString();
    }

    /**
     * Opens the URL with default timeouts, decodes the body as UTF-8 and parses it as one JSON
     * object. A body that is not an object throws JSONException, and try-with-resources closes the
     * stream even when parsing fails.
     */
    private static JSONObject fetchJson(String url) throws IOException, JSONException {
        URL u = new URL(url);

        try (InputStream is = u.openStream()) {
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            String jsonText = readAll(rd);
            return new JSONObject(jsonText);
        }
    }

    @Override
    public void attachToContainer(FrameLayout view) {
        Logger.logFormat("Init capture device. %d-%d", view.getWidth(), view.getHeight());

        // The preview fills the container on a black background, and CENTER_CROP scales each frame
        // to cover the whole view.
        previewView = new ImageView(context);
        view.addView(previewView);
        previewView.setBackgroundColor(Color.BLACK);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        previewView.setLayoutParams(layoutParams);
        previewView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // The status thread changes views only through runOnUiThread. This method runs on the UI
        // thread, so those posted updates run after noCameraView below has been created.
        startRemoteCamera();

        // Added after the preview so it draws on top, centred at its own size. It stays visible
        // until the first decodable frame arrives.
        noCameraView = new ImageView(context);
        view.addView(noCameraView);
        FrameLayout.LayoutParams layoutNoParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        noCameraView.setLayoutParams(layoutNoParams);
        noCameraView.setImageResource(R.drawable.no_camera_icon);

        liveImageStopped = false;

        // Reports camera 0 right away. Once the status reply arrives, onInitialized is called
        // again with the remote's reported position.
        if (listener != null) listener.onInitialized(0);
    }

    private void startRemoteCamera() {
        Logger.logFormat("Start remote camera at %s", baseUrl);

        // Network calls must stay off the UI thread. If the status fetch or parse fails, the
        // exception is only logged, ready is not set, and no preview loop starts.
        Thread initialThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = fetchJson(baseUrl + "/status");

                    applyStatus(json);

                    // ready is set only after the status values have been applied, so callers that
                    // check it see filled ranges.
                    ready = true;

                    if (listener != null) ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onInitialized(cameraPosition);
                        }
                    });

                    // Runs on this worker thread, and returns at once if a loop thread already
                    // exists.
                    startLiveImageLoop();

                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        });
        initialThread.start();
    }

    /**
     * Copies a status or command reply into fields. Missing flags, modes and device info keep
     * their earlier values, while a missing range group is set to 0. Any exception, such as a
     * wrong type or an enum index out of range, is logged and stops the remaining keys from being
     * applied. Keys handled before it stay applied.
     */
    private void applyStatus(JSONObject json) {
        try {
            // Focus control counts as supported only when both locked focus and continuous
            // autofocus are reported true. The same rule holds for the two flags that follow.
            if (json.has("AVCaptureFocusModeLocked") && json.has("AVCaptureFocusModeContinuousAutoFocus"))
                hasFocusControl = json.getBoolean("AVCaptureFocusModeLocked")
                        && json.getBoolean("AVCaptureFocusModeContinuousAutoFocus");

            if (json.has("AVCaptureExposureModeLocked") && json.has("AVCaptureExposureModeContinuousAutoExposure"))
                hasIsoControl = json.getBoolean("AVCaptureExposureModeLocked")
                        && json.getBoolean("AVCaptureExposureModeContinuousAutoExposure");

            if (json.has("AVCaptureWhiteBalanceModeLocked") && json.has("AVCaptureWhiteBalanceModeContinuousAutoWhiteBalance"))
                hasExposureControl = json.getBoolean("AVCaptureWhiteBalanceModeLocked")
                        && json.getBoolean("AVCaptureWhiteBalanceModeContinuousAutoWhiteBalance");


            // The integer is used as an ordinal into the enum, so the enum order must match the
            // remote's numbering. An index outside values() throws, and the catch below handles
            // it.
            if (json.has("AVCaptureFocusMode"))
                this.focusMode = FocusMode.values()[json.getInt("AVCaptureFocusMode")];

            if (json.has("AVCaptureExposureMode"))
                this.exposureMode = ExposureMode.values()[json.getInt("AVCaptureExposureMode")];

            if (json.has("AVCaptureWhiteBalanceMode"))
                this.whiteBalanceMode = WhiteBalanceMode.values()[json.getInt("AVCaptureWhiteBalanceMode")];

            if (json.has("AVCaptureDevicePosition"))
                this.cameraPosition = json.getInt("AVCaptureDevicePosition");

            if (json.has("MULTIPLE_CAPTURE_DEVICE_AVAILABLE"))
                this.multipleCaptureDevicesAvailable =
                        json.getBoolean("MULTIPLE_CAPTURE_DEVICE_AVAILABLE");

            if (json.has("numberOfAvailableCaptureDevices"))
                this.numberOfCaptureDevices =
                        json.getInt("numberOfAvailableCaptureDevices");

            if (json.has("currentCaptureDeviceNumber"))
                this.currentCaptureDeviceNumber =
                        json.getInt("currentCaptureDeviceNumber");

            if (json.has("captureDeviceNames")) {
                JSONArray deviceNames = json.getJSONArray("captureDeviceNames");
                List<String> deviceNameList = new ArrayList<>();
                for (int i = 0; i < deviceNames.length(); i++) {
                    String deviceName = deviceNames.getString(i);
                    deviceNameList.add(deviceName);
                }
                this.captureDeviceNames = deviceNameList;
            }

            // Example: a reply with maxISO and minISO but no currentISO sets all three values to
            // 0.
            if (json.has("maxISO") && json.has("minISO") && json.has("currentISO")) {
                maxISO = json.getInt("maxISO");
                minISO = json.getInt("minISO");
                currentISO = json.getDouble("currentISO");
            } else {
                minISO = maxISO = currentISO = 0;
            }

            if (json.has("maxExposureDuration") && json.has("minExposureDuration") && json.has("currentExposureDuration")) {
                maxExposureDuration = json.getDouble("maxExposureDuration");
                minExposureDuration = json.getDouble("minExposureDuration");
                currentExposureDuration = json.getDouble("currentExposureDuration");
            } else {
                minExposureDuration = maxExposureDuration = currentExposureDuration = 0;
            }

            if (json.has("minExposureTargetBias") && json.has("maxExposureTargetBias") && json.has("exposureTargetBias")) {
                minExposureTargetBias = json.getDouble("minExposureTargetBias");
                exposureTargetBiasMax = json.getDouble("maxExposureTargetBias");
                exposureTargetBias = json.getDouble("exposureTargetBias");
            } else {
                minExposureTargetBias = exposureTargetBiasMax = exposureTargetBias = 0;
            }

            if (json.has("maxFocusLensPosition") && json.has("minFocusLensPosition") && json.has("currentFocusLensPosition")) {
                maxFocusLensPosition = json.getDouble("maxFocusLensPosition");
                minFocusLensPosition = json.getDouble("minFocusLensPosition");
                currentFocusLensPosition = json.getDouble("currentFocusLensPosition");
            } else {
                maxFocusLensPosition = minFocusLensPosition = currentFocusLensPosition = 0;
            }

            // Example: a reply with currentZoomFactor but no maxZoomFactor gives zoom 0 and
            // maximum 1.
            if (json.has("currentZoomFactor") && json.has("maxZoomFactor")) {
                zoomFactor = json.getDouble("currentZoomFactor");
                maxZoomFactor = json.getDouble("maxZoomFactor");
            } else {
                zoomFactor = 0;
                maxZoomFactor = 1;
            }
            if (json.has("minWhitebalanceGains") &&
                    json.has("maxWhitebalanceGains") &&
                    json.has("currentWhitebalanceGains")) {
                minWhiteBalanceGains = json.getDouble("minWhitebalanceGains");
                maxWhiteBalanceGains = json.getDouble("maxWhitebalanceGains");
                whiteBalanceGains = json.getDouble("currentWhitebalanceGains");
            } else {
                minWhiteBalanceGains = 0;
                maxWhiteBalanceGains = 0;
                whiteBalanceGains = 0;
            }


            // A present but empty array gives an empty list, not the base presets.
            if (json.has("zoomFactors")) {
                JSONArray zoomFactors = json.getJSONArray("zoomFactors");
                this.zoomFactors = new ArrayList<>();
                if (zoomFactors != null) {
                    for (int i = 0; i < zoomFactors.length(); i++) {
                        this.zoomFactors.add(zoomFactors.getDouble(i));
                    }
                }
            } else {
                // Use standard zoom values.
                this.zoomFactors = super.getZoomPresets();
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    private void startLiveImageLoop() {
        Logger.logFormat("Start liveImageRunLoop at %s", baseUrl);
        if (liveImageThread != null) {
            Logger.log("Image thread is already running.");
            return;
        }
        liveImageThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int errorCount = 0;

                // Each pass sleeps 100 ms, then fetches one preview image, with 3-second connect
                // and read timeouts to limit how long a stalled camera blocks the loop. The
                // interrupt from releaseContext ends a sleep with an exception, which the catch
                // below handles, and the flag then stops the loop.
                while (!liveImageStopped) {
                    try {
                        // While a capture is running the preview is not polled.
                        if (capturing) {
                            Thread.sleep(100);
                            continue;
                        }

                        Thread.sleep(100);

                        URL url = new URL(baseUrl + "/preview");
                        URLConnection connection = url.openConnection();
                        connection.setConnectTimeout(3000);
                        connection.setReadTimeout(3000);

                        InputStream is = connection.getInputStream();
                        // decodeStream returns null for data it cannot decode. That is not treated
                        // as an error: the error count is reset and the UI update below does
                        // nothing.
                        final Bitmap frame = BitmapFactory.decodeStream(is);
                        is.close();

                        errorCount = 0;

                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Showing a frame hides the no-camera icon, which stays hidden
                                // until a later fetch fails.
                                if (frame != null) {
                                    previewView.setImageBitmap(frame);
                                    noCameraView.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                    } catch (Exception e) {
                        // Any failure, including a timeout or an interrupt, is logged and makes
                        // the no-camera icon visible. The next successful fetch resets errorCount.
                        Logger.logException(e);
                        Logger.log("Error no connection.");
                        errorCount++;
                        if (errorCount == 10) {
                            showNoCameraIcon();
                        }
                        showNoCameraIcon();
                    }
                }
            }
        });
        liveImageThread.start();
    }

    /**
     * Views may only be changed on the UI thread, so callers from the worker threads post the
     * change.
     */
    private void showNoCameraIcon() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                noCameraView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void releaseContext() {
        // The flag ends the loop after its current pass, and interrupt cuts short a sleep.
        // Clearing the reference lets resume start a new loop thread.
        liveImageStopped = true;
        if (liveImageThread != null) {
            liveImageThread.interrupt();
            liveImageThread = null;
        }
    }

    /**
     * Fetches status again, and the status thread then starts a new preview loop. If
     * releaseContext was not called first, the existing thread blocks a second loop, but the
     * status is still fetched and onInitialized is sent again.
     */
    public void resume() {
        liveImageStopped = false;
        startRemoteCamera();
    }

    @Override
    public int getCameraCount() {
        // Example: with no device count and the multiple-devices flag true, this reports 2
        // cameras.
        if (numberOfCaptureDevices > 0) {
            return numberOfCaptureDevices;
        } else {
            return multipleCaptureDevicesAvailable ? 2 : 1;
        }
    }

    @Override
    public void setCameraId(int newcamera) {
        // The index is sent as the position parameter. The local camera state changes only when
        // the reply is applied.
        String command = String.format(Locale.US, "switchcamera?position=%d", newcamera);
        sendCommand(command);
    }

    @Override
    public int getCameraId() {
        // Example: with no device count, position 1 maps to index 0, and any other position maps
        // to 1.
        if (numberOfCaptureDevices > 0) {
            return currentCaptureDeviceNumber;
        } else {
            return cameraPosition == 1 ? 0 : 1;
        }
    }

    @Override
    public String getCameraName(int index) {
        // Returns null when no names were reported or the index is past the end of the list.
        if (captureDeviceNames != null) {
            if(captureDeviceNames.size() > index) {
                return captureDeviceNames.get(index);
            }
        }
        return null;
    }

    @Override
    public void captureFrame() {
        ready = false;
        // capturing pauses preview polling until the capture request ends. The finally block
        // restores ready and clears capturing on success and failure alike.
        capturing = true;

        // Requests the UHD size for UHDTV projects and full HD for every other quality. The sizes
        // are cast to int for the query.
        final Size2D size = (this.project.getImageQuality() == Resolutions.VideoQuality.UHDTV)
                ? Resolutions.uhdSize() : Resolutions.fullHdSize();

        new Thread(new Runnable() {
            @Override
            public void run() {
                int width = (int) size.getWidth();
                int height = (int) size.getHeight();

                // Example: width 1280 and height 720 give baseUrl/capture?Width=1280&Height=720.
                String captureURL = baseUrl + "/capture?"
                        + String.format(Locale.US, "Width=%d&Height=%d", width, height);

                try {

                    URL url = new URL(captureURL);
                    // No timeouts are set here, so a stalled capture keeps capturing true, and the
                    // preview paused, until the connection ends by itself.
                    URLConnection connection = url.openConnection();
                    InputStream is = connection.getInputStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(is);
                    is.close();

                    if (listener != null) ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A reply that cannot be decoded gives a null bitmap, and nothing is
                            // delivered to the listener.
                            if (bitmap != null) listener.onFrameCaptured(bitmap);
                        }
                    });

                } catch (Exception e) {
                    Logger.logException(e);
                } finally {
                    capturing = false;
                    ready = true;
                }
            }
        }).start();
    }

    @Override
    public boolean focusAt(Point2 p) {
        // Locale.US keeps the decimal point as a period. %f prints six decimals, so 0.5 is sent as
        // 0.500000.
        String captureURL = String.format(Locale.US, "focusatpoint?X=%f&Y=%f", p.getX(), p.getY());
        sendCommand(captureURL);
        return true;
    }

    /**
     * Each command is a GET of baseUrl/command on a new thread, and the reply is applied as
     * status. Separate commands run on separate threads, so their replies can be applied in any
     * order. A failure only prints a stack trace.
     */
    private void sendCommand(final String command) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = fetchJson(baseUrl + "/" + command);
                    applyStatus(json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    @Override
    public WhiteBalanceMode getWhiteBalanceMode() {
        // Picks the preset whose key is nearest to whiteBalanceGains, starting from 3000. Example:
        // gains of 5400 are 400 from 5000 and 600 from 6000, so Fluorescent is returned.
        Map<Integer, WhiteBalanceMode> presets = whiteBalancePresets();
        int minKey = 3000;
        for (Integer key : presets.keySet()) {
            if (Math.abs(whiteBalanceGains - (double) key) < Math.abs((double) minKey - whiteBalanceGains)) {
                minKey = key;
            }
        }
        return presets.get(minKey);
    }

    private Map<Integer, WhiteBalanceMode> whiteBalancePresets() {
        // A new map is built on each call, with keys 1000 apart from 3000 to 8000.
        Map<Integer, WhiteBalanceMode> result = new HashMap<>();
        result.put(3000, WhiteBalanceMode.Incandescent);
        result.put(4000, WhiteBalanceMode.Sunrise);
        result.put(5000, WhiteBalanceMode.Fluorescent);
        result.put(6000, WhiteBalanceMode.Daylight);
        result.put(7000, WhiteBalanceMode.Overcast);
        result.put(8000, WhiteBalanceMode.Cloudy);
        return result;
    }

    @Override
    public List<WhiteBalanceMode> getWhiteBalanceModes() {
        List<WhiteBalanceMode> result = new ArrayList<>();
        Map<Integer, WhiteBalanceMode> presets = whiteBalancePresets();
        // The TreeSet sorts the keys ascending, so modes come out in key order. Example: a range
        // of 3500 to 6500 gives Sunrise, Fluorescent and Daylight. The default zero range gives an
        // empty list.
        TreeSet<Integer> keys = new TreeSet<>(presets.keySet());
        for (Integer key : keys) {
            if (key >= minWhiteBalanceGains &&  key <= maxWhiteBalanceGains) {
                result.add(presets.get(key));
            }
        }
        return result;
    }

    @Override
    public void setWhiteBalanceMode(WhiteBalanceMode whiteBalanceMode) {
        // Auto, Locked and Continuous send mode numbers 1, 0 and 2. A preset sends its map key as
        // the gains value, for example Daylight sends gains=6000.000000, and a mode not in the map
        // sends nothing.
        switch (whiteBalanceMode) {
            case AutoWhiteBalance:
                this.sendCommand(String.format(Locale.US, "whitebalancemode?AVCaptureWhiteBalanceMode=%d", 1));
                return;
            case Locked:
                this.sendCommand(String.format(Locale.US, "whitebalancemode?AVCaptureWhiteBalanceMode=%d", 0));
                return;
            case ContinuousAutoWhiteBalance:
                this.sendCommand(String.format(Locale.US, "whitebalancemode?AVCaptureWhiteBalanceMode=%d", 2));
                return;
            default:
                Map<Integer, WhiteBalanceMode> presets = whiteBalancePresets();
                for (Integer key : presets.keySet()) {
                    if (Objects.equals(presets.get(key), whiteBalanceMode)) {
                        this.sendCommand(String.format(Locale.US, "setWhiteBalanceGains?gains=%f", (float) (int) key));
                        break;
                    }
                }
        }
    }

    @Override
    public int getMinExposureCompensation() {
        // The cast truncates toward zero, so a bias of -2.5 becomes -2.
        return (int) minExposureTargetBias;
    }

    @Override
    public int getMaxExposureCompensation() {
        return (int) exposureTargetBiasMax;
    }

    @Override
    public float getExposureCompensation() {
        return (float) exposureTargetBias;
    }

    @Override
    public void setExposureCompensation(float bias) {
        String captureURL = String.format(Locale.US, "changeExposureTargetBiasTo?bias=%f", bias);
        sendCommand(captureURL);
    }

    @Override
    public int getMinIso() {
        return (int) minISO;
    }

    @Override
    public int getMaxIso() {
        return (int) maxISO;
    }

    @Override
    public float getIso() {
        return (float) currentISO;
    }

    @Override
    public void setIso(float iso) {
        // Custom exposure mode is requested first. The two commands go out on separate threads, so
        // this code does not fix the order in which the remote receives them.
        setExposureMode(ExposureMode.Custom);
        String captureURL = String.format(Locale.US, "setISO?iso=%f", iso);
        sendCommand(captureURL);
    }

    @Override
    public List<ExposureMode> getExposureModes() {
        // The inherited exposureModes list is rebuilt on each call from hasIsoControl, the flag
        // that applyStatus last set.
        exposureModes = new ArrayList<>();
        if (hasIsoControl) {
            exposureModes.add(ExposureMode.Locked);
            exposureModes.add(ExposureMode.ContinuousAutoExposure);
            exposureModes.add(ExposureMode.AutoExposure);
        } else {
            exposureModes.add(ExposureMode.ContinuousAutoExposure);
        }
        return exposureModes;
    }

    @Override
    public void setExposureMode(ExposureMode exposureMode) {
        // Modes map to numbers 0 to 3, and any other mode sends nothing.
        switch (exposureMode) {
            case AutoExposure:
                this.sendCommand(String.format(Locale.US, "exposuremode?AVCaptureExposureMode=%d", 1));
                break;
            case Locked:
                this.sendCommand(String.format(Locale.US, "exposuremode?AVCaptureExposureMode=%d", 0));
                break;
            case ContinuousAutoExposure:
                this.sendCommand(String.format(Locale.US, "exposuremode?AVCaptureExposureMode=%d", 2));
                break;
            case Custom:
                this.sendCommand(String.format(Locale.US, "exposuremode?AVCaptureExposureMode=%d", 3));
                break;
        }
    }

    @Override
    public float getMinExposureDuration() {
        return (float) minExposureDuration;
    }

    @Override
    public float getMaxExposureDuration() {
        return (float) maxExposureDuration;
    }

    @Override
    public float getExposureDuration() {
        return (float) currentExposureDuration;
    }

    @Override
    public void setExposureDuration(float correspondingDurationInSeconds) {
        // As in setIso, the switch to custom mode and the duration value are sent as two separate
        // commands.
        setExposureMode(ExposureMode.Custom);
        String captureURL = String.format(Locale.US, "setExposureDuration?duration=%f", correspondingDurationInSeconds);
        sendCommand(captureURL);
    }

    @Override
    public void setFocusMode(FocusMode focusMode) {
        // Locked, AutoFocus and ContinuousAutoFocus map to 0, 1 and 2, and any other mode sends
        // nothing.
        switch (focusMode) {
            case Locked:
                this.sendCommand(String.format(Locale.US, "focusmode?AVCaptureFocusMode=%d", 0));
                break;
            case AutoFocus:
                this.sendCommand(String.format(Locale.US, "focusmode?AVCaptureFocusMode=%d", 1));
                break;
            case ContinuousAutoFocus:
                this.sendCommand(String.format(Locale.US, "focusmode?AVCaptureFocusMode=%d", 2));
                break;
        }
    }

    @Override
    public float getMinFocusDistance() {
        // The focus distance getters return the remote's lens position values unchanged.
        return (float) minFocusLensPosition;
    }

    @Override
    public float getMaxFocusDistance() {
        return (float) maxFocusLensPosition;
    }

    @Override
    public float getFocusDistance() {
        return (float) currentFocusLensPosition;
    }

    @Override
    public void setFocusDistance(float lensPosition) {
        String captureURL = String.format(Locale.US, "setLensPosition?position=%f", lensPosition);
        sendCommand(captureURL);
    }

    @Override
    public float getMaxZoom() {
        return (float) maxZoomFactor;
    }

    @Override
    public float getZoom() {
        return (float) zoomFactor;
    }

    @Override
    public void setZoom(float factor) {
        String captureURL = String.format(Locale.US, "setZoomFactor?zoom=%f", factor);
        sendCommand(captureURL);
    }

    @Override
    public List<Double> getZoomPresets() {
        // Null until the first status reply has been applied.
        return zoomFactors;
    }

    @Override
    public String getDeviceId() {
        // The base URL serves as the device id, so each distinct host and port pair gives a
        // distinct id.
        return baseUrl;
    }

    @Override
    public String getName() {
        return serviceName;
    }

    @Override
    public SourceType getSourceType() {
        return SourceType.RemoteCamera;
    }

    @Override
    public String getDeviceName() {
        // Every remote camera returns this same constant, unlike getName, which returns the
        // discovered service name.
        return "stopmotion_remotecamera";
    }
}
