/*
 * Holds process-wide settings as mutable static fields and builds file-system paths from them.
 * Every path helper starts from getStoragePath, which re-checks the file system on each call, so
 * results follow STORAGEPATH and the current storage state. getDefaultROMDir reads mType and
 * writes mGameTypeName as a side effect. The .zzcs file helpers create that folder before
 * returning a file path inside it. updateThreadPriority reads PERFORMANCE_OPTION to pick a
 * priority for the calling thread.
 */
package info.selnorex;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class GameConfig {
	public static int SCREEN_WIDTH;
	public static int SCREEN_HEIGHT;
	public static String mGameApkId;
	public static String mRunningGameApkId;
	public static String mGameName;
	public static String mRomName;
	/**
	 * Preferred storage root; getStoragePath uses it only while it exists and is writable.
	 */
	public static String STORAGEPATH = "/mnt/sdcard2";
	public static boolean TOPADBANNER = true;
	public static boolean PREMAPKEY = true;
	public static boolean PREINSTALL = false;
	public static boolean DELAY_FOR_MD = true;
	public static int DELAY_FOR_MD_INTERVAL = 10000;
	public static boolean FORHAPPYMOBI = true;
	public static boolean USEFTP = true;
	public static boolean USEPUSH = true;
	public static final int RUN_FROM_GAMEENTRY = 0;
	public static final int RUN_FROM_APPCENTER = 1;
	public static final int RUN_FROM_SHORTCUT = 2;
	public static int CPU_FREQ = 0;
	/**
	 * Holds one of the RUN_FROM_ constants above.
	 */
	public static int mAppStartWay = RUN_FROM_GAMEENTRY;
	public static boolean mAppCenterOpen = false;
	public static String PERFORMANCE_OPTION_DEFAULT = "performance1";
	public static String PERFORMANCE_OPTION_HIGHTHREADPRIORITY = "performance2";
	public static String PERFORMANCE_OPTION_USEOLDCORE = "performance3";
	/**
	 * Compared with equals in updateThreadPriority; only the high-thread-priority value changes
	 * behavior there.
	 */
	public static String PERFORMANCE_OPTION = PERFORMANCE_OPTION_DEFAULT;

	public static String DPAD_OPTION_JOYSTICK = "dpad1";
	public static String DPAD_OPTION_DPAD_EIGHTWAYS = "dpad2";
	public static String DPAD_OPTION_DPAD_FOURWAYS = "dpad3";
	/**
	 * Holds one of the three DPAD_OPTION_ strings above.
	 */
	public static String DPAD_OPTION = DPAD_OPTION_JOYSTICK;
	public static boolean startFromShortcut = false;
	public static boolean allowConfirmDialog = false;
	
	public static int mSurfaceWidth;
	public static int mSurfaceHeight;
	public static int mSurfaceLeft;
	public static int mSurfaceTop;
	
	public static final boolean DEBUG_USE_JAR = true;
	public static final boolean DEBUG_ENGINE = false;
	public static String mShowGame = "";
	//main web address info
	public static String WEB_ADDRESS = "http://www.vendor.example";
	public static String ENGINE_REMOTE_PATH = "http://engine.vendor.example/4/";
	public static final int DEFAULT_HOME_SMALL_IMAGE = 300;
	
	public static int GAME_ANDROID = 0;
	public static int GAME_MAME = 1;
	public static int GAME_NES = 2;
	public static int BOOK_TXT = 1001;

	public static boolean mEraseFrame = true;
	public static float mFactor = 1.0f;
	/**
	 * Screen density; MoreGameActivity scales its item height by mDpi / 240, so this default gives
	 * a factor of 1.
	 */
	public static float mDpi = 240f;
	public static int mControllerType = 0;
	/**
	 * Compared against GAME_MAME and GAME_NES in getDefaultROMDir to choose the folder name.
	 */
	public static int mType = GAME_ANDROID;
	/**
	 * Folder name used by getDefaultROMDir; left as it is when mType is neither GAME_MAME nor
	 * GAME_NES.
	 */
	public static String mGameTypeName = "nes";

	public static int MAME_SPLIT_MAX_NUM = 20;
	public static final String ENGINELIBMD5_NES = "91fba062b25c62735155e4e02c51c7ba";
	public static final String ENGINELIBMD5_ENGINEJAR = "21de0cbf0e2af6406790533981e5904e";
	public static final String ENGINELIBMD5_MAME = "4e6b1c18021c7ce53e1e846c17c7440e";
	public static final String ENGINELIBMD5_GBA = "d2e444040fd6910ad62286bfd5e14118";
	public static final String ENGINELIBMD5_MD = "2060a37448ec9ea0caffe0b2d98568d7";
	public static final String ENGINELIBMD5_SNES = "a029f50c1550f9e6dcbd8aa967643eee";
	
	public static int mAdType = 2;
	public static boolean mQuickLoad = false;
	public static boolean mHasSound = true;
	/**
	 * return the default roms path to put roms
	 */
	public static String getDefaultROMDir()
	{
		// Overwrites the shared mGameTypeName, so the choice outlives this call.
		if(mType == GAME_MAME)
			mGameTypeName = "MAME4all";
		else if(mType == GAME_NES)
			mGameTypeName = "nes";
		
		// Example: mType GAME_MAME with a storage root of /mnt/sdcard2 gives
		// /mnt/sdcard2/ROMs/MAME4all/roms/.
		String res_dir = getStoragePath() + "/ROMs/" + mGameTypeName + "/roms/";
        return res_dir;
        
	}
	
	/**
	 * return the default path to put MAME roms
	 */
	public static String getDefaultMAMEROMDir()
	{
		String res_dir = getStoragePath() + "/ROMs/MAME4all/roms/" ;
        return res_dir;
        
	}
	
	public static String getDefaultNesROMDir()
	{
		String res_dir = getStoragePath() + "/ROMs/nes/roms/" ;
        return res_dir;
        
	}

	
	public static String getDefaultMAMEDir()
	{
		String res_dir = getStoragePath() + "/ROMs/MAME4all";
        return res_dir;
        
	}

	public static String getDefaultZZCSDir(String gamename)
	{
		// Example: gamename abc gives <storage root>/.zzcs/roms/abc/.
		String res_dir = getStoragePath() + "/.zzcs/roms/" + gamename + "/";
        return res_dir;
        
	}

	public static String getMameRomDir()
	{
		String res_dir = getStoragePath() + "/.zzcs/roms/mame/";
        return res_dir;
        
	}

	/**
	 * create the directory if it is missing; returns true only if it was created now
	 */
	public static boolean ensureDir(String roms_dir)
	{
		File res_dir = new File(roms_dir);
		// A missing path is created with mkdirs, which also creates parents; an existing path,
		// file or directory, returns false untouched.
		if ((!res_dir.exists()))
		{
			/* create the directory */
			if ((!res_dir.mkdirs()))
			{
				// mkdirs failed, so nothing was created.
				return false;
			}
			return true;
		}
        return false;
        
	}
	
	/*
	 * get the storage path for storing roms
	 */
	public static String getStoragePath()
	{
		String res_dir;
		try {
			File sdcard_file = new File(STORAGEPATH);
			// Both checks must pass; a path that exists but cannot be written falls through to the
			// platform's external storage directory.
			if(sdcard_file.exists() && sdcard_file.canWrite())
			{
				res_dir = STORAGEPATH;
			}
			else
			{
				// getCanonicalPath resolves relative parts and symbolic links and can throw
				// IOException, handled below.
				res_dir = Environment.getExternalStorageDirectory().getCanonicalPath();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Fixed fallback root, used only when the canonical path cannot be resolved.
			res_dir = "/sdcard";
		}
		return res_dir;
	}
	
	/*
	 * get the storage path for storing gameboy advance bios
	 */
	public static String getGBABiosPath()
	{
		return getStoragePath() + "/.zzcs/gba_bios.bin";
	}
	
	/**
	 * Sets the priority of the calling thread, so it must run on the thread meant to be affected.
	 */
	public static void updateThreadPriority(int romtype)
	{
		if(PERFORMANCE_OPTION.equals(PERFORMANCE_OPTION_HIGHTHREADPRIORITY))
		{
			// URGENT_AUDIO only for romtype 1 or 3 under the high-priority option; every other
			// case, including other options, gets DISPLAY.
			if(romtype == 1 || romtype == 3)
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			else
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
		}
		else
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
	}
	
	public static String getLocalPushImagePath()
	{
		// Makes sure the .zzcs folder exists first; the file path is returned either way.
		ensureDir(getStoragePath() + "/.zzcs");
		return getStoragePath() + "/.zzcs/push.png";
	}
	
	public static String getLocalPushIconPath()
	{
		ensureDir(getStoragePath() + "/.zzcs");
		return getStoragePath() + "/.zzcs/icon.png";
	}
	
	public static String getLatestXml()
	{
		ensureDir(getStoragePath() + "/.zzcs");
		return getStoragePath() + "/.zzcs/latest.xml";
	}

	public static String getAllZip()
	{
		ensureDir(getStoragePath() + "/.zzcs");
		return getStoragePath() + "/.zzcs/all_tmp.zip";
	}
	
	public static String getMainXml()
	{
		ensureDir(getStoragePath() + "/.zzcs");
		return getStoragePath() + "/.zzcs/main_tmp.xml";
	}

	public static String getLang(Context context)
	{
		// Returns the locale's country code (for example CN for zh_CN), not its language code.
		return context.getResources().getConfiguration().locale.getCountry();
	}
	
	public static String getDefaultZZCSDirPath()
	{
		return getStoragePath() + "/.zzcs/roms/";
	}
}
