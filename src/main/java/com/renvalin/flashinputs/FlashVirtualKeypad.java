/*
 * Builds and drives an on-screen touch keypad drawn with OpenGL ES, made of face buttons, shoulder
 * buttons, a scale toggle, a keyboard toggle and a d-pad. The constructor creates every control,
 * reload(gl) gives them textures and key indices, and initControls sizes and places them from
 * screen density and preferences, then fills mControls with the active ones. onTouchEvent binds
 * touch pointers to controls. handleKeyStates sums the engine keys of touched controls and reports
 * changes to the KeyListener, while handleKeyEvents collects per-control KeyEvents. Layout and key
 * state are shared through static fields of FlashVControlConfig, and drawGL renders nothing until
 * initControls has run and startDraw has been called.
 */
package com.renvalin.flashinputs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.microedition.khronos.opengles.GL10;

public class FlashVirtualKeypad {
	/**
	 * Set by initControls; until then drawGL draws nothing.
	 */
	private boolean mInited = false;
	/**
	 * Preference vkey_alpha divided by 10, so the default 10 gives 1.0 (opaque) and 7 gives 0.7.
	 */
	private float mAlpha = 1.0f;

	/**
	 * Active controls, rebuilt by initControls with the d-pad last. Touch loops stop at the first
	 * match, so this order decides which control wins where hit areas overlap.
	 */
	public ArrayList<FlashVControl> mControls = new ArrayList<FlashVControl>();	
	/**
	 * True unless all four of A, B, X and Y have an engine key; copied to each face button in
	 * initControls.
	 */
	private boolean mExpandButtonTouchBound= false;
	
	public boolean mDrawThreadEnable = false;
	/**
	 * Last summed key state sent to the listener; onKeyTriggered fires only when the sum differs
	 * from this.
	 */
	private int mLastKey = 0;
	private int mLastOptionKey = 0;
	private KeyListener listener = null;
	
	/**
	 * Rebuilt by handleKeyEvents; a CopyOnWriteArraySet lets other threads iterate it while it is
	 * being cleared and refilled.
	 */
	public CopyOnWriteArraySet<KeyEvent> mKeyEvents = new CopyOnWriteArraySet<KeyEvent>();
	
	public final int KEYTYPE_DISPLAYALL = 0;
	public final int KEYTYPE_HIDE_ALL = 1;

	/**
	 * Starts as HIDE_ALL, so the first setKeyDisplay call in initControls disables every active
	 * control except the keyboard toggle.
	 */
	private int mkeyType = KEYTYPE_HIDE_ALL;
	
	private SharedPreferences sPref;
	private SharedPreferences.Editor prefEdit;
	
	public FlashVDpadControl mDpadControl;
	
	public FlashVControl mButtonAControl;
	public FlashVControl mButtonBControl;	
	public FlashVControl mButtonPControl;	
	public FlashVControl mButtonXControl;
	public FlashVControl mButtonYControl;	
	public FlashVControl mButtonLeftControl;	
	public FlashVControl mButtonRightControl;	
	
	public FlashVControl mScaleControl;
	public FlashVControl mkeyboardControl;
	
	/**
	 * Creates the controls without textures or positions; reload and initControls must follow
	 * before anything can be drawn or touched. The scale and keyboard controls are marked to
	 * trigger once and carry no keycode.
	 */
	public FlashVirtualKeypad(Context context) {		
		sPref = context.getSharedPreferences(FlashEngineConfig.PREFS_NAME, Context.MODE_PRIVATE);
		prefEdit = sPref.edit();

		FlashVControlConfig.updateKeyMap();
		
		mButtonAControl = new FlashVControl(context);
		mButtonBControl = new FlashVControl(context);
		mButtonPControl = new FlashVControl(context);

		mButtonXControl = new FlashVControl(context);
		mButtonYControl = new FlashVControl(context);
		mButtonLeftControl = new FlashVControl(context);
		mButtonRightControl = new FlashVControl(context);
		
		mScaleControl = new FlashVControl(context);
		mScaleControl.setOnlyTriggerOnce(true);
		mScaleControl.mHasKeycode = false;
		
		mkeyboardControl = new FlashVControl(context);	
		mkeyboardControl.setOnlyTriggerOnce(true);
		mkeyboardControl.mHasKeycode = false;

		mDpadControl = new FlashVDpadControl(context);
	}

