/*
 * Reacts to the result of a Play services Task that adds geofences. On success it cancels the
 * failure notification and clears the pending flag on the shared Bestandsdaten instance. On
 * failure it builds one high-priority notification, and the ApiException status code decides its
 * text and where a tap leads. Both paths use notification id 125, so a success removes a notice
 * left by an earlier failure. Everything is reached through the GeoFenceManager's application
 * context.
 */
package com.norvivan.androidapp.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import io.sentry.Sentry;

/**
 * Listens to the status of the adding of geofences. If adding
 * was successful, it removes the notification and clears the
 * pending geofence flag. On failure it sends the error to
 * Sentry and shows a notification to the user.
 */
public final class GeoFenceCallbacks implements OnSuccessListener<Void>, OnFailureListener {
    /**
     * Used only for its application context and resources, which each callback needs once the Task
     * completes.
     */
    private final GeoFenceManager geoFenceManager;

    public GeoFenceCallbacks(GeoFenceManager geoFenceManager) {
        this.geoFenceManager = geoFenceManager;
    }

    @Override
    public void onSuccess(Void v) {
        // Geofences added
        Logger.log("GeoFenceManager",Log.DEBUG, "geofences added to OS");
        NotificationManager mNotifyMgr = (NotificationManager) geoFenceManager.mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 125 is the id onFailure posts under, so this removes any earlier failure notice;
        // cancelling when nothing is shown does nothing.
        mNotifyMgr.cancel(125);
        // Only the success path clears this flag, so after a failure it keeps whatever value it
        // had.
        Bestandsdaten.getMiniInstance(geoFenceManager.mAppContext).pendingGeofence = false;
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        // Geofences not added
        Logger.log("GeoFenceManager", Log.ERROR,"onFailure: " + e);
        Sentry.captureException(e);


        // The builder holds the parts shared by every failure case; the branches below fill in the
        // content text and, for most codes, the tap action.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(geoFenceManager.mAppContext, "divGFERROR")
                .setContentTitle(geoFenceManager.mAppContext.getString(R.string.geofence_fail_title))
                .setLargeIcon(BitmapFactory.decodeResource(geoFenceManager.mAppContext.getResources(),
                        R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.ic_logo_small)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVibrate(GeoFenceManager.VIBRATE);

        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            // The numeric code comes from the exception's Status and selects the message and tap
            // action; any code without its own case falls to default.
            int statusCode = apiException.getStatus().getStatusCode();
            switch (statusCode) {
                case 13:
                    // ERROR
                    mBuilder.setContentIntent(PendingIntent.getActivity(geoFenceManager.mAppContext, 0,
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://help.app.example/x/8gCiAg")),
                            PendingIntent.FLAG_IMMUTABLE));
                    // This case sets the content intent before the text; order does not matter
                    // because both are plain setters on the builder.
                    mBuilder.setContentText(geoFenceManager.mAppContext.getString(R.string.geofence_fail_error));
                    break;
                case 1000:
                    // GEOFENCE_NOT_AVAILABLE
                    mBuilder.setContentText(geoFenceManager.mAppContext.getString(R.string.geofence_fail_location));

                    // Opens the Location Settings if the Notification is clicked.
                    Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // The request code comes from the current time, cast to int, which keeps only
                    // the low 32 bits and may be negative. getActivity hands back an existing
                    // PendingIntent when an equal intent and request code already exist, so a
                    // changing code yields a new one each time.
                    mBuilder.setContentIntent(PendingIntent.getActivity(geoFenceManager.mAppContext, (int) System.currentTimeMillis(),
                            locationIntent,
                            PendingIntent.FLAG_IMMUTABLE));
                    break;
                case 1001:
                    // GEOFENCE_TOO_MANY_GEOFENCES
                    mBuilder.setContentText(geoFenceManager.mAppContext.getString(R.string.geofence_fail_100));
                    // The help-link cases share request code 0 but their intents differ in data
                    // URI, so each still gets its own PendingIntent.
                    mBuilder.setContentIntent(PendingIntent.getActivity(geoFenceManager.mAppContext, 0,
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://help.app.example/x/oAAB")),
                            PendingIntent.FLAG_IMMUTABLE));
                    break;
                case 1002:
                    // GEOFENCE_TOO_MANY_PENDING_INTENTS
                    // Ask user to avoid parallel execution of GeofenceManager.
                    mBuilder.setContentIntent(PendingIntent.getActivity(geoFenceManager.mAppContext, 0,
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://help.app.example/x/ogAB")),
                            PendingIntent.FLAG_IMMUTABLE));
                    mBuilder.setContentText(geoFenceManager.mAppContext.getString(R.string.geofence_fail_parallel));
                    break;
                case 1004:
                    // GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION
                    mBuilder.setContentText(geoFenceManager.mAppContext.getString(R.string.geofence_fail_insufficient));
                    // Opens the Location Settings if the Notification is clicked.
                    Intent permissionIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    mBuilder.setContentIntent(PendingIntent.getActivity(geoFenceManager.mAppContext, (int) System.currentTimeMillis(),
                            permissionIntent,
                            PendingIntent.FLAG_IMMUTABLE));
                    break;
                default:
                    // Reports the code and message together, for example status 7 gives "7 "
                    // followed by the exception message, alongside the earlier capture of the raw
                    // exception.
                    Sentry.captureException(new Exception("" + statusCode + " " + ((ApiException)e).getMessage()));
                    // The status code is passed as a format argument, so the user sees the number
                    // inside the localized text.
                    mBuilder.setContentText(geoFenceManager.mAppContext.getString(R.string.geofence_fail_unkown, statusCode));
            }
        } else {
            // Some other error occurred
            Sentry.captureException(e);
            // Non-API failures show the exception's own localized message as the notification text
            // and get no tap action.
            mBuilder.setContentText(e.getLocalizedMessage());
        }

        NotificationManager mNotifyMgr = (NotificationManager) geoFenceManager.mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under the fixed id 125 replaces any earlier failure notice instead of stacking a
        // new one.
        mNotifyMgr.notify(125, mBuilder.build());
    }
}
