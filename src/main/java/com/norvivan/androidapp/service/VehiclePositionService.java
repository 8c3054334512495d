/*
 * Foreground service that reports a vehicle's position. The start action stores the vehicle id,
 * posts an ongoing notification with a stop button and asks the fused location provider for
 * high-accuracy fixes. Each fix refreshes that notification's timestamp and sends the coordinates
 * on a new thread through SetFMSStatusRunnable, with the service itself passed as the
 * OnServerResponse receiver. Responses other than HTTP 200 raise a separate error notification,
 * and 401 also logs the user out and stops tracking. The stored vehicle id in shared preferences
 * holds the id while updates run. The stop action, a 401, a missing permission and onDestroy reset
 * it.
 */
package com.norvivan.androidapp.service;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.login.LoginActivity;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.helper.NetworkUtility;
import com.norvivan.androidapp.listener.OnServerResponse;
import com.norvivan.androidapp.runnable.SetFMSStatusRunnable;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import io.sentry.Sentry;

import java.util.Date;

/**
 * Background Service to share the locations via FMS
 */
public class VehiclePositionService extends Service implements OnServerResponse {
    private static final String TAG = "VehiclePositionService";
    /**
     * Intent actions: start begins tracking, and stop is sent by the notification's stop button.
     */
    private static final String ACTION_STOP = "stop";
    private static final String ACTION_START = "start";

    /**
     * Created by the start action and reused by the location callback, which changes and reposts
     * it.
     */
    public NotificationCompat.Builder builder;
    public NotificationManager notificationManager;
    public FusedLocationProviderClient mFusedLocationClient;


    /**
     * True until the first fix arrives; the callback then switches the notification to a
     * chronometer and the continued text, once.
     */
    public boolean first = true;

