/*
 * Runs a new user through Google Drive. Before launch, a subfolder holding one PDF is made in the
 * rule's drive directory. The device is given a Google account, and the account chooser the app
 * starts is answered with it. The Drive list (screen 18) must show the root, go into the subfolder
 * and back, and opening the JPEG must present it. Unlinking in settings must turn the stored
 * account name into an empty string.
 */
package com.telverel.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telverel.mirrorop.presenter.AppTestSupport;
import com.telverel.mirrorop.presenter.MOPGlobal;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop.presenter.WP_MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Alone in its class: GoogleDriveUtil is a singleton bound to the first activity. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveTest {
	/**
	 * The same name is put on the device, returned by the chooser and expected as the stored link
	 * value, so all three must match.
	 */
	private static final String ACCOUNT = "presenter.user@gmail.com";

	@Rule
	public CloudTestSupport cloud = new CloudTestSupport();

	@Test
	public void newUserLinksGoogleDriveOpensThePhotoFromItsListAndUnlinksInSettings() throws Exception {
		// Files under cloud.drive appear in the Drive listing; the subfolder is made before launch
		// so it is in place for the first listing.
		File folder = new File(cloud.drive, "Q3 review");
		// Both steps sit inside assertTrue, so a leftover folder or a failed create stops the test
		// here instead of later.
		assertTrue(folder.mkdir() && new File(folder, "figures.pdf").createNewFile());
		WP_MainActivity main = AppTestSupport.launch();
		// The phone holds the user's Google account, which the user picks in the account chooser.
		shadowOf(AccountManager.get(main)).addAccount(new Account(ACCOUNT, "com.google"));
		CloudTestSupport.openFunction(main, "GoogleDrive");
		ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
		// The chooser was started for a result, so the test answers that same intent with
		// RESULT_OK and the account name, as the system does after a pick.
		assertEquals(111, chooser.requestCode);
		shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));

		List<String> root = Arrays.asList(CloudTestSupport.PDF, CloudTestSupport.JPEG, "Q3 review");
		assertTrue(CloudTestSupport.listed(main, 18).containsAll(root));
		// Into the subfolder and back: each listing is swapped in on the UI thread as it is shown.
		CloudTestSupport.open(main, 18, "Q3 review");
		// Equality rather than containment proves the subfolder's listing replaced the root's; it
		// is polled for up to 20 s.
		assertTrue(AppTestSupport.waitFor(() -> CloudTestSupport.listed(main, 18).equals(Arrays.asList("figures.pdf")), 20000));
		((DialogFragment) AppTestSupport.screen(main, 18)).getDialog().findViewById(R.id.back).performClick();
		assertTrue(AppTestSupport.waitFor(() -> CloudTestSupport.listed(main, 18).containsAll(root), 20000));
		CloudTestSupport.open(main, 18, CloudTestSupport.JPEG);
		cloud.assertShown(main, 1, "filePath", MOPGlobal.AWINDGoogleDriveFolder, CloudTestSupport.JPEG, 18);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		String link = main.getString(R.string.PREF_IDX_GOOGLE_DRIVE_LINK_STATUS);
		assertEquals(ACCOUNT, prefs.getString(link, null));
		CloudTestSupport.unlinkInSettings(main, R.string.PREF_CLOUD_GOOGLE_DRIVE);
		// Unlinking stores an empty string rather than removing the key, so getString returns ""
		// and not its null default.
		assertEquals("", prefs.getString(link, null));
	}
}
