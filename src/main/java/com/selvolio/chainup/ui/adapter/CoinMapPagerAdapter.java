/*
 * Feeds a ViewPager with fragments and their tab titles from two parallel lists matched by index,
 * so titleLists needs an entry for every fragment position.
 */
package com.selvolio.chainup.ui.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class CoinMapPagerAdapter extends FragmentStatePagerAdapter {

    List<Fragment> fragments;
    List<String> titleLists;

    public CoinMapPagerAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titleLists) {
        super(fm);
        this.fragments = fragments;
        this.titleLists = titleLists;
    }

    @Override
    public Fragment getItem(int i) {
        return fragments.get(i);
    }


    @Override
    public int getCount() {
        // A null fragment list yields zero pages instead of an exception.
        return fragments == null ? 0 : fragments.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int i) {
        return titleLists.get(i);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Keeps the default answer, so existing pages are kept rather than recreated when
        // notifyDataSetChanged is called.
        return super.getItemPosition(object);
    }

}
