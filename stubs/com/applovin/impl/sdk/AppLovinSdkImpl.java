// Stand-in for the AppLovin SDK's AppLovinSdkImpl: the SDK object the app's tasks and requests
// hold; here it only keeps the application context.
package com.applovin.impl.sdk;

import android.content.Context;

public class AppLovinSdkImpl {
    private final Context applicationContext;

    public AppLovinSdkImpl(Context context) {
        Context app = context.getApplicationContext();
        this.applicationContext = app != null ? app : context;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
