/*
 * Turns a cross-unit alarm's per-cluster answers into an expandable list with one group per
 * cluster. The constructor parses the alarm item's answered-by-cluster JSON into ucrAnswerHashMap
 * and fills the ordered clusters list of (cluster id, label) pairs. getGroupView draws a header
 * per cluster: its label, one colored count cell per status and an underlined total, all taken
 * from the answered-count JSON. getChildView gives each group a single child, a table with a
 * header row per status followed by one row per responder showing name, an optional note and the
 * time since the answer. Local statuses come from the central cluster in Bestandsdaten and
 * cross-unit statuses from the alarm's CrossUnitMeta.
 */
package com.norvivan.androidapp.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.ANEItem;
import com.norvivan.androidapp.models.Alarmitem;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.models.Status;
import com.norvivan.androidapp.models.UCRAnswer;
import com.norvivan.androidapp.models.UCRAnswereredCount;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CrossResponseAdapter extends BaseExpandableListAdapter {
    public final Context context;
    /**
     * Ordered (cluster id, display label) pairs; a group position indexes this list, and both view
     * methods use it to find the cluster id. The constructor adds an entry here together with each
     * ucrAnswerHashMap entry, one per cluster key that has answers.
     */
    public final ArrayList<Pair<Integer, String>> clusters;
    /**
     * Answer arrays keyed by numeric cluster id; only clusters with at least one parsed answer get
     * an entry.
     */
    public final HashMap<Integer, UCRAnswer[]> ucrAnswerHashMap;
    public final Alarmitem.CrossUnitMeta crossUnitMeta;
    public final Alarmitem alarmitem;
    /**
     * Resolved once in the constructor for bestandsdaten.activeUCR; stays null when the context is
     * null or the lookup throws.
     */
    public Cluster centralCluster;
    /**
     * Shared data store used for status lookup by id, color resolution and the "since" text of
     * older answers.
     */
    public Bestandsdaten bestandsdaten;//für den zugriff auf statuses

    public CrossResponseAdapter(Context ctx, final Alarmitem item) {



        context = ctx;
        this.alarmitem = item;

        Log.i("CrossResponseAdapter","new CrossResponseAdapter: " + (alarmitem==null?"alarmitem == Null!! ":alarmitem.id));



        LayoutInflater.from(context);

        crossUnitMeta = alarmitem.getCrossUnitMeta();

        ucrAnswerHashMap = new HashMap<>();

        clusters = new ArrayList<>();

        // Any exception from the Bestandsdaten lookup is reported to Sentry, and construction goes
        // on with whatever fields were already set.
        if (null != context) {
            try {
                bestandsdaten = Bestandsdaten.getInstance(context, false);
                if (null != bestandsdaten){
                    centralCluster = bestandsdaten.getCentralCluster(bestandsdaten.activeUCR);

                }
            } catch (Exception e) {
                Sentry.captureException(e);
            }
        } else {
            Logger.log("CrossResponseAdapter", Log.ERROR, "context null!");
        }


        // Groups are built only when both the cross-unit meta and the per-cluster answer JSON
        // exist; otherwise both collections stay empty and getGroupCount returns 0.
        if (crossUnitMeta != null) {
            if (alarmitem.crossUnitUcrAnsweredByCluster != null) {

                Iterator<String> xcuabciter = alarmitem.crossUnitUcrAnsweredByCluster.keys();
                String clusterKey;
                UCRAnswer[] ucranswerarr;

                // Each JSON key is a cluster id as a decimal string, and its value is an object
                // that UCRAnswer.createAnswers turns into an answer array.
                while (xcuabciter.hasNext()) {
                    try {
                        clusterKey = xcuabciter.next();

                        ucranswerarr = UCRAnswer.createAnswers(alarmitem.crossUnitUcrAnsweredByCluster.getJSONObject(clusterKey));

                        // Clusters whose answer array is empty are skipped entirely, so they get
                        // neither a map entry nor a list entry.
                        if (ucranswerarr.length > 0) {

                            int clusterIDint = Integer.parseInt(clusterKey);
                            ucrAnswerHashMap.put(clusterIDint, ucranswerarr);
                            // The label is chosen in order: the meta cluster's name with its
                            // shortname in parentheses (e.g. name "Nord", shortname "N" gives
                            // "Nord (N)"); else the central cluster's toString when the ids match;
                            // else "n/a".
                            final ANEItem.CrossUnitMeta.Cluster cCmLookup = (ANEItem.CrossUnitMeta.Cluster) crossUnitMeta.clusterHashMap.get(clusterIDint);
                            if (cCmLookup != null) {
                                String clusterName = cCmLookup.name;
                                String clusterShortName = cCmLookup.shortname;
                                if (clusterShortName != null && !clusterShortName.isEmpty()) {
                                    clusterName += " (" + clusterShortName + ")";
                                }
                                clusters.add(new Pair<>(clusterIDint, clusterName));
                            } else if ((centralCluster != null) && (clusterIDint == centralCluster.id)) {
                                clusters.add(new Pair<>(clusterIDint, centralCluster.toString()));
                            } else {
                                Log.e("CrossResponseAdapter", "localcluster not found in clusterHashsMap and not active" + clusterIDint);
                                clusters.add(new Pair<>(clusterIDint, "n/a"));
                            }
                        }
                    } catch (JSONException e) {
                        Logger.log("CrossResponseAdapter", Log.ERROR, "CRAon cUUABC " + e);
                        Sentry.captureException(e);
                    }
                }
            }else{
                Logger.log("CrossResponseAdapter", Log.ERROR, "crossUnitUcrAnsweredByCluster == null ");
            }
        } else {
            Logger.log("CrossResponseAdapter", Log.ERROR, "crossunitmeta null");
        }


    }
    
    // Child: für einen Cluster alle _gecrossten_ Responses von Benutzern, Fahrzeugen, Wachen, usw.
    @Override
    public final Object getChild(int i1, int i2) {
        // Returns the whole answer array of the group's cluster, not a single answer; i2 is
        // ignored because every group has exactly one child.
        if ((null != clusters) && (clusters.size() > 0)){
            Pair<Integer, String> clusterPairI1 = clusters.get(i1);
            if (null != clusterPairI1){

                return ucrAnswerHashMap.get(clusterPairI1.first);
            }else {
                Logger.log("CrossResponseAdapter",Log.ERROR,"get Child " + i1 + " " + i2 + " no cluster retrieved");
            }
        }

        return null;
    }

    @Override
    public final long getChildId(int i1, int i2) {
        // The child id is the child position, which is always 0 because getChildrenCount returns
        // 1.
        return i2;
    }

    // an dieser Stelle wird der Bezugspunkt aus dem UCRAnswer-Array zum Cluster hergestellt
    @Override
    public final View getChildView(int i1, int i2, boolean b, View convertView, ViewGroup viewGroup) {
        // A recycled row view is reused, so the table is cleared below to keep rows from an
        // earlier group from staying on screen.
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.item_crossresponse, viewGroup, false);
        }

        TableLayout table = v.findViewById(R.id.rmTable);
        if (null == table){
            return v;
        }

        table.removeAllViews();


        // Answer timestamps are compared with this value in seconds. The later division by 3600
        // yields hours, so the timestamps are epoch seconds.
        long nowi = System.currentTimeMillis() / 1000; // current time used when displaying
        // Chronometer bases use the elapsed-realtime clock, so this is read once here and shifted
        // by each answer's age.
        long nowrealtime = SystemClock.elapsedRealtime(); // to emulate a chronometer base


        TableRow row;
        TextView tw;
        int textinttime;



        Chronometer chroneo;

        // The row params are shared by every row: trpweighted lets the name column take the spare
        // width, trpatwc sizes the header and time cells to their content, and trpatwcNotes gives
        // the note cell zero width and zero weight.
        TableLayout.LayoutParams tp = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT);

        TableRow.LayoutParams trpweighted = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT,1.0f);

        TableRow.LayoutParams trpatwc = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT);

        TableRow.LayoutParams trpatwcNotes = new TableRow.LayoutParams(0 ,
                TableRow.LayoutParams.WRAP_CONTENT,0.0f);


        tp.gravity = Gravity.CENTER_HORIZONTAL;

        // The group position picks the cluster id and, through it, the answer array that this
        // table shows.
        Pair<Integer, String> clusterPairI1 = clusters.get(i1);
        UCRAnswer[] ucranswer = ucrAnswerHashMap.get(clusterPairI1.first);

        Status someStatus;
        int id;

        // The table is built in two passes: first the local statuses of the central cluster, then
        // the cross-unit statuses from crossUnitMeta. Each status is matched against the answers
        // by statusID.
        if (null != ucranswer) {
            Log.i("CrossResponseAdapter",i1 + "gCV" + ucranswer.length);

            //Die statuses der lokalen Kluster

            id = centralCluster.id;
            ArrayList<Status> statii = centralCluster.statuses;

            // Sections appear in the order of the central cluster's status list, not in the order
            // of the answer array.
            for (Status stati : statii) {
                for (UCRAnswer ucrAnswer : ucranswer) {
                    if (stati.id == ucrAnswer.statusID) {
                        // users, usertimestamps and notes are parallel arrays indexed by
                        // responder; the loop bounds come from users, so the other two must be at
                        // least as long.
                        int[] statusSums = ucrAnswer.users;
                        long[] u_timestamps = ucrAnswer.usertimestamps;
                        String [] u_notes = ucrAnswer.notes;

                        //Check, ob irgendwo in den Notizen _nicht_ leere Einträge vorhanden sind
                        int notesfound = 0;
                        for(int n=0; n<statusSums.length; n++){
                            if(!u_notes[n].isEmpty()){
                                notesfound = 1;
                                break;
                            }
                        }

                        // Local sections take their color from the status found in the central
                        // cluster; the cross-unit pass below resolves colors with
                        // getColor(colorID) instead.
                        someStatus = bestandsdaten.getStatusWithID(ucrAnswer.statusID, centralCluster);
                        int bgColor = someStatus.colorHex;

                        String someStatusName;

                        tw = new TextView(context);
                        tw.setPadding(3, 0, 0, 0);
                        tw.setTypeface(tw.getTypeface(), Typeface.BOLD);

                        someStatusName = someStatus.name;

                        int statusnamelen = someStatusName.length();
                        //Status_Name anpassen, wenn zu lang, damit zweite Spalte nicht ganz links anfängt
                        if(statusnamelen > 25) {
                            int wrapIndex = someStatusName.indexOf(' ', 20);
                            if ((wrapIndex > 0) && (wrapIndex + 5 < statusnamelen)) {
                                someStatusName = someStatusName.substring(0, wrapIndex) + "\n" + someStatusName.substring(wrapIndex + 1);
                            }
                        }

                        tw.setText(someStatusName);
                        tw.setMaxLines(3);
                        // The header row holds the status name, an optional note heading and the
                        // time heading, on the status color.
                        row = new TableRow(context);
                        row.addView(tw, trpweighted);

                        if(notesfound > 0) {
                            tw = new TextView(context);
                            tw.setText(R.string.status_update_note);
                            tw.setPadding(15, 0, 15, 0);
                            tw.setTypeface(tw.getTypeface(), Typeface.BOLD);
                            row.addView(tw, trpatwc);
                        }
                        tw = new TextView(context);
                        tw.setText(R.string.status_update_ts);
                        tw.setPadding(15, 0, 15, 0);
                        tw.setTypeface(tw.getTypeface(), Typeface.BOLD);
                        row.addView(tw, trpatwc);

                        row.setBackgroundColor(bgColor);
                        table.addView(row, tp);

                        // One row per responder, in the order of the answer's users array.
                        for (int y = 0; y < statusSums.length; y++) {
                            row = new TableRow(context);
                            tw = new TextView(context);
                            // In the central cluster's own group, names come from getConsumerName
                            // by user id. Other groups look up stdformat_name in the meta's
                            // ucrsHashMap. When that lookup fails, the name cell stays empty but
                            // the row is still added, so the columns stay aligned.
                            if (id == clusterPairI1.first) {
                                tw.setText(centralCluster.getConsumerName(statusSums[y]));
                            } else if (crossUnitMeta!=null){
                                if (null != crossUnitMeta.ucrsHashMap){
                                    if (crossUnitMeta.ucrsHashMap.size() > 0){
                                        final ANEItem.CrossUnitMeta.UCR cUM = (ANEItem.CrossUnitMeta.UCR) crossUnitMeta.ucrsHashMap.get(statusSums[y]);
                                        if (null != cUM)
                                            tw.setText(cUM.stdformat_name);
                                    }
                                }
                            }
                            row.addView(tw, trpweighted);

                            if(notesfound > 0) {
                                tw = new TextView(context);
                                // The note cell is single-line, so a tap on a row with a non-empty
                                // note shows the full text in a long Toast.
                                final String notetext = u_notes[y];
                                tw.setText(notetext);
                                tw.setPadding(15, 0, 15, 0);
                                tw.setSingleLine();
                                if(!notetext.isEmpty()) {
                                    row.setOnClickListener(v1 -> Toast.makeText(context, notetext, Toast.LENGTH_LONG).show());
                                }
                                row.addView(tw, trpatwcNotes);
                            }

                            // Whole hours since the answer, truncated. For example, 7,500 s ago
                            // gives 2, which is shown as text via textSince(2). Anything under
                            // 7,200 s gives 0 or 1 and gets a live chronometer instead.
                            textinttime = (int) ((nowi - u_timestamps[y]) / 3600);
                            if (textinttime > 1) {
                                tw = new TextView(context);
                                tw.setText(bestandsdaten.textSince(textinttime));
                                tw.setPadding(15, 0, 15, 0);
                                row.addView(tw, trpatwc);
                            } else {
                                chroneo = new Chronometer(context);
                                // The base is set back by the answer's age in milliseconds, so the
                                // chronometer counts from the moment of the answer. For example,
                                // an answer 90 s old gets base nowrealtime − 90,000 and starts at
                                // 01:30.
                                chroneo.setBase(nowrealtime - ((nowi - u_timestamps[y]) * 1000));
                                chroneo.setPadding(15, 0, 15, 0);
                                // On each tick the last three characters are cut from the text the
                                // chronometer has just set, so "01:30" shows as "01" and "1:01:30"
                                // as "1:01", dropping the seconds.
                                chroneo.setOnChronometerTickListener(arg0 -> {
                                    String txt = (txt = (String) arg0.getText()).substring(0,txt.length()-3);
                                    arg0.setText(txt);
                                });

                                chroneo.start();
                                row.addView(chroneo, trpatwc);
                            }
                            table.addView(row, tp);
                        }
                        // Only the first answer matching this status is drawn; the inner loop then
                        // moves on to the next status.
                        break;
                    }
                }
            }

            // The cross-unit pass runs only when the meta has a non-empty status list; in every
            // other case this flag stays true and a warning is logged below.
            boolean missingEntries = true; // bleibt true, wenn keine cross-unit Statuses vorhanden sind
            if (crossUnitMeta!=null){
                if (null != crossUnitMeta.statuses) {
                    if (crossUnitMeta.statuses.size() > 0) {
                        // Same layout as the local pass, but the name comes from the meta status
                        // itself and the color from bestandsdaten.getColor(stati1.colorID).
                        for (Status stati1 : crossUnitMeta.statuses) {
                            for (UCRAnswer ucrAnswer : ucranswer) {
                                if (stati1.id == ucrAnswer.statusID) {
                                    int[] statusSums = ucrAnswer.users;
                                    long[] u_timestamps = ucrAnswer.usertimestamps;
                                    String [] u_notes = ucrAnswer.notes;


                                    //Check, ob irgendwo in den Notizen _nicht_ leere Einträge vorhanden sind
                                    int notesfound = 0;
                                    for(int n=0; n<statusSums.length; n++){
                                        if(!u_notes[n].isEmpty()){
                                            notesfound = 1;
                                            break;
                                        }
                                    }



                                    String someStatusName;

                                    tw = new TextView(context);
                                    tw.setPadding(3, 0, 0, 0);
                                    tw.setTypeface(tw.getTypeface(), Typeface.BOLD);

                                    someStatusName = stati1.name;

                                    int statusnamelen = someStatusName.length();
                                    //Status_Name anpassen, wenn zu lang, damit zweite Spalte nicht ganz links anfängt
                                    if(statusnamelen > 25) {
                                        int wrapIndex = someStatusName.indexOf(' ', 20);
                                        if ((wrapIndex > 0) && (wrapIndex + 5 < statusnamelen)) {
                                            someStatusName = someStatusName.substring(0, wrapIndex) + "\n" + someStatusName.substring(wrapIndex + 1);
                                        }
                                    }

                                    tw.setText(someStatusName);
                                    tw.setMaxLines(3);

                                    row = new TableRow(context);
                                    row.addView(tw, trpweighted);

                                    if(notesfound > 0){
                                        tw = new TextView(context);
                                        tw.setText(R.string.status_update_note);
                                        tw.setPadding(15, 0, 15, 0);
                                        tw.setTypeface(tw.getTypeface(), Typeface.BOLD);
                                        row.addView(tw, trpatwc);
                                    }
                                    tw = new TextView(context);
                                    tw.setText(R.string.status_update_ts);
                                    tw.setPadding(15, 0, 15, 0);
                                    tw.setTypeface(tw.getTypeface(), Typeface.BOLD);
                                    row.addView(tw, trpatwc);
                                    row.setBackgroundColor(bestandsdaten.getColor(stati1.colorID));
                                    table.addView(row, tp);

                                    for (int y = 0; y < statusSums.length; y++) {
                                        row = new TableRow(context);
                                        tw = new TextView(context);
                                        // id holds the central cluster's id, so this branch picks
                                        // local consumer names in the central cluster's own group.
                                        if (id == clusterPairI1.first) {
                                            tw.setText(centralCluster.getConsumerName(statusSums[y]));
                                        } else {
                                            if (null != crossUnitMeta.ucrsHashMap){
                                                if (crossUnitMeta.ucrsHashMap.size() > 0){
                                                    final ANEItem.CrossUnitMeta.UCR cUM = (ANEItem.CrossUnitMeta.UCR) crossUnitMeta.ucrsHashMap.get(statusSums[y]);
                                                    if (null != cUM)
                                                        tw.setText(cUM.stdformat_name);
                                                }
                                            }
                                        }
                                        row.addView(tw, trpweighted);

                                        if(notesfound > 0){
                                            tw = new TextView(context);
                                            final String notetext = u_notes[y];
                                            tw.setText(notetext);
                                            tw.setPadding(15, 0, 15, 0);
                                            tw.setSingleLine();
                                            if(!notetext.isEmpty()) {
                                                row.setOnClickListener(v1 -> Toast.makeText(context, notetext, Toast.LENGTH_LONG).show());
                                            }
                                            row.addView(tw, trpatwcNotes);
                                        }

                                        textinttime = (int) ((nowi - u_timestamps[y]) / 3600);
                                        if (textinttime > 1) {
                                            tw = new TextView(context);
                                            tw.setText(bestandsdaten.textSince(textinttime));
                                            tw.setPadding(15, 0, 15, 0);
                                            row.addView(tw, trpatwc);
                                        } else {
                                            chroneo = new Chronometer(context);
                                            chroneo.setBase(nowrealtime - ((nowi - u_timestamps[y]) * 1000));
                                            chroneo.setPadding(15, 0, 15, 0);
                                            chroneo.setOnChronometerTickListener(arg0 -> {
                                                String txt = (txt = (String) arg0.getText()).substring(0,txt.length()-3);
                                                arg0.setText(txt);
                                            });
                                            chroneo.start();
                                            row.addView(chroneo, trpatwc);
                                        }
                                        table.addView(row, tp);
                                    }
                                    break;
                                }
                            }
                        }
                        // The flag is cleared once the meta statuses were scanned, even when none
                        // of them matched an answer.
                        missingEntries = false; //everything went okay
                    }
                }
            }
            // The warning text names which condition stopped the cross-unit pass: missing meta,
            // missing status list, or the list size (0).
            if (missingEntries){
                String logstring;

                if (crossUnitMeta == null){
                    logstring = "crossUnitMetal null for togetherCU ";
                }else{
                    if(null == crossUnitMeta.statuses ){
                        logstring = "crossUnitMeta.statuses == null  for togetherCU ";

                    }else {
                        logstring =  "" + crossUnitMeta.statuses.size() + "  for togetherCU";
                    }
                }

                Logger.log("CrossResponseAdapter",Log.WARN,logstring);
            }
        }
        return v;
    }

    // anzahl der kinder (hier immer 1, da innerhalb des Gruppenelements aber in einem table layout eine dynamische zahl von subitems erzeugt wird)
    @Override
    public final int getChildrenCount(int i1) {
        // Each group has exactly one child; getChildView fills that single child with a table
        // holding all responder rows.
        return 1;
    }

    @Override
    public final Object getGroup(int i1) {
        if (clusters != null) {
            return clusters.get(i1);
        }
        return "n/a";
    }

    // anzahl der gruppen, das ist hier die anzahl der unterstuetzenden und empfangenden cluster
    @Override
    public final int getGroupCount() {
        // Group count is the map size; the constructor adds a list entry with each map entry, so
        // positions up to this count index the clusters list.
        return ucrAnswerHashMap != null ? ucrAnswerHashMap.size() : 0;
    }

    @Override
    public final long getGroupId(int i1) {
        return i1;
    }

    // header der gruppen (also der clusternamen)
    @Override
    public final View getGroupView(int i1, boolean b, View convertView, ViewGroup viewGroup) {
        // Recycled headers are reused; the count strip ll is cleared below before new cells are
        // added.
        View v = convertView;
        if (v == null) {
            final LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.header_crossresponse, viewGroup, false);
        }

        TextView lblListHeader = v.findViewById(R.id.lblListHeader);
        LinearLayout ll = v.findViewById(R.id.rmNumbers);
        lblListHeader.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f);

        Log.i("CrossResponseAdapter", "getGroupview " + i1);

        ll.removeAllViews();

        int clusterid;

        Pair<Integer, String> clusterPair = clusters.get(i1);
        if (clusterPair != null) {
            clusterid = (int) clusterPair.first;

            lblListHeader.setText(clusterPair.second);

            // Counts come from the answered-count JSON, not from the answer arrays behind the
            // child view. statusSums maps a status id string to the number of answers for this
            // cluster.
            JSONObject cuuabc = alarmitem.crossUnitUcrAnsweredcountByCluster;

            //Parse response-Sums:

            HashMap<String, Integer> statusSums = UCRAnswereredCount.getCrossUnitUcrAnsweredCountSingle(clusterid, cuuabc);
            ArrayList<Status> statii;
            int i2, sum = 0;
            // First pass: every entry whose id is one of the central cluster's alarm statuses
            // becomes a colored count cell and is added to sum. The order of the cells follows
            // HashMap iteration, which is unspecified.
            Iterator<Map.Entry<String, Integer>> sSiterator = statusSums.entrySet().iterator();

            Map.Entry<String, Integer> currentresp; //current response
            TextView tw;


            if (null != bestandsdaten) {
                final Cluster centralCluster = bestandsdaten.getCentralCluster(bestandsdaten.activeUCR);
                if (null != centralCluster) {
                    statii = centralCluster.statuses_alarm;

                    // The labeled continue moves straight to the next map entry once a status has
                    // matched, skipping the rest of the status list.
                    breakoutstatusrm:
                    while (sSiterator.hasNext()) {
                        currentresp = sSiterator.next();
                        try {
                            i2 = Integer.parseInt(currentresp.getKey());
                            Log.i("CrossResponseAdapter", "i1: " + i2);
                            for (Status aStatii1 : statii) {
                                if (aStatii1.id == i2) {
                                    Log.i("CrossResponseAdapter", "i11 found: " + i2);

                                    int newColor = bestandsdaten.getStatusWithID(i2, centralCluster).colorHex;
                                    tw = new TextView(context);
                                    final String vString = String.valueOf(currentresp.getValue());
                                    sum += currentresp.getValue();
                                    tw.setText(vString);
                                    tw.setBackgroundColor(newColor);
                                    tw.setTextSize(20);
                                    tw.setPadding(3, 8, 3, 8);
                                    tw.setGravity(Gravity.CENTER);
                                    tw.setTypeface(tw.getTypeface(), Typeface.BOLD);
                                    ll.addView(tw, lp);
                                    // Matched entries are removed through the iterator, so the
                                    // second pass below sees only entries that no local status
                                    // claimed.
                                    sSiterator.remove(); // avoids a ConcurrentModificationException
                                    continue breakoutstatusrm;
                                }
                            }

                        } catch (NumberFormatException e) {
                            Logger.log("CrossResponseAdapter",Log.ERROR,"cro nfe " + e);
                            Sentry.captureException(e);
                        }
                    }
                    Logger.log("CrossResponseAdapter", Log.DEBUG, "after status_rm, cross left: " + statusSums.size());

                    Alarmitem.CrossUnitMeta cUM = crossUnitMeta;



                    boolean missingEntries = true; // bleibt true, wenn keine cross-unit Statuses vorhanden sind

                    // Second pass: the remaining entries are matched against the cross-unit
                    // statuses and colored with getColor(colorID). Entries matching neither list
                    // are drawn nowhere and are not counted in sum.
                    if (cUM != null) {
                        if (null != cUM.statuses) {
                            if (cUM.statuses.size() > 0) {
                                Iterator<Map.Entry<String, Integer>> status_cross = statusSums.entrySet().iterator();
                                breakoutswithoutstatus:
                                while (status_cross.hasNext()) {

                                    currentresp = status_cross.next();

                                    try {
                                        i2 = Integer.parseInt(currentresp.getKey());
                                        for (Status statiss : cUM.statuses) {
                                            if (statiss.id == i2) {
                                                int newColor = bestandsdaten.getColor(statiss.colorID);
                                                tw = new TextView(context);
                                                final String vString = String.valueOf(currentresp.getValue());
                                                sum += currentresp.getValue();
                                                tw.setText(vString);
                                                tw.setBackgroundColor(newColor);
                                                tw.setTextSize(20);
                                                tw.setPadding(3, 8, 3, 8);
                                                tw.setGravity(Gravity.CENTER);
                                                tw.setTypeface(tw.getTypeface(), Typeface.BOLD);
                                                ll.addView(tw, lp);
                                                continue breakoutswithoutstatus;
                                            }
                                        }

                                    } catch (NumberFormatException e) {
                                        Logger.log("CrossResponseAdapter",Log.ERROR,"cro nfe " + e);
                                        Sentry.captureException(e);
                                    }
                                }
                                // Cleared once the meta statuses were scanned, regardless of how
                                // many entries matched.
                                missingEntries = false; //everything went okay
                            }
                        }
                    }
                    if (missingEntries){
                        String logstring;

                        if (cUM == null){
                            logstring = "crossUnitMetal null for togetherCU ";
                        }else{
                            if(null == cUM.statuses ){
                                logstring = "crossUnitMeta.statuses == null  for togetherCU ";

                            }else {
                                logstring =  "" + cUM.statuses.size() + "  for togetherCU";
                            }
                        }

                        Logger.log("CrossResponseAdapter",Log.WARN,logstring);
                    }

                    // The total cell comes after all count cells. For example, counts {3:2, 7:1}
                    // with 3 a local status and 7 a cross-unit status give cells "2", "1" and an
                    // underlined "3".
                    lp.weight = 1.0f;

                    tw = new TextView(context);
                    tw.setText(String.valueOf(sum));
                    // displaying the overall count for this group
                    tw.setPaintFlags(tw.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                    tw.setTextSize(20);
                    tw.setGravity(Gravity.CENTER);
                    tw.setPadding(3, 8, 3, 8);
                    tw.setTypeface(tw.getTypeface(), Typeface.BOLD);
                    tw.setVisibility(View.VISIBLE);
                    ll.addView(tw, lp);



                } else {
                    Logger.log("CrossResponseAdapter", Log.ERROR, "centralCluster null");

                }
            }
        }

        // The trailing arrow icon shows whether the group is expanded (b), so it has to be set on
        // every bind of a recycled header.
        lblListHeader.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                b ? R.drawable.ic_baseline_expand_less_24 : R.drawable.ic_baseline_expand_more_24, 0);

        return v;
    }

    @Override
    public final boolean hasStableIds() {
        // Ids are plain positions, which change when the clusters list changes, so they are
        // reported as not stable.
        return false;
    }

    @Override
    public final boolean isChildSelectable(int i1, int i2) {
        // Children can't be selected as list items; the note Toast comes from row click listeners
        // set in getChildView.
        return false;
    }
}
