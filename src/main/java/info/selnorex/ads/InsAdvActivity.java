/*
 * Hosts a game screen inside an activity group. onCreate reads the package type, rom name and apk
 * id from the launching intent, and writes screen metrics and the controller type into the shared
 * GameConfig statics. It then starts GameActivity as an embedded child and places that child's
 * window in a frame. A top banner, an optional black cover with a rectangle ad, and a lazily built
 * quit-ad popup are stacked over that frame. On destroy, bitmaps are released, the session length
 * is reported to MobclickAgent in time buckets, and a notification may be posted depending on a
 * stored flag and online parameters.
 */
package info.selnorex.ads;

import android.app.ActivityGroup;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;
import com.quaratix.slammasters.R;
import com.umeng.analytics.MobclickAgent;

import info.selnorex.GameConfig;
import info.selnorex.appcenter.AppCenter;
import info.selnorex.engineinterface.GameEngineUtil;
import info.selnorex.tools.ad.AdLayout;
import info.selnorex.tools.ad.AdTargeting;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Extends ActivityGroup so that getLocalActivityManager can run GameActivity in this process and
 * hand back its decor view for embedding.
 */
public class InsAdvActivity extends ActivityGroup{
	public BitmapDrawable mMyStaticAdDrawable;
    public Bitmap mMyStaticAdBitmap;
    /**
     * Replaced in onCreate by the display's densityDpi. Sizes in dp become pixels as
     * value*mDpi/160, so 300 becomes 450 at the default 240.
     */
    public int mDpi = 240;
    /**
     * Quit-ad frame size in dp, scaled by mDpi. At 480 dpi the 300x250 frame becomes 900x750
     * pixels.
     */
    public static final int QUITADSFRAMEWIDTH = 300;
    public static final int QUITADSFRAMEHEIGHT = 250;	
    public AdLayout topAdBanner = null;
    private String mRomName , mApkId , mConfigPath;
    private Context mContext;
    private AdView mAdvView;
    // mPkgType will be initialized with a value other than 0,1,2,3,4,5
    private int mPkgType = -1;
    
    private View mLaunchedView;
    private FrameLayout mMainView, mRealApkContainer;
    private Intent mIntent;
    /**
     * Set to true before the popup is built, so the delayed call and the back-key path build it
     * only once between them.
     */
    private boolean mQuitAdsCreated = false;
    
    public Drawable mAdBorderDrawable;
    public Bitmap  mAdBorderBitmap;
    private SharedPreferences sPref;
    private SharedPreferences.Editor prefEdit;
    /**
     * Set in onCreate. It feeds the session buckets in onDestroy and the 60 second window in
     * dispatchKeyEvent.
     */
    private long mStartTime = 0;
    /**
     * Set in onDestroy so the popup's dismiss listener does not show the banner again after
     * teardown.
     */
    private boolean mDestroyed = false;    
    private ProgressBar mProgressBar = null;
    private LinearLayout mCover;
    
    private AdsView mAdsView = null;
	public MyPopupWindow mPopupQuitAds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        MobclickAgent.onError(this);
        
        // These preferences hold runFromGameEntry, enableQuickStart, showQuickStartToast,
        // showOptionsWhenQuit, needShowOptionDialog and the launched flag read by
        // suggestAppNotification.
        sPref = getSharedPreferences("appcenter_prefs", Context.MODE_PRIVATE);
        prefEdit = sPref.edit();
        
        // Must run before the check below, since it is what raises mAppStartWay for a shortcut
        // start.
        parseStartWay();
        if(GameConfig.mAppStartWay == GameConfig.RUN_FROM_SHORTCUT){
        	prefEdit.putBoolean("runFromGameEntry", false);
        	prefEdit.commit();
        	GameConfig.mAppCenterOpen = true;
        	// Engine resources and the engine are set up here, before the child GameActivity is
        	// started through getContentView and before the cover code invokes sound methods on
        	// GameEngineUtil.mGameEngine.
        	GameEngineUtil.initEngineRes(InsAdvActivity.this);
        	GameEngineUtil.initGameEngine(InsAdvActivity.this);
        }
        
