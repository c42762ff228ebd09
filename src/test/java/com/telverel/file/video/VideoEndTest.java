package com.telverel.file.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telverel.mirrorop.presenter.AppTestSupport;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop.presenter.WP_MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import standin.receiver.DlnaRenderer;
import standin.receiver.Receiver;

/** Alone in its class: it logs in, and the receiver search keeps the first main activity for the process. */
@RunWith(RobolectricTestRunner.class)
public class VideoEndTest {

	private Receiver mReceiver;
	private DlnaRenderer mRenderer;
	private final PrintStream mOut = System.out;
	private final ByteArrayOutputStream mPrinted = new ByteArrayOutputStream();

	@After
	public void tearDown() {
		System.setOut(mOut);
		if (mRenderer != null)
			mRenderer.stop();
		if (mReceiver != null)
			mReceiver.stop();
	}

	@Test
	public void aVideoPlayedToItsEndLeavesTheViewStoppedAndPlaysAgainFromTheStart() throws Exception {
		VideoJobsTest.phone();
		VideoJobsTest.addVideo("Movies/Short/", "short.mp4", 2);
		System.setOut(new PrintStream(mPrinted, true));
		mReceiver = new Receiver("Room", "", 0, Files.createTempDirectory("rx").toFile()).start();
		System.setProperty("standin.receiver.port", String.valueOf(mReceiver.getPort()));
		mRenderer = DlnaRenderer.start(0);
		System.setProperty("com.telverel.dlna.port", String.valueOf(mRenderer.getPort()));
		WP_MainActivity main = AppTestSupport.launch();

		VitaliVideoViewFragment video = VideoJobsTest.openVideo(main, "00:00:02");
		VideoJobsTest.logInAndPlay(main);
		assertTrue(AppTestSupport.waitFor(() -> mPrinted.toString().contains("dlna: end"), 15000));
		assertTrue(AppTestSupport.waitFor(() -> !main.findViewById(R.id.play).isSelected(), 5000));
		assertEquals("00:00:00", VideoJobsTest.text(video, R.id.tv_video_time));

		// Play now starts the video afresh rather than toggling a pause.
		main.findViewById(R.id.play).performClick();
		assertTrue(AppTestSupport.waitFor(() -> mPrinted.toString().split("dlna: play ").length == 3, 10000));
		assertEquals("PLAYING", mRenderer.getState());
	}
}
