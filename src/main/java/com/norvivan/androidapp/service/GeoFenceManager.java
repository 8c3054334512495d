package com.norvivan.androidapp.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.DiveraNPException;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.User;
import com.norvivan.androidapp.receiver.GeofenceBroadcastReceiver;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import io.sentry.Sentry;

import java.util.ArrayList;

/**
 * Worker that adds or removes the geofences of the central users,
 * depending on the action passed in the input data. If something
 * goes wrong, a notification is shown to the user.
 */

public class GeoFenceManager extends Worker {

    private static final String TAG = "GeoFenceManager";
    public PendingIntent mGeofencePendingIntent;

    public final Context mAppContext;

    public ArrayList localGeofences;
    // Vibration pattern
    public static final long[] VIBRATE = {1, 250, 500, 700};

    // Callbacks for addFences
    public final GeoFenceCallbacks onSuccess = new GeoFenceCallbacks(this);
    public final GeoFenceCallbacks onFailure = new GeoFenceCallbacks(this);

    /**
     * Basic constructor.
     * @param appContext application Context
     * @param params worker parameters (not needed here)
     */
    public GeoFenceManager(@NonNull Context appContext, @NonNull WorkerParameters params) {
        super(appContext, params);

        mAppContext = appContext;

    }

    @Override
    public Result doWork() {
        Logger.log(TAG, Log.DEBUG, "onStarted()");
        boolean error = false;
        String errorMessageTitlePrefix = "";
        GeofencingClient mGeofencingClient = LocationServices.getGeofencingClient(mAppContext);

        String action = getInputData().getString("ACTION_KEY");

        try {
            PendingIntent intent = null;
            boolean noActiveCentralUser = false;
            Bestandsdaten bestandsdaten = Bestandsdaten.getMiniInstance(mAppContext);
            int centralUsersLength = bestandsdaten.initCentralUsers();

            int p = (centralUsersLength >0)? Log.DEBUG: Log.ERROR;
            Logger.log(TAG, p, "onStartCommand, centralUsersLength "+centralUsersLength);

            if ( bestandsdaten.centralUsers == null) {
                if (action != null && action.equals("ACTION_DELETE")){
                        Logger.log(TAG, Log.ERROR, "ncu DELETE ALL!");
                        intent = getGeofencePendingIntent();
                        mGeofencingClient.removeGeofences(intent);
                }else{
                    Logger.log(TAG, Log.ERROR, "No central User, not Delete: stopping");
                    error = true;
                    Sentry.captureException(new DiveraNPException("CentralUser & ! Deleete", 0));
                }
            } else {
                localGeofences = null;
                for ( User cu : bestandsdaten.centralUsers ){
                    if (cu == null){
                        if (action != null && !action.isEmpty()){
                            if (!action.equals("ACTION_DELETE")){
                                Logger.log(TAG, Log.ERROR, "No central User, not Delete: stopping" + action);
                                error = true;
                                errorMessageTitlePrefix = "GF1 ";
                                Sentry.captureException(new DiveraNPException("osc CentralUser & ! Delete", 0));
                            } else {
                                Logger.log(TAG, Log.ERROR, "ncu DELETE ALL!");
                                intent = getGeofencePendingIntent();
                                mGeofencingClient.removeGeofences(intent);
                            }
                        } else {
                            Logger.log(TAG, Log.ERROR, "No central User and no action, stopping");
                            Sentry.captureException(new DiveraNPException("CentralUser no action", 0));
                        }
                    }else{
                        if ( cu.access.statusGeofence){
                            if (localGeofences == null){
                                localGeofences = cu.getLocalgeofences();
                            }else{
                                localGeofences.addAll(cu.getLocalgeofences());
                            }
                            Logger.log(TAG, Log.DEBUG, "cU " + cu.ucr +" lg.s: "+ localGeofences.size());
                        }else{
                            noActiveCentralUser = true;
                        }
                    }
                }
                if (localGeofences == null) {
                    if (!noActiveCentralUser){
                        error = true;
                    }
                    errorMessageTitlePrefix = "GF2 ";
                    Logger.log(TAG, Log.ERROR, "No geofences, stopping");
                }else if (localGeofences.isEmpty()) {
                    Logger.log(TAG, Log.ERROR, "localgeofences length = 0");
                } else {
                    if (action == null || action.isEmpty()) {
                        Log.e(TAG, "no action!");
                        error = true;
                        errorMessageTitlePrefix = "GF4 ";
                    } else {
                        Logger.log(TAG, Log.DEBUG, "onstart direct execution "+action);
                        switch (action) {
                            case "ACTION_BOOTRECEIVER":
                            case "ACTION_LPC_RECEIVER":
                            case "ACTION_GEOACTIVITY":
                                if (!bestandsdaten.isGeofenceOn()) {
                                    Logger.log(TAG, Log.ERROR, "!bestandsdaten.isGeofenceOn() in Geoactivity, stopping");
                                } else {
                                    try {
                                        Logger.log(TAG, Log.DEBUG, "addingFences.");
                                        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                                                android.Manifest.permission.ACCESS_FINE_LOCATION)
                                                == PackageManager.PERMISSION_GRANTED) {
                                            // New task; then add & check  tasks:
                                            Task<Void> task = mGeofencingClient.addGeofences(getGeofencingRequest( (Boolean) getInputData().getBoolean("repair", false)), getGeofencePendingIntent());
                                            task.addOnFailureListener(onFailure);
                                            task.addOnSuccessListener(onSuccess);
                                        }else{
                                            bestandsdaten.pendingGeofence = true;
                                            noPermissionNotification();
                                        }
                                    }catch (SecurityException se){
                                        Logger.log(TAG, Log.ERROR, "no Permission!");
                                        noPermissionNotification();
                                    } ;
                                }
                                break;
                            case "ACTION_UPDATE":
                                Logger.log(TAG, Log.ERROR, "UPDATE!");
                            case "ACTION_DELETE":
                                if (getInputData().getString("geoId") != null ){
                                    String geoId = (String) getInputData().getString("geoId");
                                    Logger.log(TAG, Log.DEBUG, "GeoID: "+geoId);
                                    ArrayList<String> list = new ArrayList<String>();
                                    list.add(geoId);
                                    mGeofencingClient.removeGeofences(list);
                                }else{
                                    Logger.log(TAG, Log.ERROR, "DELETE ALL!");
                                    PendingIntent pi = getGeofencePendingIntent();
                                    mGeofencingClient.removeGeofences(pi);
                                }
                                break;
                            default:
                                Logger.log(TAG, Log.DEBUG, "no CALLER ");


                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(TAG, Log.ERROR, "Geofencemanager super: " + e);
            Sentry.captureException(e);
        }

        if ( error) {
            // Create notification for user
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mAppContext, "divGFERROR")
                    .setContentTitle(errorMessageTitlePrefix
                            +(mAppContext.getString(R.string.geofence_error_adding)))
                    .setContentText(mAppContext.getString(R.string.geofence_error_adding_text))
                    .setSmallIcon(R.drawable.ic_logo_small)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setLargeIcon(BitmapFactory.decodeResource(mAppContext.getResources(),
                            R.mipmap.ic_launcher))
                    .setVibrate(VIBRATE)
                    .setAutoCancel(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            NotificationManager mNotifyMgr = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.notify(125, mBuilder.build());

            return Result.failure();
        }else {
            return Result.success();
        }
    }

    /**
     * Overrides the getForegroundInfo method of the Worker class
     * to enable a foreground service. It returns a ForegroundInfo
     * object, that is derived from a NotificationCompat.
     * @return ForegroundInfo
     */
    @NonNull
    @Override
    public ForegroundInfo getForegroundInfo() {
        String title;
        String text;
        String bg_action = getInputData().getString("ACTION_KEY");
        Logger.log(TAG, Log.DEBUG, "geofence action" + bg_action);
        title = mAppContext.getString(R.string.geofence_add_push_title);
        text = mAppContext.getString(R.string.geofence_add_push_message);
        if ( bg_action != null && !bg_action.isEmpty()){
            title = mAppContext.getString(bg_action.equals("ACTION_DELETE")?R.string.geofence_remove_push_title:R.string.geofence_add_push_title);
            text = mAppContext.getString((bg_action.equals("ACTION_DELETE")?R.string.geofence_remove_push_message:R.string.geofence_add_push_message));
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mAppContext, "divIL")
                .setSmallIcon(R.drawable.ic_logo_small)
                .setLargeIcon(BitmapFactory.decodeResource(mAppContext.getResources(),
                        R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
        return new ForegroundInfo(125, mBuilder.build(), 0);
    }

    public final PendingIntent getGeofencePendingIntent() {
        Logger.log(TAG, Log.DEBUG, "getGeofencePendingIntent");
        if (mGeofencePendingIntent != null) {
            Logger.log(TAG, Log.DEBUG, "getGeofencePendingIntent not null");
            return mGeofencePendingIntent;
        }
        Intent intent = new Intent(mAppContext, GeofenceBroadcastReceiver.class);
        intent.setAction(mAppContext.getPackageName() + ".ACTION_GEOFENCE_EVENT");
        // getBroadcast(context, requestCode, intent, flags) can use
        // FLAG_UPDATE_CURRENT, so that pending intents are reused.
        if (Build.VERSION.SDK_INT >= 31 ) {
            Logger.log(TAG, Log.DEBUG, "getGeofencePendingIntent new intent");
            mGeofencePendingIntent = PendingIntent.getBroadcast(mAppContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }else{
            mGeofencePendingIntent =PendingIntent.getBroadcast(mAppContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return mGeofencePendingIntent;
    }

    public final GeofencingRequest getGeofencingRequest(boolean withTrigger) {
        // Create geofencing request and add geofences

        Logger.log(TAG, Log.DEBUG, withTrigger?"geofencingRequest with trigger":"geofencing request without trigger");

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(withTrigger?(GeofencingRequest.INITIAL_TRIGGER_ENTER):0 & GeofencingRequest.INITIAL_TRIGGER_ENTER &  GeofencingRequest.INITIAL_TRIGGER_DWELL & GeofencingRequest.INITIAL_TRIGGER_EXIT);
        builder.addGeofences(localGeofences);
        return builder.build();
    }

    public final void noPermissionNotification(){

        String title = mAppContext.getString(R.string.gps_perm_missing_title);
        String text = mAppContext.getString(R.string.gps_perm_adding_gf);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mAppContext, "divGFERROR")
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_logo_small)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setLargeIcon(BitmapFactory.decodeResource(mAppContext.getResources(),
                        R.mipmap.ic_launcher))
                .setVibrate(GeoFenceManager.VIBRATE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        mBuilder.setContentIntent(PendingIntent.getActivity(mAppContext, (int)System.currentTimeMillis(),
                locationIntent,
                PendingIntent.FLAG_IMMUTABLE));

        NotificationManager localMgr = (NotificationManager)mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
        localMgr.notify(125, mBuilder.build());
    }
}
