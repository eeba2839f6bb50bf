/*
 * Chooses the update URL: an app metadata value is used when present and longer than five
 * characters, otherwise a built-in default endpoint is returned.
 */
package com.applovin.impl.bootstrap;

import android.content.Context;
import android.os.Bundle;

import com.applovin.sdk.AppLovinSdkUtils;

class UpdateEndpoint extends AppLovinSdkUtils
{
  static String getEndpoint(Context context)
  {
    String endpoint = null;
    Bundle bundle = AppLovinSdkUtils.retrieveMetadata(context);
    if (bundle != null)
    {
      endpoint = bundle.getString("applovin.sdk.autoupdate_endpoint");
      if ((endpoint == null) || (endpoint.length() <= 5))
        endpoint = null;
    }
    if (endpoint == null)
      endpoint = "https://d.applovin.com/sdk/android";
    return endpoint;
  }
}
