// Makes the placeholder pictures of the buttons and tabs that show no text of their own: each is the
// picture's solid circle or square in its colour, 96 px for 48 dp (drawable-xhdpi), with the word of
// what it does cut out of the shape, so that it reads under CAImageButton's white filter and the
// tabs' tints. Run from the project folder: java tools/ButtonWords.java
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

/**
 * Draws each row of PICTURES into a SIZE by SIZE ARGB image and writes it as a PNG named after the
 * row's first field. main does the drawing, and inside decides whether the text fits at a given
 * font size.
 */
public class ButtonWords {

    /**
     * Width and height in pixels of every picture. The margin in inside (0.05 × 96 = 4.8 px) and
     * the centring of each line are measured from it.
     */
    static final int SIZE = 96;

    /** Name, shape (C circle, S square), colour, and the word's lines split by '|'. */
    static final String[][] PICTURES = {
        // project explorer
        {"ic_menu", "S", "FFFFFF", "Menu"},
        {"ic_sort", "S", "FFFFFF", "Sort"},
        {"ic_select", "C", "FFFFFF", "Select"},
        {"ic_cancel", "S", "FFFFFF", "Cancel"},
        {"ic_play_stop", "C", "37474F", "Stop"},
        {"ic_share", "S", "FFFFFF", "Share"},
        {"ic_duplicate", "S", "7986CB", "Dupli-|cate"},
        {"ic_ios_trash", "S", "B71C1C", "Delete"},
        {"explorer_add", "S", "FF9800", "Add"},
        // frame editor, capture screen, overlay control
        {"ic_settings", "C", "BDBDBD", "Settings"},
        {"ic_ios_book", "S", "8D6E63", "Themes"},
        {"ic_grid_on", "S", "FFFFFF", "Show|grid"},
        {"ic_grid_off", "S", "616161", "Hide|grid"},
        {"caround", "C", "F44336", "Capture"},
        {"cacapturebuttonbusy", "C", "757575", "Wait"},
        // project settings tabs and the playback tab's buttons (selected | not)
        {"ic_speed", "C", "AED581", "Speed"},
        {"ic_fade", "C", "90A4AE", "Fade"},
        {"ic_aspect_ratio", "S", "4FC3F7", "Mask"},
        {"ic_foreground", "C", "CE93D8", "Fore-|ground"},
        {"ic_ios_filter", "C", "E6EE9C", "Filter"},
        {"ic_4k", "S", "BA68C8", "Quality"},
        {"ic_social_youtube", "S", "E53935", "Play-|back"},
        {"playback_loop_on", "S", "37474F", "Loop"},
        {"playback_loop_off", "S", "4DD0E1", "Once"},
        {"playback_lastframes_on", "S", "37474F", "Last|frames"},
        {"playback_lastframes_off", "S", "FFD54F", "All|frames"},
        {"playback_live_on", "S", "37474F", "With|live"},
        {"playback_live_off", "S", "EEEEEE", "No|live"},
        {"playback_black_on", "C", "37474F", "To|black"},
        {"playback_black_off", "C", "FFFFFF", "No|black"},
        {"ic_ios_pause", "S", "FFB300", "Pause"},
        {"ic_play_white", "C", "FFFFFF", "Play"},
        {"ic_content_cut", "C", "F48FB1", "Trim"},
        {"ic_volume", "C", "80DEEA", "Volume"},
        // capture settings tabs and white balance choices
        {"ic_cameramode", "C", "FFC107", "Mode"},
        {"ic_camera_exposure", "C", "FFEB3B", "Expo-|sure"},
        {"ic_camera_whitebalance", "C", "90CAF9", "White|balance"},
        {"ic_focus", "C", "A5D6A7", "Focus"},
        {"ic_camera", "S", "EEEEEE", "Camera"},
        {"ic_iso", "S", "CE93D8", "ISO"},
        {"ic_shutter", "C", "80DEEA", "Shutter"},
        {"ic_zoom", "S", "BCAAA4", "Zoom"},
        {"ic_green_screen", "S", "00C853", "Green|screen"},
        {"ic_background", "S", "8D6E63", "Back-|ground"},
        {"ic_wb_incandescent", "C", "FF8F00", "Incan-|descent"},
        {"ic_wb_fluorescent", "C", "E1F5FE", "Fluores-|cent"},
        {"ic_wb_warm_fluorescent", "C", "FFE0B2", "Warm|fluor."},
        {"ic_wb_daylight", "C", "FFF176", "Daylight"},
        {"ic_wb_cloudy", "C", "B0BEC5", "Cloudy"},
        {"ic_twilight", "C", "7E57C2", "Twilight"},
        {"ic_wb_shade", "C", "546E7A", "Shade"},
        {"ic_wb_overcast", "C", "90A4AE", "Overcast"},
        {"ic_wb_sunrise", "C", "FF7043", "Sunrise"},
        // painter: toolbar, layers, format tabs and their choices
        {"ic_next", "C", "FFFFFF", "Next"},
        {"paint_icon_pen", "C", "FF7043", "Draw"},
        {"ic_erase", "C", "B0BEC5", "Erase"},
        {"ic_move", "C", "FFCC80", "Move"},
        {"ic_cleanslate", "C", "EF9A9A", "Clean|slate"},
        {"ic_edit", "C", "FFCC80", "Frames"},
        {"ic_brush_size", "C", "64B5F6", "Size"},
        {"ic_brush_opacity", "C", "90CAF9", "Brush|opacity"},
        {"ic_color", "C", "F48FB1", "Color"},
        {"ic_opacity", "C", "BBDEFB", "Opacity"},
        {"ic_rotate_left", "C", "FF8A65", "Rotate"},
        {"ic_rotate3d", "C", "FFAB91", "Turn"},
        {"ic_text", "S", "E1F5FE", "Text"},
        {"ic_format_italic", "C", "B39DDB", "Style"},
        {"ic_align", "S", "B2EBF2", "Align"},
        {"ic_format_align_center", "S", "80DEEA", "Center"},
        {"ic_format_align_left", "S", "4DD0E1", "Left"},
        {"ic_format_align_right", "S", "26C6DA", "Right"},
        {"ic_vertical_align", "S", "B2DFDB", "Vertical"},
        {"ic_vertical_align_center", "S", "4DB6AC", "Middle"},
        {"ic_vertical_align_top", "S", "26A69A", "Top"},
        {"ic_vertical_align_bottom", "S", "80CBC4", "Bottom"},
        {"ic_none", "S", "9E9E9E", "None"},
        {"ic_image_flip", "C", "C5E1A5", "Flip"},
        {"ic_flip_horiz", "C", "A5D6A7", "Mirror"},
        {"ic_flip_vert", "C", "81C784", "Upside|down"},
        {"icon_mouth", "C", "E53935", "Mouth"},
        {"icon_eyes", "C", "FFFFFF", "Eyes"},
        {"ic_face", "C", "FFE0B2", "Face"},
        {"ic_ios_image", "S", "66BB6A", "Image"},
        {"ic_chat_bubble", "C", "FFF59D", "Shape"},
        {"ic_hidden", "C", "757575", "Hidden"},
        {"ic_visible", "C", "FFFFFF", "Visible"},
    };

