/*
 * Reacts to page changes in MainActivity's ViewPager. When a page is selected, it makes the
 * activity's container visible, hides the soft keyboard and removes any fragments tagged
 * DETAIL_TAG, GEOFENCE_TAG or SOUND_TAG. The scroll callbacks do nothing.
 */
package com.norvivan.androidapp.activity;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

class MainActivityClosure9 implements ViewPager.OnPageChangeListener {
    /**
     * The activity whose container, focus, input service and fragment manager are used on each
     * selection.
     */
    public final MainActivity mainActivity;

    public MainActivityClosure9(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageSelected(int position) {
        if (mainActivity.mContainer != null) {
            mainActivity.mContainer.setVisibility(View.VISIBLE);
        }
        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            View currentFocus = mainActivity.getCurrentFocus();
            // With no focused view, a null token is passed. HIDE_NOT_ALWAYS leaves the keyboard up
            // if it was shown with SHOW_FORCED.
            imm.hideSoftInputFromWindow((currentFocus == null ? null : currentFocus.getWindowToken()), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        // Each tag is looked up and removed in its own transaction, only if a fragment with that
        // tag exists.
        Fragment fragment = fragmentManager.findFragmentByTag("DETAIL_TAG");
        if (fragment != null) {
            FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
        }
        Fragment geofenceFragment = fragmentManager.findFragmentByTag("GEOFENCE_TAG");
        if (geofenceFragment != null) {
            FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
            transaction.remove(geofenceFragment);
            transaction.commit();
        }
        Fragment alarmSoundListFragment = fragmentManager.findFragmentByTag("SOUND_TAG");
        if (alarmSoundListFragment != null) {
            FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
            transaction.remove(alarmSoundListFragment);
            // Unlike the two commits above, this does not throw if the activity's state has
            // already been saved.
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }
}
