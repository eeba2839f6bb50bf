// Stand-in for the AppLovin SDK's AppLovinAdDisplayListener: the two callbacks AppLovinAdapter
// implements and registers. Nothing in this stand-in calls them.
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
