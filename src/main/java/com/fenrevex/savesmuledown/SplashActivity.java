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
 * MainActivity. The ad's failure and close callbacks also open MainActivity and finish this
 * screen.
 */
public final class SplashActivity extends AppCompatActivity {
    private static final int DEFAULT_SPLASH_DELAY = 2000;
    private static int delayMillis = DEFAULT_SPLASH_DELAY;
    private InterstitialAd interstitialAd;

    static {
        new Companion();
    }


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
        // MainActivity.
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(int errorCode) {
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                finish();
                Log.d("TESRTERR56", "onAdFailedToLoad");
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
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
                // Online with no ready ad: MainActivity opens after the same delay as offline.
                new Handler().postDelayed(new Runnable() {
                    @Override public final void run() {
                        startActivity(new Intent(SplashActivity.this, MainActivity.class));
                        finish();
                        Log.d("TESRTERR56", "show1 Else");
                    }
                }, (long) delayMillis);
            }
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override public final void run() {
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    finish();
                    Log.d("TESRTERR56", "show network else");
                }
            }, (long) delayMillis);
            return;
        }
    }


    public static final class Companion {
        private Companion() {
        }
    }
}
