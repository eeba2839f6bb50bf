package info.selnorex.appcenter;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import info.selnorex.GameConfig;
import info.selnorex.engineinterface.GameEngineUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads queued apps one after another. Screens bind it and talk through the messenger that
 * DownloadQueueBinder.getMessenger() gives: 101 (obj apkid, replyTo) asks for that app's reports,
 * 102 stops them. Reports: 201 progress of the app's package (arg1 percent), 202 done, 105 progress
 * of an engine download (arg1 percent), 106 failed. A finished app is marked installed in the
 * DbHandler: an apk package is handed to the installer, a game package is unpacked into the game's
 * folder (GameConfig.getDefaultZZCSDir), where the emulator screens read it.
 */
public class DownloadQueueService extends Service {

	private static final String TAG = "DOWNLOAD";

	public static final int MSG_REGISTER = 101;
	public static final int MSG_UNREGISTER = 102;
	public static final int MSG_PROGRESS = 201;
	public static final int MSG_COMPLETE = 202;
	public static final int MSG_ENGINE_PROGRESS = 105;
	public static final int MSG_FAILED = 106;

	/** The screen that asked for each app's reports. */
	private final HashMap<String, Messenger> mClients = new HashMap<String, Messenger>();
	/** Apps queued or downloading, with their progress in percent. */
	private final HashMap<String, Integer> mQueued = new HashMap<String, Integer>();

	private final ExecutorService mQueue = Executors.newSingleThreadExecutor();
	private DbHandler db;

	private final Messenger mMessenger = new Messenger(new IncomingHandler());
	private final DownloadQueueBinder mBinder = new DownloadQueueBinder();

	public class DownloadQueueBinder extends Binder {
		public Messenger getMessenger() {
			return mMessenger;
		}
	}

