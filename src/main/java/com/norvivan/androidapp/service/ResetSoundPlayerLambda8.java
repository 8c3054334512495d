/*
 * Handles the result of text-to-speech engine initialisation for either a ResetSoundPlayer or a
 * ResetSoundService, chosen by kind and reached through the listener object. On success it can
 * switch the engine to German, falling back to the device default locale if that throws and the
 * current voice has no locale. It then clears soundDone and passes the stored text to
 * ttsFileGreater21. On failure it logs, can post a red error notification, and always reports an
 * exception to Sentry. Both branches first write the status into the target's mTTSstatus, so later
 * code can tell whether the engine is usable.
 */
package com.norvivan.androidapp.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

import java.util.Locale;

// 0: ResetSoundPlayer
// otherwise: ResetSoundService
public final class ResetSoundPlayerLambda8 implements TextToSpeech.OnInitListener{
    /**
     * Selects the branch in onInit: 0 treats listener as a ResetSoundPlayer and any other value as
     * a ResetSoundService; a mismatched listener fails with ClassCastException at the cast.
     */
    public final int kind;
    /**
     * Holds the target object; onInit casts it to ResetSoundPlayer or ResetSoundService according
     * to kind and updates its fields.
     */
    public final AudioManager.OnAudioFocusChangeListener listener;
    /**
     * Text to speak once initialisation succeeds; it is kept here because onInit receives only the
     * status code.
     */
    public final String text;

    public ResetSoundPlayerLambda8(AudioManager.OnAudioFocusChangeListener listener, String text, int kind){
        this.kind = kind;
        this.listener = listener;
        this.text = text;
    }

