/*
 * Background thread that fills the fragment's encKeys for its central cluster. It looks the key up
 * from the fragment's bestandsdaten first and only asks the server when that lookup yields null.
 * It writes encKeys and keyThread on the fragment from this worker thread, so fragment code
 * reading them must not assume they are set before the thread finishes.
 */
package com.norvivan.androidapp.activity.messages;

import android.content.Context;


import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.EncKeys;
import com.norvivan.androidapp.service.ServiceHandler;

class EventDetailEditFragmentClosure2 extends Thread {
    public final Context context;
    public final EventDetailEditFragment fragment;

    public EventDetailEditFragmentClosure2(EventDetailEditFragment eventDetailEditFragment, Context context) {
        this.fragment = eventDetailEditFragment;
        this.context = context;
    }

    @Override
    public final void run() {
        this.fragment.encKeys = EncKeys.lookupKey(this.fragment.centralCluster.id, this.fragment.bestandsdaten);
        if (this.fragment.encKeys == null) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("attachmentSetup key null ");
            Logger.log("EventDetailEdit", 6, stringBuilder.append(this.fragment.centralCluster.id).toString());
            try {
                // pullKeys reports success as a boolean; only on true is the local lookup
                // repeated, so a failed pull leaves encKeys null and is only logged. keyThread is
                // cleared only on this path, after pullKeys returns without throwing.
                if (new ServiceHandler(this.context).pullKeys()) {
                    this.fragment.encKeys = EncKeys.lookupKey(this.fragment.centralCluster.id, this.fragment.bestandsdaten);
                } else {
                    Logger.log("EventDetailEdit", 6, "lookup failed!");
                }
                this.fragment.keyThread = null;
            } catch (Exception e) {
                Logger.log("EventDetailEdit", 6, "attachSetup keys: " + e, e);
            }
        }
    }
}
