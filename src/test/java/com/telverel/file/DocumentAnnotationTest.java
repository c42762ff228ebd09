/*
 * Drives annotation over a page presented to a receiver that ReceiverRule starts. A text file and
 * a three-page PDF are placed in PhoneMediaStore and opened through the file tests' helpers, and
 * the test waits for the page images to be exported before logging in. Each drawing action is
 * paired with a check on the next frame the receiver saves, by counting cyan pixels, and with the
 * alpha of MyPaintingView's own bitmap. The second test replays a two-finger swipe and expects the
 * viewer to move from page 0 to page 1.
 */
package com.telverel.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.telverel.annotation.MyPaintingView;
import com.telverel.mirrorop.presenter.AppTestSupport;
import com.telverel.mirrorop.presenter.MOPGlobal;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop.presenter.ReceiverRule;
import com.telverel.mirrorop.presenter.WP_MainActivity;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.IntPredicate;

import standin.receiver.Receiver;

/** Annotation over a presented document page: palette, strokes, eraser, clear, save, exit. */
@RunWith(RobolectricTestRunner.class)
public class DocumentAnnotationTest {

	@Rule
	public ReceiverRule receiverRule = new ReceiverRule();
	/**
	 * Set at the start of each test and read by sends() to wait for and decode frames.
	 */
	private Receiver mReceiver;
	private WP_MainActivity mMain;

	@Test
	public void aTextPageIsAnnotatedSentAndSaved() throws Exception {
		mReceiver = receiverRule.start("Boardroom", "", 30);
		PhoneMediaStore.install();
		Files.write(PhoneMediaStore.add(DocumentJobsTest.FILES, "Documents/Talks/", "notes.txt").toPath(), "Agenda\n".getBytes("UTF-8"));
		mMain = AppTestSupport.launch();
		DocumentJobsTest.openDocument(mMain, "notes", 1);
		File page0 = new File(MOPGlobal.OfficePlayFolder, "page-0000.jpg");
		assertTrue(AppTestSupport.waitFor(() -> page0.length() > 0, 20000));
		// The one text page comes out portrait and exactly 1080 px high.
		assertEquals("763x1080", DocumentJobsTest.size(page0));
		// The first frame after login must hold no cyan, so every later cyan count can only come
		// from drawing.
		sends(() -> DocumentJobsTest.login(mMain, receiverRule), cyan -> cyan == 0);

		// Blue (drawn cyan), the largest size and the one-stroke pen are kept by PaletteConfig.
		click(R.id.annotation_btn, R.id.palette_color, R.id.palette_blue, R.id.palette_size, R.id.palette_size_3,
				R.id.palette_pencil, R.id.pencil_1);
		SharedPreferences palette = mMain.getSharedPreferences("Presenter-Pref", 0);
		// The three palette choices are persisted in Presenter-Pref; these are the values written
		// for blue, size 3 and the one-stroke pen.
		assertEquals(1005, palette.getInt("color", 0));
		assertEquals(3, palette.getInt("strokesize", 0));
		assertEquals(1, palette.getInt("pen_or_eraser", -1));

		// Each stroke sends the annotated page; a one-stroke pen wipes the stroke before.
		MyPaintingView paint = MyPaintingView.getInstance(mMain);
		sends(() -> stroke(paint, 0.3f), cyan -> cyan > 0);
		// The second stroke's cyan count is kept as the baseline for the eraser check below.
		int drawn = sends(() -> stroke(paint, 0.5f), cyan -> cyan > 0);
		// alpha() samples the centre column, which every stroke crosses between 20% and 80% of the
		// width; 0 at height 0.3 shows the first stroke was wiped.
		assertEquals(0, alpha(paint, 0.3f));
		assertEquals(255, alpha(paint, 0.5f));

		// The eraser rubs it out (all but its anti-aliased rim); the highlighter draws half
		// transparent; clear wipes everything. Each sends the page as it then is.
		click(R.id.palette_eraser);
		// Under a tenth of the earlier count leaves room for the eraser's rim; with 400 cyan
		// samples drawn, fewer than 40 may remain.
		sends(() -> stroke(paint, 0.5f), cyan -> cyan < drawn / 10);
		assertEquals(0, alpha(paint, 0.5f));
		click(R.id.palette_pencil, R.id.highlighter);
		sends(() -> stroke(paint, 0.5f), cyan -> cyan > 0);
		// 128 of 255 is the highlighter's half transparency, read from the bitmap's alpha.
		assertEquals(128, alpha(paint, 0.5f));
		sends(() -> click(R.id.palette_clear), cyan -> cyan == 0);

		// Saved: a JPEG of the annotated page in the annotation folder, announced as a new picture.
		click(R.id.palette_pencil, R.id.pencil);
		sends(() -> stroke(paint, 0.5f), cyan -> cyan > 0);
		click(R.id.palette_save);
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The save is announced by broadcast, so the test waits up to 10 s for the first recorded
		// one.
		assertTrue(AppTestSupport.waitFor(() -> !broadcasts.isEmpty(), 10000));
		assertEquals(Camera.ACTION_NEW_PICTURE, broadcasts.get(0).getAction());
		// The broadcast's data URI is resolved through the content resolver to its _data column,
		// which holds the saved file's path.
		try (Cursor c = mMain.getContentResolver().query(broadcasts.get(0).getData(), new String[] { "_data" }, null, null, null)) {
			c.moveToFirst();
			File saved = new File(c.getString(0));
			assertEquals(new File(MOPGlobal.MyAnnotationFolder), saved.getParentFile());
			assertTrue(cyan(DocumentJobsTest.decode(saved)) > 0);
		}

		// Exit leaves annotation and sends the page without the drawing.
		sends(() -> click(R.id.palette_exit), cyan -> cyan == 0);
		assertEquals(View.GONE, mMain.findViewById(R.id.DrawingLayout).getVisibility());
	}

