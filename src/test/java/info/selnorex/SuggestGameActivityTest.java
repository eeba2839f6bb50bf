/*
 * Checks that SuggestGameActivity reads its list address from the online-parameters preferences,
 * fills mRecommendList from the served XML, and opens a game's store link on click. It also checks
 * that a list that cannot be loaded hides the progress bar and shows the download-failure toast.
 * The loading finishes off the main thread, so each test polls the main looper until a result
 * shows.
 */
package info.selnorex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quaratix.slammasters.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SuggestGameActivityTest {

	@Rule public ContentServerRule server = new ContentServerRule();

	@Test
	public void listsTheGamesOfTheOnlineParameterUrlAndOpensOne() throws Exception {
		// Only the two Game elements become rows: the Category element is not counted, so the test
		// expects two rows. Beta has no gametype, so its row should show the default "Casual".
		server.put("suggest.example", "online/list.xml", "<Games>"
				+ "<Game><gamename>Alpha</gamename><gametype>Racing</gametype><iconurl>alpha</iconurl><pkglocation>market://details?id=alpha</pkglocation></Game>"
				+ "<Game><gamename>Beta</gamename><iconurl>beta</iconurl><pkglocation>market://details?id=beta</pkglocation></Game>"
				+ "<Category><categoryname>Puzzle</categoryname><categorylink>suggest://puzzle.xml</categorylink></Category>"
				+ "</Games>");
		// The activity takes its list URL from this preference key, so it must be committed before
		// the activity is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("umeng_online_params", Context.MODE_PRIVATE)
				.edit().putString("suggestGameUrl", "http://suggest.example/online/list.xml").commit();
		SuggestGameActivity activity = Robolectric.buildActivity(SuggestGameActivity.class).setup().get();
		ListView list = activity.mRecommendList;
		// Polls at most 100 times, with 100 ms sleeps (about ten seconds), and runs the main
		// looper each time so the posted result can set the adapter.
		for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertEquals(2, list.getAdapter().getCount());
		TextView name = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.suggest_name);
		TextView type = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.download);
		assertEquals("Beta", name.getText().toString());
		assertEquals("GameType: Casual", type.getText().toString());

		// Position 0 is Alpha, so its pkglocation must come back as the ACTION_VIEW data.
		list.performItemClick(null, 0, 0);
		Intent game = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, game.getAction());
		assertEquals("market://details?id=alpha", game.getDataString());
	}

	@Test
	public void aListThatFailsToLoadStopsTheProgressAndSaysSo() throws Exception {
		// Truncated XML, so the parse fails. The other URL names content the server was never
		// given.
		server.put("suggest.example", "online/bad.xml", "<Games><Game><gamename>Alpha");
		for (String url : new String[] { "http://suggest.example/online/missing.xml", "http://suggest.example/online/bad.xml" }) {
			RuntimeEnvironment.getApplication().getSharedPreferences("umeng_online_params", Context.MODE_PRIVATE)
					.edit().putString("suggestGameUrl", url).commit();
			// Clears earlier toasts so the wait below only ends on a toast from this activity.
			ShadowToast.reset();
			SuggestGameActivity activity = Robolectric.buildActivity(SuggestGameActivity.class).setup().get();
			for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(100);
			}
			// The URL is the assertion message, so a failure shows which of the two cases broke.
			assertEquals(url, activity.getString(R.string.push_download_fail), ShadowToast.getTextOfLatestToast());
			assertEquals(url, View.GONE, activity.mRecommendProgressBar.getVisibility());
		}
	}
}
