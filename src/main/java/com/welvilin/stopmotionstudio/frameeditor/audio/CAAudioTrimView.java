package com.welvilin.stopmotionstudio.frameeditor.audio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudiopro.R;

import java.io.File;
import java.util.Locale;

/**
 * Vista de recortado de audio.
 */

public class CAAudioTrimView extends LinearLayout {

    // region privates

    /**
     * Ancor derecho.
     */
    private CAMarkerView rightMarker;

    /**
     * Ancor izquierdo.
     */
    private CAMarkerView leftMarker;

    /**
     * Start.
     */
    private int startPosition;

    /**
     * End.
     */
    private int endPosition;

    /**
     * Duración total.
     */
    private int duration;

    /**
     * Playhead.
     */
    private View playhead;
    // endregion

    // region Conctructor
    public CAAudioTrimView(Context context, final AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.caaudiotrimview, this);


        this.playhead = this.findViewById(R.id.caaudiotrim_playhead);
    }
    //endregion

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // -1 marks the loaded positions as already applied, so markers are placed once per
        // loadAudio, on the first layout after it when widths are known.
        if (this.startPosition == -1) return;
        int startPosition = this.startPosition;
        int endPosition = this.endPosition;

        // An end position of -1 means the end of the clip.
        if (this.endPosition == -1) endPosition = this.duration;
        int duration = this.duration;

        this.startPosition = -1;

        CAWaveformView viewWaveform = this.findViewById(R.id.caaudiotrim_viewwaveform);
        CAMarkerView markerLeft = this.findViewById(R.id.caaudiotrim_markerleft);
        CAMarkerView markerRight = this.findViewById(R.id.caaudiotrim_markerright);
        RelativeLayout blackOutLeft = this.findViewById(R.id.caaudiotrim_blackout_left);
        RelativeLayout blackOutRight = this.findViewById(R.id.caaudiotrim_blackout_rigth);

        float waveformWidth = (float) viewWaveform.getWidth();
        // Maps ms to px. With start 2000, end 8000, duration 10000 and width 500, this gives 100
        // px and 400 px.
        float blackOutLeftPx = ((float)startPosition / (float)duration) * waveformWidth;
        float blackOutRightPx = ((float)endPosition / (float)duration) * waveformWidth;

        markerLeft.setdX(blackOutLeftPx);
        markerLeft.setMin(0);
        // Keeps the left marker's center at least half a marker width short of the right marker.
        markerLeft.setMax(blackOutRightPx - (markerLeft.getWidth() / 2f));

        markerRight.setdX(blackOutRightPx);
        // setMin itself subtracts half the marker width from this value.
        markerRight.setMin(blackOutLeftPx + markerRight.getWidth());
        markerRight.setMax(waveformWidth + markerLeft.getWidth());

        RelativeLayout.LayoutParams leftMarkerParam = (RelativeLayout.LayoutParams)blackOutLeft.getLayoutParams();
        // The left blackout spans from 0 to the left marker's center.
        leftMarkerParam.width = (int)markerLeft.getdX();
        blackOutLeft.setLayoutParams(leftMarkerParam);

        RelativeLayout.LayoutParams rightMarkerParam = (RelativeLayout.LayoutParams)blackOutRight.getLayoutParams();
        // The right blackout starts at the right marker's center and reaches the waveform's right
        // edge. Rounding up leaves no uncovered pixel.
        rightMarkerParam.width = (int) Math.ceil((float)viewWaveform.getWidth() - markerRight.getdX());
        rightMarkerParam.setMarginStart((int)markerRight.getdX());
        blackOutRight.setLayoutParams(rightMarkerParam);

    }

    // region Events

    /**
     * Listener for the Trim events.
     */
    protected TrimListener trimListener;
    // endregion

    /**
     * Carga un archivo wav para realizar el trim.
     * @param audioFile Archivo de audio.
     * @param startTimeMS Tiempo de inicio.
     * @param endTimeMS Tiempo de finish.
     * @param clipSize Duración total del clip.
     */
    public void loadAudio(File audioFile, int startTimeMS, int endTimeMS, int clipSize) {
        // Cargar el waveform
        this.duration = clipSize;
        // These are applied in the next onLayout pass, not here, because view widths can still be
        // zero at this point.
        this.startPosition = startTimeMS;
        this.endPosition = endTimeMS;
        CAWaveformView viewWaveform = this.findViewById(R.id.caaudiotrim_viewwaveform);
        viewWaveform.load(audioFile);


        // Get the markers
        this.leftMarker = this.findViewById(R.id.caaudiotrim_markerleft);
        this.rightMarker = this.findViewById(R.id.caaudiotrim_markerright);

        CAMarkerMiddleView middleMarker = this.findViewById(R.id.caaudiotrim_markermiddle);

        final CAMarkerView markerLeft = this.leftMarker;
        final CAMarkerView markerRight = this.rightMarker;

        final RelativeLayout blackOutLeft = this.findViewById(R.id.caaudiotrim_blackout_left);
        final RelativeLayout blackOutRight = this.findViewById(R.id.caaudiotrim_blackout_rigth);

        // Listen markers
        this.leftMarker.setMarkerListener(new CAMarkerView.MarkerListener() {
            @Override
            public void onMarkerMoved(float newPosition) {
                markerRight.setMin(newPosition + markerRight.getWidth());
                RelativeLayout.LayoutParams leftMarkerParam = (RelativeLayout.LayoutParams)blackOutLeft.getLayoutParams();
                leftMarkerParam.width = (int)markerLeft.getdX();
                blackOutLeft.setLayoutParams(leftMarkerParam);
                movePlayhead(markerLeft.getdX());
            }
        });

        this.rightMarker.setMarkerListener(new CAMarkerView.MarkerListener() {
            @Override
            public void onMarkerMoved(float newPosition) {
                markerLeft.setMax(newPosition - (markerLeft.getWidth() / 2f));
                RelativeLayout.LayoutParams rightMarkerParam = (RelativeLayout.LayoutParams)blackOutRight.getLayoutParams();
                rightMarkerParam.width = (int) Math.ceil((float)viewWaveform.getWidth() - markerRight.getdX());
                rightMarkerParam.setMarginStart((int)markerRight.getdX());
                blackOutRight.setLayoutParams(rightMarkerParam);
                movePlayhead(markerRight.getdX());
            }
        });

        middleMarker.setMarkerListener(new CAMarkerMiddleView.MiddleMarkerListener() {
            @Override
            public void onPositionChanged(float newPositionX) {
                // Touches outside the trimmed range pin the playhead to the nearest marker.
                if (newPositionX >= markerLeft.getdX() && newPositionX <= markerRight.getdX()) {
                    movePlayhead(newPositionX);
                } else if (newPositionX < markerLeft.getdX()){
                    movePlayhead(markerLeft.getdX());
                } else if (newPositionX > markerRight.getdX()) {
                    movePlayhead(markerRight.getdX());
                }
            }
        });

    }
    // region Public Methods

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // loadAudio must run before this, since the marker fields are only assigned there.
        this.leftMarker.setEnabled(enabled);
        this.rightMarker.setEnabled(enabled);

        this.leftMarker.setVisibility(enabled ? VISIBLE : INVISIBLE);
        this.rightMarker.setVisibility(enabled ? VISIBLE : INVISIBLE);


    }


    // endregion

    // region Private Methods

    /**
     * Mueve le playhead.
     * @param positionX Posicion en pixeles.
     */
    private void movePlayhead(float positionX) {

        // While disabled, the playhead does not move and no trim event is sent.
        if (!this.isEnabled()) return;


        this.playhead.setTranslationX(positionX);

        this.notifyTrim(positionX,this.leftMarker.getdX(),this.rightMarker.getdX());
    }

    /**
     * Da el formato en texto al tiempo del clip (minutos:segundos:milisegundos).
     * @param timeMS Tiempo en MS.
     * @return Retorna el timpo con el formato string.
     */
    private String formatTime(float timeMS) {
        // For example, 75250 ms formats as "01:15:250". Minutes wrap at 60.
        int ms_i = (int)timeMS;
        String sms = String.format(Locale.US,"%03d",ms_i % 1000);
        String sseg = String.format(Locale.US,"%02d",(int)(timeMS / 1000f) % 60);
        String sminuts = String.format(Locale.US,"%02d",(int)((timeMS / 60000) % 60));

        return String.format(Locale.US,"%s:%s:%s",sminuts,sseg,sms);
    }

    /**
     * Notifica los tiempos del trim.
     * @param playTime Tiempo del playhead.
     * @param startTime Tiempo de inicio.
     * @param endTime Tiempo de fin.
     */
    private void notifyTrim(float playTime, float startTime, float endTime) {
        CAWaveformView viewWaveform = this.findViewById(R.id.caaudiotrim_viewwaveform);
        float maxWidth = (float)viewWaveform.getWidth();
        // Converts px to ms. With width 500 and duration 10000, x = 100 gives 2000 ms. clipSize is
        // always sent as 0.
        float positionRatioStart = startTime / maxWidth;
        float positionRatioEnd = endTime / maxWidth;

        float startTimeMS = (float) this.duration * positionRatioStart;
        float endTimeMS = (float) this.duration * positionRatioEnd;
        float playTimeMS = (float) this.duration * playTime / maxWidth;

        Logger.log(String.format("%s - %s",this.formatTime(startTimeMS),this.formatTime(endTimeMS)));
        if (this.trimListener != null) this.trimListener.onTrimChanged((int)playTimeMS, (int)startTimeMS, (int)endTimeMS, 0);

    }

    /**
     * Localiza le playhead en un tiempo dado.
     * @param milliSeconds Tiempo en MS.
     */
    public void setPlayheadToTimeIndex(int milliSeconds) {
        CAWaveformView viewWaveform = this.findViewById(R.id.caaudiotrim_viewwaveform);
        float maxWidth = (float)viewWaveform.getWidth();

        // Inverse of notifyTrim. 5000 ms of 10000 on a 500 px waveform puts the playhead at 250
        // px.
        float previewTimeRatio = milliSeconds / (float) this.duration;

        float decodeTime = maxWidth * previewTimeRatio;
        this.playhead.setTranslationX(decodeTime);
    }

    /**
     * Obtiene el tiempo de ubicación del playhead.
     * @return Recuelve el liempo en MS.
     */
    public int getPlayheadTimeIndex() {
        CAWaveformView viewWaveform = this.findViewById(R.id.caaudiotrim_viewwaveform);
        float maxWidth = (float)viewWaveform.getWidth();

        float playx = this.playhead.getTranslationX();

        return (int)((float) this.duration * playx / maxWidth);
    }

    /**
     * Establece la función que recibe los eventos de trim.
     * @param trimListener Listener que recibe los eventos.
     */
    public void setTrimListener(TrimListener trimListener) {
        this.trimListener = trimListener;
    }

    // endregion

    // region Interfaces
    /**
     * Trim events.
     */
    public interface TrimListener {
        /**
         * Recibe los cambios de tiempo de inicio y fin de trim.
         * @param playTimeMS Tiempo actual del playhead.
         * @param startTimeMS Tiempo de inicio.
         * @param endTimeMS Tiempo de fin.
         */
        void onTrimChanged(int playTimeMS, int startTimeMS, int endTimeMS, int clipSize);

    }
    // endregion
}
