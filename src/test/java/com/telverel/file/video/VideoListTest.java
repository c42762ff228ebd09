/*
 * Checks the video folder list against the media store: with no videos it shows a reminder and
 * closes; with videos it lists each folder and its count, leaving out a dot folder and a folder
 * holding .nomedia; a chosen folder lists only its own videos, and a file of no known format shows
 * 00:00:00.
 */
package com.telverel.file.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telverel.file.PhoneMediaStore;
import com.telverel.mirrorop.presenter.AppTestSupport;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop.presenter.WP_MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoListTest {

	@Test
	public void foldersSkipHiddenPlacesAndAFolderListsOnlyItsOwnVideos() throws Exception {
		VideoJobsTest.phone();
		WP_MainActivity main = AppTestSupport.launch();

		// With no video on the phone the folder list closes with a reminder.
		VideoJobsTest.clickHomeIcon(main, "Video");
		String none = main.getString(R.string.STR_IDX_NO_DOC_IN_DEVICE);
		// The reminder is the latest alert dialog's message, and screen 12 closes behind it.
		assertTrue(AppTestSupport.waitFor(() -> none.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 10000));
		assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.screen(main, 12) == null, 5000));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		VideoJobsTest.addVideo("Movies/Trip/", "clip.mp4", 75);
		VideoJobsTest.addVideo("Movies/Trip/", "old.avi", 0);
		VideoJobsTest.addVideo("Movies/Trip2/", "other.mp4", 5);
		VideoJobsTest.addVideo("Movies/.private/", "secret.mp4", 5);
		VideoJobsTest.addVideo("Movies/Hidden/", "kept.mp4", 5);
		// .nomedia goes into the Files collection, not the video one, and createNewFile puts the
		// empty file on disk.
		PhoneMediaStore.add(android.provider.MediaStore.Files.getContentUri("external"), "Movies/Hidden/", ".nomedia")
				.createNewFile();

		// A dot folder and a folder holding .nomedia are hidden from the folder list.
		VideoJobsTest.clickHomeIcon(main, "Video");
		ListView folders = VideoJobsTest.list(AppTestSupport.waitForScreen(main, 12));
		assertTrue(AppTestSupport.waitFor(() -> folders.getAdapter() != null, 10000));
		// Each row is the folder name and its count joined by a space: Trip holds clip.mp4 and
		// old.avi, Trip2 holds other.mp4.
		assertEquals(List.of("Trip 2", "Trip2 1"), rows(folders, com.artifex.solib.R.id.text, R.id.count));
		folders.performItemClick(null, 0, 0);

		// Trip lists its two videos, not Trip2's; a file of no known format shows no duration.
		ListView videos = VideoJobsTest.list(AppTestSupport.waitForScreen(main, 13));
		assertTrue(AppTestSupport.waitFor(() -> videos.getAdapter() != null, 10000));
		// old.avi was written with 0 seconds, so its row reads 00:00:00.
		assertEquals(List.of("clip 00:01:15", "old 00:00:00"), rows(videos, R.id.tv_thumbnail_title, R.id.tv_thumbnail_info));
		// Opening a folder closes the folder dialog.
		assertNull(AppTestSupport.screen(main, 12));
	}

	private static List<String> rows(ListView list, int name, int info) {
		List<String> rows = new ArrayList<>();
		// Rows come from the adapter with no view to reuse, so every item is read, not just those
		// on screen.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(name)).getText() + " " + ((TextView) row.findViewById(info)).getText());
		}
		return rows;
	}
}
