/*
 * Robolectric tests of the project model and the ProjectManager singleton. They cover creating and
 * saving a project with frames and reloading it from its folder, folder naming, renaming and
 * deleting, importing a zip archive, loading without metadata files, and building a thumbnail from
 * the playhead frame's preview image. The manager is reloaded before each test, and most tests
 * start from newProject, which saves a project under the FileManager root. Comparisons use
 * frameIds, so a project and its reloaded copy match on frame id, type and duration in list order.
 */
package com.welvilin.stopmotionstudio.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.files.FileManagerException;
import com.welvilin.stopmotionstudio.files.Resolutions;
import com.welvilin.stopmotionstudio.files.Size2D;
import com.welvilin.stopmotionstudio.frameeditor.FrameImageProducer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectTest {

    private ProjectManager manager;

    @Before
    public void setUp() {
        manager = ProjectManager.getInstance();
        // Reloading makes the manager's list reflect the folders now on disk rather than an
        // earlier state.
        manager.reload();
    }

    /** A new project with two image frames after its capture frame, saved. */
    static Project newProject(int fps) throws Exception {
        // Starts without a path. create() names the folder: "My First Movie.stopmotion" for the
        // first project, then "My First Movie 1.stopmotion" for the next, as the first test
        // checks.
        Project project = new Project(null);
        project.create();
        project.setFps(fps);
        project.setImageQuality(Resolutions.VideoQuality.UHDTV);
        FrameList frames = project.getFrameList();
        // Each new frame is inserted at the index that stands at the same position in the second
        // list.
        frames.insertFrames(Arrays.asList(new Frame(Frame.FrameType.FrameTypeImage), new Frame(Frame.FrameType.FrameTypeImage)),
                Arrays.asList(0, 1));
        // A duration of 3 makes the expanded frame count 1 + 3 = 4 after reload.
        frames.getFrame(1).setDuration(3);
        // The playhead frame is stored with the project and reloads as playhead index 1.
        frames.setPlayhead(frames.getFrame(1));
        project.save();
        return project;
    }

    static List<String> frameIds(Project project) {
        List<String> ids = new ArrayList<>();
        for (Frame frame : project.getFrameList()) {
            // Joins id, type and duration into one string per frame, so two lists compare equal
            // only when all three match in the same order.
            ids.add(frame.getFrameId() + ":" + frame.getFrameType() + ":" + frame.getDuration());
        }
        return ids;
    }

    @Test
    public void createdProjectIsListedAndReloadsTheSameFramesAndSettings() throws Exception {
        Project project = newProject(12);
        File folder = new File(FileManager.getInstance().rootDir, project.getProjectPath());
        assertTrue(new File(folder, "stopmotion.meta").isFile());
        assertEquals("My First Movie.stopmotion", project.getProjectPath());

        manager.reload();
        Project loaded = manager.findProject(project.getProjectPath());
        assertNotNull(loaded);
        assertNull("the entry without a path comes first", manager.getProjects().get(0).getProjectPath());
        loaded.reload();
        // The reloaded copy has to match the saved project frame by frame, in order.
        assertEquals(frameIds(project), frameIds(loaded));
        assertEquals(12, loaded.getFps());
        assertEquals(Resolutions.VideoQuality.UHDTV, loaded.getImageQuality());
        assertEquals(1, loaded.getFrameList().getPlayheadIndex());
        assertEquals("expanded count, the capture frame left out: 1 + 3", 4, loaded.getNumberOfFrames());
        assertEquals("My First Movie", loaded.getName());

        assertEquals("a second project gets a unique folder", "My First Movie 1.stopmotion", newProject(5).getProjectPath());

        // An index given no frame inserts nothing.
        loaded.getFrameList().insertFrames(Arrays.asList(new Frame(Frame.FrameType.FrameTypeImage)), Arrays.asList(0, 9));
        assertEquals(4, loaded.getFrameList().size());
        for (Frame frame : loaded.getFrameList()) assertNotNull(frame);
    }

    @Test
    public void renameAndDelete() throws Exception {
        Project project = newProject(5);
        Project other = newProject(5);
        // other is "My First Movie 1". Renaming it to the first project's name fails and leaves
        // its folder in place.
        assertFalse("a taken name is refused", other.renameProject("My First Movie"));
        assertTrue(new File(FileManager.getInstance().rootDir, other.getProjectPath()).isDirectory());

        // A successful rename changes the name and moves the folder to "Holiday.stopmotion", which
        // the reloaded manager finds.
        assertTrue(project.renameProject("Holiday"));
        assertEquals("Holiday", project.getName());
        manager.reload();
        Project renamed = manager.findProject("Holiday.stopmotion");
        assertNotNull(renamed);

        // Removing the project deletes its folder from disk, and a reload no longer lists it.
        manager.removeProject(renamed);
        assertFalse(new File(FileManager.getInstance().rootDir, "Holiday.stopmotion").exists());
        manager.reload();
        assertNull(manager.findProject("Holiday.stopmotion"));
    }

    @Test
    public void archiveImportsAsNewProject() throws Exception {
        Project project = newProject(8);
        File folder = new File(FileManager.getInstance().rootDir, project.getProjectPath());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Zips every file of the project folder as a flat entry named after the file, as an
        // exported archive.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : folder.listFiles()) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
            }
        }
        List<Float> progress = new ArrayList<>();
        // The archive is imported under a new name. The progress callback gets percentages, and
        // the last value must be 100.
        manager.importProject("Imported", new ByteArrayInputStream(bytes.toByteArray()), progress::add);

        Project imported = manager.findProject("Imported.stopmotion");
        assertNotNull(imported);
        imported.reload();
        assertEquals(frameIds(project), frameIds(imported));
        assertEquals(8, imported.getFps());
        assertEquals("percent", 100f, progress.get(progress.size() - 1), 0f);
    }

    @Test
    public void missingMetadataFailsToLoadAndMissingFrameListStartsEmpty() throws Exception {
        File bare = new File(FileManager.getInstance().rootDir, "Bare.stopmotion");
        bare.mkdirs();
        Project noMeta = new Project("Bare.stopmotion");
        try {
            // With no stopmotion.meta, reload throws a FileManagerException carrying the code
            // asserted below.
            noMeta.reload();
            throw new AssertionError("reload without stopmotion.meta must fail");
        } catch (FileManagerException e) {
            assertEquals(388, e.getCode());
        }
        manager.reload();
        assertNull("a folder without stopmotion.meta is no project", manager.findProject("Bare.stopmotion"));

        Project project = newProject(5);
        // With frames.meta deleted, a reload starts from a list that holds only the capture frame.
        new File(FileManager.getInstance().rootDir, project.getProjectPath() + "/frames.meta").delete();
        Project loaded = new Project(project.getProjectPath());
        loaded.reload();
        assertEquals(1, loaded.getFrameList().size());
        assertEquals(Frame.FrameType.FrameTypeCapture, loaded.getFrameList().getFrame(0).getFrameType());
    }

    @Test
    public void thumbnailComesFromThePlayheadFramePreview() throws Exception {
        Project project = newProject(5);
        Frame frame = project.getFrameList().getPlayhead();
        Bitmap preview = Bitmap.createBitmap(80, 45, Bitmap.Config.ARGB_8888);
        preview.eraseColor(Color.GREEN);
        // The preview is written with PNG bytes under a .jpg name; the test expects the thumbnail
        // to come from this file.
        File file = project.getFile("preview-" + frame.getFrameId() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            preview.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Asking for 40 x 40 from an 80 x 45 preview gives a 40-pixel-wide bitmap whose pixel at
        // (20, 10) keeps the green.
        Bitmap thumb = project.getThumbnail(FrameImageProducer.ImageProducerType.ImageProducerTypeThumb, new Size2D(40, 40));
        assertEquals(40, thumb.getWidth());
        assertEquals(Color.GREEN, thumb.getPixel(20, 10));
    }
}
