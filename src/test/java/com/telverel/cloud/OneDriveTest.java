/*
 * Runs a new user through OneDrive, where sign-in happens inside the login step's own WebView
 * rather than in another activity. The test takes the URL that WebView last loaded, turns it into
 * the redirect address and reports it to the WebView's client as a finished page. The OneDrive
 * list (screen 19) must then show both files, and the JPEG must open and be presented. Unlinking
 * must clear the link status and leave the token preference as an empty string.
 */
package com.telverel.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.telverel.mirrorop.presenter.AppTestSupport;
import com.telverel.mirrorop.presenter.MOPGlobal;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop.presenter.WP_MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Alone in its class: OneDriveUtil is a singleton bound to the first activity. */
@RunWith(RobolectricTestRunner.class)
public class OneDriveTest {

	@Rule
	public CloudTestSupport cloud = new CloudTestSupport();

	@Test
	public void newUserLinksOneDriveOpensThePhotoFromItsListAndUnlinksInSettings() throws Exception {
		WP_MainActivity main = AppTestSupport.launch();
		CloudTestSupport.openFunction(main, "OneDrive");

		// The sign-in page in the login step's WebView sends it on to the app's redirect address with a code.
		WebView page = (WebView) AppTestSupport.waitForScreen(main, 16).getView().findViewById(R.id.onedriveWebView);
		String back = CloudTestSupport.redirect(shadowOf(page).getLastLoadedUrl());
		// Only the client's callback is invoked; no page is actually loaded, so the redirect URL
		// passed here is all the client sees.
		shadowOf(page).getWebViewClient().onPageFinished(page, back);

		assertTrue(CloudTestSupport.listed(main, 19).containsAll(Arrays.asList(CloudTestSupport.PDF, CloudTestSupport.JPEG)));
		CloudTestSupport.open(main, 19, CloudTestSupport.JPEG);
		cloud.assertShown(main, 1, "filePath", MOPGlobal.AWINDOneDriveFolder, CloudTestSupport.JPEG, 19);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		String token = main.getString(R.string.PREF_IDX_ONE_DRIVE_TOKEN);
		// With "" as the default, a missing token fails this check just like an empty one.
		assertFalse(prefs.getString(token, "").isEmpty());
		CloudTestSupport.unlinkInSettings(main, R.string.PREF_CLOUD_ONE_DRIVE);
		assertFalse(prefs.getBoolean(main.getString(R.string.PREF_IDX_ONE_DRIVE_LINK_STATUS), true));
		assertEquals("", prefs.getString(token, null));
	}
}
