/*
 * Runs the app's main screen: a toolbar, a navigation drawer, a two-tab pager, a banner ad and two
 * native ad slots, plus an exit dialog and a language picker. onCreate inflates the layout,
 * applies the stored language, starts the ads and builds the pager, and onResume requests fresh
 * native ads that populateAdView fills in. Back closes an open drawer first; otherwise
 * showExitDialog shows a grid of entries read from ListPreferences under "AppLOGO" and starts a
 * network request whose response parseMoreApps merges into that same list. The language picker
 * changes `language` in memory, and only its OK button saves it through applyLanguage and
 * recreates the activity with restart. findCachedView memoizes view lookups for the drawer,
 * toolbar and other views used repeatedly.
 */
package com.fenrevex.savesmuledown

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.fenrevex.savesmuledown.download.MainFragment
import com.fenrevex.savesmuledown.download.UserAddedFragment
import com.fenrevex.savesmuledown.model2.UserEntry
import com.fenrevex.savesmuledown.ui.SectionsPagerAdapter
import com.fenrevex.savesmuledown.utils.ListPreferences
import com.fenrevex.savesmuledown.utils.AppConfig
import com.fenrevex.savesmuledown.utils.AdManager
import com.fenrevex.savesmuledown.utils.NetworkUtils
import com.fenrevex.savesmuledown.sheets.SheetsClient
import com.fenrevex.savesmuledown.sheets.SheetsApi
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {


    /**
     * Set in loadLanguagePreference and dereferenced with !! in saveLanguage, so any call that
     * saves a language must come after onCreate has loaded the preference.
     */
    private var preferences: SharedPreferences? = null
    /**
     * Current language code, "en" until onCreate reads the stored value; the language dialog's
     * radio group overwrites it, but it is only persisted when applyLanguage runs.
     */
    private var language: String = "en"

    /**
     * Reassigned on every showExitDialog call; onDestroy checks isInitialized because back may
     * never have been pressed.
     */
    lateinit var alertDialog: AlertDialog
    lateinit var adView: AdView

    private var tabLayout: TabLayout? = null
    private var viewPager: ViewPager? = null

    /**
     * Created on first use by findCachedView and keyed by view id.
     */
    private var viewCache: HashMap<Int, View>? = null


    /**
     * Assigned only in showExitDialog; parseMoreApps uses it with !!, which holds because the
     * request that leads there is started only from showExitDialog.
     */
    private var moreAppsRecycler: RecyclerView? = null
    /**
     * The very list object handed to MoreAppsAdapter, so parseMoreApps changes it in place and the
     * grid shows the change after notifyDataSetChanged.
     */
    private var moreApps:  ArrayList<UserEntry>? = null
    private var moreAppsAdapter: RecyclerView.Adapter<*>? = null
    /**
     * Created in onCreate; reads and writes the more-apps list under the key "AppLOGO".
     */
    private var appDataStore: ListPreferences? = null

    /**
     * Page 0 is the download fragment and page 1 the user fragment; their string titles become tab
     * labels once onCreate calls setupWithViewPager.
     */
    private fun setupViewPager(viewPager: ViewPager?) {
        val adapter = SectionsPagerAdapter(supportFragmentManager)
        adapter.addFragment(MainFragment(this), resources.getString(R.string.download))
        adapter.addFragment(UserAddedFragment(this), resources.getString(R.string.user))
        viewPager!!.adapter = adapter
    }

    /**
     * Shows one grid cell per UserEntry with its title and thumbnail; `apps` keeps the caller's
     * list reference rather than a copy.
     */
    inner class MoreAppsAdapter(moreApp: ArrayList<UserEntry>) : RecyclerView.Adapter<MoreAppsAdapter.MoreAppViewHolder>() {
        private val apps: ArrayList<UserEntry> = moreApp

        /**
         * Looks each view up once when the holder is created, so binding only sets content.
         */
        inner class MoreAppViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val icon = view.findViewById(R.id.imgIcon) as ImageView
            val nameView = view.findViewById(R.id.txtAppName) as TextView

            init {
                // These views are in the item layout but are not filled in
                view.findViewById(R.id.txtCompanyName) as TextView
                view.findViewById(R.id.txtSizeAndRate) as TextView
            }

            val clickArea = view.findViewById(R.id.llClick) as LinearLayout
        }

        override fun getItemCount() = apps.size

        /**
         * Glide loads the entry's thumbnail into the icon, and tapping the cell's click area opens
         * the entry's url with ACTION_VIEW.
         */
        override fun onBindViewHolder(holder: MoreAppViewHolder, position: Int) {
            val app = apps[position]

            holder.nameView.text = app.title
            Glide.with(applicationContext)
                .load(app.thumbnail)
                .into(holder.icon)

            holder.clickArea.setOnClickListener {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(app.url)))
            }
        }

        /**
         * Inflates with attachToRoot false because RecyclerView attaches the item view itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MoreAppViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_more_app_list_exit, parent, false)
            return MoreAppViewHolder(view)
        }


    }

    /**
     * Expects an object whose "values" array holds rows of at least three string cells; each row
     * becomes UserEntry(cell 1, cell 0, cell 2), so the row ["a","b","c"] gives
     * UserEntry("b","a","c").
     */
    private fun parseMoreApps(jsonObject: JsonObject) {
        try {
            val values = jsonObject.getAsJsonArray("values")

            // Rebuild the stored list only when it is empty or its size changed
            if (moreApps!!.size != values.size() || moreApps!!.size == 0) {
                // With 5 stored entries and 5 rows the stored entries are kept even if the rows
                // differ; with 5 stored and 7 rows the list is cleared and refilled with all 7.
                moreApps!!.clear()

                var i = 0
                while (i < values.size()) {
                    moreApps!!.add(
                        UserEntry(
                            values.get(i).asJsonArray[1].asString, values.get(i).asJsonArray[0].asString,
                            values.get(i).asJsonArray[2].asString
                        )
                    )
                    i++
                }

                // Saving here lets the next exit dialog show this list at once, before its own
                // request answers.
                appDataStore!!.saveList("AppLOGO", moreApps!!)
            }

            // Runs even when the list was kept, so the grid redraws whichever list is current.
            moreAppsRecycler!!.adapter!!.notifyDataSetChanged()

        } catch (exception: Exception) {
            // A missing "values" array, a row with fewer than three cells or a non-string cell
            // ends here; rows added before the failure stay in moreApps but are not saved.
            Toast.makeText(this, resources.getString(R.string.error), Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Registers every asset view with the UnifiedNativeAdView, fills the ones the ad supplies,
     * then calls setNativeAd last; the registration must come before setNativeAd for the SDK to
     * track those views. Body and call to action use INVISIBLE, keeping their space, while the
     * other assets use GONE.
     */
    private fun populateAdView(nativeAd: UnifiedNativeAd, adView: UnifiedNativeAdView) {
        // Both ad layouts passed in here must contain every one of these ids, since the casts and
        // visibility calls below assume each view exists.
        adView.headlineView = adView.findViewById(R.id.ad_headline)
        adView.bodyView = adView.findViewById(R.id.ad_body)
        adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
        adView.iconView = adView.findViewById(R.id.ad_app_icon)
        adView.priceView = adView.findViewById(R.id.ad_price)
        adView.starRatingView = adView.findViewById(R.id.ad_stars)
        adView.storeView = adView.findViewById(R.id.ad_store)
        adView.advertiserView = adView.findViewById(R.id.ad_advertiser)

        // Set the primary view of the ad
        (adView.headlineView as TextView).text = nativeAd.headline

        // Check for nulls
        if (nativeAd.body == null) {
            adView.bodyView.visibility = View.INVISIBLE
        } else {
            adView.bodyView.visibility = View.VISIBLE
            (adView.bodyView as TextView).text = nativeAd.body
        }

        if (nativeAd.callToAction == null) {
            adView.callToActionView.visibility = View.INVISIBLE
        } else {
            adView.callToActionView.visibility = View.VISIBLE
            (adView.callToActionView as Button).text = nativeAd.callToAction
        }

        // The icon collapses with GONE when absent, so the text beside it can take its place.
        if (nativeAd.icon == null) {
            adView.iconView.visibility = View.GONE
        } else {
            (adView.iconView as ImageView).setImageDrawable(nativeAd.icon.drawable)
            adView.iconView.visibility = View.VISIBLE
        }

        // Price, store, rating and advertiser stay hidden even when the ad has them
        if (nativeAd.price == null) {
            adView.priceView.visibility = View.GONE
        } else {
            adView.priceView.visibility = View.GONE
            (adView.priceView as TextView).text = nativeAd.price
        }

        if (nativeAd.store == null) {
            adView.storeView.visibility = View.GONE
        } else {
            adView.storeView.visibility = View.GONE
            (adView.storeView as TextView).text = nativeAd.store
        }

        if (nativeAd.starRating == null) {
            adView.starRatingView.visibility = View.GONE
        } else {
            (adView.starRatingView as RatingBar).rating = nativeAd.starRating!!.toFloat()
        }
        adView.starRatingView.visibility = View.GONE

        if (nativeAd.advertiser == null) {
            adView.advertiserView.visibility = View.GONE
        } else {
            (adView.advertiserView as TextView).text = nativeAd.advertiser
        }
        adView.advertiserView.visibility = View.GONE

        // This method tells the Google Mobile Ads SDK that you have finished populating your native ad view with this native ad.
        adView.setNativeAd(nativeAd)


        // Both loaders request that video start muted; the controller only reports video when the
        // loaded ad has it.
        val mediaContent = nativeAd.videoController


        // Only ads with video content get the lifecycle callbacks.
        if (mediaContent.hasVideoContent()) {

            // Create a new VideoLifecycleCallbacks object and pass it to the video controller.
            mediaContent.setVideoLifecycleCallbacks(VideoEndCallback())

        }
    }

    /**
     * Only calls the superclass on video end, so playback ending keeps the SDK's default
     * behaviour.
     */
    class VideoEndCallback : VideoController.VideoLifecycleCallbacks() {
        override fun onVideoEnd() {
            super.onVideoEnd()
        }
    }

    /**
     * Offline, only a toast is shown; the exit dialog still shows whatever list was stored
     * earlier.
     */
    private fun fetchMoreAppsIfOnline() {
        if (NetworkUtils.isOnline(this))
            fetchMoreApps()
        else
            Toast.makeText(this, resources.getString(R.string.noInternet), Toast.LENGTH_SHORT).show()
    }

    private fun fetchMoreApps() {
        // Builds the API interface on each call and passes AppConfig's four key parts joined in
        // order as the single argument.
        SheetsClient.getService().create(SheetsApi::class.java).getValues(AppConfig.apiKeyA + AppConfig.apiKeyB + AppConfig.apiKeyC + AppConfig.apiKeyD)
            .enqueue(object : Callback<JsonObject> {
                override fun onResponse(calls: Call<JsonObject>, responses: Response<JsonObject>) {

                    // An HTTP error status comes with no body; the dialog then keeps the stored list.
                    if (responses.body() != null) {
                        parseMoreApps(responses.body()!!.asJsonObject)
                    }
                }

                // Shows the failure message as a toast; there is no retry and the stored list
                // stays as shown.
                override fun onFailure(calls: Call<JsonObject>, t: Throwable) {
                    Toast.makeText(applicationContext, t.message, Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Items that set `intent` fall through to the shared start and drawer close at the end; more
     * apps, policy and unknown ids close the drawer themselves and return early, while home and
     * language start nothing.
     */
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        val id = menuItem.itemId
        var intent: Intent? = null
        when (id) {
            R.id.nav_home -> {
            }
            R.id.nav_lag -> {
                showLanguageDialog()
            }

            R.id.nav_howToUse -> {
                intent = Intent(this, IntroductionActivity::class.java)
            }

            R.id.nav_myGallery -> {
                intent = Intent(this,GalleryActivity::class.java)
            }
            R.id.nav_share -> {
                val link = "https://play.google.com/store/apps/details?id=$packageName"
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.app_name))
                val shareMessage = resources.getString(R.string.download_app) + "\n" + link
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
                intent = Intent.createChooser(shareIntent, resources.getString(R.string.share_via))
            }
            // Tries the store app's market scheme first; if no activity handles it, the web store
            // page is put in `intent` and started below. NO_HISTORY keeps the store activity out
            // of the history stack.
            R.id.nav_rate_us -> {
                val uri = Uri.parse("market://details?id=" + packageName)
                val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                try {
                    startActivity(goToMarket)
                } catch (e: ActivityNotFoundException) {
                    intent = Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName))
                }
            }
            R.id.nav_more_apps -> {
                val browser = Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.developerUrl()))
                startActivity(browser)
                (findCachedView(R.id.drawer_layout) as DrawerLayout).closeDrawer(GravityCompat.START)
                // Resets the action bar title to the activity title after leaving for the browser.
                supportActionBar!!.setTitle(title)
                return true
            }
            R.id.nav_policy -> {
                val browser = Intent(this, PolicyActivity::class.java)
                startActivity(browser)
                (findCachedView(R.id.drawer_layout) as DrawerLayout).closeDrawer(GravityCompat.START)
                return true
            }
            else -> {
                (findCachedView(R.id.drawer_layout) as DrawerLayout).closeDrawer(GravityCompat.START)
                return true
            }
        }
        if (intent != null) {
            startActivity(intent)
        }
        (findCachedView(R.id.drawer_layout) as DrawerLayout).closeDrawer(GravityCompat.START)
        (findCachedView(R.id.drawer_layout) as DrawerLayout).closeDrawer(GravityCompat.START)
        return true
    }

    fun setLanguage(mLanguage: String) {
        this.language = mLanguage
    }

    /**
     * The first lookup for an id calls findViewById and stores the result; later calls return the
     * stored view. Entries are never evicted, so this relies on setContentView running once,
     * before the first lookup, as onCreate does.
     */
    fun findCachedView(id: Int): View {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view: View? = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    /**
     * Finishes and relaunches with the same intent, so the new instance rereads the saved language
     * in onCreate.
     */
    private fun restart() {
        finish()
        startActivity(intent)
    }

    /**
     * Starts SplashActivity and then the home-screen intent, so the home screen is launched last,
     * and finishes this activity.
     */
    fun goToHome() {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        val reload = Intent(applicationContext, SplashActivity::class.java)
        startActivity(reload)
        startActivity(intent)
        onBackPressed()
        finish()
    }

    /**
     * super is never called, so back cannot close the activity directly; it leaves only through
     * the exit dialog's exit action.
     */
    override fun onBackPressed() {
        if ((findCachedView(R.id.drawer_layout) as DrawerLayout).isDrawerOpen(GravityCompat.START)) {
            (findCachedView(R.id.drawer_layout) as DrawerLayout).closeDrawer(GravityCompat.START)
        } else {

            showExitDialog()
        }


    }

    /**
     * setContentView must come before any findCachedView call, and loadLanguagePreference and
     * appDataStore must be set up before the menu or back can use them.
     */
    public override fun onCreate(savedInstances: Bundle?) {
        super.onCreate(savedInstances)
        setContentView(R.layout.activity_main)

        // Initializing ActionBar
        setSupportActionBar(findCachedView(R.id.toolbar) as Toolbar?)
        // Loads the stored code and passes it as both arguments, so applyLanguage's equality check
        // passes and the locale is applied and re-saved on every start; the tab titles read later
        // in setupViewPager use it.
        loadLanguagePreference()

        tabLayout = findViewById(R.id.tab_layout) as TabLayout
        viewPager = findViewById(R.id.pager) as ViewPager
        appDataStore = ListPreferences(this)


        // Loading ADs
        adView = findViewById<AdView>(R.id.adView)
        AdManager.loadBanner(this, adView)
        // Connectivity is checked once here; the banner's visibility does not change if the
        // network comes or goes later.
        if (NetworkUtils.isOnline(this)) adView.visibility = View.VISIBLE else adView.visibility = View.GONE

        AdManager.loadInterstitial(this)

        setupViewPager(viewPager)
        tabLayout!!.setupWithViewPager(viewPager)
        // Plain tab selection is already wired by setupWithViewPager; only a reselect records the
        // position and sets the pager item again.
        tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {}
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {
                selectedPosition = tab.position
                viewPager!!.currentItem = selectedPosition
            }
        })

        // Navigation Bar
        val toggle = ActionBarDrawerToggle(
            this,
            findCachedView(R.id.drawer_layout) as DrawerLayout,
            findCachedView(R.id.toolbar) as Toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        (findCachedView(R.id.drawer_layout) as DrawerLayout).addDrawerListener(toggle)
        toggle.syncState()
        (findCachedView(R.id.nav_view) as NavigationView).setNavigationItemSelectedListener(this)
    }

    private var selectedPosition: Int = 0

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * Dismisses a showing exit dialog so its window does not outlive the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::alertDialog.isInitialized && alertDialog.isShowing) {
            alertDialog.dismiss()
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {

            // The toolbar action opens another app by package name; other items go to the default
            // handling.
            R.id.launchMlyBTN -> {
                openSingAndroid()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Each resume sends new requests for both native ad slots, replacing any ad views shown
     * earlier.
     */
    override fun onResume() {
        loadNativeAdInPlaceholder()
        loadNativeAdInDrawer()
        super.onResume()
    }

    /**
     * A null launch intent means no launchable app with that package is installed; a snackbar on
     * the pager then says so.
     */
    private fun openSingAndroid() {
        val packageName = "com.smule.singandroid"
        val pm = packageManager
        val pager =
            findCachedView(R.id.pager) as ViewPager?
        val intent = pm.getLaunchIntentForPackage(packageName)
        if (intent == null) {
            Snackbar.make(pager!!, resources.getString(R.string.notHaveApp), Snackbar.LENGTH_LONG).show()
        } else {
            startActivity(intent)
        }
    }

    /**
     * On load, a fresh ad view is inflated, populated and swapped in after clearing the
     * placeholder; a failed load changes nothing, so the last ad shown stays.
     */
    private fun loadNativeAdInPlaceholder() {
        val builder = AdLoader.Builder(this, getString(R.string.native_ad))
        builder.forUnifiedNativeAd { nativeAd ->

            val placeHolder = findViewById<FrameLayout>(R.id.fl_adplaceholder)
            val adView = layoutInflater.inflate(R.layout.ad_unified_info, null) as UnifiedNativeAdView
            populateAdView(nativeAd, adView)
            placeHolder.removeAllViews()
            placeHolder.addView(adView)
        }

        val videoOptions = VideoOptions.Builder().setStartMuted(true).build()
        val adOptions = NativeAdOptions.Builder().setVideoOptions(videoOptions).build()
        builder.withNativeAdOptions(adOptions)

        builder.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
            }
        })


        val adRequest = AdRequest.Builder().build()

        builder.build().loadAd(adRequest)

    }

    /**
     * Unlike the placeholder slot, the drawer frame is hidden when the load fails and shown again
     * when an ad loads.
     */
    private fun loadNativeAdInDrawer() {
        val builder = AdLoader.Builder(this, getString(R.string.native_ad))
        builder.forUnifiedNativeAd { nativeAd ->
            val adView = layoutInflater.inflate(R.layout.ad_unified_drawer, null) as UnifiedNativeAdView
            populateAdView(nativeAd, adView)
            (findCachedView(R.id.frameLayoutNav) as FrameLayout).removeAllViews()
            (findCachedView(R.id.frameLayoutNav) as FrameLayout).addView(adView)
        }

        val videoOptions = VideoOptions.Builder().setStartMuted(true).build()
        val adOptions = NativeAdOptions.Builder().setVideoOptions(videoOptions).build()
        builder.withNativeAdOptions(adOptions)


        builder.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                (findCachedView(R.id.frameLayoutNav) as FrameLayout).visibility = View.GONE
            }

            override fun onAdLoaded() {
                (findCachedView(R.id.frameLayoutNav) as FrameLayout).visibility = View.VISIBLE
                super.onAdLoaded()
            }
        })


        val adRequest = AdRequest.Builder().build()

        builder.build().loadAd(adRequest)

    }

    /**
     * Each call inflates a new layout, points moreAppsRecycler at its three-column grid, reloads
     * moreApps from storage and starts a refresh, so the stored list shows at once and the network
     * result replaces it through parseMoreApps.
     */
    fun showExitDialog() {
        val displayRectangle = Rect()
        window.decorView.getWindowVisibleDisplayFrame(displayRectangle)
        val mBuilder = AlertDialog.Builder(this@MainActivity)
        val dialog_layout = layoutInflater.inflate(R.layout.dialog_layout, null)
        mBuilder.setView(dialog_layout)
        val txtExit = dialog_layout.findViewById(R.id.txtexit) as TextView
        val rateUsNow = dialog_layout.findViewById(R.id.txtrate) as TextView
        val txtCancel = dialog_layout.findViewById(R.id.txtcancel) as TextView
        moreAppsRecycler = dialog_layout.findViewById(R.id.recyclerViewMoreApp) as RecyclerView
        val layout = dialog_layout.findViewById(R.id.LLapp) as RelativeLayout

        moreAppsRecycler!!.visibility = View.VISIBLE
        moreAppsRecycler!!.setHasFixedSize(true)
        moreAppsRecycler!!.layoutManager = GridLayoutManager(applicationContext, 3)

        // The adapter below and parseMoreApps both work on this list, which !! requires to be
        // non-null.
        moreApps = appDataStore!!.getList("AppLOGO", UserEntry::class.java)

        moreAppsAdapter = MoreAppsAdapter(moreApps!!)
        moreAppsRecycler!!.adapter = moreAppsAdapter
        fetchMoreAppsIfOnline()
        alertDialog = mBuilder.create()

        // Exit closes the dialog and leaves through goToHome.
        txtExit.setOnClickListener {
                alertDialog.dismiss()
                goToHome()
        }

        // Rate opens the store app's market page and falls back to the web store page when no
        // activity handles the market scheme.
        rateUsNow.setOnClickListener {
            alertDialog.dismiss()
            val rateNow = Intent(Intent.ACTION_VIEW)
            rateNow.data = Uri.parse("market://details?id=$packageName")
            try {
                startActivity(rateNow)
            } catch (e: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
            }
        }

        txtCancel.setOnClickListener {
                alertDialog.dismiss()
        }
        alertDialog.show()
    }

    fun getLanguage(): String {
        return this.language
    }

    /**
     * Uses "en" when nothing is stored under AppConfig.languageKey.
     */
    fun loadLanguagePreference() {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(
            this
        )
        this.language = this.preferences!!.getString(AppConfig.languageKey, "en")!!
        applyLanguage(this, this.language, this.language)
    }

    fun saveLanguage(mLanguage: String?) {
        val taskEditor = preferences!!.edit()
        taskEditor.putString(AppConfig.languageKey, mLanguage)
        taskEditor.apply()
    }

    /**
     * Only acts when both codes are equal, and each call here passes the same value twice; it then
     * sets that locale on the resources configuration, saves the code and applies the change.
     */
    fun applyLanguage(mContext: Context, oldLanguage: String?, currentLanguage: String) {
        if (oldLanguage == currentLanguage) {
            Log.d("FBHFH", oldLanguage.toString())
            val locale = Locale(oldLanguage)
            val res = mContext.resources
            val dm = res.displayMetrics
            val conf = res.configuration
            conf.locale = locale
            saveLanguage(oldLanguage)
            res.updateConfiguration(conf,dm)
        }
    }

    /**
     * Four radio buttons get their labels from string resources, and the one whose code matches
     * `language` is pre-checked; if the code matches none, no button is checked. Changing the
     * selection only updates `language` in memory; OK saves it and restarts, while cancel just
     * dismisses, leaving `language` at the last checked code without saving it.
     */
    fun showLanguageDialog() {
        val lagBuilder = androidx.appcompat.app.AlertDialog.Builder(this)
        lagBuilder.setTitle(resources.getString(R.string.change_language))
        val inflater = layoutInflater
        val dialog_layout = inflater.inflate(R.layout.select_language_dialog, null)
        lagBuilder.setView(dialog_layout)
        val languageName = ArrayList<String>()
        languageName.add(resources.getString(R.string.english))
        languageName.add(resources.getString(R.string.spanish))
        languageName.add(resources.getString(R.string.portuguese))
        languageName.add(resources.getString(R.string.indonesian))
        // Kept in the same order as languageName, so index 0 to 3 pairs each label with its code.
        val languageSymbol = arrayOf(
            resources.getString(R.string.en),
            resources.getString(R.string.es),
            resources.getString(R.string.pt),
            resources.getString(R.string.id)
        )
        val radioGroup = dialog_layout.findViewById(R.id.radio_group) as RadioGroup
        val pointEnglish = dialog_layout.findViewById(R.id.pointEnglish) as RadioButton
        pointEnglish.text = languageName[0]
        val pointSpanish = dialog_layout.findViewById(R.id.pointSpanish) as RadioButton
        pointSpanish.text = languageName[1]
        val pointPortuguese = dialog_layout.findViewById(R.id.pointPortuguese) as RadioButton
        pointPortuguese.text = languageName[2]
        val pointIndonesian = dialog_layout.findViewById(R.id.pointIndonesian) as RadioButton
        pointIndonesian.text = languageName[3]
        val cancelBTN = dialog_layout.findViewById(R.id.cancelBTN) as TextView
        val okBTN = dialog_layout.findViewById(R.id.okBTN) as TextView
        if (language == resources.getString(R.string.en)) {
            pointEnglish.isChecked = true
        } else if (language == resources.getString(R.string.es)) {
            pointSpanish.isChecked = true
        } else if (language == resources.getString(R.string.pt)) {
            pointPortuguese.isChecked = true
        } else if (language == resources.getString(R.string.id)) {
            pointIndonesian.isChecked = true
        }
        radioGroup.setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener { group, checkedId ->
            val selectedId = group!!.checkedRadioButtonId

            // find which radio button is selected
            if (selectedId != -1) {
                // An id that matches none of the four buttons returns without changing `language`.
                val languageCode: String
                if (selectedId == pointEnglish.id) {
                    languageCode = languageSymbol[0]
                } else if (selectedId == pointSpanish.id) {
                    languageCode = languageSymbol[1]
                } else if (selectedId == pointPortuguese.id) {
                    languageCode = languageSymbol[2]
                } else {
                    if (selectedId != pointIndonesian.id)
                        return@OnCheckedChangeListener
                    languageCode = languageSymbol[3]
                }
                setLanguage(languageCode)
            }
        })
        val dialog = lagBuilder.create()
        cancelBTN.setOnClickListener(DismissClickListener(dialog))
        okBTN.setOnClickListener {
            // Shows the chosen code, then saves and applies it before the activity is recreated.
            Toast.makeText(this@MainActivity, getLanguage(), Toast.LENGTH_SHORT).show()
            applyLanguage(this@MainActivity, getLanguage(), getLanguage())
            dialog.dismiss()
            restart()
        }
        // A freshly created dialog is not showing, so this branch always shows it.
        if (!dialog.isShowing) {
            dialog.show()
        } else {
            dialog.dismiss()
        }
    }

    /**
     * Holds the language dialog and closes it on click without applying anything.
     */
    internal class DismissClickListener(private val dialog: androidx.appcompat.app.AlertDialog) : View.OnClickListener {
        override fun onClick(v: View) {
            dialog.dismiss()
        }
    }

}
