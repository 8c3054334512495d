/*
 * Periodic background job that collects the geofences of all central users who have geofencing
 * enabled and registers them with the Play services geofencing client, targeting
 * GeofenceBroadcastReceiver. schedule enqueues the job once per day while charging, under a unique
 * name, and deschedule cancels that name. doWork returns failure when geofencing is off, no users
 * are loaded, or the combined list is missing or empty. It posts notification 865 when no list
 * exists or fine location permission is missing. The registration result arrives later through the
 * two GeofenceTaskListener instances, which post or cancel that same notification and clear the
 * pendingGeofence flag this class sets.
 */
package com.norvivan.androidapp.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.User;
import com.norvivan.androidapp.receiver.GeofenceBroadcastReceiver;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * As a Worker, WorkManager creates it through the two-argument constructor and runs doWork on a
 * background thread.
 */
public class GeofenceWorker extends Worker {

    /**
     * Two separate listener instances, each attached to the task for one callback only.
     */
    public final GeofenceTaskListener onSuccess = new GeofenceTaskListener(this);
    public final GeofenceTaskListener onFailure = new GeofenceTaskListener(this);
    /**
     * Combined geofence list of the current run, passed as is to
     * GeofencingRequest.Builder.addGeofences.
     */
    public ArrayList localGeofences;

    /**
     * Context passed in by WorkManager; used for all resources, intents and system services here
     * and in the listeners.
     */
    public final Context mAppContext;

    public GeofenceWorker(Context context, WorkerParameters params) {
        super(context, params);
        mAppContext = context;
    }

    /**
     * Cancels the periodic job under the same unique name that schedule uses; it does not remove
     * geofences already registered with the OS.
     */
    public static void deschedule(Context c) {
        WorkManager.getInstance(c).cancelUniqueWork("geofence_schedule");
    }

    public static void schedule(Context c) {
        // Network is not needed, but the job only runs while the device is charging.
        Constraints.Builder builder = new Constraints.Builder();
        builder.setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                .setRequiresCharging(true);
        Constraints constraints = builder.build();

        // Repeats daily; with KEEP, calling schedule again while the job exists leaves the
        // existing schedule and its timing untouched.
        PeriodicWorkRequest.Builder request = new PeriodicWorkRequest.Builder(GeofenceWorker.class, 1, TimeUnit.DAYS);
        request.setConstraints(constraints);
        WorkManager.getInstance(c).enqueueUniquePeriodicWork("geofence_schedule", ExistingPeriodicWorkPolicy.KEEP, request.build());
    }

