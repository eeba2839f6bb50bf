/*
 * Implements a directional pad on a 3x3 grid of cells around a centre, each cell 2 * mRadius / 3
 * wide. onTouchEvent maps the touch position to a selected cell in mDrawButton, and drawGL draws
 * each arrow cell pressed or unpressed from that state. buildKeyDownEvent turns the cell into a
 * VKEY_ index and then an engine key code, saving the code so the key-up built on release carries
 * the same one. FlashVControlConfig.DPAD_TYPE chooses which cells exist.
 */
package com.renvalin.flashinputs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class FlashVDpadControl extends FlashVControl{


	public enum DRAWBUTTON {
		NONE, TOP, LEFT, BOTTOM, RIGHT, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
	};

	/**
	 * These private fields hide FlashVControl's mCenter and mRadius. This class reads only its
	 * own, so setPosition must run before drawing or touching; inherited setTouchCircle and
	 * setCenter set only the parent's copies.
	 */
	private Point mCenter;
	private int mRadius;
	/**
	 * Used by hit, separate from the drawn mRadius, so the touch area can differ in size from the
	 * pad.
	 */
	private int mTouchableRadius;
	private FlashControlTexture2D mTopArrowTexture;
	private FlashControlTexture2D mLeftArrowTexture;
	private FlashControlTexture2D mBottomArrowTexture;
	private FlashControlTexture2D mRightArrowTexture;
	
	private FlashControlTexture2D mUnPressedTexture;
	private FlashControlTexture2D mPressedTexture;
	private DRAWBUTTON mDrawButton;
	/**
	 * Engine key code of the last key-down, reused by the key-up.
	 */
	private int mKeyCode = 0;
	
	public FlashVDpadControl(Context context) {
		super(context);
	}
	
	public void setPosition(Point center, int radius, int touchableRadius)
	{
		// Copies the point, so later changes to the caller's Point don't move the pad.
		mCenter = new Point(center);
		mRadius = radius;
		
		mTouchableRadius = touchableRadius;
	}
	

	public void setDpadData(String upArrow, 
			String leftArrow, 
			String downArrow, 
			String rightArrow, 
			String unPressed, 
			String pressed)
	{

		
		// The two backgrounds loaded last are shared by all four cells.
		Bitmap bitmap = FlashEngineConfig.loadBitmap(mContext, upArrow);
		mTopArrowTexture = new FlashControlTexture2D(upArrow, bitmap);
		
		bitmap = FlashEngineConfig.loadBitmap(mContext, leftArrow);
		mLeftArrowTexture = new FlashControlTexture2D(leftArrow, bitmap);
		
		bitmap = FlashEngineConfig.loadBitmap(mContext, downArrow);
		mBottomArrowTexture = new FlashControlTexture2D(downArrow, bitmap);
		
		bitmap = FlashEngineConfig.loadBitmap(mContext, rightArrow);
		mRightArrowTexture = new FlashControlTexture2D(rightArrow, bitmap);
		
		bitmap = FlashEngineConfig.loadBitmap(mContext, unPressed);
		mUnPressedTexture = new FlashControlTexture2D(unPressed, bitmap);
		
		bitmap = FlashEngineConfig.loadBitmap(mContext, pressed);
		mPressedTexture = new FlashControlTexture2D(pressed, bitmap);
		
	}
	
	public void clear( GL10 gl)
	{
		if(mTopArrowTexture != null)
			mTopArrowTexture.clear(gl);
		
		if(mLeftArrowTexture != null)
			mLeftArrowTexture.clear(gl);
		
		if(mBottomArrowTexture != null)
			mBottomArrowTexture.clear(gl);
		
		if(mRightArrowTexture != null)
			mRightArrowTexture.clear(gl);
		
		if(mUnPressedTexture != null)
			mUnPressedTexture.clear(gl);
		
		if(mPressedTexture != null)
			mPressedTexture.clear(gl);
		
		mTopArrowTexture = null;
		mLeftArrowTexture = null;
		mBottomArrowTexture = null;
		mRightArrowTexture = null;
		mUnPressedTexture = null;
		mPressedTexture = null;
	}
	
	private void drawTop(GL10 gl) {
		int offsetX = FlashEngineConfig.SCREEN_WIDTH / 2;
		int offsetY = FlashEngineConfig.SCREEN_HEIGHT / 2;
		
		// The top cell spans screen y from centre.y - r to centre.y - r/3; its lower edge is
		// passed, flipped as in FlashVControl.drawGL. The background is drawn first, then the
		// arrow over it.
		if(mDrawButton == DRAWBUTTON.TOP)
		{
			if(mPressedTexture != null)
				mPressedTexture.drawAtPoint((GL11) gl, mCenter.x - mRadius/3 - offsetX, -(mCenter.y - mRadius/3 -  offsetY), 0f,  2*mRadius/3, 2*mRadius/3);
		}else
		{
			
			if(mUnPressedTexture != null)
				mUnPressedTexture.drawAtPoint((GL11) gl, mCenter.x - mRadius/3 - offsetX, -(mCenter.y - mRadius/3 - offsetY), 0f,  2*mRadius/3, 2*mRadius/3);
			
		}
		
		
		if(mTopArrowTexture != null)
			mTopArrowTexture.drawAtPoint((GL11) gl, mCenter.x - mRadius/3 - offsetX, -(mCenter.y - mRadius/3 - offsetY), 0f,  2*mRadius/3, 2*mRadius/3);
	}

	private void drawLeft(GL10 gl) {
		int offsetX = FlashEngineConfig.SCREEN_WIDTH / 2;
		int offsetY = FlashEngineConfig.SCREEN_HEIGHT / 2;
		int yShift = 0;
		// Type 1 puts left and right in the bottom row: with r = 90 and yShift 3 the cell spans
		// centre.y + 30 to centre.y + 90. Otherwise it sits in the middle row, centre.y - 30 to
		// centre.y + 30.
		if (FlashVControlConfig.DPAD_TYPE == 1){
			yShift = 3;
		}else{
			yShift = 1;
		}
		
		if(mDrawButton == DRAWBUTTON.LEFT)
		{
			if(mPressedTexture != null)
				mPressedTexture.drawAtPoint((GL11) gl, mCenter.x - mRadius - offsetX, -(mCenter.y + mRadius * yShift / 3 - offsetY), 0f,  2*mRadius/3, 2*mRadius/3);
		}else
		{
			
			if(mUnPressedTexture != null)
				mUnPressedTexture.drawAtPoint((GL11) gl, mCenter.x - mRadius - offsetX, -(mCenter.y + mRadius*yShift/3 - offsetY), 0f,  2*mRadius/3, 2*mRadius/3);
			
		}
		
		
		if(mLeftArrowTexture != null)
			mLeftArrowTexture.drawAtPoint((GL11) gl, mCenter.x - mRadius - offsetX, -(mCenter.y + mRadius*yShift/3 - offsetY), 0f,  2*mRadius/3, 2*mRadius/3);

	}

	private void drawBottom(GL10 gl) {
		int offsetX = FlashEngineConfig.SCREEN_WIDTH / 2;
		int offsetY = FlashEngineConfig.SCREEN_HEIGHT / 2;
		
		if(mDrawButton == DRAWBUTTON.BOTTOM)
		{
			if(mPressedTexture != null)
				mPressedTexture.drawAtPoint((GL11) gl, mCenter.x - mRadius/3 - offsetX, -(mCenter.y + mRadius  - offsetY), 0f,  2*mRadius/3, 2*mRadius/3);
		}else
		{
			
			if(mUnPressedTexture != null)
				mUnPressedTexture.drawAtPoint((GL11) gl, mCenter.x - mRadius/3 - offsetX, -(mCenter.y + mRadius  - offsetY), 0f,  2*mRadius/3, 2*mRadius/3);
			
		}
		
		
		if(mBottomArrowTexture != null)
			mBottomArrowTexture.drawAtPoint((GL11) gl, mCenter.x - mRadius/3 - offsetX, -(mCenter.y + mRadius  - offsetY), 0f,  2*mRadius/3, 2*mRadius/3);
	}

	private void drawRight(GL10 gl) {
		int offsetX = FlashEngineConfig.SCREEN_WIDTH / 2;
		int offsetY = FlashEngineConfig.SCREEN_HEIGHT / 2;
		
		int yShift = 0;
		if (FlashVControlConfig.DPAD_TYPE == 1){
			yShift = 3;
		}else{
			yShift = 1;
		}
		
		if(mDrawButton == DRAWBUTTON.RIGHT)
		{
			if(mPressedTexture != null)
				mPressedTexture.drawAtPoint((GL11) gl, mCenter.x + mRadius/3 - offsetX, -(mCenter.y + mRadius*yShift/3 - offsetY), 0f,  2*mRadius/3, 2*mRadius/3);
		}else
		{
			
			if(mUnPressedTexture != null)
				mUnPressedTexture.drawAtPoint((GL11) gl, mCenter.x + mRadius/3 - offsetX, -(mCenter.y + mRadius*yShift/3 - offsetY), 0f,  2*mRadius/3, 2*mRadius/3);
			
		}
		
		
		if(mRightArrowTexture != null)
			mRightArrowTexture.drawAtPoint((GL11) gl, mCenter.x + mRadius/3 - offsetX, -(mCenter.y + mRadius*yShift/3 - offsetY), 0f,  2*mRadius/3, 2*mRadius/3);
	}


	@Override
	public void drawGL(GL10 gl) {
		// A DPAD_TYPE other than 0, 1 or 2 draws nothing.
		if (FlashVControlConfig.DPAD_TYPE == 0) {

			this.drawTop(gl);
			this.drawLeft(gl);
			this.drawBottom(gl);
			this.drawRight(gl);
		}else if(FlashVControlConfig.DPAD_TYPE == 1){
			this.drawLeft(gl);
			this.drawRight(gl);
		}else if(FlashVControlConfig.DPAD_TYPE == 2){
			this.drawTop(gl);
			this.drawBottom(gl);
		}
	}
	
	/**
	 * Inclusive. Each cell test in onTouchEvent is open on its outer side, so a touch inside this
	 * radius but beyond a drawn cell still selects that cell.
	 */
	public boolean hit(int x, int y) {
		
		int length = FlashMathUtils.getLength(mCenter.x, mCenter.y, x, y);
		if (length <= mTouchableRadius)
			return true;
		else 
			return false;
	}

	@Override
	public boolean onTouchEvent(int eventId, int x, int y, int pointerId,
			MotionEvent event) {
		
		// Bounds are strict: a touch exactly at centre ± radius/3, in the middle square, or in a
		// corner gives NONE, and getKeyState then returns 0. Type 2 has no left or right cell.
		if(FlashVControlConfig.DPAD_TYPE != 1){
			// E.g. centre (200,300) and r = 90 give r/3 = 30: (210,250) is TOP, (210,340) BOTTOM,
			// (160,310) LEFT, and the corner (240,260) is NONE.
			if(x > mCenter.x - mRadius/3 && x < mCenter.x + mRadius/3 && y < mCenter.y - mRadius/3)
				mDrawButton = DRAWBUTTON.TOP;
			else if(x > mCenter.x - mRadius/3 && x < mCenter.x + mRadius/3 && y > mCenter.y + mRadius/3)
				mDrawButton = DRAWBUTTON.BOTTOM;
			else if(FlashVControlConfig.DPAD_TYPE != 2 && y > mCenter.y - mRadius/3 && y < mCenter.y + mRadius/3 &&  x < mCenter.x - mRadius/3)
				mDrawButton = DRAWBUTTON.LEFT;
			else if(FlashVControlConfig.DPAD_TYPE != 2 && y > mCenter.y - mRadius/3 && y < mCenter.y + mRadius/3 && x > mCenter.x + mRadius/3)
				mDrawButton = DRAWBUTTON.RIGHT;
			else
				mDrawButton = DRAWBUTTON.NONE;
		}else{
			// With the same values, (150,350) is LEFT, (250,350) RIGHT, and any y up to 330 gives
			// NONE.
			if(y > mCenter.y + mRadius/3 && x < mCenter.x - mRadius/3)
				mDrawButton = DRAWBUTTON.LEFT;
			else if(y > mCenter.y + mRadius/3 && x > mCenter.x + mRadius/3)
				mDrawButton = DRAWBUTTON.RIGHT;
			else
				mDrawButton = DRAWBUTTON.NONE;
		}
		// The key-up uses mKeyCode from the last key-down, so resetting the selection afterwards
		// doesn't change it. Unlike the parent, mTriggered is not reset here.
		if (isTouchReleased(eventId, event)) {
			buildKeyUpEvent();
			mDrawButton = DRAWBUTTON.NONE;
			mPointerId = -1;
		}
		
		return true;
	}
	
	@Override
	public void buildKeyDownEvent()
	{		
		// Unlike the parent, this ignores mHasKeycode. TOP gives VKEY_UP (3), so ENGINE_KEYMAP[3]
		// is stored; NONE gives ENGINE_KEYMAP[0].
		mKeyCode = FlashVControlConfig.getEngineKey(getKeyState());
		mNextKeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, mKeyCode);
	}
	
	@Override
	public void buildKeyUpEvent()
	{
		// Uses the code from the last key-down, 0 if none was built, so the release matches the
		// press even after the finger moves.
		mNextKeyEvent = new KeyEvent(KeyEvent.ACTION_UP, mKeyCode);
		Log.i("ZZCS", " build key up event *********** "+mNextKeyEvent);
	}

	@Override
	public int getKeyState(){
		// A null mDrawButton (before the first touch) or NONE gives VKEY_EMPTY. The once-only flag
		// is not applied here.
		return   mDrawButton == DRAWBUTTON.TOP ? FlashVControlConfig.VKEY_UP : mDrawButton == DRAWBUTTON.LEFT ? FlashVControlConfig.VKEY_LEFT
				: mDrawButton == DRAWBUTTON.BOTTOM ? FlashVControlConfig.VKEY_DOWN : mDrawButton == DRAWBUTTON.RIGHT ? FlashVControlConfig.VKEY_RIGHT
				: mDrawButton == DRAWBUTTON.TOP_LEFT ? FlashVControlConfig.VKEY_UP_LEFT : mDrawButton == DRAWBUTTON.TOP_RIGHT ? FlashVControlConfig.VKEY_UP_RIGHT
				: mDrawButton == DRAWBUTTON.BOTTOM_LEFT ? FlashVControlConfig.VKEY_DOWN_LEFT : mDrawButton == DRAWBUTTON.BOTTOM_RIGHT ? FlashVControlConfig.VKEY_DOWN_RIGHT
				: FlashVControlConfig.VKEY_EMPTY;
	}


}
