/*
 * Robolectric tests for the capture screen and for capturing inside the frame editor. A shadow
 * camera returns one-colour JPEGs, and a @Before registers one back camera for both the old Camera
 * API and camera2 and clears the capture-source singleton. Static helpers start activities, drive
 * the main looper, fake the preview surface, press capture, open settings tabs and compare pixel
 * colours of saved files. The tests cover frame capture, settings tabs, green-screen keying and
 * backdrops, manual camera2 controls, remote cameras found by discovery or a typed address, camera
 * switching, gallery backdrops and a refused permission. Several helpers are public so other test
 * classes can reuse them.
 */
package com.welvilin.stopmotionstudio.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.view.TextureView;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import android.view.View;
import android.view.ViewGroup;

import com.welvilin.stopmotionstudio.files.ValueStore;
import com.welvilin.stopmotionstudio.frameeditor.CAFrameEditorActivity;
import com.welvilin.stopmotionstudio.frameeditor.CAFrameEditorActivityTest;
import com.welvilin.stopmotionstudio.model.Frame;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudiopro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNsdManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CACaptureActivityTest.ColourCamera.class)
public class CACaptureActivityTest {

    /** The device's camera: its pictures are of one colour. */
    @Implements(Camera.class)
    public static class ColourCamera extends ShadowCamera {
        /**
         * Static, so a test can change the colour between two presses; takePicture reads it on
         * each call.
         */
        static int colour = Color.MAGENTA;
        @RealObject
        private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The picture has the size set in the camera's parameters, so the saved files keep the
            // size the app chose.
            Camera.Size size = camera.getParameters().getPictureSize();
            Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            picture.eraseColor(colour);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            // Only the jpeg callback is called, and it is called synchronously; the shutter and
            // raw callbacks are ignored.
            jpeg.onPictureTaken(bytes.toByteArray(), camera);
        }
    }

    static CameraCharacteristics characteristics;

    /** A back camera, seen through both camera APIs; the capture sources are found anew. */
    @Before
    public void addCamera() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Old-API id 0 and camera2 id "0" describe the same back-facing camera.
        ShadowCamera.addCameraInfo(0, info);
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        ((ShadowCameraManager) Shadow.extract(manager)).addCamera("0", characteristics);
        // Setting the private static instance to null makes the next getInstance build the source
        // list again from this test's cameras.
        Field instance = CaptureSourceManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void closeScreens() {
        // Delegates to the editor test's cleanup; start() adds every controller to that class's
        // opened list.
        new CAFrameEditorActivityTest().closeScreens();
    }

    static void grantCamera() {
        // Called before start so the activity's permission check succeeds. The refused-permission
        // test skips this call.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    static Project newProject() throws Exception {
        Project project = new Project(null);
        project.create();
        // The project is stored under "CAProject", the same key start() uses for the uid extra.
        ValueStore.getInstance().put("CAProject", project);
        return project;
    }

    static <T extends Activity> T start(Class<T> cls, Project project) {
        // setup() runs the lifecycle up to resumed. idle() then runs the messages that start-up
        // posted to the main looper.
        ActivityController<T> controller = Robolectric.buildActivity(cls,
                new Intent().putExtra("CAProject", project.getUid())).setup();
        CAFrameEditorActivityTest.opened.add(controller);
        idle();
        return controller.get();
    }

    static void idle() {
        // Runs every task due now on the paused main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets animations and layout passes run. */
    static void settle() {
        // Moves the paused clock forward 400 ms and runs the tasks due in that time, so delayed
        // posts and animations up to that length complete.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
    }

    /** The system's surface for the preview is ready: the camera starts. */
    static void surfaceReady(Activity activity) {
        ViewGroup container = activity.findViewById(R.id.cacaptureactivity_camera_preview);
        // The preview container's first child is the TextureView. Robolectric never creates its
        // surface, so the listener is called by hand with a dummy SurfaceTexture at 640x360.
        TextureView texture = (TextureView) container.getChildAt(0);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        idle();
    }

    /** Presses the capture button and waits until the picture is in the project. */
    static void pressCapture(Activity activity, Project project, int framesAfter) throws InterruptedException {
        activity.findViewById(R.id.cacapturebutton_capturebutton).performClick();
        // The picture is saved off the main thread. The loop sleeps 10 ms and idles, at most 300
        // times (about 3 s), until the frame count reaches framesAfter; the assertion then reports
        // both counts if it timed out.
        for (int i = 0; i < 300 && project.getFrameList().size() < framesAfter; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(framesAfter, project.getFrameList().size());
    }

    static List<Frame> imageFrames(Project project) {
        List<Frame> frames = new ArrayList<>();
        for (Frame frame : project.getFrameList()) {
            // Drops the capture placeholder frame and keeps only frames that hold pictures.
            if (frame.isNotCaptureFrame()) frames.add(frame);
        }
        return frames;
    }

    static void assertFilesOfColour(Project project, Frame frame, int colour) {
        for (String kind : new String[] {"frame-", "thumb-", "preview-"}) {
            // Each picture frame has three JPEGs named by kind and frame id, such as
            // frame-<id>.jpg and thumb-<id>.jpg. The centre pixel of each must be near the colour.
            Bitmap image = BitmapFactory.decodeFile(project.getFile(kind + frame.getFrameId() + ".jpg").getPath());
            assertNotNull(kind, image);
            int pixel = image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
            assertNear(colour, pixel);
        }
    }

    @Test
    public void eachPressOfTheCaptureButtonAddsAFrameBeforeTheCaptureFrame() throws Exception {
        grantCamera();
        Project project = newProject();
        CACaptureActivity activity = start(CACaptureActivity.class, project);
        surfaceReady(activity);
        // GONE here means the camera started and the no-camera notice stayed hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.cacaptureactivity_no_camera).getVisibility());
        activity.findViewById(R.id.caoverlaycontrol_gridBtn).performClick();
        assertEquals("the grid shows", View.VISIBLE, activity.findViewById(R.id.cacapture_grid).getVisibility());

        ColourCamera.colour = Color.MAGENTA;
        // A new project holds one frame, the capture frame, so the first press brings the count to
        // 2 and the second to 3.
        pressCapture(activity, project, 2);
        ColourCamera.colour = Color.CYAN;
        pressCapture(activity, project, 3);

        // A second Project read from the same path checks what was written to disk, not the
        // in-memory list. The capture frame ends at index 2, after both pictures.
        Project saved = new Project(project.getProjectPath());
        saved.reload();
        assertEquals(Frame.FrameType.FrameTypeCapture, saved.getFrameList().getFrame(2).getFrameType());
        List<Frame> frames = imageFrames(saved);
        assertEquals(2, frames.size());
        assertFilesOfColour(project, frames.get(0), Color.MAGENTA);
        assertFilesOfColour(project, frames.get(1), Color.CYAN);
    }

    @Test
    public void theEditorRecordsAtTheCaptureFrame() throws Exception {
        grantCamera();
        Project project = newProject();
        CAFrameEditorActivity editor = start(CAFrameEditorActivity.class, project);
        assertEquals("the playhead is on the capture frame", View.VISIBLE, editor.findViewById(R.id.cacapture_captureview).getVisibility());
        surfaceReady(editor);

        ColourCamera.colour = Color.YELLOW;
        pressCapture(editor, project, 2);
        assertFilesOfColour(project, imageFrames(project).get(0), Color.YELLOW);
        RecyclerView film = editor.findViewById(R.id.framebyframelistview);
        assertEquals(2, film.getAdapter().getItemCount());
        ImageView onionSkin = editor.findViewById(R.id.capreviewview_imageview);
        int pixel = ((BitmapDrawable) onionSkin.getDrawable()).getBitmap().getPixel(80, 45);
        // The check requires high red and green and low blue, which is near yellow.
        assertTrue("the onion skin shows the new frame", Color.red(pixel) > 200 && Color.green(pixel) > 200 && Color.blue(pixel) < 60);
    }

    /** The camera's parameters: exposure compensation -2..2, zoom, white balance presets, locks. */
    static void cameraWithControls() {
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        // Parameters are set as raw key strings and written back before release. The test relies
        // on the shadow camera keeping them for the activity's later open of camera 0.
        parameters.set("min-exposure-compensation", "-2");
        parameters.set("max-exposure-compensation", "2");
        parameters.set("exposure-compensation", "0");
        parameters.set("exposure-compensation-step", "1");
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "30");
        parameters.set("zoom", "0");
        parameters.set("whitebalance-values", "auto,incandescent,daylight,cloudy-daylight");
        parameters.set("whitebalance", "auto");
        parameters.set("auto-whitebalance-lock-supported", "true");
        parameters.set("auto-exposure-lock-supported", "true");
        camera.setParameters(parameters);
        camera.release();
    }

    /** Opens the settings panel and selects the tab whose content is of the given class. */
    static <T extends View> T openTab(Activity activity, Class<T> content) {
        // The settings button is pressed only when no tab layout exists yet, so a second openTab
        // does not press it again.
        if (activity.findViewById(R.id.tab_layout) == null) {
            activity.findViewById(R.id.cacapture_settings).performClick();
            settle();
        }
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // Tabs are tried in order, each one selected and settled, until the content's first child
        // has the wanted class. This works whatever set of tabs the current mode shows.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getTabAt(i).select();
            settle();
            ViewGroup shown = activity.findViewById(R.id.configurationview_contentview);
            if (content.isInstance(shown.getChildAt(0))) return content.cast(shown.getChildAt(0));
        }
        throw new AssertionError("no tab " + content.getSimpleName());
    }

    static void tapItem(View picker, int position) {
        RecyclerView gallery = picker.findViewById(R.id.caselectionview_gallery);
        // Scrolling first lets the item get a bound holder; findViewHolderForAdapterPosition
        // returns null for items that are not laid out.
        gallery.scrollToPosition(position);
        settle();
        gallery.findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    static void slide(View picker, int dx) {
        RecyclerView gallery = picker.findViewById(R.id.caselectionview_gallery);
        // Scrolling by dx pixels stands in for dragging a slider gallery. The tests below use
        // negative values to lower a setting and positive values to raise it.
        gallery.scrollBy(dx, 0);
        settle();
    }

    @Test
    public void eachSettingsTabChangesTheValueTheSourceReports() throws Exception {
        grantCamera();
        cameraWithControls();
        CACaptureActivity activity = start(CACaptureActivity.class, newProject());
        surfaceReady(activity);
        CaptureSource camera = ((CACaptureView) activity.findViewById(R.id.cacapture_captureview)).getCaptureSource();

        // Mode "P" locks white balance and exposure, and shows their tabs.
        tapItem(openTab(activity, CameraModeView.class), 2);
        // The mode is read from the source itself, so this proves the tab reached the camera and
        // did not only change the view.
        assertEquals(CaptureSource.WhiteBalanceMode.Locked, camera.getWhiteBalanceMode());

        WhiteBalanceView whiteBalance = openTab(activity, WhiteBalanceView.class);
        // The presets offered: incandescent, daylight, cloudy.
        tapItem(whiteBalance, 1);
        // Checked on the source, so the chosen preset reached the capture source.
        assertEquals(CaptureSource.WhiteBalanceMode.Daylight, camera.getWhiteBalanceMode());

        float exposure = camera.getExposureCompensation();
        slide(openTab(activity, ExposureCompensationView.class), -60);
        // Only the direction is checked, because how far 60 pixels moves depends on the slider's
        // spacing.
        assertTrue(camera.getExposureCompensation() < exposure);

        float zoom = camera.getZoom();
        slide(openTab(activity, ZoomConfigView.class), 60);
        assertTrue(camera.getZoom() > zoom);
    }

    /** An NV21 preview frame: the left half in the key colour green, the right half red. */
    static byte[] greenAndRedFrame(int width, int height) {
        // NV21 layout: width*height luma bytes, then one interleaved chroma pair per 2x2 block,
        // which adds width*height/2 bytes. For 642x362 that is 232404 + 116202 = 348606 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Each pixel's luma value depends only on which half of the width it falls in.
                frame[y * width + x] = (byte) (x < width / 2 ? 145 : 82);
            }
        }
        for (int y = 0; y < height / 2; y++) {
            for (int x = 0; x < width; x += 2) {
                // Chroma rows start after the luma plane. Each of the height/2 rows holds width
                // bytes, one pair per two pixels, so x steps by 2.
                int at = width * height + y * width + x;
                frame[at] = (byte) (x < width / 2 ? 34 : 240);
                frame[at + 1] = (byte) (x < width / 2 ? 54 : 90);
            }
        }
        return frame;
    }

    static void chooseSource(Activity activity, String id) {
        CaptureSourceView sources = openTab(activity, CaptureSourceView.class);
        List<CaptureSource> all = CaptureSourceManager.getInstance().getSources();
        // Only sources that are not LocalCamera2 are counted ahead of the match. The tap lands on
        // the right item only if the tab's gallery leaves LocalCamera2 sources out in the same
        // order.
        int position = 0;
        for (CaptureSource source : all) {
            if (source.getDeviceId().equals(id)) break;
            if (!(source instanceof com.welvilin.stopmotionstudio.capture.camera2.LocalCamera2)) position++;
        }
        tapItem(sources, position);
    }

    @Test
    public void greenScreenPutsTheBackdropWhereTheKeyColourWas() throws Exception {
        // The camera's only preview size: the keyer's sampling step of 4 divides neither side.
        Camera device = Camera.open(0);
        Camera.Parameters previewSizes = device.getParameters();
        ShadowCamera.ShadowParameters sizes = Shadow.extract(previewSizes);
        sizes.initSupportedPreviewSizes();
        // initSupportedPreviewSizes clears the list, so 642x362 becomes the only preview size. It
        // is set and released before the activity opens the camera.
        sizes.addSupportedPreviewSize(642, 362);
        device.setParameters(previewSizes);
        device.release();
        grantCamera();
        Project project = newProject();
        CACaptureActivity activity = start(CACaptureActivity.class, project);
        surfaceReady(activity);
        CACaptureView captureView = activity.findViewById(R.id.cacapture_captureview);
        // The green-screen source's device id, compared with getDeviceId().
        String greenScreen = "49029aba-1842-4c76-bbc0-ea7a8379a2dd";

        chooseSource(activity, greenScreen);
        // Without the purchase, a store dialog opens and the source is not switched.
        assertTrue("unpaid, the store opens", ShadowDialog.getLatestDialog().isShowing());
        assertTrue(!(captureView.getCaptureSource() instanceof com.welvilin.stopmotionstudio.capture.chromakey.ChromaKeyCamera));

        com.welvilin.stopmotionstudio.store.BillingManager.getInstance().setPurchased("stopmotion_greenscreen");
        chooseSource(activity, greenScreen);
        CaptureSource keyer = captureView.getCaptureSource();
        assertEquals(greenScreen, keyer.getDeviceId());
        surfaceReady(activity);
        // Moves the clock 1.1 s so the new source's delayed start-up work runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));

        tapItem(openTab(activity, com.welvilin.stopmotionstudio.capture.chromakey.BackdropPicker.class), 0);
        // The first backdrop in the picker is written to backdrop.jpg in the project. Its centre
        // colour is what the keyed half must show.
        Bitmap backdrop = BitmapFactory.decodeFile(project.getFile("backdrop.jpg").getPath());
        int backdropColour = backdrop.getPixel(backdrop.getWidth() / 2, backdrop.getHeight() / 2);

        // The source's private Camera field is read so the test can feed preview frames straight
        // to that camera's preview callback.
        Field cameraField = com.welvilin.stopmotionstudio.capture.sizing.LocalCamera.class.getDeclaredField("camera");
        cameraField.setAccessible(true);
        Camera camera = (Camera) cameraField.get(keyer);
        Camera.Size size = camera.getParameters().getPreviewSize();
        assertEquals(642, size.width);
        // A preview frame is keyed at every fourth pixel: 161 by 91 samples.
        ((ShadowCamera) Shadow.extract(camera)).invokePreviewCallback(greenAndRedFrame(size.width, size.height));
        idle();
        // The second preview frame is delivered after the press, which lets the pending capture
        // finish.
        activity.findViewById(R.id.cacapturebutton_capturebutton).performClick();
        ((ShadowCamera) Shadow.extract(camera)).invokePreviewCallback(greenAndRedFrame(size.width, size.height));
        idle();

        assertEquals(2, project.getFrameList().size());
        Frame frame = imageFrames(project).get(0);
        Bitmap picture = BitmapFactory.decodeFile(project.getFile("frame-" + frame.getFrameId() + ".jpg").getPath());
        // A quarter and three quarters of the width sample the middles of the keyed left half and
        // the red right half.
        assertNear(backdropColour, picture.getPixel(picture.getWidth() / 4, picture.getHeight() / 2));
        assertNear(Color.RED, picture.getPixel(picture.getWidth() * 3 / 4, picture.getHeight() / 2));
    }

    static void assertNear(int expected, int pixel) {
        // Each channel must differ by less than 24, which allows for JPEG rounding. For example,
        // expected ff0000 against pixel ea0a05 passes.
        assertTrue(Integer.toHexString(expected) + " ~ " + Integer.toHexString(pixel),
                Math.abs(Color.red(pixel) - Color.red(expected)) < 24 && Math.abs(Color.green(pixel) - Color.green(expected)) < 24
                        && Math.abs(Color.blue(pixel) - Color.blue(expected)) < 24);
    }

    @Test
    public void manualModeSetsIsoShutterAndFocusOnTheCamera2Source() throws Exception {
        ShadowCameraCharacteristics camera2 = shadowOf(characteristics);
        // The hardware level, ranges, focus distance and white-balance modes are set on the
        // characteristics registered in @Before, before the activity reads them.
        camera2.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        camera2.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new android.util.Range<>(100, 1600));
        // Camera2 exposure times are in nanoseconds, so this range is 1 ms to 500 ms.
        camera2.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new android.util.Range<>(1000000L, 500000000L));
        camera2.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        camera2.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[] {CameraCharacteristics.CONTROL_AWB_MODE_AUTO,
                CameraCharacteristics.CONTROL_AWB_MODE_DAYLIGHT, CameraCharacteristics.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT});
        grantCamera();
        CACaptureActivity activity = start(CACaptureActivity.class, newProject());
        surfaceReady(activity);
        CACaptureView captureView = activity.findViewById(R.id.cacapture_captureview);

        tapItem(openTab(activity, CameraModeView.class), 3);
        // The switch to manual mode replaces the source with the camera2 one, which needs the
        // surface handed over again.
        surfaceReady(activity);
        CaptureSource manual = captureView.getCaptureSource();
        assertEquals("camera2", manual.getDeviceId());
        assertTrue(manual.isReady());

        float iso = manual.getIso();
        tapItem(openTab(activity, IsoView.class), 3);
        // Position 3 in the ISO picker must give a higher ISO than the starting value.
        assertTrue(manual.getIso() > iso);

        float shutter = manual.getExposureDuration();
        slide(openTab(activity, ShutterConfigView.class), -60);
        assertTrue(manual.getExposureDuration() < shutter);

        float focus = manual.getFocusDistance();
        slide(openTab(activity, FocusView.class), 120);
        assertTrue(manual.getFocusDistance() > focus);
    }

    public static byte[] jpegOf(int colour) {
        // The default size is 320x180, a 16:9 picture.
        return jpegOf(colour, 320, 180);
    }

    static byte[] jpegOf(int colour, int width, int height) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(colour);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        return bytes.toByteArray();
    }

    /** Idles the main thread until the condition holds (background threads answer meanwhile). */
    static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Same polling as pressCapture: up to 300 rounds of a 10 ms sleep plus a main-looper idle,
        // then a final assertion fails if the condition never held.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Records from the remote camera chosen by its id: its preview shows, and one picture is taken. */
    static void recordFromRemote(CACaptureActivity activity, Project project, String id) throws Exception {
        com.welvilin.stopmotionstudio.store.BillingManager.getInstance().setPurchased("stopmotion_remotecamera");
        chooseSource(activity, id);
        final CACaptureView captureView = activity.findViewById(R.id.cacapture_captureview);
        assertEquals(id, captureView.getCaptureSource().getDeviceId());
        // The lambdas call getCaptureSource each time, because chooseSource replaces the source.
        waitUntil(() -> captureView.getCaptureSource().isReady());
        final ImageView preview = (ImageView) ((ViewGroup) activity.findViewById(R.id.cacaptureactivity_camera_preview)).getChildAt(0);
        waitUntil(() -> preview.getDrawable() != null);
        pressCapture(activity, project, 2);
        // The peer was built with a blue JPEG, so the captured files must be blue.
        assertFilesOfColour(project, imageFrames(project).get(0), Color.BLUE);
    }

    @Test
    public void remoteCameraFoundOnTheNetworkGivesItsPreviewAndPictures() throws Exception {
        com.welvilin.remotecamerapeer.RemoteCameraPeer peer = new com.welvilin.remotecamerapeer.RemoteCameraPeer(jpegOf(Color.BLUE));
        grantCamera();
        Project project = newProject();
        CACaptureActivity activity = start(CACaptureActivity.class, project);

        String type = "_WELVILIN_REMOTE_CAMERA._tcp.";
        ShadowNsdManager network = shadowOf((NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE));
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("Desk camera");
        found.setServiceType(type);
        // Discovery is faked by calling each registered discovery listener with the found service.
        // Each resolve listener for it then receives the loopback host and the peer's port, and
        // the source's id becomes the matching http address.
        for (NsdManager.DiscoveryListener listener : network.getDiscoveryListeners(type)) listener.onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("Desk camera");
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(peer.getPort());
        for (NsdManager.ResolveListener listener : network.getResolveListeners(found)) listener.onServiceResolved(resolved);
        idle();

        recordFromRemote(activity, project, "http://127.0.0.1:" + peer.getPort());
        peer.close();
    }

    @Test
    public void remoteCameraAtTheEnteredAddressGivesItsPreviewAndPictures() throws Exception {
        com.welvilin.remotecamerapeer.RemoteCameraPeer peer = new com.welvilin.remotecamerapeer.RemoteCameraPeer(jpegOf(Color.BLUE));
        // The address is stored before the activity starts, so the source with id "remotecamera"
        // connects there.
        com.welvilin.stopmotionstudio.files.Preferences.getInstance().setString("REMOTE_CAMERA_ADDRESS", "http://127.0.0.1:" + peer.getPort());
        grantCamera();
        Project project = newProject();
        CACaptureActivity activity = start(CACaptureActivity.class, project);
        recordFromRemote(activity, project, "remotecamera");

        // Mode "P" locks white balance and exposure (0) and focuses once (1).
        tapItem(openTab(activity, CameraModeView.class), 2);
        // The app sends the modes on another thread, so the loop polls the peer up to 300 times,
        // 10 ms apart, until the three values add up to 1.
        for (int i = 0; i < 300 && peer.get("AVCaptureWhiteBalanceMode") + peer.get("AVCaptureExposureMode") + peer.get("AVCaptureFocusMode") != 1; i++) {
            Thread.sleep(10);
        }
        assertEquals(0, peer.get("AVCaptureWhiteBalanceMode"), 0);
        assertEquals(0, peer.get("AVCaptureExposureMode"), 0);
        assertEquals(1, peer.get("AVCaptureFocusMode"), 0);

        // Configure asks for another address and keeps it.
        openTab(activity, CaptureSourceView.class);
        // The left button of the source tab opens the address dialog, pre-filled with the stored
        // address.
        activity.findViewById(R.id.configurationview_btnLeft).performClick();
        idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.EditText address = (android.widget.EditText) shadowOf(dialog).getView();
        assertEquals("http://127.0.0.1:" + peer.getPort(), address.getText().toString());
        address.setText("http://127.0.0.1:9");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The entered address replaces the stored preference value.
        assertEquals("http://127.0.0.1:9", com.welvilin.stopmotionstudio.files.Preferences.getInstance().getString("REMOTE_CAMERA_ADDRESS"));
        peer.close();
    }

    @Test
    public void theSourceTabSwitchesToTheFrontCamera() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera id 1 is registered as a front camera next to the back camera from @Before.
        ShadowCamera.addCameraInfo(1, front);
        grantCamera();
        Project project = newProject();
        CACaptureActivity activity = start(CACaptureActivity.class, project);
        surfaceReady(activity);

        openTab(activity, CaptureSourceView.class);
        TabLayout devices = activity.findViewById(R.id.configurationview_tab_layout_middle);
        // The two registered cameras give two device tabs.
        assertEquals(2, devices.getTabCount());
        devices.getTabAt(1).select();
        idle();
        surfaceReady(activity);
        CaptureSource camera = ((CACaptureView) activity.findViewById(R.id.cacapture_captureview)).getCaptureSource();
        assertEquals(1, camera.getCameraId());
        // Both the source and the shadow must report camera 1, so the camera that was actually
        // opened is the front one.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        pressCapture(activity, project, 2);
    }

    /** The device's MediaStore, answering every query with these rows, or with no cursor when columns is null. */
    public static void mediaStore(final String[] columns, final Object[]... rows) {
        // Registers a provider under the "media" authority that ignores the uri, projection,
        // selection and order of every query.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("media", new android.content.ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
                // A null columns argument makes every query return no cursor, so a test can cover
                // a failed query.
                if (columns == null) return null;
                android.database.MatrixCursor cursor = new android.database.MatrixCursor(columns);
                for (Object[] row : rows) cursor.addRow(row);
                return cursor;
            }
            @Override public String getType(android.net.Uri uri) { return "image/jpeg"; }
            @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
            @Override public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
        });
    }

    /** The device's gallery: one album holding a 16:9 photo of each given colour. */
    public static void galleryWithPhotos(int... colours) {
        galleryWithPictures(320, 180, colours);
    }

    public static void galleryWithPictures(final int width, final int height, int... colours) {
        Object[][] rows = new Object[colours.length][];
        for (int i = 0; i < colours.length; i++) {
            // Row ids are 7+i with bucket 1 named "Camera", so all photos fall in one album; the
            // URI registered below uses the same id.
            rows[i] = new Object[] {7L + i, 1L, "Camera"};
            final int colour = colours[i];
            final android.net.Uri photo = android.content.ContentUris.withAppendedId(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7 + i);
            // A new JPEG stream is made each time the URI is opened, so repeated reads all
            // succeed.
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(photo, () -> new java.io.ByteArrayInputStream(jpegOf(colour, width, height)));
        }
        mediaStore(new String[] {"_id", "bucket_id", "bucket_display_name"}, rows);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    static void tapFirstInPicker() {
        // The picker's list is looked up in the most recently shown dialog.
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.my_recycler_view);
        settle();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle();
    }

    @Test
    public void greenScreenBackdropCanBeAPhotoFromTheGallery() throws Exception {
        galleryWithPhotos(Color.YELLOW);
        grantCamera();
        com.welvilin.stopmotionstudio.store.BillingManager.getInstance().setPurchased("stopmotion_greenscreen");
        Project project = newProject();
        CACaptureActivity activity = start(CACaptureActivity.class, project);
        surfaceReady(activity);
        chooseSource(activity, "49029aba-1842-4c76-bbc0-ea7a8379a2dd");
        surfaceReady(activity);

        openTab(activity, com.welvilin.stopmotionstudio.capture.chromakey.BackdropPicker.class);
        activity.findViewById(R.id.configurationview_btnRight).performClick();
        // Two taps, each on the first entry of the list the dialog then shows; with one album of
        // one photo, that leads to the yellow photo.
        tapFirstInPicker();
        tapFirstInPicker();

        Bitmap backdrop = BitmapFactory.decodeFile(project.getFile("backdrop.jpg").getPath());
        assertNear(Color.YELLOW, backdrop.getPixel(backdrop.getWidth() / 2, backdrop.getHeight() / 2));
    }

    @Test
    public void refusedPermissionExplainsAndRecordsNothing() throws Exception {
        Project project = newProject();
        CACaptureActivity activity = start(CACaptureActivity.class, project);
        // The activity must ask for the permission with request code 98521; the test answers with
        // that same code.
        assertEquals(98521, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(98521, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        assertNotNull("the alert explains", ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        activity.findViewById(R.id.cacapturebutton_capturebutton).performClick();
        idle();
        // The count stays at 1, the capture frame only, so the press recorded nothing.
        assertEquals(1, project.getFrameList().size());
    }
}
