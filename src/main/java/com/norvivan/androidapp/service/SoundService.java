/*
 * Foreground service that plays one notification or alarm sound per start command and stops itself
 * when the sound ends or a stop command arrives. ACTION_START_PLAYBACK parses the SOUND_URI extra
 * and creates or reuses the MediaPlayer. It then picks audio attributes from the notification id
 * and two settings, sets the data source and prepares asynchronously. The prepared callback
 * requests audio focus for alarm ids and starts playback, and the completion callback calls
 * cleanup. ACTION_STOP_PLAYBACK releases the player, cancels vibration and calls cleanup. The
 * static notId is shared with those callbacks, which read it when preparation finishes.
 */
package com.norvivan.androidapp.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

/**
 * This service plays a single sound through a MediaPlayer.
 * </p>
 * Stops/shuts down when playback completes or when receiving a STOP intent.
 */


public class SoundService extends Service implements AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = "SoundService";

    /**
     * Built once per instance on API 26 and later with this service as focus listener, and null
     * below that; the prepared callback passes it to requestAudioFocus.
     */
    @TargetApi(26)
    public final AudioFocusRequest audioFocusRequest = Build.VERSION.SDK_INT >= 26 ? new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setOnAudioFocusChangeListener(this).build() : null;
    public MediaPlayer mediaPlayer;

    /**
     * Static, so it holds the id of the most recent start command across all instances; it falls
     * back to 1 when the NOTID extra is absent.
     */
    public static int notId;
    /**
     * Kept across start commands: alarm ids rebuild it each time on top of the previous value,
     * while other ids build it only while it is still null and otherwise reuse whatever an earlier
     * command left.
     */
    public AudioAttributes alarmAudioAttributes;

    public SoundService() {
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus changes are only logged; playback is neither paused nor ducked.
        Logger.log(TAG, Log.DEBUG, "onAudioFocusChange " + focusChange);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }


    /**
     * Starts or stops playback of the sound given by the intent's SOUND_URI extra.
     */

    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log(TAG, Log.DEBUG, "onStart");

        String action = intent.getAction(); // get action from intent to start or stop sound
        notId = intent.getIntExtra("NOTID", 1);

        // On API 26 and later the service promotes itself to the foreground before looking at the
        // action, so stop commands also post the notification that cleanup then removes; a failing
        // startForeground is logged and handling continues.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "divIL")
                .setSmallIcon(R.drawable.ic_logo_small)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle(getString(R.string.oreo_soundservice_title))
                .setContentText(intent.getStringExtra("e_message"))
                .setAutoCancel(true);

            try {
                startForeground(89743593, builder.build());
            } catch (Exception e) {
                Logger.log(TAG, Log.ERROR, "onStart foreground: " + e, e);
            }
        }

        if (action != null) {
            switch (action) {
                case "ACTION_START_PLAYBACK":
                    final String sound_uri = intent.getStringExtra("SOUND_URI");
                    Logger.log(TAG, Log.DEBUG, "startSound " + sound_uri);

                    Uri sound_location;
                    try {
                        // An unparseable URI ends the service at once without creating a player.
                        sound_location = Uri.parse(sound_uri);
                    } catch (Exception e) {
                        Logger.log(TAG, Log.ERROR, "startSound e " + e, e);
                        cleanup();
                        return START_NOT_STICKY;
                    }


                    // The player survives between start commands; listeners are attached only when
                    // it is created, with switching_field 0 so the callbacks treat the owner as a
                    // SoundService.
                    if (this.mediaPlayer == null) {
                        this.mediaPlayer = new MediaPlayer();

                        this.mediaPlayer.setOnPreparedListener(new SoundService$$ExternalSyntheticLambda1(this, 0));

                        this.mediaPlayer.setOnCompletionListener(new SoundService$$ExternalSyntheticLambda2(this, 0));
                    } else {
                        Logger.log(TAG, Log.DEBUG, "mediaPlayer not null!");
                    }

                    try {
                        SharedPreferences sharedPreferences = getSharedPreferences("GeneralSettingsFragment", MODE_PRIVATE);
                        boolean isAlarmOrPushtest = MessagingService.isAlarmOrPushtest(notId);


                        if (isAlarmOrPushtest) {
                            AudioAttributes.Builder builder;
                            if (this.alarmAudioAttributes == null) {
                                builder = new AudioAttributes.Builder()
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
                            } else {
                                builder = new AudioAttributes.Builder(this.alarmAudioAttributes);
                            }

                            boolean speakers = sharedPreferences.getBoolean(getString(R.string.key_sound_service_no_headset), false);
                            Logger.log(TAG, Log.DEBUG, "key_sound_service_no_headset: " + speakers);
                            // Example: key_sound_service_no_headset true gives usage ALARM with
                            // FLAG_AUDIBILITY_ENFORCED; false with key_oxygen true gives ALARM
                            // without adding the flag; both false give NOTIFICATION. The builder
                            // starts from the previous attributes when there are any, so their
                            // content type and flags carry over.
                            if (speakers) {
                                builder.setUsage(AudioAttributes.USAGE_ALARM)
                                    .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED);
                            } else {
                                builder.setUsage(sharedPreferences.getBoolean(getString(R.string.key_oxygen), false) ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_NOTIFICATION);
                            }
                            this.alarmAudioAttributes = builder.build();
                        } else if (this.alarmAudioAttributes == null) {
                            AudioAttributes.Builder builder = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION);
                            if (sharedPreferences.getBoolean(getString(R.string.key_sound_service_no_headset), false)) {
                                builder.setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED);
                            }
                            this.alarmAudioAttributes = builder.build();
                        }

                        // Attributes must be in place before the player is prepared, which is why
                        // this precedes setDataSource and prepareAsync.
                        mediaPlayer.setAudioAttributes(alarmAudioAttributes);

                        // A reused player that is still playing is stopped and reset to the idle
                        // state, the only state in which setDataSource is allowed.
                        if (mediaPlayer.isPlaying()) {
                            Logger.log(TAG, Log.ERROR, "wanted to setDatasource, but already playing");
                            mediaPlayer.stop();
                            mediaPlayer.reset();
                        }

                        try {
                            mediaPlayer.setDataSource(this, sound_location);
                        } catch (IllegalStateException e) {
                            Logger.log(TAG, Log.ERROR, "illegalstateexception on setdatasource, will retry " + e);

                            try {
                                mediaPlayer.stop();
                                mediaPlayer.reset();
                                mediaPlayer.setDataSource(this, sound_location);
                            } catch (final Exception facebook) {
                                Logger.log(TAG, Log.ERROR, "illegalstateeception, retry failed " + facebook);
                                Sentry.captureException(facebook);
                                cleanup();
                                return START_NOT_STICKY;
                            }
                        }
                        // Returns at once; playback begins in the prepared callback and the
                        // service stays alive until completion or a stop command.
                        mediaPlayer.prepareAsync();
                        return START_NOT_STICKY;
                    } catch (Exception e) {
                        Logger.log(TAG, Log.ERROR, "startSound e2 " + e, e);
                        cleanup();
                    }
                    break;

                case "ACTION_STOP_PLAYBACK":
                    Logger.log(TAG, Log.DEBUG, "stopSound");
                    // The player may already be null if no sound was started in this instance.
                    if (null != mediaPlayer) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }

                    // The vibrator obtained from MessagingService, when present, is cancelled so
                    // vibration stops together with the sound.
                    @SuppressLint("updatepush") Vibrator notificationVibrator = MessagingService.getVibrator(this);

                    if (null != notificationVibrator){
                        Log.i(TAG, "canceling vib");
                        notificationVibrator.cancel();
                    }

                    cleanup();
                    break;
            }
        } else {
            // Without an action nothing is played and cleanup is not called, so on API 26 and
            // later the foreground notification posted above stays until another command stops the
            // service.
            Logger.log("Action in Soundservice");
        }

        return START_NOT_STICKY;
    }

    /**
     * Shutdown
     */
    public void cleanup() {
        Logger.log(TAG, Log.DEBUG, "cleanup()");
        stopForeground(true);
        stopSelf();
    }
}