    /**
     * The returned Result reflects only the synchronous checks. The addGeofences task completes
     * after this method returns, so its outcome is handled by the listeners, not by this Result.
     */
    @NonNull
    @Override
    public Result doWork() {
        Logger.log("GeofenceWorker", android.util.Log.DEBUG, "onStarted()");
        final GeofencingClient client = LocationServices.getGeofencingClient(mAppContext);
        boolean error = false;
        String errorMessage = "";
        try {
            Bestandsdaten bestandsdaten = Bestandsdaten.getMiniInstance(mAppContext);

            // Geofencing switched off in the stored settings ends the run without a notification.
            if (!bestandsdaten.isGeofenceOn()) {
                Logger.log("GeofenceWorker", android.util.Log.ERROR, "doWork: geofence not on so I'm stopping");
                return Result.failure();
            }

            // Loads central users before reading the field; a null array means nothing could be
            // loaded.
            bestandsdaten.initCentralUsers();
            User[] users = bestandsdaten.centralUsers;


            if (users == null) {
                Logger.log("GeofenceWorker", android.util.Log.ERROR, "No central User and no intent, stopping");
                Sentry.captureException(new NullPointerException("CentralUser no intent"));
                return Result.failure();
            }

            // Reset so that a list from an earlier run on this instance is never reused.
            localGeofences = null;

            //add all Geofences to one list it might be more than one if there are multiple users
            for (User centralUser : users) {
                // Null entries are logged, reported and skipped; users without statusGeofence
                // contribute nothing.
                if (centralUser == null) {
                    Logger.log("GeofenceWorker", android.util.Log.ERROR, "centralUser null ");
                    Sentry.captureException(new NullPointerException("CentralUser null"));
                } else {
                    if (centralUser.access.statusGeofence) {
                        if (localGeofences == null) {
                            // The first contributing user's list becomes the combined list, and
                            // later users' lists are appended to it, e.g. users with 3 and 2
                            // geofences give 5.
                            localGeofences = centralUser.getLocalgeofences();
                        } else {
                            localGeofences.addAll(centralUser.getLocalgeofences());
                        }
                    }
                }
            }
            //Handle no geofences found
            if (localGeofences == null) {
                // Null means no user contributed a list; this is the only path that sets error and
                // leads to the refresh-error notification below.
                Logger.log("GeofenceWorker", android.util.Log.ERROR, "No geofences, stopping");
                errorMessage = "Keine Geofences gefunden";
                error = true;
            } else if (localGeofences.size() == 0) {
                // A list that exists but is empty fails without any notification.
                Logger.log("GeofenceWorker", android.util.Log.ERROR, "localgeofences length = 0");
                return Result.failure();
            } else {
                Logger.log("GeofenceWorker", android.util.Log.DEBUG, "Geoactivity!");
                try {
                    Logger.log("GeofenceWorker", android.util.Log.DEBUG, "addingFences.");

                    // Only fine location is checked; without it no request is sent, the pending
                    // flag is set and the user is pointed to location settings.
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        Logger.log("GeofenceWorker", android.util.Log.DEBUG, "getGeofencePendingIntent");

                        final Intent intent = new Intent(mAppContext, GeofenceBroadcastReceiver.class);
                        intent.setAction(mAppContext.getPackageName() + ".ACTION_GEOFENCE_EVENT");
                        PendingIntent pendingIntent;
                        // From Android 12 a mutability flag is required, and the intent is mutable
                        // so Play services can add the geofence event data when a fence fires.
                        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
                        // runs.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            Logger.log("GeofenceWorker", android.util.Log.DEBUG, "getGeofencePendingIntent new intent");
                            pendingIntent = PendingIntent.getBroadcast(mAppContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                        } else {
                            pendingIntent = PendingIntent.getBroadcast(mAppContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        }
                        GeofencingRequest.Builder requestBuilder = new GeofencingRequest.Builder();
                        // no initial trigger
                        requestBuilder.setInitialTrigger(0);
                        requestBuilder.addGeofences(localGeofences);
                        // Asynchronous: the listeners post notification 865 on failure, or cancel
                        // it and clear pendingGeofence on success.
                        Task task = client.addGeofences(requestBuilder.build(), pendingIntent);
                        task.addOnFailureListener(onFailure);
                        task.addOnSuccessListener(onSuccess);
                    } else {
                        // Remembered so the success listener can clear it after a later successful
                        // registration.
                        bestandsdaten.pendingGeofence = true;
                        NotificationCompat.Builder builderPerm = new NotificationCompat.Builder(mAppContext, "divGFERROR");
                        builderPerm.setContentTitle(mAppContext.getString(R.string.gps_perm_missing_title));
                        builderPerm.setContentText(mAppContext.getString(R.string.gps_perm_adding_gf));
                        builderPerm.setSmallIcon(R.drawable.ic_logo_small);
                        builderPerm.setPriority(NotificationCompat.PRIORITY_MAX);
                        Bitmap largeIcon = BitmapFactory.decodeResource(mAppContext.getResources(),
                                R.mipmap.ic_launcher);
                        builderPerm.setLargeIcon(largeIcon);
                        builderPerm.setVibrate(GeoFenceManager.VIBRATE);
                        builderPerm.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

                        Intent intentPerm = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // The time-based request code keeps this settings intent separate from
                        // earlier ones.
                        PendingIntent contentIntentPerm = PendingIntent.getActivity(mAppContext, (int) System.currentTimeMillis(), intentPerm, PendingIntent.FLAG_IMMUTABLE);
                        Notification notificationPerm = builderPerm.setContentIntent(contentIntentPerm)
                                .build();
                        NotificationManager notificationManagerPerm = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Same id 865 as the listener's failure notification, so only one geofence
                        // problem notification is shown at a time.
                        notificationManagerPerm.notify(865, notificationPerm);
                    }
                } catch (SecurityException e) {
                    // Reached if addGeofences throws for missing permission; shows the same
                    // missing-permission notification as the branch above, but does not set
                    // pendingGeofence.
                    Logger.log("GeofenceWorker", android.util.Log.ERROR, "no Permission!");
                    NotificationCompat.Builder builderPerm = new NotificationCompat.Builder(mAppContext, "divGFERROR");
                    builderPerm.setContentTitle(mAppContext.getString(R.string.gps_perm_missing_title));
                    builderPerm.setContentText(mAppContext.getString(R.string.gps_perm_adding_gf));
                    builderPerm.setSmallIcon(R.drawable.ic_logo_small);
                    builderPerm.setPriority(NotificationCompat.PRIORITY_MAX);
                    Bitmap largeIcon = BitmapFactory.decodeResource(mAppContext.getResources(),
                            R.mipmap.ic_launcher);
                    builderPerm.setLargeIcon(largeIcon);
                    builderPerm.setVibrate(GeoFenceManager.VIBRATE);
                    builderPerm.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

                    Intent intentPerm = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    PendingIntent contentIntentPerm = PendingIntent.getActivity(mAppContext, (int) System.currentTimeMillis(), intentPerm, PendingIntent.FLAG_IMMUTABLE);
                    Notification notificationPerm = builderPerm.setContentIntent(contentIntentPerm)
                            .build();
                    NotificationManager notificationManagerPerm = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManagerPerm.notify(865, notificationPerm);
                }

            }
        } catch (Exception e) {
            // Any other exception is logged and reported; the returned Result then depends only on
            // whether error was set before it.
            Logger.log("GeofenceWorker", android.util.Log.ERROR, "doWork e " + e);
            Sentry.captureException(e);
        }
        // Only the no-geofence-list case gets here with error set; this notification has no tap
        // action and auto-cancels when tapped.
        if (error) {
            NotificationCompat.Builder builderError = new NotificationCompat.Builder(mAppContext, "divGFERROR");
            builderError.setContentTitle(mAppContext.getString(R.string.geofence_error_refresh));
            builderError.setContentText(errorMessage);
            builderError.setSmallIcon(R.drawable.ic_logo_small);
            builderError.setPriority(NotificationCompat.PRIORITY_MAX);
            Bitmap largeIcon = BitmapFactory.decodeResource(mAppContext.getResources(),
                    R.mipmap.ic_launcher);
            builderError.setLargeIcon(largeIcon);
            builderError.setVibrate(GeoFenceManager.VIBRATE);
            builderError.setAutoCancel(true);
            builderError.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            Notification notificationPerm = builderError.build();
            NotificationManager notificationManagerError = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManagerError.notify(865, notificationPerm);

            // For periodic work a failure result does not cancel the schedule; the next daily run
            // still happens.
            return Result.failure();
        } else {
            return Result.success();
        }
    }
}
