// Stand-in for the AppLovin SDK's AppLovinSdkUtils: setPrefSdkKey stores the SDK key in this
// stand-in's SharedPreferences file "applovin.sdk" (AppLovinAdView reads it back), and
// retrieveMetadata returns the app's <meta-data> from its manifest. Not final: the app's
// UpdateEndpoint extends it.
package com.applovin.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class AppLovinSdkUtils {
    private static final String TAG = "AppLovinSdk";

    /** The SharedPreferences file that holds the SDK key. */
    public static final String PREFS = "applovin.sdk";
    /** The key under which setPrefSdkKey stores the SDK key. */
    public static final String PREF_SDK_KEY = "sdk_key";

    public static void setPrefSdkKey(Context context, String sdkKey) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(PREF_SDK_KEY, sdkKey).commit();
    }

    /** The SDK key last stored by setPrefSdkKey, or null. */
    public static String getPrefSdkKey(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(PREF_SDK_KEY, null);
    }

    /** The application's manifest meta-data, or null when there is none or it cannot be read. */
    public static Bundle retrieveMetadata(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Unable to read meta-data of " + context.getPackageName(), e);
            return null;
        }
    }
}
