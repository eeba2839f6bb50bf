/*
 * Drives the player activity under Robolectric the way the game entry screen starts it. A game
 * folder with config.xml and two HTML pages is written first, then the activity is launched with
 * that folder's apkid. The test checks which page the web view loads and that the configured keys
 * reach the engine keymap. It then checks that Back opens a quit popup whose exit button finishes
 * the activity.
 */
package com.renvalin.flash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.quaratix.slammasters.R;
import com.renvalin.flashinputs.FlashVControlConfig;

import info.selnorex.GameConfig;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FlashPlayerActivityTest {

	/**
	 * Creates any missing parent folders first, so it works whether or not the game folder exists
	 * yet; an existing file is overwritten.
	 */
	private static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(f)) {
			w.write(text);
		}
	}

	@Test
	public void playsTheGamePageAndOffersTheQuitPopupOnBack() throws Exception {
		// The activity reads this folder because the intent below carries "flashgame" as its
		// apkid.
		File dir = new File(GameConfig.getDefaultZZCSDir("flashgame"));
		write(new File(dir, "config.xml"),
				"<config><FlashKeys keys=\"21|22|19|20|38|39|40|62\"/></config>");
		write(new File(dir, "flash_scaled.html"), "<html><body>scaled</body></html>");
		write(new File(dir, "flash_normal.html"), "<html><body>normal</body></html>");

		// as GameEntryActivity starts it
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(RuntimeEnvironment.getApplication(), FlashPlayerActivity.class);
		intent.putExtra("apkid", "flashgame");
		ActivityController<FlashPlayerActivity> controller = Robolectric.buildActivity(FlashPlayerActivity.class, intent).setup();
		FlashPlayerActivity activity = controller.get();

		// The content view's first child is the activity's root layout, and that layout's first
		// child is the web view; reordering the layout breaks these casts.
		ViewGroup main = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		FlashWebView web = (FlashWebView) main.getChildAt(0);
		// Both pages exist, so this proves the scaled page is chosen over the normal one.
		assertEquals(Uri.fromFile(new File(dir, "flash_scaled.html")).toString(), shadowOf(web).getLastLoadedUrl());
		// Slot 11 holding KEYCODE_J shows that the keys string from config.xml was parsed into the
		// shared keymap.
		assertEquals(KeyEvent.KEYCODE_J, FlashVControlConfig.getEngineKey(11));

		// Six seconds of main-looper time let the tasks the activity delays at start run, so the
		// popup exists before Back is pressed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Runs work posted by the key handling before the popup is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow quit = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(quit.isShowing());

		View exit = quit.getContentView().findViewById(R.id.button_exit);
		assertEquals(View.VISIBLE, exit.getVisibility());
		exit.performClick();
		assertTrue(activity.isFinishing());
	}
}
