package com.welvilin.stopmotionstudio.painter;

/**
 * Class to configure one glyph
 */
public class FontGlyph {
    /**
     * A font name and the text drawn with it. ShapeConfiguration uses one character per glyph.
     */
    public String fontName;
    public String text;
}
