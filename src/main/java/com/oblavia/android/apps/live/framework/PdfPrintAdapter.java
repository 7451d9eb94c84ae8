/*
 * Turns page drawings from a PdfPageRenderer into a PDF, either for the Android print framework or
 * as a file that is saved and shared. For printing, onStart lets the renderer prepare and onLayout
 * creates pdfDocument for the chosen attributes and asks the renderer for the page count. onWrite
 * then draws the requested pages in a background task and writes them to the given descriptor.
 * startPdfCreation instead builds a PDF from fixed attributes in CreatePdfTask and shares its
 * saved URI. Both paths share the pdfDocument and totalPages fields and close pdfDocument when
 * done, so each write needs a fresh layout.
 */
package com.oblavia.android.apps.live.framework;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.calutil.CalendarIntents;

import java.io.FileOutputStream;
import java.io.IOException;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class PdfPrintAdapter extends PrintDocumentAdapter {
    private Context context     = null;
    private PrintedPdfDocument pdfDocument = null;
    private int totalPages = 0;
    /**
     * Supplies the drawing. When null, computePageCount leaves totalPages unchanged and drawPage
     * draws nothing.
     */
    private PdfPageRenderer renderer = null;

    /**
     * The adapter calls onPrepare before counting, calculateTotalPages with the page size in
     * points, and renderPage for each page index. PrintHelper checks canPrint to choose between
     * sharing a file and printing.
     */
    public interface PdfPageRenderer {
        void onPrepare();
        int calculateTotalPages(int pageWidth, int pageHeight);
        void renderPage(Canvas canvas, int pageIndex, int pageWidth, int pageHeight, Rect bounds);
        boolean canPrint();
    }

    public PdfPrintAdapter(Context appCtx, PdfPageRenderer pageRenderer) {
        this.context = appCtx;
        this.renderer = pageRenderer;
        this.totalPages = 0;
    }

    /**
     * Ranges are inclusive at both ends, so range 2..4 covers pages 2, 3 and 4; an empty array
     * matches no page.
     */
    private boolean isPageInRange(PageRange[] pageRanges, int page) {
        for (int i = 0; i < pageRanges.length; i++) {
            if ((page >= pageRanges[i].getStart()) && (page <= pageRanges[i].getEnd()))
                return true;
        }
        return false;
    }

    /**
     * Gives the renderer the canvas, the page's zero-based number as passed to startPage, its size
     * and its content rectangle.
     */
    private void drawPage(PdfDocument.Page page) {
        if (null == page || null == renderer) {
            return;
        }

        Canvas canvas = page.getCanvas();
        PdfDocument.PageInfo pageInfo = page.getInfo();
        Rect bounds = pageInfo.getContentRect();
        renderer.renderPage(canvas, pageInfo.getPageNumber(),
                pageInfo.getPageWidth(), pageInfo.getPageHeight(), bounds);
    }

    private void computePageCount(PrintAttributes printAttributes) {
        if (null == printAttributes || null == renderer) {
            return;
        }
        // convert the media size from mils to points
        PrintAttributes.MediaSize mediaSize = printAttributes.getMediaSize();
        // One inch is 1000 mils and 72 points; e.g. 8267 mils gives 8267 * 72 / 1000 = 595 points
        // after integer division.
        int wpp = mediaSize.getWidthMils() * 72 / 1000;
        int hpp = mediaSize.getHeightMils() * 72 / 1000;
        // let the renderer compute the page count for this size
        totalPages = renderer.calculateTotalPages(wpp, hpp);

    }

    public void startPdfCreation() {
        CreatePdfTask createPdfTask = new CreatePdfTask();
        createPdfTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onLayout(PrintAttributes lastPrintAttributes,
                         PrintAttributes newPrintAttributes, CancellationSignal cancellationSignal,
                         LayoutResultCallback callback, Bundle metadata) {
        DebugLog.logMessage(DebugLog.LogCategory.LIFECYCLE, "Tech149PrintDocumentAdapter", "onLayout");

        // Create output pdf document for dimensions scaled to current print attributes.

        if (null != pdfDocument) {
            // A document left from an earlier layout is closed before a new one is made for the
            // new attributes.
            pdfDocument.close();
        }
        // Created before the cancellation check, so even a cancelled layout leaves a fresh
        // document for the next call.
        pdfDocument = new PrintedPdfDocument(context, newPrintAttributes);

        // Respond to cancellation request
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            DebugLog.logMessage(DebugLog.LogCategory.LIFECYCLE, "Tech149PrintDocumentAdapter", "onLayout isCanceled=true");
            return;
        }

        // page count changes if the media size or margins change.
        computePageCount(newPrintAttributes);
        // Zero pages reports layout failure with the couldNotPrint string instead of offering an
        // empty document.
        if (totalPages > 0) {
            // Return print information to print framework
            PrintDocumentInfo info = new PrintDocumentInfo.Builder("149LiveCalendar_print.pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(totalPages)
                    .build();
            // Passing true marks the content as changed for the print framework.
            callback.onLayoutFinished(info, true);
        } else {
            DebugLog.logMessage(DebugLog.LogCategory.LIFECYCLE, "Tech149PrintDocumentAdapter",
                    "onLayout mTotalPages=" + totalPages);
            callback.onLayoutFailed(context.getResources().getString(R.string.print_couldNotPrint));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        DebugLog.logMessage(DebugLog.LogCategory.LIFECYCLE, "Tech149PrintDocumentAdapter", "onStart");
        if (null == renderer) {
            return;
        }
        renderer.onPrepare();
    }

    /**
     * Used for writing pages to given destination, consult PageRange to determine which pages should be created
     */
    @Override
    public void onWrite(final PageRange[] pageRange,
            ParcelFileDescriptor parcelFileDescriptor, CancellationSignal cancellationSignal,
            WriteResultCallback writeResultCallback){
        // Rendering and writing run on the AsyncTask thread pool, so the write callbacks are
        // invoked from a background thread.
        new WriteTask(pageRange, parcelFileDescriptor, cancellationSignal, writeResultCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class WriteTask extends AsyncTask<Void, Void, Void> {
        final PageRange[] pageRanges;
        final ParcelFileDescriptor fileDescriptor;
        final CancellationSignal cancellationSignal;
        final WriteResultCallback writeCallback;

        public WriteTask(PageRange[] pageRanges,ParcelFileDescriptor fd,
                        CancellationSignal cs, WriteResultCallback callback) {
                this.pageRanges = pageRanges;
                this.fileDescriptor = fd;
                this.cancellationSignal = cs;
                this.writeCallback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            DebugLog.logMessage(DebugLog.LogCategory.LIFECYCLE, "Tech149PrintDocumentAdapter", "onWrite");
            // Start page index at 0 and increment.
            for (int i = 0; i < totalPages; i++) {

                // Pages outside the requested ranges are skipped entirely, and cancellation is
                // checked only before each requested page.
                if (isPageInRange(pageRanges, i)) {
                    if (cancellationSignal.isCanceled()) {
                        writeCallback.onWriteCancelled();
                        if (null != pdfDocument) {
                            pdfDocument.close();
                            pdfDocument = null;
                        }
                        DebugLog.logMessage(DebugLog.LogCategory.LIFECYCLE, "Tech149PrintDocumentAdapter", "onWrite isCanceled=true");
                        return null;
                    }

                    // pdfDocument is null here when an earlier write or cancellation closed it and
                    // no onLayout has run since.
                    if (null == pdfDocument) {
                        DebugLog.logMessage(DebugLog.LogCategory.LIFECYCLE, "Tech149PrintDocumentAdapter", "onWrite mPdfDocument=null");
                        writeCallback.onWriteFailed(context.getResources().getString(R.string.print_couldNotPrint));
                        return null;
                    }

                    PdfDocument.Page page = pdfDocument.startPage(i);
                    drawPage(page);
                    // Rendering is complete, so page can be finalized.
                    pdfDocument.finishPage(page);
                }
            }

            // Write PDF to the provided destination.
            try {
                pdfDocument.writeTo(new FileOutputStream(fileDescriptor.getFileDescriptor()));
            } catch (IOException e) {
                DebugLog.logMessage(DebugLog.LogCategory.LIFECYCLE, "Tech149PrintDocumentAdapter", "onWrite EXCEPTION e=" + e);
                writeCallback.onWriteFailed(context.getResources().getString(R.string.print_couldNotPrint));
                return null;
            } finally {
                // Closed and cleared whether or not writing succeeded, so another onWrite needs a
                // new onLayout first.
                pdfDocument.close();
                pdfDocument = null;
            }
            // Reports the requested ranges as written, since exactly the pages in them were added.
            writeCallback.onWriteFinished(pageRanges);
            return null;
        }
    }

    private class CreatePdfTask extends AsyncTask<Void, Void, Void> {
        private PrintAttributes printAttributes = null;
        private Uri resultUri = null;

        public CreatePdfTask() {
            // Fixed media of 8267 by 11693 mils with zero margins, 72 dpi both ways and color;
            // computePageCount turns this into 595 by 841 points.
            PrintAttributes.MediaSize mediaSize = new PrintAttributes.MediaSize("id", "pdf",
                    8267, 11693);
            PrintAttributes.Margins floatingMargin = new PrintAttributes.Margins(0, 0, 0, 0);
            PrintAttributes.Resolution resolution = new PrintAttributes.Resolution("id", "pdf",
                    72, 72);
            PrintAttributes.Builder builder = new PrintAttributes.Builder();
            builder.setMediaSize(mediaSize);
            builder.setMinMargins(floatingMargin);
            builder.setResolution(resolution);
            builder.setColorMode(PrintAttributes.COLOR_MODE_COLOR);
            printAttributes = builder.build();
        }

        @Override
        protected Void doInBackground(Void... params) {
            DebugLog.logMessage(DebugLog.LogCategory.LIFECYCLE, "Tech149PrintDocumentAdapter", "createPdf");
            if (null == renderer) {
                return null;
            }

            // Replaces the shared pdfDocument field, the same one onLayout and WriteTask use.
            pdfDocument = new PrintedPdfDocument(context, printAttributes);
            renderer.onPrepare();
            computePageCount(printAttributes);
            for (int i = 0; i < totalPages; i++) {
                PdfDocument.Page page = pdfDocument.startPage(i);
                drawPage(page);
                // Rendering is complete, so page can be finalized.
                pdfDocument.finishPage(page);
            }

            // With no pages, the document is discarded, resultUri stays null and nothing is
            // shared.
            if (totalPages <=0) {
                pdfDocument.close();
                pdfDocument = null;
                return null;
            }

            resultUri = Utility.savePdfAndGetUri(context, pdfDocument, "149LiveCalendar_print.pdf");
            pdfDocument.close();
            pdfDocument = null;

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute runs on the main thread after doInBackground and shares only when the
            // PDF was saved and a URI came back.
            if (null != resultUri) {
                CalendarIntents.shareUri(context,null, null, resultUri);
            }
        }
    }
}
