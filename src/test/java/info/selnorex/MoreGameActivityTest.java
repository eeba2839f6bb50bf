/*
 * Runs MoreGameActivity from a suggest.xml served by ContentServerRule, started with the extras
 * GameEntryActivity gives it. The test waits for the list's adapter and checks the title and the
 * games grid. It then checks that a game tap views its pkglocation and that a category tap opens
 * another MoreGameActivity on the category's resolved XML.
 */
package info.selnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoreGameActivityTest {

	@Rule public ContentServerRule server = new ContentServerRule();

	@Test
	public void showsGamesAndCategoriesAndOpensThem() throws Exception {
		server.put("suggest.example", "suggest/suggest.xml", "<Games>"
				+ "<Game><gamename>Alpha</gamename><gametype>Racing</gametype><iconurl>alpha</iconurl><pkglocation>market://details?id=alpha</pkglocation></Game>"
				+ "<Game><gamename>Beta</gamename><gametype>Shooter</gametype><iconurl>beta</iconurl><pkglocation>market://details?id=beta</pkglocation></Game>"
				+ "<Game><gamename>Gamma</gamename><iconurl>gamma</iconurl><pkglocation>market://details?id=gamma</pkglocation></Game>"
				+ "<Category><categoryname>Puzzle</categoryname><categorylink>suggest://puzzle.xml</categorylink></Category>"
				+ "</Games>");
		// as GameEntryActivity starts it
		Intent start = new Intent().putExtra("suggestgamexml", "http://suggest.example/suggest/suggest.xml")
				.putExtra("title", "Hot Games");
		MoreGameActivity activity = Robolectric.buildActivity(MoreGameActivity.class, start).setup().get();
		// Up to 100 rounds of 100 ms, about 10 seconds, until the list gets its adapter from the
		// loaded XML.
		for (int i = 0; i < 100 && activity.mRecommendList.getAdapter() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertEquals("Hot Games", activity.getTitle().toString());
		GridView grid = activity.mRecommendGrid;
		assertEquals(3, grid.getAdapter().getCount());
		// Position 2 is Gamma. Having no gametype, it shows Casual in the view with id download.
		TextView type = (TextView) grid.getAdapter().getView(2, null, grid).findViewById(com.quaratix.slammasters.R.id.download);
		assertEquals("Casual", type.getText().toString());

		// Position 1 is Beta, whose pkglocation is opened with ACTION_VIEW.
		grid.performItemClick(null, 1, 1);
		Intent game = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, game.getAction());
		assertEquals("market://details?id=beta", game.getDataString());

		// row 0 is the games grid (the list header), row 1 the category
		assertEquals(2, activity.mRecommendList.getAdapter().getCount());
		activity.mRecommendList.performItemClick(null, 1, 1);
		Intent sub = shadowOf(activity).getNextStartedActivity();
		assertNotNull(sub);
		assertEquals(MoreGameActivity.class.getName(), sub.getComponent().getClassName());
		assertEquals("http://m.vendor.example/suggest/puzzle.xml", sub.getStringExtra("suggestgamexml"));
		assertEquals("Puzzle", sub.getStringExtra("title"));
	}
}
