/*
 * Robolectric tests for the project detail screen, driven through one shared handoff: the `detail`
 * helper stores a project in the `ValueStore` under "CAProject" before the activity is built, and
 * the activity reads it during setup. Two helpers support the assertions: `text` reads a label,
 * and `nextStarted` keeps idling the main looper until some screen has been started. The first
 * test covers three cases: the labels for a project with frames, the jump to the editor for an
 * empty project, and finishing when no project was handed over. The second test presses edit,
 * share, play, save, rename and delete in order on one activity, checking the started screens,
 * dialogs and folders.
 */
package com.welvilin.stopmotionstudio.projectexplorer;

import static com.welvilin.stopmotionstudio.frameeditor.CAFrameEditorActivityTest.projectWithThreeFrames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.files.ValueStore;
import com.welvilin.stopmotionstudio.frameeditor.CAFrameEditorActivity;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudio.share.ShareFlowView;
import com.welvilin.stopmotionstudiopro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CAProjectDetailActivityTest {

    /**
     * The project must be in the store before `buildActivity`, because setup reads it; idling
     * afterwards runs the work the activity posted to the main thread, so labels and redirects are
     * in place when the caller asserts.
     */
    static CAProjectDetailActivity detail(Project project) {
        ValueStore.getInstance().put("CAProject", project);
        CAProjectDetailActivity activity = Robolectric.buildActivity(CAProjectDetailActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static String text(Activity activity, int id) {
        // The cast fails with a `ClassCastException` if the id names a view that is not a
        // `TextView`.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for the render to finish and names the screen it starts. */
    static String nextStarted(Activity activity) throws InterruptedException {
        Intent started = null;
        // At most 500 rounds of 10 ms, about five seconds; each round idles the looper so that a
        // start posted from a render callback can happen.
        for (int i = 0; i < 500 && started == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            started = shadowOf(activity).getNextStartedActivity();
        }
        // If nothing started within the limit, `started` is still null and this line throws a
        // `NullPointerException`, which fails the test.
        return started.getComponent().getClassName();
    }

    @Test
    public void showsTheProjectOrGoesToTheEditorFirstOrFinishesWithoutOne() throws Exception {
        Project project = projectWithThreeFrames();
        // Three frames at 2 frames per second last 3 / 2 = 1.5 seconds, which the duration label
        // shows as "0:01.5".
        project.setFps(2);
        CAProjectDetailActivity activity = detail(project);
        assertEquals(project.getName(), text(activity, R.id.caprojectdetail_titlelabel));
        assertEquals("the film's frames, the capture frame left out", "3", text(activity, R.id.caprojectdetail_frameslabel));
        assertEquals("0:01.5", text(activity, R.id.caprojectdetail_durationlabel));
        assertFalse(text(activity, R.id.caprojectdetail_createdlabel).isEmpty());
        assertNotNull(((android.widget.ImageView) activity.findViewById(R.id.caprojectdetail_thumbimage)).getDrawable());

        Project empty = new Project(null);
        empty.create();
        // A created project with no frames does not stay on the detail screen: its setup already
        // starts the editor, passing the project's uid as the "CAProject" extra.
        Intent editor = shadowOf(detail(empty)).getNextStartedActivity();
        assertEquals(CAFrameEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(empty.getUid(), editor.getStringExtra("CAProject"));

        ValueStore.getInstance().put("CAProject", null);
        // With null stored under the key there is nothing to show, so the activity is already
        // finishing right after setup.
        assertTrue(Robolectric.buildActivity(CAProjectDetailActivity.class).setup().get().isFinishing());
    }

    @Test
    public void editPlayShareRenameAndDeleteTheProject() throws Exception {
        Project project = projectWithThreeFrames();
        CAProjectDetailActivity activity = detail(project);

        activity.onClickEditButton(null);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(project.getUid(), editor.getStringExtra("CAProject"));

        activity.onClickShareButton(null);
        ShadowLooper.idleMainLooper();
        android.widget.GridView targets = ShadowDialog.getLatestDialog().findViewById(R.id.cashareservicechoose_gridView);
        TextView target = targets.getAdapter().getView(0, null, targets).findViewById(R.id.cashareservicechooseritem_title);
        int background = ((android.graphics.drawable.ColorDrawable) ShadowDialog.getLatestDialog().findViewById(R.id.cashareservicechoose_root).getBackground()).getColor();
        assertEquals("Save to File", target.getText().toString());
        // The luminance values run from 0 to 1, so a gap above 0.5 means the title colour and the
        // plain `ColorDrawable` background of the dialog root are far apart in brightness.
        assertTrue("the target's name reads on the dialog", Math.abs(android.graphics.Color.luminance(target.getCurrentTextColor()) - android.graphics.Color.luminance(background)) > 0.5);
        ShadowDialog.getLatestDialog().dismiss();
        activity.onClickPlayButton(null);
        ShadowLooper.idleMainLooper();
        assertEquals("Play renders the film and plays it", CAMovieViewActivity.class.getName(), nextStarted(activity));
        // Each call to `getNextStartedActivity` removes the intent it returns, so this wait sees
        // the screen Save starts and not the one Play started.
        activity.onClickSaveButton(null);
        assertEquals("Save renders the film and saves it to a file",
                com.welvilin.stopmotionstudio.share.CAShareFileSaveActivity.class.getName(), nextStarted(activity));

        activity.onClickRenameButton(null);
        ShadowLooper.idleMainLooper();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rename dialog's whole custom view is the `EditText`, so the cast takes it directly.
        EditText name = (EditText) shadowOf(rename).getView();
        name.setText("Renamed Film");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Renamed Film", text(activity, R.id.caprojectdetail_titlelabel));
        // `getProjectPath` is read after the rename, so this is the renamed folder under the
        // storage root; the same `File` is checked again after the delete.
        File folder = new File(FileManager.getInstance().rootDir, project.getProjectPath());
        assertTrue(folder.getPath(), folder.getName().contains("Renamed Film") && folder.isDirectory());

        activity.onClickDeleteButton(null);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse("the folder is gone", folder.exists());
        assertTrue(activity.isFinishing());
    }
}
