/*
 * Runs in the background to load a cluster's encryption keys into the fragment's encKeys. When the
 * local lookup gives null, it pulls keys from the server and looks them up once more. Only in that
 * fallback case does it then clear the fragment's keyThread and interrupt its waithread if one is
 * set.
 */
package com.norvivan.androidapp.activity.messages;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.EncKeys;
import com.norvivan.androidapp.service.ServiceHandler;

class ReportDetailFragmentKeyThread extends Thread {
    public final int centralClusterId;
    public final ReportDetailFragment fragment;

    public ReportDetailFragmentKeyThread(ReportDetailFragment reportDetailFragment, int i) {
        super();
        this.centralClusterId = i;
        this.fragment = reportDetailFragment;
    }

    @Override
    public final void run() {
        ReportDetailFragment reportDetailFragment = this.fragment;
        Bestandsdaten bestandsdaten = reportDetailFragment.bestandsdaten;
        int i = this.centralClusterId;
        EncKeys lookupKey = EncKeys.lookupKey(i, bestandsdaten);
        // encKeys is written here on the worker thread and is read by the click listeners that
        // open encrypted attachments.
        reportDetailFragment.encKeys = lookupKey;
        if (lookupKey == null) {
            Logger.log("ReportDetailFragment", 6, "attachmentSetup key null " + i);
            try {
                // key not known locally: pull keys from the server and look up again
                if (new ServiceHandler(reportDetailFragment.getContext()).pullKeys()) {
                    reportDetailFragment.encKeys = EncKeys.lookupKey(i, reportDetailFragment.bestandsdaten);
                } else {
                    Logger.log("ReportDetailFragment", 6, "lookup failed!");
                }
                // keyThread and waithread are touched only after a failed first lookup; when the
                // key is found at once both stay as they were.
                reportDetailFragment.keyThread = null;
                Thread thread = reportDetailFragment.waithread;
                if (thread != null) {
                    thread.interrupt();
                }
            } catch (Exception e) {
                Logger.log("ReportDetailFragment", 6, "attachSetup keys: " + e);
            }
        }
    }
}
