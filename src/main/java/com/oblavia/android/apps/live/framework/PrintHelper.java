/*
 * Sends content to the system print service or to a shared PDF: a bitmap through androidx
 * PrintHelper, or renderer pages through PdfPrintAdapter. Each path does nothing for an empty job
 * name, a null input, or Android before KitKat.
 */
package com.oblavia.android.apps.live.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.print.PrintManager;

public class PrintHelper {

    private static Bitmap sharedBitmap = null;

    /**
     * Opens system printing for the bitmap, scaled to fit the page and in color, under the job
     * name; nothing is written to storage here.
     */
    public static void saveBitmap(Context appCtx, Bitmap bitmap, String job) {

        if (Utility.isEmpty(job) || null == bitmap) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            androidx.print.PrintHelper helper = new androidx.print.PrintHelper(appCtx);
            // scale to fit, print in color
            helper.setScaleMode(androidx.print.PrintHelper.SCALE_MODE_FIT);
            helper.setColorMode(androidx.print.PrintHelper.COLOR_MODE_COLOR);
            helper.printBitmap(job, bitmap);
        }
    }

    public static void printPdf(Context appCtx, String job, PdfPrintAdapter.PdfPageRenderer pageRenderer) {
        if (!Utility.isEmpty(job) && null != pageRenderer) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                PdfPrintAdapter pdfPrintAdapter = new PdfPrintAdapter(appCtx, pageRenderer);
                // When the renderer reports canPrint, the PDF is built and shared instead of being
                // passed to PrintManager.
                if (pageRenderer.canPrint()) {
                    pdfPrintAdapter.startPdfCreation();
                } else {
                    PrintManager pm = (PrintManager)appCtx.getSystemService(Context.PRINT_SERVICE);
                    pm.print(job, pdfPrintAdapter, null);
                }
            }
        }
    }
    public static Bitmap getSharedBitmap() {
        // Created once at 1190 by 1684 pixels and then returned to every caller, so all callers
        // share and overwrite the same pixels.
        if (null == sharedBitmap) {
            sharedBitmap = Bitmap.createBitmap(1190,
                    1684, Bitmap.Config.ARGB_8888);
        }
        return sharedBitmap;
    }
}