		if(GameConfig.mAppCenterOpen){
			if(sPref.getBoolean("enableQuickStart", false)){
				MobclickAgent.onEvent(this, "RunGameWhenQuickStartEnable");
			}else{
				MobclickAgent.onEvent(this, "RunGameWhenQuickStartDisable");				
			}
		}
            
	    mContext = this;
		// Android requires window features to be requested before setContentView, which is why
		// this comes before the frame is installed.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Intent intent = getIntent();		
		// A missing extra gives 0. The value is copied into mPkgType, GameConfig.mType and the
		// gametype extra for the child.
		int pkgtype = intent.getIntExtra("pkgtype",0);
		mPkgType = pkgtype;
		mRomName = intent.getStringExtra("romname");
		mApkId = intent.getStringExtra("apkid");
		
		mConfigPath = GameConfig.getDefaultZZCSDir(mApkId)+"config.xml";
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// At 160 dpi the scale factor is 1, so dp sizes equal pixels.
		mDpi = metrics.densityDpi;	
		GameConfig.mDpi = mDpi;
		GameConfig.SCREEN_WIDTH = metrics.widthPixels;
		GameConfig.SCREEN_HEIGHT = metrics.heightPixels;
		
		// The config.xml value is read first, so a usable online controllerType below overrides
		// it.
		parseConfig();
		
		//load online parameter for controller type
		if(mApkId.equals(GameConfig.mGameApkId)){
			int controllerType = -1;
			try{
				// If the call throws or returns a non-integer, controllerType stays -1 and the
				// existing value is kept.
				controllerType = Integer.parseInt(MobclickAgent.getConfigParams(this, "controllerType"));
			}catch(Exception e){			
			}
			
			if(controllerType != -1){
				GameConfig.mControllerType = controllerType;
			}
		}
				
		AdTargeting.setKeywords("online games gaming");
        AdTargeting.setTestMode(false);
		mStartTime = System.currentTimeMillis();
		// Points to the apk's default directory. It becomes the data of the ACTION_VIEW intent
		// sent to GameActivity.
		Uri uri = Uri.fromFile(new File(GameConfig.getDefaultZZCSDir(mApkId)));
		GameConfig.mType = pkgtype;
		
		// getContentView starts the child with mIntent, so the intent must be built before that
		// call.
		mIntent = new Intent(Intent.ACTION_VIEW, uri, InsAdvActivity.this, GameActivity.class);
		mIntent.putExtra("romname", mRomName);
		mIntent.putExtra("apkid", mApkId);	
		mIntent.putExtra("gametype", pkgtype);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// Children of this FrameLayout stack in the order they are added: the game container at
		// the bottom, then the top banner, then the cover over everything.
		mMainView = new FrameLayout(this);

		setContentView(mMainView, new ViewGroup.LayoutParams (
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		
		mRealApkContainer = new FrameLayout(this);

		// getContentView fills mLaunchedView. It relies on mRealApkContainer already existing when
		// it removes a replaced view.
		mRealApkContainer.addView(
				getContentView(),
				new ViewGroup.LayoutParams (
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT) );	

		mMainView.addView(
				mRealApkContainer,
				new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT,					
						Gravity.CENTER_HORIZONTAL));
		
		if(GameConfig.TOPADBANNER){
			topAdBanner = new AdLayout(this, AdLayout.AdSize.Banner, "topbanner", AdLayout.CloseType.OuterRight);
			topAdBanner.setAdEventListener(new AdLayout.AdEventListener() {
				public void onAdReady() {
				}
				public void onAdClick() {
					// A click on the top banner sets GameConfig.allowConfirmDialog.
					GameConfig.allowConfirmDialog = true;
				}				
			});
	        mMainView.addView(
	        	topAdBanner,
				new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT,					
						Gravity.TOP|Gravity.CENTER_HORIZONTAL));
		}
		
