/*
 * Thin static wrappers around platform APIs: a notification channel under a fixed identifier,
 * audio focus request builders, one-shot vibration effects, java.time conversions and font
 * variation settings on a TextPaint.
 */
package com.norvivan.androidapp.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.VibrationEffect;
import android.text.TextPaint;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public abstract class SoundPlayerApiHelper {

    public static NotificationChannel newAvailabilityNotificationChannel(String channelName) {
        // Creation and lookup use the same fixed channel identifier, so the lookup finds a channel
        // created here, which has high importance.
        return new NotificationChannel("com.google.android.gms.availability", channelName, NotificationManager.IMPORTANCE_HIGH);
    }
    public static NotificationChannel getAvailabilityNotificationChannel(NotificationManager notificationManager) {
        return notificationManager.getNotificationChannel("com.google.android.gms.availability");
    }
    public static AudioFocusRequest.Builder newAudioFocusRequestBuilder() {
        // The builder is created with AUDIOFOCUS_GAIN, and setAudioFocusGain sets that same gain
        // again; getInstance chains both.
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
    }
    public static AudioFocusRequest.Builder setAudioFocusGain(AudioFocusRequest.Builder builder) {
        return builder.setFocusGain(AudioManager.AUDIOFOCUS_GAIN);
    }

    public static VibrationEffect createOneShotVibrationEffect(long millis) {
        // Vibrates once for millis milliseconds at the device default amplitude.
        return VibrationEffect.createOneShot(millis,VibrationEffect.DEFAULT_AMPLITUDE);
    }

    public static LocalDateTime toLocalDateTimeFromEpoch(long epochSecond, ZoneOffset zOffset){
        // Nanoseconds are fixed at 0, and the offset shifts the wall-clock result: offset +02:00
        // gives a time two hours later than offset UTC for the same epochSecond.
        return LocalDateTime.ofEpochSecond(epochSecond, 0, zOffset);
    }
    public static OffsetDateTime parseOffsetDateTime(CharSequence charSequence) {
        // ISO_OFFSET_DATE_TIME requires an offset such as +01:00 or Z; input without one throws
        // DateTimeParseException.
        return OffsetDateTime.parse(charSequence, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    public static void clearFontVariationSettings(TextPaint textPaint) {
        // Passing null removes any variation settings from the paint.
        textPaint.setFontVariationSettings(null);
    }
    public static void setFontVariationSettings(TextPaint textPaint, String settings) {
        textPaint.setFontVariationSettings(settings);
    }


}
