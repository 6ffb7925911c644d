package com.welvilin.stopmotionstudio.frameeditor.audio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Control de marcador.
 */
public class CAMarkerView extends AppCompatImageView {

    // region privates
    float dragOffset;
    // endregion

    // region limite

    /**
     * Limite izquierdo.
     * -1 no hay limite.
     */
    float minX;

    /**
     * Limite derecho.
     * -1 no hay limite.
     */
    float maxX;

    // endregion

    public CAMarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }


    /**
     * Alinea el marker a una posicion en X.
     *
     * @param x Posición por el eje X.
     */
    public void setdX(float x) {

        // Places the marker's center, not its left edge, at x. A zero duration makes the move
        // immediate.
        this.animate().x(x - (this.getWidth() / 2f)).setDuration(0).start();
    }

    /**
     * Obtiene la posicion en X del marker.
     *
     * @return Retorna la posicion en x.
     */
    public float getdX() {
        return this.getX() + (this.getWidth() / 2f);
    }

    /**
     * Establece la minima posicion del marker.
     *
     * @param min Posición minima del marker ( -1 no hay limite)
     */
    public void setMin(float min) {
        // The minimum is stored shifted left by half the marker width; the maximum is stored as
        // given.
        this.minX = min - (this.getWidth() / 2f);
    }

    /**
     * Establece la máxima posicion del marker.
     *
     * @param max Posición máxima del marker ( -1 no hay limite)
     */
    public void setMax(float max) {
        this.maxX = max;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // A disabled marker still consumes touches, so they do not reach the views beneath it.
        if (!this.isEnabled()) {
            return true;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The offset keeps the grab point under the finger, measured from the marker's
                // center as setdX takes it. Raw screen coordinates stay fixed while the marker moves.
                this.dragOffset = this.getdX() - event.getRawX();
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getRawX() + this.dragOffset;
                float maxWidth = ((RelativeLayout)this.getParent()).getWidth();
                // The parent bounds are applied first and min/max last, so the limits win when
                // they conflict.
                if (x > maxWidth) x = maxWidth;
                if (x < 0) x = 0;
                if (this.minX != -1.0 && x < this.minX) x = this.minX;
                if (this.maxX != -1.0 && x > this.maxX) x = this.maxX;
                this.setdX(x);

                // Reports the clamped x, which equals getdX after the move.
                if (this.listener != null) this.listener.onMarkerMoved(x);
                break;
            default:
                return false;
        }
        return true;
    }

    // region Events
    /**
     * Listener for the cursor move.
     */
    protected MarkerListener listener;
    // endregion

    // region Public Methods
    public void setMarkerListener(MarkerListener markerListener) {
        this.listener = markerListener;
    }

    // endregion

    // region Interfaces

    public interface MarkerListener {

        /**
         * Se disparar cuando el cursor cambia de posición.
         *
         * @param newPositionX La nueva posición del cursor.
         */
        void onMarkerMoved(float newPositionX);
    }
    // endregion

}
