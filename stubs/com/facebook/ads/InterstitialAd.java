// Stand-in for Audience Network's interstitial: MainActivity declares it and never creates one.
package com.facebook.ads;

public class InterstitialAd {
    public boolean isAdLoaded() {
        return false;
    }

    public void show() {}
}
