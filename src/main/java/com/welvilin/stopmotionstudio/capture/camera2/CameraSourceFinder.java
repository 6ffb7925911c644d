/*
 * Finds the device's cameras when discovery starts and reports each usable one as a capture source
 * to the listener inherited from SourceListenerHolder. startDiscovery runs the superclass step
 * first, then registerCaptureSources. If the device lists any camera, that method reports a
 * LocalCamera and a ChromaKeyCamera. It then reports one LocalCamera2 that holds every back and
 * front camera with FULL or LEVEL_3 hardware support. On API 23 and later it also reports one
 * LocalCamera2 for each external camera.
 */
package com.welvilin.stopmotionstudio.capture.camera2;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Build;

import com.welvilin.stopmotionstudio.capture.SourceListenerHolder;
import com.welvilin.stopmotionstudio.capture.chromakey.ChromaKeyCamera;
import com.welvilin.stopmotionstudio.capture.sizing.LocalCamera;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.files.Preferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CameraSourceFinder extends SourceListenerHolder {

    /**
     * Returns the ids whose lens facing equals facing, in the order the manager lists them. When
     * checkHwLevel is true, only FULL or LEVEL_3 devices are kept. The result may be empty.
     */
    private List<String> findCameraIds(int facing, boolean checkHwLevel) {
        List<String> result = new ArrayList<>();
        CameraManager manager = (CameraManager) Preferences.getInstance().context.getSystemService(Context.CAMERA_SERVICE);
        // get camera specs
        try {
            String[] cameras = manager.getCameraIdList();
            for (String id : cameras) {

                CameraCharacteristics cs = manager.getCameraCharacteristics(id);
                Integer lensFacing = cs.get(CameraCharacteristics.LENS_FACING);
                // A camera that reports no lens facing is skipped, and the null check stops the
                // unboxing from throwing.
                if (lensFacing != null && lensFacing == facing) {
                    if (checkHwLevel) {
                        Integer hwLevelValue = cs.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                        if (hwLevelValue != null && (hwLevelValue == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL ||
                                hwLevelValue == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3)) {
                            result.add(id);
                            Logger.logFormat("Found camera %s facing:%d level:%d", id, lensFacing, hwLevelValue);
                        }
                    } else {
                        result.add(id);
                        Logger.logFormat("Found camera %s facing:%d ", id, lensFacing);
                    }
                }

            }
        } catch (Exception ex) {
            // Any failure ends the scan, and the ids collected before it are still returned.
            ex.printStackTrace();
        }
        return result;
    }

    private void registerCaptureSources() {
        try {
            String[] cameras = ((CameraManager) Preferences.getInstance().context.getSystemService(Context.CAMERA_SERVICE)).getCameraIdList();
            // The LocalCamera and chroma-key sources are reported even when no camera passes the
            // hardware-level filter below.
            if (cameras.length > 0) {
                listener.onSourceChanged(new LocalCamera());
                listener.onSourceChanged(new ChromaKeyCamera());
            }
        } catch (CameraAccessException ex) {
            Logger.logException(ex);
        }

        List<String> frontCameras = findCameraIds(CameraCharacteristics.LENS_FACING_FRONT, true);
        List<String> backCameras = findCameraIds(CameraCharacteristics.LENS_FACING_BACK, true);

        // Back ids come before front ids in the merged list, so the back cameras lead the list
        // LocalCamera2 receives.
        if (backCameras.size() > 0 || frontCameras.size() > 0) {

            // Merge back and front cameras;
            List<String> cameras = new ArrayList<>();
            cameras.addAll(backCameras);
            cameras.addAll(frontCameras);
            LocalCamera2 source = new LocalCamera2(cameras);
            listener.onSourceChanged(source);
        }

        // LENS_FACING_EXTERNAL exists only from API 23, so the external scan is skipped on older
        // devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // External cameras...
            List<String> externalCameras = findCameraIds(CameraCharacteristics.LENS_FACING_EXTERNAL, false);
            for (String id : externalCameras) {
                LocalCamera2 source = new LocalCamera2(Collections.singletonList(id));
                listener.onSourceChanged(source);
            }
        }
    }

    @Override
    public void startDiscovery() {
        super.startDiscovery();

        // Registration runs after super.startDiscovery().
        this.registerCaptureSources();
    }
}
