/*
 * Reports ad events to Umeng analytics with the ad network and a label as attributes, and reads
 * remotely configured parameters as numbers, falling back to a caller default.
 */
package info.selnorex.tools.ad;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class AdConfig {

	public static final String EVENT_AD_IMPRESSION = "ZzcsAdImpression";
	public static final String EVENT_AD_CLICK = "ZzcsAdClick";
	public static final String EVENT_AD_CLICK_UP = "ZzcsAdClickUp";
	public static final String EVENT_AD_CLOSE = "ZzcsAdClose";
	
	
	public static void onAdEvent(Context context, String eventName, String adNetwork, String label) {
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("AdNetWork", adNetwork);
		values.put("Label", label);
	    
	    MobclickAgent.onEvent(context, eventName, values);
	}
	
	/**
	 * Unlike the plain variant, a null label is left out of the map instead of being stored, and
	 * the duration is sent with the event.
	 */
	public static void onAdEvent(Context context, String eventName, String adNetwork, String label, long duration) {
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("AdNetWork", adNetwork);
		if (null != label) {
			values.put("Label", label);
		}
	    
	    MobclickAgent.onEventDuration(context, eventName, values, duration);
	}
	
	/**
	 * Any exception from the lookup or parse yields defaultValue; for example a stored value of
	 * "7.5" makes parseInt throw, so this returns the default while the double overload returns
	 * 7.5.
	 */
	public static int getConfig(Context context, String key, int defaultValue) {
		try {
			String s = MobclickAgent.getConfigParams(context, key);
			return Integer.parseInt(s);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static double getConfig(Context context, String key, double defaultValue) {
		try {
			String s = MobclickAgent.getConfigParams(context, key);
			return Double.parseDouble(s);
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	public static long getConfig(Context context, String key, long defaultValue) {
		try {
			String s = MobclickAgent.getConfigParams(context, key);
			return Long.parseLong(s);
		} catch (Exception e) {
			return defaultValue;
		}
	}
}
