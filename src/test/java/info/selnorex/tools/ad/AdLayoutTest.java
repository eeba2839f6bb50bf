/*
 * Checks AdLayout against ad configs served as index.html on the config host. The first test walks
 * a banner script list: the first script's failing ration gives way to its backup, the second
 * shows a custom image ad that opens its link on click, and the third fails outright and falls
 * back to the built-in default ad; the close button then removes the ad. The second test turns
 * default ads off and expects the next script to follow, sized to the rectangle. The third expects
 * the layout's scheduler thread to end once its activity is destroyed.
 */
package info.selnorex.tools.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.applovin.adview.AppLovinAdView;

import info.selnorex.ContentServerRule;
import info.selnorex.tools.ad.CustomAd.CustomAdImageView;
import info.selnorex.tools.ad.CustomAd.DefaultAdImageView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdLayoutTest {

	@Rule
	public ContentServerRule server = new ContentServerRule();

	/**
	 * Counts of AdEventListener calls.
	 */
	private int ready, clicks;

	/**
	 * Up to 200 rounds: idleFor advances the main looper's clock by 50 ms and runs the tasks that
	 * fall due, and sleep lets other threads progress; a final idle runs whatever is left. It
	 * returns without failing on timeout, so callers assert after it.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The ad view is child 0; a close button, when there is one, is child 1.
	 */
	private static View ad(AdLayout layout) {
		return layout.getChildCount() == 0 ? null : layout.getChildAt(0);
	}

	@Test
	public void showsRollsOverAndRotatesThroughTheServersScripts() throws Exception {
		// A real JPEG from the app's resources is served as the custom ad's image.
		byte[] jpg = Files.readAllBytes(new File("src/main/resources/info/selnorex/tools/assets/defaultad/NoNetwork.jpg").toPath());
		server.put("assets.example", "ads/banner", jpg);
		// The first two scripts have time 1, so the rotation soon reaches the third script with
		// time 30.
		server.put("api.config-service.example", "2/client/config/com.quaratix.slammasters/1/index.html",
				"{\"config\":{\"reload\":300},\"ads\":{\"banner\":["
				// the admob ration fails (no ad unit id): the backup applovin one shows
				+ "{\"time\":1,\"repeat\":1,\"ration\":[{\"name\":\"admob\",\"key\":\"\"},{\"name\":\"applovin\",\"key\":\"k\"}]},"
				+ "{\"time\":1,\"repeat\":1,\"ration\":[{\"name\":\"custom\",\"params\":{\"image\":\"http://assets.example/ads/banner\",\"link\":\"http://m.promo.example/\"}}]},"
				// every ration fails: the built-in default ad
				+ "{\"time\":30,\"repeat\":1,\"ration\":[{\"name\":\"admob\",\"key\":\"\"}]}]}}");

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// With CloseType.OuterRight the test expects a CloseButton as the second child.
		final AdLayout layout = new AdLayout(activity, AdLayout.AdSize.Banner, "test", AdLayout.CloseType.OuterRight);
		layout.setAdEventListener(new AdLayout.AdEventListener() {
			public void onAdReady() {
				ready++;
			}

			public void onAdClick() {
				clicks++;
			}
		});
		activity.setContentView(layout);

		waitFor(() -> ad(layout) instanceof AppLovinAdView);
		AppLovinAdView applovin = (AppLovinAdView) ad(layout);
		assertEquals("AppLovin", ((TextView) applovin.getChildAt(0)).getText().toString());
		// One ready event so far: the failed first ration did not raise one.
		assertEquals(1, ready);
		assertTrue(layout.getChildAt(1) instanceof CloseButton);

		waitFor(() -> ad(layout) instanceof CustomAdImageView);
		CustomAdImageView custom = (CustomAdImageView) ad(layout);
		custom.performClick();
		// The click starts an activity whose data is the ration's link parameter.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("http://m.promo.example/", started.getDataString());
		assertEquals(1, clicks);

		waitFor(() -> ad(layout) instanceof DefaultAdImageView);
		// Three ready events, one for each script that showed an ad, the default ad included.
		assertEquals(3, ready);
		// the close button takes the ad away
		layout.getChildAt(1).performClick();
		assertEquals(0, layout.getChildCount());
		// Stops the layout's scheduler so its thread does not outlive the test.
		layout.scheduler.shutdownNow();
	}

	@Test
	public void withoutDefaultAdsAFailedScriptGivesWayToTheNext() throws Exception {
		// With ShowDefaultAd false, the failing first script must give way to the second.
		server.put("api.config-service.example", "2/client/config/com.quaratix.slammasters/1/index.html",
				"{\"config\":{\"ShowDefaultAd\":false,\"DefaultAdRefresh\":1},\"ads\":{\"rect\":["
				+ "{\"time\":30,\"repeat\":1,\"ration\":[{\"name\":\"admob\",\"key\":\"\"}]},"
				+ "{\"time\":30,\"repeat\":1,\"ration\":[{\"name\":\"applovin\",\"key\":\"k\"}]}]}}");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// CloseType.None adds no close button, hence a child count of 1 below.
		final AdLayout layout = new AdLayout(activity, AdLayout.AdSize.Rect, "rect", AdLayout.CloseType.None);
		activity.setContentView(layout);

		waitFor(() -> ad(layout) instanceof AppLovinAdView);
		assertTrue(ad(layout) instanceof AppLovinAdView);
		assertEquals(1, layout.getChildCount());
		// pushed before it was laid out, the ad takes the rectangle's size
		float density = activity.getResources().getDisplayMetrics().density;
		// 300 by 250 multiplied by density and truncated; at density 1.5 that is 450 by 375.
		assertEquals((int) (300 * density), ad(layout).getLayoutParams().width);
		assertEquals((int) (250 * density), ad(layout).getLayoutParams().height);
		layout.scheduler.shutdownNow();
	}

	@Test
	public void theThreadOfADiscardedLayoutEnds() throws Exception {
		server.put("api.config-service.example", "2/client/config/com.quaratix.slammasters/1/index.html",
				"{\"config\":{},\"ads\":{\"banner\":[{\"time\":1,\"repeat\":1,\"ration\":[{\"name\":\"applovin\",\"key\":\"k\"}]}]}}");
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		final AdLayout layout = new AdLayout(controller.get(), AdLayout.AdSize.Banner, "gone");
		controller.get().setContentView(layout);
		waitFor(() -> ad(layout) instanceof AppLovinAdView);

		// Takes the activity through destroy. The loop below waits up to 30 s (300 rounds of 100
		// ms) for the pool to empty, well beyond the 10 s idle time.
		controller.pause().stop().destroy();
		// its thread ends once nothing is queued for 10 s
		ThreadPoolExecutor scheduler = (ThreadPoolExecutor) layout.scheduler;
		for (int i = 0; i < 300 && scheduler.getPoolSize() > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, scheduler.getPoolSize());
	}
}
