/*
 * Opens the settings screen (8), turns the shortcut preference on, presses the menu button and
 * checks that the shortcut strip shows one item fewer than the function name list, and that
 * tapping its sixth item hides the strip and opens screen 15.
 */
package com.telverel.mirrorop.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;

import com.telverel.actionbar.HorizontalListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Alone in its class: the strip follows the function order the app saves at its first start. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutStripTest {

	@Test
	public void menuButtonShowsTheShortcutStripWhoseItemsOpenScreens() {
		WP_MainActivity main = AppTestSupport.launch();
		// commit writes at once, so the preference is set before the menu button reads it.
		PreferenceManager.getDefaultSharedPreferences(main).edit()
				.putBoolean(main.getString(R.string.PREF_SETTING_SHORTCUT), true).commit();
		main.getPresenterManager().showDetailFragment(8, 3, null);
		AppTestSupport.waitForScreen(main, 8);

		main.findViewById(R.id.imgbtn_menu).performClick();
		AppTestSupport.idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.shortcut_menu_layout).getVisibility());
		HorizontalListView strip = (HorizontalListView) main.findViewById(R.id.shortcut_menu);
		// The strip holds every function in the saved order; the sixth is Browser.
		assertEquals(main.getResources().getStringArray(R.array.function_name_list_item).length - 1,
				strip.getAdapter().getCount());

		AdapterView.OnItemClickListener click = strip.getOnItemClickListener();
		// Position 5 is the sixth item, Browser in the saved order, which is expected to open
		// screen 15.
		click.onItemClick(strip, null, 5, 5);
		assertEquals(View.GONE, main.findViewById(R.id.shortcut_menu_layout).getVisibility());
		assertNotNull(AppTestSupport.waitForScreen(main, 15));
		assertEquals(15, main.getCurrentFragmentID());
	}
}
