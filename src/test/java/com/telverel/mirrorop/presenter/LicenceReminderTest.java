/*
 * Calls the main activity's play-done callback directly, then moves the main looper's virtual
 * clock to see whether the unlicensed reminder dialog comes. Each test launches the app through
 * AppTestSupport, reports a start with onStartPlayImageDone, advances time around
 * MOPGlobal.TIME_REMINDER_IN_MS and looks for a showing alert titled with the reminder string. One
 * test leaves the photo viewer before the time is up, one gives the receiver a custom name that
 * counts as a bundle, and the last checks isLicenseBundle's matching case by case.
 */
package com.telverel.mirrorop.presenter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.telverel.mirrorop2sdk.util.BaseStationProperty;
import com.telverel.wpstool.WPSClientAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The reminder while presenting unlicensed, its cancelling, and the receivers that are exempt. */
@RunWith(RobolectricTestRunner.class)
public class LicenceReminderTest {

	/**
	 * A fresh folder per test holds the JPEG that the viewer test opens; it is deleted after each
	 * test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void presentingUnlicensedShowsTheReminderAfterItsTime() {
		WP_MainActivity main = AppTestSupport.launch();
		// A start that failed presents nothing, so no reminder comes.
		main.onStartPlayImageDone(false, null, -1);
		// Virtual time only, so nothing waits in real time; one second past the due time runs
		// every task posted up to then.
		advance(MOPGlobal.TIME_REMINDER_IN_MS + 1000);
		assertNull(reminder(main));

		main.onStartPlayImageDone(true, null, 0);
		AppTestSupport.idle();
		// The reminder is bracketed: absent 1000 ms before it is due, showing after 2000 ms more,
		// so it fires between TIME_REMINDER_IN_MS - 1000 and + 1000 after the successful start.
		advance(MOPGlobal.TIME_REMINDER_IN_MS - 1000);
		assertNull(reminder(main));
		advance(2000);
		AlertDialog reminder = reminder(main);
		assertNotNull("no reminder after " + MOPGlobal.TIME_REMINDER_IN_MS + " ms", reminder);
		assertTrue(reminder.isShowing());
		// The title check in reminder() picks the dialog; the message must also carry the
		// unlicensed-version text.
		assertTrue(shadowOf(reminder).getMessage().toString().contains(main.getString(R.string.STR_IDX_NONLICENSED_VERSION)));
	}

	@Test
	public void leavingTheViewerCancelsTheReminder() throws Exception {
		// A real 64 x 48 JPEG so the photo viewer (screen tag 1) has something to open.
		File jpeg = folder.newFile("photo.jpg");
		try (FileOutputStream out = new FileOutputStream(jpeg)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// launch(Intent) grants nothing by itself, so permissions come first.
		AppTestSupport.grantPermissions();
		WP_MainActivity main = AppTestSupport.launch(new Intent(Intent.ACTION_VIEW)
				.setDataAndType(Uri.fromFile(jpeg), "image/jpeg")
				.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName()));
		assertNotNull(AppTestSupport.waitForScreen(main, 1));
		main.onStartPlayImageDone(true, null, 0);
		AppTestSupport.idle();
		main.onBackPressed();
		AppTestSupport.idle();
		// The viewer is gone before time moves on, so a reminder timer armed by the start above
		// must have been cancelled for the next assertion to hold.
		assertNull(AppTestSupport.screen(main, 1));
		advance(MOPGlobal.TIME_REMINDER_IN_MS + 1000);
		assertNull(reminder(main));
	}

	@Test
	public void aBundleReceiverIsUsedWithoutTheReminder() {
		WP_MainActivity main = AppTestSupport.launch();
		WPSClientAdapter adapter = WPSClientAdapter.getInstance(main);
		// What the receiver reported at login.
		BaseStationProperty receiver = adapter.getBaseStationProperty();
		// Padded with spaces to show the name is trimmed before matching; the finally block sets
		// it back to null so a failing assertion does not leave it on the adapter's property.
		receiver.strCustomName = " BCSC ";
		try {
			main.onStartPlayImageDone(true, null, 0);
			AppTestSupport.idle();
			advance(MOPGlobal.TIME_REMINDER_IN_MS + 1000);
			assertNull(reminder(main));
		} finally {
			receiver.strCustomName = null;
		}
	}

	@Test
	public void onlyTheReceiversTheCodeNamesAreBundles() {
		WP_MainActivity main = AppTestSupport.launch();
		WPSClientAdapter adapter = WPSClientAdapter.getInstance(main);
		// Null property, null or empty name, an ordinary name and the prefix "bcs" are all
		// refused; bAndroidApp alone is enough, and "\tBcSm " shows case and surrounding
		// whitespace are ignored.
		assertFalse(adapter.isLicenseBundle(main, null));
		assertFalse(adapter.isLicenseBundle(main, property(false, null)));
		assertFalse(adapter.isLicenseBundle(main, property(false, "")));
		assertFalse(adapter.isLicenseBundle(main, property(false, "Meeting room")));
		assertFalse(adapter.isLicenseBundle(main, property(false, "bcs")));
		assertTrue(adapter.isLicenseBundle(main, property(true, null)));
		assertTrue(adapter.isLicenseBundle(main, property(false, "bcsc")));
		assertTrue(adapter.isLicenseBundle(main, property(false, "\tBcSm ")));
		// Nothing of this licenses the app itself.
		assertFalse(adapter.checkLicense(main));
	}

	/**
	 * Only the two fields the matching looks at are set; everything else keeps its default.
	 */
	private static BaseStationProperty property(boolean androidApp, String customName) {
		BaseStationProperty property = new BaseStationProperty();
		property.bAndroidApp = androidApp;
		property.strCustomName = customName;
		return property;
	}

	/**
	 * Unlike AppTestSupport.idle, which lets only 100 ms pass, this lets any span of virtual time
	 * pass.
	 */
	private static void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The reminder dialog if one is showing. */
	private static AlertDialog reminder(WP_MainActivity main) {
		// The latest alert may be dismissed or a different one, so it counts only if showing and
		// titled with the reminder string; otherwise null, which the tests read as no reminder.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()
				&& main.getString(R.string.STR_IDX_REMINDER).equals(shadowOf(dialog).getTitle().toString())) {
			return dialog;
		}
		return null;
	}
}
