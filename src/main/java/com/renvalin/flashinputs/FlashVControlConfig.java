/*
 * Holds static input settings that every control shares: button positions and sizes, which buttons
 * to show, the VKEY_ indexes, and the table that turns a VKEY_ index into an engine key code.
 * setFlashKeymap fills that table and getEngineKey reads it, so a key event built before the table
 * is filled carries code 0.
 */
package com.renvalin.flashinputs;

import android.graphics.Point;

public class FlashVControlConfig {
	/**
	 * Screen positions of individual controls; being static, they hold one value for the whole
	 * process.
	 */
	public static Point mStartPointer;
	public static Point mLoadPointer;
	public static Point mSavePointer;
	public static Point mKeyboardPointer;
	public static Point mCoinPointer;
	public static Point mScalePointer;
	public static Point mMutePointer;
	public static Point mWayControlPointer;

	//	buttons
	public static final int 	VKEY_EMPTY 	= 0;
	public static final int 	VKEY_LEFT 	= 1;
	public static final int 	VKEY_RIGHT 	= 2;
	public static final int 	VKEY_UP 	= 3;
	public static final int 	VKEY_DOWN 	= 4;
	public static final int 	VKEY_UP_LEFT 	= 5;
	public static final int 	VKEY_UP_RIGHT 	= 6;
	public static final int		VKEY_DOWN_LEFT	= 7;
	public static final int		VKEY_DOWN_RIGHT = 8;
	public static final int		VKEY_TL 	= 9;
	public static final int		VKEY_TR 	= 10;
	public static final int		VKEY_A 		= 11;
	public static final int		VKEY_B 		= 12;
	public static final int		VKEY_X 		= 13;
	public static final int		VKEY_Y 		= 14;
	public static final int		VKEY_P 		= 15;
	public static final int		VKEY_SELECT = 16;
	public static final int		VKEY_START 	= 17;
	public static final int	VKEY_SCALE 	= 18;
	public static final int	VKEY_MUTE 	= 19;
	public static final int	VKEY_SAVE	= 20;
	public static final int	VKEY_LOAD	= 21;
	public static final int VKEY_KEYBOARD = 22;
	/**
	 * One past the last index, 22, so it gives the size of the key tables.
	 */
	public static final int VKEY_NUM = 23;
	

	/**
	 * Option buttons get codes of 1000 plus their VKEY_ index, e.g. ENGINEKEY_SCALE = 1000 + 18 =
	 * 1018.
	 */
	public static final int OPTIONKEY_BASE		= 1000;
	public static final int ENGINEKEY_SCALE 	= ( OPTIONKEY_BASE + VKEY_SCALE);
	public static final int ENGINEKEY_MUTE	= ( OPTIONKEY_BASE + VKEY_MUTE);
	public static final int ENGINEKEY_SAVE	= ( OPTIONKEY_BASE + VKEY_SAVE);
	public static final int ENGINEKEY_LOAD	= ( OPTIONKEY_BASE + VKEY_LOAD);
	public static final int ENGINEKEY_EMPTY	= 0;
	public static final int ENGINEKEY_KEYBOARD = ( OPTIONKEY_BASE + VKEY_KEYBOARD);
	
	/**
	 * Indexed by VKEY_ value; any slot that setFlashKeymap hasn't written stays 0.
	 */
	public static final int[] ENGINE_KEYMAP = new int[VKEY_NUM];
    /**
     * Read by FlashVDpadControl on each draw and touch: 0 shows all four arrows, 1 left and right
     * only, 2 up and down only.
     */
    public static int DPAD_TYPE = 0;
    public static final int FLASH_KEYMAP[] = new int[VKEY_NUM];
	
	
	// for button control size
	public static final int mInputType   	= 0;
	public static int mRoundButtonRadius;
	public static int mSaveBtnRadius;
	public static int mLoadBtnRadius;
	public static int mKeyboardRadius;
	public static int mScaleBtnRadius;
	public static int mMuteBtnRadius;
	public static int mWayControlTouchRadius;
	public static int mWayControlRudderRadius;
	public static int mWayControlDrawRadius;
	
	public static int mRectButtonWidth;
	public static int mRectButtonHeight;

	
	//use which button?
	public static boolean  mUseBtnA;
	public static boolean  mUseBtnB;
	public static boolean  mUseBtnX;
	public static boolean  mUseBtnY;
	public static boolean  mUseBtnP;
	public static boolean  mUseBtnL;
	public static boolean  mUseBtnR;
	public static boolean  mUseScale;
	public static boolean  mUseSelect;
	public static boolean  mUseStart;
	public static boolean  mUseKeyboard;
	public static boolean  mUseBtnSave;
	public static boolean  mUseBtnLoad;
	
	public static Point mBtnAPointer;
	public static Point mBtnBPointer;
	public static Point mBtnXPointer;
	public static Point mBtnYPointer;
	public static Point mBtnCPointer;
	public static Point mBtnLeftPointer;
	public static Point mBtnRightPointer;
	


	
	/**
	 * Copies keyMap[i] into slot i. A shorter map leaves the later slots as they were. A map
	 * longer than 23 throws ArrayIndexOutOfBoundsException after the first 23 are copied.
	 */
	public static void setFlashKeymap(int[] keyMap)
	{
		 for(int i=0; i< keyMap.length; i++)
			 ENGINE_KEYMAP[i] = keyMap[i];
	}
	
	/**
	 * standKey must lie from 0 to 22; any other value throws ArrayIndexOutOfBoundsException.
	 */
	public static int getEngineKey(int standKey)
	{
		
		return ENGINE_KEYMAP[standKey];
	}
	
	public static void updateKeyMap()
	{
		
	}
	
	public static void setFlashDpadType(int type)
	{

	}
}
