/*
 * A two-tab screen, ranking and reviews, with a TabLayout bound to a ViewPager of child fragments.
 * The adapter keeps one NationalFragment instance so that the tab listener can reach it. Selecting
 * any tab hides that fragment's snackbar, so the ranking hint doesn't linger across tab changes.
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
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obrazo.R;
import com.google.android.material.tabs.TabLayout;

public class MainPageFragment extends Fragment {

    private MainPagerAdapter pagerAdapter;

    private void setupPager(ViewPager viewPager) {
        pagerAdapter = new MainPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // The pager's own state is not saved or restored with the parent view hierarchy.
        viewPager.setSaveFromParentEnabled(false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewPager viewPager = view.findViewById(R.id.viewpager);
        setupPager(viewPager);
        TabLayout tabLayout = view.findViewById(R.id.tabs);
        tabLayout.setTabIndicatorFullWidth(false);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // getItem(0) returns the adapter's cached instance, creating it if needed, so this
                // always targets the same NationalFragment. It runs on every tab selection,
                // including a switch to the ranking tab.
                NationalFragment fragment = (NationalFragment) pagerAdapter.getItem(0);
                fragment.hideSnackBar();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Tab titles and count come from the adapter's getPageTitle and getCount.
        tabLayout.setupWithViewPager(viewPager);
    }

    public static MainPageFragment newInstance() {
        return new MainPageFragment();
    }

    private class MainPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Cached so that getItem(0) and the tab listener share one instance; the reviews tab gets
         * a new fragment on each getItem(1) call.
         */
        private NationalFragment nationalFragment;

        MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    if (nationalFragment == null) {
                        nationalFragment = NationalFragment.newInstance();
                    }
                    return nationalFragment;
                case 1:
                    return ReviewsFragment.newInstance();
            }
            // Only positions 0 and 1 exist, matching getCount() of 2.
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.ranking);
                case 1:
                    return getString(R.string.review);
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
        return inflater.inflate(R.layout.fragment_main_page, container, false);
    }
}
