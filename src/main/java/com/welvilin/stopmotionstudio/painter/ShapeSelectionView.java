package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.ui.configuration.CAConfigurationWrapView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;

import java.util.ArrayList;
import java.util.List;

/**
 * View to select one glyph of a shape font.
 */
public class ShapeSelectionView extends CAConfigurationWrapView {

    /**
     * Constructor.
     *
     * @param context Context of the view.
     * @param attrs Attributes.
     * @param glyphs Glyphs to show.
     */
    public ShapeSelectionView(Context context, AttributeSet attrs, List<FontGlyph> glyphs) {
        // glyphs must not be empty, because the first item's payload becomes the initial
        // selection.
        super(context, attrs);

        // One item per glyph.
        List<ConfigurationItem> items = new ArrayList<ConfigurationItem>();

        for (FontGlyph gyp : glyphs) {
            // Add one item to the values.
            ConfigurationItem item = new ConfigurationItem(gyp);
            items.add(item);
        }

        this.setSelectionItems(items);
        this.setSelectedIdentifier(items.get(0).getPayload());
    }

    @Override
    protected String getItemPurchaseId(ConfigurationItem item) {
        // Every item shares the view's feature id.
        return getFeatureID();
    }

    @Override
    protected void onItemSelected(ConfigurationItem item) {
        // Selections are dropped until a listener is set.
        if(listener != null) {
            listener.onShapeSelected((FontGlyph)item.getPayload());
        }
    }

    /**
     * Method to localize the text.
     *
     * @param item Selected item
     * @return Text to draw.
     */
    @Override
    protected String getItemText(ConfigurationItem item) {
        return Localization.translate("Shape");
    }


    @Override
    public Bitmap getItemBitmap(ConfigurationItem item) {

        Bitmap bmp;

        // Create bitmap to paint
        bmp = Bitmap.createBitmap(getItemWidth(), getItemHeight(), Bitmap.Config.ARGB_8888);

        // Create canvas to paint a bitmap.
        Canvas bmpCanvas = new Canvas(bmp);

        // Paint object to define the colors and values to paint
        // on the bitmap.
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);

        // The drawable image is painted with pure white color.
        textPaint.setColor(Color.WHITE);

        // Text starts as tall as the item. symbols-rock glyphs start at 60% of it, e.g. 100 px
        // becomes 60, and the name comparison ignores case.
        textPaint.setTextSize(getItemHeight());
        textPaint.setTextAlign(Paint.Align.CENTER);

        // Afterwards the size drops by 1 until the glyph fits the item width.
        FontGlyph gyp = (FontGlyph)item.getPayload();

        if(gyp.fontName.compareToIgnoreCase("symbols-rock") == 0) {
            textPaint.setTextSize(getItemHeight()*0.6f);
        }

        // Load font
        Typeface tf = FileManager.getInstance().loadTypeface(gyp.fontName);



        // Set text font to paint
        textPaint.setTypeface(tf);

        // Get width of the text to paint
        float width = textPaint.measureText(gyp.text);

        // Resize font to fit in the box.
        while (width > bmp.getWidth()){
            // Decrease the text size.
            textPaint.setTextSize(textPaint.getTextSize() - 1);
            // Recalculate the text width.
            width = textPaint.measureText(gyp.text);
        }

        // Calculate text position
        int x = bmpCanvas.getWidth() / 2;
        // This baseline centers the glyph vertically. Ascent is negative, so with height 100,
        // ascent -40 and descent 10, y = 50 + 15 = 65. x is the middle because alignment is
        // CENTER.
        int y =(int)((bmpCanvas.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2)) ;

        bmpCanvas.drawText(gyp.text, x, y, textPaint);

        return bmp;

    }

    /**
     *
     * @param navigator Shape selection listener
     */
    public void setShapeSelectionViewListener(ShapeSelectionListener navigator) {
        // Only one listener is kept; a new one replaces the old.
        this.listener = navigator;
    }

    //
    // Listener
    private ShapeSelectionListener listener;

    @Override
    protected String getFeatureID() {
        return "stopmotion_moviethemes";
    }

    /**
     * Listener of the glyph selection.
     */
    public interface ShapeSelectionListener {
        /**
         * Get glyp selected on the configuration panel
         *
         * @param glyp glyp selected.
         */
        void onShapeSelected(FontGlyph glyp);
    }
}
