/*
 * Robolectric tests of the Present Sense setting. With Bluetooth on, ticking it starts
 * BLEScanService. Adverts are then fed straight to the app's scan callbacks, and the tests check
 * which receiver, if any, is offered and logged into. With Bluetooth off, ticking it asks to
 * enable Bluetooth, and a refusal clears the setting without starting any service. The helpers set
 * up the phone, read the saved setting, build an advert, deliver it to every registered scan
 * callback and let a scan window pass.
 */
package com.telverel.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.telverel.mirrorop.presenter.AppTestSupport;
import com.telverel.mirrorop.presenter.MOPGlobal;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop.presenter.ReceiverRule;
import com.telverel.mirrorop.presenter.WP_MainActivity;
import com.telverel.setting.SettingsTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import standin.receiver.Receiver;

@RunWith(RobolectricTestRunner.class)
public class PresentSenseTest {

	@Rule
	public ReceiverRule receiverRule = new ReceiverRule();

	@Test
	public void anEncryptedAdvertOffersTheReceiverWhichLogsInWithItsCode() throws Exception {
		Receiver receiver = receiverRule.start("Meeting-4B", "1234", 30);
		phoneWithBluetooth(true);
		WP_MainActivity main = AppTestSupport.launch();
		PreferenceFragment settings = SettingsTest.openSettings(main);

		SettingsTest.click(settings, main.getString(R.string.PREF_SETTING_PRESENT_SENSE));
		assertTrue(presentSense(main));
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(BLEScanService.class.getName(), service.getComponent().getClassName());
		// Robolectric only records the started service, so it is built and started here by hand
		// before any advert is heard.
		Robolectric.buildService(BLEScanService.class, service).create().startCommand(0, 1);
		SettingsTest.click(settings, main.getString(R.string.PREF_SETTING_DEVICE));
		AppTestSupport.waitForScreen(main, 20);
		Dialog deviceList = ShadowDialog.getLatestDialog();

		// A scan that hears only a malformed advert and a far receiver offers nothing.
		hear("00:11:22:33:44:01", advert(9, "Meeting-4B"), -50);
		// This advert is the same as the one offered below, except that its signal is -95 rather
		// than -60.
		hear("00:11:22:33:44:02", advert(20, "Meeting-4B"), -95);
		endScan();
		assertNull(MOPGlobal.mBleDevice);
		// The device list is still the latest dialog, so no detection dialog has opened.
		assertEquals(deviceList, ShadowDialog.getLatestDialog());

		hear("00:11:22:33:44:03", advert(20, "Meeting-4B"), -60);
		endScan();
		// The advert's plain bytes 127,0,0,1 come back as this address, and its bytes 12 and 34
		// come back as the code "1234", the one the receiver was started with.
		assertEquals("127.0.0.1", MOPGlobal.mBleDevice.ipAddress);
		assertEquals("1234", MOPGlobal.mBleDevice.loginCode);
		AlertDialog detected = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Meeting-4B", ((TextView) detected.findViewById(R.id.device_name)).getText().toString());
		detected.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// This waits up to 15000 ms for exactly one login; a login with a wrong code would show up
		// in the rejected count checked next.
		assertTrue(AppTestSupport.waitFor(() -> receiver.getLoginCount() == 1, 15000));
		assertEquals(0, receiver.getRejectedLoginCount());
	}

	@Test
	public void presentSenseWithBluetoothOffAsksToTurnItOnAndARefusalTurnsItOff() {
		phoneWithBluetooth(false);
		WP_MainActivity main = AppTestSupport.launch();
		PreferenceFragment settings = SettingsTest.openSettings(main);

		SettingsTest.click(settings, main.getString(R.string.PREF_SETTING_PRESENT_SENSE));
		Intent enable = shadowOf(main).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		// Cancelling the enable request has to leave the setting false and still start no service.
		shadowOf(main).receiveResult(enable, Activity.RESULT_CANCELED, null);
		assertFalse(presentSense(main));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	/** A phone with Bluetooth LE, its Bluetooth on or off. */
	private static void phoneWithBluetooth(boolean on) {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
	}

	private static boolean presentSense(Activity main) {
		return PreferenceManager.getDefaultSharedPreferences(main)
				.getBoolean(main.getString(R.string.PREF_SETTING_PRESENT_SENSE), false);
	}

	/**
	 * Flags, the local name "PS", then manufacturer data: its length, a company id, packet 1 of 1,
	 * and ip, code and name encrypted with DES (ECB, the all-zero key the app uses).
	 */
	private static byte[] advert(int length, String name) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The first seven bytes are two records: flags (2,1,6) and the name "PS" (3,9,'P','S').
		// Next come the length byte of the manufacturer record, its type 0xFF, a company id and
		// the packet byte. A well-formed length counts 1 type + 2 id + 1 packet + 16 ciphertext
		// bytes = 20, so the 9 used above is short.
		out.write(new byte[] { 2, 1, 6, 3, 9, 'P', 'S', (byte) length, (byte) 0xFF, 0x5A, 0x00, 0x11 });
		Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[8], "DES"));
		// The plaintext is the address, the code bytes and then the ASCII name. With NoPadding its
		// length must be a multiple of 8, so doFinal throws otherwise: "Meeting-4B" gives 6 + 10 =
		// 16.
		byte[] plain = ByteBuffer.allocate(6 + name.length()).put(new byte[] { 127, 0, 0, 1, 12, 34 })
				.put(name.getBytes(StandardCharsets.US_ASCII)).array();
		out.write(des.doFinal(plain));
		return out.toByteArray();
	}

	/** The advert reaches the app's running scan as the phone's Bluetooth stack delivers it. */
	private static void hear(String address, byte[] advert, int rssi) {
		// The adapter is taken from the app's own BLECentral2, so the callbacks reached below are
		// the ones the app's scan registered.
		BluetoothAdapter adapter = BLECentral2.getInstance(RuntimeEnvironment.getApplication()).mAdapter;
		BluetoothDevice device = adapter.getRemoteDevice(address);
		// The device's name is set to "PS", the same as the local name in the advert.
		shadowOf(device).setName("PS");
		ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advert), rssi, SystemClock.elapsedRealtimeNanos());
		for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
	}

	/** Lets the 4-second scan window pass. */
	private static void endScan() {
		// 4100 ms is just past the 4-second window, so the scan's end and the choice of device
		// happen before the assertions.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
		AppTestSupport.idle();
	}
}
