/*
 * Restores background work when a system broadcast arrives. It first filters the broadcast and
 * checks for a stored access token. It then enqueues the geofence manager work and restarts the
 * vehicle position service if a vehicle id was saved. Finally it schedules the geofence worker if
 * both settings allow it. Each step has its own try block, so an exception in one is logged and
 * the later steps still run.
 */
package com.norvivan.androidapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.activity.login.LoginActivity;
import com.norvivan.androidapp.activity.status.FMSStatusDetailFragment;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.service.GeoFenceManager;
import com.norvivan.androidapp.service.GeofenceWorker;
import com.norvivan.androidapp.service.VehiclePositionService;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
		Logger.log("BootReceiver", Log.DEBUG, "onReceive");
	    // A data-cleared broadcast continues only when it names the Google Play services package;
	    // any other package, or no data, ends processing here.
	    if (TextUtils.equals(Intent.ACTION_PACKAGE_DATA_CLEARED, intent.getAction())) {
		    Uri data = intent.getData();
		    if (data == null || !data.toString().equals("package:com.google.android.gms")) {
			    return;
		    }
	    }
		// After a package update the login screen is opened in a new task, and processing
		// continues below.
		if (TextUtils.equals(Intent.ACTION_PACKAGE_REPLACED, intent.getAction())){
			Logger.log("BootReceiver", Log.DEBUG, "received updated");
			Intent loginintent = new Intent(context, LoginActivity.class);
			loginintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(loginintent);
		}
	    try {
		    // A missing token stops everything. If the check itself throws, the error is only
		    // logged and the steps below still run.
		    if (! Bestandsdaten.getMiniInstance(context).hasAccessToken()) {
			    Logger.log("BootReceiver", Log.ERROR, "no accesstoken, stopping bootreceiver");
			    return;
		    }
	    } catch (Exception inst) {
		    Log.e("BootReceiver", "login check failed: "+ inst, inst);
	    }
	    try {
		    // Unique work under the class name with REPLACE keeps repeated broadcasts from piling
		    // up requests. The action key tells GeoFenceManager where the request came from, and
		    // the work runs as normal work once the expedited quota is used up.
		    Data inputData = new Data.Builder().putString("ACTION_KEY", "ACTION_BOOTRECEIVER").build();
		    OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(GeoFenceManager.class);
		    builder.setInputData(inputData);
		    builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
		    WorkManager.getInstance(context)
				    .enqueueUniqueWork(GeoFenceManager.class.getName(), ExistingWorkPolicy.REPLACE, (OneTimeWorkRequest) builder.build());
	    } catch (Exception e2) {
		    Log.e("BootReceiver", "geomanager: " + e2, e2);
	    }
	    try {
		    SharedPreferences preferences = context.getSharedPreferences("DIVERA", Context.MODE_PRIVATE);
			int vehiclePosition = preferences.getInt("vehicle_position_id", 0);
		    boolean b;
			// Only a stored vehicle_position_id above 0 starts tracking; the default 0 means no
			// vehicle was saved.
			if (vehiclePosition > 0) {
				b = true;
		    } else {
			    b = false;
		    }
		    Logger.log("BootReceiver", Log.DEBUG, b ? "Ucr is vehicle and vehiclePosition is true, (re)starting VehiclePositionService" : "UCR is a vehicle but vehiclePosition is not true, do nothing");
			if (b) {
				Intent startIntent = new Intent(context, VehiclePositionService.class);
				startIntent.setAction("start");
				startIntent.putExtra("vehicleID", vehiclePosition);
				// On API 26 and later the service is started in the foreground only when the
				// background permission check passes. Below 26, or without that permission, plain
				// startService is used.
				if (Build.VERSION.SDK_INT < 26 || !FMSStatusDetailFragment.checkBackgroundPermission(context)) {
					context.startService(startIntent);
				} else {
					context.startForegroundService(startIntent);
				}
			}
	    } catch (Exception vip) {
		    Log.e("BootReceiver", "Exception vor vehicle "+ vip, vip);
	    }

		SharedPreferences preferences = context.getSharedPreferences("DIVERA_LOCALSETTINGS", Context.MODE_PRIVATE);
	    try {
			// The geofence worker is scheduled only when the local scheduler flag and the geofence
			// switch are both on.
			if (preferences.getBoolean("geofencescheduler", false) &&
			        Bestandsdaten.getMiniInstance(context).isGeofenceOn()) { // the switch is kept in "DIVERA"
				GeofenceWorker.schedule(context);
			} else {
				Logger.log("BootReceiver", Log.DEBUG, "no geofencescheduler!");
			}
	    } catch (Exception e) {
		    Log.e("BootReceiver", "scheduler: " + e, e);
	    }
    }
}
