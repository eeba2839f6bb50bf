// Stand-in for the legacy AdMob SDK's Ad: the one member the app calls on an ad (setAdListener).
// AdView is the only kind of Ad in this stand-in.
package com.google.ads;

public interface Ad {
    /** Sets the listener that hears about this ad; null removes it. */
    void setAdListener(AdListener listener);
}
