/*
 * Drives GameActivity through the emulator engine: saving and loading through SaveSlotsActivity, a
 * save that fails, the settings screen and the Back quit options. Helper calls are chained:
 * slots() records in request the intent the game started and builds SaveSlotsActivity from it.
 * pick() then clicks a row and hands that activity's result back to the game against the same
 * request. So slots() must run before each pick(). The static gameIntent is reused by
 * InsAdvActivityTest.
 */
package info.selnorex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import info.selnorex.GameConfig;
import info.selnorex.Start;
import info.selnorex.engineinterface.GameEngineUtil;
import info.selnorex.settings.EmulatorSettings;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.quaratix.slammasters.R;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	/**
	 * The data URI is the game's folder for apkId. The extras carry the rom name and a game type
	 * of 3.
	 */
	static Intent gameIntent(Application app, String apkId) {
		// As InsAdvActivity builds it.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(GameConfig.getDefaultZZCSDir(apkId))),
				app, GameActivity.class);
		intent.putExtra("romname", "slammasters");
		intent.putExtra("apkid", apkId);
		intent.putExtra("gametype", 3);
		return intent;
	}

	/**
	 * The last intent the game started, kept so pick() can return the slot answer against it.
	 */
	private Intent request;

	/** Picks a slot in SaveSlotsActivity started by the game and hands its answer back. */
	private SaveSlotsActivity slots(Activity game, boolean save) {
		Intent next = request = shadowOf(game).getNextStartedActivity();
		assertEquals(SaveSlotsActivity.class.getName(), next.getComponent().getClassName());
		// The default is the opposite of save, so a missing extra_mode fails the check instead of
		// passing.
		assertEquals(save, next.getBooleanExtra("extra_mode", !save));
		return Robolectric.buildActivity(SaveSlotsActivity.class, next).setup().get();
	}

	private void pick(Activity game, SaveSlotsActivity slots, int slot) {
		ListView list = slots.getListView();
		// The click must finish the slots screen; its result code and intent are then forwarded to
		// the game.
		list.performItemClick(list.getAdapter().getView(slot, null, list), slot, slot);
		assertTrue(slots.isFinishing());
		Intent answer = shadowOf(slots).getResultIntent();
		shadowOf(game).receiveResult(request, shadowOf(slots).getResultCode(), answer);
	}

	@Test
	public void engineViewShowsAndSaveThenLoadGoesThroughSlots() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(GameEngineUtil.initGameEngine(app));
		// The time suffix gives each run its own game folder, so files left by another run cannot
		// make a slot look saved.
		String apkId = "emu.save" + System.nanoTime();
		new File(GameConfig.getDefaultZZCSDir(apkId)).mkdirs(); // the game folder the launcher makes
		GameActivity game = Robolectric.buildActivity(GameActivity.class, gameIntent(app, apkId)).setup().get();
		View root = game.getWindow().getDecorView();
		View name = Start.find(root, "slammasters");
		assertNotNull("engine view shows the rom", name);

		// The test expects the Save option to be findable only after these two clicks on the
		// engine view.
		name.performClick();
		name.performClick();
		Start.find(root, "Save").performClick();
		SaveSlotsActivity slots = slots(game, true);
		pick(game, slots, 3);
		// Slot 3 maps to the file save.sv3 in the game folder.
		File saved = new File(GameConfig.getDefaultZZCSDir(apkId), "save.sv3");
		assertTrue(saved.exists());

		name.performClick();
		assertNotNull(Start.find(root, "state 3"));
		Start.find(root, "Load").performClick();
		slots = slots(game, false);
		ListView list = slots.getListView();
		// Row 3 is the slot just saved: it should show the saved-file text and a screenshot
		// drawable. Row 4 was never written.
		View row = list.getAdapter().getView(3, null, list);
		assertEquals("Successful save file ", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.screenshot)).getDrawable());
		View empty = list.getAdapter().getView(4, null, list);
		assertEquals("Empty", ((TextView) empty.findViewById(R.id.detail)).getText().toString());
		// In load mode an empty slot answers nothing.
		list.performItemClick(empty, 4, 4);
		assertFalse(slots.isFinishing());
		pick(game, slots, 3);
		// The test expects the engine view to show "state 2" once slot 3 has been loaded.
		assertNotNull("the saved state is back", Start.find(root, "state 2"));

		// A long press on a saved slot offers Delete, which empties it.
		Start.find(root, "Load").performClick();
		slots = slots(game, false);
		list = slots.getListView();
		// Runs pending layout so the list has child views before getChildAt(3) is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.showContextMenuForChild(list.getChildAt(3)));
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The context menu offers one entry. Choosing it must delete save.sv3.
		assertEquals(1, menu.getCount());
		menu.performItemClick(menu.getChildAt(0), 0, 0);
		assertFalse(saved.exists());
	}

	@Test
	public void aSaveThatCannotBeWrittenSaysSo() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		GameEngineUtil.initGameEngine(app);
		// no game folder: the slot's file cannot be made
		GameActivity game = Robolectric.buildActivity(GameActivity.class, gameIntent(app, "emu.gone" + System.nanoTime())).setup().get();
		Start.find(game.getWindow().getDecorView(), "Save").performClick();
		pick(game, slots(game, true), 2);
		// Slot 2's file cannot be created, so the game answers with the save_failed toast.
		assertEquals(app.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuAndBackOptionsOpenSettings() {
		Application app = RuntimeEnvironment.getApplication();
		GameEngineUtil.initGameEngine(app);
		String apkId = "emu.menu" + System.nanoTime();
		GameActivity game = Robolectric.buildActivity(GameActivity.class, gameIntent(app, apkId)).setup().get();

		// Menu item 0 starts EmulatorSettings for a result.
		assertTrue(shadowOf(game).clickMenuItem(0));
		Intent settings = shadowOf(game).getNextStartedActivityForResult().intent;
		assertEquals(EmulatorSettings.class.getName(), settings.getComponent().getClassName());
		EmulatorSettings screen = Robolectric.buildActivity(EmulatorSettings.class, settings).setup().get();
		// The settings screen is expected to set RESULT_OK as soon as it is created.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertNotNull(screen.findPreference("performance_options"));
		// A game key keeps the code of the key pressed; Clear keeps none.
		Preference up = screen.findPreference(EmulatorSettings.gameKeysPref[0]);
		up.getOnPreferenceClickListener().onPreferenceClick(up);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// Pressing DPAD_UP in the prompt should store that key code under the preference's key and
		// close the prompt.
		ask.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		assertEquals(KeyEvent.KEYCODE_DPAD_UP, PreferenceManager.getDefaultSharedPreferences(app).getInt(up.getKey(), 0));
		assertFalse(ask.isShowing());
		up.getOnPreferenceClickListener().onPreferenceClick(up);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The Clear button's update is posted, so the looper is run before the stored 0 and the
		// "None" summary are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt(up.getKey(), -1));
		assertEquals("None", up.getSummary().toString());

		// Back opens the quit options; "quit without asking again" keeps that and closes the game.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView options = dialog.getListView();
		// Back opens four quit options. Option 0 opens settings again.
		assertEquals(4, options.getCount());
		options.performItemClick(options.getChildAt(0), 0, 0);
		assertEquals(EmulatorSettings.class.getName(),
				shadowOf(game).getNextStartedActivityForResult().intent.getComponent().getClassName());
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Option 2 finishes the game and stores showOptionsWhenQuit as false, so the options are
		// not offered on the next quit.
		options.performItemClick(options.getChildAt(2), 2, 2);
		assertTrue(game.isFinishing());
		assertFalse(app.getSharedPreferences("appcenter_prefs", 0).getBoolean("showOptionsWhenQuit", true));
	}
}
