// Stand-in for the Google Mobile Ads SDK: ad callbacks, never called by the stand-in.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {}
    public void onAdLoaded() {}
    public void onAdClosed() {}
}
