/*
 * Two tests start a receiver through ReceiverRule, open the camera screen with
 * CameraJobsTest.openCamera, press Play and log in. The first switches to the front camera, feeds
 * preview pictures until the receiver has three frames and a thumbnail, checks the reported size
 * and codec, then stops sharing with a second Play. The second fixes the mirroring rotation,
 * starts sharing, goes back to Home and turns the display, checking that Home stays.
 */
package com.telverel.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.Surface;

import com.telverel.mirrorop.presenter.AppTestSupport;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop.presenter.ReceiverRule;
import com.telverel.mirrorop.presenter.WP_MainActivity;
import com.telverel.util.VirtualFBSurfaceView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;

import java.util.Arrays;

import standin.receiver.Receiver;

/** Play on the camera screen, logging in first, sends the camera picture to the receiver as JPEG frames. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraJobsTest.PhoneCamera.class)
public class CameraPlayTest {

	@Rule
	public ReceiverRule receiverRule = new ReceiverRule();

	@Test
	public void playSendsTheFrontCameraPictureAsJpegFramesAndThumbnails() throws Exception {
		Receiver receiver = receiverRule.start("Boardroom", "", 30);
		WP_MainActivity main = CameraJobsTest.openCamera();

		// The switch reopens the camera with id 1, the front one, which the screen also reports.
		main.findViewById(R.id.camera_change).performClick();
		assertTrue(AppTestSupport.waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 1, 5000));
		assertEquals(1, VirtualFBSurfaceView.getInstance().getCameraId());

		main.findViewById(R.id.play).performClick();
		receiverRule.login(main);

		// The camera keeps delivering preview pictures; the mirroring sends each one it takes.
		assertTrue(receiverRule.getPrinted(), AppTestSupport.waitFor(() -> {
			// Read again on each poll and skipped while null, since the camera is reopened around
			// the switch and the login.
			Camera camera = VirtualFBSurfaceView.mCameraDevice;
			if (camera != null) {
				Camera.Size size = camera.getParameters().getPreviewSize();
				// An NV21 picture needs width x height x 3 / 2 bytes, 460800 for 640 x 480; 128 in
				// every byte gives a flat mid-grey picture.
				byte[] nv21 = new byte[size.width * size.height * 3 / 2];
				Arrays.fill(nv21, (byte) 128);
				shadowOf(camera).invokePreviewCallback(nv21);
			}
			return receiver.getFrameCount() >= 3 && receiver.getThumbnailCount() >= 1;
		}, 20000));
		// The 640 x 480 preview, upright on the portrait phone, in JPEG.
		assertTrue(receiverRule.getPrinted().contains("start: robolectric, 480x640, auto layout, codec 4"));
		// The 640 x 480 preview arrives as 480 x 640 once turned upright.
		assertTrue(receiverRule.getPrinted().contains("frame 3: 480x640 JPEG"));
		Bitmap frame = BitmapFactory.decodeFile(receiver.getLastFrame().getPath());
		assertEquals(480, frame.getWidth());
		assertEquals(640, frame.getHeight());

		main.findViewById(R.id.play).performClick();
		// A second Play stops the sharing; the receiver's sharing count drops to zero.
		assertTrue(AppTestSupport.waitFor(() -> receiver.getSharingCount() == 0, 5000));
	}

	@Test
	public void turningThePhoneAfterLeavingTheCameraWhileSendingAtAFixedRotationStaysHome() throws Exception {
		Receiver receiver = receiverRule.start("Boardroom", "", 30);
		WP_MainActivity main = CameraJobsTest.openCamera();
		// Screen mirroring's Rotate set to its first fixed entry (0 degrees) instead of auto.
		PreferenceManager.getDefaultSharedPreferences(main).edit()
				.putInt(main.getString(R.string.PREF_SCREEN_MIRRORING_ROTATE), 1).commit();
		main.findViewById(R.id.play).performClick();
		receiverRule.login(main);
		assertTrue(AppTestSupport.waitFor(() -> receiver.getSharingCount() == 1, 10000));

		// Back from the camera screen returns to Home, screen 3, while sharing goes on.
		main.onBackPressed();
		assertNotNull(AppTestSupport.waitForScreen(main, 3));
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		// The rotation is read every 50 ms and taken after three readings; Home stays.
		assertFalse(AppTestSupport.waitFor(() -> main.getCurrentFragmentID() != 3, 1500));
	}
}
