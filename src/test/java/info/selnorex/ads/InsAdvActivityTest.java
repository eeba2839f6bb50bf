/*
 * Runs InsAdvActivity as the launcher does: engine resources unpacked, engine loaded, and a game
 * folder holding a config.xml. It then checks the ad banner, the notice after leaving following an
 * ad click, and the quit popup on Back. A second test checks that a failed resource unpack and a
 * failed engine load both succeed when called again. It reuses GameActivityTest.gameIntent to
 * start the game.
 */
package info.selnorex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.quaratix.slammasters.R;

import info.selnorex.ActivityGroupSupport;
import info.selnorex.GameConfig;
import info.selnorex.Start;
import info.selnorex.engineinterface.GameEngineUtil;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InsAdvActivityTest {

	@Test
	public void gameShowsWithBannerAdClickThenLeaveNotifiesAndBackShowsQuitPanel() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Enabled before the activity is built, as ApkInfoTest does before it starts
		// InsAdvActivity.
		ActivityGroupSupport.enable();
		// As the launcher's initEngine does before runApp: keypad images and roms unpacked, engine loaded.
		GameEngineUtil.initEngineRes(app);
		assertTrue(new File(GameEngineUtil.getInputResDir(), "btn_a_pressed.png").exists());
		assertTrue(new File(GameEngineUtil.getMAMEResDir(), "roms/placeholder.rom").exists());
		assertTrue(GameEngineUtil.initGameEngine(app));
		String apkId = "emu.play" + System.nanoTime();
		File dir = new File(GameConfig.getDefaultZZCSDir(apkId));
		dir.mkdirs();
		try (FileWriter w = new FileWriter(new File(dir, "config.xml"))) {
			// GameControlType 2 should end up in GameConfig.mControllerType once the activity has
			// read this file.
			w.write("<config><GameControlType value=\"2\"/></config>");
		}
		// As GameEntryActivity.runApp starts it.
		Intent intent = new Intent(app, InsAdvActivity.class)
				.putExtra("pkgtype", 3).putExtra("romname", "slammasters").putExtra("apkid", apkId);
		ActivityController<InsAdvActivity> controller = Robolectric.buildActivity(InsAdvActivity.class, intent).setup();
		InsAdvActivity activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("controller type from config.xml", 2, GameConfig.mControllerType);
		View root = activity.getWindow().getDecorView();
		assertNotNull("engine view shows", Start.find(root, "slammasters"));
		assertEquals(View.VISIBLE, activity.topAdBanner.getVisibility());

		// Leaving the game after a click on the top banner shows AdsNotifyActivity, once.
		activity.topAdBanner.getAdEventListener().onAdClick();
		// Pausing and stopping after the banner click should start AdsNotifyActivity through the
		// application and clear allowConfirmDialog.
		controller.pause().stop();
		shadowOf(Looper.getMainLooper()).idle();
		Intent notify = shadowOf(app).getNextStartedActivity();
		assertEquals(AdsNotifyActivity.class.getName(), notify.getComponent().getClassName());
		assertFalse(GameConfig.allowConfirmDialog);
		// Resumed so the Back key below reaches a running activity.
		controller.start().resume();

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow popup = activity.mPopupQuitAds;
		assertTrue(popup instanceof MyPopupWindow);
		// Back should show the quit popup as a MyPopupWindow and hide the top banner. Its exit
		// button finishes the activity.
		assertTrue(popup.isShowing());
		assertEquals(View.GONE, activity.topAdBanner.getVisibility());
		View exit = popup.getContentView().findViewById(R.id.button_exit);
		assertEquals(View.VISIBLE, exit.getVisibility());
		exit.performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void engineResourcesAndEngineThatFailedOnceLoadTheNextTime() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the first start: the roms folder's place is taken by a file, and the engine is not there
		File roms = new File(GameEngineUtil.getMAMEResDir(), "roms");
		roms.getParentFile().mkdirs();
		// A plain file where the roms folder should be keeps the unpack from creating the folder.
		assertTrue(roms.createNewFile());
		GameEngineUtil.initEngineRes(app);
		// Clearing these statics forces initGameEngine to load again instead of reusing an earlier
		// load.
		GameEngineUtil.mInited = false;
		GameEngineUtil.mLoadRomMethod = null;
		assertFalse(GameEngineUtil.initGameEngine(new ContextWrapper(app) {
			@Override
			public ClassLoader getClassLoader() {
				// A loader with a null parent only sees bootstrap classes, so the engine's classes
				// cannot be found and the load returns false.
				return new ClassLoader(null) {};
			}
		}));

		// the next start loads both, and the game plays
		assertTrue(roms.delete());
		GameEngineUtil.initEngineRes(app);
		assertTrue(new File(roms, "placeholder.rom").exists());
		assertTrue(GameEngineUtil.initGameEngine(app));
		GameActivity game = Robolectric.buildActivity(GameActivity.class, GameActivityTest.gameIntent(app, "emu.retry")).setup().get();
		assertNotNull(Start.find(game.getWindow().getDecorView(), "slammasters"));
	}
}
