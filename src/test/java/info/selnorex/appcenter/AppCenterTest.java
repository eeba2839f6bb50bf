/*
 * Checks the AppCenter home screen after a catalogue sync. It checks the first-launch flag, the
 * featured items, a drag that starts beside an item, and what each item opens. It then checks the
 * category list, with its three fixed entries ahead of the catalogue's categories. Each click's
 * result is read as the next started activity intent.
 */
package info.selnorex.appcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.quaratix.slammasters.R;

import info.selnorex.ContentServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppCenterTest {

	@Rule
	public ContentServerRule server = new ContentServerRule();

	@Test
	public void homeShowsFeaturedItemsAndCategoriesOpenTheirLists() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Catalogue.putCatalogue(server);
		Catalogue.sync(context);

		ActivityController<AppCenter> controller = Robolectric.buildActivity(AppCenter.class, new Intent()).setup();
		AppCenter center = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		// Opening the home screen should record that the app center has launched.
		assertTrue(context.getSharedPreferences("appcenter_prefs", 0).getBoolean("HappyBayLaunchedAlready", false));

		HomeView home = center.findViewById(R.id.workspace);
		assertEquals(2, home.getChildCount());
		assertEquals("Arcade classics", ((TextView) home.getChildAt(0).findViewById(R.id.homeitem_name)).getText().toString());
		assertEquals("Home", ((TextView) center.findViewById(R.id.current_title)).getText().toString());

		// a drag that starts on the gap beside the second item moves the page
		float x = home.getWidth() - 1, y = home.getChildAt(1).getTop() + 1;
		assertTrue(x > home.getChildAt(1).getRight());
		home.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		home.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y + 40, 0));
		home.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, x, y + 100, 0));
		// Dragging down 100 pixels should leave a negative vertical scroll once computeScroll has
		// run.
		home.computeScroll();
		assertTrue(home.getScrollY() < 0);

		// a featured category opens its list
		home.getChildAt(0).performClick();
		Intent started = shadowOf(center).getNextStartedActivity();
		assertEquals(ZAppListActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("Arcade", started.getStringExtra("catgname"));
		// The catalogue's Arcade category opens ZAppListActivity with type 101.
		assertEquals(101, started.getIntExtra("catgtype", 0));

		// a featured app opens its page
		home.getChildAt(1).performClick();
		started = shadowOf(center).getNextStartedActivity();
		assertEquals(ApkInfo.class.getName(), started.getComponent().getClassName());
		assertEquals("a1", started.getStringExtra("apk_id"));
		// Featured app a1 opens ApkInfo with pkgtype 2.
		assertEquals(2, started.getIntExtra("pkgtype", -1));

		// the category page: new, top, search, then the catalogue's categories
		center.findViewById(R.id.previous_title).performClick();
		assertEquals("Categories", ((TextView) center.findViewById(R.id.current_title)).getText().toString());
		ListView lists = center.findViewById(R.id.applist_lists);
		// Five rows: new, top and search, then the catalogue's two categories. Position 4 is
		// therefore Puzzle, type 102.
		assertEquals(5, lists.getAdapter().getCount());
		lists.performItemClick(null, 4, 4);
		started = shadowOf(center).getNextStartedActivity();
		assertEquals("Puzzle", started.getStringExtra("catgname"));
		assertEquals(102, started.getIntExtra("catgtype", 0));
		lists.performItemClick(null, 1, 1);
		started = shadowOf(center).getNextStartedActivity();
		assertEquals("Top Games", started.getStringExtra("catgname"));
		// Position 1 is the fixed Top Games entry, which carries AppConfig.CATG_TOP as its type.
		assertEquals(AppConfig.CATG_TOP, started.getIntExtra("catgtype", 0));
	}
}
