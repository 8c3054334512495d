/*
 * Shared MediaPlayer prepared callback for three players. switching_field picks the owner, and
 * listener holds it: the callback casts it to SoundService for 0, ResetSoundPlayer for 1 and
 * ResetSoundService for any other value. For alarm or push-test notification ids it asks the
 * AudioManager for focus before starting. On API 26 and later it uses the owner's
 * AudioFocusRequest, and below that the older stream-and-hint form. Playback starts in every path,
 * whether focus is granted, refused or the request throws.
 */
package com.norvivan.androidapp.service;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import com.norvivan.androidapp.helper.Logger;

public final /* synthetic */ class SoundService$$ExternalSyntheticLambda1 implements MediaPlayer.OnPreparedListener {
    /**
     * Selects the branch in onPrepared and must match the runtime type of listener, or the cast
     * there throws ClassCastException; SoundService passes 0.
     */
    public final /* synthetic */ int switching_field;
    public final /* synthetic */ AudioManager.OnAudioFocusChangeListener listener;

    public /* synthetic */ SoundService$$ExternalSyntheticLambda1(AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener, int i) {
        this.switching_field = i;
        this.listener = onAudioFocusChangeListener;
    }

    @Override // android.media.MediaPlayer.OnPreparedListener
    public final void onPrepared(MediaPlayer mediaPlayer) {
        int i = this.switching_field;
        AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener = this.listener;
        switch (i) {
            case 0:
                // SoundService keeps its notification id in a static field, so the id checked here
                // comes from the latest start command, not necessarily the one this player was
                // started for.
                SoundService soundService = (SoundService) onAudioFocusChangeListener;
                try {
                    if (MessagingService.isAlarmOrPushtest(SoundService.notId)) {
                        AudioManager audioManager = (AudioManager) soundService.getBaseContext().getSystemService("audio");
                        // A result of 1 is only logged as granted; a refused request skips the log
                        // line and start() still runs.
                        if ((Build.VERSION.SDK_INT >= 26 ? audioManager.requestAudioFocus(soundService.audioFocusRequest) : audioManager.requestAudioFocus(soundService, 5, 1)) == 1) {
                            Logger.log("SoundService", 3, "AUDIOFOCUS_REQUEST_GRANTED");
                        }
                        mediaPlayer.start();
                    } else {
                        mediaPlayer.start();
                    }
                    return;
                } catch (Exception e) {
                    // A failure in the focus request must not silence the sound, so it is logged
                    // and playback starts anyway.
                    Logger.log("SoundService", 6, "request focus failed: " + e, e);
                    mediaPlayer.start();
                    return;
                }
            case 1:
                ResetSoundPlayer resetSoundPlayer = (ResetSoundPlayer) onAudioFocusChangeListener;
                // Unlike the SoundService branch, the reset players track their player state,
                // which is set to PREPARED here before focus is requested.
                resetSoundPlayer.playerState = ResetSoundPlayer.State.PREPARED;
                try {
                    if (MessagingService.isAlarmOrPushtest(resetSoundPlayer.notId)) {
                        AudioManager playerAudioManager = (AudioManager) resetSoundPlayer.mAppContext.getSystemService("audio");
                        if ((Build.VERSION.SDK_INT >= 26 ? playerAudioManager.requestAudioFocus(resetSoundPlayer.audioFocusRequest) : playerAudioManager.requestAudioFocus(resetSoundPlayer, 5, 1)) == 1) {
                            Logger.log("ResetSoundPlayer", 3, "AUDIOFOCUS_REQUEST_GRANTED");
                        }
                        mediaPlayer.start();
                    } else {
                        mediaPlayer.start();
                    }
                    return;
                } catch (Exception e2) {
                    Logger.log("ResetSoundPlayer", 6, "request focus failed: " + e2, e2);
                    mediaPlayer.start();
                    return;
                }
            // Any value other than 0 or 1 lands here, so a wrong switching_field value shows up as
            // a ClassCastException.
            default:
                ResetSoundService resetSoundService = (ResetSoundService) onAudioFocusChangeListener;
                resetSoundService.playerState = ResetSoundService.State.PREPARED;
                try {
                    if (MessagingService.isAlarmOrPushtest(resetSoundService.notId)) {
                        AudioManager serviceAudioManager = (AudioManager) resetSoundService.getBaseContext().getSystemService("audio");
                        if ((Build.VERSION.SDK_INT >= 26 ? serviceAudioManager.requestAudioFocus(resetSoundService.audioFocusRequest) : serviceAudioManager.requestAudioFocus(resetSoundService, 5, 1)) == 1) {
                            Logger.log("ResetSoundService", 3, "AUDIOFOCUS_REQUEST_GRANTED");
                        }
                        mediaPlayer.start();
                    } else {
                        mediaPlayer.start();
                    }
                    return;
                } catch (Exception e3) {
                    Logger.log("ResetSoundService", 6, "request focus failed: " + e3, e3);
                    mediaPlayer.start();
                    return;
                }
        }
    }
}
