package info.selnorex.tools.ad.adapters;

import info.selnorex.tools.ad.AdLayout;
import info.selnorex.tools.ad.obj.Ration;

public class EmptyAdapter extends AdAdapter {
    public EmptyAdapter(AdLayout adLayout, Ration r) {
        super(adLayout, r);
    }

    @Override
    public void handle() {
        AdLayout adLayout = adLayoutReference.get();
        if (null == adLayout) {
            return;
        }
        // Shows nothing and simply waits the default refresh interval before rotating on to the
        // script's next ration, as pushSubView does after an ad that shows.
        adLayout.nextRation = adLayout.activeScript.getRation();
        adLayout.rotateThreadedDelayed(adLayout.adManager.getDefaultAdRefresh());
    }
}
