/*
 * Shows the progress of rendering a project into one format, and starts that render directly from
 * the constructor. If no renderer exists for the format, a message is shown and nothing starts,
 * though the cancel button still reports a failure. The renderer listener moves the progress bar,
 * swaps in the frame being rendered and passes the output path to the ShareRenderListener. A
 * render error only shows a message and sends analytics; it does not call onRenderFailed. The
 * cancel button cancels the renderer and calls onRenderFailed, while cancelRender cancels the
 * running task without notifying anyone.
 */
package com.welvilin.stopmotionstudio.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvilin.stopmotionstudio.analytics.AnalyticsTracker;
import com.welvilin.stopmotionstudio.export.ExportFormat;
import com.welvilin.stopmotionstudio.export.RenderRequest;
import com.welvilin.stopmotionstudio.export.Renderer;
import com.welvilin.stopmotionstudio.export.RendererRegistry;
import com.welvilin.stopmotionstudio.files.FileManagerException;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.files.Size2D;
import com.welvilin.stopmotionstudio.files.Utils;
import com.welvilin.stopmotionstudio.frameeditor.FrameImageProducer;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudiopro.R;

public class ShareRenderWaitView extends LinearLayout {

    public interface ShareRenderListener {
        void onRenderFinished(String outPath);
        void onRenderFailed();
    }

    /**
     * Holds what renderer.execute returned; cancelRender cancels it and then clears it, so a
     * second call does nothing.
     */
    private AsyncTask renderTask;

    protected ShareRenderListener renderListener;

    /// Start to render a project.
    /// @param context The activity.
    /// @param attrs The attributes.
    /// @param newProject The project to render.
    /// @param share the share target.
    /// @param exportFormat the export format to render the project to.
    public ShareRenderWaitView(Context context, AttributeSet attrs, final Project newProject, final ShareService share, final ExportFormat exportFormat) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.carenderwaitview, this);
        // Localization
        Localization.localizeViews((ViewGroup)this.findViewById(R.id.carenderwaitview_root));

        // Retrieve the renderer.
        RendererRegistry rendererRegistry = new RendererRegistry();
        // A null renderer means the format is not supported; the constructor still builds the rest
        // of the view before returning early.
        final Renderer renderer = rendererRegistry.getRendererFor(exportFormat);
        if (renderer == null) {
            Logger.log("No renderer found.");
            ((TextView)findViewById(R.id.carenderwaitview_infotext)).setText(Localization.translate("The device does not support the selected format. Please choose a different format and try again."));
        }

        // Cancel button.
        this.findViewById(R.id.carenderwaitview_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (renderer != null) renderer.cancel(true);
                if (renderListener != null) {
                    renderListener.onRenderFailed();
                }
            }
        });

        // Start progress update
        final ProgressBar progressBar = (ProgressBar)this.findViewById(R.id.carenderwaitview_progressBar);
        final ImageView imageView = (ImageView)this.findViewById(R.id.carenderwaitview_imageView);
        final FrameImageProducer frameImageProducer = new FrameImageProducer(newProject);
        // The preview thumbnail fills the image before the first progress update arrives.
        imageView.setImageBitmap(newProject.getThumbnail(FrameImageProducer.ImageProducerType.ImageProducerTypePreview, null));


        // With no renderer, no listener is attached, the screen is not kept on and nothing
        // renders.
        if (renderer == null) return;
        renderer.setListener(new Renderer.Listener() {
            @Override
            public void onComplete(String outPath) {
                Logger.log("didFinishRendering");
                setKeepScreenOn(false);
                if (renderListener != null) {
                    renderListener.onRenderFinished(outPath);
                }
            }

            @Override
            public void onFailure() {
                Logger.log("didFinishRenderingWithError");
                setKeepScreenOn(false);
                // Builds the default message from the renderer's stored error; the
                // FileManagerException check below may replace it.
                String message = Utils.describeError(getContext(), renderer.error, "CAShareRenderWaitView", 68);
                if (renderer.error instanceof FileManagerException) {
                    FileManagerException error = (FileManagerException) renderer.error;
                    // A FileManagerException with code 142 swaps in the unsupported-format message
                    // and is also reported under "CARenderer", so it is sent twice in total.
                    if (error.getCode() == 142) {
                        AnalyticsTracker.getInstance().sendException("CARenderer", renderer.error);
                        message = Localization.translate("The device does not support the selected format. Please choose a different format and try again.");
                    }
                }
                ((TextView)findViewById(R.id.carenderwaitview_infotext)).setText(message);
                AnalyticsTracker.getInstance().sendException("CAShareRenderer", renderer.error);
            }

            @Override
            public void onProgress(float progress) {
                Logger.logFormat("Update %f", progress);
                // Progress runs from 0 to 1; for example, 0.425 becomes 42 on the bar.
                progressBar.setProgress((int)(progress * 100.0));

                // Update image.
                int frameIndex = (int)(newProject.getFrameList().size() * progress);
                if (frameIndex < newProject.getFrameList().size()) {
                    // The bitmap is loaded at the image view's current size.
                    Bitmap bitmap = frameImageProducer.loadFrameBitmap(newProject.getFrameList().getFrame(frameIndex), FrameImageProducer.ImageProducerType.ImageProducerTypeFrame, new Size2D(imageView.getWidth(), imageView.getHeight()));
                    imageView.setImageBitmap(bitmap);
                }
            }
        });

        // Keep-screen-on is cleared again in onComplete, in onFailure and in cancelRender.
        setKeepScreenOn(true);
        renderTask = renderer.execute(new RenderRequest(newProject, exportFormat));

    }

    /**
     * Errors thrown by cancel are logged rather than passed on, so the caller can always tear the
     * view down.
     */
    public void cancelRender() {
        setKeepScreenOn(false);
        if (renderTask != null) {
            try {
                renderTask.cancel(true);
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
        renderTask = null;
    }

    public void setShareRenderListener(ShareRenderListener listener) {
        this.renderListener = listener;
    }
}
