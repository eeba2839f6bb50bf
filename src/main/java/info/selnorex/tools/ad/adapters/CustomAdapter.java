/*
 * Shows a house ad described by a Custom record, which the ad manager picks for the ration and the
 * layout's size. handle() chooses the view from the record's fields: a linked image, an HTML page
 * or a default image. It then listens on that view. On receive, the view is posted to the layout
 * and a delayed rotation follows; on failure, the layout rolls over. adLoading keeps only the
 * first of these results.
 */
package info.selnorex.tools.ad.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.RelativeLayout;

import info.selnorex.tools.ad.AdConfig;
import info.selnorex.tools.ad.AdLayout;
import info.selnorex.tools.ad.CustomAd.AdListener;
import info.selnorex.tools.ad.CustomAd.AdViewBase;
import info.selnorex.tools.ad.CustomAd.CustomAdImageView;
import info.selnorex.tools.ad.CustomAd.CustomAdWebView;
import info.selnorex.tools.ad.CustomAd.DefaultAdImageView;
import info.selnorex.tools.ad.obj.Custom;
import info.selnorex.tools.ad.obj.Ration;

public class CustomAdapter extends AdAdapter implements AdListener {
    private AdViewBase mAdView;

    public CustomAdapter(AdLayout adLayout, Ration r) {
        super(adLayout, r);
        mAdView = null;
    }

    @Override
    public void handle() {
        // Once a view exists, handle does nothing, so a second call cannot create a second view.
        if (mAdView != null) {
            return;
        }

        AdLayout adLayout = adLayoutReference.get();
        if (null == adLayout) {
            return;
        }

        Activity activity = adLayout.activityReference.get();
        if (null == activity) {
            return;
        }

        adLayout.custom = adLayout.adManager.getCustom(ration, adLayout.adSize);
        Custom c = adLayout.custom;

        // With no record for this ration and size, the layout is asked to rotate at once and no
        // view is made.
        if (null == c) {
            adLayout.rotateThreadedNow();
            return;
        }

        // The order of checks is: image with link, then html_url, then the default image. An image
        // ad needs both image_url and link. If its image was never loaded, it counts as a failed
        // ad at once.
        if (null != c.image_url && null != c.link) {
            if (null == c.image) {
                onFailedToReceiveAd(null);
                return;
            }
            mAdView = new CustomAdImageView(activity, c.image, c.link, c.border);
        } else if (null != c.html_url) {
            mAdView = new CustomAdWebView(activity, c.html_url, c.border);
        } else {
            mAdView = new DefaultAdImageView(activity, adLayout.adSize, c.border);
        }

        // The listener is set last. From then on, the outcome arrives through onReceiveAd or
        // onFailedToReceiveAd.
        mAdView.setAdListener(this);
    }

    @Override
    public void willDestroy() {
        super.willDestroy();

        if (null != mAdView) {
            mAdView.destroy();
            // Clearing the field lets a later handle() build a new view.
            mAdView = null;
        }
    }

    @Override
    public void onFailedToReceiveAd(RelativeLayout view) {
        // Only the first result is acted on; a success or failure arriving after it is logged and
        // dropped.
        if (!adLoading) {
            Log.d(logtag(), "Ad has loaded, skip");
            return;
        }
        adLoading = false;

        // Detaches this adapter so the failed view sends no further events here.
        if (mAdView != null) {
            mAdView.setAdListener(null);
        }

        AdLayout adLayout = adLayoutReference.get();
        if (null == adLayout) {
            return;
        }

        // The layout rolls over before the event is reported. This event carries an empty detail
        // string.
        adLayout.rollover();

        Context context = adLayout.activityReference.get();
        if (null != context && null != ration) {
            AdConfig.onAdEvent(context, "OnFailedToReceiveAd", ration.name, "");
        }
    }

    @Override
    public void onReceiveAd(RelativeLayout view) {
        if (!adLoading) {
            Log.d(logtag(), "Ad has loaded, skip");
            return;
        }
        adLoading = false;

        AdLayout adLayout = adLayoutReference.get();
        if (null == adLayout) {
            return;
        }

        Context context = adLayout.activityReference.get();
        if (null != context && null != ration) {
            AdConfig.onAdEvent(context, "OnReceiveAd", ration.name, adLayout.getLabel());
        }

        // Posts the view built in handle(). The tick update and delayed rotation then move the
        // layout on.
        adLayout.handler.post(new AdLayout.ViewAdRunnable(adLayout, mAdView));
        adLayout.updateTick();
        adLayout.rotateThreadedDelayed();
    }

    @Override
    public void onPresentScreen(RelativeLayout view) {
        AdLayout adLayout = adLayoutReference.get();
        if (null == adLayout) {
            return;
        }

        Context context = adLayout.activityReference.get();
        if (null != context && null != ration) {
            AdConfig.onAdEvent(context, "OnPresentScreen", ration.name, adLayout.getLabel());
        }

        // Presenting the screen counts as a click for the layout.
        adLayout.onAdClick();
    }
}
