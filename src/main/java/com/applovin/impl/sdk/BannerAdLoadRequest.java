/*
 * Ad load task for the banner size that adds the given id to the request parameters as inter_id.
 */
package com.applovin.impl.sdk;

import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;

import java.util.Map;

/**
 * Ad load task that requests ads for a given interstitial id.
 */
public class BannerAdLoadRequest extends AdLoadTask {
  private final String interstitialId;

  BannerAdLoadRequest(String interstitialId, AppLovinAdLoadListener adLoadListener, AppLovinSdkImpl sdk) {
    super(AppLovinAdSize.BANNER, adLoadListener, sdk);
    this.interstitialId = interstitialId;
  }

  @Override
  protected void populateParams(Map params) {
    // String.valueOf turns a null id into the text "null" rather than omitting the parameter.
    params.put("inter_id", String.valueOf(this.interstitialId));
  }
}
