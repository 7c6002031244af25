/*
 * Turns a shared or typed recording link into a DownloadItem shown in DownloadDialogFragment. On
 * submit, findUrl picks a link out of the text and normalizeUrl tidies it. handleLink then loads
 * main-site pages in a WebView, or resolves short links on a background thread and routes the
 * result again. When a page finishes, injected script passes its HTML to JsBridge.showHTML and on
 * to VideoLinkFetcher, and a page-side generateSing call also ends in showInfo. setupWebView must
 * run before handleLink, because loadWebPage uses the lateinit webView.
 */
package com.fenrevex.savesmuledown.download

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.fenrevex.savesmuledown.GalleryActivity
import com.fenrevex.savesmuledown.R
import com.fenrevex.savesmuledown.model.DownloadItem
import com.fenrevex.savesmuledown.utils.AppConfig
import com.fenrevex.savesmuledown.utils.NetworkUtils
import com.fenrevex.savesmuledown.utils.UserWhitelist
import com.fenrevex.savesmuledown.utils.VideoLinkFetcher
import com.google.android.material.snackbar.Snackbar
import pub.devrel.easypermissions.EasyPermissions
import java.net.URL
import java.util.regex.Pattern

@SuppressLint("AddJavascriptInterface")
class MainFragment() : Fragment() {

    /**
     * Filled by the secondary constructor or by onAttach; reading it before either has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mContext: Context

    constructor(mContext: Context) : this() {
        this.mContext = mContext
    }

    // A fragment that the system recreates with the empty constructor takes its context here.
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    private var fadeInAnimation: Animation? = null
    /**
     * These views are set in onCreateView and later used with !!, so any call that reaches them
     * before the view exists throws NullPointerException.
     */
    private var urlInput: EditText? = null
    private var progressBar: ProgressBar? = null

    // view
    lateinit var rootView: View
    /**
     * Assigned only in setupWebView, so loadWebPage and handleLink's main-site branch depend on
     * setupWebView having run first.
     */
    lateinit var webView: WebView

    /**
     * Written by loadWebPage with every "ensembles" removed, and overwritten with the finished
     * page's URL in onPageFinished.
     */
    private var currentUrl: String = ""


