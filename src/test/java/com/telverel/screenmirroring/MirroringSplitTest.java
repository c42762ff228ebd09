/*
 * Tests a quadrant-splitting receiver (protocol 10) from the mirroring screen. Refusing the
 * capture request must stop the share, with the receiver told and the client status back at stop.
 * Choosing the top-right quadrant with H.264 then brings up a warning dialog, and confirming it
 * starts the share with one more layout entry. After that, the test rotates the default display
 * and checks that no new layout or share follows. The test relies on MirroringJobsTest's
 * openMirroring and captureRequest helpers.
 */
package com.telverel.screenmirroring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.view.Surface;
import android.widget.TextView;

import com.telverel.mirrorop.presenter.AppTestSupport;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop.presenter.ReceiverRule;
import com.telverel.mirrorop.presenter.WP_MainActivity;
import com.telverel.screenmirroring.wps.OrientationManager;
import com.telverel.wpstool.WPSClientAdapter;
import com.telverel.wpstool.WPSManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

import java.util.Arrays;

import standin.receiver.Receiver;

/** A receiver that splits its screen into quadrants (protocol 10): refusing the capture, a quadrant with H.264, turning the phone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MirroringSplitTest {

	@Rule
	public ReceiverRule receiverRule = new ReceiverRule();

	@Test
	public void refusingTheCaptureStopsAndAQuadrantIsOfferedFullScreenForH264() throws Exception {
		// The protocol value 10 makes this a receiver that splits its screen, so the split option
		// and the H.264 warning can appear.
		Receiver receiver = receiverRule.start("Boardroom", "", 10);
		WP_MainActivity main = AppTestSupport.launch();
		MirroringJobsTest.openMirroring(main);
		main.findViewById(R.id.play).performClick();
		receiverRule.login(main);
		ShadowActivity.IntentForResult capture = MirroringJobsTest.captureRequest(main);
		// The user refuses: the receiver is told to stop and play is offered again.
		shadowOf(main).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
		// Only "stop: " is matched, without a sender name.
		assertTrue(AppTestSupport.waitFor(() -> receiverRule.getPrinted().contains("stop: "), 5000));
		// The client's status is read from the WPSClientAdapter singleton; STATUS_STOP is what
		// lets play be pressed again.
		assertTrue(AppTestSupport.waitFor(() -> WPSClientAdapter.getInstance(main).getStatus() == WPSManager.STATUS.STATUS_STOP, 5000));

		main.findViewById(R.id.split_option).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.TopRightLayout).performClick();
		AppTestSupport.idle();
		main.findViewById(R.id.play).performClick();
		// The support-library AlertDialog is the type checked for, so an android.app dialog shown
		// at this point would not end the wait.
		assertTrue(AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000));
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.STR_IDX_CANT_SUPPORT_H264_SPLIT_SCREEN),
				((TextView) warning.findViewById(android.R.id.message)).getText().toString());
		// Before the warning is confirmed, the receiver holds a single layout entry, so choosing
		// the quadrant alone sends no layout.
		assertEquals(1, receiver.getLayouts().size());
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppTestSupport.waitFor(() -> receiver.getSharingCount() == 1, 5000));
		// Confirming adds a second entry; its value 0 differs from the top-right quadrant that was
		// picked from the split dialog.
		assertEquals(Arrays.asList(-128, 0), receiver.getLayouts());
		// After the warning is confirmed, a fresh capture request (code 1119) must have been made.
		MirroringJobsTest.captureRequest(main);

		// Turning the phone: the projection follows the display itself, so nothing is started again.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		// Setting ROTATION_90 on the shadow display makes OrientationManager report 270 degrees.
		assertTrue(AppTestSupport.waitFor(() -> OrientationManager.getCurrentDegree() == 270, 5000));
		// The result is ignored: this only lets 500 ms pass so that any layout or restart caused
		// by the turn could arrive before the counts are checked.
		AppTestSupport.waitFor(() -> false, 500);
		// Still two entries and one sharer, so the turn sent no layout and started nothing again.
		assertEquals(2, receiver.getLayouts().size());
		assertEquals(1, receiver.getSharingCount());
	}
}
