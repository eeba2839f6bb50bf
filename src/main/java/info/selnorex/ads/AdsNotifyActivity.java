package info.selnorex.ads;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started by GameActivity in a new, cleared task when the game is left after an ad click: it
 * replaces the game's task and closes at once, so the game does not run on behind the ad and Back
 * from the ad does not lead into it.
 */
public class AdsNotifyActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
