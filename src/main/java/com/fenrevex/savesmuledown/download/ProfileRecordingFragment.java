/*
 * Lists the recordings that RecordingLoader.loadFavorites returns for accountId, a page at a time,
 * and turns a tapped one into a download dialog. Every response is merged into one growing
 * PerformancePage that the adapter shows, and the scroll listener asks for the next offset until
 * it reads -1. A tap either opens CollaspActivity for an ensemble entry or loads the recording's
 * page in the WebView. When that page finishes, injected script sends its HTML through the
 * VideoDownloader bridge to VideoLinkFetcher. If that fetch fails, a second script plays the media
 * and reports its details back through generateSing, which builds the DownloadItem itself.
 */
package com.fenrevex.savesmuledown.download;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrevex.savesmuledown.CollaspActivity;
import com.fenrevex.savesmuledown.R;
import com.fenrevex.savesmuledown.model.DownloadItem;
import com.fenrevex.savesmuledown.model.PerformancePage;
import com.fenrevex.savesmuledown.network.RecordingLoader;
import com.fenrevex.savesmuledown.network.ResultCallback;
import com.fenrevex.savesmuledown.ui.PerformanceAdapter;
import com.fenrevex.savesmuledown.utils.EndlessScrollListener;
import com.fenrevex.savesmuledown.utils.UserWhitelist;
import com.fenrevex.savesmuledown.utils.VideoLinkFetcher;

public class ProfileRecordingFragment extends Fragment {

    private RecyclerView.LayoutManager layoutManager;
    private EndlessScrollListener scrollListener;
    /**
     * Grows across loads: the first result becomes this page and later ones are appended to its
     * performances list, so it holds every item loaded so far plus the offset of the next request.
     */
    public PerformancePage recordingPage;
    public RecyclerView recyclerView;
    /**
     * Built once, on the first successful load, over recordingPage's list; later loads pass that
     * same list to setItems.
     */
    public PerformanceAdapter adapter;
    /**
     * Handed to VideoLinkFetcher along with the page HTML; onPageFinished overwrites it with the
     * URL the WebView actually finished on.
     */
    protected String currentUrl;
    protected WebView webView;
    protected View rootView;
    private ProgressBar progressBar;
    /**
     * Replaced in onAttach from the arguments bundle, so the value stored there is the one every
     * load uses.
     */
    public String accountId = "";
    public Context context;

    @Override
    public void onPause() {

        // Hides the bar on every pause, whatever request is still running; a later WebView
        // progress callback shows it again.
        progressBar.setVisibility(View.GONE);
        super.onPause();
    }

    public ProfileRecordingFragment() {
    }

    /**
     * The account goes into the arguments bundle as well as the field because onAttach reads it
     * back from there.
     */
    public ProfileRecordingFragment(Context context, String accountId) {
        this.context = context;
        this.accountId = accountId;
        Bundle args = new Bundle();
        args.putString("accountId", accountId);
        setArguments(args);
    }

    /**
     * A fragment that the system recreates with the empty constructor takes its context and
     * account here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        accountId = getArguments().getString("accountId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The bar is found before setupWebView here, and both must exist before onViewCreated
        // calls loadPage, which shows the bar.
        rootView = inflater.inflate(R.layout.fragment_recording, container, false);
        progressBar = rootView.findViewById(R.id.progressBar);
        setupWebView();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recycler_view_recording);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The page number passed to onLoadMore is not used; the next request starts at the offset
        // the last response gave, and -1 there means no more pages, so nothing is requested.
        scrollListener = new EndlessScrollListener(getActivity(), (LinearLayoutManager) layoutManager) {
            @Override
            public void onLoadMore(int page) {
                if (recordingPage != null && recordingPage.getNextOffset() != -1) {
                    loadPage(recordingPage.getNextOffset());
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        // Pages already held by the fragment are kept, and a recreated list gets their adapter
        // back; only an empty fragment starts again at offset 0.
        if (recordingPage == null) {
            loadPage(0);
        } else {
            recyclerView.setAdapter(adapter);
        }
    }
    /**
     * Passes the item as a Serializable under the key "Object" and shows the dialog on the
     * activity's fragment manager, so the fragment must still be attached to an activity.
     */
    void showInfo(DownloadItem item) {
        progressBar.setVisibility(View.GONE);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        DownloadDialogFragment dialog = new DownloadDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("Object", item);
        dialog.setArguments(args);
        dialog.show(fm, "fragment_info");
    }
    /**
     * currentUrl keeps the URL with every "ensembles" removed, while the WebView loads it
     * unchanged; for example a URL ending in /ensembles is stored ending in a slash.
     * onPageFinished replaces currentUrl once the load completes.
     */
    public void openUrl(String url) {
        currentUrl = url;
        currentUrl = currentUrl.replaceAll("ensembles", "");
        webView.loadUrl(url);
    }

