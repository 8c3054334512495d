/*
 * After the app package is replaced by an update, reads the Onboarding version stored in
 * DIVERA_LOCALSETTINGS. For stored values from 1 up to 1099, it posts a red, auto-cancelling
 * notification that opens LoginActivity on top of its parent stack. A missing value (0) or one of
 * 1100 or more posts nothing. Any other broadcast action is only logged.
 */
package com.norvivan.androidapp.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.login.LoginActivity;
import com.norvivan.androidapp.helper.Logger;

import java.util.Random;

public class UpdateReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
    	//ACTION_MY_PACKAGE_REPLACED
        Logger.log("UpdateReceiver", Log.DEBUG, "onReceive");
    	
	    if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction()))
	    {
	    	
	        // This is where you can handle your one time work after update
	        SharedPreferences sp = context.getSharedPreferences("DIVERA_LOCALSETTINGS", 0);
	    	// Defaults to 0 when the key was never written, which the check below treats as
	    	// nothing to report.
	    	int oldOnboardingVersion = sp.getInt("Onboarding", 0);

            Logger.log("UpdateReceiver", Log.DEBUG, "oldVersion " + oldOnboardingVersion);
            //1.1.0 -> 1100
	    	if(oldOnboardingVersion > 0 && oldOnboardingVersion < 1100)
	    	{
	    		//show errornotification after updating
		        NotificationManager mNotificationManager;
		        int mNotificationId = 461327;

		        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "divGFERROR");
		        Resources res = context.getResources();
		        Bitmap largeIcon = BitmapFactory.decodeResource(res, R.mipmap.ic_launcher);
		        builder.setLargeIcon(largeIcon);
		        builder.setColor(Color.RED);
		        builder.setWhen(System.currentTimeMillis());
		        builder.setAutoCancel(true);
		        builder.setContentTitle(context.getString(R.string.push_update_title));
		        builder.setContentText(context.getString(R.string.push_update_text));
		        builder.setSmallIcon(R.drawable.ic_logo_small);
		        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
		        // Before Android O the sound is set on the notification itself; from O on it comes
		        // from the divGFERROR channel's settings.
		        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		            builder.setSound(Uri.parse("android.resource://"+context.getPackageName()+"/"+R.raw.error));

                Bundle extras = new Bundle();

		        Intent resultIntent = new Intent(context, LoginActivity.class);
                resultIntent.putExtras(extras);
		        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        TaskStackBuilder tsb = TaskStackBuilder.create(context);
		        tsb.addParentStack(LoginActivity.class);
		        tsb.addNextIntent(resultIntent);
		        // A random request code makes this PendingIntent distinct instead of matching an
		        // existing one; FLAG_IMMUTABLE keeps other apps from filling in its intent.
		        PendingIntent resultPendingIntent = tsb.getPendingIntent(new Random().nextInt(), PendingIntent.FLAG_IMMUTABLE);
		        builder.setContentIntent(resultPendingIntent);
		        mNotificationManager =
		            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		        // mId allows you to update the notification later on.
				if (mNotificationManager != null)
				{
					// The tag "UpdateReceiver" together with id 461327 identifies the notice, so
					// posting it again replaces the earlier one.
					mNotificationManager.notify("UpdateReceiver", mNotificationId, builder.build());
				}
	    	}
	    }
	    else
	    {
            // Logged for every action other than ACTION_MY_PACKAGE_REPLACED.
            Logger.log("UpdateReceiver", Log.ERROR, "not my package!");
	    }
	}
}
