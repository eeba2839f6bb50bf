/*
 * Tests the main game entry screen against a local content server and the online parameters kept
 * in shared preferences. It checks the game header, the suggestion list and the ROM joined from
 * assets, and where the more and bottom buttons lead for each set of parameters. It also covers a
 * server config that switches to the app centre, the quit dialog and the dialog shown without
 * storage. Helpers launch the activity with a launcher intent, poll the main looper until a
 * condition holds and read started activities in order, and an after-method resets static flags
 * the screen sets.
 */
package info.selnorex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quaratix.slammasters.R;

import info.selnorex.ads.InsAdvActivity;
import info.selnorex.appcenter.AppCenter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameEntryActivityTest {

	/**
	 * The rule empties the served folder before each test, so files put by one test are never
	 * served to the next.
	 */
	@Rule
	public ContentServerRule server = new ContentServerRule();

	/**
	 * The screen passes this URL on to the more-games list; the first test serves its suggestions
	 * from the matching host and path.
	 */
	private static final String SUGGEST_URL = "http://suggest.example/suggest/suggest.xml";

	/**
	 * Builds one Game element in which the icon URL and market id are the lowercased name, so
	 * "Alpha" gives "alpha".
	 */
	private static String game(String name) {
		return "<Game><gamename>" + name + "</gamename><gametype>Sport</gametype><iconurl>" + name.toLowerCase()
				+ "</iconurl><pkglocation>market://details?id=" + name.toLowerCase() + "</pkglocation></Game>";
	}

	/**
	 * commit is synchronous, so the value is stored before the next launch reads it; values stay
	 * for the rest of the test.
	 */
	private static void online(String key, String value) {
		RuntimeEnvironment.getApplication().getSharedPreferences("umeng_online_params", Context.MODE_PRIVATE)
				.edit().putString(key, value).commit();
	}

	private static GameEntryActivity launch() {
		// A launcher intent naming the app's own component, as the home screen would send it.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setComponent(new ComponentName("com.quaratix.slammasters", GameEntryActivity.class.getName()));
		return Robolectric.buildActivity(GameEntryActivity.class, intent).setup().get();
	}

	/**
	 * Runs up to 200 rounds of idling the main looper and sleeping 50 ms, about 10 seconds, so
	 * both posted tasks and background threads progress; a last idle runs anything posted in the
	 * final round before the assertion.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.getAsBoolean());
	}

	private static void waitForLoading(Dialog progress) throws InterruptedException {
		waitFor(() -> !progress.isShowing());
	}

	/**
	 * Each call consumes one recorded start, so successive calls return the starts in order.
	 */
	private static Intent next(GameEntryActivity activity) {
		return shadowOf(activity.getApplication()).getNextStartedActivity();
	}

	private static byte[] asset(String name) throws Exception {
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
	}

	@Test
	public void showsTheGameAndTwoSuggestionsAndPlaysIt() throws Exception {
		// Three games are served but the list shows two, so which ones appear is not fixed and the
		// name check below accepts any of them.
		server.put("suggest.example", "suggest/suggest.xml", "<Games>" + game("Alpha") + game("Beta") + game("Gamma") + "</Games>");
		online("enterHappyBayThroughLink", "off");
		online("moreLink", "http://more.example/");
		GameEntryActivity activity = launch();
		// The progress dialog is the latest dialog right after setup; its dismissal marks the end
		// of loading.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		assertEquals("Slam Masters", ((TextView) activity.findViewById(R.id.game_name)).getText().toString());
		assertEquals(R.drawable.gameicon, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.game_icon)).getDrawable()).getCreatedFromResId());
		waitForLoading(progress);

		ListView list = activity.findViewById(R.id.recommend_list);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(((TextView) row.findViewById(R.id.suggest_name)).getText().toString().matches("Alpha|Beta|Gamma"));
		assertEquals("GameType: Sport", ((TextView) row.findViewById(R.id.download)).getText().toString());

		// the ROM is joined from its split assets
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		joined.write(asset("gamerom00"));
		joined.write(asset("gamerom01"));
		// The written file must equal the two assets joined in order, stored as slammast.zip in
		// the ROM folder.
		assertArrayEquals(joined.toByteArray(), Files.readAllBytes(Paths.get(GameConfig.getMameRomDir() + "slammast.zip")));

		activity.findViewById(R.id.play).performClick();
		Intent play = next(activity);
		assertEquals(InsAdvActivity.class.getName(), play.getComponent().getClassName());
		// These extras tell the game activity the package type, the ROM to run and the app it
		// belongs to.
		assertEquals(1, play.getIntExtra("pkgtype", 0));
		assertEquals("slammast", play.getStringExtra("romname"));
		assertEquals("com.quaratix.slammasters", play.getStringExtra("apkid"));
		// the emulator page shows the engine's view of the game
		ActivityGroupSupport.enable();
		InsAdvActivity game = Robolectric.buildActivity(InsAdvActivity.class, play).setup().get();
		assertTrue(shows(game.getWindow().getDecorView(), "slammast"));
	}

	/**
	 * Searches the view tree depth-first for any text view whose text contains the string.
	 */
	private static boolean shows(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) if (shows(g.getChildAt(i), text)) return true;
		}
		return false;
	}

	@Test
	public void moreAndTheBottomButtonGoWhereTheOnlineParametersSay() throws Exception {
		// no parameters: the more-games list
		GameEntryActivity activity = launch();
		waitForLoading(ShadowDialog.getLatestDialog());
		// With no online parameters set, the bottom button names the more-games list.
		assertEquals("More Free Games", ((Button) activity.findViewById(R.id.game_entry_bottom_text)).getText().toString());
		activity.findViewById(R.id.more).performClick();
		Intent more = next(activity);
		assertEquals(MoreGameActivity.class.getName(), more.getComponent().getClassName());
		assertEquals(SUGGEST_URL, more.getStringExtra("suggestgamexml"));

		// the more-games list turned off: the more link
		online("openMoreGameList", "off");
		online("moreLink", "http://more.example/games");
		activity = launch();
		waitForLoading(ShadowDialog.getLatestDialog());
		// With the list turned off, the bottom button opens the more link as a plain view intent.
		activity.findViewById(R.id.game_entry_bottom_text).performClick();
		more = next(activity);
		assertEquals(Intent.ACTION_VIEW, more.getAction());
		assertEquals("http://more.example/games", more.getDataString());

		// the app centre on: the guide shows after loading, and leads to the app centre
		online("enterHappyBayThroughLink", "on");
		online("forceEnterAppCenterAfterShowGuideView", "on");
		activity = launch();
		waitForLoading(ShadowDialog.getLatestDialog());
		assertEquals("Play 1000+ in 1", ((Button) activity.findViewById(R.id.game_entry_bottom_text)).getText().toString());
		View guide = activity.findViewById(R.id.appcenterguideview);
		assertEquals(View.VISIBLE, guide.getVisibility());
		// Tapping the guide hides it and, with the force parameter on, starts the app centre and
		// finishes this screen.
		guide.performClick();
		assertEquals(View.GONE, guide.getVisibility());
		assertEquals(AppCenter.class.getName(), next(activity).getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theGameConfigFromTheServerOpensTheAppCentre() throws Exception {
		// The served path contains the package name; the JSON turns the top ad off and the app
		// centre on.
		server.put("config.example", "client/1/config/simulators.com.quaratix.slammasters/1/index.html",
				"{\"version\":{\"topad\":false,\"openappcenter\":\"true\"}}");
		GameEntryActivity activity = launch();
		Button bottom = activity.findViewById(R.id.game_entry_bottom_text);
		// The bottom text changes only once the config has arrived, so the test waits on that text
		// rather than on the progress dialog.
		waitFor(() -> bottom.getText().toString().equals("Play 1000+ in 1"));
		assertFalse(GameConfig.TOPADBANNER);
		bottom.performClick();
		assertEquals(AppCenter.class.getName(), next(activity).getComponent().getClassName());
	}

	@Test
	public void goingToTheAppCentreAtStartShowsNoLoading() throws Exception {
		online("forceGotoCenterWhenStart", "on");
		GameEntryActivity activity = launch();
		// The app centre is started during setup itself, which is why no dialog has been shown.
		assertEquals(AppCenter.class.getName(), next(activity).getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@After
	public void resetSharedState() {
		// the launcher sets these for the whole app; other tests in this JVM start from the defaults
		GameConfig.TOPADBANNER = true;
		GameConfig.mAppCenterOpen = false;
	}

	@Test
	public void backAsksWhetherToQuit() throws Exception {
		GameEntryActivity activity = launch();
		waitForLoading(ShadowDialog.getLatestDialog());
		// Answering "No" first must leave the activity running; answering "Yes" second must finish
		// it.
		for (String answer : new String[] { "No", "Yes" }) {
			// Both the down and the up event go through the decor view, as a real key press would.
			activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(quit.isShowing());
			assertEquals("Are you sure to quit?", shadowOf(quit).getMessage().toString());
			assertFalse(activity.isFinishing());
			quit.getButton(answer.equals("Yes") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
			// Runs the dismissal the click posted before checking that the dialog is gone.
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(quit.isShowing());
		}
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutWritableStorageItSaysSoAndEnds() throws Exception {
		// Points external storage at a folder this test does not create.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(new File("target/no-sd-card").getAbsolutePath()));
		GameEntryActivity activity = launch();
		AlertDialog noSd = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("No SD card", shadowOf(noSd).getTitle().toString());
		// A null play button shows that the game layout is not shown alongside this dialog.
		assertTrue(activity.findViewById(R.id.play) == null);
		// The dialog's positive button is what finishes the activity.
		noSd.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
