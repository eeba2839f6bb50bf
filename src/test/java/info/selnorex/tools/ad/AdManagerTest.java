package info.selnorex.tools.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import info.selnorex.ContentServerRule;
import info.selnorex.tools.ad.obj.Ration;
import info.selnorex.tools.ad.obj.Script;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

	@Rule
	public ContentServerRule server = new ContentServerRule();

	@Test
	public void eachFetchConfigWaitsForItsData() throws Exception {
		server.put("api.config-service.example", "2/client/config/com.quaratix.slammasters/1/index.html",
				"{\"config\":{},\"ads\":{\"rect\":[{\"time\":30,\"repeat\":1,\"ration\":[{\"name\":\"applovin\"}]}]}}");
		AdManager manager = new AdManager(new WeakReference<Context>(RuntimeEnvironment.getApplication()),
				AdLayout.AdSize.Rect);
		// as an ad view does, off the main thread; each call returns once the data has come again
		ExecutorService thread = Executors.newSingleThreadExecutor();
		for (int i = 0; i < 5; i++) {
			Future<Script> fetched = thread.submit(() -> {
				manager.fetchConfig();
				return manager.getScript();
			});
			while (!fetched.isDone()) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertNotNull(fetched.get());
			assertNull(manager.getScript());
		}
		thread.shutdown();
	}

	@Test
	public void scriptsAndRationsInTurn() throws Exception {
		AdManager manager = new AdManager(new WeakReference<Context>(RuntimeEnvironment.getApplication()),
				AdLayout.AdSize.Rect);
		manager.onReceiveData(new JSONObject("{\"config\":{\"reload\":60,\"ShowDefaultAd\":false},\"ads\":{"
				+ "\"banner\":[{\"time\":5,\"repeat\":1,\"ration\":[{\"name\":\"banner\"}]}],\"rect\":["
				+ "{\"time\":0,\"repeat\":1,\"ration\":[{\"name\":\"no time\"}]},"
				+ "{\"time\":5,\"repeat\":0,\"ration\":[{\"name\":\"no repeat\"}]},"
				+ "{\"time\":5,\"repeat\":1,\"ration\":[]},"
				+ "{\"time\":20,\"repeat\":2,\"ration\":[{\"name\":\"admob\",\"key\":\"a\",\"configs\":{\"clickrate\":0.5,\"reload\":9}},"
				+ "{\"name\":\"custom\",\"params\":{\"image\":\"http://x.example/i\"}}]},"
				+ "{\"time\":30,\"repeat\":1,\"ration\":[{\"name\":\"applovin\"}]}]}}"), null);
		assertEquals(60, manager.getReloadSecond());
		assertFalse(manager.showDefaultAd());

		// the rect scripts without time, repeat or rations are left out
		Script script = manager.getScript();
		assertEquals(20, script.time);
		Ration ration = script.getRation();
		assertEquals("admob", ration.name);
		assertEquals("a", ration.key);
		assertEquals(0.5, ration.clickrate, 0);
		assertEquals(9, ration.reload);
		// when it fails: the backups in order, then none
		Ration backup = script.getBackupRation();
		assertEquals("custom", backup.name);
		assertEquals("http://x.example/i", backup.params.get("image"));
		assertNull(script.getBackupRation());
		// the second of its two ads starts again at the first ration; then the script is done
		assertEquals("admob", script.getRation().name);
		assertNull(script.getRation());

		assertEquals("applovin", manager.getScript().getRation().name);
		assertNull(manager.getScript());
	}
}
