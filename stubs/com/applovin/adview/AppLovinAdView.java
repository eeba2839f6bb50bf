// Stand-in for the AppLovin SDK's AppLovinAdView: a FrameLayout that, on loadNextAd, shows a plain
// placeholder ad (a blue box of the ad size reading "AppLovin") and tells its load listener
// adReceived with a new AppLovinAd, posted to the main thread as a real SDK answers later. With no
// SDK key set (AppLovinSdkUtils.setPrefSdkKey) it reports failedToReceiveAd(NO_SDK_KEY) instead.
// Nothing is fetched; the placeholder cannot be clicked, so the display listener is never told.
package com.applovin.adview;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdkUtils;

public class AppLovinAdView extends FrameLayout {
    private static final String TAG = "AppLovinAdView";
    private static final int PLACEHOLDER_COLOR = 0xFF1565C0;

    /** Error code given to failedToReceiveAd when no SDK key has been set. */
    public static final int NO_SDK_KEY = -1;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AppLovinAdSize adSize;
    private AppLovinAdLoadListener adLoadListener;
    private AppLovinAdDisplayListener adDisplayListener;
    private Runnable pending;
    private boolean destroyed;

    public AppLovinAdView(AppLovinAdSize adSize, Activity activity) {
        super(activity);
        this.adSize = adSize == null ? AppLovinAdSize.BANNER : adSize;
    }

    /** Sets the listener told when an ad is displayed or hidden; this stand-in keeps it only. */
    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        this.adDisplayListener = listener;
    }

    /** Sets the listener told about loads; null removes it. */
    public void setAdLoadListener(AppLovinAdLoadListener listener) {
        this.adLoadListener = listener;
    }

    public void loadNextAd() {
        if (destroyed) {
            Log.d(TAG, "loadNextAd after destroy, ignored");
            return;
        }
        final String sdkKey = AppLovinSdkUtils.getPrefSdkKey(getContext());
        Log.d(TAG, "loadNextAd " + adSize + " key=" + sdkKey);
        if (pending != null) {
            mainHandler.removeCallbacks(pending);
        }
        pending = new Runnable() {
            @Override
            public void run() {
                pending = null;
                if (destroyed) {
                    return;
                }
                if (sdkKey == null || sdkKey.length() == 0) {
                    if (adLoadListener != null) {
                        adLoadListener.failedToReceiveAd(NO_SDK_KEY);
                    }
                    return;
                }
                AppLovinAd ad = new AppLovinAd(adSize);
                showPlaceholder();
                if (adLoadListener != null) {
                    adLoadListener.adReceived(ad);
                }
            }
        };
        mainHandler.post(pending);
    }

    public void destroy() {
        destroyed = true;
        if (pending != null) {
            mainHandler.removeCallbacks(pending);
            pending = null;
        }
        adLoadListener = null;
        removeAllViews();
    }

    private void showPlaceholder() {
        float density = getResources().getDisplayMetrics().density;
        TextView text = new TextView(getContext());
        text.setText("AppLovin");
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        text.setGravity(Gravity.CENTER);
        text.setBackgroundColor(PLACEHOLDER_COLOR);
        removeAllViews();
        addView(text, new FrameLayout.LayoutParams(
                Math.round(adSize.getWidth() * density),
                Math.round(adSize.getHeight() * density),
                Gravity.CENTER));
    }
}
