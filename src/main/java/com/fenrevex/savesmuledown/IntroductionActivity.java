/*
 * Shows a four-page swipeable introduction. Each IntroductionFragment learns its page index from
 * the "position" argument, and a tab strip is bound to the pager. The skip label closes the screen
 * through finishIntro, which opens MainActivity first only when openMainOnExit is true.
 */
package com.fenrevex.savesmuledown;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.fenrevex.savesmuledown.download.IntroductionFragment;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.Bundler;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

public class IntroductionActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private SmartTabLayout tabLayout;
    /**
     * Starts false and is private, so finishIntro only finishes unless this class sets it.
     */
    private boolean openMainOnExit = false;
    private TextView skipView;

    private void bindViews() {
        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.viewpagertab);
        skipView = findViewById(R.id.tv_skip);
         /* Skip the tour */
        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.tv_skip:
                        finishIntro();
                        break;
                }
            }
        });
    }

    private void finishIntro() {
        if (openMainOnExit) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    private void setupPager() {
        // Builds four pages with positions 0 through 3 and empty titles.
        int tabItems = 4;
        FragmentPagerItems pages = new FragmentPagerItems(this);
        for (int i = 0; i < tabItems; i++) {
            Bundler args = new Bundler();
            args.putInt("position", i);
            pages.add(FragmentPagerItem.of("", IntroductionFragment.class, args.get()));
        }
        // The tab strip is bound only after the adapter is attached, so it can build one tab for
        // each page.
        viewPager.setAdapter(new FragmentPagerItemAdapter(getSupportFragmentManager(), pages));
        tabLayout.setViewPager(viewPager);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduction);
        bindViews();
        setupPager();


    }

}
