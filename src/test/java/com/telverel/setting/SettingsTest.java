/*
 * Tests the settings screen for a fresh user. The browser home page entered in settings must be
 * the page the browser screen loads. Refusing storage when sending the problem log must show the
 * storage warning, write no log and start nothing more. The static helpers open the settings from
 * home, tap a row by key, read a summary, and hand a permission answer to the settings screen. The
 * other settings tests use these helpers too.
 */
package com.telverel.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.preference.PreferenceFragment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telverel.mirrorop.presenter.AppTestSupport;
import com.telverel.mirrorop.presenter.MOPGlobal;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop.presenter.WP_MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Settings of a new user: browser home page, problem log refused. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void browserHomePageSetInSettingsIsWhereTheBrowserOpens() {
		WP_MainActivity main = AppTestSupport.launch();
		PreferenceFragment settings = openSettings(main);
		String key = main.getString(R.string.PREF_SETTING_BROWSER);
		// The summary shows the default home page before anything is set.
		assertEquals("www.google.com", summary(settings, key));

		click(settings, key);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText url = (EditText) dialog.findViewById(R.id.ed_browser);
		assertEquals("www.google.com", url.getText().toString());
		// The address is saved without a scheme.
		url.setText("intranet.example/start");
		dialog.findViewById(R.id.btn_save).performClick();
		AppTestSupport.idle();
		assertEquals("intranet.example/start", summary(settings, key));

		// Screen 15 is opened from screen 8, and its WebView is read once the screen is up.
		main.getPresenterManager().showDetailFragment(15, 8, null);
		WebView web = (WebView) AppTestSupport.waitForScreen(main, 15).getView().findViewById(R.id.wv);
		assertTrue(AppTestSupport.waitFor(() -> "http://intranet.example/start".equals(shadowOf(web).getLastLoadedUrl()), 5000));
	}

	@Test
	public void problemLogWithStorageRefusedShowsTheStorageWarningAndSendsNothing() {
		PreferenceFragment settings = openSettings(launchWithoutStorage());
		WP_MainActivity main = (WP_MainActivity) settings.getActivity();

		click(settings, "send_problem_log");
		// The tap starts only a permission request.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
		answer(settings, PackageManager.PERMISSION_DENIED);
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		// Denial shows a dialog whose message is the write-storage warning.
		assertEquals(main.getString(R.string.PERMISSION_WARNING_WRITE_STORAGE), message.getText().toString());
		// No log file is written and no chooser is started.
		assertFalse(new File(MOPGlobal.AWINDFolder, "AWPRESENTERLog.txt").exists());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/** A new user: the app has not been given storage yet. */
	static WP_MainActivity launchWithoutStorage() {
		// The permission is denied on the application after the launch, so it is refused by the
		// time the settings screen asks for it.
		WP_MainActivity main = AppTestSupport.launch();
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return main;
	}

	/** The user's answer to the storage request, as the system hands it to the settings screen. */
	static void answer(PreferenceFragment settings, int result) {
		// A grant is applied to the application before the result is delivered, so a permission
		// check made while handling the result matches the answer.
		if (result == PackageManager.PERMISSION_GRANTED)
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The result is delivered with request code 112 for the single storage permission, and the
		// idle then runs whatever the screen posts in reply.
		settings.onRequestPermissionsResult(112, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { result });
		AppTestSupport.idle();
	}

	/** Home's last icon is Setting. */
	public static PreferenceFragment openSettings(WP_MainActivity main) {
		// The last child of home's function layout is the Setting icon.
		RelativeLayout icons = (RelativeLayout) main.findViewById(R.id.home_function_layout);
		icons.getChildAt(icons.getChildCount() - 1).performClick();
		return (PreferenceFragment) AppTestSupport.waitForScreen(main, 8);
	}

	/** Taps the row of the preference with that key, as a finger on the settings list does. */
	public static void click(PreferenceFragment settings, String key) {
		// Rows are matched by identity with the preference found for the key, because the list's
		// items are the Preference objects.
		ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == settings.findPreference(key)) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				// The idle lets any dialog or screen opened by the tap appear before the caller
				// looks for it.
				AppTestSupport.idle();
				return;
			}
		}
		// A key that has no row in the list fails the test here instead of silently doing nothing.
		throw new AssertionError("no row for " + key);
	}

	/**
	 * String.valueOf turns a missing summary into the text "null", so a comparison fails instead
	 * of throwing; a key with no preference still throws.
	 */
	static String summary(PreferenceFragment settings, String key) {
		return String.valueOf(settings.findPreference(key).getSummary());
	}
}
