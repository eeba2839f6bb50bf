// Stand-in for the AppLovin SDK's AdLoadTask: a BaseRequest that posts the ad parameters (size,
// plus what the subclass adds in populateParams) to the "ad" endpoint and tells the listener
// adReceived with a new AppLovinAd for any JSON answer, or failedToReceiveAd with the failure
// code. The app's BannerAdLoadRequest extends it.
package com.applovin.impl.sdk;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public abstract class AdLoadTask extends BaseRequest {
    protected final AppLovinAdSize size;
    protected final AppLovinAdLoadListener listener;

    protected AdLoadTask(AppLovinAdSize size, AppLovinAdLoadListener listener, AppLovinSdkImpl sdk) {
        super("AdLoad", EndpointType.AD, sdk);
        this.size = size;
        this.listener = listener;
    }

    /** Adds the subclass's own request parameters. */
    protected void populateParams(Map<String, String> params) {
    }

    @Override
    protected void sendRequest(HttpClient httpClient, ResponseCallback responseCallback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("size", size.getLabel());
        populateParams(params);
        httpClient.post(ServerEndpoints.getEndpointUrl("ad", sdk), new JSONObject(params),
                responseCallback);
    }

    @Override
    public void handleResponse(JSONObject response, int code) {
        if (listener != null) {
            listener.adReceived(new AppLovinAd(size));
        }
    }

    @Override
    public void handleFailure(int code) {
        ServerEndpoints.handleError(code, sdk);
        if (listener != null) {
            listener.failedToReceiveAd(code);
        }
    }
}
