/*
 * Tests the mirroring settings and the mirroring screen. The single test picks a resolution and a
 * quality in the mirroring settings, goes back to home, and starts mirroring. It then checks the
 * size and codec the receiver is told, grants the screen capture, and stops again. openMirroring
 * and captureRequest are package-level helpers, and MirroringSplitTest uses them too: the first
 * needs the home screen, and the second needs play to have been pressed and the login to be done.
 * The ReceiverRule field supplies the receiver and its printed log to each test.
 */
package com.telverel.screenmirroring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.telverel.mirrorop.presenter.AppTestSupport;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop.presenter.ReceiverRule;
import com.telverel.mirrorop.presenter.WP_MainActivity;
import com.telverel.setting.SettingsTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.receiver.Receiver;

/**
 * Mirroring settings (21) and the mirroring screen (4) on a 1080 x 1920 phone, sending to a 1920 x 1080
 * receiver. Robolectric's MediaProjectionManager gives no projection for a granted capture request, so
 * no screen frames or thumbnails can follow here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MirroringJobsTest {

	/**
	 * Each test starts its receiver through this rule and reads what the receiver printed from it.
	 */
	@Rule
	public ReceiverRule receiverRule = new ReceiverRule();

	@Test
	public void theChosenSettingsSizeTheMirroringWhichAsksForTheScreenAndStartsAtTheReceiver() throws Exception {
		Receiver receiver = receiverRule.start("Boardroom", "", 30);
		WP_MainActivity main = AppTestSupport.launch();
		PreferenceFragment settings = SettingsTest.openSettings(main);
		SettingsTest.click(settings, "screen_mirroring");
		// Tapping the screen_mirroring row leads to screen 21; waitForScreen returns it so its
		// preferences can be read.
		PreferenceFragment mirroring = (PreferenceFragment) AppTestSupport.waitForScreen(main, 21);
		String quality = main.getString(R.string.PREF_SCREEN_MIRRORING_QUALITY);
		String resolution = main.getString(R.string.PREF_SCREEN_MIRRORING_MAX_RESOLUTION);
		// Without system-level mirroring only these two are offered.
		assertEquals(2, mirroring.getPreferenceScreen().getPreferenceCount());
		// Unset, both show what the mirroring reads then.
		assertEquals("High", mirroring.findPreference(quality).getSummary());
		assertEquals("High", mirroring.findPreference(resolution).getSummary());
		// Resolution index 3 must read "Low" and quality index 0 must read "Best", so the two
		// lists are not in the same order.
		pick(mirroring, resolution, 3);
		pick(mirroring, quality, 0);
		// The picks are stored as ints under the preference keys themselves; the default of -1
		// makes the check fail if nothing was stored.
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(main).getInt(resolution, -1));
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(main).getInt(quality, -1));
		assertEquals("Low", mirroring.findPreference(resolution).getSummary());
		assertEquals("Best", mirroring.findPreference(quality).getSummary());

		// Two back presses leave the mirroring settings and then the settings screen;
		// openMirroring asserts that screen 3 is current before it looks for the icons.
		main.onBackPressed();
		main.onBackPressed();
		openMirroring(main);
		main.findViewById(R.id.play).performClick();
		// The login is done after play, and the start line is looked for only once the receiver
		// counts one sharer.
		receiverRule.login(main);
		// Low is 480 lines, at the receiver's 16:9, in H.264.
		assertTrue(AppTestSupport.waitFor(() -> receiver.getSharingCount() == 1, 10000));
		// The printed log is the failure message, so a wrong size or codec shows everything the
		// receiver saw.
		assertTrue(receiverRule.getPrinted(), receiverRule.getPrinted().contains("start: robolectric, 832x480, auto layout, codec 7"));
		ShadowActivity.IntentForResult capture = captureRequest(main);
		// The user allows it; this host's MediaProjectionManager has no projection to give.
		shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
		// Granting with an empty Intent gives no projection here, so the app's failure toast is
		// the last observable step of the start.
		assertTrue(AppTestSupport.waitFor(() -> "Failed to start media projection.".equals(ShadowToast.getTextOfLatestToast()), 5000));

		// A second tap on play while sharing stops it: the sharing count falls to 0 and the
		// receiver prints a stop line.
		main.findViewById(R.id.play).performClick();
		assertTrue(AppTestSupport.waitFor(() -> receiver.getSharingCount() == 0, 5000));
		assertTrue(receiverRule.getPrinted().contains("stop: robolectric"));
	}

	/**
	 * Taps the icon described as "ScreenMirroring" among home's function icons, then waits for
	 * screen 4. It asserts first that screen 3 is current, because the icons are looked up in that
	 * screen's layout.
	 */
	static void openMirroring(WP_MainActivity main) {
		AppTestSupport.idle();
		assertEquals(3, main.getCurrentFragmentID());
		RelativeLayout icons = (RelativeLayout) main.findViewById(R.id.home_function_layout);
		for (int i = 0; i < icons.getChildCount(); i++) {
			View icon = icons.getChildAt(i);
			// The loop does not stop at a match, so every icon with that description is clicked;
			// waitForScreen then fails the test if none opened screen 4.
			if ("ScreenMirroring".equals(String.valueOf(icon.getContentDescription())))
				icon.performClick();
		}
		assertNotNull(AppTestSupport.waitForScreen(main, 4));
	}

	/** The screen capture request (1119) the mirroring makes, among the activities started. */
	static ShadowActivity.IntentForResult captureRequest(WP_MainActivity main) {
		// A one-slot array lets the polling lambda hand the matching request back, since the
		// lambda can only capture an effectively final local.
		ShadowActivity.IntentForResult[] capture = new ShadowActivity.IntentForResult[1];
		assertTrue(AppTestSupport.waitFor(() -> {
			// Each poll takes the next started activity off the queue, so any requests with other
			// codes started before it are dropped.
			capture[0] = shadowOf(main).getNextStartedActivityForResult();
			return capture[0] != null && capture[0].requestCode == 1119;
		}, 5000));
		// The platform's own capture intent is the reference: matching its component shows the app
		// asked for the system capture dialog and not some other activity.
		Intent platform = ((MediaProjectionManager) main.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent();
		assertEquals(platform.getComponent(), capture[0].intent.getComponent());
		return capture[0];
	}

	/** Taps the setting's row, then the row at index in the list it opens. */
	private static void pick(PreferenceFragment screen, String key, int index) {
		// Tapping the row opens an AlertDialog holding a screen_mirroring_list, which is read
		// through ShadowDialog.getLatestDialog.
		SettingsTest.click(screen, key);
		ListView list = (ListView) ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.screen_mirroring_list);
		// The index is passed both as the position and as the row id; the row view comes straight
		// from the adapter, as the list would build it.
		list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
		// The idle lets the dialog's choice reach the stored preference and the row summary before
		// the caller asserts on them.
		AppTestSupport.idle();
	}
}
