/*
 * Shows the built-in default image ad with no network request. handle() makes the view once, posts
 * it to the layout through the layout's handler and requests a delayed rotation. It reports no
 * events and never clears adLoading.
 */
package info.selnorex.tools.ad.adapters;

import android.app.Activity;

import info.selnorex.tools.ad.AdLayout;
import info.selnorex.tools.ad.CustomAd.AdViewBase;
import info.selnorex.tools.ad.CustomAd.DefaultAdImageView;
import info.selnorex.tools.ad.obj.Ration;

public class DefaultAdapter extends AdAdapter {
    private AdViewBase mAdView;

    public DefaultAdapter(AdLayout adLayout, Ration r) {
        super(adLayout, r);
        mAdView = null;
    }

    @Override
    public void handle() {
        // Guards against building and posting a second view.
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

        mAdView = new DefaultAdImageView(activity, adLayout.adSize, true);
        adLayout.handler.post(new AdLayout.ViewAdRunnable(adLayout, mAdView));
        adLayout.rotateThreadedDelayed();
    }

}
