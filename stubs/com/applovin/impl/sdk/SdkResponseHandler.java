// Stand-in for the AppLovin SDK's SdkResponseHandler: the owner of the app's DeviceDataRequest,
// which hands it the server's answer; here the answer is only logged.
package com.applovin.impl.sdk;

import android.util.Log;

import org.json.JSONObject;

public class SdkResponseHandler {
    private static final String TAG = "AppLovinResponse";

    protected final AppLovinSdkImpl sdk;

    public SdkResponseHandler(AppLovinSdkImpl sdk) {
        this.sdk = sdk;
    }

    public void processResponse(JSONObject response) {
        Log.d(TAG, "Server response: " + response);
    }
}
