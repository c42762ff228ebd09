/*
 * Exports each page of a document as a full-size JPEG plus a scaled-down JPEG thumbnail. run()
 * opens the document through the SODK library, and the load callbacks post message codes to a
 * main-thread Handler. When loading completes, the Handler starts GenerateImgsTask, which renders
 * pages one at a time in the background and hands each bitmap to a small compression pool. genPage
 * instead renders and compresses a single page on its own thread. Results reach the Listener, and
 * cancel() sets a shared flag checked between steps, then destroys the document once the task has
 * finished.
 */
package com.telverel.file;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.artifex.solib.SOBitmap;
import com.artifex.solib.SODKLib;
import com.artifex.solib.SODoc;
import com.artifex.solib.SODocLoadListener;
import com.artifex.solib.SOPage;
import com.artifex.solib.SOPageListener;
import com.artifex.solib.SORenderListener;
import com.telverel.mirrorop.presenter.MOPGlobal;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class ExportFileAsImage {
	private final String mDebugTag = "ExportFileAsImage::";
	public static final int FORMAT_JPEG = 1;
	public static final int FORMAT_PNG = 2;
	/**
	 * Message codes sent through SendMsgToTarget and dispatched by the Handler built in the
	 * constructor.
	 */
	private final int DOC_LOAD_COMPLETE = 1;
	private final int DOC_PASSWORD_REQESTED = 2;
	private final int DOC_CONV_CANCELLED = 3;
	private final int DOC_LOAD_ERROR = 4;

	/**
	 * onLoadComplete gets the page count, or -1 when loading fails. onSaveDone gets the zero-based
	 * page index after both of its files are written, on whichever worker thread compressed that
	 * page. onDone reports overall success for the path.
	 */
	interface Listener {
		public void onPasswordRequired();

		public void onDone(String path, Boolean result);

		public void onSaveDone(int idx);

		public void onLoadComplete(int numPages);
	}

	private int mImageFormat = FORMAT_JPEG;
	private int mImageQuality = 100;
	private float mZoomFactor = 4;
	/**
	 * Sets both the size of the compression pool and the number of permits in mCompressionSem. At
	 * zero or below no pool is created, and the render loop compresses each page inline instead.
	 */
	private int mNumCompThread = 2;
	private ThreadPoolExecutor mCompressThreadPool;
	/**
	 * Holds one permit per pool thread. The render loop takes a permit before queuing a page, and
	 * BitmapCompressionRunnable returns it when done, so at most mNumCompThread rendered bitmaps
	 * wait for compression at once.
	 */
	private Semaphore mCompressionSem;
	private boolean mCompressFail;
	/**
	 * Upper bound on rendered page size in pixels; a page that is larger at mZoomFactor is
	 * re-zoomed to fit.
	 */
	private int mMaxWidth = 1920;
	private int mMaxHeight = 1080;
	private int mThumbWidth = 100;
	private int mThumbHeight = 100;
	private Listener mListener;
	private Activity mActivity;
	private String mPath;
	private SODoc mDoc;
	/**
	 * Set once the first onDocComplete arrives, so later completion callbacks do not start a
	 * second export.
	 */
	private boolean mCompleted;
	private boolean mCancelled;
	private GenerateImgsTask imgTask = null;

	private Handler mHandler;
	private long start;

	public ExportFileAsImage(Activity activity, String doc) {
		mActivity = activity;
		mPath = doc;
		mCompleted = false;
		mCancelled = false;

		if (mNumCompThread > 0) {
			mCompressionSem = new Semaphore(mNumCompThread);
			mCompressThreadPool = new ThreadPoolExecutor(mNumCompThread,
					mNumCompThread, 5, TimeUnit.SECONDS,
					new LinkedBlockingQueue<Runnable>());
		}

		// Bound to the main looper, so listener calls for load events and the start of
		// GenerateImgsTask run on the UI thread, which AsyncTask.execute requires.
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				switch (message.what) {
				case DOC_LOAD_COMPLETE:
					Log.i("AWSENDER", mDebugTag + "loading complete(ms) : "
							+ (SystemClock.uptimeMillis() - start));
					imgTask = new GenerateImgsTask();
					imgTask.execute();
					break;
				case DOC_PASSWORD_REQESTED:
					if (mListener != null)
						mListener.onPasswordRequired();
					break;
				case DOC_CONV_CANCELLED:
					if (mListener != null)
						mListener.onDone(mPath, false);
					break;
				case DOC_LOAD_ERROR:
					if (mListener != null)
						mListener.onLoadComplete(-1);
					break;
				default:
					super.handleMessage(message);
					break;
				}
			}
		};
	}

	/**
	 * Hands the password to the open document after onPasswordRequired; it only works once run()
	 * has assigned mDoc.
	 */
	public void supplyPassword(String password) {
		mDoc.providePassword(password);
	}

	public ExportFileAsImage setImageFormat(int format) {
		mImageFormat = format;
		if ((mImageFormat != FORMAT_JPEG) && (mImageFormat != FORMAT_PNG)) {
			throw new IllegalArgumentException("Invalid format");
		}
		return this;
	}

	public ExportFileAsImage setImageQuality(int q) {
		mImageQuality = q;
		return this;
	}

	public ExportFileAsImage setZoomFactor(float z) {
		mZoomFactor = z;
		return this;
	}

	public ExportFileAsImage setMaxSize(int width, int height) {
		mMaxWidth = width;
		mMaxHeight = height;
		if ((width <= 0) || (height <= 0)) {
			throw new IllegalArgumentException("size should be positive");
		}
		return this;
	}

	public ExportFileAsImage setThumbSize(int width, int height) {
		mThumbWidth = width;
		mThumbHeight = height;
		if ((width <= 0) || (height <= 0)) {
			throw new IllegalArgumentException("size should be positive");
		}
		return this;
	}

	public ExportFileAsImage setListener(Listener l) {
		mListener = l;
		return this;
	}

	/**
	 * Sets the flag read by the render loop, genPage and the compression runnables. Cleanup then
	 * runs on a new thread because it polls until the image task finishes.
	 */
	void cancel() {
		Log.d("AWSENDER",
				mDebugTag + "ExportFile cancel.");
		mCancelled = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				cleanup();
			}
		}).start();
	}

	/**
	 * Loading is asynchronous: the callbacks below arrive later and are forwarded as Handler
	 * messages. start records the time used in the elapsed-time logs.
	 */
	public void run() {
		Log.i("AWSENDER", mDebugTag + "Exporting : " + mPath);
		start = SystemClock.uptimeMillis();

		mDoc = SODKLib.getLibraryForPath(mActivity, mPath).openDocument(
				mPath, new SODocLoadListener() {

					@Override
					public void onSelectionChanged(int startPage, int endPage) {
					}

					@Override
					public void onLayoutCompleted() {
					}

					@Override
					public void onError(int error, int errorNum) {
						// 4096: the document needs a password
						if (error == 4096) {
							SendMsgToTarget(DOC_PASSWORD_REQESTED);
						} else if (error != 0) {
							Log.d("AWSENDER", mDebugTag
									+ "onError error: " + error
									+ ", errorNum: " + errorNum);
							// Any non-password error cancels the export before reporting the
							// failure as onLoadComplete(-1).
							cancel();
							SendMsgToTarget(DOC_LOAD_ERROR);
						}
					}

					@Override
					public void onDocComplete() {
						if (!mCompleted && !mCancelled) {
							SendMsgToTarget(DOC_LOAD_COMPLETE);
						}
						mCompleted = true;
					}

					@Override
					public void onPageLoad(int pageOfNumPages) {
					}
				}, mActivity);

	}

	/**
	 * Posts a message with only its what code set; the Handler handles it on the main thread.
	 */
	private void SendMsgToTarget(int type) {
		Message msg = mHandler.obtainMessage();
		msg.what = type;

		msg.sendToTarget();
	}

	/**
	 * Writes the full-size bitmap and a thumbnail, both as JPEG at mImageQuality, then recycles
	 * both bitmaps and calls onSaveDone. It returns early without writing anything if the export
	 * is cancelled or the bitmap is already recycled.
	 */
	private void compress(SOBitmap mBitmapToCompress, int page)
			throws Exception {
		if (mCancelled || mBitmapToCompress.getBitmap().isRecycled())
			return;

		Bitmap b = mBitmapToCompress.getBitmap();
		// The folder string is used as a prefix with no separator added; page index 7 gives
		// page-0007.jpg.
		File saveFile = new File(String.format("%spage-%04d.jpg",
				MOPGlobal.OfficePlayFolder, page));
		OutputStream os = new BufferedOutputStream(new FileOutputStream(
				saveFile));
		try {
			b.compress(Bitmap.CompressFormat.JPEG, mImageQuality, os);
			os.flush();
		} finally {
			os.close();
		}

		File thumbFile = new File(String.format("%spage-%04d.jpg",
				MOPGlobal.OfficeThumbFolder, page));

		// The smaller of the two ratios is applied to both axes, so the thumbnail keeps the page's
		// aspect ratio and fits the thumb box. For example, a 1000x500 bitmap in a 100x100 box
		// gives ratios 0.1 and 0.2, so the scale is 0.1 and the thumbnail is 100x50.
		float sWidth = (float) mThumbWidth
				/ (float) mBitmapToCompress.getBitmap().getWidth();
		float sHeight = (float) mThumbHeight
				/ (float) mBitmapToCompress.getBitmap().getHeight();

		Matrix matrix = new Matrix();
		matrix.postScale(Math.min(sWidth, sHeight), Math.min(sWidth, sHeight));
		Bitmap bbNew = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(),
				matrix, true);
		os = new BufferedOutputStream(new FileOutputStream(thumbFile));
		try {
			bbNew.compress(Bitmap.CompressFormat.JPEG, mImageQuality, os);
			os.flush();
		} finally {
			os.close();
		}

		b.recycle();
		bbNew.recycle();

		if (mListener != null)
			mListener.onSaveDone(page);
	}

	/**
	 * Renders one zero-based page on a new thread and compresses it on that same thread rather
	 * than through the pool, then reports onDone true or false. Does nothing until run() has set
	 * mDoc.
	 */
	public void genPage(final int index) {
		if (mDoc == null)
			return;
		Log.d("AWSENDER", mDebugTag + "start to gen page " + index);
		new Thread(new Runnable() {
			private SOBitmap mBitmap;
			private SOPage mPage;
			// One-permit semaphore used as a completion signal for the asynchronous render below.
			private Semaphore mSemaphore = new Semaphore(1);
			private boolean mRenderOK = false;

			@Override
			public void run() {
				if (mCancelled)
					return;
				float zoomLevel = mZoomFactor;
				mPage = mDoc.getPage(index, new SOPageListener() {
					@Override
					public void update(RectF rect) {
					}
				});

				Point sz = mPage.sizeAtZoom(zoomLevel);
				// If the page exceeds the max size at mZoomFactor, the smaller of zoomToFitRect's
				// x and y values becomes the zoom (for example, 3.2 and 1.35 give 1.35), and the
				// size is measured again at that zoom.
				if ((sz.x > mMaxWidth) || (sz.y > mMaxHeight)) {
					PointF bestFit = mPage
							.zoomToFitRect(mMaxWidth, mMaxHeight);
					zoomLevel = bestFit.x < bestFit.y ? bestFit.x : bestFit.y;
					sz = mPage.sizeAtZoom(zoomLevel);
				}

				// A zero or negative dimension is raised to 1 so the bitmap can still be created.
				try {
					if (sz.x <= 0)
						sz.x = 1;
					if (sz.y <= 0)
						sz.y = 1;
					mBitmap = SODKLib.createBitmapForPath(mPath, sz.x, sz.y);
				} catch (OutOfMemoryError e) {
					Log.e("AWSENDER",
							mDebugTag + "genPage "
									+ "Cannot create bitmap for page "
									+ String.valueOf(index + 1)
									+ ", is OutOfMemoryError");
					if (mListener != null)
						mListener.onDone(mPath, false);
					return;
				}

				try {
					// Taken before rendering and released by the render callback, so the
					// acquire-then-release below blocks until progress() reports a status; status
					// 0 means success.
					mSemaphore.acquire();
				} catch (InterruptedException e) {
					Log.e("AWSENDER",
							mDebugTag + "genPage "
									+ "Cannot acquire mutex before rendering page");
					if (mListener != null)
						mListener.onDone(mPath, false);
					return;
				}
				mPage.renderAtZoom(zoomLevel, new PointF(0, 0), mBitmap,
						new SORenderListener() {
							@Override
							public void progress(int status) {
								if (status == 0) {
									mRenderOK = true;
								} else {
									Log.e("AWSENDER",
											mDebugTag + "genPage "
													+ "Error rendering to bitmap ["
													+ String.valueOf(status)
													+ "]");
									mRenderOK = false;
								}
								mSemaphore.release();
							}
						});

				try {
					mSemaphore.acquire();
					mSemaphore.release();
				} catch (InterruptedException e) {
					Log.e("AWSENDER",
							mDebugTag + "genPage "
									+ "Cannot acquire semaphore waiting on page rendering");
				}

				if (mRenderOK) {
					try {
						compress(mBitmap, index);
					} catch (Exception e) {
						Log.e("AWSENDER",
								mDebugTag + "Error generating image for '"
										+ index + "'");
						e.printStackTrace();
						mCompressFail = true;
					} finally {
						mBitmap.getBitmap().recycle();
					}
				}

				if (mPage != null) {
					mPage.releasePage();
				}

				// Failure is reported when rendering failed or compression set mCompressFail.
				// Out-of-memory and interrupted waits have already returned with false above.
				if (mCompressFail || !mRenderOK) {
					if (mListener != null)
						mListener.onDone(mPath, false);
				} else {
					if (mListener != null)
						mListener.onDone(mPath, true);
				}
			}
		}).start();
	}

	/**
	 * Compresses one rendered page on a pool thread. On every path it recycles the bitmap and
	 * returns its permit to mCompressionSem, which the render loop counts to know when all pages
	 * are written.
	 */
	private class BitmapCompressionRunnable implements Runnable {
		private int mPage;
		private SOBitmap mSrcBitmap;

		BitmapCompressionRunnable(int page, SOBitmap bitmap) {
			mPage = page;
			mSrcBitmap = bitmap;
		}

		@Override
		public void run() {
			// After a failure or cancel, queued pages are dropped without writing files.
			if (mCompressFail || mCancelled) {
				mSrcBitmap.getBitmap().recycle();
				mCompressionSem.release();
				return;
			}

			try {
				compress(mSrcBitmap, mPage);
			} catch (Exception e) {
				Log.e("AWSENDER", mDebugTag + "Error generating image for '"
						+ mPage + "'");
				e.printStackTrace();
				mCompressFail = true;
			} catch (Error e) {
				mCompressFail = true;
				throw e;
			} finally {
				mSrcBitmap.getBitmap().recycle();
				mCompressionSem.release();
			}
		}
	}

	/**
	 * Runs the full export. onPreExecute reports the page count on the main thread, doInBackground
	 * renders pages in order and queues their compression, and onPostExecute reports the result
	 * and frees the last page and bitmap.
	 */
	private class GenerateImgsTask extends AsyncTask<Void, Integer, Boolean> {

		// Async rendering variables
		private SOBitmap mBitmap;
		private SOPage mPage;
		/**
		 * Written from the render callback and read by the loop; volatile makes that write visible
		 * to the loop's thread.
		 */
		private volatile Boolean mCptRenderOK = true;
		private final Semaphore mCptSemaphore = new Semaphore(1);
		private int mCptNumPages;

		@Override
		protected void onPreExecute() {
			// Clears the shared failure flag left by any earlier run before any page is processed.
			mCompressFail = false;
			mCptNumPages = mDoc.getNumPages();
			if (mListener != null)
				mListener.onLoadComplete(mCptNumPages);
		}

		@Override
		protected void onProgressUpdate(Integer... page) {

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			int p = 0;
			boolean result = true;
			// Each pass renders one page using the same zoom rules as genPage, then either
			// compresses it inline or hands the bitmap to the pool. The loop stops on cancel,
			// out-of-memory, an interrupted wait or any compression failure.
			for (p = 0; p < mCptNumPages; p++) {
				if (mCancelled) {
					break;
				}

				float zoomLevel = mZoomFactor;
				mPage = mDoc.getPage(p, new SOPageListener() {
					@Override
					public void update(RectF rect) {
					}
				});

				Point sz = mPage.sizeAtZoom(zoomLevel);
				if ((sz.x > mMaxWidth) || (sz.y > mMaxHeight)) {
					PointF bestFit = mPage
							.zoomToFitRect(mMaxWidth, mMaxHeight);
					zoomLevel = bestFit.x < bestFit.y ? bestFit.x : bestFit.y;
					sz = mPage.sizeAtZoom(zoomLevel);
				}

				try {
					if (sz.x <= 0)
						sz.x = 1;
					if (sz.y <= 0)
						sz.y = 1;
					mBitmap = SODKLib.createBitmapForPath(mPath, sz.x, sz.y);
				} catch (OutOfMemoryError e) {
					Log.e("AWSENDER", mDebugTag
							+ "Cannot create bitmap for page "
							+ String.valueOf(p + 1) + ", is OutOfMemoryError");
					result = false;
					break;
				}

				try {
					mCptSemaphore.acquire();
				} catch (InterruptedException e) {
					Log.e("AWSENDER", mDebugTag
							+ "Cannot acquire mutex before rendering page");
					result = false;
					break;
				}
				mPage.renderAtZoom(zoomLevel, new PointF(0, 0), mBitmap,
						new SORenderListener() {
							@Override
							public void progress(int status) {
								if (status == 0) {
									mCptRenderOK = true;
								} else {
									Log.e("AWSENDER", mDebugTag
											+ "Error rendering to bitmap ["
											+ String.valueOf(status) + "]");
									mCptRenderOK = false;
								}
								mCptSemaphore.release();
							}
						});

				try {
					mCptSemaphore.acquire();
					mCptSemaphore.release();
				} catch (InterruptedException e) {
					Log.e("AWSENDER", mDebugTag
							+ "Cannot acquire semaphore waiting on page rendering");
				}

				if (mCptRenderOK) {
					// With no pool, the bitmap is compressed and recycled here, and a compression
					// failure stops the loop.
					if (mNumCompThread <= 0) {
						try {
							compress(mBitmap, p);
						} catch (Exception e) {
							Log.e("AWSENDER", mDebugTag
									+ "Error generating image for '" + p + "'");
							e.printStackTrace();
							mCompressFail = true;
							break;
						} finally {
							mBitmap.getBitmap().recycle();
						}
					} else {
						// Blocks while all permits are held, which keeps rendering at the
						// compression pool's pace. Ownership of mBitmap passes to the runnable.
						try {
							mCompressionSem.acquire();
						} catch (InterruptedException e) {
							Log.e("AWSENDER", mDebugTag
									+ "Cannot acquire mutex before compressing page");
							result = false;
							break;
						}
						// mBitmap is recycled within
						// BitmapCompressionRunnable after it is
						// compressed.
						BitmapCompressionRunnable r = new BitmapCompressionRunnable(
								p, mBitmap);
						mCompressThreadPool.execute(r);
					}
					publishProgress(p);
				} else {
					result = false;
				}

				// Checked again after queuing, so a cancelled run returns false even if this page
				// rendered successfully.
				if (mCancelled) {
					result = false;
					break;
				}

				if (mPage != null) {
					mPage.releasePage();
				}

				// A pool thread may set mCompressFail for an earlier page, so a failure ends the
				// loop at the next page boundary.
				if (mCompressFail) {
					result = false;
					break;
				}
			}

			// Check if all compress tasks done
			try {
				// All permits back means every queued runnable has finished; with two threads,
				// this waits, polling every 300 ms, until availablePermits is 2 before the pool is
				// shut down.
				while (mCompressionSem.availablePermits() != mNumCompThread)
					TimeUnit.MILLISECONDS.sleep(300);
				mCompressThreadPool.shutdownNow();
			} catch (Exception e) {
				Log.e("AWSENDER", mDebugTag
						+ "Cannot acquire semaphore waiting on bitmap compression");
			}

			if (mBitmap != null) {
				mBitmap.getBitmap().recycle();
			}

			Log.i("AWSENDER", mDebugTag + "Done "
					+ String.valueOf(p) + "/" + String.valueOf(mCptNumPages)
					+ " pages. elapsed(ms):"
					+ (SystemClock.uptimeMillis() - start) + " isCancel: "
					+ mCancelled);

			if (!result || mCancelled) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Cancelled runs get no onDone call from here.
			if (!mCancelled && mListener != null) {
				mListener.onDone(mPath, result);
			}

			if (mPage != null) {
				mPage.releasePage();
				mPage.destroyPage();
			}

			if (mBitmap != null) {
				mBitmap.getBitmap().recycle();
			}
		}

	}

	/**
	 * Also destroys the document at garbage collection; cleanup may first wait for the image task
	 * to finish.
	 */
	@Override
	protected void finalize() throws Throwable {
		cleanup();
		super.finalize();
	}

	/**
	 * Polls every 300 ms until GenerateImgsTask has finished before destroying the document, so
	 * the background loop never renders from a destroyed document. If the task was never started,
	 * the document is destroyed at once.
	 */
	private void cleanup() {
		Log.d("AWSENDER",
				mDebugTag + "cleanup start destroy doc");
		if (mDoc != null) {
			while (imgTask != null
					&& imgTask.getStatus() != AsyncTask.Status.FINISHED) {
				try {
					TimeUnit.MILLISECONDS.sleep(300);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			mDoc.destroyDoc();
		}

		Log.d("AWSENDER",
				mDebugTag + "cleanup destroy doc done");
	};
}
