package com.telverel.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.SslError;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telverel.mirrorop.presenter.AppTestSupport;
import com.telverel.mirrorop.presenter.MOPGlobal;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop.presenter.WP_MainActivity;
import com.telverel.util.FbJni;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The browser (screen 15). Robolectric's WebView loads nothing: the test plays the engine's part
 * (page finished, history entries, SSL errors) through the app's own WebViewClient.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserJobsTest {

	private final File mFavorites = new File(MOPGlobal.AWINDBrowserFolder, "favorite.xml");

	@Before
	public void setUp() {
		mFavorites.delete();
	}

	@Test
	public void typedAddressLoadsAndBackForwardAndReloadFollowTheHistory() {
		WP_MainActivity main = AppTestSupport.launch();
		Page page = openBrowser(main);
		// No home page set: the code's default.
		assertEquals("http://www.google.com", page.web().getLastLoadedUrl());

		String first = type(main, page, "127.0.0.1:8080/agenda.html");
		assertEquals("http://127.0.0.1:8080/agenda.html", first);
		String second = type(main, page, "http://127.0.0.1:8080/minutes.html");
		assertEquals("http://127.0.0.1:8080/minutes.html", second);
		assertEquals(second, urlBar(main));

		main.findViewById(R.id.privous_page).performClick();
		AppTestSupport.idle();
		assertEquals(1, page.web().getGoBackInvocations());
		assertEquals(first, page.view.getUrl());
		shown(page);
		assertEquals(first, urlBar(main));
		// Reload loads what the bar shows.
		main.findViewById(R.id.imgbtn_browser_refresh).performClick();
		AppTestSupport.idle();
		assertEquals(first, page.web().getLastLoadedUrl());

		main.findViewById(R.id.next_page).performClick();
		AppTestSupport.idle();
		assertEquals(1, page.web().getGoForwardInvocations());
		assertEquals(second, page.view.getUrl());

		// The back key goes back a page while there is one (two here), then leaves the browser.
		back(main);
		back(main);
		assertEquals(3, page.web().getGoBackInvocations());
		assertEquals(15, main.getCurrentFragmentID());
		back(main);
		assertEquals(3, page.web().getGoBackInvocations());
		assertTrue(AppTestSupport.waitFor(() -> main.getCurrentFragmentID() == 3, 5000));
	}

	@Test
	public void favoriteAddedIsListedAfterARestartOpensAndIsDeletedBySwipe() throws Exception {
		WP_MainActivity main = AppTestSupport.launch();
		Page page = openBrowser(main);
		String url = type(main, page, "127.0.0.1:8080/agenda.html");

		main.findViewById(R.id.imgbtn_browser_bookfav).performClick();
		Dialog add = ShadowDialog.getLatestDialog();
		assertEquals(url, ((TextView) add.findViewById(R.id.url_TV)).getText().toString());
		((EditText) add.findViewById(R.id.title_ET)).setText("Agenda");
		add.findViewById(R.id.save_TV).performClick();
		AppTestSupport.idle();
		assertFalse(add.isShowing());
		leave(main);
		String xml = new String(Files.readAllBytes(mFavorites.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("<NAME>Agenda</NAME>") && xml.contains("<URL>" + url + "</URL>"));

		// The app starts again: the favourite is still listed, and a tap opens it.
		WP_MainActivity again = AppTestSupport.launch();
		page = openBrowser(again);
		assertNotEquals(url, page.web().getLastLoadedUrl());
		ListView list = favorites(again);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getChildAt(0);
		assertEquals("Agenda", ((TextView) row.findViewById(R.id.text)).getText().toString());
		list.performItemClick(row, 0, 0);
		AppTestSupport.idle();
		assertEquals(url, page.web().getLastLoadedUrl());

		// A swipe to the left uncovers the delete button; tapping it drops the row.
		list = favorites(again);
		row = list.getChildAt(0);
		float y = row.getTop() + row.getHeight() / 2f;
		float right = row.getWidth() - 5;
		touch(list, MotionEvent.ACTION_DOWN, right, y);
		for (int step = 1; step <= 10; step++)
			touch(list, MotionEvent.ACTION_MOVE, right - step * row.getWidth() / 20f, y);
		touch(list, MotionEvent.ACTION_UP, right - row.getWidth() / 2f, y);
		AppTestSupport.idle();
		touch(list, MotionEvent.ACTION_DOWN, right, y);
		touch(list, MotionEvent.ACTION_UP, right, y);
		AppTestSupport.idle();
		assertEquals(0, list.getAdapter().getCount());
		ShadowDialog.getLatestDialog().findViewById(R.id.closeLayout).performClick();
		leave(again);
		xml = new String(Files.readAllBytes(mFavorites.toPath()), StandardCharsets.UTF_8);
		assertFalse(xml, xml.contains("Agenda"));
	}

	@Test
	public void starTogglesTheFavoriteOfThePageAndCancelAddsNothing() {
		WP_MainActivity main = AppTestSupport.launch();
		Page page = openBrowser(main);
		type(main, page, "127.0.0.1:8080/agenda.html");
		ImageView star = (ImageView) main.findViewById(R.id.imgbtn_browser_bookfav);
		star.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel_TV).performClick();
		AppTestSupport.idle();
		assertFalse(starred(star));
		star.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.save_TV).performClick();
		AppTestSupport.idle();
		assertTrue(starred(star));
		// Another page is not starred; back on the saved one the star shows again.
		type(main, page, "127.0.0.1:8080/minutes.html");
		assertFalse(starred(star));
		main.findViewById(R.id.privous_page).performClick();
		shown(page);
		assertTrue(starred(star));

		// A second tap on the star takes the page out of the favourites.
		star.performClick();
		AppTestSupport.idle();
		assertFalse(starred(star));
		assertEquals(0, favorites(main).getAdapter().getCount());
		leave(main);
		assertFalse(mFavorites.exists());
	}

	@Test
	public void certificateErrorsAskAndTheAnswerReachesTheEngine() {
		WP_MainActivity main = AppTestSupport.launch();
		Page page = openBrowser(main);
		SslError error = new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null,
				"https://127.0.0.1:8443/");

		Answer yes = new Answer();
		page.web().getWebViewClient().onReceivedSslError(page.view, yes, error);
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.STR_IDX_BROWSER_CERTIFICATE_DIALOG_MESSAGE),
				((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertEquals("proceed", yes.given);

		Answer no = new Answer();
		page.web().getWebViewClient().onReceivedSslError(page.view, no, error);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppTestSupport.idle();
		assertEquals("cancel", no.given);

		Answer backKey = new Answer();
		page.web().getWebViewClient().onReceivedSslError(page.view, backKey, error);
		ShadowDialog.getLatestDialog().onBackPressed();
		AppTestSupport.idle();
		assertEquals("cancel", backKey.given);

		// After the browser is left, an error is refused without asking.
		leave(main);
		Dialog last = ShadowDialog.getLatestDialog();
		Answer late = new Answer();
		page.web().getWebViewClient().onReceivedSslError(page.view, late, error);
		assertEquals("cancel", late.given);
		assertEquals(last, ShadowDialog.getLatestDialog());
	}

	@Test
	public void annotationDrawnOverThePageIsSavedAsAPicture() throws Exception {
		WP_MainActivity main = AppTestSupport.launch();
		Page page = openBrowser(main);
		main.findViewById(R.id.annotation_btn).performClick();
		AppTestSupport.idle();
		ViewGroup drawing = (ViewGroup) page.fragment.getView().findViewById(R.id.DrawingLayout);
		assertEquals(View.VISIBLE, drawing.getVisibility());
		View canvas = drawing.getChildAt(0);
		float y = canvas.getHeight() / 2f;
		touch(canvas, MotionEvent.ACTION_DOWN, 10, y);
		for (int x = 20; x <= canvas.getWidth() - 10; x += 10)
			touch(canvas, MotionEvent.ACTION_MOVE, x, y);
		touch(canvas, MotionEvent.ACTION_UP, canvas.getWidth() - 10, y);

		main.findViewById(R.id.palette_save).performClick();
		assertTrue(AppTestSupport.waitFor(() -> ShadowToast.getLatestToast() != null, 10000));
		String shown = ShadowToast.getTextOfLatestToast();
		String path = shown.substring(main.getString(R.string.STR_IDX_SAVE_TO).length() + 1);
		assertTrue(path.startsWith(MOPGlobal.MyAnnotationFolder));
		Bitmap saved = BitmapFactory.decodeFile(path);
		View viewer = page.fragment.getView().findViewById(R.id.viewerLayout);
		assertEquals(viewer.getWidth(), saved.getWidth());
		assertEquals(viewer.getHeight(), saved.getHeight());
		// The stroke is in the picture: red-ish on the line, not above it.
		int on = saved.getPixel(saved.getWidth() / 2, (int) y);
		int off = saved.getPixel(saved.getWidth() / 2, (int) y / 2);
		assertTrue(Integer.toHexString(on), android.graphics.Color.red(on) > 200 && android.graphics.Color.green(on) < 80);
		assertNotEquals(on, off);
	}

	/** Stopping a played page frees its frame buffer on the play task's thread; a capture then running waits. */
	@Test
	public void frameBufferFreedWhileAPageIsCapturedWaitsForTheCapture() throws Exception {
		Thread[] stop = new Thread[1];
		View page = new View(RuntimeEnvironment.getApplication()) {
			@Override
			protected void onDraw(android.graphics.Canvas canvas) {
				stop[0] = new Thread(FbJni::cleanUpFb);
				stop[0].start();
				try {
					stop[0].join(500);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		};
		page.layout(0, 0, 40, 30);
		FbJni.initViewFb(1, page);
		FbJni.initBuffer(java.nio.ByteBuffer.allocateDirect(40 * 30 * 4));
		FbJni.updateScreen();
		stop[0].join(5000);
		assertFalse(stop[0].isAlive());
	}

	private static boolean starred(ImageView star) {
		return shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.btn_bookfav_press;
	}

	/** The page and its WebView. */
	static final class Page {
		BrowserFragment fragment;
		WebView view;

		ShadowWebView web() {
			return shadowOf(view);
		}
	}

	private static final class Answer extends SslErrorHandler {
		String given;

		@Override
		public void proceed() {
			given = "proceed";
		}

		@Override
		public void cancel() {
			given = "cancel";
		}
	}

	/** Home's Browser icon, once storage is granted, opens screen 15 this way. */
	static Page openBrowser(WP_MainActivity main) {
		main.getPresenterManager().showDetailFragment(15, main.getCurrentFragmentID(), null);
		Page page = new Page();
		page.fragment = (BrowserFragment) AppTestSupport.waitForScreen(main, 15);
		assertNotNull(page.fragment);
		page.view = (WebView) page.fragment.getView().findViewById(R.id.wv);
		// Robolectric's WebView refuses focus (a real one takes it), which the Go key's move of
		// focus to the page would throw on.
		page.view.setFocusable(false);
		AppTestSupport.waitFor(() -> page.web().getLastLoadedUrl() != null, 5000);
		loaded(page);
		return page;
	}

	/** Types into the URL bar and submits; the engine then finishes the page. Returns the URL loaded. */
	static String type(WP_MainActivity main, Page page, String address) {
		// A touch on the shown address flips to the field that takes typing.
		touch(main.findViewById(R.id.browser_urltext), MotionEvent.ACTION_DOWN, 5, 5);
		EditText edit = (EditText) main.findViewById(R.id.browser_urltext2);
		assertTrue(edit.isFocused());
		edit.setText(address);
		edit.onEditorAction(edit.getImeOptions() & EditorInfo.IME_MASK_ACTION);
		AppTestSupport.idle();
		loaded(page);
		return page.web().getLastLoadedUrl();
	}

	/** What the engine does when the page last asked for has loaded: a history entry, then onPageFinished. */
	static void loaded(Page page) {
		page.web().pushEntryToHistory(page.web().getLastLoadedUrl());
		shown(page);
	}

	/** The engine tells the page it shows (after loading it, or going back or forward in history). */
	static void shown(Page page) {
		page.web().getWebViewClient().onPageFinished(page.view, page.view.getUrl());
		AppTestSupport.idle();
	}

	static String urlBar(WP_MainActivity main) {
		return ((EditText) main.findViewById(R.id.browser_urltext)).getText().toString();
	}

	static void back(WP_MainActivity main) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppTestSupport.idle();
	}

	/** Back, back... until Home shows. */
	static void leave(WP_MainActivity main) {
		for (int i = 0; i < 5 && main.getCurrentFragmentID() == 15; i++)
			back(main);
		assertTrue(AppTestSupport.waitFor(() -> main.getCurrentFragmentID() == 3, 5000));
	}

	/** The favourites list, opened from the footer. */
	static ListView favorites(WP_MainActivity main) {
		main.findViewById(R.id.favorite).performClick();
		AppTestSupport.idle();
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.favListView);
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
