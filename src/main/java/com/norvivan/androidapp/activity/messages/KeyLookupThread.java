/*
 * Each public constructor sets exactly one of fragment, alarmEdit and aneEdit and leaves the other
 * two null; lookup and run choose which fields to use by checking them in that order. lookup reads
 * the owner's bestandsdaten and stores the result in the owner's encKeys. When the local lookup
 * fails, run pulls keys, looks them up again, then clears the owner's keyThread and interrupts its
 * waithread so a KeyWaitThread stops polling.
 */
package com.norvivan.androidapp.activity.messages;

import android.content.Context;
import android.util.Log;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.ANEItem;
import com.norvivan.androidapp.models.EncKeys;
import com.norvivan.androidapp.service.ServiceHandler;

/**
 * Looks up the unit's encryption keys for attachments, pulling them from the server when missing, for a detail
 * screen, the alarm editor or a news / event editor; then wakes the thread waiting for them.
 */
class KeyLookupThread extends Thread {
    private final AbstractDetailFragment fragment;
    private final AlarmDetailEditFragment alarmEdit;
    private final AbstractANEEditFragment aneEdit;
    private final Context context;
    private final int clusterID;
    private final String tag;

    KeyLookupThread(AbstractDetailFragment fragment, ANEItem alert) {
        // A detail screen looks up the alert's cluster, while the two editors use their
        // centralCluster id.
        this(fragment, null, null, fragment.getContext(), alert.clusterID, AbstractDetailFragment.TAG);
    }

    KeyLookupThread(AlarmDetailEditFragment fragment) {
        this(null, fragment, null, fragment.getContext(), fragment.centralCluster.id, "AlarmDetailEdit");
    }

    /**
     * News and event editors pass the context in explicitly instead of taking it from the
     * fragment.
     */
    KeyLookupThread(AbstractANEEditFragment fragment, Context context) {
        this(null, null, fragment, context, fragment.centralCluster.id, "NewsDetailEdit");
    }

    private KeyLookupThread(AbstractDetailFragment fragment, AlarmDetailEditFragment alarmEdit, AbstractANEEditFragment aneEdit, Context context, int clusterID, String tag) {
        this.fragment = fragment;
        this.alarmEdit = alarmEdit;
        this.aneEdit = aneEdit;
        this.context = context;
        this.clusterID = clusterID;
        this.tag = tag;
    }

    private EncKeys lookup() {
        // The nested choice depends on exactly one owner being set; with all three null the
        // aneEdit access would throw.
        Bestandsdaten bestandsdaten = fragment != null ? fragment.bestandsdaten : alarmEdit != null ? alarmEdit.bestandsdaten : aneEdit.bestandsdaten;
        EncKeys keys = EncKeys.lookupKey(clusterID, bestandsdaten);
        // The result, even null, replaces the owner's encKeys, so keys left over from another
        // cluster are discarded.
        if (fragment != null) fragment.encKeys = keys;
        else if (alarmEdit != null) alarmEdit.encKeys = keys;
        else aneEdit.encKeys = keys;
        return keys;
    }

    @Override
    public void run() {
        if (lookup() != null) return;
        Logger.log(tag, Log.ERROR, "attachmentSetup key null " + clusterID);
        try {
            if (new ServiceHandler(context).pullKeys()) lookup();
            else Logger.log(tag, Log.ERROR, "lookup failed!");
            // Clearing keyThread is the signal KeyWaitThread polls for, and the interrupt cuts its
            // current 200 ms sleep short; news and event editors have no waiting thread tracked
            // here.
            Thread waithread;
            if (fragment != null) {
                fragment.keyThread = null;
                waithread = fragment.waithread;
            } else if (alarmEdit != null) {
                alarmEdit.keyThread = null;
                waithread = alarmEdit.waithread;
            } else {
                aneEdit.keyThread = null;
                waithread = null;
            }
            if (waithread != null) waithread.interrupt();
        } catch (Exception e) {
            Logger.log(tag, Log.ERROR, "attachSetup keys: " + e);
        }
    }
}
