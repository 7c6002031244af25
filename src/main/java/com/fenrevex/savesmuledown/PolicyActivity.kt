/*
 * Shows the bundled privacy-policy HTML page in a WebView with JavaScript enabled. A banner ad
 * sits above it and is visible only while online. The Up button finishes the activity. Long
 * presses on the page are consumed by LongClickBlocker, whose handler returns true, so no
 * selection menu appears.
 */
package com.fenrevex.savesmuledown

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.fenrevex.savesmuledown.utils.AdManager
import com.fenrevex.savesmuledown.utils.NetworkUtils
import com.google.android.gms.ads.AdView

class PolicyActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    lateinit var adView: AdView

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_policy)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = resources.getString(R.string.privacy_policy)

        adView = findViewById(R.id.adView)
        AdManager.loadBanner(this, adView)

        if (NetworkUtils.isOnline(this)) {
            adView.visibility = View.VISIBLE
        } else {
            adView.visibility = View.GONE
        }

        webView = findViewById(R.id.webView)
        val websettings = webView.settings
        websettings.javaScriptEnabled = true

        webView.setOnLongClickListener(LongClickBlocker)

        webView.loadUrl("file:///android_asset/policy.html")
    }
}
