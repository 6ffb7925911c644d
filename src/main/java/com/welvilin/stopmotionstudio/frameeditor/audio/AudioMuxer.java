/*
 * Builds a project's soundtrack from the audio attached to its frames. writeOutput lays the
 * non-capture frames on a timeline of 1/fps seconds each and decodes each clip to 44.1 kHz mono
 * through decode and resample. It adds each clip's trimmed span, scaled by its volume, at its
 * frame's offset, then clamps the result and writes a WAV file. convertClipToPcm uses the same
 * decoding to write one whole clip as headerless PCM. setProject must come before either method,
 * and setOutputFile before writeOutput.
 */
package com.welvilin.stopmotionstudio.frameeditor.audio;

import com.welvilin.stopmotionstudio.model.Frame;
import com.welvilin.stopmotionstudio.model.Project;

import org.jcodec.codecs.aac.AACDecoder;
import org.jcodec.common.AudioCodecMeta;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.AudioBuffer;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Mixes the frames' clips into the project's soundtrack: a 16-bit mono WAV at 44.1 kHz as long as
 * the film, each clip trimmed, scaled by its volume and starting at its frame's time, silence
 * elsewhere. Clips are MP4 audio files, AAC (decoded by jcodec) or PCM.
 */
public class AudioMuxer {

    static final int SAMPLE_RATE = 44100;

    private Project project;
    private File outputFile;

