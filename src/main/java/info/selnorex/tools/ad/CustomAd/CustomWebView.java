/*
 * A web view set up for ads: transparent background, JavaScript on and scroll bars off, with a
 * CustomWebViewClient bound to its CustomAdWebView.
 */
package info.selnorex.tools.ad.CustomAd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

@SuppressLint("SetJavaScriptEnabled")
public class CustomWebView extends WebView {

	@SuppressWarnings("unused")
	private CustomAdWebView mAdView;

	public CustomWebView(Context context, CustomAdWebView adView) {
		super(context);
		this.mAdView = adView;

		// Zero is fully transparent, so the white background of the view's parent shows through.
		setBackgroundColor(0);
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new CustomWebViewClient(mAdView));

		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setWillNotCacheDrawing(false);
		setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
	}
}
