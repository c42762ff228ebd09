/*
 * Sends an SODoc to the system print service through an anonymous PrintDocumentAdapter. onLayout
 * turns the printer's media size, minimum margins and resolution into a content area in printer
 * dots, stores it with the attributes, and reports the document's page count. onWrite then starts
 * an AsyncTask on the thread pool. The task builds a PrintedPdfDocument from the stored attributes
 * and rasterises each requested page through the SOPage render API, waiting for each render's
 * progress callback. It writes the PDF to the printer's file descriptor and reports the written
 * pages, folded into contiguous ranges. A cancellation signal cancels the task.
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
import android.os.AsyncTask;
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
import android.util.SparseIntArray;

import com.artifex.solib.SOBitmap;
import com.artifex.solib.SODoc;
import com.artifex.solib.SOPage;
import com.artifex.solib.SOPageListener;
import com.artifex.solib.SORender;
import com.artifex.solib.SORenderListener;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/*
* Prints an SODoc using the Android Printing Framework, rendering each
* requested page into a PrintedPdfDocument on a background task.
*/
@TargetApi(Build.VERSION_CODES.KITKAT)
public class PrintHelper {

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
        // Create a PrintManager instance
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        // The adapter keeps state between callbacks: the framework calls onLayout before onWrite,
        // and the write task reads the attributes, render size and preview flag that layout
        // stores.
        printManager.print("Print Job Name", new PrintDocumentAdapter() {

            // Attributes from the latest onLayout; the write task builds its PrintedPdfDocument
            // from them.
            private PrintAttributes mPrintAttributes;

            // PDF built by the current write task, held on the adapter so onCancelled can close
            // it.
            private PrintedPdfDocument mPdfDocument = null; //To close later

            // Content area in printer dots, set by onLayout; it is the target box for
            // zoomToFitRect and the divisor of the fit scale.
            int mRenderPageWidth;
            int mRenderPageHeight;
            // True when the framework asked for a preview layout; drawSOPage then renders at a
            // lower resolution.
            boolean mPrintPreview;
            PrintDocumentInfo mDocumentInfo;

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

                mPrintPreview = metadata.getBoolean(PrintDocumentAdapter.EXTRA_PRINT_PREVIEW);

                // Compute the PDF page size from the print attributes
                float pdfToPrinterScale = Math.max(newAttributes.getResolution().getHorizontalDpi(),
                        newAttributes.getResolution().getVerticalDpi());
                // Mils become dots as mils * dpi / 1000, using the larger of the two resolutions;
                // e.g. an 8500-mil wide page at 300 dpi with 250-mil side margins gives 2550 - 75
                // - 75 = 2400 dots.
                int pageLeft = (int) (newAttributes.getMinMargins().getLeftMils() * pdfToPrinterScale / MILS_IN_INCH);
                int pageRight = (int) (newAttributes.getMinMargins().getRightMils() * pdfToPrinterScale / MILS_IN_INCH);
                int availableContentWidth = (int) (newAttributes.getMediaSize().getWidthMils() * pdfToPrinterScale / MILS_IN_INCH) - pageLeft - pageRight;
                if (mRenderPageWidth != availableContentWidth) {
                    mRenderPageWidth = availableContentWidth;
                }
                int pageTop = (int) (newAttributes.getMinMargins().getTopMils() * pdfToPrinterScale / MILS_IN_INCH);
                int pageBottom = (int) (newAttributes.getMinMargins().getBottomMils() * pdfToPrinterScale / MILS_IN_INCH);
                // Height follows the same formula, with the top and bottom margins taken off the
                // media height.
                int availableContentHeight = (int) (newAttributes.getMediaSize().getHeightMils() * pdfToPrinterScale / MILS_IN_INCH) - pageTop - pageBottom;
                if (mRenderPageHeight != availableContentHeight) {
                    mRenderPageHeight = availableContentHeight;
                }

                // Stored only after the sizes, so a later write sees attributes and render size
                // from the same layout.
                mPrintAttributes = newAttributes;

                try {
                    // The page count comes straight from doc.getNumPages(), and passing true to
                    // onLayoutFinished marks the layout as changed, so the framework asks for a
                    // fresh write.
                    mDocumentInfo = new PrintDocumentInfo.Builder("PrintJob.pdf")
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                            .setPageCount(doc.getNumPages())
                            .build();
                    callback.onLayoutFinished(mDocumentInfo, true);
                } catch (Exception e) {
                    // The callback is told of the failure first; the exception is then rethrown
                    // wrapped in a RuntimeException.
                    callback.onLayoutFailed(null);
                    throw new RuntimeException(e);
                }

            }

            // Nothing to release here, because the write task closes its own PDF in both the
            // finished and cancelled paths.
            @Override
            public void onFinish() {

            }

            @Override
            public void onWrite(final PageRange[] pages,
                                final ParcelFileDescriptor destination,
                                final CancellationSignal cancellationSignal,
                                final WriteResultCallback callback) {

                // If cancellation was requested, notify the callback
                if (cancellationSignal.isCanceled()) {
                    // A cancel that arrives before any work is reported directly, without starting
                    // the task.
                    callback.onWriteCancelled();
                    return;
                }

                // Subclass the AsyncTask to render the document pages to PdfDocument pages.
                // This is an expensive operation that should be done on a background
                // thread.
                new AsyncTask<Void, Void, Void>() {
                    // Written page indices, keyed by insertion position 0, 1, 2 and so on, so
                    // valueAt walks them in write order, which is ascending because the page loop
                    // counts upward.
                    private final SparseIntArray mWrittenPages = new SparseIntArray();

                    // Runs on the UI thread before doInBackground. Tying the signal to
                    // cancel(true) makes isCancelled() true inside the page loop, interrupts the
                    // worker thread, and routes completion to onCancelled.
                    @Override
                    protected void onPreExecute() {
                        // First register for cancellation requests.
                        cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
                            @Override
                            public void onCancel() {
                                // Task is cancelled.
                                cancel(true);
                            }
                        });
                    }

                    @Override
                    protected Void doInBackground(Void... params) {

                        // Access the print attributes to right size the rendered PDFs.
                        mPdfDocument = new PrintedPdfDocument(context, mPrintAttributes);
                        // The smaller ratio fits both dimensions of the render area into the PDF
                        // content rect; e.g. a 2400x3150 dot area onto a 540x720 content rect
                        // gives min(0.225, 0.2286) = 0.225.
                        float scale = Math.min(
                                ((float) mPdfDocument.getPageContentRect().width() / (float) mRenderPageWidth),
                                ((float) mPdfDocument.getPageContentRect().height() / (float) mRenderPageHeight));

                        int num = doc.getNumPages();
                        // Every document page is visited, but only pages inside a requested range
                        // are rendered, and cancellation is checked once per page.
                        for (int i = 0; i < num; i++) {

                            // Check if this iteration has been cancelled. If so,
                            // exit the loop.
                            if (isCancelled()) {
                                // Returning early skips the write; onCancelled then reports the
                                // cancellation and closes the document.
                                return null;
                            }

                            // Only write requested pages.
                            if (containsPage(pages, i)) {

                                // Keep track of written pages.
                                mWrittenPages.append(mWrittenPages.size(), i);

                                // Begin a new page.
                                PdfDocument.Page page = mPdfDocument.startPage(i);

                                // The page must be fully drawn before finishPage, and each
                                // startPage needs its finishPage before the next page starts.
                                drawSOPage(i, scale, page);

                                mPdfDocument.finishPage(page);
                            }
                        }

                        // Write the page contents to the destination.
                        try {
                            // The whole PDF is written to the descriptor before the written pages
                            // are reported, compressed into ranges.
                            mPdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
                            PageRange[] actualPages = computePageRanges(mWrittenPages);
                            callback.onWriteFinished(actualPages);
                        } catch (IOException e) {
                            // Report the failure.
                            callback.onWriteFailed(null);
                        } finally {
                            // Closed whether the write succeeded or threw.
                            mPdfDocument.close();
                        }

                        // Event handling is done.
                        return null;
                    }

                    @Override
                    protected void onCancelled(Void result) {
                        // Runs on the UI thread once doInBackground returns; mPdfDocument may
                        // still be null if the cancel came before the task created it.
                        callback.onWriteCancelled();
                        if (mPdfDocument != null)
                            mPdfDocument.close();
                    }

                    // Rasterises one document page into a bitmap and stretches it onto the PDF
                    // canvas. The zoom that fits the render area is divided by the preview factor,
                    // and the destination rectangle is multiplied back by that factor and the fit
                    // scale, so preview and final output cover the same area of the page.
                    private void drawSOPage(int pageNo, float scale, PdfDocument.Page page) {
                        Canvas canvas = page.getCanvas();
                        SOPage loPage = doc.getPage(pageNo, new SOPageListener() {
                            @Override
                            public void update(RectF dirtyRect) {
                            }
                        });

                        // Uses the smaller of the two zoom values returned for fitting the render
                        // area.
                        PointF size = loPage.zoomToFitRect(mRenderPageWidth, mRenderPageHeight);
                        // zoomToFitRect gives separate x and y zooms; the smaller keeps the whole
                        // page inside the area without distorting it.
                        double zoom = Math.min(size.x, size.y);

                        // preview pages are rendered at a fifth of the zoom and scaled back up
                        float previewScale = 1.0f;
                        // A preview renders at one fifth of the zoom, so its bitmap has a fifth of
                        // the width and height.
                        if (mPrintPreview == true)
                            previewScale = 5.0f;

                        // create our bitmap and render into it
                        double scaledZoom = zoom / previewScale;

                        // E.g. a 480x600 preview bitmap with fit scale 0.225 gets a destination of
                        // 480*5*0.225 = 540 by 600*5*0.225 = 675; the compound assignments
                        // truncate back to int.
                        Point sz = loPage.sizeAtZoom(scaledZoom);
                        Rect dstRect = new Rect(0, 0, sz.x, sz.y);
                        dstRect.right *= previewScale * scale;
                        dstRect.bottom *= previewScale * scale;
                        SOBitmap bitmap = new SOBitmap(sz.x, sz.y);
                        PointF ptTopLeft = new PointF(0.0f, 0.0f);
                        // The render runs asynchronously; the latch holds this background thread
                        // until the listener's first progress call, and only then is the bitmap
                        // drawn.
                        final CountDownLatch latch = new CountDownLatch(1);
                        SORender render = loPage.renderAtZoom(scaledZoom, ptTopLeft, bitmap, new SORenderListener() {
                            @Override
                            public void progress(int arg0) {
                                latch.countDown();
                            }
                        }, false);
                        try {
                            // An interrupt, as cancel(true) can cause, ends the wait early and the
                            // bitmap is drawn as it stands.
                            latch.await();
                        } catch (InterruptedException e) {
                        }
                        canvas.drawBitmap(bitmap.getBitmap(), null, dstRect, null);
                        // The render and the page are released once the bitmap is on the canvas,
                        // once per page inside the loop.
                        render.destroy();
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

                    // Folds the written indices, already ascending, into inclusive ranges; e.g.
                    // pages 0, 1, 2, 5, 7, 8 give [0-2], [5-5], [7-8], and no pages give an empty
                    // array.
                    private PageRange[] computePageRanges(SparseIntArray writtenPages) {

                        List<PageRange> pageRanges = new ArrayList<PageRange>();

                        int size = writtenPages.size();
                        for (int i = 0; i < size; i++) {

                            // Open a range at this page.
                            int start = writtenPages.valueAt(i);
                            int end = start;

                            // Extend it while the following pages are contiguous.
                            while (i + 1 < size && writtenPages.valueAt(i + 1) - end == 1) {
                                // The inner loop advances the outer index, so pages merged into a
                                // range are not visited again.
                                i++;
                                end = writtenPages.valueAt(i);
                            }

                            pageRanges.add(new PageRange(start, end));
                        }

                        PageRange[] pageRangesArray = new PageRange[pageRanges.size()];
                        pageRanges.toArray(pageRangesArray);
                        return pageRangesArray;
                    }

                    // True when the page lies inside any inclusive range, found by a linear scan;
                    // PageRange.ALL_PAGES spans 0 to Integer.MAX_VALUE, so it matches every page.
                    private boolean containsPage(PageRange[] pageRanges, int page) {
                        int size = pageRanges.length;
                        for (int i = 0; i < size; i++) {
                            if (pageRanges[i].getStart() <= page &&
                                    pageRanges[i].getEnd() >= page) {
                                return true;
                            }
                        }
                        return false;
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            }

        }, null);
    }
}
