/*
 * Holds the app center's fixed settings: storage paths under the device storage root, numeric
 * category and package-type codes, install-status flags, sort keys and home tile defaults. Two
 * static switches turn a category code into a package type or a short platform label. Nothing here
 * holds mutable state.
 */
package info.selnorex.appcenter;

import info.selnorex.GameConfig;

public class AppConfig {
	public final static String LOGTAG = "AppCenter";
	public final static boolean DEBUGCLIENT = false;
	public static final String PREFS_NAME = "appcenter_prefs";
	public final static String ZZCS_SERVER = "http://ch1.gamecenter.example/";
	public final static String MAIN_URL = ZZCS_SERVER+"main.xml";
	public final static String SD_PATH = ".zzcs";
	public final static String SD_PATH_ = ".zzcs/";
	public final static String _SD_PATH = "/.zzcs";
	public final static String _SD_PATH_ = "/.zzcs/";
	/**
	 * These paths are built once, when the class is first initialized, from
	 * GameConfig.getStoragePath(). Each ends with a slash, so a file name can be appended
	 * directly.
	 */
	public final static String HOMEPATH = GameConfig.getStoragePath()+_SD_PATH_+"home/";
	public final static String ROMPATH = GameConfig.getStoragePath()+_SD_PATH_+"roms/";
	/**
	 * Unlike the two paths above, this one sits directly under the storage root, outside the
	 * hidden folder.
	 */
	public final static String EMULATORPATH = GameConfig.getStoragePath()+"/ROMs/";
	
	public final static int CATG_NEW = 10010;
	public final static int CATG_TOP = 10011;
	public final static int CATG_SEARCH = 10012;
	
	public final static int CATG_MAME =10020;
	public final static int CATG_NES =10021;
	public final static int CATG_SNES =10022;
	public final static int CATG_MD =10023;
	public final static int CATG_GBA =10024;
	public final static int CATG_APK =10060;
	
	/**
	 * Package types are not numbered in declaration order: FLASH is 4 and MD is 5. getModelType
	 * never yields PKGTYPE_FLASH.
	 */
	public final static int PKGTYPE_APK =0;
	public final static int PKGTYPE_MAME =1;
	public final static int PKGTYPE_NES =2;
	public final static int PKGTYPE_SNES =3;
	public final static int PKGTYPE_MD =5;
	public final static int PKGTYPE_FLASH =4;
	public final static int PKGTYPE_GBA =6;
	
	public final static int PKGSTATUS_NOTINSTALL = 0;
	public final static int PKGSTATUS_INSTALLED = 1;
	
	public final static int INSTALL_APK=30;
	public final static int INSTALL_APK_FINISH=101;
	public static final String DB_ORDER_BY_TIME="rct";
	public static final String DB_ORDER_BY_ABC="abc";
	public static final String DB_ORDER_BY_DOWNLOAD="dwn";
	public static final String DB_ORDER_BY_RAT="rat";
	
	public final static int DB_COMPATIBLE_VERSION=1;
	
	// Maps a category id to its package type; unknown categories count as MAME
	public static int getModelType(int categoryID) {
		// CATG_MAME has no case of its own and relies on this default, as do CATG_NEW, CATG_TOP
		// and CATG_SEARCH.
		int res = PKGTYPE_MAME;
		// For example, CATG_SNES (10022) yields PKGTYPE_SNES (3), while CATG_TOP (10011) reaches
		// the default and yields PKGTYPE_MAME (1).
		switch (categoryID) {
		case CATG_GBA:
			res = PKGTYPE_GBA;
			break;
		case CATG_MD:
			res = PKGTYPE_MD;
			break;
		case CATG_NES:
			res = PKGTYPE_NES;
			break;
		case CATG_SNES:
			res = PKGTYPE_SNES;
			break;
		case CATG_APK:
			res = PKGTYPE_APK;
			break;
		default:
			break;
		}
		return res;
	}
	
	/**
	 * Returns a short platform label, for example "MD" for 10023. CATG_APK, the list categories
	 * and unknown ids get an empty string, never null.
	 */
	public static String getCatgName(int categoryID) {
		String res="";
		switch (categoryID) {
		case AppConfig.CATG_GBA:
			res = "GBA";
			break;
		case AppConfig.CATG_MD:
			res = "MD";
			break;
		case AppConfig.CATG_NES:
			res = "NES";
			break;
		case AppConfig.CATG_SNES:
			res = "SNES";
			break;
		case AppConfig.CATG_MAME:
			res = "MAME";
			break;
		default:
			break;
		}
		return res;
	}
	
	/**
	 * Defaults for a home tile's bounds and text. The text color 0xffffffff is opaque white in
	 * ARGB, and HomeItemView falls back to it when a color string fails to parse.
	 */
	public final static int HOMEITEM_DEFAULT_LEFT=0;
	public final static int HOMEITEM_DEFAULT_TOP=0;
	public final static int HOMEITEM_DEFAULT_WIDTH=100;
	public final static int HOMEITEM_DEFAULT_HEIGHT=100;
	public final static String HOMEITEM_DEFAULT_TEXT_VALIGN="bottom";
	public final static String HOMEITEM_DEFAULT_TEXT_ALIGN="left";
	public final static int HOMEITEM_DEFAULT_TEXT_MARGIN=5;
	public final static int HOMEITEM_DEFAULT_TEXT_COLOR=0xffffffff;
	public final static int HOMEITEM_DEFAULT_TEXT_SIZE =16;
}