	/**
	 * Clears GL resources only for controls currently in mControls; inactive controls are left as
	 * they are.
	 */
	public void clear(GL10 gl) {
		for (int i=0; i<mControls.size(); i++) {
			mControls.get(i).clear(gl);
		}
	}
	
	/**
	 * Clears the active controls, then sets textures and key indices on every control, including
	 * those not in mControls, so a later initControls can add any of them. Needs a live GL
	 * context.
	 */
	public void reload (GL10 gl) {
		for (int i=0; i<mControls.size(); i++) {
			mControls.get(i).clear(gl);
		}

		// The last argument is an index that FlashVControlConfig.getEngineKey maps to an engine
		// key. P takes Y's index VKEY_Y, so when parseConfig swaps Y for P, P sends the key
		// configured for Y.
		mButtonAControl.setData(	"btn_a",
							"btn_a_pressed",
							FlashVControlConfig.VKEY_A);
		mButtonBControl.setData(	"btn_b",
							"btn_b_pressed",
							FlashVControlConfig.VKEY_B);
		mButtonPControl.setData(	"btn_p",
				"btn_p_pressed",
				FlashVControlConfig.VKEY_Y);
		mButtonXControl.setData(	"btn_x",
				"btn_x_pressed",
				FlashVControlConfig.VKEY_X);
		mButtonYControl.setData(	"btn_y",
				"btn_y_pressed",
				FlashVControlConfig.VKEY_Y);
		mButtonLeftControl.setData("btn_l",
							"btn_l_pressed",
							FlashVControlConfig.VKEY_TL);
		mButtonRightControl.setData("btn_r",
							"btn_r_pressed",
							FlashVControlConfig.VKEY_TR);
		
		mScaleControl.setData("btn_scale",
							"btn_scale_pressed",
							FlashVControlConfig.VKEY_SCALE);
		mkeyboardControl.setData("keyboard_normal",
							"keyboard_pressed",
							FlashVControlConfig.VKEY_KEYBOARD);

		// The d-pad takes four arrow images followed by its unselected and selected base images.
		mDpadControl.setDpadData("toparrow", "leftarrow", 
									"bottomarrow", "rightarrow", 
										"dpad_unselected", "dpad_selected");
	}
	
	/**
	 * Unbinds every active control from its pointer (-1), switches off all face and shoulder
	 * buttons, and switches on save, load, select, keyboard, scale and start. Nothing in this
	 * class sets L or R back to true, so initControls leaves them out of mControls.
	 */
	public void reset() {
		for (int i=0; i<mControls.size(); i++) {
			mControls.get(i).mPointerId = -1;
		}		

		FlashVControlConfig.mUseBtnA = false;
		FlashVControlConfig.mUseBtnB = false;
		FlashVControlConfig.mUseBtnP = false;
		FlashVControlConfig.mUseBtnX = false;
		FlashVControlConfig.mUseBtnY = false;
		FlashVControlConfig.mUseBtnL = false;
		FlashVControlConfig.mUseBtnR = false;
		
		FlashVControlConfig.mUseBtnSave = true;
		FlashVControlConfig.mUseBtnLoad = true;		
		
		FlashVControlConfig.mUseSelect = true;		
		FlashVControlConfig.mUseKeyboard = true;
		FlashVControlConfig.mUseScale = true;
		FlashVControlConfig.mUseStart = true;
	}
	
