/*
 * A frame that shows one step view at a time, each replacing the last: choose a service, choose a
 * format for it, then wait for the render. Each step's listener either starts the next step or
 * ends the flow. One constructor starts at the service chooser; the other jumps straight to
 * rendering with a given service and format. Cancelling, a failed render and a completed share all
 * end in the same onDismissed callback.
 */
package com.welvilin.stopmotionstudio.share;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.welvilin.stopmotionstudio.export.ExportFormat;
import com.welvilin.stopmotionstudio.model.Project;

/**
 * The share dialog's steps: the target (ShareServiceChooserView), the format the target takes
 * (ShareConfigurationView), the render (ShareRenderWaitView), then the target's share. The listener
 * hears when it is over: shared, cancelled or failed.
 */
public class ShareFlowView extends FrameLayout {

    public interface ShareViewListener {
        void onDismissed();
    }

    private final Project project;
    private ShareViewListener listener;
    /**
     * Kept so dismissRender can reach the render step. It stays null while the user is still
     * choosing a service or format.
     */
    private ShareRenderWaitView renderView;

    /** Renders the project in the format and hands the file to the service (play, duplicate). */
    public ShareFlowView(Context context, AttributeSet attrs, Project project, ShareService service, ExportFormat format) {
        super(context, attrs);
        this.project = project;
        // project is assigned before render runs, because render passes it to the
        // ShareRenderWaitView.
        render(service, format);
    }

    /** Lets the user choose where to share the project exported as the format, and how. */
    public ShareFlowView(Context context, AttributeSet attrs, final ExportFormat format, Project project) {
        super(context, attrs);
        this.project = project;
        ShareServiceChooserView chooser = new ShareServiceChooserView(context, null, format);
        chooser.setShareServiceChooserListener(new ShareServiceChooserView.ShareServiceChooserListener() {
            @Override
            public void onServiceSelected(ShareService shareService) {
                chooseFormat(format, shareService);
            }

            @Override
            public void onCancel() {
                dismiss();
            }
        });
        show(chooser);
    }

    private void chooseFormat(ExportFormat format, final ShareService service) {
        ShareConfigurationView configuration = new ShareConfigurationView(getContext(), null, format, service);
        configuration.setShareConfigurationListener(new ShareConfigurationView.ShareConfigurationListener() {
            @Override
            public void onFormatSelected(ExportFormat chosen) {
                render(service, chosen);
            }

            @Override
            public void onCancel() {
                dismiss();
            }
        });
        show(configuration);
    }

    private void render(final ShareService service, final ExportFormat format) {
        renderView = new ShareRenderWaitView(getContext(), null, project, service, format);
        renderView.setShareRenderListener(new ShareRenderWaitView.ShareRenderListener() {
            @Override
            public void onRenderFinished(String outPath) {
                // The completion listener is set just before share, replacing any earlier one on
                // that service. A reused service instance therefore reports to this flow.
                service.setCompletionListener(new ShareService.ShareCompletionListener() {
                    @Override
                    public void onShared(String sharedPath) {
                        dismiss();
                    }
                });
                // The print, save and YouTube options call onShared at the end of share(). With
                // them, the flow is dismissed as soon as the file is handed over.
                service.share(getContext(), project, format, outPath);
            }

            @Override
            public void onRenderFailed() {
                dismiss();
            }
        });
        show(renderView);
    }

    private void show(View step) {
        // Removing all views first keeps exactly one step on screen. The old step is dropped
        // together with its listener.
        removeAllViews();
        addView(step);
    }

    /** Stops a render that runs. */
    public void dismissRender() {
        // Does nothing until render has created the wait view.
        if (renderView != null)
            renderView.cancelRender();
    }

    public void setShareViewListener(ShareViewListener listener) {
        this.listener = listener;
    }

    private void dismiss() {
        // With no listener set, dismissing changes nothing visible and the current step stays on
        // screen.
        if (listener != null)
            listener.onDismissed();
    }
}
