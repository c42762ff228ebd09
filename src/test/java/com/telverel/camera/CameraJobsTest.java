/*
 * Tests reach the camera screen through Home's Camera icon and check the camera device, the photo
 * written to disk and the refused-permission path. openCamera first registers two cameras and
 * writes the back camera's flash and focus parameters, sets the static camera folder, then
 * launches and waits until the screen exists and its loading dialog has closed. The tests read the
 * camera the screen opened from the static VirtualFBSurfaceView.mCameraDevice. PhoneCamera
 * replaces takePicture, so the picture callback gets a decodable JPEG on a looper, and the photo
 * and thumbnail can be checked.
 */
package com.telverel.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.telverel.file.ViewerFragment;
import com.telverel.mirrorop.presenter.AppTestSupport;
import com.telverel.mirrorop.presenter.MOPGlobal;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop.presenter.WP_MainActivity;
import com.telverel.util.VirtualFBSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

/**
 * The camera screen (23) on a phone with a back camera (flash, tap-to-focus) and a front camera.
 * Robolectric's camera hands an empty picture to the picture callback; PhoneCamera gives it a JPEG
 * at the picture size instead, as the phone's camera does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraJobsTest.PhoneCamera.class)
public class CameraJobsTest {

	@Test
	public void thePreviewFocusesFlashesAndTakesAPhotoThatTheThumbnailOpens() throws Exception {
		// openCamera leaves the preview running on camera 0, the back camera, as the next two
		// assertions confirm.
		WP_MainActivity main = openCamera();
		Camera camera = VirtualFBSurfaceView.mCameraDevice;
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());

		View page = main.findViewById(R.id.camera_fragment);
		// One touch at (100, 100) sets one focus area, the most that max-num-focus-areas allows in
		// setUpCameras, and requests autofocus.
		page.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 100, 100, 0));
		assertEquals(1, camera.getParameters().getFocusAreas().size());
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());

		// One tap moves the flash from the seeded "off" to "on", both on the camera and in the
		// stored preference.
		main.findViewById(R.id.icon_camera_flash).performClick();
		assertEquals("on", camera.getParameters().getFlashMode());
		assertEquals("on", PreferenceManager.getDefaultSharedPreferences(main).getString(main.getString(R.string.PREF_IDX_FLASH_MODE), ""));

		// The shutter tap alone does not produce the photo here; the autofocus callback below has
		// to be fired by hand.
		main.findViewById(R.id.icon_camera_shutter).performClick();
		// The back camera focuses before it takes the picture.
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		View thumbnail = main.findViewById(R.id.icon_camera_thumbnail);
		// Polled rather than checked at once, because PhoneCamera delivers the JPEG through a
		// Handler post, not inside the click.
		assertTrue(AppTestSupport.waitFor(() -> !CameraUtils.getInstance().getCurrentPhotoPath().isEmpty()
				&& thumbnail.getVisibility() == View.VISIBLE, 10000));
		File[] photos = new File(MOPGlobal.m_CameraPath).listFiles();
		// Exactly one file, so one shutter tap wrote one photo.
		assertEquals(1, photos.length);
		// The name is IMG_, eight digits, an underscore, six digits and .jpg.
		assertTrue(photos[0].getName(), photos[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
		// The 320 x 240 picture of the back camera (mounted at 90 degrees), upright on the portrait phone.
		Bitmap photo = BitmapFactory.decodeFile(photos[0].getPath());
		// PhoneCamera encodes at the picture size, 320 x 240; the back camera's orientation of 90
		// swaps the sides, giving 240 wide and 320 high.
		assertEquals(240, photo.getWidth());
		assertEquals(320, photo.getHeight());

		thumbnail.performClick();
		// The thumbnail opens the viewer, screen 1, with the photo's path under the bundle key
		// "filePath".
		ViewerFragment viewer = (ViewerFragment) AppTestSupport.waitForScreen(main, 1);
		assertEquals(photos[0].getPath(), viewer.getBundle().getString("filePath"));
	}

	@Test
	public void refusingTheCameraStaysHomeAndSaysWhy() {
		WP_MainActivity main = AppTestSupport.launch();
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		tapCameraIcon(main);
		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		// Request code 109 asks for the camera and storage together, in that order.
		assertEquals(109, request.requestCode);
		assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
				Arrays.asList(request.requestedPermissions));
		// Only the camera is refused here, so staying on Home (3) and the camera warning come from
		// that refusal alone.
		main.onRequestPermissionsResult(109, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED });
		AppTestSupport.idle();
		assertEquals(3, main.getCurrentFragmentID());
		assertEquals(main.getString(R.string.PERMISSION_WARNING_CAMERA),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/**
	 * Matches icons by content description and clicks each match; if none matches, nothing happens
	 * and the caller's wait fails.
	 */
	private static void tapCameraIcon(WP_MainActivity main) {
		RelativeLayout icons = (RelativeLayout) main.findViewById(R.id.home_function_layout);
		for (int i = 0; i < icons.getChildCount(); i++) {
			if ("Camera".equals(String.valueOf(icons.getChildAt(i).getContentDescription())))
				icons.getChildAt(i).performClick();
		}
	}

	/** The camera and storage granted, the camera folder on the phone's storage, Home's Camera icon tapped. */
	static WP_MainActivity openCamera() {
		setUpCameras();
		// Set before launch so the photo lands in a known folder that the first test then lists.
		MOPGlobal.m_CameraPath = Environment.getExternalStorageDirectory() + "/DCIM/Camera";
		WP_MainActivity main = AppTestSupport.launch();
		tapCameraIcon(main);
		assertNotNull(AppTestSupport.waitForScreen(main, 23));
		// The camera is set up once its "Loading" box is gone.
		assertTrue(AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& !ShadowDialog.getLatestDialog().isShowing(), 10000));
		return main;
	}

	/** A back camera with flash and area focus, and a front camera. */
	static void setUpCameras() {
		// Camera 0 faces back and is mounted at 90 degrees; camera 1 faces front at 270; the
		// screen's switch button moves between these ids.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(1, front);
		// Opened only to write its parameters, with the raw keys the platform's Parameters string
		// format uses.
		Camera camera = Camera.open(0);
		Camera.Parameters parameters = camera.getParameters();
		parameters.set("flash-mode-values", "off,on,auto");
		parameters.set("flash-mode", "off");
		parameters.set("focus-mode-values", "auto,continuous-video");
		parameters.set("focus-mode", "auto");
		parameters.set("max-num-focus-areas", "1");
		parameters.set("max-num-metering-areas", "1");
		// Released so the camera screen can open camera 0 itself.
		camera.release();
	}

	/** Robolectric's camera, whose picture is a JPEG at the picture size, delivered on the looper it was opened on. */
	@Implements(Camera.class)
	public static class PhoneCamera extends ShadowCamera {
		/**
		 * The Camera this shadow stands behind, handed to the JPEG callback as a real camera
		 * would.
		 */
		@RealObject
		private Camera mRealCamera;
		/**
		 * Taken when the shadow is built, so callbacks run on the opening thread's looper, or on
		 * the main looper if that thread has none.
		 */
		private final Looper mLooper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();

		@Implementation
		@Override
		protected void takePicture(final Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
			// Sized from the current parameters, so a change to the picture size changes the JPEG.
			Camera.Size size = getParameters().getPictureSize();
			Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
			picture.eraseColor(Color.rgb(40, 120, 200));
			final ByteArrayOutputStream data = new ByteArrayOutputStream();
			picture.compress(Bitmap.CompressFormat.JPEG, 90, data);
			// Posted rather than called directly, so the shutter and JPEG callbacks run after
			// takePicture returns, in that order; the raw callback is never called.
			new Handler(mLooper).post(() -> {
				if (shutter != null)
					shutter.onShutter();
				jpeg.onPictureTaken(data.toByteArray(), mRealCamera);
			});
		}
	}
}
