package com.renvalin.flash;

import android.app.Activity;
import android.os.Bundle;

import com.quaratix.slammasters.R;

/**
 * Started in a new, cleared task after an ad click took the user away from a Flash screen: it
 * replaces the game's task with this blank screen and closes at once, so the game does not run on
 * behind the ad and Back from the ad does not lead into it.
 */
public class MaskActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mask);
		finish();
	}
}
