package info.selnorex.appcenter;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/******************************************************
 *	Plain web service calls of the app centre
 *******************************************************/
public class NetworkApis {

	private static final int TIME_OUT = 15000;

	/**
	 * GETs the url and returns the server's response, or null when the request fails.
	 */
	public static HttpResponse imgWsGet(String url) {
		try {
			BasicHttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, TIME_OUT);
			HttpConnectionParams.setSoTimeout(httpParams, TIME_OUT);
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
			HttpGet httpGet = new HttpGet(url);
			AppUtils.setHttpHeader(httpGet);
			return httpClient.execute(httpGet);
		} catch (Exception e) {
			Log.d("NetworkApis", "GET failed: " + url + " " + e);
			return null;
		}
	}
}
