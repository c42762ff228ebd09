/*
 * Starts a receiver with login code 1234 and a DLNA renderer on free ports, publishes their ports
 * as system properties and launches the app with a launcher or view intent. After three seconds of
 * real time with the looper running, it prints the current fragment id, its title and class, then
 * every other added fragment tagged 0 to 24, and draws the window's decor view into a PNG.
 */
package com.telverel.mirrorop.presenter;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import standin.receiver.DlnaRenderer;
import standin.receiver.Receiver;

/**
 * The README's start command (not part of the test run): starts the receiver stand-in and its DLNA
 * renderer, then the app as the launcher does, or as "open in" does when -Dstart.file names a file;
 * prints the screen shown and writes a PNG of it (-Dstart.png, default target/start.png).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Port 0 asks for a free port; getPort gives the one actually bound. Receiver files go
		// under target/receiver.
		Receiver receiver = new Receiver("Receiver", "1234", 0, new File("target/receiver")).start();
		// Set before launch so the app's discovery and login, and its video play, reach these
		// ports.
		System.setProperty("standin.receiver.port", String.valueOf(receiver.getPort()));
		DlnaRenderer renderer = DlnaRenderer.start(0);
		System.setProperty("com.telverel.dlna.port", String.valueOf(renderer.getPort()));
		System.out.println("receiver stand-in on 127.0.0.1:" + receiver.getPort() + ", login code 1234");

		Intent intent = AppTestSupport.launcherIntent();
		String path = System.getProperty("start.file");
		if (path != null && !path.isEmpty()) {
			File file = new File(path).getAbsoluteFile();
			// The extension is lowercased before lookup, so PHOTO.JPG is looked up as jpg; an
			// unknown extension gives a null type.
			String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()).toLowerCase());
			intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type)
					.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
		}
		AppTestSupport.grantPermissions();
		WP_MainActivity main = AppTestSupport.launch(intent);
		// The condition never holds, so this just runs the looper for 3000 ms of real time; its
		// false result is ignored.
		AppTestSupport.waitFor(() -> false, 3000);

		Fragment page = main.getFragmentManager().findFragmentById(R.id.detailLayout);
		int id = main.getCurrentFragmentID();
		System.out.println("screen shown: " + id + " " + main.getPresenterManager().getTitleName(id)
				+ " (" + (page == null ? "none" : page.getClass().getSimpleName()) + ")");
		// Pages and dialogs are both tagged by their id; the page already printed and fragments
		// not added are skipped.
		for (int dialog = 0; dialog <= 24; dialog++) {
			Fragment shown = AppTestSupport.screen(main, dialog);
			if (shown != null && shown != page && shown.isAdded()) {
				System.out.println("dialog shown: " + dialog + " (" + shown.getClass().getSimpleName() + ")");
			}
		}

		View decor = main.getWindow().getDecorView();
		// createBitmap throws on a zero width or height, so this relies on the decor having been
		// laid out by now.
		Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(picture));
		File png = new File(System.getProperty("start.png", "target/start.png"));
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: " + png.getAbsolutePath());
		// Both are stopped only after the picture has been written.
		renderer.stop();
		receiver.stop();
	}
}
