/*
 * Records and shows freehand strokes on an off-screen ARGB bitmap sized to the layer. onDraw
 * paints that bitmap and then the live path above it. Touch input builds a smoothed path from
 * quadratic segments; on release the path is drawn into the bitmap and the stroke is appended to
 * the list. The stroke list is what counts: undo, redo, translation, masking and loading clear and
 * replay it through redrawStrokes. Each of these changes registers its inverse with the shared
 * UndoManager.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.welvilin.stopmotionstudio.files.Size2D;
import com.welvilin.stopmotionstudio.files.UndoManager;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.util.ArrayList;

public class DrawingView extends View {

    /**
     * Held by reference, so a BrushSettings passed to setBrush keeps applying to later strokes if
     * it is changed elsewhere. DrawingLayer reads brushType from here.
     */
    public BrushSettings brush;

    // Program state
    private Canvas canvas;
    private Bitmap bitmap;
    private Paint bitmapPaint;
    private Path path;
    private Paint strokePaint;
    /**
     * Committed strokes in drawing order; redrawStrokes replays them from first to last.
     */
    private ArrayList<Stroke> strokes;
    /**
     * Used as a redo stack: undo pushes onto it, redo pops from it, and starting a new stroke
     * empties it.
     */
    private ArrayList<Stroke> undoneStrokes;
    /**
     * Stroke widths are divided by this value both when drawing live and when replaying.
     */
    private float zoom;
    /**
     * When set, this image is drawn stretched over the whole canvas before the strokes on each
     * replay.
     */
    private Bitmap maskingImage;

    public DrawingView(Context c, Size2D size) {
        super(c);

        brush = new BrushSettings();
        strokes = new ArrayList<Stroke>();
        undoneStrokes = new ArrayList<Stroke>();

        zoom = 1;

        path = new Path();
        bitmapPaint = new Paint(Paint.DITHER_FLAG);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        // Only a default; startStroke and redrawStrokes set the colour for each stroke.
        strokePaint.setColor(Color.argb(255, 228, 73, 19));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(20);

        // The float size is truncated to whole pixels, so a width of 640.7 gives a 640-pixel
        // bitmap.
        bitmap = Bitmap.createBitmap((int)size.getWidth(), (int)size.getHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    public Bitmap getThumbnail(){
        // Returns the live bitmap itself, so later drawing also shows in a thumbnail obtained
        // earlier.
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        // The stroke in progress is drawn from the path on each frame until endStroke commits it
        // into the bitmap.
        canvas.drawPath(path, strokePaint);
    }

    void setMaskingImage(Bitmap image) {
        maskingImage = image;
        // Replays the mask and every stroke onto the current bitmap so the change is visible at
        // once.
        redrawStrokes();
    }

    public void setBrush(BrushSettings brushSettings) {
        this.brush = brushSettings;
    }

    // -------------------------------------------------------------------------
    // MARK: Actions
    // -------------------------------------------------------------------------

    public void translateStrokes(float dx, float dy) {
        // The inverse is registered before moving: translating by (5, -3) registers a translation
        // by (-5, 3).
        UndoManager.getInstance().registerUndo(new Runnable() {
            @Override
            public void run() {
                translateStrokes(dx * -1, dy * -1);
            }
        });

        // The bitmap is wiped because the strokes are redrawn at their new positions, not shifted
        // as pixels.
        clearCanvas();
        for (Stroke s : strokes) {
            s.translate(new NormalizedPoint(dx, dy));
        }
        redrawStrokes();
    }

    void clearCanvas() {
        bitmap.eraseColor(Color.TRANSPARENT);
        path.reset();
        this.invalidate();
    }

    void undo() {
        // Does nothing on an empty list, so no redo is registered.
        if (!strokes.isEmpty()) {
            clearCanvas();
            Stroke laststroke = strokes.get(strokes.size() - 1);
            undoneStrokes.add(laststroke);
            strokes.remove(laststroke);
            redrawStrokes();

            // Undoing an undo means redoing it, so undo and redo register each other.
            UndoManager.getInstance().registerUndo(new Runnable() {
                @Override
                public void run() {
                    redo();
                }
            });
        }
    }

    void redo() {
        if (!undoneStrokes.isEmpty()) {
            clearCanvas();
            Stroke laststroke = undoneStrokes.get(undoneStrokes.size() - 1);
            strokes.add(laststroke);
            undoneStrokes.remove(laststroke);
            redrawStrokes();

            UndoManager.getInstance().registerUndo(new Runnable() {
                @Override
                public void run() {
                    undo();
                }
            });
        }
    }

    public NSDictionary toData() {
        NSDictionary dict = new NSDictionary();
        // Each stroke is serialised against the current canvas size, in the same order, under the
        // "strokes" key that readStrokes expects.
        NSArray list = new NSArray(strokes.size());
        for (int i = 0; i < strokes.size(); i++) {
            list.setValue(i, strokes.get(i).toJson(getCanvasSize()));
        }
        dict.put("strokes", list);
        return dict;
    }

    public void loadData(NSDictionary data) {
        // Everything is cleared first, so loading replaces the drawing rather than adding to it.
        undoneStrokes.clear();
        strokes.clear();
        clearCanvas();
        readStrokes(data);
    }

    public void readStrokes(NSDictionary data) {
        // With null data nothing is read, but the strokes already held are still replayed.
        if (data != null) {
            NSArray list = (NSArray)data.objectForKey("strokes");
            for (int i = 0; i < list.count(); i++) {
                NSDictionary strokeData = (NSDictionary)list.objectAtIndex(i);
                // Each entry is decoded against the current canvas size, matching how toData wrote
                // it.
                Stroke stroke = new Stroke(strokeData, getCanvasSize());
                strokes.add(stroke);
            }
        }
        redrawStrokes();
    }

    private Size2D getCanvasSize() {
        return new Size2D(canvas.getWidth(), canvas.getHeight());
    }

    // -------------------------------------------------------------------------
    // MARK: Private draw functions
    // -------------------------------------------------------------------------

    private void redrawStrokes() {
        // A copy of the paint is taken so the colour, width and blend mode changed for each stroke
        // are restored at the end.
        Paint original = new Paint(strokePaint);
        if (maskingImage != null) {
            // The mask's full source rectangle is scaled to the canvas rectangle, so a mask of a
            // different size is stretched to fit.
            canvas.drawBitmap(maskingImage, new Rect(0, 0, maskingImage.getWidth(), maskingImage.getHeight()), new Rect(0, 0, this.canvas.getWidth(), this.canvas.getHeight()), this.bitmapPaint);
        }
        for (Stroke stroke : strokes) {
            strokePaint.setColor(stroke.color);
            strokePaint.setStrokeWidth(stroke.width / zoom);
            // Zero alpha marks an eraser stroke, which startStroke records that way. CLEAR blend
            // mode makes it punch transparent pixels out of what lies below instead of painting.
            if (Color.alpha(stroke.color) == 0) {
                strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            } else {
                strokePaint.setXfermode(null);
            }
            // The path field is reused for each stroke and reset afterwards, so the live path is
            // empty once the replay ends.
            path = stroke.toPath();
            canvas.drawPath(path, strokePaint);
            path.reset();
        }
        this.invalidate();
        this.strokePaint = original;
    }

    //----------------------------------------------------------------------------------------------
    // MARK: - Touches
    //----------------------------------------------------------------------------------------------
    private Stroke currentStroke;
    int pointIndex;
    /**
     * points[0] is the start of a segment, [1] its control point, [2] the computed end, and [3]
     * the newest touch.
     */
    NormalizedPoint[] points = new NormalizedPoint[4];

    private void startStroke(float x, float y) {
        // Drops what a cancelled gesture left in the live path.
        path.reset();
        pointIndex = 0;
        points[pointIndex] = new NormalizedPoint(x, y);
        currentStroke = new Stroke();
        // brush.alpha runs from 0 to 1 and is scaled to 0–255. For example, 0.5 gives (int)127.5 =
        // 127.
        currentStroke.color = Color.argb((int) (brush.alpha * 255), Color.red(brush.color), Color.green(brush.color), Color.blue(brush.color));
        currentStroke.width = brush.size;
        strokePaint.setColor(brush.color);
        strokePaint.setAlpha((int) (brush.alpha * 255));
        strokePaint.setStrokeWidth(brush.size / zoom);

        // An eraser stores colour alpha 0 so that redrawStrokes can recognise it again on replay.
        if (brush.brushType == BrushSettings.BrushType.CABrushTypeEraser) {
            strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            currentStroke.color = Color.argb(0, 0, 0, 0);
        } else {
            strokePaint.setXfermode(null);
        }

        // A new stroke ends the redo history.
        undoneStrokes.clear();
    }

    private void addPoint(float x, float y) {
        NormalizedPoint p = new NormalizedPoint(x, y);
        // The touch after the control point goes to [3], since [2] is computed.
        pointIndex++;
        // Worked example: down at A(0,0), first move B(10,0) goes to [1], and second move C(20,10)
        // goes to [3]. [2] becomes the midpoint (15,5), and the segment runs A to (15,5) bending
        // toward B. The midpoint then becomes the new start and C the new control point, with
        // pointIndex back at 1.
        points[pointIndex == 2 ? 3 : pointIndex] = p;
        if (pointIndex == 2) {
            points[2] = new NormalizedPoint((points[1].x + points[3].x) / 2, (points[1].y + points[3].y) / 2);
            path.moveTo(points[0].x, points[0].y);
            path.quadTo(points[1].x, points[1].y, points[2].x, points[2].y);
            // Points are stored in the order start, end, control for each segment.
            currentStroke.addPoint(points[0]);
            currentStroke.addPoint(points[2]);
            currentStroke.addPoint(points[1]);
            points[0] = points[2];
            points[1] = points[3];
            pointIndex = 1;
        }
    }

    private void endStroke() {
        // A tap with no move has no segment yet. A tiny curve is built out one pixel to the right
        // and back, so a round-capped dot is still drawn and stored.
        if (pointIndex == 0) {
            points[1] = new NormalizedPoint(points[0].x + 1, points[0].y);
            path.moveTo(points[0].x, points[0].y);
            path.quadTo(points[1].x, points[1].y, points[0].x, points[0].y);
            currentStroke.addPoint(points[0]);
            currentStroke.addPoint(points[1]);
            currentStroke.addPoint(points[0]);
        }
        // Commits the live path into the bitmap with the paint set up in startStroke, then empties
        // it so onDraw stops drawing it separately.
        canvas.drawPath(path, strokePaint);
        path.reset();

        strokes.add(currentStroke);

        // Undoing a finished stroke removes the last stroke from the list.
        UndoManager.getInstance().registerUndo(new Runnable() {
            @Override
            public void run() {
                undo();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view returns false so the touch is passed on. The move brush leaves the
        // gesture to the default View handling so the surrounding layer can drag.
        if (!this.isEnabled()) return false;
        if (brush.brushType == BrushSettings.BrushType.CABrushTypeMove) {
            return super.onTouchEvent(event);
        }

        float x = event.getX();
        float y = event.getY();

        // Only down, move and up are handled; any other action, such as a cancel, is consumed
        // without changing the stroke.
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                startStroke(x,y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                addPoint(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                endStroke();
                invalidate();
                break;
        }
        return true;
    }
}
