/*
 * Loads the encryption keys for the fragment's central cluster on a background thread and stores
 * the result in the fragment's encKeys. When the local lookup comes up empty, it pulls keys from
 * the service first.
 */
package com.norvivan.androidapp.activity.messages;

import android.content.Context;

import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.EncKeys;
import com.norvivan.androidapp.service.ServiceHandler;

class AlarmDetailEditFragment$5 extends Thread {
    public final Context context;
    public final AlarmDetailEditFragment fragment;
    public AlarmDetailEditFragment$5(AlarmDetailEditFragment fragment, Context context) {
        this.context = context;
        this.fragment = fragment;
    }

    @Override
    final public void run() {
        this.fragment.encKeys = EncKeys.lookupKey(this.fragment.centralCluster.id, this.fragment.bestandsdaten);
        if (this.fragment.encKeys == null) {
            Logger.log("AlarmDetailEdit", 6, "attachmentSetup key null " + this.fragment.centralCluster.id);
            try {
                if (new ServiceHandler(this.context).pullKeys()) {
                    // The second lookup picks up keys just pulled into bestandsdaten; it can still
                    // yield null.
                    this.fragment.encKeys = EncKeys.lookupKey(this.fragment.centralCluster.id, this.fragment.bestandsdaten);
                } else {
                    Logger.log("AlarmDetailEdit", 6, "lookup failed!");
                }
                // Clearing keyThread tells the download receiver and its waiting thread that
                // loading has ended. This line runs after a successful or a failed pull, but not
                // when pullKeys throws or when the first lookup succeeds.
                this.fragment.keyThread = null;
            } catch (Exception e) {
                Logger.log("AlarmDetailEdit", 6, "attachSetup keys: " + e);
            }
        }
    }
}