    /**
     * The connection runs on a new thread so no network call happens on the main thread. After
     * getInputStream, c.url holds the URL reached through any followed redirects. All UI work is
     * posted back with runOnUiThread, and activity?. skips it if the fragment has been detached.
     */
    private fun openShortLink(url: String) {
        var targetUrl = ""
        val linkRedirectThread: Thread = object : Thread() {
            override fun run() {
                try {
                    val u = URL(url)
                    val c = u.openConnection()
                    println("orignal url: " + c.url)
                    c.connect()
                    println("connected url: " + c.url)
                    val input = c.getInputStream()
                    println("redirected url: " + c.url)
                    targetUrl = c.url.toString()
                    // Still being on the short-link host means no redirect reached a page;
                    // handleLink("") then hides progress and shows the invalid-link toast. Any
                    // other final URL goes through handleLink again.
                    if (targetUrl.startsWith("https://link.smule.com")) {
                        activity?.runOnUiThread { handleLink("") }
                        input.close()
                    } else {
                        activity?.runOnUiThread { handleLink("" + c.url) }
                        input.close()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    activity?.runOnUiThread {
                        progressBar!!.visibility = View.GONE
                        Toast.makeText(mContext, resources.getString(R.string.error), Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
        linkRedirectThread.start()
    }

    private fun findUrl(text: String): String {

        val matcher = Pattern.compile(
            "\\b((https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])",
            Pattern.CASE_INSENSITIVE
        ).matcher(text)

        val listOfUrls: MutableList<String> = ArrayList()

        while (matcher.find()) {
            val matchStart = matcher.start(0)
            val matchEnd = matcher.end(0)
            val url = text.substring(matchStart, matchEnd)
            listOfUrls.add(url)
        }
        for (url in listOfUrls) {
            if (url.contains(AppConfig.smuleWebUrl) || url.contains(AppConfig.smuleUrl) || url.contains(
                    AppConfig.linkUrl
                ) || url == AppConfig.smuleWebUrl || url == AppConfig.smuleUrl || url.contains(
                    AppConfig.linkUrl
                )
            ) {
                return url
            }
        }

        return ""
    }

    private fun rewriteVideoUrl(url: String): String {
        var videoUrl = url
        if (videoUrl.contains("video.m3u8")) {
            videoUrl = videoUrl.substring(0, videoUrl.indexOf("video.m3u8")) + "240_video.ts"
        }
        return videoUrl
    }

    /**
     * Asks only when the permission is missing. Request code 111 is the one
     * onRequestPermissionsResult forwards to EasyPermissions.
     */
    private fun requestPermission() {
        if (!checkStoragePermission()) {
            EasyPermissions.requestPermissions(
                this,
                resources.getString(R.string.storage_permission),
                111, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    private fun checkStoragePermission(): Boolean {
        return EasyPermissions.hasPermissions(mContext,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        rootView = inflater.inflate(R.layout.fragment_main, container, false)

        urlInput = rootView.findViewById(R.id.inputUrlET)


        requestPermission()


        rootView.findViewById<Button>(R.id.galleryBTN).setOnClickListener { view: View? ->
            val intent = Intent(mContext, GalleryActivity::class.java)
            startActivity(intent)
        }

        progressBar = rootView.findViewById(R.id.progressBar)

        // Shared plain text only prefills the input, and only when it contains a known host; the
        // user still has to press submit.
        val actionIntent: Intent? = activity!!.intent
        val action = actionIntent?.action
        if (Intent.ACTION_SEND == action) {
            val type = activity!!.intent.type
            if ("text/plain" == type) {
                val text: String? = activity!!.intent.getStringExtra(Intent.EXTRA_TEXT)
               if (text != null && TextUtils.isEmpty(text) == false ){
                        if(text.contains(AppConfig.smuleUrl) || text.contains(AppConfig.linkUrl) || text.contains(AppConfig.smuleWebUrl)){
                            urlInput!!.setText(text)
                        }
                    }
                }
            }

        //hide keybord
        val focusedView = activity!!.currentFocus
        if (focusedView != null) {
            val imm: InputMethodManager = mContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(focusedView.windowToken, 0)
        }

        val discardBTN: ImageView = rootView.findViewById(R.id.discardBTN)


        // Clearing is delayed by 100 ms so the fade animation starts before the text disappears.
        discardBTN.setOnClickListener {
            fadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in)
            discardBTN.startAnimation(fadeInAnimation)
            Handler().postDelayed({
                urlInput!!.text = null
            }, 100)
        }

        val submitButton: ImageView = rootView.findViewById(R.id.submitBTN)

        // After a 300 ms delay for the animation, the checks run in this order: storage
        // permission, empty input, known host, network, and the whole-string WEB_URL match. Only
        // if all of them pass is the WebView set up and the link handled.
        submitButton.setOnClickListener {
            fadeInAnimation =
                    AnimationUtils.loadAnimation(mContext, R.anim.fade_in)
            submitButton.startAnimation(fadeInAnimation)
            Handler().postDelayed({

                var messageId: Int? = null

                //hide keybord
                val focusedView = activity!!.currentFocus
                if (focusedView != null) {
                    val imm: InputMethodManager =
                        mContext
                            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(focusedView.windowToken, 0)
                }


                if (checkStoragePermission()) {
                    if (urlInput!!.text == null || urlInput!!.text.length == 0 || urlInput!!.text.equals("null")) {
                        messageId = R.string.stringCheck
                    } else if (!urlInput!!.text.toString().contains(AppConfig.smuleUrl) && !urlInput!!.text.toString().contains(AppConfig.linkUrl) && !urlInput!!.text.toString().contains(AppConfig.smuleWebUrl)) {
                        messageId = R.string.notValidURL
                    } else {
                        // A link without a scheme is taken whole, for normalizeUrl to complete.
                        val link = findUrl(urlInput!!.text.toString()).ifEmpty { urlInput!!.text.toString().trim() }
                        if (NetworkUtils.isOnline(mContext)) {
                            progressBar!!.visibility = View.VISIBLE
                            // Patterns.WEB_URL must match the whole string, so leftover text
                            // without a scheme, such as extra words around a bare link, lands on
                            // invalid_link.
                            if (Patterns.WEB_URL.matcher(link).matches()) {
                                // Runs on every accepted submit and configures the same WebView
                                // again, including re-registering the bridge under the same name.
                                setupWebView()
                                handleLink(link)
                            } else {
                                progressBar!!.visibility = View.GONE
                                messageId = R.string.invalid_link
                            }
                        } else {
                            messageId = R.string.noInternet
                        }
                    }
                    // messageId is set only on the error branches, so a successful submit shows no
                    // snackbar.
                    messageId?.run {
                        Snackbar.make(
                                activity!!.findViewById(android.R.id.content),
                                resources.getString(this),
                                Snackbar.LENGTH_LONG
                            )
                            .show()
                    }

                } else {
                   requestPermission()
                }
            }, 300)
        }

        return rootView

    }


    /**
     * Only request code 111, the one used in requestPermission, is handed to EasyPermissions.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 111) {
            EasyPermissions.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
            )
        }
    }

    /**
     * Hides progress and hands the item to DownloadDialogFragment under the key "Object".
     * putSerializable requires DownloadItem to be Serializable.
     */
    fun showInfo(item: DownloadItem) {
        progressBar!!.visibility = View.GONE
        val fm = activity!!.supportFragmentManager
        val infoDialogFragment = DownloadDialogFragment()
        val bundle = Bundle()
        bundle.putSerializable("Object", item)
        infoDialogFragment.arguments = bundle
        infoDialogFragment.show(fm, "fragment_info")
    }

    /**
     * The page is loaded with the URL as given; only the stored currentUrl has "ensembles"
     * removed, so ".../p/1/ensembles" is stored as ".../p/1/".
     */
    fun loadWebPage(url: String) {
        currentUrl = url
        currentUrl = currentUrl.replace(Regex("ensembles"), "")
        webView.loadUrl(url)
}

    /**
     * Reached from JsBridge.showHTML with the finished page's markup; a non-null result from
     * VideoLinkFetcher opens the download dialog through showInfo.
     */
    fun fetchInfo(html : String){
        VideoLinkFetcher(mContext, object : VideoLinkFetcher.Callback {
            override fun onWebViewRequired() {
                Toast.makeText(mContext, resources.getString(R.string.msg_canNotFetched), Toast.LENGTH_LONG).show()

            }

            override fun onResult(item: DownloadItem?) {
                if (item != null) {
                    showInfo(item)
                }else{
                    Toast.makeText(mContext, resources.getString(R.string.success), Toast.LENGTH_LONG).show()
                }
            }
            override fun onFailed() {

            }

        }).execute(html)
    }


    /**
     * Routing after normalization works like this. An http main-site link ending in /ensembles
     * becomes https, loses that suffix and goes to loadWebPage. A short link goes to
     * openShortLink, which calls back here once it is resolved. Anything else hides progress and
     * shows the invalid-link toast.
     */
    fun handleLink(link: String) {
        val msg = resources.getString(R.string.invalid_link)
        if (link.isEmpty()) {
            progressBar!!.visibility = View.GONE
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
            return
        }

        val url = normalizeUrl(link)

        val validRecordingsUrl =
            url.contains("https://www.smule.com/recording/") || url.contains("https://www.smule.com/p/") || url.contains(
                "https://www.smule.com/c/"
            ) || url.contains(
                "https://link.smule.com"
            )

        // validRecordingsUrl uses contains, so these startsWith checks are what pin the host to
        // the start of the URL.
        if (url.startsWith("https://www.smule.com") && validRecordingsUrl) {
            loadWebPage(url)
        } else if (url.startsWith("https://link.smule.com") && validRecordingsUrl) {
            openShortLink(url)
        } else {
            progressBar!!.visibility = View.GONE
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Setter
     */
    protected fun setCurrentUrl(url: String) {
        currentUrl = url
    }

    fun normalizeUrl(url: String): String {
        var urlPars = url
        if(urlPars.isNotEmpty()) {
            urlPars = urlPars.replace("http://", "https://")
        }
        if (urlPars.startsWith("www.")) {
            urlPars = "https://$urlPars"
        }
        // strip a trailing /ensembles segment
        if (urlPars.trim { it <= ' ' }.endsWith("/ensembles")) {
            urlPars = urlPars.substring(0, urlPars.indexOf("/ensembles"))
        }
        return urlPars
    }

    /**
     * On a 1080 px wide display the result is (1070 / 950 * 100).toInt() = 112, meaning 112
     * percent. The catch falls back to display.width and display.height where getSize is not
     * available.
     */
    fun computeInitialScale(): Int {
        val display = (mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val p = Point()
        try {
            display.getSize(p)
        } catch (e: NoSuchMethodError) {
            p.x = display.width
            p.y = display.height
        }

        // Scale so that a 950px wide page fits the screen width minus 10px.
        val webViewWidth = (p.x - 10).toDouble()
        val webPageWidth = 950.0
        return (webViewWidth / webPageWidth * 100.0).toInt()
    }


    /**
     * JavaScript and DOM storage are enabled because the page's own script and the injected script
     * both need them. File access stays off, and the bridge is exposed to page script as
     * window.VideoDownloader.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun setupWebView() {

        webView = rootView.findViewById(R.id.mWebview)

        webView.setInitialScale(computeInitialScale())

        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.allowFileAccessFromFileURLs = false
        webView.settings.allowUniversalAccessFromFileURLs = false
        webView.settings.allowFileAccess = false

        webView.addJavascriptInterface(JsBridge(), "VideoDownloader")
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // Progress is shown on every progress update, including 100 percent;
                // onPageFinished is what hides it again.
                progressBar!!.visibility = View.VISIBLE
            }
        }

        webView.webViewClient = object : WebViewClient() {

            @SuppressLint("SetJavaScriptEnabled")
            override fun onPageFinished(view: WebView, url: String) {
                progressBar!!.visibility = View.GONE
                setCurrentUrl(url)
                Log.e("urlFinish", url)
                // The injected script first sends the page markup, wrapped in head tags, to
                // showHTML, and then pauses and mutes the player element. If that element is
                // missing, vid.pause() throws only after showHTML has already been called.
                view.loadUrl(
                    "javascript:window.VideoDownloader" +
                            ".showHTML(" + "'<head>'+" +
                            "document.getElementsByTagName('html')[0].innerHTML" +
                            "+'</head>');" +
                            "var vid = document.getElementById('vjs_video_3_html5_api');" +
                            "vid.pause();" +
                            "vid.muted = true;"
                )
            }
        }

    }


    /**
     * Page script calls these methods by name on window.VideoDownloader. WebView invokes them on a
     * background thread, which is why generateSing posts its UI work with runOnUiThread.
     */
    inner class JsBridge {

        @JavascriptInterface
        fun downloadAudio(userName: String, filePath: Boolean) {
            Log.e("sr",userName)
        }

        @JavascriptInterface
        fun downloadVideo(userName: String, filePath: Boolean) {
            Log.e("sr",userName)
        }

        @JavascriptInterface
        fun showHTML(html: String) {
            fetchInfo(html)
        }

        @JavascriptInterface
        fun generateSing(title: String, artist1: String, artist2: String, cover: String, videoUrl: String, isVideo: Boolean) {
            val mediaUrl = rewriteVideoUrl(videoUrl)
            activity!!.runOnUiThread(Runnable {
                progressBar!!.visibility = View.GONE

                val item = DownloadItem(title, artist1, cover,"",  mediaUrl, isVideo)
                item.filePath = artist2

                if (UserWhitelist.isWhitelisted(mContext, item.title) || UserWhitelist.isWhitelisted(mContext, item.filePath)) {
                    Toast.makeText(mContext, mContext.getString(R.string.msg_canNotFetched), Toast.LENGTH_LONG).show()
                }
                else {
                    showInfo(item)
                }
            })

        }
    }

    companion object {
        fun setFlag(start: Boolean){
            applyFlag(start)
        }

        private fun applyFlag(start: Boolean){}
    }



}
