// Stand-in for the AppLovin SDK's ResponseCallback: what HttpClient.post reports to, either the
// JSON answer with its HTTP status or a failure code (an HTTP status, or HttpClient.NO_CONNECTION /
// HttpClient.BAD_RESPONSE).
package com.applovin.impl.sdk;

import org.json.JSONObject;

public interface ResponseCallback {
    void onResponse(JSONObject response, int code);

    void onFailure(int code);
}
