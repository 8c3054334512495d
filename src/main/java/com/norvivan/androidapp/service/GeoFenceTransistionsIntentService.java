/*
 * Runs as a started Android service that turns geofence transitions into status updates on a
 * server. onStartCommand reads the GeofencingEvent, goes foreground, matches each prefixed fence
 * ID to a stored GeoFence through Bestandsdaten and keeps one fence per ucr. For each kept fence
 * it builds a JSON status body and starts a SetStatusRunnable on its own thread. The runnable
 * posts the body with retries, maps the HTTP result to a Success value and shows a per-ucr
 * notification. The shared started counter ties these paths together: each start and each extra
 * request adds to it, each finished or skipped unit subtracts, and the service stops itself once
 * it falls below 1.
 */
package com.norvivan.androidapp.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.helper.DiveraException;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.helper.NetworkUtility;
import com.norvivan.androidapp.listener.OnServerResponse;
import com.norvivan.androidapp.models.GeoFence;
import com.norvivan.androidapp.models.Status;
import com.norvivan.androidapp.receiver.GeofenceBroadcastReceiver;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import io.sentry.Sentry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoFenceTransistionsIntentService extends Service implements OnServerResponse {
    private final static String TAG = "GeoFence Service";
    /**
     * Vibration pattern in milliseconds as used by setVibrate: a 1 ms initial delay, then
     * alternating on and off durations.
     */
    public final static long[] vibrationPattern = {1, 250, 250, 250, 500, 250, 250, 250, 500, 1000};
    /**
     * Outstanding work units: one per onStartCommand plus one per extra ucr request. It is read
     * and written on the service's main thread and on every SetStatusRunnable thread, and each
     * finishing path runs the same check, stopping the service below 1.
     */
    public int started = 0;
    /**
     * Formats reset_date values as year-month-day and 24-hour time with seconds, in the device's
     * default time zone; onStartCommand is its only user.
     */
    public static final SimpleDateFormat mysqldatestring = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Outcome of one geofence event or status request. Both sentNotification methods map YES to
     * the success channel and every other value to the error channel, then pick a title per value.
     */
    public enum Success {
        YES, NO, DELETED, ALARM, STATUS_DELETED, LOGIN_FAILED, GEOFENCE_DEACTIVATED, SKIP_GEOFENCE, GEOFENCE_ERROR
    }

    /**
     * Sends one status body for one ucr off the main thread and reports its outcome through its
     * own onServerResponse. It uses the outer service for notifications, broadcasts and the
     * started counter.
     */
    public class SetStatusRunnable implements Runnable {

        public final Context mContext;
        public final int mUcr;
        public final String body;
        public final String message;

        /**
         * Keeps the application context rather than the passed context, so the object outlives
         * short-lived base contexts; message becomes the notification content text.
         */
        public SetStatusRunnable(String _body, Context mContext, int mUcr, String message) {
            Logger.log(TAG, Log.DEBUG, "new ");
            this.body = _body;
            this.mContext = mContext.getApplicationContext();
            this.mUcr = mUcr;
            this.message = message;
        }

        @Override
        public void run() {
            Logger.log(TAG, Log.DEBUG, "run ");
            try {
                callServer(0, new JSONObject(body));
            } catch (JSONException e) {
                Logger.log(TAG, Log.ERROR, e.toString());
                onServerResponse(400, "");
            }
        }

        /**
         * Sends one attempt, where counter is the attempt index starting at 0, and retries by
         * calling itself. A 200 with success true is stored and reported as 200. A 200 without it,
         * or one that fails to parse, becomes 400. 422, 406 and 401 are final. Other codes and a
         * null result are retried, up to attempt index 5, which makes six attempts. After the last
         * one, a null result ends as 404.
         */
        public void callServer(int counter, @NonNull JSONObject body) {

            Logger.log(TAG, Log.DEBUG, "callServer " + counter + (mContext != null ? "" : " context null"));
            ServiceHandler sh = new ServiceHandler(mContext);
            // The returned pair holds the response body first and the HTTP status second; a null
            // pair takes the no-response branch below.
            Pair<String, Integer> ret = sh.makeServicePostCall(this.mUcr, "https://app.statusapp.example/api/v2/statusgeber/set-status", body);

            if (ret != null) {

                if (ret.second == 200) {
                    try {
                        JSONObject resp = new JSONObject(ret.first);
                        if (resp.getBoolean("success")) {
                            try {
                                // The raw response body is saved through Bestandsdaten before the
                                // success notification, so the app's stored status data already
                                // matches what the broadcast announces.
                                Bestandsdaten.getMiniInstance(mContext).setStatusdata(ret.first);
                                onServerResponse(200, ret.first);
                                return;
                            } catch (Exception e) {
                                Logger.log(TAG, Log.ERROR, "success error: " + e);
                                Sentry.captureException(e);
                                return;
                            }
                        }

                    } catch (JSONException e) {
                        Logger.log(TAG, Log.ERROR, "find success: " + e);
                    }
                    // Reached when success is false or the body has no readable success flag; 400
                    // ends in the default branch and the generic failure notification.
                    onServerResponse(400, ret.first);
                } else if (ret.second == 422
                        || ret.second == 406
                        || ret.second == 401) {

                    // These codes mean the server gave a definite answer, so they are reported
                    // once without retrying.
                    onServerResponse(ret.second, ret.first);
                } else {
                    Logger.log(TAG, Log.ERROR, "response not 200 : " + ret.second);

                    // The status of the sixth failed attempt is passed on unchanged and usually
                    // lands in the default failure branch.
                    if (counter > 4) {
                        onServerResponse(ret.second, ret.first);
                        return;
                    }
                    try {
                        // The delay grows with the attempt: 1000 + counter*20000 ms. Counters 0 to
                        // 4 give 1 s, 21 s, 41 s, 61 s and 81 s, which is 205 s of sleeping on
                        // this thread before the sixth attempt.
                        Thread.sleep(1000L + (counter * 10L) * 2000L);
                    } catch (InterruptedException e1) {
                        Logger.log(TAG, Log.ERROR, e1.toString());
                    }
                    // An interrupted sleep is only logged; the next attempt still runs right away.
                    callServer(counter + 1, body);
                }
            } else {

                if (counter > 4) {

                    // No response after six attempts is reported as 404, which has no case of its
                    // own and falls to the NO notification.
                    onServerResponse(404, "");
                } else {
                    try {
                        Thread.sleep(1000L + (counter * 10L) * 2000L);
                    } catch (InterruptedException e) {
                        Logger.log(TAG, Log.ERROR, e.toString());
                    }
                    callServer(counter + 1, body);
                }
            }

        }

        /**
         * Maps a final status code to a notification. On 200 it reads status_id from the data
         * object and ucr from the response top level, then tells the app about new data. 401 also
         * runs the logout cleanup; 403 has no case here and falls to default. Every call
         * decrements started once, so the last finishing runnable stops the service.
         */
        public void onServerResponse(int statuscode, String body) {
            Logger.log(TAG, Log.DEBUG, "onServerResponse 1 / " + statuscode);
            switch (statuscode) {
                case 200:
                    try {
                        JSONObject response = new JSONObject(body);
                        sentNotification(Success.YES,
                                response.getJSONObject("data").getInt("status_id"),
                                response.getInt("ucr"));
                    } catch (JSONException e) {
                        // A parse failure only skips the success notification; the new-data
                        // broadcast below is still sent.
                        Sentry.captureException(e);
                    }
                    Intent nd = new Intent();
                    nd.putExtra("success", true);
                    nd.setAction("ACTION_NEW_DATA");
                    // Setting the package limits delivery of the ACTION_NEW_DATA broadcast to
                    // receivers in this app.
                    nd.setPackage(getPackageName());
                    nd.putExtra("status", true);
                    Logger.log(TAG, Log.DEBUG, "sending broadcast!");
                    sendBroadcast(nd);
                    break;
                case 406:
                    sentNotification(Success.STATUS_DELETED, 0, 0);
                    break;
                case 422:
                    sentNotification(Success.ALARM, 0, 0);
                    break;
                case 423:
                    sentNotification(Success.SKIP_GEOFENCE, 0, 0);
                    break;
                case 401: {
                    sentNotification(Success.LOGIN_FAILED, 0, 0);
                    try {
                        Bestandsdaten dbi = Bestandsdaten.getInstance(getApplicationContext(), false);
                        Logger.log(TAG, Log.ERROR, "401 received, logging out!");
                        dbi.logoutCleanup();
                    } catch (Exception e) {
                        Sentry.captureException(e);
                    }
                }
                break;
                default:
                    sentNotification(Success.NO, 0, 0);
                    break;

            }
            // Releases the unit counted for this request, whatever the outcome, so the foreground
            // notification does not stay after the last request ends.
            started--;
            if (started < 1) {
                Logger.log(TAG, Log.DEBUG, "cleanup()");
                // Passing true also removes the foreground notification that onStartCommand
                // posted.
                stopForeground(true);
                stopSelf();
            } else {
                Logger.log(TAG, Log.DEBUG, "not stoppingforeground: " + started);
            }
        }


        /**
         * Builds the result notification for one request. The content text is always the
         * runnable's message, and the title depends on success. The notification id 556 + ucr*1000
         * gives each ucr its own slot: ucr 3 posts as 3556. Error outcomes are passed ucr 0 and
         * post as 556, the same id the outer sentNotification uses, so the later one replaces the
         * earlier.
         */
        public void sentNotification(GeoFenceTransistionsIntentService.Success success, int status_id, int ucr) {

            Logger.log(TAG, Log.DEBUG, "sentNotification");
            Intent resultIntent;
            resultIntent = new Intent(GeoFenceTransistionsIntentService.this,
                    MainActivity.class);

            // Tapping opens MainActivity on top of its declared parent stack, not as a lone
            // activity.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(GeoFenceTransistionsIntentService.this);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(resultIntent);

            PendingIntent pIntent = stackBuilder.getPendingIntent(
                    0, PendingIntent.FLAG_UPDATE_CURRENT);


            String chID;
            // Only the success outcome gets its own channel; the listed error values are written
            // out but share the default branch.
            switch (success) {

                case YES:
                    chID = "divGFSUCCESS";
                    break;
                case NO:
                case DELETED:
                case ALARM:
                case STATUS_DELETED:
                case LOGIN_FAILED:
                case GEOFENCE_DEACTIVATED:
                case SKIP_GEOFENCE:
                case GEOFENCE_ERROR:
                default:
                    chID = "divGFERROR";
                    break;

            }
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                    getBaseContext(), chID)
                    .setSmallIcon(R.drawable.ic_logo_small)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                            R.mipmap.ic_launcher))
                    .setColor(Color.RED)
                    .setContentText(message)
                    .setContentIntent(pIntent);
            switch (success) {
                case YES:
                    try {
                        Bestandsdaten mDBI = Bestandsdaten.getMiniInstance(GeoFenceTransistionsIntentService.this.getBaseContext());
                        // The status name comes from the local status list of the ucr's central
                        // cluster. Any exception, including a status that is not found, falls back
                        // to an ERROR title without lights or vibration.
                        Status status = mDBI.getStatusWithID(status_id, mDBI.getCentralCluster(ucr));
                        mBuilder.setContentTitle(GeoFenceTransistionsIntentService.this.getString(R.string.geofence_event_msg, status.name));
                        mBuilder.setLights(Color.GREEN, 1000, 1000);
                        mBuilder.setVibrate(vibrationPattern);
                        mBuilder.setPriority(Notification.PRIORITY_HIGH);
                    } catch (Exception e) {
                        Sentry.captureException(e);
                        mBuilder.setContentTitle(GeoFenceTransistionsIntentService.this.getString(R.string.geofence_event_msg, "ERROR"));
                    }
                    break;
                case NO:
                    // The title tells a failed request apart from missing connectivity, judged
                    // when the notification is built, not when the request failed.
                    if (NetworkUtility.isNetworkAvailable(GeoFenceTransistionsIntentService.this)) {
                        mBuilder.setContentTitle(GeoFenceTransistionsIntentService.this.getString(R.string.geofence_event_failure));
                        mBuilder.setLights(Color.RED, 1000, 1000);
                        mBuilder.setPriority(Notification.PRIORITY_HIGH);
                    } else {
                        mBuilder.setContentTitle(GeoFenceTransistionsIntentService.this.getString(R.string.geofence_event_failure_connection));
                        mBuilder.setLights(Color.RED, 1000, 1000);
                        mBuilder.setPriority(Notification.PRIORITY_HIGH);
                    }
                    break;
                case DELETED:
                    mBuilder.setContentTitle(GeoFenceTransistionsIntentService.this.getString(R.string.geofence_event_failure_geoID));
                    mBuilder.setLights(Color.RED, 1000, 1000);
                    mBuilder.setPriority(Notification.PRIORITY_HIGH);
                    break;
                case ALARM:
                    mBuilder.setContentTitle(GeoFenceTransistionsIntentService.this.getString(R.string.geofence_event_failure_alarm));
                    mBuilder.setLights(Color.RED, 1000, 1000);
                    // A running alarm blocking the status change is shown at low priority, unlike
                    // the other failures.
                    mBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
                    break;
                case STATUS_DELETED:
                    mBuilder.setContentTitle(GeoFenceTransistionsIntentService.this.getString(R.string.geofence_event_failure_status));
                    mBuilder.setLights(Color.RED, 1000, 1000);
                    mBuilder.setPriority(Notification.PRIORITY_HIGH);
                    break;
                case LOGIN_FAILED:
                    mBuilder.setContentTitle(GeoFenceTransistionsIntentService.this.getString(R.string.geofence_event_failure_logout));
                    mBuilder.setLights(Color.RED, 1000, 1000);
                    mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                    break;
                case SKIP_GEOFENCE:
                    mBuilder.setContentTitle(GeoFenceTransistionsIntentService.this.getString(R.string.geofence_event_status_skip));
                    mBuilder.setLights(Color.RED, 1000, 1000);
                    mBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
                    break;
                case GEOFENCE_DEACTIVATED:
                    mBuilder.setContentTitle(GeoFenceTransistionsIntentService.this.getString(R.string.geofence_event_failure_deactivated));
                    mBuilder.setLights(Color.RED, 1000, 1000);
                    mBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
                    break;
                default:
                    break;
            }

            // Auto-cancel removes the notification once the user taps it.
            mBuilder.setAutoCancel(true);
            NotificationManager mNotificationManager =
                    (NotificationManager) GeoFenceTransistionsIntentService.this.getSystemService(Context.NOTIFICATION_SERVICE);
            // one notification per ucr
            mNotificationManager.notify(556 + ucr * 1000, mBuilder.build());
        }

    } // end of status Runnable


    /**
     * Android creates services through a public no-argument constructor, so it has to stay.
     */
    public GeoFenceTransistionsIntentService() {

    }

    public static Uri parseSound(Context context, String soundName) {
        // set Notification Sound
        if (soundName.length() > 1)
            return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                    "://" + context.getPackageName() + "/raw/" + soundName);
        else
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log(TAG, Log.DEBUG, "onstart!");
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // Counts this start before any branch, so every path below must release it once: at the
        // early return, through a request's final result, or through the skip block.
        started++;
        Intent resultIntent = new Intent(this, MainActivity.class);
        // stays true while no status request has been started
        boolean skip = true;

        // The immutable flag is required for pending intents on newer Android versions; this one
        // only reopens MainActivity.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT |
                        PendingIntent.FLAG_IMMUTABLE);
        // Posted at once as the foreground notification so the service can run while requests are
        // pending; it is removed when started drops below 1.
        Notification notification = new NotificationCompat.Builder(this, "divGF")
                .setContentTitle(getString(R.string.geofence_event_prepush))
                .setContentText(getString(R.string.geofence_event_prepush_message))
                .setSmallIcon(R.drawable.ic_logo_small)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build();
        try {
            // A failed foreground start is logged and reported, and the event is still processed.
            startForeground(127852373, notification);
        } catch (Exception e) {
            Logger.log(TAG, Log.ERROR, "foregroundNotification: " + e);
            Sentry.captureException(e);
        }

        // Fetched before the error check; the fence list can be null, which later branches check
        // or let the surrounding catch handle.
        List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

        // The error code is passed in the status_id slot, because the outer sentNotification picks
        // the title and help link from it when the outcome is GEOFENCE_ERROR.
        if (geofencingEvent.hasError()) {
            int errorCode = geofencingEvent.getErrorCode();
            sentNotification(Success.GEOFENCE_ERROR, errorCode, 0);
            switch (errorCode) {
                case GeofenceStatusCodes.GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION:
                    Logger.log(TAG, Log.DEBUG, "GeoFence Error: insuffiecent" + errorCode);
                    Sentry.captureException(new Exception("Geofence inssufficient " + errorCode));
                    break;
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                    Logger.log(TAG, Log.DEBUG, "GeoFence Error: Too Many geofences for App  " + errorCode);
                    Sentry.captureException(new Exception("Geofence too many " + errorCode));
                    break;
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                    Logger.log(TAG, Log.DEBUG, "GeoFence Error: too many pendingintents to addGeo" + errorCode);
                    Sentry.captureException(new Exception("Geofence too many pending " + errorCode));
                    break;
                case GeofenceStatusCodes.ERROR:
                case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                    Logger.log(TAG, Log.DEBUG, "GeoFence Error: Geofence Service not available " + errorCode);
                    Sentry.captureException(new Exception("Geofence not avilable " + errorCode));
                    break;
                default:
                    Logger.log(TAG, Log.DEBUG, "GeoFence Unkown Error: " + errorCode);
                    Sentry.captureException(new Exception("Geofence unkown error " + errorCode));
                    break;
            }
        } else {

            // Get the transition type.
            int geofenceTransition = geofencingEvent.getGeofenceTransition();


            Logger.log(TAG, Log.DEBUG, "geofenceEvent: " + geofenceTransition);

            // Only entry and exit lead to requests; any other transition, including -1, is logged,
            // reported to Sentry and leaves skip true.
            if (geofenceTransition != Geofence.GEOFENCE_TRANSITION_ENTER
                    && geofenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT) {

                // The catch keeps logging failures here, such as a null fence list, from ending
                // the handler before the skip block runs.
                try {
                    if (!geofencingEvent.hasError()) {
                        Logger.log(TAG, Log.ERROR, "event neither transition enter or exit and no error :" +
                                geofenceTransition);

                        for (Geofence gf : triggeringGeofences) {
                            Logger.log(TAG, Log.ERROR, geofenceTransition + " requestID  " + gf.getRequestId());

                        }
                    } else
                        Logger.log(TAG, Log.ERROR, geofencingEvent.getErrorCode() + " event neither transition enter or exit and has error :" +
                                geofenceTransition);

                } catch (Exception e) {
                    Logger.log(TAG, Log.ERROR, "gf t eventhandler " + e);
                }

                // -1 gets its own message so those reports group apart from other unexpected
                // transition values.
                if (geofenceTransition == -1) {
                    Sentry.captureException(new DiveraException("event neither transition is -1"));

                } else {
                    Sentry.captureException(new DiveraException("event neither transition enter or exit: " + geofenceTransition));

                }

            } else {
                // Collects at most one fence per ucr: geofence maps ucr to the chosen fence, and
                // ucr keeps the order in which fences were accepted.
                String toSend = "";
                // loop through triggering IDs
                SparseArray<GeoFence> geofence = new SparseArray<>();
                ArrayList<Integer> ucr = new ArrayList<>();

                Bestandsdaten dbi = Bestandsdaten.getMiniInstance(getApplicationContext());
                // With geofencing off, the stored fences are queued for deletion and the user is
                // told. Without a fence list there is nothing to match. Either way this start's
                // count is released here, because the method returns before the skip block.
                if (!dbi.isGeofenceOn() || triggeringGeofences == null) {
                    if (!dbi.isGeofenceOn()) {
                        Logger.log(TAG, Log.ERROR, "geofence off! stopping");
                        Data.Builder builder = new Data.Builder();
                        builder.putString("ACTION_KEY", "ACTION_DELETE");

                        // The work is queued as unique work under a fixed name with REPLACE, so
                        // repeated triggers cancel a pending deletion and queue a new one. When
                        // the expedited quota is used up, it runs as normal work instead.
                        OneTimeWorkRequest.Builder workR = new OneTimeWorkRequest.Builder(GeoFenceManager.class)
                                .setInputData(builder.build());
                        workR.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
                        OneTimeWorkRequest workRequest = workR.build();
                        WorkManager instance = WorkManager.getInstance(getApplicationContext());

                        instance.enqueueUniqueWork("divera_geofence_worker1", ExistingWorkPolicy.REPLACE, workRequest);


                        sentNotification(Success.GEOFENCE_DEACTIVATED, 0, 0);
                    } else {
                        Logger.log(TAG, Log.ERROR, "triggeringGeofences, stopping");
                    }
                    started--;
                    if (started < 1) {
                        Logger.log(TAG, Log.DEBUG, "cleanup()");
                        stopForeground(true);
                        stopSelf();
                    }
                    return START_NOT_STICKY;
                }
                Logger.log(TAG, Log.DEBUG, "oHW size: " + triggeringGeofences.size());
                // When status updates by geofence are off, no fence is looked up; the user gets
                // the deactivated notice and skip stays true.
                if (dbi.geofenceStatusOn) {
                    for (Geofence gf : triggeringGeofences) {
                        // Only IDs with the app's prefix are handled. The rest of the ID must
                        // parse as an int: the prefix followed by 42 gives geoID 42.
                        if (gf.getRequestId().startsWith("DIVERA")) {
                            Logger.log(TAG, Log.DEBUG, "requestID: " + gf.getRequestId());

                            int geoID = Integer.parseInt(gf.getRequestId().replaceFirst("DIVERA", ""));
                            // The lookup pairs the stored fence with the ucr it belongs to; a null
                            // pair means the ID is not stored, which is written to the
                            // user-visible geofence log.
                            Pair<GeoFence, Integer> resp = dbi.lookupGEOID(geoID);
                            if (resp != null) {
                                GeoFence status = resp.first;
                                int ucrr = resp.second;
                                if (status != null) {
                                    // Hidden fences are skipped like unknown ones.
                                    if (!status.hidden) {
                                        // oStatus is the fence already kept for this ucr. The new
                                        // one replaces it only if its id is above 0 and its radius
                                        // is strictly smaller on entry, or strictly larger on
                                        // exit. On entry with a kept radius of 200, a fence of
                                        // radius 100 and id 5 replaces it. A fence of radius 200,
                                        // or one with id 0, is dropped.
                                        GeoFence oStatus = geofence.get(ucrr);
                                        Logger.log(TAG, Log.DEBUG, gf.getRequestId() + " ausgelöst");

                                        // one fence per ucr: on entry the smaller, on exit the larger radius wins
                                        if (oStatus != null
                                                && (geofenceTransition != Geofence.GEOFENCE_TRANSITION_ENTER || status.id <= 0 || status.radius >= oStatus.radius)
                                                && (geofenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT || status.id <= 0 || status.radius <= oStatus.radius)) {
                                            Logger.log(TAG, Log.ERROR, "geofence dumped because smaller entry");
                                        } else {
                                            geofence.put(ucrr, status);
                                            ucr.add(ucrr);
                                        }
                                    } else {
                                        // ignore
                                        Logger.log(TAG, Log.ERROR, "geofence unkown: " + geoID);
                                    }
                                } else {
                                    Logger.log(TAG, Log.ERROR, "geofence unkown: " + geoID);
                                }
                            } else {
                                Logger.log(TAG, Log.ERROR, "resp null geofence unkown: " + geoID);
                                // getBaseContext can be null in some service states, so the
                                // service itself is the fallback context.
                                Context baseContext = getBaseContext();
                                if (baseContext == null) baseContext = this;
                                GeofenceBroadcastReceiver.putLogMsg(baseContext, R.string.geofence_log_not_found);
                            }
                        } else {
                            Logger.log(TAG, Log.DEBUG, "geoID no prefix: " + gf.getRequestId());

                        }
                    }
                    // Nothing kept means no request and skip stays true; the user-visible geofence
                    // log gets a separate not-found entry.
                    if (geofence.size() > 0) {
                        // This start already counts for one request, so each further ucr adds one.
                        // With three ucrs, started goes from 1 to 3, each of the three runnables
                        // subtracts one, and the last stops the service.
                        started += ucr.size() - 1;
                        for (Integer _ucr : ucr) {
                            final int _statusID;
                            GeoFence gfence = geofence.get(_ucr);
                            boolean isEnter = (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER);
                            // The status to set depends on the direction: the fence's entry status
                            // on entry, its exit status on exit.
                            _statusID = isEnter ? gfence.entryStatusID : gfence.exitStatusID;

                            String statusName = gfence.text;
                            String message = null;
                            // Counts every triggering fence, including ignored or unknown ones, so
                            // the message switches to the multi-fence wording whenever more than
                            // one fence fired.
                            int countTransitions = triggeringGeofences.size();
                            try {
                                Context baseContext = getBaseContext();
                                if (baseContext != null) {
                                    Resources resources = baseContext.getResources();
                                    if (resources != null) {
                                        if (countTransitions > 1) {
                                            if (isEnter) {
                                                message = resources.getString(R.string.geofenceEntryMul, statusName);
                                            } else {
                                                message = resources.getString(R.string.geofenceExitMul, statusName);
                                            }
                                        } else {
                                            if (isEnter) {
                                                message = resources.getString(R.string.geofenceEntry, statusName);
                                            } else {
                                                message = resources.getString(R.string.geofenceExit, statusName);
                                            }
                                        }
                                    } else
                                        Logger.log(TAG, Log.ERROR, "resources null!");
                                }
                            } catch (Exception e) {
                                Logger.log(TAG, Log.ERROR, "create MEssage : " + e);
                            }
                            // German fallback text, used when resources are unavailable or
                            // formatting threw, so the notification always has a message.
                            if (message == null) {
                                if (countTransitions > 1) {
                                    if (isEnter)
                                        message = statusName + " betreten, andere ignoriert";
                                    else
                                        message = statusName + " verlassen, andere ignoriert";
                                } else {
                                    if (isEnter)
                                        message = statusName + " betreten";
                                    else
                                        message = statusName + " verlassen";
                                }
                            }
                            Logger.log(TAG, Log.DEBUG, "new requestbody ");
                            JSONObject request = new JSONObject();
                            JSONObject status_obj = new JSONObject();
                            try {
                                // A status id of 0 or below means this fence sets nothing in that
                                // direction, and no body is built.
                                if (_statusID > 0) {
                                    long timestamp = 0;

                                    boolean statusSet = false;
                                    if (isEnter) {
                                        if (gfence.entryStatusTime > 0) {
                                            // The reset time is now plus the configured minutes:
                                            // an entryStatusTime of 30 adds 30*1000*60 = 1,800,000
                                            // ms. It is sent with the status the server should
                                            // switch back to at that time.
                                            timestamp = System.currentTimeMillis() + (gfence.entryStatusTime * 1000L * 60L);
                                            status_obj.put("reset_date", mysqldatestring.format(new Date((long) timestamp)));
                                            status_obj.put("reset_to", gfence.entryStatusTo);
                                            statusSet = true;

                                        }
                                    }
                                    if (!isEnter) {
                                        if (gfence.exitStatusTime > 0) {
                                            timestamp = System.currentTimeMillis() + (gfence.exitStatusTime * 1000L * 60L);
                                            status_obj.put("reset_date", mysqldatestring.format(new Date((long) timestamp)));
                                            status_obj.put("reset_to", gfence.exitStatusTo);
                                            statusSet = true;
                                        }

                                    }
                                    if (!statusSet) {
                                        // -1 marks that no automatic reset applies in this
                                        // direction.
                                        status_obj.put("reset_date", -1);
                                    }
                                    status_obj.put("id", _statusID);
                                    // The server gets the direction as a number: 1 for entry, 2
                                    // for exit.
                                    status_obj.put("geofence", isEnter ? 1 : 2);
                                    status_obj.put("alarm_skip", gfence.skipAlarm);
                                    if (gfence.skipStatusplan) {
                                        status_obj.put("status_skip_statusplan", 1);
                                    }

                                    request.put("Status", status_obj);

                                    Logger.log(TAG, Log.DEBUG, request.toString());

                                    toSend = request.toString();
                                } else {
                                    Logger.log(TAG, Log.DEBUG, "Status =< 0");
                                    toSend = "";
                                }
                            } catch (JSONException e) {

                                Logger.log(TAG, Log.ERROR, e.toString());
                                Sentry.captureException(e);
                                // A body that cannot be built is reported through the interface
                                // callback as a 400 result, which shows the failure notification.
                                // The count for this ucr is released just below, because toSend
                                // stays empty.
                                onServerResponse("", 1, 400);
                                toSend = "";
                            }

                            // Each request runs on its own thread, since callServer blocks during
                            // its retry sleeps.
                            if (!toSend.isEmpty()) {
                                Context baseContext = getBaseContext();
                                if (baseContext == null) baseContext = this;
                                SetStatusRunnable sR = new SetStatusRunnable(toSend, baseContext, _ucr, message);
                                new Thread(sR).start();
                                skip = false;
                            } else
                                started--;
                        }
                    } else {
                        Logger.log(TAG, Log.DEBUG, "geofence.size == 0, no geofences detected.");
                        Context baseContext = getBaseContext();
                        if (baseContext == null) baseContext = this;
                        GeofenceBroadcastReceiver.putLogMsg(baseContext, R.string.geofence_log_not_found_2);
                    }
                } else {
                    sentNotification(Success.GEOFENCE_DEACTIVATED, 0, 0);
                }
            }
        }
        // Reached when no runnable was started; this start's count is released here, since no
        // result callback will release it.
        if (skip) {
            started--;
            if (started < 1) {
                Logger.log(TAG, Log.DEBUG, "cleanup()");
                stopForeground(true);
                stopSelf();
            }
        }
        // If the process is killed before stopSelf, the system restarts the service and delivers
        // the same intent again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onServerResponse(String body, int caller, int statuscode) {
        Logger.log(TAG, Log.DEBUG, "onServerResponse " + caller + "");
        switch (caller) {
            case 1:
                switch (statuscode) {
                    case 200:
                        try {
                            JSONObject response = new JSONObject(body);
                            sentNotification(Success.YES,
                                    response.getJSONObject("data").getInt("status_id"),
                                    response.getInt("ucr"));

                        } catch (JSONException e) {
                            Sentry.captureException(e);
                        }
                        Intent nd = new Intent();
                        nd.putExtra("success", true);
                        nd.setAction("ACTION_NEW_DATA");
                        nd.setPackage(getPackageName());
                        nd.putExtra("status", true);
                        Logger.log(TAG, Log.DEBUG, "sending broadcast!");
                        sendBroadcast(nd);
                        break;
                    case 406:
                        sentNotification(Success.STATUS_DELETED, 0, 0);
                        break;
                    case 422:
                        sentNotification(Success.ALARM, 0, 0);
                        break;
                    case 401:
                    case 403: {
                        sentNotification(Success.LOGIN_FAILED, 0, 0);
                        try {
                            // This path gets Bestandsdaten through getMiniInstance, while the
                            // runnable's 401 handling uses getInstance with false.
                            Bestandsdaten dbi = Bestandsdaten.getMiniInstance(getApplicationContext());
                            Logger.log(TAG, Log.ERROR, "401 received, logging out!");
                            dbi.logoutCleanup();
                        } catch (Exception e) {
                            Sentry.captureException(e);
                        }
                    }
                    break;
                    default:
                        sentNotification(Success.NO, 0, 0);
                        break;

                }
                break;
            case 2:

                break;
            default:
                Logger.log(TAG, Log.DEBUG, "unkown caller in onServerResponse: " + caller);
                break;

        }
    }

    /**
     * Builds notifications for events handled on the service itself: geofence errors, deactivation
     * and interface callbacks. It uses the same channel mapping as the runnable's version, sets a
     * content text per outcome, and always posts under id 556. Several failure cases replace the
     * tap action with a help page opened in a browser, and on API levels below 26 they set their
     * own sound.
     */
    public void sentNotification(GeoFenceTransistionsIntentService.Success success, int status_id, int ucr) {

        Logger.log(TAG, Log.DEBUG, "sentNotification");
        Intent resultIntent;
        resultIntent = new Intent(getApplicationContext(),
                MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        PendingIntent pIntent = stackBuilder.getPendingIntent(
                0, PendingIntent.FLAG_UPDATE_CURRENT);


        String chID;
        switch (success) {

            case YES:
                chID = "divGFSUCCESS";
                break;
            case NO:
            case DELETED:
            case ALARM:
            case STATUS_DELETED:
            case LOGIN_FAILED:
            case GEOFENCE_DEACTIVATED:
            case SKIP_GEOFENCE:
            case GEOFENCE_ERROR:
            default:
                chID = "divGFERROR";
                break;

        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this, chID)
                .setSmallIcon(R.drawable.ic_logo_small)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                        R.mipmap.ic_launcher))
                .setColor(Color.RED)
                .setContentIntent(pIntent);
        switch (success) {
            case YES:
                try {
                    mBuilder.setContentText(getString(R.string.geofence_event_success_yes_message));
                    // As in the runnable's version, any failure to find the status, including a
                    // null result, only changes the title to ERROR.
                    Bestandsdaten mDBI = Bestandsdaten.getMiniInstance(getBaseContext());
                    Status status = mDBI.getStatusWithID(status_id, mDBI.getCentralCluster(ucr));
                    mBuilder.setContentTitle(getString(R.string.geofence_event_msg, status.name));
                    mBuilder.setLights(Color.GREEN, 1000, 1000);
                    mBuilder.setVibrate(vibrationPattern);
                    mBuilder.setPriority(Notification.PRIORITY_HIGH);
                } catch (Exception e) {
                    Logger.log(TAG, Log.ERROR, "error in sentNotification " + e);
                    Sentry.captureException(e);
                    mBuilder.setContentTitle(getString(R.string.geofence_event_msg, "ERROR"));
                }
                break;
            case NO:
                if (NetworkUtility.isNetworkAvailable(getApplicationContext())) {
                    mBuilder.setContentTitle(getString(R.string.geofence_event_failure));
                    mBuilder.setLights(Color.RED, 1000, 1000);
                    mBuilder.setPriority(Notification.PRIORITY_HIGH);
                    // With a network available, the failure notification opens a help page through
                    // ACTION_VIEW instead of the app's task stack.
                    mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.statusapp.example/x/jwAB")), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                    // From API 26 the sound comes from the notification channel, so a
                    // per-notification sound is only set on older versions.
                    if (Build.VERSION.SDK_INT < 26) {
                        Uri _uri = parseSound(this, "error");
                        if (_uri != null) mBuilder.setSound(_uri);
                    }
                } else {
                    mBuilder.setContentTitle(getString(R.string.geofence_event_failure_connection));
                    mBuilder.setLights(Color.RED, 1000, 1000);
                    mBuilder.setPriority(Notification.PRIORITY_HIGH);
                    mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.statusapp.example/x/kQAB")), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                    if (Build.VERSION.SDK_INT < 26) {
                        Uri _uri = parseSound(this, "connection");
                        if (_uri != null) mBuilder.setSound(_uri);
                    }
                }
                mBuilder.setContentText(GeoFenceTransistionsIntentService.this.getString(R.string.geofence_event_success_no_message));
                break;
            case DELETED:
                mBuilder.setContentTitle(getString(R.string.geofence_event_failure_geoID));
                mBuilder.setLights(Color.RED, 1000, 1000);
                mBuilder.setPriority(Notification.PRIORITY_HIGH);
                mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.statusapp.example/x/lAAB")), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                if (Build.VERSION.SDK_INT < 26) {
                    Uri _uri = parseSound(this, "error");
                    if (_uri != null) mBuilder.setSound(_uri);
                }
                mBuilder.setContentText(GeoFenceTransistionsIntentService.this.getString(R.string.geofence_event_success_no_message));
                break;
            // A running alarm blocking the change is shown at low priority, without its own sound.
            case ALARM:
                mBuilder.setContentTitle(getString(R.string.geofence_event_failure_alarm));
                mBuilder.setLights(Color.RED, 1000, 1000);
                mBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
                mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.statusapp.example/x/lwAB")), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                mBuilder.setContentText(GeoFenceTransistionsIntentService.this.getString(R.string.geofence_event_success_alarm_message));
                break;
            case STATUS_DELETED:
                mBuilder.setContentTitle(getString(R.string.geofence_event_failure_status));
                mBuilder.setLights(Color.RED, 1000, 1000);
                mBuilder.setContentText(GeoFenceTransistionsIntentService.this.getString(R.string.geofence_event_success_no_message));
                if (Build.VERSION.SDK_INT < 26) {
                    Uri _uri = parseSound(this, "error");
                    if (_uri != null) mBuilder.setSound(_uri);
                }
                mBuilder.setPriority(Notification.PRIORITY_HIGH);
                mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.statusapp.example/x/mgAB")), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                break;
            case LOGIN_FAILED:
                mBuilder.setContentTitle(getString(R.string.geofence_event_failure_logout));
                mBuilder.setLights(Color.RED, 1000, 1000);
                mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                if (Build.VERSION.SDK_INT < 26) {
                    Uri _uri = parseSound(this, "error");
                    if (_uri != null) mBuilder.setSound(_uri);
                }
                mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.statusapp.example/x/nAAB")), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                mBuilder.setContentText(GeoFenceTransistionsIntentService.this.getString(R.string.geofence_event_success_login_message));
                break;
            case SKIP_GEOFENCE:
                mBuilder.setContentTitle(getString(R.string.geofence_event_status_skip));
                mBuilder.setLights(Color.RED, 1000, 1000);
                mBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
                mBuilder.setContentText(getString(R.string.geofence_event_success_skip_message));
                break;
            case GEOFENCE_DEACTIVATED:
                mBuilder.setContentTitle(getString(R.string.geofence_event_failure_deactivated));
                mBuilder.setLights(Color.RED, 1000, 1000);
                mBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
                mBuilder.setContentText(getString(R.string.geofence_event_success_deactivated_message));
                mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.statusapp.example/x/ngAB")), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                break;
            case GEOFENCE_ERROR:
                mBuilder.setContentText(getString(R.string.geofencing_event_failure_not_available_text));
                // For GEOFENCE_ERROR, status_id holds the geofencing error code from
                // onStartCommand, not a status. Known codes pick their own title and some a help
                // link; unknown codes put the number into a generic title.
                switch (status_id) {
                    case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                        mBuilder.setContentTitle(getString(R.string.geofencing_event_failure_not_available));
                        break;
                    case GeofenceStatusCodes.ERROR:
                        mBuilder.setContentIntent(PendingIntent.getActivity(this, 0,
                                new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.statusapp.example/x/8gCiAg")),
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                        mBuilder.setContentTitle(getString(R.string.geofence_fail_error));
                        break;
                    case GeofenceStatusCodes.GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION:
                        mBuilder.setContentText(getString(R.string.geofence_fail_insufficient));
                        break;
                    case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                        mBuilder.setContentTitle(getString(R.string.geofencing_event_failure_too_many));
                        mBuilder.setContentIntent(PendingIntent.getActivity(this, 0,
                                new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.statusapp.example/x/oAAB")),
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                        break;
                    case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                        mBuilder.setContentTitle(getString(R.string.geofencing_event_failure_too_pending));
                        mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.statusapp.example/x/ogAB")), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                        break;
                    default:
                        mBuilder.setContentTitle(getString(R.string.geofencing_event_failure_unkown, status_id));
                        break;
                }
                // Content text for all geofence errors is set last, after the per-code choices
                // above.
                mBuilder.setContentText(GeoFenceTransistionsIntentService.this.getString(R.string.geofence_event_success_no_message));
                break;
            default:
                break;
        }

        mBuilder.setAutoCancel(true);
        // The fixed id 556 means each notification from this method replaces the previous one, and
        // also the runnable's notification for ucr 0.
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // mId allows you to update the notification later on.
        mNotificationManager.notify(556, mBuilder.build());

    }


}
