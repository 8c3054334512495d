/*
 * Tab listener that keeps the base class's pager syncing when a tab is selected. When the open tab
 * is tapped again, it hides the keyboard, shows the appbar and removes any DETAIL_TAG fragment.
 */
package com.norvivan.androidapp.activity;

import android.app.Activity;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * TabListener that reacts on reselection of the currently opened tab.
 */
class MainActivityClosure6 extends TabLayout.ViewPagerOnTabSelectedListener {
    private final MainActivity activity;

    public MainActivityClosure6(MainActivity activity, ViewPager viewPager) {
        // The base class moves the given pager to the tab's position when a tab is selected; only
        // reselection is changed here.
        super(viewPager);
        this.activity = activity;
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        MainActivity a = activity;
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The input service lookup may return null; the keyboard step is then skipped, but the
        // other steps still run.
        if (imm != null)
            imm.hideSoftInputFromWindow(a.getCurrentFocus() == null ? null : a.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        a.showAppbar(true);
        Fragment fragment = a.getSupportFragmentManager().findFragmentByTag("DETAIL_TAG");
        if (fragment != null) {
            FragmentTransaction fragmentTransaction = a.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commit();
        }
    }
}
