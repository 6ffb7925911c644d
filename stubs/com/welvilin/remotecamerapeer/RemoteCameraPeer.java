// Stand-in for the remote camera on another device (an app that serves its camera over HTTP): it
// answers the remote camera protocol on 127.0.0.1 from a picture and camera state that it holds.
// /status and every command answer with the whole status; /preview and /capture answer with the picture.
package com.welvilin.remotecamerapeer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class RemoteCameraPeer {

    /** Command path, its query parameter, and the status key it sets. */
    private static final String[][] COMMANDS = {
            {"/switchcamera", "position", "currentCaptureDeviceNumber"},
            {"/setISO", "iso", "currentISO"},
            {"/setExposureDuration", "duration", "currentExposureDuration"},
            {"/changeExposureTargetBiasTo", "bias", "exposureTargetBias"},
            {"/setLensPosition", "position", "currentFocusLensPosition"},
            {"/setZoomFactor", "zoom", "currentZoomFactor"},
            {"/setWhiteBalanceGains", "gains", "currentWhitebalanceGains"},
            {"/whitebalancemode", "AVCaptureWhiteBalanceMode", "AVCaptureWhiteBalanceMode"},
            {"/exposuremode", "AVCaptureExposureMode", "AVCaptureExposureMode"},
            {"/focusmode", "AVCaptureFocusMode", "AVCaptureFocusMode"},
            {"/focusatpoint", "X", "focusPointX"}};

    private final ServerSocket server;
    private final JSONObject status = new JSONObject();
    private volatile byte[] picture;

    public RemoteCameraPeer(byte[] picture) throws IOException, JSONException {
        this.picture = picture;
        // The ranges, device names and starting values are fixed numbers here, where a real camera
        // would report those of its own hardware.
        status.put("AVCaptureDevicePosition", 1).put("MULTIPLE_CAPTURE_DEVICE_AVAILABLE", true)
                .put("numberOfAvailableCaptureDevices", 2).put("currentCaptureDeviceNumber", 0)
                .put("captureDeviceNames", new JSONArray().put("Rear").put("Front"))
                .put("AVCaptureFocusModeLocked", true).put("AVCaptureFocusModeContinuousAutoFocus", true)
                .put("AVCaptureExposureModeLocked", true).put("AVCaptureExposureModeContinuousAutoExposure", true)
                .put("AVCaptureWhiteBalanceModeLocked", true).put("AVCaptureWhiteBalanceModeContinuousAutoWhiteBalance", true)
                .put("AVCaptureFocusMode", 2).put("AVCaptureExposureMode", 2).put("AVCaptureWhiteBalanceMode", 2)
                .put("minISO", 50).put("maxISO", 1600).put("currentISO", 100.0)
                .put("minExposureDuration", 0.001).put("maxExposureDuration", 0.5).put("currentExposureDuration", 0.033)
                .put("minExposureTargetBias", -2.0).put("maxExposureTargetBias", 2.0).put("exposureTargetBias", 0.0)
                .put("minFocusLensPosition", 0.0).put("maxFocusLensPosition", 1.0).put("currentFocusLensPosition", 0.5)
                .put("currentZoomFactor", 1.0).put("maxZoomFactor", 4.0)
                .put("minWhitebalanceGains", 3000.0).put("maxWhitebalanceGains", 8000.0).put("currentWhitebalanceGains", 6000.0)
                .put("zoomFactors", new JSONArray().put(1.0).put(2.0).put(4.0));
        // Port 0 lets the system pick a free port, which getPort reports. The socket listens on
        // the loopback address only, so only the same device can reach it, whereas the camera it
        // stands for is reached from another device.
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try (Socket socket = server.accept()) {
                        answer(socket);
                    } catch (IOException | JSONException e) {
                        // the connection ended; the next one is served
                    }
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void setPicture(byte[] picture) {
        this.picture = picture;
    }

    /** A value of the camera's state, as the last command left it. */
    public synchronized double get(String key) throws JSONException {
        return status.getDouble(key);
    }

    public void close() throws IOException {
        server.close();
    }

    private void answer(Socket socket) throws IOException, JSONException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String[] request = in.readLine().split(" ");
        for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
            // headers are not needed
        }
        String target = request[1];
        String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
        Map<String, String> query = new HashMap<>();
        if (target.contains("?")) {
            for (String pair : target.substring(target.indexOf('?') + 1).split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
        }
        // Both paths return whatever picture the constructor or the last setPicture call gave,
        // unchanged, rather than a new shot.
        if (path.equals("/preview") || path.equals("/capture")) {
            respond(socket, "200 OK", "image/jpeg", picture);
            return;
        }
        for (String[] command : COMMANDS) {
            if (command[0].equals(path) && query.containsKey(command[1])) {
                synchronized (this) {
                    status.put(command[2], Double.parseDouble(query.get(command[1])));
                }
            }
        }
        if (path.equals("/status") || isCommand(path)) {
            byte[] body;
            synchronized (this) {
                body = status.toString().getBytes(StandardCharsets.UTF_8);
            }
            respond(socket, "200 OK", "application/json", body);
        } else {
            respond(socket, "404 Not Found", "text/plain", new byte[0]);
        }
    }

    private static boolean isCommand(String path) {
        for (String[] command : COMMANDS) {
            if (command[0].equals(path))
                return true;
        }
        return false;
    }

    private static void respond(Socket socket, String code, String type, byte[] body) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.0 " + code + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }
}