	@Test
	public void aTwoFingerSwipeOverTheAnnotationTurnsToTheNextPage() throws Exception {
		mReceiver = receiverRule.start("Boardroom", "", 30);
		PhoneMediaStore.install();
		// Three blank pages give page 0 a next page, and page-0002 appearing shows the export has
		// finished.
		try (PDDocument document = new PDDocument()) {
			for (int i = 0; i < 3; i++)
				document.addPage(new PDPage());
			document.save(PhoneMediaStore.add(DocumentJobsTest.FILES, "Documents/Talks/", "plan.pdf"));
		}
		mMain = AppTestSupport.launch();
		DocViewerFragment viewer = DocumentJobsTest.openDocument(mMain, "plan", 1);
		File page2 = new File(MOPGlobal.OfficePlayFolder, "page-0002.jpg");
		assertTrue(AppTestSupport.waitFor(() -> page2.length() > 0, 20000));
		DocumentJobsTest.login(mMain, receiverRule);
		// With annotation on, the swipe is dispatched to the painting view.
		click(R.id.annotation_btn);
		assertEquals(0, viewer.m_nPlayingPhotoIdx);

		// Two fingers land side by side and move left together by 75 px, then lift.
		MyPaintingView paint = MyPaintingView.getInstance(mMain);
		// The first finger starts at 60% of the width and mid-height; the second rides 100 px to
		// its right throughout.
		float x = paint.getWidth() * 0.6f, y = paint.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		paint.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// ACTION_POINTER_DOWN with pointer index 1 shifted into the action marks the second finger
		// landing after the single ACTION_DOWN, as on a real screen.
		paint.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y));
		// Five moves, 10 ms apart, each 15 px further left: 5 × 15 = 75 px in 50 ms.
		for (int i = 1; i <= 5; i++)
			paint.dispatchTouchEvent(twoFingers(t + 10 * i, MotionEvent.ACTION_MOVE, x - 15 * i, y));
		// The second finger lifts at 60 ms and the first at 70 ms with ACTION_UP, which ends the
		// gesture.
		paint.dispatchTouchEvent(twoFingers(t + 60, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 75, y));
		paint.dispatchTouchEvent(MotionEvent.obtain(t, t + 70, MotionEvent.ACTION_UP, x - 75, y, 0));
		AppTestSupport.idle();
		// Idling lets the page change run before the index is read.
		assertEquals(1, viewer.m_nPlayingPhotoIdx);
	}

	/** An event of two pointers, the second 100 px right of the first. */
	private static MotionEvent twoFingers(long time, int action, float x, float y) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Pointer ids 0 and 1 match their indices, which the pointer index in
			// ACTION_POINTER_DOWN and ACTION_POINTER_UP refers to.
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = x + 100 * i;
			coords[i].y = y;
		}
		// After the coords come meta state 0, button state 0, x and y precision 1, device 0, edge
		// flags 0, source 0 and flags 0; down time equals event time.
		return MotionEvent.obtain(time, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private void click(int... ids) {
		for (int id : ids) {
			mMain.findViewById(id).performClick();
			// Idling after each click lets the UI settle before the next id is looked up, since
			// one click can bring up the view the next id belongs to.
			AppTestSupport.idle();
		}
	}

	/** Does action, waits for a new frame whose cyan (the palette's blue) pixels are as expected, returns their number. */
	private int sends(Runnable action, IntPredicate expected) {
		// sendAfter notes the frame count before the action, so only a frame saved afterwards can
		// pass.
		DocumentJobsTest.sendAfter(mReceiver, action, frame -> expected.test(cyan(frame)));
		// The last frame is decoded again for the count, which may come from a frame newer than
		// the one that passed the check.
		return cyan(DocumentJobsTest.decode(mReceiver.getLastFrame()));
	}

	private static int cyan(Bitmap image) {
		// Cyan means green and blue each exceed red by more than 60: (0, 200, 220) counts, while
		// white or grey never does; count() samples every fourth row and column.
		return DocumentJobsTest.count(image, c -> Color.green(c) - Color.red(c) > 60 && Color.blue(c) - Color.red(c) > 60);
	}

	private static int alpha(MyPaintingView paint, float height) {
		// Samples the centre column at the given fraction of the height, where a stroke at that
		// fraction passes.
		return Color.alpha(paint.getBitmap().getPixel(paint.getWidth() / 2, (int) (paint.getHeight() * height)));
	}

	private static void stroke(View view, float height) {
		DocumentJobsTest.stroke(view, height);
	}
}
