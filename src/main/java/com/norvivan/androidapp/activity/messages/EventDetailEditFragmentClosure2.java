package com.norvivan.androidapp.activity.messages;

import android.content.Context;

import androidx.sqlite.SQLiteStatement$_CC;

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
            SQLiteStatement$_CC.m(this.fragment.centralCluster.id, 6,"EventDetailEdit", stringBuilder);
            try {
                if (new ServiceHandler(this.context).pullKeys()) {
                    this.fragment.encKeys = EncKeys.lookupKey(this.fragment.centralCluster.id, this.fragment.bestandsdaten);
                } else {
                    Logger.log("EventDetailEdit", 6, "lookup failed!");
                }
                this.fragment.keyThread = null;
            } catch (Exception e) {
                SQLiteStatement$_CC.m("attachSetup keys: ", e, 6, "EventDetailEdit");
            }
        }
    }
}
