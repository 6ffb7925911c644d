/*
 * Robolectric tests of the frame editor's sound features. They cover attaching a clip to a frame
 * through the audio chooser dialog, trimming the clip and setting its volume in the clip editor
 * panel, and playing the timeline over the mixed soundtrack. The helpers build projects with the
 * static helpers of CAFrameEditorActivityTest and write a real MP4 tone into the project folder.
 * They then drive views by clicks, touch events and idling the paused main looper. Results are
 * read back from the Frame model, from frames.meta on disk, from the audio cache files and from
 * the rendered audio.wav. Static state carries over between tests, so each test first sets what it
 * relies on, such as the ShadowMediaPlayer media info provider and the looping preference.
 */
package com.welvilin.stopmotionstudio.frameeditor;

import static com.welvilin.stopmotionstudio.frameeditor.CAFrameEditorActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;
import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.files.Preferences;
import com.welvilin.stopmotionstudio.frameeditor.audio.AudioItem;
import com.welvilin.stopmotionstudio.model.Frame;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudio.ui.carusel.CACaruselView;
import com.welvilin.stopmotionstudiopro.R;

import org.jcodec.common.AudioFormat;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundTest {

    @After
    public void closeScreens() {
        // Reuses the frame editor test's cleanup, because every screen here is opened through that
        // class's static helpers.
        new CAFrameEditorActivityTest().closeScreens();
    }

    /** A sine tone of the given length as 16-bit PCM in an MP4 file, as a recording is kept. */
    public static File tone(Project project, String name, int milliseconds) throws Exception {
        // The file sits in the project's own folder under the FileManager root, so a Frame can
        // refer to it by its bare name, such as "record-1.m4a".
        File file = new File(FileManager.getInstance().rootDir, project.getProjectPath() + "/" + name);
        // Bytes are 44100 samples a second times the length, times 2 bytes per 16-bit sample.
        // Multiplying before dividing keeps short lengths exact: 500 ms gives 22050 samples (44100
        // bytes) and 50 ms gives 2205 samples (4410 bytes).
        ByteBuffer samples = ByteBuffer.allocate(44100 * milliseconds / 1000 * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Fills the buffer until it is full. An amplitude of 12000 is what lets later checks
        // expect a waveform above 3000 and a peak above 10000. A step of 0.1 radian per sample
        // gives a period of about 63 samples.
        for (int i = 0; samples.remaining() > 0; i++) samples.putShort((short) (12000 * Math.sin(i / 10.0)));
        // flip sets the limit to the bytes written and rewinds, so the muxer reads the samples
        // from the start.
        samples.flip();
        SeekableByteChannel channel = NIOUtils.writableChannel(file);
        MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(channel);
        // The track format, mono 44.1 kHz signed 16-bit little-endian, matches the byte order and
        // layout of the buffer filled above.
        muxer.addPCMAudioTrack(AudioFormat.MONO_44K_S16_LE).addSamples(samples);
        // finish writes the MP4 index after the samples. It must run before the channel is closed,
        // or readers cannot parse the file.
        muxer.finish();
        channel.close();
        return file;
    }

    static String framesMeta(Project project) throws Exception {
        // Reads the file as text so that tests can look for substrings such as a clip's file name
        // or a saved volume.
        return new String(Files.readAllBytes(new File(FileManager.getInstance().rootDir, project.getProjectPath() + "/frames.meta").toPath()));
    }

    /**
     * Asks the adapter to build the row afresh instead of taking a child of the ListView, so the
     * row is there even when the list has not laid it out.
     */
    static View titleOfRow(View chooser, int row) {
        ListView list = chooser.findViewById(R.id.caaudiochooser_listview);
        View item = list.getAdapter().getView(row, null, list);
        return item.findViewById(R.id.caaudiolistitem_title);
    }

    @Test
    public void aRecordingGoesOnFrameTwoAndThemeMusicIsAPurchase() throws Exception {
        // The recording is written before the editor opens, and its size is kept so the end of the
        // test can show that choosing it left the file untouched.
        Project project = projectWithThreeFrames();
        File recording = tone(project, "record-1.m4a", 500);
        long size = recording.length();
        CAFrameEditorActivity editor = open(project);
        Frame second = frames(project).get(1);
        moveTo(editor, second);
        // choose returns true only when the frame's menu offered an "Audio" item; picking it opens
        // the chooser dialog captured next.
        assertTrue(choose(tapPlayheadFrame(editor), "Audio"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        View chooser = dialog.getWindow().getDecorView();
        TabLayout tabs = chooser.findViewById(R.id.caaudioslectionview_tab_layout);
        assertEquals("the Music Library asks to read the device's music", android.Manifest.permission.READ_MEDIA_AUDIO,
                org.robolectric.Shadows.shadowOf(editor).getLastRequestedPermission().requestedPermissions[0]);
        // Seeds the media store with one song row before permission is granted, so the music tab
        // has something to list once it queries.
        com.welvilin.stopmotionstudio.capture.CACaptureActivityTest.mediaStore(new String[] {"_id", "title", "_data", "duration"}, new Object[] {3L, "Song", "/music/song.mp3", 2000L});
        org.robolectric.Shadows.shadowOf(editor.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_AUDIO);
        // A result of 0 is PackageManager.PERMISSION_GRANTED, which tells the editor that the
        // request it made was granted.
        editor.onRequestPermissionsResult(0, new String[] {android.Manifest.permission.READ_MEDIA_AUDIO}, new int[] {0});
        // Tab 3 is the music library, as the next assertion shows by finding "Song" in its first
        // row.
        tabs.getTabAt(3).select();
        idle();
        assertEquals("the grant lists the device's music", "Song", ((android.widget.TextView) titleOfRow(chooser, 0)).getText().toString());

        // Tab 1 holds theme music. Choosing its first row without a purchase opens a new dialog,
        // the store, and leaves the frame without audio.
        tabs.getTabAt(1).select();
        idle();
        titleOfRow(chooser, 0).performClick();
        idle();
        assertTrue("unpaid, the store opens", ShadowDialog.getLatestDialog() != dialog);
        assertNull(second.getAudio());

        // Tab 0 lists the project's recordings, where record-1.m4a is row 0.
        tabs.getTabAt(0).select();
        idle();
        // Every player source reports 500 ms and no preparation delay, so playback starts as soon
        // as the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ListView list = chooser.findViewById(R.id.caaudiochooser_listview);
        list.getAdapter().getView(0, null, list).findViewById(R.id.caaudiolistitem_playbtn).performClick();
        idle();
        // The row is built again because the adapter redraws it with the pause icon while the clip
        // plays.
        android.widget.ImageButton playing = list.getAdapter().getView(0, null, list).findViewById(R.id.caaudiolistitem_playbtn);
        assertEquals("the row shows it plays", R.drawable.ic_ios_pause, org.robolectric.Shadows.shadowOf(playing.getDrawable()).getCreatedFromResId());
        // Tapping the title, rather than the play button, assigns the clip to the frame, closes
        // the dialog and saves frames.meta.
        titleOfRow(chooser, 0).performClick();
        idle();
        assertEquals("record-1.m4a", second.getAudio().getFileName());
        assertFalse(dialog.isShowing());
        assertTrue("frames.meta holds the clip", framesMeta(project).contains("record-1.m4a"));
        androidx.recyclerview.widget.RecyclerView film = editor.findViewById(R.id.framebyframelistview);
        idle();
        // Position 1 in the film strip is the second frame, the one that got the clip.
        assertEquals("the film marks the clip", View.VISIBLE, film.getLayoutManager().findViewByPosition(1).findViewById(R.id.thumbAudio).getVisibility());
        assertEquals("the recording is not copied onto itself", size, recording.length());
    }

    /**
     * Attaches the clip in the model and saves before opening the editor, so the editor loads a
     * frame that already has audio and the chooser is skipped.
     */
    static CAFrameEditorActivity editorWithClipOnFrameTwo(Project project, int milliseconds) throws Exception {
        tone(project, "record-1.m4a", milliseconds);
        frames(project).get(1).setAudio(new AudioItem("Tone", "record-1.m4a", milliseconds, AudioItem.AudioItemType.Recording));
        project.save();
        return open(project);
    }

    static void panelButton(CAFrameEditorActivity editor, int id) {
        editor.findViewById(id).performClick();
        // One second of looper time lets the panel finish whatever the click posted, such as
        // closing or switching.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The frame editor with a 500 ms clip on frame two, at that frame, its clip editor open. */
    static CAFrameEditorActivity clipEditorOnFrameTwo(Project project) throws Exception {
        CAFrameEditorActivity editor = editorWithClipOnFrameTwo(project, 500);
        moveTo(editor, frames(project).get(1));
        assertTrue(choose(tapPlayheadFrame(editor), "Audio"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return editor;
    }

    /** Drags the clip editor's left marker to the right, which trims the clip's start. */
    static void dragLeftMarker(CAFrameEditorActivity editor) {
        View marker = editor.findViewById(R.id.caaudiotrim_markerleft);
        long now = SystemClock.uptimeMillis();
        // Pressing at x 10 and moving to x 70 drags the marker 60 px right. The test reads the
        // trimmed start after this move, without sending a release.
        marker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        marker.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 70, 10, 0));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** Opens the clip editor's volume tab and scrolls its slider to the step (5 a step: 10 is 50). */
    static void setVolumeStep(CAFrameEditorActivity editor, int step) {
        // Tab 1 of the clip editor is the volume slider. Step 10 gives 50, which is a volume of
        // 0.5, and step 14 gives 70, which is 0.7.
        CACaruselView slider = PanelsTest.openTab(editor, 1).findViewById(R.id.caselectionview_gallery);
        slider.scrollToOffset(step, false);
        PanelsTest.settle();
    }

    @Test
    public void trimAndVolumeChangeTheClipAndCancelOnVolumeKeepsIt() throws Exception {
        Project project = projectWithThreeFrames();
        CAFrameEditorActivity editor = clipEditorOnFrameTwo(project);
        Frame second = frames(project).get(1);
        // 500 * 441 / 10 * 2 = 44100 bytes, that is 22050 two-byte samples, the whole 500 ms at
        // 44.1 kHz mono decoded into the cache.
        assertTrue("the waveform reads the clip's samples",
                new File(FileManager.getInstance().getInternalCacheDir(), "audiocache/record-1.m4a.pcm").length() >= 500 * 441 / 10 * 2);
        // The waveform cache is little-endian shorts, one per point. Every point must stay above
        // 3000 because the tone's amplitude is 12000 throughout.
        ByteBuffer wave = ByteBuffer.wrap(Files.readAllBytes(new File(FileManager.getInstance().getInternalCacheDir(),
                "audiocache/record-1.m4a.pcm.waveform").toPath())).order(ByteOrder.LITTLE_ENDIAN);
        while (wave.remaining() > 1) assertTrue("the waveform shows the tone's loudness", wave.getShort() > 3000);

        dragLeftMarker(editor);
        assertTrue("the start is trimmed", second.getAudio().getStartMs() > 0);
        assertTrue("the waveform is shaded up to the start", editor.findViewById(R.id.caaudiotrim_blackout_left).getLayoutParams().width > 0);

        setVolumeStep(editor, 10);
        assertEquals(0.5f, second.getAudio().getVolume(), 0.01f);
        panelButton(editor, R.id.configurationview_donebtn);
        // The saved volume appears in frames.meta as a plist real value.
        assertTrue(framesMeta(project).contains("<real>0.5</real>"));
        // Keeps the trimmed start so the Cancel check below can compare against it.
        int start = second.getAudio().getStartMs();

        // The panel opens again on the volume tab; Cancel there keeps the clip as it was.
        assertTrue(choose(tapPlayheadFrame(editor), "Audio"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        panelButton(editor, R.id.configurationview_cancelbtn);
        assertNotNull(second.getAudio());
        assertEquals(start, second.getAudio().getStartMs());

        assertTrue(choose(tapPlayheadFrame(editor), "Audio"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The left button of the clip panel deletes the clip from the frame.
        panelButton(editor, R.id.configurationview_btnLeft);
        assertNull("Delete takes the clip off", second.getAudio());
    }

    @Test
    public void doneWhileTheClipPlaysKeepsTheEditorOpenAndTheClip() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Project project = projectWithThreeFrames();
        CAFrameEditorActivity editor = clipEditorOnFrameTwo(project);
        Frame second = frames(project).get(1);
        dragLeftMarker(editor);
        int start = second.getAudio().getStartMs();
        setVolumeStep(editor, 14);

        // The right button plays the clip, so a playback tracker starts posting positions to the
        // main looper.
        editor.findViewById(R.id.configurationview_btnRight).performClick();
        idle();
        // The main looper holds what the playback tracker posts until the test idles it: Done
        // releases the player while a position is still queued.
        for (int waited = 0; waited < 3000 && ShadowLooper.shadowMainLooper().isIdle(); waited += 10) Thread.sleep(10);
        assertFalse("the tracker posted a position", ShadowLooper.shadowMainLooper().isIdle());
        // Done is pressed while the tracker's posted position is still queued, which is the case
        // this test exercises.
        editor.findViewById(R.id.configurationview_donebtn).performClick();
        // Real time lets the tracker and player threads run before the looper processes what they
        // posted.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertFalse(editor.isFinishing());
        // Step 14 of the slider is 70, so the kept volume is 0.7, and the trim made before Done
        // survives unchanged.
        assertEquals(0.7f, second.getAudio().getVolume(), 0.01f);
        assertTrue(start > 0);
        assertEquals(start, second.getAudio().getStartMs());
    }

    /** Presses play and runs both clocks until playback stops or the time is up; true when it stopped. */
    static boolean playFor(CAFrameEditorActivity editor, int milliseconds) throws Exception {
        View play = editor.findViewById(R.id.caframeeditor_play);
        // Playback runs on real-time clocks as well as the paused main looper, so the loop below
        // advances both in 10 ms steps.
        play.performClick();
        idle();
        assertTrue("playing", play.isSelected());
        // The loop ends early once the play button is deselected, which happens when playback
        // stops by itself.
        for (int waited = 0; waited < milliseconds && play.isSelected(); waited += 10) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            // Scroll listeners hear of a scroll at the next drawing pass, which stands here.
            org.robolectric.util.ReflectionHelpers.callInstanceMethod(editor.getWindow().getDecorView().getViewTreeObserver(), "dispatchOnScrollChanged");
        }
        return !play.isSelected();
    }

    @Test
    public void playRunsTheTimelineToTheEndOverTheMixedSoundtrackOrLoops() throws Exception {
        // A 10-second duration for every source keeps the soundtrack player from ending before the
        // film does.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        Project project = projectWithThreeFrames();
        // A 50 ms clip is 2205 samples, which is the span checked in the mixed soundtrack further
        // down.
        CAFrameEditorActivity editor = editorWithClipOnFrameTwo(project, 50);
        // With looping off, playback has to stop at the last frame.
        Preferences.getInstance().setBoolean("META_PLAY_ASLOOP", false);
        assertTrue("it stops at the end", playFor(editor, 3000));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.caframeeditor_timeline).getVisibility());
        assertTrue("the timeline reached the end", project.getFrameList().getPlayheadIndex() >= 2);

        // From the first frame: play, stop and play again at once. No clock of the first playback
        // outlives the film.
        moveTo(editor, frames(project).get(0));
        // Timer threads are counted before the play, stop, play sequence, so clocks left over from
        // earlier playback do not count against it.
        int clocks = timerThreads();
        editor.findViewById(R.id.caframeeditor_play).performClick();
        idle();
        assertTrue("playing", editor.findViewById(R.id.caframeeditor_play).isSelected());
        // The second click stops playback at once; the next playFor then starts and runs it to the
        // end.
        editor.findViewById(R.id.caframeeditor_play).performClick();
        idle();
        assertTrue("it stops at the end", playFor(editor, 3000));
        // Gives a cancelled timer's thread time to exit before the threads are counted again.
        Thread.sleep(200);
        assertTrue(timerThreads() <= clocks);

        // audio.wav starts with a 44-byte header, followed by 16-bit little-endian mono samples.
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(project.getFile("audio.wav").toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Integer samples per frame: at 10 fps that would be 4410, at 12 fps 3675.
        int frameSamples = 44100 / project.getFps();
        // The data length after the header, in 2-byte samples, must be exactly three frames of
        // samples.
        assertEquals("three frames long", 3 * frameSamples, (wav.capacity() - 44) / 2);
        wav.position(44);
        short[] samples = new short[3 * frameSamples];
        // asShortBuffer uses the buffer's little-endian order, so each short is read as written.
        wav.asShortBuffer().get(samples);
        assertEquals("silence on frame 1", 0, peak(samples, 0, frameSamples));
        // The 50 ms clip, 2205 samples, starts exactly where frame two begins, at frameSamples.
        assertTrue("the tone on frame 2", peak(samples, frameSamples, frameSamples + 2205) > 10000);
        // From one sample past the clip's end up to the end of the film, the mix must be silent.
        assertEquals("silence after the tone", 0, peak(samples, frameSamples + 2205 + 1, 3 * frameSamples));

        Preferences.getInstance().setBoolean("META_PLAY_ASLOOP", true);
        // With looping on, one second of playing never stops by itself, so playFor returns false
        // and the next click stops it.
        assertFalse("looping, it goes on", playFor(editor, 1000));
        editor.findViewById(R.id.caframeeditor_play).performClick();
        idle();
        assertFalse(editor.findViewById(R.id.caframeeditor_play).isSelected());
    }

    /**
     * java.util.Timer names its threads "Timer-" followed by a number, so this counts the timers
     * alive in the process.
     */
    static int timerThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getName().startsWith("Timer-")) count++;
        }
        return count;
    }

    static int peak(short[] samples, int from, int to) {
        int peak = 0;
        // Returns the largest absolute sample in [from, to), and 0 for an empty range. Shorts are
        // widened to int first, so -32768 gives 32768.
        for (int i = from; i < to; i++) peak = Math.max(peak, Math.abs(samples[i]));
        return peak;
    }
}
