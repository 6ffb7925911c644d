/*
 * Tests drive ShareFlowView inside a Robolectric activity along each way of sharing a project:
 * playing, duplicating, saving to a file, sending to an installed app, handing to YouTube,
 * printing, cancelling a render and choosing a format no renderer takes. Each flow is shown
 * through show(), which installs a listener that sets dismissed. waitUntil then pumps the main
 * looper until that flag turns true, after which the test reads the activity the flow started from
 * the activity's shadow. setUp gives every test a fresh activity, an emptied FileProvider path
 * cache and the sample project from ExportTest. The MediaScanner shadow is registered for the
 * whole class, so any media scan completes at once.
 */
package com.welvilin.stopmotionstudio.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.welvilin.stopmotionstudio.export.ExportFormat;
import com.welvilin.stopmotionstudio.export.ExportTest;
import com.welvilin.stopmotionstudio.export.RendererRegistry;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Resolutions;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudio.model.ProjectManager;
import com.welvilin.stopmotionstudio.projectexplorer.CAMovieViewActivity;
import com.welvilin.stopmotionstudio.projectexplorer.CAYoutubePlaybackActivity;
import com.welvilin.stopmotionstudiopro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * NATIVE graphics mode makes Robolectric draw bitmaps and canvases for real, so rendered movies
 * and images come out as non-empty files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShareFlowViewTest.MediaScanner.class)
public class ShareFlowViewTest {

    /** The device's media scanner: it reports each file as scanned. */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
        /**
         * The callback runs synchronously and reports only paths[0] with a file: Uri; any further
         * paths are ignored, an empty array would throw, and a null callback does nothing.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
            if (callback != null) callback.onScanCompleted(paths[0], Uri.fromFile(new File(paths[0])));
        }
    }

    private Activity activity;
    private Project project;
    /**
     * JUnit builds a new instance for each test, so this starts false; only the listener set in
     * show() turns it true.
     */
    private boolean dismissed;

    @Before
    public void setUp() throws Exception {
        // setup() runs create, start and resume, so the activity can host the flow's views.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // FileProvider keeps the storage paths of the first test's app; each test has its own.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it must be made accessible before it can be read
        // and cleared.
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        project = ExportTest.project();
    }

    /** An app on the device that takes ACTION_SEND for the type. */
    ComponentName installApp(String packageName, String activityName, String type) throws Exception {
        ComponentName app = new ComponentName(packageName, activityName);
        // addActivityIfNotPresent leaves an already registered component as it is rather than
        // adding it twice.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType(type);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
        return app;
    }

