/*
 * Robolectric tests of the painter screen opened from the frame editor. The Paint and Magic Eraser
 * menu items start CAProjectPainterActivity for the playhead frame. The tests add layers from its
 * popover menu, draw strokes, undo and redo, reorder and format layers, switch frames and save.
 * Results are checked through the layer list, each layer's saveState plist, pixels of
 * captureBitmap, the canvas-<frameId>.cv2 file, and the frame image FrameImageProducer renders
 * after saving. Screens start through helpers shared with CAFrameEditorActivityTest and are added
 * to its opened list, so the @After cleanup closes them. BillingManager purchases are set where a
 * layer type or text editing needs one.
 */
package com.welvilin.stopmotionstudio.painter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.welvilin.stopmotionstudio.frameeditor.CAFrameEditorActivityTest.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.KeyEvent;
import android.app.Dialog;
import android.widget.ListView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.welvilin.stopmotionstudio.files.Preferences;
import com.welvilin.stopmotionstudio.files.Size2D;
import com.welvilin.stopmotionstudio.store.BillingManager;
import org.robolectric.shadows.ShadowDialog;
import java.util.List;
import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.frameeditor.CAFrameEditorActivity;
import com.welvilin.stopmotionstudio.frameeditor.CAFrameEditorActivityTest;
import com.welvilin.stopmotionstudio.frameeditor.FrameImageProducer;
import com.welvilin.stopmotionstudio.model.Frame;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudiopro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CAProjectPainterActivityTest {

    @After
    public void closeScreens() {
        // Reuses the frame editor test's cleanup, which closes the controllers that painter() adds
        // to opened.
        new CAFrameEditorActivityTest().closeScreens();
    }

    /** Opens the frame edit menu on the playhead frame and picks the painter item; returns the painter's intent. */
    static Intent painterIntent(CAFrameEditorActivity editor, String item) {
        assertTrue(choose(tapPlayheadFrame(editor), item));
        // Takes the intent the editor started for a result. The same intent starts the painter
        // later and is handed back through receiveResult.
        Intent intent = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(CAProjectPainterActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static CAProjectPainterActivity painter(Intent intent) {
        // setup() runs create, start and resume. Adding the controller to opened lets the shared
        // cleanup close it, and idling runs the layout work posted on start.
        ActivityController<CAProjectPainterActivity> controller = Robolectric.buildActivity(CAProjectPainterActivity.class, intent).setup();
        opened.add(controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Picks an item of the popover menu that is showing. */
    static void chooseMenuItem(Activity activity, int position) {
        ((ListView) activity.findViewById(R.id.menuitem_listView)).performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    static int frameColor(Project project, Frame frame) throws Exception {
        // Renders the frame as saved, at 320 x 180, and samples its centre pixel.
        Bitmap image = new FrameImageProducer(project).loadFrameBitmap(frame, FrameImageProducer.ImageProducerType.ImageProducerTypeFrame, new com.welvilin.stopmotionstudio.files.Size2D(320, 180));
        return image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
    }

    @Test
    public void paintsABackgroundOnAFrameAndTheEditorShowsIt() throws Exception {
        Project project = projectWithThreeFrames();
        CAFrameEditorActivity editor = open(project);
        Frame green = frames(project).get(1);
        moveTo(editor, green);
        Intent intent = painterIntent(editor, "Paint");
        // The green frame is the second frame, so the intent carries index 1.
        assertEquals(1, intent.getIntExtra("FRAME_INDEX", -1));

        CAProjectPainterActivity painter = painter(intent);
        ViewGroup pad = painter.findViewById(R.id.view_drawing_pad);
        assertEquals("the frame's picture is the first layer", 1, pad.getChildCount());
        assertEquals("2 / 4", ((android.widget.Button) painter.findViewById(R.id.capainter_labelframe)).getText().toString());

        painter.findViewById(R.id.capainter_addlayer).performClick();
        ShadowLooper.idleMainLooper();
        // Menu item 3 adds a background layer, which shows orange as checked after saving.
        chooseMenuItem(painter, 3);
        assertEquals(2, pad.getChildCount());

        // A save that fails keeps the editor open with the painting.
        File blocked = canvasFile(project, green);
        // A directory at the canvas file's path makes writing the file fail.
        assertTrue(blocked.mkdirs());
        painter.onActionClose(null);
        assertTrue(!painter.isFinishing());
        assertEquals(2, pad.getChildCount());
        assertTrue(blocked.delete());

        // With the directory removed, closing saves, returns RESULT_OK and finishes.
        painter.onActionClose(null);
        assertEquals(Activity.RESULT_OK, shadowOf(painter).getResultCode());
        assertTrue(painter.isFinishing());
        assertTrue("the layers are saved beside the frame",
                new File(FileManager.getInstance().rootDir, project.getProjectPath() + "/canvas-" + green.getFrameId() + ".cv2").exists());
        int painted = frameColor(project, green);
        // Orange is checked loosely: red above 200 and green below 120, while the old frame was
        // pure green.
        assertTrue("the frame is now the orange background, not green", Color.red(painted) > 200 && Color.green(painted) < 120);

        // Handing the result back with the starting intent lets the editor refresh its preview to
        // the painted colour.
        shadowOf(editor).receiveResult(intent, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();
        assertEquals(painted, previewColor(editor));
    }

    /**
     * Menu positions used here: 0 drawing, 1 text, 2 shape, 3 background and 5 paste.
     */
    static void addLayer(CAPainterActivity painter, int menuPosition) {
        painter.findViewById(R.id.capainter_addlayer).performClick();
        ShadowLooper.idleMainLooper();
        chooseMenuItem(painter, menuPosition);
    }

    /** A drag across the pad at mid height, from a quarter to three quarters of its width. */
    static void stroke(CAPainterActivity painter) {
        View pad = painter.findViewById(R.id.view_drawing_pad);
        float y = pad.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Presses at a quarter of the width, moves in ten steps of 5% (0.25 + 10 * 0.05 = 0.75)
        // and lifts at three quarters, so the stroke crosses the centre.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pad.getWidth() / 4f, y, 0));
        for (int i = 1; i <= 10; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, pad.getWidth() * (0.25f + i * 0.05f), y, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, pad.getWidth() * 0.75f, y, 0));
        ShadowLooper.idleMainLooper();
    }

    static int strokes(PainterLayer layer) {
        // Counts the entries of the "strokes" array in the layer's saved plist.
        return ((NSArray) layer.saveState().objectForKey("strokes")).count();
    }

    static void done(Activity activity, boolean cancel) {
        // Presses Done or Cancel on the open panel. One second of looper time lets the panel
        // finish closing.
        activity.findViewById(cancel ? R.id.configurationview_cancelbtn : R.id.configurationview_donebtn).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    static File canvasFile(Project project, Frame frame) {
        return new File(FileManager.getInstance().rootDir, project.getProjectPath() + "/canvas-" + frame.getFrameId() + ".cv2");
    }

    @Test
    public void drawingIsAPurchaseAndARedStrokeIsSavedReopenedUndoneAndRedone() throws Exception {
        // Starts without purchases, so adding a drawing layer first has to open the store.
        unpaid();
        Project project = projectWithThreeFrames();
        CAFrameEditorActivity editor = open(project);
        Frame green = frames(project).get(1);
        moveTo(editor, green);
        Intent intent = painterIntent(editor, "Paint");
        // The brush colour and width are stored before the painter starts, so the stroke drawn
        // below is red and 20 wide.
        Preferences.getInstance().setInt("brush_color", Color.RED);
        Preferences.getInstance().setFloat("brush_width", 20f);
        CAProjectPainterActivity painter = painter(intent);

        addLayer(painter, 0);
        // Without the rotoscoping purchase the store dialog shows and the layer list keeps only
        // the frame's picture.
        assertTrue("unpaid, the store opens", ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, painter.getLayers().size());
        BillingManager.getInstance().setPurchased("stopmotion_rotoscoping");
        addLayer(painter, 0);
        PainterLayer drawing = painter.getLayers().get(1);
        assertEquals(PainterLayer.LayerType.Drawing, drawing.getPainterLayerType());

        stroke(painter);
        assertEquals(1, strokes(drawing));
        // After one stroke undo is enabled; undo removes the stroke and redo puts it back.
        assertTrue(painter.findViewById(R.id.capainter_undo).isEnabled());
        painter.onActionUndo(null);
        assertEquals(0, strokes(drawing));
        painter.onActionRedo(null);
        assertEquals(1, strokes(drawing));

        // Closing saves the layers into the canvas file and the frame image.
        painter.onActionClose(null);
        Bitmap image = new FrameImageProducer(project).loadFrameBitmap(green, FrameImageProducer.ImageProducerType.ImageProducerTypeFrame, new Size2D(320, 180));
        // The stroke runs across mid height, so the centre of the render is red while a point near
        // the top stays green.
        assertEquals("red where the stroke went", Color.RED, nearest(image.getPixel(160, 90)));
        assertEquals("green elsewhere", Color.GREEN, nearest(image.getPixel(160, 20)));
        // The canvas file is a plist: under "data", "layer" lists the picture layer and then the
        // drawing.
        NSArray layers = (NSArray) ((NSDictionary) project.readMetadata(canvasFile(project, green).getName()).objectForKey("data")).objectForKey("layer");
        assertEquals(2, layers.count());
        NSDictionary saved = (NSDictionary) layers.objectAtIndex(1);
        // The layer type is stored as the enum's ordinal.
        assertEquals(PainterLayer.LayerType.Drawing.ordinal(), ((NSNumber) saved.objectForKey("layer-type")).intValue());
        assertEquals(1, ((NSArray) saved.objectForKey("strokes")).count());

        // Opening the painter again with the same intent loads the layers back from the canvas
        // file.
        CAProjectPainterActivity again = painter(intent);
        assertEquals(2, again.getLayers().size());
        assertEquals("the stroke is there again", 1, strokes(again.getLayers().get(1)));
    }

    @Test
    public void aTextLayerShowsItsTextAndDraggingALayerPutsItBelow() throws Exception {
        Project project = projectWithThreeFrames();
        Frame red = frames(project).get(0);
        CAFrameEditorActivity editor = open(project);
        CAProjectPainterActivity painter = painter(painterIntent(editor, "Paint"));
        // A background and then a text layer are added to the red first frame, so the text is
        // layer 2.
        addLayer(painter, 3);
        addLayer(painter, 1);
        TextLayer text = (TextLayer) painter.getLayers().get(2);
        // Text editing is tied to the moviethemes purchase, which is set before the edit dialog
        // opens.
        BillingManager.getInstance().setPurchased("stopmotion_moviethemes");
        text.showEditDialog(painter);
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's text field is found by searching its view tree.
        android.widget.EditText field = findEditText(dialog.getWindow().getDecorView());
        field.setText("Hello");
        dialog.findViewById(R.id.positiveBtn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Hello", text.saveState().objectForKey("text").toString());
        Bitmap withText = painter.captureBitmap();
        // More than one colour means the text's pixels differ from the plain background beneath.
        assertTrue("the text is drawn over the background", colours(withText) > 1);

        // The grid lists the top layer first: drag the text (0) onto the background (1).
        android.widget.GridView grid = painter.findViewById(R.id.capainter_layergrid);
        View background = grid.getChildAt(1);
        // A long click on grid item 0 starts dragging the text layer.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        long now = SystemClock.uptimeMillis();
        // Lifting 5 px inside the background's cell drops the text there, below the background.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, background.getLeft() + 5, background.getTop() + 5, 0));
        ShadowLooper.idleMainLooper();
        ViewGroup pad = painter.findViewById(R.id.view_drawing_pad);
        // The pad's child 2 is the top layer, which is now the background.
        assertTrue("the background is on top now", pad.getChildAt(2) instanceof BackgroundPainter);
        // The background covers the whole canvas, so only one colour is left.
        assertEquals("the background hides the text", 1, colours(painter.captureBitmap()));
    }

    static android.widget.EditText findEditText(View view) {
        // Searches depth first and returns the first EditText found, or null when the tree has
        // none.
        if (view instanceof android.widget.EditText) return (android.widget.EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static int colours(Bitmap image) {
        java.util.Set<Integer> colours = new java.util.HashSet<>();
        // Samples every second pixel along both axes, a quarter of the pixels; at 320 x 180 that
        // is 160 * 90 = 14400 samples.
        for (int x = 0; x < image.getWidth(); x += 2)
            for (int y = 0; y < image.getHeight(); y += 2) colours.add(image.getPixel(x, y));
        return colours.size();
    }

    @Test
    public void theMagicEraserShowsTheMaskingFrameWhereItErases() throws Exception {
        Project project = projectWithThreeFrames();
        CAFrameEditorActivity editor = open(project);
        List<Frame> frames = frames(project);
        moveTo(editor, frames.get(2));
        // Opens the Magic Eraser on the blue third frame; its layer menu stays hidden.
        CAProjectPainterActivity painter = painter(painterIntent(editor, "Magic Eraser"));
        assertEquals(View.GONE, painter.findViewById(R.id.capainter_layermenu).getVisibility());
        stroke(painter);
        Bitmap erased = painter.captureBitmap();
        int w = erased.getWidth(), h = erased.getHeight();
        // Where the stroke erased, the masking frame shows through, which by default is the green
        // frame before it; the top stays blue.
        assertEquals("the previous frame shows where erased", Color.GREEN, nearest(erased.getPixel(w / 2, h / 2)));
        assertEquals(Color.BLUE, nearest(erased.getPixel(w / 2, h / 8)));

        // Clean slate opens the frame picker. Scrolling to the red first frame and pressing Done
        // makes it the masking frame while the playhead stays on frame three.
        painter.findViewById(R.id.capainter_btncleanslate).performClick();
        ShadowLooper.idleMainLooper();
        ((com.welvilin.stopmotionstudio.frameeditor.CAFrameByFrameView) painter.findViewById(R.id.caframeselectionview_framebyframe)).scrollToFrame(frames.get(0), false);
        ShadowLooper.idleMainLooper();
        done(painter, false);
        assertEquals("the chosen masking frame", Color.RED, nearest(painter.captureBitmap().getPixel(w / 2, h / 2)));
        assertEquals(frames.get(2), project.getFrameList().getPlayhead());

        // Closing saves the erased area with the masking frame's red, and the rest keeps blue.
        painter.onActionClose(null);
        Bitmap image = new FrameImageProducer(project).loadFrameBitmap(frames.get(2), FrameImageProducer.ImageProducerType.ImageProducerTypeFrame, new Size2D(320, 180));
        assertEquals(Color.RED, nearest(image.getPixel(160, 90)));
        assertEquals(Color.BLUE, nearest(image.getPixel(160, 20)));
    }

    @Test
    public void nextAndTheFramePickerSwitchFramesAndBackClosesAPanelFirst() throws Exception {
        Project project = projectWithThreeFrames();
        List<Frame> frames = frames(project);
        CAFrameEditorActivity editor = open(project);
        CAProjectPainterActivity painter = painter(painterIntent(editor, "Paint"));
        addLayer(painter, 3);
        // Next saves the first frame's canvas and loads the second frame with only its picture
        // layer and an empty undo history.
        painter.findViewById(R.id.capainter_next).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("2 / 4", ((android.widget.Button) painter.findViewById(R.id.capainter_labelframe)).getText().toString());
        assertTrue("the first frame was saved", canvasFile(project, frames.get(0)).exists());
        assertEquals(1, painter.getLayers().size());
        assertFalse(painter.findViewById(R.id.capainter_undo).isEnabled());
        addLayer(painter, 3);
        assertTrue("the undo button follows after a switch", painter.findViewById(R.id.capainter_undo).isEnabled());

        // The frame label opens the frame picker; choosing the third frame and pressing Done
        // switches to it.
        painter.findViewById(R.id.capainter_labelframe).performClick();
        ShadowLooper.idleMainLooper();
        ((com.welvilin.stopmotionstudio.frameeditor.CAFrameByFrameView) painter.findViewById(R.id.caframeselectionview_framebyframe)).scrollToFrame(frames.get(2), false);
        ShadowLooper.idleMainLooper();
        done(painter, false);
        assertEquals("3 / 4", ((android.widget.Button) painter.findViewById(R.id.capainter_labelframe)).getText().toString());
        // The third frame is the last painter frame, so Next is disabled there.
        assertEquals("the last frame before the capture frame", false, painter.findViewById(R.id.capainter_next).isEnabled());

        addLayer(painter, 3);
        // Opens the format panel of the current layer, which puts one view into the settings
        // container.
        painter.onShowFormatOptionForLayer(null);
        ShadowLooper.idleMainLooper();
        ViewGroup settings = painter.findViewById(R.id.capainter_currentSettingsView);
        assertEquals(1, settings.getChildCount());
        // A full Back press, down and up, closes the open panel first and leaves the painter
        // running.
        painter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        painter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse("Back closed the panel, not the painter", painter.isFinishing());
        assertEquals(0, settings.getChildCount());
        // A further Back release with no panel open finishes the painter with RESULT_OK.
        painter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(painter.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(painter).getResultCode());
    }

    /** Taps the top layer in the grid: the first tap selects it, a tap on the current one opens its menu. */
    static void tapTopLayer(CAPainterActivity painter) {
        android.widget.GridView grid = painter.findViewById(R.id.capainter_layergrid);
        // Grid item 0 is the top layer.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
    }

    static void drag(View view, float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        // Drags from the view's centre by (dx, dy) in five equal moves; for dx 40 each move adds 8
        // px.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theLayerMenuDuplicatesCopiesHidesAndDeletesAndPasteAddsTheCopy() throws Exception {
        Project project = projectWithThreeFrames();
        CAProjectPainterActivity painter = painter(painterIntent(open(project), "Paint"));
        // The shape just added is current, so each tap on the top layer opens its menu.
        addLayer(painter, 2);
        tapTopLayer(painter);
        // Menu item 0 duplicates the layer; item 1 copies it, and paste (add menu 5) adds the copy
        // as a fourth layer.
        chooseMenuItem(painter, 0);
        assertEquals("duplicated", 3, painter.getLayers().size());
        assertEquals(PainterLayer.LayerType.Shape, painter.getLayers().get(2).getPainterLayerType());
        tapTopLayer(painter);
        chooseMenuItem(painter, 1);
        addLayer(painter, 5);
        assertEquals("pasted", 4, painter.getLayers().size());
        assertEquals(PainterLayer.LayerType.Shape, painter.getLayers().get(3).getPainterLayerType());

        tapTopLayer(painter);
        // Item 2 hides the top layer and item 4 deletes it; undo brings the deleted layer back.
        chooseMenuItem(painter, 2);
        assertEquals(View.INVISIBLE, painter.getLayers().get(3).getVisibility());
        tapTopLayer(painter);
        chooseMenuItem(painter, 4);
        assertEquals("deleted", 3, painter.getLayers().size());
        painter.onActionUndo(null);
        assertEquals("the delete is undone", 4, painter.getLayers().size());
    }

    @Test
    public void theFormatPanelPicksAColourAndCancelRestoresIt() throws Exception {
        Project project = projectWithThreeFrames();
        CAProjectPainterActivity painter = painter(painterIntent(open(project), "Paint"));
        addLayer(painter, 3);
        // The background's orange is sampled at (10, 10) before the colour changes.
        int orange = painter.captureBitmap().getPixel(10, 10);
        painter.onShowFormatOptionForLayer(null);
        ShadowLooper.idleMainLooper();
        // The right button of the format panel opens the colour picker dialog.
        painter.findViewById(R.id.configurationview_btnRight).performClick();
        ShadowLooper.idleMainLooper();
        Dialog picker = ShadowDialog.getLatestDialog();
        List<android.widget.SeekBar> channels = new java.util.ArrayList<>();
        collectSeekBars(picker.getWindow().getDecorView(), channels);
        int[] blue = {0, 0, 255};
        // The first three seek bars are set to 0, 0 and 255; the colour that results is blue.
        for (int i = 0; i < 3; i++) channels.get(i).setProgress(blue[i]);
        ((android.app.AlertDialog) picker).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Color.BLUE, painter.captureBitmap().getPixel(10, 10));

        // Cancel on the format panel puts back the colour the layer had when the panel opened.
        done(painter, true);
        assertEquals("Cancel puts the colour back", orange, painter.captureBitmap().getPixel(10, 10));
    }

    static void collectSeekBars(View view, List<android.widget.SeekBar> found) {
        // Collects depth first in layout order, so the list holds the dialog's seek bars in the
        // order they are laid out.
        if (view instanceof android.widget.SeekBar) found.add((android.widget.SeekBar) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectSeekBars(((ViewGroup) view).getChildAt(i), found);
        }
    }

    @Test
    public void zoomPansTheCanvasTheGridAndOnionSkinShowAndATouchMovesALayer() throws Exception {
        Project project = projectWithThreeFrames();
        CAFrameEditorActivity editor = open(project);
        moveTo(editor, frames(project).get(1));
        CAProjectPainterActivity painter = painter(painterIntent(editor, "Paint"));
        addLayer(painter, 2);
        PainterLayer shape = painter.getLayers().get(1);
        String before = shape.saveState().objectForKey("center").toXMLPropertyList();
        // Dragging on the pad moves the current shape layer, which changes its saved "center".
        drag(painter.findViewById(R.id.view_drawing_pad), 40, 20);
        assertFalse("the shape moved", before.equals(shape.saveState().objectForKey("center").toXMLPropertyList()));

        View zoomFrame = painter.findViewById(R.id.view_zoom);
        painter.findViewById(R.id.capainter_zoom).performClick();
        // With zoom on, a drag on the zoom touch view pans the zoom frame to the right.
        drag(painter.findViewById(R.id.capainter_zoomtouchview), 30, 0);
        assertTrue("the canvas is panned", zoomFrame.getTranslationX() > 0);

        painter.findViewById(R.id.caoverlaycontrol_gridBtn).performClick();
        assertEquals(View.VISIBLE, painter.findViewById(R.id.capainter_gridview).getVisibility());
        ((android.widget.SeekBar) painter.findViewById(R.id.caoverlaycontrol_seekBar)).setProgress(20);
        android.widget.ImageView previous = painter.findViewById(R.id.capainter_imageviewprevious);
        assertEquals(0.2f, previous.getAlpha(), 0.05f);
        assertNotNull("the previous frame shows under the canvas", previous.getDrawable());
    }

    @Test
    public void everyLayerTypeOpensEachTabOfItsFormatPanel() throws Exception {
        Project project = projectWithThreeFrames();
        CAProjectPainterActivity painter = painter(painterIntent(open(project), "Paint"));
        BillingManager.getInstance().setPurchased("stopmotion_rotoscoping");
        // Type -1 adds no layer, so it checks the frame's picture layer; types 0 to 4 add each
        // layer type from the menu, drawing included, because rotoscoping is bought.
        for (int type = -1; type <= 4; type++) {
            if (type >= 0) addLayer(painter, type);
            painter.onShowFormatOptionForLayer(null);
            ShadowLooper.idleMainLooper();
            com.google.android.material.tabs.TabLayout tabs = painter.findViewById(R.id.tab_layout);
            for (int i = 0; i < tabs.getTabCount(); i++) {
                tabs.getTabAt(i).select();
                ShadowLooper.idleMainLooper();
                ViewGroup content = painter.findViewById(R.id.configurationview_contentview);
                // Every tab of every layer's format panel must show exactly one panel view.
                assertEquals("a panel shows for tab " + i + " of layer type " + type, 1, content.getChildCount());
            }
            // Cancel closes the panel before the next layer type is added.
            done(painter, true);
        }
    }
}
