package com.telverel.file;

import static com.telverel.file.DocumentJobsTest.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.telverel.annotation.MyPaintingView;
import com.telverel.file.photo.PhotoListAdapter;
import com.telverel.mirrorop.presenter.AppTestSupport;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop.presenter.ReceiverRule;
import com.telverel.mirrorop.presenter.WP_MainActivity;
import com.telverel.zoomgallery.ZoomImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.Predicate;

import standin.receiver.Receiver;

/** Photos: folders from the media store, a folder's photos, the viewer presenting them. */
@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest {

	@Rule
	public ReceiverRule receiverRule = new ReceiverRule();
	private Receiver mReceiver;

	@Test
	public void photosAreListedSentOnPlayRotatedShownInTurnAndPickedAgain() throws Exception {
		mReceiver = receiverRule.start("Boardroom", "", 30);
		PhoneMediaStore.install();
		photo("Pictures/Trip/", "beach.jpg", 800, 400, Color.RED);
		photo("Pictures/Trip/", "hill.jpg", 400, 300, Color.BLUE);
		// A slide show interval under 5 s counts as 5 s.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(RuntimeEnvironment.getApplication().getString(R.string.PREF_IDX_SLIDE_SHOW_INTERVAL_TIME), "3").commit();
		WP_MainActivity main = AppTestSupport.launch();

		// The folder, then its photos, newest first.
		DocumentJobsTest.clickHomeIcon(main, "Photo");
		DocumentJobsTest.list(main, 6, 1).performItemClick(null, 0, 0);
		AbsListView photos = DocumentJobsTest.list(main, 7, 2);
		assertEquals("hill.jpg", ((PhotoListAdapter) photos.getAdapter()).getItem(0).name);
		photos.performItemClick(null, 0, 0);
		PhotoViewerFragment viewer = (PhotoViewerFragment) AppTestSupport.waitForScreen(main, 1);

		// Play sends the 4:3 blue photo (bands left and right); rotated a quarter turn it goes out
		// upright, narrower. (No swipe: Robolectric's looper can spin forever on the gallery's fling.)
		sendAfter(() -> DocumentJobsTest.login(main, receiverRule), at(100, 540, Color.BLACK).and(at(960, 540, Color.BLUE)));
		View gallery = viewer.getView().findViewById(R.id.zoom_gallery);
		// Rotated once the photo loader has settled: a decode still running would put the unrotated photo back in its cache.
		ImageLoader loader = viewer.getPhotoAdapter().imageLoader;
		AppTestSupport.waitFor(() -> loader.cache.containsValue(shown(gallery)), 5000);
		sendAfter(() -> main.findViewById(R.id.rotate).performClick(), at(400, 540, Color.BLACK).and(at(960, 540, Color.BLUE)));

		// The footer's slide-show button starts it: it moves on after 5 s to the 2:1 red photo (bands
		// above and below), and from the last photo back to the first.
		View slideShow = main.findViewById(R.id.slide_show);
		slideShow.performClick();
		int frames = mReceiver.getFrameCount();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4800));
		SystemClock.sleep(500);
		assertEquals(frames, mReceiver.getFrameCount());
		sendAfter(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)), at(100, 540, Color.RED).and(at(960, 20, Color.BLACK)));
		sendAfter(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000)), at(960, 540, Color.BLUE));

		// A second tap stops it; started again, annotating stops it; the drawing (red by default)
		// goes out over the photo.
		slideShow.performClick();
		assertFalse(viewer.isSlideShowMode());
		slideShow.performClick();
		assertTrue(viewer.isSlideShowMode());
		main.findViewById(R.id.annotation_btn).performClick();
		assertFalse(viewer.isSlideShowMode());
		// Stopping it drops the cached photos; the drawing starts once the photo shows again.
		AppTestSupport.waitFor(() -> shown(gallery) != null && !shown(gallery).isRecycled(), 5000);
		MyPaintingView paint = MyPaintingView.getInstance(main);
		sendAfter(() -> DocumentJobsTest.stroke(paint, 0.5f), frame -> DocumentJobsTest.count(frame, c -> Color.red(c) > 160) > 0);

		// The picker goes back to the photos of the folder, and back from there to the folders.
		main.findViewById(R.id.picker_label).performClick();
		DocumentJobsTest.list(main, 7, 2);
		((DialogFragment) AppTestSupport.screen(main, 7)).getDialog().findViewById(R.id.back).performClick();
		DocumentJobsTest.list(main, 6, 1);
	}

	private static Bitmap shown(View gallery) {
		return ((ZoomImageView) ((AdapterView<?>) gallery).getSelectedView().findViewById(com.artifex.solib.R.id.image)).getBitmap();
	}

	private void sendAfter(Runnable action, Predicate<Bitmap> shows) {
		DocumentJobsTest.sendAfter(mReceiver, action, shows);
	}

	public static File photo(String folder, String name, int width, int height, int colour) throws Exception {
		File file = PhoneMediaStore.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, folder, name);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}
}
