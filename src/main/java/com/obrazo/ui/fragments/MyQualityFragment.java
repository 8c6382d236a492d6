/*
 * A two-tab screen, score and quality map, reusing the main page layout's ViewPager and tabs. The
 * adapter keeps the score fragment and the latest map fragment in fields. A page listener zooms
 * the map once, the first time the map tab is selected while a map fragment exists.
 */
package com.obrazo.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obrazo.R;
import com.google.android.material.tabs.TabLayout;

public class MyQualityFragment extends Fragment {

    private ScoreFragment scoreFragment;
    private QualityMapFragment qualityMapFragment;

    private QualityPagerAdapter pagerAdapter;

    /**
     * One-shot flag: becomes true after the first zoom, so later selections of the map tab leave
     * the map as the user set it.
     */
    private boolean zoomed = false;

    private void setupPager(ViewPager viewPager) {
        pagerAdapter = new QualityPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setSaveFromParentEnabled(false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewPager viewPager = view.findViewById(R.id.viewpager);
        setupPager(viewPager);
        TabLayout tabLayout = view.findViewById(R.id.tabs);
        tabLayout.setTabIndicatorFullWidth(false);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            @Override public void onPageScrollStateChanged(int state) { }

            @Override
            public void onPageSelected(int position) {
                // If the map fragment hasn't been created yet, nothing happens and zoomed stays
                // false, so the next selection of tab 1 tries again.
                if (position == 1 && qualityMapFragment != null && !zoomed) {
                    qualityMapFragment.zoomMap();
                    zoomed = true;
                }
            }
        });
    }

    public static MyQualityFragment newInstance() {
        return new MyQualityFragment();
    }

    private class QualityPagerAdapter extends FragmentPagerAdapter {


        QualityPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // Created once and reused on later getItem(0) calls.
                    if (scoreFragment == null) {
                        scoreFragment = ScoreFragment.newInstance();
                    }

                    return scoreFragment;
                case 1:
                    // A new map fragment on each getItem(1) call; the field points to the most
                    // recently created one, which the zoom listener uses.
                    qualityMapFragment = new QualityMapFragment();
                    return qualityMapFragment;
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.score);
                case 1:
                    return getString(R.string.map);
            }

            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The same layout as MainPageFragment, which supplies the viewpager and tabs ids used
        // above.
        return inflater.inflate(R.layout.fragment_main_page, container, false);
    }
}
