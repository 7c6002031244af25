/*
 * Robolectric tests that drive the splash and main screens: the splash's timed and ad-driven
 * hand-off, the drawer entries, the language dialog, the launch-app menu item and the exit
 * dialog's app list. Before each test, setUp calls Servers.start, which points the app's address
 * settings at the local servers. The helpers nav, drawer, drawerOpen and install all read the
 * field a, so a test must set it first, through main() or by building the activity itself. main()
 * also empties the queue of started activities, so later getNextStartedActivity calls see only
 * intents that the test's own actions caused.
 */
package com.fenrevex.savesmuledown;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrevex.savesmuledown.model2.UserEntry;
import com.fenrevex.savesmuledown.sheets.SheetsClient;
import com.fenrevex.savesmuledown.utils.AppConfig;
import com.fenrevex.savesmuledown.utils.ListPreferences;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The activity under test. Every helper reads it, so it is null until main() or a test assigns
     * it.
     */
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        // This runs before every test because exitDialogShowsStoredThenSheetAppsAndRates changes
        // SheetsClient.baseUrl, and start resets it; the servers themselves are only launched the
        // first time.
        Servers.start();
    }

    private MainActivity main() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (shadowOf(a).getNextStartedActivity() != null) ;
        return a;
    }

    private Intent nav(int id) {
        NavigationView nv = a.findViewById(R.id.nav_view);
        // Calls the selection handler directly instead of tapping the drawer. It returns the next
        // started intent, or null when the item opens nothing, as home and the language item do.
        a.onNavigationItemSelected(nv.getMenu().findItem(id));
        return shadowOf(a).getNextStartedActivity();
    }

    private DrawerLayout drawer() {
        return a.findViewById(R.id.drawer_layout);
    }

    private boolean drawerOpen() {
        // Advancing one second of looper time lets a close animation run; computeScroll pushes the
        // drawer's settling step and idle then runs anything it posted, before the state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer().computeScroll();
        idle();
        return drawer().isDrawerOpen(GravityCompat.START);
    }

    /**
     * Registers a package that has one activity, pkg + ".Main", answering the given filter, so
     * that intent resolution in later calls can find it.
     */
    private ComponentName install(String pkg, IntentFilter f) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        shadowOf(a.getPackageManager()).installPackage(info);
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(c, f);
        return c;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void splashOpensMainScreen() {
        // The clock is read before the splash is built, so the first idle stops at 1990 ms after
        // this point. For example, if building took 30 ms, it idles 1960 ms. Nothing may start by
        // then, and MainActivity must start within the next 100 ms, which pins the delay near 2 s.
        long t = SystemClock.uptimeMillis();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(t + 1990 - SystemClock.uptimeMillis()));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The main screen is built from the splash's own intent, which checks that this intent
        // opens a working screen.
        a = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(a.findViewById(R.id.toolbar).isShown());
        assertNotNull(a.getSupportActionBar());
        assertNotNull(drawer());
        TabLayout tabs = a.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Download", tabs.getTabAt(0).getText());
        assertEquals("User", tabs.getTabAt(1).getText());
        assertEquals(View.VISIBLE, a.adView.getVisibility());
    }

    /** The listener that the splash gave the ads stand-in, to play the ad's callbacks. */
    private static AdListener adListener(Activity splash) throws Exception {
        // Both fields are private and are read by name, so renaming either one makes
        // getDeclaredField throw NoSuchFieldException.
        Field ad = SplashActivity.class.getDeclaredField("interstitialAd"), l = InterstitialAd.class.getDeclaredField("listener");
        ad.setAccessible(true);
        l.setAccessible(true);
        return (AdListener) l.get(ad.get(splash));
    }

    @Test
    public void splashOpensMainScreenOnceAfterTheAdFailsOrCloses() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A load failure must start the main screen at once, with no wait for the timer.
        adListener(splash).onAdFailedToLoad(2);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // Three more seconds must start nothing, so the timed start may not fire a second time
        // after a failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(splash).getNextStartedActivity());
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Once the ad has loaded, the timer alone must not leave the splash; only onAdClosed
        // starts the main screen.
        adListener(splash).onAdLoaded();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(splash).getNextStartedActivity());
        adListener(splash).onAdClosed();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerItemsStartTheirScreens() throws Exception {
        main();
        // The drawer opens without animation, so it is open at once for the first nav call.
        drawer().openDrawer(GravityCompat.START, false);
        assertNull(nav(R.id.nav_home));
        assertFalse(drawerOpen());
        assertEquals(IntroductionActivity.class.getName(), nav(R.id.nav_howToUse).getComponent().getClassName());
        assertEquals(GalleryActivity.class.getName(), nav(R.id.nav_myGallery).getComponent().getClassName());
        assertEquals(PolicyActivity.class.getName(), nav(R.id.nav_policy).getComponent().getClassName());
        Intent share = nav(R.id.nav_share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com/store/apps/details?id=" + a.getPackageName()));
        // Until checkActivities is on, every intent is recorded, so the market: link is seen
        // first.
        assertEquals("market://details?id=" + a.getPackageName(), nav(R.id.nav_rate_us).getDataString());
        Intent more = nav(R.id.nav_more_apps);
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals(AppConfig.developerUrl(), more.getDataString());
        // From here, starting an intent that no installed activity matches throws, as on a device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        // Only an https VIEW handler exists, so the market link fails and rate-us must fall back
        // to the web store address.
        install("org.example.browser", web);
        assertEquals("https://play.google.com/store/apps/details?id=" + a.getPackageName(), nav(R.id.nav_rate_us).getDataString());
    }

    @Test
    public void languageDialogSwitchesToSpanishAndRestarts() {
        main();
        // The language entry starts no activity; it shows a dialog.
        assertNull(nav(R.id.nav_lag));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        String[] names = {"English", "Español", "Português", "Bahasa Indonesia"};
        int[] ids = {R.id.pointEnglish, R.id.pointSpanish, R.id.pointPortuguese, R.id.pointIndonesian};
        // Each radio button names its language in that language.
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], ((RadioButton) d.findViewById(ids[i])).getText().toString());
        }
        d.findViewById(R.id.pointSpanish).performClick();
        d.findViewById(R.id.okBTN).performClick();
        // Choosing Spanish and pressing OK stores "es" under languageKey and loads Spanish
        // resources. The activity then finishes and restarts with an intent that filterEquals its
        // own, which compares action, data, type, component and categories but not extras.
        assertEquals("es", PreferenceManager.getDefaultSharedPreferences(a).getString(AppConfig.languageKey, null));
        assertEquals("Descargar", a.getResources().getString(R.string.download));
        assertTrue(a.isFinishing());
        assertTrue(a.getIntent().filterEquals(shadowOf(a).getNextStartedActivity()));
    }

    @Test
    public void openAppMenuNeedsTheSmuleApp() throws Exception {
        main();
        // With no package installed under the name this menu item checks, it shows the notHaveApp
        // snackbar and starts nothing.
        shadowOf(a).clickMenuItem(R.id.launchMlyBTN);
        // The snackbar is shown through posted work, so the looper runs before its text is read.
        idle();
        TextView bar = a.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(a.getString(R.string.notHaveApp), bar.getText().toString());
        assertNull(shadowOf(a).getNextStartedActivity());
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        // Once that package has a MAIN/LAUNCHER activity, the same menu item starts exactly that
        // component.
        ComponentName c = install("com.smule.singandroid", f);
        shadowOf(a).clickMenuItem(R.id.launchMlyBTN);
        assertEquals(c, shadowOf(a).getNextStartedActivity().getComponent());
    }

    @Test
    public void exitDialogShowsStoredThenSheetAppsAndRates() throws Exception {
        ArrayList<UserEntry> old = new ArrayList<>();
        old.add(new UserEntry("Old", "http://127.0.0.1/old", "http://127.0.0.1/old.png"));
        // One entry is seeded under the key "AppLOGO" before launch, so the exit dialog has a
        // saved list to show while offline.
        new ListPreferences(RuntimeEnvironment.getApplication()).saveList("AppLOGO", old);
        main();
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // The real network info is kept so that it can be restored later; null makes the app see
        // no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        drawer().openDrawer(GravityCompat.START, false);
        // With the drawer open, the first back press only closes it and shows no dialog.
        a.onBackPressed();
        assertFalse(drawerOpen());
        assertNull(ShadowDialog.getLatestDialog());
        // The second back press opens the exit dialog. Offline, it shows the noInternet toast and
        // the one saved entry.
        a.onBackPressed();
        Dialog d = ShadowDialog.getLatestDialog();
        idle();
        assertEquals(a.getString(R.string.noInternet), ShadowToast.getTextOfLatestToast());
        RecyclerView grid = d.findViewById(R.id.recyclerViewMoreApp);
        assertEquals(1, grid.getChildCount());
        assertEquals("Old", ((TextView) grid.getChildAt(0).findViewById(R.id.txtAppName)).getText().toString());
        d.findViewById(R.id.txtcancel).performClick();
        assertFalse(d.isShowing());
        shadowOf(cm).setActiveNetworkInfo(ni);
        // The sheet request now goes to the /refused/ path on the sheets server; after that
        // request fails, the dialog must still show the one saved entry.
        SheetsClient.baseUrl = Servers.sheets.url() + "/refused/";
        a.onBackPressed();
        // 25 rounds of 20 ms of real sleep give the background request time to fail, and each idle
        // runs any callback it posted.
        for (int i = 0; i < 25; i++, Thread.sleep(20)) idle(); // the refusal arrives
        assertEquals(1, ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recyclerViewMoreApp)).getChildCount());
        ShadowDialog.getLatestDialog().dismiss();
        // Restores the sheets address, so the next dialog loads the real sheet.
        Servers.start();
        a.onBackPressed();
        Dialog d2 = ShadowDialog.getLatestDialog();
        RecyclerView g2 = d2.findViewById(R.id.recyclerViewMoreApp);
        ListPreferences store = new ListPreferences(a);
        // The sheet yields three apps. The saved list is overwritten, and its first entry keeps
        // the sheet's link and an icon address resolved against the sheets server.
        Servers.waitFor(() -> g2.getChildCount() == 3);
        assertEquals("Tide Notes", ((TextView) g2.getChildAt(0).findViewById(R.id.txtAppName)).getText().toString());
        List<UserEntry> saved = store.getList("AppLOGO", UserEntry.class);
        UserEntry e = saved.get(0);
        assertEquals("Tide Notes", e.getTitle());
        assertEquals("http://127.0.0.1/apps/tide-notes", e.getUrl());
        assertEquals(Servers.sheets.url() + "/icons/tide-notes.png", e.getThumbnail());
        // Rate closes the dialog and, with no activity check, the market: link is recorded as is.
        d2.findViewById(R.id.txtrate).performClick();
        assertFalse(d2.isShowing());
        assertEquals("market://details?id=" + a.getPackageName(), shadowOf(a).getNextStartedActivity().getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        install("org.example.browser", web);
        // Now only an https handler exists and activity checking is on, so rate must fall back to
        // the web store address.
        a.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.txtrate).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=" + a.getPackageName(), shadowOf(a).getNextStartedActivity().getDataString());
        // Checking is turned off again, so the exit's home intent is recorded and does not throw.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        a.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.txtexit).performClick();
        List<Intent> all = new ArrayList<>();
        // Drains every intent still queued from the earlier presses, so the home intent is found
        // wherever it sits in the queue.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) all.add(i);
        assertTrue(all.stream().anyMatch(i -> Intent.ACTION_MAIN.equals(i.getAction()) && i.hasCategory(Intent.CATEGORY_HOME)));
    }
}
