/*
 * A WebView subclass that passes each constructor straight to WebView and logs every key down and
 * up it receives, under tag "cr" at error level, before deferring to WebView's own handling;
 * FlashPlayerActivity creates it through the single-Context constructor.
 */
package com.renvalin.flash;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

public class FlashWebView extends WebView {

	public FlashWebView(Context context, AttributeSet attrs, int defStyle,
			boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
	}

	public FlashWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FlashWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlashWebView(Context context) {
		super(context);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.e("cr", "FlashWebView - > onKeyDown: " + keyCode);
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.e("cr", "FlashWebView - > onKeyUp");
		return super.onKeyUp(keyCode, event);
	}
}
