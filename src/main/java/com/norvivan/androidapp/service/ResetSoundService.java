/*
 * Replays an alert notification several times and then restores the device's sound settings, as a
 * started service configured by the start intent's extras. onStartCommand reads the message,
 * sound, ids and saved volume state, may start speech synthesis into a WAV file, and above SDK 35
 * raises the alert volume and posts a first notification. A chain of ResetSound tasks then sleeps
 * off the main thread, and on each return it waits for the speech file, reposts the notification
 * with a count, or ends the alert. Ending restores volume, ringer mode and do-not-disturb, shuts
 * down speech and stops the service.
 */
package com.norvivan.androidapp.service;

import static com.norvivan.androidapp.service.MessagingService.VIBRATION_AMPLITUDES;
import static com.norvivan.androidapp.service.MessagingService.VIBRATION_AMPLITUDES_ALARM;
import static com.norvivan.androidapp.service.MessagingService.VIBRATION_PATTERN;
import static com.norvivan.androidapp.service.MessagingService.VIBRATION_PATTERN_ALARM;
import static com.norvivan.androidapp.service.MessagingService.activeAlert;
import static com.norvivan.androidapp.service.MessagingService.isAlarmOrPushtest;
import static com.norvivan.androidapp.service.MessagingService.setActiveAlert;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.FileProvider;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.receiver.NotificationReceiver;

import io.sentry.Sentry;

import java.io.File;
import java.util.Locale;
import java.util.Random;

/**
 * Also the audio focus listener for the request built in the constructor. Most fields hold state
 * for one alert and are overwritten by each onStartCommand; counter and repeatMax are static, so
 * every instance shares them.
 */
public class ResetSoundService extends Service implements  AudioManager.OnAudioFocusChangeListener {
    public int streamVolume;
    /**
     * -99 means no ringer mode or volume came in, so nothing is raised above SDK 35 and nothing is
     * restored at the end.
     */
    public int ringerMode = -99;
    public Context context;
    /**
     * Set when the extras carry a ringer mode. It caps the wait for the speech file at 10 rounds
     * and lets the speech onDone callback start an extra round.
     */
    public boolean resetSound = false;
    public boolean errorPush = false;
    /**
     * When true, a stream volume that still differs from streamVolume after restoring is only
     * logged and not set again; onStartCommand also sets it when the saved volume was 0.
     */
    public boolean doubleVolume = false;
    /**
     * Milliseconds; each ResetSound round sleeps this plus 2500 (first speech wait) or plus 10000
     * (no speech).
     */
    public int soundlength = 10000;
    /**
     * Number of posted notification rounds for the current alert; reset to 0 at each start and at
     * the end.
     */
    public static int counter;
    /**
     * Number of rounds spent waiting for the speech file; while above 0 the next sleep is only 750
     * ms, and it goes back to 0 once a round posts.
     */
    public int i = 0;
    public TextToSpeech textToSpeech;
    /**
     * Set by the utterance onDone callback once the speech WAV is written; ResetSound keeps
     * polling until it is true.
     */
    public boolean soundDone;
    public File tempDestFile;
    /**
     * Set once the speech file has been handed to playback; after that onDone no longer starts an
     * extra round, and an existing TextToSpeech is reused directly on a later start.
     */
    public boolean soundPlayed;
    public int ucr;
    /**
     * Interruption filter to put back at the end; only values above 0 are applied.
     */
    public int dnd;

    /**
     * A stop request that arrived while speech was playing; the speech onDone and player
     * completion listeners carry it out by stopping the service.
     */
    public boolean shutdown  =false;
    public Uri mSound;
    /**
     * Static limit of notification rounds, loaded from preferences with default 4 and forced to 0
     * for notId 5.
     */
    public static int repeatMax = 4;
    public String message,title;
    public Bundle extras;
    /**
     * True from the start of speech playback until it completes or fails; while set, stopSound
     * leaves the player alone and only sets shutdown.
     */
    public boolean playingTTS;
    public boolean doTextToSpeech;
    public boolean oxygen;
    /**
     * Keeps onDestroy, onUnbind and the final round from shutting down the same TextToSpeech
     * twice.
     */
    public boolean textTospeachStopped;
    /**
     * Built on the first startSound and then kept, so the oxygen value at that moment fixes the
     * usage for later playback on this instance.
     */
    public AudioAttributes alarmAudioAttributes = null;
    public MediaPlayer mediaPlayer;
    /**
     * Follows the MediaPlayer lifecycle through the listeners; it is only logged and never used to
     * choose a step.
     */
    public State playerState = State.NONE;
    /**
     * Built only on SDK 26 and later; stopSound passes it to abandonAudioFocusRequest on those
     * versions.
     */
    public final AudioFocusRequest audioFocusRequest;
    /**
     * Preference that makes createUpdateNotification vibrate and play the sound itself through
     * MediaPlayer on SDK 26+, instead of leaving this to the notification.
     */
    public boolean oreoCustomsound;
    public boolean setTextToSpeechToGerman;
    public String channelName;
    /**
     * The 'when' time from the extras; when nonzero, every posted notification shows it instead of
     * the current time.
     */
    public long lastNotifWhen;
    /**
     * Compared with TextToSpeech.SUCCESS to decide whether an existing TextToSpeech can synthesize
     * at once without being recreated.
     */
    public int mTTSstatus;

