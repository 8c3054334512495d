package com.norvivan.androidapp.activity.messages;

import androidx.sqlite.SQLiteStatement$_CC;

import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.EncKeys;
import com.norvivan.androidapp.service.ServiceHandler;

class KeyLookupThread extends Thread {
    public final AlarmDetailEditFragment fragment;

    public KeyLookupThread(AlarmDetailEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override // java.lang.Thread, java.lang.Runnable
    public final void run() {
        this.fragment.encKeys = EncKeys.lookupKey(this.fragment.centralCluster.id, this.fragment.bestandsdaten);
        if (this.fragment.encKeys == null) {
            SQLiteStatement$_CC.m(this.fragment.centralCluster.id, 6, "AlarmDetailEdit", new StringBuilder("attachmentSetup key null "));
            try {
                if (new ServiceHandler(this.fragment.getContext()).pullKeys()) {
                    this.fragment.encKeys = EncKeys.lookupKey(this.fragment.centralCluster.id, this.fragment.bestandsdaten);
                } else {
                    Logger.log("AlarmDetailEdit", 6, "lookup failed!");
                }
                this.fragment.keyThread = null;
                Thread waithread = this.fragment.waithread;
                if (waithread != null) {
                    waithread.interrupt();
                }
            } catch (Exception e) {
                SQLiteStatement$_CC.m("attachSetup keys: ", e, 6, "AlarmDetailEdit");
            }
        }
    }
}
