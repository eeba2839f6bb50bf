/*
 * Shows the detail screen for one catalog entry. It loads the entry from DbHandler by the apk_id
 * intent extra, fills in the name, type, size and rating views, and binds to DownloadQueueService
 * so that progress messages for that id arrive through a Messenger. A background GetScreenShots
 * thread fetches a JSON listing that holds the description and screenshot names, downloads missing
 * images into the entry's directory, and posts to two Handlers that update the views on the main
 * thread. The worker writes screenshotImages and mDescription, and the handlers read them. The
 * confirm button either launches the game through runApp, which picks a launcher activity, the
 * flash player or the emulator activity by pkgtype, or it queues a download that finish later
 * reports as RESULT_OK.
 */
package info.selnorex.appcenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvalin.flash.FlashPlayerActivity;
import com.quaratix.slammasters.R;
import com.umeng.analytics.MobclickAgent;

import info.selnorex.GameConfig;
import info.selnorex.ads.InsAdvActivity;
import info.selnorex.appcenter.utils.ImageAdapter;
import info.selnorex.appcenter.webservices.taste.EnumUserTaste;
import info.selnorex.engineinterface.GameEngineUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ApkInfo extends Activity {

	private static final String TAG = "AppCenter-ApkInfo";

	private static int headers = 2;

	private Intent apkinfo = null;

	private DbHandler db;

	private Context mctx = null;

	private String apk_id;

	/**
	 * Empty intent, passed as the result data in finish only when downloadQueued is true.
	 */
	private Intent mDownloadStartIntent = null;

	/**
	 * Set by the confirm button before queueing and cleared again if queueDownload throws, so
	 * finish reports RESULT_OK only for a queueing call that did not throw.
	 */
	private boolean downloadQueued = false;

	/**
	 * Filled by the GetScreenShots thread and read by ScreenShotsUpdate after its message arrives.
	 * It stays null when the request fails or the listing is empty, and slots for skipped or
	 * undecodable images stay null.
	 */
	private Drawable screenshotImages[] = null;
	private TextView noscreens = null;
	private LinkedList<ImageView> screens = null;
	private CoverFlow galleryView = null;
	private TextView mDescTextView = null;
	private String apk_name_str = null;
	public RelativeLayout mFrame;
	private ApkNode mApkNode;
	/**
	 * Copied from the database node in onCreate and refreshed by updateConfirmButton; it picks
	 * both the button image and what a click does.
	 */
	private int status;
	private int vercode;
	public ImageButton mConfirmButton;
	public ProgressBar mProgress;
	/**
	 * The placeholder text stays here if the worker fails before reading "desc", and
	 * ScreenShotsUpdate then shows it.
	 */
	public String mDescription = " Getting Description ...";

	/**
	 * Polled by downloadFile once per buffer chunk, so setting it in onDestroy stops an image
	 * download partway through.
	 */
	private boolean cancelDownload = false;

	/**
	 * Saved before the engine dialog is shown, so the thread started from its Yes button reads the
	 * package type of the game that asked for it.
	 */
	private int mDownloadingEngineType = 0;
	private boolean mIsBound = false;
	private Messenger mServiceMessenger;
	private final Handler mMessageHandler = new MessageHandler();

	/**
	 * Sent as replyTo in the register and unregister messages, so service replies reach
	 * MessageHandler on the main thread where these fields are created.
	 */
	final Messenger mMessenger = new Messenger(mMessageHandler);

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder serviceBinder) {
			// The cast only works with the in-process binder that DownloadQueueService returns;
			// any other binder throws ClassCastException here.
			mServiceMessenger = ((DownloadQueueService.DownloadQueueBinder) serviceBinder)
					.getMessenger();
			Log.d("DOWNLOAD", "get messenger ******************  ");

			try {
				// ask the service to report progress for this app
				Message msg = Message.obtain(null, DownloadQueueService.MSG_REGISTER);
				// bindService runs in onCreate before apk_id is read, but this callback is
				// delivered later on the main thread, after onCreate has set apk_id.
				msg.obj = apk_id;
				msg.replyTo = mMessenger;
				mServiceMessenger.send(msg);
			} catch (RemoteException e) {

			}

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mServiceMessenger = null;
		}

	};

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public void onDestroy() {
		// Set before unbinding so that a screenshot download still running on the worker thread
		// stops and deletes its partial file.
		cancelDownload = true;
		unBindService();
		super.onDestroy();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		bindService();
		this.mctx = this;
		apkinfo = this.getIntent();
		db = new DbHandler(this);

		setContentView(R.layout.apk_info);

		mFrame = (RelativeLayout) findViewById(R.id.frame);
		galleryView = (CoverFlow) findViewById(R.id.galleryScreens);

		updateScreenshots = new ScreenShotsUpdate(mFrame);
		updateDesc = new DescriptionUpdate();

		this.screens = new LinkedList<ImageView>();

		noscreens = (TextView) mFrame.findViewById(R.id.noscreens);

		mDownloadStartIntent = new Intent();

		apk_id = apkinfo.getStringExtra("apk_id");
		// Status and size come from the database row, not from the intent extras.
		mApkNode = db.getApkNode(apk_id);

		pkgtype = apkinfo.getIntExtra("pkgtype", 0);// 0:native apk 1: mame rom
													// 2: nes rom 3: snes rom

		ctgtype = apkinfo.getIntExtra("ctgtype", 0);

		status = mApkNode.status;

		apkinfo.getStringExtra("icon");

		apk_name_str = apkinfo.getStringExtra("name");

		apkinfo.getStringExtra("about");
		// A missing rating extra shows as 5 stars.
		float apk_rat = apkinfo.getFloatExtra("rat", 5.0f);
		vercode = apkinfo.getIntExtra("vercode", 0);

		/** TextView SetUp */
		TextView apk_name = (TextView) findViewById(R.id.app_name);
		apk_name.setText(apk_name_str);

		// The two checks run in order, so a 35-character name is first set to size 20 and then to
		// 16, and a 25-character name ends at 20.
		if (apk_name_str.length() > 20)
			apk_name.setTextSize(20);

		if (apk_name_str.length() > 30)
			apk_name.setTextSize(16);

		TextView apk_type = (TextView) findViewById(R.id.gametype);
		String gametype = "UNKNOWN";
		// Only these five types get a label; any other pkgtype, including the native APK and flash
		// types, shows "UNKNOWN".
		switch (pkgtype) {
		case AppConfig.PKGTYPE_MAME:
			gametype = "MAME";
			break;
		case AppConfig.PKGTYPE_NES:
			gametype = "NES";
			break;
		case AppConfig.PKGTYPE_SNES:
			gametype = "SNES";
			break;
		case AppConfig.PKGTYPE_MD:
			gametype = "MD";
			break;
		case AppConfig.PKGTYPE_GBA:
			gametype = "GBA";
			break;
		}
		apk_type.setText("Game Type: " + gametype);

		TextView apk_sizeDesc = (TextView) findViewById(R.id.sizedesc);
		// The size is divided by 1024 and truncated, so 1500 shows as "1KB" and anything under
		// 1024 shows as "0KB".
		apk_sizeDesc.setText("Size: " + (int) (mApkNode.size / 1024.0f) + "KB");

		mDescTextView = (TextView) mFrame.findViewById(R.id.descript);
		String desc_parsed = getString(R.string.downloadingDesc);
		mDescTextView.setText(desc_parsed);

		/** RatingBar SetUp */
		RatingBar apk_rat_n = (RatingBar) findViewById(R.id.rating);
		apk_rat_n.setRating(apk_rat);

		ImageButton back;

		back = (ImageButton) this.findViewById(R.id.appinfo_back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ApkInfo.this.finish();
			}
		});

		mConfirmButton = (ImageButton) this.findViewById(R.id.downloadandplay);

		// Any status other than NOTINSTALL shows the play image. The click handler below decides
		// separately, by comparing the status with INSTALLED.
		if (status == AppConfig.PKGSTATUS_NOTINSTALL) {
			mConfirmButton
					.setBackgroundDrawable(getResources()
							.getDrawable(
									R.drawable.appinfo_bottombar_btn_download));

		} else
			mConfirmButton.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.appinfo_bottombar_btn_play));

		mConfirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only status 1 launches. Any other status queues a download and sets downloadQueued so
				// finish() reports RESULT_OK; a queueing error clears it and says so.
				if (status == AppConfig.PKGSTATUS_INSTALLED) {
					MobclickAgent.onEvent(ApkInfo.this, "ZzcsAppLaunch",
							"fromAppInfo");
					runApp(mApkNode);
				} else {
					downloadQueued = true;
					try {
						// Queued with the version code from the intent extra, not the one stored
						// in the node.
						BaseManagement.queueDownload(apk_id, vercode, false);
					} catch (Exception ex) {
						downloadQueued = false;
						Toast.makeText(ApkInfo.this, "The download could not be queued.", Toast.LENGTH_SHORT).show();
					}

				}
			}
		});
		mProgress = (ProgressBar) findViewById(R.id.downloadingProgress);

		// The thread is not kept, and it reports back only through updateDesc and
		// updateScreenshots.
		new GetScreenShots(String.valueOf(vercode)).start();
	}

	private void updateConfirmButton() {
		// Re-read from the database because the service changes the stored status when a download
		// completes; the local status field would otherwise be stale.
		mApkNode = db.getApkNode(apk_id);
		status = mApkNode.status;
		if (status == AppConfig.PKGSTATUS_NOTINSTALL) {
			mConfirmButton
					.setBackgroundDrawable(getResources()
							.getDrawable(
									R.drawable.appinfo_bottombar_btn_download));

		} else
			mConfirmButton.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.appinfo_bottombar_btn_play));
	}

	/**
	 * Launches an installed entry. It first asks the game engine, through reflection, whether the
	 * engine must be updated, and stops with a dialog if so. Otherwise it writes the game into
	 * GameConfig and starts the activity for its package type.
	 */
	private void runApp(ApkNode node) {
		/******************************************************
		 * This function start the game by game type
		 ******************************************************/
		String pkg_id = node.apkid;

		if (node.status == AppConfig.PKGSTATUS_NOTINSTALL) {
			Toast.makeText(this, "App is not installed yet.", Toast.LENGTH_SHORT)
					.show();

		} else {

			try {
				// mNeedUpdateEngineLib is invoked reflectively on mGameEngine with the package
				// type. Any exception from this call is only printed, and the launch then goes on
				// as if no update were needed.
				boolean needUpdate = (Boolean) GameEngineUtil.mNeedUpdateEngineLib
						.invoke(GameEngineUtil.mGameEngine, node.pkgtype);
				if (needUpdate) {
					mDownloadingEngineType = node.pkgtype;
					// Returning after show means the game never launches in this path. Yes starts
					// the engine download on a new thread, and No only closes the dialog.
					AlertDialog alrt = new AlertDialog.Builder(mctx).create();
					alrt.setMessage("This game needs a new engine to run , do you want to update now?");
					alrt.setButton(getText(R.string.dialog_yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									(new Thread() {
										public void run() {
											super.run();
											try {
												BaseManagement.downloadQueueService
														.startDownloadEngine(mDownloadingEngineType);
											} catch (Exception ex) {
												Log.i("ZZCS",
														" update engine fail ****** "
																+ ex);
											}
										}
									}).start();

								}

							});
					alrt.setButton2(getText(R.string.dialog_no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					alrt.show();
					return;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// These static fields are written before any launch branch, so they hold this game
			// even when a branch below ends up starting nothing.
			GameConfig.mGameName = node.name;
			GameConfig.mType = node.pkgtype;
			GameConfig.mRomName = node.romname;

			GameConfig.mRunningGameApkId = node.apkid;
			GameConfig.mAppStartWay = 1;

			// For native apps, the launcher intent is narrowed to the package and the class of the
			// first launcher activity is taken. A NameNotFoundException for an uninstalled package
			// is silently ignored.
			if (node.pkgtype == AppConfig.PKGTYPE_APK) {// Android Apk
				try {
					PackageManager mPm = this.getApplicationContext()
							.getPackageManager();
					PackageInfo pkginfo = mPm.getPackageInfo(pkg_id, 0);
					if (pkginfo != null) {
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
						intent.setPackage(pkg_id);
						intent.setClassName(pkg_id,
								mPm.queryIntentActivities(intent, 0).get(0).activityInfo.name);
						intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
								| Intent.FLAG_ACTIVITY_NEW_TASK);

						startActivity(intent);
					}

				} catch (PackageManager.NameNotFoundException e) {

				}
			} else if (node.pkgtype == AppConfig.PKGTYPE_FLASH) {
				// Any failure looking up the flash player package, not just a missing package,
				// leaves this false and shows the install prompt.
				boolean flashInstalled = false;

				try {
					PackageInfo pkginfo = this.getPackageManager()
							.getPackageInfo("com.adobe.flashplayer", 0);
					if (pkginfo != null)
						flashInstalled = true;
				} catch (Exception ex) {

				}

				if (!flashInstalled) {
					AlertDialog alrt = new AlertDialog.Builder(this).create();
					alrt.setMessage("Please install adobe flash player to start this game.");
					alrt.setButton("Okay",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					alrt.show();

				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClass(this, FlashPlayerActivity.class);

					intent.putExtra("apkid", node.apkid);
					startActivity(intent);
				}

			} else {
				// emulator game

				Log.i("ZZCS", "run nes game ********** " + node.apkid);
				
				try {
					// All other package types go through InsAdvActivity, which receives the type,
					// ROM name and id as extras.
					Intent intent = new Intent(this, InsAdvActivity.class);

					intent.putExtra("pkgtype", node.pkgtype);
					intent.putExtra("romname", node.romname);
					intent.putExtra("apkid", node.apkid);
					startActivity(intent);
				} catch (Exception ex) {
					Log.i("ZZCS", " run nes exception ********************** "
							+ ex);
				}

			}

		}
	}

	/**
	 * Invoked when user clicked on a image view.
	 * 
	 * @param v
	 */
	public void screenshotClick(View v) {
		final Dialog dialog = new Dialog(mctx);

		dialog.setContentView(R.layout.screenshoot);
		dialog.setTitle(apk_name_str);

		ImageView image = (ImageView) dialog.findViewById(R.id.image);
		ImageView clicked = (ImageView) v;
		image.setImageDrawable(clicked.getDrawable());

		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Also runs for the back button, so leaving the screen by either path returns RESULT_OK once a
	 * download has been queued, and the default result otherwise.
	 */
	public void finish() {
		// setResult 必须在 finish 之前。

		if (downloadQueued) {
			setResult(RESULT_OK, mDownloadStartIntent);
		}
		super.finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Both handlers are created in onCreate on the main thread, so their handleMessage runs there
	 * even though GetScreenShots sends from its own thread.
	 */
	private Handler updateScreenshots;
	private Handler updateDesc;
	private int pkgtype;

	private int ctgtype;

	/**
	 * Updates the UI after screenshots were downloaded.
	 * 
	 */
	private class ScreenShotsUpdate extends Handler {
		private RelativeLayout header;

		public ScreenShotsUpdate(RelativeLayout header) {
			this.header = header;
		}

		/**
		 * Hides the spinner, then fills the gallery when screenshotImages was created, or shows the
		 * no-screenshots text when it was not.
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			/** Progress Bar Management */
			ProgressBar pd = (ProgressBar) header.findViewById(R.id.pscreens);
			pd.setVisibility(View.GONE);
			// Counts the ImageViews added to screens; only that list is capped at five, and the
			// adapter below still receives the whole array.
			int i = 0;
			if (screenshotImages != null) {
				noscreens.setVisibility(View.GONE);
				for (Drawable pic : screenshotImages) {
					screens.add(new ImageView(ApkInfo.this));
					screens.getLast().setImageDrawable(pic);

					/** At most five screens */
					if (++i >= 5) {
						break;
					}
				}

				galleryView.setAdapter(new ImageAdapter(ApkInfo.this,
						screenshotImages, apk_name_str));
				galleryView
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View v, int position, long id) {
								final Dialog dialog = new Dialog(mctx);

								dialog.setContentView(R.layout.screenshoot);
								dialog.setTitle(apk_name_str);

								ImageView image = (ImageView) dialog
										.findViewById(R.id.image);
								ImageView clicked = (ImageView) v;
								image.setImageDrawable(clicked.getDrawable());

								image.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});

								dialog.setCanceledOnTouchOutside(true);
								dialog.show();
							}
						});

				galleryView.setVisibility(View.VISIBLE);
			} else {
				noscreens.setVisibility(View.VISIBLE);
				noscreens.setText("No screenshots available.");
			}
			// Repeats what DescriptionUpdate does, with whatever mDescription holds at this point,
			// including the initial placeholder if the request failed before "desc" was read.
			mDescTextView.setText(mDescription);

		}

	}

	private class DescriptionUpdate extends Handler {
		public DescriptionUpdate() {

		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			mDescTextView.setText(mDescription);
		}
	}

	/**
	 * Thread that downloads the screenshots. After all downloads complete or
	 * are interrupted in a cancel call updateScreenshots handler is called.
	 * 
	 */
	class GetScreenShots extends Thread {
		private String version;
		/**
		 * Set by cancel. The download loop checks it once per image, and the finally block uses it
		 * to skip the UI update after a cancel.
		 */
		private AtomicBoolean canceled;

		public GetScreenShots(String version) {
			this.version = version;
			this.canceled = new AtomicBoolean(false);
		}

		@Override
		public void run() {
			try {

				HttpResponse response_ws;

				// The listing is requested per app id and version code.
				String fetch_imgs = "http://appcenter.example/client/1/screens/"
						+ ApkInfo.this.apk_id + "/" + this.version + "/json";

				// The entry's directory is created before any screenshot is written into it.
				GameConfig.ensureDir(GameConfig.getDefaultZZCSDir(ApkInfo.this.apk_id));

				Log.d(TAG, "Get img from: " + fetch_imgs);

				response_ws = NetworkApis.imgWsGet(fetch_imgs);

				Log.i("ZZCS", " get res *********** "
						+ response_ws.getStatusLine().getStatusCode());

				if (response_ws != null) {
					if (response_ws.getStatusLine().getStatusCode() == 200) {
						// The body is read into a string once, and the entity is then consumed to
						// release the connection.
						String json_str = EntityUtils.toString(response_ws
								.getEntity());
						response_ws.getEntity().consumeContent();

						Log.d(TAG, "Resp: " + json_str);

						JSONObject json_resp = new JSONObject(json_str);

						// from response get urlbase of images
						String urlbase = json_resp.getString("urlbase");

						// from response get a list of images
						JSONArray listing = json_resp.getJSONArray("listing");

						try {
							// A response without "desc" still shows screenshots, with the
							// failgetdesc string as the description.
							mDescription = json_resp.getString("desc");
						} catch (Exception ex) {
							mDescription = getString(R.string.failgetdesc);
						}

						// Posted before any image download, so the description appears without
						// waiting for the screenshots.
						updateDesc.sendEmptyMessage(0);

						// An empty listing leaves screenshotImages null, which the handler treats as no
						// screenshots.
						if (listing.length() > 0) {
							screenshotImages = new Drawable[listing.length()];
						}

						// Array indexes follow listing indexes, so a skipped entry leaves a null
						// hole instead of shifting later images.
						for (int index = 0; index < listing.length(); index++) {

							// The exception thrown here is caught by the outer catch, and because
							// canceled is true the finally block sends nothing.
							if (canceled.get()) {
								throw new CancelledScreenShots();
							}
							
							// A listing entry that is not a string throws ClassCastException and
							// ends the loop; images already decoded are kept and the handler still
							// runs.
							String name = (String) listing.get(index);
							String urlPath = urlbase
									+ name;
							String baseDir = GameConfig.getDefaultZZCSDir(ApkInfo.this.apk_id);
							// The base directory and name are joined by plain concatenation.
							String localPath = baseDir + name;

							File localFile = new File(localPath);

							// A name that resolves outside the base directory, such as one
							// containing "../", is skipped and its slot stays null.
							if (!isInsideDir(new File(baseDir), localFile)) {
								Log.i("ZZCS", " skip screenshot outside app dir: " + name);
								continue;
							}

							// An existing file is reused as a cache. downloadFile deletes partial
							// files, so a file found here was written by a download that did not
							// fail.
							if (!localFile.exists())
								downloadFile(localPath, urlPath);

							// createFromPath returns null when the file cannot be decoded, which
							// leaves a null slot.
							screenshotImages[index] = Drawable.createFromPath(localPath);

						}
					}

				}

			} catch (Exception e) {
				// Any failure, such as network, JSON or IO, is only logged, and the finally block
				// still posts the screenshot update, so the spinner is hidden.
				Log.i("ZZCS", " exception e **************** " + e);
			} finally {
				if (!canceled.get()) {
					updateScreenshots.sendEmptyMessage(0);
				}
			}
		}

		public void cancel() {
			canceled.set(true);
		}

		class CancelledScreenShots extends Exception {

		}
	}

	/**
	 * Holds a user taste value, starting at NOTEVALUATED, together with a counter of operating
	 * threads.
	 */
	public class WrapperUserTaste {
		private EnumUserTaste userTaste;
		private int operatingThreads;

		public WrapperUserTaste() {
			super();
			this.userTaste = EnumUserTaste.NOTEVALUATED;
			this.operatingThreads = 0;
		}

		public EnumUserTaste getValue() {
			return userTaste;
		}

		public void setValue(EnumUserTaste userTaste) {
			this.userTaste = userTaste;
		}

		public void incOperatingThreads() {
			this.operatingThreads++;
		}

		/**
		 * The counter never drops below zero, because a decrement at zero is skipped.
		 */
		public void decOperatingThreads() {
			if (this.operatingThreads != 0)
				this.operatingThreads--;
		}

		public int getOperatingThreads() {
			return this.operatingThreads;
		}
	}

	/**
	 * Both paths are made canonical, which resolves ".." and symbolic links. A separator is
	 * appended to the base so that "/x/app" does not match a sibling such as "/x/app2/a". Example:
	 * base "/x/app" and file "/x/app/../b" give "/x/b", which does not start with "/x/app/", so
	 * the result is false.
	 */
	private static boolean isInsideDir(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Returns true only when the whole stream was written. If cancelDownload is seen, the streams
	 * are closed, the partial file is deleted and false is returned; any exception does the
	 * same.
	 */
	private boolean downloadFile(String localPath, String remotePath) {
		boolean result = false;
		BufferedInputStream in = null;
		BufferedOutputStream out = null;

		try {
			in = new BufferedInputStream(new URL(
					remotePath).openStream());

			Log.i("SYNC", " download file *********** " + localPath);

			File file = new File(localPath);

			// An existing file is deleted and recreated so that writing starts from an empty file.
			if (file.exists())
				file.delete();

			file.createNewFile();

			FileOutputStream fileOut = new FileOutputStream(localPath);
			// Reads and writes move in chunks of up to 8096 bytes.
			out = new BufferedOutputStream(fileOut, 8096);
			byte data[] = new byte[8096];
			int count;

			count = in.read(data, 0, 8096);

			while (count != -1) {

				// Checked after each read, so a cancel takes effect within one chunk.
				if (cancelDownload) {

					out.close();
					in.close();
					fileOut.close();

					File partialFile = new File(localPath);
					Log.i("SYNC", " cancel download img ********** " + localPath);

					if (partialFile.exists()) {

						partialFile.delete();

					}

					return result;
				}

				out.write(data, 0, count);

				count = in.read(data, 0, 8096);

			}

			// result becomes true only after every chunk is written and the streams are closed
			// without error.
			out.close();
			in.close();
			fileOut.close();

			result = true;

		} catch (Exception e) {
			e.printStackTrace();
			try {
				// A failure in one close is swallowed, so the partial-file delete below still
				// runs.
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e2) {
			}
			// a partial file would be taken for the screenshot next time, as it exists
			new File(localPath).delete();
		}

		return result;
	}

	private void bindService() {
		// BIND_AUTO_CREATE starts the service if it is not running. mIsBound is set right away,
		// before the connection callback arrives.
		bindService(new Intent(ApkInfo.this, DownloadQueueService.class),
				serviceConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	private void unBindService() {
		if (mIsBound) {
			// Unregistering is only possible once onServiceConnected has supplied the messenger;
			// if the connection never completed, only the unbind below runs.
			if (mServiceMessenger != null) {
				try {
					// tell the service to stop reporting progress for this app
					Message msg = Message.obtain(null, DownloadQueueService.MSG_UNREGISTER);
					msg.obj = apk_id;
					msg.replyTo = mMessenger;
					mServiceMessenger.send(msg);
				} catch (RemoteException e) {

				}
			}

			unbindService(serviceConnection);
			mIsBound = false;
		}
	}

	/**
	 * Applies service messages to the progress bar. Download and engine progress share one bar,
	 * with the percentage in arg1. Completion hides the bar and refreshes the button from the
	 * database, failure only hides it, and other message codes are ignored.
	 */
	private final class MessageHandler extends Handler {
		public void handleMessage(Message msg) {
			Log.i("DOWNLOAD", " client receive msg");

			switch (msg.what) {
			case DownloadQueueService.MSG_PROGRESS: {
				int progress = msg.arg1;
				mProgress.setProgress(progress);
				mProgress.setVisibility(View.VISIBLE);

				Log.i("DOWNLOAD", " client receive msg downloading ************ "
						+ progress);
				break;
			}

			case DownloadQueueService.MSG_COMPLETE: {
				mProgress.setVisibility(View.INVISIBLE);
				Log.i("DOWNLOAD",
						" client receive msg download complete ************ ");

				// The service has updated the stored status, so the button image and the click
				// action switch to play here.
				updateConfirmButton();

				break;
			}

			case DownloadQueueService.MSG_ENGINE_PROGRESS: {
				int engineProgress = msg.arg1;
				mProgress.setProgress(engineProgress);
				mProgress.setVisibility(View.VISIBLE);

				Log.i("DOWNLOAD",
						" client receive msg ftp current progress ********** "
								+ engineProgress);
				break;
			}

			case DownloadQueueService.MSG_FAILED: {

				mProgress.setVisibility(View.INVISIBLE);

				Log.i("DOWNLOAD",
						" client receive msg download failed ****************");
				break;
			}

			}
		}
	}

}
