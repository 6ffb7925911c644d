package com.welvilin.stopmotionstudio.export;

import android.graphics.Bitmap;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultFragmenterImpl;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Resolutions;
import com.welvilin.stopmotionstudio.model.Project;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * The movie as MP4: every frame of every hold encoded as H.264 (jcodec, in Java) at the project's
 * fps, then put in an MP4 file (mp4parser).
 */
public class H264MovieRenderer extends FrameSequenceRenderer {

    @Override
    void write(Project project, ExportFormat format, File file) throws Exception {
        final int width = (int) format.getSize().getWidth(), height = (int) format.getSize().getHeight();
        File stream = new File(file.getPath() + ".h264");
        final H264Encoder encoder = H264Encoder.createH264Encoder();
        final ByteBuffer buffer = ByteBuffer.allocate(width * height * 3);
        try (final FileChannel channel = new FileOutputStream(stream).getChannel()) {
            renderFrames(project, format.getSize(), true, new PictureSink() {
                @Override
                public void add(Bitmap picture, int duration) throws Exception {
                    buffer.clear();
                    channel.write(encoder.encodeFrame(toYuv(picture, width, height), buffer).getData());
                }
            });
        }
        if (isCancelled()) return;
        FileDataSourceImpl source = new FileDataSourceImpl(stream);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Movie movie = new Movie();
            movie.addTrack(new H264TrackImpl(source, "eng", project.getFps(), 1));
            DefaultMp4Builder builder = new DefaultMp4Builder();
            // The default fragmenter puts the samples of a short movie in no chunk at all.
            builder.setFragmenter(new DefaultFragmenterImpl(2));
            Container mp4 = builder.build(movie);
            mp4.writeContainer(out.getChannel());
        } finally {
            source.close();
            stream.delete();
        }
    }

    /** Full-range YUV 4:2:0 (jcodec stores each sample less 128). */
    static Picture toYuv(Bitmap bitmap, int width, int height) {
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        Picture picture = Picture.create(width, height, ColorSpace.YUV420J);
        byte[] y = picture.getPlaneData(0), u = picture.getPlaneData(1), v = picture.getPlaneData(2);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = argb[row * width + col], r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                y[row * width + col] = (byte) (clamp(0.299 * r + 0.587 * g + 0.114 * b) - 128);
                if (row % 2 == 0 && col % 2 == 0) {
                    int at = (row / 2) * (width / 2) + col / 2;
                    u[at] = (byte) (clamp(-0.1687 * r - 0.3313 * g + 0.5 * b + 128) - 128);
                    v[at] = (byte) (clamp(0.5 * r - 0.4187 * g - 0.0813 * b + 128) - 128);
                }
            }
        }
        return picture;
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }

    @Override
    public List<ExportFormat> getOptions() {
        List<ExportFormat> options = new ArrayList<>();
        options.add(new ExportFormat(Localization.translate("HD - 720p"), Resolutions.hdSize(), "mp4", "public.mpeg-4"));
        options.add(new ExportFormat(Localization.translate("Full HD - 1080p"), Resolutions.fullHdSize(), "mp4", "public.mpeg-4"));
        return options;
    }
}
