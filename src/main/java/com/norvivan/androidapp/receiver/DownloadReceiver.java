/*
 * Logs DownloadManager broadcasts and tells a click on a download notification apart from a
 * finished download; nothing else is done.
 */
package com.norvivan.androidapp.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norvivan.androidapp.helper.Logger;

public class DownloadReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Logger.log("DownloadReceiver", Log.DEBUG, "onReceive");
        String downloadAction = intent.getAction();
        // Calling equals on the constant keeps a null action from throwing.
        if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(downloadAction))
        {
            Logger.log("DownloadReceiver", Log.DEBUG, "CLICKED");
        }
        else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(downloadAction))
        {
            Logger.log("DownloadReceiver", Log.DEBUG, "DOWNLOAD COMPLETE");
        }
    }
}
