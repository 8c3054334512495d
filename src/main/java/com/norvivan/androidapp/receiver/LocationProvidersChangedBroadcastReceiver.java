/*
 * Reacts to changes in the device's location providers. When GPS is on and geofencing is enabled
 * in Bestandsdaten, it looks for the first central user with geofence status access and at least
 * one local geofence. If it finds one, it enqueues a unique GeoFenceManager work request tagged
 * ACTION_LPC_RECEIVER so the geofences get registered again. It then removes the GPS warning with
 * id 343. When GPS is off and the central user has geofences, it posts that warning on the
 * divGFERROR channel under id 343, so turning GPS back on clears it.
 */
package com.norvivan.androidapp.receiver;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.User;
import com.norvivan.androidapp.service.GeoFenceManager;

import io.sentry.Sentry;

public class LocationProvidersChangedBroadcastReceiver extends BroadcastReceiver
{
    @SuppressLint("DefaultLocale")
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// matches() treats the string as a regular expression that must cover the whole action, so
		// the literal action name passes.
		if (intent.getAction().matches("android.location.PROVIDERS_CHANGED"))
        {
            // Make an action or refresh an already managed state.
            Logger.log("LPC_BroadcastReceiver", Log.INFO, "Location Settings changed");

            LocationManager locMan = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            NotificationManager notMan = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Only the GPS provider decides the branch; a change to any other provider still runs
            // one of the two paths.
            if(locMan.isProviderEnabled(LocationManager.GPS_PROVIDER))
            {
                Bestandsdaten bestandsdaten = Bestandsdaten.getMiniInstance(context);
                try
                {
                    boolean geofencesRepushed = false;
                    if(bestandsdaten.isGeofenceOn())
                    {
                        // Loads the user list on demand; if it is still null afterwards, the error
                        // branch below logs it and no work is queued.
                        if(bestandsdaten.centralUsers==null)bestandsdaten.initCentralUsers();

                        if(bestandsdaten.centralUsers!=null)
                        {
                            for (User user : bestandsdaten.centralUsers)
                            {
                                // A user qualifies only with geofence status access and a
                                // non-empty local geofence list; null entries are skipped.
                                if (user != null && user.access.statusGeofence && !user.getLocalgeofences().isEmpty())
                                {
                                    Logger.log("LPC_BroadcastReceiver", Log.DEBUG, "got permission and active geofences repushing Geofences now!");

                                    Data data = new Data.Builder()
                                            .putString("ACTION_KEY", "ACTION_LPC_RECEIVER")
                                            .build();

                                    // If the expedited quota is used up, the request runs as
                                    // ordinary work instead of being rejected.
                                    OneTimeWorkRequest geoOneTime = new OneTimeWorkRequest.Builder(GeoFenceManager.class)
                                            .setInputData(data)
                                            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                                            .build();

                                    // REPLACE cancels any pending or running GeoFenceManager
                                    // unique work, so repeated broadcasts leave only the newest
                                    // request.
                                    WorkManager.getInstance(context).enqueueUniqueWork("GeoFenceManager", ExistingWorkPolicy.REPLACE, geoOneTime);
                                    geofencesRepushed = true;
                                    // Stops after the first qualifying user, so at most one
                                    // request is queued per broadcast.
                                    break;
                                }
                            }
                        }
                        else
                        {
                            Logger.log("Bestandsdaten", Log.ERROR, "centralUsers == null!");
                        }
                    }

                    // Reached when geofencing is off, the user list is null, or no user qualifies.
                    if (!geofencesRepushed)
                    {
                        //access fehlt oder keine geofences!
                        Logger.log("LPC_BroadcastReceiver", Log.WARN, "geofence for no user!");
                    }
                }
                catch (Exception e)
                {
                    Logger.log("LPC_BroadcastReceiver", Log.ERROR, "GPS PROVIDER Enabled: " + e, e);
                }

                // Runs even when nothing was re-registered or an exception was caught, so the GPS
                // warning is always cleared once GPS is on.
                notMan.cancel(343);
            }
            else
            {
                Bestandsdaten bestandsdaten = Bestandsdaten.getMiniInstance(context);
                try
                {
                	// This branch checks only the single central user and its geoFences array, not
                	// the list and local geofences used above.
                	User user = bestandsdaten.getCentralUser();
                	if(user!=null)
                	{
                        if(user.geoFences != null && user.geoFences.length > 0)
                        {
                            NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context, "divGFERROR");

                            nBuilder.setContentTitle(context.getString(R.string.gps_receiver_title));
                            nBuilder.setContentText(context.getString(R.string.gps_receiver_message));
                            Resources res = context.getResources();
                            Bitmap largeIcon = BitmapFactory.decodeResource(res, R.mipmap.ic_launcher);
                            nBuilder.setLargeIcon(largeIcon);

                            nBuilder.setPriority(Notification.PRIORITY_DEFAULT);
                            // Pattern in milliseconds: wait 500, vibrate 500, wait 500, vibrate
                            // 500.
                            nBuilder.setVibrate(new long[] { 500, 500, 500, 500 });
                            nBuilder.setSmallIcon(R.drawable.ic_logo_small);

                            Notification notification = nBuilder.build();
                            notMan.notify(343, notification);
                        }
                        else
                        {
                            Logger.log("LPC_BroadcastReceiver", Log.DEBUG, "no geofences");
                        }
                    }
                }
                catch(Exception e)
                {
                    // Failures on this path go to Sentry rather than to Logger.
                    Sentry.captureException(e);
                }
            }

        }
        else
        {
            Logger.log("LPC_BroadcastReceiver", Log.DEBUG, "other action/intent " + intent.getAction());
        }
    }
}
