package info.selnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaratix.slammasters.R;

import info.selnorex.ads.InsAdvActivity;
import info.selnorex.tools.ad.AdLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameEntry2ActivityTest {

	@Test
	public void showsAnAdAndProgressThenATapPlays() throws Exception {
		GameEntry2Activity activity = Robolectric.buildActivity(GameEntry2Activity.class).setup().get();
		TextView status = activity.findViewById(R.id.init_status);
		View progress = activity.findViewById(R.id.init_progress);
		assertEquals("Loading ...", status.getText().toString());
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertTrue(((LinearLayout) activity.findViewById(R.id.adv_container)).getChildAt(0) instanceof AdLayout);

		// a tap while it loads does nothing
		activity.findViewById(R.id.gameentry_frame).performClick();
		assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());

		for (int i = 0; i < 400 && !status.getText().toString().startsWith("TOUCH"); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(50);
		}
		assertEquals("TOUCH THE SCREEN TO CONTINUE", status.getText().toString());
		assertEquals(View.INVISIBLE, progress.getVisibility());

		activity.findViewById(R.id.gameentry_frame).performClick();
		Intent play = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(InsAdvActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("slammast", play.getStringExtra("romname"));
		assertTrue(activity.isFinishing());
	}
}
