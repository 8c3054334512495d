/*
 * Sends a status update, passed in as a JSON string in the job extras, to a server endpoint and
 * tells the user the outcome with a notification. onRunJob reads the extras into fields.
 * callServer posts the request through ServiceHandler and retries failed or missing responses with
 * growing sleeps. onServerResponse maps the final HTTP code to a Success case, and
 * sentNotification turns that case into a notification on a channel chosen by it. mContext,
 * mMessage and mUcr are set in onRunJob and must be in place before callServer and
 * sentNotification read them, and a successful reply is also stored in the Bestandsdaten singleton
 * and announced with an ACTION_NEW_DATA broadcast.
 */
package com.norvivan.androidapp.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.crashlytics.android.Crashlytics;
import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.helper.Logger;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.SimpleJobService;

import io.fabric.sdk.android.Fabric;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusJobService extends SimpleJobService {
    private static final String TAG = "StatusJobService";

    public static final String UNIQUE_ID = "gf_id";

    /**
     * Passed as calledFrom so onServerResponse takes the status branch; every call in this class
     * uses this value.
     */
    private static final int CALLED_FROM_STAUS = 1;
    /**
     * Retry limit: attempts are numbered from 0 and a retry happens only while attempt is at most
     * 4, so at most six requests are sent.
     */
    private static final int MAXCALLSBD = 4;
    /**
     * Extra delay in milliseconds added per attempt already made; callServer shows the resulting
     * waits.
     */
    private static final int TIMEBETWEENBD = 20000;

    /**
     * Set to this service in onRunJob before callServer hands it to ServiceHandler and
     * Bestandsdaten.
     */
    Context mContext;
    /**
     * Content text of every notification built here, taken from the s_message extra or "Geofence"
     * when that extra is absent.
     */
    String mMessage;
    /**
     * Value of the s_ucr extra, passed unchanged to makeServicePostCallWithKey; -99 when the extra
     * is absent.
     */
    int mUcr = -99;

    /**
     * Runs the job: sends the status request given in the job extras
     */
    @Override
    public int onRunJob(@NonNull JobParameters intent) {
        //Initialize Crashlytics if enabled in the local settings
        if (!Fabric.isInitialized()) {
            Context appContext = getBaseContext();

            SharedPreferences localSettings = appContext.getSharedPreferences("DIVERA_LOCALSETTINGS", Context.MODE_PRIVATE);

            // Crash reporting starts only when the local setting crashlytic is true; every later
            // Crashlytics call checks Fabric.isInitialized first, so those calls are skipped
            // otherwise.
            if (localSettings.getBoolean("crashlytic", false)) {

                Fabric.with(this, new Crashlytics());
            }
        }
        Logger.log(Log.DEBUG, TAG, "onCreated");
        if (intent != null) {


            Bundle extras = intent.getExtras();
            if (extras != null) {
                // A missing request becomes an empty JSON object, which is still parsed and
                // posted.
                String request = extras.getString("s_request", "{}");
                mMessage = extras.getString("s_message", "Geofence");
                mContext = this;
                mUcr = extras.getInt("s_ucr", -99);
                try {
                    //do the job
                    JSONObject r = new JSONObject(request);
                    // The job's result is whatever callServer returns after all its retries, since
                    // the whole exchange runs synchronously inside this call.
                    return callServer(0, r);
                } catch (JSONException e) {
                    Logger.log(Log.ERROR, TAG, e.toString());
                    // Unparsable request JSON is reported like a rejected reply: 400 falls into
                    // the default case and shows the generic failure notification, and the job
                    // then ends without a retry.
                    onServerResponse(CALLED_FROM_STAUS, "", 400);
                }
            } else {
                Logger.log(Log.ERROR, TAG, "no extras");
                // No notification is sent on this path, so this message is only stored in the
                // field.
                mMessage = "1: Bitte beim Support melden! ";
                if (Fabric.isInitialized()) {
                    Crashlytics.logException(new NullPointerException("extras in onStartOb"));
                }

            }
        } else {
            Logger.log(Log.ERROR, TAG, "intent == null!");
            if (Fabric.isInitialized()) {
                Crashlytics.logException(new NullPointerException("intent in onStartJob"));
            }
        }


        // Reached on every failure path of this method, so the dispatcher does not reschedule the
        // job.
        return RESULT_FAIL_NORETRY;
    }


    /**
     * Call server to upload the new status
     *
     * @param attempt counts the current try
     * @param s       JSON to be sent as the request
     * @return RESULT_SUCCESS if the request was handled, RESULT_FAIL_NORETRY otherwise
     */
    private int callServer(int attempt, JSONObject s) {
        Logger.log(Log.DEBUG, TAG, "callServer " + attempt + (mContext != null ? "" : " context null"));
        ServiceHandler sh = new ServiceHandler(mContext);
        String link = "https://www.norvivan.com/api/v2/statusgeber/set-status";
        // result.first holds the response body and result.second the HTTP code; a null result is
        // treated as no response and retried below.
        Pair<String, Integer> result = sh.makeServicePostCallWithKey(link, s, mUcr);

        if (result != null) {
            if (result.second == 200) {
                try {
                    JSONObject r = new JSONObject(result.first);
                    // Only a body with success true counts; a 200 with success false, or a body
                    // that is not JSON or lacks the key, falls through to the 400 report below.
                    if (r.getBoolean("success")) {
                        try {
                            // An exception while storing the reply or notifying is only logged;
                            // the job still returns RESULT_SUCCESS because the server reply was
                            // accepted.
                            Bestandsdaten bd = Bestandsdaten.getInstance(mContext);
                            bd.setStatusdata(result.first);
                            onServerResponse(CALLED_FROM_STAUS, result.first, 200);
                        } catch (Exception e) {
                            Logger.log(Log.ERROR, TAG, "success error: " + e.toString());
                            if (Fabric.isInitialized()) {
                                Crashlytics.logException(e);
                            }

                        }

                        return RESULT_SUCCESS;
                    }

                } catch (JSONException e) {
                    Logger.log(Log.ERROR, TAG, "find success: " + e.toString());
                }

                //response was 200 but did not handle

                onServerResponse(CALLED_FROM_STAUS, result.first, 400);


            } else if (result.second == 422 || result.second == 406 || result.second == 401) {
                // These codes end the job without a retry: 406 shows the status-deleted notice,
                // 422 the alarm notice, and 401 also logs the user out.
                onServerResponse(CALLED_FROM_STAUS, result.first, result.second);
            } else {   //not 200, 406, 422 and not 401, so call again
                Logger.log(Log.ERROR, TAG, "response not 200 : " + result.second);

                // Worked waits: before retries 1 to 5 the thread sleeps 1000, 21000, 41000, 61000
                // and 81000 ms, about 205 s in all. Attempt 5 then exceeds MAXCALLSBD and its code
                // is reported, so a final 423 gives the skip notice and any other code the generic
                // failure.
                if (attempt > MAXCALLSBD) {
                    onServerResponse(CALLED_FROM_STAUS, result.first, result.second);
                } else {
                    // Sleeping blocks the job's worker thread for the whole retry sequence; an
                    // interrupt only ends the current wait early, and the retry still happens.
                    try {
                        //wait one second plus a fixed delay per attempt already made
                        Thread.sleep(1000L + (TIMEBETWEENBD * attempt));
                    } catch (InterruptedException e) {
                        Logger.log(Log.ERROR, TAG, e.toString());
                    }
                    // Recursion depth is bounded by the retry limit, and the retry's result
                    // becomes this call's result.
                    return callServer(attempt + 1, s);
                }
            }
        } else {    //no response
            if (attempt > MAXCALLSBD) {
                // After all retries pass with no response at all, 404 is reported, which maps to
                // the generic failure notification.
                onServerResponse(CALLED_FROM_STAUS, "", 404);
            } else {
                try {
                    Thread.sleep(1000L + (TIMEBETWEENBD * attempt));
                } catch (InterruptedException e) {
                    Logger.log(Log.ERROR, TAG, e.toString());
                }
                return callServer(attempt + 1, s);
            }
        }
        // Also reached after the 400, 406, 422 and 401 reports above, so all of them end the job
        // without a retry.
        return RESULT_FAIL_NORETRY;
    }

    /**
     * Turns a final outcome into a notification; calledFrom selects the handler, and ucr here
     * carries the HTTP code, not the mUcr field.
     */
    public void onServerResponse(int calledFrom, String response, int ucr) {
        Logger.log(Log.DEBUG, TAG, "onServerResponse " + calledFrom + " / " + ucr);
        switch (calledFrom) {


            //post status calls back
            case CALLED_FROM_STAUS:
                switch (ucr) {
                    case 200:
                        try {
                            //response = {"success":true,"data":{"status_id":...},"ucr":...}
                            JSONObject j = new JSONObject(response);
                            JSONObject d = j.getJSONObject("data");
                            int status_id = d.getInt("status_id");
                            // The ucr from the response body, not mUcr, selects the speech setting
                            // and the notification id in sentNotification.
                            int c = j.getInt("ucr");
                            sentNotification(GeoFenceTransistionsIntentService.Success.YES, status_id, c);
                        } catch (JSONException e) {
                            if (Fabric.isInitialized()) {
                                Crashlytics.logException(e);
                            }
                        }
                        // The broadcast is sent even if parsing the response above failed, so
                        // listeners are told of every accepted status.
                        Intent output = new Intent();
                        output.putExtra("success", true);
                        output.setAction("ACTION_NEW_DATA");
                        output.putExtra("status", true);
                        Logger.log(Log.DEBUG, TAG, "sending broadcast!");
                        sendBroadcast(output);
                        break;
                    case 406:
                        sentNotification(GeoFenceTransistionsIntentService.Success.STATUS_DELETED);
                        break;
                    case 422:
                        sentNotification(GeoFenceTransistionsIntentService.Success.ALARM);
                        break;
                    case 401:
                        sentNotification(GeoFenceTransistionsIntentService.Success.LOGIN_FAILED);
                        try {
                            // After the login-failed notice, stored data is cleared through
                            // logoutCleanup; a failure there is only reported to crash logging.
                            Bestandsdaten bd = Bestandsdaten.getInstance(getApplicationContext());
                            Logger.log(Log.ERROR, TAG, "401 received, logging out!");
                            bd.logoutCleanup();
                        } catch (Exception e) {
                            if (Fabric.isInitialized()) {
                                Crashlytics.logException(e);
                            }

                        }
                        break;
                    case 423:
                        sentNotification(GeoFenceTransistionsIntentService.Success.SKIP_GEOFENCE);
                        break;
                    default:
                        sentNotification(GeoFenceTransistionsIntentService.Success.NO);
                }


                break;
            case 2:
                // known caller without a response to handle
                break;
            default:
                Logger.log(Log.DEBUG, TAG, "unkown caller in onServerResponse: " + calledFrom);
                // do nothing, so not a real call back
        }
    }

    /**
     * Used only to choose the failure title and sound for the NO case; true only when an active
     * network exists and reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Error cases carry no status or steigerID, so both are 0, which gives notification id 556 and
     * the speech key texttospeechgeofence0.
     */
    private void sentNotification(GeoFenceTransistionsIntentService.Success caseGiven) {
        sentNotification(caseGiven, 0, 0);
    }

    /**
     * Builds one notification for the given outcome; tapping it opens MainActivity on top of its
     * parent stack.
     */
    private void sentNotification(GeoFenceTransistionsIntentService.Success caseGiven, int status_id, int steigerID) {
        Logger.log(Log.DEBUG, TAG, "sentNotification " + caseGiven);
        //create notification


        Intent notificationIntent = new Intent(this, MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(MainActivity.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(notificationIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification
        // from this service.
        PendingIntent notificationPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        String channelID = "divGF";
        // YES goes to the success channel, PREPUSH to the plain channel, and every other case to
        // the error channel.
        switch (caseGiven) {
            case YES:
                channelID = "divGFSUCCESS";
                break;
            case PREPUSH:
                channelID = "divGF";
                break;
            default:
                channelID = "divGFERROR";
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext(), channelID);
        builder.setSmallIcon(R.drawable.ic_stat_name)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setColor(Color.RED)
                .setContentText(mMessage)
                .setContentIntent(notificationPendingIntent);

        Context context = this;

        SharedPreferences localSettings = context.getSharedPreferences("DIVERA_LOCALSETTINGS", Context.MODE_PRIVATE);
        // Speech sounds are opt-in per steigerID under keys such as texttospeechgeofence3; a
        // missing key means no sound.
        boolean speech = localSettings.getBoolean("texttospeechgeofence" + steigerID, false);


        switch (caseGiven) {
            case YES:
                try {
                    Bestandsdaten bd = Bestandsdaten.getInstance(getBaseContext());
                    // The title names the status found by id in the stored data; any failure, such
                    // as no matching status, falls back to the same title with ERROR.
                    String message = getString(R.string.geofence_event_msg, bd.getStatusWithID(status_id, steigerID).getName());

                    builder.setContentTitle(message)
                            .setLights(Color.GREEN, 1000, 1000)
                            .setVibrate(GeoFenceTransistionsIntentService.vibrationPattern)
                            .setPriority(Notification.PRIORITY_HIGH);
                } catch (Exception e) {
                    if (Fabric.isInitialized()) {
                        Crashlytics.logException(e);
                    }
                    String message = getString(R.string.geofence_event_msg, "ERROR");

                    builder.setContentTitle(message);
                }


                break;
            case NO:
                // The failure title tells a missing connection apart from other failures, and each
                // has its own sound name.
                if (isNetworkAvailable()) {
                    builder.setContentTitle(getString(R.string.geofence_event_failure))
                            .setLights(Color.RED, 1000, 1000)
                            .setPriority(Notification.PRIORITY_HIGH);

                    if (speech) {
                        Uri sound = GeoFenceTransistionsIntentService.parseSound("error", this);
                        if (sound != null)
                            builder.setSound(sound);
                    }
                } else {
                    builder.setContentTitle(getString(R.string.geofence_event_failure_connection))
                            .setLights(Color.RED, 1000, 1000)
                            .setPriority(Notification.PRIORITY_HIGH);


                    if (speech) {
                        Uri sound = GeoFenceTransistionsIntentService.parseSound("connection", this);
                        if (sound != null)
                            builder.setSound(sound);
                    }
                }
                break;
            case DELETED:
                builder.setContentTitle(getString(R.string.geofence_event_failure_geoID))
                        .setLights(Color.RED, 1000, 1000)
                        .setPriority(Notification.PRIORITY_HIGH);

                if (speech) {
                    Uri sound = GeoFenceTransistionsIntentService.parseSound("error", this);
                    if (sound != null)
                        builder.setSound(sound);
                }

                break;
            case GEOFENCE_DEACTIVATED:
                builder.setContentTitle(getString(R.string.geofence_event_failure_deactivated))
                        .setLights(Color.RED, 1000, 1000)
                        .setPriority(Notification.PRIORITY_LOW);
                break;
            case ALARM:
                builder.setContentTitle(getString(R.string.geofence_event_failure_alarm))
                        .setLights(Color.RED, 1000, 1000)
                        .setPriority(Notification.PRIORITY_LOW);
                break;
            case STATUS_DELETED:
                builder.setContentTitle(getString(R.string.geofence_event_failure_status))
                        .setLights(Color.RED, 1000, 1000)
                        .setPriority(Notification.PRIORITY_HIGH);
                if (speech) {
                    Uri sound = GeoFenceTransistionsIntentService.parseSound("error", this);
                    if (sound != null)
                        builder.setSound(sound);
                }
                break;
            case LOGIN_FAILED:
                builder.setContentTitle(getString(R.string.geofence_event_failure_logout))
                        .setLights(Color.RED, 1000, 1000)
                        .setPriority(Notification.PRIORITY_MAX);

                if (speech) {
                    Uri sound = GeoFenceTransistionsIntentService.parseSound("error", this);
                    if (sound != null)
                        builder.setSound(sound);
                }
                break;
            case SKIP_GEOFENCE:
                builder.setContentTitle(getString(R.string.geofence_event_status_skip))
                        .setLights(Color.RED, 1000, 1000)
                        .setPriority(Notification.PRIORITY_LOW);
                break;
            case PREPUSH:
                builder.setContentTitle(getString(R.string.geofence_event_prepush))

                        .setPriority(Notification.PRIORITY_LOW);

        }


        builder.setAutoCancel(true);


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id is 556 + steigerID * 1000, for example 3556 for steigerID 3, so each
        // steigerID keeps one notification that later outcomes replace.
        notificationManager.notify(556 + steigerID * 1000, builder.build());
    }
}
