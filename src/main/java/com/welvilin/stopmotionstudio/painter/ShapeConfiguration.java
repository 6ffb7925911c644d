/*
 * Configuration panel with eight tabs that edit the SpeechBubbleLayer in the public shapeLayer
 * field, which must be set before any content view is built. Tabs 0 to 3 are grids of font glyphs,
 * and their tab icons are drawn from a glyph. Tabs 4 to 7 use drawable icons and edit vertical
 * alignment, text color, rotation and opacity. Each content view is created once and cached, but
 * its listener and shown value are set again on every createContentView call, so they act on the
 * layer assigned at that moment. Picking a glyph writes its character and font name into the
 * layer's text and text font.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.ui.configuration.CASelectionSliderView;
import com.welvilin.stopmotionstudio.ui.configuration.CASelectionView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContentView;
import com.welvilin.stopmotionstudiopro.R;

import java.util.ArrayList;
import java.util.List;

public class ShapeConfiguration extends ConfigurationContentView {

    //
    // Views
    //
    private ShapeSelectionView speechBubbleView;
    private ShapeSelectionView arrowView;
    private ShapeSelectionView blockView;
    private ShapeSelectionView shapeImageView;
    private OpacitySelectionView opacityView;
    private ColorSelectionView colorView;
    private VerticalAlignmentView verticalAlignmentView;
    private CASelectionSliderView rotationView;

    //
    // Shape layer to configurate.
    //
    public SpeechBubbleLayer shapeLayer;

    /**
     * Constructor
     * @param context Context of the layer.
     * @param attrs Attributes
     */
    public ShapeConfiguration(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getTabCount() {
        // Four glyph tabs come first, then four setting tabs; the index ranges in getTabIconRes,
        // getTabDrawable and createContentView all follow this split.
        return 4 + 4;
    }

    @Override
    public String getConfigurationID() {
        return "Configuration-Shape";
    }

    @Override
    public int getTabIconRes(int index) {

        // Glyph tabs get 0 here; getTabDrawable renders their icons from a glyph.
        if (index < 4)
        {
            return 0;
        }

        List<Integer> icons = new ArrayList<>();

        icons.add(R.drawable.ic_vertical_align);
        icons.add(R.drawable.ic_color);
        icons.add(R.drawable.ic_rotate_left);
        icons.add(R.drawable.ic_opacity);

        // Setting tabs map into the list by subtracting 4, so index 6 gives the rotate icon.
        return icons.get(index - 4);
    }

    @Override
    public Drawable getTabDrawable(int index) {

        // Every call builds a new 80 by 80 bitmap, for any index.
        Bitmap bmp;

        // Create bitmap to paint
        bmp = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);

        // Create canvas to paint a bitmap.
        Canvas bmpCanvas = new Canvas(bmp);

        // Paint object to define the colors and values to paint
        // on the bitmap.
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);

        // The drawable image is painted with pure white color.
        textPaint.setColor(Color.WHITE);

        // A 60 pixel glyph fits the 80 pixel bitmap; centered alignment makes the x passed to
        // drawText the middle of the glyph.
        textPaint.setTextSize(60);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // Load font
        Typeface tf;

        // Indexes outside 0 to 3 leave the text empty, so nothing is drawn on their bitmap.
        String text = "";
        String fontName= "";
        // Each glyph tab shows one character of the font that fills its grid, except tab 2, whose
        // sample font symbols-rock is only one of the three fonts in that grid.
        switch (index){
            case 0:
                text = "(";
                fontName = "CarrBalloons";
                break;

            case 1:
                text = ".";
                fontName = "PWFreeArrows";
                break;

            case 2:
                text = "O";
                fontName = "symbols-rock";
                break;

            case 3:
                text = "w";
                fontName = "Elbow-c64";
                break;

        }
        // The typeface is loaded by font name from FileManager's shared instance on each call and
        // set on the paint before drawing.
        tf = FileManager.getInstance().loadTypeface(fontName);

        // Set text font to paint
        textPaint.setTypeface(tf);

        // With the 80 pixel bitmap, the glyph is centered at x 40 and its baseline sits at y 70,
        // 10 pixels above the bottom edge.
        bmpCanvas.drawText(text, bmp.getWidth()/2, bmp.getHeight() - 10, textPaint);

        return new BitmapDrawable(getResources(), bmp);
    }

    @Override
    public ViewGroup createContentView(int i) {
        // The side button is hidden on every call; only the color tab then passes it on to its
        // view.
        rightButton.setVisibility(View.INVISIBLE);
        switch(i) {
            case 0:
                // Speech bubbles
                if(speechBubbleView == null) {
                    // Create configuration item.
                    speechBubbleView = new ShapeSelectionView(getContext(), null, this.getSpechBubbleItems());
                }
                // The listener is set on each call, even for a cached view, so a selection always
                // writes into the shapeLayer assigned at that moment.
                speechBubbleView.setShapeSelectionViewListener(new ShapeSelectionView.ShapeSelectionListener() {
                    @Override
                    public void onShapeSelected(FontGlyph glyp) {
                        // Text and font come from the same glyph, so the layer shows that single
                        // character in the glyph's font.
                        shapeLayer.setText(glyp.text);
                        shapeLayer.setTextFont(glyp.fontName);
                    }
                });
                return speechBubbleView;
            case 1:
                // Arrows
                if(arrowView == null) {
                    // Create configuration item.
                    arrowView = new ShapeSelectionView(getContext(), null, this.getArrows());
                }
                arrowView.setShapeSelectionViewListener(new ShapeSelectionView.ShapeSelectionListener() {
                    @Override
                    public void onShapeSelected(FontGlyph glyp) {
                        shapeLayer.setText(glyp.text);
                        shapeLayer.setTextFont(glyp.fontName);
                    }
                });
                return arrowView;
            case 2:
                // Shape images
                if(shapeImageView == null) {
                    // Create configuration item.
                    shapeImageView = new ShapeSelectionView(getContext(), null, this.getShapeImages());
                }
                shapeImageView.setShapeSelectionViewListener(new ShapeSelectionView.ShapeSelectionListener() {
                    @Override
                    public void onShapeSelected(FontGlyph glyp) {
                        shapeLayer.setText(glyp.text);
                        shapeLayer.setTextFont(glyp.fontName);
                    }
                });
                return shapeImageView;
            case 3:
                // Shape blocks
                if(blockView == null) {
                    // Create configuration item.
                    blockView = new ShapeSelectionView(getContext(), null, this.getBlocks());
                }
                blockView.setShapeSelectionViewListener(new ShapeSelectionView.ShapeSelectionListener() {
                    @Override
                    public void onShapeSelected(FontGlyph glyp) {
                        shapeLayer.setText(glyp.text);
                        shapeLayer.setTextFont(glyp.fontName);
                    }
                });
                return blockView;
            case 4:
                // Vertical alignment
                if(verticalAlignmentView == null) {
                    verticalAlignmentView = new VerticalAlignmentView(getContext(), null);
                }

                // The control is synced from the layer before its listener is set again.
                verticalAlignmentView.setVerticalAlignment(shapeLayer.getVerticalAlignment());
                verticalAlignmentView.setVerticalAlignmentSelectionViewListener(new VerticalAlignmentView.VerticalAlignmentListener() {
                    @Override
                    public void onVerticalAlignmentSelected(PainterLayer.VerticalAlignment alignment) {
                        shapeLayer.setVerticalAlignment(alignment);
                    }
                });

                return verticalAlignmentView;
            case 5:
                // Colors
                if(colorView == null) {
                    colorView = new ColorSelectionView(getContext(), null);
                }
                // Only this tab passes the side button on, after createContentView hid it above.
                colorView.setColorPickerButton(rightButton);
                colorView.setColor(shapeLayer.getTextColor());
                colorView.setColorSelectionViewListener(new ColorSelectionView.ColorSelectionListener() {
                    @Override
                    public void onColorSelected(String color) {
                        shapeLayer.setTextColor(color);
                    }
                });

                return colorView;
            case 6:
                // Rotation
                if(rotationView == null) {
                    rotationView = new CASelectionSliderView(getContext(),null);
                    // Angles run from -180 to 180 in steps of 10; the start value 0 is replaced by
                    // the layer angle below on every call.
                    rotationView.minValue = -180;
                    rotationView.maxValue = 180;
                    rotationView.stepSize = 10;
                    rotationView.currentValue = 0;
                    rotationView.selectionLabel = Localization.translate("Rotate");
                    rotationView.continuousUpdate = true;
                    rotationView.setSelectionViewListener(new CASelectionView.OnValueChangeListener() {
                        @Override
                        public void onValueChanged(float val) {
                            // The slider value is passed unchanged as the layer angle.
                            shapeLayer.setAngle(val);
                        }
                    });
                    rotationView.rebuildItems();
                }

                // Syncs the knob with the layer angle each time the tab opens, including for the
                // cached slider.
                rotationView.setCurrentValue(shapeLayer.getAngle(), false);

                return rotationView;
            case 7:
                // Opacity
                if(opacityView == null) {
                    opacityView = new OpacitySelectionView(getContext(), null);
                }

                // The layer alpha is shown on the opacity slider, whose range is 0 to 1, and
                // slider changes are written back as alpha.
                opacityView.setOpacity(shapeLayer.getAlpha());
                opacityView.setOpacitySelectionViewListener(new OpacitySelectionView.OpacityListener() {
                    @Override
                    public void onOpacityChanged(float opacity) {
                        shapeLayer.setAlpha(opacity);
                    }
                });

                return opacityView;
        }

        // Indexes outside 0 to 7 yield no view.
        return null;
    }

    // Get list of glpys to show on the menu.

    /**
     * Get a list of glyphs.
     *
     * @return List of glyphs.
     */
    private List<FontGlyph> getSpechBubbleItems() {
        List<FontGlyph> glyphs = new ArrayList<FontGlyph>();

        // Each character becomes one glyph in string order; the escapes \" and \\ stand for a
        // single quote mark and a single backslash.
        String listOfSpeechBubbles = "()+#:%\"xv{\\PNRTJs";
        for(int i= 0; i < listOfSpeechBubbles.length(); i++) {
            char character = listOfSpeechBubbles.charAt(i);
            FontGlyph glyph = new FontGlyph();
            // Appending to an empty string turns the char into a one-character String.
            glyph.text = character + "";
            glyph.fontName = "CarrBalloons";

            glyphs.add(glyph);
        }

        return glyphs;
    }

    // Get list of glpys to show on the menu.

    /**
     * Get a list of glyphs.
     *
     * @return List of glyphs.
     */
    private List<FontGlyph> getArrows() {
        List<FontGlyph> glyphs = new ArrayList<FontGlyph>();

        // Same one-glyph-per-character scheme as the speech bubbles, all in the PWFreeArrows font;
        // the escaped \" and \\ are single characters.
        String listOfSpeechArrows = "!\"#$%&'()*+,-./01234;:=>?@STUVWXYZ[\\]~^abcdefghijkoqrstuvwxyz{|}";
        for(int i= 0; i < listOfSpeechArrows.length(); i++) {
            char character =listOfSpeechArrows.charAt(i);
            FontGlyph glyph = new FontGlyph();
            glyph.text = character + "";
            glyph.fontName = "PWFreeArrows";

            glyphs.add(glyph);
        }

        return glyphs;
    }

    // Get list of glpys to show on the menu.

    /**
     * Get a list of glyphs.
     *
     * @return List of glyphs.
     */
    private List<FontGlyph> getBlocks() {
        List<FontGlyph> glyphs = new ArrayList<FontGlyph>();

        // One glyph per character, all drawn in the Elbow-c64 font.
        String listOfSpeechBlocks = "ABCDEFHIJKLMNOPQRSTUVWXYZabcdefghijkopqrtuvwxyz";
        for(int i= 0; i < listOfSpeechBlocks.length(); i++) {
            char character = listOfSpeechBlocks.charAt(i);
            FontGlyph glyph = new FontGlyph();
            glyph.text = character + "";
            glyph.fontName = "Elbow-c64";

            glyphs.add(glyph);
        }

        return glyphs;
    }


    private List<FontGlyph> getShapeImages() {
        List<FontGlyph> glyphs = new ArrayList<FontGlyph>();
        // The grid joins three fonts in a fixed order: Comicfx glyphs first, then symbols-rock,
        // then Tombats, so positions in the grid follow that order.
        String comicfxGlyphs = "ABDEFGHI";

        for(int i= 0; i < comicfxGlyphs.length(); i++) {
            char character = comicfxGlyphs.charAt(i);
            FontGlyph glyph = new FontGlyph();
            glyph.text = character + "";
            glyph.fontName = "Comicfx";

            glyphs.add(glyph);
        }

        // The same character can appear under more than one font, so a glyph is told apart by its
        // font name as well as its text.
        String symbolsRockGlyphs = "ABCDEFHIJKLMNOPQRSTUVWXYZabcdefghijkopqrstuvwxyz";
        for(int i= 0; i < symbolsRockGlyphs.length(); i++) {
            char character = symbolsRockGlyphs.charAt(i);
            FontGlyph glyph = new FontGlyph();
            glyph.text = character + "";
            glyph.fontName = "symbols-rock";

            glyphs.add(glyph);
        }

        String tombatsGlyphs = "ABCDEFHIJKLMNOPQRSTUVWXYZabcdefghijkopqrtuvwxyz";
        for(int i= 0; i < tombatsGlyphs.length(); i++) {
            char character = tombatsGlyphs.charAt(i);
            FontGlyph glyph = new FontGlyph();
            glyph.text = character + "";
            glyph.fontName = "Tombats";

            glyphs.add(glyph);
        }
        // All three lists end up in one list that fills a single tab.
        return glyphs;
    }
}
