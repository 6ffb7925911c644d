/*
 * Draws a reduced waveform of a 16-bit audio file. load either reads values back from a cache file
 * or scans the audio, averaging sample magnitudes over equal blocks to fill 1000 values, and then
 * writes that cache. Both paths set the peak used to scale the drawing. Each time the view
 * dispatches drawing, it paints a background and draws mirrored lines from those values across its
 * width, centered vertically. Until load has filled the values, only the background shows.
 */
package com.welvilin.stopmotionstudio.frameeditor.audio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.welvilin.stopmotionstudio.files.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Vista parar verel waveform de un wav.
 */

public class CAWaveformView extends SurfaceView {


    /**
     * One value per block: the mean sample magnitude in it. It is null until load assigns it.
     */
    private short[] samples;

    /**
     * The value that reaches half the view height when drawing. After a load it becomes 1.25 times
     * the largest block value, so the tallest block reaches 80% of half the height.
     */
    private float maxAmplitude = 32767;

    private Paint pen;


    public CAWaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // region Public Methods

    /**
     * Carga un archivo wav para ser visualizado.
     * @param wavFile Archivo wav.
     */
    public void load(File wavFile) {

        // If a readable cache file exists, the audio file is not scanned at all.
        boolean samplesLoad = this.loadCache(wavFile);

        if (samplesLoad) {
            Logger.log("Load wavecache from file.");
            return;
        }

        // Samples per block, chosen so the file splits into 1000 blocks and rounded down. For
        // example, a 2,000,000-byte file holds 1,000,000 two-byte samples, giving 1000 per block.
        int samplesInBlock = (int)((float)(wavFile.length() / 2) / 1000f);

        this.samples = new short[1000];

        FileInputStream fileInputStream= null;

        try {
            fileInputStream = new FileInputStream(wavFile);

            // The file is read in chunks of 22050 bytes, and each byte pair is read as one sample.
            byte buffer[] = new byte[22050];
            int sampleAccu = 0;
            float sampleValue = 0;
            int posSamples = 0;

            float maxValue = 0;

            while (true) {
                int bIndex = fileInputStream.read(buffer);
                if (bIndex == -1) break;
                for(int i = 0 ; i < bIndex; i+=2) {
                    byte lowBitByte = buffer[i];
                    int lowBit = lowBitByte & 0xFF; // Bytes se almacenan como complemento a 2, y funcionan mal en position bits.

                    byte highBitByte = buffer[i+1];
                    int highBit = highBitByte & 0xFF;
                    // The low byte comes first, so samples are little-endian. The short cast
                    // restores the sign; for example, bytes 0x00, 0x80 give -32768.
                    short sample = (short)((highBit << 8) | lowBit);

                    // Magnitudes are summed, so loud negative and positive swings count alike.
                    sampleValue = sampleValue + Math.abs((float)sample);

                    sampleAccu++;

                  if (sampleAccu == samplesInBlock) {
                      // The mean magnitude of the block's samples.
                      short newSample = (short) (sampleValue / (float)samplesInBlock);
                      this.samples[posSamples] = newSample;

                      float valueMax = (float) newSample;
                      // Keeps the running maximum of block values. The negated comparison also
                      // lets equal values replace it.
                      if (!(maxValue > valueMax)) {
                          maxValue = valueMax;
                      }

                        sampleAccu = 0;
                        sampleValue = 0;
                        posSamples++;
                    }

                  // Stops storing once 1000 values are filled. This break leaves only the inner
                  // loop, so the outer loop keeps reading to the end of the file without storing
                  // more.
                  if (posSamples>= this.samples.length) break;

                }

            }

            // Trailing samples that never complete a block are left out.
            this.maxAmplitude = maxValue * 1.25f;
            this.saveCache(wavFile,this.samples, this.maxAmplitude);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Carga las muestras de un archivo caché de wav.
     * @param wavFile Archivo de audio original.
     * @return Retorna falso si no existe un archivo de caché.
     */
    private boolean loadCache(File wavFile) {
        // The cache sits in the helper's folder, named after the audio file's name plus
        // ".waveform".
        String cacheFolder = this.getAudioCacheFolder();
        String cacheName = String.format("%s.waveform",wavFile.getName());
        File cacheFile = new File(cacheFolder,cacheName);

        if (!cacheFile.exists()) return false;

        try {
            FileInputStream stream = new FileInputStream(cacheFile);
            // The whole cache file is read into one buffer. It holds two bytes per value, matching
            // what saveCache writes.
            int bufferLen = (int)cacheFile.length();
            byte[] byteBuffer = new byte[bufferLen];

            this.samples = new short[bufferLen / 2];
            stream.read(byteBuffer);

            for(int i = 0 ; i < byteBuffer.length; i+=2) {
                    byte lowBitByte = byteBuffer[i];
                    int lowBit = lowBitByte & 0xFF; // Bytes se almacenan como complemento a 2, y funcionan mal en position bits.

                    byte highBitByte = byteBuffer[i+1];
                    int highBit = highBitByte & 0xFF;

                    short sample = (short)((highBit << 8) | lowBit);
                    this.samples[i / 2] = sample;
            }

            // The peak is recomputed from the cached values rather than stored. This gives the
            // same 1.25-times-largest scale as the scan path.
            float maxValue = 0;
            for (int i = 0; i < this.samples.length ;i++) {
                float valueMax = (float) this.samples[i];
                if (!(maxValue > valueMax)) {
                    maxValue = valueMax;
                }
            }

            this.maxAmplitude = maxValue * 1.25f;

            stream.close();
            return true;
        }
        catch (Exception ex) {
            // On failure this returns false, so load falls back to scanning the audio file.
            Logger.logException(ex);
        }

        return false;
    }

    /**
     * Guarda el waceform en archivo caché.
     * @param wavFile Archivo de audio original.
     */
    private void saveCache(File wavFile, short[] samples, float maxAmplitude) {
        String cacheFolder = this.getAudioCacheFolder();
        String cacheName = String.format("%s.waveform",wavFile.getName());

        try {
            File cacheFile = new File(cacheFolder,cacheName);
            FileOutputStream stream = new FileOutputStream(cacheFile);
            byte[] byteBuffer = new byte[samples.length * 2];

            // Each value is written low byte first, the order loadCache reads back. For example,
            // 300 (0x012C) becomes 0x2C, 0x01.
            for(int i = 0 ; i < byteBuffer.length; i+=2) {
                short sample = samples[i / 2];
                byteBuffer[i] = (byte)(sample & 0xFF);
                byteBuffer[i+1] = (byte)((sample >> 8) & 0xFF);
            }
            stream.write(byteBuffer);
            stream.close();
        }
        catch (Exception ex) {
            // A failed write is only logged; the values already in memory are still drawn.
            Logger.logException(ex);
        }

    }

    /**
     * Obtiene el directorio donde se almacenan archivos de audio caché.
     * @return Retorna el directorio de caché de audio.
     */
    private String getAudioCacheFolder() {
        AudioCacheHelper audioCacheHelper = new AudioCacheHelper();
        return audioCacheHelper.getCacheFolder();
    }


    // endregion

    // region UI Events

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        this.drawWaveform(canvas);
    }

    /**
     * Dibuja el waveform en la superficie de dibuoj.
     * @param canvas Superficie en donde se diburá el audio.
     */
    private void drawWaveform(Canvas canvas) {
        // The background is filled on every draw, even before any values exist.
        canvas.drawColor(Color.parseColor("#68a8d0"));

        if (samples == null) return;

        // The Paint is created once on the first draw and reused afterwards; its white color is
        // replaced by the blue set below.
        if (this.pen == null) {
            this.pen = new Paint();
            this.pen.setStyle(Paint.Style.STROKE);
            this.pen.setColor(Color.WHITE);
            this.pen.setStrokeWidth(0f);
            this.pen.setAntiAlias(true);
        }

        float centerScreenY = (float) this.getHeight() / 2.0f;

        float maxWidth = (float)this.getWidth();

        this.pen.setColor(Color.parseColor("#256192"));

        float pastX = -1;
        float pastY1 = -1;
        // Draws one column per pixel, and column i reads the value at index i / width × length.
        // For example, a 500-pixel width with 1000 values reads every second value. amplitude1
        // lies below the center and amplitude2 the same distance above it. Lines go from the
        // previous column's lower point to both current points, which mirrors the shape around the
        // middle.
        for (float i = 0; i < maxWidth; i++) {
            int indexSample = (int)(i / maxWidth * (float) samples.length);
            float sampleValue = (float) samples[indexSample];

            float amplitude1 = sampleValue / this.maxAmplitude * (centerScreenY - 0);
            amplitude1 = centerScreenY + amplitude1;

            float amplitude2 = (sampleValue * -1f) / this.maxAmplitude * (centerScreenY - 0);
            amplitude2 = centerScreenY + amplitude2;

            if (pastX != -1) {
                canvas.drawLine(pastX,pastY1,i,amplitude1,this.pen);
                canvas.drawLine(pastX,pastY1,i,amplitude2,this.pen);
            }

            pastX = i;
            pastY1 = amplitude1;
        }


    }

    // endregion
}
