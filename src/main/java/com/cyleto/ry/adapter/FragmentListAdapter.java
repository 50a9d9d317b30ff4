/*
 * Serves pager pages from a list of BaseFragment by position; the list is held by reference, and
 * getCount returns its size, which is 0 on both paths when the list is empty.
 */
package com.cyleto.ry.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.cyleto.ry.base.BaseFragment;

import java.util.List;

public class FragmentListAdapter extends FragmentPagerAdapter {
    private List<BaseFragment> fragments;

    public FragmentListAdapter(FragmentManager fragmentManager, List<BaseFragment> fragments) {
        super(fragmentManager);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        if(fragments.isEmpty()){
            return 0;
        }
        return fragments.size();
    }
}
