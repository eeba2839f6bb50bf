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

	private static final String CONFIG = "client/1/config/com.quaratix.slammasters/1/index.html";
	private static final long DAY = 24L * 3600 * 1000;

	@Rule
	public ContentServerRule server = new ContentServerRule();

	private Application app;
	private ShadowNotificationManager notifications;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// the defaults GameService takes when the config names no image or icon
		server.put("mobile.games.example", "push/default.png", "image");
		server.put("mobile.games.example", "push/icon.png", "icon");
	}

	/** Puts a push config with a 7-day interval on the server; the last push was daysAgo days ago. */
	private void pushConfig(String push, double daysAgo) throws Exception {
		server.put("service.example", CONFIG, "{\"version\":{\"pushconfig\":true,\"pushconfig_interval\":7," + push + "}}");
		app.getSharedPreferences("appcenter_prefs", Context.MODE_PRIVATE).edit().putInt("runServiceCount", 1)
				.putLong("lastpushtime", System.currentTimeMillis() - (long) (daysAgo * DAY)).commit();
	}

	/** Starts GameService as the launchers do and waits until it posts a notification or sets an alarm. */
	private void runService() throws Exception {
		notifications.cancelAll();
		while (alarms.getNextScheduledAlarm() != null) { }
		Robolectric.buildService(GameService.class).create().startCommand(0, 1);
		for (int i = 0; i < 300 && notifications.size() == 0 && alarms.peekNextScheduledAlarm() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** The activity the posted notification opens when tapped. */
	private Intent tapNotification() throws Exception {
		Notification n = notifications.getNotification(10010);
		assertNotNull("no notification", n);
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
		Intent opened = tapNotification();
		assertEquals(PushAdActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("http://mobile.games.example/apk/racer.apk", opened.getStringExtra("pushurl"));
		assertEquals("abc", opened.getStringExtra("pushmd5sum"));
		assertEquals(1234, opened.getIntExtra("pushapksize", 0));
		assertTrue(opened.getStringExtra("pushlocaltmppath").endsWith(".apk"));
		assertTrue(new java.io.File(GameConfig.getLocalPushIconPath()).exists());

		// type 1: a web page, opened with ACTION_VIEW
		pushConfig("\"push_url0\":\"http://mobile.games.example/happybay/deal.html\",\"push_type0\":1", 8);
		runService();
		opened = tapNotification();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(Uri.parse("http://mobile.games.example/happybay/deal.html"), opened.getData());
	}

	@Test
	public void intervalNotPassedSetsTheAlarmThatStartsTheServiceAgain() throws Exception {
		pushConfig("\"push_url0\":\"http://mobile.games.example/happybay/deal.html\",\"push_type0\":1", 6.5);
		runService();
		assertNull(notifications.getNotification(10010));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertNotNull(alarm);
		// the rest of the 7 days, half a day
		long left = alarm.triggerAtTime - SystemClock.elapsedRealtime();
		assertTrue(left > DAY / 2 - 60000 && left <= DAY / 2);
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(GameService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void receiverSetsTheAlarmOnBootAndWhenTheNetworkComesBack() throws Exception {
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
