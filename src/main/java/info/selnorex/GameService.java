/*
 * Runs as a background service that checks storage and network on each start and fetches a JSON
 * config for this package and version code. It picks one of up to ten push entries, shows it as a
 * notification, and re-arms an elapsed-realtime alarm aimed at AlarmReceiver so it runs again
 * later. onStart hands fetchJson to a worker thread. fetchJson fills the parallel push arrays,
 * chooses mSelectedPush, caches the image and icon, then posts HANDLEPUSH to startHandler, which
 * runs handlePush on another thread. handlePush checks the stored interval and dispatches by push
 * type, relying on fetchJson having filled the shared fields first, with no locking between
 * threads.
 */
package info.selnorex;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;

import com.quaratix.slammasters.R;
import com.umeng.analytics.MobclickAgent;

import info.selnorex.appcenter.AppConfig;
import info.selnorex.appcenter.AppUtils;
import info.selnorex.appcenter.CatgNode;
import info.selnorex.appcenter.MainXmlHandler;
import info.selnorex.appcenter.Md5Handler;
import info.selnorex.appcenter.NetworkApis;
import info.selnorex.appcenter.PkgXmlHandler;
import info.selnorex.appcenter.RemoteInTab;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class GameService extends Service {

	/**
	 * Base of the config address; fetchJson appends "/<package>/<versionCode>/" plus a timestamp
	 * query.
	 */
	public static final String WEB_SERVICE_PKG_INFO = "https://service.example/client/1/config";

	private static String PUSH_TEST_NAME = "com.games.example.config";

	/**
	 * Created anew in every onStart; downloadFile acquires it for an APK download and releases it
	 * on both success and failure.
	 */
	private PowerManager.WakeLock keepScreenOn;

	/**
	 * Opened lazily in onStart and kept for the life of the instance; holds runServiceCount,
	 * lastpushtime, lastpushimage, lastpushicon and preinstalled, and is read for syncingServer.
	 */
	private SharedPreferences sPref = null;

	private SharedPreferences.Editor prefEdit;

	/**
	 * Set from the config's "pushconfig" flag and cleared when a later step makes the selected
	 * push unusable (no slots, empty URL, failed image download); handlePush sends only while it
	 * is true.
	 */
	private boolean sendPush = false; // switcher for all push

	/**
	 * Message code posted by fetchJson and handled by startHandler; the PUSHTYPE values are
	 * matched against pushType in fetchJson and sendPushMsg.
	 */
	final int HANDLEPUSH = 0;
	final int PUSHTYPE_INSIDEGAME = 2; // push type : inside game
	final int PUSHTYPE_OUTSIDEAPK = 0; // push type : outside apk
	final int PUSHTYPE_URL = 1; // push type : leave to some url

	/**
	 * Parallel arrays indexed by push slot 0..9; slot i holds the fields read from config keys
	 * suffixed with i, and only the first mPushCount slots are filled by the latest fetch.
	 */
	private String pushmsg[] = new String[10];

	private String pushurl[] = new String[10];

	private String pushImage[] = new String[10];

	private String pushIcon[] = new String[10];

	private String pushmd5[] = new String[10];

	private int pushapksize[] = new int[10];

	private String pushRelatedApk[] = new String[10];

	private boolean pushFetchApk[] = new boolean[10];

	private String pushLang[] = new String[10];

	private int pushType[] = new int[10];

	/**
	 * Receives HANDLEPUSH from the fetch thread and starts handlePush on a fresh thread, so the
	 * sends and file work in the senders stay off the handler's own thread.
	 */
	private Handler startHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLEPUSH:
				new Thread(new Runnable() {
					public void run() {
						handlePush();
					}
				}).start();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Number of consecutive slots found, counting from slot 0 up to the first missing "push_urlN"
	 * key.
	 */
	private int mPushCount = 0;

	/**
	 * Slot chosen in fetchJson and read by every sender; stays 0 when no slot is found.
	 */
	private int mSelectedPush = 0;

	/**
	 * ONEDAY and ONEWEEK are day counts passed to scheduleNextNotification.
	 */
	private int ONEDAY = 1;

	/**
	 * Days that must pass between pushes; replaced by "pushconfig_interval", or by ONEWEEK when
	 * that key is missing.
	 */
	private int pushinterval = 7;

	private int ONEWEEK = 7;

	private final String SDCARD = GameConfig.getStoragePath();

	/**
	 * Set by syncData while "preinstalled" is not yet true, choosing the single zip download over
	 * per-category fetches.
	 */
	private boolean mFirstRun = false;

	/**
	 * True only when an active network exists and reports available; an exception from the manager
	 * yields false.
	 */
	public boolean isNetworkConnected() {
		boolean netstate = false;
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			NetworkInfo ni = manager.getActiveNetworkInfo();
			if (ni != null && ni.isAvailable()) {
				netstate = true;
			}
		} catch (Exception e) {
		}

		return netstate;
	}

	/**
	 * fetchJson does blocking HTTP, so it runs on its own thread.
	 */
	private void fetchServer() {
		new Thread(new Runnable() {
			public void run() {
				fetchJson();
			}
		}).start();
	}

	/**
	 * The storage check comes first so an unwritable path is retried in five minutes rather than a
	 * day; the preferences must be open before the run count is read.
	 */
	public void onStart(Intent intent, int startId) {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		keepScreenOn = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE
				| PowerManager.SCREEN_DIM_WAKE_LOCK, "Full Power");
		if (sPref == null) {
			sPref = getSharedPreferences("appcenter_prefs", MODE_PRIVATE);
			prefEdit = sPref.edit();
		}

		File sdcard_file = new File(SDCARD);
		if ((!sdcard_file.exists())
				|| (sdcard_file.canWrite() == false)) {
			// sd card is unmounted
			scheduleNextNotificationByMin(5);
			return;
		}

		// Reset on each start so a selection from an earlier run is not reused if this fetch
		// fails.
		mPushCount = 0;
		mSelectedPush = 0;
		// On the first start lastpushtime is stamped with now, so the first push waits a full
		// pushinterval.
		int runcount = runServiceCount();
		if (runcount == 0) {
			setPushTime();
		}

		incRunServiceCount();

		ensureDir();

		// As written this check returns false, so flow continues to the network test and fetch.
		if (hasOtherAppsPushService() == true) {
			scheduleNextNotification(ONEDAY);
			return;
		}
		// fetch the config
		boolean havenetwork = isNetworkConnected();

		if (havenetwork == true) {
			fetchServer();
		} else {
			// no network case
			scheduleNextNotification(ONEDAY);
		}
	}

	/**
	 * Creates the hidden ".zzcs" folder before its "push" subfolder.
	 */
	private void ensureDir() {
		GameConfig.ensureDir(GameConfig.getStoragePath() + "/.zzcs");
		GameConfig.ensureDir(GameConfig.getStoragePath() + "/.zzcs/push");
	}

	private boolean hasOtherAppsPushService() {
		return false;
	}

	/**
	 * Decides whether to push now or when to wake next. Example with pushinterval 7: duration is
	 * 604,800,000 ms; if the last push was 6.5 days ago, 0.5 day remains, which is within one day,
	 * so the alarm is set for exactly that remainder; at 3 days ago, 4 days remain, so it simply
	 * rechecks in a day.
	 */
	private void handlePush() {
		// check the time between
		if ((sendPush == true) && (isNetworkConnected())) {
			long duration = 1000L * 3600 * 24 * pushinterval;

			// A missing key defaults to now, so the difference is about zero and no push goes out
			// on that pass.
			long lastPushTime = sPref.getLong("lastpushtime", System
					.currentTimeMillis());
			long currentTime = System.currentTimeMillis();
			if ((currentTime - lastPushTime) >= duration) {
				// ready to push
				setPushTime();
				boolean isOk = sendPushMsg();
				if (isOk == true) {
					// A positive interval rechecks daily; otherwise the next check is a week away.
					if (pushinterval > 0) {
						scheduleNextNotification(ONEDAY);
					} else {
						scheduleNextNotification(ONEWEEK);
					}
					return;
				} else {
					scheduleNextNotification(ONEDAY);
				}

			} else {
				// notify sometime later
				// only in current one day, we check the remaining time
				long onedaytime = 1000 * 3600 * 24;
				long leftscheduletime = (lastPushTime + duration)
						- currentTime;
				if (leftscheduletime > onedaytime) {
					// push won't be there until few days later, just schedule
					// to next
					scheduleNextNotification(ONEDAY);
					return;
				} else {
					// Converts the wall-clock remainder into the elapsed-realtime base that
					// ELAPSED_REALTIME alarms use.
					long scheduleTime = ((lastPushTime + duration) - currentTime)
							+ SystemClock.elapsedRealtime();
					Intent serviceIntent = new Intent(this,
							AlarmReceiver.class);
					serviceIntent.setAction("info.selnorex.runbackupservice");
					PendingIntent sender = PendingIntent.getBroadcast(this, 0,
							serviceIntent, 0);

					AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
					// Same action and request code 0 as the other schedulers, so cancelling first
					// leaves a single pending wakeup.
					am.cancel(sender);
					am.set(AlarmManager.ELAPSED_REALTIME, scheduleTime,
							sender);
				}
			}
		} else {
			scheduleNextNotification(ONEDAY);
		}
	}

	/**
	 * onStart reads the count before incrementing, so 0 marks the very first start.
	 */
	private void incRunServiceCount() {
		int runServiceCount = sPref.getInt("runServiceCount", 0);
		runServiceCount++;

		prefEdit.putInt("runServiceCount", runServiceCount);
		prefEdit.commit();
	}

	private int runServiceCount() {
		return sPref.getInt("runServiceCount", 0);
	}

	private void setPushTime() {
		long runtime = System.currentTimeMillis();
		prefEdit.putLong("lastpushtime", runtime);
		prefEdit.commit();
	}

	private void scheduleNextNotificationByMin(int min) {
		// Example: min 5 gives 5 * 60 * 1000 = 300,000 ms added to the current elapsed realtime.
		long scheduleTime = min * 60 * 1000 + SystemClock.elapsedRealtime();
		Intent serviceIntent = new Intent(this, AlarmReceiver.class);
		serviceIntent.setAction("info.selnorex.runbackupservice");
		PendingIntent sender = PendingIntent.getBroadcast(this, 0,
				serviceIntent, 0);

		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.cancel(sender);
		am
				.set(AlarmManager.ELAPSED_REALTIME, scheduleTime, sender);
	}

	private void scheduleNextNotification(int day) {

		// Computed in int before widening; for 7 days this is 604,800,000 ms, inside int range.
		long scheduleTime = day * 24 * 60 * 60 * 1000
				+ SystemClock.elapsedRealtime();
		Intent serviceIntent = new Intent(this, AlarmReceiver.class);
		serviceIntent.setAction("info.selnorex.runbackupservice");
		PendingIntent sender = PendingIntent.getBroadcast(this, 0,
				serviceIntent, 0);

		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.cancel(sender);
		am
				.set(AlarmManager.ELAPSED_REALTIME, scheduleTime, sender);
	}

	/**
	 * Fetches the config, selects a slot, caches its images, then posts HANDLEPUSH at the end even
	 * when the fetch failed, so handlePush still reschedules the alarm.
	 */
	private void fetchJson() {

		try {
			PackageManager packageManager = getPackageManager();
			PackageInfo pkginfo = packageManager.getPackageInfo(getPackageName(), 0);
			String configUrl = WEB_SERVICE_PKG_INFO + "/" + getPackageName()
					+ "/" + pkginfo.versionCode + "/";
			// The timestamp query makes each request address unique, so cached responses are not
			// reused.
			HttpResponse response_ws = NetworkApis.imgWsGet(configUrl + "?"
					+ System.currentTimeMillis());
			if (response_ws != null) {
				if (response_ws.getStatusLine().getStatusCode() == 200) {
					String json_str = EntityUtils.toString(response_ws
							.getEntity());

					response_ws.getEntity().consumeContent();
					Log.i("PUSH", "Resp: " + json_str);

					JSONObject json_resp = new JSONObject(json_str);
					// Every push key lives inside the "version" object; a missing object throws
					// into the outer catch.
					JSONObject version = json_resp.getJSONObject("version");
					try {
						sendPush = version.getBoolean("pushconfig");
					} catch (Exception ex1) {
						sendPush = false;
					}
					// first reset to "0"
					mPushCount = 0;
					mSelectedPush = 0;
					if (sendPush == true) {
						try {
							pushinterval = version.getInt("pushconfig_interval");
						} catch (Exception ex1) {
							pushinterval = ONEWEEK;
						}

						// Reads slots in order and stops at the first slot without "push_urlN".
						// Example: keys push_url0, push_url1 and push_url3 give mPushCount 2, and
						// slot 3 is ignored. Each other field falls back to its own default
						// independently.
						for (int i = 0; i < 10; i++) {
							try {
								pushurl[i] = version.getString("push_url" + i);
							} catch (Exception ex) {
								pushurl[i] = "http://mobile.games.example/happybay/index.html";
								break;
							}

							mPushCount++;

							try {
								pushmsg[i] = version.getString("push_msg" + i);
							} catch (Exception ex) {
								pushmsg[i] = "Play Awesome Free Games";
							}

							try {
								pushImage[i] = version.getString("push_image"
										+ i);
							} catch (Exception ex) {
								pushImage[i] = "http://mobile.games.example/push/default.png";
							}

							try {
								pushIcon[i] = version.getString("push_icon" + i);
							} catch (Exception ex) {
								pushIcon[i] = "http://mobile.games.example/push/icon.png";
							}

							try {
								pushType[i] = version.getInt("push_type" + i);
							} catch (Exception ex) {
								pushType[i] = PUSHTYPE_OUTSIDEAPK;
							}

							try {
								pushmd5[i] = version.getString("push_md5sum"
										+ i);
							} catch (Exception ex) {
								pushmd5[i] = "";
							}

							try {
								pushapksize[i] = version.getInt("push_apksize"
										+ i);
							} catch (Exception ex) {
								pushapksize[i] = 0;
							}

							try {
								pushRelatedApk[i] = version
										.getString("push_relatedapk" + i);
							} catch (Exception ex) {
								pushRelatedApk[i] = "";
							}

							try {
								pushFetchApk[i] = version
										.getBoolean("push_fetchapk" + i);
							} catch (Exception ex) {
								pushFetchApk[i] = false;
							}

							try {
								pushLang[i] = version.getString("push_lang" + i);
							} catch (Exception ex) {
								pushLang[i] = "any";
							}

						}// end of for loop
					}
				}
			}

		} catch (Exception ex) {

		}

		if (sendPush == true) {
			if (mPushCount > 0) {
				// Prefers the first slot whose push_lang equals the device language ignoring case;
				// the default "any" matches only a language reported as "any".
				boolean specLang = false;
				for (int i = 0; i < mPushCount; i++) {
					String lang = pushLang[i].toLowerCase();
					if (lang.equals(GameConfig.getLang(this).toLowerCase())) {
						mSelectedPush = i;
						specLang = true;
						break;
					}
				}
				if (specLang == false) {
					// Random pick when no language matches. Example: mPushCount 3 and
					// Math.random() 0.4567 give 456.7 % 3 = 1.7, truncated to slot 1.
					mSelectedPush = (int) (Math.random() * 1000 % mPushCount);
				}
			}

			// With no slots the index stays 0, whose URL may hold the fallback set when the loop
			// broke, so the count is tested first.
			if ((mPushCount == 0) || (pushurl[mSelectedPush].length() == 0)) {
				sendPush = false;
			}
		}

		// Download the push image
		if ((sendPush == true) && (pushType[mSelectedPush] != PUSHTYPE_INSIDEGAME)) {

			String lastpushimage = sPref.getString("lastpushimage", "");
			File localimage = new File(GameConfig.getLocalPushImagePath());
			// The download is skipped when the URL matches the last one and the file is still on
			// disk; the remembered URL is updated only after a successful fetch, so a failure is
			// retried next run.
			if (((pushImage[mSelectedPush].equals(lastpushimage) == false) || (localimage
					.exists() == false))) {
				boolean hasfetch = fetchPushImage(pushImage[mSelectedPush],
						GameConfig.getLocalPushImagePath());
				if (hasfetch == false) {
					sendPush = false;
				} else {
					prefEdit
							.putString("lastpushimage", pushImage[mSelectedPush]);
					prefEdit.commit();
				}
			}

			File localicon = new File(GameConfig.getLocalPushIconPath());
			String lastpushicon = sPref.getString("lastpushicon", "");
			if (((pushIcon[mSelectedPush].equals(lastpushicon) == false) || (localicon
					.exists() == false))) {
				boolean hasfetch = fetchPushImage(pushIcon[mSelectedPush],
						GameConfig.getLocalPushIconPath());
				if (hasfetch == false) {
					sendPush = false;
				} else {
					prefEdit
							.putString("lastpushicon", pushIcon[mSelectedPush]);
					prefEdit.commit();
				}
			}
		}

		Message msg = new Message();
		msg.what = HANDLEPUSH;
		startHandler.sendMessage(msg);
	}

	/**
	 * Refreshes catalog data: main.xml lists the categories; on a first run one zip of all
	 * category XML is read, otherwise each category's info.xml is fetched. The early returns when
	 * main.xml cannot be opened skip setting "preinstalled", so first-run mode is tried again.
	 */
	private void syncData() {
		if (!sPref.getBoolean("preinstalled", false)) {
			mFirstRun = true;
		}

		int timeOutSocket = 15000;
		InputStream stream = null;
		boolean hasNetwork = isNetworkConnected();

		AppUtils.ensureDir(AppConfig.HOMEPATH);
		AppUtils.ensureDir(AppConfig.ROMPATH);

		HttpURLConnection con = null;
		Vector<CatgNode> catgNodes = null;
		String allXmladdr = "";
		CatgNode tmpnode = null;
		// One factory serves every parser created below.
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			MainXmlHandler mainXmlHandler = new MainXmlHandler(this);
			xr.setContentHandler(mainXmlHandler);
			xr.setErrorHandler(mainXmlHandler);

			con = (HttpURLConnection) (new URL("http://feed.service.example/main.xml?"
					+ System.currentTimeMillis())).openConnection();
			AppUtils.setHttpHeader(this, con);

			// 设置连接超时
			con.setConnectTimeout(timeOutSocket);

			con.setUseCaches(false);

			try {
				stream = con.getInputStream();
				if (null == stream) {
					return;
				}
			} catch (Exception e) {
				return;
			}

			InputSource is = new InputSource(stream);
			xr.parse(is);

			catgNodes = mainXmlHandler.getCatgUpdateNodes();
			allXmladdr = mainXmlHandler.getAllCatgNodesUrl();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (catgNodes != null) {
			if (mFirstRun == true) {

				try {
					con = (HttpURLConnection) (new URL(allXmladdr + "?"
							+ System.currentTimeMillis()))
							.openConnection();
					AppUtils.setHttpHeader(this, con);

					// 设置连接超时
					con.setConnectTimeout(timeOutSocket);
					try {
						stream = con.getInputStream();
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Each zip entry is buffered whole in memory, then parsed if its leading path
					// segment matches a category type. Example: entry "3/info.xml" parses as type
					// 3 and goes to the node with type 3; entries with no matching node are
					// skipped, and a non-numeric segment throws and ends the loop.
					ZipInputStream zis = new ZipInputStream(
							new BufferedInputStream(stream));
					ZipEntry ze;
					try {
						while ((ze = zis.getNextEntry()) != null) {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							byte[] buffer = new byte[4096];

							int count;
							while ((count = zis.read(buffer)) != -1) {
								baos.write(buffer, 0, count);
							}

							String filename = ze.getName();
							// entries are named "<type>/..."
							int type = Integer.parseInt(filename.split(("\\/"))[0]);
							byte[] bytes = baos.toByteArray();
							baos.close();

							tmpnode = null;
							for (CatgNode node : catgNodes) {
								if (node.type == type) {
									tmpnode = node;
									break;
								}
							}
							if (tmpnode != null) {
								InputStream xmlstream = new ByteArrayInputStream(
										bytes);
								SAXParser sp = spf.newSAXParser();
								XMLReader xr = sp.getXMLReader();

								PkgXmlHandler pkgXmlHandler = new PkgXmlHandler(
										this, tmpnode);
								xr.setContentHandler(pkgXmlHandler);
								xr.setErrorHandler(pkgXmlHandler);

								InputSource is = new InputSource(xmlstream);
								xr.parse(is);

								xmlstream.close();

							}

						}
					} finally {
						zis.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Each category has its own try, so one failure does not stop the rest; without
				// network the stream stays null and the node is skipped.
				for (CatgNode node : catgNodes) {
					try {
						SAXParser sp = spf.newSAXParser();
						XMLReader xr = sp.getXMLReader();

						PkgXmlHandler pkgXmlHandler = new PkgXmlHandler(this,
								node);
						xr.setContentHandler(pkgXmlHandler);
						xr.setErrorHandler(pkgXmlHandler);
						stream = null;
						if (hasNetwork) {
							String url = node.url + "/info.xml";
							con = (HttpURLConnection) (new URL(url + "?"
									+ System.currentTimeMillis()))
									.openConnection();
							AppUtils.setHttpHeader(this, con);

							// 设置连接超时
							con.setConnectTimeout(timeOutSocket);
							try {
								stream = con.getInputStream();
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
						if (stream != null) {
							InputSource is = new InputSource(stream);
							try {
								xr.parse(is);
							} finally {
								stream.close();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		}
		prefEdit.putBoolean("preinstalled", true);
		prefEdit.commit();
	}

	/**
	 * Syncs catalog data unless "syncingServer" is set, then shows a notification with a bundled
	 * icon that opens RemoteInTab, passing the slot's URL as "push_gameid".
	 */
	private boolean sendPush_InsideGame() {
		boolean isSyncingServer = sPref.getBoolean("syncingServer", false);
		if (isSyncingServer == false) {
			syncData();
		}

		RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.suggest_notification);
		contentView.setImageViewResource(R.id.suggest_notification_icon,
				R.drawable.push_notification);
		contentView.setTextViewText(R.id.suggest_notification_text,
				pushmsg[mSelectedPush]);

		try {
			Intent onClick = new Intent(this, RemoteInTab.class);
			if (pushurl[mSelectedPush].length() > 0) {
				onClick.putExtra("push_gameid", pushurl[mSelectedPush]);
			}
			onClick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			// Truncating the millisecond clock to int only serves to vary the request code, so
			// each PendingIntent is distinct.
			int time = (int) System.currentTimeMillis();
			PendingIntent onClickAction = PendingIntent.getActivity(this, time,
					onClick, 0);

			// Show notification
			Notification notification = new Notification(
					R.drawable.push_notification, pushmsg[mSelectedPush], System
							.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			notification.contentView = contentView;
			notification.contentIntent = onClickAction;

			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			notification.defaults |= Notification.DEFAULT_SOUND;
			// All three senders use ID 10010, so a new push replaces the previous one.
			notificationManager.notify(10010, notification);

			return true;
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Returns false without notifying when any package in the colon-separated push_relatedapk is
	 * installed; getPackageInfo throws for a missing package, which is caught.
	 */
	private boolean sendPush_OutsideApk() {
		String[] relatedapks = pushRelatedApk[mSelectedPush].split(":");
		for (int i = 0; i < relatedapks.length; i++) {
			String pkg = relatedapks[i];

			try {
				PackageInfo pkginfo = getPackageManager().getPackageInfo(pkg, 0);
				if (pkginfo != null) {
					return false;
				}
			} catch (Exception e) {
			}

		}

		String localTmpName = "TMP" + System.currentTimeMillis() + ".apk";
		String localTmpPath = getFileStreamPath(localTmpName).getPath();

		// The APK is fetched ahead only on Wi-Fi with push_fetchapk set; an existing file whose
		// MD5 differs from push_md5sum is deleted before downloading.
		if (isWifiConnected() && pushFetchApk[mSelectedPush]) {

			File downloadedTmp = new File(localTmpPath);
			Md5Handler hash = new Md5Handler();

			if (downloadedTmp.exists()) {
				if (pushmd5[mSelectedPush]
						.equalsIgnoreCase(hash.md5Calc(downloadedTmp)) == false) {
					removeTmpFile(localTmpPath);
				}
			}

			downloadedTmp = new File(localTmpPath);
			if (downloadedTmp.exists() == false) {
				boolean hasFetch = downloadFile(localTmpPath,
						pushurl[mSelectedPush]);
				if (hasFetch == false) {
					removeTmpFile(localTmpPath);
					return false;
				}

			}

		}

		// Uses the icon cached by fetchJson under the local push icon path.
		Bitmap bitmap = BitmapFactory.decodeFile(GameConfig
				.getLocalPushIconPath());

		RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.suggest_notification);
		contentView.setImageViewBitmap(R.id.suggest_notification_icon, bitmap);
		contentView.setTextViewText(R.id.suggest_notification_text,
				pushmsg[mSelectedPush]);

		try {
			// URL, checksum, size and temp path travel as extras to PushAdActivity.
			Intent onClick = new Intent(this, PushAdActivity.class);
			onClick.putExtra("pushurl", pushurl[mSelectedPush]);
			onClick.putExtra("pushmd5sum", pushmd5[mSelectedPush]);
			onClick.putExtra("pushapksize", pushapksize[mSelectedPush]);
			onClick.putExtra("pushlocaltmppath",
					localTmpPath);
			onClick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			int time = (int) System.currentTimeMillis();
			PendingIntent onClickAction = PendingIntent.getActivity(this, time,
					onClick, 0);

			// Show notification
			Notification notification = new Notification(
					R.drawable.push_gift, pushmsg[mSelectedPush], System
							.currentTimeMillis());
			// FLAG_AUTO_CANCEL removes the notification on tap, and FLAG_NO_CLEAR keeps it through
			// a clear-all.
			notification.flags |= (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR);

			notification.contentView = contentView;
			notification.contentIntent = onClickAction;
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancel(10010);
			notificationManager.notify(10010, notification);

			return true;
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Same installed-package check as sendPush_OutsideApk; tapping opens the slot's URL with
	 * ACTION_VIEW and carries the two extras.
	 */
	private boolean sendPush_Url() {
		String[] relatedapks = pushRelatedApk[mSelectedPush].split(":");
		for (int i = 0; i < relatedapks.length; i++) {
			String pkg = relatedapks[i];

			try {
				PackageInfo pkginfo = getPackageManager().getPackageInfo(pkg, 0);
				if (pkginfo != null) {
					return false;
				}
			} catch (Exception e) {
			}

		}

		Bitmap bitmap = BitmapFactory.decodeFile(GameConfig
				.getLocalPushIconPath());

		RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.suggest_notification);
		contentView.setImageViewBitmap(R.id.suggest_notification_icon, bitmap);
		contentView.setTextViewText(R.id.suggest_notification_text,
				pushmsg[mSelectedPush]);

		try {
			Intent onClick = new Intent(android.content.Intent.ACTION_VIEW);
			onClick.setData(Uri.parse(pushurl[mSelectedPush]));
			onClick.putExtra("happybaypushonclick", true);
			onClick.putExtra("happybaypushcontent", pushurl[mSelectedPush]);
			int time = (int) System.currentTimeMillis();
			PendingIntent onClickAction = PendingIntent.getActivity(this, time,
					onClick, 0);

			// Show notification
			Notification notification = new Notification(
					R.drawable.push_gift, pushmsg[mSelectedPush], System
							.currentTimeMillis());
			notification.flags |= (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR);

			notification.contentView = contentView;
			notification.contentIntent = onClickAction;
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancel(10010);
			notificationManager.notify(10010, notification);

			return true;
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Dispatches on the slot's type; an unmatched type leaves isok true, so handlePush treats it
	 * as sent.
	 */
	private boolean sendPushMsg() {
		boolean isok = true;

		Log.i("PUSH", " send push message **************** ");

		if (pushType[mSelectedPush] == PUSHTYPE_INSIDEGAME) {
			// push inside game
			isok = sendPush_InsideGame();
		} else if (pushType[mSelectedPush] == PUSHTYPE_OUTSIDEAPK) {
			isok = sendPush_OutsideApk();
		} else if (pushType[mSelectedPush] == PUSHTYPE_URL) {
			isok = sendPush_Url();
		}

		return isok;
	}



	/**
	 * Records an analytics event named "sendRecallNotification" with the package name, then runs
	 * fetchJson on a new thread as fetchServer does.
	 */
	private void sendNotification(int gap) {
		MobclickAgent.onEvent(this, "sendRecallNotification", getPackageName());

		new Thread(new Runnable() {
			public void run() {
				fetchJson();
			}
		}).start();

	}

	/**
	 * Only started, never bound; null means clients cannot bind.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Copies the URL, with a timestamp query, to localPath after deleting any old file; returns
	 * true only once the whole stream is written. A failure midway can leave a partial file, but
	 * the remembered URL is not updated, so the next run fetches again.
	 */
	private boolean fetchPushImage(String url, String localPath) {
		boolean issuccess = false;
		BufferedInputStream getit = null;
		BufferedOutputStream bout = null;

		try {
			getit = new BufferedInputStream(new URL(url
					+ "?" + System.currentTimeMillis()).openStream());

			File localFile = new File(localPath);
			if (localFile.exists() == true) {
				localFile.delete();
			}

			FileOutputStream saveit = new FileOutputStream(localPath);
			bout = new BufferedOutputStream(saveit, 8096);
			byte[] data = new byte[8096];
			// Reads in 8096-byte chunks until read returns -1 at end of stream.
			int bytesRead = getit.read(data, 0, 8096);
			while (bytesRead != -1) {
				bout.write(data, 0, bytesRead);
				bytesRead = getit.read(data, 0, 8096);
			}

			bout.close();
			getit.close();
			saveit.close();

			issuccess = true;
		} catch (Exception ex) {
			Log.i("ZZCS", " failed to fetch push image ******* " + ex);
		} finally {
			try {
				if (bout != null) bout.close();
			} catch (Exception e) {
			}
			try {
				if (getit != null) getit.close();
			} catch (Exception e) {
			}
		}

		return issuccess;
	}

	/**
	 * Holds the wake lock for the download; only a 15-second connect timeout is set, with no read
	 * timeout.
	 */
	private boolean downloadFile(String localPath, String remotePath) {
		boolean issuccess = false;

		if (keepScreenOn.isHeld() == false) {
			keepScreenOn.acquire();
		}

		HttpURLConnection connection = null;
		BufferedInputStream getit = null;
		BufferedOutputStream bout = null;
		try {
			URL url = new URL(remotePath);
			connection = (HttpURLConnection) url
					.openConnection();

			connection.setConnectTimeout(15000);
			getit = new BufferedInputStream(connection
					.getInputStream());

			Log.i("SYNC", " download file *********** " + localPath);

			File localFile = new File(localPath);
			if (localFile.exists() == true) {
				localFile.delete();
			}
			localFile.createNewFile();
			// Makes the file readable by all users, not just this app.
			localFile.setReadable(true, false);

			FileOutputStream saveit = new FileOutputStream(localPath);
			bout = new BufferedOutputStream(saveit, 8096);
			byte[] data = new byte[8096];
			int bytesRead = getit.read(data, 0, 8096);
			while (bytesRead != -1) {
				bout.write(data, 0, bytesRead);
				bytesRead = getit.read(data, 0, 8096);
			}

			if (keepScreenOn.isHeld()) {
				keepScreenOn.release();
			}

			bout.close();
			getit.close();
			saveit.close();

			issuccess = true;
		} catch (Exception ex) {
			if (keepScreenOn.isHeld()) {
				keepScreenOn.release();
			}
			ex.printStackTrace();
		} finally {
			try {
				if (bout != null) bout.close();
				if (getit != null) getit.close();
			} catch (Exception e) {
			}
			// Frees the connection whether the copy succeeded or not.
			if (connection != null) connection.disconnect();
		}

		return issuccess;
	}


	private void removeTmpFile(String path) {
		File tmp = new File(path);
		if (tmp.exists()) {
			tmp.delete();
		}
	}

	/**
	 * Checks that the Wi-Fi network reports available, not that it is connected.
	 */
	public boolean isWifiConnected() {
		ConnectivityManager cm = (ConnectivityManager) GameService.this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = cm
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiInfo != null) {
			return wifiInfo.isAvailable();
		}
		return false;
	}
}
