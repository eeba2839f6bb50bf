/*
 * Holds fixed names and paths for the Flash player; the App paths are built once, when the nested
 * App class initializes, from GameConfig.getStoragePath() under .zzcs/flash/.
 */
package com.renvalin.flash;

import info.selnorex.GameConfig;

public class Constants {
	public static final String TAG = "flash";
	
	public static final class App {
		public static final String ROOT_PATH = GameConfig.getStoragePath() + "/.zzcs/";
		public static final String FLASH_PATH = GameConfig.getStoragePath() + "/.zzcs/flash/";
		
		public static final String SERVER_GAME_NAME = "info.selnorex.game.Toasty";
		
		public static final String FLASH_PLAYER_PKG_NAME = "com.adobe.flashplayer";
		public static final String FLASH_PLAYER_MARKET_URI = "market://details?id=" + FLASH_PLAYER_PKG_NAME;
		public static final String HTML_PATH = "flash.html";
		public static final String SWF_FILE = "flash.swf";
		public static final String SWF_ZIP_PATH = GameConfig.getStoragePath() + "/.zzcs/flash/flash.zip";
		public static final String SWF_PATH_FOR_HTML = "file://" + GameConfig.getStoragePath() + "/.zzcs/flash/flash.swf";
	}
}
