/*
 * Checks the movie filters pixel by pixel. Each case builds a tiny ARGB bitmap from given colours,
 * wraps it in a PixelBuffer, applies the filter and reads the pixels back, so the expected values
 * can be worked out by hand. One test goes through a Project and FrameImageProducer instead, to
 * show that the chosen filter reaches the loaded preview image. Native graphics mode makes the
 * Bitmap pixel calls under Robolectric really store and return pixels.
 */
package com.welvilin.stopmotionstudio.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.frameeditor.FrameImageProducer;
import com.welvilin.stopmotionstudio.model.Frame;
import com.welvilin.stopmotionstudio.model.Project;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MovieFilterTest {

    /**
     * Its three channels differ, so a swap, a weighting or a threshold of any one channel shows in
     * the result.
     */
    private static final int ORANGE = Color.rgb(200, 100, 50);

    /**
     * Pixels are given row by row with a stride of width, so width*height of them are needed. The
     * result is read from the bitmap that toBitmap returns, not from the input bitmap.
     */
    private static int[] apply(PixelFilter filter, int width, int height, int... pixels) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        PixelBuffer buffer = new PixelBuffer(bitmap);
        filter.apply(buffer);
        Bitmap out = buffer.toBitmap();
        int[] result = new int[width * height];
        out.getPixels(result, 0, width, 0, 0, width, height);
        return result;
    }

    @Test
    public void projectMovieFilterIsAppliedToThePreview() throws Exception {
        Project project = new Project(null);
        project.create();
        Frame frame = new Frame(Frame.FrameType.FrameTypeImage);
        project.getFrameList().insertFrames(Arrays.asList(frame), Arrays.asList(0));
        Bitmap image = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        image.eraseColor(ORANGE);
        // PNG content keeps the pixel exact; the file name is the preview's.
        try (FileOutputStream out = new FileOutputStream(project.getFile("preview-" + frame.getFrameId() + ".jpg"))) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FrameImageProducer producer = new FrameImageProducer(project);
        // The 124 gray expected next is the same value GrayscaleFilter gives ORANGE in the next
        // test, so this setting must select that filter for the preview.
        producer.setFilter(1);
        Bitmap filtered = producer.loadFrameBitmap(frame, FrameImageProducer.ImageProducerType.ImageProducerTypePreview, null);
        assertEquals(Color.rgb(124, 124, 124), filtered.getPixel(1, 1));
        // No thumb file was written for the frame, so the producer has nothing to load for this
        // type.
        Bitmap thumb = producer.loadFrameBitmap(frame, FrameImageProducer.ImageProducerType.ImageProducerTypeThumb, null);
        assertEquals("a missing thumbnail gives the offline placeholder", 32, thumb.getWidth());
    }

    @Test
    public void colourFiltersMapEachPixelByTheirRule() {
        // gray = (200*77 + 100*151 + 50*28) >> 8 = 124
        assertEquals(Color.rgb(124, 124, 124), apply(new GrayscaleFilter(), 1, 1, ORANGE)[0]);
        assertEquals(Color.rgb(164, 144, 94), apply(new SepiaFilter(), 1, 1, ORANGE)[0]);
        // 4 levels: 200 -> 255, 100 -> 85, 50 -> 0
        assertEquals(Color.rgb(255, 85, 0), apply(new PosterizeFilter(4), 1, 1, ORANGE)[0]);
        // Red and blue change places while green stays: (200, 100, 50) becomes (50, 100, 200).
        assertEquals(Color.rgb(50, 100, 200), apply(new ChannelSwapFilter(), 1, 1, ORANGE)[0]);
        // average 116 lies in the fourth band, 13 below its top: red 255, green 255 - 78, blue 0
        assertEquals(Color.rgb(255, 177, 0), apply(new FalseColorFilter(), 1, 1, ORANGE)[0]);
        // average 0 is black, the brightest inputs come out blue
        assertEquals(Color.BLACK, apply(new FalseColorFilter(), 1, 1, Color.BLACK)[0]);
        assertEquals(Color.BLUE, apply(new FalseColorFilter(), 1, 1, Color.WHITE)[0]);
        // inverted luminance of white is 0: green and blue +20, red clipped to 0, packed G,B,R
        assertEquals(Color.rgb(20, 20, 0), apply(new GrayscaleContrastFilter(), 1, 1, Color.WHITE)[0]);
    }

    @Test
    public void orderedDitherUsesTheThresholdMatrix() {
        int gray = Color.rgb(128, 128, 128);
        // 128 lies between levels 85 and 170; thresholds 8 of 17: matrix cells below 8 round up
        int[] out = apply(new OrderedDitherFilter(), 4, 1, gray, gray, gray, gray);
        int light = Color.rgb(170, 170, 170), dark = Color.rgb(85, 85, 85);
        // The same input gray gives alternating results along one row of four pixels, because each
        // column meets a different matrix threshold.
        assertArrayEquals(new int[] {light, dark, light, dark}, out);
    }

    @Test
    public void geometricFiltersMoveThePixels() {
        int a = Color.RED, b = Color.GREEN, c = Color.BLUE, d = Color.WHITE;
        // The single row comes out reversed.
        assertArrayEquals(new int[] {c, b, a}, apply(new HorizontalFlipFilter(), 3, 1, a, b, c));
        // In a 2x2 image the rows [a, b] and [c, d] swap places, and the order within each row is
        // kept.
        assertArrayEquals(new int[] {c, d, a, b}, apply(new VerticalFlipFilter(), 2, 2, a, b, c, d));
        // the right half mirrors the left around the middle column
        assertArrayEquals(new int[] {a, b, c, c, b}, apply(new HorizontalMirrorFilter(), 5, 1, a, b, c, d, Color.BLACK));
        // In a column of four, row 3 copies row 1, so only the top half survives, mirrored
        // downward.
        assertArrayEquals(new int[] {a, b, c, b}, apply(new VerticalMirrorFilter(), 1, 4, a, b, c, Color.BLACK));

        int[] pixels = new int[10 * 10];
        // Red equals the index here (0 to 99), so any output pixel shows which input pixel it came
        // from.
        for (int i = 0; i < pixels.length; i++) pixels[i] = Color.rgb(i, 0, 0);
        int[] pixelated = apply(new PixelateFilter(), 10, 10, pixels);
        // Pixel (7, 7) is the last one in the first 8x8 block, so it carries pixel (0, 0).
        assertEquals("8x8 blocks take their top left pixel", pixels[0], pixelated[7 * 10 + 7]);
        // The edge block that starts at (8, 8) is only 2x2 in a 10x10 image, yet it still takes
        // its own top left pixel.
        assertEquals(pixels[8 * 10 + 8], pixelated[9 * 10 + 9]);
    }

    @Test
    public void quadrantMirrorShrinksTheFrameIntoFourTintedQuadrants() {
        int[] pixels = new int[4 * 4];
        // An all-black input makes each quadrant show only how its own palette maps black.
        Arrays.fill(pixels, Color.BLACK);
        int[] out = apply(new QuadrantMirrorFilter(), 4, 4, pixels);
        // black in each palette
        assertEquals(Color.rgb(255, 0, 0), out[0]);
        assertEquals(Color.rgb(70, 165, 0), out[3]);
        assertEquals(Color.rgb(25, 30, 50), out[3 * 4]);
        assertEquals(Color.rgb(20, 10, 255), out[15]);
    }
}
