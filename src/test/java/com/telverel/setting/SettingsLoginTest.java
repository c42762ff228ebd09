/*
 * Tests two settings rows against a receiver with protocol value 30. The login name saved in
 * settings must be the name the receiver sees at login. After that login, the device row's summary
 * must become the receiver's name, and the web slide row must reach the receiver. The test also
 * checks that the About summary shows the unlicensed version. ReceiverRule.login drives the
 * receiver list that the device row opens.
 */
package com.telverel.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.preference.PreferenceFragment;
import android.widget.EditText;

import com.telverel.mirrorop.presenter.AppTestSupport;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop.presenter.ReceiverRule;
import com.telverel.mirrorop.presenter.WP_MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.receiver.Receiver;

/** Alone in its class: the receiver search keeps the first main activity (and its settings) for the process. */
@RunWith(RobolectricTestRunner.class)
public class SettingsLoginTest {

	@Rule
	public ReceiverRule receiverRule = new ReceiverRule();

	@Test
	public void userNameIsTheLoginNameAndShareToBrowserReachesTheReceiver() throws Exception {
		Receiver receiver = receiverRule.start("Boardroom", "", 30);
		WP_MainActivity main = AppTestSupport.launch();
		PreferenceFragment settings = SettingsTest.openSettings(main);
		// A fresh app reports the unlicensed version in the About summary.
		assertTrue(SettingsTest.summary(settings, "about").contains(main.getString(R.string.STR_IDX_NONLICENSED_VERSION)));

		String nameKey = main.getString(R.string.PREF_IDX_RECEIVER_LOGIN_NAME);
		SettingsTest.click(settings, nameKey);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.ed_username)).setText("Ann's phone");
		// Saving closes the dialog and stores the name; the idle lets the row's summary update
		// before it is read.
		dialog.findViewById(R.id.btn_save).performClick();
		AppTestSupport.idle();
		assertEquals("Ann's phone", SettingsTest.summary(settings, nameKey));

		// The device entry opens the receiver list; the receiver's address typed there logs in.
		String deviceKey = main.getString(R.string.PREF_SETTING_DEVICE);
		SettingsTest.click(settings, deviceKey);
		// The receiver list is a DialogFragment. ReceiverRule.login performs the login and returns
		// it so it can be closed later.
		DialogFragment list = receiverRule.login(main);
		// The receiver prints the first login together with the name saved above.
		assertTrue(AppTestSupport.waitFor(() -> receiverRule.getPrinted().contains("login 1: Ann's phone"), 5000));
		// Once logged in, the device row's summary shows the receiver's name.
		assertTrue(AppTestSupport.waitFor(() -> "Boardroom".equals(SettingsTest.summary(settings, deviceKey)), 5000));

		// The list is closed first, so the web slide tap lands on the settings screen.
		list.getDialog().findViewById(R.id.closeLayout).performClick();
		AppTestSupport.idle();
		SettingsTest.click(settings, main.getString(R.string.PREF_IDX_WEB_SLIDE));
		assertTrue(AppTestSupport.waitFor(() -> receiver.isWebSlide(), 5000));
	}
}
