package com.telverel.mirrorop.presenter;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import standin.receiver.DlnaRenderer;
import standin.receiver.Receiver;

/**
 * The receiver stand-in (and its DLNA renderer) for one test: started on a free port of 127.0.0.1 in a
 * temporary folder, the app pointed at it, what it prints kept; after the test System.out is restored and
 * both are stopped. Also the login through the device list (20) with the receiver's address typed in.
 */
public class ReceiverRule extends ExternalResource {

	private final TemporaryFolder mFolder = new TemporaryFolder();
	private final PrintStream mOut = System.out;
	private final ByteArrayOutputStream mPrinted = new ByteArrayOutputStream();
	private Receiver mReceiver;
	private DlnaRenderer mRenderer;

	/** Starts the receiver (protocol 10, 20 or 30; code empty for none) and points discovery and login at it. */
	public Receiver start(String name, String code, int protocol) throws IOException {
		System.setOut(new PrintStream(mPrinted, true));
		mFolder.create();
		mReceiver = new Receiver(name, code, 0, mFolder.getRoot());
		mReceiver.setProtocolType(protocol);
		mReceiver.start();
		System.setProperty("standin.receiver.port", String.valueOf(mReceiver.getPort()));
		return mReceiver;
	}

	/** Starts the DLNA renderer on a free port and points the app's video play at it. */
	public DlnaRenderer startRenderer() throws IOException {
		mRenderer = DlnaRenderer.start(0);
		System.setProperty("com.telverel.dlna.port", String.valueOf(mRenderer.getPort()));
		return mRenderer;
	}

	/** All the receiver and the renderer have printed so far. */
	public String getPrinted() {
		return mPrinted.toString();
	}

	/** The device list that is opening: the receiver's address typed in and the keyboard's action key pressed. */
	public static DialogFragment enterAddress(WP_MainActivity main) {
		DialogFragment list = (DialogFragment) AppTestSupport.waitForScreen(main, 20);
		assertNotNull(list);
		EditText address = (EditText) list.getDialog().findViewById(R.id.manual_input);
		address.setText("127.0.0.1");
		// The keyboard's action key sends the action the field declares.
		address.onEditorAction(address.getImeOptions() & EditorInfo.IME_MASK_ACTION);
		return list;
	}

	/** The receiver's address typed into the device list that is opening, until the receiver has the login. */
	public DialogFragment login(WP_MainActivity main) {
		DialogFragment list = enterAddress(main);
		assertTrue(AppTestSupport.waitFor(() -> mReceiver.getLoginCount() == 1, 15000));
		return list;
	}

	@Override
	protected void after() {
		System.setOut(mOut);
		if (mRenderer != null)
			mRenderer.stop();
		if (mReceiver != null)
			mReceiver.stop();
		mFolder.delete();
	}
}
