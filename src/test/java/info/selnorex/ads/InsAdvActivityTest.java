package info.selnorex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.quaratix.slammasters.R;

import info.selnorex.ActivityGroupSupport;
import info.selnorex.GameConfig;
import info.selnorex.engineinterface.GameEngineUtil;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InsAdvActivityTest {

	@Test
	public void gameShowsWithBannerAndBackShowsQuitPanel() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityGroupSupport.enable();
		GameEngineUtil.initGameEngine(app); // as the launcher's initEngine does before runApp
		String apkId = "emu.play" + System.nanoTime();
		File dir = new File(GameConfig.getDefaultZZCSDir(apkId));
		dir.mkdirs();
		try (FileWriter w = new FileWriter(new File(dir, "config.xml"))) {
			w.write("<config><GameControlType value=\"2\"/></config>");
		}
		// As GameEntryActivity.runApp starts it.
		Intent intent = new Intent(app, InsAdvActivity.class)
				.putExtra("pkgtype", 3).putExtra("romname", "slammasters").putExtra("apkid", apkId);
		InsAdvActivity activity = Robolectric.buildActivity(InsAdvActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("controller type from config.xml", 2, GameConfig.mControllerType);
		View root = activity.getWindow().getDecorView();
		assertNotNull("engine view shows", GameActivityTest.find(root, "slammasters"));
		assertEquals(View.VISIBLE, activity.topAdBanner.getVisibility());

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow popup = activity.mPopupQuitAds;
		assertTrue(popup instanceof MyPopupWindow);
		assertTrue(popup.isShowing());
		assertEquals(View.GONE, activity.topAdBanner.getVisibility());
		View exit = popup.getContentView().findViewById(R.id.button_exit);
		assertEquals(View.VISIBLE, exit.getVisibility());
		exit.performClick();
		assertTrue(activity.isFinishing());
	}
}
