/*
 * Plays a sound from a URI string through one shared MediaPlayer and stops it, together with any
 * vibration, on request. getInstance creates the single instance and fixes its context. startSound
 * creates the player if needed, picks audio attributes from the notification type and two
 * settings, sets the data source and prepares asynchronously. The prepared callback requests audio
 * focus for alarm or push-test types before starting playback. stopSound releases the player, so
 * the next startSound builds a new one.
 */
package com.norvivan.androidapp.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

public class SoundPlayer implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Created on the first getInstance call and returned by every later one.
     */
    public static SoundPlayer instance;

    /**
     * Only the first call stores its context; later calls return the existing instance and ignore
     * the argument.
     */
    public static synchronized SoundPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new SoundPlayer();
            // On API 26 and above, a focus request with this instance as listener is built once
            // and reused; below that it stays null and the legacy requestAudioFocus call is used
            // instead.
            instance.audioFocusRequest = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? SoundPlayerApiHelper.setAudioFocusGain(SoundPlayerApiHelper.newAudioFocusRequestBuilder()
                    .setOnAudioFocusChangeListener(instance)).build() : null;
            instance.mAppContext = context;
        }

        return instance;
    }

    /**
     * Cache reused across calls: alarm and push-test calls rebuild it every time, while other
     * calls rebuild it only when it is null, so a non-alarm call after an alarm call plays with
     * the alarm attributes.
     */
    public AudioAttributes alarmAudioAttributes;
    public Context mAppContext;
    public AudioFocusRequest audioFocusRequest;

    public MediaPlayer mediaPlayer;

    @Override
    public final void onAudioFocusChange(int focusChange) {
        Logger.log("SoundPlayer", Log.DEBUG,"onAudioFocusChange " + focusChange);
    }

    /**
     * type decides focus handling and attributes through MessagingService.isAlarmOrPushtest; sound
     * is parsed as a URI, and a parse failure is reported and ends the call.
     */
    public final void startSound(final int type, String sound){
        Context context = mAppContext;
        Logger.log("SoundPlayer", Log.DEBUG,"startSound " + sound);
        Uri soundUri;
        try{
            soundUri = Uri.parse(sound);
        }catch (Exception e){
            Logger.log("SoundPlayer", Log.ERROR,"startSound e " + e);
            Sentry.captureException(e);
            return;
        }
        if (mediaPlayer == null){
            mediaPlayer = new MediaPlayer();
            // The listener captures the type of the call that created the player; later calls
            // reuse this player, and so this type's focus decision, until stopSound releases it.
            mediaPlayer.setOnPreparedListener(m -> {
                try {
                    if (MessagingService.isAlarmOrPushtest(type)) {
                        AudioManager audioManager = (AudioManager) mAppContext.getSystemService(Context.AUDIO_SERVICE);
                        int result;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            result = audioManager.requestAudioFocus(audioFocusRequest);
                        } else {
                            result = audioManager.requestAudioFocus(SoundPlayer.this, AudioManager.STREAM_NOTIFICATION, AudioManager.AUDIOFOCUS_GAIN);
                        }
                        // The focus result is only logged; playback starts whether or not focus
                        // was granted.
                        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            Logger.log("SoundPlayer", Log.DEBUG,"AUDIOFOCUS_REQUEST_GRANTED");
                        }
                        m.start();
                    } else {
                        // not alarm
                        m.start();
                    }
                } catch (Exception e){
                    // Playback is still started when the focus request throws, so a failed focus
                    // request does not suppress the sound.
                    Logger.log("SoundPlayer", Log.ERROR,"request focus failed: " + e);
                    Sentry.captureException(e);
                    m.start();
                }
            });
        }else{
            Logger.log("SoundPlayer", Log.DEBUG,"mediaPlayer not null!");
        }


        try {
            SharedPreferences settings = context.getSharedPreferences("GeneralSettingsFragment", 0);

            final boolean isAlarmOrPushtest = MessagingService.isAlarmOrPushtest(type);
            if (isAlarmOrPushtest || alarmAudioAttributes == null) {
                AudioAttributes.Builder audioAttributesBuilder;

                if (isAlarmOrPushtest) {
                    // An existing cached attribute set is the starting point, so its settings
                    // carry over except where usage or flags are set below.
                    if (alarmAudioAttributes == null) {
                        audioAttributesBuilder = new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
                    } else {
                        audioAttributesBuilder = new AudioAttributes.Builder(alarmAudioAttributes);
                    }
                    boolean noHeadset = settings.getBoolean(context.getString(R.string.key_sound_service_no_headset), false);
                    Logger.log("SoundPlayer", Log.DEBUG,"key_sound_service_no_headset: " + noHeadset);
                    // With the no-headset setting on, alarm usage plus FLAG_AUDIBILITY_ENFORCED is
                    // used; otherwise the key_oxygen setting picks alarm or notification usage.
                    if (noHeadset) {
                        audioAttributesBuilder.setUsage(AudioAttributes.USAGE_ALARM)
                                .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED);
                    } else {
                        boolean oxygen2 = settings.getBoolean(context.getString(R.string.key_oxygen), false);
                        audioAttributesBuilder.setUsage(oxygen2 ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_NOTIFICATION);
                    }
                } else {
                    // Non-alarm sounds get notification usage, with audibility enforced only when
                    // the no-headset setting is on.
                    audioAttributesBuilder = new AudioAttributes.Builder();
                    boolean noHeadsetN = settings.getBoolean(context.getString(R.string.key_sound_service_no_headset), false);
                    if (noHeadsetN) {
                        audioAttributesBuilder.setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED);
                    }
                    audioAttributesBuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION);
                }
                alarmAudioAttributes = audioAttributesBuilder.build();
            }
            mediaPlayer.setAudioAttributes(alarmAudioAttributes);

            // setDataSource is only valid on an idle player, so a player still playing is stopped
            // and reset first.
            if (mediaPlayer.isPlaying()) {
                Logger.log("SoundPlayer", Log.ERROR,"wanted to setDatasource, but already playing");
                mediaPlayer.stop();
                mediaPlayer.reset();
            }

            try {
                mediaPlayer.setDataSource(context, soundUri);
            }catch (IllegalStateException e){
                Logger.log("SoundPlayer", Log.ERROR,"illegalstateexception on setdatasource, will retry " + e);
                try {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(context, soundUri);
                }catch (Exception ed){
                    Logger.log("SoundPlayer", Log.ERROR,"illegalstateeception, retry failed " + ed);
                    Sentry.captureException(ed);
                    return;
                }
            }
            // Playback begins in the prepared listener, not here; errors from any step above are
            // caught below and only reported.
            mediaPlayer.prepareAsync();
        }catch (Exception e){
            Logger.log("SoundPlayer", Log.ERROR,"startSound e2 " + e);
            Sentry.captureException(e);
        }
    }

    /**
     * Releasing and nulling means the next startSound builds a new player with a fresh prepared
     * listener; vibration is cancelled even when no player exists.
     */
    public final void stopSound(){

        Logger.log("SoundPlayer", Log.DEBUG,"stopSound");

        if (mediaPlayer != null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }else{
            Logger.log("SoundPlayer", Log.DEBUG,"mediaPlayer null");
        }


        Vibrator vibrator = MessagingService.getVibrator(mAppContext);
        if (vibrator != null) {
            Log.i("SoundPlayer","canceling vib");
            vibrator.cancel();
        }
    }
}
