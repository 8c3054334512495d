/*
 * Shared MediaPlayer completion callback using the same switching_field dispatch as the prepared
 * callback: 0 stops SoundService, 1 handles ResetSoundPlayer and any other value
 * ResetSoundService. The reset players either reset the finished player for reuse or, once their
 * shutdown flag is set, release it for good.
 */
package com.norvivan.androidapp.service;

import android.media.AudioManager;
import android.media.MediaPlayer;

public final /* synthetic */ class SoundService$$ExternalSyntheticLambda2 implements MediaPlayer.OnCompletionListener {
    public final /* synthetic */ int switching_field;
    public final /* synthetic */ AudioManager.OnAudioFocusChangeListener listener;

    public /* synthetic */ SoundService$$ExternalSyntheticLambda2(AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener, int i) {
        this.switching_field = i;
        this.listener = onAudioFocusChangeListener;
    }

    @Override // android.media.MediaPlayer.OnCompletionListener
    public final void onCompletion(MediaPlayer mediaPlayer) {
        int i = this.switching_field;
        AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener = this.listener;
        switch (i) {
            // SoundService plays one sound per start, so completion removes the foreground
            // notification and stops the service; the player itself is not released here.
            case 0:
                ((SoundService) onAudioFocusChangeListener).cleanup();
                return;
            case 1:
                ResetSoundPlayer resetSoundPlayer = (ResetSoundPlayer) onAudioFocusChangeListener;
                resetSoundPlayer.playerState = ResetSoundPlayer.State.PLAYBACKCOMPLETED;
                // Without shutdown the player goes back to its idle state so a new data source can
                // be set; with shutdown it is released, nulled and marked STOPPED.
                if (!resetSoundPlayer.shutdown) {
                    mediaPlayer.reset();
                    return;
                }
                resetSoundPlayer.mediaPlayer.release();
                resetSoundPlayer.mediaPlayer = null;
                resetSoundPlayer.playerState = ResetSoundPlayer.State.STOPPED;
                return;
            // Mirrors the ResetSoundPlayer branch for ResetSoundService, which covers every
            // switching_field value other than 0 and 1.
            default:
                ResetSoundService resetSoundService = (ResetSoundService) onAudioFocusChangeListener;
                resetSoundService.playerState = ResetSoundService.State.PLAYBACKCOMPLETED;
                if (!resetSoundService.shutdown) {
                    mediaPlayer.reset();
                    return;
                }
                resetSoundService.mediaPlayer.release();
                resetSoundService.mediaPlayer = null;
                resetSoundService.playerState = ResetSoundService.State.STOPPED;
                return;
        }
    }
}