    /**
     * A non-null item opens the dialog; a null item or onWebViewRequired shows only the failure
     * toast, while onFailed shows it and also falls back to the in-page player script.
     */
    public void fetchMediaInfo(String html) {
        new VideoLinkFetcher(this.context, new VideoLinkFetcher.Callback() {
            @Override
            public void onWebViewRequired() {
                Toast.makeText(ProfileRecordingFragment.this.context, ProfileRecordingFragment.this.context.getString(R.string.msg_canNotFetched), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResult(DownloadItem item) {
                if (item != null) {
                    showInfo(item);
                } else {
                    Toast.makeText(ProfileRecordingFragment.this.context, ProfileRecordingFragment.this.context.getString(R.string.msg_canNotFetched), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailed() {
                Toast.makeText(ProfileRecordingFragment.this.context, ProfileRecordingFragment.this.context.getString(R.string.msg_canNotFetched), Toast.LENGTH_LONG).show();
                // The script mutes the player, hooks its playing event and clicks the play
                // control; once playback starts it reads the title, one or two artist names, the
                // og:image cover and the media source, marks the source as audio when its
                // extension is m4a or mp3, and calls generateSing.
                webView.loadUrl("javascript:var btnPlay = document.getElementsByClassName('_1oqc74f'); function videoPlayingListener() { var vid = document.getElementById('vjs_video_3_html5_api'); vid.muted = true; vid.onplaying = function () { var title = document.getElementsByClassName('_zlqgep')[0].text; var artistCount = document.getElementsByClassName('_rn6qg6').length; var artist1 = document.getElementsByClassName('_rn6qg6')[0].text; var artist2 = ''; if(artistCount == 2){ artist2 = document.getElementsByClassName('_rn6qg6')[1].text; } var cover = document.head.querySelector('[property=\"og:image\"]').content;   var isVideo = true; var re = /(?:\\.([^.]+))?$/; var ext = re.exec(vid.src)[1]; if(ext === 'm4a' || ext === 'mp3'){ isVideo = false;  } VideoDownloader.generateSing(title,artist1,artist2,cover,vid.src, isVideo); } } videoPlayingListener(); btnPlay[0].click();");
            }
        }).execute(html, currentUrl);
    }

    // a video.m3u8 playlist URL is swapped for its 240_video.ts stream
    public String convertToTsUrl(String url) {
        // For example .../abc/video.m3u8 becomes .../abc/240_video.ts: everything before the first
        // video.m3u8 is kept. Any other URL, mp4 or not, comes back unchanged.
        if (url.contains("video.m3u8"))
            url = url.substring(0, url.indexOf("video.m3u8"))+"240_video.ts";
        else if (url.contains(".mp4"))
            return url;
        return url;
    }

    /**
     * On error only a short toast is shown, and recordingPage keeps its items and its nextOffset,
     * so the next load asks for the same offset again.
     */
    public void loadPage(int offset) {
        progressBar.setVisibility(View.VISIBLE);
        new RecordingLoader().loadFavorites(accountId, offset, new ResultCallback<PerformancePage>() {
            @Override
            public void onResult(PerformancePage page) {
                progressBar.setVisibility(View.GONE);
                // For example, if offset 0 returned a nextOffset of 20, this reply to offset 20
                // adds its items after the first ones and its own nextOffset replaces 20.
                if (recordingPage != null) {
                    recordingPage.setNextOffset(page.getNextOffset());
                    recordingPage.getPerformances().addAll(page.getPerformances());
                } else {
                    recordingPage = page;
                }
                if (adapter == null) {
                    adapter = new PerformanceAdapter(getActivity(), recordingPage.getPerformances());
                    adapter.setListener(new PerformanceAdapter.PerformanceClickListener() {
                        @Override
                        public void onItemClick(int position) {
                            // An ensemble whose web URL ends in "ensembles" opens CollaspActivity
                            // with the item's file name; any other tap joins the web URL, as a
                            // path, to the site's base address and loads it in the WebView.
                            if(recordingPage.getPerformances().get(position).isEnsemble() && recordingPage.getPerformances().get(position).getWebUrl().endsWith("ensembles")){
                                CollaspActivity.start(getActivity(), recordingPage.getPerformances().get(position).getFileName());
                            }
                            else {
                                String url = "https://www.smule.com"+recordingPage.getPerformances().get(position).getWebUrl();
                                openUrl(url);
                            }
                        }
                    });
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.setItems(recordingPage.getPerformances());
                }
            }

            @Override
            public void onError(String message) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getActivity(), getString(R.string.msg_canNotFetched), Toast.LENGTH_SHORT).show();
            }
        });
    }
    // initial WebView scale in percent, fitting a 950px wide page to the screen width
    public int computeScale(){
        Double val;
        // A screen 1080 wide gives (1070 / 950) × 100 ≈ 112.6, which intValue truncates to 112. It
        // reads the field context, so it must run after onAttach.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point size = new Point();
        try {
            display.getSize(size);

        } catch (java.lang.NoSuchMethodError ignore) { // Older device
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        val = new Double(size.x-10);
        val = val/new Double(950);
        val = val*100d;
        return val.intValue();
    }
    /**
     * Needs rootView, so it runs from onCreateView after inflation. JavaScript is on because both
     * injected scripts and the bridge depend on it, and the bridge name must match the
     * VideoDownloader calls in those scripts.
     */
    public void setupWebView() {
        webView = rootView.findViewById(R.id.mrWebview);
        webView.setInitialScale(computeScale());
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccess(true);

        webView.addJavascriptInterface(new ProfileVideoDownloaderBridge(), "VideoDownloader");
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Every progress step, including the last, shows the bar; onPageFinished hides it
                // again.
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                progressBar.setVisibility(View.GONE);
                currentUrl = url;

                Log.e("urlFinish", url);

                // hand the page HTML to the bridge and silence the player
                view.loadUrl(
                        "javascript:window.VideoDownloader.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');" +
                                "var vid = document.getElementById('vjs_video_3_html5_api');" +
                                "vid.pause();" +
                                "vid.muted = true;"
                );
            }
        });

    }

    /**
     * Methods that page script calls through the VideoDownloader name. WebView calls them off the
     * main thread, which is why generateSing posts its view work with runOnUiThread.
     */
    class ProfileVideoDownloaderBridge{
        @JavascriptInterface
        public void generateSing(String title, String artist1, String artist2, String coverImage, String mediaUrl, boolean isVideo) {
            // Converted on the calling thread before posting, since the conversion touches no
            // views.
            String convertedURL = convertToTsUrl(mediaUrl);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    DownloadItem item = new DownloadItem(title, artist1, coverImage, "", convertedURL, isVideo);
                    // The second artist is carried in the item's file path field. The check below
                    // tests that field as well as the title.
                    item.setFilePath(artist2);

                    // A listed title or second artist gets the same toast as a failed fetch, and no
                    // dialog.
                    if(UserWhitelist.isWhitelisted(context,item.getTitle()) || UserWhitelist.isWhitelisted(context,item.getFilePath()))
                    {
                        Toast.makeText(context, context.getString(R.string.msg_canNotFetched), Toast.LENGTH_LONG).show();
                    }else {
                        showInfo(item);
                    }
                }
            });
        }
        @JavascriptInterface
        public void showHTML(String html) {
            // Entry point for the HTML that onPageFinished's script sends.
            fetchMediaInfo(html);
        }
        @JavascriptInterface
        public void downloadAudio(String text, boolean showDialog) {
            // Only logs the text; no download or dialog follows.
            Log.e("sr", text);
        }
        @JavascriptInterface
        public void downloadVideo(String text, boolean showDialog) {
            Log.e("sr", text);
        }
    }
}
