// Stand-in for the AppLovin SDK's SdkTask: a named Runnable bound to the SDK (field sdk), the
// base of the app's CheckSdkUpdatesTask and of BaseRequest.
package com.applovin.impl.sdk;

public abstract class SdkTask implements Runnable {
    protected final String name;
    protected final AppLovinSdkImpl sdk;

    protected SdkTask(String name, AppLovinSdkImpl sdk) {
        this.name = name;
        this.sdk = sdk;
    }
}
