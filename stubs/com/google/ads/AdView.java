// Stand-in for the legacy AdMob SDK's AdView: a FrameLayout that, on loadAd, shows a plain
// placeholder ad (a green box of the AdSize reading "AdMob") and then tells its listener
// onReceiveAd, posted to the main thread as a real SDK answers later. An empty ad unit id gives
// onFailedToReceiveAd(INVALID_REQUEST). Nothing is fetched; the placeholder cannot be clicked.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout implements Ad {
    private static final String TAG = "AdView";
    private static final int PLACEHOLDER_COLOR = 0xFF2E7D32;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AdSize adSize;
    private final String adUnitId;
    private AdListener adListener;
    private Runnable pending;
    private boolean destroyed;

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        this.adSize = adSize == null ? AdSize.BANNER : adSize;
        this.adUnitId = adUnitId;
    }

    @Override
    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public void loadAd(AdRequest request) {
        if (destroyed) {
            Log.d(TAG, "loadAd after destroy, ignored");
            return;
        }
        // The request's targeting (test devices, gender, birthday, location, keywords) only
        // reaches this log line, unlike the real AdMob SDK, which sends it with the ad request, so
        // none of these settings changes what this stub shows or reports.
        Log.d(TAG, "loadAd " + adSize + " unit=" + adUnitId + " " + request);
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
                if (adUnitId == null || adUnitId.length() == 0) {
                    if (adListener != null) {
                        adListener.onFailedToReceiveAd(AdView.this,
                                AdRequest.ErrorCode.INVALID_REQUEST);
                    }
                    return;
                }
                showPlaceholder();
                if (adListener != null) {
                    adListener.onReceiveAd(AdView.this);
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
        adListener = null;
        removeAllViews();
    }

    private void showPlaceholder() {
        float density = getResources().getDisplayMetrics().density;
        TextView text = new TextView(getContext());
        text.setText("AdMob");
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
