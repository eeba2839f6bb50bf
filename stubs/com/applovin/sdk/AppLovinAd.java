// Stand-in for the AppLovin SDK's AppLovinAd: one ad that was loaded. The app only passes it
// around and compares it by identity; this stand-in keeps just the size it was loaded for.
package com.applovin.sdk;

public class AppLovinAd {
    private final AppLovinAdSize size;

    public AppLovinAd(AppLovinAdSize size) {
        this.size = size;
    }

    @Override
    public String toString() {
        return "AppLovinAd{" + size + "}@" + Integer.toHexString(System.identityHashCode(this));
    }
}
