package com.welvilin.stopmotionstudio.export;

import android.graphics.Bitmap;

import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.files.FileManagerException;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.files.Size2D;
import com.welvilin.stopmotionstudio.frameeditor.FrameImageProducer;
import com.welvilin.stopmotionstudio.model.Frame;
import com.welvilin.stopmotionstudio.model.Project;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A renderer that writes one file for the project and option in its render cache folder. Progress and the
 * result reach the listener; a cancelled render reports neither.
 */
abstract class FrameSequenceRenderer extends Renderer {

    /** Receives the film's pictures in order, each with how many frames it lasts. */
    interface PictureSink {
        void add(Bitmap picture, int duration) throws Exception;
    }

    /** Writes the project into the file in the format. */
    abstract void write(Project project, ExportFormat format, File file) throws Exception;

    @Override
    protected String render(RenderRequest... requests) {
        Project project = requests[0].getProject();
        ExportFormat format = requests[0].getOption();
        try {
            // Each size of a format has its own file, so that each is rendered once and reused.
            Size2D size = format.getSize();
            File file = new File(getRenderFolder(project), String.format("%s%s.%s", FileManager.getInstance().sanitizeName(project.getName()),
                    size.isPositive() ? String.format(" %dx%d", (int) size.getWidth(), (int) size.getHeight()) : "", format.getExtension()));
            if (!isRendered(format, file.getPath()))
                write(project, format, file);
            return isCancelled() ? null : file.getPath();
        } catch (FileManagerException ex) {
            this.error = ex;
        } catch (Exception ex) {
            Logger.logException(ex);
            this.error = new FileManagerException(ex.getLocalizedMessage(), getClass().getSimpleName(), 142, ex);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Float... progress) {
        if (this.listener != null) this.listener.onProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(String outputFile) {
        if (this.isCancelled() || this.listener == null) return;
        if (outputFile == null) this.listener.onFailure();
        else this.listener.onComplete(outputFile);
    }

    /**
     * The film's pictures at the size, with the movie filter, foreground and fades: one per frame
     * with its duration, or with eachHeldFrame one per frame of each hold.
     */
    void renderFrames(Project project, Size2D size, boolean eachHeldFrame, PictureSink sink) throws Exception {
        ForegroundOverlayRenderer producer = new ForegroundOverlayRenderer(project);
        producer.setFilter(project.getInt("RecordMovieFilter"));
        List<Frame> frames = new ArrayList<>();
        int total = 0;
        for (Frame frame : project.getFrameList()) {
            if (frame.isNotCaptureFrame()) {
                frames.add(frame);
                total += frame.getDuration();
            }
        }
        int index = 0;
        for (Frame frame : frames) {
            for (int held = 0; held < (eachHeldFrame ? frame.getDuration() : 1); held++) {
                if (isCancelled()) return;
                Bitmap picture = producer.renderFrame(frame, FrameImageProducer.ImageProducerType.ImageProducerTypeFrame, size, index + held, total);
                sink.add(FrameImageProducer.letterbox(picture, size), eachHeldFrame ? 1 : frame.getDuration());
                publishProgress((index + held + 1) / (float) total);
            }
            index += frame.getDuration();
        }
    }
}
