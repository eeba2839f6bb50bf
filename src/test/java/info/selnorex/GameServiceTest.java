/*
 * Exercises GameService's push flow against a ContentServerRule that serves the push config, the
 * default image and icon, and a game catalogue. pushConfig puts the config on the server and
 * backdates the last push in SharedPreferences. runService starts the service and waits until it
 * posts a notification or sets an alarm. tapNotification then sends the notification's content
 * intent and returns the activity it started. The tests cover a push of each type, a catalogue
 * game push, the alarm set when the interval has not passed, and the receiver's alarm.
 */
package info.selnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quaratix.slammasters.R;

import info.selnorex.appcenter.ApkInfo;
import info.selnorex.appcenter.AppCenter;
import info.selnorex.appcenter.RemoteInTab;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class GameServiceTest {

	/**
	 * Path on service.example where pushConfig puts the push config JSON.
	 */
	private static final String CONFIG = "client/1/config/com.quaratix.slammasters/1/index.html";
	/**
	 * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000. The tests expect the config's
	 * interval of 7 to be counted in these days.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	@Rule
	public ContentServerRule server = new ContentServerRule();

	private Application app;
	private NotificationManager manager;
	/**
	 * Shadows that record the notifications posted and the alarms scheduled, which the tests
	 * assert on.
	 */
	private ShadowNotificationManager notifications;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() throws Exception {
		// The notification and alarm shadows are taken from the application's own system services,
		// so they see what GameService does through them.
		app = RuntimeEnvironment.getApplication();
		manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		notifications = shadowOf(manager);
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// the defaults GameService takes when the config names no image or icon
		server.put("mobile.games.example", "push/default.png", "image");
		server.put("mobile.games.example", "push/icon.png", "icon");
	}

	/** Puts a push config with a 7-day interval on the server; the last push was daysAgo days ago. */
	private void pushConfig(String push, double daysAgo) throws Exception {
		// The push fields are spliced into the version object after the interval, so push must be
		// a JSON member list with no leading or trailing comma.
		server.put("service.example", CONFIG, "{\"version\":{\"pushconfig\":true,\"pushconfig_interval\":7," + push + "}}");
		// runServiceCount is set to 1 and lastpushtime is backdated; for example, 6.5 days puts it
		// 561,600,000 ms before now.
		app.getSharedPreferences("appcenter_prefs", Context.MODE_PRIVATE).edit().putInt("runServiceCount", 1)
				.putLong("lastpushtime", System.currentTimeMillis() - (long) (daysAgo * DAY)).commit();
	}

	/** Starts GameService as the launchers do and waits until it posts a notification or sets an alarm. */
	private void runService() throws Exception {
		// Clears the notifications and drains the alarms from an earlier run, since
		// getNextScheduledAlarm removes each alarm it returns. Without this, the wait below would
		// stop at once on stale state.
		manager.cancelAll();
		while (alarms.getNextScheduledAlarm() != null) { }
		Robolectric.buildService(GameService.class).create().startCommand(0, 1);
		// Up to 600 rounds of 50 ms, about 30 seconds. Each round idles the main looper so that
		// work the service posted there runs.
		for (int i = 0; i < 600 && notifications.size() == 0 && alarms.peekNextScheduledAlarm() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** The activity the posted notification opens when tapped. */
	private Intent tapNotification() throws Exception {
		// 10010 is the id under which the tests expect GameService to post its notification; null
		// means nothing was posted.
		Notification n = notifications.getNotification(10010);
		assertNotNull("no notification", n);
		// Sending the PendingIntent records the activity start on the application's shadow, which
		// the return line reads.
		n.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void intervalPassedPostsTheNotificationOfEachPushType() throws Exception {
		// type 0: the outside APK, opens PushAdActivity with its extras
		pushConfig("\"push_url0\":\"http://mobile.games.example/apk/racer.apk\",\"push_type0\":0,"
				+ "\"push_md5sum0\":\"abc\",\"push_apksize0\":1234,\"push_msg0\":\"Get Racer\"", 8);
		runService();
		// contentView is a RemoteViews; applying it into a FrameLayout inflates it so the text it
		// sets can be read.
		View shown = notifications.getNotification(10010).contentView.apply(app, new FrameLayout(app));
		assertEquals("Get Racer", ((TextView) shown.findViewById(R.id.suggest_notification_text)).getText().toString());
		Intent opened = tapNotification();
		assertEquals(PushAdActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("http://mobile.games.example/apk/racer.apk", opened.getStringExtra("pushurl"));
		assertEquals("abc", opened.getStringExtra("pushmd5sum"));
		assertEquals(1234, opened.getIntExtra("pushapksize", 0));
		assertTrue(opened.getStringExtra("pushlocaltmppath").endsWith(".apk"));
		// The download's temporary path must lie directly in the app's files directory.
		assertEquals(app.getFilesDir(), new java.io.File(opened.getStringExtra("pushlocaltmppath")).getParentFile());
		// The icon served in setUp as push/icon.png must have been saved locally.
		assertTrue(new java.io.File(GameConfig.getLocalPushIconPath()).exists());

		// type 1: a web page, opened with ACTION_VIEW
		pushConfig("\"push_url0\":\"http://mobile.games.example/happybay/deal.html\",\"push_type0\":1", 8);
		runService();
		opened = tapNotification();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(Uri.parse("http://mobile.games.example/happybay/deal.html"), opened.getData());
	}

	@Test
	public void catalogueGamePushSyncsTheCatalogueAndOpensTheGamePage() throws Exception {
		// A catalogue with urlbase ch1.gamecenter.example and a single category 101.
		server.put("feed.service.example", "main.xml", "<main><config><urlbase>http://ch1.gamecenter.example/</urlbase></config>"
				+ "<category><item><id>101</id><name>Games/Arcade</name><count>1</count><lastupdate>1000</lastupdate>"
				+ "<order>1</order></item></category></main>");
		// a first run fetches every category at once: all.zip, an entry "<type>/info.xml" each
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("101/info.xml"));
			out.write(("<apkls><basepath>http://ch1.gamecenter.example/pkg/</basepath><lastupdate>1000</lastupdate>"
					+ "<package><apkid>a2</apkid><name>Road Racer</name><path>a2.zip</path><ver>1.0</ver><vercode>3</vercode>"
					+ "<icon>a2.png</icon><md5h>0</md5h><sz>204800</sz><dwn>10</dwn><minSdk>4</minSdk><rat>4.5</rat>"
					+ "<type>2</type><romname>a2rom</romname></package></apkls>").getBytes("UTF-8"));
		}
		// Served under urlbase as category/all.zip, holding the one entry 101/info.xml with game
		// a2.
		server.put("ch1.gamecenter.example", "category/all.zip", zip.toByteArray());
		// For type 2, push_url0 carries the catalogue's apk id a2, not a URL.
		pushConfig("\"push_url0\":\"a2\",\"push_type0\":2,\"push_msg0\":\"Try Road Racer\"", 8);
		runService();
		Intent opened = tapNotification();
		assertEquals(RemoteInTab.class.getName(), opened.getComponent().getClassName());
		assertEquals("a2", opened.getStringExtra("push_gameid"));

		// setup() runs onCreate. The tab looks a2 up in the synced catalogue, starts ApkInfo with
		// that package's fields, and finishes.
		RemoteInTab tab = Robolectric.buildActivity(RemoteInTab.class, opened).setup().get();
		Intent page = shadowOf(tab).getNextStartedActivity();
		assertEquals(ApkInfo.class.getName(), page.getComponent().getClassName());
		assertEquals("a2", page.getStringExtra("apk_id"));
		assertEquals("Road Racer", page.getStringExtra("name"));
		assertEquals(2, page.getIntExtra("pkgtype", 0));
		assertEquals(3, page.getIntExtra("vercode", 0));
		assertTrue(tab.isFinishing());

		// a game the catalogue does not hold: the app centre's home instead
		opened.putExtra("push_gameid", "gone");
		// The same intent with an id the catalogue lacks.
		tab = Robolectric.buildActivity(RemoteInTab.class, opened).setup().get();
		assertEquals(AppCenter.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void intervalNotPassedSetsTheAlarmThatStartsTheServiceAgain() throws Exception {
		pushConfig("\"push_url0\":\"http://mobile.games.example/happybay/deal.html\",\"push_type0\":1", 6.5);
		runService();
		assertNull(notifications.getNotification(10010));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertNotNull(alarm);
		// the rest of the 7 days, half a day
		long left = alarm.triggerAtTime - SystemClock.elapsedRealtime();
		// Half a day is 43,200,000 ms. The lower bound allows up to one minute between backdating
		// lastpushtime and scheduling the alarm.
		assertTrue(left > DAY / 2 - 60000 && left <= DAY / 2);
		// Firing the alarm must start GameService again.
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(GameService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// more than a day left: looks again in a day
		pushConfig("\"push_url0\":\"http://mobile.games.example/happybay/deal.html\",\"push_type0\":1", 2);
		runService();
		assertNull(notifications.getNotification(10010));
		// Two days ago leaves 5 of the 7 days, so the alarm is one day out, within 60,000 ms.
		assertEquals(DAY, alarms.peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime(), 60000);
	}

	@Test
	public void receiverSetsTheAlarmOnBootAndWhenTheNetworkComesBack() throws Exception {
		// getNextScheduledAlarm removes the alarm it returns, so each action is checked against a
		// fresh alarm.
		for (String action : new String[] { Intent.ACTION_BOOT_COMPLETED, "android.net.conn.CONNECTIVITY_CHANGE" }) {
			new GameServiceReceiver().onReceive(app, new Intent(action));
			ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
			assertNotNull(action, alarm);
			Intent fired = shadowOf(alarm.operation).getSavedIntent();
			assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
			assertEquals("info.selnorex.runbackupservice", fired.getAction());
		}
	}
}
