// Stand-in for the AppLovin SDK's HttpClient: post sends a JSON body with HttpURLConnection (on the
// calling thread) and hands the JSON answer to the callback; an empty answer counts as {}.
package com.applovin.impl.sdk;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClient {
    private static final String TAG = "AppLovinHttpClient";

    /** Failure code when the server could not be reached or the connection broke. */
    public static final int NO_CONNECTION = -1;
    /** Failure code when a 2xx answer was not a JSON object. */
    public static final int BAD_RESPONSE = -2;

    public void post(String url, JSONObject body, ResponseCallback callback) {
        HttpURLConnection conn = null;
        int code;
        String text;
        try {
            byte[] bytes = (body != null ? body : new JSONObject()).toString().getBytes("UTF-8");
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                Log.d(TAG, "POST " + url + " answered " + code);
                callback.onFailure(code);
                return;
            }
            text = readAll(conn.getInputStream());
        } catch (IOException e) {
            Log.w(TAG, "POST " + url + " failed", e);
            callback.onFailure(NO_CONNECTION);
            return;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        JSONObject response;
        try {
            response = text.trim().length() == 0 ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            Log.w(TAG, "POST " + url + " gave no JSON object", e);
            callback.onFailure(BAD_RESPONSE);
            return;
        }
        callback.onResponse(response, code);
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
