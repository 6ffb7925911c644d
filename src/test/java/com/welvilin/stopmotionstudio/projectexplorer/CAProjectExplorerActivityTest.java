/*
 * Robolectric tests for the project explorer and for the launcher, welcome and settings screens
 * that sit around it. Before each test, the welcome is marked as seen and `FileProvider`'s cache
 * is cleared. Projects are created on disk as folders named "<name>.stopmotion" under
 * `FileManager`'s root, spaced about a second apart so that their dates sort. Small helpers build
 * the explorer, drain the main looper, read or click grid cells, send real touches, confirm
 * dialogs and check folders. Imports come in as ACTION_VIEW intents carrying content URIs; the
 * tests then poll the looper until background work closes or replaces the progress dialog.
 */
package com.welvilin.stopmotionstudio.projectexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvilin.stopmotionstudio.DebugActivity;
import com.welvilin.stopmotionstudio.capture.CACaptureActivity;
import com.welvilin.stopmotionstudio.export.ExportTest;
import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.files.Preferences;
import com.welvilin.stopmotionstudio.files.ValueStore;
import com.welvilin.stopmotionstudio.frameeditor.CAFrameEditorActivity;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudio.model.ProjectManager;
import com.welvilin.stopmotionstudio.settings.CASettingsActivity;
import com.welvilin.stopmotionstudio.share.ShareFlowView;
import com.welvilin.stopmotionstudiopro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CAProjectExplorerActivityTest {

    @Before
    public void welcomeSeen() throws Exception {
        // With this flag false, the explorer opens the welcome screen on start, as the welcome
        // test shows; setting it keeps the other tests on the explorer.
        Preferences.getInstance().setBoolean("isWelcomeShown", true);
        // FileProvider keeps the storage paths of the first test's app; each test has its own.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // `setAccessible` lets the test read the static `sCache` map whatever its access; clearing
        // it makes the next `getUriForFile` resolve paths for this test's app.
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** The file as another app hands it over: a content URI with its display name. */
    static Uri shared(File file) {
        // The authority must match the provider the app declares; `getUriForFile` throws
        // `IllegalArgumentException` for a file outside the provider's configured paths.
        return androidx.core.content.FileProvider.getUriForFile(FileManager.getInstance().context, "com.welvilin.stopmotionstudiopro.provider", file);
    }

    static void idle() {
        // Runs every task queued on the main looper, including work that dialogs, adapters and
        // background callbacks post there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static CAProjectExplorerActivity explorer(Intent intent) {
        // `setup` takes the activity through create, start and resume; the idle then lets any
        // posted loading or redirects finish.
        CAProjectExplorerActivity explorer = Robolectric.buildActivity(CAProjectExplorerActivity.class, intent).setup().get();
        idle();
        return explorer;
    }

    /** A project named so, saved a second after the one before, so that their dates differ. */
    static Project named(String name) throws Exception {
        // Waiting 1.1 s, more than a second, keeps two saves from sharing a timestamp even if
        // dates are kept only to the second; call order therefore fixes the newest-first order.
        Thread.sleep(1100);
        Project project = new Project(null);
        project.create();
        // The rename also renames the folder, so later checks find it as "<name>.stopmotion".
        project.renameProject(name);
        return project;
    }

    static List<String> gridNames(Activity explorer) {
        GridView grid = explorer.findViewById(R.id.caprojectgridtab_gridview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // A null `convertView` makes the adapter build a fresh cell for each position, so each
            // label read reflects that position alone.
            View cell = grid.getAdapter().getView(i, null, grid);
            names.add(((TextView) cell.findViewById(R.id.grid_item_label)).getText().toString());
        }
        return names;
    }

    static void clickCell(Activity explorer, int position) {
        GridView grid = explorer.findViewById(R.id.caprojectgridtab_gridview);
        // Passing the cell, its position and the position as id reaches the grid's
        // `OnItemClickListener` as a real click on that cell would.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        idle();
    }

    static void longPressCell(Activity explorer, int position) {
        GridView grid = explorer.findViewById(R.id.caprojectgridtab_gridview);
        // The long-click listener is called directly with a null view, so it must work from the
        // position alone.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
        idle();
    }

    /** A real touch at the middle of the view's place on screen, as a finger gives it. */
    static void tap(Activity activity, int id) {
        idle();
        int[] place = new int[2];
        View view = activity.findViewById(id);
        view.getLocationInWindow(place);
        // These are window coordinates of the view's centre: for example, a view at (100, 200)
        // sized 80 × 40 gives (140, 220).
        float x = place[0] + view.getWidth() / 2f, y = place[1] + view.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        // A DOWN and an UP 50 ms apart at the same point form a tap that passes through the
        // activity's touch dispatch and hit-testing, which `performClick` skips.
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    static void confirm() {
        idle();
        // The confirmation dialogs here are custom layouts whose OK control has the id
        // `positiveBtn`.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn).performClick();
        idle();
    }

    static boolean exists(String folder) {
        // `isDirectory` is false both for a missing path and for a plain file.
        return new File(FileManager.getInstance().rootDir, folder).isDirectory();
    }

    @Test
    public void theLaunchersButtonsOpenTheirScreens() {
        DebugActivity launcher = Robolectric.buildActivity(DebugActivity.class).setup().get();
        int[] buttons = {R.id.debug_capture, R.id.debug_frameeditor, R.id.debug_explorer, R.id.debug_welcome};
        Class<?>[] screens = {CACaptureActivity.class, CAFrameEditorActivity.class, CAProjectExplorerActivity.class, CAWelcomeActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            launcher.findViewById(buttons[i]).performClick();
            // The button and screen arrays pair by index; each `getNextStartedActivity` pops one
            // intent, so each round sees only what its own click started.
            assertEquals(screens[i].getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void theGridListsTheProjectsInEachSortOrder() throws Exception {
        named("Banana");
        named("Apple");
        named("Cherry");
        CAProjectExplorerActivity explorer = explorer(new Intent());
        // The projects were made in the order Banana, Apple, Cherry, so newest first gives Cherry,
        // Apple, Banana; the "New Movie" cell stays at position 0 in every order.
        assertEquals("newest first", List.of("New Movie", "Cherry", "Apple", "Banana"), gridNames(explorer));

        explorer.onSortButtonOnClick(explorer.findViewById(R.id.explorer_btn_sort));
        idle();
        ListView menu = explorer.findViewById(R.id.menuitem_listView);
        // The first entry of the sort menu sorts by name, and the choice is saved as the enum's
        // ordinal under "project_grid_sort_order".
        menu.performItemClick(null, 0, 0);
        idle();
        assertEquals("by name", List.of("New Movie", "Apple", "Banana", "Cherry"), gridNames(explorer));
        assertEquals(CAProjectGridView.SortOrder.CAProjectCollectionOrderName.ordinal(), Preferences.getInstance().getInt("project_grid_sort_order", -1));
        explorer.onSortButtonOnClick(explorer.findViewById(R.id.explorer_btn_sort));
        idle();
        ((ListView) explorer.findViewById(R.id.menuitem_listView)).performItemClick(null, 0, 0);
        idle();
        assertEquals("by name, descending", List.of("New Movie", "Cherry", "Banana", "Apple"), gridNames(explorer));
    }

    @Test
    public void newMovieAndATapOpenTheEditor() throws Exception {
        CAProjectExplorerActivity explorer = explorer(new Intent());
        // Position 0 is "New Movie": clicking it creates a project, stores it under "CAProject"
        // and opens the editor with its uid.
        clickCell(explorer, 0);
        Intent editor = shadowOf(explorer).getNextStartedActivity();
        assertEquals(CAFrameEditorActivity.class.getName(), editor.getComponent().getClassName());
        Project created = (Project) ValueStore.getInstance().get("CAProject");
        assertEquals(created.getUid(), editor.getStringExtra("CAProject"));
        assertTrue(exists(created.getProjectPath()));

        explorer = explorer(new Intent());
        // A newly built explorer reloads from disk: the "New Movie" cell plus the one project just
        // created.
        assertEquals(2, gridNames(explorer).size());
        clickCell(explorer, 1);
        assertEquals(CAFrameEditorActivity.class.getName(), shadowOf(explorer).getNextStartedActivity().getComponent().getClassName());
        assertEquals(created.getProjectPath(), ((Project) ValueStore.getInstance().get("CAProject")).getProjectPath());

        // A cell that showed the project and is reused for New Movie keeps none of its taps.
        GridView grid = explorer.findViewById(R.id.caprojectgridtab_gridview);
        // Passing the cell built for position 1 as `convertView` makes the adapter reuse it for
        // position 0; `performClick` returns false only when no click listener ran.
        View reused = grid.getAdapter().getView(0, grid.getAdapter().getView(1, null, grid), grid);
        assertFalse(reused.findViewById(R.id.grid_item_labels).performClick());
    }

    @Test
    public void aTapOnTheLabelRenamesButNotToATakenName() throws Exception {
        named("Apple");
        named("Banana");
        CAProjectExplorerActivity explorer = explorer(new Intent());
        GridView grid = explorer.findViewById(R.id.caprojectgridtab_gridview);
        // Position 1 is the newest project, Banana, because of the order in which `named` created
        // them.
        View cell = grid.getAdapter().getView(1, null, grid);
        cell.findViewById(R.id.grid_item_labels).performClick();
        idle();
        Dialog rename = ShadowDialog.getLatestDialog();
        // The dialog's text field is the first child of the container with id `view`.
        EditText name = (EditText) ((android.view.ViewGroup) rename.findViewById(R.id.view)).getChildAt(0);
        name.setText("Damn Fine Movie");
        confirm();
        // The renamed folder takes the masked name plus ".stopmotion", and the old Banana folder
        // is gone, so the rename moved the folder on disk.
        assertTrue("the profanity is masked", exists("**** Fine Movie.stopmotion"));
        assertFalse(exists("Banana.stopmotion"));

        // The cell is fetched again because the grid's content changed after the rename; asking
        // for the name Apple, which is taken, must leave the folders untouched.
        cell = grid.getAdapter().getView(1, null, grid);
        cell.findViewById(R.id.grid_item_labels).performClick();
        idle();
        ((EditText) ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.view)).getChildAt(0)).setText("Apple");
        confirm();
        idle();
        assertTrue(exists("**** Fine Movie.stopmotion"));
        assertTrue("a warning says the name is taken", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString().contains("already exists"));
    }

    @Test
    public void selectedProjectsAreDeletedAfterTheConfirmation() throws Exception {
        named("Apple");
        named("Banana");
        named("Cherry");
        CAProjectExplorerActivity explorer = explorer(new Intent());
        // A long press starts selection mode with that cell, the newest project Cherry, selected.
        longPressCell(explorer, 1);
        assertEquals("1 Project Selected", ((TextView) explorer.findViewById(R.id.explorer_selection_titlel)).getText().toString());
        tap(explorer, R.id.explorer_btn_delete);
        confirm();
        assertFalse(exists("Cherry.stopmotion"));

        // Cancel leaves selection mode and the select button enters it again; in that mode cell
        // clicks toggle selection instead of opening the editor.
        explorer.findViewById(R.id.explorer_selection_cancel).performClick();
        explorer.findViewById(R.id.explorer_btn_select).performClick();
        // With Cherry gone, positions 1 and 2 hold Banana and Apple.
        clickCell(explorer, 1);
        clickCell(explorer, 2);
        assertFalse("play takes one project", explorer.findViewById(R.id.explorer_btn_play).isEnabled());
        explorer.findViewById(R.id.explorer_btn_delete).performClick();
        confirm();
        assertFalse(exists("Apple.stopmotion"));
        assertFalse(exists("Banana.stopmotion"));
        assertEquals(List.of("New Movie"), gridNames(explorer));
    }

    static void waitForDialogToClose(Dialog dialog) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds, draining the looper each time so that a
        // close posted from background work can run.
        for (int i = 0; i < 1000 && dialog.isShowing(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(dialog.isShowing());
    }

    @Test
    public void duplicateAndTheShareMenuUseTheShareFlow() throws Exception {
        // This project appears as "My First Movie" in the grid, as the copy names below show.
        ExportTest.project();
        CAProjectExplorerActivity explorer = explorer(new Intent());
        longPressCell(explorer, 1);
        tap(explorer, R.id.explorer_btn_duplicate);
        waitForDialogToClose(ShadowDialog.getLatestDialog());
        // The first copy gets " (1)", and copying that copy gives " (2)" rather than a nested
        // suffix.
        assertTrue(exists("My First Movie (1).stopmotion"));
        explorer.findViewById(R.id.explorer_selection_cancel).performClick();
        // The copy's grid position is looked up by name, since the test does not fix where the
        // date order places it.
        longPressCell(explorer, gridNames(explorer).indexOf("My First Movie (1)"));
        tap(explorer, R.id.explorer_btn_duplicate);
        waitForDialogToClose(ShadowDialog.getLatestDialog());
        assertTrue(exists("My First Movie (2).stopmotion"));

        explorer.onClickShareButton(explorer.findViewById(R.id.explorer_btn_share));
        idle();
        ListView formats = explorer.findViewById(R.id.menuitem_listView);
        assertEquals(5, formats.getAdapter().getCount());
        // Picking item 1 of the five formats should lead into the share flow's target dialog.
        formats.performItemClick(null, 1, 1);
        idle();
        Dialog share = ShadowDialog.getLatestDialog();
        assertNotNull("the share flow asks for a target", share.findViewById(R.id.cashareservicechoose_gridView));
    }

    @Test
    public void anArchiveImportsAsAProjectAndAPlainZipIsRefused() throws Exception {
        Project project = ExportTest.project();
        String archive = ExportTest.render(project, "com.welvilin.stopmotion.archive");
        // An ACTION_VIEW intent carrying the archive's content URI makes the explorer import it on
        // start, showing a progress dialog.
        explorer(new Intent(Intent.ACTION_VIEW, shared(new File(archive))));
        Dialog hud = ShadowDialog.getLatestDialog();
        waitForDialogToClose(hud);
        assertEquals("the bar ends full", 100, ((android.widget.ProgressBar) hud.findViewById(R.id.caprogress_progress)).getProgress());
        // The import lands in "My First Movie 1.stopmotion" because the source project's folder
        // still exists.
        Project imported = new Project("My First Movie 1.stopmotion");
        imported.reload();
        assertEquals(project.getFrameList().size(), imported.getFrameList().size());

        File zip = new File(new File(archive).getParentFile(), "photos.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("photo.jpg"));
            out.write(1);
        }
        explorer(new Intent(Intent.ACTION_VIEW, shared(zip)));
        assertTrue("the error is shown", ShadowDialog.getLatestDialog().isShowing());
        // The storage root holds only the source project and the imported one, so refusing the zip
        // created nothing.
        assertEquals("no folder for the zip", 2, FileManager.getInstance().rootDir.list().length);

        // An archive cut off halfway fails while it is imported: the error is shown.
        File broken = new File(new File(archive).getParentFile(), "broken.stopmotionstudiomobile");
        byte[] whole = java.nio.file.Files.readAllBytes(new File(archive).toPath());
        // Only the first half of the archive's bytes is written, so it opens but breaks partway
        // through reading.
        java.nio.file.Files.write(broken.toPath(), java.util.Arrays.copyOf(whole, whole.length / 2));
        explorer(new Intent(Intent.ACTION_VIEW, shared(broken)));
        // The loop polls until the latest dialog is an `AlertDialog`, meaning the error has
        // replaced the progress dialog.
        for (int i = 0; i < 1000 && !(ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("the error is shown", ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());

        // Leaving the screen while an import waits for its data cancels it, and its HUD goes.
        Uri slow = Uri.parse("content://com.welvilin.test/slow");
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(slow, () -> new java.io.InputStream() {
            // Each read blocks for ten seconds; an interrupt turns into `InterruptedIOException`,
            // so cancelling the import can end the read early.
            @Override public int read() throws java.io.IOException {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    throw new java.io.InterruptedIOException();
                }
                return -1;
            }
        });
        org.robolectric.android.controller.ActivityController<CAProjectExplorerActivity> leaving =
                Robolectric.buildActivity(CAProjectExplorerActivity.class, new Intent(Intent.ACTION_VIEW, slow)).setup();
        Dialog slowHud = ShadowDialog.getLatestDialog();
        assertTrue(slowHud.isShowing());
        // Pausing and stopping the activity while the read is blocked must cancel the import and
        // close its progress dialog.
        leaving.pause().stop();
        waitForDialogToClose(slowHud);
    }

    @Test
    public void theWelcomeShowsOnlyOnTheFirstStart() {
        Preferences.getInstance().setBoolean("isWelcomeShown", false);
        CAProjectExplorerActivity first = explorer(new Intent());
        // With the flag false, the first explorer launches the welcome screen.
        assertEquals(CAWelcomeActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        CAWelcomeActivity welcome = Robolectric.buildActivity(CAWelcomeActivity.class).setup().get();
        // The start button finishes the welcome screen; the second explorer then must not start it
        // again.
        welcome.findViewById(R.id.cawelcome_start).performClick();
        assertTrue(welcome.isFinishing());
        CAProjectExplorerActivity second = explorer(new Intent());
        Intent next = shadowOf(second).getNextStartedActivity();
        // A null intent means the second explorer started nothing, which also passes.
        assertTrue(next == null || !CAWelcomeActivity.class.getName().equals(next.getComponent().getClassName()));
    }

    @Test
    public void theDrawersHelpWritesFeedbackAndTheRatingIsAskedAfterTenStarts() {
        CAProjectExplorerActivity explorer = explorer(new Intent());
        com.google.android.material.navigation.NavigationView drawer = explorer.findViewById(R.id.nav_view);
        // The help entry starts a chooser that wraps a SENDTO mail intent; its body names the app
        // and its version.
        drawer.getMenu().performIdentifierAction(R.id.nav_help, 0);
        Intent chooser = shadowOf(explorer).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Stop Motion Studio 1.0"));

        // Nine uses are stored, so building the explorer once more makes the tenth start, which
        // shows the rating dialog.
        Preferences.getInstance().setInt("appirater_uses", 9);
        explorer(new Intent());
        idle();
        assertEquals("Rate Stop Motion Studio", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void settingsChangeWhatCaptureAndHelpRead() {
        CASettingsActivity settings = Robolectric.buildActivity(CASettingsActivity.class).setup().get();
        ((CompoundButton) settings.findViewById(R.id.casettings_shuttersound)).setChecked(false);
        ((CompoundButton) settings.findViewById(R.id.casettings_helptips)).setChecked(false);
        // Reading with a default of true shows that unchecking each switch wrote false to the
        // preferences right away.
        assertFalse(Preferences.getInstance().getBoolean("isShutterSoundEnabled", true));
        assertFalse(Preferences.getInstance().getBoolean("isHelpManagerEnabled", true));
    }
}
