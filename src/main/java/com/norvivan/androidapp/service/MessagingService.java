/*
 * Receives push messages from Firebase Cloud Messaging and turns each data payload into a system
 * notification. For alarm types 1 and 5 it also drives sound, vibration, ringer mode, stream
 * volume and do-not-disturb so the alarm is heard. onMessageReceived checks the sender, decrypts
 * title and text when encrypted copies are present, parses the numeric fields and hands them to
 * sentNotification. That method resolves the user role (UCR), acknowledges delivery, picks a
 * channel, attaches tap, popup, reply and delete intents, and posts the notification with any
 * group summary. The fields sound, soundlength and alarmpopup are written partway through
 * sentNotification and read later in the same call. The static alarmID and activeAlert let
 * confirmAlert and checkofItem later cancel the alarm and stop its playback and vibration.
 */
package com.norvivan.androidapp.service;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.activity.messages.AlertActivity;
import com.norvivan.androidapp.activity.settings.SoundAlarmFragment;
import com.norvivan.androidapp.helper.CryptoMagic;
import com.norvivan.androidapp.helper.DiveraException;
import com.norvivan.androidapp.helper.DiveraNPException;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.models.User;
import com.norvivan.androidapp.receiver.DirectReplyReceiver;
import com.norvivan.androidapp.receiver.NotificationReceiver;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.sentry.Sentry;

import java.io.File;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Random;