    @Override
    public final void onInit(int mTTSstatus){
        switch (kind){
            case 0: {
                ResetSoundPlayer player = (ResetSoundPlayer) listener;
                // Stored before any check, so the target records failed statuses too; the guard
                // before speaking reads this copy.
                player.mTTSstatus = mTTSstatus;
                if (mTTSstatus == TextToSpeech.SUCCESS) {
                    // Missing extras are reported but do not stop speech: control still falls
                    // through to clearing soundDone and speaking.
                    if (player.extras == null) {
                        Logger.log("ResetSoundPlayer",Log.ERROR,"Extras null initTextToSpeech");
                        Sentry.captureException(new Exception("Extras null initTextToSpeech!"));
                    } else {
                        if (player.setTextToSpeechToGerman) {
                            try {
                                player.textToSpeech.setLanguage(Locale.GERMAN);
                            } catch (Exception e) {
                                // A null engine makes setLanguage throw; that case is reported and
                                // returns without touching soundDone or speaking.
                                if (player.textToSpeech == null) {
                                    Logger.log("ResetSoundPlayer",Log.ERROR,"textToSpeech null: " + mTTSstatus);
                                    Sentry.captureException(e);
                                    return;
                                }
                                try {
                                    // If getVoice returns null, getLocale throws and the inner
                                    // catch reports it; otherwise the default locale is applied
                                    // only when the voice has no locale.
                                    Voice voice = player.textToSpeech.getVoice();
                                    Locale locale = voice.getLocale();
                                    if (locale == null) {
                                        player.textToSpeech.setLanguage(Locale.getDefault());
                                    }
                                } catch (Exception e2) {
                                    Logger.log("ResetSoundPlayer",Log.ERROR,"fallback texttospeech failed again: " + e2);
                                    Sentry.captureException(e2);
                                }
                            }
                        }
                    }
                    // Cleared before speaking, so the flag reads false until the utterance
                    // listener sets it back to true on completion.
                    player.soundDone = false;
                    // Covers the paths where German was not requested or extras were missing,
                    // because those paths never checked for a null engine.
                    if (player.textToSpeech != null && player.mTTSstatus == TextToSpeech.SUCCESS) {
                        Logger.log("ResetSoundPlayer", Log.DEBUG, "sayText " + text);
                        player.ttsFileGreater21(text);
                    } else {
                        Logger.log("ResetSoundPlayer", Log.DEBUG, "TTS not ready yet!");
                    }
                    Logger.log("ResetSoundPlayer", Log.DEBUG, "TextToSpeech Inited " + mTTSstatus);
                }else{
                    Logger.log("ResetSoundPlayer", Log.ERROR, "TTS on init not Success: " + mTTSstatus);
                    // The notification is optional, but the Sentry report below is sent on every
                    // failed init.
                    if(player.errorPush){
                        String m = "Fehler: " + mTTSstatus;
                        Context mAppContext = player.mAppContext;
                        String NOTIFICATION_CHANNEL_ID = "divError";
                        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(mAppContext, NOTIFICATION_CHANNEL_ID)
                                .setSmallIcon(R.drawable.ic_logo_small)
                                .setLargeIcon(BitmapFactory.decodeResource(mAppContext.getResources(), R.mipmap.ic_launcher))
                                .setColor(Color.RED)
                                .setContentText(m)
                                .setWhen(System.currentTimeMillis()).setAutoCancel(true)
                                .setContentTitle("Error3: Texttospeech")
                                .setVisibility(Notification.VISIBILITY_PUBLIC);
                        NotificationManager mNotifyMgr = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Posting with the same tag and fixed id replaces an earlier error
                        // notification instead of adding another.
                        int notificationId = 404;
                        mNotifyMgr.notify("ResetSoundPlayer", notificationId, mNotifyBuilder.build());
                        Logger.log("ResetSoundPlayer", Log.ERROR, "Errorpush: Error3: Texttospeech m: " + m);
                    }

                    Exception e = new Exception("TTS on init : " + mTTSstatus);
                    Sentry.captureException(e);
                }
            break;
            }
            default: {
                // Mirrors case 0 step for step, except that the service itself is the Context for
                // the notification and the log tag differs.
                ResetSoundService service = (ResetSoundService) listener;
                service.mTTSstatus = mTTSstatus;
                if (mTTSstatus == TextToSpeech.SUCCESS) {
                    if (service.extras == null) {
                        Logger.log("ResetSoundService",Log.ERROR,"Extras null initTextToSpeech");
                        Sentry.captureException(new Exception("Extras null initTextToSpeech!"));
                    } else {
                        if (service.setTextToSpeechToGerman) {
                            try {
                                service.textToSpeech.setLanguage(Locale.GERMAN);
                            } catch (Exception e) {
                                if (service.textToSpeech == null) {
                                    Logger.log("ResetSoundService",Log.ERROR,"textToSpeech null: " + mTTSstatus);
                                    Sentry.captureException(e);
                                    return;
                                }
                                try {
                                    Voice voice = service.textToSpeech.getVoice();
                                    Locale locale = voice.getLocale();
                                    if (locale == null) {
                                        service.textToSpeech.setLanguage(Locale.getDefault());
                                    }
                                } catch (Exception e2) {
                                    Logger.log("ResetSoundService",Log.ERROR,"fallback texttospeech failed again: " + e2);
                                    Sentry.captureException(e2);
                                }
                            }
                        }
                    }
                    // As in case 0, soundDone stays false until the service's utterance listener
                    // reports completion.
                    service.soundDone = false;
                    if (service.textToSpeech != null && service.mTTSstatus == TextToSpeech.SUCCESS) {
                        Logger.log("ResetSoundService", Log.DEBUG, "sayText " + text);
                        service.ttsFileGreater21(text);
                    } else {
                        Logger.log("ResetSoundService", Log.DEBUG, "TTS not ready yet!");
                    }
                    Logger.log("ResetSoundService", Log.DEBUG, "TextToSpeech Inited " + mTTSstatus);
                }else{
                    Logger.log("ResetSoundService", Log.ERROR, "TTS on init not Success: " + mTTSstatus);
                    if(service.errorPush){
                        String m = "Fehler: " + mTTSstatus;
                        String channelId = "divError";
                        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(service, channelId)
                                .setSmallIcon(R.drawable.ic_logo_small)
                                .setLargeIcon(BitmapFactory.decodeResource(service.getResources(), R.mipmap.ic_launcher))
                                .setColor(Color.RED)
                                .setContentText(m)
                                .setWhen(System.currentTimeMillis()).setAutoCancel(true)
                                .setContentTitle("Error3: Texttospeech")
                                .setVisibility(Notification.VISIBILITY_PUBLIC);
                        NotificationManager mNotifyMgr = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                        int notificationId = 404;
                        // The tag ResetSoundService keeps this notification apart from the
                        // player's one, which uses the same id 404.
                        mNotifyMgr.notify("ResetSoundService", notificationId, mNotifyBuilder.build());
                        Logger.log("ResetSoundService", Log.ERROR, "Errorpush: Error3: Texttospeech m: " + m);
                    }

                    Exception e = new Exception("TTS on init : " + mTTSstatus);
                    Sentry.captureException(e);
                }
                break;
            }
        }
    }
}