	/**
	 * A face button is used when its key index maps to a nonzero engine key. For example, with A,
	 * B and Y mapped and X unmapped, mExpandButtonTouchBound becomes true and Y is swapped for P.
	 */
	public void parseConfig() {
		if (FlashVControlConfig.getEngineKey(FlashVControlConfig.VKEY_A) != 0) {
			FlashVControlConfig.mUseBtnA = true;
		}

		if (FlashVControlConfig.getEngineKey(FlashVControlConfig.VKEY_B) != 0) {
			FlashVControlConfig.mUseBtnB = true;
		}

		if (FlashVControlConfig.getEngineKey(FlashVControlConfig.VKEY_X) != 0) {
			FlashVControlConfig.mUseBtnX = true;
		}

		if (FlashVControlConfig.getEngineKey(FlashVControlConfig.VKEY_Y) != 0) {
			FlashVControlConfig.mUseBtnY = true;
		}
		
		if (FlashVControlConfig.mUseBtnA && FlashVControlConfig.mUseBtnB && 
				FlashVControlConfig.mUseBtnX && FlashVControlConfig.mUseBtnY) {
			mExpandButtonTouchBound = false;
		}
		else {
			mExpandButtonTouchBound = true;
		}
		
		// Three-button layout: P, placed at mBtnCPointer, replaces Y and sends Y's key because
		// reload gave it VKEY_Y.
		if (FlashVControlConfig.mUseBtnA
				&& FlashVControlConfig.mUseBtnB
				&& !FlashVControlConfig.mUseBtnX
				&& FlashVControlConfig.mUseBtnY) {
			FlashVControlConfig.mUseBtnY = false;
			FlashVControlConfig.mUseBtnP = true;
		}
	}
	
	/**
	 * x and y act as the right and bottom edges of the layout. Must be called after reload so the
	 * controls it adds already have their data.
	 */
	public void initControls(Context context, int x, int y) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		int vkeySize = settings.getInt("vkey_size", 10);
		// For example, vkey_size 15 gives 1.5. It scales the drawn radii of the d-pad and round
		// buttons but not the touch radius or the rect sizes.
		float sizeRate = (float)vkeySize/(float)10;
		int vkeyAlpha = settings.getInt("vkey_alpha", 10);
		mAlpha = (float)vkeyAlpha/10.0f;
		String dpad_option = settings.getString("dpad_options", FlashEngineConfig.DPAD_OPTION_JOYSTICK);
		FlashEngineConfig.DPAD_OPTION = dpad_option;
		
		reset();
		parseConfig();

		float scaleRate;
		// The base scale is dpi/240. When x > 960 it is at least 1.2: dpi 160 with x 1280 gives
		// 0.667, so 1.2 is used, while the same dpi with x 800 stays 0.667.
		float dpi = FlashEngineConfig.mDpi;
		float downScaleSquareInch = 1.2f;
		// wide screens use at least the minimum scale
		if (x > 960) {			
			if (downScaleSquareInch > (dpi/240.0f)) {
				scaleRate = downScaleSquareInch;
			}
			else {
				scaleRate = dpi/240.0f;
			}
		}
		else {
			scaleRate = dpi/240.0f;	
		}
		
		int yOb;
		// The d-pad anchor sits 120 scaled units above the bottom when y reaches SCREEN_HEIGHT,
		// otherwise 140. With a scaleRate of 1.2 that is 144 or 168.
		if (y >= FlashEngineConfig.SCREEN_HEIGHT) {
			yOb = (int)(120*scaleRate);
		}
		else {
			yOb = (int)(140*scaleRate);
		}
		FlashVControlConfig.mWayControlPointer = new Point((int)(120*scaleRate), y-yOb);

		FlashVControlConfig.mWayControlDrawRadius =  (int)(90*scaleRate*sizeRate);
		FlashVControlConfig.mWayControlRudderRadius =  (int)(50*scaleRate*sizeRate);
		FlashVControlConfig.mWayControlTouchRadius =  (int)(190*scaleRate);
		FlashVControlConfig.mRoundButtonRadius =  (int)(50*scaleRate*sizeRate);
		FlashVControlConfig.mRectButtonWidth =  (int)(102*scaleRate);
		FlashVControlConfig.mRectButtonHeight =  (int)(48*scaleRate);
		
