/*
 * Sends the problem log starting without storage permission. The first tap must start only the
 * permission request. Granting it must create the log file and start a chooser, which wraps a
 * text/plain send of the file through the app's file provider, with read access granted. The check
 * ends by opening the shared URI through the content resolver.
 */
package com.telverel.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceFragment;

import com.telverel.mirrorop.presenter.AppTestSupport;
import com.telverel.mirrorop.presenter.MOPGlobal;
import com.telverel.mirrorop.presenter.WP_MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Alone in its class: MOPGlobal's folders are fixed at its first use, under the first test's storage. */
@RunWith(RobolectricTestRunner.class)
public class ProblemLogTest {

	@Test
	public void sendProblemLogAsksForStorageThenWritesTheLogAndOffersItThroughTheFileProvider() throws Exception {
		PreferenceFragment settings = SettingsTest.openSettings(SettingsTest.launchWithoutStorage());
		WP_MainActivity main = (WP_MainActivity) settings.getActivity();
		// The log is expected in MOPGlobal.AWINDFolder under a fixed file name.
		File log = new File(MOPGlobal.AWINDFolder, "AWPRESENTERLog.txt");

		SettingsTest.click(settings, "send_problem_log");
		// The first activity started is the permission request, whose first requested name must be
		// WRITE_EXTERNAL_STORAGE.
		Intent request = shadowOf(main).getNextStartedActivity();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
		// Nothing else is started until the user answers, so no log is shared before the grant.
		assertNull(shadowOf(main).getNextStartedActivity());
		SettingsTest.answer(settings, PackageManager.PERMISSION_GRANTED);

		// A shell dumps the log into the file; this host has no logcat, so the file stays empty.
		assertTrue(AppTestSupport.waitFor(log::exists, 5000));
		// The chooser is the next activity after the permission request.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream URI uses the app's file provider authority instead of a file path, and the
		// read-grant flag lets the chosen app open it.
		assertEquals("com.telverel.mirrorop.presenter.file.provider", stream.getAuthority());
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertNotNull(main.getContentResolver().openInputStream(stream));
	}
}
