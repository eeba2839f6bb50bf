/*
 * Shows a screen with a button that opens the market page for Flash Player, a top banner ad and a
 * quit popup holding a rectangle ad. Two seconds after creation a handler message builds the quit
 * popup, and only after that does the back key toggle it. Any ad click sets mShowMask, and if the
 * activity then stops, the handler starts MaskActivity; onResume and the exit button clear the
 * flag. Each time the popup opens, a check eight seconds later shows the exit button if the quit
 * ad has not reported ready.
 */
package com.renvalin.flash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.quaratix.slammasters.R;
import com.umeng.analytics.MobclickAgent;

import info.selnorex.tools.ad.AdLayout;
import info.selnorex.tools.ad.AdTargeting;

public class InstallFlashActivity extends Activity implements View.OnClickListener, AdLayout.AdEventListener {
	/**
	 * Popup size in dp, scaled by mDpi / DENSITY_DEFAULT (160) in createQuitWindow, so at 240 dpi
	 * the window is 450 x 375 pixels.
	 */
	private static final int QUIT_WINDOW_WIDTH		= 300;
	private static final int QUIT_WINDOW_HEIGHT		= 250;

	private static final int MSG_CREATE_QUIT_AD		= 0;
	private static final int MSG_SHOW_MASK			= 1;
	private static final int MSG_CHECK_QUIT_ADV		= 2;

	private Button mInstallFlash;
	private RelativeLayout mMainView;
	private LinearLayout mAdvContainer;
	private String mCurrentPosition;

	/**
	 * Set by any ad click and read in onStop; while true, stopping the activity launches
	 * MaskActivity.
	 */
	private boolean mShowMask = false;
	private PopupWindow mQuitWindow;
	private LayoutInflater mLayoutInflater;

	private AdLayout mQuitAdv;
	private ProgressBar mProgressBar;
	private Button mExitButton;
	private Button mMoreButton;

	/**
	 * Replaced in onCreate with the display's real density; 240 only holds before that.
	 */
	private int mDpi = 240;

	private String mSuggestApk = "";
	/**
	 * Stays false until createQuitWindow has finished, so back presses before then are consumed
	 * with no effect.
	 */
	private boolean mCanQuit = false;

	private AdLayout topAdBanner;
	private boolean mTopAdvReady = false;
	private boolean mTopAdvVisible = false;

	private boolean mQuitAdvReady = false;
	private boolean mQuitAdvVisible = false;
	
	private String mSuggestApkURL = "";

