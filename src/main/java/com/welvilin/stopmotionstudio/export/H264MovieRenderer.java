/*
 * Exports the project as MP4. Each picture that renderFrames hands over is converted by toYuv and
 * H.264-encoded into a raw stream next to the target file. Unless the export is cancelled,
 * mp4parser then wraps that stream in MP4. When a non-capture frame carries audio, AudioMuxer
 * first mixes the sound into a WAV, encodeAac turns it into ADTS AAC, and Mp4AudioMuxer joins it
 * with the stream. The temporary .h264 and .aac files are deleted in finally blocks around the
 * muxing.
 */
package com.welvilin.stopmotionstudio.export;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultFragmenterImpl;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Resolutions;
import com.welvilin.stopmotionstudio.frameeditor.audio.AudioMuxer;
import com.welvilin.stopmotionstudio.model.Frame;
import com.welvilin.stopmotionstudio.model.Project;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The movie as MP4: every frame of every hold encoded as H.264 (jcodec, in Java) at the project's
 * fps, then put in an MP4 file (mp4parser), with the soundtrack as AAC when the film has sound.
 */
public class H264MovieRenderer extends FrameSequenceRenderer {

    @Override
    void write(Project project, ExportFormat format, File file) throws Exception {
        final int width = (int) format.getSize().getWidth(), height = (int) format.getSize().getHeight();
        File stream = new File(file.getPath() + ".h264");
        final H264Encoder encoder = H264Encoder.createH264Encoder();
        // One output buffer is reused for every frame and cleared before each encode; a 1280 by
        // 720 picture gets 2,764,800 bytes.
        final ByteBuffer buffer = ByteBuffer.allocate(width * height * 3);
        try (final FileChannel channel = new FileOutputStream(stream).getChannel()) {
            renderFrames(project, format.getSize(), true, new PictureSink() {
                @Override
                public void add(Bitmap picture, int duration) throws Exception {
                    buffer.clear();
                    // Encoded data is appended to the raw stream in the order renderFrames
                    // delivers the pictures.
                    channel.write(encoder.encodeFrame(toYuv(picture, width, height), buffer).getData());
                }
            });
        }
        // A cancelled export ends here, before any audio work or muxing.
        if (isCancelled()) return;
        boolean sound = false;
        // sound becomes true if any frame that is not a capture frame has audio; the loop checks
        // every frame.
        for (Frame frame : project.getFrameList()) sound |= frame.isNotCaptureFrame() && frame.getAudio() != null;
        if (sound) {
            // The mix goes to audio.wav in the project folder; the AAC sits next to the target
            // file.
            File wav = project.getFile("audio.wav"), aac = new File(file.getPath() + ".aac");
            AudioMuxer mixer = new AudioMuxer();
            mixer.setProject(project);
            mixer.setOutputFile(wav);
            mixer.writeOutput();
            try {
                encodeAac(wav, aac);
                new Mp4AudioMuxer().mux(stream.getPath(), aac.getPath(), file.getPath(), project.getFps());
            } finally {
                aac.delete();
                stream.delete();
            }
            return;
        }
        FileDataSourceImpl source = new FileDataSourceImpl(stream);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Movie movie = new Movie();
            // Timescale fps with one tick per sample makes each sample last 1/fps second, for
            // example 1/12 s at 12 fps.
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

    /**
     * The WAV's 16-bit mono samples at 44.1 kHz encoded by Android's AAC encoder, each output
     * buffer written as an ADTS frame.
     */
    static void encodeAac(File wav, File aac) throws Exception {
        byte[] pcm = Files.readAllBytes(wav.toPath());
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Reading starts after a 44-byte WAV header; at is the next PCM byte to feed.
        int at = 44;
        boolean ended = false;
        try (FileOutputStream out = new FileOutputStream(aac)) {
            while ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                // Once the end-of-stream buffer is queued, no more input is requested and the loop
                // only drains output until the codec returns that flag.
                int input = ended ? -1 : codec.dequeueInputBuffer(10000);
                if (input >= 0) {
                    ByteBuffer buffer = codec.getInputBuffer(input);
                    // Rounded down to an even count so no 16-bit sample is split; a WAV holding
                    // only its header gives length 0 and ends at once with an empty end-of-stream
                    // buffer.
                    int length = Math.min(buffer.remaining() & ~1, pcm.length - at);
                    buffer.put(pcm, at, length);
                    // The time comes from the samples fed so far: 88,200 bytes past the header are
                    // 44,100 samples, which is 1,000,000 µs.
                    long timeUs = (at - 44) / 2 * 1000000L / 44100;
                    ended = (at += length) >= pcm.length;
                    codec.queueInputBuffer(input, 0, length, timeUs, ended ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                }
                int output = codec.dequeueOutputBuffer(info, 10000);
                // Negative codes (no buffer ready, or a format or buffer change) just go round the
                // loop again.
                if (output < 0) continue;
                // Codec-config buffers are skipped because every ADTS header carries the stream
                // settings; empty buffers write nothing.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    byte[] frame = new byte[info.size];
                    ByteBuffer data = codec.getOutputBuffer(output);
                    data.position(info.offset);
                    data.get(frame);
                    int length = frame.length + 7;
                    // ADTS header: MPEG-4 AAC LC, 44.1 kHz, mono, no CRC.
                    out.write(new byte[] {(byte) 0xFF, (byte) 0xF1, (byte) 0x50, (byte) (0x40 | length >> 11),
                            (byte) (length >> 3), (byte) ((length & 7) << 5 | 0x1F), (byte) 0xFC});
                    out.write(frame);
                }
                // Every dequeued output buffer goes back to the codec, whether it was written or
                // not.
                codec.releaseOutputBuffer(output, false);
            }
        } finally {
            codec.stop();
            codec.release();
        }
    }

    /**
     * Limited-range YUV 4:2:0 as BT.601 has it, what a stream that says nothing of its range holds
     * (jcodec's encoder takes only pictures marked YUV420J, and stores each sample less 128).
     */
    static Picture toYuv(Bitmap bitmap, int width, int height) {
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        Picture picture = Picture.create(width, height, ColorSpace.YUV420J);
        byte[] y = picture.getPlaneData(0), u = picture.getPlaneData(1), v = picture.getPlaneData(2);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = argb[row * width + col], r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                // Limited-range luma: white gives 235 and black gives 16, stored as 107 and -112.
                y[row * width + col] = (byte) (clamp(16 + 0.257 * r + 0.504 * g + 0.098 * b) - 128);
                // Chroma takes the top-left pixel of each 2 by 2 block rather than an average; at
                // indexes planes of width/2 per row, so row 4, col 6 lands at 2*(width/2)+3.
                if (row % 2 == 0 && col % 2 == 0) {
                    int at = (row / 2) * (width / 2) + col / 2;
                    // A grey pixel gives 128 for both chroma samples, stored as 0.
                    u[at] = (byte) (clamp(-0.148 * r - 0.291 * g + 0.439 * b + 128) - 128);
                    v[at] = (byte) (clamp(0.439 * r - 0.368 * g - 0.071 * b + 128) - 128);
                }
            }
        }
        return picture;
    }

    private static int clamp(double value) {
        // Rounds to the nearest value, then bounds it to 0..255 so that extreme colours do not
        // wrap when cast to byte.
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
