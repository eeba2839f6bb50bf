/*
 * Turns the ZZCS configuration data into ad scripts for one ad size and hands them out one at a
 * time. The constructor registers this instance with ZzcsConfig. fetchConfig asks for a reload and
 * blocks until onReceiveData has run or 60 seconds pass. onReceiveData parses the "ads" array for
 * this size into Script objects and keeps the "config" object. getScript then pops scripts from
 * the front, getCustom builds a Custom ad from one Ration's params, and the getters read timing
 * and default-ad settings from the kept config.
 */
package info.selnorex.tools.ad;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;

import info.selnorex.tools.ad.AdLayout.AdSize;
import info.selnorex.tools.ad.obj.Custom;
import info.selnorex.tools.ad.obj.Ration;
import info.selnorex.tools.ad.obj.Script;
import info.selnorex.tools.config.ZzcsConfig;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdManager implements ZzcsConfig.ConfigListener {
	private static final String TAG = "ZZCS/Tools";
	/**
	 * Only Banner and Rect have a key, naming the array under "ads" that onReceiveData parses for
	 * this manager's size.
	 */
	private static HashMap<AdSize, String> adSizeKeys = new HashMap<AdSize, String>() {
		private static final long serialVersionUID = -9037847024067551193L;

		{ // initializer
			put(AdSize.Banner, "banner");
			put(AdSize.Rect, "rect");
		}
	};

	private AdSize adSize;

	/**
	 * Consumed from the front by getScript, and replaced as a whole by parseAdConfiguration only
	 * once it is empty.
	 */
	private CopyOnWriteArrayList<Script> mScripts = new CopyOnWriteArrayList<Script>();

	/**
	 * Set by onReceiveData only when reading the ads array did not throw; while null, every getter
	 * returns its default.
	 */
	private JSONObject mConfig = null;

	private WeakReference<Context> contextReference;

	public Location location;

	/**
	 * Emptied at each fetchConfig(), which then blocks until onReceiveData() releases it or the
	 * wait times out.
	 */
	private Semaphore semFetch = new Semaphore(0);

	/**
	 * The context is held weakly, so fetchConfig does nothing once it has been collected.
	 */
	public AdManager(WeakReference<Context> context, AdSize adsize) {
		Log.i(TAG, "Creating adManager...");
		contextReference = context;
		adSize = adsize;

		ZzcsConfig.addConfigListener(this, this, this);
		Log.i(TAG, "Finished creating adManager");
	}

	/**
	 * Each call consumes one script, so repeated calls drain the list until a later parse refills
	 * it.
	 */
	public Script getScript() {
		return !hasScripts() ? null : mScripts.remove(0);
	}

	/**
	 * Size-specific params win over generic ones: for Rect, "image_rect" is used before "image"
	 * and "html_rect" before "html". The image is downloaded on the calling thread.
	 */
	public Custom getCustom(Ration ration, AdSize size) {
		Custom custom = new Custom();
		custom.size = size;
		custom.link = ration.params.get("link");

		if (size == AdSize.Rect) {
			custom.image_url = ration.params.get("image_rect");
			custom.html_url = ration.params.get("html_rect");
		} else if (size == AdSize.Banner) {
			custom.image_url = ration.params.get("image_banner");
			custom.html_url = ration.params.get("html_banner");
		}

		if (custom.image_url == null) {
			custom.image_url = ration.params.get("image");
		}

		if (custom.image_url != null) {
			custom.image = fetchImage(custom.image_url);
		}

		if (custom.html_url == null) {
			custom.html_url = ration.params.get("html");
		}

		String border = ration.params.get("border");
		// Border is on unless the param is "false" in any case or "0"; a missing param means on,
		// and "no" also means on.
		custom.border = border == null || !border.equalsIgnoreCase("false") && !border.equals("0");
		return custom;
	}

	// Note: Never call fetchConfig() in the UI Thread
	public void fetchConfig() {
		// Blocks for up to 60 seconds. A timeout returns the same way as received data; an
		// interrupt too, with the thread's interrupt flag set again.
		Context context = contextReference.get();
		if (context != null) {
			// Drops any permit left by an earlier release, so this call cannot return before the
			// data it requested arrives.
			semFetch.drainPermits();
			ZzcsConfig.reloadData(context);

			try {
				semFetch.tryAcquire(60, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
			Log.d(TAG, "fetchConfig done.");
		}
	}

	/**
	 * Skips entries whose time or repeat is zero or less, or that have no rations. A
	 * JSONException, such as a missing "time", ends the loop but keeps the scripts parsed before
	 * it.
	 */
	private void parseAdConfiguration(JSONArray json) {
		CopyOnWriteArrayList<Script> scripts = new CopyOnWriteArrayList<Script>();
		try {
			for (int i = 0; i < json.length(); i++) {
				JSONObject jScript = json.getJSONObject(i);
				if (jScript == null) {
					continue;
				}

				Script script = new Script();
				script.time = jScript.getInt("time");
				if (script.time <= 0) {
					continue;
				}

				script.repeat = jScript.getInt("repeat");
				if (script.repeat <= 0) {
					continue;
				}

				JSONArray jRations = jScript.getJSONArray("ration");
				for (int j = 0; j < jRations.length(); j++) {
					JSONObject jRation = jRations.getJSONObject(j);
					Ration ration = new Ration(jRation);
					script.rations.add(ration);
				}
				if (script.rations.size() != 0) {
					scripts.add(script);
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "JSONException in parsing config.rations JSON.", e);
		}

		// Fresh data never overwrites scripts that have not yet been consumed.
		if (!hasScripts()) {
			mScripts = scripts;
		}
	}

	/**
	 * Any failure, including a bad URL or a network error, is logged and yields null, so
	 * Custom.image may be null.
	 */
	private Drawable fetchImage(String urlString) {
		Drawable drawable = null;
		try {
			URL url = new URL(urlString);
			InputStream bmis = (InputStream) url.getContent();
			drawable = Drawable.createFromStream(bmis, urlString);
			bmis.close();
		} catch (Exception e) {
			Log.e(TAG, "Unable to fetchImage(): " + e.getMessage());
		}

		return drawable;
	}

	@Override
	public void onReceiveData(JSONObject data, Object cookie) {
		try {
			// If "ads" or this size's array is absent, the exception skips both parsing and the
			// config update.
			JSONArray ads = data.getJSONObject("ads").getJSONArray(adSizeKeys.get(adSize));
			parseAdConfiguration(ads);
			mConfig = data.getJSONObject("config");
		} catch (Exception e) {
			Log.e(TAG, "e", e);
		}

		// Releases one permit per waiting thread, and at least one, so every blocked fetchConfig()
		// wakes, and one that has not begun to wait yet does not wait. This also happens when
		// parsing failed.
		semFetch.release(Math.max(1, semFetch.getQueueLength()));
	}

	public boolean hasScripts() {
		return mScripts != null && !mScripts.isEmpty();
	}

	public void dumpScript() {
		if (ZzcsConfig.debug) {
			Log.d(TAG, "========== Dump script ==========");
			if (mScripts == null) {
				Log.d(TAG, "Scripts is null");
			} else if (mScripts.isEmpty()) {
				Log.d(TAG, "Scripts is empty");
			} else {
				for (Script s : mScripts) {
					Log.d(TAG, s.toString());
					for (Ration r : s.rations) {
						Log.d(TAG, r.toString());
					}
				}
			}
			Log.d(TAG, "---------- End of script ----------");
		}
	}

	public JSONObject getConfigs() {
		return mConfig;
	}

	/**
	 * Returns 300 when there is no config, no "reload" key or a value that is not an int.
	 */
	public int getReloadSecond() {
		int sec = 300;
		if (mConfig != null && mConfig.has("reload")) {
			try {
				sec = mConfig.getInt("reload");
			} catch (JSONException e) {
				// Do nothing
			}
		}
		return sec;
	}

	/**
	 * Returns true unless the config holds a readable boolean "ShowDefaultAd".
	 */
	public boolean showDefaultAd() {
		boolean defaultAd = true;
		if (mConfig != null && mConfig.has("ShowDefaultAd")) {
			try {
				defaultAd = mConfig.getBoolean("ShowDefaultAd");
			} catch (JSONException e) {
				// Do nothing
			}
		}
		return defaultAd;
	}

	/**
	 * Returns 20 unless the config holds a readable int "DefaultAdRefresh".
	 */
	public int getDefaultAdRefresh() {
		int sec = 20;
		if (mConfig != null && mConfig.has("DefaultAdRefresh")) {
			try {
				sec = mConfig.getInt("DefaultAdRefresh");
			} catch (JSONException e) {
				// Do nothing
			}
		}
		return sec;
	}
}
