/*
 * Tests the editor's panels, all opened by touch: the project settings tabs with Done and Cancel,
 * purchase-locked choices, Hold durations, help tips, importing gallery photos, and title cards
 * that open the painter. They reuse the statically imported helpers of CAFrameEditorActivityTest
 * and share its opened list, so every screen is closed after each test. settle advances the main
 * looper by a second after each step, letting delayed panel work finish. Purchases go through the
 * BillingManager singleton: setPurchased unlocks a product and unpaid forgets earlier ones,
 * because that singleton keeps its state from test to test.
 */
package com.welvilin.stopmotionstudio.frameeditor;

import static com.welvilin.stopmotionstudio.frameeditor.CAFrameEditorActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.welvilin.stopmotionstudio.files.Preferences;
import com.welvilin.stopmotionstudio.model.Frame;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudio.ui.carusel.CACaruselView;
import com.welvilin.stopmotionstudiopro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import com.welvilin.stopmotionstudio.store.BillingManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PanelsTest {

    @After
    public void closeScreens() {
        // closeScreens only uses static state, so a fresh instance can close the screens that the
        // shared open helper recorded.
        new CAFrameEditorActivityTest().closeScreens();
    }

    static void settle() {
        // Advances the main looper clock by a second, so that work the panels post with a delay
        // has run before the next step.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    static ViewGroup openTab(CAFrameEditorActivity editor, int tab) {
        ((TabLayout) editor.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        settle();
        // The content view shows the selected tab, so it is looked up again after each switch.
        return editor.findViewById(R.id.configurationview_contentview);
    }

    /** Taps the item at index in the tab's carousel, as a user does. */
    static void tapItem(ViewGroup tab, int index) {
        CACaruselView gallery = tab.findViewById(R.id.caselectionview_gallery);
        // Scrolling first makes sure the item is laid out; findViewHolderForAdapterPosition
        // returns null for an item that is not.
        gallery.scrollToOffset(index, false);
        settle();
        RecyclerView.ViewHolder holder = gallery.findViewHolderForAdapterPosition(index);
        holder.itemView.performClick();
        settle();
    }

    static String settings(Project project) {
        // Joins ten values with spaces: seven project settings and three global playback
        // preferences, each read with the default the app would use when it is unset. The test
        // compares the result field by field after splitting on spaces, so every value must print
        // without a space.
        return project.getFps() + " " + project.getBooleanOrFalse("META_RECORD_THEME_FADE_IN") + " "
                + project.getBooleanOrFalse("META_RECORD_ASPECT_RATIO_MASK") + " " + project.getDouble("META_RECORD_ASPECT_RATIO_MASK_FORMAT") + " "
                + project.getInt("META_RECORD_FOREGROUND") + " " + project.getInt("RecordMovieFilter") + " " + project.getImageQuality() + " "
                + Preferences.getInstance().getBoolean("META_PLAY_ASLOOP", true) + " " + Preferences.getInstance().getBoolean("META_PLAY_LASTFRAMESONLY", false) + " " + Preferences.getInstance().getBoolean("META_PLAY_WITH_LIVE", false);
    }

    /** Changes every tab of the project settings, then presses Done or Cancel. */
    static void changeEverySetting(CAFrameEditorActivity editor, boolean cancel) {
        editor.findViewById(R.id.caframeeditor_settings).performClick();
        settle();
        // Each tab gets one item tap. Every one must pick a value different from the current one,
        // because the test asserts that all ten fields change.
        tapItem(openTab(editor, 0), 10);
        tapItem(openTab(editor, 1), 2);
        tapItem(openTab(editor, 2), 1);
        tapItem(openTab(editor, 3), 2);
        tapItem(openTab(editor, 4), 1);
        tapItem(openTab(editor, 5), 0);
        ViewGroup playback = openTab(editor, 6);
        // Toggles the three playback switches, which flip the last three fields of the settings
        // string.
        playback.findViewById(R.id.caprojectsettings_loopbtn).performClick();
        playback.findViewById(R.id.caprojectsettings_shortplaybtn).performClick();
        playback.findViewById(R.id.caprojectsettings_includelivebtn).performClick();
        editor.findViewById(cancel ? R.id.configurationview_cancelbtn : R.id.configurationview_donebtn).performClick();
        settle();
    }

    @Test
    public void eachProjectSettingIsStoredOnDoneAndCancelLeavesThem() throws Exception {
        Project project = projectWithThreeFrames();
        CAFrameEditorActivity editor = open(project);
        // Marks the themes product as bought, so a choice that needs it can be applied rather than
        // opening the store.
        BillingManager.getInstance().setPurchased("stopmotion_moviethemes");
        String before = settings(project);
        // Cancel runs first on the same screen, so Done is then checked against the very same
        // starting values.
        changeEverySetting(editor, true);
        assertEquals("Cancel leaves every setting", before, settings(project));

        changeEverySetting(editor, false);
        String after = settings(project);
        String[] was = before.split(" "), is = after.split(" ");
        for (int i = 0; i < was.length; i++) {
            // The message names the field index and both full strings, so a failure shows which
            // setting did not change.
            assertNotEquals("setting " + i + " of " + before + " -> " + after, was[i], is[i]);
        }
    }

    @Test
    public void lockedQualityAndForegroundImportOpenTheStore() throws Exception {
        // Forgets earlier purchases, so the locked choices below really are locked.
        unpaid();
        Project project = projectWithThreeFrames();
        CAFrameEditorActivity editor = open(project);
        editor.findViewById(R.id.caframeeditor_settings).performClick();
        settle();
        String quality = project.getImageQuality().toString();
        ViewGroup tab = openTab(editor, 5);
        CACaruselView gallery = tab.findViewById(R.id.caselectionview_gallery);
        // The last quality item is the one the assert treats as the 4K purchase.
        tapItem(tab, gallery.getAdapter().getItemCount() - 1);
        assertTrue("4K is a purchase", ShadowDialog.getLatestDialog().isShowing());
        // The store dialog is dismissed so the settings panel can be used again.
        ShadowDialog.getLatestDialog().dismiss();
        openTab(editor, 3);
        // On the foreground tab, the right button starts an import, which needs a purchase.
        editor.findViewById(R.id.configurationview_btnRight).performClick();
        settle();
        assertTrue("importing a foreground is a purchase", ShadowDialog.getLatestDialog().isShowing());
        editor.findViewById(R.id.configurationview_donebtn).performClick();
        settle();
        // The refused purchase left the quality unchanged, even though Done was pressed.
        assertEquals(quality, project.getImageQuality().toString());
    }

    @Test
    public void holdThreeOnTwoFramesGivesThemDurationThree() throws Exception {
        Project project = projectWithThreeFrames();
        CAFrameEditorActivity editor = open(project);
        List<Frame> frames = frames(project);
        moveTo(editor, frames.get(1));
        CAFrameByFrameView film = editor.findViewById(R.id.caframeeditor_framebyframe);
        // With the playhead on frame 1 and frame 0 selected, Hold applies to both frames; frame 2
        // stays at 1.
        film.selectFrame(frames.get(0));
        idle();
        assertTrue(choose(tapPlayheadFrame(editor), "Hold"));
        settle();
        // The asserts show that the item at index 2 of the hold panel sets a duration of 3.
        tapItem(editor.findViewById(R.id.configurationview_contentview), 2);
        editor.findViewById(R.id.configurationview_donebtn).performClick();
        settle();
        assertEquals(3, frames.get(0).getDuration());
        assertEquals(3, frames.get(1).getDuration());
        assertEquals(1, frames.get(2).getDuration());
    }

    @Test
    public void helpShowsItsFirstPageOnceItIsDueAndNotAgainUntilTheNext() throws Exception {
        Project project = projectWithThreeFrames();
        open(project);
        ViewGroup container = CAFrameEditorActivityTest.controller.get().findViewById(R.id.caframeeditor_configcontainer);
        // The first start only sets the clock, so a tip can only appear on a later open.
        assertEquals("the first start only sets the clock", 0, container.getChildCount());
        // The time is kept as a float, to about a minute either way: 22 minutes ago is past the 20.
        Preferences.getInstance().setFloat("HELP_MANAGER_LAST_SHOWN_DATE", System.currentTimeMillis() - 22 * 60 * 1000);
        CAFrameEditorActivity editor = open(project);
        container = editor.findViewById(R.id.caframeeditor_configcontainer);
        // The tip is a single view added to the config container.
        assertEquals(1, container.getChildCount());
        assertEquals(com.welvilin.stopmotionstudio.files.Localization.translate("help_info_timeline"),
                ((android.widget.TextView) editor.findViewById(R.id.cahelpmanager_description)).getText().toString());
        editor.findViewById(R.id.cahelpmanager_dismissbtn).performClick();
        settle();
        assertEquals(0, container.getChildCount());
        // Dismissing removes the tip and moves the saved index to 1, so the next tip shown is a
        // different page.
        assertEquals(1, Preferences.getInstance().getInt("HELP_MANAGER_INDEX", 0));
        // Dismissing also resets the clock, so opening again right away shows nothing.
        assertEquals("not again so soon", 0, ((ViewGroup) open(project).findViewById(R.id.caframeeditor_configcontainer)).getChildCount());
        Preferences.getInstance().setBoolean("isHelpManagerEnabled", false);
        Preferences.getInstance().setFloat("HELP_MANAGER_LAST_SHOWN_DATE", System.currentTimeMillis() - 22 * 60 * 1000);
        // The clock is overdue again, so only the disabled switch can make shouldShow false here.
        assertFalse("the settings' switch turns tips off", com.welvilin.stopmotionstudio.frameeditor.help.HelpManagerView.shouldShow());
    }

    @Test
    public void twoPicturesFromTheGalleryBecomeTwoFramesAtThePlayheadCroppedOrFitted() throws Exception {
        // Two 320x240 (4:3) pictures, one yellow and one magenta.
        com.welvilin.stopmotionstudio.capture.CACaptureActivityTest.galleryWithPictures(320, 240, android.graphics.Color.YELLOW, android.graphics.Color.MAGENTA);
        Project project = projectWithThreeFrames();
        CAFrameEditorActivity editor = open(project);
        List<Frame> frames = frames(project);
        moveTo(editor, frames.get(1));

        // A media store that answers with no cursor: the picker shows its notice.
        com.welvilin.stopmotionstudio.capture.CACaptureActivityTest.mediaStore(null);
        assertTrue(choose(tapPlayheadFrame(editor), "Photos"));
        settle();
        assertEquals(android.view.View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.imagechooser_noimages).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();
        // The empty media store replaced the gallery, so the pictures are set up again before
        // importing.
        com.welvilin.stopmotionstudio.capture.CACaptureActivityTest.galleryWithPictures(320, 240, android.graphics.Color.YELLOW, android.graphics.Color.MAGENTA);

        importPhotos(editor, 2, R.id.caselectcropview_cropimage);
        // The two pictures go in at the playhead, index 1, so the film grows from 4 to 6 items.
        assertEquals(6, project.getFrameList().size());
        // Loaded at full HD size, a cropped frame has the 16:9 film shape within 0.02.
        assertEquals("cropped, a 4:3 picture fills the 16:9 film", 16 / 9.0, aspect(project, project.getFrameList().getFrame(1)), 0.02);
        assertEquals("the first frame stays", frames.get(0), project.getFrameList().getFrame(0));
        assertEquals("the old second frame follows the pictures", frames.get(1), project.getFrameList().getFrame(3));
        java.util.Set<String> colours = new java.util.HashSet<>();
        for (int i = 1; i <= 2; i++) {
            moveTo(editor, project.getFrameList().getFrame(i));
            int pixel = previewColor(editor);
            // Yellow has high green and magenta high blue, with both high in red, so green is
            // tested first. Only the set of colours is asserted, not the order in which they were
            // imported.
            colours.add(android.graphics.Color.green(pixel) > 200 ? "yellow" : android.graphics.Color.blue(pixel) > 200 ? "magenta" : "other");
        }
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("yellow", "magenta")), colours);

        // The loop left the playhead on index 2, so the fitted picture goes in there.
        importPhotos(editor, 1, R.id.caselectcropview_regularimage);
        assertEquals("fitted, it keeps its shape and shows bars", 4 / 3.0, aspect(project, project.getFrameList().getFrame(2)), 0.02);
    }

    /** The frame edit menu's Photos: the first album's first pictures, Import, then Crop or Fit. */
    static void importPhotos(CAFrameEditorActivity editor, int count, int cropOrFit) {
        assertTrue(choose(tapPlayheadFrame(editor), "Photos"));
        settle();
        // The dialog first lists albums; after the first album is tapped, the same view id lists
        // its pictures, so it is looked up again.
        RecyclerView albums = ShadowDialog.getLatestDialog().findViewById(R.id.my_recycler_view);
        albums.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle();
        RecyclerView pictures = ShadowDialog.getLatestDialog().findViewById(R.id.my_recycler_view);
        for (int i = 0; i < count; i++) {
            pictures.findViewHolderForAdapterPosition(i).itemView.performClick();
            settle();
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.imagechooser_import).performClick();
        settle();
        // Import asks whether to crop or fit; the caller passes the id of the button to press.
        ShadowDialog.getLatestDialog().findViewById(cropOrFit).performClick();
        settle();
    }

    static double aspect(Project project, Frame frame) {
        // Loads the stored frame image at the full HD size and returns its width over its height.
        android.graphics.Bitmap picture = new com.welvilin.stopmotionstudio.frameeditor.FrameImageProducer(project).loadFrameBitmap(
                frame, com.welvilin.stopmotionstudio.frameeditor.FrameImageProducer.ImageProducerType.ImageProducerTypeFrame, com.welvilin.stopmotionstudio.files.Resolutions.fullHdSize());
        return picture.getWidth() / (double) picture.getHeight();
    }

    @Test
    public void aTitleCardIsAPurchaseThenBecomesAFrameWhoseCanvasHoldsTheTitle() throws Exception {
        unpaid();
        Project project = projectWithThreeFrames();
        CAFrameEditorActivity editor = open(project);
        List<Frame> frames = frames(project);
        moveTo(editor, frames.get(1));
        editor.findViewById(R.id.caframeeditor_themes).performClick();
        settle();
        android.app.Dialog themes = ShadowDialog.getLatestDialog();
        RecyclerView cards = themes.findViewById(R.id.themecardchoose_list);
        cards.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle();
        // A newer dialog than the card chooser means the store opened, and the film still has its
        // 4 items.
        assertTrue("unpaid, the store opens", ShadowDialog.getLatestDialog() != themes);
        assertEquals(4, project.getFrameList().size());

        BillingManager.getInstance().setPurchased("stopmotion_moviethemes");
        // After the purchase, tapping the same card inserts a frame at the playhead: 5 items, with
        // the card at index 1 and the old second frame at index 2.
        cards.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle();
        assertEquals(5, project.getFrameList().size());
        Frame card = project.getFrameList().getFrame(1);
        assertEquals("the card goes in at the playhead", frames.get(1), project.getFrameList().getFrame(2));
        // The card's canvas is saved as metadata named after its frame id. Its second layer has
        // layer-type 2 and the text Title.
        com.dd.plist.NSDictionary canvas = project.readMetadata("canvas-" + card.getFrameId() + ".cv2");
        com.dd.plist.NSArray layers = (com.dd.plist.NSArray) ((com.dd.plist.NSDictionary) canvas.objectForKey("data")).objectForKey("layer");
        com.dd.plist.NSDictionary title = (com.dd.plist.NSDictionary) layers.objectAtIndex(1);
        assertEquals(2, ((com.dd.plist.NSNumber) title.objectForKey("layer-type")).intValue());
        assertEquals("Title", title.objectForKey("text").toString());
        // The editor started the painter for a result, passing the card's index 1.
        android.content.Intent painter = org.robolectric.Shadows.shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(1, painter.getIntExtra("FRAME_INDEX", -1));

        org.robolectric.android.controller.ActivityController<com.welvilin.stopmotionstudio.painter.CAProjectPainterActivity> paint =
                org.robolectric.Robolectric.buildActivity(com.welvilin.stopmotionstudio.painter.CAProjectPainterActivity.class, painter).setup();
        // Recorded in opened so that the painter is closed with the other screens after the test.
        opened.add(paint);
        settle();
        // Closing the painter is the step that renders the canvas into the frame image checked
        // below.
        paint.get().onActionClose(null);
        android.graphics.Bitmap image = new FrameImageProducer(project).loadFrameBitmap(card, FrameImageProducer.ImageProducerType.ImageProducerTypeFrame, new com.welvilin.stopmotionstudio.files.Size2D(320, 180));
        int light = 0;
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++) if (android.graphics.Color.red(image.getPixel(x, y)) > 150) light++;
        assertTrue("closing the painter draws the white title into the frame", light > 0);
    }
}
