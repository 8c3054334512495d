/*
 * Reacts to selection of a bottom navigation item by switching the activity's shared ViewPager and
 * TabLayout to the section picked. Every selection first removes any fragments tagged as detail,
 * geofence or sound views and shows the app bar. The branch for the chosen item then lazily
 * creates that section's pager adapter, clears tab badges, installs the adapter and page
 * listeners, and rebuilds the tabs from the pager. The notifications branch also puts unread
 * counts on its tabs, and the settings branch starts an app update check the first time it builds
 * its adapter. The selected item id is stored as the activity's currentPage last, so code running
 * earlier in the call still sees the previous page.
 */
package com.norvivan.androidapp.activity;

import android.util.Log;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.home.MucrFragment;
import com.norvivan.androidapp.helper.AppUpdater;
import com.norvivan.androidapp.helper.AppUpdaterSuccessListener;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Alarmobject;
import com.norvivan.androidapp.models.Eventobject;
import com.norvivan.androidapp.models.Messengerchannelobject;
import com.norvivan.androidapp.models.Newsobject;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

/**
 * Holds no state of its own; all pagers, adapters and the current page live on the activity it is
 * given.
 */
public final class MainActivityListener implements NavigationBarView.OnItemSelectedListener {

    /**
     * Typed as Object but cast to MainActivity on every selection, so anything else causes a
     * ClassCastException at click time.
     */
    public final Object owner;

