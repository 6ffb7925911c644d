/*
 * Writes the project as a looping GIF89a: a header with a 256-colour global palette, a NETSCAPE2.0
 * loop block, one graphic-control block and one image for each picture that renderFrames hands to
 * the sink, then a trailer. indexed maps each picture onto that same palette, so frames need no
 * colour table of their own.
 */
package com.welvilin.stopmotionstudio.export;

import android.graphics.Bitmap;

import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Size2D;
import com.welvilin.stopmotionstudio.model.Project;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The movie as an animated GIF that loops: one image per frame, shown for its hold at the project's
 * fps, in a fixed palette of 256 colours (3 bits red, 3 green, 2 blue), compressed with LzwEncoder.
 */
public class GifRenderer extends FrameSequenceRenderer {

    @Override
    void write(Project project, ExportFormat format, File file) throws Exception {
        final int width = (int) format.getSize().getWidth(), height = (int) format.getSize().getHeight();
        final int fps = project.getFps();
        try (final OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            out.write("GIF89a".getBytes("US-ASCII"));
            writeShort(out, width);
            writeShort(out, height);
            // 0xF7 announces a 256-entry global colour table; background index and aspect ratio
            // are 0.
            out.write(new byte[] {(byte) 0xF7, 0, 0});
            for (int i = 0; i < 256; i++) {
                // Entry i spreads its top 3 bits over red, the next 3 over green and the low 2
                // over blue; 165 (101 001 01) gives 182, 36, 85.
                out.write(new byte[] {(byte) ((i >> 5) * 255 / 7), (byte) (((i >> 2) & 7) * 255 / 7), (byte) ((i & 3) * 255 / 3)});
            }
            // NETSCAPE2.0: loop for ever.
            out.write(new byte[] {0x21, (byte) 0xFF, 0x0B});
            out.write("NETSCAPE2.0".getBytes("US-ASCII"));
            out.write(new byte[] {3, 1, 0, 0, 0});
            renderFrames(project, format.getSize(), false, new PictureSink() {
                @Override
                public void add(Bitmap picture, int duration) throws IOException {
                    // Graphic control: the delay in hundredths of a second.
                    out.write(new byte[] {0x21, (byte) 0xF9, 4, 0});
                    // duration counts frames at fps: 3 frames at 12 fps give 25 hundredths, 1
                    // frame at 30 fps gives 3.
                    writeShort(out, Math.round(duration * 100f / fps));
                    out.write(new byte[] {0, 0});
                    // Image descriptor for the full frame at 0,0 with no local colour table, so
                    // the global palette applies.
                    out.write(0x2C);
                    writeShort(out, 0);
                    writeShort(out, 0);
                    writeShort(out, width);
                    writeShort(out, height);
                    out.write(0);
                    new LzwEncoder(width, height, indexed(picture, width, height), 8).writeHeader(out);
                }
            });
            out.write(0x3B);
        }
    }

    private static byte[] indexed(Bitmap picture, int width, int height) {
        int[] argb = new int[width * height];
        picture.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] pixels = new byte[argb.length];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            // Moves the top 3 bits of red and green and the top 2 of blue into the same bit places
            // as the palette index, so white gives 255, the palette's white.
            pixels[i] = (byte) (((c >> 16) & 0xE0) | ((c >> 11) & 0x1C) | ((c >> 6) & 0x03));
        }
        return pixels;
    }

    private static void writeShort(OutputStream out, int value) throws IOException {
        // Low byte first, as GIF stores 16-bit values: 480 becomes 0xE0, 0x01.
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    @Override
    public List<ExportFormat> getOptions() {
        List<ExportFormat> options = new ArrayList<>();
        options.add(new ExportFormat(Localization.translate("Animated GIF"), new Size2D(480, 270), "gif", "image.gif"));
        return options;
    }
}
