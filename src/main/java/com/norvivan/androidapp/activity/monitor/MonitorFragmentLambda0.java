/*
 * Click listener that moves the monitor to the previous or next alarm by copying MonitorFragment's
 * static previous or next ID into the static current ID, then calling fill on the fragment to
 * redraw.
 */
package com.norvivan.androidapp.activity.monitor;

import android.util.Log;
import android.view.View;

public final class MonitorFragmentLambda0 implements View.OnClickListener {
    public final int classId;
    public final MonitorFragment fragment;

    public MonitorFragmentLambda0(MonitorFragment fragment, int classId) {
        this.classId = classId;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // A classId of 0 selects the previous alarm, and any other value selects the next.
        switch(classId) {
            case 0 :
                MonitorFragment.mAlarmID = MonitorFragment.prevAlarmID;
                fragment.fill();
                break;
            default :
                Log.i("MonitorFragment", "nextAlarmID clicj " + MonitorFragment.nextAlarmID);
                MonitorFragment.mAlarmID = MonitorFragment.nextAlarmID;
                fragment.fill();
                break;
        }
    }
}
