/*
 * Tests the install screen. Its install button must open a market page for the package named in
 * the intent. An ad click followed by the screen stopping must start the mask activity in a
 * cleared task. A "more" link from the online parameters that has no scheme must start nothing.
 */
package com.renvalin.flash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.PopupWindow;

import com.quaratix.slammasters.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InstallFlashActivityTest {

	@Test
	public void installOpensTheMarketAndAnAdClickLeavesTheMask() {
		ActivityController<InstallFlashActivity> controller = Robolectric.buildActivity(InstallFlashActivity.class).setup();
		InstallFlashActivity activity = controller.get();

		activity.findViewById(R.id.button_install_flash).performClick();
		// Reading the started activity consumes it, so the later read sees only the mask start.
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.adobe.flashplayer", market.getDataString());

		// an ad click takes the user away: once the screen stops, the mask replaces its task
		activity.onAdClick();
		// The mask start is tied to the screen stopping, not to the click itself; idle then runs
		// whatever the stop posted.
		controller.pause().stop();
		shadowOf(Looper.getMainLooper()).idle();
		Intent mask = shadowOf(activity).getNextStartedActivity();
		assertEquals(MaskActivity.class.getName(), mask.getComponent().getClassName());
		// Masking keeps only the clear-task bit, so any other flags the intent carries do not
		// affect the check.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, mask.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
	}

	@Test
	public void moreWithALinkWithoutSchemeDoesNothing() {
		// commit writes synchronously, so the activity reads both values when it is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("umeng_online_params", Context.MODE_PRIVATE).edit()
				.putString("MoreLink", "more.example/games").putString("OpenMoreLink", "on").commit();
		InstallFlashActivity activity = Robolectric.buildActivity(InstallFlashActivity.class).setup().get();

		// the quit popup is built two seconds after the start; Back opens it
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// An up event on its own is enough to open the popup here.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		PopupWindow quit = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		quit.getContentView().findViewById(R.id.button_more).performClick();
		// Null shows that no activity was started for the link without a scheme.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
