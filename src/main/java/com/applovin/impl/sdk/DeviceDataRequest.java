/*
 * Request that posts a fixed JSON body to the device endpoint, passes a successful response to its
 * owning handler and routes failure codes to the shared endpoint error handling.
 */
package com.applovin.impl.sdk;

import org.json.JSONObject;

class DeviceDataRequest extends BaseRequest
{
    final SdkResponseHandler owner;
    final JSONObject postBody;

    DeviceDataRequest(SdkResponseHandler sdkResponseHandler, String name, EndpointType endpointType, AppLovinSdkImpl appLovinSdkImpl, JSONObject body)
    {
        super(name, endpointType, appLovinSdkImpl);
        owner = sdkResponseHandler;
        // The body is kept by reference, so changes made to it before sending appear in the post.
        postBody = body;
    }

    @Override
    public void handleFailure(int code)
    {
        ServerEndpoints.handleError(code, sdk);
    }

    @Override
    protected void sendRequest(HttpClient httpClient, ResponseCallback responseCallback)
    {
        httpClient.post(ServerEndpoints.getEndpointUrl("device", sdk), postBody, responseCallback);
    }

    @Override
    public void handleResponse(JSONObject response, int code)
    {
        owner.processResponse(response);
    }
}
