/*
 * Shows an AppLovin banner inside an AdLayout. handle() sets the SDK key from the ration, creates
 * the banner view and asks it for the next ad. On success the load listener posts the view to the
 * layout and requests a delayed rotation; on failure it calls rollover. The display and hide
 * callbacks time how long a displayed ad stayed up. Each outcome is reported through
 * AdConfig.onAdEvent.
 */
package info.selnorex.tools.ad.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdkUtils;

import info.selnorex.tools.ad.AdConfig;
import info.selnorex.tools.ad.AdLayout;
import info.selnorex.tools.ad.obj.Ration;

public class AppLovinAdapter extends AdAdapter implements AppLovinAdLoadListener, AppLovinAdDisplayListener {
    private AppLovinAdView adView;
    /**
     * Time of the last adDisplayed, in milliseconds, which adHidden subtracts. It stays 0 if a
     * hide arrives with no display before it.
     */
    private long leaveTime = 0;
    /**
     * The ad last accepted. If adReceived is given this same object again, it returns at once.
     */
    private AppLovinAd mAppLovinAd = null;

    public AppLovinAdapter(AdLayout adLayout, Ration r) {
        super(adLayout, r);
    }

    @Override
    public void handle() {
        AdLayout adLayout = adLayoutReference.get();
        if (null == adLayout) {
            return;
        }
        Activity activity = adLayout.activityReference.get();
        if (null == activity) {
            return;
        }
        AppLovinAdSize adSize = AppLovinAdSize.BANNER;
        AppLovinSdkUtils.setPrefSdkKey(activity, ration.key);
        adView = new AppLovinAdView(adSize, activity);
        adView.setAdLoadListener(this);
        adView.setAdDisplayListener(this);
        // The result comes back through adReceived or failedToReceiveAd on this adapter.
        adView.loadNextAd();
    }

    public void willDestroy() {
        log("AdView will get destroyed");
        if (adView != null) {
            adView.destroy();
        }
    }

    protected void log(String message) {
        Log.d(logtag(), "AppLovinAdapter " + message);
    }

    @Override
    public void adReceived(AppLovinAd appLovinAd) {
        if (mAppLovinAd == appLovinAd) {
            log("same ad");
            return ;
        }
        log("success");

        // Unhooks this adapter as the load listener, so later loads on the view no longer reach
        // it.
        if (adView != null) {
            adView.setAdLoadListener(null);
        }

        // Only the first result, success or failure, is acted on; adLoading is already false after
        // either one.
        if (!adLoading) {
            Log.d(logtag(), "Ad has loaded, skip");
            return;
        }
        adLoading = false;
        mAppLovinAd = appLovinAd;

        AdLayout adLayout = adLayoutReference.get();
        if (null == adLayout) {
            return;
        }

        Context context = adLayout.activityReference.get();
        if (null != context && null != ration) {
            AdConfig.onAdEvent(context, "adReceived", ration.name, adLayout.getLabel());
        }
        // The view is attached through the layout's handler. After that, the layout's tick is
        // updated and a delayed rotation is requested.
        adLayout.handler.post(new AdLayout.ViewAdRunnable(adLayout, adView));
        adLayout.updateTick();
        adLayout.rotateThreadedDelayed();
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        log("failure (" + errorCode + ")");
        if (adView != null) {
            adView.setAdLoadListener(null);
        }

        if (!adLoading) {
            Log.d(logtag(), "Ad has loaded, skip");
            return;
        }
        adLoading = false;

        AdLayout adLayout = adLayoutReference.get();
        if (null == adLayout) {
            return;
        }

        // On failure, control goes back to the layout through rollover before the event is
        // reported. The event carries the error code in place of the label.
        adLayout.rollover();

        Context context = adLayout.activityReference.get();
        if (null != context && null != ration) {
            AdConfig.onAdEvent(context, "OnFailedToReceiveAd", ration.name, String.valueOf(errorCode));
        }
    }

    @Override
    public void adDisplayed(AppLovinAd appLovinAd) {
        // Marks the start of the display interval that adHidden measures.
        leaveTime = System.currentTimeMillis();

        AdLayout adLayout = adLayoutReference.get();
        if (null == adLayout) {
            return;
        }

        Context context = adLayout.activityReference.get();
        if (null != context && null != ration) {
            AdConfig.onAdEvent(context, "adDisplayed", ration.name, adLayout.getLabel());
        }

        // For the layout, a displayed ad counts as a click and is passed to onAdClick.
        adLayout.onAdClick();
    }

    @Override
    public void adHidden(AppLovinAd appLovinAd) {
        // Example: displayed at 10,000 ms and hidden at 13,500 ms gives a delta of 3,500 ms, which
        // is sent with the "adHidden" event.
        long delta = System.currentTimeMillis() - leaveTime;
        AdLayout adLayout = adLayoutReference.get();
        if (null == adLayout) {
            return;
        }

        Context context = adLayout.activityReference.get();
        if (null != context && null != ration) {
            AdConfig.onAdEvent(context, "adHidden", ration.name, adLayout.getLabel(), delta);
        }
    }
}