    public MainActivityListener(Object owner) {
        this.owner = owner;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        MainActivity activity = (MainActivity) owner;

        Logger.log("MainActivity", Log.DEBUG, menuItem.toString());
        // Each overlay fragment is removed in its own transaction; a tag that is not present is
        // skipped.
        FragmentManager fg = activity.getSupportFragmentManager();
        {
            Fragment fragment = fg.findFragmentByTag("DETAIL_TAG");
            if (fragment != null) {
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                ft.remove(fragment);
                // commitAllowingStateLoss lets the removal go ahead even if the activity state has
                // already been saved, at the cost that it may not survive a restore.
                ft.commitAllowingStateLoss();
            }
        }

        {
            Fragment geofenceF = fg.findFragmentByTag("GEOFENCE_TAG");
            if (geofenceF != null) {
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                ft.remove(geofenceF);
                ft.commitAllowingStateLoss();
            }
        }

        {
            Fragment soundF = fg.findFragmentByTag("SOUND_TAG");
            if (soundF != null) {
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                ft.remove(soundF);
                ft.commitAllowingStateLoss();
            }
        }

        // Done before branching, so even an item id that matches no branch still shows the app
        // bar, removes the overlays and updates currentPage.
        activity.showAppbar(true);
        if (menuItem.getItemId() == R.id.action_home) {

            // Adapters are created once and reused, so later visits to a section reuse the same
            // adapter instance.
            if (activity.homeSectionsPagerAdapter == null) {
                activity.homeSectionsPagerAdapter = activity.new HomeSectionsPagerAdapter(
                        activity.getSupportFragmentManager());
            }
            // Saved before currentPage is overwritten at the end of this method, so MucrFragment
            // sees the page that was showing before this selection.
            MucrFragment.oldCurrentpage = activity.currentPage;
            if (activity.mViewPager != null) {
                // Read before setAdapter replaces the adapter, so it keeps the pager index that
                // was visible before this selection.
                MucrFragment.oldCurrentitem = activity.mViewPager.getCurrentItem();
                if (activity.mTabLayout != null) {
                    // Badges from the previous section are cleared tab by tab; a null tab at an
                    // index is logged and skipped.
                    for (int i = 0; i < activity.mTabLayout.getTabCount(); i++) {
                        TabLayout.Tab tab = activity.mTabLayout.getTabAt(i);
                        if (tab != null) {
                            tab.removeBadge();
                        } else {
                            Logger.log("MainActivity", Log.ERROR, "itemclick tab == null " + i);
                        }
                    }
                } else {
                    Logger.log("MainActivity", Log.ERROR, "mTabLayout null on itemclick");
                }
                // The home branch clears page change listeners and adds none back, unlike the
                // other sections.
                activity.mViewPager.setAdapter(activity.homeSectionsPagerAdapter);
                activity.mViewPager.canScroll = true;
                activity.mViewPager.clearOnPageChangeListeners();
            } else {
                Logger.log("MainActivity", Log.ERROR, "mViewPager == null");
            }

            if (activity.mTabLayout != null) {
                // setupWithViewPager rebuilds the tabs from the new adapter's pages, so it must
                // run after setAdapter.
                activity.mTabLayout.setupWithViewPager(activity.mViewPager);
            } else {
                Logger.log("MainActivity", Log.ERROR, "mTabLayout == null");
            }


        } else if (menuItem.getItemId() == R.id.action_notifications) {

            if (activity.mMessageSectionsPagerAdapter == null) {
                activity.mMessageSectionsPagerAdapter = activity.new MessageSectionsPagerAdapter(
                        activity.getSupportFragmentManager());
            }

            if (activity.mViewPager != null) {
                if (activity.mTabLayout != null) {
                    for (int i = 0; i < activity.mTabLayout.getTabCount(); i++) {
                        TabLayout.Tab tab = activity.mTabLayout.getTabAt(i);
                        if (tab != null) {
                            tab.removeBadge();
                        } else {
                            Logger.log("MainActivity", Log.ERROR, "itemclick tab == null " + i);
                        }
                    }
                } else {
                    Logger.log("MainActivity", Log.ERROR, "mTabLayout null on itemclick");
                }
                activity.mViewPager.setAdapter(activity.mMessageSectionsPagerAdapter);
                activity.mViewPager.canScroll = true;
                activity.mViewPager.clearOnPageChangeListeners();
                // The listeners cleared on the previous line are replaced by the one for this
                // section, so listeners from other sections do not stay attached.
                activity.mViewPager.addOnPageChangeListener(new MainActivityClosure5(activity));
            } else {
                Logger.log("MainActivity", Log.ERROR, "mViewPager == null");
            }

            if (activity.mTabLayout != null) {
                // Badges are set only after the tabs are rebuilt here, since rebuilding creates
                // new tab objects.
                activity.mTabLayout.setupWithViewPager(activity.mViewPager);
                // The unread counts come from the central objects of the active UCR; any of the
                // four may be null, which leaves that tab's count at zero.
                Alarmobject alo = MainActivity.bestandsdaten.getCentralAlarmobject(MainActivity.bestandsdaten.activeUCR);
                Newsobject no = MainActivity.bestandsdaten.getCentralNewsobject(MainActivity.bestandsdaten.activeUCR);
                Eventobject eo = MainActivity.bestandsdaten.getCentralEventobject(MainActivity.bestandsdaten.activeUCR);
                Messengerchannelobject mco = MainActivity.bestandsdaten.getCentralMCobject(MainActivity.bestandsdaten.activeUCR);

                for (int i = 0; i < activity.mTabLayout.getTabCount(); i++) {
                    TabLayout.Tab tab = activity.mTabLayout.getTabAt(i);
                    if (tab != null) {
                        int unread = 0;
                        // Assumes the adapter's fragmentArray has at least as many entries as
                        // there are tabs, matching tab i to entry i.
                        MainActivity.MessageType t = activity.mMessageSectionsPagerAdapter.fragmentArray[i];
                        BadgeDrawable badgeDrawable = tab.getOrCreateBadge();
                        switch (t) {
                            case ALARM:
                                if (alo != null) {
                                    unread = alo.unread;
                                }
                                break;
                            case NEWS:
                                if (no != null) {
                                    unread = no.unread;
                                }
                                break;
                            case EVENT:
                                if (eo != null) {
                                    unread = eo.unread;
                                }
                                break;
                            case MC:
                                if (mco != null) {
                                    unread = mco.unread;
                                }
                                break;
                            default:
                                break;
                        }
                        // For example, with fragmentArray {ALARM, NEWS}, an alarm unread count of
                        // 3 and a news count of 0, tab 0 shows 3 and tab 1's badge is hidden.
                        if (unread > 0) {
                            badgeDrawable.setVisible(true);
                            badgeDrawable.setNumber(unread);
                        } else {
                            badgeDrawable.setVisible(false);
                        }
                    } else {
                        Logger.log("MainActivity", Log.ERROR, "uMI tab == null " + i);
                    }
                }

                // Registered each time this section is selected, with the current pager passed in.
                activity.mTabLayout.addOnTabSelectedListener(new MainActivityClosure6(activity, activity.mViewPager));
            } else {
                Logger.log("MainActivity", Log.ERROR, "mTabLayout == null");
            }

        } else if (menuItem.getItemId() == R.id.action_status) {

            if (activity.mStatusSectionsPagerAdapter == null) {
                activity.mStatusSectionsPagerAdapter = activity.new StatusSectionsPagerAdapter(
                        activity.getSupportFragmentManager());
            }

            if (activity.mViewPager != null) {
                if (activity.mTabLayout != null) {
                    for (int i = 0; i < activity.mTabLayout.getTabCount(); i++) {
                        TabLayout.Tab tab = activity.mTabLayout.getTabAt(i);
                        if (tab != null) {
                            tab.removeBadge();
                        } else {
                            Logger.log("MainActivity", Log.ERROR, "itemclick tab == null " + i);
                        }
                    }
                } else {
                    Logger.log("MainActivity", Log.ERROR, "mTabLayout null on itemclick");
                }
                activity.mViewPager.setAdapter(activity.mStatusSectionsPagerAdapter);
                activity.mViewPager.canScroll = true;
                activity.mViewPager.clearOnPageChangeListeners();
                activity.mViewPager.addOnPageChangeListener(new MainActivityClosure7(activity));
            } else {
                Logger.log("MainActivity", Log.ERROR, "mViewPager == null");
            }

            if (activity.mTabLayout != null) {
                activity.mTabLayout.setupWithViewPager(activity.mViewPager);
            } else {
                Logger.log("MainActivity", Log.ERROR, "mTabLayout == null");
            }

        } else if (menuItem.getItemId() == R.id.action_monitor) {

            if (activity.mMonitorSectionsPagerAdapter == null) {
                activity.mMonitorSectionsPagerAdapter = activity.new MonitorSectionsPagerAdapter(
                        activity.getSupportFragmentManager());
            }

            if (activity.mViewPager != null) {
                if (activity.mTabLayout != null) {
                    for (int i = 0; i < activity.mTabLayout.getTabCount(); i++) {
                        TabLayout.Tab tab = activity.mTabLayout.getTabAt(i);
                        if (tab != null) {
                            tab.removeBadge();
                        } else {
                            Logger.log("MainActivity", Log.ERROR, "itemclick tab == null " + i);
                        }
                    }
                } else {
                    Logger.log("MainActivity", Log.ERROR, "mTabLayout null on itemclick");
                }

                // The pager and adapter state is logged at error level on every visit to the
                // monitor section.
                String log2 = "check: ";
                log2 += activity.mViewPager == null ? "mViewPAger null" : "mViewpager not null";
                log2 += activity.mMonitorSectionsPagerAdapter == null ? "mMonitorsectionspageradapter null" : "mMonitorsectionspageradapter not null";
                Logger.log("MainActivity", Log.ERROR, log2);
                activity.mViewPager.setAdapter(activity.mMonitorSectionsPagerAdapter);
                // This is the only branch that sets canScroll to false; the home, notifications,
                // status and settings branches set it to true.
                activity.mViewPager.canScroll = false;
                activity.mViewPager.clearOnPageChangeListeners();
                activity.mViewPager.addOnPageChangeListener(new MainActivityClosure8(activity));
            } else {
                Logger.log("MainActivity", Log.ERROR, "mViewPager == null");
            }

            if (activity.mTabLayout != null) {
                activity.mTabLayout.setupWithViewPager(activity.mViewPager);
            } else {
                Logger.log("MainActivity", Log.ERROR, "mTabLayout == null");
            }

        } else if (menuItem.getItemId() == R.id.action_settings) {

            if (activity.mSettingsSectionsPagerAdapter == null) {
                activity.mSettingsSectionsPagerAdapter = activity.new SettingsSectionsPagerAdapter(
                        activity.getSupportFragmentManager());
                // The update check runs only when the settings adapter is first created and no
                // AppUpdater exists yet, so later visits to settings do not query again.
                if (activity.appUpdater == null) {
                    AppUpdater updater = new AppUpdater(activity);
                    activity.appUpdater = updater;
                    // ask the store for update info right away
                    updater.appUpdateManager = AppUpdateManagerFactory.create(activity);
                    updater.appUpdateManager.getAppUpdateInfo()
                            .addOnSuccessListener(new AppUpdaterSuccessListener(updater, 1));
                }
            }

            if (activity.mViewPager != null) {
                if (activity.mTabLayout != null) {
                    for (int i = 0; i < activity.mTabLayout.getTabCount(); i++) {
                        TabLayout.Tab tab = activity.mTabLayout.getTabAt(i);
                        if (tab != null) {
                            tab.removeBadge();
                        } else {
                            Logger.log("MainActivity", Log.ERROR, "itemclick tab == null " + i);
                        }
                    }
                } else {
                    Logger.log("MainActivity", Log.ERROR, "mTabLayout null on itemclick");
                }
                activity.mViewPager.setAdapter(activity.mSettingsSectionsPagerAdapter);
                activity.mViewPager.canScroll = true;
                activity.mViewPager.clearOnPageChangeListeners();
                activity.mViewPager.addOnPageChangeListener(new MainActivityClosure9(activity));
            } else {
                Logger.log("MainActivity", Log.ERROR, "mViewPager == null");
            }

            if (activity.mTabLayout != null) {
                activity.mTabLayout.setupWithViewPager(activity.mViewPager);
            } else {
                Logger.log("MainActivity", Log.ERROR, "mTabLayout == null");
            }

        }
        // Set for every item, including ids that matched no branch.
        activity.currentPage = menuItem.getItemId();
        // Returning true tells the navigation bar to show the item as selected.
        return true;
    }
}
