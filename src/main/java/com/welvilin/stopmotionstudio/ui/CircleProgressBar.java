/*
 * Draws circular progress: a faint full ring as the track and an arc over it whose sweep is
 * proportional to progress out of max, starting at the top. Size, colour and limits come from XML
 * attributes in init(), and setters can change them later; these update the two paints and redraw.
 * onMeasure forces a square of the smaller side and sizes the arc bounds, so the bounds hold real
 * values only after a layout pass. setProgressWithAnimation animates the progress property through
 * its getter and setter.
 */
package com.welvilin.stopmotionstudio.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.welvilin.stopmotionstudiopro.R;

public class CircleProgressBar extends View {

    private float strokeWidth = 4f;
    private float progress = 0;
    private int min = 0;
    private int max = 100;
    /**
     * -90 degrees is the top of the circle; sweeps run clockwise from there.
     */
    private int startAngle = -90;
    private int color = Color.DKGRAY;
    /**
     * The track uses the main colour at 30% of its alpha; the progress paint uses it unchanged.
     */
    private Paint trackPaint;
    private Paint progressPaint;
    private RectF arcBounds;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        this.trackPaint.setStrokeWidth(this.strokeWidth);
        this.progressPaint.setStrokeWidth(this.strokeWidth);
        invalidate();
        // The stroke width sets the inset of the arc bounds, which only onMeasure recomputes.
        requestLayout();//Because it should recalculate its bounds
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }
    
    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
        invalidate();
    }
    
    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        this.trackPaint.setColor(applyAlpha(this.color, 0.3f));
        this.progressPaint.setColor(color);
        invalidate();
        requestLayout();
    }
    
    private void init(Context context, AttributeSet attrs) {
        this.arcBounds = new RectF();
        
        // Attributes missing from XML keep the field defaults passed as fallbacks below.
        TypedArray a =  context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.CircleProgressBar,
                0, 0);

        // Attribute indices: 0 max, 1 min, 2 progress, 3 stroke width, 4 color.
        try {
            // getDimension returns pixels, so a stroke given in dp is converted here.
            this.strokeWidth = a.getDimension(3, this.strokeWidth);
            this.progress = a.getFloat(2, this.progress);
            this.color = a.getInt(4, this.color);
            this.min = a.getInt(1, this.min);
            this.max = a.getInt(0, this.max);
        } finally {
            // Recycling in finally returns the TypedArray even if a read throws.
            a.recycle();
        }

        this.trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.trackPaint.setColor(applyAlpha(this.color, 0.3f));
        this.trackPaint.setStyle(Paint.Style.STROKE);
        this.trackPaint.setStrokeWidth(this.strokeWidth);
        
        this.progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.progressPaint.setColor(this.color);
        this.progressPaint.setStyle(Paint.Style.STROKE);
        this.progressPaint.setStrokeWidth(this.strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawOval(this.arcBounds, this.trackPaint);
        // Example: progress 25 with max 100 gives 25 * 360 / 100 = 90, a quarter arc from the top
        // round to the right.
        float angle = (this.progress * 360) / this.max;
        canvas.drawArc(this.arcBounds, this.startAngle, angle, false, this.progressPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        
        // Example: a 100 by 80 request becomes 80 by 80.
        int min = Math.min(width, height);

        setMeasuredDimension(min, min);
        // Insetting by half the stroke keeps the stroke inside the view; with stroke 4 and size 80
        // the bounds run from 2 to 78.
        this.arcBounds.set(0 + strokeWidth / 2f, 0 + strokeWidth / 2f, min - strokeWidth / 2f, min - strokeWidth / 2f);
    }
    
    public int applyAlpha(int color, float alpha) {
        int alphaComponent = Color.alpha(color);
        // Example: alpha 255 scaled by 0.3 is 76.5, which rounds to 77.
        int newAlpha = Math.round(alphaComponent * alpha);
        return Color.argb(newAlpha, Color.red(color), Color.green(color), Color.blue(color));
    }
    
    public void setProgressWithAnimation(float progress) {
        // The property name binds the animation to getProgress and setProgress by reflection, so
        // renaming either breaks it; with one target value the start is read from getProgress.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "progress", progress);
        animator.setDuration(1500);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }
}
