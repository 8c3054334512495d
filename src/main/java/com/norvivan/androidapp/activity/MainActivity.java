/*
 * Runs the main screen: the bottom navigation swaps one pager between five page adapters, detail
 * screens replace the content of R.id.contentFragment above them, and the server calls the pages
 * ask for go out on worker threads. A notification tap reaches handleExtras from onCreate or
 * onNewIntent, switches unit if needed, then selects the tab and opens the matching detail.
 * Results of status, alarm answer, report and FMS calls come back through onServerResponse, which
 * picks a snackbar text by caller and HTTP code. The lifecycle pairs its resources: the receiver
 * lives from onCreate to onDestroy, the SocketService binding from onStart to onStop, and the pull
 * scheduler from onResume to onPause. Every screen reads the shared static bestandsdaten and its
 * activeUCR.
 */
package com.norvivan.androidapp.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.home.DMDetailFragment;
import com.norvivan.androidapp.activity.home.DMFragment;
import com.norvivan.androidapp.activity.home.MucrFragment;
import com.norvivan.androidapp.activity.messages.AlarmDetailFragment;
import com.norvivan.androidapp.activity.messages.AlarmFragment;
import com.norvivan.androidapp.activity.messages.EventDetailFragment;
import com.norvivan.androidapp.activity.messages.EventFragment;
import com.norvivan.androidapp.activity.messages.MessageDetailFragment;
import com.norvivan.androidapp.activity.messages.NewsDetailFragment;
import com.norvivan.androidapp.activity.messages.NewsFragment;
import com.norvivan.androidapp.activity.status.FMSStatusFragment;
import com.norvivan.androidapp.activity.status.GeofenceSettingFragment;
import com.norvivan.androidapp.activity.status.HistoryFragment;
import com.norvivan.androidapp.activity.status.PlannerWeekFragment;
import com.norvivan.androidapp.activity.status.StatusDetailDialogFragment;
import com.norvivan.androidapp.activity.status.StatusgeberActivityFragment;
import com.norvivan.androidapp.activity.settings.PushFragment;
import com.norvivan.androidapp.helper.AppUpdater;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.helper.NoscrollViewpager;
import com.norvivan.androidapp.listener.OnFragmentInteractionListener;
import com.norvivan.androidapp.listener.OnMsgFragmentInteractionListener;
import com.norvivan.androidapp.listener.OnServerResponse;
import com.norvivan.androidapp.models.Alarmobject;
import com.norvivan.androidapp.models.EncKeys;
import com.norvivan.androidapp.models.Eventobject;
import com.norvivan.androidapp.models.Newsobject;
import com.norvivan.androidapp.models.Security;
import com.norvivan.androidapp.runnable.SetFMSStatusRunnable;
import com.norvivan.androidapp.runnable.SetRMRunnable;
import com.norvivan.androidapp.runnable.SetStatusRunnable;
import com.norvivan.androidapp.service.ServiceHandler;
import com.norvivan.androidapp.service.SocketService;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen: bottom navigation over one view pager (home, notifications, status, monitor, settings), detail
 * fragments in R.id.contentFragment, and the server calls the screens hand to it. Its listeners, runnables and
 * dialogs are the MainActivityClosure* / Lambda* / Listener / Runnable classes beside it.
 */
