// Stand-in for the document engine's document (com.artifex.solib.SODoc): PDF via PDFBox, text as text pages, else a page naming the file.
package com.artifex.solib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

/**
 * An open document. Loading, rendering and closing run one at a time on the document's own thread,
 * in the order they were asked for.
 */
public class SODoc {
	private static final String TAG = "SODoc";
	/** onError code: the document needs a password. */
	static final int ERROR_PASSWORD = 4096;
	/** onError code and render status: the file cannot be read, or the document is closed. */
	static final int ERROR_OPEN = 1;

	/** Text and file-name pages are A4, in points. */
	private static final float PAGE_W = 595f;
	private static final float PAGE_H = 842f;
	private static final float MARGIN = 36f;
	private static final float TEXT_SIZE = 12f;
	private static final float LINE = TEXT_SIZE * 1.25f;
	private static final float NAME_SIZE = 24f;
	/** A monospace glyph is 0.6 em wide, which fixes the characters per line. */
	private static final int COLUMNS = (int) ((PAGE_W - 2 * MARGIN) / (TEXT_SIZE * 0.6f));
	private static final int LINES = (int) ((PAGE_H - 2 * MARGIN) / LINE);

	static {
		// PDF pages are drawn into java.awt images, which need no display.
		if (System.getProperty("java.awt.headless") == null) {
			System.setProperty("java.awt.headless", "true");
		}
	}

