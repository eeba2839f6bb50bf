/*
 * Serves a Google AdMob banner into an AdLayout. The constructor fills in a default click rate.
 * handle() picks a size from the layout and the device, builds a request from AdTargeting data and
 * starts the load. AdMob's listener callbacks then post the view and request a rotation on
 * success, or roll the layout over on failure. Screen and leave events are reported through
 * AdConfig.onAdEvent along with their timings. Starting a load that takes over 500 ms is reported
 * each time; a separate event is also sent once, while the flag stays stored.
 */
package info.selnorex.tools.ad.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import info.selnorex.tools.ad.AdConfig;
import info.selnorex.tools.ad.AdLayout;
import info.selnorex.tools.ad.AdTargeting;
import info.selnorex.tools.ad.AdUtil;
import info.selnorex.tools.ad.obj.Ration;
import info.selnorex.tools.config.Const;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

public class GoogleAdMobAdsAdapter extends AdAdapter implements AdListener {
    private AdView adView;
    /**
     * Set by onLeaveApplication and read by onDismissScreen to time how long the user was away.
     */
    private long leaveTime = 0;

    public GoogleAdMobAdsAdapter(AdLayout adLayout, Ration r) {
        super(adLayout, r);
        // Any negative click rate is replaced by Const.DefaultAdMobClickRate. The change is
        // written into the Ration object passed in.
        if (ration.clickrate < 0) {
            ration.clickrate = Const.DefaultAdMobClickRate;
        }
    }

    /**
     * Formats the birth date as yyyyMMdd: a four-digit year, then a two-digit month and day, with
     * no separators. It returns null when no birth date is set.
     */
    protected String birthdayForAdWhirlTargeting() {
        String bday = null;
        if (AdTargeting.getBirthDate() != null) {
            Date d = AdTargeting.getBirthDate().getTime();
            bday = new SimpleDateFormat("yyyyMMdd").format(d);
        }
        return bday;
    }

    protected AdRequest.Gender genderForAdWhirlTargeting() {
        AdRequest.Gender gender = null;
        // Any gender other than MALE or FEMALE maps to null.
        switch (AdTargeting.getGender()) {
            case MALE:
                gender = AdRequest.Gender.MALE;
                break;
            case FEMALE:
                gender = AdRequest.Gender.FEMALE;
                break;
            default:
                gender = null;
        }
        return gender;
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
        AdSize size = null;
        // Rect layouts get IAB_MRECT. Every other size gets IAB_LEADERBOARD on a tablet and BANNER
        // otherwise.
        switch (adLayout.adSize) {
            case Rect:
                size = AdSize.IAB_MRECT;
                break;
            default:
                if (AdUtil.isTablet(activity)) {
                    size = AdSize.IAB_LEADERBOARD;
                } else {
                    size = AdSize.BANNER;
                }
                break;
        }
        // The measured time covers only the AdView construction and the loadAd call made here.
        long ts = System.currentTimeMillis();
        adView = new AdView(activity, size, ration.key);
        adView.setAdListener(this);
        adView.loadAd(requestForAdLayout(adLayout));

        ts = System.currentTimeMillis() - ts;
        // Example: 620 ms reports "LoadSlow". If the flag "AdMobLoadSlowReported" is not yet set,
        // "LoadSlowDev" is also reported and the flag is saved, so later slow loads send only
        // "LoadSlow".
        if (ts > 500 && ration != null) {
            AdConfig.onAdEvent(activity, "LoadSlow", ration.name, Const.TERMINAL_INFO);

            // The same "zzcs" preferences file AdPatch uses.
            SharedPreferences sp = activity.getSharedPreferences("zzcs", Context.MODE_PRIVATE);
            boolean reported = sp.getBoolean("AdMobLoadSlowReported", false);
            if (!reported) {
                SharedPreferences.Editor prefEdit = sp.edit();
                // report once
                AdConfig.onAdEvent(activity, "LoadSlowDev", ration.name, Const.TERMINAL_INFO);
                prefEdit.putBoolean("AdMobLoadSlowReported", true);
                prefEdit.commit();
            }
        }
    }

