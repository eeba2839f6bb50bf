package info.selnorex.tools.ad.CustomAd;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Passes the page-load outcomes of an HTML ad to its CustomAdWebView, and opens a link the user
 * follows in the browser, which counts as a click on the ad.
 */
public class CustomWebViewClient extends WebViewClient {

	private CustomAdWebView mAdView;

	public CustomWebViewClient(CustomAdWebView adView) {
		mAdView = adView;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (mAdView != null) {
			mAdView.onPageFinished(url);
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		if (mAdView != null) {
			mAdView.onReceivedError(errorCode, description, failingUrl);
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		view.getContext().startActivity(intent);
		if (mAdView != null) {
			mAdView.presentScreen();
		}
		return true;
	}
}
