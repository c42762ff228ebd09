package com.telverel.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.telverel.mirrorop.presenter.AppTestSupport;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop.presenter.WP_MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

import standin.receiver.Receiver;

/** Alone in its class: the receiver search keeps the first main activity for the process. */
@RunWith(RobolectricTestRunner.class)
public class BrowserPlayTest {

	private Receiver mReceiver;

	@After
	public void tearDown() {
		if (mReceiver != null)
			mReceiver.stop();
	}

	@Test
	public void playSendsThePageToTheReceiverPausedWhileTheFingerIsOnIt() throws Exception {
		mReceiver = new Receiver("Boardroom", "1234", 0, Files.createTempDirectory("rx").toFile()).start();
		System.setProperty("standin.receiver.port", String.valueOf(mReceiver.getPort()));
		WP_MainActivity main = AppTestSupport.launch();
		BrowserJobsTest.Page page = BrowserJobsTest.openBrowser(main);
		BrowserJobsTest.type(main, page, "127.0.0.1:8080/agenda.html");

		// Play while not connected opens the receiver list; the typed address and code log in,
		// and the page starts playing on its own.
		main.findViewById(R.id.play).performClick();
		DialogFragment list = (DialogFragment) AppTestSupport.waitForScreen(main, 20);
		EditText address = (EditText) list.getDialog().findViewById(R.id.manual_input);
		address.setText("127.0.0.1");
		// The keyboard's action key sends the action the field declares.
		address.onEditorAction(address.getImeOptions() & EditorInfo.IME_MASK_ACTION);
		View keypad = list.getDialog().findViewById(R.id.passcode_layout);
		assertTrue(AppTestSupport.waitFor(() -> keypad.getVisibility() == View.VISIBLE, 15000));
		for (int key : new int[] { R.id.btn_passcode1, R.id.btn_passcode2, R.id.btn_passcode3, R.id.btn_passcode4,
				R.id.btn_passcode_enter })
			list.getDialog().findViewById(key).performClick();
		assertTrue(AppTestSupport.waitFor(() -> mReceiver.getFrameCount() >= 3, 30000));
		assertEquals(1, mReceiver.getLoginCount());
		assertEquals(15, main.getCurrentFragmentID());
		assertNotNull(BitmapFactory.decodeFile(mReceiver.getLastFrame().getPath()));

		// A finger on the page pauses the frames; they start again a second after it is lifted.
		BrowserJobsTest.touch(page.view, MotionEvent.ACTION_DOWN, 50, 50);
		AppTestSupport.waitFor(() -> false, 1000);
		int paused = mReceiver.getFrameCount();
		AppTestSupport.waitFor(() -> false, 1000);
		assertEquals(paused, mReceiver.getFrameCount());
		BrowserJobsTest.touch(page.view, MotionEvent.ACTION_UP, 50, 50);
		for (int i = 0; i < 5; i++)
			AppTestSupport.idle();
		assertEquals(paused, mReceiver.getFrameCount());
		assertTrue(AppTestSupport.waitFor(() -> mReceiver.getFrameCount() > paused + 2, 15000));
	}
}
