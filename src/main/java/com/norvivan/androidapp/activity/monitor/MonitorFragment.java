/*
 * Renders a local monitor screen from the shared Bestandsdaten store: an alarm selector with an
 * elapsed-time counter, compact status counts, crew target checks, vehicle status rows, per-person
 * status details and a sponsor logo. fill() rebuilds all of these on each call. Fresh data comes
 * through the static FetchMonitor singleton. It asks Bestandsdaten to reload, and while a load is
 * marked running it only records that another load is wanted. Loads are started by onResume, by a
 * background updater thread that loops every few minutes, and by the RefreshReceiver. The receiver
 * redraws on each ACTION_NEW_DATA broadcast, and on a completion broadcast it starts a delayed
 * scheduler thread for any pending load. The selected alarm lives in static fields, so it carries
 * over between fragment instances and is also what FetchMonitor passes along when loading.
 */
package com.norvivan.androidapp.activity.monitor;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Alarmitem;
import com.norvivan.androidapp.models.Alarmobject;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.models.Localmonitor;
import com.norvivan.androidapp.models.Localmonitorobject;
import com.norvivan.androidapp.models.NameMonitor;
import com.norvivan.androidapp.models.NumberMonitor;
import com.norvivan.androidapp.models.Sponsor;
import com.norvivan.androidapp.models.Status;
import com.norvivan.androidapp.models.UCRAnswer;
import com.norvivan.androidapp.models.User;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Date;

public class MonitorFragment extends AbstractMonitorFragment
{
    /**
     * Registered in onResume for ACTION_NEW_DATA and unregistered in onDestroy. It is created once
     * per fragment, so both calls get the same object, which unregisterReceiver needs in order to
     * find it.
     */
    public final RefreshReceiver refreshReceiver = new RefreshReceiver();
    /**
     * Set from the "alarmID" argument in onCreate but used as a local monitor id in fill. Any
     * value of zero or below makes fill show an error toast and close the fragment.
     */
    public int localmonitorID;
    /**
     * Read from the "ucr" argument. It selects which monitor object, cluster, alarms and user
     * Bestandsdaten returns, and onResume copies it into FetchMonitor.ucr so background loads use
     * the same data set.
     */
    public int mUcr;

    /**
     * True from the initial fetch in onResume until onPause or onDestroy. It gates that initial
     * fetch and is the loop condition of the updater thread, which checks it only after each
     * sleep.
     */
    public boolean isRunning = false;

    /**
     * Kept so that onResume can reuse a thread that is still sleeping and onDestroy can interrupt
     * it.
     */
    public Thread updaterThread;
    /**
     * The updater thread reads this before every sleep. When fill changes it by cluster type
     * (120000 or 240000 ms), the new interval applies from the next sleep on.
     */
    public long manualUpdateFrequency = 1000 * 60 * 4; //update every 4 minutes, 2 mins for paying clusters

    /**
     * Background colours of the crew target icon in initCrewArea: green for targets whose status
     * is true, red for the rest.
     */
    public final int green = Color.parseColor("#28A828");
    public final int red = Color.parseColor("#D70000");

    /**
     * Static so it outlives the fragment. A value of -1 means no alarm is chosen, and
     * initAlarmArea then picks the first visible alarm. The navigation buttons write a neighbour's
     * id here before redrawing.
     */
    public static int mAlarmID = -1;
    /**
     * Rebuilt by initAlarmArea on every fill. fill then tests whether it is empty to apply the
     * compact and detail modes, so it must be rebuilt before those checks run.
     */
    public ArrayList alarmitems;

    /**
     * Written by initAlarmArea and read by the navigation button listeners when clicked. A value
     * of 0 means there is no neighbour in that direction.
     */
    public static int nextAlarmID;
    public static int prevAlarmID;
    public TableLayout tableLayoutRMNamen;
    public TableLayout tableCompactRm;
    public TableLayout tableSponsor;
    public TableLayout tableVehicle;
    /**
     * Set when a compact or detail area had no data and showed a spinner. Callers pass it as the
     * force flag to FetchMonitor.fetch, so a load starts even while one is marked running. It is
     * cleared when a compact area is drawn from data and when a completion broadcast arrives.
     */
    public boolean       hasProgressBar;
    public ImageButton leftTV;
    public ImageButton rightTV;
    public TextView    currentAlarm;
    public LinearLayout           itemnav;
    /**
     * The alarm being shown, static like mAlarmID, and null when none is selected.
     * FetchMonitor.fetch hands it to Bestandsdaten, and fill uses it for the counter, the vehicle
     * area condition and the UCR answers in the detail view.
     */
    public static Alarmitem mAlarmitem;
    public Chronometer         countUp;
    public LinearLayout        countUpLL;

    /**
     * A single loader shared by every MonitorFragment in the process. fetchRunning marks a load in
     * progress, scheduled marks that another load was asked for in the meantime, and scheduler is
     * the delayed thread that performs it. These fields are written from the main thread, the
     * updater thread and the scheduler thread.
     */
    public static class FetchMonitor{
        public Bestandsdaten bestandsdaten;
        public boolean fetchRunning;
        public int ucr;
        public boolean           scheduled;
        public Thread            scheduler;
        public static FetchMonitor instance;

        /**
         * Cuts the scheduler's wait short: interrupting a sleeping scheduler sends it to its catch
         * block, which fetches at once. Called when number or name data is missing so a load
         * starts without the full delay. With no instance or no scheduler it only logs.
         */
        public static void forceStartScheduler()
        {
            if (instance != null)
            {
                if (instance.scheduler != null)
                {
                    try
                    {
                        Logger.log("MonitorFragment", Log.DEBUG, "lmo forcestartscheduler");
                        instance.scheduler.interrupt();
                    }
                    catch (Exception e)
                    {
                        Logger.log("MonitorFragment", Log.ERROR, "lmo forcestartscheduler int " + e);
                    }
                }
                else
                {
                    Logger.log("MonitorFragment", Log.ERROR, "lmo forcestartscheduler scheduler null" );
                }
            }
            else
            {
                Logger.log("MonitorFragment", Log.ERROR, "lmo forcestartscheduler instance null" );
            }
        }

        /**
         * Creates the singleton on first use with fetchRunning false. Later calls replace its
         * store only when a non-null one is given, so a caller passing null still gets the
         * existing instance with its store.
         */
        public static FetchMonitor getFetchMonitor(Bestandsdaten bestandsdaten)
        {
            if (instance == null)
            {
                FetchMonitor fm = new FetchMonitor();
                fm.fetchRunning = false;
                fm.bestandsdaten = bestandsdaten;
                instance = fm;
            }
            else if (bestandsdaten != null)
            {
                instance.bestandsdaten = bestandsdaten;
            }

            return instance;
        }

        /**
         * Starts a load when none is marked running, or when forced. Otherwise it only sets
         * scheduled, which the monitor_done branch of RefreshReceiver later acts on. The load uses
         * the static mAlarmitem and this instance's ucr, which is why onResume sets ucr before
         * fetching.
         */
        public final void fetch(boolean true_when_from_resume)
        {
            if (!fetchRunning || true_when_from_resume)
            {
                fetchRunning = true;
                Log.i("MonitorFragment", "lmo fetch direct");
                bestandsdaten.FillLocalmonitordata(mAlarmitem, ucr);
            }
            else
            {
                Log.i("MonitorFragment", "lmo fetch scheduling");
                scheduled = true;
            }
        }
    }

    /**
     * An inner class rather than a static one, so onReceive can redraw the fragment that
     * registered it through MonitorFragment.this.
     */
    public class RefreshReceiver extends BroadcastReceiver{

        public RefreshReceiver()
        {
            super();
            Logger.log("MonitorFragment", Log.DEBUG, "RefreshReceiver created");
        }

        @Override
        public final void onReceive(Context context, Intent intent)
        {
            // Only broadcasts carrying the monitor extra are handled. Each one redraws first and
            // then decides whether more loading is needed: a vehicle event only logs, a
            // monitor_done extra marks the end of a load, and any other monitor broadcast requests
            // a new load.
            if (intent.getBooleanExtra("monitor", false)) {
                Logger.log("MonitorFragment", Log.DEBUG, "onReceive, refreshing Data!");
                MonitorFragment.this.fill();

                if (intent.getBooleanExtra("vehicle", false)) {
                    //ein interessantes event tritt auf, fahrzeug hat Status geändert
                    Logger.log("MonitorFragment", Log.DEBUG, "Vehicle Event");
                }
                else if (intent.getBooleanExtra("monitor_done", false)) {
                    // A completion broadcast. If a load was asked for while this one ran, a
                    // delayed scheduler thread performs it. When a scheduler is already alive no
                    // second one is started, so at most one delayed load is pending.
                    FetchMonitor fm = FetchMonitor.getFetchMonitor(bestandsdaten);
                    if (fm.scheduled) {
                        //fetch wurde angefordert, während ein fetch lief, hier direkt nachfetchen
                        Log.i("MonitorFragment", "lmo fetch returned, still scheduled " + (fm.scheduler != null && fm.scheduler.isAlive() ? " scheduler alive " : " scheduler dead or null"));
                        //jetzt muss aber sichergestellt werden, dass nur ein scheduler läuft
                        if (fm.scheduler != null && fm.scheduler.isAlive()) {
                            Logger.log("MonitorFragment", Log.DEBUG, "lmo fetch returned, still scheduled and still running");
                        } else {
                            // Sleeps for the store's fetch frequency in seconds before loading;
                            // for example, a frequency of 30 gives a 30000 ms sleep. fetchRunning
                            // is set before fetch(true), so other normal fetches keep deferring in
                            // the meantime.
                            fm.scheduler = new Thread(() -> {
                                try {
                                    Thread.sleep((long) fm.bestandsdaten.localMonitorDataFetchFrequencySec * 1000L);
                                    fm.fetchRunning = true;
                                    FetchMonitor.getFetchMonitor(fm.bestandsdaten).fetch(true);
                                } catch (InterruptedException e) {
                                    Logger.log("MonitorFragment", Log.DEBUG, "ex: " + e);
                                    FetchMonitor.getFetchMonitor(fm.bestandsdaten).fetch(true);
                                }
                            });
                            fm.scheduler.start();
                        }
                    } else {
                        // With nothing pending, the load counts as finished. The exception is a
                        // scheduler thread that is still alive: then fetchRunning stays true, so
                        // other requests keep deferring to it.
                        fm.fetchRunning = fm.scheduler != null && fm.scheduler.isAlive();
                        Logger.log("MonitorFragment", Log.DEBUG, "lmo fetch returned, stopping" + (fm.fetchRunning ? " still fetchrunning  " : " fetchrunning stopped"));
                    }

                    // The fill call above has replaced any spinner left by missing data, so later
                    // fetches no longer need to force a load.
                    MonitorFragment.this.hasProgressBar = false;
                }
                else {
                    Log.i("MonitorFragment", "LMO extra Monitor without monitor done received, fetch");
                    // Data changed outside a load cycle, so a load is requested. It is forced only
                    // if this fragment is showing a spinner.
                    FetchMonitor.getFetchMonitor(bestandsdaten).fetch(hasProgressBar);
                }
            }
        }
    }