public class MainActivity extends AppCompatActivity implements OnServerResponse, OnMsgFragmentInteractionListener,
        OnFragmentInteractionListener, StatusDetailDialogFragment.StatusLongDialogListener {
    /**
     * Assigned at the start of onCreate. The inner adapters and the request builders read
     * activeUCR from it, and MonitorSectionsPagerAdapter reads it while being constructed, so it
     * must be set before any navigation selection.
     */
    public static Bestandsdaten bestandsdaten;
    /**
     * Base of every request path built in this class; each caller appends a resource path and then
     * the "?ucr=" query.
     */
    static final String API = "https://app.alarmserver.example/api/v2/";
    /**
     * Used as both the first delay and the gap between the scheduled runs set up in onResume, so
     * the first scheduled run comes 300 s after resuming; the immediate run is the separate thread
     * started there.
     */
    static final long PULL_PERIOD_SEC = 300;

    /**
     * In actionCall this value only appears in the debug log line and is passed on unchanged to
     * each retry.
     */
    public enum FragmentEnum { ALARMCREATE, CUSTOMANSWER, DMARCHIVE, EVENTCREATE, ITEMARCHIVE, MCCREATE, MCSETTING, MESSAGEEDIT, NEWSCREATE, PLANERCREATE, PLANEREDIT, USER_SETTINGS }

    /** The pages of the notifications tab. */
    public enum MessageType { ALARM, NEWS, EVENT, MC, REPORT }

    /**
     * One pager serves all five tabs, so getAdapter() may return any of the five adapters,
     * depending on which tab was selected last.
     */
    public NoscrollViewpager mViewPager;
    public TabLayout mTabLayout;
    public ViewGroup mContainer;
    public int currentPage = R.id.action_home;
    public HomeSectionsPagerAdapter homeSectionsPagerAdapter;
    public MessageSectionsPagerAdapter mMessageSectionsPagerAdapter;
    public StatusSectionsPagerAdapter mStatusSectionsPagerAdapter;
    public MonitorSectionsPagerAdapter mMonitorSectionsPagerAdapter;
    public SettingsSectionsPagerAdapter mSettingsSectionsPagerAdapter;
    public ExtendedFloatingActionButton appUpdateFAB;
    public View snackbarposition;
    public AlertDialog pwExpiredDialog;
    /**
     * Set by HomeSectionsPagerAdapter.newPage for position 1. It stays null until the direct
     * message page is first created, and afterwards it refers to the most recently created one.
     */
    public DMFragment dmFragment;
    public final ApiManager apiManager = new ApiManager();
    public BottomNavigationView bottomNavigationView;
    public AppBarLayout appBarLayout;
    public AppUpdater appUpdater;
    /**
     * A new executor is created on every onResume because one that has been shut down in onPause
     * cannot be scheduled again.
     */
    ScheduledExecutorService pullScheduler;
    /** the status buttons page, told about the answer of a status set there */
    public StatusgeberActivityFragment statusFragment;

    /** ACTION_NEW_DATA (pull, socket, services): refresh the screens. */
    public final BroadcastReceiver newDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log("MainActivity", Log.DEBUG, "new data");
            // Every MucrFragment that is currently attached refills, whatever extras the broadcast
            // carries.
            for (Fragment f : getSupportFragmentManager().getFragments())
                if (f instanceof MucrFragment) ((MucrFragment) f).fill();
            // Registered without a handler, onReceive runs on the main thread, so runOnUiThread
            // runs these tasks at once. An intent can carry both flags, in which case mode 4 and
            // then mode 2 both run.
            if (intent.getBooleanExtra("s_dm", false) || intent.getBooleanExtra("pull", false)) runOnUiThread(new MainActivityLambda7(MainActivity.this, 4));
            if (intent.getBooleanExtra("messages", false)) runOnUiThread(new MainActivityLambda7(MainActivity.this, 2));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before the layout and the navigation listener, since selecting a page below
        // builds adapters that read it.
        bestandsdaten = Bestandsdaten.getInstance(this, false);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        appBarLayout = findViewById(R.id.appbar);
        mViewPager = findViewById(R.id.container);
        mTabLayout = findViewById(R.id.tabs);
        snackbarposition = findViewById(R.id.snackbarPosition);
        appUpdateFAB = findViewById(R.id.updateFab);
        bottomNavigationView = findViewById(R.id.bottom_navigation);
        // The menu is inflated before the listener is attached and before findItem is used to
        // check the requested page.
        bottomNavigationView.inflateMenu(R.menu.bottom_items);
        bottomNavigationView.setOnItemSelectedListener(new MainActivityListener(this));
        // Tied to this activity's lifecycle, so the back callback is removed when the activity is
        // destroyed.
        getOnBackPressedDispatcher().addCallback(this, new MainActivityClosure4(this));
        // a detail may also leave by popBackStack() (EventDetailFragment's arrows): the pages and app bar come back as on back
        getSupportFragmentManager().addOnBackStackChangedListener(() -> { if (getSupportFragmentManager().getBackStackEntryCount() == 0) showAppbar(true); });
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering ACTION_NEW_DATA here; the app's
        // own pull, socket and services send it.
        ContextCompat.registerReceiver(this, newDataReceiver, new IntentFilter("ACTION_NEW_DATA"), ContextCompat.RECEIVER_NOT_EXPORTED);

        Intent intent = getIntent();
        int page = intent.getIntExtra("NAVIGATION", R.id.action_home);
        // An id that is not in bottom_items falls back to home, so a stale NAVIGATION extra cannot
        // select a missing item.
        if (bottomNavigationView.getMenu().findItem(page) == null) page = R.id.action_home;
        // When the requested item is already the selected one, the listener is called directly, so
        // the pages are set up without relying on setSelectedItemId to report a selection that
        // does not change.
        if (bottomNavigationView.getSelectedItemId() == page)
            new MainActivityListener(this).onNavigationItemSelected(bottomNavigationView.getMenu().findItem(page));
        else bottomNavigationView.setSelectedItemId(page);
        int item = intent.getIntExtra("OLDCURENTITEM", 0);
        // Restores the page index only if the current adapter has it. For example, OLDCURENTITEM 3
        // on home, which has two pages, is ignored.
        if (mViewPager.getAdapter() != null && item < mViewPager.getAdapter().getCount()) mViewPager.setCurrentItem(item);
        updateMessageIcon();
        // Runs after the tab is chosen, so a detail opened from a notification ends up on top of
        // the pages.
        handleExtras(intent);
        askDND();
        askFullScreenIntent();
        // The check on savedInstanceState keeps a rotation or other recreation from showing the
        // dialog again; -1 from pushEnabled means the user has not yet chosen.
        if (savedInstanceState == null && bestandsdaten.pushEnabled() == -1) new FCMDialog().show(getSupportFragmentManager(), "FCM_TAG"); // push not decided yet
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent() now returns the new intent, so a later recreation handles this tap rather
        // than the one that started the activity.
        setIntent(intent);
        handleExtras(intent);
    }

    /** SocketService's live updates while the app is in front (its onBind / onUnbind mark foreground and background). */
    final ServiceConnection socketConnection = new ServiceConnection() {
        // Both callbacks are empty because only the binding itself matters to SocketService.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE starts the service if it is not running. Each onStart bind is matched
        // by the unbind in onStop.
        bindService(new Intent(this, SocketService.class), socketConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(socketConnection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs off the main thread as soon as the screen returns to the front, before the first
        // scheduled run.
        new Thread(new MainActivityLambda7(this, 0)).start();
        pullScheduler = Executors.newSingleThreadScheduledExecutor();
        // With a fixed delay, the next run starts 300 s after the previous one ends, so a slow
        // pull cannot overlap the next.
        pullScheduler.scheduleWithFixedDelay(new MainActivityLambda7(this, 1), PULL_PERIOD_SEC, PULL_PERIOD_SEC, TimeUnit.SECONDS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // shutdownNow also interrupts a pull that is in progress and drops the pending one.
        if (pullScheduler != null) pullScheduler.shutdownNow();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so the receiver also gets broadcasts while the
        // activity is paused or stopped.
        unregisterReceiver(newDataReceiver);
    }

    /** A notification tap: ITEMID / ITEMTYPE (the push notId) / UCRID. */
    void handleExtras(Intent intent) {
        int itemId = intent.getIntExtra("ITEMID", 0), type = intent.getIntExtra("ITEMTYPE", 0);
        int ucr = intent.getIntExtra("UCRID", bestandsdaten.activeUCR), channel = intent.getIntExtra("message_channel_id", 0);
        // && binds tighter than ||, so the method returns when type is 0, or when both itemId and
        // channel are not positive. For example, ITEMID 0, channel 7 and type 9 go on; ITEMID 12
        // with type 0 returns.
        if (itemId <= 0 && channel <= 0 || type == 0) return;
        Logger.log("MainActivity", Log.DEBUG, "handleExtras " + type + " " + itemId + " ucr " + ucr);
        // Once these extras are removed, handling the same intent again reads 0 for both and
        // returns at the guard, so a recreation does not reopen the detail.
        intent.removeExtra("ITEMID");
        intent.removeExtra("message_channel_id");
        // Switches unit only for a positive UCRID that differs from the active one; without the
        // extra, ucr defaults to activeUCR and nothing changes.
        if (ucr != bestandsdaten.activeUCR && ucr > 0) bestandsdaten.setUCR(ucr, true);
        new MainActivityClosure10(this).start();
        String foreign = intent.getStringExtra("foreign_type"); // a messenger push (9) of an alarm's, news' or event's chat
        // Redirects a messenger push to its parent item. For example, foreign "NEWS" with itemId
        // 40 becomes type 2 and opens NewsDetailFragment 40. An unknown foreign value, or an
        // itemId of 0, keeps type 9.
        if (type == 9 && foreign != null && itemId > 0) type = foreign.equals("ALARM") ? 1 : foreign.equals("NEWS") ? 2 : foreign.equals("EVENT") ? 3 : 9;
        // Types not listed here, such as 6 or 7, only get the unit switch and the start above; no
        // page or detail opens.
        switch (type) {
            case 1: // alarm, push test
            case 5:
                showMessagePage(MessageType.ALARM);
                openFragment(AlarmDetailFragment.newInstance(itemId, ucr, channel), "DETAIL_TAG");
                break;
            case 2:
                showMessagePage(MessageType.NEWS);
                openFragment(NewsDetailFragment.newInstance(itemId, ucr, channel), "DETAIL_TAG");
                break;
            case 3: // event, event reminder
            case 4:
                showMessagePage(MessageType.EVENT);
                openFragment(EventDetailFragment.newInstance(itemId, ucr, channel), "DETAIL_TAG");
                break;
            case 8: // direct message
                bottomNavigationView.setSelectedItemId(R.id.action_home);
                openFragment(DMDetailFragment.newInstance(itemId, ucr), "DETAIL_TAG");
                break;
            case 9: // messenger: the channel's chat, as the channel list opens it
                showMessagePage(MessageType.MC);
                // A type 9 with channel 0 only shows the messenger page; the chat opens as a
                // dialog, not in contentFragment.
                if (channel > 0) MessageDetailFragment.newInstance(channel).show(getSupportFragmentManager(), "MESSENGER_TAG");
                break;
        }
    }

    /** The notifications tab on the page of the given type. */
    void showMessagePage(MessageType type) {
        bottomNavigationView.setSelectedItemId(R.id.action_notifications);
        // The page index is the position of the type in fragmentArray, for example EVENT gives 2.
        // mMessageSectionsPagerAdapter must be non-null by this point.
        mViewPager.setCurrentItem(java.util.Arrays.asList(mMessageSectionsPagerAdapter.fragmentArray).indexOf(type));
    }

    /** Do-not-disturb access for loud alarms, asked once unless "LG_DND" (don't ask again). */
    void askDND() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Returns without asking when the service is unavailable or access is already granted.
        if (nm == null || nm.isNotificationPolicyAccessGranted()) return;
        // The stored flag lets the user stop this prompt for good.
        if (getSharedPreferences("DIVERA_LOCALSETTINGS", 0).getBoolean("LG_DND", false)) return;
        requestDNDPermission(this);
    }

    /** Android 14+: the alarm pop-up over the lock screen needs the full-screen-intent permission. */
    void askFullScreenIntent() {
        // Short-circuiting means canUseFullScreenIntent, which exists from API 34 on, is only
        // called on those versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || getSystemService(NotificationManager.class).canUseFullScreenIntent()) return;
        new AlertDialog.Builder(this).setTitle(R.string.push_checklist_full_screen_intent).setMessage(R.string.push_checklist_full_screen_intent_desc)
                .setPositiveButton(R.string.permission_dnd_tosettings, new FCMDialog$$ExternalSyntheticLambda1(2, this))
                .setNegativeButton(R.string.firebase_push_cancel, null).show();
    }

    /**
     * Static and taking any Context, so screens other than this activity can show the same prompt;
     * both buttons go to MainActivityLambda15, with mode 1 or 0.
     */
    public static void requestDNDPermission(Context context) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.permission_dnd_message)
                .setPositiveButton(R.string.permission_dnd_tosettings, new MainActivityLambda15(context, 1))
                .setNegativeButton(R.string.permission_dnd_cancel, new MainActivityLambda15(context, 0))
                .show();
    }

    public void openFragment(Fragment fragment, String tag) {
        // Hides the pages first; the back stack listener in onCreate shows them again once the
        // stack is empty.
        showAppbar(false);
        // The tag argument only names the back stack entry, while the fragment itself always gets
        // "DETAIL_TAG". commitAllowingStateLoss lets a notification tap open a detail even after
        // state has been saved, at the cost of the transaction possibly not surviving a restore.
        getSupportFragmentManager().beginTransaction().replace(R.id.contentFragment, fragment, "DETAIL_TAG")
                .addToBackStack(tag).commitAllowingStateLoss();
    }

    public void showAppbar(boolean show) {
        if (appBarLayout != null) appBarLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        // The pager becomes INVISIBLE rather than GONE, so it keeps its place in the layout while
        // a detail covers it.
        if (mViewPager != null) mViewPager.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /** type 0 success, 1 waiting, 2 error. */
    public void snackbarMessage(int type, String text, boolean indefinite) {
        // Posted to the main thread, so worker threads such as actionCall can call it directly.
        runOnUiThread(() -> {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.main_content), text, indefinite ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG);
            if (snackbarposition != null) snackbar.setAnchorView(snackbarposition);
            // An indefinite snackbar gets an OK button, since that button is the only way it
            // closes.
            if (indefinite) snackbar.setAction(android.R.string.ok, v -> snackbar.dismiss());
            // Type 0 uses div12, type 2 uses div1, and any other type, including 1, uses
            // colorPrimary.
            snackbar.getView().setBackgroundColor(getColor(type == 0 ? R.color.div12 : type == 2 ? R.color.div1 : R.color.colorPrimary));
            snackbar.addCallback(type == 1 ? new MainActivityClosure12() : new MainActivityClosure11());
            snackbar.show();
        });
    }

    public void showErrorToast() {
        runOnUiThread(() -> Toast.makeText(this, R.string.snackbar_server_failed, Toast.LENGTH_LONG).show());
    }

    /** Unread badges: notifications (alarms, news, events of the active unit) and home (direct messages). */
    public void updateMessageIcon() {
        Alarmobject alo = bestandsdaten.getCentralAlarmobject(bestandsdaten.activeUCR);
        Newsobject no = bestandsdaten.getCentralNewsobject(bestandsdaten.activeUCR);
        Eventobject eo = bestandsdaten.getCentralEventobject(bestandsdaten.activeUCR);
        // A missing central object counts as 0. For example, 2 unread alarms, 0 news and no event
        // object give a badge of 2.
        int unread = (alo != null ? alo.unread : 0) + (no != null ? no.unread : 0) + (eo != null ? eo.unread : 0);
        if (unread > 0) bottomNavigationView.getOrCreateBadge(R.id.action_notifications).setNumber(unread);
        else bottomNavigationView.removeBadge(R.id.action_notifications);
        // Only adds the home badge, with no number; removing it is left to setBottomMenu.
        if (bestandsdaten.unreadDMs()) bottomNavigationView.getOrCreateBadge(R.id.action_home);
    }

    /** No unread direct messages left: the home badge goes. */
    public void setBottomMenu() {
        bottomNavigationView.removeBadge(R.id.action_home);
    }

    public void setBottomMenuTo(int itemId) {
        bottomNavigationView.getMenu().findItem(itemId).setChecked(true);
        // After the item is checked, both badges are recounted.
        updateMessageIcon();
    }

    public void updateMessageFragments() {
        // Direct messages are not in this list; they refresh through the home badge and mode 4
        // instead.
        for (Bestandsdaten.Itemtype type : new Bestandsdaten.Itemtype[]{Bestandsdaten.Itemtype.ALARM, Bestandsdaten.Itemtype.NEWS, Bestandsdaten.Itemtype.EVENT})
            updateMessageFragments(type);
    }

    /** The pages of the type that changed refresh. */
    public void updateMessageFragments(Bestandsdaten.Itemtype type) {
        updateMessageIcon();
        // Only fragments the manager holds right now are updated; pages not yet created read fresh
        // data when they are built.
        for (Fragment f : getSupportFragmentManager().getFragments())
            if (type == Bestandsdaten.Itemtype.EVENT && f instanceof EventFragment) ((EventFragment) f).updateView();
            else if (type == Bestandsdaten.Itemtype.ALARM && f instanceof AlarmFragment) ((AlarmFragment) f).updateView();
            else if (type == Bestandsdaten.Itemtype.NEWS && f instanceof NewsFragment) ((NewsFragment) f).updateView();
    }

    @Override
    public void read(Bestandsdaten.Itemtype type) {
        // DM maps to mode 4, NEWS to 5, EVENT to 6, and any other type, ALARM included, to 2.
        runOnUiThread(new MainActivityLambda7(this, type == Bestandsdaten.Itemtype.DM ? 4 : type == Bestandsdaten.Itemtype.NEWS ? 5 : type == Bestandsdaten.Itemtype.EVENT ? 6 : 2));
    }

    public void openArticle(boolean internal, Uri uri) {
        // Hands the uri to whichever app handles ACTION_VIEW; if no app matches, startActivity
        // throws ActivityNotFoundException.
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /** Results of SetStatus- / SetRM- / SendReport- / SetFMSStatusRunnable: caller 1 status, 3 alarm answer, 4 report, 5 FMS. */
    @Override
    public void onServerResponse(String result, int caller, int http) {
        // Any caller other than 1, 3 or 4 uses FMS_TEXTS.
        int[] texts = caller == 1 ? STATUS_TEXTS : caller == 3 ? RM_TEXTS : caller == 4 ? REPORT_TEXTS : FMS_TEXTS;
        // The index is 0 for 200, 1 for 401 or 403, 3 for 400, and 2 for anything else. For
        // example, caller 3 with 403 shows RM_TEXTS[1], and caller 1 with 500 shows
        // STATUS_TEXTS[2].
        int text = texts[http == 200 ? 0 : http == 401 || http == 403 ? 1 : http == 400 ? 3 : 2];
        // Every failure shows as an error snackbar that stays until OK is pressed; a success
        // disappears on its own.
        snackbarMessage(http == 200 ? 0 : 2, getString(text), http != 200);
        // Only a successful status set is passed back to the status page, on the main thread.
        if (caller == 1 && http == 200 && statusFragment != null) runOnUiThread(() -> statusFragment.serverResponse(1, result));
        if (http == 200) new Thread(new MainActivityLambda7(this, 0)).start();
    }

    /** Success, signed out, no connection / server error, refused. */
    static final int[] STATUS_TEXTS = {R.string.snackbar_status_response_succ_text, R.string.snackbar_status_response_fail_logout,
            R.string.snackbar_status_response_fail_text, R.string.snackbar_status_response_fail_status};
    /**
     * Same four-slot order as STATUS_TEXTS, which the index in onServerResponse depends on.
     */
    static final int[] RM_TEXTS = {R.string.snackbar_statusrm_response_succ_text, R.string.snackbar_statusrm_response_fail_logout,
            R.string.snackbar_statusrm_response_fail_text, R.string.snackbar_statusrm_response_fail_status};
    static final int[] REPORT_TEXTS = {R.string.snackbar_report_response_succ, R.string.snackbar_report_response_fail_logout,
            R.string.snackbar_report_response_fail_text, R.string.snackbar_report_response_fail_status};
    static final int[] FMS_TEXTS = {R.string.snackbar_statusfms_response_succ_text, R.string.snackbar_statusfms_response_fail_logout,
            R.string.snackbar_statusfms_response_fail_text, R.string.snackbar_statusfms_response_fail_status};

    public void actionCall(String url, int method, String body, int num, FragmentEnum fragmentEnum) {
        // No attachments and no known id, so a later upload would take the id from the response.
        actionCall(url, method, body, num, fragmentEnum, null, 0);
    }

    /**
     * Sends a create / edit / delete to the server (method 2 POST, 3 PUT, 4 DELETE), retries a lost connection four
     * times, uploads the attachments to the item and pulls on success.
     */
    public void actionCall(String url, int method, String body, int num, FragmentEnum fragmentEnum, ArrayList files, int id) {
        Logger.log("MainActivity", Log.DEBUG, "actioncall with: " + fragmentEnum + " " + num);
        // The waiting snackbar appears only on the first attempt, so retries do not stack new
        // ones.
        if (num == 0) snackbarMessage(1, getString(R.string.snackbar_server_waiting), false);
        ServiceHandler sh = new ServiceHandler(getApplicationContext());
        Pair<String, Integer> resp = sh.makeServiceCall(method, url, body, true);
        // A null pair or a null code counts as no connection; any HTTP answer, even an error, is
        // not retried.
        if (resp == null || resp.second == null) {
            // Attempts run with num 0 to 4, so there are five calls in all. The sleeps before
            // retries 1 to 4 are 2, 4, 6 and 8 s, 20 s in total, and the fifth failure reports
            // mode 0.
            if (num > 3) {
                runOnUiThread(new MainActivityLambda21(this, getString(R.string.snackbar_server_failed), 0));
                return;
            }
            try {
                // Blocks the calling thread, just as the request does, so the caller's thread
                // waits through every retry.
                Thread.sleep(2000L * (num + 1));
            } catch (InterruptedException e) {
                // An interrupt ends the attempts without any snackbar.
                return;
            }
            // The retry keeps the files and id, so the attachments still go up once an attempt
            // gets through.
            actionCall(url, method, body, num + 1, fragmentEnum, files, id);
            return;
        }
        boolean success = false;
        try {
            // Success needs both HTTP 200 and "success": true in the body. For example, 200 with
            // {"success":false} reports failure, and a non-JSON body is logged in the catch with
            // success still false.
            success = resp.second == 200 && new JSONObject(resp.first).optBoolean("success", false);
            if (success && files != null && !files.isEmpty()) {
                // An edit passes its own id; a new item takes data.id from the response.
                int itemId = id > 0 ? id : new JSONObject(resp.first).getJSONObject("data").getInt("id");
                // One multipart call per file, in list order; each element must be a NewFile or
                // the cast throws ClassCastException.
                for (Object file : files)
                    sh.makeMPServiceCall(API + "attachments?ucr=" + bestandsdaten.activeUCR + "&foreign_id=" + itemId,
                            (com.norvivan.androidapp.models.NewFile) file, new ArrayList<>(), null);
            }
        } catch (JSONException e) {
            Logger.log("MainActivity", Log.ERROR, "actioncall response " + e);
        }
        if (success) {
            snackbarMessage(0, getString(R.string.snackbar_server_succ), false);
            // Runs on the current thread rather than a new one, since actionCall is already off
            // the main thread or blocking there.
            new MainActivityLambda7(this, 0).run();
        } else {
            // Mode 1 marks a server refusal, as against mode 0 for a connection that never got
            // through.
            runOnUiThread(new MainActivityLambda21(this, getString(R.string.snackbar_server_failed), 1));
        }
    }

    /** The id of the item under key in a request body, 0 for a new one. */
    static int idOf(String json, String key) {
        try {
            // For example, {"Alarm":{"id":17}} with key "Alarm" gives 17. A missing key or a
            // missing id gives 0, and unparsable JSON is logged and also gives 0.
            JSONObject item = new JSONObject(json).optJSONObject(key);
            return item == null ? 0 : item.optInt("id");
        } catch (JSONException e) {
            Logger.log("MainActivity", Log.ERROR, "idOf " + key + " " + e);
            return 0;
        }
    }

    public void createAlarm(String json) {
        createAlarm(json, null);
    }

    public void createAlarm(String json, ArrayList files) {
        // Always a POST with id 0, so any attachments go to the id the server returns.
        actionCall(API + "alarms?ucr=" + bestandsdaten.activeUCR, 2, json, 0, FragmentEnum.ALARMCREATE, files, 0);
    }

    public void editAlarm(String json) {
        editAlarm(json, null);
    }

    public void editAlarm(String json, ArrayList files) {
        // With no Alarm id in the body the path becomes "alarms/0".
        int id = idOf(json, "Alarm");
        actionCall(API + "alarms/" + id + "?ucr=" + bestandsdaten.activeUCR, 3, json, 0, FragmentEnum.MESSAGEEDIT, files, id);
    }

    public void createNewANEItem(String content, String url) {
        createNewANEItem(content, url, null, null);
    }

    /** Create (POST url) or edit (PUT url/id) news; attachments are uploaded to the item. */
    public void createNewANEItem(String content, String url, ArrayList attachments, EncKeys encKeys) {
        int id = idOf(content, "News");
        // For example, id 0 sends a POST to url?ucr=… as NEWSCREATE, while id 23 sends a PUT to
        // url/23?ucr=… as MESSAGEEDIT.
        actionCall(url + (id > 0 ? "/" + id : "") + "?ucr=" + bestandsdaten.activeUCR, id > 0 ? 3 : 2, content, 0,
                id > 0 ? FragmentEnum.MESSAGEEDIT : FragmentEnum.NEWSCREATE, attachments, id);
    }

    public void confirmNews(int newsId, int ucr, String json) {
        new Thread(new MainActivityLambda9(this, API + "news/confirm?", newsId, ucr, json, FragmentEnum.NEWSCREATE)).start();
    }

    public static void confirmEvent(MainActivity activity, int eventId, int ucr, int answerId) {
        // Built by concatenation; both values are ints, so nothing needs escaping.
        String body = "{\"Confirmation\":{\"event_id\":" + eventId + ",\"participation\":" + answerId + "}}";
        new Thread(new MainActivityLambda9(activity, API + "events/confirm?", eventId, ucr, body, FragmentEnum.EVENTCREATE)).start();
    }

    public void sendCustomAnswerToDivera(int ucr, String json) {
        // Runs on its own thread with mode 0, like sendCustomAnswerTask, which differs only in
        // posting to the events path.
        new Thread(new MainActivityRunnable(this, API + "news/confirm?", ucr, json, 0)).start();
    }

    public void sendCustomAnswerTask(int ucr, String json) {
        new Thread(new MainActivityRunnable(this, API + "events/confirm?", ucr, json, 0)).start();
    }

    public void observeSetRM(String note, int ucr, int alarmId, int statusId) {
        // The activity goes in as the last argument as well, which is how caller 3 results arrive
        // at onServerResponse.
        new Thread(new SetRMRunnable(this, ucr, alarmId, statusId, note, this)).start();
    }

    public void observeSetFMSStatus(int statusId, int vehicleId, String note, double lat, double lng) {
        // Same pattern as observeSetRM; FMS results come back as caller 5.
        new Thread(new SetFMSStatusRunnable(this, statusId, vehicleId, note, lat, lng, this)).start();
    }

    /** ADF / CALL_TYPE_VIA_VOLLEY: an alarm edit (report, close) sent as PUT to the alarm. */
    public void makeDiveraRequest(int what, int callType, int ucr, String json, Object extra) {
        // The alarm id comes from the body's Alarm object, and the unit from the ucr argument
        // rather than the active one.
        actionCall(API + "alarms/" + idOf(json, "Alarm") + "?ucr=" + ucr, 3, json, 0, FragmentEnum.MESSAGEEDIT);
    }

    /** Event reminders. */
    public class ApiManager {
        public void postEvent(String json) {
            // Always a PUT to the event id taken from the body's Event object.
            actionCall(API + "events/" + idOf(json, "Event") + "?ucr=" + bestandsdaten.activeUCR, 3, json, 0, FragmentEnum.EVENTCREATE);
        }
    }

    /** The server says the password is expired: change it (MainActivityLambda35) or skip it for a day. */
    public void pwexpired(long skip, SharedPreferences preferences) {
        View view = getLayoutInflater().inflate(R.layout.dialog_password, null);
        TextInputEditText oldPw = view.findViewById(R.id.pw_old), newPw = view.findViewById(R.id.pw), repeatPw = view.findViewById(R.id.pwconfirm);
        TextInputLayout oldLayout = view.findViewById(R.id.pw_old_input_layout), newLayout = view.findViewById(R.id.pw_input_layout),
                repeatLayout = view.findViewById(R.id.pw_confirm_input_layout);
        ProgressBar progressBar = new ProgressBar(this);
        progressBar.setVisibility(View.GONE);
        ((ViewGroup) view).addView(progressBar);
        Security security = Security.createFromJson(bestandsdaten);
        // The new password field is only checked while typing when Security could be parsed from
        // the stored data.
        if (security != null) newPw.addTextChangedListener(new MainActivityClosure2(this, security, newPw, newLayout));
        oldPw.addTextChangedListener(new MainActivityClosure3(oldLayout));
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.password_expired_title).setView(view)
                .setCancelable(false).setPositiveButton(R.string.pw_change, null)
                .setNegativeButton(R.string.pw_dialog_skip, new ExpiredSkipClickListener(this, -1, preferences));
        // The rest of the dialog setup is handed to the main thread through
        // PwExpiredDialogRunnable.
        runOnUiThread(new PwExpiredDialogRunnable(this, builder, newPw, oldPw, oldLayout, newLayout, repeatPw, repeatLayout, security, progressBar, bestandsdaten, preferences));
    }

    /** The pages of the home tab: units and direct messages. */
    public class HomeSectionsPagerAdapter extends SectionsPagerAdapter {
        public HomeSectionsPagerAdapter(FragmentManager fm) {
            super(fm, R.string.tab_home_mucr, R.string.tab_home_dm);
        }

        @Override
        Fragment newPage(int position) {
            if (position == 0) return new MucrFragment();
            // Each time page 1 is created the field is replaced, so it always points at the newest
            // DMFragment.
            dmFragment = new DMFragment();
            return dmFragment;
        }
    }

    /** Alarms, news, events, messenger and reports; each page joins with its screen's issue. */
    public class MessageSectionsPagerAdapter extends SectionsPagerAdapter {
        /**
         * This order sets the page order, must match the title order passed below, and is what
         * showMessagePage searches.
         */
        public MessageType[] fragmentArray = {MessageType.ALARM, MessageType.NEWS, MessageType.EVENT, MessageType.MC, MessageType.REPORT};

        public MessageSectionsPagerAdapter(FragmentManager fm) {
            super(fm, R.string.tab_msg_alarm, R.string.tab_msg_messages, R.string.tab_msg_calendar, R.string.messenger, R.string.tab_msg_Report);
        }

        @Override
        Fragment newPage(int position) {
            switch (fragmentArray[position]) {
                case ALARM: return new com.norvivan.androidapp.activity.messages.AlarmFragment();
                case NEWS: return new com.norvivan.androidapp.activity.messages.NewsFragment();
                case EVENT: return new com.norvivan.androidapp.activity.messages.EventFragment();
                case REPORT: return new com.norvivan.androidapp.activity.messages.ReportTypeFragment();
                case MC: return new com.norvivan.androidapp.activity.messages.MessagechannelFragment();
                // All five values are handled above; anything else would reach the base method,
                // which throws.
                default: return super.newPage(position);
            }
        }
    }

    /** Own status, vehicles, planner, history, geofences. */
    public class StatusSectionsPagerAdapter extends SectionsPagerAdapter {
        public StatusSectionsPagerAdapter(FragmentManager fm) {
            super(fm, R.string.tab_status_own, R.string.tab_status_fms, R.string.tab_status_planner, R.string.tab_status_history, R.string.tab_sett_gf);
        }

        @Override
        Fragment newPage(int position) {
            // Every position from 4 upward gives the geofence page; getCount caps it at five
            // pages.
            return position == 0 ? new StatusgeberActivityFragment() : position == 1 ? new FMSStatusFragment()
                    : position == 2 ? new PlannerWeekFragment() : position == 3 ? new HistoryFragment() : new GeofenceSettingFragment();
        }
    }

    @Override
    public void hookListener(StatusgeberActivityFragment fragment) {
        // Stores the status page so that onServerResponse can pass it a successful status result.
        statusFragment = fragment;
    }

    /** The long-press dialog of a status button: status with vehicle, reset status and time, note. */
    @Override
    public void onDialogPositiveClick(int statusId, int vehicleID, int resetTo, boolean override, boolean geofence, Calendar calendar, String note) {
        // The indefinite waiting snackbar stays until the result snackbar from onServerResponse
        // replaces it or OK is pressed.
        snackbarMessage(1, getString(R.string.snackbar_status_transmitting), true);
        new Thread(new SetStatusRunnable(this, statusId, vehicleID, override, calendar, geofence, resetTo, this, note)).start();
    }

    /** Monitors: the list of web monitors and dashboards, then one page per native local monitor of the unit. */
    public class MonitorSectionsPagerAdapter extends SectionsPagerAdapter {
        /**
         * Read once when the adapter is constructed; monitors added later only show up in a newly
         * built adapter.
         */
        final com.norvivan.androidapp.models.Localmonitorobject lmo = bestandsdaten.getLocalmonitorobject(bestandsdaten.activeUCR);

        public MonitorSectionsPagerAdapter(FragmentManager fm) {
            super(fm, R.string.monitor_centralmonitor_title);
        }

        @Override
        Fragment newPage(int position) {
            if (position == 0) return com.norvivan.androidapp.activity.monitor.WebviewMonitorFragment.newInstance(bestandsdaten.activeUCR);
            // Page n shows local monitor n-1. For example, position 2 maps to localmonitors[1].
            return com.norvivan.androidapp.activity.monitor.MonitorFragment.newInstance(lmo.localmonitors[position - 1].id, bestandsdaten.activeUCR);
        }

        @Override
        public int getCount() {
            // With 3 local monitors the count is 4; with no local monitor object it is just the
            // central page.
            return 1 + (lmo == null ? 0 : lmo.localmonitors.length);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? super.getPageTitle(0) : lmo.localmonitors[position - 1].name;
        }
    }

    /** Push settings and the info page (account, logout, error report, links). */
    public class SettingsSectionsPagerAdapter extends SectionsPagerAdapter {
        public SettingsSectionsPagerAdapter(FragmentManager fm) {
            super(fm, R.string.tab_sett_push, R.string.tab_sett_info);
        }

        @Override
        Fragment newPage(int position) {
            return position == 0 ? new PushFragment() : new com.norvivan.androidapp.activity.settings.LogoutFragment();
        }
    }

    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * The number of titles sets getCount, so each subclass lists exactly one title per page.
         */
        final int[] titles;
        /** the pages the pager shows */
        final android.util.SparseArray<Fragment> pages = new android.util.SparseArray<>();

        SectionsPagerAdapter(FragmentManager fm, int... titles) {
            // Only the page on screen is resumed; the other created pages stop at STARTED.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.titles = titles;
        }

        /** the page the pager shows at this position, else a new one (the back handler reaches the page on screen through it) */
        @Override
        public Fragment getItem(int position) {
            // Returns the page the pager already holds if there is one. FragmentStatePagerAdapter
            // calls this when it has no fragment for the position, and then newPage builds it.
            return pages.get(position) != null ? pages.get(position) : newPage(position);
        }

        Fragment newPage(int position) {
            // Subclasses override this method; the base has no pages of its own.
            throw new IllegalArgumentException("no page " + position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment page = (Fragment) super.instantiateItem(container, position);
            // Recorded after super, so getItem returns the exact instance the pager is showing,
            // including one the pager restored itself.
            pages.put(position, page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Dropped before super destroys the page, so getItem never hands out a fragment that
            // is being removed.
            pages.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Resolves the string resource for each call; MonitorSectionsPagerAdapter uses it only
            // for position 0.
            return getString(titles[position]);
        }
    }
}
