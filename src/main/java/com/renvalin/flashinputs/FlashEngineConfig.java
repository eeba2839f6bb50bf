/*
 * Holds process-wide static settings that other code reads and overwrites, builds paths under
 * external storage, loads virtual input PNGs through two caches, and sets the calling thread's
 * priority. Each path helper canonicalizes the external storage directory and falls back to a
 * fixed "/sdcard" prefix on IOException. loadDrawable keeps Drawables behind soft references, and
 * loadBitmap keeps Bitmaps behind weak references. Both caches key on the name and decode
 * "<storage>/.zzcs/inputs/<name>.png" on a miss. updateThreadPriority chooses a priority from
 * PERFORMANCE_OPTION and the game type.
 */
package com.renvalin.flashinputs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class FlashEngineConfig {
	public static final int GAMETYPE_APK		= 0;
	public static final int GAMETYPE_MAME		= 1;
	public static final int GAMETYPE_NES		= 2;
	public static final int GAMETYPE_SNES		= 3;
	public static final int GAMETYPE_FLASH		= 4;
	
	public static int CPU_FREQ = 0;
	public static boolean HASKEYBOARD=false;
	public static String PERFORMANCE_OPTION_DEFAULT = "performance1";
	public static String PERFORMANCE_OPTION_HIGHTHREADPRIORITY = "performance2";
	public static String PERFORMANCE_OPTION_USEOLDCORE = "performance3";

	public static int SCREEN_WIDTH;
	public static int SCREEN_HEIGHT;
	
	public static String PKGNAME_INCENTER = "romdynamictest";
	
	/**
	 * Evaluated once, when the class is initialized, so this keeps the storage path resolved at
	 * that moment, while the getter methods below recompute it on every call.
	 */
	public static final String ENGINELIBLOCALPATH=FlashEngineConfig.getStoragePath() + "/.zzcs";
	
	public static final String ENGINELIBREMOTEPATH_MAME="core1.zip";
	/**
	 * Built by concatenation, so if storage resolves to /sdcard this is "/sdcard/.zzcs/core1.zip";
	 * the NES and SNES paths follow the same pattern.
	 */
	public static final String ENGINELIBLOCALPATH_MAME=ENGINELIBLOCALPATH+"/core1.zip";
	public static final int ENGINELIBSIZE_MAME=3627822;
	public static final int ENGINELIBVER_MAME=1;
	public static final String ENGINELIBMD5_MAME="4e6b1c18021c7ce53e1e846c17c7440e";
	
	public static final String ENGINELIBREMOTEPATH_NES="core2.zip";
	public static final String ENGINELIBLOCALPATH_NES=ENGINELIBLOCALPATH+"/core2.zip";
	public static final int ENGINELIBSIZE_NES=254077;
	public static final int ENGINELIBVER_NES=1;
	public static final String ENGINELIBMD5_NES="91fba062b25c62735155e4e02c51c7ba";
	
	public static final String ENGINELIBREMOTEPATH_SNES="core3.zip";
	public static final String ENGINELIBLOCALPATH_SNES=ENGINELIBLOCALPATH+"/core3.zip";
	public static final int ENGINELIBSIZE_SNES=999249;
	public static final int ENGINELIBVER_SNES=1;
	public static final String ENGINELIBMD5_SNES="c0df089fa80bf1a456f6fed38b8a1243";
	
	public static final String PREFS_NAME = "appcenter_prefs";
	public static String mApkId;
	public static String mRomName;
	public static int mRomType;
	public static int mSurfaceWidth;
	public static int mSurfaceHeight;
	public static int mSurfaceTop;
	public static int mSurfaceLeft;
	public static String DPAD_OPTION_JOYSTICK = "dpad1";
	public static String DPAD_OPTION_DPAD_EIGHTWAYS = "dpad2";
	public static String DPAD_OPTION_DPAD_FOURWAYS = "dpad3";
	/**
	 * Compared with equals() in updateThreadPriority, so assigning null here would make that call
	 * throw.
	 */
	public static String PERFORMANCE_OPTION =PERFORMANCE_OPTION_DEFAULT;
	public static String DPAD_OPTION =DPAD_OPTION_JOYSTICK;
	public static Matrix mMatrix=new Matrix();
	public static boolean mEraseFrame=true;
	public static float mDpi=240;
	public static boolean mHasSound=true;
	
	public static int mControllerType=0;

	/**
	 * Both branches assign res_dir, so the result is never null; there is no trailing slash, so
	 * callers append "/..." themselves.
	 */
	public static String getStoragePath(){
		String res_dir = null;
		try {
			res_dir = Environment.getExternalStorageDirectory()
					.getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
			res_dir="/sdcard";
		}
		return res_dir;
	}
	
	/**
	 * Unlike getStoragePath, this and the ROM directory helpers below end with a trailing slash.
	 */
	public static String getRootPath(){
		String res_dir = null;
		try{
			res_dir = Environment.getExternalStorageDirectory()
					.getCanonicalPath() + "/.zzcs/";
		}catch(IOException e){
			e.printStackTrace();
			res_dir="/sdcard/.zzcs/";
		}
		return res_dir;
	}
	
	public static String getMameRomDir() {
		String res_dir = null;
		try {
			res_dir = Environment.getExternalStorageDirectory()
					.getCanonicalPath() + "/.zzcs/roms/mame/";
		} catch (IOException e) {
			e.printStackTrace();
			res_dir="/sdcard/.zzcs/roms/mame/";
		}

		return res_dir;
	}
	
	public static String getDefaultZZCSDir(){
		String res_dir = null;
		try {
			res_dir = Environment.getExternalStorageDirectory()
					.getCanonicalPath() + "/.zzcs/roms/" + PKGNAME_INCENTER + "/";
		} catch (IOException e) {
			e.printStackTrace();
			res_dir="/sdcard/.zzcs/roms/" + PKGNAME_INCENTER + "/";
		}
		return res_dir;
	}
	
	/**
	 * Plain concatenation, e.g. apkid "abc" gives "<storage>/.zzcs/roms/abc/"; a null apkid
	 * becomes the text "null" in the path.
	 */
	public static String getDefaultZZCSDir(String apkid){
		String res_dir = null;
		try {
			res_dir = Environment.getExternalStorageDirectory()
					.getCanonicalPath() + "/.zzcs/roms/" + apkid + "/";
		} catch (IOException e) {
			e.printStackTrace();
			res_dir="/sdcard/.zzcs/roms/" + apkid + "/";
		}
		return res_dir;
	}
	
	// Returns true only if the directory did not exist and was created now
	public static boolean ensureROMsDir(String roms_dir) {
		// A false result covers both a directory that already exists and a failed mkdirs, so the
		// result alone does not tell these apart.
		boolean result = false;
		File res_dir = new File(roms_dir);
		if (!res_dir.exists()) {
			if (res_dir.mkdirs()) {
				result = true;
			}
		}
		return result;
	}
	
	public static String getInputResDir(Context context) {
		// The result has no trailing slash, which is why the loaders insert "/" before the file
		// name.
		return getStoragePath() + "/.zzcs/inputs";
	}
	
//cache of the virtual input images
	private static HashMap<String, SoftReference<Drawable>> engineImageCache = new HashMap<String, SoftReference<Drawable>>();
	
	public static Drawable loadDrawable(Context context, String name) {
		Drawable drawable;
		// A cached entry is used only if its soft reference has not been cleared; otherwise the
		// image is decoded again and the entry is replaced.
		if (engineImageCache.containsKey(name)) {
	        
	        SoftReference<Drawable> softReference = engineImageCache.get(name);
	        drawable = softReference.get();
	        if (drawable != null) {
	            return drawable;
	        }
	    }
		
		String imagePath = getInputResDir(context) + "/" + name + ".png"; 
		// decodeFile returns null for a missing or undecodable file; the BitmapDrawable built from
		// it is still cached and returned.
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
		drawable = new BitmapDrawable(bitmap);
		engineImageCache.put(name, new SoftReference<Drawable>(drawable));
		return drawable;
	}
	
//cache of the virtual input images
	private static HashMap<String, WeakReference<Bitmap>> engineBitmapCache = new HashMap<String, WeakReference<Bitmap>>();
	
	public static Bitmap loadBitmap(Context context, String filename) {
		Bitmap bitmap;
		
		// Weak references can be cleared as soon as no other strong reference holds the Bitmap, so
		// the file may be decoded again on a later call.
		if (engineBitmapCache.containsKey(filename)) {
	        
	        WeakReference<Bitmap> weakReference = engineBitmapCache.get(filename);
	        bitmap = weakReference.get();
	        if (bitmap != null) {
	             return bitmap;
	        }
	    }
		
		String imagePath = getInputResDir(context) + "/" + filename + ".png"; 
		bitmap = BitmapFactory.decodeFile(imagePath);
		
		// A null decode result is cached too; its get() yields null, so the next call tries the
		// file again.
		engineBitmapCache.put(filename, new WeakReference<Bitmap>(bitmap));
		
		return bitmap;
	}
	
	/**
	 * Changes the priority of the calling thread, so it must run on the thread whose priority
	 * should change.
	 */
	public static void updateThreadPriority(int romtype)
	{
		if(PERFORMANCE_OPTION.equals(PERFORMANCE_OPTION_HIGHTHREADPRIORITY))
		{
			// Only the high-priority option combined with MAME or SNES gets URGENT_AUDIO; every
			// other combination of option and type gets DISPLAY.
			if((romtype == FlashEngineConfig.GAMETYPE_MAME)
			|| (romtype == FlashEngineConfig.GAMETYPE_SNES)){
				//Improve performance
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			}else{
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
			}
		}
		else{
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
		}
	}
}
