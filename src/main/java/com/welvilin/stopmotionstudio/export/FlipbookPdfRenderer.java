/*
 * Renders every held frame of the film as a JPEG, then writes a PDF by hand: a catalog, a page
 * tree, and per page a page object, a content stream placing up to eight pictures in a two-column
 * grid, and eight image objects. CountingOutput tracks the byte offset of each object as it is
 * written, so the cross-reference table at the end can point to every one of them.
 */
package com.welvilin.stopmotionstudio.export;

import android.graphics.Bitmap;

import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Size2D;
import com.welvilin.stopmotionstudio.model.Project;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A flipbook to print: every frame of every hold in order, eight to an A4 page (two columns, four
 * rows) with a margin to bind and cut, written as a PDF with JPEG pictures.
 */
public class FlipbookPdfRenderer extends FrameSequenceRenderer {

    /**
     * Each page uses 2 + FRAMES_PER_PAGE object numbers, so this also sets the numbering of every
     * page.
     */
    static final int FRAMES_PER_PAGE = 8;
    /**
     * PDF points: 595 × 842 is A4 and 36 is half an inch.
     */
    private static final int PAGE_WIDTH = 595, PAGE_HEIGHT = 842, MARGIN = 36;

    @Override
    void write(Project project, ExportFormat format, File file) throws Exception {
        final List<byte[]> pictures = new ArrayList<>();
        renderFrames(project, format.getSize(), true, new PictureSink() {
            @Override
            public void add(Bitmap picture, int duration) {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                // Quality 85; these bytes go into the PDF unchanged under DCTDecode.
                picture.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
                pictures.add(jpeg.toByteArray());
            }
        });
        // A cancelled render writes no file.
        if (isCancelled()) return;
        int pictureWidth = (int) format.getSize().getWidth(), pictureHeight = (int) format.getSize().getHeight();
        // Rounds up: 17 pictures give 3 pages, the last holding 1.
        int pages = (pictures.size() + FRAMES_PER_PAGE - 1) / FRAMES_PER_PAGE;
        // Objects: 1 catalog, 2 pages, then per page: page, content, and one image per picture.
        List<Long> offsets = new ArrayList<>();
        try (CountingOutput out = new CountingOutput(new FileOutputStream(file))) {
            out.text("%PDF-1.4\n");
            // Offsets are added in object-number order because the xref table lists them by
            // position: entry n is object n.
            offsets.add(out.count);
            out.text("1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
            StringBuilder kids = new StringBuilder();
            // Page p's object is 3 + 10p: 3, 13, 23 and so on.
            for (int page = 0; page < pages; page++) kids.append(3 + page * (2 + FRAMES_PER_PAGE)).append(" 0 R ");
            offsets.add(out.count);
            out.text(String.format(Locale.US, "2 0 obj << /Type /Pages /Kids [%s] /Count %d >> endobj\n", kids, pages));
            // Two columns with three margins across give (595 − 108) / 2 = 243.5 points; the
            // height keeps the picture's aspect, 243.5 × 360 / 640 ≈ 136.97 for the flipbook size.
            float cellWidth = (PAGE_WIDTH - 3 * MARGIN) / 2f, cellHeight = cellWidth * pictureHeight / pictureWidth;
            for (int page = 0; page < pages; page++) {
                int first = 3 + page * (2 + FRAMES_PER_PAGE);
                StringBuilder images = new StringBuilder(), content = new StringBuilder();
                int onPage = Math.min(FRAMES_PER_PAGE, pictures.size() - page * FRAMES_PER_PAGE);
                for (int i = 0; i < onPage; i++) {
                    images.append(String.format(Locale.US, "/I%d %d 0 R ", i, first + 2 + i));
                    // PDF y runs up from the bottom, so y is the cell's lower edge: for i = 0, 842
                    // − 36 − (136.97 + 18) ≈ 651.03; rows are half a margin apart.
                    float x = MARGIN + (i % 2) * (cellWidth + MARGIN), y = PAGE_HEIGHT - MARGIN - (i / 2 + 1) * (cellHeight + MARGIN / 2f);
                    // The cm matrix scales the image's unit square to the cell and moves it to (x,
                    // y); q and Q keep each placement from affecting the next.
                    content.append(String.format(Locale.US, "q %.2f 0 0 %.2f %.2f %.2f cm /I%d Do Q\n", cellWidth, cellHeight, x, y, i));
                }
                offsets.add(out.count);
                out.text(String.format(Locale.US, "%d 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 %d %d] /Resources << /XObject << %s>> >> /Contents %d 0 R >> endobj\n",
                        first, PAGE_WIDTH, PAGE_HEIGHT, images, first + 1));
                byte[] stream = content.toString().getBytes(StandardCharsets.US_ASCII);
                offsets.add(out.count);
                out.text(String.format(Locale.US, "%d 0 obj << /Length %d >> stream\n", first + 1, stream.length));
                out.write(stream);
                out.text("endstream endobj\n");
                // All eight image objects are written even on a short last page, with empty
                // streams in unused slots, so the numbering 3 + 10p stays fixed.
                for (int i = 0; i < FRAMES_PER_PAGE; i++) {
                    offsets.add(out.count);
                    byte[] jpeg = i < onPage ? pictures.get(page * FRAMES_PER_PAGE + i) : new byte[0];
                    out.text(String.format(Locale.US, "%d 0 obj << /Type /XObject /Subtype /Image /Width %d /Height %d /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length %d >> stream\n",
                            first + 2 + i, pictureWidth, pictureHeight, jpeg.length));
                    out.write(jpeg);
                    out.text("\nendstream endobj\n");
                }
            }
            // Where the xref table starts, for startxref.
            long xref = out.count;
            // One more than the objects, because entry 0 is the free entry.
            out.text(String.format(Locale.US, "xref\n0 %d\n0000000000 65535 f \n", offsets.size() + 1));
            // Each entry is a 10-digit offset, generation and flag, 20 bytes with the trailing
            // space and newline.
            for (long offset : offsets) out.text(String.format(Locale.US, "%010d 00000 n \n", offset));
            out.text(String.format(Locale.US, "trailer << /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n", offsets.size() + 1, xref));
        }
    }

    /** Counts the bytes written, for the PDF's cross-reference table. */
    private static class CountingOutput extends java.io.FilterOutputStream {
        long count;

        CountingOutput(OutputStream out) {
            super(out);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Writes the whole slice straight to the wrapped stream and counts it; write(byte[]),
            // used by text and for the picture data, comes through here.
            out.write(b, off, len);
            count += len;
        }

        void text(String s) throws IOException {
            // ASCII, so each character is one byte and count matches the file offsets.
            write(s.getBytes(StandardCharsets.US_ASCII));
        }
    }

    @Override
    public List<ExportFormat> getOptions() {
        List<ExportFormat> options = new ArrayList<>();
        // The only option: pictures of 640 × 360.
        options.add(new ExportFormat(Localization.translate("Flipbook"), new Size2D(640, 360), "pdf", "application.pdf"));
        return options;
    }
}
