/*
 * Robolectric tests that drive MainActivity from pasted or shared text through its WebView, the
 * JavaScript bridge registered as VideoDownloader, and the info dialog, down to a file in the
 * app's folder on external storage. Servers.start runs before each test and supplies the page HTML
 * and media addresses the tests use. main() builds a fresh activity with the storage permission
 * granted and drains the main looper. submit() types text, clicks submit and advances the clock by
 * 400 ms. Work that finishes later is awaited by polling with Servers.waitFor rather than by a
 * single idle.
 */
package com.fenrevex.savesmuledown;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.logging.AppLogger;
import com.fenrevex.savesmuledown.download.MainFragment;
import com.fenrevex.savesmuledown.model.DownloadItem;
import com.fenrevex.savesmuledown.utils.VideoLinkFetcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * A recording page address; its path is the one the first test hands to Servers.page.
     */
    static final String REC = "https://www.smule.com/recording/paper-lanterns/1001_7001";
    /**
     * The activity of the running test, set by main() and read by every helper.
     */
    MainActivity a;

    @Before
    public void setUp() throws IOException {
        Servers.start();
    }

    @After
    public void tearDown() {
        // Logging is static state, so it is switched off after every test; otherwise the test that
        // enables it could leave logs behind for the test that expects none.
        AppLogger.setEnabled(false);
    }

    private MainActivity main(Intent i) {
        // Granted before the activity is built so submits and downloads do not stop at a
        // permission request; tests that need a refusal deny it afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        // Runs everything posted during setup so the views are in place before the test looks them
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private void submit(String text) {
        ((EditText) a.findViewById(R.id.inputUrlET)).setText(text);
        a.findViewById(R.id.submitBTN).performClick();
        // Advances the paused main looper's clock by 400 ms, running the posted and delayed work
        // that falls in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private String snack() {
        // Found by Material's own snackbar id; null when no snackbar is on screen.
        TextView t = a.findViewById(com.google.android.material.R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    private String loaded() {
        // The last URL loaded into the WebView, or null if nothing was loaded.
        return shadowOf((WebView) a.findViewById(R.id.mWebview)).getLastLoadedUrl();
    }

    /**
     * Submits the recording link, then returns the object registered on the WebView as
     * VideoDownloader, so tests can call showHTML and generateSing the way page script would.
     */
    private MainFragment.JsBridge open() {
        main(null);
        submit(REC);
        return (MainFragment.JsBridge) shadowOf((WebView) a.findViewById(R.id.mWebview)).getJavascriptInterface("VideoDownloader");
    }

    private Fragment info() {
        // The dialog fragment added under the tag fragment_info, or null once it is removed.
        return a.getSupportFragmentManager().findFragmentByTag("fragment_info");
    }

    private View dialog() throws InterruptedException {
        // Waits for both the fragment and its view, because the dialog appears only after the page
        // has been parsed.
        Servers.waitFor(() -> info() != null && info().getView() != null);
        return info().getView();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private File folder() {
        // The folder named by the folderName string, under external storage.
        return new File(Environment.getExternalStorageDirectory(), a.getString(R.string.folderName));
    }

    @Test
    public void recordingLinkLoadsAndPageOpensDialog() throws Exception {
        // The submitted link must be loaded unchanged before the page HTML is handed back through
        // the bridge.
        MainFragment.JsBridge b = open();
        assertEquals(REC, loaded());
        b.showHTML(Servers.page("/recording/paper-lanterns/1001_7001"));
        View d = dialog();
        // The handle is the same value fetcherReadsOpenGraphTags reads as getName from the page's
        // description tag.
        assertEquals("mira_sings", text(d, R.id.nameTV));
        assertEquals("Paper Lanterns", text(d, R.id.songNameTV));
    }

    @Test
    public void inputRules() {
        // Each case gets a fresh activity so an earlier snackbar cannot satisfy a later check.
        main(null);
        submit("");
        assertEquals(a.getString(R.string.stringCheck), snack());
        main(null);
        submit("see my song at example.org");
        assertEquals(a.getString(R.string.notValidURL), snack());
        main(null);
        // With no active network, the offline message is expected and nothing may be loaded.
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        submit(REC);
        assertEquals(a.getString(R.string.noInternet), snack());
        assertNull(loaded());
        main(null);
        // With the permission denied, submitting must request it and stop before loading.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        submit(REC);
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertNull(loaded());
    }

    @Test
    public void shortLinkIsFollowed() throws Exception {
        // URL.setURLStreamHandlerFactory can be set only once per JVM and throws an Error on later
        // calls; the empty catch swallows that Error, so the first handler installed stays in
        // force. That handler serves only the short-link host, fails every other https host with
        // an IOException, and on connect points the connection at the recording address with an
        // empty body, as a redirect would.
        try {
            URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    if (!"link.smule.com".equals(u.getHost())) throw new IOException("no outside address: " + u);
                    return new URLConnection(u) {
                        @Override
                        public void connect() throws IOException {
                            // URLConnection.getURL returns this field, so anyone reading it after
                            // connect sees the recording address.
                            url = new URL(REC);
                        }

                        @Override
                        public InputStream getInputStream() {
                            return new ByteArrayInputStream(new byte[0]);
                        }
                    };
                }
            });
        } catch (Error alreadySet) {
        }
        main(null);
        // The short link is embedded in other text, so it has to be found inside the input.
        submit("Listen: https://link.smule.com/xYz12");
        // Polls until the WebView has loaded the recording address that the short link led to.
        Servers.waitFor(() -> REC.equals(loaded()));
    }

    @Test
    public void sharedTextFillsField() {
        // A shared plain-text intent at launch must fill the input with the whole text, prefix
        // included.
        main(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Hear me " + REC));
        assertEquals("Hear me " + REC, ((EditText) a.findViewById(R.id.inputUrlET)).getText().toString());
    }

    @Test
    public void dialogDownloadsPlaysZoomsAndCancelsWithLogging() throws Exception {
        // Logging is on for this test only; tearDown turns it off again.
        AppLogger.setEnabled(true);
        open().showHTML(Servers.page("/recording/salt-on-the-wind/1002_7002"));
        View d = dialog();
        assertEquals("mira_sings", text(d, R.id.nameTV));
        assertEquals("Salt on the Wind", text(d, R.id.songNameTV));
        View play = d.findViewById(R.id.playBTN);
        d.findViewById(R.id.downloadBTN).performClick();
        // The play button becoming visible marks the end of the download.
        Servers.waitFor(() -> play.getVisibility() == View.VISIBLE);
        File[] files = folder().listFiles();
        assertEquals(1, files.length);
        // The saved name is digits plus .mp3, even though the media address ends in .m4a.
        assertTrue(files[0].getName().matches("\\d+\\.mp3"));
        String media = Servers.smule.url() + "/media/1002_7002.m4a";
        byte[] bytes;
        // Reads the same media directly so it can be compared byte for byte with the saved file.
        try (InputStream in = new URL(media).openStream()) {
            bytes = in.readAllBytes();
        }
        assertEquals(30000, bytes.length);
        assertArrayEquals(bytes, Files.readAllBytes(files[0].toPath()));
        // With logging on, entries must appear under the download manager's tag.
        assertFalse(ShadowLog.getLogsForTag("ThinDownloadManager").isEmpty());

        play.performClick();
        // getNextStartedActivity removes the intent it returns, so the next call sees the zoom
        // screen's intent.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), i.getComponent().getClassName());
        // The player receives the media address, not the path of the saved file.
        assertEquals(media, i.getStringExtra("uri"));
        d.findViewById(R.id.userProfilePic).performClick();
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(ZoomImageActivity.class.getName(), i.getComponent().getClassName());
        // The cover address goes in u_img, the extra that ZoomImageActivity reads.
        assertEquals(Servers.smule.url() + "/cover/1002_7002.jpg", i.getStringExtra("u_img"));
        // Cancelling must dismiss the dialog once the looper has run.
        d.findViewById(R.id.cancelBTN).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(info());
    }

    @Test
    public void closingTheDialogLetsTheDownloadFinish() throws Exception {
        open().showHTML(Servers.page("/recording/copper-sky/1003_7003"));
        // Cancels right after the download starts; the download must go on without the dialog.
        dialog().findViewById(R.id.downloadBTN).performClick();
        info().getView().findViewById(R.id.cancelBTN).performClick();
        a.getSupportFragmentManager().beginTransaction().remove(info()).commitNow(); // the dismissal ends before any news of the download
        assertNull(info());
        // Completion is detected through the media-scanner broadcast, since no dialog view is left
        // to watch.
        Servers.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())));
        // This recording's media is 36000 bytes, so the saved file must be complete.
        assertEquals(36000, folder().listFiles()[0].length());
    }

    @Test
    public void missingPermissionOrHttpErrorShowsDownloadAgainAndLogsNothingWhenDisabled() throws Exception {
        // Skips page parsing by calling the bridge directly with a media address whose download,
        // going by the test's name, is expected to fail.
        open().generateSing("Song", "singer", "", "", Servers.smule.url() + "/media/9999_0000.mp4", true);
        View d = dialog(), download = d.findViewById(R.id.downloadBTN);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // Denied: the click must request the permission and leave the button visible.
        download.performClick();
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertEquals(View.VISIBLE, download.getVisibility());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        download.performClick();
        // Granted: the button hides while downloading and comes back after the failure, with no
        // file left behind.
        assertEquals(View.GONE, download.getVisibility());
        Servers.waitFor(() -> download.getVisibility() == View.VISIBLE);
        assertEquals(0, folder().listFiles().length);
        // Logging stays off here, so nothing may appear under the download manager's tag.
        assertTrue(ShadowLog.getLogsForTag("ThinDownloadManager").isEmpty());
    }

    @Test
    public void whitelistedTitleOrSecondArtistIsRefused() throws Exception {
        MainFragment.JsBridge b = open();
        String msg = a.getString(R.string.msg_canNotFetched);
        // Going by the test's name, this title is on the whitelist and must produce the refusal
        // toast.
        b.generateSing("Blocked Example Song", "mira_sings", "", "", "", true);
        assertEquals(msg, ShadowToast.getTextOfLatestToast());
        // A second artist on the whitelist is refused too, which gives the second toast and no
        // dialog.
        b.generateSing("Copper Sky", "mira_sings", "nobody_example_singer", "", "", true);
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(info());
        // With an allowed second artist, the dialog opens and shows the title.
        b.generateSing("Copper Sky", "mira_sings", "teo.voice", "", "https://127.0.0.1/hls/1003_7003/master.m3u8", true);
        assertEquals("Copper Sky", text(dialog(), R.id.songNameTV));
    }

    @Test
    public void fetcherReadsOpenGraphTags() throws Exception {
        // Runs VideoLinkFetcher on the page directly, without the activity.
        DownloadItem v = (DownloadItem) fetch(Servers.page("/recording/copper-sky/1003_7003"));
        assertTrue(v.isVideo());
        assertEquals("Copper Sky", v.getTitle());
        assertEquals("mira_sings", v.getName());
        assertEquals(Servers.smule.url() + "/cover/1003_7003.jpg", v.getThumbnailUrl());
        assertEquals(Servers.smule.url() + "/media/1003_7003.mp4", v.getUrlSong());
        // This page's media is audio, so isVideo is false.
        assertFalse(((DownloadItem) fetch(Servers.page("/recording/little-harbor/1004_7004"))).isVideo());
        // A page with neither a video nor an audio tag ends in onFailed.
        assertEquals("failed", fetch(Servers.page("/mira_sings")));
        // Whitespace alone counts as blank, so onWebViewRequired runs.
        assertEquals("webview", fetch(" "));
        // An empty page sent through the bridge must end in the cannot-fetch toast.
        open().showHTML("");
        Servers.waitFor(() -> a.getString(R.string.msg_canNotFetched).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static Object fetch(String html) throws InterruptedException {
        // A one-element array lets the anonymous callback store its result, because captured
        // locals must be effectively final.
        Object[] r = {null};
        new VideoLinkFetcher(RuntimeEnvironment.getApplication(), new VideoLinkFetcher.Callback() {
            public void onWebViewRequired() {
                r[0] = "webview";
            }

            public void onResult(DownloadItem item) {
                r[0] = item;
            }

            public void onFailed() {
                r[0] = "failed";
            }
        }).execute(html);
        // The callback arrives after execute returns, so the result is polled for.
        Servers.waitFor(() -> r[0] != null);
        return r[0];
    }
}
