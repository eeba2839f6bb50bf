/*
 * Callback handing over a trackball motion event and an action code, returning a boolean.
 */
package com.renvalin.flashinputs;

import android.view.MotionEvent;

public interface FlashOnTrackballListener {

	public boolean onTrackball(MotionEvent event, int action);
	
}
