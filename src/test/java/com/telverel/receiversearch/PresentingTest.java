package com.telverel.receiversearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telverel.mirrorop.presenter.AppTestSupport;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop.presenter.WP_MainActivity;
import com.telverel.wpstool.WPSManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.receiver.Receiver;

/** A photo presented from the footer to a layout (protocol 30) receiver whose code has letters. */
@RunWith(RobolectricTestRunner.class)
public class PresentingTest extends ReceiverSession {

	@Test
	public void playAndTheReceiverStartAndStopFramesAndTheLayoutDialogChangesTheLayout() throws Exception {
		Receiver receiver = receiverRule.start("Room", "Blue7", 30);
		WP_MainActivity main = openPhoto();

		// The code is not digits, so a dialog asks for it. Logged in, the list closes and the photo goes out.
		playAndTapReceiver(main);
		assertTrue(AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.login_pwd) != null, 15000));
		AlertDialog codeDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Room", ((TextView) codeDialog.findViewById(R.id.receiver_login_SSID)).getText().toString());
		((EditText) codeDialog.findViewById(R.id.login_pwd)).setText("Blue7");
		codeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(printed("frame 1: 1920x1080 JPEG"));
		assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.screen(main, 20) == null, 5000));
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(receiver.getLastFrame().getPath(), size);
		assertEquals("1920x1080", size.outWidth + "x" + size.outHeight);
		assertTrue(AppTestSupport.waitFor(() -> status(main) == WPSManager.STATUS.STATUS_PLAY_IMAGE, 5000));

		View play = main.findViewById(R.id.play);
		play.performClick();
		assertTrue(printed("stop: robolectric"));
		assertEquals(WPSManager.STATUS.STATUS_STOP, status(main));

		// The receiver asks for the photo in full screen, then stops it.
		assertEquals(1, receiver.requestStart(0));
		assertTrue(printed("frame 2: 1920x1080 JPEG"));
		assertTrue(AppTestSupport.waitFor(() -> status(main) == WPSManager.STATUS.STATUS_PLAY_IMAGE, 5000));
		// (A stop within a second of the app's own stop is taken for its echo and dropped.)
		AppTestSupport.waitFor(() -> false, 1000);
		receiver.requestStop();
		assertTrue(AppTestSupport.waitFor(() -> status(main) == WPSManager.STATUS.STATUS_STOP, 5000));

		// Started from the footer again; the layout dialog switches the receiver to auto layout.
		play.performClick();
		assertTrue(printed("frame 3: 1920x1080 JPEG"));
		main.findViewById(R.id.layout_option).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.AutoLayout).performClick();
		assertTrue(printed("layout: auto layout (robolectric)"));
		assertEquals(Arrays.asList(-128, 0, 0, -128), receiver.getLayouts());

		// The receiver drops the connection: the app says so and is disconnected.
		receiver.disconnectAll();
		assertTrue(AppTestSupport.waitFor(() -> status(main) == WPSManager.STATUS.STATUS_DISCONNECTED, 5000));
		assertTrue(AppTestSupport.waitFor(() -> main.getString(R.string.STR_IDX_CONNECTION_CLOSE)
				.equals(ShadowToast.getTextOfLatestToast()), 5000));
	}
}
