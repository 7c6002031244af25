// Stand-in for the Google Mobile Ads SDK: a native ad loader that never fills.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public final class AdLoader {
    /**
     * Does nothing, and the builder drops every listener, so no ad or failure callback comes,
     * unlike the SDK loader, which requests an ad and reports back.
     */
    public void loadAd(AdRequest request) {}

    public static final class Builder {
        public Builder(Context context, String adUnitId) {}
        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) { return this; }
        public Builder withNativeAdOptions(NativeAdOptions options) { return this; }
        public Builder withAdListener(AdListener listener) { return this; }
        public AdLoader build() { return new AdLoader(); }
    }
}
