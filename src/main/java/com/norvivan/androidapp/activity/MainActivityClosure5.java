/*
 * Only onPageSelected does any work. Besides what the class comment says, it hides the soft
 * keyboard before it removes the tagged fragment. The two scroll callbacks are empty.
 */
package com.norvivan.androidapp.activity;

import android.app.Activity;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

/**
 * Closes the detail fragment and shows the appbar whenever a different page is selected.
 */
class MainActivityClosure5 implements ViewPager.OnPageChangeListener {
    private final MainActivity activity;

    public MainActivityClosure5(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    @Override
    public void onPageSelected(int i) {
        MainActivity a = activity;
        a.showAppbar(true);
        // Close the keyboard
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // When nothing has focus, a null window token is passed on. When the input service is
        // missing, the keyboard step is skipped.
        if (imm != null)
            imm.hideSoftInputFromWindow(a.getCurrentFocus() == null ? null : a.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        // Remove DetailFragment
        Fragment fragment = a.getSupportFragmentManager().findFragmentByTag("DETAIL_TAG");
        if (fragment != null) {
            FragmentTransaction fragmentTransaction = a.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(fragment);
            // commit only schedules the removal. It runs on a later main-thread pass, not before
            // this method returns.
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }
}
