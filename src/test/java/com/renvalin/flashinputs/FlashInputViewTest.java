package com.renvalin.flashinputs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlashInputViewTest {
	private final List<KeyEvent> keys = new CopyOnWriteArrayList<KeyEvent>();
	private final List<MotionEvent> touches = new CopyOnWriteArrayList<MotionEvent>();

	private static MotionEvent touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, x, y, 0);
	}

	private void tap(FlashInputView view, int x, int y) {
		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
		view.handleKeyStates(); // one GL frame while the finger is down
		view.onTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
	}

	@Test
	public void touchOnAControlBecomesTheConfiguredKey() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FlashEngineConfig.SCREEN_WIDTH = 800;
		FlashEngineConfig.SCREEN_HEIGHT = 480;
		// as FlashPlayerActivity builds it from <FlashKeys> "21|22|19|20|38|39|40|62"
		int[] keymap = new int[FlashVControlConfig.VKEY_NUM];
		keymap[1] = 21; keymap[2] = 22; keymap[3] = 19; keymap[4] = 20;
		keymap[11] = KeyEvent.KEYCODE_J; keymap[12] = 39; keymap[13] = 40; keymap[14] = 62;
		keymap[18] = 1018; keymap[22] = 1022;
		FlashVControlConfig.setFlashKeymap(keymap);

		FlashInputView view = new FlashInputView(activity, null);
		view.setFlashTouchListener(new FlashInputView.FlashTouchListener() {
			public void onKeyToWebView(KeyEvent event) { keys.add(event); }
			public void onTouchToWebView(MotionEvent event) { touches.add(event); }
		});
		view.onResume(); // as the activity resumes: loads the buttons, starts the sender of held keys
		view.getVKeypad().initControls(activity, 800, 480); // as the surface gets its size

		// button A sits at (740, 360); the controls start hidden, so the touch goes to the page
		tap(view, 740, 360);
		assertEquals(2, touches.size());
		assertTrue(keys.isEmpty());

		// the keyboard button at (740, 50) shows the controls; A now sends its configured key
		tap(view, 740, 50);
		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 740, 360));
		for (int i = 0; i < 50 && keys.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		view.onPause();
		view.onTouchEvent(touch(MotionEvent.ACTION_UP, 740, 360));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(KeyEvent.ACTION_DOWN, keys.get(0).getAction());
		assertEquals(KeyEvent.KEYCODE_J, keys.get(0).getKeyCode());
		KeyEvent last = keys.get(keys.size() - 1);
		assertEquals(KeyEvent.ACTION_UP, last.getAction());
		assertEquals(KeyEvent.KEYCODE_J, last.getKeyCode());
		assertEquals(2, touches.size());
	}
}