public class MessagingService extends FirebaseMessagingService {
    /**
     * Sound chosen by setSoundUri for the message being handled. A stored sound id of 0 leaves it
     * null, which sends sentNotification down the path that only vibrates.
     */
    public Uri sound;
    /**
     * Re-read from general settings at the start of every sentNotification. On Android O and later
     * it routes all types to the single "divIL" channel and plays sound through SoundPlayer or
     * SoundService instead of through the notification.
     */
    public boolean oreoCustomsound;
    /**
     * Item id of the latest alarm of type 1 or 5. confirmAlert rebuilds notification ids from it
     * when it gets no extras, and checkofItem compares against it.
     */
    public static int alarmID;
    /**
     * Set while an alarm is sounding. confirmAlert cancels and stops playback only when it is
     * true, and clears it in every case.
     */
    public static boolean activeAlert;
    /**
     * Handed to the repeat player as e_soundlength. setSoundUri sets it to 10000 for built-in
     * sounds, or to the stored custom length (default 15000) when a custom file is used.
     */
    public int soundlength = 10000;
    /**
     * Per-message copy of the errorpush local setting. When it is true, a missing login produces a
     * visible error notification instead of silence.
     */
    public boolean errorPush = false;
    /**
     * Written by setupPopup from the per-UCR popup setting. Only the alarm case of the switch in
     * sentNotification reads it, to add a full-screen intent.
     */
    public boolean alarmpopup;



    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {

        Logger.log("MessagingS", 3, "onMessage - from: " + remoteMessage.getFrom() + " " + remoteMessage.getNotification());
        Logger.log("MessagingS", 3, "onMessage - priority: " + remoteMessage.getPriority() + " original priority: " + remoteMessage.getOriginalPriority());

        try {
            // A sender that is missing or differs from the fixed expected value is reported to
            // Sentry, and the message is dropped before its payload is read.
            if (remoteMessage.getFrom() == null || !remoteMessage.getFrom().equals("FCM_SENDER_ID")) {
                if (remoteMessage.getFrom() != null) {
                    Logger.log("MessagingS", 6, "FCM_SENDER_ID wrong fcm sender: " + remoteMessage.getFrom());
                    Sentry.captureException(new DiveraException("FCM_SENDER_ID wrong fcm sender: " + remoteMessage.getFrom()));
                } else {
                    Logger.log("MessagingS", 6, "remote message from empty");
                    Sentry.captureException(new DiveraException("remote message from empty"));
                }


                return;
            }

            String msgTitle, msgText;

            // Only data messages are processed. A message carrying only a notification part falls
            // to the else branch and is reported.
            if (!remoteMessage.getData().isEmpty()) {
                java.util.Map<String, String> data = remoteMessage.getData();
                Logger.log("MessagingS", 3, "Message data payload: " + data);

                // The plain title and message are the defaults. They stay in place whenever
                // decryption is skipped or throws, so the notification still has text.
                msgTitle = data.get("title");
                msgText = data.get("message");
                // A single CryptoMagic instance is created on first need and reused for the
                // message decryption.
                CryptoMagic crypto = null;
                if (data.containsKey("ENCRYPTED_TITLE")) {
                    Logger.log("MessagingS", 3, "encryption title found " + msgTitle);
                    try {
                        crypto = new CryptoMagic(this);
                        String encryptedTitle = data.get("ENCRYPTED_TITLE");
                        // An empty or null encrypted title is reported, and the plain title is
                        // kept.
                        if (encryptedTitle == null || encryptedTitle.isEmpty()) {
                            Logger.log("MessagingS", 6, encryptedTitle == null ? "encryptedTitle null" : "encrypted title empty");
                            Sentry.captureException(new DiveraNPException("encryptedMessage"));
                        } else {
                            msgTitle = crypto.decrypt(encryptedTitle);
                        }
                    } catch (Exception e) {
                        Logger.log("MessagingS", 6, "onMessage ENC 1 e: " + e);
                        Sentry.captureException(e);
                    }
                }
                if (data.containsKey("ENCRYPTED_MESSAGE")) {
                    Logger.log("MessagingS", 3, "encryption message found");
                    try {
                        // Created here only when the title was not encrypted.
                        if (crypto == null) {
                            crypto = new CryptoMagic(this);
                        }
                        String encryptedMessage = data.get("ENCRYPTED_MESSAGE");
                        if (encryptedMessage == null || encryptedMessage.isEmpty()) {
                            Logger.log("MessagingS", 6, encryptedMessage == null ? "encryptedMessage null" : "encrypted message empty");
                            Sentry.captureException(new DiveraNPException("encryptedMessage"));
                        } else {
                            msgText = crypto.decrypt(encryptedMessage);
                        }
                    } catch (Exception e) {
                        Logger.log("MessagingS", 6, "onMessage ENC 2 e: " + e);
                        Sentry.captureException(e);
                    }
                }


                    // id, notId and cluster_id must be present and numeric; Integer.parseInt
                    // rejects null or non-numeric text with NumberFormatException.
                    int id = Integer.parseInt(data.get("id"));
                    int notId = Integer.parseInt(data.get("notId"));
                    int cluster_id = Integer.parseInt(data.get("cluster_id"));
                    int ucrID;
                    int foreignID = 0;
                    int parentID = 0;
                    int messageChannelID = 0;
                String foreignType = null;
                java.time.OffsetDateTime offsetDateTimeLocal = null;

                // The message time is only built on Android O and later, where java.time is
                // available. On older versions it stays null, and the freshness check then treats
                // the message as fresh.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    java.time.ZoneOffset timeZoneOffset = java.time.OffsetDateTime.now().getOffset();
                    Logger.log("MessagingS",3, "offset: " + timeZoneOffset.toString());

                    if(data.containsKey("notification_datetime")){
                        java.time.format.DateTimeFormatter dateFommatter = java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME;
                        // notification_datetime must be ISO offset date-time text; anything else
                        // makes parse throw DateTimeParseException.
                        offsetDateTimeLocal = java.time.OffsetDateTime.parse(data.get("notification_datetime"), dateFommatter);
                    } else {
                        // Without notification_datetime, the FCM sent time in milliseconds is cut
                        // to whole seconds and placed in the device's current offset. For example,
                        // 90500 ms becomes 90 s.
                        long seconds = remoteMessage.getSentTime() / 1000;
                        java.time.LocalDateTime localDateTime = java.time.LocalDateTime.ofEpochSecond(seconds, 0, timeZoneOffset);
                        offsetDateTimeLocal = java.time.OffsetDateTime.of(localDateTime, timeZoneOffset);
                    }
                }

                    // A missing ucr_id becomes -1, which sentNotification later replaces from the
                    // cluster or from the stored active UCR.
                    if (data.get("ucr_id") == null) {
                        ucrID = -1;
                    } else {
                        ucrID = Integer.parseInt(data.get("ucr_id"));
                    }

                    Log.i("MessagingS", "ucrID: " + ucrID);

                    // Type 9 (chat) carries extra routing fields. On a parse failure the failure
                    // is reported; fields parsed before it keep their values and the rest stay 0
                    // or null.
                    if (notId == 9) {
                        try {
                            if (data.containsKey("foreign_type")) {
                                String temp = data.get("foreign_type");
                                if(temp != null){
                                    foreignType = temp.toUpperCase();
                                    foreignID = Integer.parseInt(data.get("foreign_id"));
                                } else {
                                    Logger.log("MessagingS",6, "tempforeign null!");
                                }
                            }
                            // message_channel_id is required for chat. It later becomes the group
                            // key, the reply request code and the summary notification id.
                            messageChannelID = Integer.parseInt(data.get("message_channel_id"));
                            if (data.containsKey("parent_id")) {
                                parentID = Integer.parseInt(data.get("parent_id"));
                            }
                        } catch (Exception ex) {
                            Logger.log("MessagingS", 6, "types: " + ex);
                            Sentry.captureException(ex);
                        }
                    }


                    // -1 means there is no transport id; only positive ids lead to an
                    // acknowledgement.
                    int transportID = -1;
                    if (data.containsKey("transport_id")) {
                        transportID = Integer.parseInt(data.get("transport_id"));
                    }

                    // foreignID is passed in the position of the parameter named parentitemID, so
                    // inside sentNotification that name holds the foreign item id.
                    sentNotification(id, notId, cluster_id, msgTitle, msgText, transportID, foreignID, messageChannelID, foreignType, parentID, ucrID, offsetDateTimeLocal);

            } else {
                // Payloads without data are logged with their notification body, if any, and
                // reported without posting anything.
                Logger.log("MessagingS", 6, "message data empty!");
                if (remoteMessage.getNotification() != null) {
                    Logger.log("MessagingS", 6, "Message Notification Body: " + remoteMessage.getNotification().getBody());
                }
                Sentry.captureException(new DiveraNPException("received FCM without message data"));
            }
        } catch (NullPointerException ex){
            Sentry.captureException(ex);
        }
    }

    @Override
    public final void onNewToken(String token) {
        Logger.log("MessagingS",3, "Refreshed token received");
        try {
            // The refreshed token is stored through Bestandsdaten; a failure is only reported, so
            // the old token stays in use.
            Bestandsdaten.getMiniInstance(this.getBaseContext()).setDeviceToken(token);
        } catch (Exception e){
            Sentry.captureException(e);
        }
    }

    /**
     * Create and show a notification
     */
    public final void sentNotification(int itemID, int notID, int clusterID, final String msgTitle, final String msgText,
                                  int transportID,  int parentitemID, final int message_channel_id, String foreignType, int parentID, int ucrID, java.time.OffsetDateTime offsetDateTime) {
        try {

            boolean alarmBehaviour;
            int streamvolume;
            int ringerMode;
            int dndMode;
            int alarmVolume;
            // Becomes true only when the alarm path finds the managed stream at volume 0; it
            // travels to the repeat player as e_doublevolume.
            boolean doubleVolume = false;

            Logger.log("MessagingS",3, msgTitle + " sentNotification: " + msgText);


            final NotificationCompat.Builder mBuilder;
            final Context context = getBaseContext();
            final Bestandsdaten bestandsdaten = Bestandsdaten.getMiniInstance(context);
            // Two preference files are read. Local settings hold the errorpush, tile and
            // playback-mode flags; general settings hold the custom sound, oxygen and combine
            // options.
            final SharedPreferences localsettings = context.getSharedPreferences("DIVERA_LOCALSETTINGS", MODE_PRIVATE);
            final SharedPreferences settingsG = getSharedPreferences("GeneralSettingsFragment", MODE_PRIVATE);


            errorPush = localsettings.getBoolean("errorpush", false);
            oreoCustomsound = settingsG.getBoolean(getString(R.string.key_oreo_sound_service), false);

            // An access token equal to "Error!" stops processing before any acknowledgement or
            // notification. At most an error notification is shown, and only when errorpush is on.
            if (bestandsdaten.getAccessToken().equals("Error!")) {
                Logger.log("MessagingS", 6, "noAccesstoken = no Popup");
                if(errorPush){
                    errorPush("Error 2: Kein Login!", msgTitle + ": " + msgText, this);
                }

                return;
            }

            String channelID;


            final SharedPreferences divera = context.getSharedPreferences("DIVERA", MODE_PRIVATE);
            // Multiple UCRs count as active if either the cached flag or the stored preference
            // says so. The result changes both UCR resolution and channel naming.
            boolean multipleUCR = bestandsdaten.multipleUCR || divera.getBoolean("ucr_multiple", false);

            // From here ucrID keys every per-user preference file, the notification tag and the
            // group keys, so it has to be resolved before any of them is used.
            ucrID = fixUCR(ucrID, multipleUCR, divera, bestandsdaten, clusterID);

            /*
            Handle ACK
             */
            if (transportID > 0) {
                // The acknowledgement is sent before any notification work, so it happens even if
                // building the notification later fails.
                acknowledge(transportID, bestandsdaten.getRegID(), ucrID, context);
            } else {
                Logger.log("MessagingS",3, "transportID no ACK " + transportID);
            }

            /*
            Get Stuff to check for later
             */
            final AudioManager audioManager = (AudioManager) context.getSystemService(AUDIO_SERVICE);
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);


            boolean oxygen = settingsG.getBoolean(getString(R.string.key_oxygen), false);
            // Ringer mode and volume are read before anything is changed, so the original values
            // can be passed to the repeat player in extras. -99 marks a missing AudioManager.
            if(audioManager != null){
                ringerMode = audioManager.getRingerMode();
                // The oxygen setting switches the managed stream from music to notification. Every
                // later volume read and write uses the same choice.
                streamvolume = audioManager.getStreamVolume(oxygen ? AudioManager.STREAM_NOTIFICATION : AudioManager.STREAM_MUSIC);
            } else {
                ringerMode = -99;
                streamvolume = -99;
                Logger.log("MessagingS",6, "audiomanager null on sentNotif");
                Sentry.captureException(new NullPointerException("audioManager"));
            }

            if(notificationManager != null) {
                dndMode = notificationManager.getCurrentInterruptionFilter();
            } else {
                dndMode = -99;
            }

            SharedPreferences preferencesSA = getSharedPreferences("AlarmVolumeSettingsFragment" +ucrID, MODE_PRIVATE);
            String soundBarKey;
            int defaultAlarmVolume;

            // With wired or Bluetooth output, a separate slider is read that defaults to -2 (half
            // volume) instead of -1 (maximum).
            if (headsetconnected(audioManager)) {
                soundBarKey = getString(R.string.key_headset_sound_level_bar);
                defaultAlarmVolume = -2;
            } else {
                soundBarKey = getString(R.string.key_sound_level_bar);
                defaultAlarmVolume = -1;
            }

            alarmVolume = preferencesSA.getInt(soundBarKey, defaultAlarmVolume);
            Logger.log("MessagingS", 3, "alarmvolume " + alarmVolume);
            /**
             * alarmvolume -2 == half volume
             * alarmvolume -1 == max volume
             */

            boolean enablealarmtts = preferencesSA.getBoolean(getString(R.string.key_enable_alarm_TTS), false);

            final User mUser;
            // A UCR of 0 or less after resolution is reported, and the central user without a UCR
            // is used. Otherwise Sentry is tagged with the UCR so later reports carry it.
            if (ucrID <= 0) {
                Sentry.captureException(new IllegalArgumentException("UCR still  " + ucrID));
                mUser = bestandsdaten.getCentralUser();
            } else {
                io.sentry.protocol.User sUser = new io.sentry.protocol.User();
                sUser.setId(String.valueOf(ucrID));
                Sentry.setUser(sUser);
                mUser = bestandsdaten.getCentralUser(ucrID);
            }



            boolean alarmbehaviourtile = localsettings.getBoolean("alarmbehaviourtile", true);
            // An alarm older than 30 minutes never gets alarm behaviour, and its text is prefixed
            // with its time.
            boolean notOlderThanThirtyMinutes = notOlderThanThirtyMinutes(offsetDateTime);




            Logger.log("MessagingS",3,  alarmbehaviourtile ? "tilealarmbehaviour true " : "tilealarmbehaviour false");


            /*
            Create Extras for PendingIntent
             */
            Bundle extras = new Bundle();
            // Without a user, alarm behaviour ignores the per-UCR switch, so type 1 or 5, the tile
            // flag and freshness are enough. With a user all four must hold, and the UCRID extra
            // is added.
            if (mUser == null) {
                Sentry.captureException(new NullPointerException("CentralUser in sent Notification"));
                alarmBehaviour = isAlarmOrPushtest(notID) && alarmbehaviourtile && notOlderThanThirtyMinutes;
            } else {
                extras.putInt("UCRID", mUser.ucr);
                 alarmBehaviour = isAlarmOrPushtest(notID) && alarmbehaviourtile
                         && preferencesSA.getBoolean(getString(R.string.key_alarm_behaviour), false)
                         && notOlderThanThirtyMinutes;
            }


            channelID = channelName(notID, multipleUCR, ucrID);



            mBuilder = new NotificationCompat.Builder(this, channelID);

            mBuilder.setSmallIcon(R.drawable.ic_logo_small)  // notification icon
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setColor(ContextCompat.getColor(context, R.color.colorAccent))
                    .setContentText(getDelayedMessage(msgText, notOlderThanThirtyMinutes, offsetDateTime))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentTitle(msgTitle)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            // With combine_push on, messages of a type share one id and replace each other.
            // Otherwise the item id is appended, e.g. type 2 with item 57 gives 257.
            int realNotID = createRealNotID(notID, settingsG.getBoolean(context.getString(R.string.key_combine_push), false), itemID);




            Intent resultIntent;
            // Type 6 opens a fixed web page with ACTION_VIEW. Its request code 0 and lack of
            // extras mean every type-6 notification shares the same PendingIntent.
            if (notID == 6) {
                resultIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://app.alarm-service.example/messagecenter/report.html?tab=auswertung"));
                PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(
                                getApplicationContext(),
                                0,
                                resultIntent,
                                PendingIntent.FLAG_IMMUTABLE
                        );

                mBuilder.setContentIntent(resultPendingIntent);
            } else {
                resultIntent = new Intent(getApplicationContext(), MainActivity.class);
                // For chat, ITEMID carries the foreign item only when a foreign type arrived, so
                // the screen can open the referenced item. The message channel id is always
                // passed.
                if (notID == 9) {
                    /*
                    null handling!
                     */
                    if (foreignType != null) {
                        extras.putInt("ITEMID", parentitemID);
                        extras.putString("foreign_type", foreignType);
                    }
                    extras.putInt("message_channel_id", message_channel_id);

                } else {
                    extras.putInt("ITEMID", itemID);
                }
                // ITEMTYPE lets MainActivity tell which kind of item the extras describe.
                extras.putInt("ITEMTYPE", notID);

                resultIntent.putExtras(extras);
                // CLEAR_TOP reuses an existing MainActivity instead of stacking another copy on
                // top of it.
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


                //Implementing Backstack for activity
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                // Adds MainActivity's declared parent activities below it, so Back from the opened
                // screen stays inside the app.
                stackBuilder.addParentStack(MainActivity.class);
                stackBuilder.addNextIntent(resultIntent);

                // A random request code keeps each notification's PendingIntent separate. Intents
                // that differ only in extras are treated as equal by the system, so a shared code
                // would show the latest item's extras on older notifications.
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(new Random().nextInt(), PendingIntent.FLAG_IMMUTABLE);
                mBuilder.setContentIntent(resultPendingIntent);
            }



            // Must run before the switch, because it sets alarmpopup, which the alarm case reads.
            // For alarms it may also start AlertActivity right away.
            setupPopup(ucrID, notID, context, extras, msgText, msgTitle, mUser, itemID);




            /**
             * build the actual notification
             */
            Notification mNotification = null;
            Notification groupsumm = null;
            Notification messengersumm = null;

            long[] pattern_alarm = VIBRATION_PATTERN_ALARM;
            int[] amplitude_alarm = VIBRATION_AMPLITUDES_ALARM;
            long[] pattern_else = VIBRATION_PATTERN;
            int[] amplitude_else = VIBRATION_AMPLITUDES;


            // Each case sets lights, vibration, priority, category and sound for one group of
            // types. The sound is set by calling setSoundUri with that group's per-UCR preference
            // file.
            switch (notID) {
                // Types 1 and 5 are the alarm types, matching isAlarmOrPushtest.
                case 1:
                case 5:

                    mBuilder.setLights(Color.BLUE, 1000, 1000);
                    mBuilder.setVibrate(pattern_alarm);
                    mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                    mBuilder.setCategory(NotificationCompat.CATEGORY_CALL);

                    /*
                    Alarm Popup check
                    */
                    if (alarmpopup) {
                        // The full-screen intent carries the same extras as the popup, so a locked
                        // device can open AlertActivity when the alarm arrives.
                        try {
                            Intent intent = new Intent(context, AlertActivity.class);
                            intent.putExtras(extras);
                            intent.putExtra("MMessage", msgText);
                            intent.putExtra("TTitle", msgTitle);
                            intent.putExtra("AAlarm", notID == 1);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            if(ucrID > 0 && mUser != null){
                                intent.putExtra("UUcr", ucrID);
                                intent.putExtra("IITEMID", itemID);
                            }

                            // Request code 0 with FLAG_UPDATE_CURRENT means each new alarm
                            // overwrites the extras of the previous full-screen intent.
                            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            mBuilder.setFullScreenIntent(pendingIntent, true);
                        } catch (Exception ex) {
                            Logger.log("MessagingS", 6, "FULLSCREEN E: " + ex);
                            Sentry.captureException(ex);
                        }
                    }

                    // Marks the alarm as active and remembers its item id, so a later confirmAlert
                    // or checkofItem can cancel it.
                    setActiveAlert(true);
                    alarmID = itemID;

                    // Alarms switch to private visibility, so the lock screen hides their content.
                    mBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
                    /**
                     * set the alarm sound
                     * and remember that its an alert, so it can be cancelled
                     */
                    SharedPreferences preferencesA = context.getSharedPreferences("SoundAlarmFragment" + ucrID, MODE_PRIVATE);


                    // Without a user, built-in sound 1 is used instead of the stored choice. The
                    // custom-sound flag in the same preferences is still consulted.
                    if (mUser != null) {
                        int alarmsoundID = preferencesA.getInt("alarmsound", 1);
                        setSoundUri(alarmsoundID, notID, preferencesA);
                    } else {
                        setSoundUri(1, notID, preferencesA);
                    }

                    break;


                case 2:
                case 3:
                case 4:
                case 6:
                case 7:
                case 8:
                    // The group key is the type followed by the UCR, e.g. type 2 with UCR 37 gives
                    // "237". The same digits, parsed as a number, become the summary's
                    // notification id.
                    mBuilder.setGroup(notID + String.valueOf(ucrID));


                    // The summary uses the same channel and group, with the group-summary flag
                    // set, so the system bundles messages of this type and UCR under it.
                    NotificationCompat.Builder groupSummaryBuilder =
                            new NotificationCompat.Builder(this, channelID);
                    groupSummaryBuilder
                            .setContentTitle(msgTitle)
                            .setContentText(msgText)
                            .setAutoCancel(true)
                            .setSmallIcon(R.drawable.ic_logo_small);

                    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();


                    if(msgText != null){
                        inboxStyle.addLine(msgText);
                    }

                    inboxStyle.setBigContentTitle(msgTitle);

                    groupSummaryBuilder.setStyle(inboxStyle);

                    groupSummaryBuilder.setGroup(notID + String.valueOf(ucrID));
                    groupSummaryBuilder.setGroupSummary(true);
                    groupsumm = groupSummaryBuilder.build();


                    SharedPreferences preferencesM = context.getSharedPreferences("SoundMessageFragment" + ucrID, MODE_PRIVATE);
                    if (mUser != null) {
                        int messagesoundID = preferencesM.getInt("messagesound", 1);
                        setSoundUri(messagesoundID, notID, preferencesM);
                    } else {
                        setSoundUri(1, notID, preferencesM);
                    }

                    mBuilder.setLights(Color.GREEN, 1000, 1000);
                    mBuilder.setVibrate(pattern_else);
                    mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                    // Types 3 and 4 are filed as events, and the other message types as messages.
                    mBuilder.setCategory((notID == 3 || notID == 4) ? NotificationCompat.CATEGORY_EVENT : NotificationCompat.CATEGORY_MESSAGE);
                    break;


                case 9:

                    Log.i("MessagingS", "chat " + realNotID + " " + message_channel_id);

                    // Chat notifications are grouped per message channel, not per type, so each
                    // conversation bundles separately.
                    mBuilder.setGroup(String.valueOf(message_channel_id));
                    mBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
                    mBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);

                    //Sending a basic Inbox style

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                        //Add Reply, PendingIntent through a BroadcastReceiver for Headless intent handling
                        String replyLabel = getResources().getString(R.string.reply_label);
                        // The receiver reads the typed reply under this same result key, so the
                        // two must stay equal.
                        RemoteInput remoteInput = new RemoteInput.Builder("Direct_replay")
                                .setLabel(replyLabel)
                                .build();

                        Intent replyIntent = new Intent(context, DirectReplyReceiver.class);
                        replyIntent.setAction("Direct_replay");
                        // The reply intent carries everything needed to answer without opening the
                        // app: the notification id to update, the channel, the parent message, the
                        // UCR and the push channel.
                        replyIntent.putExtra("not_id", realNotID);
                        replyIntent.putExtra("message_channel", message_channel_id);
                        replyIntent.putExtra("parent_id", parentID);
                        replyIntent.putExtra("e_ucr", ucrID);
                        replyIntent.putExtra("pushchannel", channelID);
                        // FLAG_MUTABLE is required so the system can add the typed text to the
                        // intent. Using the message channel as the request code gives each
                        // conversation its own reply intent, and FLAG_UPDATE_CURRENT refreshes its
                        // extras.
                        PendingIntent replyPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), message_channel_id, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE );

                        NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(R.drawable.ic_send_white_24dp, replyLabel, replyPendingIntent)
                                .addRemoteInput(remoteInput)
                                .setAllowGeneratedReplies(true)
                                .build();

                        mBuilder.addAction(replyAction);
                        Logger.log("MessagingS", 3, "addedAction");
                    }


                    // The chat summary's title carries a " SUMM" suffix, and its id is posted
                    // later as the message channel id.
                    NotificationCompat.Builder groupMessengerSummaryBuilder =
                            new NotificationCompat.Builder(this, channelID);
                    groupMessengerSummaryBuilder
                            .setContentTitle(msgTitle + " SUMM")
                            .setContentText(msgText)
                            .setAutoCancel(true)
                            .setSmallIcon(R.drawable.ic_logo_small);

                    NotificationCompat.InboxStyle inboxStyle2 = new NotificationCompat.InboxStyle();




                    if(msgText != null){
                        inboxStyle2.addLine(msgText);
                    }

                    inboxStyle2.setBigContentTitle(msgTitle);

                    groupMessengerSummaryBuilder.setStyle(inboxStyle2);

                    groupMessengerSummaryBuilder.setGroup(String.valueOf(message_channel_id));
                    groupMessengerSummaryBuilder.setGroupSummary(true);
                    messengersumm = groupMessengerSummaryBuilder.build();

                    // Chat sounds come from the per-UCR messenger preferences and use the
                    // customsound_me file when a custom sound is on.
                    SharedPreferences preferencesME = context.getSharedPreferences("SoundMessengerFragment" + ucrID, MODE_PRIVATE);
                    if (mUser != null) {
                        int messengersoundID = preferencesME.getInt("messengersound", 1);
                        setSoundUri(messengersoundID, notID, preferencesME);
                    } else {
                        setSoundUri(1, notID, preferencesME);
                    }

                    mBuilder.setLights(Color.GREEN, 1000, 1000);
                    mBuilder.setVibrate(pattern_else);
                    mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                    break;

                // Unknown types get no group, lights, vibration, priority or sound settings from
                // this switch.
                default:
                    break;
            }

            /**
             * if the App is in the foreground send a local Broadcast
             */

            if (applicationInForeground() && notID != 5 && notID > 0) {
                // While the app is in the foreground, the same extras go out as a local "Push
                // Data" broadcast for open screens. Type 5 and non-positive types are left out.
                Logger.log("MessagingS",3, "App in foreground, firing Broadcast");
                Intent pushdata_intent = new Intent("Push Data");
                pushdata_intent.setPackage(getPackageName());
                pushdata_intent.putExtras(extras);
                LocalBroadcastManager.getInstance(context).sendBroadcast(pushdata_intent);
            }

            /**
             * set the demanded soundmode
             * * * * * * * * * * * */

            if (alarmBehaviour && isAlarmOrPushtest(notID) && audioManager != null) {

                // Alarm behaviour forces the ringer to normal and sets the managed stream to the
                // configured level, even if the phone was silenced.
                Logger.log("MessagingS",3, "Immerlaut!");

                try {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                        Logger.log("MessagingS", 6, "setting RingerMode to normal failed! " + audioManager.getRingerMode());
                    }
                    Logger.log("MessagingS",3, "streamVolume " + streamvolume);


                    Log.i("MessagingS", "alarmvolume pre if " + alarmVolume);

                    // -1 and -2 are resolved against the stream maximum; e.g. a maximum of 15
                    // gives 15 or 7, since the halving uses integer division. Any other stored
                    // value is used as a direct level.
                    if (alarmVolume == -1) {
                        alarmVolume = audioManager.getStreamMaxVolume(oxygen ? AudioManager.STREAM_NOTIFICATION : AudioManager.STREAM_MUSIC) ;
                        Log.i("MessagingS", "alarmvolume -1" + alarmVolume);
                    } else if (alarmVolume == -2) {
                        alarmVolume = audioManager.getStreamMaxVolume(oxygen ? AudioManager.STREAM_NOTIFICATION : AudioManager.STREAM_MUSIC) / 2;
                        Log.i("MessagingS", "alarmvolume -2" + alarmVolume);
                    }

                    // A stream that was at 0 is read again after the ringer change, and
                    // doubleVolume records that it started muted.
                    if (streamvolume == 0) {
                        doubleVolume = true;
                        streamvolume = audioManager.getStreamVolume(oxygen ? AudioManager.STREAM_NOTIFICATION : AudioManager.STREAM_MUSIC);
                        Logger.log("MessagingS",3, "streamVolume was 0, is now " + streamvolume);
                    }

                    // Flag 0 changes the volume without showing the system volume UI or playing a
                    // sound.
                    audioManager.setStreamVolume(oxygen ? AudioManager.STREAM_NOTIFICATION : AudioManager.STREAM_MUSIC, alarmVolume, 0);
                    Logger.log("MessagingS",3, "streamVolume set to:" + audioManager.getStreamVolume(oxygen ? AudioManager.STREAM_NOTIFICATION : AudioManager.STREAM_MUSIC));
                } catch (Exception ex) {
                    Sentry.captureException(ex);
                }


            }

            boolean notSilenced;


            // setDNDMode lifts do-not-disturb under alarm behaviour and may read the ringer mode
            // again. notSilenced is then true only in RINGER_MODE_NORMAL, so vibrate mode counts
            // as silenced.
            ringerMode = setDNDMode(ringerMode, notificationManager, audioManager, dndMode, alarmBehaviour);
            notSilenced = ringerMode == AudioManager.RINGER_MODE_NORMAL;

            Logger.log("MessagingS",3, notSilenced ? "ringerMode normal" : "ringerMode silence " + ringerMode);


            // Without alarm behaviour, a do-not-disturb filter of none or alarms-only also counts
            // as silenced.
            if(!alarmBehaviour &&  notSilenced){
                int interruptionFilter = notificationManager.getCurrentInterruptionFilter();
                if (interruptionFilter == android.app.NotificationManager.INTERRUPTION_FILTER_NONE ||
                        interruptionFilter == android.app.NotificationManager.INTERRUPTION_FILTER_ALARMS){
                    notSilenced = false;
                    Logger.log("MessagingS",3, "Interuptionfilter found, setting false " +  notificationManager.getCurrentInterruptionFilter());
                }
            }


            Log.i("MessagingS", "pre sound");



            Logger.log("MessagingS",3, notID + " realNotID: " + realNotID);
            /**
             * handling for the custom sound service
             */

            if (sound != null && (notSilenced || alarmBehaviour)) {

                // The separate playback path applies only on Android O and later with the custom
                // sound setting on. Otherwise the sound and vibration go on the notification
                // itself.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && oreoCustomsound) {
                    Logger.log("MessagingS",3, "sound not null, soundservice! " + sound);
                    // For alarms on API 35 and below, unless the old way of playing sounds is
                    // chosen, the SoundPlayer singleton plays in this process. Dismissing the
                    // notification then goes to NotificationReceiver.
                    if( Build.VERSION.SDK_INT <= 35 &&
                        isAlarmOrPushtest(notID) &&
                        !localsettings.getBoolean("use_old_way_of_playing_sounds", false)) {
                        SoundPlayer.getInstance(context).startSound(notID, sound.toString());
                        Logger.log("MessagingS",3, "vibrateForPush - SoundPlayer");
                        vibrateForPush(context, notID);

                        Intent broadcastIntent = new Intent(this, NotificationReceiver.class);
                        broadcastIntent.putExtra("DELETED", true);
                        broadcastIntent.putExtra("NOTID", realNotID);
                        PendingIntent actionIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, broadcastIntent, PendingIntent.FLAG_IMMUTABLE);
                        mBuilder.setDeleteIntent(actionIntent);
                    } else {
                        // Otherwise SoundService plays the sound as a foreground service, and
                        // dismissing the notification sends it ACTION_STOP_PLAYBACK.
                        Intent soundServiceIntent = new Intent(context, SoundService.class);
                        soundServiceIntent.setAction("ACTION_START_PLAYBACK");
                        soundServiceIntent.putExtra("SOUND_URI", sound.toString());
                        soundServiceIntent.putExtra("e_message", msgTitle + ": " + msgText);
                        soundServiceIntent.putExtra("NOTID", notID);
                        // From Android S a background app may be refused a foreground-service
                        // start. That case is caught here so the notification is still posted.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                            try {
                                context.startForegroundService(soundServiceIntent);
                                Logger.log("MessagingS", 3, "vibrateForPush - SoundService");
                                vibrateForPush(context, notID);

                                soundServiceIntent = new Intent(context, SoundService.class);
                                soundServiceIntent.setAction("ACTION_STOP_PLAYBACK");
                                soundServiceIntent.putExtra("NOTID", realNotID);
                                PendingIntent servicePendingIntent2 =
                                        PendingIntent.getService(context,
                                                0,
                                                soundServiceIntent,
                                                PendingIntent.FLAG_IMMUTABLE);
                                mBuilder.setDeleteIntent(servicePendingIntent2);

                            } catch (ForegroundServiceStartNotAllowedException fssae) {
                                // The fallback has no separate playback. Vibration is put on the
                                // notification unless the ringer is silent, and dismissal goes to
                                // NotificationReceiver.
                                Logger.log("MessagingS", 6, "customsoundservice FSSNAE " + fssae);
                                Sentry.captureException(fssae);

                                if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
                                mBuilder.setVibrate(notID == 1 ? pattern_alarm : pattern_else);
                                }




                                Intent broadcastIntent = new Intent(this, NotificationReceiver.class);
                                broadcastIntent.putExtra("DELETED", true);
                                broadcastIntent.putExtra("NOTID", realNotID);
                                PendingIntent actionIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, broadcastIntent, PendingIntent.FLAG_IMMUTABLE);
                                mBuilder.setDeleteIntent(actionIntent);
                            }
                        } else {
                            context.startForegroundService(soundServiceIntent);

                            // Below Android S the vibration is started here. Repeat -1 plays the
                            // waveform once, and the amplitude arrays are used only when the
                            // vibrator supports amplitude control.
                            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                            if (vibrator != null) {
                                if (vibrator.hasAmplitudeControl()) {
                                    // Vibrate with amplitude control (between min and max)
                                    VibrationEffect vibrationEffect;
                                    if (isAlarmOrPushtest(notID)) {
                                        vibrationEffect = VibrationEffect.createWaveform(pattern_alarm, amplitude_alarm, -1);
                                    } else {
                                        vibrationEffect = VibrationEffect.createWaveform(pattern_else, amplitude_else, -1);
                                    }

                                    vibrator.vibrate(vibrationEffect);
                                } else {
                                    // Vibrate without amplitude control (always max amplitude)
                                    VibrationEffect vibrationEffect;
                                    if (isAlarmOrPushtest(notID)) {
                                        vibrationEffect = VibrationEffect.createWaveform(pattern_alarm, -1);
                                    } else {
                                        vibrationEffect = VibrationEffect.createWaveform(pattern_else, -1);
                                    }
                                    vibrator.vibrate(vibrationEffect);
                                }
                            }

                            soundServiceIntent = new Intent(context, SoundService.class);
                            soundServiceIntent.setAction("ACTION_STOP_PLAYBACK");
                            soundServiceIntent.putExtra("DELETED", true);
                            soundServiceIntent.putExtra("NOTID", realNotID);
                            PendingIntent servicePendingIntent2 =
                                    PendingIntent.getService(context,
                                            0,
                                            soundServiceIntent,
                                            PendingIntent.FLAG_IMMUTABLE);
                            mBuilder.setDeleteIntent(servicePendingIntent2);
                        }


                    }
                } else {
                    // Here the sound and vibration pattern are set on the builder, so the system
                    // plays them when the notification is posted.
                    mBuilder.setVibrate(isAlarmOrPushtest(notID) ? pattern_alarm : pattern_else);
                    Log.i("MessagingS", "sound: " + sound);
                    mBuilder.setSound(sound);

                    Intent broadcastIntent = new Intent(this, NotificationReceiver.class);
                    broadcastIntent.putExtra("DELETED", true);
                    broadcastIntent.putExtra("NOTID", realNotID);
                    PendingIntent actionIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    mBuilder.setDeleteIntent(actionIntent);
                }
            } else {
                // With no sound, or when silenced without alarm behaviour, the device vibrates
                // directly unless the ringer is fully silent; vibrate mode still vibrates.
                Logger.log("MessagingS",3, (sound == null ? "sound==null " : "sound != null ") + (notSilenced ? "notSilenced " : "silenced ") + (alarmBehaviour ? "alarmbehaviour" : "no alarmbehaviour"));
                if(ringerMode != AudioManager.RINGER_MODE_SILENT){
                    vibrateForPush(context, notID);
                }

                Intent broadcastIntent = new Intent(this, NotificationReceiver.class);
                broadcastIntent.putExtra("DELETED", true);
                broadcastIntent.putExtra("NOTID", realNotID);
                PendingIntent actionIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, broadcastIntent,  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                mBuilder.setDeleteIntent(actionIntent);
            }



            Log.i("MessagingS", "mNot Build");
            // Built before the repeat block, because that block reads the notification's when
            // value.
            mNotification = mBuilder.build();


            // These ids go into the shared extras, so the repeat player receives them too.
            extras.putInt("e_notid", notID);
            extras.putInt("e_realnotid", realNotID);



            if( isAlarmOrPushtest(notID) ){
                // Default is 4 repetitions, so with an unchanged setting the repeat block always
                // runs for alarms.
                int soundrepeat = preferencesSA.getInt(getString(R.string.key_alarm_repetitions), 4);

                /**
                 * is the multisoundalarm neccessary?
                 * if yes start resetSoundService
                 */
                if (alarmBehaviour || (enablealarmtts && notSilenced) || soundrepeat > 1) {
                    // Repetition runs when alarm behaviour is on, when TTS is enabled and the
                    // phone is not silenced, or when more than one repetition is configured.
                    Logger.log("MessagingS",3, "preparing service " + soundlength);

                    extras.putString("e_channel", channelID);
                    extras.putString("e_title", msgTitle);
                    extras.putString("e_message", msgText);
                    extras.putLong("e_when", mNotification.when);
                    extras.putInt("e_ucr", ucrID);
                    extras.putInt("e_soundlength", soundlength);
                    extras.putParcelable("e_sounduri", sound);
                    // The original ringer mode, volume, muted flag and do-not-disturb filter are
                    // added only when alarm behaviour changed them.
                    if (alarmBehaviour) {
                        extras.putInt("e_ringermode", ringerMode);
                        extras.putInt("e_streamvolume", streamvolume);
                        extras.putBoolean("e_doublevolume", doubleVolume);
                        extras.putInt("e_dnd", dndMode);
                    }

                    Intent resetServiceIntent;
                    // Uses the same version and setting test as the playback choice, so the repeat
                    // player pairs with SoundPlayer and ResetSoundService pairs with SoundService.
                    if (Build.VERSION.SDK_INT <= 35 &&
                        !localsettings.getBoolean("use_old_way_of_playing_sounds", false) ) {
                        resetServiceIntent = new Intent(context, ResetSoundPlayer.class);
                        resetServiceIntent.putExtras(extras);
                        ResetSoundPlayer.getInstance(context).startResetSoundPlayer(resetServiceIntent);

                    } else {
                        resetServiceIntent = new Intent(context, ResetSoundService.class);

                        resetServiceIntent.putExtras(extras);
                        // The foreground start may be refused from the background on Android S and
                        // later; the failure is only reported, and the alarm is not repeated.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            try {
                                context.startForegroundService(resetServiceIntent);
                            } catch (ForegroundServiceStartNotAllowedException fssae) {
                                Logger.log("MessagingS", 6, "resetsoundservice FSSNAE " + fssae);
                                Sentry.captureException(fssae);
                            }
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(resetServiceIntent);
                        } else {
                            // Before Android O a plain service start is used.
                            context.startService(resetServiceIntent);
                        }
                    }



                } else {
                    Logger.log("MessagingS",3, "no repeating because: " + (!alarmBehaviour ? "!alarmbehaviour" : "") + (enablealarmtts ? " tts" : " !tts") + (notSilenced ? " notSilenced repeat:" : " silenced! repeat:") + soundrepeat);
                }
            }



            Log.i("MessagingS", ucrID + " mNot notify " + realNotID);

            /*
            Check permission, showing notification
             */
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            // Nothing is posted without POST_NOTIFICATIONS, though acknowledgement, popup, volume
            // and sound steps above have already run.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                try {
                    if (mNotification != null) {
                        // The tag is the UCR as text and the id is realNotID; confirmAlert cancels
                        // with the same pair.
                        notificationManagerCompat.notify(String.valueOf(ucrID), realNotID, mNotification);
                    } else {
                        Logger.log("MessagingS",6, "couldnt notifiy, mNotification null");
                        Sentry.captureException(new NullPointerException("mNotification"));
                    }

                    if (groupsumm != null) {
                        // Summary id example: type 2 with UCR 37 gives 237. A concatenation beyond
                        // the int range makes parseInt throw, which the outer catch reports.
                        notificationManagerCompat.notify(String.valueOf(ucrID), Integer.parseInt(notID + String.valueOf(ucrID)), groupsumm);
                    }

                    if (messengersumm != null) {
                        // Chat summaries use the message channel id, so each conversation keeps
                        // one summary.
                        notificationManagerCompat.notify(String.valueOf(ucrID), message_channel_id, messengersumm);
                    }
                } catch (SecurityException e){
                    Logger.log("MessagingS",6, "sentNotification() " + e);
                    Sentry.captureException(e);
                }


            } else {
                Logger.log("MessagingS",6, "POST_NOTIFICATIONS permission not granted");
            }
        } catch (Exception e) {
            // Any failure in building or posting is logged and reported, and the message is
            // dropped.
            Logger.log("MessagingS",6, "end of: " + e);
            Sentry.captureException(e);
        }
    }



    /**
     * check if App is in foreground
     */

    public final boolean applicationInForeground() {
        // Only the first entry of the running-process list is compared with the package name. The
        // result is true only when that entry is this app.
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> services = activityManager.getRunningAppProcesses();
        boolean isActivityFound = false;

        if (services.get(0).processName.equalsIgnoreCase
                (getPackageName())) {
            isActivityFound = true;
        }

        return isActivityFound;
    }


    /**
     * Opens AlertActivity at once for alarm types when the per-UCR popup setting is on (default
     * on), and stores that setting in alarmpopup. For other types alarmpopup keeps its earlier
     * value, which only the alarm case reads.
     */
    public final void setupPopup(int ucrID, int notID, Context context, Bundle extras, String msgText, String msgTitle, User mUser, int itemID) {

        if(isAlarmOrPushtest(notID)){
            SharedPreferences preferencesA = context.getSharedPreferences("AlarmPopupSettingsFragment" + ucrID, MODE_PRIVATE);

            alarmpopup = preferencesA.getBoolean(getString(R.string.key_alarm_popup), true);
            Logger.log("MessagingS",3, alarmpopup ? "popup true" : "popupfalse");
            if (alarmpopup) {
                Intent popup_intent = new Intent(context, AlertActivity.class);
                popup_intent.putExtras(extras);
                popup_intent.putExtra("MMessage", msgText);
                popup_intent.putExtra("TTitle", msgTitle);
                popup_intent.putExtra("AAlarm", notID == 1);
                popup_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // SINGLE_TOP lets an AlertActivity already on top receive the new alarm instead of
                // opening a second copy.
                popup_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // UCR and item id are added only for a resolved UCR with a known user, so
                // AlertActivity gets them only when they can be used.
                if(ucrID > 0 && mUser != null){
                    popup_intent.putExtra("UUcr", ucrID);
                    popup_intent.putExtra("IITEMID", itemID);
                }
                startActivity(popup_intent);
                Logger.log("MessagingS",3, "started popup intent");
            }
        }
    }


    /**
     * Picks the notification channel. It returns "divIL" for the custom sound setup on O and
     * later; otherwise 1/5 map to div1, 9 to divME, 3 to div3, 4 to div4 and every other type to
     * div2. With multiple UCRs the UCR is appended, e.g. type 7 with UCR 37 gives "div237".
     */
    public final String channelName(int notID, boolean multipleUCR, int ucrID) {
        String channelID;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && oreoCustomsound) {
            //Sending to the custom sound channel
            channelID = "divIL";
        } else {
            if (multipleUCR)
                switch (notID) {
                    case 1:
                    case 5:
                        channelID = "div1" + ucrID;
                        break;
                    case 2:
                    case 6:
                    case 7:
                    case 8:
                        channelID = "div2" + ucrID;
                        break;
                    case 3:
                        channelID = "div3" + ucrID;
                        break;
                    case 4:
                        channelID = "div4" + ucrID;
                        break;
                    case 9:
                        channelID = "divME" + ucrID;
                        break;

                    default:
                        channelID = "div2" + ucrID;
                        break;
                }

            else {
                if (notID == 1 || notID == 5) {
                    channelID = "div1";
                } else if (notID == 9) {
                    channelID = "divME";
                } else if (notID == 3) {
                    channelID = "div3";
                } else if (notID == 4) {
                    channelID = "div4";
                } else {
                    channelID = "div2";
                }
            }
        }
        return channelID;
    }

    /**
     * Prefixes the text with the message time in the pattern dd.MM.yyyy HH:mm, followed by ": ",
     * only for stale messages on O and later with a known time. The time is formatted in its own
     * offset, not converted to local time.
     */
    public static String getDelayedMessage(String msgText, boolean notOlderThanThirtyMinutes, OffsetDateTime offsetDateTime) {
        String t;
        if (!notOlderThanThirtyMinutes && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && offsetDateTime != null) {
            java.time.format.DateTimeFormatter dateTimeFormatter
                    = java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

            String formattedDate = offsetDateTime.format(dateTimeFormatter);
            t = formattedDate + ": " + msgText;
        } else {
            t = msgText;
        }
        return t;
    }

    /**
     * Below Android O, or without a time, the message counts as fresh.
     */
    public static boolean notOlderThanThirtyMinutes(OffsetDateTime offsetDateTime) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }

        if (offsetDateTime == null) {
            Logger.log("MessagingS", 6, "notOlderThanThirtyMinutes: offsetDatetime null");
            return true;
        }

        // isAfter is strict, so a message exactly 30 minutes old already counts as older.
        boolean isNotOlderThan30Minutes = offsetDateTime.isAfter(java.time.OffsetDateTime.now().minusMinutes(30));
        Logger.log("MessagingS", 3, (isNotOlderThan30Minutes ? "notOlderThanThirtyMinutes true: " : "notOlderThanThirtyMinutes false: ") + offsetDateTime);
        return isNotOlderThan30Minutes;
    }

    /**
     * Builds a raw-resource URI for the given name. A null name or one of at most one character
     * falls back to the system default ringtone.
     */
    public static Uri parseSound(Context context, String soundname) {
        if (soundname != null && soundname.length() > 1) {
            return Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + soundname);
        }
        return Settings.System.DEFAULT_RINGTONE_URI;
    }

    /**
     * Sets the alarm sound
     *
     * @param soundresource id of the soundfile in resource folder
     */
    public final void setSoundUri(int soundresource, int notID, SharedPreferences sp) {

        // Fills sound and soundlength for one type group. Types 1/5 map the id through
        // SoundAlarmFragment, and every other type uses the raw resource "message" plus the id.
        Logger.log("MessagingS",3, "setSoundUri " + soundresource + " " + notID);
        String soundname;
        switch (notID) {
            case 1:
            case 5:
                Log.i("MessagingS", sp.getBoolean("customalarmsound", false) ? "cas true " + soundresource : " customalarmsound false");
                // A custom file is used only for a non-zero sound id with the custom flag set and
                // an existing soundfiles directory; the method then returns early and keeps the
                // custom length.
                if (soundresource != 0 && sp.getBoolean("customalarmsound", false)) {
                    soundlength = sp.getInt("customalarmsoundlength", 15000);

                    File file = new File(getBaseContext().getFilesDir(), "soundfiles");
                    if(file.exists()){
                        File savedFile = new File(file, "customsound_a.wav");
                        sound = FileProvider.getUriForFile(this, "com.norvivan.personal.provider", savedFile);
                        // Read access is granted to the system UI package, which plays
                        // notification sounds and cannot otherwise open this app's provider URI.
                        grantUriPermission("com.android.systemui", sound, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        return;
                    } else {
                        Logger.log("MessagingS",6, "Customalarmsoundfile not retrieved!");
                        Sentry.captureException(new NullPointerException("Customalarmsoundfile"));
                        sound = parseSound(getBaseContext(), "alarm5");

                    }
                }
                // Built-in path: length 10000, and sound id 0 means no sound at all.
                soundlength = 10000;

                if (soundresource == 0) {
                    sound = null;
                } else {
                    soundname = SoundAlarmFragment.uriForAlarmSoundId(soundresource);
                    sound = parseSound(getBaseContext(), soundname);
                }
                break;
            case 9:
                // Chat uses its own custom flag, its own length key and the customsound_me file.
                if (soundresource != 0 && sp.getBoolean("custommessound", false)) {
                    soundlength = sp.getInt("custommessoundlength", 15000);

                    File file = new File(getBaseContext().getFilesDir(), "soundfiles");
                    if(file.exists()){
                        File savedFile = new File(file, "customsound_me.wav");
                        sound = FileProvider.getUriForFile(this, "com.norvivan.personal.provider", savedFile);
                        grantUriPermission("com.android.systemui", sound, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        return;
                    } else {
                        Logger.log("MessagingS",6, "Custommesoundfile not retrieved!");
                        Sentry.captureException(new NullPointerException("Custommessoundfile"));
                        sound = parseSound(getBaseContext(), "message1");
                    }
                }
                soundlength = 10000;

                if (soundresource == 0) {
                    sound = null;
                } else {
                    // e.g. sound id 3 gives the raw resource name "message3".
                    soundname = "message" + soundresource;
                    sound = parseSound(getBaseContext(), soundname);
                }
                break;
            default:
                // All remaining types share the custommsgsound flag and the customsound_m file.
                if (soundresource != 0 && sp.getBoolean("custommsgsound", false)) {
                    soundlength = sp.getInt("custommsgsoundlength", 15000);

                    File file = new File(getBaseContext().getFilesDir(), "soundfiles");
                    if(file.exists()){
                        File savedFile = new File(file, "customsound_m.wav");
                        sound = FileProvider.getUriForFile(this, "com.norvivan.personal.provider", savedFile);
                        grantUriPermission("com.android.systemui", sound, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        return;
                    } else {
                        Logger.log("MessagingS",6, "Customalarmsoundfile not retrieved!");
                        Sentry.captureException(new NullPointerException("Customalarmsoundfile"));
                        sound = parseSound(getBaseContext(), "message1");
                    }
                }
                soundlength = 10000;

                if (soundresource == 0) {
                    sound = null;
                } else {
                    soundname = "message" + soundresource;
                    sound = parseSound(getBaseContext(), soundname);
                }
                break;
        }

    }

    /**
     * Types 1 and 5 are the only ones treated as alarms throughout this class.
     */
    public static boolean isAlarmOrPushtest(int notID) {
        return notID == 1 || notID == 5;
    }

    /**
     * acknowledges the alarm
     */
    public static void acknowledge(int transportID, int regID, int ucrID, Context context) {

        Logger.log("MessagingS",3, "sendiong ack for " + transportID);

        // The acknowledgement runs on a new thread, so the caller returns at once and never waits
        // for its result.
        new Thread(new MessagingServiceLambda18(transportID, regID, ucrID, context)).start();
    }


    /**
     * True when any output is a wired headset, wired headphones or Bluetooth A2DP/SCO. A null
     * AudioManager gives false.
     */
    public static boolean headsetconnected(AudioManager audioManager) {
        if (audioManager != null) {
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : devices) {
                if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Cancels the alarm notification, stops the sound players or services and stops vibration, but
     * only while activeAlert is set. The tag comes from the e_ucr extra when present, else from
     * the ucrID argument.
     */
    public static void confirmAlert(Context context, String ucrID, Bundle not_extras) {


        Logger.log("MessagingS",3, "confirm Alert!");

        if (activeAlert) {
            Logger.log("MessagingS", 3, "canceling notification!");
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);

            if (not_extras != null) {
                // NOTID holds the real notification id that the delete and stop intents put in
                // their extras.
                int notId = not_extras.getInt("NOTID", -1);
                if (not_extras.containsKey("e_ucr")) {
                    ucrID = String.valueOf(not_extras.getInt("e_ucr"));
                }
                if (notId != -1) {
                   notificationManagerCompat.cancel(ucrID, notId);
                } else {
                    Logger.log("MessagingS", 6, "confirmalert no realnotid!");
                }
            } else {
                Logger.log("MessagingS", 6, "extras null in confirmAlert");
                if (ucrID != null) {
                    // Without extras, both possible ids for the stored alarm item are cancelled.
                    // For alarm item 42 these are 1 (combined pushes) and 142.
                    notificationManagerCompat.cancel(ucrID, createRealNotID(1, true, alarmID));
                    notificationManagerCompat.cancel(ucrID, createRealNotID(1, false, alarmID));
                } else {
                    Logger.log("MessagingS", 6, "ucrID == null cant cancel in confirmalert");
                }
            }

            SharedPreferences localsettings = context.getSharedPreferences("DIVERA_LOCALSETTINGS", MODE_PRIVATE);
                // Follows the same version and setting test used when the alarm started, so the
                // matching player pair or service pair is stopped.
                if(Build.VERSION.SDK_INT <= 35 &&
                        !localsettings.getBoolean("use_old_way_of_playing_sounds", false) ) {

                    ResetSoundPlayer.getInstance(context).stopSound();
                    SoundPlayer.getInstance(context).stopSound();
                } else {
                    try {
                        Intent stopServiceIntent = new Intent(context, ResetSoundService.class);
                        stopServiceIntent.setAction("action_cancel_not");
                        context.startService(stopServiceIntent);
                        stopServiceIntent = new Intent(context, SoundService.class);
                        stopServiceIntent.setAction("ACTION_STOP_PLAYBACK");
                        context.startService(stopServiceIntent);
                    } catch (IllegalStateException ise){
                        Logger.log("MessagingS",6, "confirmAlert ISE " + ise);
                        Sentry.captureException(ise);
                    }
                }

            Vibrator vibrator = getVibrator(context);
            if(vibrator != null){
                vibrator.cancel();
            }

        }
        activeAlert = false;
    }

    /**
     * Overload with the UCR as a number; it forwards the UCR as text.
     */
    public static void confirmAlert(Context context, Bundle not_extras, int ucrID) {
        confirmAlert(context, String.valueOf(ucrID), not_extras);

    }

    /**
     * Sets the flag that lets confirmAlert act on the next call.
     */
    public static void setActiveAlert(boolean bool){
        Logger.log("MessagingS", 3, "setAlert: " + bool);

        activeAlert = bool;
    }

    /**
     * Types 4 and 5, or any type with combined pushes, keep the bare type as id. Otherwise the
     * item id is appended as digits, e.g. type 1 with item 42 gives 142.
     */
    public static int createRealNotID(int notID, boolean combine_pushes, int alarm_ID) {
        String not_id = String.valueOf(notID);
        if(!(notID == 5 || notID ==  4) && !combine_pushes){
            not_id += alarm_ID;
        }
        return Integer.parseInt(not_id);
    }

    /**
     * When the given id equals the stored alarm item, the alert is confirmed without extras, so
     * both id forms are cancelled under this UCR's tag.
     */
    public static void checkofItem(int notID, int ucrID, Context context){
        if(alarmID == notID) {
            Logger.log("MessagingS",3, "item checked of!");
            confirmAlert(context, String.valueOf(ucrID), null);
        }
    }

    /**
     * Under alarm behaviour, turns do-not-disturb off when notification policy access is granted.
     * It reads the ringer again when the stored mode was silent or the -99 marker; otherwise the
     * mode is returned unchanged.
     */
    public static int setDNDMode(int ringerMode, NotificationManager notificationManager, AudioManager audioManager, int dndmode, boolean alarmbehaviour) {
        Logger.log("MessagingS",3, "dndmode " + dndmode);
        try{
            if(alarmbehaviour) {
                if (notificationManager != null && notificationManager.isNotificationPolicyAccessGranted()) {
                    notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);

                    Logger.log("MessagingS", 3, "dnd now: " + notificationManager.getCurrentInterruptionFilter());

                } else {
                    Logger.log("MessagingS", 6, "Notification policy access is not granted. Cannot modify DND filter.");
                }
                if(ringerMode <= 0){
                    if(audioManager != null) {
                        ringerMode = audioManager.getRingerMode();
                        Logger.log("MessagingS",3, "post DND ringerMode: " + ringerMode);
                    } else {
                        Logger.log("MessagingS",6, "audiomanager null for second ringerMode retrieval");
                    }
                }
            }
        } catch (Exception e) {
            Logger.log("MessagingS",6, "setting InterruptionFilter failed: " + e);
            Sentry.captureException(e);
        }

        return ringerMode;
    }

    /**
     * createWaveform timings in milliseconds, alternating off and on and starting with a 1 ms off
     * step; 24 entries.
     */
    public static final long[] VIBRATION_PATTERN_ALARM = {1,  800, 350, 350, 75, 600, 400, 1000, 350, 350, 75, 600, 350, 1000, 350, 350, 75, 600, 400, 1000, 350, 350, 75, 600};
    /**
     * Must have the same length as the alarm pattern, which createWaveform requires. Zero entries
     * line up with the off steps.
     */
    public static final int[] VIBRATION_AMPLITUDES_ALARM = {0, 255, 0, 180, 0, 255, 0, 255, 0, 180, 0, 255, 0, 255, 0, 190, 0, 255, 0, 255, 0, 190, 0, 255};
    /**
     * Short pattern for non-alarm types: off 1, on 250, off 250, on 250.
     */
    public static final long[] VIBRATION_PATTERN = {1, 250, 250, 250};
    /**
     * Amplitudes for the short pattern, with zero on its off steps.
     */
    public static final int[] VIBRATION_AMPLITUDES = {0, 180, 0, 255};
    /**
     * Uses the application context. From Android S it takes the default vibrator from
     * VibratorManager, and earlier versions use the old vibrator service.
     */
    public static Vibrator getVibrator(Context context) {
        Context appContext = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vibratorManager =
                    (VibratorManager) appContext.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            return vibratorManager.getDefaultVibrator();
        } else {
            return (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
        }

    }


    /**
     * Plays the alarm or the short pattern once, tagged as a notification-event sound, so the
     * system applies its notification vibration rules. Below Android O nothing vibrates.
     */
    public static void vibrateForPush(Context context, int notId){
        Vibrator vibrator = getVibrator(context);
        if (vibrator != null) {
            Logger.log("MessagingS", Log.DEBUG, "vibrateForPush vibrator is not null");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .build();

                if (vibrator.hasAmplitudeControl()) {
                    vibrator.vibrate(isAlarmOrPushtest(notId) ?
                                    VibrationEffect.createWaveform(VIBRATION_PATTERN_ALARM, VIBRATION_AMPLITUDES_ALARM, -1) :
                                    VibrationEffect.createWaveform(VIBRATION_PATTERN, VIBRATION_AMPLITUDES, -1),
                            audioAttributes);
                } else {
                    vibrator.vibrate(
                            isAlarmOrPushtest(notId) ?
                                    VibrationEffect.createWaveform(VIBRATION_PATTERN_ALARM, -1) :
                                    VibrationEffect.createWaveform(VIBRATION_PATTERN, -1),
                            audioAttributes);
                }
            }
        } else {
            Logger.log("MessagingS", Log.ERROR, "vibrateForPush vibrator is null");
        }

    }


    /**
     * Resolves a UCR id. Without multiple UCRs, any id of 0 or less becomes the stored active UCR.
     * The second test reads as (multiple and id at most 0) or id equal to -1, and then takes the
     * cluster's UCR, or the active UCR if the cluster is unknown. E.g. multiple UCRs, id -1 and a
     * known cluster return cluster.ucr.
     */
    public static int fixUCR(int ucrID, boolean multipleUCR, SharedPreferences divera, Bestandsdaten bestandsdaten, int cluster_id) {
        if (!multipleUCR && ucrID <= 0) {
            ucrID = divera.getInt("ucr_active", 0);
            Log.i("MessagingS", "fixucr 1 " + ucrID);
        }
        if (multipleUCR && ucrID <= 0 || ucrID == -1) {

            Cluster cluster = bestandsdaten.getCentralClusterFromID(cluster_id);
            if (cluster == null) {
                ucrID = divera.getInt("ucr_active", 0);
                Log.i("MessagingS", "fixucr 2 " + ucrID);
                Logger.log("MessagingS",6, "cluster was null");
            } else {
                ucrID = cluster.ucr;
                Logger.log("MessagingS",3, cluster_id + " cluster retrieved " + ucrID);
                Log.i("MessagingS", "fixucr 2.2 " + ucrID);
            }
        }
        Log.i("MessagingS", "finalfixucr " + ucrID);

        return ucrID;
    }
    /**
     * Posts a red error notification on the "divError" channel. The fixed tag and id 404 make each
     * error replace the previous one.
     */
    public static void errorPush(String title, String message, MessagingService messagingService) {

        NotificationCompat.Builder mild_mBuilder = new NotificationCompat.Builder(messagingService, "divError");
        mild_mBuilder
                .setSmallIcon(R.drawable.ic_logo_small)  // notification icon
                .setLargeIcon(BitmapFactory.decodeResource(messagingService.getResources(), R.mipmap.ic_launcher))
                .setColor(Color.RED)
                .setContentText(message)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(title)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        ;

        NotificationManager mildNotificationManager = (NotificationManager) messagingService.getSystemService(NOTIFICATION_SERVICE);
        mildNotificationManager.notify("MessagingS", 404, mild_mBuilder.build());

        Logger.log("MessagingS",6, "Errorpush: " + title + " m: " + message);
    }


}
