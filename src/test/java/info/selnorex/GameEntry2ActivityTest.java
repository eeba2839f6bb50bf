/*
 * Drives the second game entry screen. It shows an ad and a loading status while the ROM is
 * prepared, and ignores taps until the status asks for a touch. A tap then starts the ad activity
 * with the ROM name and finishes the screen. When the ROM folder cannot be written, it shows a
 * toast yet still reaches the touch prompt.
 */
package info.selnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaratix.slammasters.R;

import info.selnorex.ads.InsAdvActivity;
import info.selnorex.tools.ad.AdLayout;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameEntry2ActivityTest {

	/**
	 * Polls up to 400 rounds, each advancing the main looper by one second and sleeping 50 ms so
	 * background work can go on, which is about 20 seconds of real time at most; the exact-text
	 * assertion then fails if the prompt never came.
	 */
	private static TextView waitForTouch(GameEntry2Activity activity) throws InterruptedException {
		TextView status = activity.findViewById(R.id.init_status);
		for (int i = 0; i < 400 && !status.getText().toString().startsWith("TOUCH"); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(50);
		}
		assertEquals("TOUCH THE SCREEN TO CONTINUE", status.getText().toString());
		return status;
	}

	@Test
	public void showsAnAdAndProgressThenATapPlays() throws Exception {
		GameEntry2Activity activity = Robolectric.buildActivity(GameEntry2Activity.class).setup().get();
		TextView status = activity.findViewById(R.id.init_status);
		View progress = activity.findViewById(R.id.init_progress);
		assertEquals("Loading ...", status.getText().toString());
		assertEquals(View.VISIBLE, progress.getVisibility());
		// The ad container's first child must be the ad layout added at start.
		assertTrue(((LinearLayout) activity.findViewById(R.id.adv_container)).getChildAt(0) instanceof AdLayout);

		// a tap while it loads does nothing
		activity.findViewById(R.id.gameentry_frame).performClick();
		// Null shows that the tap made during loading started nothing.
		assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());

		waitForTouch(activity);
		// Once the prompt appears the progress view is hidden, not removed.
		assertEquals(View.INVISIBLE, progress.getVisibility());

		activity.findViewById(R.id.gameentry_frame).performClick();
		Intent play = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(InsAdvActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("slammast", play.getStringExtra("romname"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aRomThatCannotBeCopiedIsToldAndTheScreenStillContinues() throws Exception {
		// on this test's own SD card the rom folder's place is taken by a file, so the rom cannot be written
		String storage = GameConfig.STORAGEPATH;
		// STORAGEPATH is static, so it is saved above and set back at the end for later tests in
		// the JVM.
		GameConfig.STORAGEPATH = Environment.getExternalStorageDirectory().getPath();
		File mame = new File(GameConfig.getMameRomDir());
		mame.getParentFile().mkdirs();
		// true from createNewFile shows nothing was at the ROM folder's path, so a plain file now
		// stands where the folder must go.
		assertTrue(mame.createNewFile());
		GameEntry2Activity activity = Robolectric.buildActivity(GameEntry2Activity.class).setup().get();
		waitForTouch(activity);
		// The toast is checked after the prompt appears, showing that a failed copy does not stop
		// the screen.
		assertEquals("Failed to init resource, please check your phone space and try again.", ShadowToast.getTextOfLatestToast());
		GameConfig.STORAGEPATH = storage;
	}
}
