/*
 * Shows the responses to one alarm in a full-screen dialog. onCreate reads the alarm id and ucr
 * from the arguments, looks the alarm up through the central alarm object in Bestandsdaten, builds
 * a CrossResponseAdapter for the expandable list and keeps the alarm's cross-unit metadata.
 * onCreateView attaches that adapter and fills a row with one coloured count cell per answered
 * status: first the cluster's own alarm statuses, then the remaining cross-unit statuses, and
 * finally an underlined total. onStart stretches the dialog window to fill the screen. A break
 * anywhere in the lookup chain is only logged, so later steps see a null adapter, alarm or
 * metadata.
 */
package com.norvivan.androidapp.activity.messages;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.adapter.CrossResponseAdapter;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Alarmitem;
import com.norvivan.androidapp.models.Alarmobject;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.models.Status;
import com.norvivan.androidapp.models.UCRAnswereredCount;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class CrossResponseDialog extends DialogFragment {

    private static final String TAG = "CrossResponseDialog";

    public final int selectedCluster = -1;
    /**
     * Read from the "alarmID" argument; a missing key leaves 0, which onCreate rejects before any
     * lookup.
     */
    public int mAlarmID;
    /**
     * Selects which central alarm object and cluster Bestandsdaten returns, both in onCreate and
     * in onCreateView.
     */
    public int mUcr;
    public Alarmitem mAlarmitem;
    /**
     * Stays null when any lookup in onCreate fails, and is then passed to the list as is.
     */
    public CrossResponseAdapter adapter;
    /**
     * Supplies the statuses for answers that match none of the cluster's own alarm statuses.
     */
    public Alarmitem.CrossUnitMeta crossUnitMeta;

    public CrossResponseDialog() {
        Color.parseColor("#E6000000");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);

        // The callback is registered with this fragment as lifecycle owner, so it is dropped
        // together with the fragment, and a back press closes only this dialog.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                dismiss();
            }
        });

        Bundle b = getArguments();
        if (b != null) {
            mAlarmID = b.getInt("alarmID", 0);
            // With no default given, a missing key yields 0.
            mUcr = b.getInt("ucr");
            b.getBoolean("names", false);
        } else
            Logger.log(TAG, Log.ERROR, "GetArguments == null");

        Logger.log(TAG, Log.DEBUG, "onCreated");
        // Each step needs the one before it: positive id, then Bestandsdaten, then the alarm
        // object for mUcr, then the alarm itself; the first missing link is logged and the adapter
        // is not built.
        if (mAlarmID > 0) {
            final Bestandsdaten best = Bestandsdaten.getInstance(getActivity(), false);
            if (best != null) {
                Alarmobject ao = best.getCentralAlarmobject(mUcr);
                if (ao != null) {
                    mAlarmitem = ao.getAlarm(mAlarmID);
                    if (mAlarmitem != null) {
                        adapter = new CrossResponseAdapter(getContext(), mAlarmitem);
                    } else {
                        Logger.log(TAG, Log.ERROR, "mAlarmitem null oCV");
                    }
                } else {
                    Logger.log(TAG, Log.ERROR, "alarmobject null oCV");
                }
            } else {
                Logger.log(TAG, Log.ERROR, "bestandsdaten null oCV");
            }
        } else {
            Logger.log(TAG, Log.ERROR, "mAlarmid <= 0 oCV");
        }

        // When the alarm was not found, crossUnitMeta stays null and onCreateView skips the
        // cross-unit pass with a warning.
        if (mAlarmitem != null) {
            crossUnitMeta = mAlarmitem.getCrossUnitMeta();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // adapter can be null here, so its size is only read after the check.
        Logger.log(TAG, Log.DEBUG, "onCreateView" + (adapter == null ? " adapter null " : " adapter size: " + adapter.getGroupCount()));

        View rootView = inflater.inflate(R.layout.fragment_crossresponse, container, false);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.consumer_menu);
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        toolbar.setNavigationOnClickListener(v -> dismiss());

        ExpandableListView lv = rootView.findViewById(R.id.expandablelistview);
        lv.setGroupIndicator(null);
        lv.setAdapter(adapter);

        Context con = getContext();
        int defcol = 0;
        if (getResources() != null) {
            defcol = getResources().getColor(R.color.text_on_light);
        }

        // Without a context the response row stays empty, but the list and toolbar are still set
        // up.
        if (con != null) {

            final LinearLayout ll = rootView.findViewById(R.id.responseDice);
            final Bestandsdaten best = Bestandsdaten.getInstance(getContext(), false);
            if (mAlarmitem != null && best != null) {
                Cluster cluster = best.getCentralCluster(mUcr);
                if (cluster != null) {
                    final ArrayList<Status> status_alarm = cluster.statuses_alarm;
                    int icon_position = 2;
                    // This one params object is shared by every cell added to the row below, the
                    // total included.
                    LinearLayout.LayoutParams small_ll_params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, icon_position);
                    JSONObject respbycluster = mAlarmitem.crossUnitUcrAnsweredcountByCluster;

                    // Without per-cluster answer counts no cells and no total are added.
                    if (respbycluster != null) {
                        Map<String, Integer> answersT;
                        // A positive cluster id asks for that cluster's counts only; otherwise the
                        // combined counts for the whole response object are used.
                        if (selectedCluster > 0) {
                            answersT = UCRAnswereredCount.getCrossUnitUcrAnsweredCountSingle(selectedCluster, respbycluster);
                        } else {
                            answersT = UCRAnswereredCount.getCrossUnitUcrAnsweredCountTogether(respbycluster);
                        }

                        // Adds up only the counts that get a cell. Example: answers {"3":4, "7":2,
                        // "9":1}, where 3 is a cluster status, 7 a cross-unit status and 9
                        // neither, give cells 4 and 2 and a total of 6.
                        int summ = 0;
                        // answers matching the cluster's own statuses are shown and removed, leaving only cross-unit ones
                        for (Iterator<Map.Entry<String, Integer>> it = answersT.entrySet().iterator(); it.hasNext(); ) {
                            Map.Entry<String, Integer> entry = it.next();
                            try {
                                // Map keys are status ids in text form; a key that does not parse
                                // is logged, reported to Sentry and skipped, and it stays in the
                                // map.
                                int rm = Integer.parseInt(entry.getKey());

                                for (Status s : status_alarm) {
                                    if (s.id == rm) {
                                        // The colour comes from the status that Bestandsdaten
                                        // looks up by id in this cluster, not from the list entry
                                        // s itself.
                                        Status status = best.getStatusWithID(rm, cluster);
                                        int color = status.colorHex;
                                        TextView local_text = new TextView(getContext());
                                        String st = String.valueOf(entry.getValue());
                                        summ += entry.getValue();
                                        local_text.setText(st);
                                        local_text.setBackgroundColor(color);
                                        local_text.setTextSize(20);
                                        local_text.setPadding(3, 8, 3, 8);
                                        local_text.setGravity(17);
                                        local_text.setTypeface(local_text.getTypeface(), Typeface.BOLD);
                                        ll.addView(local_text, small_ll_params);
                                        // Removing through the iterator avoids a
                                        // ConcurrentModificationException and keeps the cross-unit
                                        // pass from showing the same answer twice.
                                        it.remove();
                                        // Only the first status with a matching id produces a
                                        // cell.
                                        break;
                                    }
                                }
                            } catch (NumberFormatException nfe) {
                                Logger.log(TAG, Log.ERROR, "cro nfe " + nfe);
                                Sentry.captureException(nfe);
                            }
                        }
                        Logger.log(TAG, Log.DEBUG, "after status_rm, cross left: " + answersT.size());
                        // Runs only on answers left after the first pass, and only when the
                        // metadata has at least one status.
                        if (crossUnitMeta != null && crossUnitMeta.statuses != null && crossUnitMeta.statuses.size() > 0) {
                            for (Map.Entry<String, Integer> entry : answersT.entrySet()) {

                                try {
                                    int rm = Integer.parseInt(entry.getKey());
                                    for (Status s : crossUnitMeta.statuses) {
                                        if (s.id == rm) {
                                            TextView local_text = new TextView(getContext());
                                            String st = String.valueOf(entry.getValue());
                                            summ += entry.getValue();
                                            local_text.setText(st);
                                            // Unlike the first pass, the colour is resolved
                                            // through Bestandsdaten from the status's colour id.
                                            local_text.setBackgroundColor(best.getColor(s.colorID));
                                            local_text.setTextSize(20);
                                            local_text.setPadding(3, 8, 3, 8);
                                            local_text.setGravity(17);
                                            local_text.setTypeface(local_text.getTypeface(), Typeface.BOLD);
                                            ll.addView(local_text, small_ll_params);
                                            break;
                                        }
                                    }
                                } catch (NumberFormatException nfe) {
                                    Logger.log(TAG, Log.ERROR, "cro nfe " + nfe);
                                    Sentry.captureException(nfe);
                                }
                            }
                        } else {
                            // The warning names which of the three conditions stopped the
                            // cross-unit pass.
                            Logger.log(TAG, Log.WARN, crossUnitMeta == null ? "crossUnitMetal null for togetherCU " : crossUnitMeta.statuses == null ? "crossUnitMeta.statuses == null  for togetherCU " : crossUnitMeta.statuses.size() + "  for togetherCU");
                        }

                        // underlined total of all answers
                        small_ll_params.weight = 1;
                        // The total cell is added whenever counts exist, even when it is 0 because
                        // nothing matched.
                        TextView local_text = new TextView(getContext());
                        local_text.setText(String.valueOf(summ));
                        local_text.setPaintFlags(local_text.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        local_text.setTextSize(20);
                        local_text.setGravity(17);
                        local_text.setPadding(3, 8, 3, 8);
                        local_text.setTypeface(local_text.getTypeface(), Typeface.BOLD);
                        local_text.setVisibility(View.VISIBLE);
                        ll.addView(local_text, small_ll_params);
                    } else {
                        Logger.log(TAG, Log.ERROR, "answerdbycluster null oCV");
                    }
                } else {
                    Logger.log(TAG, Log.ERROR, "");
                }
            } else {
                Logger.log(TAG, Log.ERROR, best == null ? "bestandsdaten == null ocv" : "mAlarmitem null oCV");
            }
        } else {
            Logger.log(TAG, Log.ERROR, "context null oCV");
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // The window is only available once the dialog exists, so the size is set here rather
            // than in onCreate; it fills the screen both ways.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

    }
}
