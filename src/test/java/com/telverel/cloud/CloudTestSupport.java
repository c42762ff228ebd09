package com.telverel.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telverel.file.ViewerFragment;
import com.telverel.mirrorop.presenter.AppTestSupport;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop.presenter.WP_MainActivity;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.cloud.CloudServer;

/** Rule: the cloud stand-in over a folder holding a PDF and a JPEG, the app's clients pointed at it; and a user's taps on the cloud screens. */
class CloudTestSupport extends ExternalResource {
	static final String PDF = "talk.pdf";
	static final String JPEG = "photo.jpg";

	private final TemporaryFolder mFolder = new TemporaryFolder();
	/** The served folder. */
	File drive;
	CloudServer server;

	@Override
	protected void before() throws Throwable {
		mFolder.create();
		drive = mFolder.newFolder("drive");
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage());
			document.save(new File(drive, PDF));
		}
		try (FileOutputStream out = new FileOutputStream(new File(drive, JPEG))) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		server = new CloudServer(drive, 0);
		server.start();
		System.setProperty(CloudHosts.PROPERTY, "http://127.0.0.1:" + server.getPort());
	}

	@Override
	protected void after() {
		server.stop();
		System.clearProperty(CloudHosts.PROPERTY);
		mFolder.delete();
	}

	/** Taps the function's icon, as in the shortcut strip. */
	static void openFunction(WP_MainActivity main, String name) {
		for (ImageView icon : main.getPresenterManager().getFunctionImageViewList(false)) {
			if (name.equals(icon.getContentDescription())) {
				icon.performClick();
				AppTestSupport.idle();
				return;
			}
		}
		fail("no function icon " + name);
	}

	/** The names listed by the cloud dialog with the given id, once it shows its rows. */
	static List<String> listed(WP_MainActivity main, int id) {
		final ListView list = list(main, id);
		assertTrue("dialog " + id + " lists nothing", AppTestSupport.waitFor(() -> list.getAdapter() != null
				&& list.getAdapter().getCount() > 0, 20000));
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((TextView) row(list, i).findViewById(com.artifex.solib.R.id.text)).getText().toString());
		}
		return names;
	}

	/** Taps the row named name in the cloud dialog with the given id. */
	static void open(WP_MainActivity main, int id, String name) {
		int position = listed(main, id).indexOf(name);
		ListView list = list(main, id);
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
	}

	private static ListView list(WP_MainActivity main, int id) {
		DialogFragment dialog = (DialogFragment) AppTestSupport.waitForScreen(main, id);
		return (ListView) dialog.getDialog().findViewById(R.id.listview);
	}

	private static android.view.View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** Checks viewer viewerId shows the download of the served file name, a copy of its bytes in folder, as its one page or photo. */
	void assertShown(WP_MainActivity main, int viewerId, String key, String folder, String name, int cloudType)
			throws IOException {
		ViewerFragment viewer = (ViewerFragment) AppTestSupport.waitForScreen(main, viewerId);
		File source = new File(drive, name);
		File local = new File(folder, name);
		assertEquals(local.getPath(), new File(viewer.getBundle().getString(key)).getPath());
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(local.toPath()));
		assertEquals(cloudType, viewer.getBundle().getInt("CloudType"));
		final TextView title = (TextView) main.findViewById(com.artifex.solib.R.id.title);
		assertTrue("viewer title: " + title.getText(), AppTestSupport.waitFor(() -> "1 of 1".contentEquals(title.getText()), 20000));
	}

	/** Opens Settings > cloud accounts (22) as the Settings screen does, and unticks the drive's box there (key keyId). */
	static void unlinkInSettings(WP_MainActivity main, int keyId) {
		main.getPresenterManager().showDetailFragment(22, 8, null);
		PreferenceFragment settings = (PreferenceFragment) AppTestSupport.waitForScreen(main, 22);
		CheckBoxPreference box = (CheckBoxPreference) settings.findPreference(main.getString(keyId));
		assertTrue("Settings does not show the drive linked", box.isChecked());
		ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == box) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
			}
		}
		AppTestSupport.idle();
		assertFalse(box.isChecked());
	}

	/** The Location a sign-in page of the stand-in sends the browser to. */
	static String redirect(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(false);
		assertEquals(302, connection.getResponseCode());
		return connection.getHeaderField("Location");
	}

	/** The status the stand-in answers to a POST of a JSON body to path with a bearer token. */
	int status(String path, String token, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
		connection.setRequestProperty("Authorization", "Bearer " + token);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json");
		try (OutputStream os = connection.getOutputStream()) {
			os.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return connection.getResponseCode();
	}
}
