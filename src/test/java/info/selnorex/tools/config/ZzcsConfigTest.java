package info.selnorex.tools.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import info.selnorex.ContentServerRule;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZzcsConfigTest {

	static final String HOST = "api.config-service.example";
	static final String PATH = "2/client/config/com.quaratix.slammasters/1/";

	@Rule
	public ContentServerRule server = new ContentServerRule();

	private final Context context = RuntimeEnvironment.getApplication();
	private volatile JSONObject received;

	/** Forces a reload and waits for the data the listeners get (a reload asked while one runs is dropped, so ask again). */
	private JSONObject reload() throws Exception {
		received = null;
		for (int i = 0; i < 100 && received == null; i++) {
			if (i % 10 == 0) {
				ZzcsConfig.reloadData(context, true);
			}
			Thread.sleep(100);
		}
		JSONObject data = received;
		Thread.sleep(200);
		return data;
	}

	@Test
	public void serverAnswerThenKeptCopyThenBuiltInDefault() throws Exception {
		ZzcsConfig.addConfigListener(context, new ZzcsConfig.ConfigListener() {
			@Override
			public void onReceiveData(JSONObject data, Object cookie) {
				received = data;
			}
		}, this);

		server.put(HOST, PATH + "index.html", "{\"config\":{\"reload\":42},\"ads\":{\"banner\":[]}}");
		assertEquals(42, reload().getJSONObject("config").getInt("reload"));
		// the client facts went with the request
		String posted = new String(Files.readAllBytes(new File(ContentServerRule.ROOT, HOST + "/" + PATH + "posted").toPath()), "UTF-8");
		assertTrue(posted.startsWith("content="));
		JSONObject client = new JSONObject(URLDecoder.decode(posted.substring(8), "UTF-8")).getJSONObject("client");
		assertEquals("com.quaratix.slammasters", client.getString("PackageName"));
		assertEquals(1, client.getInt("PackageVer"));

		// no answer: the kept copy
		new File(ContentServerRule.ROOT, HOST + "/" + PATH + "index.html").delete();
		assertEquals(42, reload().getJSONObject("config").getInt("reload"));

		// no answer and nothing kept: the built-in default
		context.getSharedPreferences("zzcs_tools_com.quaratix.slammasters", Context.MODE_PRIVATE).edit().clear().commit();
		JSONObject data = reload();
		assertEquals(300, data.getJSONObject("config").getInt("reload"));
		assertEquals("applovin", data.getJSONObject("ads").getJSONArray("banner").getJSONObject(0)
				.getJSONArray("ration").getJSONObject(0).getString("name"));
	}
}
