/*
 * Turns the outcome of the worker's request to register geofences with Play services into
 * something the user can see. On failure, it reports the exception to Sentry. It then posts a
 * maximum-priority notification on channel "divGFERROR", whose text and often its tap action
 * depend on the ApiException status code. On success, it cancels that same notification id 865 and
 * clears the pendingGeofence flag in Bestandsdaten, which the worker sets when location permission
 * is missing. All strings, resources, pending intents and system services come from the owning
 * worker's stored context.
 */
package com.norvivan.androidapp.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import io.sentry.Sentry;

/**
 * Implements both task callbacks; the worker creates one instance per callback and registers each
 * only for its own role.
 */
public final class GeofenceTaskListener implements OnSuccessListener, OnFailureListener {

    /**
     * Owning worker; its mAppContext supplies strings, resources, pending intents and the
     * notification service.
     */
    public final GeofenceWorker geofenceWorker;


    public GeofenceTaskListener(GeofenceWorker geofenceWorker) {
        this.geofenceWorker = geofenceWorker;
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        // Every failure is reported here first, whatever its type.
        Sentry.captureException(e);
        // Uses the same channel and notification id 865 as the worker's own missing-permission and
        // error notifications, so a later problem replaces an earlier one instead of stacking.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(geofenceWorker.getApplicationContext(), "divGFERROR");
        builder.setContentTitle(geofenceWorker.mAppContext.getString(R.string.geofence_fail_title));
        Bitmap largeIcon = BitmapFactory.decodeResource(geofenceWorker.mAppContext.getResources(),
                R.mipmap.ic_launcher);
        builder.setLargeIcon(largeIcon);
        builder.setSmallIcon(R.drawable.ic_logo_small);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setVibrate(GeoFenceManager.VIBRATE);
        // Only ApiException carries a status code; for any other exception its localized message
        // becomes the notification text.
        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            switch (apiException.getStatusCode()) {
                // Status 13 opens a help page in the browser; the three help-page intents share
                // request code 0 but differ in their URI data, so they remain separate
                // PendingIntents.
                case 13:
                    //GLS_ERROR
                    Intent hintentError = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.alarm-service.example/x/8gCiAg"));
                    builder.setContentIntent(PendingIntent.getActivity(geofenceWorker.mAppContext, 0, hintentError, PendingIntent.FLAG_IMMUTABLE));
                    builder.setContentText(geofenceWorker.mAppContext.getString(R.string.geofence_fail_error));
                    break;
                // Permission and availability failures open the system location settings; the
                // current time truncated to int is the request code, so it normally differs from
                // earlier notifications' intents.
                case GeofenceStatusCodes.GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION:
                    builder.setContentText(geofenceWorker.mAppContext.getString(R.string.geofence_fail_insufficient));
                    Intent intent1000 = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    PendingIntent contentIntent1000 = PendingIntent.getActivity(geofenceWorker.mAppContext, (int) System.currentTimeMillis(), intent1000, PendingIntent.FLAG_IMMUTABLE);
                    builder.setContentIntent(contentIntent1000);
                    break;
                // Location Setting Off
                case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                    builder.setContentText(geofenceWorker.mAppContext.getString(R.string.geofence_fail_location));
                    Intent intentLocation = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    builder.setContentIntent(PendingIntent.getActivity(geofenceWorker.mAppContext, (int) System.currentTimeMillis(), intentLocation, PendingIntent.FLAG_IMMUTABLE));
                    break;
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                    Intent hintent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.alarm-service.example/x/ogAB"));
                    builder.setContentIntent(PendingIntent.getActivity(geofenceWorker.mAppContext, 0, hintent, PendingIntent.FLAG_IMMUTABLE));
                    builder.setContentText(geofenceWorker.mAppContext.getString(R.string.geofence_fail_parallel));
                    break;
                // Too many geofences: shows the limit text and opens a help page.
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                    builder.setContentText(geofenceWorker.mAppContext.getString(R.string.geofence_fail_100));
                    Intent hintentError2000 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.alarm-service.example/x/oAAB"));
                    builder.setContentIntent(PendingIntent.getActivity(geofenceWorker.mAppContext, 0, hintentError2000, PendingIntent.FLAG_IMMUTABLE));
                    break;
                // Unlisted codes are reported again as a separate exception naming code and
                // message, and the code is inserted into the unknown-error text, e.g. code 7
                // yields that text with 7.
                default:
                    Sentry.captureException(new Exception(apiException.getStatusCode() + " " + apiException.getMessage()));
                    builder.setContentText(geofenceWorker.mAppContext.getString(R.string.geofence_fail_unkown, apiException.getStatusCode()));
                    break;
            }
        } else {
            Sentry.captureException(e);
            builder.setContentText(e.getLocalizedMessage());
        }
        NotificationManager notificationManagerError = (NotificationManager) geofenceWorker.mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Fixed id 865 is what onSuccess cancels, so a later successful registration removes this
        // notification.
        notificationManagerError.notify(865, builder.build());
    }

    @Override
    public void onSuccess(Object o) {
        // Runs once Play services accepts the geofences: removes any failure or missing-permission
        // notification posted earlier, and marks registration as no longer pending.
        Context context = geofenceWorker.mAppContext;
        Logger.log("GeofenceWorker", android.util.Log.DEBUG, "geofences added to OS");
        NotificationManager notificationManagerPermRemove = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManagerPermRemove.cancel(865);

        // Clears the flag the worker set when it could not register for lack of permission.
        Bestandsdaten.getMiniInstance(context).pendingGeofence = false;
    }
}
