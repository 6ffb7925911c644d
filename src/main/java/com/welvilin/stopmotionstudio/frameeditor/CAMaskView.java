/*
 * Darkens the parts of the view outside a centered region that has the project's mask aspect
 * ratio, using up to four translucent bars. setProject reads the mask flag and ratio from the
 * project metadata and registers a receiver for "NotificationDidChangeMask". That receiver takes
 * new values from the notification payload, or reads them from the project again when there is no
 * payload. unregisterObservers removes that receiver.
 */
package com.welvilin.stopmotionstudio.frameeditor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.welvilin.stopmotionstudio.files.NotificationCenter;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudiopro.R;

import java.util.Hashtable;

public class CAMaskView extends View {

    public CAMaskView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // Set the color to translucent black.
        this.paint.setColor(Color.parseColor("#AA000000"));
    }

    Project project;

    public void setProject(Project project) {
        this.project = project;

        // A payload's MASK and ASPECTRATIO values take precedence over the project metadata.
        NotificationCenter.addObserver(this, getContext(), "NotificationDidChangeMask", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Hashtable<String,Object> user_data = (Hashtable<String,Object>) intent.getSerializableExtra("USER_DATA");
                if (user_data != null) {
                    maskEnabled = (Boolean)user_data.get("MASK");
                    aspectRatio = (Double) user_data.get("ASPECTRATIO");
                } else {
                    maskEnabled = CAMaskView.this.project.getBooleanOrFalse("META_RECORD_ASPECT_RATIO_MASK");
                    aspectRatio = CAMaskView.this.project.getDouble("META_RECORD_ASPECT_RATIO_MASK_FORMAT");
                }
                updateMaskVisibility();
            }
        });

        this.maskEnabled = this.project.getBooleanOrFalse("META_RECORD_ASPECT_RATIO_MASK");
        this.aspectRatio = this.project.getDouble("META_RECORD_ASPECT_RATIO_MASK_FORMAT");
        updateMaskVisibility();
    }

    /**
     * Override draw method.
     */
    @Override
    public void onDraw(Canvas canvas) {
        float ratio = (float) this.aspectRatio / 1.0f;

        float wr = (float)this.getWidth() / (float)this.getHeight();

        Rect view = null;

        // Wider than the ratio gives a region of full height. For example, 1000×500 with ratio 1.5
        // gives a region of 750×500 and side bars of 125. Otherwise the region has full width:
        // 500×1000 gives 500×333, with top and bottom bars of 333 (integer division of 667 by 2).
        if (wr > ratio) {
            // The width/height of this view is greater than the mask ratio.
            float width = this.getHeight()*ratio;
            view = new Rect(0, 0, (int)width, this.getHeight());
        } else {
            // The view is taller than the mask ratio.
            float inverted = 1.0f / ratio;
            float height = this.getWidth()*inverted;
            view = new Rect(0, 0, this.getWidth(), (int)height);
        }

        // Create rectangles.
        // Rectangle 1 bottom rectangle
        Rect rect = new Rect(0, this.getHeight()-(this.getHeight()-view.height())/2,
                this.getWidth(), this.getHeight());
        canvas.drawRect(rect, this.paint);

        // Rectangle 2 top rectangle
        rect = new Rect(0, 0,
                this.getWidth(), (this.getHeight()-view.height())/2);
        canvas.drawRect(rect, this.paint);

        // Rectangle 3 left rectangle
        rect = new Rect(0, 0,
                (this.getWidth()-view.width())/2, this.getHeight() );
        canvas.drawRect(rect, this.paint);

        // Rectangle 4 right rectangle
        rect = new Rect(this.getWidth()-(this.getWidth()-view.width())/2, 0,
                this.getWidth(), this.getHeight() );
        canvas.drawRect(rect, this.paint);
    }

    /**
     * Paint used to draw  mask.
     */
    private Paint paint = new Paint();
    private boolean maskEnabled;
    private double aspectRatio;

    /**
     * findViewById also checks this view's own id, so the lookup finds this view when it carries
     * that id. VISIBLE or GONE then follows the mask flag.
     */
    private void updateMaskVisibility() {
        // We update the mask layer.
        View maskView = findViewById(R.id.capreviewview_mask_view);
        maskView.setVisibility(maskEnabled ? View.VISIBLE : View.GONE);

        // Update.
        this.invalidate();
    }

    /**
     * Removes the receiver that setProject registered for this view.
     */
    public void unregisterObservers() {
        NotificationCenter.removeObservers(this, getContext());
    }
}
