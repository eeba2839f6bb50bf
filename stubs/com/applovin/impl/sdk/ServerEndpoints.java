// Stand-in for the AppLovin SDK's ServerEndpoints: the URL of a named endpoint on the AppLovin
// host the app's SDK files use (d.applovin.com), and the place request errors are reported
// (logged here).
package com.applovin.impl.sdk;

import android.util.Log;

public class ServerEndpoints {
    private static final String TAG = "AppLovinEndpoints";
    private static final String BASE_URL = "http://d.applovin.com/";

    private ServerEndpoints() {
    }

    public static String getEndpointUrl(String name, AppLovinSdkImpl sdk) {
        return BASE_URL + name;
    }

    public static void handleError(int code, AppLovinSdkImpl sdk) {
        Log.w(TAG, "Server request failed: " + code);
    }
}
