/*
 * Tests the licence dialog opened by a long press on About. A LicenceServer is started once for
 * the class, and a system property points the key client at it. One test registers a serial that
 * the server rejects, then checks that every licence reading stays unlicensed. The other test runs
 * the buy flow through PurchaseActivity and feeds scanner results back through the main activity.
 * Both tests reach the dialog through openSetting and longPressAbout.
 */
package com.telverel.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telverel.mirrorop.presenter.AppTestSupport;
import com.telverel.mirrorop.presenter.MOPGlobal;
import com.telverel.mirrorop.presenter.PresenterManager;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop.presenter.WP_MainActivity;
import com.telverel.util.KeyClientV2;
import com.telverel.util.LicenseTypeTool;
import com.telverel.util.RegistrationManagerV2;
import com.telverel.wpstool.WPSClientAdapter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.billing.PurchaseActivity;
import standin.licence.LicenceServer;

/** The licence dialog from a long press on About, against the licence-server and billing stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

	/**
	 * Shared by every test in the class; it is started before the first test and stopped after the
	 * last.
	 */
	private static LicenceServer sServer;

	@BeforeClass
	public static void startLicenceServer() throws Exception {
		// The server is given port 0, and its real port is then read back with getPort for the
		// URL.
		sServer = new LicenceServer(0);
		sServer.start();
		// The key client reads its server URL from this property, so the registration requests go
		// to the local server.
		System.setProperty(KeyClientV2.PROPERTY_KEY_SERVER_URL, "http://127.0.0.1:" + sServer.getPort());
	}

	@AfterClass
	public static void stopLicenceServer() {
		sServer.stop();
	}

	@Test
	public void aSerialIsRefusedByTheServerAndTheAppStaysUnlicensed() {
		WP_MainActivity main = AppTestSupport.launch();
		PreferenceFragment setting = openSetting(main);
		SettingLicenseDialog dialog = longPressAbout(main, setting);
		View v = dialog.getView();
		assertEquals(main.getString(R.string.STR_IDX_NONLICENSED_VERSION), text(v, R.id.tv_license_state));

		((EditText) v.findViewById(R.id.ed_license_key)).setText(" ABCD-EFGH-IJKL-MNOP-QRST-UVWXYZ1 ");
		v.findViewById(R.id.btn_license_register).performClick();
		// The message text starts empty, so any text in it means an answer arrived; the 15-second
		// limit covers the network round trip.
		assertTrue("no answer from the licence server", AppTestSupport.waitFor(() -> !text(v, R.id.tv_license_message).isEmpty(), 15000));

		// 404 comes only from the server's reply; an unreachable server would give 502.
		assertEquals(RegistrationManagerV2.Error.NOT_FOUND.getMessage(), text(v, R.id.tv_license_message));
		assertEquals(main.getString(R.string.STR_IDX_NONLICENSED_VERSION), text(v, R.id.tv_license_state));
		// The register button is enabled again after the failed attempt, so the user can retry.
		assertTrue(v.findViewById(R.id.btn_license_register).isEnabled());
		assertFalse(LicenseTypeTool.verifyLicenseType(main, MOPGlobal.LICENSED));
		// No serial is stored after the refusal: the saved SN is the empty string.
		assertEquals("", LicenseTypeTool.getSN(main));
		assertFalse(WPSClientAdapter.getInstance(main).checkLicense(main));
		// The idle lets the About summary be refreshed before it is read.
		AppTestSupport.idle();
		String about = setting.findPreference("about").getSummary().toString();
		// The summary is checked by its ending, so the licence state in parentheses is the last
		// thing it shows.
		assertTrue(about, about.endsWith("(" + main.getString(R.string.STR_IDX_NONLICENSED_VERSION) + ")"));
	}

	@Test
	public void billingAnswersUnpaidAndAScannedCodeFillsTheSerial() {
		WP_MainActivity main = AppTestSupport.launch();
		PreferenceFragment setting = openSetting(main);
		View v = longPressAbout(main, setting).getView();
		ShadowActivity shadowMain = shadowOf(main);

		// Buy starts an activity for result with request code 10001. The package manager resolves
		// that intent to PurchaseActivity.
		v.findViewById(R.id.btn_license_buy).performClick();
		ShadowActivity.IntentForResult buy = shadowMain.getNextStartedActivityForResult();
		assertEquals(10001, buy.requestCode);
		assertEquals(PurchaseActivity.class.getName(),
				main.getPackageManager().resolveActivity(buy.intent, 0).activityInfo.name);
		// A copy of the buy intent is passed, and setup runs the activity through its lifecycle;
		// it must finish at once, leaving its result behind.
		Activity store = Robolectric.buildActivity(PurchaseActivity.class, new Intent(buy.intent)).setup().get();
		assertTrue(store.isFinishing());
		// The purchase activity's result code and intent are delivered back to the main activity
		// under the buy request.
		shadowMain.receiveResult(buy.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
		// An unpaid answer shows the not-purchased message and leaves the licence type unlicensed.
		assertEquals(main.getString(R.string.STR_IDX_LICENSE_NOT_PURCHASED), text(v, R.id.tv_license_message));
		assertFalse(LicenseTypeTool.verifyLicenseType(main, MOPGlobal.LICENSED));

		// The scanner's answer (49374) goes through MainActivity to the dialog; a cancelled scan changes nothing.
		v.findViewById(R.id.btn_license_scan).performClick();
		ShadowActivity.IntentForResult scan = shadowMain.getNextStartedActivityForResult();
		assertEquals(49374, scan.requestCode);
		// The scanned text arrives with a leading space and a trailing newline, but the key field
		// receives it trimmed.
		shadowMain.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", " QRCD-0001 \n"));
		assertEquals("QRCD-0001", ((EditText) v.findViewById(R.id.ed_license_key)).getText().toString());
		// A cancelled scan with a null intent leaves the field as the earlier scan set it.
		shadowMain.receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
		assertEquals("QRCD-0001", ((EditText) v.findViewById(R.id.ed_license_key)).getText().toString());
		AppTestSupport.idle();
		assertTrue(setting.findPreference("about").getSummary().toString()
				.contains(main.getString(R.string.STR_IDX_NONLICENSED_VERSION)));
	}

	/**
	 * Opens screen 8 straight through PresenterManager, from whatever screen is current, instead
	 * of tapping the home icon as SettingsTest.openSettings does.
	 */
	private static PreferenceFragment openSetting(WP_MainActivity main) {
		PresenterManager.getInstance(main).showDetailFragment(8, main.getCurrentFragmentID(), null);
		return (PreferenceFragment) AppTestSupport.waitForScreen(main, 8);
	}

	/** A long press on the About row of the settings list, as the list delivers it. */
	private static SettingLicenseDialog longPressAbout(WP_MainActivity main, PreferenceFragment setting) {
		// Preference rows are matched by identity with the About preference, because the adapter's
		// items are the Preference objects themselves.
		ListView list = (ListView) setting.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == setting.findPreference("about")) {
				// The long-click listener is called directly with a null view, the row position
				// and the adapter's id.
				list.getOnItemLongClickListener().onItemLongClick(list, null, i, list.getAdapter().getItemId(i));
			}
		}
		// The long press must open screen 24, which is cast to SettingLicenseDialog.
		return (SettingLicenseDialog) AppTestSupport.waitForScreen(main, 24);
	}

	/**
	 * Reads a TextView's text by id within the dialog's view.
	 */
	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
