/*
 * Text layer preset to show one glyph from the CarrBalloons font at size 50, reported as a Shape
 * layer.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;

import com.welvilin.stopmotionstudio.files.Size2D;

/**
 * Shape layer with text
 */
public class SpeechBubbleLayer extends TextLayer {
    public SpeechBubbleLayer(Context context, Size2D layoutSize) {
        super(context, layoutSize);

        setText("(");
        setTextFontSize(50);
        setTextFont("CarrBalloons");

        // Called last so the saved default state holds these presets.
        initState();
    }

    @Override
    public LayerType getPainterLayerType() {
        return LayerType.Shape;
    }

    @Override
    protected void onDoubleTap() {
    }

}
