/*
 * Prepares and launches one bundled emulator or Flash game. onCreate checks that external storage
 * is writable, counts runs, reads the bundled config.xml and remote online parameters, and may
 * redirect straight to AppCenter. Otherwise it shows the entry screen and runs
 * LoadingResourceTask, which copies the engine jar, the native library and the ROM, config and
 * core for the configured game type behind a progress dialog. At the same time, background threads
 * fetch a JSON version config and a suggest-game XML and post their results through mHandler: the
 * first relabels the more-games button, the second fills a list of at most two recommendations.
 * Fields such as enterHappyBay and mSuggestGameURL are written from those threads and read on the
 * UI thread, and counters and one-time flags persist in the "appcenter_prefs" preferences.
 */
package info.selnorex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renvalin.flash.Constants;
import com.renvalin.flash.FlashConfig;
import com.renvalin.flash.FlashPlayerActivity;
import com.renvalin.flash.SwfUtil;
import com.renvalin.flash.util.SWFInfo;
import com.renvalin.flashinputs.FlashEngineConfig;
import com.quaratix.slammasters.R;
import com.umeng.analytics.MobclickAgent;

import info.selnorex.ads.InsAdvActivity;
import info.selnorex.appcenter.AppCenter;
import info.selnorex.appcenter.AppUtils;
import info.selnorex.appcenter.AsyncImageLoader;
import info.selnorex.appcenter.NetworkApis;
import info.selnorex.appcenter.RemoteImageView;
import info.selnorex.engineinterface.GameEngineUtil;
import info.selnorex.settings.EmulatorSettings;
import info.selnorex.tools.config.ZzcsConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GameEntryActivity extends Activity {

	/**
	 * Set from the GameType tag of config.xml; copyAssetsToZZCSDir dispatches on it (1 MAME, 2
	 * NES, 3 SNES, 4 Flash, 5 MD, 6 GBA) and runApp treats 4 as Flash.
	 */
	private int mGameType;

	/**
	 * Initially from the ControllerType tag, then replaced by the remote controllerType whenever
	 * that parses to something other than -1.
	 */
	private int mControllerType;

	/**
	 * Base ROM name without extension; each copy routine appends ".zip", ".nes" or ".gba" for both
	 * the asset name and the target file.
	 */
	private String mRomName;

	/**
	 * Selects the per-game folders built by FlashConfig.getPath and GameConfig.getDefaultZZCSDir,
	 * so it must be parsed before checkFolder or any copy runs.
	 */
	private String mApkId;

	private String mGameName;

	/**
	 * Inserted before the package name in the path that fetchJson requests.
	 */
	public static final String JSON_PREFIX = "simulators.";

	/**
	 * Base of the version-config request; fetchJson appends the prefix, package name and
	 * versionCode, each followed by a slash.
	 */
	public static final String WEB_SERVICE_PKG_INFO = "http://config.example/client/1/config";

	private static final String XML_ENCODING = "UTF-8";

	/**
	 * Root for the default suggest XML and for every suggest icon URL built in the adapter.
	 */
	public String SUGGESTGAME_ROOT = "http://suggest.example/suggest/";

	/**
	 * Instance initializers run in textual order, so SUGGESTGAME_ROOT is already set when this
	 * concatenation runs; moving the declarations would change the result.
	 */
	public String CATEGORY_SUGGESTGAME_URL = SUGGESTGAME_ROOT + "suggest.xml";

	/**
	 * Evaluated once when the activity object is constructed; onCreate refuses to continue when
	 * this path is missing or not writable.
	 */
	private final String SDCARD = Environment.getExternalStorageDirectory()
			.getPath();

	/**
	 * Private "appcenter_prefs" file holding runcount, installdate, lastruntime,
	 * HappyBayLaunchedAlready, init_<versionCode>, enginever_* and the engine jar keys.
	 */
	private SharedPreferences sPref;

	/**
	 * A single editor shared by every method, so a put is saved only when some later commit on
	 * this editor runs.
	 */
	private SharedPreferences.Editor prefEdit;

	private LayoutInflater mInflater;

	/**
	 * True when remote rules (link switch plus run count, or the install-date window) allow it;
	 * fetchJson later overwrites it from the version JSON. When true, more-games opens AppCenter.
	 */
	public boolean enterHappyBay = false;

	/**
	 * Cleared only when the remote "openMoreGameList" value is "off"; clickMoreGames then opens
	 * mMoreLink in a viewer instead of MoreGameActivity.
	 */
	public boolean openMoreGameList = true;

	/**
	 * Set once getPackageInfo finds the Flash player package; otherwise the download prompt is
	 * shown.
	 */
	private boolean mFlashInstalled = false;

	/**
	 * True only while releaseSwf runs on the loading thread; runApp does not start the Flash
	 * player during that window.
	 */
	private boolean mReleasing = false;

	private Context mCtx;

	private Button mMore;

	private Button mWebSite;

	public ListView mRecommendList;

	public ProgressBar mRecommendProgressBar;

	/**
	 * Remote "moreLink" value: the URI viewed when the in-app game list is switched off.
	 */
	private String mMoreLink = "";

	/**
	 * Remote switch; "on" combined with the run-count limit enables the AppCenter path. A
	 * non-empty value also marks the remote config as received.
	 */
	private String mEnterHappyBayThroughLink = "";

	/**
	 * Remote "openMoreGameList"; only the exact value "off" has an effect.
	 */
	private String mOpenGameListLink = "";

	/**
	 * Upper bound, as a yyyymmdd integer, of the install dates that get AppCenter; 0 disables the
	 * date rule.
	 */
	private int mOpenAppCenterBeforeDate = 0;

	/**
	 * Lower bound of the same window; the comparison is strict, and 0 means no lower bound for any
	 * real date.
	 */
	private int mOpenAppCenterAfterDate = 0;

	/**
	 * Install date as a yyyymmdd integer, written on the first run by getInstallDate; 0 until
	 * then.
	 */
	private int mInstallAppDate = 0;

	/**
	 * Number of launches including the current one; equals 1 only on the very first launch.
	 */
	private int mRunCount = 0;

	/**
	 * Minimum run count before the link switch enables AppCenter; 0 when unset or not numeric, so
	 * any run qualifies.
	 */
	private int mOpenHappyBayRunCountLimit = 0;

	/**
	 * Stops the one-second polling in postRefreshMobConfig; set by play, by onDestroy and after
	 * remote config has been applied.
	 */
	private boolean mStopCheckMobConfig = false;

	/**
	 * Read from the HappyBayLaunchedAlready preference; when true, more-games always opens
	 * AppCenter.
	 */
	private boolean mAppCenterLaunchedAlready = false;

	/**
	 * "on" sends every launch straight to AppCenter without showing this screen.
	 */
	private String mForceGotoCenterWhenStart = "";

	/**
	 * "on" sends the launch to AppCenter only when HappyBayLaunchedAlready is true.
	 */
	private String mGotoCenterWhenStart = "";

	/**
	 * -1 means no usable remote controller type; any other parsed value overrides config.xml.
	 */
	private int mControllerTypeFromRemoteValue = -1;

	/**
	 * Every entry parsed from the suggest XML by MoreGameHandler.
	 */
	private Vector<SuggestGame> mSuggestGameVector;

	/**
	 * The subset of at most two entries shown by SuggestGameAdapter; rebuilt on each suggest read.
	 */
	private Vector<SuggestGame> mChosenSuggestGames = new Vector<SuggestGame>();
	
	/**
	 * Overlay image shown after loading when mUpdateToGameCenter is set; tapping it hides it and
	 * may open more games.
	 */
	private ImageView mAppCenterGuideView;
	
	/**
	 * Horizontal progress dialog fed by LoadingResourceTask; it is not cancelable, so the screen
	 * stays blocked until the copies end.
	 */
	ProgressDialog mLoadingAlert;
	
	/**
	 * Created while the activity is constructed on the main thread, so every post from a
	 * background thread runs on the UI thread.
	 */
	Handler mHandler = new Handler();
	
	/**
	 * True when AppCenter is enabled but has not been launched yet; it triggers the guide overlay
	 * and the extra analytics event.
	 */
	private boolean mUpdateToGameCenter = false;
	
	/**
	 * Set by the touch listener when a release lands in the bottom strip of the guide view, then
	 * consumed and cleared by its click listener.
	 */
	private boolean mClickOnAppcenterGuideViewBottomArea = false;

	/**
	 * Defaults to the bundled suggest URL; fetchJson replaces it with the JSON "suggestxml" value,
	 * or resets it when that value is missing.
	 */
	private String mSuggestGameURL = CATEGORY_SUGGESTGAME_URL;

	/**
	 * Reads the maximum CPU frequency of core 0 from sysfs through CMDExecute, keeps only the
	 * leading digits, stores the number and picks the old core for slow devices. Any failure,
	 * including a non-numeric read, is caught and logged.
	 */
	private void getCpuFreq() {
		CMDExecute cmdexe = new CMDExecute();
		try {
			String[] args = { "/system/bin/cat",
					"/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" };
			String result = cmdexe.run(args, "/system/bin/");
			// Scans for the first non-digit so a trailing newline is cut off; "1200000\n" keeps
			// "1200000", while output that starts with a letter leaves an empty string and a
			// frequency of 0.
			int last = result.length();
			for(int i = 0; i < result.length(); i++) {
				char c = result.charAt(i);
				if(c < '0' || c > '9') {
					last = i;
					break;
				}
			}
			result = result.subSequence(0, last).toString();
			int cpufreq = 0;
			if(result != null && result.length() > 0) {	
				cpufreq = Integer.parseInt(result);		
			}
			// Goes through the shared editor without a commit here, so it is saved only by a later
			// commit on prefEdit.
			prefEdit.putInt("cpufreq", cpufreq);
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(mCtx);
			SharedPreferences.Editor editor = settings.edit();
			// Below 900000 (which includes the 0 fallback) the default preferences switch
			// performance_options to the old core; onCreate calls this only on the first run, so
			// later user choices are kept.
			if(cpufreq < 900000) {
				editor.putString("performance_options", GameConfig.PERFORMANCE_OPTION_USEOLDCORE);
				editor.commit();
			}
	        
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
	}

	/**
	 * Copies the saved key mappings into the default preferences for every key named in
	 * EmulatorSettings.gameKeysPref; keys absent from the file keep their current values and extra
	 * file entries are ignored.
	 */
	private void initKeyMap() {
		Log.i("ZZCS", " init key map ******************* ");
		Map<String, Integer> mappings = loadProfile(this);	
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		ArrayList<String> allkeys = new ArrayList<String>();	
		allkeys.addAll(Arrays.asList(EmulatorSettings.gameKeysPref));		
		for(String key:allkeys) {
			Integer value = mappings.get(key);
			if(value != null) {
				editor.putInt(key, value);
			}
		}
		editor.commit();
	}

	/**
	 * Reads keymap.xml under the storage path into a name-to-key-code map. A missing file returns
	 * an empty map; any other error returns whatever entries were parsed before it.
	 */
	public Map<String, Integer> loadProfile(Context context) {
		HashMap<String, Integer> mappings = new HashMap<String, Integer>();
		BufferedInputStream in = null;
		try {
			String mapfilexml = GameConfig.getStoragePath() + "/.zzcs/keymap.xml";
			File mapfile = new File(mapfilexml);
			if (!mapfile.exists()) {
				return mappings;
			}
			in = new BufferedInputStream(new FileInputStream(mapfilexml));
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			// nextText moves the parser to the matching end tag, so the loop continues right after
			// each key element.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && parser.getName().equals("key")) {
					String keyName = parser.getAttributeValue(null, "name");
					// A key whose text is not an integer is skipped without ending the parse; a
					// missing name attribute stores a null key.
					try {
						mappings.put(keyName, Integer.valueOf(parser.nextText()));
					} catch (NumberFormatException ex) {
					}
				}
			}
		} catch (Exception ex) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {
				}
			}
		}
		return mappings;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the storage check, so it is reached even when the activity is about to show
		// the no-storage dialog and exit.
		ZzcsConfig.onAppStart(this);
		mCtx = this;
		File sdcard_file = new File(SDCARD);
		if (!sdcard_file.exists() || !sdcard_file.canWrite()) {// 没有SD卡或不可写 提示用户并退出
			AlertDialog noSdAlert = new AlertDialog.Builder(this).create();
			noSdAlert.setIcon(android.R.drawable.ic_dialog_alert);
			noSdAlert.setTitle(getText(R.string.remote_in_noSD_title));
			noSdAlert.setMessage(getText(R.string.remote_in_noSD));
			noSdAlert.setButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					GameEntryActivity.this.finish();
				}
			});
			noSdAlert.show();
			return;
		}
		// The no-storage branch returns before this, so sPref and prefEdit stay null on that path;
		// every call below depends on them being set.
		sPref = GameEntryActivity.this.getSharedPreferences("appcenter_prefs",
				MODE_PRIVATE);
		prefEdit = sPref.edit();
		AppUtils.setContext(this);
		AppUtils.zzcsOnAppStart(this);
		MobclickAgent.onError(this);
		MobclickAgent.updateOnlineConfig(this);
		// Order matters: the run count is needed by parseConfig (DpadOption on the first run
		// only), parseConfig supplies mApkId for checkFolder, and parseEnv sets the density used
		// by the guide touch listener.
		getRunCount();
		parseConfig();
		checkFolder();
		parseEnv();
		// Reads whatever online parameters the analytics SDK already holds; on a first launch they
		// may still be empty, which leads to polling below.
		updateMobConfig();
		startBootService();

		// The CPU probe and its old-core decision run only on the first launch.
		if (mRunCount == 1) {
			getCpuFreq();
		}

		setupMetrics();
		// Applied after parseConfig so a remote controller type wins over the bundled one.
		if (mControllerTypeFromRemoteValue != -1) {
			mControllerType = mControllerTypeFromRemoteValue;
			GameConfig.mControllerType = mControllerTypeFromRemoteValue;
		}

		if (GameConfig.PREMAPKEY) {
			initKeyMap();
		}

		if (mForceGotoCenterWhenStart.equals("on")) {// 如果 配置远程变量 跳过
			// This path leaves before LoadingResourceTask is created, so the engine jar and native
			// library are copied synchronously here first.
			copyEngineJar();
			copyZzcsLib();
			Intent onClick = new Intent(this, AppCenter.class);
			onClick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(onClick);
			finish();
			return;
		}
		if (mGotoCenterWhenStart.equals("on")) {// 如果 配置远程变量 跳过
			boolean hbPlayed = sPref.getBoolean("HappyBayLaunchedAlready", false);// 如果
																					// 玩过就跳过
			if (hbPlayed) {
				copyEngineJar();
				copyZzcsLib();
				Intent onClick = new Intent(this, AppCenter.class);
				onClick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				startActivity(onClick);
				finish();
				return;
			}
		}
		// Runs only on the path that shows this screen, so the install date is recorded on the
		// first launch that reaches it.
		getInstallDate();
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContentView(R.layout.game_entry);
		TextView name = (TextView) findViewById(R.id.game_name);
		name.setText(mGameName);
		ImageView icon = (ImageView) findViewById(R.id.game_icon);
		icon.setImageResource(R.drawable.gameicon);
		mMore = (Button) findViewById(R.id.more);
		mWebSite = (Button) findViewById(R.id.game_entry_bottom_text);
		mRecommendProgressBar = (ProgressBar) findViewById(R.id.recommend_progress);
		mRecommendList = (ListView) findViewById(R.id.recommend_list);
		mLoadingAlert = new ProgressDialog(this);
		
		mAppCenterGuideView = (ImageView) findViewById(R.id.appcenterguideview);
		mAppCenterGuideView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The bottom strip is 60 px at 240 dpi and scales with density: 480 dpi gives 120
				// px and 160 dpi gives 40 px, truncated to int.
				int bottomGap = (int) (60f * GameConfig.mDpi / 240f);
				if(event.getAction() == MotionEvent.ACTION_UP && event.getY() > (mAppCenterGuideView.getHeight() - bottomGap)) {
					mClickOnAppcenterGuideViewBottomArea = true;
				}			 
				// Returning false leaves the event unconsumed, so the click listener below still
				// runs after the flag is set.
				return false;
			}
		}) ;
		mAppCenterGuideView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mAppCenterGuideView.setVisibility(View.GONE);
				// Defaults to "off" and the value is null-checked, so only an explicit remote "on"
				// forces the jump without a bottom-area tap.
				String forcegotocenter = "off";
				try {
					forcegotocenter = MobclickAgent.getConfigParams(GameEntryActivity.this, "forceEnterAppCenterAfterShowGuideView");
				} catch (Exception ex) {			
				}
				if(mClickOnAppcenterGuideViewBottomArea || (forcegotocenter != null && forcegotocenter.equals("on"))) {
					clickMoreGames();
					mClickOnAppcenterGuideViewBottomArea = false;
				}
			}
		});

		// The remote config counts as received only when both the link switch and moreLink are
		// non-empty; otherwise postRefreshMobConfig keeps polling until the switch arrives.
		boolean receivedUmengValue = false;
		if (mEnterHappyBayThroughLink.length() != 0 && mMoreLink.length() != 0) {
			receivedUmengValue = true;
		} else {
			receivedUmengValue = false;
		}

		if (mMoreLink.length() == 0) {
			mMoreLink = "";
		}

		// With the switch "on" and a limit of 3, run 3 or later qualifies and run 2 does not; with
		// no limit every run qualifies.
		if (mEnterHappyBayThroughLink.equals("on")
				&& mRunCount >= mOpenHappyBayRunCountLimit) {
			enterHappyBay = true;
		}

		// Both dates are yyyymmdd integers, so numeric order matches calendar order; the install
		// date must lie strictly between the two bounds.
		if (mOpenAppCenterBeforeDate != 0 && mInstallAppDate < mOpenAppCenterBeforeDate
				&& (mInstallAppDate > mOpenAppCenterAfterDate)) {
			enterHappyBay = true;
		}

		if (mOpenGameListLink != null && mOpenGameListLink.equals("off")) {
			openMoreGameList = false;
		}
		mAppCenterLaunchedAlready = sPref.getBoolean("HappyBayLaunchedAlready", false);
		// Without remote values, polling decides later and starts the suggest read itself; with
		// them, the read starts now.
		if (!receivedUmengValue) {
			postRefreshMobConfig();
		} else {
			startReadSuggestGame();
		}

		
		// The version config is fetched on its own thread because it does network I/O; its results
		// reach the UI only through the post inside fetchJson.
		new Thread(new Runnable() {
			@Override
			public void run() {
				fetchJson();
			}
		}).start();

		mMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickMoreGames();
			}
		});
		Button play = (Button) findViewById(R.id.play);
		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops the remote-config polling so it cannot restart the suggest read or relabel
				// buttons after the game launches.
				mStopCheckMobConfig = true;
				runApp();
			}
		});

		mWebSite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickMoreGames();
			}
		});
		updateHappyBayStatus();
		if (enterHappyBay && !mAppCenterLaunchedAlready) {
			mUpdateToGameCenter = true;
		}
		
		// The dialog must be shown before the task starts, because the task reports progress into
		// it.
		mLoadingAlert.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mLoadingAlert.setMax(100);
		mLoadingAlert.setProgress(0);
		mLoadingAlert.setMessage(" ...  ");
		mLoadingAlert.setCancelable(false);
		mLoadingAlert.show();
		
		// The message and progress callbacks are called from doInBackground on a worker thread, so
		// they post to mHandler; onPostExecute already runs on the UI thread.
		LoadingResourceTask task = new LoadingResourceTask(this, 
				new OnUpdatePostExecuteListener() {			
					@Override
					public void onPostExecute() {
						// Skips the dialog and overlay once onDestroy has run, since the copies
						// can outlast the activity.
						if(!mDestroyed) {
							mLoadingAlert.dismiss();
							if(mUpdateToGameCenter) {
								mAppCenterGuideView.setVisibility(View.VISIBLE);
								MobclickAgent.onEvent(GameEntryActivity.this, "showpic");
							}
						}
						
					}

					@Override
					public void onMessageChange(final String message) {
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								mLoadingAlert.setMessage(message);
							}
						});						
					}

					@Override
					public void onProgressChange(final int progress) {						
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								mLoadingAlert.setProgress(progress);
							}
						});
					}
			
		});	
		task.execute();
		

	}

	/**
	 * Runs on the loading thread and picks the copy routine for mGameType; a type outside 1 to 6
	 * copies only the icon.
	 */
	private void copyAssetsToZZCSDir() {
		if (mGameType == 2) {
			copyNesAssetToZZCSDir();
		} else if (mGameType == 1) {
			copyMAMEAssetToZZCSDir();
		} else if (mGameType == 3) {
			copySNesAssetToZZCSDir();
		} else if (mGameType == 4) {
			copyFlashAssetToZZCSDir();
		} else if (mGameType == 5) {
			copyMdAssetToZZCSDir();
		} else if (mGameType == 6) {
			copyGBAAssetToZZCSDir();
		}
		GameEngineUtil.copyIcon(mCtx);
	}

	// the copies run in LoadingResourceTask's background thread; a toast shows only from the UI thread
	private void toastInitFailed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(
						mCtx,
						"Failed to init resource, please check your phone space and try again.",
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Must run on the UI thread because it relabels mWebSite; fetchJson reaches it through
	 * mHandler. It also sets GameConfig.mAppCenterOpen whenever AppCenter is reachable.
	 */
	private void updateHappyBayStatus() {
		if (enterHappyBay && !mAppCenterLaunchedAlready) {
			mUpdateToGameCenter = true;
		}
		if (enterHappyBay || mAppCenterLaunchedAlready) {
			mWebSite.setText("Play 1000+ in 1");
			GameConfig.mAppCenterOpen = true;
		} else {
			mWebSite.setText("More Free Games");
		}
	}

	/**
	 * Set in onDestroy and checked by the loading listener before it touches the dialog or the
	 * overlay.
	 */
	private boolean mDestroyed = false;

	/**
	 * Reads each online parameter in its own try block so one missing or non-numeric value falls
	 * back to its default ("off", "", 0 or -1) without affecting the others. For example, "abc"
	 * for openAppCenterBeforeDate becomes 0 and disables the date rule.
	 */
	public void updateMobConfig() {
		try {
			mEnterHappyBayThroughLink = MobclickAgent.getConfigParams(this,
					"enterHappyBayThroughLink");
		} catch (Exception ex) {
			mEnterHappyBayThroughLink = "off";
		}

		try {
			mMoreLink = MobclickAgent.getConfigParams(this, "moreLink");
		} catch (Exception ex) {
			mMoreLink = "";
		}

		try {
			mOpenAppCenterBeforeDate = Integer.parseInt(MobclickAgent
					.getConfigParams(this, "openAppCenterBeforeDate"));
		} catch (Exception ex) {
			mOpenAppCenterBeforeDate = 0;
		}

		try {
			mOpenAppCenterAfterDate = Integer.parseInt(MobclickAgent
					.getConfigParams(this, "openAppCenterAfterDate"));
		} catch (Exception ex) {
			mOpenAppCenterAfterDate = 0;
		}

		try {
			mOpenGameListLink = MobclickAgent.getConfigParams(this,
					"openMoreGameList");
		} catch (Exception ex) {
			mOpenGameListLink = "";
		}

		try {
			mControllerTypeFromRemoteValue = Integer.parseInt(MobclickAgent
					.getConfigParams(this, "controllerType"));
		} catch (Exception ex) {
			mControllerTypeFromRemoteValue = -1;
		}

		try {
			mForceGotoCenterWhenStart = MobclickAgent.getConfigParams(this,
					"forceGotoCenterWhenStart");
		} catch (Exception ex) {
			mForceGotoCenterWhenStart = "off";
		}

		try {
			mGotoCenterWhenStart = MobclickAgent.getConfigParams(this,
					"gotoCenterWhenStart");
		} catch (Exception ex) {
			mGotoCenterWhenStart = "off";
		}

		try {
			mOpenHappyBayRunCountLimit = Integer.parseInt(MobclickAgent
					.getConfigParams(this, "openHappyBayRunCountLimit"));
			MobclickAgent.updateOnlineConfig(this);
		} catch (Exception ex) {
			mOpenHappyBayRunCountLimit = 0;
		}
		// Asks the SDK to refresh its online parameters so a later poll can see values that were
		// not cached yet.
		MobclickAgent.updateOnlineConfig(this);
	}

	/**
	 * Called once from onCreate on the UI thread and then re-posted every 1000 ms until the link
	 * switch is non-empty or polling is stopped. When values arrive it repeats the onCreate
	 * decisions, relabels the button and starts the suggest read.
	 */
	public void postRefreshMobConfig() {

		try {
			updateMobConfig();
		} catch (Exception ex) {
			Log.i("ZZCS", " load mob config by thread exception ******" + ex + " " + mStopCheckMobConfig);
		}

		if (mControllerTypeFromRemoteValue != -1) {
			mControllerType = mControllerTypeFromRemoteValue;
			GameConfig.mControllerType = mControllerTypeFromRemoteValue;
		}

		// A non-empty link switch is taken as proof that remote config arrived; the other
		// parameters are applied in the same pass.
		if (mEnterHappyBayThroughLink.length() > 0) {

			if (mEnterHappyBayThroughLink.equals("on")
					&& mRunCount >= mOpenHappyBayRunCountLimit) {
				enterHappyBay = true;
			}

			if (mOpenAppCenterBeforeDate != 0
					&& mInstallAppDate < mOpenAppCenterBeforeDate
					&& (mInstallAppDate > mOpenAppCenterAfterDate)) {
				enterHappyBay = true;
			}

			if (mOpenGameListLink != null && mOpenGameListLink.equals("off")) {
				openMoreGameList = false;
			}
			updateHappyBayStatus();
			if(enterHappyBay && !mAppCenterLaunchedAlready) {
				mUpdateToGameCenter = true;
			}
			startReadSuggestGame();
			// Ends polling after one successful pass, so the suggest read starts only once by this
			// path.
			mStopCheckMobConfig = true;
		} else {
			// If play or onDestroy set the stop flag first, polling ends and the suggest list is
			// never loaded in this session.
			if (!mStopCheckMobConfig) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						postRefreshMobConfig();
					}
				}, 1000);
			}
		}

	}

	/**
	 * Records the launch time in milliseconds, then starts GameService from a posted runnable, so
	 * the start happens after onCreate returns.
	 */
	private void startBootService() {
		long runtime = System.currentTimeMillis();
		this.prefEdit.putLong("lastruntime", runtime);
		this.prefEdit.commit();
		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				Intent i = new Intent();				
				i.setClass(mCtx, GameService.class);
				mCtx.startService(i);
			}
		});
	}

	/**
	 * Increments and saves the persistent launch counter; the first launch goes from 0 to 1 and
	 * sends the "newuser" event with the package name.
	 */
	private void getRunCount() {
		mRunCount = sPref.getInt("runcount", 0);
		mRunCount++;
		prefEdit.putInt("runcount", mRunCount);
		prefEdit.commit();
		if (mRunCount == 1) {
			MobclickAgent.onEvent(this, "newuser", this.getPackageName());
		}
	}

	/**
	 * Runs on a worker thread. It requests the version config for this package and versionCode,
	 * applies the "version" object's topad, openappcenter and suggestxml values, then relabels the
	 * button on the UI thread. A non-200 reply changes nothing, while any exception resets
	 * enterHappyBay to false and the suggest URL to its default.
	 */
	private void fetchJson() {
		try {
			PackageManager mPm = getPackageManager();
			PackageInfo pkginfo = mPm.getPackageInfo(this.getPackageName(), 0);
			String fetch_ver = WEB_SERVICE_PKG_INFO + "/" + JSON_PREFIX
					+ this.getPackageName() + "/" + pkginfo.versionCode + "/";

			String json_str = null;
			// The millisecond timestamp in the query makes each request URL unique.
			HttpResponse response_ws = NetworkApis.imgWsGet(fetch_ver + "?"
					+ System.currentTimeMillis());
			if (response_ws != null
					&& response_ws.getStatusLine().getStatusCode() == 200) {
				json_str = EntityUtils.toString(response_ws.getEntity());
				response_ws.getEntity().consumeContent();

				Log.i("ZZCS", "Resp: " + json_str);

				JSONObject json_obj = new JSONObject(json_str);
				JSONObject version = json_obj.getJSONObject("version");
				// A missing or non-boolean topad leaves GameConfig.TOPADBANNER unchanged.
				boolean top = false;
				try {
					top = version.getBoolean("topad");
					if (top) {
						GameConfig.TOPADBANNER = true;
					} else {
						GameConfig.TOPADBANNER = false;
					}

				} catch (Exception ex) {
				}
				try {
					// Only the text "true" enables AppCenter; any other value or a missing key
					// disables it, overriding the earlier remote-config rules.
					if (version.getString("openappcenter").equals("true")) {
						enterHappyBay = true;
					} else {
						enterHappyBay = false;
					}
				} catch (Exception ex) {
					enterHappyBay = false;
					Log.i("ZZCS", "load version exception ********** " + ex);
				}
				try {
					mSuggestGameURL = version.getString("suggestxml");
				} catch (Exception ex) {
					Log.i("ZZCS", "read suggestxml exception ********** " + ex);
					mSuggestGameURL = CATEGORY_SUGGESTGAME_URL;
				}

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						updateHappyBayStatus();
					}
				});
			}
		} catch (Exception ex) {
			enterHappyBay = false;
			mSuggestGameURL = CATEGORY_SUGGESTGAME_URL;
		}
	}

	/**
	 * Stores the display's heightPixels as the Flash screen width and its widthPixels as the Flash
	 * height; releaseSwf falls back to these when the SWF header has no size.
	 */
	private void setupMetrics() {
		// set pixel/density information
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		FlashConfig.mScreenWidth = metrics.heightPixels;
		FlashConfig.mScreenHeight = metrics.widthPixels;

	}

	/**
	 * On the first run, builds a yyyymmdd integer from the current date. Calendar.MONTH is
	 * zero-based, so month index 2 becomes "03", and with day 5 the digits end in "0305", giving
	 * year*10000+305. Every run then loads the stored value into mInstallAppDate.
	 */
	private void getInstallDate() {
		if (mRunCount == 1) {

			Calendar calendar = Calendar.getInstance();
			Integer year = calendar.get(Calendar.YEAR);
			Integer month = calendar.get(Calendar.MONTH);
			Integer day = calendar.get(Calendar.DATE);
			String sday = String.format("%02d", day);
			String smonth = String.format("%02d", month + 1);
			int installAppDate = Integer.parseInt(year.toString() + smonth
					+ sday);
			prefEdit.putInt("installdate", installAppDate);
			prefEdit.commit();
		}

		mInstallAppDate = sPref.getInt("installdate", 0);
	}

	/**
	 * Chooses the more-games target: AppCenter when enabled or already launched, the remote
	 * moreLink when the list is switched off, otherwise MoreGameActivity with the current suggest
	 * URL.
	 */
	private void clickMoreGames() {
		if (enterHappyBay || mAppCenterLaunchedAlready) {
			if(mUpdateToGameCenter) {
				MobclickAgent.onEvent(GameEntryActivity.this, "showpic_openappcenter");
			}
			Intent onClick = new Intent(GameEntryActivity.this, AppCenter.class);
			onClick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(onClick);
			// This screen finishes when AppCenter opens, so back from AppCenter does not return
			// here.
			finish();
		} else if (!openMoreGameList) {
			try {
				// Any failure to start a viewer for mMoreLink is ignored, leaving the user on this
				// screen.
				Intent onClick = new Intent(Intent.ACTION_VIEW);
				onClick.setData(Uri.parse(mMoreLink));
				startActivity(onClick);
			} catch (Exception ex) {
			}
		} else {
			Intent onClick = new Intent(GameEntryActivity.this,
					MoreGameActivity.class);
			// mSuggestGameURL is passed as it stands at the moment of the tap, so it is the
			// default until fetchJson has replaced it.
			onClick.putExtra("suggestgamexml", mSuggestGameURL);
			onClick.putExtra("title", "Hot Games");
			startActivity(onClick);
		}
	}

	/**
	 * Starts a new thread for each call, since readSuggestGame does network I/O and posts its
	 * result back itself.
	 */
	private void startReadSuggestGame() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				readSuggestGame();
			}
		}).start();
	}

	/**
	 * Copies the display density into both config classes; the guide-view touch listener scales
	 * its bottom strip from GameConfig.mDpi.
	 */
	private void parseEnv() {
		// set pixel/density information
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		GameConfig.mDpi = metrics.densityDpi;
		FlashEngineConfig.mDpi = metrics.densityDpi;

	}

	/**
	 * Runs on the loading thread. If the Flash player package is found, it unpacks the bundled
	 * game; otherwise it posts a dialog to the UI thread offering the plugin download.
	 */
	private void copyFlashAssetToZZCSDir() {
		try {
			// getPackageInfo throws when the package is not installed, which leaves
			// mFlashInstalled false.
			PackageInfo pkginfo = getPackageManager().getPackageInfo(
					"com.adobe.flashplayer", 0);
			if (pkginfo != null) {
				mFlashInstalled = true;
			}
		} catch (Exception ex) {
		}

		if (mFlashInstalled) {
			// Marks the unpacking window so a play tap in the meantime does not start the player
			// on half-written files.
			mReleasing = true;
			releaseSwf();
			mReleasing = false;
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					final AlertDialog quitconfirm = new AlertDialog.Builder(
							GameEntryActivity.this).create();
					quitconfirm
							.setMessage("This game needs to install flash plugin , do you want to download now?");
					quitconfirm.setButton(getText(R.string.btn_yes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									quitconfirm.dismiss();
									// Opens the plugin download in a viewer activity; a failure to
									// start it is ignored.
									try {
										String pushurl = "https://engine.example/3/flashplayer.apk";
										Intent intent = new Intent(
												Intent.ACTION_VIEW);
										intent.setData(Uri.parse(pushurl));
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
												| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
										startActivity(intent);
									} catch (Exception ex) {
									}
								}
							});
					quitconfirm.setButton2(getText(R.string.btn_no),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									quitconfirm.dismiss();
								}
							});
					quitconfirm.show();
				}
			});
		}

	}

	@Override
	public void onDestroy() {
		// Stops remote-config polling and marks the activity dead for the loading callback.
		mStopCheckMobConfig = true;
		mDestroyed = true;
		super.onDestroy();
	}

	/**
	 * Only runs with mounted external storage and when flash.swf is missing or empty. It joins the
	 * split assets into one zip, extracts it into the game folder, deletes the zip, copies
	 * config.xml and writes two HTML pages from the flash.html template.
	 */
	private void releaseSwf() {

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			GameEngineUtil.copyGamePadRes(mCtx);
			File flashfile = new File(FlashConfig.getPath(mApkId)
					+ "/flash.swf");

			if (!flashfile.exists() || flashfile.length() <= 0) {
				checkFolder();
				AssetManager assetManager = getAssets();

				File outfile = new File(Constants.App.SWF_ZIP_PATH);
				if (outfile.exists()) {
					outfile.delete();
				}
				try {
					FileOutputStream out = new FileOutputStream(outfile);
					// Pieces are named "flash0" plus the index, such as flash00 and flash01, up to
					// FlashConfig.mZipSplitMaxNum; the first piece that cannot be opened ends the
					// join, which is the normal end when there are fewer pieces.
					for (int j = 0; j < FlashConfig.mZipSplitMaxNum; j++) {
						try {
							InputStream inputStream = assetManager.open("flash0"
									+ j);
							byte[] buffer = new byte[4 * 1024];
							int read = 0;
							while ((read = inputStream.read(buffer)) >=0) {
								out.write(buffer, 0, read);
							}
							out.flush();
							inputStream.close();
						} catch (Exception ex) {
							Log.i("ZZCS", " exception *********  " + j);
							out.close();
							break;
						}
					}
					if (out != null) {
						out.close();
					}
					
					ZipFile zipFile = new ZipFile(
							Constants.App.SWF_ZIP_PATH);

					// Entries are extracted under FlashConfig.getPath(mApkId); directory entries
					// become folders and missing parent folders are created first.
					zipFile.size();
					Enumeration<?> entries = zipFile.entries();

					while (entries.hasMoreElements()) {
						ZipEntry entry = (ZipEntry) entries.nextElement();

						if (entry.isDirectory()) {
							new File(FlashConfig.getPath(mApkId)
									+ File.separator + entry.getName())
									.mkdirs();
							continue;
						}

						BufferedInputStream bis = new BufferedInputStream(
								zipFile.getInputStream(entry));
						File file = new File(FlashConfig.getPath(mApkId)
								+ File.separator + entry.getName());
						File parent = file.getParentFile();
						int index = 0;

						if (parent != null && (!parent.exists())) {
							parent.mkdirs();
						}

						FileOutputStream fos = new FileOutputStream(file);
						BufferedOutputStream bos = new BufferedOutputStream(
								fos, 4096);
						byte data[] = new byte[4096];
						int count;

						while ((count = bis.read(data, 0, 4096)) != -1) {
							bos.write(data, 0, count);
							// index counts buffer reads, so a flush happens after every five reads
							// of up to 4096 bytes each.
							index++;
							if (index % 5 == 0) {
								bos.flush();
							}
						}

						bos.flush();
						bos.close();
						bis.close();
					}
					zipFile.close();

					// The joined zip is deleted once every entry has been written.
					File outfile1 = new File(Constants.App.SWF_ZIP_PATH);
					if (outfile1.exists()) {
						outfile1.delete();
					}
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
					
				} catch (IOException e2) {
					e2.printStackTrace();
				}

				// Copies the bundled config.xml into the Flash game folder; any failure is only
				// logged.
				try {
					File configFile = new File(FlashConfig.getPath(mApkId)
							+ "/config.xml");
					InputStream inputStream = assetManager
							.open("config.xml");
					OutputStream out = new FileOutputStream(configFile);
					try {
						byte[] buffer = new byte[4096];
						int read = 0;
						while ((read = inputStream.read(buffer)) >= 0) {
							out.write(buffer, 0, read);
						}

						out.close();
					} catch (Exception ex) {
						out.close();
					}
				} catch (Exception e) {
					Log.i("ZZCS",
							" copy config.xml exception e************* " + e);
				}

				// Takes the stage size from the extracted SWF header; a zero value falls back to
				// the screen size stored by setupMetrics.
				SWFInfo swfInfo = SWFInfo.getInfo(FlashConfig.getPath(mApkId)
						+ "/flash.swf");
				int flashHeight = swfInfo.height;
				int flashWidth = swfInfo.width;

				if (flashHeight == 0) {
					flashHeight = FlashConfig.mScreenHeight;
				}

				if (flashWidth == 0) {
					flashWidth = FlashConfig.mScreenWidth;
				}

				BufferedInputStream reader = null;
				String html = null;

				try {
					reader = new BufferedInputStream(assetManager

					.open("flash.html"));
					// The buffer is sized from available() and the loop reads until end of stream;
					// an open or read failure leaves html null.
					byte[] bytes = new byte[reader.available()];
					while (reader.read(bytes) != -1)
						;
					html = new String(bytes);

				} catch (FileNotFoundException e) {
					Log.e("flash", "can not open html: " + e.getMessage());
				} catch (IOException e) {
					Log.e("flash", "can not read html: " + e.getMessage());
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							Log.e("flash", "can not close reader: "
									+ e.getMessage());
						}
					}
				}

				// getFlashHeightWidth returns height at index 0 and width at index 1, which
				// replace the screen_height and screen_width placeholders; both path placeholders
				// become flash.swf.
				if (html != null && html.length() > 0) {
					int[] flashHW = SwfUtil.getFlashHeightWidth(
							flashHeight, flashWidth);

					html = html.replaceAll("screen_height",
							String.valueOf(flashHW[0]));
					html = html.replaceAll("screen_width",
							String.valueOf(flashHW[1]));
					html = html.replaceAll("swf_path", "flash.swf");
					html = html.replaceAll("flash_name", "flash.swf");

				}

				// The full-size page; any write failure is logged and the scaled page is still
				// attempted.
				File htmlFile = new File(FlashConfig.getPath(mApkId)
						+ "/flash_normal.html");
				FileWriter fileWriter = null;
				try {
					if (htmlFile.exists()) {
						htmlFile.delete();
					} else {
						htmlFile.createNewFile();
					}

					fileWriter = new FileWriter(htmlFile);

					fileWriter.write(html);
					fileWriter.flush();
				} catch (Exception e) {
					Log.e("flash", "can not close BufferedReader: "
							+ e.getMessage());
				} finally {
					if (fileWriter != null) {
						try {
							fileWriter.close();
						} catch (IOException e) {
							Log.e("flash", "can not close FileWriter: "
									+ e.getMessage());
						}
					}
				}

				// The template is read again because html already holds the substituted full-size
				// text.
				try {
					reader = new BufferedInputStream(assetManager

					.open("flash.html"));
					byte[] bytes = new byte[reader.available()];
					while (reader.read(bytes) != -1)
						;
					html = new String(bytes);

				} catch (FileNotFoundException e) {
					Log.e("flash", "can not open html: " + e.getMessage());
				} catch (IOException e) {
					Log.e("flash", "can not read html: " + e.getMessage());
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							Log.e("flash", "can not close reader: "
									+ e.getMessage());
						}
					}
				}

				if (html != null && html.length() > 0) {
					int[] flashHW = SwfUtil.getFlashHeightWidth(
							flashHeight, flashWidth);

					// Dividing by 1.5 gives a double, so a height of 480 becomes "320.0" in the
					// page.
					html = html.replaceAll("screen_height",
							String.valueOf(flashHW[0] / 1.5));
					html = html.replaceAll("screen_width",
							String.valueOf(flashHW[1] / 1.5));
					html = html.replaceAll("swf_path", "flash.swf");
					html = html.replaceAll("flash_name", "flash.swf");
				}
				// //////////write scaled html

				htmlFile = new File(FlashConfig.getPath(mApkId)
						+ "/flash_scaled.html");
				fileWriter = null;
				try {
					if (htmlFile.exists()) {
						htmlFile.delete();
					} else {
						htmlFile.createNewFile();
					}

					fileWriter = new FileWriter(htmlFile);

					fileWriter.write(html);
					fileWriter.flush();
				} catch (Exception e) {
					Log.e("flash", "can not close BufferedReader: "
							+ e.getMessage());
				} finally {
					if (fileWriter != null) {
						try {
							fileWriter.close();
						} catch (IOException e) {
							Log.e("flash", "can not close FileWriter: "
									+ e.getMessage());
						}
					}
				}

			}

		}

	}

	/**
	 * Rebuilds the MAME ROM zip from split assets, copies config.xml once per versionCode and
	 * extracts core1.zip into the files folder when libMAME4all.so is missing. A ROM failure
	 * toasts and continues; a core failure toasts and returns.
	 */
	private void copyMAMEAssetToZZCSDir() {
		try {
			GameConfig.ensureDir(GameConfig.getMameRomDir());
			GameConfig.ensureDir(GameConfig.getDefaultZZCSDir(mApkId));
			String romFile = GameConfig.getMameRomDir() + mRomName + ".zip";
			File outfile = new File(romFile);
			// A zero-length leftover from an interrupted copy is removed so the ROM is written
			// again.
			if (outfile.exists() && outfile.length() == 0) {
				outfile.delete();
			}
			if (!outfile.exists()) {
				OutputStream out = new FileOutputStream(outfile);
				boolean finished = false;
				// Pieces are named "gamerom" plus two digits, j then i, so j=1 and i=2 opens
				// gamerom12; pieces are appended in order, and the first missing one ends both
				// loops.
				for (int j = 0; j < 10; j++) {
					if(finished) {
						break;
					}
					for (int i = 0; i < 10; i++) {
						try {
							String romname = "gamerom" + j;
							InputStream inputStream = getResources()
									.getAssets().open(romname + i);
							byte[] buffer = new byte[4 * 1024];
							int read = 0;
							while ((read = inputStream.read(buffer)) >= 0) {
								out.write(buffer, 0, read);
							}
							inputStream.close();
						} catch (Exception ex) {
							Log.i("ZZCS", " copy gba file error ********** "
									+ ex + " " + i);
							out.close();
							finished = true;
							break;
						}
					}
				}

			}
		} catch (Exception e) {
			toastInitFailed();
			
		}

		// The config is rewritten when missing or when no "init_<versionCode>" flag exists yet;
		// with versionCode 7 the key is init_7, so an update to 8 copies it again once.
		try {
			int vercode = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionCode;
			File configFile = new File(GameConfig.getDefaultZZCSDir(mApkId) + "config.xml");

			if (!configFile.exists() || !sPref.getBoolean("init_" + vercode, false)) {
				if (configFile.exists()) {
					configFile.delete();
				}
				InputStream inputStream = getAssets().open("config.xml");
				OutputStream out = new FileOutputStream(configFile);
				try {
					byte[] buffer = new byte[4 * 1024];
					int read = 0;
					while ((read = inputStream.read(buffer)) >= 0) {
						out.write(buffer, 0, read);
					}
					out.close();
				} catch (Exception ex) {
					out.close();
				}

				prefEdit.putBoolean("init_" + vercode, true);
				prefEdit.commit();
			}
		} catch (Exception ex) {
		}

		// The early return when the library already exists also skips the enginever_mame write
		// below, which happens only after a fresh extraction.
		try {
			String libPath = "/data/data/" + this.getPackageName()
					+ "/files/libMAME4all.so";
			File libFile = new File(libPath);
			boolean exists = libFile.exists();
			if (exists) {
				return;
			}

			InputStream fis = this.getAssets().open("core1.zip");
			ZipInputStream zis = new ZipInputStream(
					new BufferedInputStream(fis));
			ZipEntry entry;
			byte data[] = new byte[4096];
			String packageName = this.getPackageName();
			String lib_dir = "/data/data/" + packageName + "/files";
			// Entries are written flat into the files folder; directory entries only create
			// folders.
			while ((entry = zis.getNextEntry()) != null) {

				if (!entry.isDirectory()) {
					String destination = lib_dir;
					String destFN = destination + File.separator
							+ entry.getName();
					FileOutputStream fos = new FileOutputStream(destFN);
					BufferedOutputStream dest = new BufferedOutputStream(fos,
							4096);
					int count;
					while ((count = zis.read(data, 0, 4096)) != -1) {
						dest.write(data, 0, count);
					}
					dest.flush();
					dest.close();
				} else {
					new File(lib_dir + File.separator + entry.getName())
							.mkdirs();
				}
			}
			zis.close();

		} catch (Exception ex) {
			toastInitFailed();
			ex.printStackTrace();
			return;
		}
		prefEdit.putInt("enginever_mame", 1);
		prefEdit.commit();
	}

	/**
	 * Same three stages as the MAME routine, but the ROM is a single asset named mRomName plus
	 * ".zip", and any ROM failure toasts and returns before the config and core steps.
	 */
	private void copySNesAssetToZZCSDir() {
		try {
			GameConfig.ensureDir(GameConfig.getDefaultZZCSDir(mApkId));
			String romFile = GameConfig.getDefaultZZCSDir(mApkId) + mRomName
					+ ".zip";
			File outfile = new File(romFile);
			if (outfile.exists() && outfile.length() == 0) {
				outfile.delete();
			}
			if (!outfile.exists()) {
				InputStream inputStream = getAssets().open(mRomName + ".zip");
				OutputStream out = new FileOutputStream(outfile);
				try {
					byte[] buffer = new byte[4 * 1024];
					int read = 0;
					while ((read = inputStream.read(buffer)) >= 0) {
						out.write(buffer, 0, read);
					}
					out.close();
					inputStream.close();
				} catch (Exception ex) {
					out.close();
					toastInitFailed();
					return;
				}
				
				
			}
		} catch (IOException ex) {
			toastInitFailed();
			return;
		}

		try {
			int vercode = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionCode;
			File configFile = new File(GameConfig.getDefaultZZCSDir(mApkId) + "config.xml");

			if (!configFile.exists() || !sPref.getBoolean("init_" + vercode, false)) {
				if (configFile.exists()) {
					configFile.delete();
				}
				InputStream inputStream = getAssets().open("config.xml");
				OutputStream out = new FileOutputStream(configFile);
				try {
					byte[] buffer = new byte[4 * 1024];
					int read = 0;
					while ((read = inputStream.read(buffer)) >= 0) {
						out.write(buffer, 0, read);
					}
					out.close();
				} catch (Exception ex) {
					out.close();
				}

				prefEdit.putBoolean("init_" + vercode, true);
				prefEdit.commit();
			}
		} catch (Exception ex) {
		}

		// Extracts core3.zip only when libsnes.so is absent, then records enginever_snes.
		try {
			String libPath = "/data/data/" + this.getPackageName()
					+ "/files/libsnes.so";
			File libFile = new File(libPath);
			boolean exists = libFile.exists();
			if (exists) {
				return;
			}

			InputStream fis = this.getAssets().open("core3.zip");
			ZipInputStream zis = new ZipInputStream(
					new BufferedInputStream(fis));
			ZipEntry entry;
			byte data[] = new byte[4096];
			String packageName = this.getPackageName();
			String lib_dir = "/data/data/" + packageName + "/files";
			while ((entry = zis.getNextEntry()) != null) {

				if (!entry.isDirectory()) {
					String destination = lib_dir;
					String destFN = destination + File.separator
							+ entry.getName();
					FileOutputStream fos = new FileOutputStream(destFN);
					BufferedOutputStream dest = new BufferedOutputStream(fos,
							4096);
					int count;
					while ((count = zis.read(data, 0, 4096)) != -1) {
						dest.write(data, 0, count);
					}
					dest.flush();
					dest.close();
				} else {
					new File(lib_dir + File.separator + entry.getName())
							.mkdirs();
				}
			}
			zis.close();

		} catch (Exception ex) {
			toastInitFailed();
			ex.printStackTrace();
			return;
		}
		prefEdit.putInt("enginever_snes", 1);
		prefEdit.commit();
	}
	
	/**
	 * Mirrors the SNES routine with its own core3-style steps: a single ROM zip, then config.xml
	 * once per versionCode, then core5.zip when libgens.so is absent.
	 */
	private void copyMdAssetToZZCSDir() {
		try {
			GameConfig.ensureDir(GameConfig.getDefaultZZCSDir(mApkId));
			String romFile = GameConfig.getDefaultZZCSDir(mApkId) + mRomName
					+ ".zip";
			File outfile = new File(romFile);
			if (outfile.exists() && outfile.length() == 0) {
				outfile.delete();
			}
			if (!outfile.exists()) {
				InputStream inputStream = getAssets().open(mRomName + ".zip");
				OutputStream out = new FileOutputStream(outfile);
				try {
					byte[] buffer = new byte[4 * 1024];
					int read = 0;
					while ((read = inputStream.read(buffer)) >= 0) {
						out.write(buffer, 0, read);
					}
					out.close();
					inputStream.close();
				} catch (Exception ex) {
					out.close();
					toastInitFailed();
					return;
				}

			}
		} catch (IOException ex) {
			toastInitFailed();
			return;
		}

		try {
			int vercode = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionCode;
			File configFile = new File(GameConfig.getDefaultZZCSDir(mApkId) + "config.xml");

			if (!configFile.exists() || !sPref.getBoolean("init_" + vercode, false)) {
				if (configFile.exists()) {
					configFile.delete();
				}
				InputStream inputStream = getAssets().open("config.xml");
				OutputStream out = new FileOutputStream(configFile);
				try {
					byte[] buffer = new byte[4 * 1024];
					int read = 0;
					while ((read = inputStream.read(buffer)) >= 0) {
						out.write(buffer, 0, read);
					}
					out.close();
				} catch (Exception ex) {
					out.close();
				}

				prefEdit.putBoolean("init_" + vercode, true);
				prefEdit.commit();
			}
		} catch (Exception ex) {
		}

		try {
			String libPath = "/data/data/" + this.getPackageName()
					+ "/files/libgens.so";
			File libFile = new File(libPath);
			boolean exists = libFile.exists();
			if (exists) {
				return;
			}

			InputStream fis = this.getAssets().open("core5.zip");
			ZipInputStream zis = new ZipInputStream(
					new BufferedInputStream(fis));
			ZipEntry entry;
			byte data[] = new byte[4096];
			String packageName = this.getPackageName();
			String lib_dir = "/data/data/" + packageName + "/files";
			while ((entry = zis.getNextEntry()) != null) {

				if (!entry.isDirectory()) {
					String destination = lib_dir;
					String destFN = destination + File.separator
							+ entry.getName();
					FileOutputStream fos = new FileOutputStream(destFN);
					BufferedOutputStream dest = new BufferedOutputStream(fos,
							4096);
					int count;
					while ((count = zis.read(data, 0, 4096)) != -1) {
						dest.write(data, 0, count);
					}
					dest.flush();
					dest.close();
				} else {
					new File(lib_dir + File.separator + entry.getName())
							.mkdirs();
				}
			}
			zis.close();

		} catch (Exception ex) {
			toastInitFailed();
			ex.printStackTrace();
			return;
		}
		// Written only after a fresh core extraction; the value 10 differs from the 1 used by the
		// other cores.
		prefEdit.putInt("enginever_md", 10);
		prefEdit.commit();
	}


	/**
	 * Copies the .nes ROM, refreshes config.xml once per versionCode and extracts core2.zip when
	 * libnes.so is absent. ROM failures return silently without a toast.
	 */
	private void copyNesAssetToZZCSDir() {
		try {
			GameConfig.ensureDir(GameConfig.getDefaultZZCSDir(mApkId));
			String romFile = GameConfig.getDefaultZZCSDir(mApkId) + mRomName
					+ ".nes";
			File outfile = new File(romFile);
			if (outfile.exists() && outfile.length() == 0) {
				outfile.delete();
			}
			if (!outfile.exists()) {
				InputStream inputStream = getAssets().open(mRomName + ".nes");
				OutputStream out = new FileOutputStream(outfile);
				try {
					byte[] buffer = new byte[4 * 1024];
					int read = 0;
					while ((read = inputStream.read(buffer)) >= 0) {
						out.write(buffer, 0, read);
					}
					out.close();
					inputStream.close();
				} catch (Exception ex) {
					out.close();
					return;
				}
			}
		} catch (IOException ex) {
			return;
		}

		try {
			int vercode = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionCode;
			File configFile = new File(GameConfig.getDefaultZZCSDir(mApkId) + "config.xml");

			// The empty branch is the skip case: the config is kept only when both the init flag
			// and the file exist, which is the same rule as in the other routines written the
			// other way round.
			if (sPref.getBoolean("init_" + vercode, false) && configFile.exists()) {

			} else {
				if (configFile.exists()) {
					configFile.delete();
				}

				InputStream inputStream = getAssets().open("config.xml");

				OutputStream out = new FileOutputStream(configFile);
				try {
					byte[] buffer = new byte[4 * 1024];
					int read = 0;
					while ((read = inputStream.read(buffer)) >= 0) {
						out.write(buffer, 0, read);
					}
					out.close();
				} catch (Exception ex) {
					out.close();
				}
				prefEdit.putBoolean("init_" + vercode, true);
				prefEdit.commit();
			}
		} catch (Exception ex) {
		}

		try {
			String nesPath = "/data/data/" + this.getPackageName()
					+ "/files/libnes.so";
			File nesFile = new File(nesPath);
			boolean exists = nesFile.exists();

			if (exists) {
				return;
			}

			InputStream fis = this.getAssets().open("core2.zip");
			ZipInputStream zis = new ZipInputStream(
					new BufferedInputStream(fis));
			ZipEntry entry;
			byte data[] = new byte[4096];
			String packageName = this.getPackageName();
			String lib_dir = "/data/data/" + packageName + "/files";
			while ((entry = zis.getNextEntry()) != null) {

				if (!entry.isDirectory()) {
					String destination = lib_dir;
					String destFN = destination + File.separator
							+ entry.getName();
					FileOutputStream fos = new FileOutputStream(destFN);
					BufferedOutputStream dest = new BufferedOutputStream(fos,
							4096);
					int count;
					while ((count = zis.read(data, 0, 4096)) != -1) {
						dest.write(data, 0, count);
					}
					dest.flush();
					dest.close();
				} else {
					new File(lib_dir + File.separator + entry.getName())
							.mkdirs();
				}
			}

			zis.close();
		} catch (Exception ex) {
			toastInitFailed();
			ex.printStackTrace();
			return;
		}
		prefEdit.putInt("enginever_nes", 1);
		prefEdit.commit();
	}

	/**
	 * Reassembles the .gba ROM from gamerom pieces as the MAME routine does, then handles
	 * config.xml and core6.zip. Every failure here is only logged, with no toast.
	 */
	private void copyGBAAssetToZZCSDir() {
		try {			
			GameConfig.ensureDir(GameConfig.getDefaultZZCSDir(mApkId));
			String romFile = GameConfig.getDefaultZZCSDir(mApkId) + mRomName
					+ ".gba";
			File outfile = new File(romFile);
			if (outfile.exists() && outfile.length() == 0) {
				outfile.delete();
			}
			if (!outfile.exists()) {
				OutputStream out = new FileOutputStream(outfile);
				boolean finished = false;
				for (int j = 0; j < 10; j++) {
					if(finished) {
						break;
					}
					for (int i = 0; i < 10; i++) {
						try {
							String romname = "gamerom" + j;
							InputStream inputStream = getResources()
									.getAssets().open(romname + i);
							byte[] buffer = new byte[4 * 1024];
							int read = 0;
							while ((read = inputStream.read(buffer)) >= 0) {
								out.write(buffer, 0, read);
							}
							inputStream.close();
						} catch (Exception ex) {
							Log.i("ZZCS", " copy gba file error ********** "
									+ ex + " " + i);
							out.close();
							finished = true;
							break;
						}
					}
				}

			}
		} catch (IOException ex) {
			Log.i("ZZCS", "copy gba asset  exception e ************ " + ex);
			return;
		}

		try {
			int vercode = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionCode;
			File configFile = new File(GameConfig.getDefaultZZCSDir(mApkId) + "config.xml");
			if (!configFile.exists()
					|| !sPref.getBoolean("init_" + vercode, false)) {
				if (configFile.exists()) {
					configFile.delete();
				}
				InputStream inputStream = getAssets().open("config.xml");
				OutputStream out = new FileOutputStream(configFile);
				try {
					byte[] buffer = new byte[4 * 1024];
					int read = 0;
					while ((read = inputStream.read(buffer)) >= 0) {
						out.write(buffer, 0, read);
					}
					out.close();
				} catch (Exception ex) {
					out.close();
				}
				prefEdit.putBoolean("init_" + vercode, true);
				prefEdit.commit();
			}
		} catch (Exception ex) {			
			Log.i("ZZCS", " copy gba config exception e ************ " + ex);
		}

		try {
			String gbalib = "/data/data/" + this.getPackageName()
					+ "/files/libgba.so";
			File libFile = new File(gbalib);
			boolean exists = libFile.exists();
			// Unlike the other cores, an empty libgba.so is re-extracted as well as a missing one.
			if (exists && libFile.length() > 0) {
				return;
			}

			InputStream fis = this.getAssets().open("core6.zip");
			ZipInputStream zis = new ZipInputStream(
					new BufferedInputStream(fis));
			ZipEntry entry;
			byte data[] = new byte[4096];
			String packageName = this.getPackageName();
			String lib_dir = "/data/data/" + packageName + "/files";
			while ((entry = zis.getNextEntry()) != null) {

				if (!entry.isDirectory()) {
					String destination = lib_dir;
					String destFN = destination + File.separator
							+ entry.getName();
					FileOutputStream fos = new FileOutputStream(destFN);
					BufferedOutputStream dest = new BufferedOutputStream(fos,
							4096);
					int count;
					while ((count = zis.read(data, 0, 4096)) != -1) {
						dest.write(data, 0, count);
					}
					dest.flush();
					dest.close();

				} else {
					new File(lib_dir + File.separator + entry.getName())
							.mkdirs();
				}
			}

			zis.close();
		} catch (Exception ex) {
			Log.i("ZZCS", " copy gba core exception ********** " + ex);
			return;
		}
		prefEdit.putInt("enginever_gba", 1);
		prefEdit.commit();
	}

	/**
	 * Pull-parses the bundled config.xml and takes the first attribute of each known tag into a
	 * field and its GameConfig twin; for example, a GameType attribute of "2" selects NES. Unknown
	 * tags are ignored, and an exception stops parsing, leaving the later fields unset.
	 */
	private void parseConfig() {
		try {
			InputStream is = getAssets().open("config.xml");
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("GameType")) {
						mGameType = Integer
								.parseInt(parser.getAttributeValue(0));
						GameConfig.mType = mGameType;
					} else if (parser.getName().equals("RomName")) {
						mRomName = parser.getAttributeValue(0);
						GameConfig.mRomName = mRomName;
					} else if (parser.getName().equals("ControllerType")) {
						mControllerType = Integer.parseInt(parser
								.getAttributeValue(0));
						GameConfig.mControllerType = mControllerType;
					} else if (parser.getName().equals("ApkId")) {
						mApkId = parser.getAttributeValue(0);
						GameConfig.mGameApkId = mApkId;
					} else if (parser.getName().equals("GameName")) {
						mGameName = parser.getAttributeValue(0);
						GameConfig.mGameName = mGameName;
					} else if (parser.getName().equals("DpadOption") && mRunCount == 1) {
						SharedPreferences settings = PreferenceManager
								.getDefaultSharedPreferences(mCtx);
						SharedPreferences.Editor editor = settings.edit();
						GameConfig.DPAD_OPTION = parser.getAttributeValue(0);
						editor.putString("dpad_options", GameConfig.DPAD_OPTION);
						editor.commit();
					}
				}
				eventType = parser.next();
			}

		} catch (Exception e) {
			Log.i("ZZCS", " parse config exception ************ " + e);
		}
	}

	/**
	 * Runs on the UI thread from the play button. It publishes the game identity in GameConfig,
	 * then starts the Flash player for type 4 unless unpacking is still running, or for other
	 * types copies quick saves, initialises the engine and opens InsAdvActivity with type, ROM
	 * name and apk id.
	 */
	private void runApp() {
		try {
			GameConfig.mAppStartWay = GameConfig.RUN_FROM_GAMEENTRY;
			GameConfig.mGameName = mGameName;
			GameConfig.mType = mGameType;
			GameConfig.mRomName = mRomName;
			GameConfig.mRunningGameApkId = mApkId;
			if(mGameType == 4) {

				if (!mReleasing) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClass(mCtx, FlashPlayerActivity.class);
					intent.putExtra("apkid", mApkId);	
					startActivity(intent);
				}
				
			} else {
				copyQuickSave();
				initEngine();
				// Marks in the shared prefs that this launch came through the entry screen.
				prefEdit.putBoolean("runFromGameEntry", true);
				prefEdit.commit();
				Intent intent = new Intent(this, InsAdvActivity.class)
				.putExtra("pkgtype", mGameType).putExtra("romname", mRomName).putExtra("apkid", mApkId);
				startActivity(intent);
			}
		} catch (Exception error) {
			Log.i("ZZCS", " run nes exception ********************** " + error);
		}

	}
	
	/**
	 * Copies quick.sv, and for SNES also quick_second.sv, into the files folder when absent.
	 * GameConfig.mQuickLoad is set when the file already existed or the copy loop finished, but
	 * not when opening the asset fails.
	 */
	private void copyQuickSave() {
		String romFile = "/data/data/" + this.getPackageName() + "/files/quick.sv";
		File outfile = new File(romFile);
		try {
			if (!outfile.exists()) {
				InputStream inputStream = getAssets().open("quick.sv");
				OutputStream out = new FileOutputStream(outfile);
				try {
					byte[] buffer = new byte[4 * 1024];
					int read = 0;
					while ((read = inputStream.read(buffer)) >= 0) {
						out.write(buffer, 0, read);
					}
				} catch (Exception ex) {
					// A failure inside the copy loop returns at once, so the SNES second save is
					// not attempted either.
					out.close();
					return;
				}
			}
			GameConfig.mQuickLoad = true;

		} catch (Exception ex) {
			Log.i("ZZCS", " copy engine failed ****************** " + ex);
		}
		
		//snes second quick save
		if (mGameType == 3) {
			String snes_secondquicksave = "/data/data/" + this.getPackageName() + "/files/quick_second.sv";
			File snes_out = new File(snes_secondquicksave);
			try {
				if (!snes_out.exists()) {
					InputStream inputStream = getAssets().open("quick_second.sv");
					OutputStream out = new FileOutputStream(snes_out);
					try {
						byte[] buffer = new byte[4 * 1024];
						int read = 0;
						while ((read = inputStream.read(buffer)) >= 0) {
							out.write(buffer, 0, read);
						}
					} catch (Exception ex) {
						out.close();
						return;
					}
				}
			} catch (Exception ex) {
				Log.i("ZZCS", " copy quick save failed ****************** " + ex);
			}
		}
	}

	/**
	 * Copies libzzcs.so from the app's own lib folder to files/libzzcsengine.so once; an existing
	 * target is never replaced, and failures are only logged.
	 */
	private void copyZzcsLib() {
		String romFile = "/data/data/" + this.getPackageName() + "/files/libzzcsengine.so";
		File outfile = new File(romFile);
		try {
			if (!outfile.exists()) {
				String libFile = "/data/data/" + this.getPackageName() + "/lib/libzzcs.so";

				InputStream inputStream = new FileInputStream(new File(libFile));
				OutputStream out = new FileOutputStream(outfile);
				try {
					byte[] buffer = new byte[4 * 1024];
					int read = 0;
					while ((read = inputStream.read(buffer)) >= 0) {
						out.write(buffer, 0, read);
					}
				} catch (Exception ex) {
					out.close();
					return;
				}
			}

		} catch (Exception ex) {
			Log.i("ZZCS", " copy engine failed ****************** " + ex);
		}
	}
	
	/**
	 * Works only while engineJarVersionCode is at most 3. An existing engine.jar is kept when the
	 * stored md5 string matches GameConfig.ENGINELIBMD5_ENGINEJAR; otherwise it is deleted and
	 * copied again from assets.
	 */
	private void copyEngineJar() {
		int engineVer = sPref.getInt("engineJarVersionCode", 0);
		if(engineVer <= 3) {
			String romFile = "/data/data/" + this.getPackageName() + "/files/engine.jar";
			File outfile = new File(romFile);
			if(outfile.exists()) {
				
				// The check compares the stored preference string with the constant; it does not
				// hash the file.
				if(sPref.getString("enginejarmd5", "").equalsIgnoreCase(
						GameConfig.ENGINELIBMD5_ENGINEJAR)) {
					return;
				} else {
					outfile.delete();
				}
				
			}
			try {
				if (!outfile.exists()) {
					InputStream inputStream = getAssets().open("engine.jar");
					OutputStream out = new FileOutputStream(outfile);
					try {
						byte[] buffer = new byte[4 * 1024];
						int read = 0;
						while ((read = inputStream.read(buffer)) >= 0) {
							out.write(buffer, 0, read);
						}
					} catch (Exception ex) {
						out.close();
						return;
					}
				}
				prefEdit.putString("enginejarmd5", GameConfig.ENGINELIBMD5_ENGINEJAR);
				prefEdit.commit();
			} catch (Exception ex) {
				Log.i("ZZCS", " copy engine failed ****************** " + ex);
			}
			// Raising the version code to 4 makes every later call skip this block, so the jar is
			// refreshed at most once per install.
			prefEdit.putInt("engineJarVersionCode", 4);
			prefEdit.commit();
		}
	}

	/**
	 * Sets up engine resources before the engine itself.
	 */
	private void initEngine() {
		GameEngineUtil.initEngineRes(this);
		GameEngineUtil.initGameEngine(this);
	}

	/**
	 * Makes sure the root, flash, roms and suggests folders, the files folder and the per-game
	 * Flash folder are directories, replacing any plain file found at those paths. mkdir creates
	 * only the last level, so the root must be created before its subfolders.
	 */
	private void checkFolder() {
		Log.i("ZZCS", " check folder ******************* ");
		File dir = new File(Constants.App.ROOT_PATH);

		if (dir.exists()) {
			if (!dir.isDirectory()) {
				dir.delete();
				dir.mkdir();
			}
		} else {
			dir.mkdir();
		}

		dir = new File(Constants.App.ROOT_PATH + "/flash");
		if (dir.exists()) {
			if (!dir.isDirectory()) {
				dir.delete();
				dir.mkdir();
			}
		} else {
			dir.mkdir();
		}

		dir = new File(Constants.App.ROOT_PATH + "/roms");
		if (dir.exists()) {
			if (!dir.isDirectory()) {
				dir.delete();
				dir.mkdir();
			}
		} else {
			dir.mkdir();
		}

		dir = new File(Constants.App.ROOT_PATH + "/suggests");
		if (dir.exists()) {
			if (!dir.isDirectory()) {
				dir.delete();
				dir.mkdir();
			}
		} else {
			dir.mkdir();
		}

		String libdir = "/data/data/" + this.getPackageName() + "/files";
		boolean res = false;
		dir = new File(libdir);
		if (dir.exists()) {
			if (!dir.isDirectory()) {
				dir.delete();
				res = dir.mkdir();
				try {
					FileOutputStream fos = this.openFileOutput(libdir,
							this.MODE_WORLD_READABLE | this.MODE_WORLD_WRITEABLE);
				} catch (Exception ex) {
					Log.i("ZZCS", " give fos exception error ********** " + ex);
				}
			}
		} else {
			res = dir.mkdir();
		}
		Log.i("ZZCS", " create **** " + libdir + " " + res);

		// Depends on mApkId, which is why onCreate calls parseConfig before this method.
		dir = new File(FlashConfig.getPath(mApkId));
		if (dir.exists()) {
			if (!dir.isDirectory()) {
				dir.delete();
				dir.mkdir();
			}
		} else {
			dir.mkdir();
		}
	}

	/**
	 * Only the release of the back key is intercepted; returning true consumes it, so the activity
	 * closes only through the Yes button.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent ev) {
		if (ev.getAction() == KeyEvent.ACTION_UP
				&& ev.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			final AlertDialog quitconfirm = new AlertDialog.Builder(this)
					.create();
			quitconfirm.setMessage("Are you sure to quit?");
			quitconfirm.setButton(getText(R.string.btn_yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							quitconfirm.dismiss();
							finish();
						}
					});
			quitconfirm.setButton2(getText(R.string.btn_no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							quitconfirm.dismiss();
						}
					});
			quitconfirm.show();
			return true;
		} else {
			return super.dispatchKeyEvent(ev);
		}
	}

	static {
		// Loads the native library when the class is initialised, before any instance exists; a
		// missing library throws UnsatisfiedLinkError and the activity cannot start.
		System.loadLibrary("zzcs");
	}
	
	
	/**
	 * Runs on a worker thread. It downloads and SAX-parses the suggest XML through
	 * MoreGameHandler, picks up to two games into mChosenSuggestGames and posts refreshGameList to
	 * the UI thread. Connection failures and parse errors return quietly, leaving the spinner
	 * visible.
	 */
	private void readSuggestGame() {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {

			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			// never resolve external entities of the downloaded xml
			reader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			MoreGameHandler mainXmlHandler = new MoreGameHandler(this);
			reader.setContentHandler(mainXmlHandler);
			reader.setErrorHandler(mainXmlHandler);

			InputSource is = null;

			InputStream stream = null;
			Log.i("ZZCS", " read suggest game *************** ");
			// The millisecond timestamp makes each request URL unique; with caching also disabled,
			// every launch gets a fresh list.
			URL url = new URL(mSuggestGameURL + "?" + System.currentTimeMillis());
			URLConnection con = url.openConnection();
			AppUtils.setHttpHeader(this, con);
			con.setConnectTimeout(15000);
			con.setUseCaches(false);
			
			try {
				stream = con.getInputStream();
				if (stream == null)
					return;
			} catch (Exception ex) {
				ex.printStackTrace();
				return;
			}

			is = new InputSource(stream);
			reader.parse(is);
			mSuggestGameVector = mainXmlHandler.getTopGames();
			mChosenSuggestGames.clear();
			Log.i("ZZCS", " mSuggestGameVector *************** "
					+ mSuggestGameVector);
			if (mSuggestGameVector != null && mSuggestGameVector.size() > 0) {
				Log.i("ZZCS", " read suggest game vector ********** " + mSuggestGameVector.size());
				// With more than two games, a random start index and the one after it are taken.
				// For example, size 5 and Math.random() 0.4567 give 456 % 5 = 1, so items 1 and 2;
				// a start of 4 wraps to item 0.
				if (mSuggestGameVector.size() > 2) {
					int first = (int) (Math.random() * 1000)
							% mSuggestGameVector.size();
					mChosenSuggestGames.add(mSuggestGameVector.get(first));
					int next = (first + 1) % mSuggestGameVector.size();
					mChosenSuggestGames.add(mSuggestGameVector.get(next));
				} else {
					for (int i = 0; i < mSuggestGameVector.size(); i++) {
						mChosenSuggestGames.add(mSuggestGameVector.get(i));
					}
				}

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						refreshGameList();
					}
				});
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}

	}

	/**
	 * Canonical paths resolve ".." and links. Appending the separator keeps a sibling such as
	 * "suggestsX" from matching, and the base folder itself does not count as inside; an
	 * IOException counts as outside.
	 */
	private static boolean isInsideFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath + File.separator);
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Runs on the UI thread after a suggest read; it hides the spinner, sets a new adapter, and
	 * each tap sends an event and views the game's mPkgLocation.
	 */
	private void refreshGameList() {
		Log.i("ZZCS", " refresh game list *************** " + GameConfig.mDpi);
		mRecommendProgressBar.setVisibility(View.GONE);

		SuggestGameAdapter adapter = new SuggestGameAdapter();
		mRecommendList.setAdapter(adapter);
		mRecommendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {		
				
				MobclickAgent.onEvent(GameEntryActivity.this, "MainActivitySuggestGameClick");
				
				SuggestGame suggest = mChosenSuggestGames.get(position);
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(suggest.mPkgLocation));
					startActivity(intent);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * Shows the chosen suggestions. Each row gets a per-position tag so an icon loaded later lands
	 * only on a view that still carries that tag.
	 */
	private class SuggestGameAdapter extends BaseAdapter {
		public int getCount() {
			return mChosenSuggestGames.size();
		}

		public Object getItem(int position) {
			return mChosenSuggestGames.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {

				view = mInflater.inflate(R.layout.suggest_game, parent, false);
			} else {
				view = convertView;
			}

			SuggestGame game = mChosenSuggestGames.get(position);
			
			// The icon name from the XML forms both the local cache file under suggests and the
			// remote URL under SUGGESTGAME_ROOT.
			String localFile = GameConfig.getStoragePath() + "/.zzcs/suggests/"
					+ game.mIconUrl + ".png";
			String urlPath = SUGGESTGAME_ROOT + game.mIconUrl + ".png";

			TextView name = (TextView) view.findViewById(R.id.suggest_name);
			name.setText(game.mGameName);

			TextView download = (TextView) view.findViewById(R.id.download);
			download.setText("GameType: " + game.mGameType);

			RatingBar gameRating = (RatingBar) view
					.findViewById(R.id.game_rating);

			gameRating.setRating(5.0f);

			final RemoteImageView rImageView = (RemoteImageView) view
					.findViewById(R.id.icon);
			rImageView
					.setImageResource(R.drawable.applist_snap_item_default_bg);
			// A recycled row is re-tagged with its new position, so a callback for the old
			// position no longer finds it.
			final String tag = "pic" + position;
			rImageView.setTag(tag);

			File suggestsDir = new File(GameConfig.getStoragePath() + "/.zzcs/suggests");
			// An icon name that resolves outside the suggests folder keeps the default image and
			// loads nothing.
			if (!isInsideFolder(suggestsDir, new File(localFile))) {
				return view;
			}

			// A non-null return is applied at once; otherwise the callback sets the image and
			// fades it in over 200 ms when it becomes ready.
			Drawable cachedDrawable = AsyncImageLoader.loadDrawable(localFile,
					urlPath, tag, new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable,
								String viewTag) {
							RemoteImageView imagView = (RemoteImageView) mRecommendList
									.findViewWithTag(viewTag);

							if (imagView != null) {
								imagView.setImageDrawable(imageDrawable);
								AlphaAnimation anim = new AlphaAnimation(0.0f,
										1.0f);
								anim.setDuration(200);
								anim.initialize(10, 10, 10, 10);
								imagView.startAnimation(anim);

							}
						}
					});

			if (cachedDrawable != null) {
				Log.i("ZZCS", " load icon ******** "
						+ cachedDrawable.getIntrinsicWidth());
				rImageView.setImageDrawable(cachedDrawable);

			}
			return view;
		}
	}
	
	/**
	 * Copies resources off the UI thread in a fixed order (engine jar, native library, then game
	 * assets), reporting progress 0, 10, 50 and 100 with 200 ms pauses in between; the result is
	 * always true.
	 */
	public class LoadingResourceTask extends AsyncTask<Void, Void, Boolean> {
		
		private final Context mContext;
		private OnUpdatePostExecuteListener mListener;
		
		public LoadingResourceTask(Context context, 
				OnUpdatePostExecuteListener listener) {
			mContext = context;
			mListener = listener;
		}
		
		@Override
		protected Boolean doInBackground(Void... arg) {
			boolean success = true;
			try {	
				if(mListener != null) {
					mListener.onMessageChange("Init Resource ... ");
					mListener.onProgressChange(0);
				}
				Thread.sleep(200);
				GameEntryActivity.this.copyEngineJar();
				if(mListener != null) {
					mListener.onProgressChange(10);
				}
				Thread.sleep(200);				
				GameEntryActivity.this.copyZzcsLib();		
				if(mListener != null) {
					mListener.onProgressChange(50);
				}
				Thread.sleep(200);
				GameEntryActivity.this.copyAssetsToZZCSDir();
				if(mListener != null) {
					mListener.onProgressChange(100);
				}				
			} catch (Exception ex) {
				Log.i("ZZCS", "exception e********* " + ex);
				success = true;
			}
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(mListener != null) {
				mListener.onPostExecute();		
			}
		}
		
	}
	
	/**
	 * Callbacks for LoadingResourceTask; onProgressChange and onMessageChange are called from the
	 * worker thread, and onPostExecute from the UI thread.
	 */
	static public interface OnUpdatePostExecuteListener {
		public void onPostExecute();
		public void onProgressChange(int progress);
		public void onMessageChange(String message);
	}
	
	
}
