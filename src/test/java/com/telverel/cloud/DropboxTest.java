/*
 * Walks a new user through the whole Dropbox cycle. The app starts Dropbox's AuthActivity, which
 * Robolectric drives up to the sign-in page, and the redirect carrying a token is fed back to it
 * before the main activity resumes. The Dropbox list (screen 17) must then show both sample files,
 * and opening the PDF must present it. Unlinking in settings must clear the link status and the
 * stored token, and the server must then refuse that token.
 */
package com.telverel.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.dropbox.core.android.AuthActivity;
import com.telverel.mirrorop.presenter.AppTestSupport;
import com.telverel.mirrorop.presenter.MOPGlobal;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop.presenter.WP_MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** Alone in its class: DropboxUtil is a singleton bound to the first activity. */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest {

	@Rule
	public CloudTestSupport cloud = new CloudTestSupport();

	@Test
	public void newUserLinksDropboxOpensThePdfFromItsListAndUnlinksInSettings() throws Exception {
		WP_MainActivity main = AppTestSupport.launch();
		CloudTestSupport.openFunction(main, "Dropbox");

		// Dropbox's sign-in activity sends the browser to the sign-in page, which sends it back with a token.
		Intent signIn = shadowOf(main).getNextStartedActivity();
		assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());
		// AuthActivity is built from the exact intent the app started, so it gets the app's
		// parameters; idling afterwards lets it start the sign-in page, read back as a data
		// string.
		ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, signIn)
				.create().start().resume().topActivityResumed(true);
		AppTestSupport.idle();
		String page = shadowOf(auth.get()).getNextStartedActivity().getDataString();
		// CloudHosts.url maps the sign-in page address and CloudTestSupport.redirect turns it into
		// the app's redirect; a new VIEW intent delivers it the way a browser hands the token
		// back.
		auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(CloudTestSupport.redirect(CloudHosts.url(page)))));
		// Pausing and resuming the main activity plays the user returning from the browser.
		AppTestSupport.mainController.pause().resume();

		assertTrue(CloudTestSupport.listed(main, 17).containsAll(Arrays.asList(CloudTestSupport.PDF, CloudTestSupport.JPEG)));
		CloudTestSupport.open(main, 17, CloudTestSupport.PDF);
		cloud.assertShown(main, 0, "path", MOPGlobal.AWINDDropboxFolder, CloudTestSupport.PDF, 17);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		// The token is read before unlinking, because unlinking removes it and it is still needed
		// afterwards to query the server.
		String token = prefs.getString("ACCESS_TOKEN", null);
		assertNotNull(token);
		CloudTestSupport.unlinkInSettings(main, R.string.PREF_CLOUD_DROPBOX);
		assertFalse(prefs.getBoolean(main.getString(R.string.PREF_IDX_DROPBOX_LINK_STATUS), true));
		assertNull(prefs.getString("ACCESS_TOKEN", null));
		// The token was revoked at Dropbox, not only forgotten here.
		assertEquals(401, cloud.status("/2/files/list_folder", token, "{\"path\":\"\"}"));
	}
}
