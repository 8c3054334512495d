/*
 * Back-press handler for the main activity. When the back stack has entries it pops one, and
 * otherwise it hands the press on to the system. It runs pending transactions before counting,
 * uses the framework fragment manager's count when the support count is zero, and shows the appbar
 * unless a detail fragment is still visible after the pop. After either path it refreshes the
 * settings adapter of a PushFragment on the current pager page. Errors go to Sentry, and the press
 * is then forwarded.
 */
package com.norvivan.androidapp.activity;

import android.util.Log;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import com.norvivan.androidapp.activity.settings.PushFragment;

import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

class MainActivityClosure4 extends OnBackPressedCallback {
    private final MainActivity activity;

    public MainActivityClosure4(MainActivity activity) {
        // The callback starts enabled, so it catches back presses as soon as it is registered.
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        MainActivity a = activity;
        Logger.log("MainActivity", Log.DEBUG, "handleOnBackPressed()");
        int count = 0;
        try {
            FragmentManager fm = a.getSupportFragmentManager();
            // Running pending transactions first makes the count include commits that have not run
            // yet.
            fm.executePendingTransactions();
            count = a.getSupportFragmentManager().getBackStackEntryCount();
            if (count == 0) count = a.getFragmentManager().getBackStackEntryCount();
            Logger.log("MainActivity", Log.DEBUG, "handleOnBackPressed: count " + count);

            if (count == 0) {
                a.showAppbar(true);
                // Disabling this callback before forwarding makes the dispatcher skip it, so the
                // press is not handed back to this method. It stays disabled after that.
                setEnabled(false);
                a.getOnBackPressedDispatcher().onBackPressed();
            } else {

                Fragment editFragment = a.getSupportFragmentManager().findFragmentByTag("EDIT_TAG");
                if (editFragment != null && editFragment.isVisible()) {
                    Logger.log("MainActivity", Log.DEBUG, "editFragment found obP");
                    // with MessageDetailFragment (messenger issue):
                    // if (editFragment instanceof MessageDetailFragment)
                    //     ((MessageDetailFragment) editFragment).onBackPressed();
                    Logger.log("MainActivity", Log.DEBUG, "onBackPressed: fragment still visible");
                }

                try {
                    // A failed pop is reported but not rethrown, so the appbar check below still
                    // runs.
                    a.getSupportFragmentManager().popBackStack();
                    fm = a.getSupportFragmentManager();
                    fm.executePendingTransactions();
                } catch (Exception e) {
                    Sentry.captureException(e);
                }

                Fragment detail_fragment = a.getSupportFragmentManager().findFragmentByTag("DETAIL_TAG");
                // The appbar comes back only when no visible DETAIL_TAG fragment remains after the
                // pop.
                if (detail_fragment == null || !detail_fragment.isVisible()) {
                    a.showAppbar(true);
                }
            }

        } catch (Exception e) {
            Sentry.captureException(e);
            // The press is forwarded the same way as for an empty stack, so an error does not
            // swallow it.
            setEnabled(false);
            a.getOnBackPressedDispatcher().onBackPressed();
        }
        // This block runs on every back press, including presses that were forwarded to the
        // system.
        if (a.mViewPager != null) {
            PagerAdapter pagerAdapter = a.mViewPager.getAdapter();
            if (pagerAdapter instanceof FragmentStatePagerAdapter) {
                FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pagerAdapter;
                Fragment pushFrag = adapter.getItem(a.mViewPager.getCurrentItem());
                if (pushFrag instanceof PushFragment) {
                    PushFragment pushFragment = (PushFragment) pushFrag;
                    if (pushFragment.ucrSettingsAdapter != null) {
                        pushFragment.ucrSettingsAdapter.notifyDataSetChanged();
                    } else {
                        Logger.log("PushFragment", Log.ERROR, "handleBackPress ucrSettingsAdapter null!");
                    }
                }
            }
        }
    }
}
