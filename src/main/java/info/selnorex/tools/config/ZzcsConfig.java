package info.selnorex.tools.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the loaded config and the listener list in static state. The single instance below is
 * created when the class loads, which starts its HandlerThread.
 */
public class ZzcsConfig {
	
	public static boolean debug = false;
	
	private static final String TAG = "ZzcsConfig";
	
	private static final Object mSync = new Object();
	
	
	private static final ZzcsConfig mZzcsConfig = new ZzcsConfig();

	
	private static String mChannel = "";
	/**
	 * Guards ReloadThread so that only one reload runs at a time. A reload that starts while
	 * another is running does nothing, even when bForce is set.
	 */
	private static AtomicBoolean bFetching = new AtomicBoolean(false);
	private static JSONObject mLastData = null;
	private static CopyOnWriteArrayList<ConfigListenerItem> mListener = new CopyOnWriteArrayList<ConfigListenerItem>();
	
	private final Handler mHandler;

	public interface ConfigListener {
		
		public void onReceiveData(JSONObject data, Object cookie);
	}

	/**
	 * Only the context is held weakly. Once it has been collected, the entry is dropped at the
	 * next notification or removal.
	 */
	private static final class ConfigListenerItem {
		
		WeakReference<Object> contextReference;
		ConfigListener listener;
		Object cookie;
		
		ConfigListenerItem(Object context, ConfigListener listener, Object cookie) {
			
			this.contextReference = new WeakReference<Object>(context);
			this.listener = listener;
			this.cookie = cookie;
		}
	}
	
	/*
	 * 构造
	 */
	private ZzcsConfig() {
    	HandlerThread thread = new HandlerThread("ZzcsConfig");
    	thread.start();
    	mHandler = new Handler(thread.getLooper());
	}
	
	/*
	 * 监听器
	 */
	public static Object addConfigListener(Object context, ConfigListener listener, Object cookie) {
		
		for(ConfigListenerItem item : mListener) {
			
			if(item.listener == listener && item.cookie == cookie) {
				
				return item;
			}
		}
		
		ConfigListenerItem item = new ConfigListenerItem(context, listener, cookie);
		mListener.add(item);
		return item;
	}
	
	/**
	 * Besides the matching pair, this also prunes entries whose context has been collected.
	 */
	public static void removeConfigListener(ConfigListener listener, Object cookie) {
		
		ArrayList<ConfigListenerItem> waste = new ArrayList<ConfigListenerItem>();
		
		for(ConfigListenerItem item : mListener) {

			if(item.listener == listener && item.cookie == cookie) {

				waste.add(item);
			} else {
				
				Object reference = item.contextReference.get(); 
				if(reference == null) {
					waste.add(item);
				}
			}
		}
		
		for(ConfigListenerItem item : waste) {
			mListener.remove(item);
		}
	}
	
	/**
	 * The argument is compared against the stored items, so it must be the handle returned by
	 * addConfigListener. Stale entries are pruned only when that handle was found.
	 */
	public static boolean removeConfigListener(Object context) {
		
		boolean bRet = false;
		
		if(mListener.contains(context)) {
			
			bRet = true;
			mListener.remove(context);
			
			ArrayList<ConfigListenerItem> waste = new ArrayList<ConfigListenerItem>();
			for(ConfigListenerItem item : mListener) {
				
				Object reference = item.contextReference.get(); 
				if(reference == null) {
					waste.add(item);
				}
			}
			
			for(ConfigListenerItem item : waste) {
				mListener.remove(item);
			}
		}
		
		return bRet;
	}

	private static String mRequestUrl = null; 
	private static JSONObject mClient = null;
	
	/**
	 * The URL is built from the first context passed in and is reused for the rest of the process.
	 */
	private static String getRequestUrl(Context context)
	{
		if(mRequestUrl == null) {

			mRequestUrl = String.format("https://%s/%d/client/config/%s/%d/",
					"api.config-service.example",
					2, 
					Tools.getPackageName(context), 
					Tools.getPackageVer(context));
		}
		
		return mRequestUrl;
	}
	
	private static SharedPreferences getPreferences(Context context) {
		
		String name = context.getPackageName();
		return context.getSharedPreferences("zzcs_tools_" + name, Context.MODE_PRIVATE);
	}

