/*
 * Tests exporting a small project in each supported format: MP4 video, GIF, PDF flipbook, a ZIP of
 * frame images, and the app's own archive. project() builds a shared fixture of three solid-colour
 * frames whose holds add up to ten. render() runs a renderer the same way the share flow does and
 * waits for it. Each test then opens the output with a parser (jcodec, a hand-written GIF block
 * walker, string search in the PDF, or ZipInputStream) and checks frame counts, timing and
 * colours. Several tests edit and save the project, then render it again to check that the output
 * changes.
 */
package com.welvilin.stopmotionstudio.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.frameeditor.FrameImageProducer;
import com.welvilin.stopmotionstudio.model.Frame;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudio.model.ProjectManager;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest {

    /**
     * Frame colours. The green is an uneven mix so that a channel swap or wrong YUV matrix shows
     * up in the decoded MP4.
     */
    static final int[] COLORS = {Color.RED, Color.rgb(40, 200, 20), Color.BLUE};
    /**
     * Holds, counted in project frames. At 10 fps they total 10 frames, or 1.0 s.
     */
    static final int[] HOLDS = {1, 8, 1};

    /** Three frames, red, a mid green and blue, held 1, 8 and 1 frames, at 10 fps. */
    public static Project project() throws Exception {
        Project project = new Project(null);
        project.create();
        project.setFps(10);
        List<Frame> frames = new ArrayList<>();
        for (int i = 0; i < COLORS.length; i++) {
            Frame frame = new Frame(Frame.FrameType.FrameTypeImage);
            frame.setDuration(HOLDS[i]);
            Bitmap image = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
            image.eraseColor(COLORS[i]);
            // Writes the image files for the frame before it joins the frame list.
            new FrameImageProducer(project).saveAllSizes(image, 0, frame);
            frames.add(frame);
        }
        // Inserts the three frames at positions 0, 1 and 2 in order. The save and the manager
        // reload let exports and imports read the project from storage.
        project.getFrameList().insertFrames(frames, Arrays.asList(0, 1, 2));
        project.save();
        ProjectManager.getInstance().reload();
        return project;
    }

    /** Renders as the share flow does (the registry's renderer for the option, as a task). */
    public static String render(Project project, String id) throws InterruptedException {
        return render(project, new RendererRegistry().getOptionById(id));
    }

    /**
     * Arrays serve as mutable holders, because the anonymous listener can only capture effectively
     * final locals. A failure sets done without a result, so this returns null.
     */
    static String render(Project project, ExportFormat option) throws InterruptedException {
        Renderer renderer = new RendererRegistry().getRendererFor(option);
        final String[] result = {null};
        final boolean[] done = {false};
        renderer.setListener(new Renderer.Listener() {
            public void onFailure() { done[0] = true; }
            public void onProgress(float progress) { }
            public void onComplete(String outputFile) { result[0] = outputFile; done[0] = true; }
        });
        renderer.execute(new RenderRequest(project, option));
        // Polls for at most 1000 × 10 ms, about 10 s. Idling the Robolectric main looper each pass
        // runs any callbacks the renderer posted there, so a listener waiting on the main thread
        // would otherwise never fire.
        for (int i = 0; i < 1000 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("the render ended", done[0]);
        return result[0];
    }

    /**
     * Allows less than 40 per channel, enough to absorb JPEG, GIF-palette or H.264 colour loss on
     * flat colours.
     */
    static boolean near(int expected, int r, int g, int b) {
        return Math.abs(Color.red(expected) - r) < 40 && Math.abs(Color.green(expected) - g) < 40 && Math.abs(Color.blue(expected) - b) < 40;
    }

    /** The colour at the centre of a decoded YUV 4:2:0 picture, read as a standard (BT.601 limited-range) decoder does. */
    static int[] centre(Picture picture) {
        int w = picture.getWidth(), h = picture.getHeight();
        // jcodec keeps samples as signed bytes shifted down by 128. Luma is shifted back up before
        // the 16 offset and 1.164 scale; chroma stays a signed offset around zero, as the BT.601
        // formulas expect. For 1280×720, luma is read at index 360·1280+640.
        double y = 1.164 * (picture.getPlaneData(0)[(h / 2) * w + w / 2] + 128 - 16);
        // Chroma planes are half size each way, so the centre is at row h/4 and column w/4 with
        // stride w/2, for example 180·640+320 at 1280×720.
        double u = picture.getPlaneData(1)[(h / 4) * (w / 2) + w / 4];
        double v = picture.getPlaneData(2)[(h / 4) * (w / 2) + w / 4];
        return new int[] {(int) Math.round(y + 1.596 * v), (int) Math.round(y - 0.392 * u - 0.813 * v), (int) Math.round(y + 2.017 * u)};
    }

    static org.jcodec.common.DemuxerTrack track(String path, boolean video) throws Exception {
        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(new File(path)));
        // Returns the first audio track, or null when the file has none.
        return video ? demuxer.getVideoTrack() : demuxer.getAudioTracks().isEmpty() ? null : demuxer.getAudioTracks().get(0);
    }

    @Test
    public void mp4HoldsEachFrameForItsDurationAtEachSizeWithItsSound() throws Exception {
        Project project = project();
        String path = render(project, "public.mpeg-4");
        assertTrue(path.endsWith(".mp4"));
        DemuxerTrackMeta meta = track(path, true).getMeta();
        // Checks that holds become repeated video frames, 1 + 8 + 1 = 10, not one frame per
        // project frame.
        assertEquals("1 + 8 + 1 frames", 10, meta.getTotalFrames());
        assertEquals("10 frames at 10 fps", 1.0, meta.getTotalDuration(), 0.01);
        assertEquals(1280, meta.getVideoCodecMeta().getSize().getWidth());
        assertNull("a film without sound has no audio track", track(path, false));
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(new File(path)));
        // The first native frame is the single red frame. The next decoded frame is the first of
        // the eight green ones.
        int[] first = centre(grab.getNativeFrame());
        assertTrue(Arrays.toString(first), near(Color.RED, first[0], first[1], first[2]));
        int[] second = centre(grab.getNativeFrame());
        // Uses a tolerance of 8 per channel, far tighter than near(), so a slight colour-matrix
        // error still fails.
        for (int i = 0; i < 3; i++)
            assertEquals("true colours: " + Arrays.toString(second), new int[] {40, 200, 20}[i], second[i], 8);

        // Export option at index 1 of the H.264 renderer. The test expects it to be 1920 wide,
        // against 1280 for the default id.
        String fullHd = render(project, new H264MovieRenderer().getOptions().get(1));
        assertEquals(1920, track(fullHd, true).getMeta().getVideoCodecMeta().getSize().getWidth());

        com.welvilin.stopmotionstudio.frameeditor.SoundTest.tone(project, "record-1.m4a", 300);
        project.getFrameList().getFrame(1).setAudio(new com.welvilin.stopmotionstudio.frameeditor.audio.AudioItem(
                "Tone", "record-1.m4a", 300, com.welvilin.stopmotionstudio.frameeditor.audio.AudioItem.AudioItemType.Recording));
        project.save();
        // Backdates the first film by a minute, so its timestamp lies before the sound edit and
        // save above. The render that follows must then include the new audio track.
        new File(path).setLastModified(System.currentTimeMillis() - 60000);
        String withSound = render(project, "public.mpeg-4");
        assertEquals(10, track(withSound, true).getMeta().getTotalFrames());
        assertNotNull("the film's sound is an audio track", track(withSound, false));
    }

    @Test
    public void gifShowsEachFrameForItsHold() throws Exception {
        String path = render(project(), "image.gif");
        byte[] gif = Files.readAllBytes(new File(path).toPath());
        assertEquals("GIF89a", new String(gif, 0, 6, StandardCharsets.US_ASCII));
        List<Integer> delays = new ArrayList<>();
        // Skips the 6-byte signature and the 7-byte logical screen descriptor, then a 768-byte
        // global colour table (256 entries × 3 bytes). 0x3B is the GIF trailer.
        int at = 13 + 768, images = 0;
        while (gif[at] != 0x3B) {
            if (gif[at] == 0x21) {
                // In a graphic control extension (0x21 0xF9), after the block-size byte and the
                // packed byte, bytes 4 and 5 hold the little-endian delay in hundredths of a
                // second.
                if ((gif[at + 1] & 0xFF) == 0xF9) delays.add((gif[at + 4] & 0xFF) | (gif[at + 5] & 0xFF) << 8);
                at += 2;
            } else {
                images++;
                // An image descriptor is 10 bytes plus the LZW minimum-code-size byte. This
                // assumes no local colour table follows.
                at += 11;
            }
            while (gif[at] != 0) at += (gif[at] & 0xFF) + 1;
            at++;
        }
        assertEquals(3, images);
        // Holds of 1, 8 and 1 at 10 fps give 0.1 s, 0.8 s and 0.1 s, that is 10, 80 and 10
        // hundredths.
        assertEquals("hundredths of a second at 10 fps", Arrays.asList(10, 80, 10), delays);
        Bitmap first = BitmapFactory.decodeFile(path);
        int pixel = first.getPixel(first.getWidth() / 2, first.getHeight() / 2);
        assertTrue(Integer.toHexString(pixel), near(Color.RED, Color.red(pixel), Color.green(pixel), Color.blue(pixel)));
    }

    @Test
    public void pdfFlipbookHasAPageForEachBlockOfEightFrames() throws Exception {
        String path = render(project(), "application.pdf");
        String pdf = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-1.4"));
        assertTrue(pdf.contains("/Count 2"));
        // The trailing space keeps "/Type /Pages" from matching. The number of split pieces minus
        // one is the match count, and 10 held frames at 8 per page make 2 pages.
        assertEquals("10 frames, 8 to a page", 2, pdf.split("/Type /Page ").length - 1);
        // Counts JPEG image streams whose length does not start with 0, one for each of the 10
        // held frames.
        assertEquals(10, pdf.split("/Filter /DCTDecode /Length [1-9]").length - 1);
    }

    @Test
    public void allImagesZipHoldsEveryFrame() throws Exception {
        String path = render(project(), "com.welvilin.stopmotion.all-images");
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(path))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) names.add(entry.getName());
        }
        // Holds one zero-padded JPEG per project frame: three entries, not ten.
        assertEquals(Arrays.asList("frame-00000.jpg", "frame-00001.jpg", "frame-00002.jpg"), names);
    }

    @Test
    public void archiveImportsBackToTheSameProject() throws Exception {
        Project project = project();
        String path = render(project, "com.welvilin.stopmotion.archive");
        assertTrue(path.endsWith(".stopmotionstudiomobile"));
        ProjectManager.getInstance().importProject("Back", new FileInputStream(path), null);
        Project imported = ProjectManager.getInstance().findProject("Back.stopmotion");
        imported.reload();
        List<String> ids = new ArrayList<>(), importedIds = new ArrayList<>();
        // Joining each frame id with its duration checks order, identity and hold in one list
        // comparison.
        for (Frame frame : project.getFrameList()) ids.add(frame.getFrameId() + frame.getDuration());
        for (Frame frame : imported.getFrameList()) importedIds.add(frame.getFrameId() + frame.getDuration());
        assertEquals(ids, importedIds);
        assertEquals(10, imported.getFps());
    }

    @Test
    public void anEditedProjectIsRenderedAgain() throws Exception {
        Project project = project();
        String first = render(project, "com.welvilin.stopmotion.all-images");
        // Backdates the first ZIP before the edit, so the second render has to reflect the removal
        // of the first frame.
        new File(first).setLastModified(System.currentTimeMillis() - 60000);
        project.getFrameList().removeRemovableFrames(Arrays.asList(project.getFrameList().getFrame(0)));
        project.save();
        String second = render(project, "com.welvilin.stopmotion.all-images");
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(second))) {
            assertNotNull(zip.getNextEntry());
            assertNotNull(zip.getNextEntry());
            assertNull("two frames left", zip.getNextEntry());
        }
    }

    @Test
    public void anUnknownFormatHasNoRenderer() {
        // Neither the renderer lookup nor the option lookup knows the unregistered id, so both
        // return null.
        assertNull(new RendererRegistry().getRendererFor(new ExportFormat("Movie", null, "avi", "public.avi")));
        assertNull(new RendererRegistry().getOptionById("public.avi"));
    }
}
