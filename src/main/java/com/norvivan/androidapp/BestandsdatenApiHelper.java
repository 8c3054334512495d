/*
 * Static wrappers around Android 8.0 (API 26) calls: building notification channels and groups,
 * changing channel sound, vibration and Do Not Disturb settings, making vibration waveforms,
 * java.time arithmetic and formatting, dismissing the keyguard and starting foreground services.
 * The @TargetApi annotations only silence lint and add no runtime check, so callers must test
 * Build.VERSION.SDK_INT before calling any method here except doNothing.
 */
package com.norvivan.androidapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.VibrationEffect;


import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

public abstract class BestandsdatenApiHelper {
    
    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel newChannelDivme(String name) {
        // The channel id is a fixed string, so every call yields a channel with the same id at
        // default importance; only the visible name varies.
        return new NotificationChannel("divME", name, NotificationManager.IMPORTANCE_DEFAULT);
    }
    
    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel newChannelDivgf(String name) {
        return new NotificationChannel("divGF", name, NotificationManager.IMPORTANCE_DEFAULT);
    }
    
    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel newChannelDivgfSuccess(String name) {
        return new NotificationChannel("divGFSUCCESS", name, NotificationManager.IMPORTANCE_DEFAULT);
    }
    
    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel newChannelDivgfError(String name) {
        return new NotificationChannel("divGFERROR", name, NotificationManager.IMPORTANCE_DEFAULT);
    }
    
    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel newChannel(String id, String name) {
        return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
    }
    
    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannelGroup newMessageGroup(String name) {
        return new NotificationChannelGroup("messagegroup", name);
    }
    
    /**
     * High importance lets notifications on this channel show as heads-up alerts, unlike the
     * default-importance channels above.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel newHighImportanceChannel(String id, String name) {
        return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
    }
    
    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannelGroup newAlarmGroup(String name) {
        return new NotificationChannelGroup("alarmgroup", name);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void setBypassDnd(NotificationChannel channel) {
        // Like clearSound and disableVibration, this changes only the channel object, so it must
        // run before the channel is passed to NotificationManager.createNotificationChannel.
        channel.setBypassDnd(true);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannelGroup newGeofenceGroup(String name) {
        return new NotificationChannelGroup("geofenceGroup", name);
    }
    
    @TargetApi(Build.VERSION_CODES.O)
    public static void clearSound(NotificationChannel channel) {
        // A null sound URI with null audio attributes makes the channel silent.
        channel.setSound(null, null);
    }
    
    @TargetApi(Build.VERSION_CODES.O)
    public static VibrationEffect waveform(long[] timings) {
        // Timings alternate off and on durations in milliseconds, starting with an off delay, and
        // repeat index -1 plays the pattern once; {0, 400, 200, 400} vibrates 400 ms, pauses 200
        // ms, then vibrates 400 ms.
        return VibrationEffect.createWaveform(timings,-1);
    }
    
    @TargetApi(Build.VERSION_CODES.O)
    public static VibrationEffect waveform(long[] timings, int[] amplitudes) {
        // Amplitudes pair with timings index by index, from 0 (off) to 255, and arrays of
        // different lengths make createWaveform throw IllegalArgumentException.
        return VibrationEffect.createWaveform(timings, amplitudes, -1);
    }
    
    @TargetApi(Build.VERSION_CODES.O)
    public static OffsetDateTime minus30Minutes(OffsetDateTime time){
        // Keeps the offset, so 10:15+01:00 becomes 09:45+01:00.
        return time.minusMinutes(30);
    }
    
    @TargetApi(Build.VERSION_CODES.O)
    public static DateTimeFormatter timeFormatter(){
        // Day and month have no leading zeros, then 24-hour time, so the 5th of March at 14:07
        // formats as 5.3. 14:07.
        return DateTimeFormatter.ofPattern("d.M. HH:mm");
    }
    
    public static void doNothing(){
    }
    
    @TargetApi(Build.VERSION_CODES.O)
    public static void requestDismissKeyguard(KeyguardManager manager, Activity activity){
        manager.requestDismissKeyguard(activity, null);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void disableVibration(NotificationChannel channel){
        channel.enableVibration(false);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void startService(Context context, Intent intent){
        // The started service has to call startForeground shortly after starting, or the system
        // stops it and raises an error.
        context.startForegroundService(intent);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void startService(Activity context, Intent intent){
        context.startForegroundService(intent);
    }
}
