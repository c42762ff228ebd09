package com.telverel.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;

import com.telverel.mirrorop.presenter.AppTestSupport;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop.presenter.ReceiverRule;
import com.telverel.mirrorop.presenter.WP_MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.receiver.Receiver;

/** Alone in its class: the receiver search keeps the first main activity for the process. */
@RunWith(RobolectricTestRunner.class)
public class BrowserPlayTest {

	@Rule
	public ReceiverRule receiverRule = new ReceiverRule();

	@Test
	public void playSendsThePageToTheReceiverPausedWhileTheFingerIsOnIt() throws Exception {
		Receiver receiver = receiverRule.start("Boardroom", "1234", 30);
		WP_MainActivity main = AppTestSupport.launch();
		BrowserJobsTest.Page page = BrowserJobsTest.openBrowser(main);
		BrowserJobsTest.type(main, page, "127.0.0.1:8080/agenda.html");

		// Play while not connected opens the receiver list; the typed address and code log in,
		// and the page starts playing on its own.
		main.findViewById(R.id.play).performClick();
		DialogFragment list = ReceiverRule.enterAddress(main);
		View keypad = list.getDialog().findViewById(R.id.passcode_layout);
		assertTrue(AppTestSupport.waitFor(() -> keypad.getVisibility() == View.VISIBLE, 15000));
		for (int key : new int[] { R.id.btn_passcode1, R.id.btn_passcode2, R.id.btn_passcode3, R.id.btn_passcode4,
				R.id.btn_passcode_enter })
			list.getDialog().findViewById(key).performClick();
		assertTrue(AppTestSupport.waitFor(() -> receiver.getFrameCount() >= 3, 30000));
		assertEquals(1, receiver.getLoginCount());
		assertEquals(15, main.getCurrentFragmentID());
		assertNotNull(BitmapFactory.decodeFile(receiver.getLastFrame().getPath()));

		// A finger on the page pauses the frames; they start again a second after it is lifted.
		BrowserJobsTest.touch(page.view, MotionEvent.ACTION_DOWN, 50, 50);
		AppTestSupport.waitFor(() -> false, 1000);
		int paused = receiver.getFrameCount();
		AppTestSupport.waitFor(() -> false, 1000);
		assertEquals(paused, receiver.getFrameCount());
		BrowserJobsTest.touch(page.view, MotionEvent.ACTION_UP, 50, 50);
		for (int i = 0; i < 5; i++)
			AppTestSupport.idle();
		assertEquals(paused, receiver.getFrameCount());
		assertTrue(AppTestSupport.waitFor(() -> receiver.getFrameCount() > paused + 2, 15000));

		// Stopped by the user, the page is sent again when the receiver asks for it.
		main.findViewById(R.id.play).performClick();
		assertTrue(AppTestSupport.waitFor(() -> receiverRule.getPrinted().contains("stop: robolectric"), 5000));
		int stopped = receiver.getFrameCount();
		assertEquals(1, receiver.requestStart(-128));
		assertTrue(receiverRule.getPrinted(), AppTestSupport.waitFor(() -> receiver.getFrameCount() > stopped + 2, 20000));
	}
}
