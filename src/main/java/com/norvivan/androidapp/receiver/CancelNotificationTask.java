/*
 * Timer task that, when run, removes one posted notification, found by the string form of ucr as
 * its tag and the stored notification id; DirectReplyReceiver schedules it after a reply has been
 * sent successfully.
 */
package com.norvivan.androidapp.receiver;

import android.content.Context;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.norvivan.androidapp.helper.Logger;

import java.util.TimerTask;

class CancelNotificationTask extends TimerTask
{
	private final Context context;
	private final int notificationId;
	private final int ucr;

	public CancelNotificationTask(int notId, int ucr, Context context)
	{
		this.notificationId = notId;
		this.context = context;
		this.ucr = ucr;
	}

	@Override
	public void run()
	{
		Logger.log("DirectReplyReceiver", Log.DEBUG, "canceling " + notificationId);
		NotificationManagerCompat nmc = NotificationManagerCompat.from(context);
		nmc.cancel(String.valueOf(ucr), notificationId);
	}

}
