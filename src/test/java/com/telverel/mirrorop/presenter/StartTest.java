/*
 * Checks the main activity's start paths. The launcher lands on home (3), whose last icon opens
 * settings (8); a pause and resume leaves home's icon count unchanged; "open in" with a PDF or a
 * JPEG reaches viewer 0 or 1 with the file's path in the viewer's bundle; pausing starts
 * NotificationService, and back on home shows a quit alert while home stays current.
 */
package com.telverel.mirrorop.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.RelativeLayout;

import com.telverel.file.ViewerFragment;
import com.telverel.service.NotificationService;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void launcherLandsOnHomeWhoseIconsOpenTheirScreens() {
		WP_MainActivity main = AppTestSupport.launch();
		assertEquals(3, main.getCurrentFragmentID());

		RelativeLayout icons = (RelativeLayout) main.findViewById(R.id.home_function_layout);
		// More than one icon, so the last child is not also the first.
		assertTrue(icons.getChildCount() > 1);
		// The last icon is Setting.
		icons.getChildAt(icons.getChildCount() - 1).performClick();
		assertNotNull(AppTestSupport.waitForScreen(main, 8));
		assertEquals(8, main.getCurrentFragmentID());
	}

	@Test
	public void comingBackToHomeShowsTheSameIconsOnce() {
		WP_MainActivity main = AppTestSupport.launch();
		RelativeLayout icons = (RelativeLayout) main.findViewById(R.id.home_function_layout);
		int count = icons.getChildCount();

		// Resuming runs home's setup again; an equal count shows it does not add a second set of
		// icons.
		AppTestSupport.mainController.pause().resume();
		AppTestSupport.idle();
		assertEquals(count, icons.getChildCount());
	}

	@Test
	public void openInWithAPdfOrAJpegReachesItsViewer() throws Exception {
		File pdf = folder.newFile("talk.pdf");
		try (PDDocument document = new PDDocument()) {
			// PDFBox writes one blank page so the viewer gets a real document.
			document.addPage(new PDPage());
			document.save(pdf);
		}
		File jpeg = folder.newFile("photo.jpg");
		try (FileOutputStream out = new FileOutputStream(jpeg)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		AppTestSupport.grantPermissions();

		WP_MainActivity main = AppTestSupport.launch(openIn(pdf, "application/pdf"));
		ViewerFragment viewer = (ViewerFragment) AppTestSupport.waitForScreen(main, 0);
		// The two viewers use different bundle keys: "path" for the PDF viewer (0), "filePath" for
		// the photo viewer (1).
		assertEquals(pdf.getPath(), viewer.getBundle().getString("path"));

		// A second launch builds a new splash and main activity and replaces mainController.
		main = AppTestSupport.launch(openIn(jpeg, "image/jpeg"));
		viewer = (ViewerFragment) AppTestSupport.waitForScreen(main, 1);
		assertEquals(jpeg.getPath(), viewer.getBundle().getString("filePath"));
	}

	private static Intent openIn(File file, String type) {
		// The view intent names SplashActivity by class, so no intent resolution is involved.
		return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type)
				.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
	}

	@Test
	public void pausingShowsTheNotificationAndBackAtHomeAsksToQuit() {
		WP_MainActivity main = AppTestSupport.launch();
		AppTestSupport.mainController.pause();
		// Pause alone must have started the service; getNextStartedService takes the earliest
		// start not yet taken.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(NotificationService.class.getName(), service.getComponent().getClassName());

		AppTestSupport.mainController.resume();
		// Back on home does not leave it: the latest dialog is the quit alert, and the current id
		// stays 3.
		main.onBackPressed();
		AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(quit.isShowing());
		assertEquals(3, main.getCurrentFragmentID());
	}
}
