// Makes the placeholder clips under src/main/assets/music and soundfx: a short sine tone each, as
// 16-bit PCM in an MP4 (.m4a) file, which AudioMuxer reads as it reads AAC clips. Run from the
// project folder: java -cp <jcodec-0.2.5.jar> tools/ToneClips.java
import org.jcodec.common.AudioFormat;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ToneClips {

    /** Writes a tone of the given pitch and length to file. */
    public static void tone(File file, double hertz, int milliseconds) throws Exception {
        AudioFormat format = AudioFormat.MONO_44K_S16_LE;
        ByteBuffer samples = ByteBuffer.allocate(format.getSampleRate() * milliseconds / 1000 * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; samples.remaining() > 0; i++) {
            samples.putShort((short) (12000 * Math.sin(2 * Math.PI * hertz * i / format.getSampleRate())));
        }
        samples.flip();
        file.getParentFile().mkdirs();
        SeekableByteChannel channel = NIOUtils.writableChannel(file);
        MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(channel);
        muxer.addPCMAudioTrack(format).addSamples(samples);
        muxer.finish();
        channel.close();
    }

    public static void main(String[] args) throws Exception {
        tone(new File("src/main/assets/music/Theme_Low.m4a"), 220, 1000);
        tone(new File("src/main/assets/music/Theme_High.m4a"), 440, 1000);
        tone(new File("src/main/assets/soundfx/Beep.m4a"), 880, 300);
        tone(new File("src/main/assets/soundfx/Boop.m4a"), 330, 300);
    }
}
