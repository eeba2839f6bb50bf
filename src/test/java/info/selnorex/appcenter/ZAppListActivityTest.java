/*
 * Opens ZAppListActivity for a synced category and for search, and checks what is shown. open
 * passes catgname and catgtype as intent extras and takes the activity through Robolectric's
 * setup. The Arcade case checks the grid first, then the list after the view switch, then the
 * ApkInfo intent an item click starts. The search case types a query and checks its single match.
 */
package info.selnorex.appcenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.quaratix.slammasters.R;

import info.selnorex.ContentServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZAppListActivityTest {

	@Rule
	public ContentServerRule server = new ContentServerRule();

	/**
	 * catgtype is a category id such as 101, or AppConfig.CATG_SEARCH for the search screen.
	 */
	private ZAppListActivity open(String name, int type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZAppListActivity.class);
		intent.putExtra("catgname", name);
		intent.putExtra("catgtype", type);
		return Robolectric.buildActivity(ZAppListActivity.class, intent).setup().get();
	}

	@Test
	public void listsACategoryInBothViewsAndSearchFindsAnApp() throws Exception {
		Catalogue.putCatalogue(server);
		Catalogue.sync(RuntimeEnvironment.getApplication());

		ZAppListActivity arcade = open("Arcade", 101);
		GridView grid = arcade.findViewById(R.id.applist_gridview);
		ListView list = arcade.findViewById(R.id.applist_listview);
		// The search bar is hidden for an ordinary category.
		assertEquals(View.GONE, arcade.findViewById(R.id.appsearch).getVisibility());
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals(View.GONE, list.getVisibility());
		arcade.findViewById(R.id.applist_viewswitch).performClick();
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, grid.getVisibility());
		assertEquals(3, list.getAdapter().getCount());
		// Position 1 yields a2, "Road Racer", so the list holds the apps in a1, a2, a3 order.
		list.performItemClick(null, 1, 1);
		Intent info = shadowOf(arcade).getNextStartedActivity();
		assertEquals(ApkInfo.class.getName(), info.getComponent().getClassName());
		assertEquals("a2", info.getStringExtra("apk_id"));
		assertEquals("Road Racer", info.getStringExtra("name"));
		// pkgtype 2 is the type infoXml gave every Arcade package.
		assertEquals(2, info.getIntExtra("pkgtype", -1));

		ZAppListActivity search = open("Search Games", AppConfig.CATG_SEARCH);
		assertEquals(View.VISIBLE, search.findViewById(R.id.appsearch).getVisibility());
		((EditText) search.findViewById(R.id.appsearch_edit)).setText("gem");
		search.findViewById(R.id.appsearch_button).performClick();
		GridView found = search.findViewById(R.id.applist_gridview);
		// Exactly one of the six synced apps matches.
		assertEquals(1, found.getAdapter().getCount());
		found.performItemClick(null, 0, 0);
		// A tap on the result opens ApkInfo for b2.
		assertEquals("b2", shadowOf(search).getNextStartedActivity().getStringExtra("apk_id"));
	}
}
