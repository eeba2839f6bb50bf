package info.selnorex.tools.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The facts about this client that ZzcsConfig sends with each config request, and the count of
 * the time ads have been shown ("Uptime").
 */
public class Tools {

	private static final String PREF_TICKS = "ticks";

	/** When onTick was last called; 0 at app start, so the time between runs is never counted. */
	public static long lastTick = 0;

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	/** The versionCode of the app, 0 when it cannot be read. */
	public static int getPackageVer(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static String getUserAgent(Context context) {
		PackageInfo info = getPackageInfo(context);
		String ver = info == null || info.versionName == null ? "0" : info.versionName;
		return "ZzcsTools/1 " + context.getPackageName() + "/" + ver + " (Linux; Android "
				+ android.os.Build.VERSION.RELEASE + "; " + android.os.Build.MODEL + ")";
	}

	/** The MD5 of the ANDROID_ID, in hex. */
	public static String getDeviceHash(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return md5(id == null ? "" : id);
	}

	/** The MD5 of the string, in lower-case hex. */
	public static String md5(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest(s.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return s;
		}
	}

	/** The UMENG_APPKEY meta-data of the manifest, "" when there is none. */
	public static String getUmengKey(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle meta = info.metaData;
			if (meta != null && meta.get("UMENG_APPKEY") != null) {
				return String.valueOf(meta.get("UMENG_APPKEY"));
			}
		} catch (PackageManager.NameNotFoundException e) {
			// none
		}
		return "";
	}

	/** Offset of the local time zone from UTC, in minutes. */
	public static int getTimezoneOffset(Context context) {
		return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
	}

	public static String getCountry(Context context) {
		return Locale.getDefault().getCountry();
	}

	public static String getLanguage(Context context) {
		return Locale.getDefault().getLanguage();
	}

	public static int getScreenWidth(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	public static int getScreenHeight(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.heightPixels;
	}

	private static NetworkInfo getNetworkInfo(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			return cm == null ? null : cm.getActiveNetworkInfo();
		} catch (SecurityException e) {
			return null;
		}
	}

	/** The kind of the active network ("WIFI", "MOBILE"), "" when offline. */
	public static String getNetworkType(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		return info == null ? "" : info.getTypeName();
	}

	/** The name of the active network's subtype ("LTE", ...) or its extra info, "" when offline. */
	public static String getNetworkName(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		if (info == null) {
			return "";
		}
		String name = info.getSubtypeName();
		if (name == null || name.length() == 0) {
			name = info.getExtraInfo();
		}
		return name == null ? "" : name;
	}

	private static TelephonyManager getTelephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** MCC+MNC of the network operator. */
	public static String getOperator(Context context) {
		TelephonyManager tm = getTelephony(context);
		return tm == null || tm.getNetworkOperator() == null ? "" : tm.getNetworkOperator();
	}

	public static String getOperatorName(Context context) {
		TelephonyManager tm = getTelephony(context);
		return tm == null || tm.getNetworkOperatorName() == null ? "" : tm.getNetworkOperatorName();
	}

	public static String getNetworkCountryIso(Context context) {
		TelephonyManager tm = getTelephony(context);
		return tm == null || tm.getNetworkCountryIso() == null ? "" : tm.getNetworkCountryIso();
	}

	/** The last known location of any provider, or null. */
	public static Location getLocation(Context context) {
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (lm == null) {
				return null;
			}
			Location best = null;
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			}
			return best;
		} catch (SecurityException e) {
			return null;
		}
	}

	public static double getLatitude(Context context) {
		Location l = getLocation(context);
		return l == null ? 0 : l.getLatitude();
	}

	public static double getLongitude(Context context) {
		Location l = getLocation(context);
		return l == null ? 0 : l.getLongitude();
	}

	public static double getAltitude(Context context) {
		Location l = getLocation(context);
		return l == null ? 0 : l.getAltitude();
	}

	public static String getCpu() {
		return android.os.Build.CPU_ABI;
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("zzcs_tools_" + context.getPackageName(), Context.MODE_PRIVATE);
	}

	/**
	 * Counts ad time: called when an ad has been shown, with the time it stays (msec). The time
	 * since the last call is added, at most interval; the first call of a run adds interval.
	 */
	public static synchronized void onTick(Context context, long interval) {
		long now = System.currentTimeMillis();
		long delta = interval;
		if (lastTick != 0 && now - lastTick < interval) {
			delta = Math.max(0, now - lastTick);
		}
		lastTick = now;

		SharedPreferences pref = getPreferences(context);
		pref.edit().putLong(PREF_TICKS, pref.getLong(PREF_TICKS, 0) + delta).commit();
	}

	/** The ad time counted so far (msec). */
	public static long getTicks(Context context) {
		return getPreferences(context).getLong(PREF_TICKS, 0);
	}
}
