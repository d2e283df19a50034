package com.ixtator.fadu.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of Home's view pager, one tab fragment each, in the order they are added. The tabs show
 * icons only, so no page title is given.
 */
public class TabsAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();

    public TabsAdapter(FragmentManager fm) {
        super(fm);
    }

    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * A tab's page stays attached when it scrolls out of reach: Home pops the back stack on every
     * tab change, and that pop puts each tab's first screen back into the tab's container.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }
}
