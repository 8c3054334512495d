/*
 * Listens to text-to-speech utterance progress for one ResetSoundService: start and error are only
 * logged, while a finished utterance writes the service's shared flags.
 */
package com.norvivan.androidapp.service;

import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.norvivan.androidapp.helper.Logger;

class ResetSoundServiceClosure extends UtteranceProgressListener {
    private final ResetSoundService service;

    public ResetSoundServiceClosure(ResetSoundService s) {
        service = s;
    }

    @Override
    public final void onStart(String utteranceId) {
        Logger.log("ResetSoundService",Log.DEBUG,"utterance onStart");
    }

    @Override
    public final void onDone(String utteranceId) {
        Logger.log("ResetSoundService",Log.DEBUG,"utterance onDone");
        // soundDone true with soundPlayed false marks the speech as finished; the init listener
        // sets soundDone back to false before each new utterance.
        service.soundDone = true;
        service.soundPlayed = false;
    }

    @Override
    public final void onError(String utteranceId) {
        Logger.log("ResetSoundService",Log.ERROR,"utterance onError");
    }
}