		// Set Cover
		if(GameConfig.DELAY_FOR_MD && mPkgType == 5){	
			// The cover is built only for package type 5 when DELAY_FOR_MD is on. It hides the
			// game behind black with a rectangle ad and a status line.
			mCover = new LinearLayout(this);
			mCover.setOrientation(LinearLayout.VERTICAL);
			mCover.setGravity(Gravity.CENTER);
	        AdLayout mAdvBanner = new AdLayout(this, AdLayout.AdSize.Rect, "enterad", AdLayout.CloseType.None);
	        mAdvBanner.setAdEventListener(new AdLayout.AdEventListener() {
				public void onAdReady() {
	         	   MobclickAgent.onEvent(InsAdvActivity.this, "show_progress_ad");
				}
				public void onAdClick() {
	         	   MobclickAgent.onEvent(InsAdvActivity.this, "click_progress_ad");
				}				
	        });
	        // The ad's minimum size matches the quit frame: 300x250 dp scaled by density, e.g.
	        // 450x375 pixels at 240 dpi.
	        mAdvBanner.setMinimumWidth((QUITADSFRAMEWIDTH*mDpi)/160);
	        mAdvBanner.setMinimumHeight((QUITADSFRAMEHEIGHT*mDpi)/160);
	        mCover.addView(
	        		mAdvBanner,
					new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT,Gravity.TOP|Gravity.CENTER_HORIZONTAL));
	        
