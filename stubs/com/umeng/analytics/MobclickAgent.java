// Stand-in for the Umeng analytics SDK's MobclickAgent: only the static members the app calls.
// Events and session calls are written to the log (tag "MobclickAgent"), nothing is sent. Online
// parameters are read from this stand-in's own SharedPreferences file "umeng_online_params", so a
// run can set them (put string values under the parameter names); a key with no value gives "".
package com.umeng.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    /** The SharedPreferences file getConfigParams reads. */
    public static final String ONLINE_PARAMS_PREFS = "umeng_online_params";

    private MobclickAgent() {
    }

    /** The SDK would report crashes of this app; the stand-in only notes the call. */
    public static void onError(Context context) {
        Log.d(TAG, "onError " + name(context));
    }

    /** The SDK would fetch the online parameters; here they are whatever the prefs file holds. */
    public static void updateOnlineConfig(Context context) {
        Log.d(TAG, "updateOnlineConfig " + name(context));
    }

    public static void onResume(Context context) {
        Log.d(TAG, "onResume " + name(context));
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause " + name(context));
    }

    public static void onEvent(Context context, String eventId) {
        Log.d(TAG, "onEvent " + eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        Log.d(TAG, "onEvent " + eventId + " label=" + label);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> values) {
        Log.d(TAG, "onEvent " + eventId + " " + values);
    }

    public static void onEventDuration(Context context, String eventId, Map<String, String> values,
            long duration) {
        Log.d(TAG, "onEventDuration " + eventId + " " + values + " duration=" + duration);
    }

    /** The online parameter named key, or "" when it has no value. */
    public static String getConfigParams(Context context, String key) {
        SharedPreferences prefs =
                context.getSharedPreferences(ONLINE_PARAMS_PREFS, Context.MODE_PRIVATE);
        Object value = prefs.getAll().get(key);
        return value == null ? "" : String.valueOf(value);
    }

    private static String name(Context context) {
        return context == null ? "null" : context.getClass().getName();
    }
}
