/*
 * Named SDK task whose run hands off to the bootstrap singleton for the application context to
 * check for updates.
 */
package com.applovin.impl.sdk;

import com.applovin.sdk.bootstrap.SdkBootstrap;

class CheckSdkUpdatesTask extends SdkTask
{
  CheckSdkUpdatesTask(AppLovinSdkImpl sdk)
  {
    super("CheckSdkUpdates", sdk);
  }

  @Override
  public void run()
  {
    SdkBootstrap.getInstance(sdk.getApplicationContext()).checkForUpdates();
  }
}
