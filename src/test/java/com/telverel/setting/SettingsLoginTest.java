package com.telverel.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.preference.PreferenceFragment;
import android.widget.EditText;

import com.telverel.mirrorop.presenter.AppTestSupport;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop.presenter.WP_MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import standin.receiver.Receiver;

/** Alone in its class: the receiver search keeps the first main activity (and its settings) for the process. */
@RunWith(RobolectricTestRunner.class)
public class SettingsLoginTest {

	private Receiver mReceiver;
	private final PrintStream mOut = System.out;

	@After
	public void tearDown() {
		System.setOut(mOut);
		if (mReceiver != null)
			mReceiver.stop();
	}

	@Test
	public void userNameIsTheLoginNameAndShareToBrowserReachesTheReceiver() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		mReceiver = new Receiver("Boardroom", "", 0, Files.createTempDirectory("rx").toFile()).start();
		System.setProperty("standin.receiver.port", String.valueOf(mReceiver.getPort()));
		WP_MainActivity main = AppTestSupport.launch();
		PreferenceFragment settings = SettingsTest.openSettings(main);
		assertTrue(SettingsTest.summary(settings, "about").contains(main.getString(R.string.STR_IDX_NONLICENSED_VERSION)));

		String nameKey = main.getString(R.string.PREF_IDX_RECEIVER_LOGIN_NAME);
		SettingsTest.click(settings, nameKey);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.ed_username)).setText("Ann's phone");
		dialog.findViewById(R.id.btn_save).performClick();
		AppTestSupport.idle();
		assertEquals("Ann's phone", SettingsTest.summary(settings, nameKey));

		// The device entry opens the receiver list; the receiver's address typed there logs in.
		String deviceKey = main.getString(R.string.PREF_SETTING_DEVICE);
		SettingsTest.click(settings, deviceKey);
		DialogFragment list = (DialogFragment) AppTestSupport.waitForScreen(main, 20);
		EditText address = (EditText) list.getDialog().findViewById(R.id.manual_input);
		address.setText("127.0.0.1");
		address.onEditorAction(3);
		assertTrue(AppTestSupport.waitFor(() -> mReceiver.getLoginCount() == 1, 15000));
		assertTrue(printed.toString().contains("login 1: Ann's phone"));
		assertTrue(AppTestSupport.waitFor(() -> "Boardroom".equals(SettingsTest.summary(settings, deviceKey)), 5000));

		list.getDialog().findViewById(R.id.closeLayout).performClick();
		AppTestSupport.idle();
		SettingsTest.click(settings, main.getString(R.string.PREF_IDX_WEB_SLIDE));
		assertTrue(AppTestSupport.waitFor(() -> mReceiver.isWebSlide(), 5000));
	}
}