		// Offsets from the bottom-right corner form a diamond: A on the right, B at the bottom, X
		// at the top and Y on the left. L and R sit above it, and C is below and left of Y.
		FlashVControlConfig.mBtnAPointer = new Point(x-(int)(60*scaleRate), y-(int)(120*scaleRate));	
		FlashVControlConfig.mBtnBPointer = new Point(x-(int)(156*scaleRate), y-(int)(60*scaleRate));
		FlashVControlConfig.mBtnXPointer = new Point(x-(int)(156*scaleRate), y-(int)(180*scaleRate));
		FlashVControlConfig.mBtnYPointer = new Point(x-(int)(252*scaleRate), y-(int)(120*scaleRate));
		FlashVControlConfig.mBtnLeftPointer = new Point(x-(int)(252*scaleRate), y-(int)(220*scaleRate));
		FlashVControlConfig.mBtnRightPointer = new Point(x-(int)(60*scaleRate), y-(int)(220*scaleRate));
		FlashVControlConfig.mBtnCPointer = new Point(x-(int)(262*scaleRate), y-(int)(60*scaleRate));
		// Coin and start are anchored top-left; mute, keyboard, save, load and scale are anchored
		// top-right.
		FlashVControlConfig.mCoinPointer = new Point((int)(60*scaleRate), (int)(60*scaleRate));	
		FlashVControlConfig.mStartPointer = new Point((int)(60*scaleRate), (int)(120*scaleRate));
		FlashVControlConfig.mMutePointer = new Point(x-(int)(130*scaleRate), (int)(50*scaleRate));
		FlashVControlConfig.mMuteBtnRadius = (int)(20*scaleRate);
		FlashVControlConfig.mKeyboardPointer = new Point(x-(int)(60*scaleRate), (int)(50*scaleRate));
		FlashVControlConfig.mKeyboardRadius = (int)(30*scaleRate);
		FlashVControlConfig.mSavePointer = new Point(x-(int)(400*scaleRate), (int)(50*scaleRate));
		FlashVControlConfig.mSaveBtnRadius = (int)(30*scaleRate);
		FlashVControlConfig.mLoadPointer = new Point(x-(int)(320*scaleRate), (int)(50*scaleRate));
		FlashVControlConfig.mLoadBtnRadius = (int)(30*scaleRate);
		FlashVControlConfig.mScalePointer = new Point(x-(int)(60*scaleRate), (int)(120*scaleRate));
		FlashVControlConfig.mScaleBtnRadius = (int)(30*scaleRate);

		mDpadControl.mTouchOutofBound = true;		
		// The d-pad is drawn away from the stored anchor at x*1.2 and y*0.9, with a draw radius
		// 1.5 times larger. With scaleRate 1 and anchor (120, 600), that is (144, 540).
		Point p = new Point( (int)(FlashVControlConfig.mWayControlPointer.x*1.2), (int)(FlashVControlConfig.mWayControlPointer.y*0.9));
		mDpadControl.setPosition(p,	(int)(FlashVControlConfig.mWayControlDrawRadius*1.5), FlashVControlConfig.mWayControlTouchRadius);
		
		mButtonAControl.setTouchCircle(FlashVControlConfig.mBtnAPointer, FlashVControlConfig.mRoundButtonRadius);
		mButtonAControl.mExpandBtnTouchBound = mExpandButtonTouchBound;
		mButtonBControl.setTouchCircle(FlashVControlConfig.mBtnBPointer, FlashVControlConfig.mRoundButtonRadius);
		mButtonBControl.mExpandBtnTouchBound = mExpandButtonTouchBound;
		mButtonXControl.setTouchCircle(FlashVControlConfig.mBtnXPointer, FlashVControlConfig.mRoundButtonRadius);
		mButtonXControl.mExpandBtnTouchBound = mExpandButtonTouchBound;
		mButtonYControl.setTouchCircle(FlashVControlConfig.mBtnYPointer, FlashVControlConfig.mRoundButtonRadius);
		mButtonYControl.mExpandBtnTouchBound = mExpandButtonTouchBound;
		// P uses the C position, not Y's.
		mButtonPControl.setTouchCircle(FlashVControlConfig.mBtnCPointer, FlashVControlConfig.mRoundButtonRadius);
		mButtonPControl.mExpandBtnTouchBound = mExpandButtonTouchBound;
	
