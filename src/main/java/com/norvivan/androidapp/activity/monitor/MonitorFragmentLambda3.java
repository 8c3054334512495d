/*
 * Runnable with two jobs chosen by classId. With 0, the target is a MonitorFragment, and the job
 * loops while isRunning is set. Each pass sleeps manualUpdateFrequency ms, then gets the
 * FetchMonitor for the fragment's Bestandsdaten and fetches. An interrupted sleep ends the loop.
 * With any other value, the target is a FetchMonitor. After a two-second delay it clears scheduled
 * and starts a new thread running BestandsdatenLambda50 with the active UCR, the current static
 * alarm item and a new ServiceHandler.
 */
package com.norvivan.androidapp.activity.monitor;

import android.util.Log;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.BestandsdatenLambda50;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Alarmitem;
import com.norvivan.androidapp.service.ServiceHandler;

public final class MonitorFragmentLambda3 implements Runnable {
    public final int classId;
    public final Object target;

    public MonitorFragmentLambda3(int classId, Object target) {
        this.classId = classId;
        this.target = target;
    }

    @Override
    public final void run() {
        switch(classId) {
            case 0 :
                // recurring fetch while the fragment is running
                MonitorFragment frag = (MonitorFragment) target;
                // isRunning is checked only before each sleep, so if it clears during a sleep, one
                // more fetch still runs.
                while (frag.isRunning) {
                    try {
                        Thread.sleep(frag.manualUpdateFrequency);
                    } catch (Exception e) {
                        Log.e("MonitorFragment", "updater sleep interruped " + e);
                        return;
                    }
                    Log.i("MonitorFragment", "LMO update recurring fetch");
                    final MonitorFragment.FetchMonitor monitor = MonitorFragment.FetchMonitor.getFetchMonitor(frag.bestandsdaten);
                    monitor.fetch(frag.hasProgressBar);
                }
                break;
            default :
                MonitorFragment.FetchMonitor fetchMonitor = (MonitorFragment.FetchMonitor) target;
                // prevent to fire too many threads
                try {
                    Thread.sleep(2000);
                } catch (Exception e) {
                    // Here an interrupted sleep is only logged, and the fetch still goes ahead.
                    Log.e("MonitorFragment", "lmo fetcher sleep interruped " + e);
                }

                Logger.log("MonitorFragment", Log.DEBUG, "");
                // The flag is cleared before the fetch thread starts, so the job no longer reads
                // as pending while that fetch runs.
                fetchMonitor.scheduled = false;

                Bestandsdaten bestandsdaten = fetchMonitor.bestandsdaten;
                // The reference is read now, so a later reassignment of the static field does not
                // reach this fetch.
                Alarmitem alarmitem = MonitorFragment.mAlarmitem;
                int activeUCR = bestandsdaten.activeUCR;
                ServiceHandler handler = new ServiceHandler(bestandsdaten.mContext);
                new Thread(new BestandsdatenLambda50(bestandsdaten, activeUCR, alarmitem, handler)).start();
                break;
        }
    }
}