	/**
	 * Created on the thread that builds the activity, so each delayed step below runs on the UI
	 * thread.
	 */
	private final Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CREATE_QUIT_AD: {
				createQuitWindow();
				break;
			}
			case MSG_SHOW_MASK: {
				showMask();
				break;
			}
			// Eight-second fallback: if the quit ad never reported ready, the spinner is hidden
			// and the exit button shown.
			case MSG_CHECK_QUIT_ADV: {
				if (!mQuitAdvReady) {
					if (mProgressBar != null) {
						if (mProgressBar.getVisibility() != View.GONE) {
							mProgressBar.setVisibility(View.GONE);
						}
					}
					if (mExitButton != null) {
						if (mExitButton.getVisibility() != View.VISIBLE) {
							mExitButton.setVisibility(View.VISIBLE);
						}
					}
				}
				
				break;
			}
			}
			super.handleMessage(msg);
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers error reporting and fetches the online config params that later decide the
		// More button and the suggestion notification.
		MobclickAgent.onError(this);
		MobclickAgent.updateOnlineConfig(this);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Used to turn the dp popup sizes into pixels.
		mDpi = metrics.densityDpi;

		mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		AdTargeting.setKeywords("flash game start");
		AdTargeting.setTestMode(true);

		setContentView(R.layout.install_flash);
		mMainView = ((RelativeLayout) findViewById(R.id.install_flash));
		mAdvContainer = (LinearLayout) findViewById(R.id.adv_container);

		mInstallFlash = (Button) findViewById(R.id.button_install_flash);
		mInstallFlash.setOnClickListener(this);

		// The banner can be hidden by the back key and is made visible again when the quit popup
		// is dismissed.
		topAdBanner = new AdLayout(this, AdLayout.AdSize.Banner, "topbanner",
				AdLayout.CloseType.OuterRight);
		topAdBanner.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		mAdvContainer.addView(topAdBanner, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		topAdBanner.setAdEventListener(new AdLayout.AdEventListener() {

			@Override
			public void onAdReady() {
			}

			@Override
			public void onAdClick() {
				mShowMask = true;
			}
		});

		// The quit popup is not built here; until this message runs, mCanQuit stays false.
		mHandler.sendEmptyMessageDelayed(MSG_CREATE_QUIT_AD, 2000);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		// Coming back to this screen clears a mask request left by an earlier ad click.
		mShowMask = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// An ad click followed by the activity stopping starts MaskActivity through the handler.
		if (mShowMask) {
			mHandler.sendEmptyMessage(MSG_SHOW_MASK);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the popup window from outliving its activity.
		if (mQuitWindow != null && mQuitWindow.isShowing())
			mQuitWindow.dismiss();
		// May post a notification suggesting another app, depending on online config.
		SwfUtil.suggestAppNotification(this);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// A back key-up is consumed without reaching super, so the activity is never finished by
		// back; it only toggles the quit popup. Back key-down and every other key go to super.
		boolean result = true;
		int action = event.getAction();
		int keycode = event.getKeyCode();
		if (action == KeyEvent.ACTION_UP) {
			switch (keycode) {
			case KeyEvent.KEYCODE_BACK: {
				if (mCanQuit) {
					// The top banner is hidden before the toggle; the popup's dismiss listener
					// shows it again.
					hideAdv();
					showOrHideQuitWindow();
				}
				break;
			}
			default:
				result = super.dispatchKeyEvent(event);
			}
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.button_install_flash: {
			Uri uri = Uri.parse(Constants.App.FLASH_PLAYER_MARKET_URI);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(uri);
			startActivity(intent);
			break;
		}
		case R.id.button_exit: {
			if (mQuitWindow != null) {
				if (mQuitWindow.isShowing()) {
					mQuitWindow.dismiss();
				}
			}
			// Cleared before finishing so that onStop does not start MaskActivity.
			mShowMask = false;
			finish();
			break;
		}

		case R.id.button_more: {
			// Stays empty if the config lookup throws, and then nothing is opened.
			String moreLink = "";
			try {
				moreLink = MobclickAgent.getConfigParams(this, "MoreLink");
			} catch (Exception e) {
			}

			if (moreLink.length() > 0) {
				Uri uri = Uri.parse(moreLink);
				String scheme = uri.getScheme();

				// Only market and http links are opened; local and zzcs are matched but do
				// nothing, and any other scheme is ignored.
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
	}

	private void hideAdv() {
		topAdBanner.setVisibility(View.GONE);
		mTopAdvVisible = false;
	}

	/**
	 * Opening posts a new eight-second ready check each time, and a queued check still runs if the
	 * popup has since closed.
	 */
	private void showOrHideQuitWindow() {
		if (mQuitWindow != null) {
			if (mQuitWindow.isShowing()) {
				mQuitAdvVisible = false;
				mQuitWindow.dismiss();

				mQuitWindow.setFocusable(false);
			} else {
				mQuitAdvVisible = true;

				mQuitWindow.showAtLocation(mMainView, Gravity.CENTER, 0, 0);
				mQuitWindow.setFocusable(true);

				mHandler.sendEmptyMessageDelayed(MSG_CHECK_QUIT_ADV, 8000);
			}
		}
	}

	private void showMask() {
		Intent intent = new Intent(this, MaskActivity.class);
		// NEW_TASK together with CLEAR_TASK starts MaskActivity in a task cleared of its earlier
		// activities, and EXCLUDE_FROM_RECENTS keeps that task out of the recents list.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	private void createQuitWindow() {
		// The window and the quit ad are reused if they already exist, but the content layout and
		// listeners are rebuilt on every call.
		if (mQuitWindow == null) {
			mQuitWindow = new PopupWindow(this);
		}
		// Multiplying before dividing keeps precision: at 213 dpi the width is 300*213/160 = 399
		// pixels.
		mQuitWindow.setWidth(QUIT_WINDOW_WIDTH * mDpi / DisplayMetrics.DENSITY_DEFAULT);
		mQuitWindow.setHeight(QUIT_WINDOW_HEIGHT * mDpi / DisplayMetrics.DENSITY_DEFAULT);

		mQuitWindow.setFocusable(false);
		mQuitWindow.setOutsideTouchable(true);
		mQuitWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.adborder));
		// Runs however the popup closes (back key, outside touch or exit), restoring the top
		// banner.
		mQuitWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mQuitWindow.setFocusable(false);
				mQuitAdvVisible = false;

				topAdBanner.setVisibility(View.VISIBLE);
				mTopAdvVisible = true;
			}
		});

		RelativeLayout quit = (RelativeLayout) mLayoutInflater.inflate(
				R.layout.quit, null, false);

		LinearLayout advView = (LinearLayout) quit.findViewById(R.id.adv_view);
		advView.setMinimumWidth(QUIT_WINDOW_WIDTH * mDpi / DisplayMetrics.DENSITY_DEFAULT);
		advView.setMinimumHeight(QUIT_WINDOW_HEIGHT * mDpi / DisplayMetrics.DENSITY_DEFAULT);

		mProgressBar = (ProgressBar) quit.findViewById(R.id.loading);

		mExitButton = (Button) quit.findViewById(R.id.button_exit);
		mExitButton.setOnClickListener(this);

		mMoreButton = (Button) quit.findViewById(R.id.button_more);
		mMoreButton.setOnClickListener(this);

		if (mQuitAdv == null) {
			mQuitAdv = new AdLayout(this, AdLayout.AdSize.Rect,
					"Flash Game: quit adv", AdLayout.CloseType.None);
		}
		mQuitAdv.setAdEventListener(new AdLayout.AdEventListener() {

			@Override
			public void onAdReady() {
				// Marks the quit ad ready so that the eight-second fallback does nothing.
				mQuitAdvReady = true;
				if (mProgressBar != null) {
					if (mProgressBar.getVisibility() != View.GONE) {
						mProgressBar.setVisibility(View.GONE);
					}
				}
				if (mExitButton != null) {
					if (mExitButton.getVisibility() != View.VISIBLE) {
						mExitButton.setVisibility(View.VISIBLE);
					}
				}

				String flag = "off";
				try {
					flag = MobclickAgent.getConfigParams(
							InstallFlashActivity.this, "OpenMoreLink");
				} catch (Exception e) {
				}
				// The More button is shown only when OpenMoreLink is set to something other than
				// "off" and no app-center package is installed.
				if (flag.length() == 0 || flag.equals("off")) {
					mMoreButton.setVisibility(View.INVISIBLE);
				} else {
					if (SwfUtil.hasAppCenterInstalled(InstallFlashActivity.this)) {
						mMoreButton.setVisibility(View.INVISIBLE);
					} else {
						mMoreButton.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void onAdClick() {
				mShowMask = true;
			}
		});

		advView.addView(mQuitAdv, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		mQuitWindow.setContentView(quit);

		// From here on the back key toggles the popup.
		mCanQuit = true;
	}

	/**
	 * Has the same effect as the click handlers of the banner and quit ads.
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

}
