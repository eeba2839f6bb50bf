// Stand-in for the AppLovin SDK's AppLovinAdDisplayListener: the two callbacks AppLovinAdapter
// implements. Nothing in this stand-in calls them (the app never registers one).
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
