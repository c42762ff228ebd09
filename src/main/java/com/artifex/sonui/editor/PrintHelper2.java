/*
 * Prints an SODoc by exporting every page to a temporary PDF during layout and streaming that file
 * to the printer during write. onLayout computes the content area in printer dots from media size,
 * minimum margins and resolution into fields that exportToPdf and drawSOPage read. It then
 * regenerates the file under the external cache directory and fails the layout if no file results.
 * onWrite copies the file into the destination descriptor and reports all pages, and onFinish
 * deletes it. Rendering runs inside the layout callback itself rather than on a separate task.
 */
package com.artifex.sonui.editor;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;

import com.artifex.solib.FileUtils;
import com.artifex.solib.SOBitmap;
import com.artifex.solib.SODoc;
import com.artifex.solib.SOPage;
import com.artifex.solib.SOPageListener;
import com.artifex.solib.SORender;
import com.artifex.solib.SORenderListener;
import com.telverel.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/*
* Prints an SODoc using the Android Printing Framework. The whole document is
* first exported to a temporary PDF file, which is then copied to the printer.
*/
@TargetApi(Build.VERSION_CODES.KITKAT)
public class PrintHelper2 {

    /**
     * Instance fields so exportToPdf and drawSOPage can read them; onLayout sets all three before
     * it exports.
     */
    PrintAttributes mPrintAttributes;

    /**
     * Content area in printer dots, used as the zoomToFitRect box and as the divisor of the fit
     * scale.
     */
    int mRenderPageWidth;
    int mRenderPageHeight;

    /**
     * One inch in mils - 1000 thousandth per inch.
     **/
    private static final int MILS_IN_INCH = 1000;