	/**
	 * Every line, including the last, gets a trailing newline. On an IOException, the text read so
	 * far is returned.
	 */
	private static String readInputStream(InputStream is) {
		
	    BufferedReader br = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line;
	    try {
	        while ((line = br.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	    } catch (IOException e) {
	        Log.e(TAG, "Caught IOException in convertStreamToString()", e);
	    }
	    
	    return sb.toString();
	}
	
	/**
	 * Returns null for any non-200 status, a missing entity, or an I/O failure. Callers treat null
	 * as a failed fetch.
	 */
	private static String _fetchData(Context context, String url, String data) {
		
		String ret = null;
		
		HttpPost httpPost = new HttpPost(url);
		
		// 设置http链接超时的时间为10秒
		BasicHttpParams httpParams = new BasicHttpParams();
		int connectionTimeout = 1000 * 10;
		int socketTimeout = 1000 * 30;
		HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

		httpPost.addHeader("User-Agent", Tools.getUserAgent(context));

		try {

			ArrayList<BasicNameValuePair> alNameValuePair = new ArrayList<BasicNameValuePair>(1);
			alNameValuePair.add(new BasicNameValuePair("content", data));
			
			httpPost.setEntity(new UrlEncodedFormEntity(alNameValuePair, "UTF-8"));
			
			// 发送消息
			HttpResponse response = httpClient.execute(httpPost);

			if(response.getStatusLine().getStatusCode() == 200) {
				
				HttpEntity entity = response.getEntity();
				if(entity != null) {
					
					InputStream is = entity.getContent();
					
					ret = readInputStream(is);
				}
			} else {
				
				HttpEntity entity = response.getEntity();
				Log.e(TAG, "Response = " + response.getStatusLine());
				if(entity != null) {
					
					InputStream is = entity.getContent();
					
					String tmp = readInputStream(is);
					Log.e(TAG, "Response = " + tmp);
				}
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, "ClientProtocolException, Failed to send message: " + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "IOException, Failed to send message: " + e.getMessage());
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		
		return ret;
	}
	
	/**
	 * Built once and cached. mChannel is captured at the first build, so later channel changes are
	 * not sent. If a JSONException occurs, nothing is cached and the next call rebuilds it.
	 */
	private static JSONObject getClientInfo(Context context) {
		
		if(mClient == null) {

			JSONObject json = new JSONObject();

			try {
				json.put("PackageName", Tools.getPackageName(context));
				json.put("PackageVer", Tools.getPackageVer(context));

				json.put("DeviceHash", Tools.getDeviceHash(context));
				json.put("ToolsVer", 1);
				json.put("Channel", mChannel);
				json.put("UmengKey", Tools.getUmengKey(context));
				
				json.put("Build.MODEL", android.os.Build.MODEL);
				json.put("Build.PRODUCT", android.os.Build.PRODUCT);
				json.put("Build.BRAND", android.os.Build.BRAND);
				json.put("Build.DEVICE", android.os.Build.DEVICE);
				json.put("Build.MANUFACTURER", android.os.Build.MANUFACTURER);
				
				json.put("Build.VERSION.CODENAME", android.os.Build.VERSION.CODENAME);
				json.put("Build.VERSION.RELEASE", android.os.Build.VERSION.RELEASE);
				
				json.put("ENV.os.arch", System.getProperty("os.arch"));

				json.put("Timezone", Tools.getTimezoneOffset(context));
				
				json.put("Country", Tools.getCountry(context));
				
				json.put("Language", Tools.getLanguage(context));

				json.put("ScreenWidth", Tools.getScreenWidth(context));
				json.put("ScreenHeight", Tools.getScreenHeight(context));

				json.put("NetworkType", Tools.getNetworkType(context));

				json.put("NetworkName", Tools.getNetworkName(context));
				json.put("Operator", Tools.getOperator(context));
				json.put("OperatorName", Tools.getOperatorName(context));
				json.put("OperatorCountry", Tools.getNetworkCountryIso(context));
				
				// Coordinates are sent only when a location is available.
				if(Tools.getLocation(context) != null) {
				
					json.put("Latitude", Tools.getLatitude(context));
					json.put("Longitude", Tools.getLongitude(context));
					json.put("Altitude", Tools.getAltitude(context));
				}
				
				json.put("CPU", Tools.getCpu());
				
				json.put("Uptime", Tools.getTicks(context));
				
				mClient = json;
			} catch (JSONException e) {
				Log.e(TAG, "JSONException.", e);
			}
		}
				
		return mClient;
	}
	
	/**
	 * Goes to the network at most once per 60000 ms unless forced. For example, last_update = 0 on
	 * first run makes the elapsed time huge, so the network is used. On any failure, including a
	 * null or non-JSON body, it falls back to the cached server_data, and then to the built-in
	 * default.
	 */
	private static JSONObject fetchData(Context context, String url, JSONObject config, boolean bForceRefresh) {
		
		SharedPreferences pref = getPreferences(context);
		
		String strData = null;
		
		JSONObject json = null;
		
		long lastUpdate = pref.getLong("last_update", 0);
		long elapsed = System.currentTimeMillis() - lastUpdate;
		
		// 1分钟取一次
		if(bForceRefresh || (elapsed > 1000 * 60)) {

			// 访问网络
			try {

				JSONObject request = new JSONObject();
				request.put("client", getClientInfo(context));
				request.put("data", config);
				
				strData = _fetchData(context, url, request.toString());
				
				json = new JSONObject(strData);
				
				// The timestamp is written only after the body parses, so a failed fetch is
				// retried on the next call.
				SharedPreferences.Editor editor = pref.edit();
				editor.putLong("last_update", System.currentTimeMillis());
				editor.putString("server_data", strData);
				editor.commit();
				
				return json;
			} catch(Exception e) {
			
				Log.e(TAG, "fetchData Exception 1: " + e.getMessage());
			}
		}
		
		try {
			strData = pref.getString("server_data", "{\"config\": {\"reload\":300,\"ShowDefaultAd\":true,\"DefaultAdRefresh\":20},\"ads\": {\"banner\":[{\"ration\": [{\"configs\": {}, \"params\": {}, \"name\": \"applovin\", \"key\": \"APPLOVIN_SDK_KEY\"}], \"repeat\": 1, \"time\": 30},{\"ration\": [{\"configs\": {}, \"params\": {}, \"name\": \"admob\", \"key\": \"ADMOB_PUBLISHER_ID\"}], \"repeat\": 6, \"time\": 30},],\"rect\":[{\"ration\": [{\"configs\": {}, \"params\": {}, \"name\": \"admob\", \"key\": \"ADMOB_PUBLISHER_ID\"}], \"repeat\": 6, \"time\": 30},]}}");
			json = new JSONObject(strData);
		} catch (Exception e) {

			Log.e(TAG, "fetchData Exception 2.", e);
			json = null;
		}
		
		return json;
	}
	
	private static JSONObject fetchData(Context context, String url, boolean bForceRefresh) {
		
		return fetchData(context, url, null, bForceRefresh);
	}

	/**
	 * App启动后，立即调用
	 */
	public static void onAppStart(Context context) {

		onAppStart(context, "");
	}

	/**
	 * Clears every listener, so listeners must be registered after this call.
	 */
	public static void onAppStart(Context context, String channel) {
		
		Tools.lastTick = 0;
		
		mListener.clear();
		
		mChannel = channel;

		reloadData(context);
	}

	/**
	 * Runs on a new thread each time, and the result is never returned to the caller. Listeners
	 * receive it instead.
	 */
	public static void reloadData(Context context, boolean bForce) {
		
		new ReloadThread(context, bForce).start();
	}

	public static void reloadData(Context context) {
		
		reloadData(context, false);
	}

	private static final class ReloadThread extends Thread {
		
		private Context mContext;
		private boolean mReload;

		ReloadThread(Context context, boolean reload) {
			
			mContext = context;
			mReload = reload;
		}
		
		/**
		 * Listeners are called on this background thread while mSync is held, not on the main
		 * thread.
		 */
		public void run() {
			
			// 设置bFetching为true，锁定多线程
			if(bFetching.compareAndSet(false, true)) {
				
				/*
				 * 加锁
				 */
				synchronized(mSync) {
					
					try {
						
						String url = getRequestUrl(mContext);
						JSONObject json = fetchData(mContext, url, mReload);
						if(json != null) {
							
							// 打印返回的数据
							if(debug) {
							
								Log.d(TAG, "response");
								Log.d(TAG, json.toString(2));
							}
							
							// Set before notifying, so getLastData already returns the new data
							// inside callbacks.
							mLastData = json;

							// 通知回调
							ArrayList<ConfigListenerItem> waste = new ArrayList<ConfigListenerItem>();
							
							for(final ConfigListenerItem item : mListener) {

								Object reference = item.contextReference.get(); 
								if(reference != null) {
									
									if(debug) {
										Log.d(TAG, "Call onReceiveData " + item.listener);
										Log.d(TAG, "cookie=" + item.cookie);
										Log.d(TAG, "Reference=" + item.contextReference.get());
									}
									
									item.listener.onReceiveData(json, item.cookie);
								} else {
									
									waste.add(item);
								}
							}
							
							for(ConfigListenerItem item : waste) {
								mListener.remove(item);
							}
						}
					} catch(Exception e) {
						
						Log.e(TAG, "reloadData", e);
					}
				}
				
				// Exceptions are caught inside the block, so the flag is cleared after an ordinary
				// failure too.
				bFetching.set(false);
			}
		}
	}

	/**
	 * Null until the first reload completes. The value may come from the cache or the default
	 * rather than from the server.
	 */
	public static JSONObject getLastData() {
		
		return mLastData;
	}
}
