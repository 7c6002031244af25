/*
 * Robolectric tests for adding and removing singers on the main screen, the profile's recordings
 * and favorites tabs, the duets screen, RecordingLoader's pages and errors, and FavoritesDbHelper.
 * setUp calls Servers.start so that the loader's web address points at the local server. Because
 * results arrive in the background, tests poll with Servers.waitFor, and row() forces a layout
 * before reading a row. settle() runs the looper for about half a second of real time, to show
 * that no further result or toast arrives.
 */
package com.fenrevex.savesmuledown;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrevex.savesmuledown.database.FavoritesDbHelper;
import com.fenrevex.savesmuledown.download.ProfileRecordingFragment;
import com.fenrevex.savesmuledown.download.RecordingFragment;
import com.fenrevex.savesmuledown.download.UserAddedFragment;
import com.fenrevex.savesmuledown.model.PerformancePage;
import com.fenrevex.savesmuledown.model.Singer;
import com.fenrevex.savesmuledown.network.RecordingLoader;
import com.fenrevex.savesmuledown.network.ResultCallback;
import com.fenrevex.savesmuledown.utils.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.ArrayList;
import java.util.stream.Collectors;

/** Singers, profile and duets, and the loader, paging and database rules under them. */
@RunWith(RobolectricTestRunner.class)
public class SingersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Pages opened in a WebView are expected at this address even though the data comes from the
     * local server.
     */
    private static final String SITE = "https://www.smule.com";
    /**
     * The convertToTsUrl and rewriteVideoUrl checks expect this address back unchanged.
     */
    private static final String HLS = "https://127.0.0.1/hls/1001_7001/master.m3u8";

    @Before
    public void setUp() throws Exception {
        Servers.start();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the looper for half a second of real time, for work that must not happen. */
    private static void settle() throws InterruptedException {
        // Each round idles 20 ms of looper time and then sleeps 20 ms of real time; 25 rounds make
        // about 0.5 s of each.
        for (int i = 0; i < 25; i++, Thread.sleep(20)) idle(20);
    }

    private <T extends Activity> T open(Class<T> c, String name) {
        // The singer or duet key goes in the "name" extra, which every screen here reads.
        return Robolectric.buildActivity(c, new Intent(app, c).putExtra("name", name)).setup().get();
    }

    private static <F> F frag(FragmentActivity a, Class<F> c) {
        // Returns the first fragment of that class, or null, which makes callers throw when they
        // use it.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (c.isInstance(f)) return c.cast(f);
        return null;
    }

    /** Scrolls to row i, lays the list out and returns the row. */
    private static View row(RecyclerView rv, int i) {
        rv.scrollToPosition(i);
        // Measuring with unspecified specs and then laying out 1000 by 3000 makes the list bind
        // the rows around i. Without that, findViewHolderForAdapterPosition would give null.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 3000);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(RecyclerView rv, int i, int id) {
        return ((TextView) row(rv, i).findViewById(id)).getText().toString();
    }

    private static int count(RecyclerView rv) {
        // The adapter can be absent until the first result arrives, and counting it as 0 keeps
        // polling going.
        return rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
    }

    /** Scrolls to the end until the list holds n rows. */
    private static void scrollTo(RecyclerView rv, int n) throws InterruptedException {
        // Each poll scrolls to the current last row and then checks for exactly n rows; if the
        // count passes n, the wait times out.
        Servers.waitFor(() -> {
            if (count(rv) > 0) rv.scrollToPosition(count(rv) - 1);
            return count(rv) == n;
        });
    }

    private static View submit(MainActivity a, String name) {
        View t = frag(a, UserAddedFragment.class).getView();
        EditText e = t.findViewById(R.id.inputUrlET);
        e.setText(name); // no view has the activity's focus
        t.findViewById(R.id.submitBTN).performClick();
        // 300 ms of looper time runs the submit's posted work.
        idle(300);
        return t;
    }

    private static Intent started(Activity a, Class<?> c) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Destroys the fragment's view and makes it anew, as a back stack does; returns its list. */
    private static RecyclerView reattach(Fragment f, int list) {
        // Both commitNow calls run at once, so the old view is destroyed and a new one is built
        // before the list is read.
        f.getParentFragmentManager().beginTransaction().detach(f).commitNow();
        f.getParentFragmentManager().beginTransaction().attach(f).commitNow();
        return f.getView().findViewById(list);
    }

    private FavoritesDbHelper db() {
        // Each call opens a new helper on the same "favorite" database, version 1, so it sees the
        // rows that the app wrote.
        return new FavoritesDbHelper(app, "favorite", null, 1);
    }

    @Test
    public void singersAreAddedListedOpenedAndRemoved() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView r1 = frag(c.get(), UserAddedFragment.class).getView().findViewById(R.id.recycler_view_user);
        submit(c.get(), "teo.voice");
        Servers.waitFor(() -> count(r1) == 1);
        // After the activity is recreated, the list reloads with the first singer, so the second
        // submit brings the count to 2.
        MainActivity a = c.recreate().get();
        RecyclerView rv = reattach(frag(a, UserAddedFragment.class), R.id.recycler_view_user);
        submit(a, "mira_sings");
        Servers.waitFor(() -> count(rv) == 2);
        // The newest singer is listed first, while the database (see the last test) loads in
        // insert order, so its first row is teo.voice.
        assertEquals("mira_sings", text(rv, 0, R.id.handleTV));
        assertEquals("https://127.0.0.1/pic/teo.voice.jpg", db().loadAll().get(0).getPicUrl());
        row(rv, 0).performClick();
        // Tapping a row opens that singer's profile by name.
        assertEquals("mira_sings", started(a, ProfileActivity.class).getStringExtra("name"));
        row(rv, 0).findViewById(R.id.removeBTN).performClick();
        assertEquals(app.getString(R.string.deletedUser), ShadowToast.getTextOfLatestToast());
        // Removing the top row leaves only the older singer, with a deletedUser toast.
        assertEquals(1, count(rv));
        assertEquals("teo.voice", text(rv, 0, R.id.handleTV));
    }

    @Test
    public void singerInputNeedsPermissionThenNetwork() throws Exception {
        // With permission denied, submit asks for WRITE_EXTERNAL_STORAGE and the progress bar
        // stays hidden.
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View t = submit(a, "teo.voice");
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertEquals(View.GONE, t.findViewById(R.id.progressBar).getVisibility());
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // With permission granted but no network, the noInternet snackbar shows, and after
        // settling nothing has been saved.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        submit(a, "teo.voice");
        idle(100);
        TextView bar = a.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(app.getString(R.string.noInternet), bar.getText().toString());
        settle();
        assertTrue(db().loadAll().isEmpty());
    }

    @Test
    public void profileTabsListRecordingsAndFavoritesAndOpenThem() throws Exception {
        // The activity is set up and then recreated, so the fragments are looked up on the new
        // instance.
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class, new Intent(app, ProfileActivity.class)
                .putExtra("name", "mira_sings")).setup().recreate().get();
        RecordingFragment rf = frag(a, RecordingFragment.class);
        ProfileRecordingFragment pf = frag(a, ProfileRecordingFragment.class);
        // Both tabs load on their own, and the wait ends only when each has rows.
        Servers.waitFor(() -> count(rf.recyclerView) > 0 && count(pf.recyclerView) > 0);
        RecyclerView rec = reattach(rf, R.id.recycler_view_recording), fav = reattach(pf, R.id.recycler_view_recording);
        assertEquals(HLS, rf.convertToTsUrl(HLS));
        assertEquals("Salt on the Wind", text(rec, 1, R.id.titleTV));
        assertEquals("lark_and_pine", text(fav, 0, R.id.singerTV));
        // Row 1 opens its recording page in the fragment's WebView, but row 0 starts the duets
        // screen with the recording's key.
        row(rec, 1).performClick();
        assertEquals(SITE + "/recording/salt-on-the-wind/1002_7002", shadowOf((WebView) rf.getView().findViewById(R.id.mrWebview)).getLastLoadedUrl());
        row(rec, 0).performClick();
        assertEquals("1001_7001", started(a, CollaspActivity.class).getStringExtra("name"));
    }

    @Test
    public void scrollingAppendsPagesUntilNextOffsetIsMinusOne() throws Exception {
        RecordingFragment f = frag(open(ProfileActivity.class, "mira_sings"), RecordingFragment.class);
        RecyclerView rv = f.recyclerView;
        // Two pages fill the list: the first brings 4 rows and sets nextOffset to 4, and the
        // second brings 2 more and sets it to -1.
        scrollTo(rv, 6);
        assertEquals(-1, f.recordingPage.getNextOffset());
        assertEquals(6, f.recordingPage.getPerformances().size());
        assertEquals("Paper Lanterns", text(rv, 0, R.id.titleTV));
        assertEquals("Midnight Tram", text(rv, 5, R.id.titleTV));
        row(rv, 0);
        row(rv, 5);
        // Laying out both ends and settling must add no row and show no toast, so -1 stops any
        // further load.
        settle();
        assertEquals(6, count(rv));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void duetsArePagedOpenTheDialogAndHomeFinishes() throws Exception {
        CollaspActivity a = open(CollaspActivity.class, "1001_7001");
        RecyclerView rv = a.findViewById(R.id.recycler_view_recording);
        scrollTo(rv, 6);
        // The duets screen is paged the same way, to 6 rows.
        assertEquals(HLS, a.rewriteVideoUrl(HLS));
        row(rv, 0).performClick();
        WebView w = a.findViewById(R.id.mcWebview);
        String url = shadowOf(w).getLastLoadedUrl();
        assertEquals(SITE + "/recording/paper-lanterns/2001_8001", url);
        ((CollaspActivity.JsBridge) shadowOf(w).getJavascriptInterface("VideoDownloader")).showHTML(Servers.page(url.substring(SITE.length())));
        Servers.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("fragment_info") != null);
        // The toolbar's home item finishes the screen.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
    }

    @Test
    public void loaderGivesPagesAndReportsErrorStatusAndTransportFailure() throws Exception {
        List<Object> got = new ArrayList<>();
        // Records each error message or page in arrival order, so its size counts callbacks.
        ResultCallback<PerformancePage> cb = new ResultCallback<PerformancePage>() {
            public void onError(String m) { got.add(m); }
            public void onResult(PerformancePage p) { got.add(p); }
        };
        new RecordingLoader().loadPerformances("mira_sings", 0, cb);
        Servers.waitFor(() -> got.size() == 1);
        new RecordingLoader().loadPerformances("nobody", 0, cb);
        new RecordingLoader().loadFavorites("nobody", 0, cb);
        new RecordingLoader().loadDuets("0000_0000", 0, cb);
        Servers.waitFor(() -> got.size() == 4);
        // An unknown singer, unknown favorites and unknown duets each report the same "Can not
        // load recordings" message.
        assertEquals(List.of("Can not load recordings"), got.subList(1, 4).stream().distinct().collect(Collectors.toList()));
        PerformancePage p = (PerformancePage) got.get(0);
        assertEquals(4, p.getPerformances().size());
        assertEquals("1001_7001", p.getPerformances().get(0).getFileName());
        // The first page holds 4 performances, and its next offset, 4, is where the following page
        // starts.
        assertEquals(4, p.getNextOffset());
        // Binding port 0 gets a free port, and closing it right away leaves nothing listening, so
        // the request fails to connect.
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        s.close();
        AppConfig.smuleWebUrl = "http://127.0.0.1:" + s.getLocalPort();
        try {
            new RecordingLoader().loadDuets("1001_7001", 0, cb);
            Servers.waitFor(() -> got.size() == 5);
        } finally {
            // Restores the real address even if the wait fails, so later tests are not affected.
            Servers.start();
        }
        assertEquals("Can not load recordings", got.get(4));
        settle();
        // A further settle must bring no second callback for the failed load.
        assertEquals(5, got.size());
    }

    @Test
    public void dbLoadsInInsertOrderKeepsOneRowPerNameAndDeletesIt() {
        FavoritesDbHelper d = db();
        d.insert(new Singer("a", "pa", 0));
        d.insert(new Singer("b", "pb", 0));
        // A second insert for "a" leaves one row for that name, with the new picture, and that row
        // now loads after "b".
        d.insert(new Singer("a", "pa2", 0));
        assertEquals("b pb,a pa2", rows(d));
        d.deleteByName("a");
        assertEquals("b pb", rows(d));
    }

    private static String rows(FavoritesDbHelper d) {
        // Joins each row as "handle picUrl" with commas, in the order loadAll returns.
        return d.loadAll().stream().map(s -> s.getHandle() + " " + s.getPicUrl()).collect(Collectors.joining(","));
    }
}
