package info.selnorex.tools.ad;

import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;

import info.selnorex.tools.config.Tools;

public class AdUtil {

	/**
	 * A large or extra-large screen counts as a tablet.
	 */
	public static boolean isTablet(Context context) {
		int layout = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		return layout >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * The id ad networks know a test device by: the upper-case MD5 of the ANDROID_ID.
	 */
	public static String getEncodedDeviceId(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId == null) {
			androidId = "emulator";
		}
		return Tools.md5(androidId).toUpperCase();
	}

	/**
	 * The package name the ads are requested under for the ad key seeds: the app's own name when
	 * there is no seed, else the name with a suffix made from the seed.
	 */
	public static String getAdPackageName(String packageName, String seeds) {
		if (seeds == null || seeds.length() == 0) {
			return packageName;
		}
		return packageName + ".a" + Tools.md5(seeds).substring(0, 8);
	}
}
