/*
 * Runs the alarm pop-up the way a push starts it: a Firebase RemoteMessage is fed into
 * MessagingService, and the AlertActivity it starts is built from the started intent and run
 * against the test server. Before each test, setUp grants the notification permission, signs in,
 * clears MessagingService.activeAlert, sets the app theme and locks the keyguard. After each test,
 * tearDown calls SignedIn.asyncTasksDone. The call helper sends requests to the alarms endpoint,
 * popup builds the push and the activity, and notification finds what the service posted. Together
 * these let each test check the screen, the server's answer state and the notification.
 */
package com.norvivan.androidapp.activity.messages;

import static com.norvivan.androidapp.activity.SignedIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.util.Pair;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.SignedIn;
import com.norvivan.androidapp.elements.ResponseButton;
import com.norvivan.androidapp.models.Status;
import com.norvivan.androidapp.service.MessagingService;
import com.norvivan.androidapp.service.ServiceHandler;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The alarm pop-up (job D3): started with the intent MessagingService starts for an alarm push, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlertActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The signed-in data and the active relation id, set again in every setUp. ucr also serves as
     * the notification tag and is sent in the push.
     */
    private Bestandsdaten bestandsdaten;
    private int ucr;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        bestandsdaten = SignedIn.as("anna.brand@ff-musterstadt.example", "Florian-112");
        ucr = bestandsdaten.activeUCR;
        // activeAlert is static, so it is reset before every test. The first test expects it to be
        // false after an answer.
        MessagingService.activeAlert = false;
        app.setTheme(R.style.AppTheme); // the pop-up styles some buttons on the application context: Robolectric cannot resolve them on the device-default theme
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true); // the pop-up shows over the lock screen
    }

    @After
    public void tearDown() throws Exception {
        SignedIn.asyncTasksDone();
    }

    /**
     * The path is appended to the alarms URL, either empty or a slash and an alarm id. The data
     * object of the response is returned, and body is null for a plain read.
     */
    private JSONObject call(int method, String path, String body) throws Exception {
        Pair<String, Integer> r = new ServiceHandler(app).makeServiceCall(method, "https://app.alarm-platform.example/api/v2/alarms" + path, body, true);
        return new JSONObject(r.first).getJSONObject("data");
    }

    /** An alarm push as FCM delivers it; returns the pop-up as MessagingService starts it. */
    private ActivityController<AlertActivity> popup(int alarmId, int transportId) {
        // The push carries the alarm id, the cluster and relation of the signed-in user, and a
        // transport id that differs on each call (961, 962, 963).
        RemoteMessage push = new RemoteMessage.Builder("FCM_SENDER_ID@fcm.googleapis.com").addData("from", "FCM_SENDER_ID")
                .addData("google.sent_time", String.valueOf(System.currentTimeMillis())).addData("id", String.valueOf(alarmId))
                .addData("notId", "1").addData("cluster_id", String.valueOf(bestandsdaten.getCentralCluster(ucr).id))
                .addData("ucr_id", String.valueOf(ucr)).addData("transport_id", String.valueOf(transportId))
                .addData("title", "Einsatz").addData("message", "B3 Wohnhaus").build();
        // onMessageReceived must start AlertActivity. That started intent then serves as the
        // activity's launch intent, as the platform would deliver it.
        Robolectric.setupService(MessagingService.class).onMessageReceived(push);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(AlertActivity.class, started).setup();
    }

    private Notification notification(int alarmId) {
        // Notifications are tagged with the relation id. The id comes from
        // MessagingService.createRealNotID for this alarm.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(String.valueOf(ucr), MessagingService.createRealNotID(1, false, alarmId));
    }

    @Test
    public void popupAnswersTheAlarmAndCloses() throws Exception {
        int id = call(2, "", new JSONObject().put("Alarm", new JSONObject().put("title", "B3 Wohnhaus")).toString()).getInt("id");
        // The pull puts the new alarm into local data before the pop-up opens.
        new ServiceHandler(app).pull();
        AlertActivity alert = popup(id, 961).get();
        assertEquals("B3 Wohnhaus", ((TextView) alert.findViewById(R.id.pushmessage)).getText().toString());
        // The first response button must carry the first alarm status of the user's cluster.
        Status answer = (Status) bestandsdaten.getCentralCluster(ucr).statuses_alarm.get(0);
        ResponseButton button = alert.findViewById(R.id.statusgeber1);
        assertEquals(answer.id, button.getStatusID());
        button.performClick();
        // Reads the alarm from the server until the relation's status equals the chosen one.
        // Checked exceptions are wrapped so they can be thrown inside the lambda.
        waitFor(() -> {
            try {
                return call(1, "/" + id, null).getInt("ucr_self_status_id") == answer.id;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertFalse(MessagingService.activeAlert); // answering confirms the alert: the alarm sound stops

        // Closing finishes the pop-up and leaves a notification whose title is the closed-alarm
        // text.
        alert.findViewById(R.id.close).performClick();
        assertTrue(alert.isFinishing());
        assertEquals(app.getString(R.string.popup_alarmclosed), notification(id).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void popupOfAClosedAlarmLeavesTheClosedNotificationAndOneTheServerLacksShowsTheError() throws Exception {
        int id = call(2, "", new JSONObject().put("Alarm", new JSONObject().put("title", "THL")).toString()).getInt("id");
        // The alarm is closed on the server before the pull, so the pop-up finishes right away and
        // leaves the same closed-alarm notification.
        call(3, "/" + id, new JSONObject().put("Alarm", new JSONObject().put("closed", true)).toString());
        new ServiceHandler(app).pull();
        AlertActivity alert = popup(id, 962).get();
        assertTrue(alert.isFinishing());
        assertEquals(app.getString(R.string.popup_alarmclosed), notification(id).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // An id 100000 above a real one is taken as unknown to the server. That pop-up stays open,
        // and its first child in responsePlace must be a TextView with the error text formatted
        // with 404.
        AlertActivity unknown = popup(id + 100000, 963).get();
        String error = app.getString(R.string.popupservice_response_error, 404);
        waitFor(() -> unknown.responsePlace.getChildCount() > 0 && unknown.responsePlace.getChildAt(0) instanceof TextView
                && error.equals(((TextView) unknown.responsePlace.getChildAt(0)).getText().toString()));
        unknown.findViewById(R.id.close).performClick();
        assertTrue(unknown.isFinishing());
    }
}