    public enum State {IDLE, PREPARED, STARTED, PAUSED, PLAYBACKCOMPLETED, ERROR, INITIALIZED, STOPPED, NONE}
    /**
     * Selects lights, priority and vibration pattern: 1 gets the blue maximum-priority style, 2 to
     * 5 the green high-priority style, and 5 also disables repeats.
     */
    public int notId =1;
    /**
     * Id the notification is posted and deleted under, with the ucr value as its tag.
     */
    public int realnotID;

    /**
     * The focus request is built here because the field is final; below SDK 26 it stays null and
     * stopSound uses the older abandonAudioFocus instead.
     */
    public ResetSoundService() {
        if (Build.VERSION.SDK_INT >= 26){
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setOnAudioFocusChangeListener(this).build();
        }else{
            audioFocusRequest = null;
        }
    }

    /**
     * Posts one alert notification, or plays its sound directly and posts nothing. The
     * MainActivity intent carries the alert extras and gets a random request code, so each round
     * gets its own PendingIntent rather than matching an earlier one. On SDK 26+ with
     * oreoCustomsound and no speech, the device vibrates here: the alarm pattern for alarm or
     * push-test ids, otherwise the normal pattern, with amplitudes when the vibrator supports
     * them.
     */
    public void createUpdateNotification(String title,Uri mSound, boolean tts){
        Logger.log("ResetSoundService",Log.DEBUG,"UpdateNote: "+title+ ((mSound !=null)?" Uri " +mSound:" no mSound"));

        Intent action = new Intent(context, MainActivity.class).setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if(extras != null){
            action.putExtras(extras);
        }else{
            Logger.log("ResetSoundService",Log.ERROR,"extras == null");
        }

        action.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(action);

        // FLAG_IMMUTABLE only exists from SDK 23; older versions pass 0.
        final int flags =
                Build.VERSION.SDK_INT >= 23 ?
                        PendingIntent.FLAG_IMMUTABLE :
                        0;

        final PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        new Random().nextInt(),
                        flags
                );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelName);
        if(Build.VERSION.SDK_INT >= 26 && oreoCustomsound && !tts) {
            Vibrator vibrator;
            vibrator = MessagingService.getVibrator(this);
            if (vibrator != null) {
                if (vibrator.hasAmplitudeControl()) {
                    if (isAlarmOrPushtest(notId)) {
                        vibrator.vibrate(VibrationEffect.createWaveform(VIBRATION_PATTERN_ALARM, VIBRATION_AMPLITUDES_ALARM, -1));
                    } else {
                        vibrator.vibrate(VibrationEffect.createWaveform(VIBRATION_PATTERN, VIBRATION_AMPLITUDES, -1));
                    }
                } else {
                    if (isAlarmOrPushtest(notId)) {
                        vibrator.vibrate(VibrationEffect.createWaveform(VIBRATION_PATTERN_ALARM, -1));
                    } else {
                        vibrator.vibrate(VibrationEffect.createWaveform(VIBRATION_PATTERN, -1));
                    }
                }
            }
        }
        builder.setSmallIcon(R.drawable.ic_logo_small)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setColor(Color.RED)
                .setContentText(message)
                .setContentIntent(resultPendingIntent)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(title)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // The condition reads (SDK 26+ and oreoCustomsound) or tts, so with a sound Uri, speech
        // always goes to MediaPlayer; in that case startSound plays the Uri and the method returns
        // before anything is posted.
        if (mSound != null){
            if (Build.VERSION.SDK_INT >= 26 && oreoCustomsound || tts) {
                startSound(mSound, tts);
                return;
            }else {
                builder.setSound(mSound);
                setDeleteIntent(builder);
            }
        }else {
            setDeleteIntent(builder);
        }

        /* LED color */
        if (!tts) {
            switch (notId) {
                case 1:
                    builder.setLights(Color.BLUE, 1000, 1000);
                    builder.setVibrate(VIBRATION_PATTERN_ALARM);
                    builder.setPriority(Notification.PRIORITY_MAX);
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    builder.setLights(Color.GREEN, 1000, 1000);
                    builder.setVibrate(VIBRATION_PATTERN);
                    builder.setPriority(Notification.PRIORITY_HIGH);
                    break;
            }
        }else{
            switch (notId) {
                case 1:
                    builder.setLights(Color.BLUE, 1000, 1000);
                    builder.setPriority(Notification.PRIORITY_MAX);
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    builder.setLights(Color.GREEN, 1000, 1000);
                    builder.setPriority(Notification.PRIORITY_HIGH);
                    break;
            }
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        setDeleteIntent(builder);

        Notification mNotifying = builder.build();
        // Set after build so repeats keep the original alert time; for example, a nonzero e_when
        // shows the first alert's time on every round.
        mNotifying.when = (lastNotifWhen !=0)?lastNotifWhen:System.currentTimeMillis();

        // Tag plus id means each round replaces the previous notification of the same alert
        // instead of adding a new one.
        notificationManager.notify(String.valueOf(ucr), realnotID, mNotifying);

    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Focus changes are only logged; playback is neither paused nor lowered.
     */
    @Override
    public void onAudioFocusChange(int focusChange){
        Logger.log("ResetSoundService",Log.DEBUG,"onAudioFocusChange "+focusChange);
    }

    @Override
    public void onDestroy() {
        Logger.log("ResetSoundService", Log.DEBUG, "Service onDestroy!");
        if (textToSpeech != null && !textTospeachStopped) {
            textTospeachStopped = true;
            try {
                textToSpeech.shutdown();
                textToSpeech.stop();
            }catch (IllegalArgumentException e){
                Logger.log("ResetSoundService", Log.ERROR, "OnDestroy: " + e);
            }
        }

        stopForeground(true);
        stopSound();
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.log("ResetSoundService", Log.DEBUG, "Service onUnbind!");
        if (textToSpeech != null && !textTospeachStopped) {
            textTospeachStopped = true;
        try{
            textToSpeech.shutdown();
            textToSpeech.stop();
            textToSpeech = null;
        }catch (IllegalArgumentException e){
            Logger.log("ResetSoundService", Log.ERROR, "onUnbind: " + e);
        }
        }
        if (mediaPlayer != null) {
            try{
                mediaPlayer.stop();
                mediaPlayer.release();
                playerState = State.STOPPED;
                mediaPlayer = null;
            }catch (Exception e){
                Sentry.captureException(e);
            }
        }
        return super.onUnbind(intent);
    }



    @Override
    public int onStartCommand(Intent intent,int flags,int startId){
        // Init a notification to be shown while this service runs
        Logger.log("ResetSoundService",Log.DEBUG,"onStart");

        extras = intent.getExtras();

        if (extras !=null) {
            message = extras.getString("e_message");
            title = extras.getString("e_title");
        }

        // On SDK 26+ an ongoing notification is shown whose action starts this service again with
        // action_cancel_not, and FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for it. It
        // is posted before the action is checked, so a cancel start also calls startForeground.
        if (Build.VERSION.SDK_INT >= 26) {
            Intent cancelIntent = new Intent(this, ResetSoundService.class);
            cancelIntent.setAction("action_cancel_not");

            final int flags2 = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT;

            final PendingIntent resultPendingIntent =
                    PendingIntent.getService(
                            this,
                            0,
                            cancelIntent,
                            flags2
                    );


            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "divIL");
            builder.setSmallIcon(R.drawable.ic_logo_small);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
            builder.setContentTitle(title + ": " + message);
            builder.setContentText(getString(R.string.resetsoundservice_ongoing_title));
            builder.setAutoCancel(true);
            builder.addAction(R.drawable.ic_close_circle_outline_grey600_18dp, getString(R.string.resetsoundservice_ongoing_action), resultPendingIntent);


            try {
                // A failure here is logged and the alert goes on without foreground state.
                startForeground(1786523, builder.build());
            }catch (Exception e){
                Logger.log("ResetSoundService", Log.ERROR, "onStart foreground: " + e, e);
            }
        }

        String action = intent.getAction();
        if (action != null) {
            // Cancel sound
            if ("action_cancel_not".equals(action)) {
                Logger.log("ResetSoundService", Log.DEBUG, "action cancel notification");
                if(playingTTS) {
                    shutdown = true;
                }else {
                    stopSound();
                    stopForeground(true);
                    stopSelf();
                }
                return START_NOT_STICKY;
            }
        }

        if (extras==null) {
            /* Stop the service when it was started without extras */
            Logger.log("ResetSoundService", Log.ERROR, "Extras null onStartJob");
            Logger.log("ResetSoundService", Log.ERROR, "Extras null!");
            stopForeground(true);
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // The static counter is reset before the new alert's values are read, so every start
        // counts rounds from 0.
        counter = 0;
        context = this.getBaseContext();

        // Missing int keys read as 0, so without e_soundlength each round sleeps only the fixed
        // 2500 or 10000 ms.
        ucr  = extras.getInt("e_ucr");
        soundlength = extras.getInt("e_soundlength");
        notId = extras.getInt("e_notid");
        realnotID = extras.getInt("e_realnotid");
        if (extras.containsKey("e_dnd")) {
            dnd = extras.getInt("e_dnd");
            Logger.log("ResetSoundService",Log.DEBUG,"dnd mode : "+dnd);
        }

        // Ringer mode, saved volume and doubleVolume arrive together, and their presence turns on
        // restoring at the end.
        if (extras.containsKey("e_ringermode")) {
            resetSound=true;
            ringerMode = extras.getInt("e_ringermode");
            streamVolume = extras.getInt("e_streamvolume");
            doubleVolume = extras.getBoolean("e_doublevolume",false);
        }
        else {
            ringerMode=-99;
        }

        mSound = extras.getParcelable("e_sounduri");
        channelName = extras.getString("e_channel");
        lastNotifWhen = extras.getLong("e_when");

        // Volume and speech settings are stored per ucr; the oxygen and custom-sound switches are
        // global.
        final SharedPreferences localSettingsPrefs = context.getSharedPreferences("DIVERA_LOCALSETTINGS", 0);
        final SharedPreferences generalsettingsPrefs = context.getSharedPreferences("AlarmVolumeSettingsFragment"+ucr, 0);

        doTextToSpeech = generalsettingsPrefs.getBoolean(context.getString(R.string.key_enable_alarm_TTS), false);

        setTextToSpeechToGerman = generalsettingsPrefs.getBoolean(context.getString(R.string.key_alarm_TTS_language_german), false);

        SharedPreferences generalSettingsPrefs = context.getSharedPreferences("GeneralSettingsFragment", 0);
        oxygen = generalSettingsPrefs.getBoolean(context.getString(R.string.key_oxygen), false);

        errorPush = localSettingsPrefs.getBoolean("errorpush",false);
        oreoCustomsound = generalSettingsPrefs.getBoolean(context.getString(R.string.key_oreo_sound_service), false);
        // Example: with the default 4 there are four rounds titled 1/4 to 4/4, and the fifth round
        // ends the alert; notId 5 sets 0, so the first round ends it.
        repeatMax = generalsettingsPrefs.getInt(context.getString(R.string.key_alarm_repetitions), 4);
        if (notId == 5){
            repeatMax = 0;
        }

        // The message is synthesized into soundfiles/alarmtts.wav in app storage, and soundDone
        // stays false until the utterance onDone fires, which ResetSound polls.
        if(doTextToSpeech){
            soundDone = false;

            /* initTTS */
            Context local_context = context;
            String text = message;

            Logger.log("ResetSoundService",Log.DEBUG,"init TextToSpeech");
            File directory_context = new File(local_context.getFilesDir(),"soundfiles");
            if(!directory_context.exists()) {
                boolean didSucceed = directory_context.mkdir();
                if (!didSucceed) {
                    Logger.log("ResetSoundService", Log.ERROR, "didnt succeed!");
                }
            }
            String mPath = directory_context.getAbsolutePath() + File.separator;
            // Fixed file name, so each synthesis overwrites the previous one.
            tempDestFile = new File(directory_context, "alarmtts.wav");

            textTospeachStopped = false;
            soundDone = false;
            // An existing engine is reused if it has already played a file or initialised
            // successfully. Otherwise a new TextToSpeech is created, and its init listener is
            // constructed with the service, the text and 1.
            if (textToSpeech != null && soundPlayed){
                Logger.log("ResetSoundService", Log.DEBUG, "direct saynextText "+ text);
                ttsFileGreater21(text);

            }else if(textToSpeech != null && mTTSstatus == TextToSpeech.SUCCESS){
                Logger.log("ResetSoundService", Log.DEBUG, "direct sayText "+ text);
                ttsFileGreater21(text);
            }else {

                Logger.log("ResetSoundService", Log.DEBUG, "new mTTS");

                textToSpeech = new TextToSpeech(local_context, new ResetSoundPlayerLambda8(this, text, 1));

                //Setting speech Listener
                textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {

                    @Override
                    public void onStart(String arg0) {
                        playingTTS= true;
                    }

                    @Override
                    public void onError(String arg0) {
                        playingTTS= false;
                    }

                    // Once the file is written: if a shutdown is pending, the service stops;
                    // otherwise, if a restore is due and nothing has been played yet, an extra
                    // ResetSound round starts alongside the running chain.
                    @Override
                    public void onDone(String arg0) {
                        playingTTS= false;

                        soundDone = true;
                        if(shutdown){
                            stopSound();
                            stopForeground(true);
                            stopSelf();
                        }else {
                            if (!soundPlayed && resetSound && ringerMode != -99) {
                                new ResetSound().execute();
                            }
                        }
                    }
                });

            }
        }


        // Only above SDK 35 and only when a ringer mode was passed: the service itself sets the
        // ringer mode to normal, raises the alert stream and posts the first notification at once.
        if((Build.VERSION.SDK_INT  > 35) && (ringerMode != -99)) {
            Log.i("ResetSoundService", "An 17 fallback");

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            // The target comes from preferences. -1 (no speaker setting) means the stream maximum;
            // if any wired or Bluetooth output is present, the headset setting is used instead,
            // where -2 (unset) means half the maximum.
            int alarmvolume = generalsettingsPrefs.getInt(getString(R.string.key_sound_level_bar), -1);
            AudioDeviceInfo[] adiArray = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

            for (final AudioDeviceInfo adi : adiArray) {
                if (adi.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || adi.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET || adi.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || adi.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    alarmvolume = generalsettingsPrefs.getInt(getString(R.string.key_headset_sound_level_bar), -2);
                    break;
                }
            }

            /*  Set ringer mode to normal before raising the alarm volume. */
            try {
                am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                if (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                    Logger.log("ResetSoundService", Log.ERROR, "setting RingerMode to normal failed! " + am.getRingerMode());
                }
                Logger.log("ResetSoundService", Log.DEBUG, "streamVolume " + streamVolume);
                Log.i("ResetSoundService", "alarmvolume pre if " + alarmvolume);

                if (alarmvolume == -1) {
                    alarmvolume = am.getStreamMaxVolume(oxygen ? AudioManager.STREAM_ALARM : AudioManager.STREAM_NOTIFICATION);
                    Log.i("ResetSoundService", "alarmvolume -1" + alarmvolume);

                } else if (alarmvolume == -2) {
                    int tempmax = am.getStreamMaxVolume(oxygen ? AudioManager.STREAM_ALARM : AudioManager.STREAM_NOTIFICATION);
                    // Integer truncation: a maximum of 7 gives 3, and a maximum of 15 gives 7.
                    alarmvolume = (int) ((double) tempmax / 2);
                    Log.i("ResetSoundService", "alarmvolume -2" + alarmvolume);
                }

                // A saved volume of 0 is replaced by the current level as the value to restore,
                // and doubleVolume is set so a mismatch after restoring is left alone.
                if(streamVolume == 0){
                    doubleVolume = true;
                    streamVolume = am.getStreamVolume(oxygen ? AudioManager.STREAM_ALARM : AudioManager.STREAM_NOTIFICATION);
                    Logger.log("ResetSoundService", Log.DEBUG, "streamVolume was 0, is now "+streamVolume);
                }

                // Oxygen selects the alarm stream, otherwise the notification stream; the restore
                // step makes the same choice.
                am.setStreamVolume(oxygen ? AudioManager.STREAM_ALARM : AudioManager.STREAM_NOTIFICATION, alarmvolume, 0);
                Logger.log("ResetSoundService", Log.DEBUG, "streamVolume set to:" + am.getStreamVolume(oxygen ? AudioManager.STREAM_ALARM : AudioManager.STREAM_NOTIFICATION));
            } catch (Exception e) {
                Sentry.captureException(e);
            }
            // Posted without speech, so with oreoCustomsound on and a sound Uri, the sound plays
            // through MediaPlayer and no notification is posted.
            createUpdateNotification(title, mSound, false);
        }
        }
        // Starts the repeat chain on every path that gets this far; the first round's sleep
        // decides when the next notification comes.
        new ResetSound().execute();
        return START_NOT_STICKY;
    }

    /**
     * Attaches a broadcast to NotificationReceiver for when the notification is dismissed,
     * carrying DELETED, the posted id and ucr. Every call uses request code 0 with FLAG_IMMUTABLE.
     */
    public void setDeleteIntent(NotificationCompat.Builder builder){
        Intent intentdelete = new Intent(this, NotificationReceiver.class);
        intentdelete.putExtra("DELETED" , true);			// true -> delete notification
        intentdelete.putExtra("NOTID" , realnotID);
        intentdelete.putExtra("e_ucr" , ucr);
        final int flags = PendingIntent.FLAG_IMMUTABLE;

        final PendingIntent resultPendingIntent =
                PendingIntent.getBroadcast(
                        this.getApplicationContext(),
                        0,
                        intentdelete,
                        flags
                );

        builder.setDeleteIntent(resultPendingIntent);

    }


    /**
     * One round of the repeat chain: doInBackground only sleeps, and onPostExecute does the work
     * on the main thread and usually starts the next round.
     */
    public class ResetSound extends AsyncTask{

        @Override
        protected Object doInBackground(Object[] arg0) {
            if (activeAlert) {
                try {
                    if (doTextToSpeech) {
                        /*
                         * if we are waiting for soundDone, dont wait that long
                         * */
                        if (i > 0) {
                            Thread.sleep(750);
                        } else {

                            Thread.sleep(soundlength + 2500);
                        }
                    } else {
                        Thread.sleep(soundlength + 10000);
                    }
                } catch (InterruptedException e) {
                    Logger.log("ResetSoundService", Log.WARN, e.toString());
                }
            } else {
                try {
                    Thread.sleep(50);
                }catch (InterruptedException e){
                    Logger.log("ResetSoundService", Log.WARN, e.toString());
                }
                Logger.log("ResetSoundService", Log.ERROR, "no active alert on do in background");
            }
            return true;
        }

        @Override
        protected void onPostExecute(Object result) {
            try {
                /*
                * Wait for the TTS file to be done: at most 10 retries when resetSound is set, otherwise up to 100.
                */

                if (doTextToSpeech && !soundDone && (!resetSound || i < 10)) {

                    i++;
                    Logger.log("ResetSoundService", Log.DEBUG, "waiting on sounddone! " + i);
                    if (i < 100) {
                        new ResetSound().execute();
                    }
                } else {
                    // counter counts this as a posted round; once it exceeds repeatMax, or the
                    // alert is no longer active, the ending branch runs.
                    i = 0;
                    counter++;
                       AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                    Logger.log("ResetSoundService", Log.DEBUG, "ResetSound Post: " + (activeAlert ? " active Alert " : "alertcanceled"));
                    if (activeAlert && counter <= repeatMax) {

                        // The first round after the file is ready plays it through MediaPlayer via
                        // a FileProvider Uri that the system UI may read, then clears
                        // doTextToSpeech so later rounds use the normal sound.
                        if (soundDone && doTextToSpeech) {
                            Uri tempUri = FileProvider.getUriForFile(ResetSoundService.this, "com.norvivan.personal.provider", tempDestFile);
                            context.grantUriPermission("com.android.systemui", tempUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);


                            createUpdateNotification(title + " " + counter + "/" + repeatMax,
                                                        (!soundDone  || tempUri ==null) ?
                                                                mSound :
                                                                tempUri,
                                    true);
                            Logger.log("ResetSoundService", Log.DEBUG, "Done with TTS sound");
                            soundPlayed = true;
                            doTextToSpeech = false;
                        } else {
                            createUpdateNotification(title + " " + counter + "/" + repeatMax, mSound, false);
                        }
                        new ResetSound().execute();
                    } else {
                        // Speech that finished only after the last round is still played once. One
                        // more round follows, and because doTextToSpeech is now false, that round
                        // runs the ending.
                        if (soundDone && doTextToSpeech) {
                            Logger.log("ResetSoundService", Log.DEBUG, "fallback tts");
                            soundPlayed = true;
                            final Uri tempUri = FileProvider.getUriForFile(ResetSoundService.this, "com.norvivan.personal.provider", tempDestFile);
                            context.grantUriPermission("com.android.systemui",tempUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);


                            createUpdateNotification(title + " vorlesen!",
                                                        tempUri,
                                                        true);
                            soundPlayed = true;
                            doTextToSpeech = false;
                            Logger.log("ResetSoundService", Log.DEBUG, "tts, resetting one last time");

                            new ResetSound().execute();

                            return;
                        }
                        // From here the alert is over; activeAlert is cleared before any restore.
                        setActiveAlert(false);

                        // Restoring only happens when a ringer mode came in: the saved volume is
                        // set first, with FLAG_SHOW_UI, then the ringer mode.
                        if (ringerMode != -99) {
                            Logger.log("ResetSoundService", Log.DEBUG, "setting ringermode to " + ringerMode + " " + streamVolume + " current streamVolume: " + am.getStreamVolume(oxygen ? AudioManager.STREAM_ALARM : AudioManager.STREAM_NOTIFICATION));
                            am.setStreamVolume(oxygen ? AudioManager.STREAM_ALARM : AudioManager.STREAM_NOTIFICATION, streamVolume, AudioManager.FLAG_SHOW_UI);
                            Logger.log("ResetSoundService", Log.DEBUG, "set streamVolume to: " + am.getStreamVolume(oxygen ? AudioManager.STREAM_ALARM : AudioManager.STREAM_NOTIFICATION));

                            if (ringerMode == 0) {
                                /* Ringer mode 0: mute the ring stream instead of setting silent mode. */
                                Logger.log("ResetSoundService", Log.DEBUG, "ringerMode 0 using adjust mute");
                                am.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, 0);
                            } else {
                                am.setRingerMode(ringerMode);
                            }

                            // The stream is read back after the ringer change; on Android Q and
                            // later a mismatch is set once more, unless doubleVolume marks the
                            // saved value as taken from the current level.
                            int newStreamVolume = am.getStreamVolume(oxygen ? AudioManager.STREAM_ALARM : AudioManager.STREAM_NOTIFICATION);

                            if(newStreamVolume != streamVolume){
                                if (!doubleVolume){
                                    Logger.log("ResetSoundService", Log.ERROR, "newstreamvolume " + newStreamVolume + " should be set to: " + streamVolume);
                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                                        Logger.log("ResetSoundService", Log.DEBUG, ">= Android.Q: resetting streamvolume");
                                        am.setStreamVolume(oxygen ? AudioManager.STREAM_ALARM : AudioManager.STREAM_NOTIFICATION, streamVolume, AudioManager.FLAG_SHOW_UI);
                                    }
                                }else{
                                    Logger.log("ResetSoundService", Log.ERROR, "doubleVolume, did not reset newstreamvolume " + newStreamVolume + " should be set to: " + streamVolume);
                                }
                            }else{
                                Logger.log("ResetSoundService", Log.DEBUG, "streamvolume set!");
                            }

                            // A saved interruption filter is only put back if the app holds
                            // notification policy access; a SecurityException is logged and
                            // reported.
                            if (dnd > 0) {
                                Logger.log("ResetSoundService", Log.DEBUG, "dnd mode setting");
                                NotificationManager notificationManager = (NotificationManager) (context).getSystemService(Context.NOTIFICATION_SERVICE);
                                if (notificationManager != null) {
                                    try {
                                        if (notificationManager.isNotificationPolicyAccessGranted()) {

                                                notificationManager.setInterruptionFilter(dnd);

                                            Logger.log("ResetSoundService", Log.DEBUG, "dnd set to : " + notificationManager.getCurrentInterruptionFilter());
                                        } else {
                                            Logger.log("ResetSoundService", Log.ERROR, "Notification policy access is not granted. Cannot modify DND filter.");
                                        }
                                    }catch (SecurityException e) {
                                        Logger.log("ResetSoundService", Log.ERROR, "DND set Interuptionfilter failed " + e);
                                        Sentry.captureException(e);
                                    }
                                }else {
                                    Logger.log("ResetSoundService", Log.ERROR, "notification manager null on dnd set!");
                                }
                            }

                        } else {
                            Logger.log("ResetSoundService", Log.DEBUG, "RINGER MODE -99, not resetting!");
                        }

                        Logger.log("ResetSoundService", Log.DEBUG, "ResetSound on Post, message canceled!");
                        // The static counter goes back to 0 for the next alert.
                        counter = 0;

                        // The engine is shut down and dropped, so the next speech alert creates a
                        // new TextToSpeech.
                        if (textToSpeech != null) {
                            try{
                                textToSpeech.shutdown();
                                textTospeachStopped = true;
                            }catch (IllegalArgumentException e){
                                Logger.log("ResetSoundService", Log.ERROR, "onPostExecture: " + e);
                            }
                            textToSpeech = null;
                        }


                        // stopSound leaves the player to its completion listener if speech is
                        // still playing; stopSelf ends the service either way.
                        stopSound();
                        stopForeground(true);
                        stopSelf();
                    }

                }

            }catch (Exception e){
                Sentry.captureException(e);
            }
        }
    }
    /**
     * Stops and releases the player unless speech is playing; in that case it only sets shutdown
     * and leaves the stopping to the completion or onDone listener. For alarm or push-test ids,
     * audio focus is abandoned with the call that matches the SDK. The vibrator is cancelled in
     * every case, even without a player.
     */
    public void stopSound() {
        Logger.log("ResetSoundService",Log.DEBUG,"stopSound");
        if (mediaPlayer != null) {
            try{
                if(!playingTTS) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    playerState = State.STOPPED;
                    mediaPlayer = null;

                    if (isAlarmOrPushtest(notId)) {
                        AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
                        int result;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            result = audioManager.abandonAudioFocusRequest(audioFocusRequest);
                        } else {
                            result = audioManager.abandonAudioFocus(this);
                        }
                        Logger.log("ResetSoundService", Log.DEBUG, "abandon result " + result);
                    }
                }else{
                    shutdown = true;
                    Logger.log("ResetSoundService",Log.ERROR,"stopsound but playingTTS!");

                }
            }catch (Exception e){
                Sentry.captureException(e);
            }
        }

        final Vibrator vibrator = MessagingService.getVibrator(this);
        if(vibrator != null){
            Log.i("ResetSoundService","canceling vib");
            vibrator.cancel();
        }
    }


    /**
     * Starts writing the spoken text to tempDestFile and returns at once; completion arrives later
     * through the utterance listener's onDone, which sets soundDone. Without a target file,
     * nothing is synthesized and soundDone stays false.
     */
    public void ttsFileGreater21(String text) {
        Logger.log("ResetSoundService", Log.DEBUG, "filesgreater20");
        if(tempDestFile ==null) {
            Logger.log("tempDestfile");
            return;
        }
        String utteranceId=this.hashCode() + "";
        textToSpeech.synthesizeToFile(text,null, tempDestFile, utteranceId);
    }

    /**
     * Plays a Uri through one reused MediaPlayer. The player and its listeners are created only
     * once; each call then sets the data source and prepares asynchronously, and playback starts
     * in the prepared listener.
     */
    private void startSound(Uri alarmSoundUri, boolean tts){

        Logger.log("ResetSoundService", Log.DEBUG, "startSound " + alarmSoundUri);
        if(tts){
            playingTTS = true;

        }

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            playerState = State.IDLE;


            mediaPlayer.setOnPreparedListener(mp -> {
                playerState = State.PREPARED;
                mp.start();
                    playerState = State.STARTED;
            });


            // On completion the temp speech file is deleted, even after a plain sound, and if
            // speech was playing, a shutdown requested meanwhile is carried out now.
            mediaPlayer.setOnCompletionListener(mp -> {

                        if (tempDestFile != null) {
                            //noinspection ResultOfMethodCallIgnored
                            tempDestFile.delete();
                        }

                        if(playingTTS) {
                            playingTTS = false;
                            if (shutdown) {
                                stopSound();
                                stopForeground(true);
                                stopSelf();
                            }
                        }
                    }
            );
        }


        try {
            Logger.log("ResetSoundService", Log.DEBUG, "state: " + playerState.name());
            // Oxygen gives alarm usage; otherwise instant-communication notification usage is
            // used.
            if (alarmAudioAttributes == null) {
                alarmAudioAttributes = new AudioAttributes.Builder()
                        .setUsage(!oxygen? AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT: AudioAttributes.USAGE_ALARM)
                        .build();
            }

            mediaPlayer.setAudioAttributes(alarmAudioAttributes);
            // A reused player that already has a source throws IllegalStateException from
            // setDataSource, so it is reset to idle and tried once more.
            try {
                mediaPlayer.setDataSource(ResetSoundService.this ,alarmSoundUri);
                mediaPlayer.prepareAsync();

            }catch (IllegalStateException e){
                Logger.log("ResetSoundService", Log.ERROR, "firstSetDataSource e: " + e);
                try{
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(ResetSoundService.this, alarmSoundUri);
                    mediaPlayer.prepareAsync();
                }catch (IllegalStateException e_again){
                    Sentry.captureException(e_again);
                }
            }


        }catch(Exception e){
            Sentry.captureException(e);
        }
    }

}