		// Shoulder buttons shrink by a fixed 10 that is not multiplied by scaleRate.
		mButtonLeftControl.setTouchCircle(FlashVControlConfig.mBtnLeftPointer, FlashVControlConfig.mRoundButtonRadius - 10);
		mButtonLeftControl.setVisibility(true);
		mButtonRightControl.setTouchCircle(FlashVControlConfig.mBtnRightPointer, FlashVControlConfig.mRoundButtonRadius - 10);
		mButtonRightControl.setVisibility(true);		

		mScaleControl.setTouchCircle(FlashVControlConfig.mScalePointer, FlashVControlConfig.mScaleBtnRadius);
		mkeyboardControl.setTouchCircle(FlashVControlConfig.mKeyboardPointer, FlashVControlConfig.mKeyboardRadius);
		
		mControls.clear();
		if (FlashVControlConfig.mUseBtnA) { mControls.add(mButtonAControl); }
		if (FlashVControlConfig.mUseBtnB) { mControls.add(mButtonBControl); }
		if (FlashVControlConfig.mUseBtnP) { mControls.add(mButtonPControl); }
		if (FlashVControlConfig.mUseBtnX) { mControls.add(mButtonXControl); }
		if (FlashVControlConfig.mUseBtnY) { mControls.add(mButtonYControl); }
		if (FlashVControlConfig.mUseBtnL) { mControls.add(mButtonLeftControl); }
		if (FlashVControlConfig.mUseBtnR) { mControls.add(mButtonRightControl); }
		if (FlashVControlConfig.mUseScale) { mControls.add(mScaleControl); }
		if (FlashVControlConfig.mUseKeyboard) { mControls.add(mkeyboardControl); }
				
		mControls.add(mDpadControl);
				
		// When launched from a game entry for a non-MAME ROM, the keyboard toggle is disabled.
		// setKeyDisplay never touches it, so it stays disabled.
		if (sPref.getBoolean("runFromGameEntry", false)) {
			if (FlashEngineConfig.mRomType != FlashEngineConfig.GAMETYPE_MAME) {
				mkeyboardControl.setEnable(false);
			}
		}
		
