/*
 * Checks that leaving the Dropbox sign-in without finishing it unwinds the app. Opening the
 * Dropbox function must start Dropbox's AuthActivity and show screen 16, the login step. A pause
 * and resume of the main activity, with no token coming back, must then remove screen 16 and
 * return to fragment 3. The link status preference must stay false, and screen 17 must never be
 * opened.
 */
package com.telverel.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import com.dropbox.core.android.AuthActivity;
import com.telverel.mirrorop.presenter.AppTestSupport;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop.presenter.WP_MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Alone in its class: DropboxUtil is a singleton bound to the first activity. */
@RunWith(RobolectricTestRunner.class)
public class DropboxSignInCancelTest {

	@Rule
	public CloudTestSupport cloud = new CloudTestSupport();

	@Test
	public void comingBackFromTheSignInPageWithoutSigningInClosesTheLoginStepUnlinked() {
		final WP_MainActivity main = AppTestSupport.launch();
		CloudTestSupport.openFunction(main, "Dropbox");
		assertEquals(AuthActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The login step is shown while the sign-in activity is open, so the later check can prove
		// it was removed.
		assertTrue(AppTestSupport.screen(main, 16).isResumed());

		// The user leaves the sign-in page and returns to the app.
		AppTestSupport.mainController.pause().resume();
		// The login step may be removed only after resume returns, so the test polls for up to
		// 5000 ms instead of checking once.
		assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.screen(main, 16) == null, 5000));
		assertEquals(3, main.getCurrentFragmentID());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main)
				.getBoolean(main.getString(R.string.PREF_IDX_DROPBOX_LINK_STATUS), false));
		assertNull(AppTestSupport.screen(main, 17));
	}
}
