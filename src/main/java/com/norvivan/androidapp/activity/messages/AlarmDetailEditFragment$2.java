/*
 * Runs on a background thread to look up one cluster's encryption keys and, if they are missing
 * locally, pulls them through ServiceHandler and then opens a downloaded attachment with them. The
 * result is written into the fragment's encKeys, and the file opening is posted back to the main
 * looper. The file is opened only when the first lookup returns null and pullKeys reports success;
 * a first lookup that finds keys ends the thread without opening anything.
 */
package com.norvivan.androidapp.activity.messages;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Attachment;
import com.norvivan.androidapp.models.EncKeys;
import com.norvivan.androidapp.service.ServiceHandler;

import java.io.File;

class AlarmDetailEditFragment$2 extends Thread {
    public final int clusterID;
    public final Context context;
    public final Attachment attachment;
    public final File tempFile;
    public final AlarmDetailEditFragment fragment;
    public AlarmDetailEditFragment$2(AlarmDetailEditFragment fragment, int clusterID, Context context, Attachment attachment, File tempFile) {
        this.clusterID = clusterID;
        this.context = context;
        this.attachment = attachment;
        this.tempFile = tempFile;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // The lookup uses the locally held bestandsdaten, and its result replaces whatever encKeys
        // held before, even when that result is null.
        this.fragment.encKeys = EncKeys.lookupKey(this.clusterID, this.fragment.bestandsdaten);
        if (this.fragment.encKeys == null) {
            Logger.log("AlarmDetailEdit", 6, "download key null " + this.clusterID);
            try {
                if (new ServiceHandler(this.context).pullKeys()) {
                    // Repeating the lookup after a successful pull lets keys just stored in
                    // bestandsdaten be found.
                    this.fragment.encKeys = EncKeys.lookupKey(this.clusterID, this.fragment.bestandsdaten);
                    // continue with the attachment on the main thread once the keys are available
                    new Handler(Looper.getMainLooper()).post(() -> this.attachment.openFile(this.context, Uri.fromFile(this.tempFile), this.fragment.encKeys.getEncryptionKey()));
                    return;
                }
                Logger.log("AlarmDetailEdit", 6, "lookup failed!");
                return;
            } catch (Exception e) {
                Logger.log("AlarmDetailEdit", 6, "attachSetup keys: " + e);
            }
        }
    }
}
