/*
 * Shows one alarm, event or news item in a full-screen dialog as an expandable list. newInstance
 * packs the item id, ucr and a type code into the arguments, and onCreate reads them back, fetches
 * the item from the matching central object in Bestandsdaten and wraps it in a ClusterAdapter.
 * onCreateView attaches the adapter and expands the groups that hold one to five children. onStart
 * stretches the window to the screen. A type code other than the three constants is only logged by
 * newInstance, but it makes onCreate throw once the id is positive and Bestandsdaten is available.
 */
package com.norvivan.androidapp.activity.messages;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.adapter.ClusterAdapter;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Alarmitem;
import com.norvivan.androidapp.models.Alarmobject;
import com.norvivan.androidapp.models.Eventitem;
import com.norvivan.androidapp.models.Eventobject;
import com.norvivan.androidapp.models.Newsitem;
import com.norvivan.androidapp.models.Newsobject;

public class DetailDialog extends DialogFragment {
    private static final String TAG = "DetailDialog";
    /**
     * Argument key for the type code that picks which kind of item is loaded.
     */
    private static final String T_A_TYPE = "A_TYPE";
    /**
     * The three accepted type codes; callers must pass one of them to newInstance.
     */
    private static final int T_ALARM = 111;
    private static final int T_EVENT = 222;
    private static final int T_NEWS = 333;
    public int mANEid;
    public int mUcr;
    public ClusterAdapter adapter;
    public int type;

    /**
     * The id is stored under "alarmID" whatever the type, and onCreate reads it back from that
     * same key.
     */
    public static DetailDialog newInstance(int ANEid, int ucr, int type) {

        Bundle bundle = new Bundle();
        DetailDialog detail_frag = new DetailDialog();

        bundle.putInt("alarmID", ANEid);
        bundle.putInt("ucr", ucr);
        bundle.putInt(T_A_TYPE, type);

        // An invalid type is only logged here, and the fragment is still returned with its
        // arguments set.
        if (type != T_ALARM && type != T_EVENT && type != T_NEWS) {
            Logger.log(TAG, Log.ERROR, "WRONG TYPE SUPPLIED, has to be either T_ALARM, T_EVENT or T_NEWS: " + type);

        }
        detail_frag.setArguments(bundle);
        return detail_frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);

        requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                dismiss();
            }
        });

        Bundle b = getArguments();
        if (b != null) {
            mANEid = b.getInt("alarmID", 0);
            mUcr = b.getInt("ucr");
            // A missing key yields 0, which matches no case and leads to the exception in the
            // default branch.
            type = b.getInt(T_A_TYPE);

        } else
            Logger.log(TAG, Log.ERROR, "GetArguments == null");

        Logger.log(TAG, Log.DEBUG, "onCreated");
        // A non-positive id skips the lookup, so no type check happens and the adapter stays null.
        if (mANEid > 0) {
            final Bestandsdaten best = Bestandsdaten.getInstance(getActivity(), false);
            if (best != null) {
                // Each case runs the same chain, central object for mUcr and then the item by id;
                // a missing link is logged and leaves the adapter null.
                switch (type) {
                    case T_NEWS:
                        Newsobject no = best.getCentralNewsobject(mUcr);
                        if (no != null) {
                            Newsitem ni = no.getNews(mANEid);
                            if (ni != null) {
                                adapter = new ClusterAdapter(getContext(), ni);
                            } else {
                                Logger.log(TAG, Log.ERROR, "mAlarmitem null oCV");
                            }
                        } else {
                            Logger.log(TAG, Log.ERROR, "alarmobject null oCV");
                        }
                        break;
                    case T_EVENT:
                        Eventobject eo = best.getCentralEventobject(mUcr);
                        if (eo != null) {
                            Eventitem ei = eo.getEvent(mANEid);
                            if (ei != null) {
                                adapter = new ClusterAdapter(getContext(), ei);
                            } else {
                                Logger.log(TAG, Log.ERROR, "mAlarmitem null oCV");
                            }
                        } else {
                            Logger.log(TAG, Log.ERROR, "alarmobject null oCV");
                        }
                        break;
                    case T_ALARM:
                        Alarmobject a = best.getCentralAlarmobject(mUcr);
                        if (a != null) {
                            Alarmitem alarmItem = a.getAlarm(mANEid);
                            if (alarmItem != null) {
                                adapter = new ClusterAdapter(getContext(), alarmItem);
                            } else {
                                Logger.log(TAG, Log.ERROR, "mAlarmitem null oCV");
                            }
                        } else {
                            Logger.log(TAG, Log.ERROR, "alarmobject null oCV");
                        }
                        break;
                    default:
                        Logger.log(TAG, Log.ERROR, "wrong type supplied " + type);
                        // Thrown from onCreate, so a bad type code ends the creation of the
                        // fragment instead of showing an empty dialog.
                        throw new ClassCastException("wrong type supplied");
                }
            } else {
                Logger.log(TAG, Log.ERROR, "bestandsdaten null oCV");
            }
        } else {
            Logger.log(TAG, Log.ERROR, "mAlarmid <= 0 oCV");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // adapter is null whenever a lookup in onCreate failed.
        Logger.log(TAG, Log.DEBUG, "onCreateView" + (adapter == null ? " adapter null " : " adapter size: " + adapter.getGroupCount()));
        View rootView = inflater.inflate(R.layout.fragment_detail, container, false);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.consumer_menu);
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        toolbar.setNavigationOnClickListener(v -> dismiss());

        ExpandableListView lv = rootView.findViewById(R.id.expandablelistview);
        lv.setGroupIndicator(null);
        lv.setAdapter(adapter);

        // expand only groups with a few children
        if (adapter != null) {
            int ac = adapter.getGroupCount();
            for (int i = 0; i < ac; i++) {
                // Example: groups with 0, 3 and 6 children leave only the middle group expanded;
                // empty groups and groups with six or more start collapsed.
                if (adapter.getChildrenCount(i) > 0 && adapter.getChildrenCount(i) < 6)
                    lv.expandGroup(i);
            }
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // The window exists only once the dialog is shown, so it is sized here to fill the
            // screen both ways.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

    }
}