    /**
     * Puts the monitor id and ucr into the argument bundle, so the values survive recreation by
     * the framework and onCreate can read them back.
     */
    public static MonitorFragment newInstance(int localmonitorID, int ucr) {
        Logger.log("MonitorFragment", Log.DEBUG, "newInstance: " + localmonitorID);
        MonitorFragment fragment = new MonitorFragment();
        Bundle args = new Bundle();
        // The local monitor id is stored under the key alarmID, which is the key onCreate reads.
        args.putInt("alarmID", localmonitorID);
        args.putInt("ucr", ucr);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without arguments both ids stay 0, so the first fill closes the fragment with the id
        // error toast.
        if(getArguments() != null)
        {
            localmonitorID = getArguments().getInt("alarmID");
            mUcr = getArguments().getInt("ucr");
        }
        else
        {
            Logger.log("MonitorFragment", Log.ERROR, "GetArguments == null");
        }
    }

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Logger.log("MonitorFragment", Log.DEBUG, "onCreateView");
        View v = inflater.inflate(R.layout.fragment_monitor, container, false);

        tableLayoutRMNamen = (TableLayout) v.findViewById(R.id.rmTableNamen);
        tableCompactRm = (TableLayout) v.findViewById(R.id.rmCompact);
        tableSponsor = (TableLayout) v.findViewById(R.id.sponsor);
        tableVehicle = (TableLayout) v.findViewById(R.id.vehicleMonitorStatus);
        leftTV = (ImageButton) v.findViewById(R.id.leftIB);
        rightTV = (ImageButton)  v.findViewById(R.id.rightIB);
        currentAlarm = (TextView) v.findViewById(R.id.currentAlarm);
        itemnav = (LinearLayout) v.findViewById(R.id.itemnav);

        // The store must be set before the fill call below and before onResume, since both read
        // it.
        bestandsdaten = Bestandsdaten.getInstance(getContext(), false);

        countUp =   (Chronometer) v.findViewById(R.id.countUp);
        countUpLL = (LinearLayout) v.findViewById(R.id.countUpLL);
        // Attaches a tick listener to the alarm counter chronometer, which fill starts, stops and
        // rebases.
        countUp.setOnChronometerTickListener(new MonitorFragmentLambda2(this));

        // Draws the views from whatever data the store already holds. onResume then starts the
        // loads that refresh it.
        fill();

        return v;
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();
        // isRunning is cleared before the interrupt so the updater leaves its loop: the interrupt
        // ends its sleep, and the loop condition is then false.
        isRunning = false;
        try
        {
            if (updaterThread != null)
            {
                updaterThread.interrupt();
                updaterThread = null;
                Log.i("MonitorFragment", "updaterThread stopped");
            }
        }
        catch(Exception ignored)
        {
            Logger.log("MonitorFragment", Log.ERROR, "onDestroy interrupt " + ignored);
        }

