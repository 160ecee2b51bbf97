/*
 * Supplies the login pager with a new school sign-in fragment at position 0 and a parent sign-in
 * fragment at any other position, with matching tab titles, and limits the pager to two pages.
 */
package com.selmelor.Adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.selmelor.ParentSignInFragment;
import com.selmelor.SchoolSignInFragment;

/**
 * The two sign-in tabs of LoginActivity: school staff first, then parents.
 */
public class TabPageAdapter extends FragmentPagerAdapter {

    public TabPageAdapter(FragmentManager fm) {
        // With this behaviour only the visible page reaches the resumed state; the other page
        // stays started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        if (position == 0)
            return new SchoolSignInFragment();
        return new ParentSignInFragment();
    }

    @Override
    public int getCount() {
        // Must stay 2 to match the two cases in getItem and getPageTitle.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position == 0 ? "School" : "Parent";
    }
}