	private final String mPath;
	private final SODocLoadListener mListener;
	private final Handler mMainHandler;
	private final ExecutorService mWorker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "SODoc");
			t.setDaemon(true);
			return t;
		}
	});
	/** Page sizes at zoom 1; empty until the document has loaded. */
	private volatile List<PointF> mSizes = Collections.emptyList();
	// Only touched on the document's thread.
	private PDDocument mPdf;
	private PDFRenderer mRenderer;
	private List<List<String>> mTextPages;

	SODoc(String path, SODocLoadListener listener, Looper mainLooper) {
		mPath = path;
		mListener = listener;
		mMainHandler = new Handler(mainLooper);
	}

	public int getNumPages() {
		return mSizes.size();
	}

	public SOPage getPage(int pageNumber, SOPageListener listener) {
		return new SOPage(this, pageNumber, listener);
	}

	/**
	 * Opens the document again with this password, with the same listener.
	 */
	public void providePassword(String password) {
		load(password);
	}

	/**
	 * Closes the document once the loads and renders already asked for have run.
	 */
	public synchronized void destroyDoc() {
		if (mWorker.isShutdown()) {
			return;
		}
		mWorker.execute(new Runnable() {
			@Override
			public void run() {
				closePdf();
				mTextPages = null;
			}
		});
		mWorker.shutdown();
	}

	synchronized void load(final String password) {
		if (mWorker.isShutdown()) {
			return;
		}
		mWorker.execute(new Runnable() {
			@Override
			public void run() {
				loadNow(password);
			}
		});
	}

	PointF pageSize(int index) {
		return mSizes.get(index);
	}

	/**
	 * Queues a render task; with async false, waits for it. A closed document reports ERROR_OPEN
	 * to the listener at once.
	 */
	SORender render(Runnable task, SORenderListener listener, boolean async) {
		Future<?> future;
		try {
			future = mWorker.submit(task);
		} catch (RejectedExecutionException e) {
			listener.progress(ERROR_OPEN);
			return new SORender(null);
		}
		if (!async) {
			try {
				future.get();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (ExecutionException e) {
				Log.e(TAG, "SODoc::render " + e.getCause());
			}
		}
		return new SORender(future);
	}

	/**
	 * Draws page index at zoom into the bitmap, the bitmap's top-left corner at origin of the
	 * zoomed page. Runs on the document's thread. Returns 0 or ERROR_OPEN.
	 */
	int draw(int index, double zoom, PointF origin, SOBitmap target) {
		Bitmap bitmap = target.getBitmap();
		if (bitmap.isRecycled() || index < 0 || index >= mSizes.size()) {
			return ERROR_OPEN;
		}
		try {
			if (mPdf != null) {
				drawPdf(index, (float) zoom, origin, bitmap);
			} else {
				drawText(index, (float) zoom, origin, bitmap);
			}
			return 0;
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "SODoc::draw page " + index + " of " + mPath + ": " + e);
			return ERROR_OPEN;
		}
	}

	private void drawPdf(int index, float zoom, PointF origin, Bitmap bitmap) throws IOException {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		try {
			// The renderer clears the page area with the background colour first.
			g.setBackground(java.awt.Color.WHITE);
			g.clearRect(0, 0, w, h);
			g.translate(-origin.x, -origin.y);
			mRenderer.renderPageToGraphics(index, g, zoom);
		} finally {
			g.dispose();
		}
		// TYPE_INT_ARGB holds the same 0xAARRGGBB ints as an Android bitmap.
		int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
	}

	private void drawText(int index, float zoom, PointF origin, Bitmap bitmap) {
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		canvas.translate(-origin.x, -origin.y);
		canvas.scale(zoom, zoom);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		if (mTextPages != null) {
			paint.setTypeface(Typeface.MONOSPACE);
			paint.setTextSize(TEXT_SIZE);
			List<String> lines = mTextPages.get(index);
			for (int i = 0; i < lines.size(); i++) {
				canvas.drawText(lines.get(i), MARGIN, MARGIN + i * LINE + TEXT_SIZE, paint);
			}
		} else {
			// Any other type: one page that names the file, shrunk to fit the width.
			String name = new File(mPath).getName();
			paint.setTextSize(NAME_SIZE);
			paint.setTextAlign(Paint.Align.CENTER);
			float width = paint.measureText(name);
			if (width > PAGE_W - 2 * MARGIN) {
				paint.setTextSize(NAME_SIZE * (PAGE_W - 2 * MARGIN) / width);
			}
			canvas.drawText(name, PAGE_W / 2, PAGE_H / 2, paint);
		}
	}

	private void loadNow(String password) {
		List<PointF> sizes = new ArrayList<PointF>();
		try {
			File file = new File(mPath);
			if (!file.isFile() || !file.canRead()) {
				throw new IOException("cannot read " + mPath);
			}
			String name = file.getName().toLowerCase(Locale.ROOT);
			if (name.endsWith(".pdf")) {
				closePdf();
				mPdf = Loader.loadPDF(file, password == null ? "" : password);
				mRenderer = new PDFRenderer(mPdf);
				for (PDPage page : mPdf.getPages()) {
					PDRectangle box = page.getCropBox();
					boolean turned = page.getRotation() % 180 != 0;
					sizes.add(turned ? new PointF(box.getHeight(), box.getWidth())
							: new PointF(box.getWidth(), box.getHeight()));
				}
			} else if (name.endsWith(".txt")) {
				mTextPages = layoutText(file);
				for (int i = 0; i < mTextPages.size(); i++) {
					sizes.add(new PointF(PAGE_W, PAGE_H));
				}
			} else {
				sizes.add(new PointF(PAGE_W, PAGE_H));
			}
		} catch (InvalidPasswordException e) {
			Log.w(TAG, "SODoc::load " + mPath + " needs a password");
			postError(ERROR_PASSWORD);
			return;
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "SODoc::load " + mPath + ": " + e);
			closePdf();
			postError(ERROR_OPEN);
			return;
		}
		mSizes = Collections.unmodifiableList(sizes);
		final int count = sizes.size();
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (int i = 1; i <= count; i++) {
					mListener.onPageLoad(i);
				}
				mListener.onLayoutCompleted();
				mListener.onDocComplete();
			}
		});
	}

	private void postError(final int error) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onError(error, 0);
			}
		});
	}

	private void closePdf() {
		if (mPdf != null) {
			try {
				mPdf.close();
			} catch (IOException e) {
				Log.w(TAG, "SODoc::closePdf " + e);
			}
		}
		mPdf = null;
		mRenderer = null;
	}

	/**
	 * Wraps the text at COLUMNS characters and cuts it into pages of LINES lines; an empty file
	 * gives one empty page.
	 */
	private static List<List<String>> layoutText(File file) throws IOException {
		List<List<String>> pages = new ArrayList<List<String>>();
		List<String> page = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.replace("\t", "    ");
				int start = 0;
				do {
					if (page.size() == LINES) {
						pages.add(page);
						page = new ArrayList<String>();
					}
					int end = Math.min(line.length(), start + COLUMNS);
					page.add(line.substring(start, end));
					start = end;
				} while (start < line.length());
			}
		} finally {
			reader.close();
		}
		pages.add(page);
		return pages;
	}
}
