/*
 * Builds the emulator settings screen from the preferences xml, then adds one clickable entry per
 * game key to the key_mappings category. Clicking an entry opens a dialog that stores the next
 * pressed key's code as an int in the default shared preferences, under that entry's key, and
 * refreshes the entry's summary.
 */
package info.selnorex.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.quaratix.slammasters.R;

/**
 * The emulator's settings: performance and dpad options (xml preferences) and the game keys, each
 * a key code kept as an int under its name in gameKeysPref (the launchers fill these from a key
 * map profile). Always answers RESULT_OK, so the game reloads its keyboard settings.
 */
public class EmulatorSettings extends PreferenceActivity {

	/**
	 * These are matched to gameKeysTitle by index in onCreate, so both arrays must keep the same
	 * order and the same length of 22.
	 */
	public static final String[] gameKeysPref = {
		"gamepad_up", "gamepad_down", "gamepad_left", "gamepad_right",
		"gamepad_up_left", "gamepad_up_right", "gamepad_down_left", "gamepad_down_right",
		"gamepad_A", "gamepad_B", "gamepad_X", "gamepad_Y",
		"gamepad_TL", "gamepad_TR", "gamepad_TL2", "gamepad_TR2",
		"gamepad_select", "gamepad_start", "gamepad_1", "gamepad_AB",
		"gamepad_A_turbo", "gamepad_B_turbo" };

	private static final int[] gameKeysTitle = {
		R.string.gamepad_up, R.string.gamepad_down, R.string.gamepad_left, R.string.gamepad_right,
		R.string.gamepad_up_left, R.string.gamepad_up_right, R.string.gamepad_down_left, R.string.gamepad_down_right,
		R.string.gamepad_A, R.string.gamepad_B, R.string.gamepad_X, R.string.gamepad_Y,
		R.string.gamepad_TL, R.string.gamepad_TR, R.string.gamepad_TL2, R.string.gamepad_TR2,
		R.string.gamepad_select, R.string.gamepad_start, R.string.gamepad_1, R.string.gamepad_AB,
		R.string.gamepad_A_turbo, R.string.gamepad_B_turbo };

	private SharedPreferences mPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		PreferenceCategory keys = (PreferenceCategory) findPreference("key_mappings");
		for (int i = 0; i < gameKeysPref.length; i++) {
			Preference pref = new Preference(this);
			pref.setKey(gameKeysPref[i]);
			pref.setTitle(gameKeysTitle[i]);
			// The entry stores nothing itself; saveKey writes the int under the same key.
			pref.setPersistent(false);
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					askKey(preference);
					return true;
				}
			});
			keys.addPreference(pref);
			showKey(pref);
		}
		setResult(RESULT_OK);
	}

	private void showKey(Preference pref) {
		// A key never set reads as 0 and shows as no key; a code below 0 or above getMaxKeyCode
		// shows as unknown; any other code shows its KeyEvent name, e.g. 19 shows as
		// KEYCODE_DPAD_UP.
		int code = mPrefs.getInt(pref.getKey(), 0);
		if (code == 0) {
			pref.setSummary(R.string.key_none);
		} else if (code < 0 || code > KeyEvent.getMaxKeyCode()) {
			pref.setSummary(R.string.key_unknown);
		} else {
			pref.setSummary(KeyEvent.keyCodeToString(code));
		}
	}

	private void saveKey(Preference pref, int code) {
		// commit writes the value before showKey reads it back for the summary.
		mPrefs.edit().putInt(pref.getKey(), code).commit();
		showKey(pref);
	}

	/** Waits for a key press and keeps its code; Back cancels, Clear keeps no key. */
	private void askKey(final Preference pref) {
		new AlertDialog.Builder(this)
		.setTitle(pref.getTitle())
		.setMessage(R.string.press_key_prompt)
		.setNegativeButton(R.string.key_clear, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				saveKey(pref, 0);
			}
		})
		.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning false leaves Back to the dialog's own handling, which closes it
				// without saving.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return false;
				}
				// Only the key-down saves and closes; the key-up is still consumed by returning
				// true, so no key reaches the dialog's default handling.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					saveKey(pref, keyCode);
					dialog.dismiss();
				}
				return true;
			}
		})
		.show();
	}
}
