// Stand-in for the AppLovin SDK's AppLovinAdLoadListener: told when an ad load succeeds or fails
// (with an error code).
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
