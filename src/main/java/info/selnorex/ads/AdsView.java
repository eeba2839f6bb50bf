/*
 * The constructor inflates the quit layout into this frame, puts a Rect AdLayout into its
 * adv_view, and sends Exit and More clicks to onClick. showButtons swaps the loading spinner for
 * the buttons. It runs when the ad reports ready or, if that has not happened yet, when the panel
 * becomes shown. The owner hands over the PopupWindow that holds the panel through setPopupWindow,
 * so that Exit can dismiss it.
 */
package info.selnorex.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.quaratix.slammasters.R;
import com.umeng.analytics.MobclickAgent;

import info.selnorex.GameConfig;
import info.selnorex.tools.ad.AdLayout;

/**
 * The quit panel of the emulator game: layout quit with a Rect ad, Exit (closes the panel's
 * PopupWindow and the game) and More (opens the MoreLink online parameter). The ad's owner hears
 * through AdListener when the ad is ready; an ad click lets the game show AdsNotifyActivity when
 * it is left.
 */
public class AdsView extends FrameLayout implements View.OnClickListener {

	public interface AdListener {
		public void onAdReady();
	}

	private AdListener mAdListener;
	private PopupWindow mPopupWindow;
	private AdLayout mQuitAdv;
	private ProgressBar mProgressBar;
	private Button mExitButton;
	private Button mMoreButton;
	private boolean mAdReady = false;

	public AdsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View quit = LayoutInflater.from(context).inflate(R.layout.quit, this, false);
		LinearLayout advView = (LinearLayout) quit.findViewById(R.id.adv_view);
		mProgressBar = (ProgressBar) quit.findViewById(R.id.loading);
		mExitButton = (Button) quit.findViewById(R.id.button_exit);
		mExitButton.setOnClickListener(this);
		mMoreButton = (Button) quit.findViewById(R.id.button_more);
		mMoreButton.setOnClickListener(this);

		// The context must be an Activity, because both the ad and Exit cast it to one.
		mQuitAdv = new AdLayout((Activity) context, AdLayout.AdSize.Rect, "emulator game: quit adv", AdLayout.CloseType.None);
		mQuitAdv.setAdEventListener(new AdLayout.AdEventListener() {
			public void onAdReady() {
				// Once this is set, a later visibility change no longer calls showButtons.
				mAdReady = true;
				showButtons();
				if (mAdListener != null) {
					mAdListener.onAdReady();
				}
			}

			public void onAdClick() {
				// Exit sets this back to false, so only leaving the game some other way after a
				// click keeps it true.
				GameConfig.allowConfirmDialog = true;
			}
		});
		advView.addView(mQuitAdv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		addView(quit, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	public void setPopupWindow(PopupWindow popupWindow) {
		mPopupWindow = popupWindow;
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Shown before the ad is ready: Exit comes at once, so the panel never leaves the user
		// without a way out.
		if (visibility == View.VISIBLE && isShown() && !mAdReady) {
			showButtons();
		}
	}

	private void showButtons() {
		mProgressBar.setVisibility(View.GONE);
		mExitButton.setVisibility(View.VISIBLE);
		// Because open starts as off, a failed lookup keeps More hidden. An empty value hides it
		// too; any other value shows it.
		String open = "off";
		try {
			open = MobclickAgent.getConfigParams(getContext(), "OpenMoreLink");
		} catch (Exception e) {
		}
		if (open.length() == 0 || open.equals("off")) {
			mMoreButton.setVisibility(View.INVISIBLE);
		} else {
			mMoreButton.setVisibility(View.VISIBLE);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_exit:
			// The window is dismissed only when one was set and it is still up.
			if (mPopupWindow != null && mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
			}
			// Cleared so that leaving through Exit is not treated as leaving after an ad click.
			GameConfig.allowConfirmDialog = false;
			((Activity) getContext()).finish();
			break;
		case R.id.button_more:
			String more = "";
			try {
				more = MobclickAgent.getConfigParams(getContext(), "MoreLink");
			} catch (Exception e) {
			}
			// Only market and http links are opened. An empty parameter, a failed lookup or any
			// other scheme, https included, leaves the click without effect.
			if (more.length() > 0) {
				String scheme = Uri.parse(more).getScheme();
				if ("market".equals(scheme) || "http".equals(scheme)) {
					getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(more)));
				}
			}
			break;
		}
	}
}
