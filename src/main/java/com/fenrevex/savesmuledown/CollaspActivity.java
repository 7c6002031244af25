/*
 * onCreate reads the key, sets up the WebView and the list, and then requests offset 0. loadSongs
 * merges each result into songPage and builds the adapter only once. Tapping a row loads that
 * recording's page in the WebView. When the page finishes, injected script passes its HTML to
 * showHTML, which hands it to VideoLinkFetcher along with currentUrl. If the fetcher fails, a
 * second script starts playback and reports the media details to generateSing, which builds the
 * item and opens the download dialog on the UI thread.
 */
package com.fenrevex.savesmuledown;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrevex.savesmuledown.network.RecordingLoader;
import com.fenrevex.savesmuledown.network.ResultCallback;
import com.fenrevex.savesmuledown.model.DownloadItem;
import com.fenrevex.savesmuledown.model.PerformancePage;
import com.fenrevex.savesmuledown.download.DownloadDialogFragment;
import com.fenrevex.savesmuledown.ui.PerformanceAdapter;
import com.fenrevex.savesmuledown.utils.AdManager;
import com.fenrevex.savesmuledown.utils.EndlessScrollListener;
import com.fenrevex.savesmuledown.utils.NetworkUtils;
import com.fenrevex.savesmuledown.utils.UserWhitelist;
import com.fenrevex.savesmuledown.utils.VideoLinkFetcher;
import com.google.android.gms.ads.AdView;

/**
 * Lists the duets of the performance keyed by the "name" extra and pages them in as the list
 * scrolls. A picked recording is loaded into the WebView, whose page content comes back through
 * the "VideoDownloader" bridge to build a download item.
 */
public class CollaspActivity extends AppCompatActivity {

    /**
     * Built from the first page that arrives; later pages only call setItems on it.
     */
    public PerformanceAdapter adapter;
    /**
     * Sent with every loadDuets request. It stays empty until loadNameExtra runs.
     */
    public String performanceKey = "";
    public RecyclerView recyclerView;
    /**
     * Holds every page loaded so far: its performance list grows with each page, and a next offset
     * of -1 means no more pages are requested.
     */
    public PerformancePage songPage;
    /**
     * Set by openUrl with "ensembles" removed, then replaced by onPageFinished with the URL that
     * actually loaded. fetchInfo passes this value to the fetcher.
     */
    protected String currentUrl;
    protected WebView webView;
    private ProgressBar progressBar;
    private EndlessScrollListener scrollListener;
    private RecyclerView.LayoutManager layoutManager;
    private AdView adView;

    /**
     * key becomes the "name" extra that loadNameExtra reads.
     */
    public static void start(Activity context, String key) {
        Intent starter = new Intent(context, CollaspActivity.class);
        starter.putExtra("name", key);
        context.startActivity(starter);
    }

    private void loadNameExtra() {
        Bundle b = getIntent().getExtras();
        // Every later page request uses this key, so it must be read before loadSongs(0).
        performanceKey = b.getString("name");
    }

