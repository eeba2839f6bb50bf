/*
 * Models one on-screen virtual button: a touch area around mCenter, the VKEY_ index it stands for,
 * and two textures, one drawn while a pointer owns it and one otherwise. A pointer id set with
 * setPointerId marks the button as pressed. onTouchEvent, on a release of that pointer, or release
 * clears the id and builds a key-up. The pending KeyEvent is read through getKeyEvent, which
 * returns the key-down on every call until a key-up replaces it. Key indexes become engine key
 * codes through FlashVControlConfig's shared table.
 */
package com.renvalin.flashinputs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class FlashVControl {

	
	public boolean mTouchOutofBound = false;
	public boolean mExpandBtnTouchBound = false;
	public boolean mHasKeycode = true;
	protected Point mCenter;
	protected int mRadius;
	protected int mIndex;
	
	/**
	 * -1 means no pointer owns the control; drawGL and isTouched read it to choose the pressed
	 * state.
	 */
	protected int mPointerId = -1;
	/**
	 * A VKEY_ index: returned by getKeyState and used as the index into FlashVControlConfig's
	 * engine key table.
	 */
	protected int mKey;
	private boolean mVisible = true;
	/**
	 * Zero means drawGL falls back to a square of side 2 * mRadius.
	 */
	int mDrawWidth = 0;
	int mDrawHeight = 0;
	private boolean mEnable = true;
	private boolean mOnlyTriggerOnce = false;
	/**
	 * Set by the first getKeyState call when once-only is on; cleared only when onTouchEvent sees
	 * this control's pointer released.
	 */
	private boolean mTriggered = false; 
	
	protected KeyEvent mNextKeyEvent = null;
	
	protected FlashControlTexture2D mUnselectedBtnTexture;
	protected FlashControlTexture2D mSelectedBtnTexture;
	protected Context mContext;
	
	public FlashVControl(Context context)
	{
		mContext = context;
	}
	
	public void setOnlyTriggerOnce(boolean onlyTriggerOnce)
	{
		this.mOnlyTriggerOnce = onlyTriggerOnce;
	}
	
	public void setData(String unselected, String selected, int key)
	{
		Bitmap bitmap = FlashEngineConfig.loadBitmap(mContext, unselected);
		mUnselectedBtnTexture = new FlashControlTexture2D(unselected, bitmap);
		bitmap = FlashEngineConfig.loadBitmap(mContext, selected);
		mSelectedBtnTexture = new FlashControlTexture2D(selected, bitmap);
		setKey(key);
	}
	
	public void setEnable(boolean isEnable){
		mEnable = isEnable;
	}
	public boolean isEnable(){
		return mEnable;
	}
	
	public void setKey(int key){
		mKey = key;
	}
	
	/**
	 * With once-only set and mKey 11, the first call after a release gives 11 and each later call
	 * gives VKEY_EMPTY (0), until onTouchEvent resets mTriggered.
	 */
	public int getKeyState(){
		if(!this.mOnlyTriggerOnce)
			return this.mKey;
		
		if(mTriggered == false)
		{
			mTriggered = true;
			return this.mKey;
		}
		else
			return FlashVControlConfig.VKEY_EMPTY;
	}
	
	/**
	 * When mHasKeycode is false nothing is built and any earlier pending event stays in place.
	 */
	public void buildKeyDownEvent(){
		if(mHasKeycode)
		{
			int keyCode = FlashVControlConfig.getEngineKey(mKey);
			mNextKeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
		}
	}
	
	public void buildKeyUpEvent(){
		if(mHasKeycode)
		{
			int keyCode = FlashVControlConfig.getEngineKey(mKey);
			mNextKeyEvent = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
		}
	}
	
	/**
	 * Returns a new copy each time; an ACTION_UP is handed out once and then cleared, while an
	 * ACTION_DOWN stays pending and is returned again on every call.
	 */
	public KeyEvent getKeyEvent(){
		
		KeyEvent event = null;
		if(mNextKeyEvent == null)
			return null;

		event = new KeyEvent(mNextKeyEvent.getAction(), mNextKeyEvent.getKeyCode());
		
		if(event.getAction() == KeyEvent.ACTION_UP)
			mNextKeyEvent = null;
		
		return event;
		
	}
	
	public void setVisibility(boolean visible){
		mVisible = visible;
	}
	
	public boolean isVisible(){
		return mVisible;
	}
	
	public void setDrawWidth(int width, int height){
		mDrawWidth = width;
		mDrawHeight = height;
	}
	
	public void clear( GL10 gl){
		
		if(mUnselectedBtnTexture != null)
			mUnselectedBtnTexture.clear(gl);
		if(mSelectedBtnTexture != null)
			mSelectedBtnTexture.clear(gl);
		
		mUnselectedBtnTexture = null;
		mSelectedBtnTexture = null;
		
	}
	
	public void drawGL(GL10 gl) {

		// Converts screen pixels (origin top-left, y down) to coordinates centred on the screen
		// with y up. E.g. an 800x480 screen, centre (100,400), radius 50 and no draw size give the
		// lower-left corner (-350,-210) and a 100x100 box.
		int offsetX = FlashEngineConfig.SCREEN_WIDTH / 2;
		int offsetY = FlashEngineConfig.SCREEN_HEIGHT / 2;
		int w = mDrawWidth != 0 ? mDrawWidth/2 : mRadius;
		int h = mDrawHeight != 0 ? mDrawHeight/2: mRadius;
		
		if (mPointerId != -1) {
			if (mSelectedBtnTexture != null)
				mSelectedBtnTexture.drawAtPoint((GL11) gl, 
						mCenter.x - w 
					-offsetX, -(mCenter.y + h
					- offsetY), 0f, 2*w,  2*h );
		} else {
			if (mUnselectedBtnTexture != null)
				mUnselectedBtnTexture.drawAtPoint((GL11) gl, mCenter.x - w - offsetX, -(mCenter.y + h- offsetY), 0f, 2*w, 2*h );
		}

	}


	public boolean isTouched(){
		if(mPointerId >= 0)
			return true;
		else
			return false;
	}
	
	public void setTouchCircle(Point center, int radius){
		mCenter = center;
		mRadius = radius;
	}
	
	public void setCenter(Point center){
		mCenter = center;
	}
	
	public boolean hit(int x, int y) {
		
		if(this.mExpandBtnTouchBound)
		{
			{
				// rectangular hit area: within the radius horizontally, 100dp vertically
				int recRadius = (int) (100.0f * FlashEngineConfig.mDpi/DisplayMetrics.DENSITY_DEFAULT);
				// All four edges are exclusive; with mDpi 320, recRadius is 100*320/160 = 200
				// pixels, so the area is 400 pixels tall.
				if(mCenter.x - mRadius < x && mCenter.x + mRadius> x && (Math.abs(y - mCenter.y)< recRadius ) ){
					return true;
				}
			}
			return false;
		}else{
			
			// Inclusive: a length equal to mRadius still hits.
			int length = FlashMathUtils.getLength(mCenter.x, mCenter.y, x, y);
			if (length > mRadius)
				return false;
			else
				return true;
		}

	}
	
	public void setPointerId(int pointerId){
		this.mPointerId = pointerId;
	}

	
	/**
	 * Frees the control without looking at any MotionEvent; unlike onTouchEvent it leaves
	 * mTriggered set.
	 */
	public void release(){
		mPointerId = -1;
		buildKeyUpEvent();
	}
	
	/**
	 * Returns false for every event; only a release of this control's pointer changes state.
	 */
	public boolean onTouchEvent(int eventId, int x, int y, int pointerId, MotionEvent event)
	{
		if(isTouchReleased(eventId,  event) )
		{
			mPointerId = -1;
			mTriggered = false;
			buildKeyUpEvent();
		}
	
		return false;
	}
	
	
	//if touchs out of a control, the touch event still should be dealt by the control
	public boolean acceptTouchOutofBound(){
		return mTouchOutofBound;
	}
	
	
	/**
	 * Checks the stored mPointerId, not the pointerId passed to onTouchEvent: a pointer-up releases
	 * the control only when the pointer going up is its own. For ACTION_UP or ACTION_POINTER_UP,
	 * event must not be null. With one pointer or none left, any up counts as a release.
	 */
	public boolean isTouchReleased(int eventId, MotionEvent event){
		int pointerId = mPointerId;
		
		// The first branch fires only when the stored id is 0. Bits 8 to 15 of eventId hold the
		// pointer index: 0x0106 masks to action 6 (ACTION_POINTER_UP) and shifts to index 1, which
		// event.getPointerId turns into the id compared with mPointerId.
		if(eventId == MotionEvent.ACTION_UP && pointerId == 0)
		{		
			return true;
		}else if( (eventId & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP
				&& event.getPointerId((eventId & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT) == pointerId )
		{
			return true;
		}else if(eventId == MotionEvent.ACTION_POINTER_UP){
			if(event.getPointerCount() <= 1){
				return true;
			}
		}
		else if(eventId == MotionEvent.ACTION_UP){
			if(event.getPointerCount() <= 1){
				return true;
			}
		}
		
		return false;
	}
}
