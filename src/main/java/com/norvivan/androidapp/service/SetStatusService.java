/*
 * Runs a started Android service that sends a status change, given as a JSON body in the start
 * intent, to a server on a background thread and reports the outcome as a notification. Each start
 * command puts the service in the foreground, raises the shared started counter and hands the body
 * to a new SetStatusRunnable. The runnable posts through ServiceHandler, retries failed calls with
 * growing pauses and passes the final code to onServerResponse. onServerResponse maps that code to
 * a notification through sentNotification, may store data or log out, stops the matching start id
 * and leaves the foreground once started falls below one. mMessage and mUcr are fields that start
 * commands overwrite and the worker threads read.
 */
package com.norvivan.androidapp.service;

import static android.util.Log.DEBUG;
import static android.util.Log.ERROR;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.crashlytics.android.Crashlytics;
import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Status;

import io.fabric.sdk.android.Fabric;

import org.json.JSONException;
import org.json.JSONObject;

public class SetStatusService extends Service {
    /**
     * Intent extra keys: REQUEST holds the JSON body, MESSAGE the notification text, and UCR the
     * integer passed with the server call and used to key notifications and settings.
     */
    public static final String REQUEST = "s_request";
    public static final String MESSAGE = "s_message";
    public static final String UCR = "s_ucr";
    private static final String TAG = "Geofence SStatusS";
    /**
     * Id of the ongoing foreground notification; every call to foregroundNotification reuses it,
     * so each start replaces that notification instead of adding one.
     */
    private static final int ONGOING_NOTIFICATION_ID = 127852373;

    /**
     * Text shown in both the foreground and the result notifications; start commands overwrite it,
     * so a result notification shows the message of the latest start.
     */
    String mMessage;
    /**
     * Read by callServer at each attempt rather than captured per runnable; it is -99 when the
     * intent carries no UCR.
     */
    int mUcr;

    /**
     * True when this start found crash reporting not yet initialized.
     */
    boolean init = false;
    /**
     * Number of accepted starts still waiting for a result; onServerResponse decrements it and
     * drops the foreground notification when it falls below one.
     */
    int started = 0;


    public SetStatusService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Crash reporting is set up at most once per process and only when the crashlytic setting
        // is enabled; every later Crashlytics call checks Fabric.isInitialized() first.
        if(!Fabric.isInitialized()){
            init = true;
            SharedPreferences settings = getBaseContext().getSharedPreferences("DIVERA_LOCALSETTINGS", Context.MODE_PRIVATE);
            boolean enable_crash = settings.getBoolean("crashlytic", false);
            if(enable_crash){
                Fabric.with(this, new Crashlytics());
            }
        } else{
            init = false;
        }

        Logger.log(DEBUG, TAG, "onCreated");

        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // notification for android > 8
                foregroundNotification();

                // Missing extras fall back to defaults: an empty JSON object as the body, the text
                // Geofence and ucr -99.
                String request = extras.getString(REQUEST, "{}");
                mMessage = extras.getString(MESSAGE, "Geofence");
                mUcr = extras.getInt(UCR, -99);

                started ++;

