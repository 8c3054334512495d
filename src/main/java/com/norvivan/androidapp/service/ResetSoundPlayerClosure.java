/*
 * Listens to text-to-speech utterance progress for one ResetSoundPlayer: start and error are only
 * logged, while a finished utterance writes the player's shared flags.
 */
package com.norvivan.androidapp.service;

import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.norvivan.androidapp.helper.Logger;

class ResetSoundPlayerClosure extends UtteranceProgressListener {
    private final ResetSoundPlayer player;

    public ResetSoundPlayerClosure(ResetSoundPlayer p) {
        player = p;
    }

    @Override
    public final void onStart(String utteranceId) {
        Logger.log("ResetSoundPlayer",Log.DEBUG,"utterance onStart");
    }

    @Override
    public final void onDone(String utteranceId) {
        Logger.log("ResetSoundPlayer",Log.DEBUG,"utterance onDone");
        // soundDone true with soundPlayed false marks the speech as finished; the init listener
        // sets soundDone back to false before each new utterance.
        player.soundDone = true;
        player.soundPlayed = false;
    }

    @Override
    public final void onError(String utteranceId) {
        Logger.log("ResetSoundPlayer",Log.ERROR,"utterance onError");
    }
}
