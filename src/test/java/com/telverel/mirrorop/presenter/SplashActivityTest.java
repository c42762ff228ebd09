/*
 * Builds SplashActivity from a launcher intent and checks, right after setup and before any looper
 * idling lets its timer move on, that the logo has a drawable and the layout behind it has the
 * splash background color.
 */
package com.telverel.mirrorop.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void launcherShowsLogoOnItsBackground() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();

		ImageView logo = (ImageView) splash.findViewById(R.id.splash_icon);
		assertNotNull(logo.getDrawable());
		LinearLayout background = (LinearLayout) splash.findViewById(R.id.main_logo_layout);
		// The background must be a ColorDrawable; any other drawable fails the test with a
		// ClassCastException.
		assertEquals(splash.getResources().getColor(R.color.SPLASH_Background_AWIND),
				((ColorDrawable) background.getBackground()).getColor());
	}
}
