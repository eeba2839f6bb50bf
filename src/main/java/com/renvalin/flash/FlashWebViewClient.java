package com.renvalin.flash;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps every link the game page follows inside the player's WebView.
 */
public class FlashWebViewClient extends WebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}
}