    /**
     * Prints the given document through the {@link PrintManager}.
     *
     * @param context The context used to reach the print service.
     * @param doc     The document to print.
     */
    public void print(final Context context, final SODoc doc) {

        // A random UUID gives each print call its own file name inside a print folder of the
        // external cache.
        final String printPath = context.getExternalCacheDir() + "/print/" + UUID.randomUUID() + ".pdf";

        PrintDocumentAdapter printAdapter = new PrintDocumentAdapter() {
            // Ignores the requested ranges and copies the whole exported file in 1 KB chunks, so
            // the file from the last layout is what prints.
            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {

                InputStream in = null;
                OutputStream out = null;

                try {
                    in = new FileInputStream(printPath);
                    out = new FileOutputStream(destination.getFileDescriptor());

                    byte[] buf = new byte[1024];
                    int bytesRead;

                    // read returns -1 at end of file, which ends the copy.
                    while ((bytesRead = in.read(buf)) > 0) {
                        out.write(buf, 0, bytesRead);
                    }

                    // ALL_PAGES is reported because the file always holds every page.
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (FileNotFoundException ee) {
                    callback.onWriteFailed(ee.getMessage());
                } catch (Exception e) {
                    callback.onWriteFailed(e.getMessage());
                } finally {
                    // Both streams are closed whether the copy succeeded or not; a close failure
                    // is only logged.
                    try {
                        if (in != null)
                            in.close();
                        if (out != null)
                            out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onLayout(PrintAttributes oldAttributes,
                                 PrintAttributes newAttributes,
                                 CancellationSignal cancellationSignal,
                                 LayoutResultCallback callback,
                                 Bundle metadata) {

                // If cancellation was requested, notify the callback
                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                    return;
                }

                // Stored first, because exportToPdf builds its PrintedPdfDocument from these
                // attributes.
                mPrintAttributes = newAttributes;

                // Compute the PDF page size from the print attributes
                float pdfToPrinterScale = Math.max(newAttributes.getResolution().getHorizontalDpi(),
                        newAttributes.getResolution().getVerticalDpi());
                // Mils become dots as mils * dpi / 1000 with the larger resolution; e.g. a 250-mil
                // margin at 600 dpi is 150 dots.
                int pageLeft = (int) (newAttributes.getMinMargins().getLeftMils() * pdfToPrinterScale / MILS_IN_INCH);
                int pageRight = (int) (newAttributes.getMinMargins().getRightMils() * pdfToPrinterScale / MILS_IN_INCH);
                int availableContentWidth = (int) (newAttributes.getMediaSize().getWidthMils() * pdfToPrinterScale / MILS_IN_INCH) - pageLeft - pageRight;
                if (mRenderPageWidth != availableContentWidth) {
                    mRenderPageWidth = availableContentWidth;
                }

                int pageTop = (int) (newAttributes.getMinMargins().getTopMils() * pdfToPrinterScale / MILS_IN_INCH);
                int pageBottom = (int) (newAttributes.getMinMargins().getBottomMils() * pdfToPrinterScale / MILS_IN_INCH);
                int availableContentHeight = (int) (newAttributes.getMediaSize().getHeightMils() * pdfToPrinterScale / MILS_IN_INCH) - pageTop - pageBottom;
                if (mRenderPageHeight != availableContentHeight) {
                    mRenderPageHeight = availableContentHeight;
                }

                // The print folder must exist and the path must be cleared before export. The
                // existence check afterwards is the only failure signal, since exportToPdf deletes
                // the file when writing fails.
                File file = new File(printPath);
                file.mkdirs();
                FileUtils.deleteFile(printPath);
                exportToPdf(context, doc, printPath);
                if (!file.exists()) {
                    callback.onLayoutFailed("Unable to export the document");
                    return;
                }
                // No page count is set, and passing true marks the layout as changed after each
                // re-export.
                PrintDocumentInfo info = new PrintDocumentInfo
                        .Builder("Name of file")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .build();
                callback.onLayoutFinished(info, true);
            }

            @Override
            public void onFinish() {
                // A NullPointerException from the delete is caught, leaving the temporary file
                // rather than crashing.
                try {
                    new File(printPath).delete();
                } catch (java.lang.NullPointerException e) {
                    // Continue, just leave a tmp file rather than crash
                }
            }
        };

        // Create a PrintManager instance
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        printManager.print(Utility.getApplicationName(context) + " Document", printAdapter, null);
    }

    /**
     * Builds a PDF of every page on the calling thread, sized from mPrintAttributes, and writes it
     * to path. The fit scale is the smaller ratio of content rect to render area; e.g. 576x756
     * points over 4800x6300 dots gives min(0.12, 0.12) = 0.12.
     */
    private void exportToPdf(final Context context, final SODoc doc, String path) {
        // Access the print attributes to right size the rendered PDFs.
        PrintedPdfDocument pdfDocument = new PrintedPdfDocument(context, mPrintAttributes);
        float scale = Math.min(
                ((float) pdfDocument.getPageContentRect().width() / (float) mRenderPageWidth),
                ((float) pdfDocument.getPageContentRect().height() / (float) mRenderPageHeight));

        int num = doc.getNumPages();
        for (int i = 0; i < num; i++) {

            // Begin a new page.
            PdfDocument.Page page = pdfDocument.startPage(i);

            drawSOPage(doc, i, scale, page);

            pdfDocument.finishPage(page);

        }

        // Write the page contents to the destination.
        File file = new File(path);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            pdfDocument.writeTo(out);
            out.close();
            // Clearing out after a successful close keeps finally from closing it again; after a
            // write error finally closes it instead.
            out = null;
        } catch (IOException e) {
            // A failed write leaves no file behind.
            file.delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            // The PDF document is closed in every case, after the stream.
            pdfDocument.close();
        }
    }

    /**
     * The fit scale is applied to the canvas, so the bitmap is drawn at its own pixel size and the
     * canvas shrinks it onto the page. printScale is fixed at 1, so the render zoom equals the fit
     * zoom.
     */
    private void drawSOPage(SODoc doc, int pageNo, float scale, PdfDocument.Page page) {

        Canvas canvas = page.getCanvas();
        float printScale = 1.0f;
        canvas.scale(printScale * scale, printScale * scale);

        SOPage loPage = doc.getPage(pageNo, new SOPageListener() {
            @Override
            public void update(RectF dirtyRect) {
            }
        });
        PointF size = loPage.zoomToFitRect(mRenderPageWidth, mRenderPageHeight);
        // The smaller of the x and y fit zooms keeps the whole page inside the render area.
        double zoom = Math.min(size.x, size.y);
        Point sz = loPage.sizeAtZoom(zoom);
        Rect dstRect = new Rect(0, 0, sz.x, sz.y);
        SOBitmap bitmap = new SOBitmap(sz.x, sz.y);
        PointF ptTopLeft = new PointF(0.0f, 0.0f);
        // The render runs asynchronously; the latch holds this thread until the first progress
        // call, and then the bitmap is drawn.
        final CountDownLatch latch = new CountDownLatch(1);
        SORender render = loPage.renderAtZoom(zoom / printScale, ptTopLeft, bitmap, new SORenderListener() {
            @Override
            public void progress(int arg0) {
                latch.countDown();
            }
        }, false);
        try {
            latch.await();
        } catch (InterruptedException e) {
        }
        canvas.drawBitmap(bitmap.getBitmap(), null, dstRect, null);
        render.destroy();
        // The render and the page are released once their bitmap is on the canvas.
        loPage.releasePage();
    }

    private void drawSamplePage(int pageNumber, float scale, PdfDocument.Page page) {
        // Draw page content for printing.
        Canvas canvas = page.getCanvas();

        // units are in points (1/72 of an inch)
        int titleBaseLine = 72;
        int leftMargin = 54;

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(36);
        canvas.drawText("Test Title - page " + (pageNumber + 1), leftMargin, titleBaseLine, paint);

        paint.setTextSize(11);
        canvas.drawText("Test paragraph", leftMargin, titleBaseLine + 25, paint);

        paint.setColor(Color.BLUE);
        canvas.drawRect(100, 100, 172, 172, paint);

    }
}
