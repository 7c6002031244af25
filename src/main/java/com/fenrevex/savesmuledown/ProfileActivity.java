/*
 * Shows one user's profile as two tabs, recordings and favorites. Both fragments are built with
 * the name from the "name" extra, so onCreate reads the extra before setting up the tabs. A banner
 * ad is loaded at the bottom and shown only if the device is online when the screen is created.
 */
package com.fenrevex.savesmuledown;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.fenrevex.savesmuledown.download.ProfileRecordingFragment;
import com.fenrevex.savesmuledown.download.RecordingFragment;
import com.fenrevex.savesmuledown.ui.SectionsPagerAdapter;
import com.fenrevex.savesmuledown.utils.AdManager;
import com.fenrevex.savesmuledown.utils.NetworkUtils;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

public class ProfileActivity extends AppCompatActivity {

    private String profileName;
    private AdView adView;

    /**
     * name becomes the "name" extra that loadNameExtra reads.
     */
    public static void start(Activity context, String name) {
        Intent starter = new Intent(context, ProfileActivity.class);
        starter.putExtra("name", name);
        context.startActivity(starter);
    }

    private void setupTabs() {
        SectionsPagerAdapter adapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Each fragment gets the activity and profileName, which must already be set by
        // loadNameExtra.
        adapter.addFragment(new RecordingFragment(this, profileName), getResources().getString(R.string.recording));
        adapter.addFragment(new ProfileRecordingFragment(this, profileName), getResources().getString(R.string.favorite));


        ViewPager viewpager = findViewById(R.id.pager);
        viewpager.setAdapter(adapter);
        // With only two pages, a limit of 2 keeps both fragments alive while the user switches
        // tabs.
        viewpager.setOffscreenPageLimit(2);
        TabLayout layout = findViewById(R.id.tab_layout);
        // Builds the tabs from the pager's adapter and keeps tab selection and swipes in step.
        layout.setupWithViewPager(viewpager);

    }

    public void loadNameExtra() {
        Bundle b = getIntent().getExtras();
        profileName = b.getString("name");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // Must run before setupTabs, which passes profileName to both fragments.
        loadNameExtra();
        setupTabs();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adView = findViewById(R.id.adView);
        AdManager.loadBanner(this, adView);
        // Visibility depends on connectivity when the screen is created; it is not updated later.
        if (NetworkUtils.isOnline(this)) {
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home arrow simply finishes this screen; no interstitial is shown here.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
