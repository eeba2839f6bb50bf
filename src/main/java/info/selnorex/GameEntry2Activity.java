/*
 * Entry screen that gets a bundled game ready and then launches it. onCreate reads the packaged
 * config.xml, counts launches, and gathers remote settings from MobclickAgent online parameters
 * and a JSON endpoint to decide whether GameConfig.mAppCenterOpen is set. While a timed progress
 * bar runs, LoadingResourceTask copies the engine jar, the native library, ROMs, config.xml and
 * zipped native cores out of the assets on a background thread. A tap on the frame, or for type 5
 * with DELAY_FOR_MD the task finishing, calls goplay, which starts FlashPlayerActivity or
 * InsAdvActivity and finishes. State is shared through fields, GameConfig statics and the
 * "appcenter_prefs" preferences, whose sPref and prefEdit must be set in onCreate before any
 * method that uses them.
 */
package info.selnorex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import info.selnorex.appcenter.AppUtils;
import info.selnorex.appcenter.NetworkApis;
import info.selnorex.engineinterface.GameEngineUtil;
import info.selnorex.settings.EmulatorSettings;
import info.selnorex.tools.ad.AdLayout;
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

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GameEntry2Activity extends Activity  {
	
	/**
	 * Encoding passed to the pull parser when loadProfile reads keymap.xml.
	 */
	private static final String   XML_ENCODING    = "UTF-8";
	public static final String JSON_PREFIX 		= "simulators.";
	/**
	 * Base of the per-package config query; fetchJson appends the package name, the versionCode
	 * and a timestamp.
	 */
	public static final String WEB_SERVICE_PKG_INFO = "http://emuhost.example/client/1/config";
	public String SUGGESTGAME_ROOT = "http://assets.example/suggest/";
	public String CATEGORY_SUGGESTGAME_URL = "http://assets.example/suggest/suggest.xml";
	/**
	 * Remote "moreLink" parameter; together with mEnterHappyBayThroughLink it decides in onCreate
	 * whether remote values count as received, and it is set to the empty string when the lookup
	 * throws.
	 */
	private String mMoreLink = "";
	
	/**
	 * Remote switch: "on" opens the app center once the launch count reaches
	 * mOpenHappyBayRunCountLimit. Any non-empty value also tells postRefreshMobConfig that remote
	 * values have arrived and ends its retry loop.
	 */
	private String mEnterHappyBayThroughLink = "";
	private String mOpenGameListLink = "";
	/**
	 * Remote date bounds in the same eight-digit year-month-day integer form as mInstallAppDate; a
	 * before-bound of 0 turns the install-date window off.
	 */
	private int mOpenAppCenterBeforeDate = 0;
	private int mOpenAppCenterAfterDate = 0;
	private int mInstallAppDate = 0;
	/**
	 * Number of launches including this one, so it is 1 on the first launch; getRunCount sets it
	 * and parseConfig, getInstallDate and onCreate test it.
	 */
	private int mRunCount = 0;
	/**
	 * Minimum launch count for the "on" switch; it falls back to 0 when the parameter is missing
	 * or not numeric, which lets every launch qualify.
	 */
	private int mOpenHappyBayRunCountLimit = 0;
	
	/**
	 * Ends the one-second retry loop in postRefreshMobConfig; it is set once remote values arrive
	 * and in onDestroy.
	 */
	private boolean mStopCheckMobConfig = false;
	/**
	 * Loaded from the "HappyBayLaunchedAlready" preference; when true, updateHappyBayStatus opens
	 * the app center whatever enterHappyBay says.
	 */
	private boolean mAppCenterLaunchedAlready = false;
	/**
	 * Written by several rules in onCreate and postRefreshMobConfig and also by fetchJson on its
	 * own thread, so the value is whichever of them wrote last.
	 */
	public boolean enterHappyBay = false;
	private String mForceGotoCenterWhenStart = "";
	private String mGotoCenterWhenStart = "";
	
	private Context mCtx;
	private Button mWebSite;
	private Button mMore;
	private String mSuggestGameURL = CATEGORY_SUGGESTGAME_URL;
	private View mFrame;
	private ImageView mAppCenterGuideView;
	private LayoutInflater mInflater;
	public ListView mRecommendList;
	public ProgressBar mRecommendProgressBar;
	
	private Vector<SuggestGame> mSuggestGameVector;
	private Vector<SuggestGame> mChosenSuggestGames = new Vector<SuggestGame>();

	/**
	 * Game type read from config.xml; it picks the asset copy routine, the launch path in runApp
	 * and the auto-start behaviour for type 5.
	 */
	private int mGameType;
	private String mRomName;
	/**
	 * Controller type from config.xml, replaced by the remote controllerType whenever that value
	 * is not -1.
	 */
	private int mControllerType;

	private String mGameName;
	/**
	 * Per-game id from config.xml; it names the game directories through
	 * GameConfig.getDefaultZZCSDir and FlashConfig.getPath, so it must be parsed before
	 * checkFolder or any copy runs.
	 */
	private String mApkId;
	/**
	 * Time span over which the progress bar goes from 0 to 100; the PROGRESS_STEP handler divides
	 * the elapsed time by it.
	 */
	private long mMinTimeMillis;
	private long mMaxTimeMillis;
	private long mStartTimeMillis;
	private TextView mStatus;
	private ProgressBar mLoadingProgress;

	private boolean mFlashInstalled = false;
	/**
	 * True only while releaseSwf runs on the loading thread; runApp then does not start the flash
	 * player.
	 */
	private boolean mReleasing = false;

	static {
		// Loaded when the class is initialised, so a missing library stops the activity from
		// loading at all.
		System.loadLibrary("zzcs");
	}

	/**
	 * Runs on the first launch only. It reads cpu0's maximum frequency through CMDExecute, stages
	 * it as "cpufreq" on prefEdit, and switches the performance option to the old core on slow
	 * devices.
	 */
	private void getCpuFreq(){
		int freq = 0;
		CMDExecute cmdexe = new CMDExecute();
        try {
            String[] args = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
            String result=cmdexe.run(args, "/system/bin/");
            // last starts at the full length, so output made only of digits is kept whole; for
            // "1200000\n" the loop stops at the newline and keeps "1200000".
            int last = result.length();
            for(int i = 0 ; i < result.length(); i ++){
            	char c = result.charAt(i);
            	if(c < '0' || c > '9'){
            		last = i;
            		break;
            	}
            }
            result = result.subSequence(0, last).toString();
            // Empty output leaves freq at 0, which falls below the threshold and so also picks the
            // old core.
            if(result != null && result.length() > 0){
            	freq = Integer.parseInt(result);
            }
            prefEdit.putInt("cpufreq", freq);
            
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mCtx);
            SharedPreferences.Editor editor = settings.edit();
            // cpufreq values are in kHz, so the threshold is 900 MHz: 600000 selects the old core,
            // while 1200000 leaves the preference unchanged.
            if(freq < 900000){
            	editor.putString("performance_options", GameConfig.PERFORMANCE_OPTION_USEOLDCORE);
            	editor.commit();
            }
    	} 
    	catch (Exception ex) {
            ex.printStackTrace();
    	}
	}

	/**
	 * Copies prepared key mappings into the default preferences, limited to the keys listed in
	 * EmulatorSettings.gameKeysPref; a key missing from the profile keeps its current preference
	 * value. Called from onCreate only when GameConfig.PREMAPKEY is set.
	 */
	private void initKeyMap(){
		Log.i("ZZCS"," init key map ******************* ");
		Map<String, Integer> mappings = loadProfile(this);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		ArrayList<String> allkeys = new ArrayList<String>();
		allkeys.addAll( Arrays.asList(EmulatorSettings.gameKeysPref) );
		for (String key : allkeys) {
			Integer value = mappings.get(key);
			if(value != null){
				editor.putInt(key, value);
			}
		}
		editor.commit();
	}
	
	/**
	 * Reads key mappings from the .zzcs/keymap.xml file under the storage path into a name-to-code
	 * map; it never throws and returns whatever it had collected when reading or parsing fails.
	 */
	public Map<String, Integer> loadProfile(Context context) {
		Map<String, Integer> mappings = new HashMap<String, Integer>();
		
		BufferedInputStream in = null;
		try {
			String mapfilexml = GameConfig.getStoragePath() + "/.zzcs/keymap.xml";
			File mapfile = new File(mapfilexml);
			// With no profile file the map is empty, so initKeyMap writes nothing.
			if(!mapfile.exists()) return mappings;
			
			in = new BufferedInputStream(new FileInputStream(mapfilexml));
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, XML_ENCODING);
			
			for (int event = parser.getEventType(); 
				event != XmlPullParser.END_DOCUMENT; 
				event = parser.next()) {
				
				// Expects elements such as <key name="X">N</key>; nextText returns the element's
				// text, which must be an integer.
				if ((event == XmlPullParser.START_TAG) && parser.getName().equals("key")) {
					String keyName 	= parser.getAttributeValue(null, "name");
				    try {
				    	// A non-numeric value skips only that key; any other exception ends
				    	// parsing with the entries read so far.
				    	mappings.put(keyName, new Integer(parser.nextText()));
				    }
				    catch (NumberFormatException nfe) {}
				}
			}
		} 
		catch (Exception e) {}
		finally {
			try {
				if (in != null) in.close();
			} catch (Exception e) {}
			
		}
		return mappings;
	}
	
	/**
	 * Reads each online parameter in its own try so a failure affects only that field: a
	 * controllerType of "abc" makes parseInt throw and sets -1, while the other fields keep what
	 * they read. Callers check the string fields with length() and equals, so the code assumes
	 * those lookups return non-null strings.
	 */
	public void updateMobConfig(){
		try{
			mEnterHappyBayThroughLink=MobclickAgent.getConfigParams(this, "enterHappyBayThroughLink");
		}
		catch(Exception e){
			mEnterHappyBayThroughLink = "off";
		}
		
		try{
			mMoreLink=MobclickAgent.getConfigParams(this, "moreLink");
		}
		catch(Exception e){
			mMoreLink = "";
		}
		
		try{
			mOpenAppCenterBeforeDate=Integer.parseInt(MobclickAgent.getConfigParams(this, "openAppCenterBeforeDate"));
		}
		catch(Exception e){
			mOpenAppCenterBeforeDate = 0;
		}
		
		try{
			mOpenAppCenterAfterDate=Integer.parseInt(MobclickAgent.getConfigParams(this, "openAppCenterAfterDate"));
		}
		catch(Exception e){
			mOpenAppCenterAfterDate = 0;
		}
		
		try{
			mOpenGameListLink = MobclickAgent.getConfigParams(this, "openMoreGameList");
		}
		catch(Exception e){
			mOpenGameListLink = "";
		}

		try{
			// -1 means no remote override; onCreate and postRefreshMobConfig apply the value only
			// when it differs.
			mControllerTypeFromRemoteValue = Integer.parseInt(MobclickAgent.getConfigParams(this, "controllerType"));
		}
		catch(Exception e){
			mControllerTypeFromRemoteValue = -1;
		}

		try{
			mForceGotoCenterWhenStart = MobclickAgent.getConfigParams(this, "forceGotoCenterWhenStart");
		}
		catch(Exception e){
			mForceGotoCenterWhenStart = "off";
		}

		try{
			mGotoCenterWhenStart = MobclickAgent.getConfigParams(this, "gotoCenterWhenStart");
		}
		catch(Exception e){
			mGotoCenterWhenStart = "off";
		}

		try{
			mOpenHappyBayRunCountLimit=Integer.parseInt(MobclickAgent.getConfigParams(this, "openHappyBayRunCountLimit"));
			MobclickAgent.updateOnlineConfig(this);
		}
		catch(Exception e){
			mOpenHappyBayRunCountLimit = 0;
		}

		MobclickAgent.updateOnlineConfig(this);
	}
	
	/**
	 * Applies remote settings once they are present and otherwise polls for them every second on
	 * the main looper. Each retry calls updateMobConfig again, so the fields are refreshed before
	 * the check.
	 */
	public void postRefreshMobConfig(){
		try{
			updateMobConfig();
		}
		catch(Exception e){
			Log.i("ZZCS", " load mob config by thread exception ******" + e + " " + mStopCheckMobConfig);
		}
		
		// The override goes into both the field and GameConfig, because later code reads
		// GameConfig.mControllerType.
		if(mControllerTypeFromRemoteValue != -1){
			mControllerType = mControllerTypeFromRemoteValue;
			GameConfig.mControllerType = mControllerTypeFromRemoteValue;
		}
		
		// A non-empty switch value is taken as proof that the remote parameters have loaded.
		if(mEnterHappyBayThroughLink.length() > 0){
			if(mEnterHappyBayThroughLink.equals("on")){
				// With a limit of 3, a launch count of 2 leaves enterHappyBay unchanged and a
				// count of 3 sets it.
				if(mRunCount >= mOpenHappyBayRunCountLimit)
				enterHappyBay = true;
			}
			
			if(mOpenAppCenterBeforeDate != 0){
				// Both bounds are exclusive: an install date equal to either bound does not open
				// the app center.
				if(mInstallAppDate < mOpenAppCenterBeforeDate && mInstallAppDate > mOpenAppCenterAfterDate){
					enterHappyBay = true;
				}
			}
			
			if(mOpenGameListLink != null){
				if(mOpenGameListLink.equals("off")){
					openMoreGameList = false;
				}
			}

			// Applies the decision; updateHappyBayStatus can only turn GameConfig.mAppCenterOpen
			// on.
			updateHappyBayStatus();
			mStopCheckMobConfig = true;
		}
		else
		{
			// Remote values not there yet: try again in a second
			if(!mStopCheckMobConfig){
				// mHandler runs on the main looper, so retries happen on the UI thread; the loop
				// ends when the switch value becomes non-empty or mStopCheckMobConfig is set, for
				// example by onDestroy.
				mHandler.postDelayed(new Runnable() {
					public void run() {
						postRefreshMobConfig();
					}
				}, 1000);
			}
		}
	}
	
	/**
	 * Records the launch time as "lastruntime" and starts GameService; posting the start defers it
	 * until the main looper takes the posted runnable.
	 */
	private void startBootService(){
		long runtime  = System.currentTimeMillis();
		prefEdit.putLong("lastruntime",runtime);
		prefEdit.commit();
		Handler h = new Handler();
		h.post(new Runnable() {
			public void run() {
				Intent i = new Intent();
				i.setClass(mCtx,GameService.class);
				mCtx.startService(i);
			}
		});
	}
	
	/**
	 * Raises the stored launch counter by one and commits it right away, so a crash later in
	 * onCreate still counts the launch. It must run before parseConfig and getInstallDate, which
	 * both test mRunCount == 1.
	 */
	private void getRunCount(){
		mRunCount = sPref.getInt("runcount",0);
		mRunCount ++;
		prefEdit.putInt("runcount", mRunCount);
		prefEdit.commit();
		
		if(mRunCount == 1){
			// The "newuser" analytics event is sent only on the first launch, tagged with the
			// package name.
			MobclickAgent.onEvent(this,"newuser",getPackageName());
		}
	}

	/**
	 * Runs on a separate thread started in onCreate and sets TOPADBANNER and enterHappyBay from a
	 * JSON reply. Any failure, such as no network, bad JSON or no "version" object, lands in the
	 * outer catch and sets enterHappyBay to false.
	 */
	private void fetchJson(){
		try{
			PackageManager mPm = getPackageManager(); 
	 		PackageInfo pkginfo;
			
				pkginfo = mPm.getPackageInfo(getPackageName(), 0);
				int vercode = pkginfo.versionCode;
				
				// For package p at versionCode 7 the path is the base + "/p/7/"; appending the
				// current milliseconds as a query makes every request URL different.
				String fetch_ver = WEB_SERVICE_PKG_INFO + "/" + getPackageName() + "/" + vercode + "/";
				Log.i("ZZCS"," get latest pkg info");
				HttpResponse response_ws = NetworkApis.imgWsGet(fetch_ver+"?"+System.currentTimeMillis());
				Log.i("ZZCS"," get res *********** " +  (response_ws != null ? response_ws.getStatusLine().getStatusCode() : null));
				// A null response or a status other than 200 leaves both flags as they were.
				if ((response_ws != null) && (response_ws.getStatusLine().getStatusCode() == HttpStatus.SC_OK)) {
					String json_str = EntityUtils.toString(response_ws.getEntity());
					response_ws.getEntity().consumeContent();

					Log.i("ZZCS","Resp: "+json_str);
					JSONObject jObj = new JSONObject(json_str);
					JSONObject version = jObj.getJSONObject("version");
					try{
						// A missing or non-boolean "topad" throws and leaves TOPADBANNER as it
						// was.
						boolean top=version.getBoolean("topad");
						if (top) {
							GameConfig.TOPADBANNER=true;
						}
						else{
							GameConfig.TOPADBANNER=false;
						}
					}
					catch(Exception e){}
					
					try{
						// Only the exact string "true" enables the app center; any other value or
						// a missing key disables it.
						if(version.getString("openappcenter").equals("true")){
							enterHappyBay = true;
						}
						else{
							enterHappyBay = false;
						}
					}
					catch(Exception e){
						Log.i("ZZCS","load version exception ********** " + e);
						enterHappyBay = false;
					}
					// updateHappyBayStatus is posted to the main looper so GameConfig is updated
					// on the UI thread after this thread has written the flag.
					mHandler.post(new Runnable() {
						public void run() {
							updateHappyBayStatus();
						}
					});
				}
		}
		catch(Exception e1){
			enterHappyBay = false;
		}
	}

	/**
	 * One-way switch: it sets GameConfig.mAppCenterOpen but never clears it, so a later false from
	 * fetchJson does not undo an earlier true.
	 */
	private void updateHappyBayStatus(){
		if(enterHappyBay || mAppCenterLaunchedAlready){
			GameConfig.mAppCenterOpen = true;
		}
	}

	/**
	 * Stores the display height as FlashConfig's width and the width as its height, so the pair
	 * describes the screen turned sideways relative to what DisplayMetrics reports.
	 */
	private void setupMetrics(){
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics( metrics );
        FlashConfig.mScreenWidth = metrics.heightPixels;
        FlashConfig.mScreenHeight = metrics.widthPixels;
	}
	
	/**
	 * On the first launch, stores today as one integer built from the year, the zero-based month
	 * plus one and the day, each of the last two padded to two digits, so a later day always gives
	 * a larger number. Every launch then reads it back into mInstallAppDate, which is 0 if it was
	 * never stored.
	 */
	private void getInstallDate(){
		if(mRunCount == 1){
	 		Calendar c = Calendar.getInstance();
		    Integer year = c.get(Calendar.YEAR);
		    Integer month = c.get(Calendar.MONTH);
		    Integer day = c.get(Calendar.DAY_OF_MONTH);
		    
		    String sday = String.format("%02d",day);
		    String smonth = String.format("%02d",month+1);
		    int installAppDate = Integer.parseInt(year.toString()+smonth+sday);
		    prefEdit.putInt("installdate", installAppDate);
		    prefEdit.commit();	    
		}
		
	    mInstallAppDate = sPref.getInt("installdate", 0);
	}
	
	private void clickMoreGames() {
	}

	/**
	 * Cleared when the remote "openMoreGameList" parameter is "off"; stays true otherwise.
	 */
	public boolean openMoreGameList = true;
	private void startReadSuggestGame(){
	}
	
	/**
	 * Created with the activity on the main thread, so its messages and posted runnables run on
	 * the UI thread; it drives the progress bar through PROGRESS_STEP and PROGRESS_OVER.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {  
			switch (msg.what) {
			case PROGRESS_STEP:
				long currenttime = System.currentTimeMillis();
				// With mMinTimeMillis 10000, 2500 ms after start gives 25 and 10000 ms gives 100;
				// later steps compute values above 100.
				int progress = (int) (((float) (currenttime - mStartTimeMillis) / mMinTimeMillis) * 100);
				mLoadingProgress.setProgress(progress);
				// While loadingRes is true it keeps stepping every 100 ms, even past 100, so the
				// tap prompt appears only after the copying has finished.
				if (progress >= 100 && !loadingRes) {
					mHandler.sendEmptyMessageDelayed(PROGRESS_OVER, 300);
				}
				else {
					mHandler.sendEmptyMessageDelayed(PROGRESS_STEP, 100);
				}
				break;
			case PROGRESS_OVER:
				// Ending the progress clears progressing, which, together with loadingRes, gates
				// the frame's tap handler.
				mLoadingProgress.setVisibility(View.INVISIBLE);
				mStatus.setText("TOUCH THE SCREEN TO CONTINUE");
				progressing = false;
				break;
			default:
				break;
			}
		}
	};
	
	private boolean mUpdateToGameCenter = false;
	private boolean mClickOnAppcenterGuideViewBottomArea = false;
	
	/**
	 * Passes the display density to both GameConfig and FlashEngineConfig so the native and flash
	 * sides agree.
	 */
	private void parseEnv(){
		DisplayMetrics metrics = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		GameConfig.mDpi = metrics.densityDpi;
		FlashEngineConfig.mDpi = metrics.densityDpi;
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before anything else, including the storage check below.
        ZzcsConfig.onAppStart(this);
        setContentView(R.layout.game_entry_2);
        mCtx = this;
        
        // Without writable external storage the game cannot start
        File sdcard_file = new File(SDCARD);
		// On a missing or read-only storage root the dialog's OK button finishes the activity;
		// returning here leaves sPref unset, so nothing else in onCreate may run.
		if (!sdcard_file.exists()||!sdcard_file.canWrite()){
            AlertDialog noSdAlert = new AlertDialog.Builder(this).create();
            noSdAlert.setIcon(android.R.drawable.ic_dialog_alert);
            noSdAlert.setTitle(getText(R.string.remote_in_noSD_title));
            noSdAlert.setMessage(getText(R.string.remote_in_noSD));
            noSdAlert.setButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener()
            { public void onClick(DialogInterface dialog, int which) {finish();} });
            noSdAlert.show();
            return;
		}
	    // sPref and prefEdit must exist before getRunCount and every copy routine, all of which
	    // read or write them.
	    sPref    = getSharedPreferences("appcenter_prefs", 0);
	    prefEdit = sPref.edit();
	    AppUtils.setContext(this);
	    AppUtils.zzcsOnAppStart(this);
	    
		MobclickAgent.onError(this);
		MobclickAgent.updateOnlineConfig(this); 

		// Order matters: parseConfig needs mRunCount for DpadOption, checkFolder needs mApkId from
		// parseConfig, and the remote controller override below needs updateMobConfig to have run.
		getRunCount();
        parseConfig();
        checkFolder();
	    parseEnv();
        updateMobConfig();
	    startBootService();
	    
        // The CPU probe and the performance choice happen only on the first launch, so the user
        // can change the option later.
        if(mRunCount == 1){
        	getCpuFreq();
        }

        setupMetrics();
        
        // The remote controller type, when present, replaces the one from config.xml.
        if(mControllerTypeFromRemoteValue != -1){
        	mControllerType = mControllerTypeFromRemoteValue;
        	GameConfig.mControllerType = mControllerTypeFromRemoteValue;
        }

        if(GameConfig.PREMAPKEY){
        	initKeyMap();
        }
 
        // Needs mRunCount from getRunCount to know whether to store today's date.
        getInstallDate();
        
        // Remote values count as received only when both the switch and moreLink are non-empty;
        // otherwise postRefreshMobConfig starts polling.
        boolean receivedUmengValue = false;
		if(mEnterHappyBayThroughLink.length() != 0 && mMoreLink.length() != 0){
			receivedUmengValue = true;
		}

		if(mMoreLink.length() == 0){
			mMoreLink = "";
		}

		// The same rules as in postRefreshMobConfig, applied at once to whatever values
		// updateMobConfig found.
		if(mEnterHappyBayThroughLink.equals("on")){
			if(mRunCount >= mOpenHappyBayRunCountLimit)
			enterHappyBay = true;
		}

		if(mOpenAppCenterBeforeDate != 0){
			if(mInstallAppDate < mOpenAppCenterBeforeDate && mInstallAppDate > mOpenAppCenterAfterDate){
				enterHappyBay = true;
			}
		}

		if(mOpenGameListLink != null){
			if(mOpenGameListLink.equals("off")){
				openMoreGameList = false;
			}
		}

		mAppCenterLaunchedAlready = sPref.getBoolean("HappyBayLaunchedAlready",false);
        if(!receivedUmengValue){
        	postRefreshMobConfig();
        }else{
        	startReadSuggestGame();
        }
        
        // Network access runs on its own thread because the main thread must not block on it; its
        // result can replace enterHappyBay at any time after this point.
        new Thread(new Runnable() {
			public void run() {
				fetchJson();
			}
		}).start();
        
        // Applies the flags known so far; fetchJson and postRefreshMobConfig may apply them again
        // later.
        updateHappyBayStatus();

		mFrame = findViewById(R.id.gameentry_frame);
		mFrame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A tap launches only after the progress bar has finished and the resource task is
				// done.
				if(!progressing && !loadingRes){
					// game type 5 (Mega Drive) starts by itself once loaded
					if(mGameType == 5 && GameConfig.DELAY_FOR_MD){
					}
					else{
						goplay();
					}
				}
			}
		});
			
		LinearLayout adcontainer = (LinearLayout)findViewById(R.id.adv_container);
		
		mStatus = (TextView) findViewById(R.id.init_status);
		mLoadingProgress = (ProgressBar) findViewById(R.id.init_progress);
        mLoadingProgress.setProgress(0);
        mLoadingProgress.setMax(100);
        
		// Type 5 with DELAY_FOR_MD gets a 100 ms progress and no ad banner, and
		// LoadingResourceTask's completion starts the game.
		if(mGameType == 5 && GameConfig.DELAY_FOR_MD){
			startProgress(100, 100);
		}
		else{
			// Rectangle ad for the loading screen; ready and click events are counted through
			// MobclickAgent.
			AdLayout mAdvBanner = new AdLayout(this, AdLayout.AdSize.Rect, "enterad", AdLayout.CloseType.None);
			mAdvBanner.setAdEventListener(new AdLayout.AdEventListener() {
				public void onAdReady() {
		            MobclickAgent.onEvent(GameEntry2Activity.this, "show_progress_ad");
				}
				public void onAdClick() {
		            MobclickAgent.onEvent(GameEntry2Activity.this, "click_progress_ad");
				}});
			adcontainer.addView(mAdvBanner,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 49f));
			// Other types show the ad for a 10-second progress before the tap prompt.
			startProgress(10000, 10000);
		}

		// The listener's callbacks are the only link from the copy task back to the UI.
		LoadingResourceTask mTask = new LoadingResourceTask(this, new OnUpdatePostExecuteListener() {
			public void onPostExecute() {
				// If the activity is already destroyed the game is not started.
				if(!mDestroyed){
				if(mGameType == 5 && GameConfig.DELAY_FOR_MD){
					goplay();
				}
				}
			}
			// Progress reports are posted to mHandler so the bar is touched only on the UI thread.
			public void onProgressChange(final int progress) {
				mHandler.post(new Runnable() {
					public void run() {
						mLoadingProgress.setProgress(progress);
					}
				});
			}
			public void onMessageChange(final String msg) {
				mHandler.post(new Runnable() {
					public void run() {
					}
				});
			}});
		// execute runs doInBackground off the main thread and then onPostExecute on it.
		mTask.execute();
    }
    	
	private boolean mDestroyed = false;
	@Override
	public void onDestroy(){
		// Stops the mob-config retry loop and blocks the auto-start in the task listener.
		mStopCheckMobConfig = true;
		mDestroyed = true;
		super.onDestroy();
	}
	
	/**
	 * Hides the frame, starts the game and finishes this activity so Back does not return here.
	 */
	private void goplay(){
		mFrame.setVisibility(View.INVISIBLE);
		runApp();
		finish();
	}
	
	/**
	 * True from startProgress until PROGRESS_OVER; while true, taps are ignored.
	 */
	private boolean progressing = false;
	/**
	 * True only while LoadingResourceTask.doInBackground runs; the progress handler and tap
	 * handler wait on it.
	 */
	private boolean loadingRes = false;
	/**
	 * Starts the progress bar; min becomes the time it takes to reach 100, so startProgress(10000,
	 * 10000) fills the bar in ten seconds.
	 */
	public void startProgress(long min,long max){
		progressing = true;
		int random = 0;
		mMinTimeMillis = random + min;
		mMaxTimeMillis = random + max;
		mStartTimeMillis = System.currentTimeMillis();
		mLoadingProgress.setVisibility(View.VISIBLE);
		mStatus.setText("Loading ...");
		mHandler.sendEmptyMessageDelayed(PROGRESS_STEP, 100);
		// A second step message is queued at min ms; each handled step queues the next, so with
		// min 10000 one chain starts at 100 ms and another at 10000 ms.
		mHandler.sendEmptyMessageDelayed(PROGRESS_STEP, min);
	}
	
	/**
	 * Callbacks from the resource loading; LoadingResourceTask calls only onPostExecute, on the UI
	 * thread.
	 */
	public interface OnUpdatePostExecuteListener {
		public void onPostExecute();
		public void onProgressChange(int progress);
		public void onMessageChange(String msg);
	}
	
	/**
	 * Picks the copy routine for mGameType 1, 2, 3, 4, 5 or 6; any other type copies nothing but
	 * the icon.
	 */
	private void copyAssetsToZZCSDir() {
		if(mGameType == 2){
			copyNesAssetToZZCSDir();
		}else if(mGameType == 1){
			copyMAMEAssetToZZCSDir();
		}else if(mGameType == 3){
			copySNesAssetToZZCSDir();
		}else if(mGameType == 4){
			copyFlashAssetToZZCSDir();
		}
		else if(mGameType == 5){
			copyMdAssetToZZCSDir();
		}
		else if(mGameType == 6){
			copyGBAAssetToZZCSDir();
		}
		// The icon is copied for every game type, after the type-specific copy.
		GameEngineUtil.copyIcon(mCtx);
	}
	
	// the copies run in LoadingResourceTask's background thread; a toast shows only from the UI thread
	private void toastInitFailed() {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(mCtx, "Failed to init resource, please check your phone space and try again.", Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Type 4 path. A missing flash player package makes getPackageInfo throw, which leaves
	 * mFlashInstalled false and leads to the download prompt.
	 */
	private void copyFlashAssetToZZCSDir() {
		try{
			PackageInfo pkginfo = getPackageManager().getPackageInfo("com.adobe.flashplayer",0);
			if(pkginfo != null){
				mFlashInstalled = true;
			}
		}
		catch(Exception e1){}
		if(mFlashInstalled){
			// mReleasing stays true for the whole extraction so a tap cannot start the flash
			// player on half-written files.
			mReleasing = true;
			releaseSwf();
			mReleasing = false;
		}
		else{
			// This runs on the loading thread, so the dialog is built on the main looper through
			// mHandler.
			mHandler.post(new Runnable() {
				public void run()
				{
					final AlertDialog quitconfirm = new AlertDialog.Builder(GameEntry2Activity.this).create();
					quitconfirm.setMessage("This game needs to install flash plugin , do you want to download now?");
					quitconfirm.setButton(getText(R.string.btn_yes), new DialogInterface.OnClickListener()
					{ public void onClick(DialogInterface dialog, int which) {
						quitconfirm.dismiss();
						try{
						// Opens the download address with a VIEW intent in a new task; failures
						// such as no app to handle it are ignored.
						final String pushurl = "https://engine.data.emuhost.example/3/flashplayer.apk";
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(pushurl));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						startActivity(intent);
						}
						catch(Exception e){}
					} });

					quitconfirm.setButton2(getText(R.string.btn_no), new DialogInterface.OnClickListener()
					{ public void onClick(DialogInterface dialog, int which) { quitconfirm.dismiss(); } });
					// Closing the dialog by either button, or any other dismissal, finishes the
					// activity.
					quitconfirm.setOnDismissListener(new DialogInterface.OnDismissListener()
					{ public void onDismiss(DialogInterface dialog) { finish(); } });
					quitconfirm.show();	
				}
			});
		}
	}
	
	/**
	 * Extracts the split SWF zip into the per-game flash directory and writes config.xml and two
	 * HTML wrappers there. It runs only with external storage mounted and only when flash.swf is
	 * missing or empty, so a finished extraction is never repeated.
	 */
	private void releaseSwf(){
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			GameEngineUtil.copyGamePadRes(mCtx);
			File flashfile = new File(FlashConfig.getPath(mApkId) + "/flash.swf");
			if(!flashfile.exists() || flashfile.length() <= 0){
				checkFolder();
				
				AssetManager am = getAssets();
				File outfile = new File(Constants.App.SWF_ZIP_PATH);
				// A leftover temporary zip from an earlier attempt is removed before the parts are
				// appended.
				if (outfile.exists()) outfile.delete();
				FileOutputStream out;
				try {
					// the zip is split into assets flash00, flash01, ...
					out = new FileOutputStream(outfile);
					int i = 0;
					// The loop stops at the first part that cannot be opened, so the part count
					// may be below FlashConfig.mZipSplitMaxNum.
					for(i = 0; i < FlashConfig.mZipSplitMaxNum; i++)
					{
						try {
							InputStream is = am.open("flash0"+i);
							byte[] buff = new byte[4096];
							int r ;
							while((r = is.read(buff))>=0)
								out.write( buff , 0 , r );			
							out.flush();
							is.close();
						} catch (Exception e) {
							Log.i("ZZCS"," exception ********* " + " " + i);
							out.close();
							break;
						}
					}
					if (out != null) out.close();

					// Each entry is written under the flash directory by its name, and parent
					// directories are created first for nested entries.
					ZipFile zipFile = new ZipFile(Constants.App.SWF_ZIP_PATH);  
					int size = zipFile.size();  
					
					Enumeration<? extends ZipEntry> entries = zipFile.entries();  
					while(entries.hasMoreElements()){  
						ZipEntry entry = entries.nextElement();  
						if (entry.isDirectory()) {  
					        new File(FlashConfig.getPath(mApkId) + File.separator + entry.getName()).mkdirs();  
							continue;  
						}  
						BufferedInputStream  bis = new BufferedInputStream (zipFile.getInputStream(entry));   
						File file = new File(FlashConfig.getPath(mApkId) + File.separator + entry.getName());  
						File parent = file.getParentFile();  
						if (parent != null && (!parent.exists())) {  
						    parent.mkdirs();  
					    }   
					    FileOutputStream fos = new FileOutputStream(file);  
					    BufferedOutputStream bos = new BufferedOutputStream(fos,4096);  
					    int count;  
					    byte data[] = new byte[4096];  
					    i = 0;  
						while ((count = bis.read(data, 0, 4096)) != -1) {  
							bos.write(data, 0, count);  
							i++;
							// Flushes every 5 chunks, about 20 KB with 4096-byte buffers.
							if(i % 5 == 0) bos.flush();
						}  
						bos.flush();
						bos.close();  
						bis.close();
					}  
					zipFile.close();  
					// The temporary zip is deleted once every entry has been extracted.
					File outfile1 = new File(Constants.App.SWF_ZIP_PATH);
					if (outfile1.exists()) outfile1.delete();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// config.xml is copied next to the SWF each time an extraction runs, replacing any
				// older copy.
				try {
					File configFile = new File(FlashConfig.getPath(mApkId) + "/config.xml");
					InputStream inputStream = am.open("config.xml");
					OutputStream out1 = new FileOutputStream(configFile);
					try{
						byte[] buffer = new byte[4096];
						int bytesRead;
						while ((bytesRead = inputStream.read(buffer)) >= 0) {
							out1.write(buffer, 0, bytesRead);
						}
						out1.close();
					}
					catch (Exception e) {
						out1.close();
					}
				}
				catch(Exception e){
					Log.i("ZZCS"," copy config.xml exception e************* " + e);
				}
				
				
				int flashHeight;
				int flashWidth;
				SWFInfo swfInfo = SWFInfo.getInfo(FlashConfig.getPath(mApkId) + "/flash.swf");
				// SWFInfo reports 0 for an unknown size, and the screen size from setupMetrics is
				// used instead.
				if(swfInfo.height==0) {
					flashHeight = FlashConfig.mScreenHeight;
				} else {
					flashHeight=swfInfo.height;
				}
				if(swfInfo.width==0) {
					flashWidth  = FlashConfig.mScreenWidth;
				} else {
					flashWidth=swfInfo.width;
				}
				String html = null;
				BufferedInputStream is = null;
				try {
					is = new BufferedInputStream(am.open("flash.html"));
					// The buffer is sized by available() and the loop reads until end of stream.
					byte[] buffer = new byte[is.available()];
					while(is.read(buffer) != -1);
					html = new String(buffer);
				} catch (FileNotFoundException e) {
					Log.e("flash", "can not open html: " + e.getMessage());
				} catch (IOException e) {
					Log.e("flash", "can not read html: " + e.getMessage());
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							Log.e("flash", "can not close reader: " + e.getMessage());
						}
					}
				}
				// Fills the template placeholders with the size from SwfUtil.getFlashHeightWidth
				// and the SWF file name; replaceAll takes regexes, and these placeholders contain
				// no special characters.
				if(html != null && html.length()>0) {
					int[] flashHW = SwfUtil.getFlashHeightWidth(flashHeight, flashWidth);
					html = html
						.replaceAll("screen_height", String.valueOf(flashHW[0]))
						.replaceAll("screen_width", String.valueOf(flashHW[1]))
						.replaceAll("swf_path", "flash.swf")
						.replaceAll("flash_name", "flash.swf");
				}
				// The full-size page is written as flash_normal.html.
				File htmlFile = new File(FlashConfig.getPath(mApkId) + "/flash_normal.html");
				FileWriter writer = null;
				try {
					// An existing file is deleted and a missing one created; either way the
					// FileWriter then creates the file anew.
					if(htmlFile.exists()){
						htmlFile.delete();
					}
					else {
						htmlFile.createNewFile();
					}
					writer = new FileWriter(htmlFile);
					writer.write(html);
					writer.flush();
				} catch (Exception e) {
					Log.e("flash", "can not close BufferedReader: " + e.getMessage());
				} finally {
					if (writer != null) {
						try {
							writer.close();
						} catch (IOException e) {
							Log.e("flash", "can not close FileWriter: " + e.getMessage());
						}
					}
				}
				
				// html2 starts as the already-filled page, so if the second read fails the scaled
				// file gets the full-size page.
				String html2 = html;
				BufferedInputStream is2 = null;
				try {
					is2 = new BufferedInputStream(am.open("flash.html"));
					byte[] buffer = new byte[is2.available()];
					while(is2.read(buffer) != -1);
					html2 = new String(buffer);
				} catch (FileNotFoundException e) {
					Log.e("flash", "can not open html: " + e.getMessage());
				} catch (IOException e) {
					Log.e("flash", "can not read html: " + e.getMessage());
				} finally {
					if (is2 != null) {
						try {
							is2.close();
						} catch (IOException e) {
							Log.e("flash", "can not close reader: " + e.getMessage());
						}
					}
				}
				if(html2 != null && html2.length()>0) {
					int[] flashHW = SwfUtil.getFlashHeightWidth(flashHeight, flashWidth);
					// Dividing by 1.5 yields a double, so a height of 480 is written as "320.0".
					html2 = html2
						.replaceAll("screen_height", String.valueOf(flashHW[0]/1.5))
						.replaceAll("screen_width", String.valueOf(flashHW[1]/1.5))
						.replaceAll("swf_path", "flash.swf")
						.replaceAll("flash_name", "flash.swf");
				}
				// The reduced page is written as flash_scaled.html beside the full-size one.
				htmlFile = new File(FlashConfig.getPath(mApkId) + "/flash_scaled.html");
				writer = null;
				try {
					if(htmlFile.exists()){
						htmlFile.delete();
					}
					else {
						htmlFile.createNewFile();
					}
					writer = new FileWriter(htmlFile);
					writer.write(html2);
					writer.flush();
				} catch (Exception e) {
					Log.e("flash", "can not close BufferedReader: " + e.getMessage());
				} finally {
					if (writer != null) {
						try {
							writer.close();
						} catch (IOException e) {
							Log.e("flash", "can not close FileWriter: " + e.getMessage());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Type 1 path: joins the split ROM into the MAME rom directory, copies config.xml once per app
	 * version, extracts the core zip into the app's files directory, and marks the engine version
	 * only after a fresh extraction.
	 */
	private void copyMAMEAssetToZZCSDir() {
		try {
			GameConfig.ensureDir(GameConfig.getMameRomDir());
			GameConfig.ensureDir(GameConfig.getDefaultZZCSDir(mApkId));
			String romFile = GameConfig.getMameRomDir()  + mRomName + ".zip";
			File outfile = new File(romFile);
			// A zero-length ROM left by an interrupted copy is deleted so the copy runs again.
			if(outfile.exists() && outfile.length() == 0){
				outfile.delete();
			}
			if(!outfile.exists()){
				// the rom is split into assets gamerom00, gamerom01, ...
				boolean finished = false;
				OutputStream out = new FileOutputStream(outfile);
				// Tries up to 100 parts named "gamerom" + j + i; with 23 parts, opening the 24th
				// throws, the output is closed and both loops end.
				for(int j = 0;j<10;j++){
					if(finished) break;
					for(int i = 0 ; i < 10; i++){
						try{
						String romname = "gamerom"+ j;
						InputStream is = getResources().getAssets().open(romname+i);
						byte[] buff = new byte[4096];
						int r ;
						while((r = is.read(buff))>=0)
							out.write( buff , 0 , r );
						is.close();
						}
						catch(Exception e){
							Log.i("ZZCS"," copy gba file error ********** " + e + " " + (i));
							out.close();
							finished = true;
							break;
						}
					}
				}
			}
		}
		catch(Exception e){
			toastInitFailed();
		}
		
		byte[] fileBuffer = new byte[4*1024];
		int vercode = -1;
		try{
			PackageInfo pkginfo = getPackageManager().getPackageInfo(this.getPackageName(),0);
			vercode = pkginfo.versionCode;
			File configFile = new File(GameConfig.getDefaultZZCSDir(mApkId) +"config.xml");
			// The "init_" + versionCode flag is the same key in every copy routine, so one copy of
			// config.xml per app version marks it done for all game types.
			boolean copied = sPref.getBoolean("init_" + vercode,false);
			if(!configFile.exists() || !copied){
				if(configFile.exists()){
					configFile.delete();
				}
				InputStream inputStream = getAssets().open("config.xml");
				OutputStream out = new FileOutputStream(configFile);
				try{
					int bytesRead;
					while ((bytesRead = inputStream.read(fileBuffer)) >= 0) {
						out.write(fileBuffer, 0, bytesRead);
					}
					out.close();
				}
				catch (Exception e) {
					out.close();
				}
				// The flag is set even when the inner copy loop failed.
				prefEdit.putBoolean("init_" + vercode,true);
				prefEdit.commit();
			}
		}
		catch(Exception e){}
		
		try{
			// If the core library already exists the method returns here, so "enginever_mame" is
			// written only after an extraction.
			String mamelib = "/data/data/" + getPackageName() + "/files/libMAME4all.so";
			if(new File(mamelib).exists() ){
				return;
			}else{
				InputStream is = getAssets().open("core1.zip");
				ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
				ZipEntry ze = null;
				byte[] buff = new byte[4096];
				String packageName = getPackageName();
				String lib_dir = "/data/data/" + packageName + "/files";
				
				// Entries are written straight into the files directory by name, and directory
				// entries are created with mkdirs.
				while ((ze = zis.getNextEntry()) != null) {  
				    if (!ze.isDirectory()) {  
						int count;
						String destination = lib_dir;
						String destFN = destination + File.separator + ze.getName();
						FileOutputStream fos = new FileOutputStream(destFN);
						BufferedOutputStream dest = new BufferedOutputStream(fos, 4096);
						while (( count = zis.read(buff, 0, 4096)) != -1) {
						     dest.write(buff, 0, count);
						}
						dest.flush();
						dest.close();
				    }else{
				    	 File myDir = new File(lib_dir+File.separator+ze.getName());
				    	 myDir.mkdirs();
				     }  
				} 
				zis.close();
			}
		}
		catch(Exception e1){
			toastInitFailed();
			e1.printStackTrace();
			return;
		}
		prefEdit.putInt("enginever_mame",1);
		prefEdit.commit();
	}

	/**
	 * Type 3 path: copies the ROM asset as a single file, then config.xml once per app version,
	 * then the core zip. A ROM copy failure shows the toast and returns before the config and core
	 * steps.
	 */
	private void copySNesAssetToZZCSDir() {
		byte[] fileBuffer = new byte[4*1024];
			try {
				GameConfig.ensureDir(GameConfig.getDefaultZZCSDir(mApkId));
				String romFile = GameConfig.getDefaultZZCSDir(mApkId) + mRomName +".zip";
				File outfile = new File(romFile);
				if(outfile.exists() && outfile.length() == 0){
					outfile.delete();
				}
				if(!outfile.exists()){
					InputStream inputStream = getAssets().open(mRomName + ".zip");
					OutputStream out = new FileOutputStream(outfile);
					try{
						int bytesRead;
						while ((bytesRead = inputStream.read(fileBuffer)) >= 0) {
							out.write(fileBuffer, 0, bytesRead);
						}
						out.close();
						inputStream.close();
					}
					catch (Exception e) {
						out.close();
						toastInitFailed();
						return;
					}
				}
			}
			catch(IOException e){
				toastInitFailed();
				return;
			}
			
			int vercode = -1;
			try{
				PackageInfo pkginfo = getPackageManager().getPackageInfo(this.getPackageName(),0);
				vercode = pkginfo.versionCode;
				File configFile = new File(GameConfig.getDefaultZZCSDir(mApkId)+ "config.xml");
				boolean copied = sPref.getBoolean("init_" + vercode,false);
				if(!configFile.exists() || !copied){
					if(configFile.exists()){
						configFile.delete();
					}
					InputStream inputStream = getAssets().open("config.xml");
					OutputStream out = new FileOutputStream(configFile);
					try{
						int bytesRead;
						while ((bytesRead = inputStream.read(fileBuffer)) >= 0) {
							out.write(fileBuffer, 0, bytesRead);
						}
						out.close();
					}
					catch (Exception e) {
						out.close();
					}
					prefEdit.putBoolean("init_" + vercode,true);
					prefEdit.commit();
				}
			}
			catch(Exception e){}

		try{
			String libPath = "/data/data/" + getPackageName() + "/files/libsnes.so";
			// An existing library ends the method without touching "enginever_snes".
			if(new File(libPath).exists() ){
				return;
			}else{
				InputStream is = getAssets().open("core3.zip");
				ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
				ZipEntry ze = null;
				byte[] buff = new byte[4096];
				String packageName = getPackageName();
				String lib_dir = "/data/data/" + packageName + "/files";
				
				while ((ze = zis.getNextEntry()) != null) {  
				    if (!ze.isDirectory()) {  
						int count;
						String destination = lib_dir;
						String destFN = destination + File.separator + ze.getName();
						FileOutputStream fos = new FileOutputStream(destFN);
						BufferedOutputStream dest = new BufferedOutputStream(fos, 4096);
						while (( count = zis.read(buff, 0, 4096)) != -1) {
						     dest.write(buff, 0, count);
						}
						dest.flush();
						dest.close();
				    }else{
				    	 File myDir = new File(lib_dir+File.separator+ze.getName());
				    	 myDir.mkdirs();
				     }  
				} 
				zis.close();
			}
		}
		catch(Exception e1){
			toastInitFailed();
			e1.printStackTrace();
			return;
		}
		prefEdit.putInt("enginever_snes",1);
		prefEdit.commit();
	}
	
	/**
	 * Type 6 path: joins the split ROM into a .gba file, then copies config and core like the
	 * others, but failures here are only logged and show no toast.
	 */
	private void copyGBAAssetToZZCSDir() {
		try {
			GameConfig.ensureDir(GameConfig.getDefaultZZCSDir(mApkId));
			String romFile = GameConfig.getDefaultZZCSDir(mApkId) + mRomName + ".gba";
			File outfile = new File(romFile);
			if(outfile.exists() && outfile.length() == 0){
				outfile.delete();
			}
			if(!outfile.exists()){
				// the rom is split into assets gamerom00, gamerom01, ...
				boolean finished = false;
				OutputStream out = new FileOutputStream(outfile);
				for(int j = 0;j<10;j++){
					if(finished) break;
					for(int i = 0 ; i < 10; i++){
						try{
						String romname = "gamerom"+ j;
						InputStream is = getResources().getAssets().open(romname+i);
						byte[] buff = new byte[4096];
						int r ;
						while((r = is.read(buff))>=0)
							out.write( buff , 0 , r );
						is.close();
						}
						catch(Exception e){
							Log.i("ZZCS"," copy gba file error ********** " + e + " " + (i));
							out.close();
							finished = true;
							break;
						}
					}
				}
			}
		}
		catch(IOException e){
			Log.i("ZZCS","copy gba asset  exception e ************ " + e);
			return;
		}
		
		byte[] fileBuffer = new byte[4*1024];
		int vercode = -1;
		try{
			PackageInfo pkginfo = getPackageManager().getPackageInfo(this.getPackageName(),0);
			vercode = pkginfo.versionCode;
			File configFile = new File(GameConfig.getDefaultZZCSDir(mApkId) +"config.xml");
			boolean copied = sPref.getBoolean("init_" + vercode,false);
			if(!configFile.exists() || !copied){
				if(configFile.exists()){
					configFile.delete();
				}
				InputStream inputStream = getAssets().open("config.xml");
				OutputStream out = new FileOutputStream(configFile);
				try{
					int bytesRead;
					while ((bytesRead = inputStream.read(fileBuffer)) >= 0) {
						out.write(fileBuffer, 0, bytesRead);
					}
					out.close();
				}
				catch (Exception e) {
					out.close();
				}
				prefEdit.putBoolean("init_" + vercode,true);
				prefEdit.commit();
			}
		}
		catch(Exception e){
			Log.i("ZZCS"," copy gba config exception e ************ " + e);
		}
		
		try{
			String gbalib = "/data/data/" + getPackageName() + "/files/libgba.so";
			File lib = new File(gbalib);
			// The core counts as present only when the library file is non-empty, so an empty file
			// triggers a new extraction.
			if(lib.exists() && lib.length() > 0){
				return;
			}else{
				InputStream is = getAssets().open("core6.zip");
				ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
				ZipEntry ze = null;
				byte[] buff = new byte[4096];
				String packageName = getPackageName();
				String lib_dir = "/data/data/" + packageName + "/files";
				
				while ((ze = zis.getNextEntry()) != null) {  
					if (!ze.isDirectory()) {  
						int count;
						String destination = lib_dir;
						String destFN = destination + File.separator + ze.getName();
						FileOutputStream fos = new FileOutputStream(destFN);
						BufferedOutputStream dest = new BufferedOutputStream(fos, 4096);
						while (( count = zis.read(buff, 0, 4096)) != -1) {
							dest.write(buff, 0, count);
						}
						dest.flush();
						dest.close();
					}else{
						File myDir = new File(lib_dir+File.separator+ze.getName());
						myDir.mkdirs();
					}  
				} 
				zis.close();
			}
		}
		catch(Exception e1){
			Log.i("ZZCS"," copy gba core exception ********** " + e1);
			return;
		}
		prefEdit.putInt("enginever_gba",1);
		prefEdit.commit();
	}
	
	/**
	 * Type 5 path: a single-file ROM copy, config.xml once per app version, and the core zip, with
	 * the same failure handling as the SNES routine.
	 */
	private void copyMdAssetToZZCSDir() {
		byte[] fileBuffer = new byte[4*1024];
		try {
			GameConfig.ensureDir(GameConfig.getDefaultZZCSDir(mApkId));
			String romFile = GameConfig.getDefaultZZCSDir(mApkId) + mRomName + ".zip";
			File outfile = new File(romFile);
			if(outfile.exists() && outfile.length() == 0){
				outfile.delete();
			}
			if(!outfile.exists()){
				InputStream inputStream = getAssets().open(mRomName + ".zip");
				OutputStream out = new FileOutputStream(outfile);
				try{
					int bytesRead;
					while ((bytesRead = inputStream.read(fileBuffer)) >= 0) {
						out.write(fileBuffer, 0, bytesRead);
					}
					out.close();
					inputStream.close();
				}
				catch (Exception e) {
					out.close();
					toastInitFailed();
					return;
				}
			}
		}
		catch(IOException e){
			toastInitFailed();
			return;
		}

		int vercode = -1;
		try{
			PackageInfo pkginfo = getPackageManager().getPackageInfo(this.getPackageName(),0);
			vercode = pkginfo.versionCode;
			File configFile = new File(GameConfig.getDefaultZZCSDir(mApkId)+ "config.xml");
			boolean copied = sPref.getBoolean("init_" + vercode,false);
			if(!configFile.exists() || !copied){
				if(configFile.exists()){
					configFile.delete();
				}
				InputStream inputStream = getAssets().open("config.xml");
				OutputStream out = new FileOutputStream(configFile);
				try{
					int bytesRead;
					while ((bytesRead = inputStream.read(fileBuffer)) >= 0) {
						out.write(fileBuffer, 0, bytesRead);
					}
					out.close();
				}
				catch (Exception e) {
					out.close();
				}
				prefEdit.putBoolean("init_" + vercode,true);
				prefEdit.commit();
			}
		}
		catch(Exception e){}
		
		try{
			String libPath = "/data/data/" + getPackageName() + "/files/libgens.so";
			if(new File(libPath).exists() ){
				return;
			}else{
				InputStream is = getAssets().open("core5.zip");
				ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
				ZipEntry ze = null;
				byte[] buff = new byte[4096];
				String packageName = getPackageName();
				String lib_dir = "/data/data/" + packageName + "/files";
				
				while ((ze = zis.getNextEntry()) != null) {  
				    if (!ze.isDirectory()) {  
						int count;
						String destination = lib_dir;
						String destFN = destination + File.separator + ze.getName();
						FileOutputStream fos = new FileOutputStream(destFN);
						BufferedOutputStream dest = new BufferedOutputStream(fos, 4096);
						while (( count = zis.read(buff, 0, 4096)) != -1) {
						     dest.write(buff, 0, count);
						}
						dest.flush();
						dest.close();
				    }else{
				    	 File myDir = new File(lib_dir+File.separator+ze.getName());
				    	 myDir.mkdirs();
				     }  
				} 
				zis.close();
			}
		}
		catch(Exception e1){
			toastInitFailed();
			e1.printStackTrace();
			return;
		}
		// The stored marker for this core is 10, while the other routines store 1.
		prefEdit.putInt("enginever_md",10);
		prefEdit.commit();
	}
	
	/**
	 * Type 2 path: the same steps as the MD routine, but a ROM copy failure returns without a
	 * toast.
	 */
	private void copyNesAssetToZZCSDir() {
		byte[] fileBuffer = new byte[4*1024];
		try {
			GameConfig.ensureDir(GameConfig.getDefaultZZCSDir(mApkId));
			String romFile = GameConfig.getDefaultZZCSDir(mApkId) + mRomName + ".nes";
			File outfile = new File(romFile);
			if(outfile.exists() && outfile.length() == 0){
				outfile.delete();
			}
			if(!outfile.exists()){
				InputStream inputStream = getAssets().open(mRomName + ".nes");
				OutputStream out = new FileOutputStream(outfile);
				try{
					int bytesRead;
					while ((bytesRead = inputStream.read(fileBuffer)) >= 0) {
						out.write(fileBuffer, 0, bytesRead);
					}
					out.close();
					inputStream.close();
				}
				catch (Exception e) {
					out.close();
					return;
				}
			}
		}
		catch(IOException e){
			return;
		}
		
		int vercode = -1;
		try{
			PackageInfo pkginfo = getPackageManager().getPackageInfo(this.getPackageName(),0);
			vercode = pkginfo.versionCode;
			File configFile = new File(GameConfig.getDefaultZZCSDir(mApkId)+"config.xml");
			boolean copied = sPref.getBoolean("init_" + vercode,false);
			// Copies config.xml when this app version has not done so yet or when the file is
			// missing.
			if(!copied || !configFile.exists()){
				if(configFile.exists()){
					configFile.delete();
				}
				InputStream inputStream = getAssets().open("config.xml");
				OutputStream out = new FileOutputStream(configFile);
				try{
					int bytesRead;
					while ((bytesRead = inputStream.read(fileBuffer)) >= 0) {
						out.write(fileBuffer, 0, bytesRead);
					}
					out.close();
				}
				catch (Exception e) {
					out.close();
				}
				prefEdit.putBoolean("init_" + vercode,true);
				prefEdit.commit();
			}
		}
		catch(Exception e){}
		
		try{
			String libPath = "/data/data/" + getPackageName() + "/files/libnes.so";
			if(new File(libPath).exists() ){
				return;
			}else{
				InputStream is = getAssets().open("core2.zip");
				ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
				ZipEntry ze = null;
				byte[] buff = new byte[4096];
				String packageName = getPackageName();
				String lib_dir = "/data/data/" + packageName + "/files";
				while ((ze = zis.getNextEntry()) != null) {  
				    if (!ze.isDirectory()) {  
						int count;
						String destination = lib_dir;
						String destFN = destination + File.separator + ze.getName();
						FileOutputStream fos = new FileOutputStream(destFN);
						BufferedOutputStream dest = new BufferedOutputStream(fos, 4096);
						while (( count = zis.read(buff, 0, 4096)) != -1) {
						     dest.write(buff, 0, count);
						}
						dest.flush();
						dest.close();
				    }else{
				    	 File myDir = new File(lib_dir+File.separator+ze.getName());
				    	 myDir.mkdirs();
				     }  
				} 
				zis.close();
			}
		}
		catch(Exception e1){
			toastInitFailed();
			e1.printStackTrace();
			return;
		}
		prefEdit.putInt("enginever_nes",1);
		prefEdit.commit();
	}
	
	/**
	 * -1 means no remote controller type; updateMobConfig also resets it to -1 whenever the lookup
	 * or parse fails.
	 */
	private int mControllerTypeFromRemoteValue = -1;
	/**
	 * Reads the packaged config.xml and copies each setting into a field and the matching
	 * GameConfig static. The value always comes from the element's first attribute, whatever its
	 * name, and a parse error stops reading and leaves later settings unset.
	 */
	private void parseConfig(){
		try {
			InputStream is = getAssets().open("config.xml");
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(is,"UTF-8");
			
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG){
					String name = parser.getName();
					if(name.equals("GameType")) {
						mGameType = Integer.parseInt(parser.getAttributeValue(0));
						GameConfig.mType = mGameType;
					} 
					else if (name.equals("RomName")) {
						mRomName = parser.getAttributeValue(0);
						GameConfig.mRomName = mRomName;
					}
					else if (name.equals("ControllerType")) {
						mControllerType = Integer.parseInt(parser.getAttributeValue(0));
						GameConfig.mControllerType = mControllerType;
					}
					else if (name.equals("ApkId")) {
						mApkId  = parser.getAttributeValue(0);
						GameConfig.mGameApkId = mApkId;
					}
					else if (name.equals("GameName")) {
						mGameName  = parser.getAttributeValue(0);
						GameConfig.mGameName = mGameName;
					}
					else if(name.equals("DpadOption")) {
						// The D-pad option is written only on the first launch, so a user's later
						// change is not overwritten.
						if(mRunCount == 1){
					        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mCtx);
					        SharedPreferences.Editor editor = settings.edit();
							GameConfig.DPAD_OPTION = parser.getAttributeValue(0);
							editor.putString("dpad_options", GameConfig.DPAD_OPTION);
							editor.commit();
						}
					}
				}
				eventType = parser.next();
			}
			Log.i("ZZCS"," Game Control Type is *************** " + GameConfig.mControllerType);

		} catch (Exception e) {
			Log.i("ZZCS", " parse config exception ************ " + e);
		}
	}
	
	/**
	 * Publishes the running game into GameConfig and starts the player: FlashPlayerActivity for
	 * type 4, otherwise InsAdvActivity with the type, ROM name and apk id as extras. Exceptions
	 * are only logged.
	 */
	private void runApp(){
		try {
			GameConfig.mAppStartWay = GameConfig.RUN_FROM_GAMEENTRY;
			
			GameConfig.mGameName = mGameName;
			GameConfig.mType = mGameType;
			GameConfig.mRomName = mRomName;
			GameConfig.mRunningGameApkId = mApkId;
			if(mGameType == 4){
				// While releaseSwf is still running nothing is started here, and goplay still
				// finishes the activity.
				if(!mReleasing){
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setClass(mCtx, FlashPlayerActivity.class);
						intent.putExtra("apkid", mApkId);
						startActivity(intent);	
				}
			}
			else {
			   	// The quick-save file must be in place before the engine is set up.
			   	copyQuickSave();
			   	initEngine();
		        // Stored so the next screen can tell it was opened from this entry.
		        prefEdit.putBoolean("runFromGameEntry",true);
		        prefEdit.commit();
				Intent intent = new Intent(this,InsAdvActivity.class);
				intent.putExtra("pkgtype",mGameType);
				intent.putExtra("romname",mRomName);
				intent.putExtra("apkid",mApkId);
				startActivity(intent);
			}
		} catch (Exception e) {
			Log.i("ZZCS", " run nes exception ********************** " + e);
		}
	}
	
	/**
	 * Copies the quick.sv asset into the files directory once; type 3 also gets quick_second.sv.
	 */
	private void copyQuickSave(){
		String romFile = "/data/data/" + getPackageName() + "/files/quick.sv";
		File outfile = new File(romFile);
		
		try {
			if(!outfile.exists()) {
				InputStream inputStream = getAssets().open("quick.sv");
				OutputStream out = new FileOutputStream(outfile);
				try{
					byte[] buffer = new byte[4096];
					int bytesRead;
					while ((bytesRead = inputStream.read(buffer)) >= 0) {
						out.write(buffer, 0, bytesRead);
					}
				}
				catch (Exception e) {
					out.close();
					return;
				}
			}
			// Set when the file already existed or its copy loop finished; a missing asset throws
			// before this line and leaves mQuickLoad as it was.
			GameConfig.mQuickLoad = true;
		} catch(Exception e) {
			Log.i("ZZCS"," copy engine failed ****************** " + e);
		}
		
		if(mGameType == 3) {
			String snes_secondquicksave = "/data/data/" + getPackageName() + "/files/quick_second.sv";
			File snes_out = new File(snes_secondquicksave);
			if(!snes_out.exists()) {
				try {
					InputStream inputStream = getAssets().open("quick_second.sv");
					OutputStream out = new FileOutputStream(snes_out);
					try{
						byte[] buffer = new byte[4096];
						int bytesRead;
						while ((bytesRead = inputStream.read(buffer)) >= 0) {
							out.write(buffer, 0, bytesRead);
						}
					}
					catch (Exception e) {
						out.close();
					}
				} catch(Exception e) {
					Log.i("ZZCS"," copy quick save failed ****************** " + e);
				}
			}
		}
	}
	
	/**
	 * Copies the app's native libzzcs.so into the files directory as libzzcsengine.so, only when
	 * that copy does not exist yet.
	 */
	private void copyZzcsLib(){
		
		String romFile = "/data/data/" + getPackageName() + "/files/libzzcsengine.so";
		File outfile = new File(romFile);
		
		try {
			if(!outfile.exists()) {
				String libFile = "/data/data/" + getPackageName() + "/lib/libzzcs.so";
			    
				InputStream inputStream = new FileInputStream(new File(libFile));
				OutputStream out = new FileOutputStream(outfile);
				try{
					byte[] buffer = new byte[4096];
					int bytesRead;
					while ((bytesRead = inputStream.read(buffer)) >= 0) {
						out.write(buffer, 0, bytesRead);
					}
				}
				catch (Exception e) {
					out.close();
				}
			}
		} catch(Exception e) {
			Log.i("ZZCS"," copy engine failed ****************** " + e);
		}
		
	}
	
	/**
	 * Copies engine.jar from the assets only while the stored "engineJarVersionCode" is 3 or
	 * lower, then raises it to 4 so this block runs again only if that marker is reset.
	 */
	private void copyEngineJar(){
		String romFile = "/data/data/" + getPackageName() + "/files/engine.jar";
		File outfile = new File(romFile);
		
		int engineVer = sPref.getInt("engineJarVersionCode", 0);
		if(engineVer <= 3){
			if(outfile.exists()){
				String lastmd5 = sPref.getString("enginejarmd5", "");
				// The stored string is compared with a constant, not with a hash of the file; a
				// match means the copy is current and the method returns without raising the
				// version marker.
				if(lastmd5.equalsIgnoreCase(GameConfig.ENGINELIBMD5_ENGINEJAR)){
					return;
				}
				else{
					outfile.delete();
				}
			}
			try {
				if(!outfile.exists()) {
					InputStream inputStream = getAssets().open("engine.jar");
					OutputStream out = new FileOutputStream(outfile);
					try{
	
						byte[] buffer = new byte[4096];
						int bytesRead;
						while ((bytesRead = inputStream.read(buffer)) >= 0) {
							out.write(buffer, 0, bytesRead);
						}
					}
					catch (Exception e) {
		
						out.close();
						return;
					}
				}
				// The checksum string is stored after the copy so a later launch can match it.
				prefEdit.putString("enginejarmd5", GameConfig.ENGINELIBMD5_ENGINEJAR);
				prefEdit.commit();
			} catch(Exception e) {
				Log.i("ZZCS"," copy engine failed ****************** " + e);
			}
			// Reached after the outer catch too, so a failed copy still raises the marker; only
			// the inner catch's return skips it.
			prefEdit.putInt("engineJarVersionCode", 4);
			prefEdit.commit();
		}
	}
	
	private void initEngine(){
		GameEngineUtil.initEngineRes(this);
		GameEngineUtil.initGameEngine(this);
	}
	
	private SharedPreferences sPref;
	private SharedPreferences.Editor prefEdit;
	/**
	 * Resolved when the activity object is built; onCreate's storage check uses it.
	 */
	private final String SDCARD = Environment.getExternalStorageDirectory().getPath();
	/**
	 * Message codes handled by mHandler.
	 */
	private final int PROGRESS_STEP = 0;
	private final int PROGRESS_OVER = 1;
	
	/**
	 * Makes sure the storage root and its flash, roms and suggests subdirectories, the app's files
	 * directory and the per-game flash directory exist. A plain file in a directory's place is
	 * deleted first. mkdir creates one level only, so the root must come before its children.
	 */
	private void checkFolder(){
		Log.i("ZZCS"," check folder ******************* ");
		File dir = new File(Constants.App.ROOT_PATH);
		if(dir != null && dir.exists()){
			if(!dir.isDirectory()){
				dir.delete();
				dir.mkdir();
			}
		}else{
			dir.mkdir();
		}
		
		dir = new File(Constants.App.ROOT_PATH + "/flash");
		if(dir != null && dir.exists()){
			if(!dir.isDirectory()){
				dir.delete();
				dir.mkdir();
			}
		}else{
			dir.mkdir();
		}
		
		dir = new File(Constants.App.ROOT_PATH + "/roms");
		if(dir != null && dir.exists()){
			if(!dir.isDirectory()){
				dir.delete();
				dir.mkdir();
			}
		}else{
			dir.mkdir();
		}
		
		dir = new File(Constants.App.ROOT_PATH + "/suggests");
		if(dir != null && dir.exists()){
			if(!dir.isDirectory()){
				dir.delete();
				dir.mkdir();
			}
		}else{
			dir.mkdir();
		}
		
		// The files directory receives the native cores, quick saves and engine files; the result
		// of mkdir is logged.
		String libdir = "/data/data/" + getPackageName() + "/files";
		boolean res = false;
		dir = new File(libdir);
		if(dir != null && dir.exists()){
			if(!dir.isDirectory()){
				dir.delete();
				res = dir.mkdir();
				try{
					openFileOutput (libdir, Context.MODE_WORLD_READABLE + Context.MODE_WORLD_WRITEABLE);
				}
				catch(Exception e){
					Log.i("ZZCS"," give fos exception error ********** " + e);
				}
			}
		}else{
			res = dir.mkdir();
		}
		
		Log.i("ZZCS"," create **** " + libdir + " " + res);
		// Depends on mApkId from parseConfig; this is why onCreate calls parseConfig first.
		dir = new File(FlashConfig.getPath(mApkId));
		if(dir != null && dir.exists()){
			if(!dir.isDirectory()){
				dir.delete();
				dir.mkdir();
			}
		}else{
			dir.mkdir();
		}
		
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent ev) {  
       // Back is acted on at key-up, so consuming the up event stops the default handling and
       // shows a quit confirmation instead.
       if (ev.getAction() == KeyEvent.ACTION_UP && ev.getKeyCode()==KeyEvent.KEYCODE_BACK) {  			
			final AlertDialog quitconfirm = new AlertDialog.Builder(this).create();
			quitconfirm.setMessage("Are you sure to quit?");
			quitconfirm.setButton(getText(R.string.btn_yes), new DialogInterface.OnClickListener()
			{ public void onClick(DialogInterface dialog, int which) { 
				quitconfirm.dismiss();
				finish();
			} });
	
			  quitconfirm.setButton2(getText(R.string.btn_no), new DialogInterface.OnClickListener()
			  {  public void onClick(DialogInterface dialog, int which) {quitconfirm.dismiss();} });
			  quitconfirm.show();	
			  return true;
       } 
       return super.dispatchKeyEvent(ev);
	}  
	
	/**
	 * Background copy of engine and game resources, started once from onCreate; its outer class's
	 * loadingRes flag tells the UI when copying is under way.
	 */
	public class LoadingResourceTask extends AsyncTask<Void, Void, Boolean> {
		private final Context mContext;
		private OnUpdatePostExecuteListener mListener;
		
		public LoadingResourceTask(Context context, OnUpdatePostExecuteListener listener) {
			mContext = context;
			mListener = listener;
		}
		
		protected Boolean doInBackground(Void... arg) {
			try {
				// Set here, not in onPreExecute, so the UI sees it only once the worker has
				// started; an exception skips the remaining copies but loadingRes is still reset
				// below.
				loadingRes = true;
				copyEngineJar();
				copyZzcsLib();
				copyAssetsToZZCSDir();
			} catch (Exception e) {
				Log.i("ZZCS", "exception e********* " + e);
			}
			loadingRes = false;
			// Always true; failures are logged or toasted inside the copy routines.
			return true;
		}
		
		/**
		 * Runs on the UI thread and passes completion to the listener from onCreate.
		 */
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (mListener != null) {
				mListener.onPostExecute();
			}
		}
	}
}
