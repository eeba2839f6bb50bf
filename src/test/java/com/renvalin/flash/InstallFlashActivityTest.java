package com.renvalin.flash;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.quaratix.slammasters.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InstallFlashActivityTest {

	@Test
	public void installOpensTheMarketAndAnAdClickLeavesTheMask() {
		ActivityController<InstallFlashActivity> controller = Robolectric.buildActivity(InstallFlashActivity.class).setup();
		InstallFlashActivity activity = controller.get();

		activity.findViewById(R.id.button_install_flash).performClick();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.adobe.flashplayer", market.getDataString());

		// an ad click takes the user away: once the screen stops, the mask replaces its task
		activity.onAdClick();
		controller.pause().stop();
		shadowOf(Looper.getMainLooper()).idle();
		Intent mask = shadowOf(activity).getNextStartedActivity();
		assertEquals(MaskActivity.class.getName(), mask.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, mask.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
	}
}
