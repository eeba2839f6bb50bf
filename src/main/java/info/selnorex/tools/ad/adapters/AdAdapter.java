/*
 * Base for the per-network ad adapters. The static handle picks an adapter from the ration's
 * network name, throws when none matches, and otherwise starts it by calling its handle(). Each
 * subclass holds the layout only weakly, so every callback has to fetch it again and stop if it
 * has been collected. The shared adLoading flag starts true, and the subclasses use it to act on
 * only the first load result.
 */
package info.selnorex.tools.ad.adapters;

import android.util.Log;

import info.selnorex.tools.ad.AdLayout;
import info.selnorex.tools.ad.obj.Ration;

import java.lang.ref.WeakReference;

public abstract class AdAdapter {
    protected final WeakReference<AdLayout> adLayoutReference;
    protected Ration ration;
    /**
     * Subclasses clear this on their first success or failure callback and ignore any result that
     * arrives after that.
     */
    protected boolean adLoading = true;

    public String getName() {
        return this.getClass().getSimpleName();
    }

    public AdAdapter(AdLayout adLayout, Ration r) {
        adLayoutReference = new WeakReference<AdLayout>(adLayout);
        ration = r;
    }

    private static AdAdapter getAdapter(AdLayout adLayout, Ration ration) {
        AdAdapter adapter = null;
        try {
            if (ration.name.equals("admob")) {
                adapter = new GoogleAdMobAdsAdapter(adLayout, ration);
            } else if (ration.name.equals("applovin")) {
                adapter = new AppLovinAdapter(adLayout, ration);
            } else if (ration.name.equals("custom")) {
                adapter = new CustomAdapter(adLayout, ration);
            } else if (ration.name.equals("default")) {
                // The "default" ration shows the built-in ad only when the ad manager allows it.
                // Otherwise an EmptyAdapter is used, which shows nothing.
                if (adLayout.adManager.showDefaultAd())
                    adapter = new DefaultAdapter(adLayout, ration);
                else
                    adapter = new EmptyAdapter(adLayout, ration);
            } else {
                adapter = unknownAdNetwork(adLayout, ration);
            }
        } catch (VerifyError e) {
            Log.e("ZZCS/Tools/" + adLayout.getLabel(), "Caught VerifyError", e);
            adapter = unknownAdNetwork(adLayout, ration);
        }
        return adapter;
    }

    private static AdAdapter unknownAdNetwork(AdLayout adLayout, Ration ration) {
        Log.w("ZZCS/Tools/" + adLayout.getLabel(), "Unsupported ad type: " + ration.name);
        return null;
    }

    /**
     * Returns the adapter after it has been started. A null from getAdapter becomes an exception,
     * so a non-null return always means handle() was called.
     */
    public static AdAdapter handle(AdLayout adLayout, Ration ration) throws Throwable {
        AdAdapter adapter = getAdapter(adLayout, ration);
        if (adapter == null) {
            throw new Exception("Invalid adapter");
        }
        Log.d("ZZCS/Tools/" + adLayout.getLabel(), "Valid adapter, calling handle(): " + adapter.getName());
        adapter.handle();
        return adapter;
    }

    public abstract void handle();

    public void willDestroy() {
        Log.d(logtag(), "Generic adapter will get destroyed");
    }

    /**
     * Example tag: "ZZCS/Tools/<label>/AppLovinAdapter". The label part is left out once the
     * layout has been collected.
     */
    protected String logtag() {
        AdLayout adLayout = adLayoutReference.get();
        String logtag = "ZZCS/Tools";
        if (adLayout != null) logtag += "/" + adLayout.getLabel();
        logtag += "/" + this.getClass().getSimpleName();
        return logtag;
    }

}
