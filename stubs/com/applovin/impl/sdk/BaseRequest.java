// Stand-in for the AppLovin SDK's BaseRequest: an SdkTask that, when run, lets the subclass send
// its request through an HttpClient and routes the answer to handleResponse or handleFailure.
// The app's DeviceDataRequest extends it.
package com.applovin.impl.sdk;

import android.util.Log;

import org.json.JSONObject;

public abstract class BaseRequest extends SdkTask {
    private static final String TAG = "AppLovinRequest";

    protected final EndpointType endpointType;

    protected BaseRequest(String name, EndpointType endpointType, AppLovinSdkImpl sdk) {
        super(name, sdk);
        this.endpointType = endpointType;
    }

    @Override
    public void run() {
        Log.d(TAG, "Running " + name + " (" + endpointType + ")");
        sendRequest(new HttpClient(), new ResponseCallback() {
            @Override
            public void onResponse(JSONObject response, int code) {
                handleResponse(response, code);
            }

            @Override
            public void onFailure(int code) {
                Log.d(TAG, name + " failed: " + code);
                handleFailure(code);
            }
        });
    }

    protected abstract void sendRequest(HttpClient httpClient, ResponseCallback responseCallback);

    public abstract void handleResponse(JSONObject response, int code);

    public abstract void handleFailure(int code);
}
