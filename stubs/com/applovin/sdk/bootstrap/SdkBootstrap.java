// Stand-in for the AppLovin SDK's SdkBootstrap: one instance per process; checkForUpdates hands
// over to com.applovin.impl.bootstrap.SdkBoostrapTasksImpl, which runs the app's own
// UpdateCheckThread against the update endpoint.
package com.applovin.sdk.bootstrap;

import android.content.Context;

import com.applovin.impl.bootstrap.SdkBoostrapTasksImpl;

public class SdkBootstrap {
    private static SdkBootstrap instance;

    private final SdkBoostrapTasksImpl tasks;

    private SdkBootstrap(Context context) {
        this.tasks = new SdkBoostrapTasksImpl(context);
    }

    public static synchronized SdkBootstrap getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new SdkBootstrap(app != null ? app : context);
        }
        return instance;
    }

    public void checkForUpdates() {
        tasks.checkForUpdates();
    }
}
