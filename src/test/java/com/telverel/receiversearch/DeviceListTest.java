package com.telverel.receiversearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telverel.mirrorop.presenter.AppTestSupport;
import com.telverel.mirrorop.presenter.MOPGlobal;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop.presenter.WP_MainActivity;
import com.telverel.setting.SettingsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.receiver.Receiver;

/** The receiver list (20) opened from the settings' device entry, against a receiver that asks a 4-digit code. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest extends ReceiverSession {

	@Test
	public void foundReceiverIsStarredThenLoggedInWithItsCodeAndDisconnected() throws Exception {
		Receiver receiver = receiverRule.start("Room", "1234", 30);
		WP_MainActivity main = AppTestSupport.launch();
		DeviceListFragment list = openDeviceList(main);
		ListView rows = foundRows(list);
		assertEquals("Room", ((TextView) rows.getChildAt(0).findViewById(R.id.device_name)).getText().toString());

		rows.getChildAt(0).findViewById(R.id.ib_favorite).performClick();
		assertEquals("127.0.0.1 Room 1 0", tableRow());
		// Swiped down, the list searches again: the receiver is one row, found and still starred.
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getDialog().findViewById(R.id.swipe_refresh_layout);
		list.onRefresh();
		assertTrue(AppTestSupport.waitFor(swipe::isRefreshing, 5000));
		assertTrue(AppTestSupport.waitFor(() -> !swipe.isRefreshing(), 15000));
		assertEquals(1, rows.getAdapter().getCount());
		assertTrue(((ReceiverHolder) rows.getAdapter().getItem(0)).isExits());
		assertTrue(rows.getChildAt(0).findViewById(R.id.ib_favorite).isSelected());

		// Tapped, the receiver first gets an empty code, refuses it, and the keypad shows.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		View pad = list.getDialog().findViewById(R.id.passcode_layout);
		assertTrue(AppTestSupport.waitFor(() -> pad.getVisibility() == View.VISIBLE, 15000));
		assertEquals(1, receiver.getRejectedLoginCount());
		type(list, R.id.btn_passcode1, R.id.btn_passcode1, R.id.btn_passcode1, R.id.btn_passcode1, R.id.btn_passcode_enter);
		assertTrue(AppTestSupport.waitFor(() -> shown("Login code 1111 was rejected."), 15000));
		assertTrue(printed("login rejected: robolectric gave code \"1111\""));
		// The app then tries an empty code once more on its own; the keypad is used again after that.
		assertTrue(AppTestSupport.waitFor(() -> receiver.getRejectedLoginCount() == 3 && !busy(), 15000));
		assertEquals(View.VISIBLE, pad.getVisibility());
		assertEquals(0, receiver.getLoginCount());

		type(list, R.id.btn_passcode1, R.id.btn_passcode2, R.id.btn_passcode3, R.id.btn_passcode4, R.id.btn_passcode_enter);
		View disconnect = list.getDialog().findViewById(R.id.disconnectLayout);
		assertTrue(AppTestSupport.waitFor(() -> disconnect.getVisibility() == View.VISIBLE, 15000));
		assertEquals(1, receiver.getLoggedInCount());
		assertEquals(View.GONE, pad.getVisibility());
		assertTrue(AppTestSupport.waitFor(() -> "127.0.0.1 Room 1 1".equals(tableRow()), 5000));

		disconnect.performClick();
		assertTrue(AppTestSupport.waitFor(() -> disconnect.getVisibility() == View.GONE, 10000));
		assertTrue(AppTestSupport.waitFor(() -> receiver.getLoggedInCount() == 0, 5000));
	}

	/** The receivers table's only row: ip, ssid, favourite, login count. */
	private static String tableRow() {
		try (Cursor c = MOPGlobal.m_ReceiverDB.rawQuery("select ip, ssid, favorite, counter from ReceiverDecvice", null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			return c.getString(0) + " " + c.getString(1) + " " + c.getInt(2) + " " + c.getInt(3);
		}
	}

	private static void type(DeviceListFragment list, int... keys) {
		for (int key : keys)
			list.getDialog().findViewById(key).performClick();
		AppTestSupport.idle();
	}

	/** Home's last icon is Setting; its device entry opens the list. */
	private static DeviceListFragment openDeviceList(WP_MainActivity main) {
		SettingsTest.click(SettingsTest.openSettings(main), main.getString(R.string.PREF_SETTING_DEVICE));
		return (DeviceListFragment) AppTestSupport.waitForScreen(main, 20);
	}
}
