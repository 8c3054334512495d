/*
 * Feeds data messages to MessagingService the way Firebase delivers them, then checks the
 * notifications, started activities, sound and audio state they produce and the acknowledgements
 * they send to the server. Every message is built by push() for the signed-in user's active
 * relation and its central cluster (ucr, cluster), and each one goes to a newly created service
 * through deliver(). Static alarm state and the sound singletons are reset before each test, so no
 * result depends on an earlier test, and tearDown waits for background tasks so that their server
 * calls finish inside the test that started them. Acknowledgements and token registrations are
 * checked by reading the records the server stored.
 */
package com.norvivan.androidapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Base64;

import com.google.firebase.messaging.RemoteMessage;
import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.activity.SignedIn;
import com.norvivan.androidapp.activity.messages.AlertActivity;
import com.norvivan.androidapp.receiver.NotificationReceiver;
import com.norvivan.backend.Backend;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pushes as Firebase delivers them to MessagingService (jobs M1-M3), against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;
    private Bestandsdaten bestandsdaten;
    /**
     * Set in setUp from the signed-in session; every push carries them as ucr_id and cluster_id.
     */
    private int ucr, cluster;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Without this grant notifications could not be posted, and the notification assertions
        // would fail.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        bestandsdaten = SignedIn.as("anna.brand@ff-musterstadt.example", "Florian-112");
        ucr = bestandsdaten.activeUCR;
        cluster = bestandsdaten.getCentralCluster(ucr).id;
        notifications = app.getSystemService(NotificationManager.class);
        // A static flag; a loud alarm left over from another test would change how the next alarm
        // push is handled.
        MessagingService.activeAlert = false;
        ResetSoundPlayer.instance = null; // the app's sound singletons live as long as its process
        SoundPlayer.instance = null;
    }

    @After
    public void tearDown() throws Exception {
        // Waits for pending background tasks, such as acknowledgements, so that none of them runs
        // on into the next test.
        SignedIn.asyncTasksDone();
    }

    /** A data message as FCM hands it over: sender, sent time and the server's keys. */
    private RemoteMessage push(String from, int notId, int id, int transportId, Map<String, String> more) {
        // Any keys in more are added after the standard ones, so they can replace any of them.
        RemoteMessage.Builder message = new RemoteMessage.Builder("FCM_SENDER_ID@fcm.googleapis.com")
                .addData("from", from).addData("google.sent_time", String.valueOf(System.currentTimeMillis()))
                .addData("id", String.valueOf(id)).addData("notId", String.valueOf(notId))
                .addData("cluster_id", String.valueOf(cluster)).addData("ucr_id", String.valueOf(ucr))
                .addData("transport_id", String.valueOf(transportId));
        more.forEach(message::addData);
        return message.build();
    }

    private static void deliver(RemoteMessage message) {
        // Each delivery creates a new service instance, as the platform may do for each incoming
        // message.
        Robolectric.setupService(MessagingService.class).onMessageReceived(message);
    }

    private boolean acknowledged(int transportId) {
        // Matches on transport_id, the value each push sends in its data.
        for (JSONObject ack : Backend.start().stored("ack")) if (ack.optInt("transport_id") == transportId) return true;
        return false;
    }

    @Test
    public void pushesShowTheirNotificationOrTheAlarmPopupAndAreAcknowledged() throws Exception {
        deliver(push("FCM_SENDER_ID", 1, 5101, 901, Map.of("title", "Einsatz", "message", "B3 Wohnhaus")));
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("Einsatz", popup.getStringExtra("TTitle"));
        assertEquals(5101, popup.getIntExtra("IITEMID", 0));
        Notification alarm = shadowOf(notifications).getNotification(String.valueOf(ucr), 15101);
        assertEquals("div1", alarm.getChannelId());
        // With no custom sound chosen, the alarm plays the sound bundled as raw/alarm1.
        assertEquals("android.resource://" + app.getPackageName() + "/raw/alarm1", ResetSoundPlayer.instance.mSound.toString());

        deliver(push("FCM_SENDER_ID", 2, 301, 902, Map.of("title", "Mitteilung", "message", "Dienstplan")));
        deliver(push("FCM_SENDER_ID", 3, 302, 903, Map.of("title", "Termin", "message", "Übung")));
        deliver(push("FCM_SENDER_ID", 9, 303, 904, Map.of("title", "Chat", "message", "Hallo", "message_channel_id", "44")));
        assertEquals("div2", shadowOf(notifications).getNotification(String.valueOf(ucr), 2301).getChannelId());
        assertEquals("div3", shadowOf(notifications).getNotification(String.valueOf(ucr), 3302).getChannelId());
        Notification chat = shadowOf(notifications).getNotification(String.valueOf(ucr), 9303);
        assertEquals("divME", chat.getChannelId());
        assertEquals(1, chat.actions.length); // reply from the notification
        // Only the alarm opened an activity; news, event and chat pushes show a notification only.
        assertNull(shadowOf(app).getNextStartedActivity());

        for (int transport = 901; transport <= 904; transport++) {
            // Copied into a final variable so that the lambda can capture it.
            final int t = transport;
            SignedIn.waitFor(() -> acknowledged(t));
        }
    }

    @Test
    public void anOwnAlarmSoundRingsThroughTheAppsFileProvider() throws Exception {
        // chosen in the unit's alarm sound settings: the file copied into the app's storage, the switch on
        File sounds = new File(app.getFilesDir(), "soundfiles");
        sounds.mkdirs();
        // The file's content is never played or checked here; only the URI that the sound player
        // is given is asserted.
        Files.write(new File(sounds, "customsound_a.wav").toPath(), new byte[44]);
        // The settings are kept per relation, hence the ucr suffix on the preference file name.
        app.getSharedPreferences("SoundAlarmFragment" + ucr, 0).edit().putBoolean("customalarmsound", true).commit();
        deliver(push("FCM_SENDER_ID", 1, 5102, 905, Map.of("title", "Einsatz", "message", "B3 Scheune")));
        assertEquals("content://com.norvivan.personal.provider/files/soundfiles/customsound_a.wav", ResetSoundPlayer.instance.mSound.toString());
    }

    public void pushFromAnotherSenderIsDroppedAndOneForTheOtherUnitShowsUnderThatUnit() throws Exception {
        deliver(push("123456789", 1, 5201, 921, Map.of("title", "Fremd", "message", "x")));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());

        bestandsdaten = SignedIn.as("dora.druck@ff-musterstadt.example", "Druck-4711"); // two units
        ucr = 42; // not the active one
        cluster = 200;
        deliver(push("FCM_SENDER_ID", 2, 402, 922, Map.of("title", "Werkfeuerwehr", "message", "y")));
        assertEquals(41, bestandsdaten.activeUCR);
        assertEquals("div242", shadowOf(notifications).getNotification("42", 2402).getChannelId());
        SignedIn.waitFor(() -> acknowledged(922));
        assertFalse(acknowledged(921));
    }

    /** M2 and M1: the device token goes to the server with a new push key; a push encrypted with it is shown decrypted, one that is not shows a failure. */
    @Test
    public void newTokenIsRegisteredWithAPushKeyThatDecryptsEncryptedPushes() throws Exception {
        // Sent before any push key is registered, so decryption cannot succeed and the title shows
        // the failure.
        deliver(push("FCM_SENDER_ID", 2, 311, 911, Map.of("ENCRYPTED_TITLE", "AAAA", "ENCRYPTED_MESSAGE", "AAAA")));
        assertTrue(shadowOf(notifications).getNotification(String.valueOf(ucr), 2311).extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith("Decrypt failed"));

        Robolectric.setupService(MessagingService.class).onNewToken("fcm-token-4711");
        // The token is registered asynchronously; the stored FB_TOKEN becoming non-empty marks the
        // end of registration.
        SignedIn.waitFor(() -> !app.getSharedPreferences("DIVERA", Context.MODE_PRIVATE).getString("FB_TOKEN", "").isEmpty());
        int regId = app.getSharedPreferences("DIVERA", Context.MODE_PRIVATE).getInt("regID", 0);
        assertEquals("fcm-token-4711", app.getSharedPreferences("DIVERA", Context.MODE_PRIVATE).getString("FB_TOKEN", ""));
        JSONObject registered = null;
        // Picks the token record whose id matches the regID saved by the app; its public_key is
        // the key that was sent with the token.
        for (JSONObject token : Backend.start().stored("token")) if (token.getInt("id") == regId) registered = token.getJSONObject("UserDeviceToken");
        assertEquals("fcm-token-4711", registered.getString("token"));

        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding"); // the server encrypts with the key the device sent
        // The key arrives as Base64 of an X.509 SubjectPublicKeyInfo, which X509EncodedKeySpec
        // accepts directly.
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(registered.getString("public_key"), Base64.DEFAULT))));
        // doFinal resets the cipher, so the same instance encrypts the message text next.
        String title = Base64.encodeToString(cipher.doFinal("Geheim".getBytes("UTF-8")), Base64.DEFAULT);
        String text = Base64.encodeToString(cipher.doFinal("Verschlüsselter Text".getBytes("UTF-8")), Base64.DEFAULT);
        deliver(push("FCM_SENDER_ID", 2, 312, 912, Map.of("ENCRYPTED_TITLE", title, "ENCRYPTED_MESSAGE", text)));
        Notification shown = shadowOf(notifications).getNotification(String.valueOf(ucr), 2312);
        assertEquals("Geheim", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Verschlüsselter Text", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void loudAlarmRepeatsThenDismissalStopsItAndResetsVolumeAndRinger() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        // Lets the app change the ringer mode, which it does to make the alarm loud.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        app.getSharedPreferences("AlarmVolumeSettingsFragment" + ucr, Context.MODE_PRIVATE).edit()
                .putBoolean("alarm_behaviour", true).putInt("alarm_repetitions", 1).commit();

        deliver(push("FCM_SENDER_ID", 1, 5301, 931, Map.of("title", "Alarm", "message", "THL")));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode()); // always loud
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(MessagingService.activeAlert);
        await(() -> {
            Notification n = shadowOf(notifications).getNotification(String.valueOf(ucr), 15301);
            return n != null && "Alarm 1/1".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        });

        Notification repeat = shadowOf(notifications).getNotification(String.valueOf(ucr), 15301);
        // Cancelling does not fire the delete intent under Robolectric, so the test hands its
        // saved intent to the receiver itself.
        notifications.cancel(String.valueOf(ucr), 15301); // the user swipes it away: the system removes it and sends its delete intent
        new NotificationReceiver().onReceive(app, shadowOf(repeat.deleteIntent).getSavedIntent());
        assertFalse(MessagingService.activeAlert);
        assertTrue(shadowOf(app.getSystemService(android.os.Vibrator.class)).isCancelled());
        // The ringer mode is restored asynchronously, so the test waits for it; the volume is
        // checked only after that.
        await(() -> audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE); // the ringer and the raised volume as they were
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** The alarm repeats after the sound's length plus ten seconds: longer than SignedIn.waitFor waits. */
    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Allows up to three waitFor rounds. The first two timeouts are swallowed, only the third
        // is rethrown, and the loop stops as soon as the condition holds.
        for (int i = 0; i < 3 && !condition.getAsBoolean(); i++) {
            try {
                SignedIn.waitFor(condition);
            } catch (AssertionError timedOut) {
                if (i == 2) throw timedOut;
            }
        }
    }
}