	private class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			String apkid = (String) msg.obj;
			switch (msg.what) {
			case MSG_REGISTER:
				synchronized (mClients) {
					mClients.put(apkid, msg.replyTo);
				}
				Integer progress;
				synchronized (mQueued) {
					progress = mQueued.get(apkid);
				}
				if (progress != null) {
					send(apkid, MSG_PROGRESS, progress);
				}
				break;
			case MSG_UNREGISTER:
				synchronized (mClients) {
					if (mClients.get(apkid) == msg.replyTo) {
						mClients.remove(apkid);
					}
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		db = new DbHandler(this);
		BaseManagement.downloadQueueService = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		if (BaseManagement.downloadQueueService == this) {
			BaseManagement.downloadQueueService = null;
		}
		mQueue.shutdown();
		super.onDestroy();
	}

	/**
	 * Queues the app's package. An app already queued is not queued again; without update an app
	 * already installed is not fetched again.
	 */
	public void queueDownload(final String apkid, final int vercode, boolean update) {
		final ApkNode node = db.getApkNode(apkid);
		if (node == null) {
			send(apkid, MSG_FAILED, 0);
			return;
		}
		if (!update && node.status == AppConfig.PKGSTATUS_INSTALLED) {
			send(apkid, MSG_COMPLETE, 100);
			return;
		}
		synchronized (mQueued) {
			if (mQueued.containsKey(apkid)) {
				return;
			}
			mQueued.put(apkid, 0);
		}
		// keeps the service alive when the screens unbind before the queue is done
		startService(new Intent(this, DownloadQueueService.class));
		send(apkid, MSG_PROGRESS, 0);
		mQueue.execute(new Runnable() {
			public void run() {
				boolean done = download(node, vercode);
				boolean empty;
				synchronized (mQueued) {
					mQueued.remove(apkid);
					empty = mQueued.isEmpty();
				}
				send(apkid, done ? MSG_COMPLETE : MSG_FAILED, done ? 100 : 0);
				if (empty) {
					// the service stays while screens are bound to it
					stopSelf();
				}
			}
		});
	}

	private boolean download(final ApkNode node, int vercode) {
		String dir = GameConfig.getDefaultZZCSDirPath();
		GameConfig.ensureDir(dir);
		File tmp = new File(dir + node.apkid + (node.pkgtype == AppConfig.PKGTYPE_APK ? ".apk" : ".zip"));
		try {
			fetch(node.path, tmp, node.size, new Progress() {
				public void onProgress(int percent) {
					synchronized (mQueued) {
						mQueued.put(node.apkid, percent);
					}
					send(node.apkid, MSG_PROGRESS, percent);
				}
			});
			if (node.pkgtype == AppConfig.PKGTYPE_APK) {
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(Uri.fromFile(tmp), "application/vnd.android.package-archive");
				install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(install);
			} else {
				String gameDir = GameConfig.getDefaultZZCSDir(node.apkid);
				GameConfig.ensureDir(gameDir);
				unzip(tmp, new File(gameDir));
				tmp.delete();
			}
			db.setInstalled(node.apkid, vercode);
			return true;
		} catch (Exception e) {
			Log.i(TAG, " download failed ************ " + node.apkid + " " + e);
			tmp.delete();
			return false;
		}
	}

	/**
	 * Downloads the engine of this package type that the game engine names, reporting 105 to the
	 * screens, and installs it through the engine.
	 */
	public void startDownloadEngine(int pkgtype) throws Exception {
		Object engine = GameEngineUtil.mGameEngine;
		String remote = (String) GameEngineUtil.mGetEngineRemotePath.invoke(engine, pkgtype);
		String local = (String) GameEngineUtil.mGetEngineLocalpath.invoke(engine, pkgtype);
		int size = (Integer) GameEngineUtil.mGetEngineSize.invoke(engine, pkgtype);
		File file = new File(local);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try {
			fetch(remote, file, size, new Progress() {
				public void onProgress(int percent) {
					sendAll(MSG_ENGINE_PROGRESS, percent);
				}
			});
			GameEngineUtil.mInstallEngine.invoke(engine, pkgtype);
		} catch (Exception e) {
			sendAll(MSG_FAILED, 0);
			throw e;
		}
		sendAll(MSG_ENGINE_PROGRESS, 100);
	}

	private interface Progress {
		void onProgress(int percent);
	}

	/** Copies the URL into the file; the length comes from the answer, else from sizeHint. */
	private void fetch(String url, File file, int sizeHint, Progress progress) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		AppUtils.setHttpHeader(this, con);
		con.setConnectTimeout(15000);
		if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
			con.disconnect();
			throw new IOException("HTTP " + con.getResponseCode() + " for " + url);
		}
		long total = con.getContentLength() > 0 ? con.getContentLength() : sizeHint;
		InputStream in = new BufferedInputStream(con.getInputStream());
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buf = new byte[8192];
			long got = 0;
			int last = -1;
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				got += n;
				int percent = total > 0 ? (int) Math.min(100, got * 100 / total) : 0;
				if (percent != last) {
					last = percent;
					progress.onProgress(percent);
				}
			}
		} finally {
			out.close();
			in.close();
			con.disconnect();
		}
	}

	/** Unpacks the archive into dir. */
	private static void unzip(File zip, File dir) throws IOException {
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new java.io.FileInputStream(zip)));
		try {
			ZipEntry ze;
			byte[] buf = new byte[8192];
			while ((ze = zis.getNextEntry()) != null) {
				File out = new File(dir, ze.getName());
				if (ze.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(out);
				try {
					int n;
					while ((n = zis.read(buf)) != -1) {
						os.write(buf, 0, n);
					}
				} finally {
					os.close();
				}
			}
		} finally {
			zis.close();
		}
	}

	private void send(String apkid, int what, int arg1) {
		Messenger client;
		synchronized (mClients) {
			client = mClients.get(apkid);
		}
		if (client != null) {
			try {
				client.send(Message.obtain(null, what, arg1, 0, apkid));
			} catch (RemoteException e) {
				synchronized (mClients) {
					mClients.remove(apkid);
				}
			}
		}
	}

	private void sendAll(int what, int arg1) {
		String[] ids;
		synchronized (mClients) {
			ids = mClients.keySet().toArray(new String[0]);
		}
		for (String id : ids) {
			send(id, what, arg1);
		}
	}
}
