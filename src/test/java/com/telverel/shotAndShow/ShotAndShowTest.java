package com.telverel.shotAndShow;

import static com.telverel.file.DocumentJobsTest.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.telverel.file.DocumentJobsTest;
import com.telverel.file.PhoneMediaStore;
import com.telverel.file.PhotoJobsTest;
import com.telverel.mirrorop.presenter.AppTestSupport;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop.presenter.ReceiverRule;
import com.telverel.mirrorop.presenter.WP_MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.receiver.Receiver;

/** Its test name must not hold a folder word the service looks for (dcim, camera, picture...): it is in every path. */
@RunWith(RobolectricTestRunner.class)
public class ShotAndShowTest {

	@Rule
	public ReceiverRule receiverRule = new ReceiverRule();
	private Receiver mReceiver;

	@Test
	public void theGuideGoesOutUntilANewShotIsAdded() throws Exception {
		mReceiver = receiverRule.start("Boardroom", "", 30);
		PhoneMediaStore.install();
		WP_MainActivity main = AppTestSupport.launch();
		// No icon opens it any more (the function list drops SnapShot); its id still does.
		main.getPresenterManager().showDetailFragment(2, 3, null);
		ShotAndShowFragment shotAndShow = (ShotAndShowFragment) AppTestSupport.waitForScreen(main, 2);
		assertNotNull(((ImageView) shotAndShow.getView().findViewById(R.id.imgShotAndShowBg)).getDrawable());

		// Logging in from play starts nothing here (onLoginDone is empty, the auto-play flag is read
		// in onResume only), so play is pressed again: it starts the watching service (the phone
		// runs it), which sends the guide picture while no photo has been taken.
		DocumentJobsTest.login(main, receiverRule);
		main.findViewById(R.id.play).performClick();
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(CheckNewAddedPhotoService.class.getName(), start.getComponent().getClassName());
		int guide = BitmapFactory.decodeResource(main.getResources(), R.drawable.wp_shot_show_quickguide_720).getPixel(32, 18);
		DocumentJobsTest.sendAfter(mReceiver, () -> Robolectric.buildService(CheckNewAddedPhotoService.class, start).create().startCommand(0, 1),
				frame -> near(guide, frame.getPixel(960, 540)));

		// A photo saved to Download is no shot; one from the camera is sent (4:3: bands left and right).
		photo("Download/", "ticket.jpg", Color.RED);
		AppTestSupport.waitFor(() -> mReceiver.getFrameCount() > 1, 2000);
		assertEquals(1, mReceiver.getFrameCount());
		DocumentJobsTest.sendAfter(mReceiver, () -> photo("DCIM/Camera/", "IMG_0001.jpg", Color.GREEN),
				at(960, 540, Color.GREEN).and(at(100, 540, Color.BLACK)));

		// Leaving the screen stops the service.
		main.onBackPressed();
		AppTestSupport.idle();
		assertEquals(start.getComponent(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent());
	}

	@Test
	public void aMediaChangeBeforeAnyShotStillLetsTheNextShotGoOut() throws Exception {
		mReceiver = receiverRule.start("Boardroom", "", 30);
		PhoneMediaStore.install();
		WP_MainActivity main = AppTestSupport.launch();
		main.getPresenterManager().showDetailFragment(2, 3, null);
		AppTestSupport.waitForScreen(main, 2);
		DocumentJobsTest.login(main, receiverRule);
		main.findViewById(R.id.play).performClick();
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(CheckNewAddedPhotoService.class, start).create().startCommand(0, 1);

		// The phone's media store reports a change while it holds no photo yet.
		main.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
		AppTestSupport.idle();
		DocumentJobsTest.sendAfter(mReceiver, () -> photo("DCIM/Camera/", "IMG_0001.jpg", Color.GREEN), at(960, 540, Color.GREEN));
	}

	private static void photo(String folder, String name, int colour) {
		try {
			PhotoJobsTest.photo(folder, name, 640, 480, colour);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static boolean near(int expected, int actual) {
		return Math.abs(Color.red(expected) - Color.red(actual)) < 40 && Math.abs(Color.green(expected) - Color.green(actual)) < 40
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
	}
}
