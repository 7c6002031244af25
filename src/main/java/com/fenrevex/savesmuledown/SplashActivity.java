/*
 * Builds an ad request in onCreate, attaches a listener, and then branches on connectivity. Online
 * with an ad already loaded, it shows the ad at once. In every other case, a delayed runnable on
 * the shared handler opens MainActivity. The failure and late-load callbacks clear that handler's
 * pending runnables first, so once an ad event takes over, the delay does not also launch
 * MainActivity.
 */
package com.fenrevex.savesmuledown;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.fenrevex.savesmuledown.utils.NetworkUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Shows the interstitial if it is ready, otherwise waits delayMillis (2000 ms) and then opens
 * MainActivity. An ad that loads during the wait is shown in its place; the ad's failure and close
 * callbacks also open MainActivity and finish this screen, once.
 */
public final class SplashActivity extends AppCompatActivity {
    private static final int DEFAULT_SPLASH_DELAY = 2000;
    /**
     * Every delayed launch uses this value, 2000 ms unless changed.
     */
    private static int delayMillis = DEFAULT_SPLASH_DELAY;
    private InterstitialAd interstitialAd;
    /**
     * Created on the main thread, so its runnables run there. Because all the pending launches
     * share this handler, removeCallbacksAndMessages(null) cancels every one of them.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        interstitialAd.loadAd(adRequest);
        // The listener is attached after loadAd. Either outcome, failure or close, moves on to
        // MainActivity in place of the pending delay.
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // If the delayed launch has already run and this screen is closing, the failure
                // does nothing more.
                if (isFinishing()) return;
                handler.removeCallbacksAndMessages(null);
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                finish();
                Log.d("TESRTERR56", "onAdFailedToLoad");
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (!isFinishing()) {
                    // When an ad arrives during the wait, the pending launch is cancelled so it
                    // cannot open MainActivity behind the ad. onAdClosed then moves on.
                    handler.removeCallbacksAndMessages(null);
                    interstitialAd.show();
                }
            }

            @Override
            public void onAdClosed() {
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                finish();
                Log.d("TESRTERR56", "onAdClosed");
                super.onAdClosed();
            }
        });

        if (NetworkUtils.isOnline(this)) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
                Log.d("TESRTERR56", "show1");
                return;
            } else {
                handler.postDelayed(new Runnable() {
                    @Override public final void run() {
                        startActivity(new Intent(SplashActivity.this, MainActivity.class));
                        finish();
                        Log.d("TESRTERR56", "show1 Else");
                    }
                }, delayMillis);
            }
        } else {
            // Offline, the screen still waits the full delay before opening MainActivity.
            handler.postDelayed(new Runnable() {
                @Override public final void run() {
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    finish();
                    Log.d("TESRTERR56", "show network else");
                }
            }, delayMillis);
            return;
        }
    }
}