	        TextView status = new TextView(this);
	        status.setTextColor(Color.WHITE);
	        status.setText("Init resource, please wait...");
	        mCover.addView(status,new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT,Gravity.CENTER));
	        
	        mCover.setBackgroundColor(Color.BLACK);

	        mMainView.addView(
	        		mCover, 
					new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT)
					);	
	        
			// After DELAY_FOR_MD_INTERVAL plus 100 ms the cover is hidden and sound is switched
			// back on by reflection. Any failure of that invocation is ignored.
			final Handler handler=new Handler();
			handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					mCover.setVisibility(View.GONE);
					try{
						GameEngineUtil.mEnableSound.invoke(GameEngineUtil.mGameEngine);
					}catch(Exception e){}
				}
			}, (GameConfig.DELAY_FOR_MD_INTERVAL+100));	
			
			// Sound is muted at once while the cover shows. This pairs with the enable call in the
			// delayed runnable.
			try{
				GameEngineUtil.mDisableSound.invoke(GameEngineUtil.mGameEngine);
			}catch(Exception e){
				Log.i("ZZCS", " set sound exception ******** "+e);
				}
		}
		
		// Loaded here because createQuitAds uses it as the background of the popup content.
		mAdBorderDrawable = getResources().getDrawable(R.drawable.adborder);
		
		// Builds the popup ten seconds in if the back key has not already triggered it.
		// mQuitAdsCreated makes the later call a no-op.
		Handler handle = new Handler();
		handle.postDelayed(new Runnable() {
			public void run() {
				createQuitAds();
			}
		}, 10000);
				
		// Shown once; clearing the flag stops the toast on later launches.
		if(GameConfig.mAppCenterOpen && sPref.getBoolean("showQuickStartToast", true)){
			Toast.makeText(InsAdvActivity.this, "Click Set Quick Start button to put game shortcut to desktop", Toast.LENGTH_SHORT).show();
			prefEdit.putBoolean("showQuickStartToast", false);
			prefEdit.commit();
		}
    }
    
    /**
     * Only ever raises GameConfig.mAppStartWay to RUN_FROM_SHORTCUT and never clears it, so a shortcut start stays
     * recorded for the rest of the process.
     */
    private void parseStartWay(){
    	Intent intent = getIntent();
    	if(intent != null){
    		Bundle bundle = intent.getExtras();
    		// A missing key reads as false, so only an explicit true marks a shortcut start.
    		boolean flag = bundle.getBoolean("startGameFromShortcut", false);
    		if(flag == true){
    			GameConfig.mAppStartWay = GameConfig.RUN_FROM_SHORTCUT;
    		}
    	}
    }
    
    /**
     * Reads config.xml only if it exists. Any exception, such as a missing attribute or a
     * non-integer value, ends parsing quietly and keeps whatever value was already set. The stream
     * is closed in finally either way.
     */
    private void parseConfig() {
		InputStream is = null;
		try {

			File config_file = new File(mConfigPath);
			if (config_file.exists()) {

				is = new FileInputStream(mConfigPath);
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(is, "UTF-8");
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						if (parser.getName().equals("GameControlType")) {
							// Takes the first attribute whatever its name, so a GameControlType
							// tag whose first attribute is "2" sets the type to 2. A later tag
							// overwrites an earlier one.
							GameConfig.mControllerType = Integer.parseInt(parser.getAttributeValue(0));
						}
						break;
					case XmlPullParser.END_TAG:
						break;
					}
					// Advances to the next event; the loop stops at END_DOCUMENT.
					eventType = parser.next();
				}
				Log.i("ZZCS", " Game Control Type is *************** " + GameConfig.mControllerType);
			}
		} catch (Exception e) {
		} finally {
			try {
				if (is != null) is.close();
			} catch (Exception e) {
			}
		}
	}
    
    @Override
    public void onResume() {
    	super.onResume();
        // Reads the default preferences, not appcenter_prefs, on every resume. A changed
        // performance option therefore takes effect when the user returns, and the thread priority
        // is reapplied for the package type.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String value = settings.getString("performance_options", GameConfig.PERFORMANCE_OPTION_DEFAULT);
        GameConfig.PERFORMANCE_OPTION = value;
        GameConfig.updateThreadPriority(mPkgType);
		MobclickAgent.onResume(this);
	}
    
    @Override
    public void onPause() {
    	super.onPause();
		MobclickAgent.onPause(this);
	}
    
    @Override
    public void onDestroy() {
    	// Each drawable is nulled only when its matching bitmap field is set. A border drawable
    	// loaded from resources is left alone if mAdBorderBitmap is null.
    	if(mMyStaticAdBitmap!=null){
    		mMyStaticAdBitmap.recycle();
    		mMyStaticAdDrawable = null;
    	}
    	if(mAdBorderBitmap!=null){
    		mAdBorderBitmap.recycle();
    		mAdBorderDrawable = null;
    	}
    	  	
    	long endTime = System.currentTimeMillis();
        // Integer division truncates. 29,999 ms gives 29 and falls in the under-30 bucket, while
        // 180,000 ms gives 180 and lands in the 3 to 10 minute bucket.
        long secPassed = (endTime - mStartTime)/1000;
        Log.i("ZZCS", " time passed *********** "+secPassed+" "+(endTime - mStartTime));
        if(secPassed < 30){
            MobclickAgent.onEvent(this, "ZzcsAppRunIn30Sec", mApkId);
        }else if(secPassed < 180){
            MobclickAgent.onEvent(this, "ZzcsAppRunIn30To3Min", mApkId);
        }else if(secPassed < 600){
            MobclickAgent.onEvent(this, "ZzcsAppRunIn3MinsTo10Mins", mApkId);
        }else if(secPassed < 1800){
            MobclickAgent.onEvent(this, "ZzcsAppRunIn10MinsTo30Mins", mApkId);
        }else{
            MobclickAgent.onEvent(this, "ZzcsAppRunOver30Mins", mApkId);
        }
        // Runs before mDestroyed is set and before super.onDestroy, so the activity is still a
        // valid context for preferences and the notification service.
        suggestAppNotification();
        mDestroyed = true;
    	super.onDestroy();
    }
    
    /**
     * Starts the child under the fixed id "realApk" with mIntent and takes its decor view, or null
     * when no window comes back. A different previous view is removed from the container. The new
     * one is made visible and focusable in touch mode, and focus goes to its descendants first.
     */
    public View getContentView() {
    	if (getLocalActivityManager() == null) {
    		throw new IllegalStateException("Did you forget to call 'public void setup(LocalActivityManager activityGroup)'?");
    	}   	
    	// getLocalActivityManager belongs to ActivityGroup. This call needs mIntent to be set.
    	Window w = getLocalActivityManager().startActivity("realApk", mIntent);
    	View wd = null;
    	if (w != null) {
    		wd = w.getDecorView();
    	} else {
    		wd = null;
    	}
    	if (mLaunchedView != wd && mLaunchedView != null)  {
    		if(mLaunchedView.getParent() != null)     		 
    			mRealApkContainer.removeView(mLaunchedView);
    	}

    	mLaunchedView = wd;
    	if (mLaunchedView != null) {
    		mLaunchedView.setVisibility(View.VISIBLE);
    		mLaunchedView.setFocusableInTouchMode(true);
    		((ViewGroup) mLaunchedView).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    	}
    	return mLaunchedView;
    }
    
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {	
		boolean check = true;
		int action = event.getAction();
		int keycode = event.getKeyCode();
		
		// Only a back-key release without Alt is intercepted. Within the first 60 seconds, if
		// showOptionsWhenQuit (default true) and needShowOptionDialog (default false) are both
		// set, the event passes on normally. Otherwise the quit popup opens and true is returned.
		// For example, at 45 s with both flags set the key passes through, but at 61 s the popup
		// shows.
		if(action == KeyEvent.ACTION_UP && keycode == KeyEvent.KEYCODE_BACK && !event.isAltPressed()){
			long endTime = System.currentTimeMillis();
			if(((endTime - mStartTime)/1000) < 60 && sPref.getBoolean("showOptionsWhenQuit", true) 
					&& sPref.getBoolean("needShowOptionDialog", false)){
				check = super.dispatchKeyEvent(event);
			}else{
				showQuitAds();
			}			
		}else{
			check = super.dispatchKeyEvent(event);
		}
		return check;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){
		// An Alt plus back release is consumed here and reaches nothing else.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(event.isAltPressed()){
				return true;
			}else{
				return super.onKeyUp(keyCode, event);
			}
		}
		return super.onKeyUp(keyCode, event);
	}

    /**
     * Builds a RelativeLayout with a centred indeterminate spinner under an AdsView that starts
     * invisible. Readiness of the ad hides the spinner and shows the ad. The popup is sized from
     * the quit-frame constants and made focusable and outside-touchable. Its final background is a
     * transparent ColorDrawable, while the border stays on the content container.
     */
    protected void createQuitAds() {
        if(!mQuitAdsCreated){
        	mQuitAdsCreated = true;
        	RelativeLayout container = new RelativeLayout(InsAdvActivity.this);
        	container.setBackgroundDrawable(mAdBorderDrawable);
    		mProgressBar = new ProgressBar(InsAdvActivity.this);
    		mProgressBar.setIndeterminate(true);
    		mProgressBar.setVisibility(ProgressBar.GONE);
    		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
    					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    		params.addRule(RelativeLayout.CENTER_IN_PARENT);
    		// Net result of the two visibility calls: the spinner is visible until the ad reports
    		// ready.
    		mProgressBar.setVisibility(ProgressBar.VISIBLE);
    		container.addView(mProgressBar, params);
            
            mAdsView = new AdsView(InsAdvActivity.this, null);
    		mAdsView.setAdListener(new AdsView.AdListener() {
    			public void onAdReady() {
    				mProgressBar.setVisibility(ProgressBar.INVISIBLE);    
    				mAdsView.setVisibility(View.VISIBLE);
    			}
    		});
    		mAdsView.setVisibility(View.INVISIBLE);
    		container.addView(mAdsView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        	
            mPopupQuitAds = new MyPopupWindow(InsAdvActivity.this);
            // The AdsView is given the popup it lives in.
            mAdsView.setPopupWindow(mPopupQuitAds);
    		mPopupQuitAds.setBackgroundDrawable(mAdBorderDrawable);
    		mPopupQuitAds.setContentView(container);
    		mPopupQuitAds.setWidth((QUITADSFRAMEWIDTH*mDpi)/160);
    		mPopupQuitAds.setHeight((QUITADSFRAMEHEIGHT*mDpi)/160);
    		mPopupQuitAds.setOutsideTouchable(true);    		
    		mPopupQuitAds.setFocusable(true);
    		mPopupQuitAds.setBackgroundDrawable(new ColorDrawable(0));
    		// Brings back the top banner that showQuitAds hid, unless the activity has been
    		// destroyed.
    		mPopupQuitAds.setOnDismissListener(new MyPopupWindow.OnDismissListener() {
    			public void onDismiss() {
    				if (!mDestroyed && topAdBanner != null) {
    					topAdBanner.setVisibility(View.VISIBLE);
    				}
    			}
    		});        	
        }
	}

	/**
	 * Ensures the popup exists, hides the top banner and shows the popup centred over mMainView.
	 * The runnable posted with zero delay runs after the current message. If the popup is still
	 * open and the ad has not reported ready, it swaps the spinner for the ad view anyway.
	 */
	protected void showQuitAds() {
		createQuitAds();    	
        if(topAdBanner != null)
        	topAdBanner.setVisibility(View.GONE);  
        mPopupQuitAds.showAtLocation(mMainView, Gravity.CENTER, 0, 0);
        Handler handle = new Handler();
		handle.postDelayed(new Runnable() {
			public void run() {
				if(mPopupQuitAds.isShowing()){
					if(mAdsView.getVisibility()!=View.VISIBLE && mProgressBar.getVisibility()==View.VISIBLE){
				  		mProgressBar.setVisibility(ProgressBar.INVISIBLE);
						mAdsView.setVisibility(View.VISIBLE);
					}
				}
			}
		}, 0);
    }

    /**
     * Closes the popup and drops the field's reference to it.
     */
    protected void dismissQuitAds() {
		mPopupQuitAds.dismiss();
		mPopupQuitAds = null;
	}
    
    /**
     * Acts only while the stored launched flag is false and the online link parameter equals "on".
     * Each text falls back to its built-in default if fetching its parameter throws.
     */
    private void suggestAppNotification(){
    	boolean appCenterLaunched = sPref.getBoolean("HappyBayLaunchedAlready", false);
    	if(!appCenterLaunched){
    		String openNotification = "off";
    		try{
    			openNotification = MobclickAgent.getConfigParams(this, "enterHappyBayThroughLink");
    		}catch(Exception e){}
    		if(openNotification.equals("on")){
    			String suggestNotification = "More free games in HappyBay";
    			try{
    				suggestNotification = MobclickAgent.getConfigParams(this, "SuggestNotification");
    			}catch(Exception e){}
    			String suggestClickText = "More free classic games in Happy bay . Have fun:-)";
    			try{
    				suggestClickText = MobclickAgent.getConfigParams(this, "SuggestClickText");
    			}catch(Exception e){}
    	    
    	    	RemoteViews contentView = new RemoteViews(getPackageName(),com.quaratix.slammasters.R.layout.suggest_notification);
    	    	contentView.setImageViewResource(com.quaratix.slammasters.R.id.suggest_notification_icon,com.quaratix.slammasters.R.drawable.ic_notification);
    	    	contentView.setTextViewText(com.quaratix.slammasters.R.id.suggest_notification_text,suggestClickText);
    	    	
    	    	Intent onClick = new Intent(this,AppCenter.class);
    	    	onClick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    	    	// Tapping the notification opens AppCenter in a new task.
    	    	PendingIntent onClickAction = PendingIntent.getActivity(this, 0, onClick, 0);
    	    	
    	        Notification notification = new Notification(com.quaratix.slammasters.R.drawable.ic_notification,suggestNotification,System.currentTimeMillis());
    	    	// Auto-cancel removes the notification on tap, while no-clear keeps it from being
    	    	// swept by clear-all.
    	    	notification.flags |= Notification.FLAG_AUTO_CANCEL|Notification.FLAG_NO_CLEAR;
    	    	notification.contentView = contentView;
    	    	notification.contentIntent = onClickAction;
    	    	
    	    	NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    			notification.defaults |= Notification.DEFAULT_SOUND;
    			
    			// A fixed id means a later post replaces this notification instead of adding
    			// another.
    			notificationManager.notify(10010, notification);
    		}
    	}
    }
}
