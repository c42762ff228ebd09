/*
 * Drives the video function against a receiver and a DLNA renderer: a clip stored through
 * PhoneMediaStore is reached from Home through its folder and list, then played, paused, resumed,
 * sought, turned up, muted and stopped. Each step is checked on both sides: the renderer's state
 * and the receiver's printed log, and the selection of the phone's buttons. The static helpers are
 * shared with VideoEndTest and VideoListTest; phone() must run before addVideo, and the videos are
 * added before the activity is launched.
 */
package com.telverel.file.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telverel.file.PhoneMediaStore;
import com.telverel.mirrorop.presenter.AppTestSupport;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop.presenter.ReceiverRule;
import com.telverel.mirrorop.presenter.WP_MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.boxes.iso14496.part12.FileTypeBox;
import org.mp4parser.boxes.iso14496.part12.FreeBox;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Date;

import standin.receiver.DlnaRenderer;

/** Alone in its class: it logs in, and the receiver search keeps the first main activity for the process. */
@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {

	@Rule
	public ReceiverRule receiverRule = new ReceiverRule();

	@Test
	public void aStoredVideoIsListedWithItsDurationAndPlaysOnTheReceiver() throws Exception {
		phone();
		File clip = addVideo("Movies/Trip/", "clip.mp4", 75);
		receiverRule.start("Room", "", 30);
		DlnaRenderer renderer = receiverRule.startRenderer();
		WP_MainActivity main = AppTestSupport.launch();

		VitaliVideoViewFragment video = openVideo(main, "00:01:15");
		assertEquals("clip.mp4", text(video, R.id.tv_video_title));
		assertEquals("/00:01:15", text(video, R.id.tv_video_duration));

		// Play while disconnected opens the receiver list; the address typed there logs in and the play follows.
		main.findViewById(R.id.play).performClick();
		ReceiverRule.enterAddress(main);
		assertTrue(AppTestSupport.waitFor(() -> "PLAYING".equals(renderer.getState()), 15000));
		// The renderer got the whole file, and the 75 s it reports comes from the movie header
		// that addVideo wrote.
		assertEquals(clip.length(), renderer.getBytesReceived());
		assertEquals(75, renderer.getDuration());
		assertTrue(receiverRule.getPrinted().contains("dlna: play " + renderer.getUri() + " " + clip.length() + " bytes"));
		assertTrue(AppTestSupport.waitFor(() -> main.findViewById(R.id.play).isSelected(), 5000));

		main.findViewById(R.id.pause).performClick();
		assertTrue(AppTestSupport.waitFor(() -> "PAUSED_PLAYBACK".equals(renderer.getState()), 5000));
		assertTrue(AppTestSupport.waitFor(() -> main.findViewById(R.id.pause).isSelected(), 5000));
		main.findViewById(R.id.pause).performClick();
		assertTrue(AppTestSupport.waitFor(() -> "PLAYING".equals(renderer.getState()), 5000));
		assertTrue(receiverRule.getPrinted().contains("dlna: pause\n") && receiverRule.getPrinted().contains("dlna: resume\n"));

		// The play bar dragged to 00:00:30, the footer volume bar to 70, then mute.
		SeekBar bar = (SeekBar) video.getView().findViewById(R.id.sb_play);
		// The drag is made only once the bar is enabled.
		assertTrue(AppTestSupport.waitFor(bar::isEnabled, 5000));
		drag(bar, 30);
		assertTrue(AppTestSupport.waitFor(() -> receiverRule.getPrinted().contains("dlna: seek 00:00:30"), 5000));
		assertTrue(renderer.getPosition() >= 30);
		drag((SeekBar) main.findViewById(R.id.volumn), 70);
		assertTrue(AppTestSupport.waitFor(() -> renderer.getVolume() == 70, 5000));
		main.findViewById(R.id.mute).performClick();
		assertTrue(AppTestSupport.waitFor(renderer::isMute, 5000));
		assertTrue(receiverRule.getPrinted().contains("dlna: volume 70\n") && receiverRule.getPrinted().contains("dlna: mute 1\n"));

		// Play again stops; back leaves the view and the phone stops serving the file.
		main.findViewById(R.id.play).performClick();
		assertTrue(AppTestSupport.waitFor(() -> receiverRule.getPrinted().contains("dlna: stop\n"), 5000));
		assertEquals("STOPPED", renderer.getState());
		// Stopping alone does not end serving: the address still answers 200 until back leaves the
		// view.
		assertTrue(served(renderer.getUri()));
		// Back is sent as a key down then a key up, as a press delivers it.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertNotNull(AppTestSupport.waitForScreen(main, 3));
		// Up to 5 s is allowed for the server to stop answering after the view is left.
		assertTrue(AppTestSupport.waitFor(() -> !served(renderer.getUri()), 5000));
	}

	/* Helpers shared by the video tests */

	/** A phone whose media store answers, and whose user put Video on Home (Setting → functions). */
	static void phone() {
		PhoneMediaStore.install();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("HomeList", "Document,Photo,Camera,Video").commit();
	}

	/** A video saved through the media store: an MP4 of the given length, or (seconds 0) bytes of no known format. */
	static File addVideo(String folder, String name, int seconds) throws IOException {
		File file = PhoneMediaStore.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, folder, name);
		// add has already made the parent folders, so the stream can create the file.
		try (FileOutputStream out = new FileOutputStream(file); FileChannel channel = out.getChannel()) {
			if (seconds > 0) {
				new FileTypeBox("isom", 0, Arrays.asList("isom", "mp41")).getBox(channel);
				MovieBox moov = new MovieBox();
				MovieHeaderBox mvhd = new MovieHeaderBox();
				mvhd.setCreationTime(new Date());
				mvhd.setModificationTime(new Date());
				// With a timescale of 1000 units per second, 75 seconds is stored as 75000, which
				// the app shows as 00:01:15.
				mvhd.setTimescale(1000);
				mvhd.setDuration(seconds * 1000L);
				moov.addBox(mvhd);
				moov.getBox(channel);
				// A free box of 40000 bytes follows the movie box, so the file holds more than the
				// headers.
				new FreeBox(40000).getBox(channel);
			} else {
				// Zeros carry no box header, so no duration can be read; VideoListTest shows such
				// a file listed with 00:00:00.
				out.write(new byte[4096]);
			}
		}
		return file;
	}

	/** Home → Video → the first folder → the first video, whose row shows duration; returns the video view. */
	static VitaliVideoViewFragment openVideo(WP_MainActivity main, String duration) {
		clickHomeIcon(main, "Video");
		// Screen 12 is the folder dialog, 13 the video list and 14 the video view.
		ListView folders = list(AppTestSupport.waitForScreen(main, 12));
		assertTrue(AppTestSupport.waitFor(() -> folders.getAdapter() != null, 10000));
		folders.performItemClick(null, 0, 0);

		ListView videos = list(AppTestSupport.waitForScreen(main, 13));
		assertTrue(AppTestSupport.waitFor(() -> videos.getAdapter() != null, 10000));
		// Row 0 is built straight from the adapter to read its duration text and thumbnail; it is
		// then passed as the clicked view.
		View row = videos.getAdapter().getView(0, null, videos);
		assertEquals(duration, ((TextView) row.findViewById(R.id.tv_thumbnail_info)).getText().toString());
		ImageView thumb = row.findViewById(R.id.img_thumbnail);
		// The thumbnail arrives later, so the test waits for it before opening the video.
		assertTrue(AppTestSupport.waitFor(() -> thumb.getDrawable() != null, 10000));
		videos.performItemClick(row, 0, 0);

		VitaliVideoViewFragment video = (VitaliVideoViewFragment) AppTestSupport.waitForScreen(main, 14);
		assertNotNull(video);
		assertTrue(AppTestSupport.waitFor(() -> !text(video, R.id.tv_video_duration).isEmpty(), 10000));
		return video;
	}

	static void clickHomeIcon(WP_MainActivity main, String title) {
		java.util.ArrayList<View> found = new java.util.ArrayList<>();
		// Android matches content descriptions case-insensitively by containment, and the first
		// match is clicked.
		main.findViewById(R.id.home_function_layout).findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		assertFalse("no home icon " + title, found.isEmpty());
		found.get(0).performClick();
	}

	static ListView list(android.app.Fragment dialog) {
		assertNotNull(dialog);
		return ((DialogFragment) dialog).getDialog().findViewById(R.id.listview);
	}

	static String text(VitaliVideoViewFragment video, int id) {
		return ((TextView) video.getView().findViewById(id)).getText().toString();
	}

	/** The user's drag of a seek bar to progress. */
	static void drag(SeekBar bar, int progress) {
		// The listener is called around setProgress as a touch drag would call it; setProgress
		// from code alone reports fromUser false.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		bar.setProgress(progress);
		listener.onStopTrackingTouch(bar);
		AppTestSupport.idle();
	}

	private static boolean served(String uri) {
		try {
			// Any IOException, such as a refused connection or the 2 s connect timeout, counts as
			// not served; any status but 200 does too.
			HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
			c.setConnectTimeout(2000);
			return c.getResponseCode() == 200;
		} catch (IOException e) {
			return false;
		}
	}
}
