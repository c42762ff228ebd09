package com.telverel.receiversearch;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.telverel.mirrorop.presenter.AppTestSupport;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop.presenter.ReceiverRule;
import com.telverel.mirrorop.presenter.SplashActivity;
import com.telverel.mirrorop.presenter.WP_MainActivity;
import com.telverel.wpstool.WPSClientAdapter;
import com.telverel.wpstool.WPSManager;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The receiver stand-in for each test, and the steps the receiver tests share. */
abstract class ReceiverSession {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	@Rule
	public ReceiverRule receiverRule = new ReceiverRule();

	/** Waits until the receiver has printed text. */
	boolean printed(String text) {
		return AppTestSupport.waitFor(() -> receiverRule.getPrinted().contains(text), 15000);
	}

	/** A 640 x 480 photo opened in the app ("open in"), which shows it in the photo viewer (1). */
	WP_MainActivity openPhoto() throws IOException {
		File photo = folder.newFile("photo.jpg");
		Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.GRAY);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		AppTestSupport.grantPermissions();
		WP_MainActivity main = AppTestSupport.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(photo), "image/jpeg")
				.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName()));
		assertNotNull(AppTestSupport.waitForScreen(main, 1));
		return main;
	}

	/** The rows of the receiver list, once the search has shown the one receiver. */
	static ListView foundRows(DeviceListFragment list) {
		ListView rows = (ListView) list.getDialog().findViewById(R.id.listview);
		assertTrue(AppTestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1
				&& rows.getChildCount() == 1, 10000));
		return rows;
	}

	/** Footer play while disconnected: the receiver list opens and the receiver it finds is tapped. */
	static DeviceListFragment playAndTapReceiver(WP_MainActivity main) {
		main.findViewById(R.id.play).performClick();
		DeviceListFragment list = (DeviceListFragment) AppTestSupport.waitForScreen(main, 20);
		ListView rows = foundRows(list);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		return list;
	}

	/** Whether an alert showing now says text. */
	static boolean shown(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView message = (TextView) d.findViewById(android.R.id.message);
			if (d.isShowing() && !(d instanceof ProgressDialog) && message != null && text.equals(message.getText().toString()))
				return true;
		}
		return false;
	}

	/** Whether a progress dialog shows (a login under way). */
	static boolean busy() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof ProgressDialog)
				return true;
		}
		return false;
	}

	static WPSManager.STATUS status(WP_MainActivity main) {
		return WPSClientAdapter.getInstance(main).getStatus();
	}
}
