/*
 * Shared static settings and path helpers for the Flash games, where each game lives in a
 * directory under .zzcs/roms/ named by its apkid.
 */
package com.renvalin.flash;

import info.selnorex.GameConfig;

public class FlashConfig {
	public static int mJoyStickType;
	public static int mScreenWidth;
	public static int mScreenHeight;
	public static String mGameName = "flash";
	public static int mZipFileNum;
	public static String[] mGameKeys;
	public static int mZipSplitMaxNum = 10;
	
	/**
	 * E.g. apkid abc with scaled true gives <storage>/.zzcs/roms/abc/flash_scaled.html, and false
	 * gives flash_normal.html.
	 */
	public static String getHTMLPath(String apkid, boolean scaled) {
		if (scaled) {
			return GameConfig.getStoragePath() + "/.zzcs/roms/" + apkid + "/flash_scaled.html";
		} else {
			return GameConfig.getStoragePath() + "/.zzcs/roms/" + apkid + "/flash_normal.html";
		}
	}
	
	public static String getPath(String apkid) {
		return GameConfig.getStoragePath() + "/.zzcs/roms/" + apkid;
	}
}
