package com.renvalin.flashinputs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

	/** One event of several fingers: ids[i] at (xy[i][0], xy[i][1]). */
	private static MotionEvent fingers(int action, int[] ids, int[][] xy) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ids.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[i][0];
			coords[i].y = xy[i][1];
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, ids.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private boolean hasKey(int action, int code) {
		for (KeyEvent k : keys) {
			if (k.getAction() == action && k.getKeyCode() == code) return true;
		}
		return false;
	}

	private void tap(FlashInputView view, int x, int y) {
		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
		view.handleKeyStates(); // one GL frame while the finger is down
		view.onTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
	}

	/** The keypad of an 800x480 screen, its controls still hidden. */
	private FlashInputView keypad() {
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
		return view;
	}

	@Test
	public void touchOnAControlBecomesTheConfiguredKey() throws Exception {
		FlashInputView view = keypad();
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

	@Test
	public void aControlIsReleasedOnlyByItsOwnFinger() {
		FlashInputView view = keypad();
		tap(view, 740, 50); // shows the controls
		keys.clear();
		int[][] free = {{400, 240}, {400, 100}};
		int[][] onA = {free[0], free[1], {740, 360}};
		view.onTouchEvent(fingers(MotionEvent.ACTION_DOWN, new int[] {0}, new int[][] {free[0]}));
		view.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new int[] {0, 1}, free));
		view.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new int[] {0, 1, 2}, onA));

		// the second finger lifts: A, held by the third, stays down
		view.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new int[] {0, 1, 2}, onA));
		assertFalse(hasKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_J));
		// the third lifts, now second of the two left: A goes up
		view.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new int[] {0, 2}, new int[][] {free[0], onA[2]}));
		assertTrue(hasKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_J));
		view.onPause();
	}

	@Test
	public void aTopAndBottomDpadHasNoLeftKey() {
		FlashVControlConfig.DPAD_TYPE = 2;
		try {
			FlashInputView view = keypad();
			tap(view, 740, 50); // shows the controls
			// the dpad's centre is (144, 324), its cells 90 wide: left of it, then above it
			tap(view, 60, 324);
			tap(view, 144, 250);
			view.onPause();
			assertFalse(hasKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
			assertTrue(hasKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
		} finally {
			FlashVControlConfig.DPAD_TYPE = 0;
		}
	}

	@Test
	public void touchesGoOnWhileTwoKeysAreHeld() throws Exception {
		FlashInputView view = keypad();
		tap(view, 740, 50); // shows the controls
		int[][] onAB = {{740, 360}, {644, 420}};
		view.onTouchEvent(fingers(MotionEvent.ACTION_DOWN, new int[] {0}, new int[][] {onAB[0]}));
		view.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new int[] {0, 1}, onAB));
		// the sender repeats both keys meanwhile; each move waits for no more than a moment
		long waited = 0;
		for (int i = 0; i < 8; i++) {
			Thread.sleep(110);
			long start = System.nanoTime();
			view.onTouchEvent(fingers(MotionEvent.ACTION_MOVE, new int[] {0, 1}, onAB));
			waited += (System.nanoTime() - start) / 1000000;
		}
		view.onPause();
		assertTrue("touches waited " + waited + " ms", waited < 250);
	}
}
