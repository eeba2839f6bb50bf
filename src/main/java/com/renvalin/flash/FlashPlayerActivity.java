/*
 * Hosts a locally stored Flash game in a plugin-enabled WebView and lays ads and an optional
 * on-screen controller over it. onCreate first reads the display metrics and the game's
 * config.xml, which decide whether a controller exists and which of two HTML pages loads. The
 * banner and controller are separate WindowManager overlays that the lifecycle methods show, hide
 * and remove. Five seconds after creation a handler message builds the quit popup, and only then
 * does Back open it. An ad click sets a flag that makes a following onStop launch MaskActivity.
 */
package com.renvalin.flash;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.renvalin.flashinputs.FlashEngineConfig;
import com.renvalin.flashinputs.FlashInputView;
import com.renvalin.flashinputs.FlashVControlConfig;
import com.renvalin.flashinputs.FlashVirtualKeypad;
import com.quaratix.slammasters.R;
import com.umeng.analytics.MobclickAgent;

import info.selnorex.GameConfig;
import info.selnorex.tools.ad.AdLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class FlashPlayerActivity
extends 
	ActivityGroup 
implements 
	View.OnClickListener, 
	AdLayout.AdEventListener 
{
	/**
	 * Message codes for mHandler, each handled on the main thread by the switch in handleMessage.
	 */
	private static final int MSG_CREATE_QUIT_AD = 0;
	private static final int MSG_SHOW_MASK = 1;
	private static final int MSG_CHECK_QUIT_ADV = 2;
	private static final int MSG_CANCEL_TOUCH = 3;
	
	/**
	 * Quit popup size in density-independent units; createQuitWindow converts them to pixels with
	 * mDpi.
	 */
	private static final int QUIT_WINDOW_WIDTH = 300;
	private static final int QUIT_WINDOW_HEIGHT = 250;
	
	private LayoutInflater mLayoutInflater;
	
	private WebView mWebView;
	
	private Intent mIntent;
	
	private Button mExitButton;
	private Button mMoreButton;
	private FlashInputView mGlInputView;
	
	private String mCurrentPosition;
	private ProgressBar mProgressBar;
	
	private View mLaunchedView;
	
	private AdLayout mQuitAdv;
	private AdLayout topAdBanner;
	
	private FrameLayout mMainView;
	private PopupWindow mQuitWindow;
	private WindowManager mWindowManager;
	
	private boolean mShowMask = false;
	private boolean mDestroyed = false;
	
	/**
	 * True once initKeyboard has added the controller overlay; onDestroy removes it only when set.
	 */
	private boolean mControllerViewAdded;
	private WindowManager.LayoutParams mAdLp;
	
	/**
	 * Replaced by the real screen density in parseConfig before any pixel size is computed.
	 */
	private int mDpi = 240;
	private String mSuggestApk = "";
	/**
	 * False until the quit popup exists; while false, Back key-ups are swallowed with no effect.
	 */
	private boolean mCanQuit = false;
	private boolean mTopAdvReady = false;
	private boolean mTopAdvVisible = false;
	/**
	 * True while the top banner is attached to the WindowManager; both the exit button and
	 * onDestroy check it so the banner is removed only once.
	 */
	private boolean mTopAdvAdded = false;
	private boolean mQuitAdvReady = false;
	private boolean mQuitAdvVisible = false;
	private String mSuggestApkURL = "";
	private WindowManager.LayoutParams mControllerViewParams;
	private String mApkid;
	/**
	 * Chooses flash_scaled.html over flash_normal.html; parseConfig may clear it and the SCALE key
	 * toggles it.
	 */
	private boolean mScaled = true;
	
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// The caller must supply an "apkid" string extra; it picks the HTML pages and is passed to
    	// GameConfig to locate config.xml.
    	Intent intent = getIntent();
    	String apkid = intent.getExtras().getString("apkid");
    	mApkid = apkid;
    	
    	// Must run before the views are built: it sets mDpi, FlashEngineConfig.HASKEYBOARD and
    	// mScaled, which the rest of onCreate and createQuitWindow read.
    	parseConfig();

		mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mMainView = new FrameLayout(this); 
		setContentView(mMainView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		mWebView = new FlashWebView(this);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		
		// API levels below 8 only have the boolean plugin switch; later ones use the PluginState
		// setting.
		if (Build.VERSION.SDK_INT < 8) {
			mWebView.getSettings().setPluginsEnabled(true);
		} else {
			mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setSupportZoom(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setUseWideViewPort(false);
		mWebView.getSettings().setBuiltInZoomControls(false);
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		mWebView.setBackgroundColor(Color.BLACK);
		
		mWebView.setWebViewClient(new FlashWebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient());
		// If the chosen page file is missing nothing is loaded and the WebView stays black.
		File page = new File(FlashConfig.getHTMLPath(apkid, mScaled));
		if (page.exists()) {
			mWebView.loadUrl(Uri.fromFile(page).toString());
		}
		
		mMainView.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		// The banner goes into its own system-alert window rather than mMainView, so it floats
		// above the game; that window is not focusable, so keys still reach this activity.
		topAdBanner = new AdLayout(this, AdLayout.AdSize.Banner, "flash game topbanner", AdLayout.CloseType.OuterRight);
		topAdBanner.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		mWindowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		mAdLp = new WindowManager.LayoutParams();
		mAdLp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		mAdLp.format = PixelFormat.TRANSPARENT;
		mAdLp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		mAdLp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		
		mAdLp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		mAdLp.x = 0;
		mAdLp.y = 0;
		mAdLp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mAdLp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowManager.addView(topAdBanner, mAdLp);
		mTopAdvAdded = true;
		// Routes the banner's ad callbacks to this activity's onAdClick and onAdReady.
		topAdBanner.setAdEventListener(this);
		topAdBanner.bringToFront();
		
		// The controller overlay exists only when config.xml declared a FlashDpad or FlashKeys
		// element.
		if (FlashEngineConfig.HASKEYBOARD) {
	    	initKeyboard();
		}

		// Delays the quit popup by five seconds; until MSG_CREATE_QUIT_AD runs, mCanQuit stays
		// false.
		mHandler.sendEmptyMessageDelayed(MSG_CREATE_QUIT_AD, 5 * 1000);
	}
	
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CREATE_QUIT_AD:
				createQuitWindow();
				break;
			case MSG_SHOW_MASK:
				showMask();
				break;
			// Sent right after the popup opens: if the quit ad has not reported ready, the spinner
			// is dropped and the exit button shown so the user can still leave.
			case MSG_CHECK_QUIT_ADV:
				if (!mQuitAdvReady) {
					if (mProgressBar != null && mProgressBar.getVisibility() != View.GONE) {
						mProgressBar.setVisibility(View.GONE);
					}
					
					if (mExitButton != null && mExitButton.getVisibility() != View.VISIBLE) {
						mExitButton.setVisibility(View.VISIBLE);
					}
				}
				break;
			// Feeds a synthetic ACTION_CANCEL with zero times and coordinates to the WebView,
			// ending any touch gesture it is tracking.
			case MSG_CANCEL_TOUCH:
				MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
				mWebView.onTouchEvent(event);
				break;
			}
			
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Reads screen size and density into the engine config, then pulls controller settings from
	 * config.xml. Any exception, such as a missing file, a non-numeric value or fewer than eight
	 * keys, is logged and ends parsing, leaving whatever was already set; mScaled then keeps its
	 * earlier value.
	 */
	private void parseConfig() {
		// Reset first, so a config without controller elements leaves the keyboard off.
		FlashEngineConfig.HASKEYBOARD = false;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		FlashEngineConfig.SCREEN_WIDTH = metrics.widthPixels;
		FlashEngineConfig.SCREEN_HEIGHT = metrics.heightPixels;
		mDpi = metrics.densityDpi;

		try (InputStream is = new FileInputStream(GameConfig.getDefaultZZCSDir(mApkid) + "config.xml")) {
			getAssets();

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String name = parser.getName();
					// A FlashDpad element turns the controller on and takes its first attribute as
					// the d-pad type.
					if (name.equals("FlashDpad")) {
						FlashEngineConfig.HASKEYBOARD = true;
						FlashVControlConfig.DPAD_TYPE = Integer.parseInt(parser.getAttributeValue(0));
						Log.i("ZZCS", " dpad type ******** "+FlashVControlConfig.DPAD_TYPE);
					} else if (name.equals("FlashKeys")) {
						FlashEngineConfig.HASKEYBOARD = true;
						// The first attribute holds '|'-separated key codes whose entries 0-7 map
						// in order to left, right, up, down, A, B, X, Y; e.g. "1|2|3|4|5|6|7|8"
						// puts 5 in keymap[VKEY_A].
						String[] keys = parser.getAttributeValue(0).split("\\|");
						// Default 23-entry map: indices 1-4 hold the d-pad codes, 11-14 Z, X, C
						// and Space, 18 and 22 the two FlashVControlConfig constants, and 0 fills
						// the rest.
						int[] keymap = {
								0,
								KeyEvent.KEYCODE_DPAD_LEFT, 
								KeyEvent.KEYCODE_DPAD_RIGHT, 
								KeyEvent.KEYCODE_DPAD_UP, 
								KeyEvent.KEYCODE_DPAD_DOWN, 
								0,
								0,
								0,
								0,
								0,
								0,
								KeyEvent.KEYCODE_Z, 
								KeyEvent.KEYCODE_X, 
								KeyEvent.KEYCODE_C,
								KeyEvent.KEYCODE_SPACE,
								0,
								0,
								0,
								FlashVControlConfig.ENGINEKEY_SCALE, 
								0,
								0,
								0,
								FlashVControlConfig.ENGINEKEY_KEYBOARD, 
						};
						
						// slots 1-4 and 11-14 are overridden by the configured key codes
						keymap[FlashVControlConfig.VKEY_LEFT] = Integer.parseInt(keys[0]);
						keymap[FlashVControlConfig.VKEY_RIGHT] = Integer.parseInt(keys[1]);
						keymap[FlashVControlConfig.VKEY_UP] = Integer.parseInt(keys[2]);
						keymap[FlashVControlConfig.VKEY_DOWN] = Integer.parseInt(keys[3]);
						keymap[FlashVControlConfig.VKEY_A] = Integer.parseInt(keys[4]);
						keymap[FlashVControlConfig.VKEY_B] = Integer.parseInt(keys[5]);
						keymap[FlashVControlConfig.VKEY_X] = Integer.parseInt(keys[6]);
						keymap[FlashVControlConfig.VKEY_Y] = Integer.parseInt(keys[7]);
						// Only reached when all eight parses succeed; a short or bad list throws
						// before the map is installed.
						FlashVControlConfig.setFlashKeymap(keymap);
					}
				}
				eventType = parser.next();
			}
			
			// Heights of exactly 480, 320 or 240 pixels, or no controller, select the unscaled
			// page; e.g. a 720-pixel-high screen with a FlashKeys entry keeps mScaled true.
			if (FlashEngineConfig.SCREEN_HEIGHT == 480 || FlashEngineConfig.SCREEN_HEIGHT == 320
					|| FlashEngineConfig.SCREEN_HEIGHT == 240 || !FlashEngineConfig.HASKEYBOARD) {
				mScaled = false;
			}
			
			Log.i("ZZCS", " Game Control Type is *************** " +GameConfig.mControllerType);

		} catch (Exception e) {
			Log.i("ZZCS", " parse config exception ************ "+e);
		}
	}
	
	/**
	 * Builds the controller overlay and wires it to the WebView; it needs mWindowManager, so
	 * onCreate calls it after that is set.
	 */
	public void initKeyboard() {
		mGlInputView = new FlashInputView(this, null);
		mGlInputView.setFlashTouchListener(new FlashInputView.FlashTouchListener() {
			@Override
			public void onTouchToWebView(MotionEvent event) {
				mWebView.onTouchEvent(event);
			}
			
			@Override
			public void onKeyToWebView(KeyEvent ev) {
				mWebView.requestFocus();
				// Keys from the virtual pad go straight into the WebView, bypassing this
				// activity's dispatchKeyEvent and its Back handling.
				mWebView.dispatchKeyEvent(ev);
			}
		});

		FlashVirtualKeypad vkeypad = mGlInputView.getVKeypad();
		vkeypad.setKeyListener(new FlashVirtualKeypad.KeyListener() {

			@Override
			public void onKeyTriggered(int keyCode) {

			}

			@Override
			public void onScaleTriggered() {
				// Toggles between the two pages, e.g. true to false reloads flash_normal.html; if
				// the target file is missing the flag still flips but the current page stays.
				mScaled = !mScaled;
				
				File page = new File(FlashConfig.getHTMLPath(mApkid, mScaled));
				if (page.exists()) {
					mWebView.loadUrl(Uri.fromFile(page).toString());
				}
			}

			@Override
			public void onSaveTriggered() {
				
			}

			@Override
			public void onLoadTriggered() {
				
			}

			@Override
			public void onMuteTriggered() {
				
			}
		});
		
		mControllerViewParams = new WindowManager.LayoutParams();
		// A full-screen phone-type overlay that cannot take key focus; it is hidden in onPause and
		// while the quit popup shows, and removed in onDestroy.
		mControllerViewParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		mControllerViewParams.format = PixelFormat.TRANSPARENT;
		mControllerViewParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		mControllerViewParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		
		mControllerViewParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		mControllerViewParams.x = 0;
		mControllerViewParams.y = 0;
		mControllerViewParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		mControllerViewParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		mWindowManager.addView(mGlInputView, mControllerViewParams);
		mControllerViewAdded = true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
		// Cleared on return, so the mask is launched only when an ad click is followed by onStop
		// without a resume in between.
		mShowMask = false;
		
		showAdv();
		
		// WebView timers are process-wide; they are paused in onPause and resumed here.
		mWebView.resumeTimers();
		// WebView.onResume is called by name through reflection; if the lookup or call fails, the
		// failure is logged and ignored.
		callHiddenWebViewMethod("onResume");
		
		// mGlInputView was created in onCreate under this same HASKEYBOARD test.
		if (FlashEngineConfig.HASKEYBOARD) {
			mGlInputView.setVisibility(View.VISIBLE);
			mGlInputView.onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		mWebView.pauseTimers();
		callHiddenWebViewMethod("onPause");
		
		hideAdv();
		if (FlashEngineConfig.HASKEYBOARD) {
			mGlInputView.onPause();
			mGlInputView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Set by an ad click; the handler then opens MaskActivity.
		if (mShowMask)
			mHandler.sendEmptyMessage(MSG_SHOW_MASK);
		
		if (FlashEngineConfig.HASKEYBOARD) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		SwfUtil.suggestAppNotification(this);
		
		// Plugins are switched off before the WebView is destroyed, with the same API-level split
		// as onCreate.
		if (Build.VERSION.SDK_INT < 8) {
			mWebView.getSettings().setPluginsEnabled(false);
		} else {
			mWebView.getSettings().setPluginState(WebSettings.PluginState.OFF);
		}
		mWebView.clearView();
		mWebView.destroy();
		
		if (mQuitWindow != null && mQuitWindow.isShowing())
			mQuitWindow.dismiss();
		
		// Guarded because the exit button may already have removed the banner.
		if (mTopAdvAdded) {
			mWindowManager.removeView(topAdBanner);
			mTopAdvAdded = false;
		}
		
		if (FlashEngineConfig.HASKEYBOARD) {
			if (mControllerViewAdded) {
				mWindowManager.removeView(mGlInputView);
				mControllerViewAdded = false;
			}
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back key-up is consumed here, so the default Back action does not run; Back only toggles
		// the quit popup, and only once that popup exists.
		boolean ret = true;
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		if (action == KeyEvent.ACTION_UP) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (mCanQuit) {
					// The banner is hidden while the popup is open; the popup's dismiss listener
					// shows it again.
					hideAdv();
					showOrHideQuitWindow();
				}
				return ret;
			}
		}
		ret = super.dispatchKeyEvent(event);
		return ret;
	}
	
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.button_exit:
			if (mQuitWindow != null && mQuitWindow.isShowing())
			mQuitWindow.dismiss();
			// Cleared so the onStop that follows finish does not launch the mask.
			mShowMask = false;
			
			if (mTopAdvAdded) {
				mWindowManager.removeView(topAdBanner);
				mTopAdvAdded = false;
			}
			
			// Tells the popup's dismiss listener not to restore the banner on any later dismiss.
			mDestroyed = true;
			finish();
			break;
		case R.id.button_more:
			// The link comes from the remote parameter MoreLink, and an exception leaves it empty
			// so nothing happens; only market and http schemes open a viewer, while local, zzcs
			// and other schemes do nothing.
			String more = "";
    		try {
    			more = MobclickAgent.getConfigParams(this, "MoreLink");
			} catch (Exception e) {
			}
			if (more.length() > 0) {
				Uri uri = Uri.parse(more);
				String scheme = uri.getScheme();
				if ("market".equals(scheme)) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(uri);
					startActivity(intent);
				} else if ("local".equals(scheme)) {
					
				} else if ("http".equals(scheme)) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(uri);
					startActivity(intent);
				} else if ("zzcs".equals(scheme)) {
					
				}
			}
			break;
		}
	}

	/**
	 * Only toggles visibility; the banner window stays attached until removed.
	 */
	private void showAdv() {
		topAdBanner.setVisibility(View.VISIBLE);
		mTopAdvVisible = true;
	}
	
	private void hideAdv() {
		topAdBanner.setVisibility(View.GONE);
		mTopAdvVisible = false;
	}
	
	private void showOrHideQuitWindow() {
		if (mQuitWindow != null) {
			if (mQuitWindow.isShowing()) {
				// While the popup shows, the controller overlay is hidden; this toggle restores it
				// when closing the popup.
				if (FlashEngineConfig.HASKEYBOARD) {
					mGlInputView.setVisibility(View.VISIBLE);
				}
				mQuitAdvVisible = false;
				mQuitWindow.dismiss();
				mQuitWindow.setFocusable(false);
			} else {
				if (FlashEngineConfig.HASKEYBOARD) {
					mGlInputView.setVisibility(View.GONE);
				}
				mQuitAdvVisible = true;
				mQuitWindow.showAtLocation(mMainView, Gravity.CENTER, 0, 0);
				mQuitWindow.setFocusable(true);
				// Checks the quit ad's state on the next pass of the main loop, after the popup is
				// shown.
				mHandler.sendEmptyMessageDelayed(MSG_CHECK_QUIT_ADV, 0);
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	private void createQuitWindow() {
		if (mQuitWindow == null) {
			mQuitWindow = new PopupWindow(this);
		}

		// Pixels equal units times mDpi divided by 160; e.g. at 240 dpi the popup is 450 by 375
		// pixels.
		mQuitWindow.setWidth(QUIT_WINDOW_WIDTH * mDpi / DisplayMetrics.DENSITY_DEFAULT);
		mQuitWindow.setHeight(QUIT_WINDOW_HEIGHT * mDpi / DisplayMetrics.DENSITY_DEFAULT);
		mQuitWindow.setFocusable(false);
		mQuitWindow.setOutsideTouchable(true);
		
		mQuitWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.adborder));
		
		// Runs on every dismissal; unless mDestroyed is set, it drops popup focus and shows the
		// banner again.
		mQuitWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (!mDestroyed) {
					mQuitWindow.setFocusable(false);
					mQuitAdvVisible = false;
					showAdv();
				}
			}
		});
		
		// The content view is inflated anew on each call, while the popup and quit ad are reused
		// if they already exist.
		RelativeLayout quit = (RelativeLayout) mLayoutInflater.inflate(R.layout.quit, null, false);
		LinearLayout advView = (LinearLayout) quit.findViewById(R.id.adv_view);
		advView.setMinimumWidth(QUIT_WINDOW_WIDTH * mDpi / DisplayMetrics.DENSITY_DEFAULT);
		advView.setMinimumHeight(QUIT_WINDOW_HEIGHT * mDpi / DisplayMetrics.DENSITY_DEFAULT);
		
		mProgressBar = (ProgressBar) quit.findViewById(R.id.loading);
		mExitButton = (Button) quit.findViewById(R.id.button_exit);
		mExitButton.setOnClickListener(this);
		mMoreButton = (Button) quit.findViewById(R.id.button_more);
		mMoreButton.setOnClickListener(this);
		
		if(mQuitAdv == null)
			mQuitAdv = new AdLayout(this, AdLayout.AdSize.Rect, "Flash game: quit adv", AdLayout.CloseType.None);
		
		// Quit ad callbacks: readiness swaps the spinner for the exit button and decides the More
		// button; a click arms the mask like a banner click.
		mQuitAdv.setAdEventListener(new AdLayout.AdEventListener() {
			@Override
			public void onAdReady() {
				mQuitAdvReady = true;

				if (mProgressBar != null && mProgressBar.getVisibility() != View.GONE) {
					mProgressBar.setVisibility(View.GONE);
				}
				
				if (mExitButton != null && mExitButton.getVisibility() != View.VISIBLE) {
					mExitButton.setVisibility(View.VISIBLE);
				}
				
				String open = "off";
				
				try {
					open = MobclickAgent.getConfigParams(FlashPlayerActivity.this, "OpenMoreLink");
				} catch (Exception e) {
				}

				// More stays invisible when OpenMoreLink is empty or "off" (the value kept if
				// reading it throws), or when SwfUtil.hasAppCenterInstalled returns true.
				if (open.length() == 0 || open.equals("off") || SwfUtil.hasAppCenterInstalled(FlashPlayerActivity.this)) {
					mMoreButton.setVisibility(View.INVISIBLE);
				} else {
					mMoreButton.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAdClick() {
				mShowMask = true;
			}
		});
		advView.addView(mQuitAdv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		mQuitWindow.setContentView(quit);
		// From here on Back toggles the popup.
		mCanQuit = true;
	}
	
	private void showMask() {
		// Launched in a new, cleared task and kept out of the recents list.
		Intent intent = new Intent(this, MaskActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}
	
	/**
	 * Banner callbacks from AdLayout.AdEventListener; a click sets mShowMask so the next onStop
	 * launches the mask.
	 */
	@Override
	public void onAdClick() {
		mShowMask = true;
	}

	@Override
	public void onAdReady() {
		mTopAdvReady = true;
		mTopAdvVisible = true;
	}
	
	/**
	 * Calls a public no-argument WebView method by name; getMethod only finds public methods, and
	 * each failure is logged rather than thrown.
	 */
	private void callHiddenWebViewMethod(String name) {
		if (mWebView != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(mWebView);
			} catch (NoSuchMethodException e) {
				Log.i("No such method: " + name, e.toString());
			} catch (IllegalAccessException e) {
				Log.i("Illegal Access: " + name, e.toString());
			} catch (InvocationTargetException e) {
				Log.d("Invocation Target Exception: " + name, e.toString());
			}
		}
	}
}