        try{
            // requireContext throws IllegalStateException once the fragment is detached, and
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. Both are only logged.
            requireContext().unregisterReceiver(refreshReceiver);
        }catch (IllegalArgumentException | IllegalStateException ignored){
            Logger.log("MonitorFragment", Log.DEBUG, " onStop Ex: " + ignored);
        }
    }

    @Override
    public final void onPause()
    {
        super.onPause();
        Logger.log("MonitorFragment", Log.DEBUG, "onPause()");

        // Clears the shared running flag so the first fetch after resuming loads directly instead
        // of waiting for a completion broadcast. Clearing isRunning also stops the updater after
        // its current sleep.
        FetchMonitor fm = FetchMonitor.getFetchMonitor(Bestandsdaten.getInstance(getContext(), false));
        fm.fetchRunning = false;
        isRunning = false;
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        Logger.log("MonitorFragment", Log.DEBUG, "onResume()");
        // FetchMonitor is shared, so the ucr of the fragment that resumed last decides which data
        // set the loads fetch.
        FetchMonitor.getFetchMonitor(bestandsdaten).ucr = mUcr;
        // Only the first resume after a pause starts a load here. The same flag also keeps the
        // updater loop running.
        if(!isRunning)
        {
            Log.i("MonitorFragment", "LMO updater: initial fetch");
            FetchMonitor.getFetchMonitor(bestandsdaten).fetch(hasProgressBar);
            isRunning = true;
        }
        else
        {
            Logger.log("MonitorFragment", Log.DEBUG, "LMO updater: already fetchRunning");
        }

        // A thread from before a pause may still be sleeping. Because isRunning is true again, it
        // will keep looping, so no second thread is started.
        if(updaterThread != null && updaterThread.isAlive())
        {
            Logger.log("MonitorFragment", Log.DEBUG, "updater: thread still alive");
        }
        else
        {
            // Fetches, then sleeps manualUpdateFrequency ms, for as long as isRunning holds. An
            // interrupted sleep only logs and returns to the loop check. The first pass overlaps
            // the initial fetch above, so when that fetch is still marked running FetchMonitor
            // only schedules this one.
            updaterThread = new Thread(() -> {
                while (isRunning)
                {
                    Logger.log("MonitorFragment", Log.DEBUG, "updater: fetching");
                    FetchMonitor.getFetchMonitor(bestandsdaten).fetch(hasProgressBar);
                    try
                    {
                        Logger.log("MonitorFragment", Log.DEBUG, "updater: sleeping " + manualUpdateFrequency + " ms");
                        Thread.sleep(manualUpdateFrequency);
                    }
                    catch (InterruptedException e)
                    {
                        Logger.log("MonitorFragment", Log.DEBUG, "updater: sleep interrupted, probably done " + e);
                    }
                }
            });
            updaterThread.start();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_NEW_DATA");
        Context context = getContext();
        if(context!=null){
            // RECEIVER_NOT_EXPORTED keeps the receiver closed to broadcasts from other apps.
            // Without a context the receiver is not registered at all.
            ContextCompat.registerReceiver(context, refreshReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }else{
            Logger.log("MonitorFragment", Log.ERROR, "onResume context null");
        }
    }

    /**
     * Leaves the screen through the activity's back dispatcher, the same path as a back press.
     * fill uses it whenever the data this monitor needs is missing.
     */
    public final void closeFragment(){
        ComponentActivity ca = getActivity();
        if(ca != null) {
            ca.getOnBackPressedDispatcher().onBackPressed();
        }else{
            Logger.log("MonitorFragment", Log.ERROR, "closeFragement() fragmentActivity null!");
        }
    }

    /**
     * Rebuilds the whole screen from the store. It looks up the monitor object, its local monitor
     * and the cluster for mUcr, then redraws each area according to the monitor's settings. It is
     * called from onCreateView, from every refresh broadcast and from the alarm navigation
     * buttons. Each area has its own try block that reports to Sentry, so one failing area leaves
     * the others drawn; the outer catch covers the lookups and the checks between areas.
     */
    public final void fill(){
        Logger.log("MonitorFragment", Log.DEBUG, "MF: fill()");

        try
        {
            // Ids of zero or below are rejected up front, which also covers a fragment created
            // without arguments.
            if(localmonitorID <= 0)
            {
                Toast.makeText(getContext(), R.string.ldf_errortoast_id0, Toast.LENGTH_LONG).show();
                Logger.log("MonitorFragment", Log.ERROR, "lmID == 0");
                closeFragment();
                return;
            }

            // Seconds since the epoch. The alarm duration filter and the detail area timers
            // compare against this value in seconds.
            long now = System.currentTimeMillis() / 1000;

            Localmonitorobject lm = bestandsdaten.getLocalmonitorobject(mUcr);
            if (lm == null)
            {
                Logger.log("MonitorFragment", Log.ERROR, "LMobject == null!1");
                Toast.makeText(getContext(), R.string.lmf_errortoast_lm, Toast.LENGTH_LONG).show();
                closeFragment();
                return;
            }

            Cluster cluster = bestandsdaten.getCentralCluster(mUcr);

            // Each missing piece shows the same toast and closes the screen, since nothing useful
            // can be drawn.
            Localmonitor l = lm.getLocalmonitor(localmonitorID);
            if (l == null)
            {
                Logger.log("MonitorFragment", Log.ERROR, "LM == null!1");
                Toast.makeText(getContext(), R.string.lmf_errortoast_lm, Toast.LENGTH_LONG).show();
                closeFragment();
                return;
            }

            int show_alarm_countdown = l.showAlarmCountdown;
            int statuses_details_mode = l.statusDetailsMode;
            boolean show_crew_target = l.showCrewtarget;
            int statuses_compact_mode = l.statusCompactMode; // 0 aus, 1 immer, 2 nur bei alarm, 3 nur ohne alarm

            // The cluster also sets the updater interval: 120000 ms for paying clusters, 240000 ms
            // otherwise.
            if (cluster != null)
            {
                if(cluster.isPayingCustomer()){
                    manualUpdateFrequency = 1000*60*2;
                }else{
                    manualUpdateFrequency = 1000*60*4;
                }

                // All four tables are emptied first because every fill appends new rows; without
                // this, repeated refreshes would stack duplicate content.
                tableLayoutRMNamen.removeAllViews();
                tableCompactRm.removeAllViews();
                tableSponsor.removeAllViews();
                tableVehicle.removeAllViews();

                // Must run before the mode checks below, because it rebuilds alarmitems and sets
                // mAlarmitem, and both checks read them.
                try{
                    initAlarmArea(l, now);
                }catch (Exception e){
                    Logger.log("MonitorFragment", Log.ERROR,"initAlarmArea failed: " + e);
                    Sentry.captureException(e);
                }

                Logger.log("MonitorFragment", Log.DEBUG, "statusCompactMode " + statuses_compact_mode + " " + alarmitems.size());

                // Applies statusCompactMode to the alarm list just built. For example, mode 2 with
                // two visible alarms draws the area, while mode 3 with the same list does not.
                // Values outside 1 to 3 skip it.
                if (statuses_compact_mode == 1 || (statuses_compact_mode == 2 && !alarmitems.isEmpty()) || (statuses_compact_mode == 3 && alarmitems.isEmpty()))
                {
                    try
                    {
                        initCompactArea(l, cluster);
                    }
                    catch (Exception e)
                    {
                        Logger.log("MonitorFragment", Log.ERROR, "statusCompactMode failed: " + e);
                        Sentry.captureException(e);
                    }
                }

                // Crew targets are drawn into the vehicle table ahead of the vehicle rows.
                // initVehicleArea receives the same flag so it can put a divider between the two.
                if (show_crew_target)
                {
                    try
                    {
                        initCrewArea(cluster);
                    }
                    catch (Exception e)
                    {
                        Sentry.captureException(e);
                    }

                }

                // Vehicles are shown when the monitor always shows them, or when it shows them
                // only during alarms and an alarm is selected. In either case the cluster must
                // have a vehicle list.
                if ((l.showVehicleFMS || (l.showAlarmVehicleFmsStatus && mAlarmitem != null)) && cluster.vehicles != null)
                {
                    try
                    {
                        initVehicleArea(cluster, l.showVehicleFMSNote, show_crew_target);
                    }
                    catch (Exception e)
                    {
                        Logger.log("MonitorFragment", Log.ERROR, "showVehicleFMS failed: " + e);
                        Sentry.captureException(e);
                    }
                }
                else if (cluster.vehicles != null)
                {
                    Logger.log("MonitorFragment", Log.DEBUG, "showFehicleFMS false");
                }
                else
                {
                    Logger.log("MonitorFragment", Log.DEBUG, "vehicles null");
                }

                // The detail table follows the same mode rule as the compact area, using
                // statusDetailsMode; for example, mode 3 with an empty alarm list draws it.
                if (statuses_details_mode == 1 || (statuses_details_mode == 2 && !alarmitems.isEmpty()) || (statuses_details_mode == 3 && alarmitems.isEmpty()))
                {
                    try
                    {
                        initDetailArea(l, cluster, now);
                    }
                    catch (Exception e)
                    {
                        Logger.log("MonitorFragment", Log.ERROR, "initDetailArea failed: " + e);
                        Sentry.captureException(e);
                    }
                }

                if (mAlarmitem == null)
                {
                    Logger.log("MonitorFragment", Log.DEBUG, "fill, no mAlarmitem, no count up");
                }
                else if (show_alarm_countdown > 0 && mAlarmitem.getPublishDate() != null)
                {
                    countUpLL.setVisibility(LinearLayout.VISIBLE);
                    // The chronometer base is the elapsed real time minus the alarm's age, so it
                    // shows the time since publication. For example, an alarm published 90 s ago
                    // gives a base 90000 ms in the past, and the counter starts at 01:30.
                    countUp.setBase(SystemClock.elapsedRealtime() - (System.currentTimeMillis() - mAlarmitem.getPublishDate().getTime()));
                    countUp.start();
                }
                else
                {
                    Logger.log("MonitorFragment", Log.ERROR, "No count up mAlarmitem != null" + (mAlarmitem.getPublishDate() != null ? "date not null " : " date null ") + (show_alarm_countdown > 0 ? " lm showAlarmcountdown " : " lm dont show alarmcountdown"));
                    // Without a countdown setting or a publish date, the counter is stopped and
                    // its container hidden.
                    countUp.stop();
                    countUpLL.setVisibility(LinearLayout.GONE);
                }

                // Only the null case is filtered here. A sponsor with an incomplete logo is
                // rejected inside initSponsorArea.
                if (cluster.sponsor != null)
                {
                    try
                    {
                        initSponsorArea(cluster);
                    }
                    catch (Exception e)
                    {
                        Sentry.captureException(e);
                    }
                }
            }
            else
            {
                Logger.log("MonitorFragment", Log.ERROR, "LM == null!1");
                Toast.makeText(getContext(), R.string.lmf_errortoast_lm, Toast.LENGTH_LONG).show();
                closeFragment();
            }
        }
        catch (Exception e)
        {
            Logger.log("MonitorFragment", Log.ERROR, "super error: " + e);
            Sentry.captureException(e);
        }
    }

    public final void initAlarmArea(@NonNull Localmonitor l, long now)
    {
        // Collects the visible alarms and selects the one matching mAlarmID, or the first one when
        // mAlarmID is -1. It shows the selected alarm's title with its position and wires the
        // previous/next buttons to its neighbours in list order. show_alarm_duration 0 keeps every
        // open alarm; a non-zero value also drops alarms older than that many seconds.
        int show_alarm_duration = l.showAlarmDuration;
        Logger.log("MonitorFragment", Log.DEBUG, "initAlarmArea " + mAlarmID);

        Alarmobject ao = bestandsdaten.getCentralAlarmobject(mUcr);

        // A new list on every call, so the mode checks in fill never see alarms left over from an
        // earlier fill.
        alarmitems = new ArrayList();

        if (ao != null && ao.alarmitems != null)
        {
            if (show_alarm_duration == 0)
            {
                for (Alarmitem ai : ao.alarmitems)
                {
                    // Closed alarms and alarms whose publish date is still in the future are left
                    // out. Alarms without a publish date count as published.
                    if (ai != null && !ai.closed && (ai.getPublishDate() == null || !ai.getPublishDate().after(new Date())))
                    {
                        Log.i("MonitorFragment", "added alarmitem " + ai.id);
                        alarmitems.add(ai);
                    }
                }
            }
            else
            {
                for (Alarmitem ai : ao.alarmitems)
                {
                    // Also requires an alarm date, and the date in seconds plus the duration must
                    // still be after now. For example, with date 1000 s and duration 3600, the
                    // alarm is shown at now 4000 (4600 > 4000) and dropped at now 5000.
                    if (ai != null && !ai.closed && ai.date != null && ((ai.date.getTime() / 1000) + show_alarm_duration) > now && (ai.getPublishDate() == null || !ai.getPublishDate().after(new Date())))
                    {
                        Log.i("MonitorFragment", "0 added alarmitem " + ai.id);
                        alarmitems.add(ai);
                    }
                }
            }
        }

        // With no visible alarm the selection is cleared, so the counter, the vehicle condition
        // and the UCR answers in fill all see no alarm.
        if (alarmitems.isEmpty())
        {
            Logger.log("MonitorFragment", Log.DEBUG, "alarmitems list null!");
            mAlarmID = -1;
            mAlarmitem = null;
            itemnav.setVisibility(LinearLayout.GONE);
        }
        else
        {
            itemnav.setVisibility(LinearLayout.VISIBLE);
            for (int i = 0; i < alarmitems.size(); i++)
            {
                Alarmitem ai = (Alarmitem) alarmitems.get(i);
                // The first entry matching the stored id wins. With id -1 that is the first
                // visible alarm, which then becomes the stored selection.
                if (ai != null && (ai.id == mAlarmID || mAlarmID == -1))
                {
                    mAlarmitem = ai;
                    mAlarmID = ai.id;
                    Logger.log("MonitorFragment", Log.DEBUG, "alarm found " + ai.id);
                    String publishDate = "";
                    if (mAlarmitem.getPublishDate() != null)
                    {
                        publishDate = Bestandsdaten.diveraMiddleDateFormat.format(mAlarmitem.getPublishDate()) + " : ";
                    }

                    // The label shows the publish time, the title and the one-based position; for
                    // example, the third of five alarms ends in (3/5). Alarms without a publish
                    // date show only the title and position.
                    String as = publishDate + ai.title + " (" + (i + 1) + "/" + alarmitems.size() + ")";
                    currentAlarm.setText(as);

                    if (i == 0)
                    {
                        // The first alarm has no predecessor. INVISIBLE hides the left button but
                        // keeps its space in the layout.
                        prevAlarmID = 0;
                        leftTV.setVisibility(Button.INVISIBLE);
                    }
                    else
                    {
                        leftTV.setVisibility(Button.VISIBLE);
                        prevAlarmID = ((Alarmitem) alarmitems.get(i - 1)).id;
                        // The listener reads prevAlarmID when clicked, and the latest fill has set
                        // that value. Clearing mAlarmitem before fill makes the next initAlarmArea
                        // select by the new id.
                        leftTV.setOnClickListener(view -> {
                            mAlarmID = prevAlarmID;
                            mAlarmitem = null;

                            MonitorFragment.this.fill();
                        });
                    }

                    // The right button is hidden on the last entry, and also when the following
                    // entry is null or has id 0, since 0 is the no-neighbour value of nextAlarmID.
                    if (i + 1 == alarmitems.size() || alarmitems.get(i + 1) == null || ((Alarmitem) alarmitems.get(i + 1)).id == 0)
                    {
                        Log.i("MonitorFragment", "setting nextAlarmID to 0");
                        nextAlarmID = 0;
                        rightTV.setVisibility(Button.INVISIBLE);
                    }
                    else
                    {
                        rightTV.setVisibility(ImageButton.VISIBLE);
                        nextAlarmID = ((Alarmitem) alarmitems.get(i + 1)).id;
                        Log.i("MonitorFragment", "nextAlarmID " + nextAlarmID);
                        rightTV.setOnClickListener(view -> {
                            mAlarmID = nextAlarmID;
                            mAlarmitem = null;
                            MonitorFragment.this.fill();
                        });
                    }

                    // Returns after the first match, so the fallback below runs only when the
                    // stored alarm is no longer visible.
                    return;
                }
            }

            // The selected alarm has disappeared. The selection resets to -1 and the navigation
            // and counter are hidden, so the next fill selects the first visible alarm.
            Logger.log("MonitorFragment", Log.ERROR, "!alarmFound hiding nav");
            mAlarmID = -1;
            mAlarmitem = null;
            itemnav.setVisibility(LinearLayout.GONE);
            countUpLL.setVisibility(LinearLayout.GONE);
        }
    }

    /**
     * Appends one row per crew target to the vehicle table: the target name, a coloured check or
     * minus icon for its status, and the time of its last execution when one is known. An empty
     * row goes first as spacing above the list.
     */
    public final void initCrewArea(Cluster cluster)
    {
        Logger.log("MonitorFragment", Log.DEBUG, "initCrewArea");

        TableLayout.LayoutParams tlp = new TableLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);

        TableRow.LayoutParams trp = new TableRow.LayoutParams(MATCH_PARENT, WRAP_CONTENT);

        float scale = getResources().getDisplayMetrics().density;

        TableRow crewInitRow = new TableRow(this.getContext());
        crewInitRow.addView(new TextView(this.getContext()));
        tableVehicle.addView(crewInitRow, tlp);

        for (Cluster.CrewTarget crewTarget : cluster.crewTargets)
        {
            TableRow tableRow = new TableRow(this.getContext());
            TextView descTextView = new TextView(this.getContext());
            String tbe = crewTarget.name;
            long ts_last_exec = crewTarget.ts_last_execution;

            descTextView.setText(tbe);

            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(24, 24);
            ImageView imageView = new ImageView(this.getContext());

            if (crewTarget.status)
            {
                imageView.setBackgroundColor(green);
                imageView.setImageResource(R.drawable.ic_check_white_18dp);
            }
            else
            {
                imageView.setImageResource(R.drawable.ic_minus_white_18dp);
                imageView.setBackgroundColor(red);
            }

            imageView.setLayoutParams(lp);

            tableRow.addView(descTextView, trp);
            // The icon is sized in density-independent units, 24 times the display density; for
            // example, 24 × 2.75 = 66 px. This size replaces the 24-pixel params set just before.
            tableRow.addView(imageView, Math.round(24 * scale), Math.round(24 * scale));

            // A value of 0 or less leaves the time column out of this row.
            if(ts_last_exec > 0)
            {
                TextView tv = new TextView(getContext());
                // ts_last_execution is in seconds while Date takes milliseconds, hence the
                // multiplication by 1000.
                tv.setText(Bestandsdaten.diveraMiddleDateFormat.format(new Date(ts_last_exec * 1000)));
                tv.setPadding(25, 0, 25, 0);
                tv.setTextSize(12);
                tableRow.addView(tv, trp);
            }

            tableRow.setPadding(5, 5, 5, 5);

            tableVehicle.addView(tableRow, tlp);
        }
    }

    /**
     * Adds the sponsor logo as one centred row and the sponsor label below it as another. The logo
     * is scaled to fit the screen and opens the sponsor link when tapped. The method returns
     * without drawing when any part of the logo is missing or the fragment has no context.
     */
    public final void initSponsorArea(Cluster cluster)
    {
        Logger.log("MonitorFragment", Log.DEBUG, "initSponsorArea");

        TableLayout.LayoutParams tlp = new TableLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);

        TableRow.LayoutParams trp = new TableRow.LayoutParams(MATCH_PARENT, WRAP_CONTENT);

        Sponsor sponsor = cluster.sponsor;

        if(sponsor == null || sponsor.logo == null || sponsor.logo.img == null || sponsor.logo.target == null)
        {
            String sponsorString = (sponsor == null) ? "sponsor null" : (sponsor.logo == null) ? "sponsor.logo null" : (sponsor.logo.img == null) ? "sponsor.logo.img null" : "sponsor.logo.target == null";
            Logger.log("MonitorFragment", Log.ERROR,"initSponsorArea: " + sponsorString);
            return;
        }

        Context c = getContext();
        if(c == null){
            Logger.log("MonitorFragment", Log.ERROR,"initSponsorArea has not context, stopping");
            return;
        }

        TableRow tableRow1 = new TableRow(c);
        tableRow1.setGravity(Gravity.CENTER_HORIZONTAL);
        TableRow tableRow2 = new TableRow(c);
        tableRow2.setGravity(Gravity.CENTER_HORIZONTAL);

        ImageView imageView = new ImageView(c);

        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // The logo must fit in a box 80 % of the screen width wide and 15 % of its height tall.
        int screenWidth = (int)(dm.widthPixels * 0.8);
        int screenHeight = (int)(dm.heightPixels * 0.15);

        double bmHeight = sponsor.logo.img.getHeight();
        double bmWidth = sponsor.logo.img.getWidth();

        // Scales down by height first, then by width, keeping the aspect ratio each time. For
        // example, a 1080 × 2400 screen gives an 864 × 360 box, and a 1000 × 500 logo becomes 720
        // × 360, which already fits the width. Logos smaller than the box keep their size.
        if(bmHeight > screenHeight)
        {
            bmWidth = (int)(bmWidth / bmHeight * screenHeight);
            bmHeight = screenHeight;
        }

        if(bmWidth > screenWidth){
            bmHeight = (int) (bmHeight / bmWidth * screenWidth);
            bmWidth = screenWidth;
        }

        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        tableRow1.addView(imageView, new TableRow.LayoutParams((int)bmWidth, (int)bmHeight));

        imageView.setImageBitmap(sponsor.logo.img);

        // The link is read at tap time, and an empty target does nothing.
        tableRow1.setOnClickListener(v -> {
            String url = sponsor.logo.target;
            if(url != null && !url.isEmpty()){
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        TextView description = new TextView(c);
        description.setText(sponsor.label);
        description.setGravity(Gravity.CENTER_HORIZONTAL);
        description.setTextSize(12);

        tableRow2.addView(description, trp);

        tableSponsor.addView(tableRow1, tlp);
        tableSponsor.addView(tableRow2, tlp);


    }

    /**
     * Draws one row of coloured count cells, one for each configured compact status the cluster
     * offers, in the order getStatuses returns. A cell shows the status count alone, or the count
     * stacked above the configured qualifications with their totals. When the local monitor has no
     * number data yet, a spinner is shown instead and the scheduler's wait is cut short so the
     * data loads.
     */
    public final void initCompactArea(@NonNull Localmonitor l, @NonNull Cluster cluster)
    {
        Logger.log("MonitorFragment", Log.DEBUG, "initCompactArea " + l.id);

        NumberMonitor nm = l.numberMonitor;
        if (nm != null)
        {
            ArrayList<Status> statuses = l.getStatuses(cluster.statuses, false);//true für immer verfügbar das erstellen der liste
            if (tableCompactRm != null)
            {
                // Drawing from data means no spinner is showing any more, so fetches stop being
                // forced.
                hasProgressBar = false;
                TableRow tableRow = new TableRow(getContext());
                TableLayout.LayoutParams tlp = new TableLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                TableRow.LayoutParams trp = new TableRow.LayoutParams(0, WRAP_CONTENT);

                // Without statuses nothing is added, and the table stays as empty as fill left it.
                if (statuses.isEmpty())
                {
                    Logger.log("MonitorFragment", Log.DEBUG, "initCompactArea stopping " + l.id + " statuses.empty()! ");
                    return;
                }

                // The outer loop over the cluster's statuses sets the order. The inner loop only
                // checks membership in statusCompactStatus, so a configured id the cluster lacks
                // draws nothing.
                for (Status status : statuses)
                {
                    for (int statusCI : l.statusCompactStatus)
                    {
                        if (status.id == statusCI)
                        {
                            Status s = bestandsdaten.getStatusWithID(statusCI, cluster);
                            int color = s.colorHex;
                            NumberMonitor.Statuscontainer container = nm.getStatuscontainers(statusCI);

                            if (container != null)
                            {
                                int personCount = container.all;
                                NumberMonitor.Statuscontainer.Qualificationobject[] statuscontainers = container.qualifications;
                                // Without qualification data the count is shown alone, except for
                                // monitors of type 3, which get no cell in that case.
                                if (statuscontainers.length == 0)
                                {
                                    if (l.type != 3)
                                    {
                                        TextView statuscount = new TextView(getContext());
                                        statuscount.setText(String.valueOf(personCount));
                                        statuscount.setBackgroundColor(color);
                                        statuscount.setGravity(Gravity.CENTER);
                                        statuscount.setTypeface(statuscount.getTypeface(), Typeface.BOLD);
                                        statuscount.setTextSize(25);
                                        tableRow.addView(statuscount, trp);
                                    }
                                }
                                else
                                {
                                    LinearLayout ll = new LinearLayout(getContext());
                                    ll.setOrientation(LinearLayout.VERTICAL);
                                    TextView statuscount = new TextView(getContext());
                                    statuscount.setText(String.valueOf(personCount));
                                    statuscount.setBackgroundColor(color);
                                    statuscount.setGravity(Gravity.CENTER);
                                    statuscount.setTypeface(statuscount.getTypeface(), Typeface.BOLD);
                                    statuscount.setTextSize(25);

                                    ll.addView(statuscount);

                                    String defaultString = "N/A"; //default falls getContext() == null
                                    //wir brauchen einen context um strings zu callen, aber eigentlich ist er immer da
                                    //wenn nicht, bleibts beim default
                                    if (getContext() != null)
                                        defaultString = getContext().getResources().getString(R.string.qualification_default);
                                    else Logger.log("MonitorFragment", Log.ERROR, "getContext returned null, cant retreive qualification_default");

                                    // Qualification lines follow the order of
                                    // statusCompactQualification. Each configured id that matches
                                    // a qualification of this status adds its name and total, with
                                    // only the name part in bold.
                                    for (int qualificationCI : l.statusCompactQualification)
                                    {
                                        for (NumberMonitor.Statuscontainer.Qualificationobject qualificationObj : statuscontainers)
                                        {
                                            if (qualificationCI == qualificationObj.status)
                                            {
                                                TextView qualification = new TextView(getContext());
                                                String qualString = cluster.getQualificationName(qualificationObj.status, getContext(), true);
                                                int countOfQual = qualificationObj.total;

                                                String fqualAndCount = qualString + " " + countOfQual;
                                                SpannableStringBuilder str = new SpannableStringBuilder(fqualAndCount);
                                                str.setSpan(new StyleSpan(Typeface.BOLD), 0, qualString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                                if (!str.toString().contains(defaultString))  // prüft, ob die qualifikation gleich n/a ist, inexakt, weil wenn sie "qualification n/a"
                                                // zb. in deutsch schreibt, auch ausgeschlossen wird
                                                {

                                                    qualification.setText(str);
                                                    qualification.setBackgroundColor(color);
                                                    qualification.setTextSize(13);
                                                    qualification.setGravity(Gravity.CENTER_HORIZONTAL);

                                                    ll.addView(qualification);
                                                }
                                                else
                                                    Logger.log("MonitorFragment", Log.ERROR, "qualString contains defaultString N/A, not adding " + str);
                                            }
                                        }
                                    }
                                    tableRow.addView(ll, trp);
                                }
                            }//wird benötigt wenn angegebene status nicht im Cluster verfügbar sind
                        }
                    }
                }

                // A row with no cells is not added, so an empty compact table takes no space.
                if (tableRow.getChildCount() > 0)
                {
                    tableCompactRm.addView(tableRow, tlp);
                }
            }
        }
        else
        {
            Logger.log("MonitorFragment", Log.ERROR, "numberMonitor null");
            // Number data is missing: the scheduler's wait is cut short and a spinner is shown.
            // hasProgressBar makes the following fetches bypass the running check until data
            // arrives.
            FetchMonitor.forceStartScheduler();
            if (tableCompactRm != null)
            {
                ProgressBar progressBar = new ProgressBar(getActivity());
                tableCompactRm.addView(progressBar);
                hasProgressBar = true;
            }
        }
    }

    /**
     * Fills the detail table for each configured detail status the cluster offers. When the user
     * may see names, the monitor type picks the layout. Type 1 lists people with optional update
     * time, alarm answers, note, vehicle and qualification ticks. Type 2 lists people and then
     * repeats them grouped under each configured qualification. Type 3 shows a count with
     * qualification totals. Without name rights only the type 3 layout is drawn. Missing name data
     * triggers the same spinner and scheduler interrupt as the compact area.
     */
    public final void initDetailArea(Localmonitor lm, Cluster cluster, long now)
    {
        int user_order = lm.userOrder;
        int[] statuses_details_status = lm.statusDetailsStatus;
        int language_user_name = lm.userFormatName;
        Logger.log("MonitorFragment", Log.DEBUG, "DA: initDetailArea");

        NameMonitor nm = lm.nameMonitor;
        int mode = lm.type;
        int[] detailQualification = lm.statusDetailsQualification;
        boolean showVehicle = lm.statusDetailsShowVehicle;
        boolean statusDetailsShowNote = lm.statusDetailsShowNote;
        boolean showUpdate = lm.statusDetailsShowUpdate;

        TableRow.LayoutParams spannedRowPars = new TableRow.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        // Status title cells span four table columns, so they stretch over the person rows below
        // them.
        spannedRowPars.span = 4;

        // once more than an hour has passed, the running chronometer is replaced by a static text
        Chronometer.OnChronometerTickListener cotl = chronometerTemp -> {
            // Base and clock are both elapsed real time, compared in whole seconds. For example, a
            // base 3700 s behind the clock gives dif 3700, which is over 3600, so the chronometer
            // is stopped and replaced by a text for 1 hour.
            long ts = chronometerTemp.getBase() / 1000;
            long b = SystemClock.elapsedRealtime();
            long ct = b/1000;

            long dif = ct - ts;
            if(dif > 3600){
                int hours = (int)(dif/3600);

                chronometerTemp.stop();
                ViewGroup parent = (ViewGroup)chronometerTemp.getParent();
                parent.removeView(chronometerTemp);
                // The replacement text is added to the same parent on a posted runnable. addView
                // without an index appends it after the row's other children.
                parent.post(() -> {

                    TextView tv = new TextView(getContext());
                    tv.setText(bestandsdaten.textSince(hours));
                    tv.setPadding(15, 0, 15, 0);
                    tv.setSingleLine(true);
                    tv.setTextSize(12);
                    parent.addView(tv);
                });
            }
        };

        if (nm != null)
        {
            NameMonitor.Statuscontainer[] dataList = nm.statuscontainers;

            Log.i("MonitorFragment", "DA: namemonitor != null");

            ArrayList<Status> statuses = lm.getStatuses(cluster.statuses, true);//true für immer verfügbar das erstellen der liste

            if (tableLayoutRMNamen == null)
            {
                Logger.log("MonitorFragment", Log.ERROR, "tableLayoutRM = null!");
                return;
            }

            Log.i("MonitorFragment", "DA: tlRMNamen != null");

            User user = bestandsdaten.getCentralUser(mUcr);

            boolean showNames = false;

            // Names are shown only when a user is found for this ucr and that user's access grants
            // local monitor names; a missing user means no names.
            if (user != null && user.access.localmonitorShowNames)
            {
                showNames = true;
            }

            TableLayout.LayoutParams tlp = new TableLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);

            if(showNames)
            {
                Logger.log("MonitorFragment", Log.VERBOSE, "DA: shownames true");
                TableRow.LayoutParams trp = new TableRow.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                tlp.gravity = Gravity.CENTER_HORIZONTAL;

                long b = SystemClock.elapsedRealtime();

                TextView username;

                for (Status status : statuses)
                {
                    // For each cluster status, in cluster order, this inner loop looks for it
                    // among statusDetailsStatus. The label lets each mode leave the search after
                    // drawing, so a status listed twice is drawn only once.
                    statusLoop:
                    for (int statusI : statuses_details_status)
                    {
                        if(status.id == statusI)
                        {
                            Log.i("MonitorFragment", "DA: status " + statusI + " lm.t " + mode);
                            Status s = bestandsdaten.getStatusWithID(statusI, cluster);
                            String desc = s.name;
                            int color = s.colorHex;

                            NameMonitor.Statuscontainer sc;
                            UCRAnswer[] ucrs = null;

                            // Monitor types other than 1, 2 and 3 fall through the switch and draw
                            // nothing.
                            switch (mode)
                            {
                                case 1: //ucr
                                    sc = null;

                                    // Finds this status's name data by id. A status without an
                                    // entry draws nothing in mode 1.
                                    for (NameMonitor.Statuscontainer dl : dataList)
                                    {
                                        if (dl != null && dl.id == statusI)
                                        {
                                            sc = dl;
                                            break;
                                        }
                                    }

                                    // Answers exist only when an alarm is selected, and they are
                                    // built from that alarm's ucrAnswered data.
                                    if (mAlarmitem != null)
                                    {
                                        ucrs = UCRAnswer.createAnswers(mAlarmitem.ucrAnswered);
                                    }

                                    if (sc != null)
                                    {
                                        NameMonitor.Statuscontainer.AllObject[] allPersons = sc.all;
                                        // An empty status moves on to the next configured id
                                        // instead of drawing a header with no people.
                                        if (allPersons.length == 0)
                                        {
                                            continue;
                                        }

                                        //status, der header
                                        TextView statusDescription = new TextView(getContext());
                                        statusDescription.setTypeface(statusDescription.getTypeface(), Typeface.BOLD);
                                        statusDescription.setBackgroundColor(color);
                                        statusDescription.setText(desc);
                                        statusDescription.setSingleLine(true);
                                        statusDescription.setGravity(Gravity.CENTER);
                                        statusDescription.setLayoutParams(spannedRowPars);

                                        tableLayoutRMNamen.addView(statusDescription, spannedRowPars);

                                        //namensspalte
                                        TableRow header = new TableRow(getContext());

                                        TextView title = new TextView(getContext());
                                        title.setText(R.string.monitor_name);
                                        title.setSingleLine(true);
                                        title.setTypeface(title.getTypeface(), Typeface.BOLD);
                                        title.setPadding(3, 0, 3, 0);
                                        title.setTextSize(13);

                                        header.addView(title, trp);

                                        boolean showAnswers = false;

                                        if (showUpdate)
                                        {
                                            TextView status_update = new TextView(getContext());
                                            status_update.setText(R.string.status_update_ts);
                                            status_update.setTypeface(status_update.getTypeface(), Typeface.BOLD);
                                            status_update.setTextSize(13);
                                            status_update.setGravity(Gravity.CENTER);
                                            status_update.setSingleLine(true);

                                            status_update.setPadding(15, 0, 15, 0);

                                            header.addView(status_update, trp);

                                            // The answers column appears only together with the
                                            // update column, and only when the selected alarm has
                                            // at least one answer. Its header cell is left blank.
                                            if (mAlarmitem != null && ucrs != null && ucrs.length > 0)
                                            {
                                                showAnswers = true;
                                                TextView status_answer = new TextView(getContext());

                                                status_answer.setPadding(3, 0, 3, 0);
                                                status_answer.setGravity(Gravity.CENTER);

                                                header.addView(status_answer, trp);
                                            }
                                        }

                                        if (statusDetailsShowNote)
                                        {
                                            TextView note = new TextView(getContext());
                                            note.setText(R.string.status_note);
                                            note.setTypeface(note.getTypeface(), Typeface.BOLD);
                                            note.setGravity(Gravity.CENTER);
                                            note.setSingleLine(true);
                                            note.setTextSize(13);

                                            note.setPadding(3, 0, 3, 0);
                                            header.addView(note, trp);
                                        }

                                        if (showVehicle)
                                        {
                                            TextView vehicle = new TextView(getContext());
                                            vehicle.setText(R.string.status_vehicle);
                                            vehicle.setTypeface(vehicle.getTypeface(), Typeface.BOLD);
                                            vehicle.setGravity(Gravity.CENTER);
                                            vehicle.setSingleLine(true);
                                            vehicle.setTextSize(13);

                                            vehicle.setPadding(3, 0, 3, 0);
                                            header.addView(vehicle, trp);
                                        }

                                        header.setBackgroundColor(color);

                                        tableLayoutRMNamen.addView(header, tlp);
                                        // Sorting runs after the header is built and before the
                                        // person rows, using the monitor's user order and the
                                        // cluster.
                                        sc.SortByUser(user_order, cluster);

                                        // the qualification columns are added to the header while handling the first person
                                        boolean firstRow = true;

                                        for (NameMonitor.Statuscontainer.AllObject personWithStatus : allPersons)
                                        {
                                            if (personWithStatus != null)
                                            {
                                                long timestamp = personWithStatus.ts;
                                                int consumerID = personWithStatus.id;

                                                TableRow tableRow = new TableRow(getContext());

                                                username = new TextView(getContext());
                                                username.setText(cluster.getConsumerName(consumerID, language_user_name));
                                                username.setPadding(5, 0, 0, 0);
                                                username.setGravity(Gravity.START);
                                                username.setSingleLine(true);
                                                username.setTextSize(12);
                                                tableRow.addView(username, trp);

                                                tableRow.setGravity(Gravity.CENTER_VERTICAL);

                                                if (showUpdate)
                                                {
                                                    if(mAlarmitem != null && ucrs != null)
                                                    {
                                                        boolean text = false;
                                                        ImageView bell = new ImageView(getContext());

                                                        // When the person appears in an answer's users, the
                                                        // timestamp at the same index replaces their status
                                                        // time and the bell icon is set. The search stops at
                                                        // the first answer that lists them.
                                                        for (UCRAnswer ucr : ucrs)
                                                        {

                                                            for (int i = 0; i < ucr.users.length; i++)
                                                            {
                                                                if (ucr.users[i] == consumerID)
                                                                {
                                                                    timestamp = ucr.usertimestamps[i];
                                                                    text = true;
                                                                    bell.setImageResource(R.drawable.ic_bell_outline_white_18dp);
                                                                    break;
                                                                }
                                                            }

                                                            if (text) break;
                                                        }

                                                        // Ages of two hours or more, in whole hours, become
                                                        // static text; for example, dif 7300 s gives 2 and
                                                        // textSince(2). Younger entries get a running
                                                        // chronometer, which the tick listener swaps for
                                                        // text once it passes 3600 s.
                                                        long dif = now - timestamp;
                                                        if ((int) (dif / 3600) > 1)
                                                        {
                                                            TextView update = new TextView(getContext());
                                                            update.setText(bestandsdaten.textSince((int)(dif / 3600)));
                                                            update.setPadding(15, 0, 15, 0);
                                                            update.setSingleLine(true);
                                                            update.setTextSize(12);
                                                            tableRow.addView(update, trp);
                                                        }
                                                        else
                                                        {
                                                            Chronometer chronometer = new Chronometer(getContext());
                                                            // The base is the clock minus the age in
                                                            // milliseconds, where b is the elapsed clock read
                                                            // once before the loop. For example, an age of 125 s
                                                            // makes the chronometer start at 02:05.
                                                            chronometer.setBase(b + (now - timestamp) * -1000);
                                                            chronometer.setPadding(15, 0, 15, 0);
                                                            chronometer.setOnChronometerTickListener(cotl);
                                                            chronometer.setTextSize(12);
                                                            chronometer.start();

                                                            tableRow.addView(chronometer, trp);
                                                        }

                                                        // The bell is added whether or not its image was
                                                        // set, so rows without an answer keep an empty cell
                                                        // under the answers column.
                                                        if (showAnswers) tableRow.addView(bell);
                                                    }
                                                    else{
                                                        // Without an alarm or answers, the status time
                                                        // itself is shown, using the same two-hour rule.
                                                        long dif = now - timestamp;
                                                        if ((int) (dif / 3600) > 1)
                                                        {
                                                            TextView update = new TextView(getContext());
                                                            update.setText(bestandsdaten.textSince((int)(dif / 3600)));
                                                            update.setPadding(15, 0, 15, 0);
                                                            update.setSingleLine(true);
                                                            update.setTextSize(12);

                                                            tableRow.addView(update, trp);
                                                        }
                                                        else
                                                        {
                                                            Chronometer chronometer = new Chronometer(getContext());
                                                            chronometer.setBase(b + (now - timestamp) * -1000);
                                                            chronometer.setPadding(15, 0, 15, 0);
                                                            chronometer.setTextSize(12);
                                                            chronometer.setOnChronometerTickListener(cotl);
                                                            chronometer.start();

                                                            tableRow.addView(chronometer, trp);
                                                        }
                                                    }
                                                }

                                                if (statusDetailsShowNote)
                                                {
                                                    TextView note = new TextView(getContext());
                                                    note.setTextSize(12);
                                                    note.setText(personWithStatus.note);
                                                    note.setMaxLines(1);
                                                    note.setGravity(Gravity.CENTER);

                                                    tableRow.addView(note, trp);
                                                }

                                                if (showVehicle)
                                                {
                                                    TextView vehicle = new TextView(getContext());

                                                    int vid = personWithStatus.vehicle;
                                                    // For vehicle ids of 0 or below the cell stays empty
                                                    // but is still added, which keeps the columns
                                                    // aligned.
                                                    if (vid > 0)
                                                    {
                                                        vehicle.setText(cluster.getVehicle(vid).name);
                                                    }

                                                    vehicle.setTextSize(12);
                                                    vehicle.setGravity(Gravity.CENTER);
                                                    vehicle.setMaxLines(1);
                                                    tableRow.addView(vehicle, trp);
                                                }

                                                // Each configured qualification id is matched
                                                // against this status's qualifications. The header
                                                // title for a column is appended only while drawing
                                                // the first person, so header titles and ticks line
                                                // up in the same order.
                                                for (int qualificationI : detailQualification)
                                                {
                                                    for (NameMonitor.Statuscontainer.Qualificationobject qualificationobject : sc.qualifications)
                                                    {
                                                        if (qualificationobject != null && qualificationI == qualificationobject.status)
                                                        {
                                                            if (firstRow)
                                                            {
                                                                TextView subtitle = new TextView(getContext());
                                                                subtitle.setText(cluster.getQualificationName(qualificationobject.status, getContext(), true));

                                                                subtitle.setPadding(3, 0, 3, 0);
                                                                subtitle.setGravity(Gravity.CENTER);
                                                                subtitle.setTypeface(subtitle.getTypeface(), Typeface.BOLD);
                                                                subtitle.setTextSize(13);

                                                                header.addView(subtitle, trp);
                                                            }

                                                            // Every matched qualification adds a cell. It holds
                                                            // a tick only when this person's id is in the
                                                            // qualification's consumer list; otherwise the empty
                                                            // image holds the column's place.
                                                            ImageView check = new ImageView(getContext());

                                                            for (int qualificationPI : qualificationobject.consumerID)
                                                            {
                                                                if (qualificationPI == consumerID)
                                                                {
                                                                    check.setImageResource(R.drawable.ic_check_white_12px);
                                                                    break;
                                                                }
                                                            }

                                                            tableRow.addView(check);
                                                        }
                                                    }
                                                }

                                                tableLayoutRMNamen.addView(tableRow, tlp);

                                                View divider = new View(getContext());
                                                divider.setBackgroundColor(getResources().getColor(android.R.color.primary_text_dark));
                                                // Each person row is followed by a divider one
                                                // density unit high; for example, 3 px at density
                                                // 3.0, since the cast truncates.
                                                tableLayoutRMNamen.addView(divider, new ViewGroup.LayoutParams(MATCH_PARENT, (int) getResources().getDisplayMetrics().density));

                                                firstRow = false;
                                            }
                                            else
                                            {
                                                Logger.log("MonitorFragment", Log.ERROR, "allobject null");
                                            }
                                        }
                                    }//wird benötigt wenn status nicht im cluster verfügbar ist
                                    // Leaves the configured-id search once this status has been
                                    // handled.
                                    break statusLoop;
                                case 2: //no ucr

                                    sc = null;

                                    for (NameMonitor.Statuscontainer dl : dataList)
                                    {
                                        if (dl != null && dl.id == statusI)
                                        {
                                            sc = dl;
                                            break;
                                        }
                                    }

                                    // The same lookup as in mode 1. A status without name data, or
                                    // with no people, draws nothing and the search moves on.
                                    if (sc != null)
                                    {
                                        NameMonitor.Statuscontainer.AllObject[] allPersons = sc.all;
                                        if (allPersons.length == 0)
                                        {
                                            Log.i("MonitorFragment", "DA: length == 0 -> continue");
                                            continue;
                                        }

                                        //status, der header
                                        TextView statusDescription = new TextView(getContext());
                                        statusDescription.setTypeface(statusDescription.getTypeface(), Typeface.BOLD);
                                        statusDescription.setBackgroundColor(color);
                                        statusDescription.setText(desc);
                                        statusDescription.setSingleLine(true);
                                        statusDescription.setGravity(Gravity.CENTER);
                                        statusDescription.setLayoutParams(spannedRowPars);

                                        tableLayoutRMNamen.addView(statusDescription, spannedRowPars);

                                        //namensspalte
                                        TableRow header = new TableRow(getContext());

                                        TextView title = new TextView(getContext());
                                        title.setText(R.string.monitor_alle);
                                        title.setTypeface(title.getTypeface(), Typeface.BOLD);
                                        title.setGravity(Gravity.CENTER);
                                        title.setTextSize(13);

                                        header.addView(title, trp);

                                        if (showUpdate)
                                        {
                                            TextView status_update = new TextView(getContext());
                                            status_update.setText(R.string.status_update_ts);
                                            status_update.setTypeface(status_update.getTypeface(), Typeface.BOLD);
                                            status_update.setTextSize(13);

                                            status_update.setGravity(Gravity.CENTER);
                                            status_update.setSingleLine(true);

                                            status_update.setPadding(15, 0, 15, 0);

                                            header.addView(status_update, trp);
                                        }

                                        if (statusDetailsShowNote)
                                        {
                                            TextView note = new TextView(getContext());
                                            note.setText(R.string.status_note);
                                            note.setTypeface(note.getTypeface(), Typeface.BOLD);
                                            note.setGravity(Gravity.CENTER);
                                            note.setSingleLine(true);
                                            note.setTextSize(13);

                                            note.setPadding(3, 0, 3, 0);

                                            header.addView(note, trp);
                                        }

                                        if (showVehicle)
                                        {
                                            TextView vehicle = new TextView(getContext());
                                            vehicle.setText(R.string.status_vehicle);
                                            vehicle.setTypeface(vehicle.getTypeface(), Typeface.BOLD);
                                            vehicle.setGravity(Gravity.CENTER);
                                            vehicle.setSingleLine(true);
                                            vehicle.setTextSize(13);

                                            vehicle.setPadding(3, 0, 3, 0);
                                            header.addView(vehicle, trp);
                                        }

                                        header.setBackgroundColor(color);

                                        tableLayoutRMNamen.addView(header, tlp);
                                        sc.SortByUser(user_order, cluster);

                                        for (NameMonitor.Statuscontainer.AllObject personWithStatus : allPersons)
                                        {
                                            if (personWithStatus != null)
                                            {
                                                long timestamp = personWithStatus.ts;
                                                int consumerID = personWithStatus.id;

                                                TableRow tableRow = new TableRow(getContext());

                                                username = new TextView(getContext());
                                                username.setText(cluster.getConsumerName(consumerID, language_user_name));
                                                username.setPadding(5, 0, 0, 0);
                                                username.setTextSize(12);
                                                username.setGravity(Gravity.CENTER);

                                                tableRow.addView(username, trp);

                                                if (showUpdate)
                                                {
                                                    long dif = now - timestamp;

                                                    if ((int) (dif / 3600) > 1)
                                                    {
                                                        TextView update = new TextView(getContext());
                                                        update.setText(bestandsdaten.textSince((int)(dif / 3600)));
                                                        update.setPadding(15, 0, 15, 0);
                                                        update.setSingleLine(true);
                                                        update.setTextSize(12);

                                                        tableRow.addView(update, trp);
                                                    }
                                                    else
                                                    {
                                                        Chronometer chronometer = new Chronometer(getContext());
                                                        chronometer.setBase(b + (now - timestamp) * -1000);
                                                        chronometer.setPadding(15, 0, 15, 0);
                                                        chronometer.setTextSize(12);
                                                        chronometer.setOnChronometerTickListener(cotl);
                                                        chronometer.start();

                                                        tableRow.addView(chronometer, trp);
                                                    }
                                                }

                                                if (statusDetailsShowNote)
                                                {
                                                    TextView note = new TextView(getContext());
                                                    note.setTextSize(12);
                                                    note.setText(personWithStatus.note);
                                                    note.setMaxLines(1);
                                                    note.setGravity(Gravity.CENTER);

                                                    tableRow.addView(note, trp);
                                                }

                                                if (showVehicle)
                                                {
                                                    TextView vehicle = new TextView(getContext());

                                                    int vid = personWithStatus.vehicle;
                                                    if (vid > 0)
                                                    {
                                                        vehicle.setText(cluster.getVehicle(vid).name);
                                                    }

                                                    vehicle.setTextSize(12);
                                                    vehicle.setGravity(Gravity.CENTER);
                                                    vehicle.setMaxLines(1);
                                                    tableRow.addView(vehicle, trp);
                                                }

                                                tableLayoutRMNamen.addView(tableRow, tlp);

                                                View divider = new View(getContext());
                                                divider.setBackgroundColor(getResources().getColor(android.R.color.primary_text_dark));
                                                tableLayoutRMNamen.addView(divider, new ViewGroup.LayoutParams(MATCH_PARENT, (int) getResources().getDisplayMetrics().density));
                                            }
                                            else
                                            {
                                                Logger.log("MonitorFragment", Log.ERROR, "allobject null");
                                            }
                                        }

                                        // After the plain list, each configured qualification held
                                        // by at least one person gets a subheader, followed by
                                        // rows for those people in allPersons order.
                                        for (int qualificationI : detailQualification)
                                        {
                                            for (NameMonitor.Statuscontainer.Qualificationobject qualificationobject : sc.qualifications)
                                            {
                                                // Qualifications nobody holds are skipped, so no
                                                // empty subheader appears.
                                                if (qualificationobject.consumerID.length <= 0) continue;

                                                if (qualificationI == qualificationobject.status)
                                                {
                                                    TableRow subheader = new TableRow(getContext());

                                                    TextView qualification = new TextView(getContext());

                                                    qualification.setText(cluster.getQualificationName(qualificationobject.status, getContext(), false));
                                                    qualification.setPadding(3, 0, 3, 0);
                                                    qualification.setGravity(Gravity.CENTER);
                                                    qualification.setTextSize(13);

                                                    subheader.addView(qualification, trp);
                                                    subheader.setBackgroundColor(color);
                                                    tableLayoutRMNamen.addView(subheader, tlp);

                                                    for (NameMonitor.Statuscontainer.AllObject personWithStatus : allPersons)
                                                    {
                                                        if (personWithStatus != null)
                                                        {
                                                            long timestamp = personWithStatus.ts;
                                                            int consumerID = personWithStatus.id;

                                                            // Breaks after the first match, so a person listed
                                                            // twice in a qualification still gets only one row.
                                                            for (int qualificationPI : qualificationobject.consumerID)
                                                            {
                                                                if (qualificationPI == consumerID)
                                                                {
                                                                    TableRow tableRow = new TableRow(getContext());

                                                                    username = new TextView(getContext());
                                                                    username.setText(cluster.getConsumerName(consumerID, language_user_name));
                                                                    username.setPadding(5, 0, 0, 0);
                                                                    username.setGravity(Gravity.CENTER);
                                                                    username.setTextSize(12);
                                                                    tableRow.addView(username, trp);

                                                                    if (showUpdate)
                                                                    {
                                                                        long dif = now - timestamp;
                                                                        if ((int) (dif / 3600) > 1)
                                                                        {
                                                                            TextView update = new TextView(getContext());
                                                                            update.setText(bestandsdaten.textSince((int)(dif / 3600)));
                                                                            update.setPadding(15, 0, 15, 0);
                                                                            update.setSingleLine(true);
                                                                            update.setTextSize(12);

                                                                            tableRow.addView(update, trp);
                                                                        }
                                                                        else
                                                                        {
                                                                            Chronometer chronometer = new Chronometer(getContext());
                                                                            chronometer.setBase(b + (now - timestamp) * -1000);
                                                                            chronometer.setPadding(15, 0, 15, 0);
                                                                            chronometer.setTextSize(12);
                                                                            chronometer.setOnChronometerTickListener(cotl);
                                                                            chronometer.start();

                                                                            tableRow.addView(chronometer, trp);
                                                                        }
                                                                    }

                                                                    if (statusDetailsShowNote)
                                                                    {
                                                                        TextView note = new TextView(getContext());
                                                                        note.setText(personWithStatus.note);
                                                                        note.setGravity(Gravity.CENTER);
                                                                        note.setTextSize(12);
                                                                        note.setMaxLines(1);

                                                                        tableRow.addView(note, trp);
                                                                    }

                                                                    if (showVehicle)
                                                                    {
                                                                        TextView vehicle = new TextView(getContext());

                                                                        int vid = personWithStatus.vehicle;
                                                                        if (vid > 0)
                                                                        {
                                                                            vehicle.setText(cluster.getVehicle(vid).name);
                                                                        }
                                                                        vehicle.setTextSize(12);
                                                                        vehicle.setGravity(Gravity.CENTER);
                                                                        vehicle.setMaxLines(1);
                                                                        tableRow.addView(vehicle, trp);
                                                                    }

                                                                    tableLayoutRMNamen.addView(tableRow, tlp);

                                                                    View divider = new View(getContext());
                                                                    divider.setBackgroundColor(getResources().getColor(android.R.color.primary_text_dark));
                                                                    tableLayoutRMNamen.addView(divider, new ViewGroup.LayoutParams(MATCH_PARENT, (int) getResources().getDisplayMetrics().density));

                                                                    break;
                                                                }
                                                            }
                                                        }
                                                        else
                                                        {
                                                            Logger.log("MonitorFragment", Log.ERROR, "allobject null");
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }//wird benötigt wenn status nicht im cluster verfügbar ist

                                    break statusLoop;
                                case 3: //einheiten
                                    NumberMonitor numberMonitor = lm.numberMonitor;
                                    if (numberMonitor != null)
                                    {
                                        NumberMonitor.Statuscontainer numberContainer = numberMonitor.getStatuscontainers(statusI);

                                        if (numberContainer != null)
                                        {
                                            // Type 3 uses number data instead of names. A zero
                                            // count skips the status and moves on to the next
                                            // configured id.
                                            int count = numberContainer.all;
                                            if (count == 0)
                                            {
                                                continue;
                                            }

                                            //status, der header
                                            TextView statusDescription = new TextView(getContext());
                                            statusDescription.setTypeface(statusDescription.getTypeface(), Typeface.BOLD);
                                            statusDescription.setBackgroundColor(color);
                                            statusDescription.setText(desc);
                                            statusDescription.setSingleLine(true);
                                            statusDescription.setGravity(Gravity.CENTER);
                                            statusDescription.setLayoutParams(spannedRowPars);

                                            tableLayoutRMNamen.addView(statusDescription, spannedRowPars);

                                            TableRow header = new TableRow(getContext());

                                            TextView title = new TextView(getContext());
                                            title.setText(String.valueOf(count));
                                            title.setTypeface(title.getTypeface(), Typeface.BOLD);
                                            title.setGravity(Gravity.CENTER);
                                            title.setTextSize(25);

                                            header.addView(title, trp);

                                            header.setBackgroundColor(color);

                                            tableLayoutRMNamen.addView(header, tlp);

                                            // Each matching qualification adds two full-width
                                            // rows: its name on the status colour, and its total
                                            // below.
                                            for (int qualificationI : detailQualification)
                                            {
                                                for (NumberMonitor.Statuscontainer.Qualificationobject qualificationobject : numberContainer.qualifications)
                                                {
                                                    if (qualificationI == qualificationobject.status)
                                                    {
                                                        {
                                                            TableRow qualification = new TableRow(getContext());

                                                            TextView qualificationname = new TextView(getContext());
                                                            qualificationname.setText(cluster.getQualificationName(qualificationobject.status, getContext(), false));
                                                            qualificationname.setBackgroundColor(color);
                                                            qualificationname.setGravity(Gravity.CENTER_HORIZONTAL);
                                                            qualificationname.setTextSize(13);
                                                            qualificationname.setTypeface(qualificationname.getTypeface(), Typeface.BOLD);

                                                            qualification.addView(qualificationname, trp);
                                                            tableLayoutRMNamen.addView(qualification, tlp);

                                                            qualification = new TableRow(getContext());
                                                            qualificationname = new TextView(getContext());

                                                            qualificationname.setText(String.valueOf(qualificationobject.total));
                                                            qualificationname.setGravity(Gravity.CENTER_HORIZONTAL);
                                                            qualificationname.setTextSize(13);
                                                            qualificationname.setTypeface(qualificationname.getTypeface(), Typeface.BOLD);

                                                            qualification.addView(qualificationname, trp);
                                                            tableLayoutRMNamen.addView(qualification, tlp);
                                                        }
                                                    }
                                                }
                                            }
                                        }//wird benötigt wenn status nicht im cluster verfügbar ist
                                    }//wird benötigt wenn nm null ist
                                    break statusLoop;
                            }
                        }
                    }
                }
            }
            else
            {
                Logger.log("MonitorFragment", Log.VERBOSE, "DA: shownames false");
                TableRow.LayoutParams trp = new TableRow.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                tlp.gravity = Gravity.CENTER_HORIZONTAL;

                // Without name rights only type 3 counts are drawn, and the count title uses size
                // 13 instead of the 25 used in the names branch.
                for (Status status : statuses)
                {
                    for (int statusI : statuses_details_status)
                    {
                        if(status.id == statusI)
                        {
                            Status s = bestandsdaten.getStatusWithID(statusI, cluster);
                            int color = s.colorHex;
                            String desc = s.name;
                            NumberMonitor.Statuscontainer sc;
                            switch (mode)
                            {
                                case 3: //einheiten
                                    NumberMonitor numberMonitor = lm.numberMonitor;
                                    if (numberMonitor != null)
                                    {
                                        sc = numberMonitor.getStatuscontainers(statusI);

                                        if (sc != null)
                                        {
                                            int count = sc.all;
                                            if (count == 0)
                                            {
                                                continue;
                                            }

                                            //status, der header
                                            TextView statusDescription = new TextView(getContext());
                                            statusDescription.setTypeface(statusDescription.getTypeface(), Typeface.BOLD);
                                            statusDescription.setBackgroundColor(color);
                                            statusDescription.setText(desc);
                                            statusDescription.setSingleLine(true);
                                            statusDescription.setGravity(Gravity.CENTER);
                                            statusDescription.setLayoutParams(spannedRowPars);

                                            tableLayoutRMNamen.addView(statusDescription, spannedRowPars);

                                            TableRow header = new TableRow(getContext());

                                            TextView title = new TextView(getContext());
                                            title.setText(String.valueOf(count));
                                            title.setTypeface(title.getTypeface(), Typeface.BOLD);
                                            title.setGravity(Gravity.CENTER);
                                            title.setTextSize(13);

                                            header.addView(title, trp);

                                            header.setBackgroundColor(color);

                                            tableLayoutRMNamen.addView(header, tlp);

                                            for (int qualificationI : detailQualification)
                                            {
                                                for (NumberMonitor.Statuscontainer.Qualificationobject qualificationobject : sc.qualifications)
                                                {
                                                    if (qualificationI == qualificationobject.status)
                                                    {
                                                        {
                                                            TableRow qualification = new TableRow(getContext());

                                                            TextView qualificationname = new TextView(getContext());
                                                            qualificationname.setText(cluster.getQualificationName(qualificationobject.status, getContext(), false));
                                                            qualificationname.setBackgroundColor(color);
                                                            qualificationname.setGravity(Gravity.CENTER_HORIZONTAL);
                                                            qualificationname.setTextSize(13);
                                                            qualificationname.setTypeface(qualificationname.getTypeface(), Typeface.BOLD);

                                                            qualification.addView(qualificationname, trp);
                                                            tableLayoutRMNamen.addView(qualification, tlp);

                                                            qualification = new TableRow(getContext());
                                                            qualificationname = new TextView(getContext());

                                                            qualificationname.setText(String.valueOf(qualificationobject.total));
                                                            qualificationname.setGravity(Gravity.CENTER_HORIZONTAL);
                                                            qualificationname.setTextSize(13);
                                                            qualificationname.setTypeface(qualificationname.getTypeface(), Typeface.BOLD);

                                                            qualification.addView(qualificationname, trp);
                                                            tableLayoutRMNamen.addView(qualification, tlp);
                                                        }
                                                    }
                                                }
                                            }
                                        }//wird benötigt wenn status nicht im cluster verfügbar ist
                                    }//wird benötigt wenn nm null ist
                                    // This break leaves only the switch, so the inner loop goes on
                                    // comparing the remaining configured ids.
                                    break;
                            }
                        }
                    }
                }
            }//shownames true/false
        }
        else
        {
            Logger.log("MonitorFragment", Log.ERROR, "NameMonitor null!");
            // No name data at all. The scheduler is interrupted so it loads now, and the spinner
            // sets hasProgressBar so the next fetches are forced.
            FetchMonitor.forceStartScheduler();
            if (tableLayoutRMNamen != null)
            {
                ProgressBar progressBar = new ProgressBar(getActivity());
                tableLayoutRMNamen.addView(progressBar);
                hasProgressBar = true;
            }
        }
    }

    /**
     * Appends one row per vehicle to the vehicle table: the name, a square FMS status badge
     * coloured from the cluster's FMS items, and the status time, optionally with the status note
     * below it. hasCrew is true when crew targets were drawn first; it puts a single divider
     * before the first vehicle row.
     */
    public final void initVehicleArea(Cluster cluster, boolean showNote, boolean hasCrew)
    {
        Logger.log("MonitorFragment", Log.DEBUG, "initVehicleArea");

        TableLayout.LayoutParams tlp = new TableLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);

        TableRow.LayoutParams trp = new TableRow.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        TableRow.LayoutParams trp_not = new TableRow.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        // Negative margins pull the stacked time and note closer together inside the row.
        trp_not.bottomMargin = -3;
        trp_not.topMargin = -3;

        for (Cluster.Vehicle vehicleArray : cluster.vehicles)
        {
            // Null entries and ids of zero or below are logged and skipped.
            if (vehicleArray == null || vehicleArray.id <= 0)
            {
                String message = (vehicleArray == null) ? "vehicle null" : vehicleArray.id + " vehicleID not larger 0";
                Logger.log("MonitorFragment", Log.ERROR, message);
                continue;
            }

            TableRow tableRow = new TableRow(getContext());

            // The parameter is cleared after the first divider, so only one separator sits between
            // crew targets and vehicles.
            if (hasCrew)
            {
                View v = new View(getContext());
                v.setBackgroundColor(getResources().getColor(android.R.color.primary_text_dark));
                ViewGroup.LayoutParams lp = new TableRow.LayoutParams(MATCH_PARENT, (int) getResources().getDisplayMetrics().density);
                tableVehicle.addView(v, lp);
                hasCrew = false;
            }

            tableRow.setPadding(5, 5, 5, 5);
            tableRow.setGravity(Gravity.CENTER_VERTICAL);

            TextView vehicleName = new TextView(getContext());
            vehicleName.setText(vehicleArray.name);
            vehicleName.setPadding(5, 0, 25, 0);

            tableRow.addView(vehicleName, trp);

            TextView fmsStatus = new TextView(getContext());
            int fmsID = vehicleArray.FMSStatusID;

            Cluster.FMSItem[] fmsItems = cluster.fmsItemses;
            Cluster.FMSItem fmsItem = null;

            // Searches the cluster's FMS items in order for the vehicle's status id. The first
            // match supplies the number and colour.
            if (fmsItems != null)
            {
                for (Cluster.FMSItem fmsItemForeach : fmsItems)
                {
                    if (fmsItemForeach.id == fmsID)
                    {
                        fmsItem = fmsItemForeach;
                        break;
                    }
                }
            }

            if (fmsItem != null)
            {
                fmsStatus.setText(String.valueOf(fmsItem.number));
                fmsStatus.setBackgroundColor(Color.parseColor(fmsItem.colorHex));
            }
            else
            {
                // An unknown status id shows the note followed by an exclamation mark and is
                // reported to Sentry with the id attached.
                fmsStatus.setText(vehicleArray.FMSStatusNote + "!");
                Logger.log("MonitorFragment", Log.ERROR, "fmsitem not found " + vehicleArray.FMSStatusID);
                Sentry.setExtra("fmsstatus", String.valueOf(vehicleArray.FMSStatusID));
                Sentry.captureException(new NullPointerException("fmsItem"));
            }

            fmsStatus.setLayoutParams(new ViewGroup.LayoutParams(32, 32));
            fmsStatus.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            fmsStatus.setPadding(0, 5, 0, 5);

            float scale = getResources().getDisplayMetrics().density;
            // The badge side is 32 density units, for example 64 px at density 2.0. This size
            // replaces the 32-pixel params set above.
            tableRow.addView(fmsStatus, Math.round(32 * scale), Math.round(32 * scale));

            TextView ts = new TextView(getContext());
            ts.setText(Bestandsdaten.diveraMiddleDateFormat.format(vehicleArray.date));
            ts.setPadding(25, 0, 5, 0);
            ts.setTextSize(12);

            // With notes enabled and a non-empty note, the time and note are stacked in a vertical
            // layout that takes a single cell. Otherwise the time alone fills that cell.
            if (showNote && !vehicleArray.FMSStatusNote.isEmpty())
            {
                ts.setIncludeFontPadding(false);

                TextView note = new TextView(getContext());
                note.setText(vehicleArray.FMSStatusNote);
                note.setPadding(25, 0, 5, 0);
                note.setGravity(Gravity.START);
                note.setTextSize(12);

                note.setIncludeFontPadding(true);

                LinearLayout tsnote = new LinearLayout(getActivity());
                tsnote.setOrientation(LinearLayout.VERTICAL);
                ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                tsnote.setLayoutParams(lp);

                tsnote.addView(ts, trp_not);
                tsnote.addView(note, trp_not);
                tableRow.addView(tsnote, trp);

                tableRow.setPadding(5, 3, 5, 3);
            }
            else
            {
                tableRow.addView(ts, trp);
            }

            tableVehicle.addView(tableRow, tlp);
        }
    }
}
