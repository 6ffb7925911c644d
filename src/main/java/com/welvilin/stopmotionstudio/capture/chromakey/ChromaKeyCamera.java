/*
 * Replaces a coloured background in the live camera preview with a backdrop image.
 * createPreviewView stacks a backdrop ImageView under a preview ImageView, and a delayed start
 * installs a preview callback that converts each raw frame to ARGB, making pixels whose chroma
 * lies near the key colour fully transparent so the backdrop shows through. Live frames are
 * downsampled by a scale factor that adapts to the measured frame rate. captureFrame makes the
 * next frame be processed at full size and composited over the backdrop into one bitmap for the
 * listener.
 */
package com.welvilin.stopmotionstudio.capture.chromakey;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welvilin.stopmotionstudio.capture.sizing.LocalCamera;
import com.welvilin.stopmotionstudio.files.DeviceInfo;
import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.files.Preferences;
import com.welvilin.stopmotionstudio.files.Resolutions;
import com.welvilin.stopmotionstudio.files.Utils;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ChromaKeyCamera extends LocalCamera {

    /**
     * A pixel is keyed out when its chroma distance from the key colour is below sensitivity times
     * 250, so the default 0.5 gives 125.
     */
    private float sensitivity;
    /**
     * Key colour as studio-range Y, Cb, Cr; only indices 1 and 2 are compared with pixels.
     */
    private int [] chromaColorYuv = new int[3];

    /**
     * Converts RGB components in 0 to 1 to studio-range YCbCr with BT.601 coefficients, truncating
     * each result; pure green (0, 1, 0) gives Y 144, Cb 53 and Cr 34.
     */
    static private void rgbToYuv(float r, float g, float b, int [] yuv)
    {
        // YCrCb version
        yuv[0] = (int)(65.481*r + 128.553*g + 24.966*b + 16);
        yuv[1] = (int)((-37.797)*r - 74.203*g + 112.0F*b + 128);
        yuv[2] = (int)(112.0F*r - 93.786*g - 18.214*b + 128);
    }

    @Override
    public String getName() {
        return Localization.translate("Green Screen");
    }

    @Override
    public String getDeviceName() {
        return "stopmotion_greenscreen";
    }

    @Override
    public String getDeviceId() {
        return "49029aba-1842-4c76-bbc0-ea7a8379a2dd";
    }

    private int [] pixelBuffer;
    /**
     * Sampling step of the live path: every scale-th pixel of every scale-th row is used, so 4
     * keeps one pixel in 16, and pixelBuffer must be reallocated whenever it changes.
     */
    private int scale = 4;
    private int frameCount = 0;
    private Camera.Size previewSize;
    private int bitsPerPixel;

    private long startTimeNanos;


    /**
     * Set by captureFrame(). The next preview frame is then rendered at full resolution, composited and
     * delivered instead of shown.
     */
    private boolean backdropPending = false;

    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        // While set, later frames return at once; each return path below clears it.
        private boolean processing = false;

        @Override
        public void onPreviewFrame(byte[] bytes, Camera camera) {
            if (processing) {
                return;
            }
            processing = true;

            // For a 640 by 480 preview at 12 bits per pixel this expects 460800 bytes; other
            // lengths are dropped with a log entry.
            int frameSize = previewSize.height * previewSize.width * bitsPerPixel / 8;
            if (bytes.length != frameSize) {
                Logger.log("Data size in incorrect.");
                processing = false;
                return;
            }
            // A pending capture is keyed at scale 1 into a new full-size buffer, so the shared
            // live buffer keeps its downsampled size, and this frame never reaches the preview.
            if (backdropPending) {
                backdropPending = false;
                int [] buffer = new int[previewSize.width*previewSize.height];
                applyChromaKey(buffer, bytes, previewSize.width, previewSize.height, 1);
                renderFrame(buffer, previewSize.width, previewSize.height);
                processing = false;
                return;
            }

            applyChromaKey(pixelBuffer, bytes, previewSize.width, previewSize.height, scale);
            // These dimensions match pixelBuffer exactly, because both use the same ceiling
            // division by the current scale.
            Bitmap preview = Bitmap.createBitmap(pixelBuffer, (int)Math.ceil(previewSize.width / (double)scale), (int)Math.ceil(previewSize.height / (double)scale), Bitmap.Config.ARGB_8888);
            previewView.setImageBitmap(preview);

            // Rate is measured over 100 frames; 5000 ms gives an average of 50 ms and 20 fps,
            // which drops scale to 2, below 10 fps it returns to 4, and in between it stays.
            if (frameCount == 0) {
                startTimeNanos = System.nanoTime();
            }
            frameCount++;

            if (frameCount == 100) {
                long endTimeNanos = System.nanoTime();
                long duration = (endTimeNanos-startTimeNanos);
                double durationms = TimeUnit.NANOSECONDS.toMillis(duration);
                double avg = durationms/frameCount;
                double fps = 1000/avg;

                Logger.log("AVG(ms): " + avg + "ms FPS: " + fps + " Scale: " + scale);

                frameCount = 0;

                int scalea = scale;
                if (fps > 15) {
                    scalea = 2;
                }
                else if (fps < 10) {
                    scalea = 4;
                }

                if (scalea != scale) {
                    Logger.log("Change scale to " + scalea);
                    scale = scalea;
                    // The next frame writes into an array of the new size; at 640 by 480, scale 2
                    // gives 320 by 240, 76800 entries.
                    int numBlocksW = (int)Math.ceil(previewSize.width / (double)scale);
                    int numBlocksH = (int)Math.ceil(previewSize.height / (double)scale);
                    int bufferSize = numBlocksW * numBlocksH;
                    pixelBuffer = new int[bufferSize];
                }
            }
            processing = false;
        }
    };

    /**
     * Walks the frame with the given step and writes one packed ARGB value per sampled pixel into
     * buffer from index 0, so buffer needs ceil(width/scale) times ceil(height/scale) entries. The
     * bytes are read as a full luma plane followed by interleaved chroma at half resolution in
     * both directions.
     */
    private void applyChromaKey(int [] buffer, byte [] bytes, int width, int height, int scale) {
        int YP, UP, VP;

        int index = 0;
        int frameSize = width*height;

        for (int j = 0; j < height; j=j+scale) {
            for (int i = 0; i < width; i=i+scale) {

                // The chroma offset halves the row and clears the lowest bit of the column, since
                // each V and U pair serves a 2 by 2 block of luma pixels.
                YP = (int) bytes[j * width + i] & 0xff;



                // Interleaved chroma plane: V first, then U.
                VP = bytes[frameSize + (j >> 1) * width + (i & ~1)] & 0xff;
                UP = bytes[frameSize + (j >> 1) * width + (i & ~1) + 1] & 0xff;

                if (YP < 16)
                    YP = 16;

                float y1192 = 1.164F * (YP - 16);
                float b = 2.018F * (UP - 128);
                float c = 1.596F * (VP - 128);
                float e = 0.813F * (VP - 128);
                float d = 0.391F * (UP - 128);
                int r = (int)(y1192 + c);
                int g = (int)(y1192 - e - d);
                int bb = (int)(y1192+ b);

                if (r < 0) {
                    r = 0;
                } else if (r > 255) {
                    r = 255;
                }
                if (g < 0) {
                    g = 0;
                } else if (g > 255) {
                    g = 255;
                }
                if (bb < 0) {
                    bb = 0;
                } else if (bb > 255) {
                    bb = 255;
                }

                // 0 - 255
                int U = UP;
                int V = VP;
                int alpha = 0;

                // Only chroma is compared, so brightness changes across the backdrop do not
                // matter; with the green key (Cb 53, Cr 34) a pixel at Cb 60, Cr 40 lies about 9.2
                // away and is keyed out at any threshold above 9.
                int diffU = U - this.chromaColorYuv[1];
                int diffV = V - this.chromaColorYuv[2];

                double pitagoras = Math.sqrt((diffV*diffV)+(diffU*diffU));

                int threshold = (int)(this.sensitivity*250);

                if (pitagoras < threshold) {
                    alpha = 0;

                    // reemplazo con alpha.
                }  else {
                    alpha = 255;
                }

                // Keyed pixels become 0, fully transparent black; the others are opaque with the
                // clamped RGB.
                buffer[index++] = alpha == 0 ? 0 : (alpha << 24) | (r << 16) | (g << 8) | bb;
            }
        }
    }

    /**
     * Rotates the full-size keyed frame to the display orientation, stretches the current backdrop
     * to the rotated size, draws the frame over it and passes the result to the listener;
     * backdropView must hold a BitmapDrawable.
     */
    private void renderFrame(int [] frame, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(frame, width, height, Bitmap.Config.ARGB_8888);
        int rotation = super.getDisplayOrientation(cameraId);
        if (rotation != 0) {
            Matrix m = new Matrix();
            m.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, m, false);
        }

        Bitmap mutableBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(mutableBitmap);

        // Load backdrop.
        Bitmap backdrop = ((BitmapDrawable)backdropView.getDrawable()).getBitmap();
        canvas.drawBitmap(backdrop, new Rect(0,0,backdrop.getWidth(),backdrop.getHeight()), new Rect(0,0,bitmap.getWidth(),bitmap.getHeight()), null);
        canvas.drawBitmap(bitmap, 0, 0, null);

        // Send data.
        ready = true;
        if (listener != null) {
            listener.onFrameCaptured(mutableBitmap);
        }
    }

    private ImageView previewView;
    private ImageView backdropView;

    @Override
    protected void createPreviewView() {
        // Views from an earlier call are removed first, so repeated calls do not stack layers.
        if (this.previewView != null) {
            this.frameLayout.removeView(this.previewView);
            this.previewView = null;
        }
        if (this.backdropView != null) {
            this.frameLayout.removeView(this.backdropView);
            this.backdropView = null;
        }

        // updateDisplayOrientation rotates previewView without a null check, so it is created
        // before the superclass setup runs.
        this.previewView = new ImageView(this.context);
        super.createPreviewView();

        // The backdrop is added before the preview, so it sits underneath and shows through the
        // transparent keyed pixels.
        this.backdropView = new ImageView(context);
        backdropView.setBackgroundColor(Color.BLACK);
        this.frameLayout.addView(backdropView);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                android.view.Gravity.CENTER);
        backdropView.setLayoutParams(params);

        frameLayout.addView(this.previewView);
        this.previewView.setLayoutParams(params);

        // Establecer backdrop.
        Bitmap backdrop = this.project.loadThumbnailFile("backdrop.jpg");
        // The project's saved backdrop.jpg is preferred; without it, bundled image 45 is shown.
        if (backdrop == null) {
            FileManager fmanager = FileManager.getInstance();
            String name = String.format(Locale.US, "background_%d.jpg", 45);
            backdrop = fmanager.loadAssetBitmap(name, DeviceInfo.getBestResolution());
        }
        this.backdropView.setImageBitmap(backdrop);


        // Passing the stored colour back through setChromaColor recomputes chromaColorYuv from it.
        int chromaColor = this.getChromaColor();
        this.setChromaColor(chromaColor);
        this.sensitivity = this.getSensitivity();

        this.scheduleStart();
    }

    private void scheduleStart() {
        // Installs the callback one second later through a Handler on the calling thread's looper;
        // if camera is still null then, chroma keying never starts.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                startChromaKeying();
            }
        }, 1000);
    }

    private void startChromaKeying() {
        Logger.log("Start chromakeying callback.");
        if (this.camera != null) {
            // Size, buffer and bit depth are set before the callback is registered, because the
            // callback reads all three.
            previewSize = this.camera.getParameters().getPreviewSize();
            int numBlocksW = (int)Math.ceil(previewSize.width / (double)this.scale);
            int numBlocksH = (int)Math.ceil(previewSize.height / (double)this.scale);
            int bufferSize = numBlocksW * numBlocksH;
            pixelBuffer = new int[bufferSize];

            bitsPerPixel = ImageFormat.getBitsPerPixel(camera.getParameters().getPreviewFormat());
            this.camera.setPreviewCallback(this.previewCallback);
        }
    }

    @Override
    protected void updateDisplayOrientation(int cameraId){
        int degree = super.getDisplayOrientation(cameraId);

        // Rotate the preview image too.
        this.previewView.setRotation(degree);

        super.updateDisplayOrientation(cameraId);
    }

    @Override
    public void captureFrame() {
        this.backdropPending = true;
    }

    @Override
    public void releaseContext() {
        // The callback is detached before the superclass releases the context, so no later frame
        // reaches it.
        if (this.camera != null) {
            this.camera.setPreviewCallback(null);
        }
        super.releaseContext();
    }

    public void setBackdrop(Bitmap backdrop) {
        if (backdrop != null) {
            try {
                // The backdrop is saved as backdrop.jpg so createPreviewView and
                // getBackdrop find it later. If saving fails, the backdrop is still shown.
                project.saveImage(backdrop, Resolutions.fullHdSize(), 1.0, 0.0f, "backdrop.jpg");
            } catch (Exception e) {
                Utils.showErrorDialog(context, e, "CAChromaKeyCamera", 695);
            }
            this.backdropView.setImageBitmap(backdrop);
        }
    }

    public Bitmap getBackdrop() {
        return this.project.loadThumbnailFile("backdrop.jpg");
    }

    public void setSensitivity(float sensitivity) {
        Preferences.getInstance().setFloat("CHROMAKEY_SENSITIVITY_2", sensitivity);
        this.sensitivity = sensitivity;
    }

    public float getSensitivity() {
        return Preferences.getInstance().getFloat("CHROMAKEY_SENSITIVITY_2", 0.5f);
    }

    /**
     * Persists the colour and converts it to the YCbCr triple that applyChromaKey compares
     * against.
     */
    public void setChromaColor(int chromaColor) {
        Preferences.getInstance().setInt("CHROMAKEY_CHROMACOLOR_2", chromaColor);
        int [] yuvColor = new int[3];
        rgbToYuv(Color.red(chromaColor)/255f, Color.green(chromaColor)/255f, Color.blue(chromaColor)/255f, yuvColor);
        this.chromaColorYuv = yuvColor;
    }

    public int getChromaColor() {
        return Preferences.getInstance().getInt("CHROMAKEY_CHROMACOLOR_2", Color.GREEN);
    }
}
