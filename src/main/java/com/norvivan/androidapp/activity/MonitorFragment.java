/*
 * Builds a live monitor screen for one local monitor of one user context and keeps it current.
 * onCreateView binds the table containers and calls fill. fill reads the Localmonitor and Cluster
 * from the Bestandsdaten singleton, clears the tables and rebuilds each area in order: alarm
 * navigation, compact status counts, crew targets, vehicle FMS states, detailed status lists, an
 * alarm count-up and a sponsor banner. Each area sits in its own try, so one failing area leaves
 * the others drawn. onResume starts a periodic updater that asks the nested FetchMonitor singleton
 * for data and registers RefreshReceiver, whose "ACTION_NEW_DATA" broadcasts rerun fill. The
 * chosen alarm is kept in static fields shared by every instance.
 */
package com.norvivan.androidapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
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
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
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
import com.norvivan.androidapp.service.ServiceHandler;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MonitorFragment extends Fragment {
    /**
     * Bundle keys for newInstance and onCreate. ARG_ALARM carries the local monitor id, not an
     * alarm id, because newInstance stores localmonitorID under it.
     */
    private static final String ARG_UCR = "ucr";
    private static final String ARG_ALARM = "alarmID";
    private static final String TAG = "MonitorFragment";

    /**
     * Plain numbers passed to TextView.setTextSize, which reads them as scaled pixels. Header is
     * used for large status counts, subheader for column titles and qualification lines, and text
     * for row contents.
     */
    private static final int textSizeHeader = 25;
    private static final int textSizeText = 12;
    private static final int textSizeSubheader = 13;
    private static final int sidePadding = 3;

    /**
     * Id of the alarm shown in the navigation bar; -1 means none is chosen, and initAlarmArea then
     * takes the first listed alarm. The arrow buttons write a neighbour id here before calling
     * fill again, and because the field is static the choice survives when the fragment is
     * recreated.
     */
    private static int mAlarmID = -1;
    /**
     * Ids of the alarms before and after the shown one, or 0 when there is none. They are set in
     * initAlarmArea and read by the arrow click listeners when clicked, not when the listeners are
     * created.
     */
    private static int prevAlarmID;
    private static int nextAlarmID;
    private int mUcr;

    /**
     * Registered in onResume and unregistered in onDestroy, so broadcasts still trigger fill while
     * the fragment is paused.
     */
    private RefreshReceiver refreshReceiver = new RefreshReceiver();
    /**
     * Background colours of the crew-target status squares: the first for a fulfilled target, the
     * second for an unfulfilled one.
     */
    private int green = Color.parseColor("#28A828");
    private int red = Color.parseColor("#D70000");

    /**
     * Alarm currently shown, or null. It is static so that the FetchMonitor threads can pass it to
     * fetchMonitorData. The detail area also reads it for answer timestamps, and fill reads it for
     * the count-up.
     */
    private static Alarmitem mAlarmitem;

    /**
     * Open alarms that pass the filter in initAlarmArea, rebuilt on every fill. fill compares its
     * size with zero to decide compact and detail modes 2 and 3, so initAlarmArea has to run
     * before those checks.
     */
    private ArrayList<Alarmitem> alarmitems;

    /**
     * Set when the compact or detail area had to show a spinner because monitor data was missing.
     * It is passed as forceFetch, so the next fetch runs even while another one is marked running.
     * RefreshReceiver clears it once a fetch reports back.
     */
    private boolean hasProgressBar;

    // RM
    private int localmonitorID;
    private TextView currentAlarm;
    private LinearLayout itemnav;
    private ImageButton leftTV;
    private ImageButton rightTV;
    private TableLayout tableLayoutRMNamen, tableCompactRm, tableSponsor, tableVehicle;
    private Chronometer countUp;
    private LinearLayout countUpLL;

    /**
     * Set in onCreateView; fill and updater dereference it, so neither may run before the view is
     * created.
     */
    private Bestandsdaten bestandsdaten;

    public MonitorFragment() {
    }

    /**
     * Puts both ids into the argument bundle, which the framework restores when it recreates the
     * fragment. A local monitor id of 0 or less makes fill show an error toast and leave the
     * screen.
     */
    public static MonitorFragment newInstance(int localmonitorID, int ucr) {
        Logger.log(Log.DEBUG, TAG, "newInstance: " + localmonitorID);
        MonitorFragment fragment = new MonitorFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ALARM, localmonitorID);
        args.putInt(ARG_UCR, ucr);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        // Without arguments both ids stay 0, and fill then takes its error path.
        if (getArguments() != null) {
            localmonitorID = getArguments().getInt(ARG_ALARM);
            mUcr = getArguments().getInt(ARG_UCR);
        } else {
            Logger.log(Log.ERROR, TAG, "GetArguments == null");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        Logger.log(Log.DEBUG, TAG, "onCreateView");

        // The views looked up below are the ones fill clears and refills. All of them have to
        // exist in this layout, because fill calls removeAllViews on them without a null check.
        View contentView = inflater.inflate(R.layout.fragment_monitor, container, false);

        tableLayoutRMNamen = contentView.findViewById(R.id.rmTableNamen);
        tableCompactRm = contentView.findViewById(R.id.rmCompact);
        tableSponsor = contentView.findViewById(R.id.sponsor);

        tableVehicle = contentView.findViewById(R.id.vehicleMonitorStatus);
        leftTV = contentView.findViewById(R.id.leftIB);
        rightTV = contentView.findViewById(R.id.rightIB);
        currentAlarm = contentView.findViewById(R.id.currentAlarm);
        itemnav = contentView.findViewById(R.id.itemnav);

        bestandsdaten = Bestandsdaten.getInstance(getContext());

        countUp = contentView.findViewById(R.id.countUp);
        countUpLL = contentView.findViewById(R.id.countUpLL);

        // Runs only after every container and bestandsdaten are assigned, because fill clears
        // those tables and reads the data store.
        fill();

        return contentView;
    }

    /**
     * Builds "name total" with only the name in bold. For example, quali "AGT" with total 3 gives
     * "AGT 3", with characters 0 to 3 spanned bold. The exclusive-exclusive flag keeps text
     * inserted at either edge of the span from turning bold.
     */
    private SpannableStringBuilder qualString(String quali, int total) {
        String inputString = quali + " " + total;
        SpannableStringBuilder res = new SpannableStringBuilder(inputString);

        StyleSpan boldTextStyleSpan = new StyleSpan(Typeface.BOLD);

        res.setSpan(boldTextStyleSpan, 0, quali.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return res;
    }


    /**
     * Adds one row per vehicle with a positive id to tableVehicle: the name, a square with the FMS
     * status number on the status colour, and the status time, optionally with the status note
     * below it. When the crew-target area was drawn into the same table first,
     * vehicleStatusShowCrewtarget adds a thin separator before the first drawn vehicle. Clearing
     * the local flag keeps the separator from repeating.
     */
    private void initVehicleArea(Cluster cl, boolean showFMSNote, boolean vehicleStatusShowCrewtarget) {
        Logger.log(Log.DEBUG, TAG, "initVehicleArea");

        TableLayout.LayoutParams v = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT);

        TableRow.LayoutParams layoutTR = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT);

        TableRow.LayoutParams layoutTRGravity = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT);

        // Negative margins pull the time and note lines together when they are stacked in the
        // vertical layout below.
        layoutTRGravity.topMargin = -3;
        layoutTRGravity.bottomMargin = -3;

        for (Cluster.Vehicle vehicle : cl.vehicles) {
            if (vehicle != null && vehicle.id > 0) {

                TableRow row = new TableRow(getContext());

                if (vehicleStatusShowCrewtarget) {
                    View line = new View(getContext());
                    line.setBackgroundColor(getResources().getColor(android.R.color.primary_text_dark));
                    TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                            (int) getResources().getDisplayMetrics().density);
                    tableVehicle.addView(line, lp);
                    vehicleStatusShowCrewtarget = false;
                }

                row.setPadding(5, 5, 5, 5);
                row.setGravity(Gravity.CENTER_VERTICAL);

                TextView tvName = new TextView(getContext());

                tvName.setText(vehicle.name);
                tvName.setPadding(5, 0, 25, 0);

                row.addView(tvName, layoutTR);

                TextView tvFMSStatus = new TextView(getContext());

                // The status id is looked up in the cluster's FMS table. If no entry is found, the
                // cell shows the raw note with "!" appended, and the miss is logged and sent to
                // Crashlytics when Fabric is running.
                Cluster.FMSItem fmsItem = cl.getFMSItem(vehicle.FMSStatusID);

                if (fmsItem != null) {

                    tvFMSStatus.setText(String.valueOf(fmsItem.number));

                    tvFMSStatus.setBackgroundColor(Color.parseColor(fmsItem.colorHex));

                } else {
                    tvFMSStatus.setText(vehicle.FMSStatusNote + "!");
                    Logger.log(Log.ERROR, TAG, "fmsitem not found " + vehicle.FMSStatusID);
                    if (Fabric.isInitialized()) {
                        Crashlytics.setInt("fmsstatus", vehicle.FMSStatusID);
                        Crashlytics.logException(new NullPointerException("fmsItem"));
                    }
                }

                ViewGroup.LayoutParams statusParam = new ViewGroup.LayoutParams(24, 24);

                tvFMSStatus.setLayoutParams(statusParam);

                tvFMSStatus.setGravity(Gravity.CENTER);

                tvFMSStatus.setPadding(0, 5, 0, 5);
                // Converts 24 density-independent pixels to pixels; density 2.0 gives 48 and
                // density 1.5 gives 36. addView with a width and height builds fresh layout params
                // from them, so this size is the one that takes effect in the row.
                int dp = Math.round(24 * getResources().getDisplayMetrics().density);
                row.addView(tvFMSStatus, dp, dp);

                TextView tvTime = new TextView(getContext());

                // vehicle.date is formatted with the shared formatter from Bestandsdaten and must
                // not be null, or this vehicle's row throws and the rest of the area is skipped by
                // fill's catch.
                tvTime.setText(Bestandsdaten.diveraMiddleDateFormat.format(vehicle.date));
                tvTime.setPadding(25, 0, 5, 0);
                tvTime.setTextSize(textSizeText);

                // The note is shown only when the monitor asks for notes and the note is not
                // empty. The time then loses its font padding and is stacked above the note in a
                // vertical LinearLayout placed in the third column.
                if (showFMSNote && !vehicle.FMSStatusNote.isEmpty()) {
                    tvTime.setIncludeFontPadding(false);
                    TextView tvNote = new TextView(getContext());
                    tvNote.setText(vehicle.FMSStatusNote);
                    tvNote.setPadding(25, 0, 5, 0);
                    tvNote.setGravity(Gravity.START);
                    tvNote.setTextSize(textSizeText);
                    tvNote.setIncludeFontPadding(true);

                    LinearLayout linLayout = new LinearLayout(getActivity());
                    linLayout.setOrientation(LinearLayout.VERTICAL);
                    linLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    linLayout.addView(tvTime, layoutTRGravity);
                    linLayout.addView(tvNote, layoutTRGravity);


                    row.addView(linLayout, layoutTR);
                    // Less vertical padding, because the cell now holds two lines of text.
                    row.setPadding(5, 3, 5, 3);
                } else {
                    row.addView(tvTime, layoutTR);
                }

                tableVehicle.addView(row, v);

            } else {
                // Vehicles that are null or have an id of 0 or less get no row, only a log entry
                // naming which case applied.
                Logger.log(Log.ERROR, TAG, (vehicle == null ? "vehicle null" : vehicle.id + " vehicleID not larger 0"));
            }
        }

    }

    /**
     * Also writes into tableVehicle: first an empty row as a spacer, then one row per crew target
     * with its name, a coloured check or minus square, and the time of the last execution when
     * that time is positive. fill calls this before initVehicleArea, so crew targets appear above
     * the vehicles.
     */
    private void initCrewArea(Cluster cl) {
        Logger.log(Log.DEBUG, TAG, "initCrewArea");
        TableLayout.LayoutParams v = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT);

        TableRow.LayoutParams layoutTR = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT);

        // 24 density-independent pixels in pixels, used as the width and height of every status
        // square.
        int dp = Math.round(24 * getResources().getDisplayMetrics().density);

        TableRow lastUpdate = new TableRow(getContext());

        TextView tvEmpty = new TextView(getContext());

        lastUpdate.addView(tvEmpty);

        tableVehicle.addView(lastUpdate, v);

        for (Cluster.CrewTarget ctStatus :
                cl.crewTargets) {

            TableRow tr = new TableRow(getContext());

            TextView tvName = new TextView(getContext());

            tvName.setText(ctStatus.name);

            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(24, 24);

            ImageView iv = new ImageView(getContext());

            // A true status gives the check icon on the first colour field; false gives the minus
            // icon on the second.
            if (ctStatus.status) {
                iv.setBackgroundColor(green);

                iv.setImageResource(R.drawable.ic_check_white_18dp);
            } else {
                iv.setImageResource(R.drawable.ic_minus_white_18dp);
                iv.setBackgroundColor(red);
            }

            iv.setLayoutParams(lp);

            tr.addView(tvName, layoutTR);

            tr.addView(iv, dp, dp);

            if (ctStatus.ts_last_execution > 0) {

                TextView tvTime = new TextView(getContext());

                // ts_last_execution holds seconds and Date wants milliseconds, hence the factor
                // 1000; for example 90 seconds becomes 90000 milliseconds.
                tvTime.setText(Bestandsdaten.diveraMiddleDateFormat.format(new Date(ctStatus.ts_last_execution * 1000)));
                tvTime.setPadding(25, 0, 25, 0);
                tvTime.setTextSize(textSizeText);

                tr.addView(tvTime, layoutTR);
            }

            tr.setPadding(5, 5, 5, 5);

            tableVehicle.addView(tr, v);
        }
    }

    /**
     * Builds one row of cells in tableCompactRm from the number monitor. Cells follow the order of
     * the statuses returned by getStatuses, and only statuses listed in statusCompactStatus
     * appear. Each cell shows the status total, and when the container carries qualifications, a
     * bold "name total" line follows for each configured qualification. When the number monitor is
     * missing, a spinner is shown and the fetch scheduler is woken.
     */
    private void initCompactArea(Localmonitor lm, Cluster cl) {
        Logger.log(Log.DEBUG, TAG, "initCompactArea " + lm.id);
        NumberMonitor rm = lm.numberMonitor;
        if (rm != null) {
            ArrayList<Status> s = lm.getStatuses(bestandsdaten.getCentralCluster(mUcr).statuses, false);
            if (tableCompactRm != null) {
                // Data is present, so no spinner is drawn from here in this pass.
                hasProgressBar = false;
                TableRow zeile = new TableRow(getContext());
                TableLayout.LayoutParams l = new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.WRAP_CONTENT,
                        TableLayout.LayoutParams.WRAP_CONTENT);
                TableRow.LayoutParams layoutTR = new TableRow.LayoutParams(0,
                        TableRow.LayoutParams.WRAP_CONTENT);

                for (Status status :
                        s) {
                    // The status list is the outer loop, so the configured array decides which
                    // statuses appear but not their order. An id listed twice in
                    // statusCompactStatus yields two cells for that status.
                    for (int statusID : lm.statusCompactStatus) {
                        if (status.getId() == statusID) {
                            Status st = bestandsdaten.getStatusWithID(statusID, cl);
                            // A status without a container in the number monitor is skipped. For
                            // type 3 monitors, containers without qualifications are skipped as
                            // well.
                            NumberMonitor.Statuscontainer sc = rm.getStatuscontainers(statusID);
                            if (sc != null) {
                                if (sc.qualifications.length == 0) {
                                    if (lm.type != 3) { // RM GM keine quals nur all
                                        TextView tx = new TextView(getContext());

                                        tx.setText(String.valueOf(sc.all));
                                        tx.setBackgroundColor(st.getColor());
                                        tx.setGravity(Gravity.CENTER);
                                        tx.setTypeface(tx.getTypeface(), Typeface.BOLD);
                                        tx.setTextSize(textSizeHeader);
                                        zeile.addView(tx, layoutTR);
                                    }
                                } else {
                                    LinearLayout ll = new LinearLayout(getContext());
                                    ll.setOrientation(LinearLayout.VERTICAL);

                                    TextView tx = new TextView(getContext());

                                    tx.setText(String.valueOf(sc.all));

                                    tx.setBackgroundColor(st.getColor());
                                    tx.setGravity(Gravity.CENTER);
                                    tx.setTypeface(tx.getTypeface(), Typeface.BOLD);
                                    tx.setTextSize(textSizeHeader);


                                    ll.addView(tx);
                                    String defQuali = getContext().getResources().getString((R.string.qualification_default));
                                    // The configured qualification ids drive the outer loop, so
                                    // lines follow the configuration. For example, with the
                                    // configuration [5, 2] and a container holding qualifications
                                    // 2 and 5, the line for 5 comes first.
                                    for (int qualiID : lm.statusCompactQualification) {
                                        for (NumberMonitor.Statuscontainer.Qualificationobject qo : sc.qualifications) {
                                            if (qualiID == qo.status) {
                                                TextView txq = new TextView(getContext());

                                                SpannableStringBuilder qualistr = qualString(cl.getQualificationName(qo.status, true, getContext()), qo.total);

                                                if (!qualistr.equals(defQuali)) { // Nicht anzeigen für default / leere Quali
                                                    txq.setText(qualistr);
                                                    txq.setBackgroundColor(st.getColor());
                                                    txq.setTextSize(textSizeSubheader);
                                                    txq.setGravity(Gravity.CENTER_HORIZONTAL);
                                                    ll.addView(txq);
                                                }
                                            }
                                        }
                                    }

                                    zeile.addView(ll, layoutTR);
                                }
                            }
                        }
                    }
                }

                // An empty row is not added, so the compact table stays empty when no configured
                // status matched.
                if (zeile.getChildCount() > 0) {
                    tableCompactRm.addView(zeile, l);
                }
            }
        } else {
            Logger.log(Log.ERROR, TAG, "numberMonitor null");
            // Wakes a scheduler thread that may be waiting in FetchMonitor, so the pending fetch
            // starts now instead of after its 2 second delay.
            FetchMonitor.forceStartScheduler();

            if (tableCompactRm != null) {

                // The spinner stays until a later fill clears the table. hasProgressBar makes the
                // following fetch calls forced.
                ProgressBar pb = new ProgressBar(getActivity());

                tableCompactRm.addView(pb);

                hasProgressBar = true;
            }
        }
    }

    /**
     * Shows the cluster sponsor's logo with its label underneath, in two centred rows of
     * tableSponsor. It runs only when the sponsor, its logo, its image and its target are all
     * present; otherwise it logs which one is missing. A tap on the logo row reports the ad id to
     * the tracking service and then opens the target.
     */
    private void initSponsorArea(Cluster cl) {
        Logger.log(Log.DEBUG, TAG, "initSponsorArea");
        TableLayout.LayoutParams v = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT);

        TableRow.LayoutParams layoutTR = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT);

        Sponsor sponsor = cl.getSponsor();

        if (sponsor != null && sponsor.logo != null && sponsor.logo.img != null && sponsor.logo.target != null) {

            TableRow tr = new TableRow(getContext());
            tr.setGravity(Gravity.CENTER_HORIZONTAL);

            TableRow tr2 = new TableRow(getContext());
            tr2.setGravity(Gravity.CENTER_HORIZONTAL);

            ImageView iv = new ImageView(getContext());

            // Full display size in pixels; the logo box is 80 percent of its width and 15 percent
            // of its height.
            Display d = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            d.getMetrics(dm);

            int textWidth = (int) (dm.widthPixels * 0.8);
            int textHeight = (int) (dm.heightPixels * 0.15);

            int width = sponsor.logo.img.getWidth();
            int height = sponsor.logo.img.getHeight();

            int newWidth;
            int newHeight;

            // Caps the height first and then the width, keeping the aspect ratio each time;
            // smaller logos keep their size. On a 1080 by 1920 display the box is 864 by 288. A
            // 1000 by 500 logo becomes 576 by 288 and then passes the width check. A 2000 by 200
            // logo passes the height check and becomes 864 by 86.
            if (height > textHeight) {
                newWidth = (int) (width / (double) height * textHeight);
                newHeight = textHeight;
                width = newWidth;
                height = newHeight;
            }
            if (width > textWidth) {
                newWidth = textWidth;
                newHeight = (int) (height / (double) width * textWidth);
                width = newWidth;
                height = newHeight;
            }

            // CENTER_INSIDE scales the bitmap down into the computed box without cropping it.
            iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            tr.addView(iv, new TableRow.LayoutParams(width, height));

            iv.setImageBitmap(sponsor.logo.img);

            tr.setOnClickListener(view -> {
                // Each tap starts its own thread, because Android does not allow network calls on
                // the main thread. startActivity is reached from this thread, after the POST
                // returns.
                Thread reportThread = new Thread(() -> {
                    ServiceHandler nsh = new ServiceHandler(getContext());

                    JSONObject json = new JSONObject();

                    try {
                        // The request body is {"Ad": logo id}. If put fails, the error is logged
                        // and the request is still sent with the body as it stands.
                        json.put("Ad", sponsor.logo.id);

                    } catch (JSONException e) {
                        Logger.log(Log.ERROR, TAG, "JSON " + e.toString());

                        if (Fabric.isInitialized()) {
                            Crashlytics.logException(e);
                        }
                    }

                    // The second member of the returned pair is the HTTP status. The target opens
                    // only on 200 and only when the target is not blank after trimming.
                    if (nsh.makeServicePostCallWithKey("https://www.alerting-service.example/api/ad-tracking", json).second == 200) {
                        if (!sponsor.logo.target.trim().isEmpty()) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(sponsor.logo.target));
                            // startActivity throws when no installed app handles the URI; the
                            // exception is sent to Crashlytics and the tap has no further effect.
                            try {
                                startActivity(browserIntent);
                            } catch (Exception e) {
                                if (Fabric.isInitialized()) {
                                    Crashlytics.logException(e);
                                }
                            }
                        } else {
                            Logger.log(Log.DEBUG, TAG, "Sponsor empty!" + sponsor.logo.target);
                        }
                    }
                });

                reportThread.start();
            });

            TextView tv = new TextView(getContext());

            tv.setText(sponsor.label);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tv.setTextSize(textSizeText);

            tr2.addView(tv, layoutTR);

            tableSponsor.addView(tr, v);
            tableSponsor.addView(tr2, v);

        } else {
            // The nested conditional names the first missing piece, in the same order as the check
            // above.
            Logger.log(Log.ERROR, TAG, "initSponsorArea: " + (sponsor == null ? "sponsor null" : sponsor.logo == null ? "sponsor.logo null" : sponsor.logo.img == null ? "sponsor.logo.img null" : "sponsor.logo.target == null"));
        }

    }

    /**
     * Builds the detail sections in tableLayoutRMNamen for statuses that are both returned by
     * getStatuses and listed in statusDetailsStatus. diveraTimestamp is fill's current time in
     * seconds and is the reference for every age shown. When names may be shown, type 1 lists
     * people with optional time, note, vehicle and qualification columns, type 2 lists all people
     * and then one sub-list per qualification, and type 3 shows counts. Without name permission,
     * only type 3 is drawn. A missing name monitor leads to a spinner and a scheduler wake-up.
     */
    private void initDetailArea(Localmonitor lm, Cluster cl, long diveraTimestamp) {
        Logger.log(Log.DEBUG, TAG, "DA: initDetailArea");

        NameMonitor rm = lm.nameMonitor;

        TableRow.LayoutParams layoutTR = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        // The status header spans four columns so it stretches across the column rows beneath it.
        layoutTR.span = 4;


        // One listener shared by every chronometer made in this call. It turns the elapsed time
        // into a coarse label instead of the default MM:SS and stops the chronometer once the
        // label only changes by the hour.
        Chronometer.OnChronometerTickListener ticker = new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                long elapsedMillis = SystemClock.elapsedRealtime() - chronometer.getBase();
                // Traces: 45 s gives "45 s", 100 s gives "1,5 min", and 600 s gives 10 through
                // time_passed_xmin, because 600 / 60 = 10 is below 60.
                if (elapsedMillis / 1000 < 90) {
                    chronometer.setText(elapsedMillis / 1000 + " s");
                } else if (elapsedMillis / 1000 < 120) {
                    chronometer.setText("1,5 min");
                } else if ((int) (elapsedMillis / 1000) / 60 < 60) {
                    chronometer.setText(getString(R.string.time_passed_xmin, (int) (elapsedMillis / 1000) / 60));
                } else {
                    // From 3600 s on: 3900 s gives hours 1 and minutes 5, which is below 10 and so
                    // is passed as the single string "1:05". 4500 s gives hours 1 and minutes 15,
                    // which are passed as two arguments.
                    int hours = (int) (elapsedMillis / 1000) / 3600;
                    if (hours < 2) { // und grösser als 60
                        if (((int) (elapsedMillis / 1000) % 3600) / 60 < 10) {
                            chronometer.setText(getString(R.string.time_passed_xhour_xonemin, hours + ":0" + ((int) (elapsedMillis / 1000) % 3600) / 60));
                        } else {
                            chronometer.setText(getString(R.string.time_passed_xhour_xmin, hours, ((int) (elapsedMillis / 1000) % 3600) / 60));
                        }
                    } else if (hours <= 24) {
                        // 7200 s up to 89999 s give whole hours, including 24. From 90000 s, hours
                        // 25 becomes 1 day. In both cases the chronometer stops, so the label
                        // stays fixed afterwards.
                        chronometer.setText(getString(R.string.time_passed_xhour, hours));
                        chronometer.stop();
                    } else {
                        chronometer.setText(getString(R.string.time_passed_x_days, hours / 24));
                        chronometer.stop();
                    }
                }
            }
        };

        if (rm != null) {
            Log.i(TAG, "DA: namemonitor != null");

            // Same status source as the compact area, requested here with true instead of false;
            // the order of s sets the order of the sections.
            ArrayList<Status> s = lm.getStatuses(bestandsdaten.getCentralCluster(mUcr).statuses, true);

            if (tableLayoutRMNamen != null) {
                Log.i(TAG, "DA: tlRMNamen != null");

                // The user's access flag for names selects between the full branch below and the
                // counts-only branch further down.
                boolean showNames = bestandsdaten.getCentralUser(mUcr).access.localmonitorShowNames;

                TableLayout.LayoutParams l = new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.WRAP_CONTENT,
                        TableLayout.LayoutParams.WRAP_CONTENT);

                if (showNames) {
                    Logger.log(Log.VERBOSE, TAG, "DA: shownames true");

                    final TableRow.LayoutParams layoutTRCompact = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                            TableRow.LayoutParams.WRAP_CONTENT);

                    l.gravity = Gravity.CENTER_HORIZONTAL;
                    // Taken once, so every chronometer in this pass measures from the same moment
                    // as diveraTimestamp.
                    final long current = SystemClock.elapsedRealtime();

                    for (Status status : s) {
                        // A continue inside this loop moves to the next configured id of the same
                        // status. The break after the type handling stops the search once the
                        // status has been drawn, so an id listed twice is drawn once.
                        for (int statusID : lm.statusDetailsStatus) {
                            if (status.getId() == statusID) {
                                Log.i(TAG, "DA: status " + statusID + " lm.t " + lm.type);
                                Status st = bestandsdaten.getStatusWithID(statusID, cl);

                                if (lm.type == 1) {// namemonitor ruft direkt auf
                                    NameMonitor.Statuscontainer statusC = rm.getStatuscontainers(statusID);

                                    if (statusC != null) {
                                        // Statuses without people get no header at all.
                                        if (statusC.all.length == 0) // wenn keine im status
                                            continue;

                                        int color = st.getColor();

                                        TextView tv = new TextView(getContext());

                                        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
                                        tv.setBackgroundColor(color);
                                        tv.setText(st.getName());
                                        tv.setSingleLine(true);
                                        tv.setGravity(Gravity.CENTER);
                                        tv.setLayoutParams(layoutTR);

                                        tableLayoutRMNamen.addView(tv, layoutTR);

                                        TableRow tr = new TableRow(getContext());

                                        TextView tx = new TextView(getContext());

                                        tx.setText(R.string.monitor_name);
                                        tx.setSingleLine(true);
                                        tx.setTypeface(tx.getTypeface(), Typeface.BOLD);
                                        tx.setPadding(3, 0, 3, 0);
                                        tx.setTextSize(textSizeSubheader);

                                        tr.addView(tx, layoutTRCompact);

                                        // showCheck turns true only when the shown alarm has
                                        // answers. The header then gets an empty column, and each
                                        // person row gets an icon column, so the columns line up.
                                        boolean showCheck = false;
                                        if (lm.statusDetailsShowUpdate) {
                                            TextView txT = new TextView(getContext());

                                            txT.setText(R.string.status_update_ts);
                                            txT.setTypeface(txT.getTypeface(), Typeface.BOLD);
                                            txT.setTextSize(textSizeSubheader);
                                            txT.setGravity(Gravity.CENTER);
                                            txT.setSingleLine(true);
                                            txT.setPadding(15, 0, 15, 0);

                                            tr.addView(txT, layoutTRCompact);

                                            if (mAlarmitem != null) {
                                                // createAnswers returns answers whose users and
                                                // usertimestamps arrays are parallel, so index i of
                                                // one belongs to index i of the other.
                                                Alarmitem.Answer[] ansa = mAlarmitem.createAnswers(mAlarmitem.ucrAnswered);
                                                if (ansa.length > 0) {
                                                    showCheck = true;
                                                    TextView txC = new TextView(getContext());

                                                    txC.setPadding(3, 0, 3, 0);
                                                    txC.setGravity(Gravity.CENTER);

                                                    tr.addView(txC, layoutTRCompact);
                                                } else Log.i(TAG, "DA: no Anwers");
                                            }
                                        }
                                        if (lm.statusDetailsShowNote) {
                                            TextView txN = new TextView(getContext());

                                            txN.setText(R.string.status_note);
                                            txN.setTypeface(txN.getTypeface(), Typeface.BOLD);
                                            txN.setGravity(Gravity.CENTER);
                                            txN.setSingleLine(true);
                                            txN.setTextSize(textSizeSubheader);
                                            txN.setPadding(3, 0, 3, 0);

                                            tr.addView(txN, layoutTRCompact);
                                        }
                                        if (lm.statusDetailsShowVehicle) {
                                            TextView txN = new TextView(getContext());

                                            txN.setText(R.string.status_vehicle);
                                            txN.setTypeface(txN.getTypeface(), Typeface.BOLD);
                                            txN.setGravity(Gravity.CENTER);
                                            txN.setSingleLine(true);
                                            txN.setTextSize(textSizeSubheader);
                                            txN.setPadding(3, 0, 3, 0);

                                            tr.addView(txN, layoutTRCompact);
                                        }

                                        tr.setBackgroundColor(color);
                                        tableLayoutRMNamen.addView(tr, l);
                                        // True only while the first non-null person is handled, so
                                        // qualification titles are appended once to the header
                                        // row. That header row is already in the table, and views
                                        // added to it later still show.
                                        boolean second = true;

                                        // Reorders statusC.all by the monitor's user order before
                                        // rows are made. The order is kept in the array for the
                                        // rest of this call.
                                        statusC.SortByUser(lm.userOrder, cl, diveraTimestamp);
                                        for (NameMonitor.Statuscontainer.AllObject o : statusC.all) {
                                            if (o != null) {
                                                TableRow row = new TableRow(getContext());
                                                TextView txN = new TextView(getContext());

                                                String name = cl.getConsumerName(o.id, lm.userFormatName);

                                                txN.setText(name);
                                                txN.setPadding(5, 0, 0, 0);
                                                txN.setGravity(Gravity.START);
                                                txN.setSingleLine(true);
                                                txN.setTextSize(textSizeText);

                                                row.addView(txN, layoutTRCompact);

                                                row.setGravity(Gravity.CENTER_VERTICAL);

                                                if (lm.statusDetailsShowUpdate) {
                                                    if (mAlarmitem != null) {
                                                        Alarmitem.Answer[] ansa = mAlarmitem.createAnswers(mAlarmitem.ucrAnswered);

                                                        // Starts with the person's status timestamp. If the
                                                        // person answered the shown alarm, the answer time
                                                        // replaces it and the bell icon is set, and the quit
                                                        // flag stops both loops at the first match.
                                                        long usertimestamp = o.ts;
                                                        ImageView iv = new ImageView(getContext());

                                                        boolean quit = false;

                                                        for (Alarmitem.Answer ans : ansa) {
                                                            for (int i = 0; i < ans.users.length; i++) {
                                                                if (ans.users[i] == o.id) {
                                                                    usertimestamp = ans.usertimestamps[i];
                                                                    quit = true;
                                                                    iv.setImageResource(R.drawable.ic_bell_outline_white_18dp);
                                                                    break;
                                                                }
                                                            }
                                                            if (quit)
                                                                break;
                                                        }

                                                        // Age in whole hours, in integer division. For
                                                        // example, an age of 5400 s gives 1, which shows a
                                                        // live chronometer, and 7200 s gives 2, which shows
                                                        // static text from textSince. So the live counter
                                                        // covers ages under two hours.
                                                        int timeSince = (int) ((diveraTimestamp - usertimestamp) / 3600);

                                                        if (timeSince > 1) {
                                                            TextView txD = new TextView(getContext());

                                                            txD.setText(bestandsdaten.textSince(timeSince));
                                                            txD.setPadding(15, 0, 15, 0);
                                                            txD.setSingleLine(true);
                                                            txD.setTextSize(textSizeText);

                                                            row.addView(txD, layoutTRCompact);
                                                        } else {
                                                            Chronometer chro = new Chronometer(getContext());
                                                            // Setting the base to the shared reference minus the
                                                            // age in milliseconds makes the chronometer count
                                                            // from the person's timestamp. For example, an age
                                                            // of 300 s gives base = current - 300000, and the
                                                            // ticker first shows 5 through time_passed_xmin.
                                                            chro.setBase(current - ((diveraTimestamp - usertimestamp) * 1000));
                                                            chro.setPadding(15, 0, 15, 0);
                                                            chro.setOnChronometerTickListener(ticker);
                                                            chro.setTextSize(textSizeText);
                                                            chro.start();

                                                            row.addView(chro, layoutTRCompact);
                                                        }

                                                        // The icon view is added even when no bell was set,
                                                        // so people without an answer still fill the column.
                                                        if (showCheck) {
                                                            row.addView(iv);
                                                        }

                                                    } else {
                                                        // Without a shown alarm the status timestamp alone
                                                        // is used, with the same two-hour cut-off as above.
                                                        int timeSince = (int) ((diveraTimestamp - o.ts) / 3600);
                                                        if (timeSince > 1) {
                                                            TextView txD = new TextView(getContext());

                                                            txD.setText(bestandsdaten.textSince(timeSince));
                                                            txD.setPadding(15, 0, 15, 0);
                                                            txD.setSingleLine(true);
                                                            txD.setTextSize(textSizeText);

                                                            row.addView(txD, layoutTRCompact);
                                                        } else {
                                                            Chronometer chro = new Chronometer(getContext());
                                                            chro.setBase(current - ((diveraTimestamp - o.ts) * 1000));
                                                            chro.setPadding(15, 0, 15, 0);
                                                            chro.setTextSize(textSizeText);
                                                            chro.setOnChronometerTickListener(ticker);
                                                            chro.start();

                                                            row.addView(chro, layoutTRCompact);

                                                        }
                                                    }
                                                }

                                                if (lm.statusDetailsShowNote) {
                                                    {
                                                        TextView txNote = new TextView(getContext());

                                                        txNote.setTextSize(textSizeText);
                                                        txNote.setText(o.note);
                                                        txNote.setMaxLines(1);
                                                        txNote.setGravity(Gravity.CENTER);

                                                        row.addView(txNote, layoutTRCompact);
                                                    }
                                                }
                                                if (lm.statusDetailsShowVehicle) {
                                                    TextView txV = new TextView(getContext());

                                                    // Only positive vehicle ids are looked up; otherwise
                                                    // an empty view keeps the vehicle column in place.
                                                    if (o.vehicle > 0) {
                                                        String vname = cl.getVehicle(o.vehicle).name;
                                                        txV.setText(vname);
                                                    }
                                                    txV.setTextSize(textSizeText);
                                                    txV.setGravity(Gravity.CENTER);
                                                    txV.setMaxLines(1);

                                                    row.addView(txV, layoutTRCompact);
                                                }

                                                // For each configured qualification present in the
                                                // container, every person row gets one icon cell.
                                                // The cell shows a check when the person's id is
                                                // among the qualification's consumers. API 21 and
                                                // later use the px drawable; older versions use the
                                                // dp one.
                                                for (int i : lm.statusDetailsQualification) {
                                                    for (NameMonitor.Statuscontainer.Qualificationobject qual : statusC.qualifications) { // für jede quali
                                                        if (qual != null) {
                                                            if (i == qual.status) {
                                                                if (second) {
                                                                    TextView txQ = new TextView(getContext());
                                                                    txQ.setText(cl.getQualificationName(qual.status, true, getContext()));
                                                                    txQ.setPadding(3, 0, 3, 0);
                                                                    txQ.setGravity(Gravity.CENTER);
                                                                    txQ.setTypeface(txQ.getTypeface(), Typeface.BOLD);
                                                                    txQ.setTextSize(textSizeSubheader);

                                                                    tr.addView(txQ, layoutTRCompact);
                                                                }

                                                                ImageView iv = new ImageView(getContext());

                                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // V 21
                                                                    for (int id : qual.consumerID) {
                                                                        if (id == o.id) {
                                                                            iv.setImageResource(R.drawable.ic_check_white_12px);
                                                                            break;
                                                                        }
                                                                    }
                                                                } else {
                                                                    for (int id : qual.consumerID) {
                                                                        if (id == o.id) {
                                                                            iv.setImageResource(R.drawable.ic_check_white_12dp);
                                                                            break;
                                                                        }
                                                                    }
                                                                }
                                                                row.addView(iv);
                                                            }
                                                        }
                                                    }
                                                }

                                                // Cleared after the first person, so later rows add
                                                // only icon cells and no more header titles.
                                                second = false;

                                                tableLayoutRMNamen.addView(row, l);

                                                // A separator whose height is the display density
                                                // truncated to an int, for example 3 px at density
                                                // 3.0.
                                                View line = new View(getContext());
                                                line.setBackgroundColor(getResources().getColor(android.R.color.primary_text_dark));
                                                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                        (int) getResources().getDisplayMetrics().density);
                                                tableLayoutRMNamen.addView(line, lp);
                                            } else
                                                Logger.log(Log.ERROR, TAG, "allobject null");
                                        }
                                    }
                                } else if (lm.type == 2) { // Name + Quali
                                    // Type 2 uses the name monitor like type 1 but has no answer
                                    // bell. Its first block lists everyone in the status under an
                                    // "all" header, and then a sub-list follows for each
                                    // configured qualification that has members.
                                    NameMonitor.Statuscontainer statusC = rm.getStatuscontainers(statusID);

                                    if (statusC != null) {
                                        if (statusC.all.length == 0) { // wenn keine im status
                                            Log.i(TAG, "DA: length == 0 -> continue");
                                            continue;
                                        }
                                        int color = st.getColor();

                                        TextView tv = new TextView(getContext());

                                        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
                                        tv.setBackgroundColor(color);
                                        tv.setText(st.getName());
                                        tv.setSingleLine(true);
                                        tv.setGravity(Gravity.CENTER);
                                        tv.setLayoutParams(layoutTR);

                                        tableLayoutRMNamen.addView(tv, layoutTR);

                                        TableRow tr = new TableRow(getContext());

                                        TextView tx = new TextView(getContext());

                                        tx.setText(R.string.monitor_alle);
                                        tx.setTypeface(tx.getTypeface(), Typeface.BOLD);
                                        tx.setGravity(Gravity.CENTER);
                                        tx.setTextSize(textSizeSubheader);

                                        tr.addView(tx, layoutTRCompact);

                                        if (lm.statusDetailsShowUpdate) {
                                            TextView txT = new TextView(getContext());

                                            txT.setText(R.string.status_update_ts);
                                            txT.setTypeface(txT.getTypeface(), Typeface.BOLD);
                                            txT.setGravity(Gravity.CENTER);
                                            txT.setSingleLine(true);
                                            txT.setTextSize(textSizeSubheader);
                                            txT.setPadding(15, 0, 15, 0);

                                            tr.addView(txT, layoutTRCompact);
                                        }
                                        if (lm.statusDetailsShowNote) {
                                            TextView txN = new TextView(getContext());

                                            txN.setText(R.string.status_note);
                                            txN.setTypeface(txN.getTypeface(), Typeface.BOLD);
                                            txN.setTextSize(textSizeSubheader);
                                            txN.setGravity(Gravity.CENTER);
                                            txN.setSingleLine(true);
                                            txN.setPadding(3, 0, 3, 0);

                                            tr.addView(txN, layoutTRCompact);
                                        }
                                        if (lm.statusDetailsShowVehicle) {
                                            TextView txN = new TextView(getContext());

                                            txN.setText(R.string.status_vehicle);
                                            txN.setTextSize(textSizeSubheader);
                                            txN.setTypeface(txN.getTypeface(), Typeface.BOLD);
                                            txN.setGravity(Gravity.CENTER);
                                            txN.setSingleLine(true);
                                            txN.setPadding(3, 0, 3, 0);

                                            tr.addView(txN, layoutTRCompact);
                                        }

                                        tr.setBackgroundColor(color);

                                        tableLayoutRMNamen.addView(tr, l);

                                        statusC.SortByUser(lm.userOrder, cl, diveraTimestamp);
                                        for (NameMonitor.Statuscontainer.AllObject o : statusC.all) {
                                            if (o != null) {
                                                TableRow row = new TableRow(getContext());
                                                TextView txN = new TextView(getContext());

                                                String name = cl.getConsumerName(o.id, lm.userFormatName);

                                                txN.setText(name);
                                                txN.setPadding(5, 0, 0, 0);
                                                txN.setTextSize(textSizeText);
                                                txN.setGravity(Gravity.CENTER);

                                                row.addView(txN, layoutTRCompact);

                                                if (lm.statusDetailsShowUpdate) {
                                                    int timeSince = (int) ((diveraTimestamp - o.ts) / 3600);

                                                    if (timeSince > 1) {
                                                        TextView txD = new TextView(getContext());

                                                        txD.setText(bestandsdaten.textSince(timeSince));
                                                        txD.setPadding(15, 0, 15, 0);
                                                        txD.setSingleLine(true);
                                                        txD.setTextSize(textSizeText);

                                                        row.addView(txD, layoutTRCompact);
                                                    } else {
                                                        Chronometer chro = new Chronometer(getContext());
                                                        chro.setBase(current - ((diveraTimestamp - o.ts) * 1000));
                                                        chro.setPadding(15, 0, 15, 0);
                                                        chro.setOnChronometerTickListener(ticker);
                                                        chro.setTextSize(textSizeText);

                                                        chro.start();

                                                        row.addView(chro, layoutTRCompact);

                                                    }
                                                }
                                                if (lm.statusDetailsShowNote) {
                                                    TextView txNote = new TextView(getContext());

                                                    txNote.setText(o.note);
                                                    txNote.setGravity(Gravity.CENTER);
                                                    txNote.setMaxLines(1);
                                                    txNote.setTextSize(textSizeText);

                                                    row.addView(txNote, layoutTRCompact);
                                                }

                                                if (lm.statusDetailsShowVehicle) {
                                                    TextView txV = new TextView(getContext());

                                                    if (o.vehicle > 0) {
                                                        String vname = cl.getVehicle(o.vehicle).name;
                                                        txV.setText(vname);
                                                    }
                                                    txV.setGravity(Gravity.CENTER);
                                                    txV.setTextSize(textSizeText);
                                                    txV.setMaxLines(1);

                                                    row.addView(txV, layoutTRCompact);
                                                }
                                                tableLayoutRMNamen.addView(row, l);

                                                View line = new View(getContext());

                                                line.setBackgroundColor(getResources().getColor(android.R.color.primary_text_dark));

                                                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                        (int) getResources().getDisplayMetrics().density);

                                                tableLayoutRMNamen.addView(line, lp);
                                            } else
                                                Logger.log(Log.ERROR, TAG, "allobject null");
                                        }

                                        for (int i : lm.statusDetailsQualification) {
                                            for (NameMonitor.Statuscontainer.Qualificationobject qual : statusC.qualifications) { // für jede quali
                                                // Qualifications with no consumers get no sub-list.
                                                // Each sub-list is introduced by a row with the
                                                // qualification name on the status colour.
                                                if (i == qual.status && qual.consumerID.length > 0) {
                                                    // erste zeile name der quali
                                                    TableRow r = new TableRow(getContext());
                                                    TextView txQ = new TextView(getContext());

                                                    txQ.setText(cl.getQualificationName(qual.status, false, getContext()));

                                                    txQ.setPadding(3, 0, 3, 0);
                                                    txQ.setGravity(Gravity.CENTER);
                                                    txQ.setTextSize(textSizeSubheader);
                                                    r.addView(txQ, layoutTRCompact);

                                                    r.setBackgroundColor(color);
                                                    tableLayoutRMNamen.addView(r, l);

                                                    // Walks the already sorted person array, so
                                                    // sub-lists keep the same person order as the full
                                                    // list above.
                                                    for (NameMonitor.Statuscontainer.AllObject o : statusC.all) {
                                                        if (o != null) {
                                                            for (int id : qual.consumerID) { // für jeden konsumer der quali
                                                                if (id == o.id) { // konsumer ist rein qualifiziert
                                                                    TableRow row = new TableRow(getContext());
                                                                    TextView txN = new TextView(getContext());

                                                                    String name = cl.getConsumerName(o.id, lm.userFormatName);

                                                                    txN.setText(name);
                                                                    txN.setPadding(5, 0, 0, 0);
                                                                    txN.setGravity(Gravity.CENTER);
                                                                    txN.setTextSize(textSizeText);
                                                                    row.addView(txN, layoutTRCompact);

                                                                    if (lm.statusDetailsShowUpdate) {
                                                                        int timeSince = (int) ((diveraTimestamp - o.ts) / 3600);

                                                                        if (timeSince > 1) {
                                                                            TextView txD = new TextView(getContext());

                                                                            txD.setText(bestandsdaten.textSince(timeSince));
                                                                            txD.setPadding(15, 0, 15, 0);
                                                                            txD.setSingleLine(true);
                                                                            txD.setTextSize(textSizeText);

                                                                            row.addView(txD, layoutTRCompact);
                                                                        } else {
                                                                            Chronometer chro = new Chronometer(getContext());
                                                                            chro.setBase(current - ((diveraTimestamp - o.ts) * 1000));
                                                                            chro.setPadding(15, 0, 15, 0);
                                                                            chro.setTextSize(textSizeText);
                                                                            chro.setOnChronometerTickListener(ticker);
                                                                            chro.start();

                                                                            row.addView(chro, layoutTRCompact);
                                                                        }
                                                                    }
                                                                    if (lm.statusDetailsShowNote) {
                                                                        TextView txNote = new TextView(getContext());

                                                                        txNote.setText(o.note);
                                                                        txNote.setGravity(Gravity.CENTER);
                                                                        txNote.setTextSize(textSizeText);
                                                                        txNote.setMaxLines(1);

                                                                        row.addView(txNote, layoutTRCompact);
                                                                    }

                                                                    if (lm.statusDetailsShowVehicle) {
                                                                        TextView txV = new TextView(getContext());

                                                                        if (o.vehicle > 0) {
                                                                            String vname = cl.getVehicle(o.vehicle).name;
                                                                            txV.setText(vname);
                                                                        }
                                                                        txV.setGravity(Gravity.CENTER);
                                                                        txV.setTextSize(textSizeText);
                                                                        txV.setMaxLines(1);

                                                                        row.addView(txV, layoutTRCompact);
                                                                    }
                                                                    tableLayoutRMNamen.addView(row, l);

                                                                    View line = new View(getContext());

                                                                    line.setBackgroundColor(getResources().getColor(android.R.color.primary_text_dark));
                                                                    int dp = (int) getResources().getDisplayMetrics().density;
                                                                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                            dp);

                                                                    tableLayoutRMNamen.addView(line, lp);

                                                                    // Stops at the first matching consumer id, so a
                                                                    // person listed twice in consumerID gets a single
                                                                    // row.
                                                                    break;
                                                                }
                                                            }
                                                        } else
                                                            Logger.log(Log.ERROR, TAG, "allobject null");
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else if (lm.type == 3) {
                                    // Type 3 reads the number monitor, where all is a count rather
                                    // than a list. An empty status is skipped; otherwise the total
                                    // is shown in header size, followed by a name row and a total
                                    // row for each configured qualification.
                                    NumberMonitor nm = lm.numberMonitor;
                                    if (nm != null) { // numberMonitor im einsatz
                                        NumberMonitor.Statuscontainer statusC = nm.getStatuscontainers(statusID);
                                        if (statusC != null) {
                                            if (statusC.all == 0) // wenn keine im status
                                                continue;
                                            int color = st.getColor();

                                            TextView tv = new TextView(getContext());

                                            tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
                                            tv.setBackgroundColor(color);
                                            tv.setText(st.getName());
                                            tv.setSingleLine(true);
                                            tv.setGravity(Gravity.CENTER);
                                            tv.setLayoutParams(layoutTR);

                                            tableLayoutRMNamen.addView(tv, layoutTR);

                                            TableRow r = new TableRow(getContext());
                                            TextView txQ = new TextView(getContext());

                                            txQ.setText(statusC.all + "");
                                            txQ.setTypeface(txQ.getTypeface(), Typeface.BOLD);
                                            txQ.setGravity(Gravity.CENTER);
                                            txQ.setTextSize(textSizeHeader);

                                            r.addView(txQ, layoutTRCompact);

                                            r.setBackgroundColor(color);
                                            tableLayoutRMNamen.addView(r, l);

                                            for (int i2 : lm.statusDetailsQualification) {
                                                for (NumberMonitor.Statuscontainer.Qualificationobject qual : statusC.qualifications) {
                                                    if (i2 == qual.status) {
                                                        TableRow row = new TableRow(getContext());
                                                        TextView txN = new TextView(getContext());

                                                        txN.setText(cl.getQualificationName(qual.status, false, getContext()));
                                                        txN.setBackgroundColor(st.getColor());
                                                        txN.setGravity(Gravity.CENTER_HORIZONTAL);
                                                        txN.setTextSize(textSizeSubheader);
                                                        txN.setTypeface(txN.getTypeface(), Typeface.BOLD);

                                                        row.addView(txN, layoutTRCompact);

                                                        tableLayoutRMNamen.addView(row, l);

                                                        TableRow row2 = new TableRow(getContext());
                                                        TextView txN2 = new TextView(getContext());

                                                        txN2.setText(qual.total + "");
                                                        txN2.setGravity(Gravity.CENTER_HORIZONTAL);
                                                        txN2.setTextSize(textSizeSubheader);
                                                        txN2.setTypeface(txN2.getTypeface(), Typeface.BOLD);

                                                        row2.addView(txN2, layoutTRCompact);
                                                        tableLayoutRMNamen.addView(row2, l);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    }
                } else {
                    // Without name permission only type 3 is drawn; cases 1 and 2 produce nothing.
                    // The count uses the subheader size here instead of the header size used in
                    // the other branch.
                    Logger.log(Log.VERBOSE, TAG, "DA: shownames false");

                    final TableRow.LayoutParams layoutTRCompact = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                            TableRow.LayoutParams.WRAP_CONTENT);
                    l.gravity = Gravity.CENTER_HORIZONTAL;
                    for (Status status : s) {
                        for (int i = 0; i < lm.statusDetailsStatus.length; i++) {
                            if (status.getId() == lm.statusDetailsStatus[i]) {
                                Status st = bestandsdaten.getStatusWithID(lm.statusDetailsStatus[i], cl);
                                switch (lm.type) {
                                    case 1:
                                        // Name Monitor
                                        break;
                                    case 2:
                                        // nm + q
                                        break;
                                    case 3:
                                        NumberMonitor nm = lm.numberMonitor;
                                        if (nm != null) {
                                            NumberMonitor.Statuscontainer sc = nm.getStatuscontainers(lm.statusDetailsStatus[i]);
                                            if (sc != null) {
                                                // This continue skips to the next configured id,
                                                // past the rest of the switch.
                                                if (sc.all == 0) // wenn keine im status
                                                    continue;
                                                int color = st.getColor();

                                                TextView tv = new TextView(getContext());
                                                tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
                                                tv.setBackgroundColor(color);
                                                tv.setText(st.getName());
                                                tv.setSingleLine(true);
                                                tv.setGravity(Gravity.CENTER);
                                                tv.setLayoutParams(layoutTR);

                                                tableLayoutRMNamen.addView(tv, layoutTR);

                                                TableRow r = new TableRow(getContext());
                                                TextView txQ = new TextView(getContext());

                                                txQ.setText(sc.all + "");
                                                txQ.setTypeface(txQ.getTypeface(), Typeface.BOLD);
                                                txQ.setGravity(Gravity.CENTER);
                                                txQ.setTextSize(textSizeSubheader);

                                                r.addView(txQ, layoutTRCompact);

                                                r.setBackgroundColor(color);

                                                tableLayoutRMNamen.addView(r, l);

                                                for (int i2 : lm.statusDetailsQualification) {
                                                    for (NumberMonitor.Statuscontainer.Qualificationobject qual : sc.qualifications) {
                                                        if (i2 == qual.status) {
                                                            TableRow row = new TableRow(getContext());
                                                            TextView txN = new TextView(getContext());

                                                            txN.setText(cl.getQualificationName(qual.status, false, getContext()));

                                                            txN.setBackgroundColor(st.getColor());
                                                            txN.setGravity(Gravity.CENTER_HORIZONTAL);
                                                            txN.setTextSize(textSizeSubheader);
                                                            txN.setTypeface(txN.getTypeface(), Typeface.BOLD);

                                                            row.addView(txN, layoutTRCompact);

                                                            tableLayoutRMNamen.addView(row, l);

                                                            TableRow row2 = new TableRow(getContext());
                                                            TextView txN2 = new TextView(getContext());

                                                            txN2.setText(qual.total + "");
                                                            txN2.setGravity(Gravity.CENTER_HORIZONTAL);
                                                            txN2.setTextSize(textSizeSubheader);
                                                            txN2.setTypeface(txN2.getTypeface(), Typeface.BOLD);

                                                            row2.addView(txN2, layoutTRCompact);

                                                            tableLayoutRMNamen.addView(row2, l);

                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        break;
                                }
                            }
                        }
                    }
                }
            } else {
                Logger.log(Log.ERROR, TAG, "tableLayoutRM = null!");
            }
        } else {
            Logger.log(Log.ERROR, TAG, "NameMonitor null!");
            // Same recovery as in the compact area: wake a pending fetch and show a spinner in the
            // names table.
            FetchMonitor.forceStartScheduler();

            if (tableLayoutRMNamen != null) {

                ProgressBar pb = new ProgressBar(getActivity());

                tableLayoutRMNamen.addView(pb);

                hasProgressBar = true;
            }
        }
    }

    /**
     * Rebuilds the whole screen from the current data store. It is called from onCreateView, from
     * the alarm arrow buttons and from RefreshReceiver. The four tables are cleared first, so
     * repeated calls do not stack rows. A local monitor id of 0 or less, or a missing monitor or
     * cluster, shows a toast and goes back.
     */
    private void fill() {
        Logger.log(Log.DEBUG, TAG, "MF: fill()");
        try {
            if (localmonitorID > 0) {
                // Seconds since the epoch; the same value filters alarms by duration and dates
                // every age in the detail area.
                long currentTime = System.currentTimeMillis() / 1000;
                Localmonitorobject lmo = bestandsdaten.getLocalmonitorobject(mUcr);

                if (lmo != null) {
                    Cluster cl = bestandsdaten.getCentralCluster(mUcr);
                    Localmonitor lm = lmo.getLocalmonitor(localmonitorID);

                    if (lm != null && cl != null) {
                        tableLayoutRMNamen.removeAllViews();
                        tableCompactRm.removeAllViews();
                        tableSponsor.removeAllViews();
                        tableVehicle.removeAllViews();

                        try {
                            // Has to run first, because it sets alarmitems and mAlarmitem, which
                            // the mode checks and later areas read.
                            initAlarmArea(lm, currentTime);
                        } catch (Exception e) {
                            Logger.log(Log.ERROR, TAG, "initAlarmArea failed: " + e.toString());
                            if (Fabric.isInitialized()) {
                                Crashlytics.logException(e);
                            }
                        }

                        Logger.log(Log.DEBUG, TAG, "statusCompactMode " + lm.statusCompactMode + " " + alarmitems.size());
                        // Mode 1 always draws the area, mode 2 only while at least one alarm is
                        // listed, and mode 3 only while none is. For example, mode 2 with no open
                        // alarm skips the area. Any other mode value never draws it.
                        if (lm.statusCompactMode == 1
                                || (lm.statusCompactMode == 2 && alarmitems.size() > 0)
                                || (lm.statusCompactMode == 3 && alarmitems.size() == 0)) {
                            try {
                                initCompactArea(lm, cl);
                            } catch (Exception e) {
                                Logger.log(Log.ERROR, TAG, "statusCompactMode failed: " + e.toString());
                                if (Fabric.isInitialized()) {
                                    Crashlytics.logException(e);
                                }
                            }
                        }

                        // Drawn before the vehicles, since both write to tableVehicle.
                        // showCrewtarget is passed on so the vehicle area adds its separator.
                        if (lm.showCrewtarget) {
                            try {
                                initCrewArea(cl);
                            } catch (Exception e) {
                                if (Fabric.isInitialized()) {
                                    Crashlytics.logException(e);
                                }
                            }
                        }
                        // The vehicle area is drawn when it is always enabled, or when it is
                        // enabled only during alarms and an alarm is shown.
                        if (lm.showVehicleFMS || (lm.showAlarmVehicleFmsStatus && mAlarmitem != null)) {
                            if (cl.vehicles != null) {
                                try
                                {
                                    initVehicleArea(cl, lm.showVehicleFMSNote, lm.showCrewtarget);
                                } catch (Exception e) {
                                    Logger.log(Log.ERROR, TAG, "showVehicleFMS failed: " + e.toString());
                                    if (Fabric.isInitialized()) {
                                        Crashlytics.logException(e);
                                    }
                                }
                            } else Logger.log(Log.DEBUG, TAG, "vehicles null");
                        } else if (cl.vehicles != null) {
                            Logger.log(Log.DEBUG, TAG, "showFehicleFMS false");
                        } else {
                            Logger.log(Log.DEBUG, TAG, "vehicles null");
                        }

                        if (lm.statusDetailsMode == 1
                                || (lm.statusDetailsMode == 2 && alarmitems.size() > 0)
                                || (lm.statusDetailsMode == 3 && alarmitems.size() == 0)) {
                            try {
                                initDetailArea(lm, cl, currentTime);
                            } catch (Exception e) {
                                Logger.log(Log.ERROR, TAG, "initDetailArea failed: " + e.toString());
                                if (Fabric.isInitialized()) {
                                    Crashlytics.logException(e);
                                }
                            }
                        }

                        if (mAlarmitem != null && lm.showAlarmCountdown > 0) {
                            countUpLL.setVisibility(View.VISIBLE);
                            // The base is now minus the time since the alarm was published, or
                            // since its date when there is no publish date. For example, an alarm
                            // published 90 s ago puts the base 90000 ms back, so the default
                            // format shows 01:30 and keeps counting.
                            countUp.setBase(SystemClock.elapsedRealtime() - (System.currentTimeMillis() - (mAlarmitem.publishDate != null ? mAlarmitem.publishDate.getTime() : mAlarmitem.date.getTime())));
                            countUp.start();
                        } else {
                            countUp.stop();
                            countUpLL.setVisibility(View.GONE);
                        }

                        // Checks the sponsor first, so initSponsorArea's own log runs only for
                        // incomplete sponsor data.
                        if (cl.getSponsor() != null) {
                            try {
                                initSponsorArea(cl);
                            } catch (Exception e) {
                                if (Fabric.isInitialized()) {
                                    Crashlytics.logException(e);
                                }
                            }
                        }
                    } else {
                        Logger.log(Log.ERROR, TAG, "LM == null!1");
                        Toast.makeText(getContext(), R.string.lmf_errortoast_lm, Toast.LENGTH_LONG).show();
                        // Leaves the screen through the activity's back handling after the toast.
                        getActivity().onBackPressed();
                    }
                } else {
                    Logger.log(Log.ERROR, TAG, "LMobject == null!1");
                    Toast.makeText(getContext(), R.string.lmf_errortoast_lm, Toast.LENGTH_LONG).show();
                    getActivity().onBackPressed();
                }

            } else {
                Toast.makeText(getContext(), R.string.ldf_errortoast_id0, Toast.LENGTH_LONG).show();
                Logger.log(Log.ERROR, TAG, "lmID == 0");
                getActivity().onBackPressed();
            }
        } catch (Exception e) {
            // Catches failures outside the per-area tries, such as clearing tables or starting the
            // count-up. The fragment stays in whatever state it reached.
            Logger.log(Log.ERROR, TAG, "super error: " + e.toString());
            if (Fabric.isInitialized()) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Collects the open alarms that can be shown, keeps or picks the selected one, and sets the
     * title and arrows. With showAlarmDuration 0 every open, already published alarm is kept.
     * Otherwise the alarm date plus the duration in seconds must lie after now: with a duration of
     * 3600, an alarm 3000 s old is kept and one 3700 s old is dropped. The result is also stored
     * on the Localmonitor.
     */
    private void initAlarmArea(Localmonitor lm, long currentTime) {
        Logger.log(Log.DEBUG, TAG, "initAlarmArea " + mAlarmID);
        // Alarm Daten verwalten

        Alarmobject ao = bestandsdaten.getCentralAlarmobject(mUcr);

        alarmitems = new ArrayList<>();

        // ao is dereferenced without a null check; if it is null, fill's catch around this call
        // logs the error, and alarmitems stays as the empty list created above.
        if (ao.alarmitems != null) {
            if (lm.showAlarmDuration == 0) {
                for (Alarmitem alarm : ao.alarmitems) {
                    if (alarm != null
                            && !alarm.closed
                            && (alarm.publishDate == null
                            || !alarm.publishDate.after(new Date()))) {
                        Log.i(TAG, "added alarmitem " + alarm.id);
                        alarmitems.add(alarm);
                    }
                }
            } else {
                for (Alarmitem alarm : ao.alarmitems) {
                    if (alarm != null
                            && !alarm.closed
                            && alarm.date != null
                            && (alarm.date.getTime() / 1000) + lm.showAlarmDuration > currentTime
                            && (alarm.publishDate == null
                            || !alarm.publishDate.after(new Date()))) {
                        Log.i(TAG, "0 added alarmitem " + alarm.id);
                        alarmitems.add(alarm);
                    }
                }
            }
        }

        boolean alFound = false;

        if (alarmitems.size() > 0) {
            itemnav.setVisibility(View.VISIBLE);
            for (int i = 0; i < alarmitems.size(); i++) {
                Alarmitem a = alarmitems.get(i);
                Log.i(TAG, "initAlarmarea 3 " + (a == null ? "alarmitem null" : a.id));
                // With -1 the first listed alarm matches, and its id becomes the stored selection
                // for later fills.
                if (a.id == mAlarmID || mAlarmID == -1) {
                    alFound = true;
                    mAlarmitem = a;
                    mAlarmID = a.id;
                    Logger.log(Log.DEBUG, TAG, "alarm found " + mAlarmitem.id);
                    // Shows the position in the list, for example "(2/3)" for the second of three
                    // alarms, with the date in front when the alarm has one.
                    String title = ((mAlarmitem.date != null) ? Bestandsdaten.diveraMiddleDateFormat.format(mAlarmitem.date) + " : " + mAlarmitem.title + " (" + (i + 1) + "/" + alarmitems.size() + ")" : mAlarmitem.title + " (" + (i + 1) + "/" + alarmitems.size() + ")");
                    currentAlarm.setText(title);

                    if (i == 0) {
                        prevAlarmID = 0;
                        leftTV.setVisibility(View.INVISIBLE);
                    } else {
                        leftTV.setVisibility(View.VISIBLE);
                        prevAlarmID = alarmitems.get(i - 1).id;
                        // The listener reads the static prevAlarmID when it is clicked, then
                        // rebuilds everything around that alarm.
                        leftTV.setOnClickListener(v -> {
                            MonitorFragment.mAlarmID = prevAlarmID;
                            fill();
                        });
                    }

                    // The right arrow is hidden at the end of the list, or when the next entry is
                    // null or has id 0.
                    if (i == alarmitems.size() - 1 || alarmitems.get(i + 1) == null || alarmitems.get(i + 1).id == 0) {
                        Log.i(TAG, "setting nextAlarmID to 0");
                        nextAlarmID = 0;
                        rightTV.setVisibility(View.INVISIBLE);
                    } else {
                        rightTV.setVisibility(View.VISIBLE);
                        nextAlarmID = alarmitems.get(i + 1).id;

                        Log.i(TAG, "nextAlarmID " + nextAlarmID);
                        rightTV.setOnClickListener(v -> {
                            Log.i(TAG, "nextAlarmID clicj " + nextAlarmID);
                            MonitorFragment.mAlarmID = nextAlarmID;
                            fill();
                        });
                    }

                    break;
                }
            }
            // The stored alarm is no longer listed, for example because it was closed or expired.
            // The selection is reset and the navigation hidden; the next fill with -1 then picks
            // the first listed alarm.
            if (!alFound) {
                Logger.log(Log.ERROR, TAG, "!alarmFound hiding nav");
                MonitorFragment.mAlarmID = -1;
                MonitorFragment.mAlarmitem = null;
                itemnav.setVisibility(View.GONE);
                countUpLL.setVisibility(View.GONE);
            }
        } else {
            Logger.log(Log.DEBUG, TAG, "alarmitems list null!");
            MonitorFragment.mAlarmID = -1;
            MonitorFragment.mAlarmitem = null;
            itemnav.setVisibility(View.GONE);
        }

        // May be null when nothing is selected.
        lm.currentAlarmItem = mAlarmitem;
    }

    /**
     * cancel clears fetchRunning so the next fetch runs directly, and running=false lets the
     * updater loop end after its current sleep. The receiver stays registered until onDestroy.
     */
    @Override
    public void onPause() {
        super.onPause();
        Logger.log(Log.DEBUG, TAG, "onPause()");
        FetchMonitor lmo = FetchMonitor.getFetchMonitor(Bestandsdaten.getInstance(getContext()));
        lmo.cancel();

        running = false;

    }

    /**
     * Loop thread started by updater; running is its stop flag, checked once per iteration after
     * each sleep.
     */
    Thread updaterThread;
    private boolean running = false;

    /**
     * Process-wide coordinator for monitor fetches. fetch calls fetchMonitorData directly when no
     * fetch is marked running or when forced, and otherwise only marks one as scheduled. When
     * RefreshReceiver reports a finished fetch, returned starts a scheduler thread that waits 2 s
     * before fetching the scheduled one, or recomputes fetchRunning when nothing is scheduled.
     * forceStartScheduler interrupts that wait.
     */
    static class FetchMonitor {
        static FetchMonitor instance;

        Bestandsdaten bestandsdaten;

        private boolean fetchRunning = false;
        Thread scheduler;
        boolean scheduled;

        FetchMonitor(Bestandsdaten bestandsdaten) {
            this.bestandsdaten = bestandsdaten;
        }

        /**
         * Interrupting a thread blocked in Thread.sleep makes sleep throw. The scheduler lambda
         * catches that, logs it and fetches at once. With no instance or no scheduler, only a log
         * line is written.
         */
        static void forceStartScheduler() {
            if (instance == null) {
                Logger.log(Log.ERROR, TAG, "lmo forcestartscheduler instance null");
                return;
            }
            if (instance.scheduler != null) {
                try {
                    Logger.log(Log.DEBUG, TAG, "lmo forcestartscheduler");
                    instance.scheduler.interrupt();
                } catch (Exception e) {
                    Logger.log(Log.ERROR, TAG, "lmo forcestartscheduler int " + e.toString());
                }
            } else {
                Logger.log(Log.ERROR, TAG, "lmo forcestartscheduler scheduler null");
            }
        }

        /**
         * Creates the singleton on first use; later non-null arguments replace its Bestandsdaten,
         * so the most recent caller's store is used.
         */
        public static FetchMonitor getFetchMonitor(Bestandsdaten bestandsdaten) {
            if (instance == null) {
                instance = new FetchMonitor(bestandsdaten);
            } else if (bestandsdaten != null) {
                instance.bestandsdaten = bestandsdaten;
            }

            return instance;
        }

        /**
         * Called when a fetch reports back. If another fetch was requested meanwhile, a scheduler
         * thread is started unless one is still alive. A finished Thread cannot be started again,
         * hence the new Thread objects. Otherwise fetchRunning stays true only while an old
         * scheduler thread lives.
         */
        void returned() {
            if (scheduled) {
                Log.i(TAG, "lmo fetch returned, still scheduled " + (scheduler != null && scheduler.isAlive() ? " scheduler alive " : " scheduler dead or null"));
                if (scheduler == null) {
                    // Waits 2 s, or less when interrupted, clears scheduled and fetches for the
                    // alarm selected at that moment.
                    scheduler = new Thread(() -> {
                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) {
                            Logger.log(Log.ERROR, TAG, "lmo fetcher sleep interruped " + e.toString());
                        }
                        Logger.log(Log.DEBUG, TAG, "");

                        scheduled = false;

                        bestandsdaten.fetchMonitorData(mAlarmitem);
                    });

                    scheduler.start();
                } else if (!scheduler.isAlive()) {
                    scheduler = new Thread(() -> {
                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) {
                            Logger.log(Log.ERROR, TAG, "lmo fetcher sleep interruped " + e.toString());
                        }
                        Logger.log(Log.DEBUG, TAG, "");

                        scheduled = false;

                        bestandsdaten.fetchMonitorData(mAlarmitem);
                    });

                    scheduler.start();
                } else {
                    Logger.log(Log.DEBUG, TAG, "lmo fetch returned, still scheduled and still running");
                }
            } else {
                fetchRunning = scheduler != null && scheduler.isAlive();
                Logger.log(Log.DEBUG, TAG, "lmo fetch returned, stopping" + (fetchRunning ? " still fetchrunning  " : " fetchrunning stopped"));
            }
        }

        /**
         * For example, the first call finds fetchRunning false, sets it and fetches; a second call
         * before the result arrives only sets scheduled. With forceFetch true, used while a
         * spinner is shown, the fetch runs at once in any case.
         */
        void fetch(boolean forceFetch) {
            if (!fetchRunning || forceFetch) {
                fetchRunning = true;
                Log.i(TAG, "lmo fetch direct");
                bestandsdaten.fetchMonitorData(mAlarmitem);
            } else {
                Log.i(TAG, "lmo fetch scheduling");
                scheduled = true;
            }
        }

        void cancel() {
            fetchRunning = false;
        }
    }

    /**
     * Fetches once right away, then keeps a single background loop that fetches every 2 minutes
     * when the central cluster's versionID is above 1 and every 4 minutes otherwise. The interval
     * is read once when the thread is created. If a loop from before a pause is still sleeping,
     * setting running to true keeps it going instead of starting a second one.
     */
    private void updater() {
        Log.i(TAG, "LMO updater: initial fetch");
        FetchMonitor lmo = FetchMonitor.getFetchMonitor(bestandsdaten);
        lmo.fetch(hasProgressBar);
        running = true;
        if (updaterThread != null && updaterThread.isAlive()) {
            Logger.log(Log.DEBUG, TAG, "updater: thread still alive");
        } else {
            boolean fn = bestandsdaten.getCentralCluster().versionID > 1;

            updaterThread = new Thread(() -> {
                while (running) {
                    try {
                        Thread.sleep(fn ? 2 * 60 * 1000 : 4 * 60 * 1000); // fn 2 min, no fn 4 min
                    } catch (Exception e) {
                        Logger.log(Log.ERROR, TAG, "updater sleep interruped " + e.toString());

                        // An interrupt, as sent by onDestroy, ends the loop.
                        break;
                    }
                    Log.i(TAG, "LMO update recurring fetch");
                    FetchMonitor lmo2 = FetchMonitor.getFetchMonitor(bestandsdaten);
                    lmo2.fetch(hasProgressBar);
                }
            });

            updaterThread.start();
        }
    }

    /**
     * Each resume restarts the update loop and registers the receiver for "ACTION_NEW_DATA"
     * broadcasts.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.log(Log.DEBUG, TAG, "onResume()");

        updater();

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_NEW_DATA");
        getContext().registerReceiver(refreshReceiver, filter);
    }

    /**
     * Stops the loop flag, interrupts the sleeping loop thread and unregisters the receiver.
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * logged at debug level.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        running = false;

        try {
            if (updaterThread != null) {
                updaterThread.interrupt();
                updaterThread = null;
                Log.i(TAG, "updaterThread stopped");
            }
        } catch (Exception e) {
            Logger.log(Log.ERROR, TAG, "onDestroy interrupt " + e.toString());
        }


        try {
            getContext().unregisterReceiver(refreshReceiver);
        } catch (IllegalArgumentException e) {
            Logger.log(Log.DEBUG, TAG, " onStop IAEx: " + e.toString());
        }
    }

    /**
     * Acts only on broadcasts whose "monitor" extra is true, and then always rebuilds with fill. A
     * vehicle event needs nothing more. "monitor_done" marks the end of a fetch, so FetchMonitor
     * is told and the spinner flag cleared. Any other monitor broadcast asks for a new fetch.
     */
    private class RefreshReceiver extends BroadcastReceiver {
        public RefreshReceiver() {
            Logger.log(Log.DEBUG, TAG, "RefreshReceiver created");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean update = intent.getBooleanExtra("monitor", false);

            if (update) {
                Logger.log(Log.DEBUG, TAG, "onReceive, refreshing Data!");
                fill();

                if (intent.getBooleanExtra("vehicle", false)) { // Vehicle Event, fillen ok
                    Logger.log(Log.DEBUG, TAG, "Vehicle Event");
                }
                else if (intent.getBooleanExtra("monitor_done", false)) { // returned from fetch
                    FetchMonitor lmo = FetchMonitor.getFetchMonitor(bestandsdaten);
                    lmo.returned();
                    hasProgressBar = false;
                }
                else {
                    Log.i(TAG, "LMO extra Monitor without monitor done received, fetch");
                    FetchMonitor lmo = FetchMonitor.getFetchMonitor(bestandsdaten);
                    lmo.fetch(hasProgressBar);
                }
            }
        }
    }


}
