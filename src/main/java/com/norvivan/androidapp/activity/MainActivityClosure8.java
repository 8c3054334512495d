/*
 * Pager listener that resets the screen around each newly selected page. It makes the activity's
 * container visible, hides the soft keyboard, and removes any fragment found under DETAIL_TAG,
 * GEOFENCE_TAG or SOUND_TAG, each in its own transaction. The scroll callbacks are empty.
 */
package com.norvivan.androidapp.activity;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

/**
 * Shows the container again, hides the keyboard and removes the detail, geofence and sound
 * fragments whenever a different page is selected.
 */
class MainActivityClosure8 implements ViewPager.OnPageChangeListener {
    private final MainActivity activity;

    public MainActivityClosure8(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        MainActivity a = activity;
        // When the container field is null, the visibility step is skipped.
        if (a.mContainer != null) a.mContainer.setVisibility(View.VISIBLE);
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(a.getCurrentFocus() == null ? null : a.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        FragmentManager manager = a.getSupportFragmentManager();
        // All three lookups use the manager captured here. Because commit only schedules the work,
        // the later lookups still see the fragments as they were before any removal.
        Fragment detail_fragment = manager.findFragmentByTag("DETAIL_TAG");
        if (detail_fragment != null) {
            FragmentTransaction fragmentTransaction = a.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(detail_fragment);
            fragmentTransaction.commit();
        }
        Fragment geofence_fragment = manager.findFragmentByTag("GEOFENCE_TAG");
        if (geofence_fragment != null) {
            FragmentTransaction fragmentTransaction = a.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(geofence_fragment);
            fragmentTransaction.commit();
        }
        Fragment sound_fragment = manager.findFragmentByTag("SOUND_TAG");
        if (sound_fragment != null) {
            FragmentTransaction ft = a.getSupportFragmentManager().beginTransaction();
            ft.remove(sound_fragment);
            // Unlike the other two removals, this one uses commitAllowingStateLoss, so it does not
            // throw when the activity state has already been saved. In that case the removal may
            // not survive a restore.
            ft.commitAllowingStateLoss();
        }

    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {}

    @Override
    public void onPageScrollStateChanged(int i) {}
}
