/*
 * Drives CAFrameEditorActivity under Robolectric the way a user does, with taps, double taps and
 * frame edit menu choices, and checks the in-memory frame list, frames.meta on disk and a freshly
 * reloaded Project. The static helpers are shared: projectWithThreeFrames saves a project, open
 * stores it under the key "CAProject" and launches the editor, and tapFrame or tapPlayheadFrame
 * followed by choose acts on a frame. Each open records its controller in the static opened list,
 * which closeScreens empties after every test so that no activity outlives its test. After each
 * action the main looper is idled so that posted work runs before the asserts.
 */
package com.welvilin.stopmotionstudio.frameeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.files.ValueStore;
import com.welvilin.stopmotionstudio.model.Frame;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudio.model.ProjectManager;
import com.welvilin.stopmotionstudiopro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CAFrameEditorActivityTest {

    /**
     * The frames are created in this order, so frame 0 is red, frame 1 green and frame 2 blue;
     * opensTheProjectAndBrowsesItsFilm relies on it when it reads the preview colour.
     */
    static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};

    /** A saved project with three image frames (red, green, blue) before its capture frame. */
    public static Project projectWithThreeFrames() throws Exception {
        Project project = new Project(null);
        project.create();
        List<Frame> frames = new ArrayList<>();
        for (int color : COLORS) {
            Frame frame = new Frame(Frame.FrameType.FrameTypeImage);
            // 320x180 is 16:9, the film shape that PanelsTest compares imported pictures against.
            Bitmap image = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
            image.eraseColor(color);
            // Writes the frame's image files into the project, including the one with the frame-
            // prefix that frameFiles counts.
            new FrameImageProducer(project).saveAllSizes(image, 0, frame);
            frames.add(frame);
        }
        // Positions 0, 1 and 2 put the three frames ahead of the project's capture frame, which
        // the tests then find at index 3.
        project.getFrameList().insertFrames(frames, Arrays.asList(0, 1, 2));
        // The playhead starts on the red frame, which the first preview check expects.
        project.getFrameList().setPlayhead(frames.get(0));
        project.save();
        // Reloaded after the save so that the manager reflects the project just written.
        ProjectManager.getInstance().reload();
        return project;
    }

    /**
     * Holds the last editor opened, so a test can pause and resume it directly.
     */
    static ActivityController<CAFrameEditorActivity> controller;
    /** Every screen a test opened; closed after it, so that none observes the next test. */
    public static final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void closeScreens() {
        // Each screen goes through pause, stop and destroy in lifecycle order. The list is static
        // and is also filled by PanelsTest, so it must be cleared here or the next test would
        // close the same screens again.
        for (ActivityController<?> screen : opened) screen.pause().stop().destroy();
        opened.clear();
    }

    public static CAFrameEditorActivity open(Project project) {
        // The project is stored in ValueStore and its uid goes in the intent under the same key.
        // tapPlayheadFrame reads it back from ValueStore, so helpers always act on the project
        // opened last.
        ValueStore.getInstance().put("CAProject", project);
        Intent intent = new Intent().putExtra("CAProject", project.getUid());
        // setup drives the activity through create, start and resume, so the screen is laid out
        // before the test touches it.
        controller = Robolectric.buildActivity(CAFrameEditorActivity.class, intent).setup();
        opened.add(controller);
        idle();
        return controller.get();
    }

    /** The billing stand-in answers unpaid again: purchases that earlier tests made are forgotten. */
    public static void unpaid() {
        ((java.util.Set<?>) org.robolectric.util.ReflectionHelpers.getField(
                com.welvilin.stopmotionstudio.store.BillingManager.getInstance(), "purchased")).clear();
    }

    public static void idle() {
        // Runs only the main looper tasks that are due now, without advancing the clock.
        ShadowLooper.idleMainLooper();
    }

    /** Frame ids in frames.meta, in order. */
    static List<String> savedFrameIds(Project project) throws Exception {
        // Reads the plist that the project saves, rather than the in-memory list, so an assertion
        // on it proves that the change was written.
        NSDictionary meta = (NSDictionary) PropertyListParser.parse(
                new File(FileManager.getInstance().rootDir, project.getProjectPath() + "/frames.meta"));
        List<String> ids = new ArrayList<>();
        // FRAMELIST_DATA is an array of dictionaries in film order, each holding a FRAME_ID.
        NSArray data = (NSArray) meta.objectForKey("FRAMELIST_DATA");
        for (int i = 0; i < data.count(); i++) {
            ids.add(((NSDictionary) data.objectAtIndex(i)).objectForKey("FRAME_ID").toString());
        }
        return ids;
    }

    static List<String> ids(List<Frame> frames) {
        List<String> ids = new ArrayList<>();
        for (Frame frame : frames) ids.add(frame.getFrameId());
        return ids;
    }

    public static List<Frame> frames(Project project) {
        List<Frame> frames = new ArrayList<>();
        // Iterates the project's frame list, which includes the capture frame at the end.
        for (Frame frame : project.getFrameList()) frames.add(frame);
        return frames;
    }

    public static int previewColor(CAFrameEditorActivity activity) {
        ImageView image = activity.findViewById(R.id.capreviewview_imageview);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Only the centre pixel is sampled; the frames are stored as JPEG, so callers pass it
        // through nearest before comparing.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    public static void moveTo(CAFrameEditorActivity activity, Frame frame) {
        CAFrameByFrameView film = activity.findViewById(R.id.caframeeditor_framebyframe);
        // Scrolling the film is how these tests move the playhead, which then follows to the frame
        // scrolled to.
        film.scrollToFrame(frame, false);
        idle();
    }

    /** Taps the frame under the playhead, as a user does, and returns the menu that opens. */
    public static FrameEditMenuView tapPlayheadFrame(CAFrameEditorActivity activity) {
        // Goes by the playhead of the project last given to open, so it is only correct while that
        // editor is the one shown.
        return tapFrame(activity, ((Project) ValueStore.getInstance().get("CAProject")).getFrameList().getPlayheadIndex());
    }

    /** Taps the film's frame at the position, as a user does, and returns the menu that opens. */
    static FrameEditMenuView tapFrame(CAFrameEditorActivity activity, int position) {
        RecyclerView carusel = activity.findViewById(R.id.framebyframelistview);
        // findViewByPosition returns null for an item that is not laid out, so the position must
        // be on screen.
        View item = carusel.getLayoutManager().findViewByPosition(position);
        long now = SystemClock.uptimeMillis();
        // A down and an up at (5, 5) inside the item, 50 ms apart, form a single tap.
        item.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        item.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // Advances the main looper clock by 500 ms, so that callbacks the touch handling delays
        // also run before the menu is looked for.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        ViewGroup root = activity.findViewById(R.id.caframeeditor_root);
        // The menu is expected as the newest child of the editor root.
        View last = root.getChildAt(root.getChildCount() - 1);
        assertTrue("the frame edit menu opens", last instanceof FrameEditMenuView);
        return (FrameEditMenuView) last;
    }

    /** Finds the menu item by its label and clicks it; false when it is disabled. */
    public static boolean choose(FrameEditMenuView menu, String title) {
        // Both rows of the menu are searched for the label, in row order.
        for (int row : new int[] {R.id.caframeeditmenu_row0, R.id.caframeeditmenu_row1}) {
            GridView grid = menu.findViewById(row);
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                // A fresh item view is built from the adapter only to read its label; the same
                // view is then passed to performItemClick.
                View entry = grid.getAdapter().getView(i, null, grid);
                if (((TextView) entry.findViewById(R.id.caframeeditmenubuttonlabel)).getText().toString().equals(title)) {
                    // A disabled item is reported without a click, which lets tests assert that an
                    // action is unavailable.
                    if (!grid.getAdapter().isEnabled(i)) return false;
                    grid.performItemClick(entry, i, i);
                    idle();
                    return true;
                }
            }
        }
        // The label was in neither row, so the test fails instead of silently skipping the action.
        throw new AssertionError("no menu item " + title);
    }

    static void waitFor(Project project, int frameCount) throws InterruptedException {
        // Paste finishes outside the main thread. The loop polls up to 200 times, 10 ms apart
        // (about 2 s), idling the main looper each time so posted results are applied, and the
        // final assert reports the actual count if it never matched.
        for (int i = 0; i < 200 && project.getFrameList().size() != frameCount; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(frameCount, project.getFrameList().size());
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp")  // the whole film fits on screen
    public void opensTheProjectAndBrowsesItsFilm() throws Exception {
        Project project = projectWithThreeFrames();
        CAFrameEditorActivity activity = open(project);
        List<Frame> frames = frames(project);

        RecyclerView carusel = activity.findViewById(R.id.framebyframelistview);
        assertEquals("3 frames and the capture frame", 4, carusel.getAdapter().getItemCount());
        // The stored frames are JPEG, so the pixel is snapped to the nearest pure colour before
        // comparing.
        assertEquals(Color.RED, nearest(previewColor(activity)));
        assertEquals("the preview at full strength", 1f, activity.findViewById(R.id.caframeeditor_preview).getAlpha(), 0f);
        // The tap also opens the frame edit menu, which is dismissed so later taps start clean.
        tapFrame(activity, 2).dismiss(false);
        assertEquals("a tap on the third frame moves the playhead there", frames.get(2), project.getFrameList().getPlayhead());

        moveTo(activity, frames.get(1));
        // The counter is 1-based and counts the capture frame: the second of four items.
        assertEquals("2/4", ((TextView) activity.findViewById(R.id.frame_by_frame_view_textPlayhead)).getText().toString());
        assertEquals(Color.GREEN, nearest(previewColor(activity)));
        assertEquals(frames.get(1), project.getFrameList().getPlayhead());
        controller.pause();
        // Pausing writes the playhead; the reopened copy reads index 1, the green frame, from
        // disk. The editor is resumed afterwards so the rest of the test acts on a live screen.
        assertEquals("the playhead is saved on pause", 1, reopen(project).getInt("CurrentFrameIndex"));
        controller.resume();

        // A double tap on the filmstrip shows the timeline, and one on the timeline brings it back.
        View item = carusel.getLayoutManager().findViewByPosition(1);
        doubleTap(item);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.caframeeditor_timeline).getVisibility());
        doubleTap(activity.findViewById(R.id.caframeeditor_timeline));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.caframeeditor_framebyframe).getVisibility());
        assertEquals(frames.get(1), project.getFrameList().getPlayhead());
    }

    static int frameFiles(Project project) {
        // Counts the project's files whose names start with frame-; previews and thumbnails use
        // the preview- and thumb- prefixes instead.
        return project.listFiles("frame-").size();
    }

    @Test
    public void copiesASelectedRangeAndPastesItWithItsFiles() throws Exception {
        Project project = projectWithThreeFrames();
        CAFrameEditorActivity activity = open(project);
        List<Frame> frames = frames(project);

        // Select on frame 0, then Copy with the playhead on frame 1, copies the range of two
        // frames; pasting at the capture frame gives 4 + 2 = 6 items and 3 + 2 = 5 frame- files.
        assertTrue(choose(tapPlayheadFrame(activity), "Select"));
        moveTo(activity, frames.get(1));
        FrameEditMenuView menu = tapPlayheadFrame(activity);
        assertFalse("nothing copied yet", choose(menu, "Paste"));
        assertTrue(choose(menu, "Copy"));

        moveTo(activity, frames.get(3));
        assertTrue(choose(tapPlayheadFrame(activity), "Paste"));
        // The paste completes later, so the count is polled rather than read at once.
        waitFor(project, 6);

        List<Frame> pasted = frames(project);
        assertEquals(ids(frames.subList(0, 3)), ids(pasted.subList(0, 3)));
        assertEquals(Frame.FrameType.FrameTypeCapture, pasted.get(5).getFrameType());
        assertEquals(ids(pasted), savedFrameIds(project));
        assertEquals("5 image frames on disk", 5, frameFiles(project));
        assertEquals(ids(pasted), ids(frames(reopen(project))));
    }

    static Project reopen(Project project) throws Exception {
        Project reopened = new Project(project.getProjectPath());
        reopened.reload();
        return reopened;
    }

    @Test
    public void deletesAndReversesFramesButNeverTheCaptureFrame() throws Exception {
        Project project = projectWithThreeFrames();
        CAFrameEditorActivity activity = open(project);
        List<Frame> frames = frames(project);

        moveTo(activity, frames.get(1));
        assertTrue(choose(tapPlayheadFrame(activity), "Delete"));
        // The delete is checked in frames.meta, so it must be saved right away.
        assertEquals(ids(Arrays.asList(frames.get(0), frames.get(2), frames.get(3))), savedFrameIds(project));

        // frames still holds the list from before the delete, so index 3 is still the capture
        // frame.
        moveTo(activity, frames.get(3));
        assertFalse("the capture frame cannot be deleted", choose(tapPlayheadFrame(activity), "Delete"));

        moveTo(activity, frames.get(0));
        assertTrue(choose(tapPlayheadFrame(activity), "Select"));
        moveTo(activity, frames.get(2));
        // After the delete the film is frame 0, frame 2, capture; selecting from frame 0 to frame
        // 2 and reversing gives frame 2, frame 0, capture.
        assertTrue(choose(tapPlayheadFrame(activity), "Reverse"));
        List<String> reversed = ids(Arrays.asList(frames.get(2), frames.get(0), frames.get(3)));
        assertEquals(reversed, savedFrameIds(project));
        assertEquals(reversed, ids(frames(reopen(project))));
    }

    @Test
    public void pastesFramesCopiedInAnotherProject() throws Exception {
        Project source = projectWithThreeFrames();
        CAFrameEditorActivity activity = open(source);
        assertTrue(choose(tapPlayheadFrame(activity), "Copy"));
        // Finishing the first editor leaves the copied frame as the only link between the two
        // projects.
        activity.finish();

        Project target = projectWithThreeFrames();
        activity = open(target);
        // The target's playhead is on its first frame, so the copy goes in at index 0 and the film
        // grows from 4 to 5 items.
        assertTrue(choose(tapPlayheadFrame(activity), "Paste"));
        waitFor(target, 5);
        Frame copy = target.getFrameList().getFrame(0);
        assertTrue("a copy gets its own id", !copy.getFrameId().equals(frames(source).get(0).getFrameId()));
        assertTrue(target.getFile("frame-" + copy.getFrameId() + ".jpg").isFile());
        assertTrue(target.getFile("thumb-" + copy.getFrameId() + ".jpg").isFile());
        // Three frames of its own plus the pasted copy.
        assertEquals(4, frameFiles(target));
    }

    /**
     * Two taps of 30 ms each, 80 ms apart, then 500 ms of looper time, so that a double tap is
     * recognised and its effect is applied.
     */
    static void doubleTap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now + 80, now + 80, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now + 80, now + 110, MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** The pure colour closest to a (JPEG-compressed) pixel. */
    public static int nearest(int pixel) {
        int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
        // The channels are tested in the order red, green, blue, each against 128; this separates
        // the three pure colours even after JPEG shifts them slightly.
        return r > 128 ? Color.RED : g > 128 ? Color.GREEN : b > 128 ? Color.BLUE : Color.BLACK;
    }
}
