/*
 * Draws a white ruler segment: quarter-height edge lines, a three-quarter-height centre line and
 * tenth-height ticks. Setting leftOpen or rightOpen removes that side's edge line and ticks.
 */
package com.welvilin.stopmotionstudio.ui.configuration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CASliderCaruselCell extends View {

    public  boolean        leftOpen;
    public  boolean        rightOpen;


    public CASliderCaruselCell(Context context,AttributeSet attrs) {
        super(context,attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        Paint paint = new Paint();
        paint.setStrokeWidth(1);
        paint.setColor(Color.WHITE);

        if (leftOpen == false) {
            // draw left line
            canvas.drawLine(0, 0, 0, canvas.getHeight()*0.25f, paint);
        }

        // draw center line
        canvas.drawLine((canvas.getWidth()*0.5f), 0, (canvas.getWidth()*0.5f), canvas.getHeight()*0.75f, paint);

        // draw right line
        if (rightOpen == false) {
            canvas.drawLine(canvas.getWidth(), 0, canvas.getWidth(), canvas.getHeight()*0.25f, paint);
        }

        // draw mark
        float xPos = (canvas.getWidth() / 10.0f);
        // Ticks run from 1 to 10; with a width of 200 they fall at 20 through 200, so tick 5 is
        // the centre and tick 10 the right edge. An open left side skips ticks 1 to 4, an open
        // right side skips 6 to 10, and tick 5 always remains.
        for (int i=1; i<11;i++) {
            if ((leftOpen == true) && (i < 5)) {
                continue;
            }
            if ((rightOpen == true)  && (i > 5)) {
                continue;
            }
            canvas.drawLine(xPos*i, 0, xPos*i,  canvas.getHeight()*0.1f, paint);
        }

    }

}
