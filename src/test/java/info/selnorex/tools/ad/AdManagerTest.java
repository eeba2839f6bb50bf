/*
 * Checks how AdManager reads a config JSON and hands out scripts and rations for one ad size.
 * getScript returns the next usable script of that size's list, and each script's getRation and
 * getBackupRation step through its rations. A null from getRation ends a script, and a null from
 * getScript ends the list.
 */
package info.selnorex.tools.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import info.selnorex.tools.ad.obj.Ration;
import info.selnorex.tools.ad.obj.Script;

import java.lang.ref.WeakReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

	@Test
	public void scriptsAndRationsInTurn() throws Exception {
		// Rect selects the rect list; the banner entry, time 5, is never returned.
		AdManager manager = new AdManager(new WeakReference<Context>(RuntimeEnvironment.getApplication()),
				AdLayout.AdSize.Rect);
		// onReceiveData is called directly, so no server is needed; the cookie is null.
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
		// 20 is the fourth rect entry's time, the first with time, repeat and rations all present.
		assertEquals(20, script.time);
		Ration ration = script.getRation();
		assertEquals("admob", ration.name);
		assertEquals("a", ration.key);
		assertEquals(0.5, ration.clickrate, 0);
		// clickrate and reload come from the ration's configs object.
		assertEquals(9, ration.reload);
		// when it fails: the backups in order, then none
		Ration backup = script.getBackupRation();
		assertEquals("custom", backup.name);
		assertEquals("http://x.example/i", backup.params.get("image"));
		// A second backup call returns null: custom was the last ration.
		assertNull(script.getBackupRation());
		// the second of its two ads starts again at the first ration; then the script is done
		assertEquals("admob", script.getRation().name);
		// repeat 2 allows two getRation calls; the third returns null.
		assertNull(script.getRation());

		// The last script, with its single applovin ration; after it getScript yields null.
		assertEquals("applovin", manager.getScript().getRation().name);
		assertNull(manager.getScript());
	}
}
