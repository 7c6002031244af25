/*
 * Robolectric tests for the gallery, the player, the tour and the policy screen. gallery() grants
 * read permission, writes each named file into SaveSmuleDown under external storage with its own
 * name as content, and then builds GalleryActivity. press() plays a real down/up touch pair on a
 * grid cell and reads back which file that cell shows. menu() uses it for a long press and picks a
 * context menu entry by title.
 */
package com.fenrevex.savesmuledown;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs every task that falls due,
        // including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static GalleryActivity gallery(String... names) throws Exception {
        // Permission is granted before the activity is built, because the activity reads the
        // folder when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File dir = new File(Environment.getExternalStorageDirectory(), "SaveSmuleDown");
        dir.mkdirs();
        for (String n : names) Files.write(new File(dir, n).toPath(), n.getBytes());
        GalleryActivity a = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // Zero time is enough to run work posted for now, such as filling the list.
        idle(0);
        return a;
    }

    /** Presses cell i for ms, as a finger does; returns the file shown in that cell. */
    private static File press(RecyclerView rv, int i, long ms) {
        View cell = rv.getChildAt(i);
        // getLeft and getTop are relative to the RecyclerView, which matches the coordinates that
        // its dispatchTouchEvent expects.
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The down and up events share the down time t, and the up is stamped after ms of looper
        // time. So 10 ms is a tap, while the long-press timeout plus 50 ms triggers a long press.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(ms);
        rv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(50);
        // The cell's name text, not the index, identifies the file, since the gallery's order is
        // not assumed.
        return new File(Environment.getExternalStorageDirectory(), "SaveSmuleDown/" + ((TextView) cell.findViewById(R.id.fileNameTV)).getText());
    }

    /** Long-presses cell i and picks the context menu entry with that title; returns the cell's file. */
    private static File menu(GalleryActivity a, int i, int title) {
        File f = press(a.findViewById(R.id.recycler_view), i, ViewConfiguration.getLongPressTimeout() + 50);
        ListPopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        ListAdapter items = p.getListView().getAdapter();
        // The menu must have exactly two entries. Only the entry whose title matches is clicked;
        // if none matches, nothing is.
        assertEquals(2, items.getCount());
        for (int j = 0; j < 2; j++)
            if (((MenuItem) items.getItem(j)).getTitle().equals(a.getString(title))) p.performItemClick(j);
        idle(50);
        return f;
    }

    @Test
    public void galleryTapPlaysShareSendsDeleteRemoves() throws Exception {
        // Two files, so two cells; each step below checks whichever file the cell at the index
        // actually shows.
        GalleryActivity a = gallery("1.mp4", "2.mp3");
        RecyclerView rv = a.findViewById(R.id.recycler_view);
        assertEquals(2, rv.getChildCount());
        File f = press(rv, 1, 10);
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player receives the file's absolute path in the "uri" extra.
        assertEquals(f.getAbsolutePath(), play.getStringExtra("uri"));

        f = menu(a, 1, R.string.share);
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Sharing must send a content URI from the app's provider authority, with the file under
        // external/SaveSmuleDown, not a file path.
        assertEquals(Uri.parse("content://com.fenrevex.savesmuledown.provider/external/SaveSmuleDown/" + f.getName()),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        f = menu(a, 1, R.string.delete);
        assertFalse(f.exists());
        assertEquals(1, rv.getChildCount());
        // Deleting while rows remain shows no toast; deleting the last one shows no_videos.
        assertNull(ShadowToast.getTextOfLatestToast());
        f = menu(a, 0, R.string.delete);
        assertFalse(f.exists());
        assertEquals(0, rv.getChildCount());
        assertEquals(a.getString(R.string.no_videos), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void galleryEmptyFolderSaysNoVideos() throws Exception {
        // The folder exists but is empty, and opening the gallery must show the no_videos toast.
        gallery();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_videos), ShadowToast.getTextOfLatestToast());
    }

    private static View audio(String uri) {
        // Every media source reports 1000 ms of duration and no preparation delay, so the player
        // can prepare any path.
        ShadowMediaPlayer.setMediaInfoProvider(d -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class).putExtra("uri", uri);
        return Robolectric.buildActivity(VideoPlayerActivity.class, i).setup().get().findViewById(R.id.audioIV);
    }

    @Test
    public void playerVideoHidesCoverAudioRotatesIt() {
        // A .mp4 path hides the audio cover, while a .mp3 path shows it with an animation running.
        assertEquals(View.GONE, audio("/x/1.mp4").getVisibility());
        View cover = audio("/x/2.mp3");
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertNotNull(cover.getAnimation());
    }

    @Test
    public void tourHasFourPagesAndSkipCloses() {
        Activity a = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
        // The tour pager holds four pages, and skip finishes the activity.
        assertEquals(4, ((ViewPager) a.findViewById(R.id.viewpager)).getAdapter().getCount());
        a.findViewById(R.id.tv_skip).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void policyLoadsBundledPage() throws Exception {
        AppCompatActivity a = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        // The policy comes from the bundled asset, and the toolbar title is the privacy_policy
        // string.
        assertEquals("file:///android_asset/policy.html", shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(a.getString(R.string.privacy_policy), a.getSupportActionBar().getTitle());
        try (InputStream in = a.getAssets().open("policy.html")) {
            // The asset must exist and contain markup.
            assertTrue(new String(in.readAllBytes()).contains("<"));
        }
    }
}