    public final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(@NonNull LocationResult locationResult) {
            // Only the most recent fix of a batch is used; a batch without one is dropped.
            Location location = locationResult.getLastLocation();
            if (location == null) {
                Logger.log(TAG, Log.ERROR, "mLocationCallback location is null");
                return;
            }
            Logger.log(TAG, Log.DEBUG, "mLocationCallback " + location);
            // notificationManager is set only by the start action, so this guard covers a callback
            // arriving without it.
            if (notificationManager != null) {
                if (first) {
                    builder.setUsesChronometer(true);
                    builder.setContentText(getString(R.string.vehicle_position_push_text_continued));
                    first = false;
                }
                builder.setWhen(new Date().getTime());
                // Reuses the foreground notification id, so this updates the same entry rather
                // than adding one, and setOnlyAlertOnce keeps repeats silent.
                notificationManager.notify(624174, builder.build());
            } else {
                Logger.log(TAG, Log.ERROR, "notificationManager null on callback");
            }

            // Each fix starts its own thread; -99 and mVehicleID go to the runnable together with
            // latitude and longitude, and this service, an OnServerResponse, is passed as the
            // first argument.
            new Thread(new SetFMSStatusRunnable(VehiclePositionService.this, -99, mVehicleID, "VehiclePositionService", location.getLatitude(), location.getLongitude(), getBaseContext())).start();
        }
    };
    /**
     * -1 until a start command supplies vehicleID, which also defaults to -1 when the extra is
     * missing.
     */
    public int mVehicleID = -1;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static Uri parseSound(final String sound, final VehiclePositionService sc) {
        if (sound.length() > 1) {
            return Uri.parse("android.resource://" + sc.getPackageName() + "/raw/" + sound);
        } else {
            return Settings.System.DEFAULT_RINGTONE_URI;
        }
    }

    @Override
    public void onDestroy() {
        // Clears the stored vehicle id even when the service is destroyed without a stop command.
        super.onDestroy();
        setLocationsState(false);
    }

    @Override
    public void onServerResponse(String response, int errorCode, int httpCode) {
        // Only errorCode 5 is handled, and within it the HTTP code picks the outcome: 200 is
        // logged, 406 and other codes post an error notification with their own text, and 401 also
        // logs out.
        switch (errorCode) {
            case 5:
                switch (httpCode) {
                    case 200:
                        Log.i(TAG, "fms response " + response);
                        break;
                    case 406:
                        sentNotification(httpCode, getString(R.string.snackbar_statusfms_response_fail_status));
                        break;
                    case 401:
                        sentNotification(httpCode, getString(R.string.snackbar_statusfms_response_fail_logout));
                        // After the error notification the stored data is cleared, the login
                        // screen is opened and tracking stops. Any exception along the way goes to
                        // Sentry, and stopService is then skipped if the failure came before it.
                        try {
                            Bestandsdaten bs = Bestandsdaten.getInstance(getApplicationContext(), false);

                            Logger.log(TAG, Log.ERROR, "401 received, logging out!");
                            if (null != bs) {
                                bs.logoutCleanup();
                            }
                            Logger.log(TAG, Log.DEBUG, "Logout finished");
                            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                            stopService();
                        } catch (Exception f) {
                            Sentry.captureException(f);
                        }

                        break;
                    default:
                        sentNotification(httpCode, getString(R.string.snackbar_statusfms_response_fail_text));
                        break;
                }
                break;

            default:
                Logger.log(TAG, Log.DEBUG, "onServerResponse: unknown caller: " + errorCode);
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log(TAG, Log.DEBUG, "onStart");

        String action = intent.getAction(); // get action from intent give service what to do

        if (action != null) {
            switch (action) {
                case ACTION_START:
                    // Read first so the later setLocationsState(true) stores this vehicle.
                    mVehicleID = intent.getIntExtra("vehicleID", -1);

                    builder = new NotificationCompat.Builder(this, "divGF")
                        .setSmallIcon(R.drawable.truck_delivery_outline)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.truck_delivery_outline))
                        .setContentTitle(getString(R.string.vehicle_position_push_title))
                        .setContentText(getString(R.string.vehicle_position_push_text));

                    // An ongoing, non-auto-cancelling notification that alerts only once, since
                    // the callback reposts it on every fix.
                    builder.setAutoCancel(false);
                    builder.setOngoing(true);
                    builder.setOnlyAlertOnce(true);

                    Context appContext = getBaseContext();

                    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    // The stop button is added only when a base context exists; it sends
                    // ACTION_STOP back to this service, and FLAG_UPDATE_CURRENT keeps one
                    // PendingIntent for request code 0.
                    if (null != appContext) {

                        Intent stopReceive = new Intent(this, VehiclePositionService.class);
                        stopReceive.setAction(ACTION_STOP);
                        PendingIntent actionIntent = PendingIntent.getService(this, 0, stopReceive, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        builder.addAction(R.drawable.cancel, appContext.getString(R.string.vehicle_position_stop), actionIntent);
                    } else {
                        Logger.log(TAG, Log.ERROR, "onACtionStart context null");
                    }


                    try {
                        // Same id as the callback's notify calls; a failure is logged and tracking
                        // still starts.
                        startForeground(624174, builder.build());
                    } catch (Exception e) {
                        Logger.log(TAG, Log.ERROR, "onStart foreground: " + e, e);
                    }

                    Logger.log(TAG, Log.DEBUG, "startService()");


                    mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

                    LocationRequest mLocationRequest;

                    // High accuracy with a desired interval of 30 s and at least 15 s between
                    // updates; waiting for an accurate fix may delay the first one.
                    mLocationRequest = new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, 30000)
                        .setMinUpdateIntervalMillis(15000)
                        .setWaitForAccurateLocation(true)
                        .build();

                    try {
                        // Callbacks run on the calling thread's looper, which for onStartCommand
                        // is the main thread; on success mVehicleID is stored as the running
                        // vehicle.
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                        setLocationsState(true);
                    } catch (SecurityException e) {
                        setLocationsState(false);
                        Logger.log(TAG, Log.ERROR, "startService " + e);
                        cleanup();
                    }

                    break;

                case ACTION_STOP:
                    stopService();
                    break;
            }
        } else {
            Logger.log("Action in SoundService");
        }

        // Not restarted by the system after being killed, so tracking resumes only through a new
        // start command.
        return START_NOT_STICKY;
    }

    /**
     * Posts or replaces error notification 556 with the given text, showing the int passed in, an
     * HTTP code from onServerResponse, in the title. With network, the title and help link
     * describe a status failure; without it, a connection failure. Below API 26 a matching raw
     * sound is set, because later versions take sound from the channel.
     */
    public void sentNotification(int currently_in_fms, String text) {
        Logger.log(TAG, Log.DEBUG, "sentNotification: " + text);
        int notificationId = 556;

        // Main Notification
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "divGFERROR");
        builder.setSmallIcon(R.drawable.ic_baseline_share_location_24);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        builder.setColor(Color.RED);
        builder.setContentText(text);

        if (NetworkUtility.isNetworkAvailable(getApplicationContext())) {
            builder.setContentTitle(getString(R.string.vehicle_event_failure, currently_in_fms));
            builder.setLights(Color.RED, 1000, 1000);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            int flags = PendingIntent.FLAG_IMMUTABLE;
            builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.vendor.example/x/jwAB")), flags));

            if (Build.VERSION.SDK_INT < 26) {
                Uri tonUri = parseSound("error", this);
                if (tonUri != null) {
                    builder.setSound(tonUri);
                }
            }
        } else {
            builder.setContentTitle(getString(R.string.vehicle_event_failure_connection, currently_in_fms));
            builder.setLights(Color.RED, 1000, 1000);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            int flags = PendingIntent.FLAG_IMMUTABLE;
            builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.vendor.example/x/kQAB")), flags));

            if (Build.VERSION.SDK_INT < 26) {
                Uri tonUri = parseSound("connection", this);
                if (tonUri != null) {
                    builder.setSound(tonUri);
                }
            }
        }
        builder.setAutoCancel(true);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(notificationId, builder.build());
    }

    /**
     * Removes the foreground notification and stops the service; API 24 and later use the flag
     * form of stopForeground, older versions the boolean form.
     */
    private void cleanup() {
        Logger.log(TAG, Log.DEBUG, "cleanup()");
        if (Build.VERSION.SDK_INT >= 24) {
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        stopSelf();
    }

    /**
     * Stores mVehicleID under vehicle_position_id while running and 0 otherwise; apply() writes
     * the change asynchronously.
     */
    public void setLocationsState(boolean running) {
        SharedPreferences prefs = getBaseContext().getSharedPreferences("DIVERA", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("vehicle_position_id", (running ? mVehicleID : 0));
        edit.apply();
    }

    /**
     * Updates are removed first so no further fix reposts the notification after cleanup removes
     * it; mFusedLocationClient is null if no start command ran in this instance.
     */
    public void stopService() {
        Logger.log(TAG, Log.DEBUG, "stopService");
        if (null != mFusedLocationClient) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        } else {
            Logger.log(TAG, Log.DEBUG, "stopService, mFusedLocationClient null");
        }
        setLocationsState(false);
        cleanup();
    }
}