    /**
     * For each row, main fills the shape, then switches to DstOut so that text erases the shape
     * instead of painting on it. It tries font sizes from 40 down to just above 6 in steps of 0.5
     * and draws at the first size where every line fits. If no size fits, the loop ends without
     * drawing text and the plain shape is still written. The paths are relative, so the tool must
     * run from the project folder.
     */
    public static void main(String[] args) throws Exception {
        // Font.createFont returns a font of size 1, so each use below goes through deriveFont. A
        // missing or unreadable file throws here, before any picture is written.
        Font font = Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu/DejaVuSansCondensed-Bold.ttf"));
        // mkdirs creates the output folder when it is absent and does nothing when it exists, so
        // ImageIO.write below always has a folder to write into.
        new File("src/main/res/drawable-xhdpi").mkdirs();
        for (String[] picture : PICTURES) {
            // A new TYPE_INT_ARGB image is fully transparent, so the corners outside the circle
            // stay clear.
            BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // The six hex digits are read as 0xRRGGBB, and Color(int) treats the colour as opaque.
            // For example, "FF9800" gives red 255, green 152 and blue 0.
            g.setColor(new Color(Integer.parseInt(picture[2], 16)));
            // Any shape code other than "C" is drawn as a square.
            boolean circle = picture[1].equals("C");
            if (circle) {
                g.fillOval(0, 0, SIZE, SIZE);
            } else {
                g.fillRect(0, 0, SIZE, SIZE);
            }
            // With DstOut, the destination survives only where the source is clear. Each glyph
            // drawn after this line therefore removes the shape's alpha under it and leaves a
            // transparent word. The fill colour no longer shows.
            g.setComposite(AlphaComposite.DstOut);
            // '|' is a regex metacharacter, hence the escape. For example, "Dupli-|cate" becomes
            // the two lines "Dupli-" and "cate".
            String[] lines = picture[3].split("\\|");
            // The largest size at which every line's box stays inside the shape, at most 40 px.
            for (float size = 40; size > 6; size -= 0.5f) {
                // deriveFont returns a new font at this size and leaves font unchanged, so every
                // attempt starts from the same face.
                Font sized = font.deriveFont(size);
                // A line's letters reach 0.76 of the size above the baseline and 0.22 below it.
                float top = SIZE / 2f - (size * (lines.length - 1) + size * 0.98f) / 2f;
                GlyphVector[] glyphs = new GlyphVector[lines.length];
                boolean fits = true;
                // Line i gets a box that starts at top + size × i and is 0.98 × size tall. For
                // example, two lines at size 20 give top = 48 − (20 + 19.6) / 2 = 28.2, with boxes
                // at 28.2 and 48.2. The loop stops at the first line that fails, and later glyphs
                // are then left unset; they are only drawn when every line fits.
                for (int i = 0; i < lines.length && fits; i++) {
                    glyphs[i] = sized.createGlyphVector(g.getFontRenderContext(), lines[i]);
                    double width = glyphs[i].getLogicalBounds().getWidth();
                    fits = inside(circle, (SIZE - width) / 2, top + size * i, width, size * 0.98f);
                }
                // This is the first and therefore largest size that fits, and break ends the
                // search.
                if (fits) {
                    for (int i = 0; i < lines.length; i++) {
                        Rectangle2D bounds = glyphs[i].getLogicalBounds();
                        // drawGlyphVector takes the baseline as y, so the baseline is placed 0.76
                        // × size below the box top. Subtracting bounds.getX() shifts by the
                        // glyphs' own left offset, so the logical box is what gets centred, not
                        // the drawing origin.
                        g.drawGlyphVector(glyphs[i], (float) ((SIZE - bounds.getWidth()) / 2 - bounds.getX()), top + size * i + size * 0.76f);
                    }
                    break;
                }
            }
            // The graphics context is released before the image is written. PNG keeps the alpha,
            // which carries the cut-out word.
            g.dispose();
            ImageIO.write(image, "png", new File("src/main/res/drawable-xhdpi/" + picture[0] + ".png"));
            // Any picture of the same name in the density-free drawable folder is removed, so only
            // the xhdpi one remains under that name. delete returns false without throwing when
            // the file is absent, and the result is ignored.
            new File("src/main/res/drawable/" + picture[0] + ".png").delete();
        }
    }

    /** Whether a line's box, with a margin, lies inside the square or within the circle. */
    static boolean inside(boolean circle, double x, double y, double width, double height) {
        // The margin is 5% of the edge: 4.8 px at 96.
        double margin = SIZE * 0.05;
        if (!circle) {
            // Only the left edge is tested, because the line is centred: x ≥ margin already gives
            // x + width ≤ SIZE − margin.
            return x >= margin && y >= margin && y + height <= SIZE - margin;
        }
        // Shrinking the radius by the margin keeps the text 4.8 px inside the rim, with a radius
        // of 43.2.
        double radius = SIZE / 2.0 - margin;
        // A box lies inside a disc exactly when all four of its corners do. Since the box is
        // centred horizontally, the right corners mirror the left ones, so testing the top-left
        // and bottom-left corners is enough.
        for (double cornerY : new double[] {y, y + height}) {
            double dx = x - SIZE / 2.0, dy = cornerY - SIZE / 2.0;
            if (dx * dx + dy * dy > radius * radius) {
                return false;
            }
        }
        return true;
    }
}
