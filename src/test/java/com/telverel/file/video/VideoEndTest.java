/*
 * Checks that a video played on the DLNA renderer through to its end leaves the play button
 * unselected with the time back at 00:00:00, and that the next press of play starts a new play on
 * the renderer. It uses the VideoJobsTest helpers in order: phone() installs the media store
 * before addVideo inserts through it, and the receiver and renderer run before the activity is
 * launched.
 */
package com.telverel.file.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telverel.mirrorop.presenter.AppTestSupport;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop.presenter.ReceiverRule;
import com.telverel.mirrorop.presenter.WP_MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.receiver.DlnaRenderer;

/** Alone in its class: it logs in, and the receiver search keeps the first main activity for the process. */
@RunWith(RobolectricTestRunner.class)
public class VideoEndTest {

	@Rule
	public ReceiverRule receiverRule = new ReceiverRule();

	@Test
	public void aVideoPlayedToItsEndLeavesTheViewStoppedAndPlaysAgainFromTheStart() throws Exception {
		VideoJobsTest.phone();
		VideoJobsTest.addVideo("Movies/Short/", "short.mp4", 2);
		receiverRule.start("Room", "", 30);
		DlnaRenderer renderer = receiverRule.startRenderer();
		WP_MainActivity main = AppTestSupport.launch();

		VitaliVideoViewFragment video = VideoJobsTest.openVideo(main, "00:00:02");
		main.findViewById(R.id.play).performClick();
		ReceiverRule.enterAddress(main);
		assertTrue(AppTestSupport.waitFor(() -> receiverRule.getPrinted().contains("dlna: end"), 15000));
		assertTrue(AppTestSupport.waitFor(() -> !main.findViewById(R.id.play).isSelected(), 5000));
		assertEquals("00:00:00", VideoJobsTest.text(video, R.id.tv_video_time));

		// Play now starts the video afresh rather than toggling a pause.
		main.findViewById(R.id.play).performClick();
		// A split on "dlna: play " gives three parts when the log holds two play lines, the first
		// play and this fresh one, since each is followed by its address and leaves no trailing
		// empty part.
		assertTrue(AppTestSupport.waitFor(() -> receiverRule.getPrinted().split("dlna: play ").length == 3, 10000));
		assertEquals("PLAYING", renderer.getState());
	}
}