		// mkeyType keeps its value across calls, so re-initialising restores the last display mode
		// instead of resetting it.
		mInited = true;
		setKeyDisplay();
	}
	
	public void stopDraw() {
		mDrawThreadEnable = false;
	}

	public void startDraw() {
		mDrawThreadEnable = true;
	}
	
	/**
	 * glColor4f with a below-1 alpha tints what the controls draw, and resetting to opaque
	 * afterwards keeps the rest of the frame unaffected.
	 */
	public void drawGL(GL10 gl) {
		if (mInited && mDrawThreadEnable) {
			if (mAlpha != 1.0f) {
				gl.glColor4f(1.0f, 1.0f, 1.0f, mAlpha);				
			}			
			
			for (int i=0; i<mControls.size(); i++) {
				if (mControls.get(i).isVisible() && mControls.get(i).isEnable()) {
					mControls.get(i).drawGL(gl);
				}
			}
			
			if (mAlpha != 1.0f) {
				gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			}
		}
	}

	/**
	 * Makes two passes per pointer. First, a control already bound to the pointer gets the event
	 * if the pointer is still inside it or the control accepts out-of-bound touches; otherwise the
	 * control is released. When that pass hands the event to no control, the first enabled control
	 * the pointer hits takes it, binds the pointer, and builds a key-down event. After a release
	 * the pointer can therefore slide straight onto a neighbouring button. The raw getAction
	 * value, including pointer-index bits, is passed on.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		boolean res = false;
		FlashVControl c;
		
		for (int i=0; i<event.getPointerCount(); i++) {
			final int pId = event.getPointerId(i);
			final int action = event.getAction();
			final int eventX = (int)event.getX(i);
			final int eventY = (int)event.getY(i);
			
			// only pointers with a positive x are handled
			if (eventX > 0) {
				boolean handled = false;
				boolean targetHit;
				
				for (int j=0; j<mControls.size(); j++) {
					c = mControls.get(j);
					targetHit = c.hit(eventX, eventY);
					// This pass does not check isEnable, so a bound control keeps its pointer even
					// if it was disabled meanwhile.
					if (c.mPointerId == pId) {
						res = true;
						if (targetHit || c.acceptTouchOutofBound()) {
							handled = true;
							
							c.onTouchEvent(action, eventX, eventY, pId, event);
							break;
						}
						else if (!targetHit && !c.acceptTouchOutofBound()) {
							c.release();
							break;
						}									
					}
				}
			
				if (handled == false) {
					final int actualAction = action & MotionEvent.ACTION_MASK;
					for (int j=0; j<mControls.size(); j++) {
						c = mControls.get(j);
						targetHit = c.hit(eventX, eventY);					
						if (targetHit && c.isEnable()) {
							c.mPointerId = pId;
							
							c.onTouchEvent(action, eventX, eventY, pId, event);							
							res = true;
							c.buildKeyDownEvent();
							break;
						}
					}					
				}
			}
		}
		
		return res;
	}
	
	/**
	 * Within this class only onKeyTriggered and onScaleTriggered are called.
	 */
	public interface KeyListener {
		void onKeyTriggered(int keyState);
		
		void onScaleTriggered();
		
		void onMuteTriggered();
		
		void onSaveTriggered();
		
		void onLoadTriggered();
	}
	
	public void setKeyListener(KeyListener kl) {
		listener = kl;
	}
	
	/**
	 * Clears before refilling, so a reader of getKeyEvents may briefly see an empty set.
	 */
	public void handleKeyEvents() {
		mKeyEvents.clear();
		FlashVControl c;
		KeyEvent e;
		for (int i=0; i<mControls.size(); i++) {
			c = mControls.get(i);
			e = c.getKeyEvent();
			if (e != null) {
				mKeyEvents.add(e);
			}
		}
	}
	
	/**
	 * Returns the live set, not a copy.
	 */
	public CopyOnWriteArraySet<KeyEvent> getKeyEvents() {
		return mKeyEvents;	
	}
	
	/**
	 * Sums the engine keys of touched controls. ENGINEKEY_SCALE triggers scale and
	 * ENGINEKEY_KEYBOARD toggles the display; neither is added to the sum.
	 */
	public void handleKeyStates() {
		FlashVControl c;
		int key;
		int keyState = 0;
		for (int i=0; i<mControls.size(); i++) {
			c = mControls.get(i);
			if (c.isTouched()) {
				// getKeyState gives a virtual key index, which getEngineKey maps to an engine key.
				// If A maps to engine key a and B to b, holding both adds a+b.
				key = c.getKeyState();
				key = FlashVControlConfig.getEngineKey(key);			
				
				switch (key) {
				case FlashVControlConfig.ENGINEKEY_SCALE:					
					if (listener != null) {					
						listener.onScaleTriggered();
					}
					break;
				case FlashVControlConfig.ENGINEKEY_KEYBOARD:
					changeKeyDisplay();
					break;
										
				default:
					keyState += key;
					break;
				}
				
			}			
		}
		

		// Only changes are reported, so releasing every button after a press sends 0 once.
		if (listener != null && mLastKey != keyState) {
			mLastKey = keyState;
			listener.onKeyTriggered(keyState);
		}		
	}
	
	/**
	 * Enables or disables every active control, including the d-pad, except the keyboard toggle,
	 * which must stay usable to switch the mode back.
	 */
	public void setKeyDisplay() {
		
		if (mkeyType == KEYTYPE_DISPLAYALL) {
			for (int i = 0; i < mControls.size(); i++) {				
				FlashVControl c = mControls.get(i);
				
				if (c != mkeyboardControl) {
				c.setEnable(true);
				}
			}
		} 
		else if (mkeyType == KEYTYPE_HIDE_ALL) {
			for (int i = 0; i < mControls.size(); i++) {				
				FlashVControl c = mControls.get(i);
				
				if (c != mkeyboardControl) {
				c.setEnable(false);
				}
			}
		} 
	}
	
	public void changeKeyDisplay() {
		// Alternates the mode: HIDE_ALL (1) becomes 2 % 2 = 0 (DISPLAYALL), and 0 becomes 1.
		mkeyType = ++mkeyType % 2;

		setKeyDisplay();
	}
}
