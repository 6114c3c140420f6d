/*
 * Supplies the fragments behind the device screen's tabs: position 0 gets a new StatusFragment and
 * position 1 a new SettingsFragment, while the page count is the tab count the constructor
 * received.
 */
package io.dorravik.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import io.dorravik.android.fragment.SettingsFragment;
import io.dorravik.android.fragment.StatusFragment;

/**
 * The device screen's pages, one per tab: Status first, then Settings.
 */
public class DevicePagerAdapter extends FragmentPagerAdapter {
    private final int mNumOfTabs;

    public DevicePagerAdapter(final FragmentManager fm, final int numOfTabs) {
        super(fm);
        mNumOfTabs = numOfTabs;
    }

    @Override
    public Fragment getItem(final int position) {
        switch (position) {
            case 0:
                return new StatusFragment();
            case 1:
                return new SettingsFragment();
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        // The pager asks for every position below this count, and only 0 and 1 get a page, so
        // callers pass at most 2.
        return mNumOfTabs;
    }
}
