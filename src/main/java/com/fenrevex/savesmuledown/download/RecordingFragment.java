/*
 * Lists the recordings that RecordingLoader.loadPerformances returns for accountId, page by page,
 * and turns a tapped one into a download dialog. Each response is merged into one growing
 * PerformancePage behind a single adapter, and scrolling requests the next offset until it reads
 * -1. A tap opens CollaspActivity for an ensemble entry; otherwise the recording's page loads in
 * the WebView, whose finished-page script sends the HTML through the VideoDownloader bridge to
 * VideoLinkFetcher. When that fetch fails, a second script plays the media and calls generateSing
 * with what it reads from the page, and that path builds the DownloadItem itself.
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

public class RecordingFragment extends Fragment {

    private RecyclerView.LayoutManager layoutManager;
    private EndlessScrollListener scrollListener;
    /**
     * Holds every item loaded so far: the first response becomes this page, later ones are
     * appended to its list and replace its next offset.
     */
    public PerformancePage recordingPage;
    public RecyclerView recyclerView;
    /**
     * Created on the first successful load over recordingPage's list; later loads pass the same
     * list through setItems.
     */
    public PerformanceAdapter adapter;
    /**
     * Sent to VideoLinkFetcher with the HTML; each finished WebView load overwrites it.
     */
    protected String currentUrl;
    protected WebView webView;
    protected View rootView;
    private ProgressBar progressBar;
    public Context context;
    /**
     * onAttach replaces it from the arguments bundle, so the value stored there is the one loads
     * use.
     */
    public String accountId = "";

    @Override
    public void onPause() {
        // Hides the bar on each pause even if a request is still running; a later progress
        // callback shows it again.
        progressBar.setVisibility(View.GONE);
        super.onPause();
    }

    public RecordingFragment() {
    }

    /**
     * The account is stored in the arguments bundle too, because onAttach reads it back from
     * there.
     */
    public RecordingFragment(Context context, String accountId) {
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
        rootView = inflater.inflate(R.layout.fragment_recording, container, false);
        // setupWebView only installs the WebView and its clients here; their callbacks read
        // progressBar later, after the next line has set it.
        setupWebView();
        progressBar = rootView.findViewById(R.id.progressBar);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recycler_view_recording);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The page argument is not used: each request starts at the offset the last response
        // returned, and -1 stops further requests.
        scrollListener = new EndlessScrollListener(getActivity(), (LinearLayoutManager) layoutManager) {
            @Override
            public void onLoadMore(int page) {
                if (recordingPage != null && recordingPage.getNextOffset() != -1) {
                    loadPage(recordingPage.getNextOffset());
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        // A fragment that already holds pages keeps them instead of restarting at offset 0, and a
        // recreated list gets their adapter back.
        if (recordingPage == null) {
            loadPage(0);
        } else {
            recyclerView.setAdapter(adapter);
        }
    }
    /**
     * The item goes to DownloadDialogFragment as a Serializable under the key "Object"; showing it
     * needs the fragment attached to an activity.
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
     * currentUrl is stored with every "ensembles" removed while the WebView loads the unchanged
     * URL, so a URL ending in /ensembles is kept ending in a slash until onPageFinished replaces
     * it.
     */
    public void openUrl(String url) {
        currentUrl = url;
        currentUrl = currentUrl.replaceAll("ensembles", "");
        webView.loadUrl(url);
    }

    /**
     * A non-null item opens the dialog; a null item or onWebViewRequired only shows the failure
     * toast, and onFailed shows it and then tries the player script.
     */
    public void fetchMediaInfo(String html) {
        new VideoLinkFetcher(this.context, new VideoLinkFetcher.Callback() {
            @Override
            public void onWebViewRequired() {
                Toast.makeText(RecordingFragment.this.context, RecordingFragment.this.context.getString(R.string.msg_canNotFetched), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResult(DownloadItem item) {
                if (item != null) {
                    showInfo(item);
                } else {
                    Toast.makeText(RecordingFragment.this.context, RecordingFragment.this.context.getString(R.string.msg_canNotFetched), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailed() {
                Toast.makeText(RecordingFragment.this.context, RecordingFragment.this.context.getString(R.string.msg_canNotFetched), Toast.LENGTH_LONG).show();
                // The script mutes the player, hooks its playing event and clicks play; when
                // playback starts it reads the title, one or two artists, the og:image cover and
                // the media source, treats an m4a or mp3 extension as audio, and calls
                // generateSing.
                webView.loadUrl("javascript:var btnPlay = document.getElementsByClassName('_1oqc74f'); function videoPlayingListener() { var vid = document.getElementById('vjs_video_3_html5_api'); vid.muted = true; vid.onplaying = function () { var title = document.getElementsByClassName('_zlqgep')[0].text; var artistCount = document.getElementsByClassName('_rn6qg6').length; var artist1 = document.getElementsByClassName('_rn6qg6')[0].text; var artist2 = ''; if(artistCount == 2){ artist2 = document.getElementsByClassName('_rn6qg6')[1].text; } var cover = document.head.querySelector('[property=\"og:image\"]').content;   var isVideo = true; var re = /(?:\\.([^.]+))?$/; var ext = re.exec(vid.src)[1]; if(ext === 'm4a' || ext === 'mp3'){ isVideo = false;  } VideoDownloader.generateSing(title,artist1,artist2,cover,vid.src, isVideo); } } videoPlayingListener(); btnPlay[0].click();");
            }
        }).execute(html, currentUrl);
    }

    // a video.m3u8 playlist URL is swapped for its 240_video.ts stream
    public String convertToTsUrl(String url) {
        // For example .../abc/video.m3u8 becomes .../abc/240_video.ts, keeping everything before
        // the first video.m3u8. Every other URL, mp4 or not, is returned as it came.
        if (url.contains("video.m3u8"))
            url = url.substring(0, url.indexOf("video.m3u8"))+"240_video.ts";
        else if (url.contains(".mp4"))
            return url;
        return url;
    }

    /**
     * On error only a short toast appears; recordingPage and its next offset stay as they were, so
     * the next load retries that offset.
     */
    public void loadPage(int offset) {
        progressBar.setVisibility(View.VISIBLE);

        new RecordingLoader().loadPerformances(accountId, offset, new ResultCallback<PerformancePage>() {
            @Override
            public void onResult(PerformancePage page) {
                progressBar.setVisibility(View.GONE);
                // For example, with nextOffset 20 after the first page, the reply for offset 20 is
                // appended after the existing items and its own nextOffset replaces 20.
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
                            // The bar is shown at tap time; for the WebView path onPageFinished
                            // hides it, while the ensemble path does not hide it here.
                            progressBar.setVisibility(View.VISIBLE);
                            // Only an ensemble whose web URL ends in "ensembles" opens
                            // CollaspActivity with the file name; other items have their web URL
                            // joined to the site's base address and loaded in the WebView.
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
                Toast.makeText(getActivity(), R.string.msg_canNotFetched, Toast.LENGTH_SHORT).show();
            }
        });
    }
    // initial WebView scale in percent, fitting a 950px wide page to the screen width
    public int computeScale(){
        // A screen 720 wide gives (710 / 950) × 100 ≈ 74.7, truncated to 74. It reads the field
        // context, so it must run after onAttach.
        Double val;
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
     * Runs from onCreateView once rootView exists. JavaScript is enabled for the injected scripts
     * and the bridge, whose registered name must match the VideoDownloader calls in those scripts.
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

        webView.addJavascriptInterface(new VideoDownloaderBridge(), "VideoDownloader");
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Each progress step, including the last, shows the bar, and onPageFinished hides
                // it again.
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
     * Called from page script through the VideoDownloader name on a thread other than the main
     * one, so generateSing moves its view work onto the UI thread.
     */
    class VideoDownloaderBridge {
        @JavascriptInterface
        public void generateSing(String title, String artist1, String artist2, String coverImage, String mediaUrl, boolean isVideo) {
            // Converted before posting, since the conversion touches no views.
            String convertedURL = convertToTsUrl(mediaUrl);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    DownloadItem item = new DownloadItem(title, artist1, coverImage, "", convertedURL, isVideo);
                    // The second artist rides in the file path field. The check below tests it
                    // alongside the title.
                    item.setFilePath(artist2);
                    // A listed title or second artist gets the failed-fetch toast instead of the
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
            // Receives the HTML that onPageFinished's script sends.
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
