/*
 * Drives the function list reached from Settings (screen 5) with touch events made in code. A drag
 * of the first row's handle onto the fourth row moves that function to fourth place, and after
 * going Home the grid shows the checked functions in the new order with Setting last. A gesture
 * cancelled by the system leaves every row where it was.
 */
package com.telverel.functionlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telverel.mirrorop.presenter.AppTestSupport;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop.presenter.WP_MainActivity;
import com.telverel.setting.SettingsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FunctionListTest {

	@Test
	public void draggedAndCheckedFunctionsReorderTheHomeGrid() {
		WP_MainActivity main = AppTestSupport.launch();
		DragListView list = openFunctionList(main);
		assertEquals(Arrays.asList("ScreenMirroring", "Document", "Photo", "Camera", "Video"), titles(list).subList(0, 5));

		// The first row's handle is dragged down onto the fourth row.
		View handle = list.getChildAt(0).findViewById(R.id.img_function_drag_flag);
		// The handle's centre gives x, and the centres of the first and fourth rows give the start
		// and end y.
		int x = handle.getLeft() + handle.getWidth() / 2;
		int from = list.getChildAt(0).getTop() + list.getChildAt(0).getHeight() / 2;
		int to = list.getChildAt(3).getTop() + list.getChildAt(3).getHeight() / 2;
		touch(list, MotionEvent.ACTION_DOWN, x, from);
		// A move halfway first, then one onto the target row, before the finger lifts.
		touch(list, MotionEvent.ACTION_MOVE, x, (from + to) / 2);
		touch(list, MotionEvent.ACTION_MOVE, x, to);
		touch(list, MotionEvent.ACTION_UP, x, to);
		// ScreenMirroring moves from index 0 to 3, and the three rows it passed move up one place
		// each.
		assertEquals(Arrays.asList("Document", "Photo", "Camera", "ScreenMirroring", "Video"), titles(list).subList(0, 5));

		// Video is not on Home at first; its check puts it there.
		View check = list.getChildAt(4).findViewById(R.id.imgbtn_function_item_check);
		assertFalse(check.isSelected());
		check.performClick();

		// The menu button goes back Home, which shows the checked functions in the new order.
		main.findViewById(R.id.imgbtn_menu).performClick();
		AppTestSupport.waitForScreen(main, 3);
		// Setting follows the five checked functions in the grid.
		assertEquals(Arrays.asList("Document", "Photo", "Camera", "ScreenMirroring", "Video", "Setting"),
				icons((ViewGroup) main.findViewById(R.id.home_function_layout)));
	}

	@Test
	public void aCancelledDragLeavesTheFunctionListAsItWas() {
		WP_MainActivity main = AppTestSupport.launch();
		DragListView list = openFunctionList(main);
		List<String> before = titles(list);
		assertEquals(Arrays.asList("ScreenMirroring", "Document", "Photo", "Camera", "Video"), before.subList(0, 5));

		// The first row's handle is pressed and moved, then the system takes the gesture away.
		View handle = list.getChildAt(0).findViewById(R.id.img_function_drag_flag);
		int x = handle.getLeft() + handle.getWidth() / 2;
		int from = list.getChildAt(0).getTop() + list.getChildAt(0).getHeight() / 2;
		int to = list.getChildAt(2).getTop() + list.getChildAt(2).getHeight() / 2;
		touch(list, MotionEvent.ACTION_DOWN, x, from);
		touch(list, MotionEvent.ACTION_MOVE, x, to);
		// The cancel arrives where the row was dragged to, and the whole list is compared, not
		// just its first five rows.
		touch(list, MotionEvent.ACTION_CANCEL, x, to);
		assertEquals(before, titles(list));
	}

	private static DragListView openFunctionList(WP_MainActivity main) {
		PreferenceFragment settings = SettingsTest.openSettings(main);
		SettingsTest.click(settings, "functions");
		return (DragListView) AppTestSupport.waitForScreen(main, 5).getView().findViewById(R.id.listview);
	}

	private static void touch(View view, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same moment, with no meta keys held.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
		// Idling runs the work the list posted in answer to the event before the next event is
		// sent.
		AppTestSupport.idle();
	}

	/** The titles the rows on screen show, top to bottom. */
	private static List<String> titles(DragListView list) {
		List<String> titles = new ArrayList<String>();
		// Only attached children are read, so the list holds the rows laid out on screen.
		for (int i = 0; i < list.getChildCount(); i++)
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_function_item_title)).getText().toString());
		return titles;
	}

	/** The Home icons in layout order (rows may be nested). */
	private static List<String> icons(ViewGroup layout) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			// Nested groups are walked in order; each leaf adds its content description, or "null"
			// when it has none.
			if (child instanceof ViewGroup)
				names.addAll(icons((ViewGroup) child));
			else
				names.add(String.valueOf(child.getContentDescription()));
		}
		return names;
	}
}
