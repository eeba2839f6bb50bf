// Stand-in for the legacy AdMob SDK's AdListener: the callbacks GoogleAdMobAdsAdapter implements.
// In this stand-in AdView calls onReceiveAd and onFailedToReceiveAd; nothing calls the other three.
package com.google.ads;

public interface AdListener {
    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode);

    void onPresentScreen(Ad ad);

    void onDismissScreen(Ad ad);

    void onLeaveApplication(Ad ad);
}
