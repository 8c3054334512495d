/*
 * Replays an incoming alert's notification a set number of times, can speak the message through a
 * synthesized WAV file, and at the end applies the ringer mode, stream volume and do-not-disturb
 * filter carried in the starting intent. startResetSoundPlayer copies intent extras and settings
 * into shared fields, starts TTS synthesis when enabled, and launches a chain of ResetSound tasks.
 * Each task sleeps in the background, then its onPostExecute polls for the TTS file, posts or
 * plays the next repetition through createUpdateNotification, or tears everything down through
 * stopSound. Sound that is played directly goes through one reused MediaPlayer whose listeners
 * read the same fields, and repetitions continue only while MessagingService.activeAlert is true
 * and counter stays within repeatMax.
 */
package com.norvivan.androidapp.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import androidx.annotation.RequiresApi;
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
 * All state lives in public mutable fields that are shared by the start call, the task chain and
 * the player callbacks, so a new alert started while a chain is running overwrites the values that
 * chain reads.
 */
public class ResetSoundPlayer implements AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = "ResetSoundPlayer";
    public Uri mSound;
    public String message;
    public String title;
    public boolean doTextToSpeech;
    public boolean setTextToSpeechToGerman;
    public TextToSpeech textToSpeech;
    public int mTTSstatus;
    public boolean oxygen;
    public boolean errorPush = false;
    public boolean doubleVolume = false;
    /**
     * Fixed target file for synthesis; each alert with TTS writes to the same path, so a newer
     * synthesis replaces the previous WAV.
     */
    public File tempDestFile;
    /**
     * Set by the utterance listener's onDone or onError and polled by onPostExecute; it is set to
     * true on error too, so a failed synthesis still ends the wait.
     */
    public boolean soundDone;
    /**
     * Set once a TTS file is handed to startSound; while true, stopSound leaves the player alone
     * and onCompletion skips its reset.
     */
    public boolean playingTTS;
    public MediaPlayer mediaPlayer;
    /**
     * Milliseconds the first background sleep waits on top of a fixed margin; replaced by the
     * e_soundlength extra on every start.
     */
    public int soundlength = 10000;
    public int notId = 1;
    /**
     * -99 is the sentinel for no ringer mode to apply; the teardown branch skips all volume and
     * DND changes when it is still -99.
     */
    public int ringerMode = -99;
    public int streamVolume;
    /**
     * Interruption filter applied at teardown when greater than zero; only overwritten when the
     * intent carries e_dnd, so otherwise the previous alert's value remains.
     */
    public int dnd;
    /**
     * Once true, the TTS wait in onPostExecute is capped at ten polls instead of running up to a
     * hundred.
     */
    public boolean resetSound = false;
    public Bundle extras;
    /**
     * Static repetition count, reset to zero at start and at teardown; each non-waiting
     * onPostExecute pass increments it before comparing it with repeatMax.
     */
    public static int counter;
    /**
     * Poll counter for the TTS wait; it makes the first background sleep long (i == 0) and later
     * ones short, and it is reset to zero once the wait ends.
     */
    public int i = 0;
    /**
     * Once true, the next start with an existing TextToSpeech synthesizes at once without checking
     * mTTSstatus.
     */
    public boolean soundPlayed;
    /**
     * Guards stopSound so the engine is shut down only once per instance held in textToSpeech.
     */
    public boolean textTospeachStopped;
    /**
     * Tells onPrepared not to start playback; stopSound sets it when asked to stop while TTS audio
     * is in use.
     */
    public boolean shutdown = false;
    public State playerState = State.NONE;
    /**
     * Notification id used together with the ucr tag, so every repetition replaces the same
     * notification entry instead of adding a new one.
     */
    public int realnotID;
    /**
     * Selects the per-user settings file and serves as the notification tag; it keeps -1 until the
     * first start, then takes e_ucr, which is 0 when the extra is missing.
     */
    public int ucr = -1;
    /**
     * Built lazily once and then reused, so the usage chosen from oxygen at the first playback
     * applies to every later playback of this instance.
     */
    public AudioAttributes alarmAudioAttributes = null;
    public String channelName;
    /**
     * When non-zero, it overrides the built notification's when field so repeats keep the original
     * timestamp.
     */
    public long lastNotifWhen;
    /**
     * Static limit of repetitions read from settings (default 4); forced to 0 for notId 5, so that
     * type posts no repeat notification.
     */
    public static int repeatMax = 4;
    /**
     * When true on Android O and later, repetitions are played through the MediaPlayer with manual
     * vibration instead of the notification's own sound.
     */
    public boolean oreoCustomsound;

    /**
     * Built only on API 26 and above and null below; it requests transient focus with this object
     * as listener and is used only when focus is abandoned in stopSound.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public final AudioFocusRequest audioFocusRequest =
            Build.VERSION.SDK_INT >= 26 ? new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setOnAudioFocusChangeListener(this).build() : null;


    public final Context mAppContext;

    public static ResetSoundPlayer instance;

    /**
     * Lazy synchronized singleton; the context of the first caller is kept for the life of the
     * instance and contexts passed on later calls are ignored.
     */
    public static synchronized ResetSoundPlayer getInstance(Context mAppContext) {
        if (instance == null) {
            instance = new ResetSoundPlayer(mAppContext);
        }
        return instance;
    }

    public ResetSoundPlayer(final Context mAppContext) {
        this.mAppContext = mAppContext;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        Logger.log(TAG, Log.DEBUG, "onAudioFocusChange " + focusChange);
    }


    /**
     * Entry point for each alert; it must run before the task chain because every field the chain
     * reads is filled here.
     */
    public final void startResetSoundPlayer(final Intent intent) {
        Logger.log(TAG, Log.DEBUG, "onStart");
        extras = intent.getExtras();

        // Without extras nothing is set up and no task is started, so no repetition and no volume
        // or DND change happens for this call.
        if (extras == null) {
            Logger.log(TAG, Log.ERROR, "Extras null onStartJob");
            Sentry.captureMessage("Extras null!");
            return;
        }

        message = extras.getString("e_message");
        title = extras.getString("e_title");
        Logger.log(TAG, Log.DEBUG, "message :" + message);
        Logger.log(TAG, Log.DEBUG, "title :" + title);

        // Bundle.getInt returns 0 when e_ucr is absent, so settings then come from the file for
        // user 0; for ucr 3 the file name is AlarmVolumeSettingsFragment3.
        ucr = extras.getInt("e_ucr");

        final SharedPreferences localPrefs = mAppContext.getSharedPreferences("DIVERA_LOCALSETTINGS", Context.MODE_PRIVATE);

        final SharedPreferences settingSounds = mAppContext.getSharedPreferences("AlarmVolumeSettingsFragment" + ucr, Context.MODE_PRIVATE);
        final SharedPreferences settingGeneral = mAppContext.getSharedPreferences("GeneralSettingsFragment", Context.MODE_PRIVATE);
        doTextToSpeech = settingSounds.getBoolean(mAppContext.getString(R.string.key_enable_alarm_TTS), false);
        setTextToSpeechToGerman = settingSounds.getBoolean(mAppContext.getString(R.string.key_alarm_TTS_language_german), false);

        if (doTextToSpeech) {
            soundDone = false;
            final String messageTTS = message;
            Logger.log(TAG, Log.DEBUG, "init TextToSpeech");

            final File tempDestFileParent = new File(mAppContext.getFilesDir(), "soundfiles");
            boolean doSave = true;
            // The directory is created only on first use; a failed mkdir is only logged and
            // synthesis is still attempted into the missing directory.
            if (!tempDestFileParent.exists()) {
                doSave = tempDestFileParent.mkdir();
            }

            if (!doSave) {
                Logger.log(TAG, Log.ERROR, "didnt succeed!");
            }

            String fpath = tempDestFileParent.getAbsolutePath() + File.separator;
            tempDestFile = new File(tempDestFileParent, "alarmtts.wav");
            textTospeachStopped = false;
            soundDone = false;
            // An existing engine is reused when an earlier TTS round played or the stored init
            // status was SUCCESS; otherwise a new engine is created below.
            if ((textToSpeech != null) && soundPlayed) {
                Logger.log(TAG, Log.DEBUG, "direct saynextText " + messageTTS);
                ttsFileGreater21(messageTTS);
            } else if ((textToSpeech != null) && (mTTSstatus == TextToSpeech.SUCCESS)) {
                Logger.log(TAG, Log.DEBUG, "direct sayText " + messageTTS);
                ttsFileGreater21(messageTTS);
            } else {
                Logger.log(TAG, Log.DEBUG, "new mTTS");
                // Synthesis for a new engine cannot start until it finishes initializing, so the
                // message is handed to the init listener given to the constructor rather than
                // synthesized here.
                textToSpeech = new TextToSpeech(mAppContext, new ResetSoundPlayerLambda8(this, messageTTS, 0));
                // The progress listener is attached only to a newly created engine; a reused
                // engine keeps the listener attached when it was made, which still writes to this
                // object's fields.
                textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String s) {
                    }

                    @Override
                    public void onDone(String s) {
                        soundDone = true;
                    }

                    @Override
                    public void onStop(String utteranceId, boolean interrupted) {
                        Logger.log(TAG, Log.DEBUG, "TTS on Stop, interrupted: " + interrupted + " UtteranceId: " + utteranceId + " soundDone: " + soundDone);
                    }

                    @Override
                    public void onError(String utteranceId) {
                        Logger.log(TAG, Log.ERROR, "UtteranceListener onError!");
                        Sentry.captureMessage("UtteranceListener onError");

                        soundDone = true;
                    }
                });
            }
        }

        // Restarts the repetition count, so a new alert begins at 1/repeatMax even if an earlier
        // chain had counted further.
        counter = 0;
        oxygen = settingGeneral.getBoolean(mAppContext.getString(R.string.key_oxygen), false);

        errorPush = localPrefs.getBoolean("errorpush", false);
        oreoCustomsound = settingGeneral.getBoolean(mAppContext.getString(R.string.key_oreo_sound_service), false);
        // Missing extras read as 0 here, so soundlength then drops from its default 10000 to 0 and
        // the background sleeps shrink by that amount.
        soundlength = extras.getInt("e_soundlength");
        notId = extras.getInt("e_notid");
        realnotID = extras.getInt("e_realnotid");
        repeatMax = settingSounds.getInt(mAppContext.getString(R.string.key_alarm_repetitions), 4);


        if (extras.containsKey("e_dnd")) {
            dnd = extras.getInt("e_dnd");
            Logger.log(TAG, Log.DEBUG, "dnd mode : " + dnd);
        }

        // The presence of e_ringermode decides whether teardown changes the ringer and volume at
        // all; without it ringerMode is set back to the -99 sentinel for this alert.
        if (extras.containsKey("e_ringermode")) {
            resetSound = true;
            ringerMode = extras.getInt("e_ringermode");
            streamVolume = extras.getInt("e_streamvolume");
            doubleVolume = extras.getBoolean("e_doublevolume", false);
        } else {
            ringerMode = -99;
        }

        if (notId == 5) {
            repeatMax = 0;
        }

        mSound = extras.getParcelable("e_sounduri");
        channelName = extras.getString("e_channel");
        lastNotifWhen = extras.getLong("e_when");

        // Starts the first task of the chain; later tasks are always started from onPostExecute,
        // one at a time.
        new ResetSound().execute();
    }

    public final void stopSound() {
        Logger.log(TAG, Log.DEBUG, "stopSound");

        if (mediaPlayer != null) {
            try {
                if (!playingTTS) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    playerState = State.STOPPED;
                    mediaPlayer = null;
                    if (MessagingService.isAlarmOrPushtest(notId)) {
                        AudioManager audioManager = (AudioManager) mAppContext.getSystemService(Context.AUDIO_SERVICE);

                        int requestResult = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? audioManager.abandonAudioFocusRequest(audioFocusRequest) : audioManager.abandonAudioFocus(this);
                        Logger.log(TAG, Log.DEBUG, "abandon result " + requestResult);
                    }
                } else {
                    shutdown = true;
                    Logger.log(TAG, Log.ERROR, "stopsound but playingTTS!");
                }
            } catch (Exception e) {
                Sentry.captureException(e);
            }
        }

        Vibrator vibrator = MessagingService.getVibrator(mAppContext);
        if (vibrator != null) {
            Log.i(TAG, "canceling vib");
            vibrator.cancel();
        }
        if (textToSpeech != null) {
            if (!textTospeachStopped) {
                textTospeachStopped = true;
                try {
                    textToSpeech.shutdown();
                    textToSpeech.stop();
                    textToSpeech = null;
                } catch (IllegalArgumentException e) {
                    Logger.log(TAG, Log.ERROR, "textToSpeech: " + e);
                }

            }


        }
    }

    /**
     * One link of a self-rescheduling chain: the raw AsyncTask sleeps in doInBackground, and
     * onPostExecute on the main thread decides the next step and starts a fresh task when the
     * chain goes on.
     */
    public class ResetSound extends AsyncTask {

        @Override
        public final Object doInBackground(Object[] params) {
            Logger.log(TAG, Log.DEBUG, "ResetSound AsyncTask");
			if (MessagingService.activeAlert) {
                try {
                    if (doTextToSpeech) {
                        if (i > 0) {
                            Thread.sleep(750);
                        } else {
                            Thread.sleep(soundlength + 2500);
                        }
                    } else {
                        Thread.sleep(soundlength + 10000);
                    }

                } catch (InterruptedException e) {
                    Logger.log(TAG, Log.WARN, e.toString());
                }
            } else {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Logger.log(TAG, Log.WARN, e.toString());
                }
                Logger.log(TAG, Log.ERROR, "no active alert on do in background");
            }
            return true;
        }

        @SuppressLint("MissingPermission")
        @Override
        public final void onPostExecute(Object result) {
            try {
                // wait until the TTS file has been written before notifying
                if (doTextToSpeech && !soundDone && (!resetSound || i < 10)) {
                    // With resetSound set, i reaches 10 after the first long sleep plus nine 750
                    // ms polls, and the next pass falls to the else branch even though the file is
                    // not ready.
                    i++;
                    Logger.log(TAG, Log.DEBUG, "waiting on sounddone! " + i);

                    // Without resetSound, reaching i == 100 starts no new task, so the chain stops
                    // at that point with no teardown.
                    if (i < 100) {
                        new ResetSound().execute();
                    }

                } else {
                    // The wait is over, so i goes back to zero and the next long first sleep
                    // applies again.
                    i = 0;
                    counter++;
                    AudioManager audioManager = (AudioManager) mAppContext.getSystemService(Context.AUDIO_SERVICE);
                    Logger.log(TAG, Log.DEBUG, "ResetSound Post: " + (MessagingService.activeAlert ? " active Alert " : "alertcanceled"));
                    // With repeatMax 4 the passes with counter 1 to 4 post titles such as 2/4, and
                    // the fifth pass moves on to the branches below.
                    if (MessagingService.activeAlert && counter <= repeatMax) {
                        if (soundDone && doTextToSpeech) {
                            // The provider authority must match the app's FileProvider
                            // declaration; the read grant lets the system UI open the WAV file
                            // when it is used as a notification sound.
                            Uri uri = FileProvider.getUriForFile(mAppContext, "com.norvivan.personal.provider", tempDestFile);
                            mAppContext.grantUriPermission("com.android.systemui", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            createUpdateNotification(title + " " + counter + "/" + repeatMax, (soundDone && uri != null) ? uri : mSound, true);
                            Logger.log(TAG, Log.DEBUG, "Done with TTS sound");
                            soundPlayed = true;
                            // Clearing the flag makes every later repetition use the normal mSound
                            // and skip the TTS wait.
                            doTextToSpeech = false;
                        } else {
                            createUpdateNotification(title + " " + counter + "/" + repeatMax, mSound, false);
                        }
                        new ResetSound().execute();
                    } else if (soundDone && doTextToSpeech) {
                        Logger.log(TAG, Log.DEBUG, "fallback tts");
                        soundPlayed = true;
                        Uri uri = FileProvider.getUriForFile(mAppContext, "com.norvivan.personal.provider", tempDestFile);
                        mAppContext.grantUriPermission("com.android.systemui", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        createUpdateNotification(title + " vorlesen!", uri, true);
                        soundPlayed = true;
                        doTextToSpeech = false;
                        Logger.log(TAG, Log.DEBUG, "tts, resetting one last time");
                        new ResetSound().execute();
                    } else {
                        // Teardown branch; clearing the active flag first makes any task that is
                        // still running take the short 50 ms path.
                        MessagingService.setActiveAlert(false);
                        if (ringerMode != -99) {
                            Logger.log(TAG, Log.DEBUG, "setting ringermode to " + ringerMode + " " + streamVolume + " current streamVolume: " + (audioManager.getStreamVolume(oxygen ? AudioManager.STREAM_NOTIFICATION : AudioManager.STREAM_MUSIC)));
                            // The stream is the notification stream when oxygen is set and the
                            // music stream otherwise; the same choice is used for every read and
                            // write of the volume below.
                            audioManager.setStreamVolume(oxygen ? AudioManager.STREAM_NOTIFICATION : AudioManager.STREAM_MUSIC, streamVolume, AudioManager.FLAG_SHOW_UI);
                            Logger.log(TAG, Log.DEBUG, "set streamVolume to: " + (audioManager.getStreamVolume(oxygen ? AudioManager.STREAM_NOTIFICATION : AudioManager.STREAM_MUSIC)));
                            // 0 is AudioManager.RINGER_MODE_SILENT; in that case the ring stream
                            // is muted with ADJUST_MUTE instead of calling setRingerMode.
                            if (ringerMode == 0) {
                                Logger.log(TAG, Log.DEBUG, "ringerMode 0 using adjust mute");
                                audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, 0);
                            } else {
                                audioManager.setRingerMode(ringerMode);
                            }

                            // The volume is read back because changing the ringer mode can move
                            // stream volumes; when it differs and doubleVolume is false, it is
                            // written again, but only on Android Q and later.
                            int tmpStreamVolume = audioManager.getStreamVolume(oxygen ? AudioManager.STREAM_NOTIFICATION : AudioManager.STREAM_MUSIC);
                            if (tmpStreamVolume == streamVolume) {
                                Logger.log(TAG, Log.DEBUG, "streamvolume set!");
                            } else {
                                if (!doubleVolume) {
                                    Logger.log(TAG, Log.ERROR, "newstreamvolume " + tmpStreamVolume + " should be set to: " + streamVolume);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        Logger.log(TAG, Log.DEBUG, ">= Android.Q: resetting streamvolume");
                                        audioManager.setStreamVolume(oxygen ? AudioManager.STREAM_NOTIFICATION : AudioManager.STREAM_MUSIC, streamVolume, AudioManager.FLAG_SHOW_UI);
                                    }
                                } else {
                                    Logger.log(TAG, Log.ERROR, "doubleVolume, did not reset newstreamvolume " + tmpStreamVolume + " should be set to: " + streamVolume);
                                }
                            }

                            if (dnd > 0) {
                                Logger.log(TAG, Log.DEBUG, "dnd mode setting");
                                NotificationManager notificationManager = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
                                if (notificationManager != null) {
                                    try {
                                        // Changing the interruption filter needs notification
                                        // policy access; without it the DND state is left as it is
                                        // and only an error is logged.
                                        if (notificationManager.isNotificationPolicyAccessGranted()) {
                                            notificationManager.setInterruptionFilter(dnd);
                                            Logger.log(TAG, Log.DEBUG, "dnd set to : " + notificationManager.getCurrentInterruptionFilter());
                                        } else {
                                            Logger.log(TAG, Log.ERROR, "Notification policy access is not granted. Cannot modify DND filter.");
                                        }
                                    } catch (SecurityException se) {
                                        Logger.log(TAG, Log.ERROR, "DND set Interuptionfilter failed " + se);
                                        Sentry.captureException(se);
                                    }
                                } else {
                                    Logger.log(TAG, Log.ERROR, "notification manager null on dnd set!");
                                }
                            }
                        } else {
                            Logger.log(TAG, Log.DEBUG, "RINGER MODE -99, not resetting!");
                        }


                        Logger.log(TAG, Log.DEBUG, "ResetSound on Post, message canceled!");
                        counter = 0;
                        // Shuts down the engine here and then calls stopSound, which finds
                        // textToSpeech null and so does not shut it down a second time.
                        if (textToSpeech != null) {
                            try {
                                textToSpeech.shutdown();
                                textTospeachStopped = true;
                            } catch (IllegalArgumentException e) {
                                Logger.log(TAG, Log.ERROR, "onPostExecture: " + e);
                            }
                            textToSpeech = null;
                        }

                        stopSound();

                    }
                }

            } catch (Exception e) {
                Sentry.captureException(e);
            }

        }
    }

    /**
     * Posts or replays one repetition. When a sound is given and either TTS is requested or the
     * custom-sound setting applies on O and later, the sound goes to startSound and the method
     * returns before any notification is posted; otherwise the notification is built and posted
     * with the sound attached.
     */
    private void createUpdateNotification(final String title, final Uri mSound, final boolean doTTS) {
        final Context context = mAppContext;
        Logger.log(TAG, Log.DEBUG, "UpdateNote: " + title + (null != mSound ? (" Uri " + mSound) : " no mSound"));

        // The activity intent carries all alert extras, so opening the notification gives
        // MainActivity the same data that started the alert.
        Intent notificationIntent = new Intent(mAppContext, MainActivity.class).setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (extras != null) {
            notificationIntent.putExtras(extras);
        } else {
            Logger.log(TAG, Log.ERROR, "extras == null");
        }
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mAppContext);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notificationIntent);

        // A random request code gives each repetition its own PendingIntent instead of updating
        // one shared entry through FLAG_UPDATE_CURRENT.
        PendingIntent intent = stackBuilder.getPendingIntent(new Random().nextInt(),
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mAppContext, channelName);
        // When custom sound replaces the notification sound, vibration is triggered directly here,
        // with the alarm waveform for alarm or push-test ids and the normal one otherwise; the -1
        // repeat index plays each waveform once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && oreoCustomsound && !doTTS) {
            Vibrator vibrator = MessagingService.getVibrator(mAppContext);
            if (vibrator != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (vibrator.hasAmplitudeControl()) {
                        vibrator.vibrate(MessagingService.isAlarmOrPushtest(notId) ?
                                VibrationEffect.createWaveform(MessagingService.VIBRATION_PATTERN_ALARM, MessagingService.VIBRATION_AMPLITUDES_ALARM, -1) :
                                VibrationEffect.createWaveform(MessagingService.VIBRATION_PATTERN, MessagingService.VIBRATION_AMPLITUDES, -1));
                    } else {
                        vibrator.vibrate(MessagingService.isAlarmOrPushtest(notId) ? VibrationEffect.createWaveform(MessagingService.VIBRATION_PATTERN_ALARM, -1) :
                                VibrationEffect.createWaveform(MessagingService.VIBRATION_PATTERN, -1));
                    }
                }
            }
        }

        notificationBuilder.setSmallIcon(R.drawable.ic_logo_small)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setColor(Color.RED)
                .setContentText(message)
                .setContentIntent(intent)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(title)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        if (mSound != null) {
            // Returning here means no notification is built or posted for this repetition; only
            // the MediaPlayer plays the sound.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && oreoCustomsound) || doTTS) {
                startSound(mSound, mAppContext, doTTS);
                return;
            } else {
                notificationBuilder.setSound(mSound);
                // lets the receiver know when the notification is dismissed
                Intent intentDelete = new Intent(mAppContext, NotificationReceiver.class);
                intentDelete.putExtra("DELETED", true);
                intentDelete.putExtra("NOTID", realnotID);
                intentDelete.putExtra("e_ucr", ucr);
                notificationBuilder.setDeleteIntent(PendingIntent.getBroadcast(mAppContext.getApplicationContext(), 0, intentDelete, PendingIntent.FLAG_IMMUTABLE));
            }
        } else {
            Intent intentDelete = new Intent(mAppContext, NotificationReceiver.class);
            intentDelete.putExtra("DELETED", true);
            intentDelete.putExtra("NOTID", realnotID);
            intentDelete.putExtra("e_ucr", ucr);
            notificationBuilder.setDeleteIntent(PendingIntent.getBroadcast(mAppContext.getApplicationContext(), 0, intentDelete, PendingIntent.FLAG_IMMUTABLE));
        }

        // notId 1 gets blue lights and maximum priority, 2 to 5 get green lights and high
        // priority, and any other id gets neither; the TTS branch leaves out the vibration
        // pattern.
        if (!doTTS) {
            switch (notId) {
                case 1:
                    notificationBuilder.setLights(Color.BLUE, 1000, 1000)
                            .setVibrate(MessagingService.VIBRATION_PATTERN_ALARM)
                            .setPriority(Notification.PRIORITY_MAX);
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    notificationBuilder.setLights(Color.GREEN, 1000, 1000)
                            .setVibrate(MessagingService.VIBRATION_PATTERN)
                            .setPriority(Notification.PRIORITY_HIGH);
                    break;
            }
        } else {
            switch (notId) {
                case 1:
                    notificationBuilder.setLights(Color.BLUE, 1000, 1000)
                            .setPriority(Notification.PRIORITY_MAX);
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    notificationBuilder.setLights(Color.GREEN, 1000, 1000)
                            .setPriority(Notification.PRIORITY_HIGH);
                    break;
            }
        }

        //normal channel notification
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intentDelete = new Intent(context, NotificationReceiver.class);
        intentDelete.putExtra("DELETED", true);
        intentDelete.putExtra("NOTID", realnotID);
        intentDelete.putExtra("e_ucr", ucr);
        // This call replaces any delete intent set above, so the dismissal broadcast always uses
        // this context and request code 0.
        notificationBuilder.setDeleteIntent(PendingIntent.getBroadcast(context, 0, intentDelete, PendingIntent.FLAG_IMMUTABLE));
        Notification note = notificationBuilder.build();
        note.when = lastNotifWhen == 0 ? System.currentTimeMillis() : lastNotifWhen;
        // Using ucr as the tag and realnotID as the id makes each repetition replace the same
        // notification entry.
        notificationManager.notify(String.valueOf(ucr), realnotID, note);
    }

    /**
     * Writes the message as audio to tempDestFile, using this object's hash code as the utterance
     * id; completion is reported only through the progress listener, which sets soundDone.
     * textToSpeech must be non-null when this is called.
     */
    public final void ttsFileGreater21(final String message) {
        Logger.log(TAG, Log.DEBUG, "filesgreater20");
        if (null != tempDestFile) {
            String utteranceId = String.valueOf(this.hashCode());
            textToSpeech.synthesizeToFile(message, null, tempDestFile, utteranceId);
        } else {
            Logger.log(TAG, Log.ERROR, "tempDestfile");
        }
    }


    /**
     * Tracks the MediaPlayer lifecycle as this class records it; the value is written by the
     * player code but read only for logging in startSound.
     */
    public enum State {
        IDLE,
        PREPARED,
        STARTED,
        PAUSED,
        PLAYBACKCOMPLETED,
        ERROR,
        INITIALIZED,
        STOPPED,
        NONE
    }

    private class onPreparedMediaPlayer implements MediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            playerState = State.PREPARED;
            if (!shutdown) {
                Logger.log(TAG, Log.DEBUG, "play " + (mediaPlayer == null));
                if ((mediaPlayer != null) && !mediaPlayer.isPlaying()) {
                    try {
                        // On API 21 and later without a TTS engine, playback is not started; a
                        // notification with the message and mSound is posted instead and a new
                        // task is started, so a second chain runs beside any that is already
                        // running.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && null == textToSpeech) {
                            Logger.log(TAG, Log.ERROR, "lollipop and null tts");
                            createUpdateNotification(message + " vorlesen!", mSound, false);
                            Logger.log(TAG, Log.DEBUG, "starting new asynctask");
                            new ResetSound().execute();
                        } else {
                            mediaPlayer.start();
                            playerState = State.STARTED;
                        }
                    } catch (Exception e) {
                        Sentry.captureException(e);
                    }
                } else {
                    Logger.log(TAG, Log.ERROR, "mediaplayer null or already playing!");
                    Sentry.captureMessage("MediaPlayer null or already playing");
                }
            }
        }
    }

    private class onCompletionMediaPlayer implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // For normal sounds the player goes back to idle, so the next setDataSource in
            // startSound is accepted; while TTS audio is in use it stays in the completed state.
            playerState = State.PLAYBACKCOMPLETED;
            Logger.log(TAG, Log.DEBUG, "onCompletion ");
            try {
                if ((mp != null) && (mp.isPlaying())) {
                    Logger.log(TAG, Log.ERROR, "mediaplayer fatal, still playing!");
                    Sentry.captureMessage("MediaPlayer still playing!");
                    mp.stop();
                }
                if (mp != null) {
                    Logger.log(TAG, Log.DEBUG, "playing tts: " + playingTTS);
                    if (!playingTTS) {
                        try {
                            mp.reset();
                        } catch (IllegalStateException e) {
                            Logger.log(TAG, Log.ERROR, e.toString());
                            Sentry.captureException(e);
                        }
                        playerState = State.IDLE;
                    }
                }
            } catch (Exception e) {
                Sentry.captureException(e);
            }
        }
    }

    /**
     * Plays a URI through the single reused MediaPlayer, creating it and its listeners on first
     * use; prepareAsync returns at once and playback begins in onPrepared.
     */
    private void startSound(final Uri notifUri, final Context c, final boolean doTTS) {
        Logger.log(TAG, Log.DEBUG, "startSound " + notifUri);
        if (doTTS) {
            playingTTS = true;
        }
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            playerState = State.IDLE;
            mediaPlayer.setOnPreparedListener(new onPreparedMediaPlayer());
            mediaPlayer.setOnCompletionListener(new onCompletionMediaPlayer());
        }
        try {
            Logger.log(TAG, Log.DEBUG, "state: " + playerState.name());
            if (alarmAudioAttributes == null) {
                alarmAudioAttributes = new AudioAttributes.Builder()
                        .setUsage(oxygen ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                        .build();
            }
            mediaPlayer.setAudioAttributes(alarmAudioAttributes);
            try {
                mediaPlayer.setDataSource(c, notifUri);
                // setDataSource throws IllegalStateException when the player is not idle, for
                // example after a previous source was prepared; the handler resets it and retries
                // once, and a second failure is only reported.
                mediaPlayer.prepareAsync();
            } catch (IllegalStateException e) {
                Logger.log(TAG, Log.ERROR, "firstSetDataSource e: " + e);
                try {
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(c, notifUri);
                    mediaPlayer.prepareAsync();
                } catch (IllegalStateException e1) {
                    Sentry.captureException(e1);
                }
            }
        } catch (Exception e) {
            Sentry.captureException(e);
        }

    }


}