                //start new Thread, not main
                (new Thread(new SetStatusRunnable(request, getBaseContext(), startId))).start();
                // Redelivery means that if the process dies before stopSelf(startId), the system
                // restarts the service with the same intent and the request is sent again.
                return START_REDELIVER_INTENT;
            } else {
                Logger.log(ERROR, TAG, "no extras");
                // The error paths still call foregroundNotification first, so the service enters
                // the foreground with the support message before it stops. START_NOT_STICKY keeps
                // the system from restarting it for this start.
                mMessage = "1: Bitte beim Support melden! ";
                // notification for android > 8
                foregroundNotification();

                if(Fabric.isInitialized()) {
                    Crashlytics.logException(new NullPointerException("extras in onStartCommand"));
                }
                // stopForeground(true) removes the notification just shown; stopSelf(startId)
                // stops the service only if no later start has arrived since.
                stopForeground(true);
                stopSelf(startId);
                return START_NOT_STICKY;
            }
        }
        // Reached only when intent is null; handled like the missing-extras path.
        mMessage = "2: Bitte beim Support melden!";
        foregroundNotification();
        Logger.log(ERROR, TAG, "intent == null!");
        if(Fabric.isInitialized()) {
            Crashlytics.logException(new NullPointerException("intent in onStartCommand"));
        }
        stopForeground(true);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Logger.log(DEBUG, TAG, "onDestroy");
        // Removes the ongoing notification if a start is still counted in started when the service
        // is torn down.
        stopForeground(true);
        super.onDestroy();
    }

    // puts the service into the foreground with an ongoing notification
    private void foregroundNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the foreground notification opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // Uses channel divGF, the same one sentNotification picks for PREPUSH.
        NotificationCompat.Builder notificationB = new NotificationCompat.Builder(this, "divGF");

        notificationB.setSmallIcon(R.drawable.ic_stat_name)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentText(mMessage)
                .setContentTitle(getString(R.string.geofence_event_prepush))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        Notification notification = notificationB.build();
        // A failing startForeground is logged and reported instead of rethrown, so onStartCommand
        // still goes on to start the worker or stop the service.
        try {
            startForeground(ONGOING_NOTIFICATION_ID, notification);
        }catch(Exception e){
            Logger.log(ERROR, TAG, "foregroundNotification: " + e.toString());
            if (Fabric.isInitialized()) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Worker for one start command. It holds the request body and the start id, so that its result
     * stops exactly that start. It runs on its own thread, so the blocking network call and the
     * sleeps between retries stay off the main thread.
     */
    class SetStatusRunnable implements Runnable {
        private String body;
        private Context mContext;
        private int startID;

        SetStatusRunnable(String body, Context context, int startID) {
            Logger.log(DEBUG, TAG, "new ");
            this.body = body;
            // The application context outlives the service; it is what ServiceHandler and
            // Bestandsdaten receive.
            this.mContext = context.getApplicationContext();
            this.startID = startID;
        }

        @Override
        public void run() {
            Logger.log(DEBUG, TAG, "run ");
            try {
                JSONObject postData = new JSONObject(body);
                callServer(0, postData);

            } catch (JSONException e) {
                Logger.log(ERROR, TAG, e.toString());
                // A body that is not valid JSON is never sent; it is reported as code 400, which
                // onServerResponse shows as a plain failure.
                onServerResponse(1, "", 400);
            }
        }

        /**
         * Sends postData and decides by HTTP code. A 200 with success true stores the response and
         * reports 200, and any other 200 reports 400. Codes 422, 406 and 401 are reported at once,
         * while any other code or a null result is retried. counter counts the earlier attempts
         * and starts at 0.
         */
        private void callServer(final int counter, final JSONObject postData) {
            Logger.log(DEBUG, TAG, "callServer " + counter + (mContext != null ? "" : " context null"));

            ServiceHandler sh = new ServiceHandler(mContext);
            // Making a request to url and getting response
            String url = "https://www.alarm-service.example/api/v2/statusgeber/set-status";
            // result pairs the response body with its HTTP code; null means no response, which is
            // retried like a server error and finally reported as 404.
            Pair<String, Integer> result = sh.makeServicePostCallWithKey(url, postData, mUcr);

            if (result != null) {
                // if successful
                if (result.second == 200){
                    try {
                        JSONObject answer = new JSONObject(result.first);
                        // getBoolean throws if success is missing; that JSONException falls
                        // through to the 400 report below, and so does success false.
                        if (answer.getBoolean("success")){
                            try {
                                Bestandsdaten bestandsdaten = Bestandsdaten.getInstance(mContext);
                                // The raw response body is stored before onServerResponse sends
                                // its ACTION_NEW_DATA broadcast.
                                bestandsdaten.setStatusdata(result.first);

                                onServerResponse(1, result.first, 200);
                            } catch (Exception e) {
                                Logger.log(ERROR, TAG, "success error: " + e.toString());
                                if(Fabric.isInitialized()) {
                                    Crashlytics.logException(e);
                                }
                            }
                            // If storing or reporting throws, the error is only logged and the
                            // method returns without a further report.
                            return;
                        }
                    } catch (JSONException e) {
                        Logger.log(ERROR, TAG, "find success: " + e.toString());
                    }
                    onServerResponse(1, result.first, 400);
                    return;
                } else if(result.second == 422 || result.second == 406 || result.second == 401) {
                    // error 422 => ALARM, do not try again
                    // error 406 => status ID not found in server (deleted)
                    // error 401 => login failed
                    onServerResponse(1, result.first, result.second);
                } else{
                    Logger.log(ERROR, TAG, "response not 200 : " + result.second);
                    // Retry schedule: the pause is counter * 20000 + 1000 ms, so 1 s, 21 s, 41 s,
                    // 61 s and 81 s before attempts 1 to 5. When the sixth call (counter 5) also
                    // fails, the last code is reported, after about 205 s of waiting in all.
                    if (counter > 4){
                        onServerResponse(1, result.first, result.second);
                    } else {
                        try {
                            // An interrupted sleep is logged and the retry goes ahead at once.
                            Thread.sleep(counter * 20000 + 1000);
                        } catch (InterruptedException ex) {
                            Logger.log(ERROR, TAG, ex.toString());
                        }
                        // Retries recurse, so the stack grows by one frame per attempt, at most
                        // six deep.
                        callServer(counter + 1, postData);
                    }
                }
            } else {
                if (counter > 4){
                    // No response after six attempts is reported as 404, which ends as a NO
                    // notification.
                    onServerResponse(1, "", 404);
                } else {
                    try {
                        Thread.sleep(counter * 20000 + 1000);
                    } catch (InterruptedException ex) {
                        Logger.log(ERROR, TAG, ex.toString());
                    }
                    callServer(counter + 1, postData);
                }
            }
        }

        // on answer from server (or connection error)
        public void onServerResponse(int number, String result, int code) {
            // Maps a final code to a notification and its cleanup; number names the caller, and
            // only 1 does anything here.
            Logger.log(DEBUG, TAG, "onServerResponse " + number + " / " + code);
            switch (number){
                case 1:
                    if (code == 200){
                        try {
                            JSONObject all = new JSONObject(result);
                            // A 200 body must hold data.status_id and a top-level ucr, which name
                            // the new status in the success notification. If either is missing,
                            // the notification is skipped but the broadcast below is still sent.
                            int status = all.getJSONObject("data").getInt("status_id");
                            int ucr = all.getInt("ucr");
                            sentNotification(GeoFenceTransistionsIntentService.Success.YES, status, ucr);
                        } catch (JSONException e) {
                            if(Fabric.isInitialized()) {
                                Crashlytics.logException(e);
                            }
                        }
                        // Tells listening app components that new status data has arrived.
                        Intent serviceResponse = new Intent();
                        serviceResponse.putExtra("success", true);
                        serviceResponse.setAction("ACTION_NEW_DATA");
                        serviceResponse.putExtra("status", true);
                        Logger.log(DEBUG, TAG, "sending broadcast!");
                        sendBroadcast(serviceResponse);
                        // stopSelf(startID) stops the service only if this was the latest start,
                        // so an early-finishing runnable does not end one that is still running.
                        stopSelf(startID);
                        return;
                    } else if(code == 422){
                        // ALARM, so do not try again
                        sentNotification(GeoFenceTransistionsIntentService.Success.ALARM);
                        stopSelf(startID);
                    } else if(code == 401){
                        sentNotification(GeoFenceTransistionsIntentService.Success.LOGIN_FAILED);
                        try{
                            // A 401 means the login failed, so logoutCleanup clears the local
                            // login data after the user has been notified.
                            Bestandsdaten bestandsdaten = Bestandsdaten.getInstance(getApplicationContext());
                            Logger.log(ERROR, TAG, "401 received, logging out!");
                            bestandsdaten.logoutCleanup();
                        } catch(Exception e){
                            if(Fabric.isInitialized()) {
                                Crashlytics.logException(e);
                            }
                        }
                        stopSelf(startID);
                    } else if(code == 406){
                        // Error 406 => statusID not in server (anymore),
                        sentNotification(GeoFenceTransistionsIntentService.Success.STATUS_DELETED);
                        stopSelf(startID);
                    } else if(code == 423){
                        sentNotification(GeoFenceTransistionsIntentService.Success.SKIP_GEOFENCE);
                        stopSelf(startID);
                    } else {
                        // Any other code becomes a NO notification, including the 400 and 404
                        // produced by bad bodies or exhausted retries.
                        sentNotification(GeoFenceTransistionsIntentService.Success.NO);
                    }
                    break;
                case 2:
                    break;
                default:
                    Logger.log(DEBUG, TAG, "unkown caller in onServerResponse: " + number);
            }
            // Below one, no other start is still waiting for its result, so the foreground
            // notification is removed.
            started --;
            if (started < 1){
                // notification for android > 8
                stopForeground(true);
            } else{
                Logger.log(DEBUG, TAG, "not stoppingforeground: " + started);
            }
        }

        // returns true if any network is connected
        private boolean isNetworkAvailable() {
            // Looks only at the active network; the answer decides whether a NO failure is shown
            // as a server failure or as a connection failure.
            ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }

        // show a notification for errors / geofences / etc.
        private void sentNotification(GeoFenceTransistionsIntentService.Success transitionType) {
            // Kinds that need no status pass ucr 0, so they share notification id 556 and the
            // settings key texttospeechgeofence0.
            sentNotification(transitionType, 0, 0);
        }

        private void sentNotification(GeoFenceTransistionsIntentService.Success transitionType, int status, int ucr) {
            Logger.log(DEBUG, TAG, "sentNotification");

            Context ctx = SetStatusService.this;
            // Each ucr gets its own notification slot, so a newer result for the same ucr replaces
            // the older one: ucr 3 gives 3556 and ucr 0 gives 556.
            int notificationId = 556 + ucr * 1000;

            Intent notificationIntent = new Intent(SetStatusService.this, MainActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(SetStatusService.this);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(notificationIntent);
            // Tapping opens MainActivity on top of its declared parent stack.
            PendingIntent notificationPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            // The channel is divGFSUCCESS for YES, divGF for PREPUSH and divGFERROR for every
            // other kind.
            String CHANNEL_ID = "divGFERROR";
            switch (transitionType) {
                case PREPUSH:
                    CHANNEL_ID = "divGF";
                    break;
                case YES:
                    CHANNEL_ID = "divGFSUCCESS";
                    break;
            }

            NotificationCompat.Builder notificationB = new NotificationCompat.Builder(SetStatusService.this.getBaseContext(), CHANNEL_ID);
            notificationB.setSmallIcon(R.drawable.ic_stat_name)
                    .setLargeIcon(BitmapFactory.decodeResource(SetStatusService.this.getResources(), R.mipmap.ic_launcher))
                    .setColor(Color.RED)
                    .setContentText(mMessage)
                    .setContentIntent(notificationPendingIntent);

            SharedPreferences settings = getSharedPreferences("DIVERA_LOCALSETTINGS", Context.MODE_PRIVATE);
            // Per-ucr opt-in for a spoken error sound, off by default; for example, ucr 3 reads
            // texttospeechgeofence3.
            boolean textToSpeech = settings.getBoolean("texttospeechgeofence" + ucr, false);

            switch (transitionType) {
                case PREPUSH:
                    notificationB.setContentTitle(getString(R.string.geofence_event_prepush))
                            .setPriority(NotificationCompat.PRIORITY_LOW);
                    break;
                case YES:
                    try {
                        Bestandsdaten bestandsdaten = Bestandsdaten.getInstance(SetStatusService.this.getBaseContext());
                        // Looks up the status by the id and ucr from the server answer to put its
                        // name in the title; any exception here falls back to the title with
                        // ERROR.
                        Status s = bestandsdaten.getStatusWithID(status, ucr);
                        notificationB.setContentTitle(getString(R.string.geofence_event_msg, s.getName()))
                                .setLights(0xFF00FF00, 1000, 1000)
                                .setVibrate(GeoFenceTransistionsIntentService.vibrationPattern)
                                .setPriority(NotificationCompat.PRIORITY_HIGH);
                    } catch (Exception e){
                        if(Fabric.isInitialized()) {
                            Crashlytics.logException(e);
                        }
                        notificationB.setContentTitle(getString(R.string.geofence_event_msg, "ERROR"));
                    }
                    break;
                case NO:
                    // check if we have an Internet connection
                    if(isNetworkAvailable()){
                        notificationB.setContentTitle(getString(R.string.geofence_event_failure))
                                .setLights(0xFFFF0000, 1000, 1000)
                                .setPriority(NotificationCompat.PRIORITY_HIGH);
                        if(textToSpeech){
                            // parseSound may return null, in which case no sound is set on the
                            // builder.
                            Uri errorSound = GeoFenceTransistionsIntentService.parseSound("error", ctx);
                            if(errorSound != null) notificationB.setSound(errorSound);
                        }
                    } else{
                        notificationB.setContentTitle(getString(R.string.geofence_event_failure_connection))
                               .setLights(0xFFFF0000, 1000, 1000)
                               .setPriority(NotificationCompat.PRIORITY_HIGH);
                        if(textToSpeech){
                            Uri errorSound = GeoFenceTransistionsIntentService.parseSound("connection", ctx);
                            if(errorSound != null) notificationB.setSound(errorSound);
                        }
                    }
                    break;
                case DELETED:
                    notificationB.setContentTitle(getString(R.string.geofence_event_failure_geoID))
                            .setLights(0xFFFF0000, 1000, 1000)
                            .setPriority(NotificationCompat.PRIORITY_HIGH);
                    if(textToSpeech){
                        Uri errorSound = GeoFenceTransistionsIntentService.parseSound("error", ctx);
                        if(errorSound != null) notificationB.setSound(errorSound);
                    }
                    break;
                case ALARM:
                    // ALARM, GEOFENCE_DEACTIVATED and SKIP_GEOFENCE get low priority and play no
                    // custom sound, unlike the other failure kinds.
                    notificationB.setContentTitle(getString(R.string.geofence_event_failure_alarm))
                            .setLights(0xFFFF0000, 1000, 1000)
                            .setPriority(NotificationCompat.PRIORITY_LOW);
                    break;
                case STATUS_DELETED:
                    notificationB.setContentTitle(getString(R.string.geofence_event_failure_status))
                            .setLights(0xFFFF0000, 1000, 1000)
                            .setPriority(NotificationCompat.PRIORITY_HIGH);
                    if(textToSpeech){
                        Uri errorSound = GeoFenceTransistionsIntentService.parseSound("error", ctx);
                        if(errorSound != null) notificationB.setSound(errorSound);
                    }
                    break;
                case LOGIN_FAILED:
                    notificationB.setContentTitle(getString(R.string.geofence_event_failure_logout))
                            .setLights(0xFFFF0000, 1000, 1000)
                            .setPriority(NotificationCompat.PRIORITY_MAX);
                    if(textToSpeech){
                        Uri errorSound = GeoFenceTransistionsIntentService.parseSound("error", ctx);
                        if(errorSound != null) notificationB.setSound(errorSound);
                    }
                    break;
                case GEOFENCE_DEACTIVATED:
                    notificationB.setContentTitle(getString(R.string.geofence_event_failure_deactivated))
                            .setLights(0xFFFF0000, 1000, 1000)
                            .setPriority(NotificationCompat.PRIORITY_LOW);
                    break;
                case SKIP_GEOFENCE:
                    notificationB.setContentTitle(getString(R.string.geofence_event_status_skip))
                            .setLights(0xFFFF0000, 1000, 1000)
                            .setPriority(NotificationCompat.PRIORITY_LOW);
                    break;
            }
            // Every kind is dismissed when tapped.
            notificationB.setAutoCancel(true);

            NotificationManager mNotificationManager = (NotificationManager) SetStatusService.this.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posted under the per-ucr id computed above, replacing any earlier notification with
            // that id.
            mNotificationManager.notify(notificationId, notificationB.build());
        }
    }
}