    void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The loop gives up after 1000 rounds of 10 ms, about ten seconds; if the condition
        // already holds, it returns without waiting.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            // Sleeping lets background work such as rendering go on, and idling runs the callbacks
            // it posts to the main thread, which is where the flow reports that it is done.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // When the time runs out, this assertion fails the test instead of letting it go on with a
        // flow that never finished.
        assertTrue(condition.getAsBoolean());
    }

    ShareFlowView show(ShareFlowView flow) {
        activity.setContentView(flow);
        flow.setShareViewListener(() -> dismissed = true);
        // Idling runs the work the flow posted while it was being attached, such as starting a
        // render.
        shadowOf(Looper.getMainLooper()).idle();
        return flow;
    }

    static void choose(AdapterView<?> list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each entry is built fresh with no view to reuse. Grid entries are layouts with a
            // title view, while list entries may be the TextView itself.
            View entry = list.getAdapter().getView(i, null, list);
            TextView text = entry instanceof TextView ? (TextView) entry : entry.findViewById(R.id.cashareservicechooseritem_title);
            if (text.getText().toString().equals(label)) {
                // Position and id are both passed as i.
                list.performItemClick(entry, i, i);
                return;
            }
        }
        // The label is absent from every entry, so the test fails and names it.
        throw new AssertionError("no " + label);
    }

    /** Chooses the target and the first format it takes, then waits until the file is shared. */
    Intent shareThrough(String format, String target) throws InterruptedException {
        // format is a renderer option id such as "image.gif". target is a label in the service
        // grid: a service name, or for an installed app its activity class name.
        ShareFlowView flow = show(new ShareFlowView(activity, null, new RendererRegistry().getOptionById(format), project));
        choose((GridView) flow.findViewById(R.id.cashareservicechoose_gridView), target);
        ListView formats = flow.findViewById(R.id.cashareconfigurationview_exportformat);
        // The first format row is clicked with a null view, by position 0 only.
        formats.performItemClick(null, 0, 0);
        waitUntil(() -> dismissed);
        // This gives null when the flow started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void playRendersTheMovieAndOpensThePlayer() throws Exception {
        show(new ShareFlowView(activity, null, project, new PlayVideoService(),
                new ExportFormat(Localization.translate("HD - 720p"), Resolutions.hdSize(), "mp4", "public.mpeg-4")));
        waitUntil(() -> dismissed);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(CAMovieViewActivity.class.getName(), play.getComponent().getClassName());
        String url = play.getStringExtra("url");
        // The URL is a local path to the rendered movie, which must not be empty.
        assertTrue(new File(url).length() > 0);

        // The player is built from the very intent the flow started, so it must show the same path
        // it was given.
        CAMovieViewActivity player = Robolectric.buildActivity(CAMovieViewActivity.class, play).setup().get();
        VideoView video = player.findViewById(R.id.camovieview_videoView);
        assertEquals(url, shadowOf(video).getVideoPath());
    }

    @Test
    public void duplicateListsTheCopyUnderItsNewName() throws Exception {
        show(new ShareFlowView(activity, null, project, new DuplicateProjectService(),
                new ExportFormat("Duplicate Project", Resolutions.emptySize(), "stopmotionstudiomobile", "com.welvilin.stopmotion.duplicate_project")));
        waitUntil(() -> dismissed);
        // The copy gets " (1)" added to its name.
        Project copy = ProjectManager.getInstance().findProject("My First Movie (1).stopmotion");
        assertNotNull(copy);
        // The copy is reloaded before its frame count is compared with the original's.
        copy.reload();
        assertEquals(project.getFrameList().size(), copy.getFrameList().size());
    }

    @Test
    public void saveToFileWritesTheRenderedBytesIntoThePickedDocument() throws Exception {
        Intent save = shareThrough("image.gif", "Save to File");
        assertEquals(CAShareFileSaveActivity.class.getName(), save.getComponent().getClassName());
        // The rendered file's path arrives in the "video file path" extra.
        File rendered = new File(save.getStringExtra("video file path"));

        CAShareFileSaveActivity saver = Robolectric.buildActivity(CAShareFileSaveActivity.class, save).setup().get();
        // Once set up, the saver asks for a document to create, with the GIF's MIME type.
        Intent pick = shadowOf(saver).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        assertEquals("image/gif", pick.getType());
        // A file: Uri in the cache folder is returned as the picked document, and the file is
        // created empty beforehand.
        File document = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.gif");
        document.createNewFile();
        saver.onActivityResult(4322, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        // The document must end up byte-for-byte equal to the rendered file.
        assertArrayEquals(Files.readAllBytes(rendered.toPath()), Files.readAllBytes(document.toPath()));
        assertEquals("File " + rendered.getName() + " was successfully saved.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAppTargetReceivesTheFileThroughTheFileProvider() throws Exception {
        ComponentName app = installApp("com.example.messenger", "com.example.messenger.Send", "image/*");

        // The app is picked by its activity class name, the label its grid entry shows.
        Intent chooser = shareThrough("image.gif", "com.example.messenger.Send");
        // The flow starts a chooser, and the send intent travels inside it as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app, send.getComponent());
        assertEquals("image/gif", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.welvilin.stopmotionstudiopro.provider", uri.getAuthority());
        // Reading one byte shows that the provider serves the file; this relies on the cache
        // cleared in setUp.
        assertTrue(activity.getContentResolver().openInputStream(uri).read() != -1);
    }

    @Test
    public void theYoutubeAppGetsTheMovieToUpload() throws Exception {
        installApp("com.google.android.youtube", "com.google.android.youtube.Upload", "video/*");

        Intent upload = shareThrough("public.mpeg-4", "YouTube");
        // The upload is addressed by package, not by component.
        assertEquals("com.google.android.youtube", upload.getPackage());
        assertEquals(Intent.ACTION_SEND, upload.getAction());
        assertNotNull(upload.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void theFlipbookGoesToThePrintService() throws Exception {
        shareThrough("application.pdf", "Print");
        // Printing is checked only by the flow having ended.
        assertTrue(dismissed);
    }

    @Test
    public void cancellingTheRenderEndsTheFlowWithoutSharing() throws Exception {
        ShareFlowView flow = show(new ShareFlowView(activity, null, project, new PlayVideoService(),
                new ExportFormat("HD - 720p", Resolutions.hdSize(), "mp4", "public.mpeg-4")));
        // Cancel is clicked right after show(), before the render can finish.
        flow.findViewById(R.id.carenderwaitview_cancel).performClick();
        // Dismissal happens at once on the click, before any further idling.
        assertTrue(dismissed);
        // Idling now runs any late render callbacks, and none of them may start an activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aFormatNoRendererTakesIsReportedAndOffersNothing() throws Exception {
        ExportFormat avi = new ExportFormat("AVI", Resolutions.hdSize(), "avi", "public.avi");
        ShareFlowView flow = show(new ShareFlowView(activity, null, project, new PlayVideoService(), avi));
        // The wait view reports the unsupported format at once, in place of rendering.
        assertEquals(Localization.translate("The device does not support the selected format. Please choose a different format and try again."),
                ((TextView) flow.findViewById(R.id.carenderwaitview_infotext)).getText().toString());
        ShareConfigurationView formats = new ShareConfigurationView(activity, null, avi, new SaveShareOption());
        // For the same format, the save configuration offers no rows at all.
        assertEquals(0, ((ListView) formats.findViewById(R.id.cashareconfigurationview_exportformat)).getAdapter().getCount());
    }

    @Test
    public void theYoutubePlayerShowsTheVideo() {
        org.robolectric.android.controller.ActivityController<CAYoutubePlaybackActivity> controller = Robolectric.buildActivity(CAYoutubePlaybackActivity.class,
                new Intent().putExtra("videoID", "abc123")).setup();
        android.webkit.WebView web = controller.get().findViewById(R.id.cayoutube_webView);
        // The player page is loaded as data, and its HTML embeds the given video id.
        String page = shadowOf(web).getLastLoadData().data;
        assertTrue(page, page.contains("youtube.com/embed/abc123"));

        // Away and back: the same player goes on; it is released when the screen closes.
        controller.pause().stop().restart().start().resume();
        assertTrue(!shadowOf(web).wasDestroyCalled());
        controller.pause().stop().destroy();
        // Only destroying the screen destroys the web view.
        assertTrue(shadowOf(web).wasDestroyCalled());
    }
}
