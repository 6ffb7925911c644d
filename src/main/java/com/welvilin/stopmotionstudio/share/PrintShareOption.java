/*
 * Sends a rendered file to the system print framework. It gives the framework a
 * PrintDocumentAdapter that describes the file as one document of unknown page count and copies
 * the file's bytes unchanged into the print destination. Completion is reported as soon as the job
 * is handed over.
 */
package com.welvilin.stopmotionstudio.share;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import com.welvilin.stopmotionstudio.export.ExportFormat;
import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudiopro.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Prints the rendered PDF (the flipbook) through the system's print service.
 */
public class PrintShareOption extends ShareService {

    public PrintShareOption() {
        // Passes the option's id, translated label, icon and accepted MIME pattern to
        // ShareService.
        super("print", Localization.translate("Print"), R.drawable.ic_print, "application/*");
        this.pinned = true;
    }

    @Override
    public void share(Context context, Project project, ExportFormat exportFormat, final String path) {
        final String name = new File(path).getName();
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        printManager.print(name, new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellation,
                                 LayoutResultCallback callback, Bundle extras) {
                // No page count is set, so the framework learns it from the written data. Passing
                // true tells the framework that the content changed, so it calls onWrite for the
                // new attributes.
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(name)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellation,
                                WriteResultCallback callback) {
                try {
                    // The whole file is copied whatever page ranges were asked for. Reporting
                    // ALL_PAGES tells the framework that the output holds every page.
                    FileManager.getInstance().copyStream(new FileInputStream(path), new FileOutputStream(destination.getFileDescriptor()));
                    callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
                } catch (IOException e) {
                    // A failed read or write is logged, and its localized message is passed to
                    // onWriteFailed so the framework gets an answer for this write.
                    Logger.logException(e);
                    callback.onWriteFailed(e.getLocalizedMessage());
                }
            }
        }, null);
        // print() only starts the job and returns. onShared therefore fires while the system print
        // dialog is still open, and in ShareFlowView that ends the share flow.
        if (this.completionListener != null) {
            this.completionListener.onShared(path);
        }
    }
}