    /**
     * Errors from destroy are swallowed so that teardown goes on.
     */
    public void willDestroy() {
        log("AdView will get destroyed");
        if (adView != null) {
            try {
                adView.destroy();
            } catch (Exception e) {
                // failures while destroying the view are ignored
            }
        }
    }

    protected void log(String message) {
        Log.d(logtag(), "GoogleAdapter " + message);
    }

    protected AdRequest requestForAdLayout(AdLayout layout) {
        AdRequest result = new AdRequest();
        // In test mode, the encoded device id is added as a test device. This step is skipped if
        // the activity has been collected.
        if (AdTargeting.getTestMode()) {
            Activity activity = layout.activityReference.get();
            if (activity != null) {
                Context context = activity.getApplicationContext();
                String deviceId = AdUtil.getEncodedDeviceId(context);
                result.addTestDevice(deviceId);
            }
        }

        // Gender and birthday are passed even when they are null.
        AdRequest.Gender gender = genderForAdWhirlTargeting();
        result.setGender(gender);

        String birthday = birthdayForAdWhirlTargeting();
        result.setBirthday(birthday);

        Location location = layout.adManager.location;
        result.setLocation(location);

        Set<String> keywords = AdTargeting.getKeywordSet();
        result.setKeywords(keywords);
        return result;
    }

    @Override
    public void onDismissScreen(Ad ad) {
        // Example: leaving at 20,000 ms and dismissing at 26,000 ms gives a delta of 6,000 ms. If
        // no leave came first, leaveTime is still 0.
        long delta = System.currentTimeMillis() - leaveTime;
        AdLayout adLayout = adLayoutReference.get();
        if (null == adLayout) {
            return;
        }

        Context context = adLayout.activityReference.get();
        if (null != context && null != ration) {
            AdConfig.onAdEvent(context, "OnDismissScreen", ration.name, adLayout.getLabel(), delta);
        }
    }

    @Override
    public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
        log("failure (" + errorCode + ")");
        // The listener is removed before the adLoading check. This stops further callbacks from
        // this ad even when the result itself is ignored.
        ad.setAdListener(null);

        if (!adLoading) {
            Log.d(logtag(), "Ad has loaded, skip");
            return;
        }
        adLoading = false;
        AdLayout adLayout = adLayoutReference.get();
        if (null == adLayout) {
            return;
        }
        // The layout rolls over before the failure event, which carries the error code's text, is
        // reported.
        adLayout.rollover();

        Context context = adLayout.activityReference.get();
        if (null != context && null != ration) {
            AdConfig.onAdEvent(context, "OnFailedToReceiveAd", ration.name, errorCode.toString());
        }
    }

    @Override
    public void onLeaveApplication(Ad ad) {
        // Marks the start of the interval that onDismissScreen reports.
        leaveTime = System.currentTimeMillis();
        AdLayout adLayout = adLayoutReference.get();
        if (null == adLayout) {
            return;
        }

        Context context = adLayout.activityReference.get();
        if (null != context && null != ration) {
            AdConfig.onAdEvent(context, "OnLeaveApplication", ration.name, adLayout.getLabel());
        }
    }

    @Override
    public void onPresentScreen(Ad ad) {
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

    @Override
    public void onReceiveAd(Ad ad) {
        log("success");

        // Only the first result is acted on. The receive event is reported before the AdView
        // check, so a success that is not an AdView is still counted, but nothing is shown and no
        // rotation is requested.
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

        if (!(ad instanceof AdView)) {
            log("invalid AdView");
            return;
        }

        AdView adView = (AdView) ad;
        // Posts the view handed to this callback rather than the adView field. Then the tick is
        // updated and a delayed rotation is requested.
        adLayout.handler.post(new AdLayout.ViewAdRunnable(adLayout, adView));
        adLayout.updateTick();
        adLayout.rotateThreadedDelayed();
    }
}
