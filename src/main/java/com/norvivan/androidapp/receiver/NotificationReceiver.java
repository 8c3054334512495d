/*
 * Handles the broadcast for a dismissed notification: only when the DELETED extra is true does it
 * pass all of the intent's extras to MessagingService.confirmAlert, with null as the second
 * argument.
 */
package com.norvivan.androidapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.service.MessagingService;

public class NotificationReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(final Context context, Intent intent)
	{
		Logger.log("NotifiReceiver", Log.DEBUG, "onReceive");
		if (intent.hasExtra("DELETED"))
		{
			if(intent.getBooleanExtra("DELETED",false))
			{
                Logger.log("NotifiReceiver", Log.DEBUG, "DELETED!");
				MessagingService.confirmAlert(context,null,intent.getExtras());
			}
		}
	}
}
