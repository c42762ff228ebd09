package com.telverel.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.telverel.mirrorop.presenter.AppTestSupport;
import com.telverel.mirrorop.presenter.MOPGlobal;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop.presenter.ReceiverRule;
import com.telverel.mirrorop.presenter.WP_MainActivity;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

import standin.receiver.Receiver;

/** Documents: list, open, present, page, zoom, page grid, refused files. Also the helpers of the file tests. */
@RunWith(RobolectricTestRunner.class)
public class DocumentJobsTest {

	static final Uri FILES = MediaStore.Files.getContentUri("external");
	@Rule
	public ReceiverRule receiverRule = new ReceiverRule();

	@Test
	public void documentsAreListedOpenedAndTheirPagesPresented() throws Exception {
		Receiver receiver = receiverRule.start("Boardroom", "", 30);
		PhoneMediaStore.install();
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage(PDRectangle.LETTER));
			document.addPage(new PDPage(new PDRectangle(842, 595)));
			document.save(PhoneMediaStore.add(FILES, "Documents/Talks/", "plan.pdf"));
		}
		Files.write(PhoneMediaStore.add(FILES, "Documents/Talks/", "notes.txt").toPath(), "Agenda\n".getBytes("UTF-8"));
		// A folder holding .nomedia is not listed.
		PhoneMediaStore.add(FILES, "Documents/Old/", ".nomedia");
		PhoneMediaStore.add(FILES, "Documents/Old/", "old.pdf");
		WP_MainActivity main = AppTestSupport.launch();

		// Pages are exported as JPEG within 1920x1080, thumbnails within 80x80 on this small screen.
		DocViewerFragment viewer = openDocument(main, "plan", 2);
		File page1 = new File(MOPGlobal.OfficePlayFolder, "page-0001.jpg");
		File thumb0 = new File(MOPGlobal.OfficeThumbFolder, "page-0000.jpg");
		assertTrue(AppTestSupport.waitFor(() -> page1.length() > 0 && thumb0.length() > 0, 20000));
		assertEquals("835x1080", size(new File(MOPGlobal.OfficePlayFolder, "page-0000.jpg")));
		assertEquals("1528x1080", size(page1));
		assertEquals("62x80", size(thumb0));

		// Play logs in; the receiver saves the portrait page 0 (black bands left and right); a double
		// tap zooms in and the zoomed part is sent. (No swipe to page 1: Robolectric's looper can spin
		// forever on the gallery's fling animation.)
		sendAfter(receiver, () -> login(main, receiverRule), at(300, 540, Color.BLACK).and(at(960, 540, Color.WHITE)));
		View gallery = viewer.getView().findViewById(R.id.zoom_gallery);
		sendAfter(receiver, () -> {
			tap(gallery, 0);
			tap(gallery, 100);
		}, at(300, 540, Color.BLACK));

		// The page grid lists both pages; picking one goes back to the viewer.
		main.findViewById(R.id.picker_label).performClick();
		list(main, 11, 2).performItemClick(null, 0, 0);
		assertNotNull(AppTestSupport.waitForScreen(main, 0));
	}

	@Test
	public void anEncryptedOrUnreadableDocumentShowsTheWarning() throws Exception {
		PhoneMediaStore.install();
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage());
			document.protect(new StandardProtectionPolicy("owner", "user", new AccessPermission()));
			document.save(PhoneMediaStore.add(FILES, "Documents/Locked/", "secret.pdf"));
		}
		Files.write(PhoneMediaStore.add(FILES, "Documents/Locked/", "broken.pdf").toPath(), "not a PDF".getBytes("UTF-8"));
		WP_MainActivity main = AppTestSupport.launch();

		openDocument(main, "secret", 2);
		warning(main.getString(R.string.STR_IDX_NOT_SUPPORT_ENCRYPTED)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertNull(AppTestSupport.screen(main, 0));

		openDocument(main, "broken", 2);
		warning(main.getString(R.string.STR_IDX_WIFIDOC_ERROR_LOADFILE));
	}

	@Test
	public void aDocumentLeftWhileOpeningLeavesTheAppRunningAndTheNextIsPresented() throws Exception {
		Receiver receiver = receiverRule.start("Boardroom", "", 30);
		PhoneMediaStore.install();
		for (String name : new String[] { "left.pdf", "next.pdf" }) {
			try (PDDocument document = new PDDocument()) {
				document.addPage(new PDPage(PDRectangle.LETTER));
				document.save(PhoneMediaStore.add(FILES, "Documents/Talks/", name));
			}
		}
		WP_MainActivity main = AppTestSupport.launch();

		// The first viewer's thread waits for its load permit until the viewer is left for Home; it
		// prepares its export some 300 ms later, when the viewer has gone.
		main.getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
				if (f instanceof DocViewerFragment) {
					((DocViewerFragment) f).mLoadSemaphore.acquireUninterruptibly();
					fm.unregisterFragmentLifecycleCallbacks(this);
				}
			}
		}, false);
		DocViewerFragment left = openDocument(main, "left", 2);
		main.findViewById(R.id.imgbtn_menu).performClick();
		assertNotNull(AppTestSupport.waitForScreen(main, 3));
		left.m_initViewerThread.join(10000);
		AppTestSupport.idle();

		openDocument(main, "next", 2);
		File page = new File(MOPGlobal.OfficePlayFolder, "page-0000.jpg");
		assertTrue(AppTestSupport.waitFor(() -> page.length() > 0, 20000));
		sendAfter(receiver, () -> login(main, receiverRule), at(300, 540, Color.BLACK).and(at(960, 540, Color.WHITE)));
	}

	/** The dialog showing message, once it shows. */
	private static AlertDialog warning(String message) {
		AlertDialog[] shown = new AlertDialog[1];
		AppTestSupport.waitFor(() -> {
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog.isShowing() && dialog instanceof AlertDialog
						&& message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))
					shown[0] = (AlertDialog) dialog;
			}
			return shown[0] != null;
		}, 15000);
		assertNotNull("no warning: " + message, shown[0]);
		return shown[0];
	}

	/** Home, Document, the first folder, then the file whose name starts with name, among count. */
	static DocViewerFragment openDocument(WP_MainActivity main, String name, int count) {
		clickHomeIcon(main, "Document");
		list(main, 9, 1).performItemClick(null, 0, 0);
		AbsListView files = list(main, 10, count);
		for (int i = 0; i < count; i++) {
			if (((FileInfoList) files.getAdapter().getItem(i)).name.startsWith(name)) {
				files.performItemClick(null, i, 0);
				return (DocViewerFragment) AppTestSupport.waitForScreen(main, 0);
			}
		}
		throw new AssertionError(name + " not listed");
	}

	static void clickHomeIcon(WP_MainActivity main, String title) {
		ViewGroup icons = (ViewGroup) main.findViewById(R.id.home_function_layout);
		for (int i = 0; i < icons.getChildCount(); i++) {
			if (title.contentEquals(icons.getChildAt(i).getContentDescription())) {
				icons.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no home icon " + title);
	}

	/** The list or grid of dialog screen id, once it holds count items. */
	static AbsListView list(WP_MainActivity main, int id, int count) {
		DialogFragment dialog = (DialogFragment) AppTestSupport.waitForScreen(main, id);
		View list = dialog.getDialog().findViewById(R.id.listview);
		AbsListView view = (AbsListView) (list != null ? list : dialog.getDialog().findViewById(R.id.gridview));
		AppTestSupport.waitFor(() -> view.getAdapter() != null && view.getAdapter().getCount() == count, 10000);
		assertEquals(count, view.getAdapter().getCount());
		return view;
	}

	/** Play while disconnected opens the device list; the receiver's address typed there logs in and closes it. */
	public static void login(WP_MainActivity main, ReceiverRule receiver) {
		main.findViewById(R.id.play).performClick();
		receiver.login(main);
		assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.screen(main, 20) == null, 10000));
	}

	/** Does action and waits until the receiver has saved a new frame that shows what is expected. */
	public static void sendAfter(Receiver receiver, Runnable action, Predicate<Bitmap> shows) {
		int frames = receiver.getFrameCount();
		action.run();
		assertTrue(AppTestSupport.waitFor(() -> {
			Bitmap frame = receiver.getFrameCount() > frames ? decode(receiver.getLastFrame()) : null;
			return frame != null && shows.test(frame);
		}, 20000));
	}

	/** The pixel at x, y has the colour, each channel rounded to 0 or 255. */
	public static Predicate<Bitmap> at(int x, int y, int colour) {
		return image -> {
			int c = image.getPixel(x, y);
			return Color.rgb(Color.red(c) > 128 ? 255 : 0, Color.green(c) > 128 ? 255 : 0, Color.blue(c) > 128 ? 255 : 0) == colour;
		};
	}

	/** Pixels of every fourth row and column of an image that match. */
	static int count(Bitmap image, IntPredicate match) {
		int count = 0;
		for (int y = 0; y < image.getHeight(); y += 4) {
			for (int x = 0; x < image.getWidth(); x += 4)
				count += match.test(image.getPixel(x, y)) ? 1 : 0;
		}
		return count;
	}

	static void tap(View view, long after) {
		long t = SystemClock.uptimeMillis() + after;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
	}

	/** A horizontal stroke across view at the given fraction of its height. */
	static void stroke(View view, float height) {
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() * height;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() * 0.2f, y, 0));
		for (int i = 1; i <= 6; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, view.getWidth() * (0.2f + 0.1f * i), y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, view.getWidth() * 0.8f, y, 0));
		AppTestSupport.idle();
	}

	/** The image in file, or null while it cannot be read. */
	public static Bitmap decode(File file) {
		try (InputStream in = new FileInputStream(file)) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		}
	}

	static String size(File file) {
		Bitmap bitmap = decode(file);
		return bitmap.getWidth() + "x" + bitmap.getHeight();
	}
}
