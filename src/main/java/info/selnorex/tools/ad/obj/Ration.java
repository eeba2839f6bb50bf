package info.selnorex.tools.ad.obj;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * One ad network entry of a script, as the config server sends it:
 * {"name": "admob", "key": "...", "params": {...}, "configs": {"clickrate": 0.1, "reload": 60}}.
 * Built from null it is the "default" ration (the bundled default ad).
 */
public class Ration {

	public String name = "default";
	public String key = "";
	public Map<String, String> params = new HashMap<String, String>();
	// Negative means not set; an adapter may put its own default in.
	public double clickrate = -1;
	// Seconds until the next ad after the close button; 0 means the manager's default.
	public int reload = 0;

	public Ration(JSONObject json) {
		if (json == null) {
			return;
		}

		name = json.optString("name", name);
		key = json.optString("key", key);

		JSONObject jParams = json.optJSONObject("params");
		if (jParams != null) {
			Iterator<?> keys = jParams.keys();
			while (keys.hasNext()) {
				String k = (String) keys.next();
				params.put(k, jParams.optString(k));
			}
		}

		JSONObject jConfigs = json.optJSONObject("configs");
		if (jConfigs != null) {
			clickrate = jConfigs.optDouble("clickrate", clickrate);
			reload = jConfigs.optInt("reload", reload);
		}
	}

	@Override
	public String toString() {
		return "Ration[name=" + name + ", key=" + key + ", params=" + params + ", clickrate=" + clickrate
				+ ", reload=" + reload + "]";
	}
}
