package com.telverel.mirrorop.presenter;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the app as the launcher does (SplashActivity, its timer, then WP_MainActivity) and runs its looper. */
public final class AppTestSupport {

	/** The controller of the main activity launch() started last (pause, resume, new intents). */
	public static ActivityController<WP_MainActivity> mainController;

	private AppTestSupport() {
	}

	public static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
	}

	/** A phone with its storage mounted, whose user grants the storage, camera and location permissions. */
	public static void grantPermissions() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.GET_ACCOUNTS);
	}

	/** SplashActivity started by intent, through its timer, to the main activity it starts. */
	public static WP_MainActivity launch(Intent splashIntent) {
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
		final Intent[] next = new Intent[1];
		waitFor(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				next[0] = shadowOf(splash).getNextStartedActivity();
				return next[0] != null;
			}
		}, 10000);
		assertNotNull("SplashActivity started nothing", next[0]);
		mainController = Robolectric.buildActivity(WP_MainActivity.class, next[0]).setup();
		idle();
		return mainController.get();
	}

	public static WP_MainActivity launch() {
		grantPermissions();
		return launch(launcherIntent());
	}

	/** Runs what the main looper has due, and lets 100 ms pass. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Runs the main looper until condition holds or timeoutMs of real time pass; returns the condition. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return true;
	}

	/** The fragment shown under tag id (pages and dialogs alike), or null. */
	public static Fragment screen(Activity activity, int id) {
		return activity.getFragmentManager().findFragmentByTag(String.valueOf(id));
	}

	/** Waits until the screen with the given id is shown. */
	public static Fragment waitForScreen(final Activity activity, final int id) {
		waitFor(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return screen(activity, id) != null && screen(activity, id).isResumed();
			}
		}, 10000);
		return screen(activity, id);
	}
}
