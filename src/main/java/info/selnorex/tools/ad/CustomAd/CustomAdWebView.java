/*
 * An HTML ad: a CustomWebView loads the given URL while hidden, with an optional nine-patch frame
 * over it that is also hidden. The web view receives this instance so its client can call back.
 * onPageFinished shows both views and reports receipt; onReceivedError hides them and reports
 * failure.
 */
package info.selnorex.tools.ad.CustomAd;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

public class CustomAdWebView extends AdViewBase {

	private CustomWebView webview;
	private View frameview;

	public CustomAdWebView(Activity activity, String html, boolean border) {
		super(activity);
		init(activity, null, 0, border);
		loadUrl(html);
	}

	private void init(Activity activity, AttributeSet attrs, int defStyle, boolean border) {
		// Passing this is what lets the page callbacks reach onPageFinished and onReceivedError.
		webview = new CustomWebView(activity, this);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(webview, layoutParams);

		// Overlay a nine-patch frame chosen by screen density
		if (border) {
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int densityDpi = metrics.densityDpi;
			String fname;
			// Screens at 160 dpi or below get the mdpi frame and all others the hdpi one.
			if (densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
				fname = "/info/selnorex/tools/assets/mdpi/frame.9.png";
			} else {
				fname = "/info/selnorex/tools/assets/hdpi/frame.9.png";
			}
			InputStream is = getClass().getResourceAsStream(fname);
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			try {
				is.close();
			} catch (IOException e) {
			}
			byte[] chunk = bitmap.getNinePatchChunk();
			NinePatchDrawable frame = new NinePatchDrawable(getResources(), bitmap, chunk, new Rect(), null);
			frameview = new View(activity);
			frameview.setBackgroundDrawable(frame);
			addView(frameview, layoutParams);
			// The frame stays hidden with the page, so a border never shows around an empty view.
			frameview.setVisibility(View.GONE);
		}
		// Hidden until the page finishes, so a failed load never becomes visible.
		webview.setVisibility(View.GONE);
	}

	private void loadUrl(String url) {
		webview.loadUrl(url);
	}

	public void onPageFinished(String url) {
		webview.setVisibility(View.VISIBLE);
		if (frameview != null) {
			frameview.setVisibility(View.VISIBLE);
		}
		adReceived();
	}

	/**
	 * failedToReceiveAd clears the listener, so a later onPageFinished still shows the page but
	 * reports nothing.
	 */
	public void onReceivedError(int errorCode, String description, String failingUrl) {
		webview.setVisibility(View.GONE);
		if (frameview != null) {
			frameview.setVisibility(View.GONE);
		}
		failedToReceiveAd();
	}

	@Override
	public void destroy() {
		super.destroy();

		// Nulling the web view after its destroy() makes a second call here do nothing.
		if (webview != null) {
			webview.destroy();
			webview = null;
		}
	}
}
