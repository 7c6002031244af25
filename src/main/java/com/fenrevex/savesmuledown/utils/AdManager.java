package com.fenrevex.savesmuledown.utils;

import android.content.Context;

import com.fenrevex.savesmuledown.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Loads the banner and the one interstitial that the screens share.
 */
public final class AdManager {
    private static InterstitialAd interstitialAd;

    public static void loadInterstitial(Context context) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getString(R.string.interstitial_full_screen));
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /** Shows the interstitial only when one has loaded. */
    public static void showInterstitial() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    public static void loadBanner(Context context, AdView adView) {
        adView.loadAd(new AdRequest.Builder().build());
    }
}