    private void setupRecycler() {
        recyclerView = findViewById(R.id.recycler_view_recording);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The scroll listener asks for more as the user nears the end of the list. A next offset
        // of -1 marks the last page, so no request is made. For example, if page one returned next
        // offset 25, onLoadMore calls loadSongs(25).
        scrollListener = new EndlessScrollListener(this, (LinearLayoutManager) layoutManager) {
            @Override
            public void onLoadMore(int offset) {
                if (songPage != null && songPage.getNextOffset() != -1) {
                    loadSongs(songPage.getNextOffset());
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
    }

    void showInfoFragment(DownloadItem item) {
        // The fetch is over once an item is ready, so the spinner is hidden before the dialog
        // opens.
        progressBar.setVisibility(View.GONE);
        FragmentManager fm = getSupportFragmentManager();
        DownloadDialogFragment dialog = new DownloadDialogFragment();
        Bundle args = new Bundle();
        // The item travels to the dialog under the "Object" key, so DownloadItem must be
        // Serializable for putSerializable.
        args.putSerializable("Object", item);
        dialog.setArguments(args);
        dialog.show(fm, "fragment_info");
    }

    public void openUrl(String url) {

        currentUrl = url;
        // Every "ensembles" occurrence is removed from the stored copy, so "/p/abc/ensembles"
        // becomes "/p/abc/". The WebView still loads the url as it was passed in.
        currentUrl = currentUrl.replaceAll("ensembles", "");
        webView.loadUrl(url);

    }

    public void fetchInfo(String html) {


        // The fetcher has three outcomes. onWebViewRequired and a null result only show the
        // failure toast. onFailed also falls back to running script in the WebView.
        VideoLinkFetcher capture = new VideoLinkFetcher(this, new VideoLinkFetcher.Callback() {
            @Override
            public void onWebViewRequired() {
                Toast.makeText(CollaspActivity.this, getString(R.string.msg_canNotFetched), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResult(DownloadItem result) {
                if (result != null) {
                    showInfoFragment(result);
                } else {
                    Toast.makeText(CollaspActivity.this, getString(R.string.msg_canNotFetched), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailed() {
                Toast.makeText(CollaspActivity.this, getString(R.string.msg_canNotFetched), Toast.LENGTH_LONG).show();

                // The script mutes the player element and registers an onplaying handler. That
                // handler reads the title, one or two artist names, the og:image cover and the
                // media src, and treats an m4a or mp3 extension as audio. It then calls
                // generateSing. Clicking the first play button at the end starts playback, which
                // fires the handler.
                String script = "javascript:var btnPlay = document.getElementsByClassName('_1oqc74f'); function videoPlayingListener() { var vid = document.getElementById('vjs_video_3_html5_api'); vid.muted = true; vid.onplaying = function () { var title = document.getElementsByClassName('_zlqgep')[0].text; var artistCount = document.getElementsByClassName('_rn6qg6').length; var artist1 = document.getElementsByClassName('_rn6qg6')[0].text; var artist2 = ''; if(artistCount == 2){ artist2 = document.getElementsByClassName('_rn6qg6')[1].text; } var cover = document.head.querySelector('[property=\"og:image\"]').content;   var isVideo = true; var re = /(?:\\.([^.]+))?$/; var ext = re.exec(vid.src)[1]; if(ext === 'm4a' || ext === 'mp3'){ isVideo = false;  } VideoDownloader.generateSing(title,artist1,artist2,cover,vid.src, isVideo); } } videoPlayingListener(); btnPlay[0].click();";
                webView.loadUrl(script);

            }
        });
        // The fetcher gets the page HTML together with the URL that produced it.
        capture.execute(html, currentUrl);
    }

    public String rewriteVideoUrl(String url) {
        if (url.contains("video.m3u8")) {
            url = url.substring(0, url.indexOf("video.m3u8"));
            return url + "240_video.ts";
        }
        if (url.contains(".mp4")) {
            return url;
        }
        return url;
    }

    public void loadSongs(int offset) {
        // The spinner stays visible until either callback hides it.
        progressBar.setVisibility(View.VISIBLE);

        new RecordingLoader().loadDuets(performanceKey, offset, new ResultCallback<PerformancePage>() {

            @Override
            public void onResult(PerformancePage page) {
                progressBar.setVisibility(View.GONE);
                // The first page becomes songPage. Each later page appends its performances and
                // moves nextOffset forward, so the adapter keeps the same list object.
                if (songPage != null) {
                    songPage.setNextOffset(page.getNextOffset());
                    songPage.getPerformances().addAll(page.getPerformances());
                } else {
                    songPage = page;
                }
                if (adapter == null) {
                    adapter = new PerformanceAdapter(CollaspActivity.this, songPage.getPerformances());
                    adapter.setListener(new PerformanceAdapter.PerformanceClickListener() {
                        @Override
                        public void onItemClick(int position) {

                            // A non-ensemble row always opens. An ensemble row opens only when its
                            // web URL does not end in "ensembles".
                            if (!songPage.getPerformances().get(position).isEnsemble() || !songPage.getPerformances().get(position).getWebUrl().endsWith("ensembles")) {
                                String url = songPage.getPerformances().get(position).getWebUrl();
                                // The web URL is a relative path, so the site's host is added in
                                // front.
                                openUrl("https://www.smule.com" + url);
                            }
                        }
                    });
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.setItems(songPage.getPerformances());
                }
            }

            @Override
            public void onError(String msg) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(CollaspActivity.this, msg, Toast.LENGTH_SHORT).show();
            }

        });
    }

    @Override
    public boolean onSupportNavigateUp() {


        // An interstitial is shown as the screen closes by the up arrow; the home menu item does
        // the same.
        AdManager.showInterstitial();

        finish();
        return super.onSupportNavigateUp();
    }

    public int getInitialScale() {
        // Only the width is used. The NoSuchMethodError fallback reads the size through the older
        // getWidth and getHeight calls.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        try {
            display.getSize(point);
        } catch (NoSuchMethodError noSuchMethodError) {
            point.x = display.getWidth();
            point.y = display.getHeight();
        }
        int width = point.x;

        // The page is scaled so a 950-pixel-wide layout fills the screen less 10 pixels. For
        // example, width 1080 gives 1070 / 950 ≈ 1.126, and the method returns 112 percent after
        // truncation.
        double density = (width - 10) / 950.0;

        return (int) (density * 100.0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collasp);

        progressBar = findViewById(R.id.progressBar);
        // The name must be read and the WebView and list set up before loadSongs(0), whose
        // callback uses performanceKey and recyclerView.
        loadNameExtra();
        setupWebView();
        setupRecycler();
        loadSongs(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        adView = findViewById(R.id.adView);
        AdManager.loadInterstitial(this);
        AdManager.loadBanner(this, adView);
        // The banner is shown only if the device is online when the screen is created.
        if (NetworkUtils.isOnline(this)) {
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true without inflating anything, so the menu exists but has no items.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            AdManager.showInterstitial();

            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Hides the spinner so it is not left showing when the screen comes back.
        progressBar.setVisibility(View.GONE);
        super.onPause();
    }


    public void setupWebView() {
        webView = findViewById(R.id.mcWebview);
        webView.setInitialScale(getInitialScale());
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccess(false);
        // Injected scripts reach the bridge through the name "VideoDownloader", both in
        // onPageFinished and in the onFailed fallback.
        webView.addJavascriptInterface(new JsBridge(), "VideoDownloader");
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setWebChromeClient(new WebChromeClient() {

            // Any progress shows the spinner; onPageFinished hides it again.
            public void onProgressChanged(WebView webView, int progress) {
                progressBar.setVisibility(View.VISIBLE);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView webView, String url) {
                progressBar.setVisibility(View.GONE);
                currentUrl = url;
                Log.e("urlFinish", url);

                // The whole document is wrapped in a head tag and sent to showHTML. Then the
                // player is paused and muted so the page does not keep playing in the background.
                webView.loadUrl("javascript:window.VideoDownloader.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');var vid = document.getElementById('vjs_video_3_html5_api');vid.pause();vid.muted = true;");

            }
        });
    }

    class JsBridge {

        JsBridge() {
        }

        @JavascriptInterface
        public void generateSing(final String title, final String artist1, final String artist2, final String cover, String url, final boolean isVideo) {

            // The URL is rewritten before posting, so the UI-thread runnable only builds the item.
            final String videoUrl = rewriteVideoUrl(url);

            Runnable runnable = new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    // artist2 travels in the file-path field, so the check below tests both the
                    // title and the second artist.
                    DownloadItem item = new DownloadItem(title, artist1, cover, "", videoUrl, isVideo);
                    item.setFilePath(artist2);
                    // A whitelisted title or artist is refused with the same message as a failed
                    // fetch.
                    if (UserWhitelist.isWhitelisted(CollaspActivity.this, item.getTitle()) || UserWhitelist.isWhitelisted(CollaspActivity.this, item.getFilePath())) {
                        Toast.makeText(CollaspActivity.this, getString(R.string.msg_canNotFetched), Toast.LENGTH_LONG).show();
                    } else {
                        showInfoFragment(item);
                    }
                }
            };
            runOnUiThread(runnable);
        }

        @JavascriptInterface
        public void downloadVideo(String url, boolean content_disposition_filename) {
            Log.e("sr", url);
        }

        @JavascriptInterface
        public void downloadAudio(String url, boolean content_disposition_filename) {
            Log.e("sr", url);
        }

        @JavascriptInterface
        public void showHTML(String html) {
            // The page HTML goes straight on to the fetcher, which decides between a direct result
            // and the playback fallback.
            fetchInfo(html);
        }
    }


}
