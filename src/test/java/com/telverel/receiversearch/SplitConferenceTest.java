package com.telverel.receiversearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.telverel.mirrorop.presenter.AppTestSupport;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop.presenter.WP_MainActivity;
import com.telverel.wpstool.WPSManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import standin.receiver.Receiver;

/** A photo presented to a split (protocol 10) receiver that limits and controls who shares its screen. */
@RunWith(RobolectricTestRunner.class)
public class SplitConferenceTest extends ReceiverSession {

	@Test
	public void fullOrConferenceControlledReceiverRefusesAStartAndTheSplitDialogPicksAQuarter() throws Exception {
		Receiver receiver = receiverRule.start("Hall", "", 10);
		receiver.setMaxSharing(0);
		WP_MainActivity main = openPhoto();

		playAndTapReceiver(main);
		assertTrue(AppTestSupport.waitFor(() -> shown(main.getString(R.string.STR_IDX_DISPLAY_COMPOSITION_FULL)), 15000));
		assertTrue(printed("start refused, composition full: robolectric"));
		assertEquals(0, receiver.getFrameCount());
		assertEquals(WPSManager.STATUS.STATUS_STOP, status(main));

		// With room on the screen, play starts; the split dialog moves the photo to the top right quarter.
		receiver.setMaxSharing(4);
		View play = main.findViewById(R.id.play);
		play.performClick();
		assertTrue(printed("frame 1: 1920x1080"));
		main.findViewById(R.id.split_option).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.TopRightLayout).performClick();
		// A quarter of 1920 x 1080, each side rounded down to a multiple of 16.
		assertTrue(printed("start: robolectric, 960x528, quadrant 2"));
		assertTrue(printed("frame 2: 960x528"));
		assertEquals(Arrays.asList(-128, 2), receiver.getLayouts());

		// Under conference control the receiver refuses a start it did not ask for, and gets the photo when it asks.
		play.performClick();
		assertTrue(AppTestSupport.waitFor(() -> status(main) == WPSManager.STATUS.STATUS_STOP, 5000));
		receiver.setConferenceControl(true);
		play.performClick();
		assertTrue(AppTestSupport.waitFor(() -> shown(main.getString(R.string.STR_IDX_CONFERENCE_MODE)), 15000));
		assertTrue(printed("start refused, conference control: robolectric"));
		assertEquals(WPSManager.STATUS.STATUS_STOP, status(main));
		receiver.requestStart(0);
		assertTrue(printed("start: robolectric, 1920x1080, full screen"));
		assertTrue(printed("frame 3: 1920x1080"));
		assertTrue(AppTestSupport.waitFor(() -> status(main) == WPSManager.STATUS.STATUS_PLAY_IMAGE, 5000));
	}
}