    public void setProject(Project project) {
        this.project = project;
    }

    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    public void writeOutput() throws IOException {
        List<Frame> film = new ArrayList<>();
        for (Frame frame : project.getFrameList().getExpandedFrames()) {
            if (frame.getFrameType() != Frame.FrameType.FrameTypeCapture)
                film.add(frame);
        }
        int fps = project.getFps();
        // One frame lasts SAMPLE_RATE / fps samples, so 24 frames at 12 fps give 88200 samples (2
        // s). The mix is float so that overlapping clips can sum past the short range before
        // clamping.
        float[] mix = new float[(int) ((long) film.size() * SAMPLE_RATE / fps)];
        for (int i = 0; i < film.size(); i++) {
            AudioItem item = film.get(i).getAudio();
            // When the same Frame object sits at consecutive positions, only its first position
            // starts the clip, so a held frame does not restart it.
            if (item == null || (i > 0 && film.get(i - 1) == film.get(i)))
                continue;
            short[] clip;
            try {
                clip = decode(project.getFile(item.getFileName()));
            } catch (Exception e) {
                // A clip that cannot be read stays silent; the soundtrack is still written.
                com.welvilin.stopmotionstudio.files.Logger.logException(e);
                // Any exception, including an MP4 with no audio track, skips only this clip.
                continue;
            }
            // Trim points in ms become sample indexes, e.g. 500 ms gives 22050. A negative stop
            // plays to the clip's end; otherwise it is capped at the clip length.
            int start = (int) ((long) item.getStartMs() * SAMPLE_RATE / 1000);
            int stop = item.getStopMs() < 0 ? clip.length : (int) Math.min(clip.length, (long) item.getStopMs() * SAMPLE_RATE / 1000);
            // The clip starts at its frame's time, e.g. frame 6 at 12 fps gives 6 * 44100 / 12 =
            // 22050.
            int offset = (int) ((long) i * SAMPLE_RATE / fps);
            // Samples that would fall past the film's end are dropped, and start >= stop adds
            // nothing.
            for (int s = start; s < stop && offset + s - start < mix.length; s++) {
                mix[offset + s - start] += clip[s] * item.getVolume();
            }
        }
        ByteBuffer data = ByteBuffer.allocate(44 + mix.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields: RIFF size is 36 plus the data bytes, fmt size 16, format 1 (PCM), 1
        // channel, 44100 Hz, byte rate 88200, block align 2, 16 bits, then the data size.
        data.put("RIFF".getBytes()).putInt(36 + mix.length * 2).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(mix.length * 2);
        for (float sample : mix) {
            // Clamping stops loud overlaps from wrapping around when cast to short.
            data.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample)));
        }
        write(data.array(), outputFile);
    }

    /** The whole clip as raw 16-bit little-endian mono PCM at 44.1 kHz, in the audio cache. */
    public File convertClipToPcm(AudioItem item) {
        // The cache name comes from the clip's file name, so the same clip always maps to the same
        // file.
        File pcm = new File(new AudioCacheHelper().getCacheFolder(), item.getFileName() + ".pcm");
        try {
            short[] samples = decode(project.getFile(item.getFileName()));
            ByteBuffer data = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
            data.asShortBuffer().put(samples);
            write(data.array(), pcm);
        } catch (IOException e) {
            // Errors are logged rather than thrown, and the path is returned either way.
            com.welvilin.stopmotionstudio.files.Logger.logException(e);
        }
        return pcm;
    }

    /** Decodes the first audio track to mono samples at 44.1 kHz. */
    static short[] decode(File file) throws IOException {
        SeekableByteChannel channel = NIOUtils.readableChannel(file);
        try {
            DemuxerTrack track = MP4Demuxer.createMP4Demuxer(channel).getAudioTracks().get(0);
            AACDecoder decoder = null;
            // For non-AAC tracks the packets are read directly as PCM in the track's own format.
            if (track.getMeta().getCodec() == Codec.AAC)
                decoder = new AACDecoder(track.getMeta().getCodecPrivate());
            AudioCodecMeta meta = track.getMeta().getAudioCodecMeta();
            ByteArrayOutputStream mono = new ByteArrayOutputStream();
            int sampleRate = meta.getSampleRate();
            Packet packet;
            while ((packet = track.nextFrame()) != null) {
                ByteBuffer pcm = packet.getData();
                AudioFormat format = meta.getFormat();
                if (decoder != null) {
                    // Each packet is decoded into a 64 KiB buffer. The rate of the last decoded
                    // packet is used for the whole clip.
                    AudioBuffer buffer = decoder.decodeFrame(pcm, ByteBuffer.allocate(1 << 16));
                    pcm = buffer.getData();
                    format = buffer.getFormat();
                    sampleRate = format.getSampleRate();
                }
                pcm.order(format.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
                int channels = format.getChannels();
                // Each channel is read as a 16-bit sample and the channels are averaged, e.g.
                // stereo 1000 and -200 give 400. Trailing bytes shorter than a full frame are
                // ignored.
                while (pcm.remaining() >= 2 * channels) {
                    int sum = 0;
                    for (int c = 0; c < channels; c++) sum += pcm.getShort();
                    int sample = sum / channels;
                    // The low byte comes first, matching the little-endian read below.
                    mono.write(sample & 0xff);
                    mono.write(sample >> 8 & 0xff);
                }
            }
            ByteBuffer bytes = ByteBuffer.wrap(mono.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            short[] samples = new short[bytes.remaining() / 2];
            bytes.asShortBuffer().get(samples);
            return resample(samples, sampleRate);
        } finally {
            channel.close();
        }
    }

    private static short[] resample(short[] samples, int sampleRate) {
        if (sampleRate == SAMPLE_RATE || samples.length == 0)
            return samples;
        // Nearest-preceding sampling without interpolation: 3 samples at 22050 Hz give 6 outputs,
        // samples[i/2], i.e. 0,0,1,1,2,2. The min call keeps the index in range.
        short[] out = new short[(int) ((long) samples.length * SAMPLE_RATE / sampleRate)];
        for (int i = 0; i < out.length; i++) {
            out[i] = samples[(int) Math.min(samples.length - 1, (long) i * sampleRate / SAMPLE_RATE)];
        }
        return out;
    }

    private static void write(byte[] data, File file) throws IOException {
        // Replaces any existing file, and the stream is closed even when writing fails.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
