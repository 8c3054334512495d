package com.norvivan.androidapp.activity.messages;

import android.content.Context;
import android.util.Log;

import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.ANEItem;
import com.norvivan.androidapp.models.EncKeys;
import com.norvivan.androidapp.service.ServiceHandler;

class KeyLookupThread extends Thread {
    private final AbstractDetailFragment fragment;
    private final ANEItem item;

    KeyLookupThread(AbstractDetailFragment fragment, ANEItem alert) {
        this.item = alert;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.encKeys = EncKeys.lookupKey(item.clusterID, fragment.bestandsdaten);
        if (fragment.encKeys == null) {
            Logger.log(AbstractDetailFragment.TAG, Log.ERROR, "attachmentSetup key null "+ item.clusterID);
            Context context = fragment.getContext();
            try {
                ServiceHandler handler = new ServiceHandler(context);
                boolean refreshed = handler.pullKeys();
                if (refreshed) {
                    fragment.encKeys = EncKeys.lookupKey(item.clusterID, fragment.bestandsdaten);
                } else {
                    Logger.log(AbstractDetailFragment.TAG, Log.ERROR, "lookup failed!");
                }
                fragment.keyThread = null;
                if (fragment.waithread != null) {
                    fragment.waithread.interrupt();
                }
            } catch (Exception e) {
                Logger.log(AbstractDetailFragment.TAG, Log.ERROR, "attachSetup keys: " + e);
            }
        }
    }
}
