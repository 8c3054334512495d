/*
 * Handles the broadcast fired when the user types into a notification's inline reply field under
 * the action "Direct_replay". It reads the typed text and the message_channel, not_id, parent_id,
 * e_ucr and pushchannel extras. When the text is missing or empty, it posts a failure notice
 * straight away. Otherwise it wraps the text in a JSON Message object and sends it from a
 * background thread through ServiceHandler, while the receiver itself shows a short-lived
 * "sending" notice. All notices reuse the reply notification's tag (ucr) and id, so each one
 * replaces the one before, and the thread finally cancels it or shows a failure notice.
 */
package com.norvivan.androidapp.receiver;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.service.ServiceHandler;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class DirectReplyReceiver extends BroadcastReceiver
{
    /**
     * Set again on every matching broadcast; here it is only read to choose the reason text in the
     * failure log.
     */
    public Bestandsdaten bestandsdaten;

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        // Any other action, or a null action, is ignored without posting anything.
        if (intent.getAction() != null && intent.getAction().equals("Direct_replay"))
        {
            // Null when the intent carries no remote input results, which leaves charSequence null
            // and sends the flow to the failure notice.
            Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);//nutzereingabe;

            CharSequence charSequence = null;
            if (remoteInput != null)
            {
                charSequence = remoteInput.getCharSequence("Direct_replay");
            }

            Logger.log("DirectReplyReceiver", Log.DEBUG, "onReceive " + charSequence);
            final NotificationManagerCompat nManager = NotificationManagerCompat.from(context);

            // Each missing int extra becomes 0; a ucr of 0 gives the tag "0" and leaves the query
            // parameter off the URL.
            final int messageChannel = intent.getIntExtra("message_channel", 0);
            final int notificationId = intent.getIntExtra("not_id", 0);
            final int parentId = intent.getIntExtra("parent_id", 0);
            final int ucr = intent.getIntExtra("e_ucr", 0);
            // May be null when the extra is missing; every builder below uses it as the channel
            // id.
            final String pushChannel = intent.getStringExtra("pushchannel");
            boolean noPayload = false;

            bestandsdaten = Bestandsdaten.getMiniInstance(context);

            if (charSequence == null || charSequence.length() <= 0)
            {
                noPayload = true;
            }
            else
            {
                try
                {
                    // Resulting body shape: {"Message":{"text":..., "message_channel_id":...,
                    // "parent_id":...}}.
                    final JSONObject maPayload = new JSONObject();
                    final JSONObject message = new JSONObject();
                    message.put("text", charSequence);
                    message.put("message_channel_id", messageChannel);
                    message.put("parent_id", parentId);
                    maPayload.put("Message", message);

                    final String json = maPayload.toString();
                    // Example: ucr 7 gives ".../messages?ucr=7"; a ucr of 0 or below gives the
                    // bare URL.
                    final String url = "https://app.alerting.example/api/v2/messages" + (ucr > 0 ? "?ucr=" + ucr : "");

                    // Runs the network call off the receiver's thread; onReceive returns and shows
                    // the "sending" notice before this thread finishes.
                    new Thread(() -> {
                        ServiceHandler serviceHandler = new ServiceHandler(context);
                        Logger.log("DirectReplyReceiver", Log.DEBUG, "actioncall with: " + json);
                        // A null result or any status other than 200 skips the success check and
                        // falls through to the failure notice.
                        final Pair<String, Integer> apiReturn = serviceHandler.makeServiceCall(2, url, json, true);
                        if (apiReturn != null &&
                                apiReturn.second == 200)
                        {
                            try
                            {
                                JSONObject jObj = new JSONObject(apiReturn.first);

                                // A missing "success" key or a body that is not JSON throws, is
                                // logged by the catch below, and also ends in the failure notice.
                                if(jObj.getBoolean("success"))
                                {
                                    Logger.log("DirectReplyReceiver", Log.DEBUG, "new message: " + json);

                                    // On OnePlus devices the cancel runs 800 ms later on a Timer
                                    // thread; on all others it runs at once.
                                    if (android.os.Build.MANUFACTURER.equals("OnePlus"))
                                    {
                                        Timer timer = new Timer();
                                        TimerTask cancelTask = new CancelNotificationTask(notificationId, ucr, context);
                                        timer.schedule(cancelTask, 800);
                                    }
                                    else
                                    {
                                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                                        notificationManager.cancel(String.valueOf(ucr), notificationId);
                                    }

                                    // The only exit that posts no failure notice.
                                    return;
                                }

                            }
                            catch (Exception e)
                            {
                                Logger.log("DirectReplyReceiver", Log.ERROR, "dr failed " + e, e);
                            }
                        }

                        // Reached on a null result, a non-200 status, success false, or a parse
                        // exception.
                        final NotificationManagerCompat nmc = NotificationManagerCompat.from(context);//notificationManager;
                        final NotificationCompat.Builder nb = new NotificationCompat.Builder(context, pushChannel);

                        nb.setSmallIcon(R.drawable.ic_logo_small);
                        Resources res = context.getResources();
                        Bitmap largeIcon = BitmapFactory.decodeResource(res, R.mipmap.ic_launcher);
                        nb.setLargeIcon(largeIcon);
                        nb.setContentText(context.getString(R.string.direct_reply_failed));

                        // Without the POST_NOTIFICATIONS grant the failure is only logged and the
                        // user sees nothing.
                        if (ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED)
                        {
                            nmc.notify(String.valueOf(ucr), notificationId, nb.build());
                        }
                        else
                        {
                            // Android Permission: Notifications are not enabled
                            Logger.log("DirectReplyReceiver", Log.ERROR, "Notifications not enabled");
                        }
                    }).start();
                }
                catch (Exception e)
                {
                    Logger.log("DirectReplyReceiver", Log.ERROR, "done failed " + e, e);
                    // A throw here means the thread never started, so the failure notice below is
                    // the only feedback the user gets.
                    noPayload = true;
                }
            }

            if (noPayload)
            {
                // Picks the log reason in order: bestandsdaten null, then text null, otherwise the
                // length of the short text.
                Logger.log("DirectReplyReceiver", Log.ERROR, bestandsdaten == null ? "bestandsdaten null" : charSequence == null ? " message null" : "message short " + charSequence.length());
                NotificationCompat.Builder nb = new NotificationCompat.Builder(context, pushChannel);
                nb.setSmallIcon(R.drawable.ic_logo_small);
                Resources res = context.getResources();
                Bitmap largeIcon = BitmapFactory.decodeResource(res, R.mipmap.ic_launcher);
                nb.setLargeIcon(largeIcon);
                nb.setContentText(context.getString(R.string.direct_reply_failed));

                nManager.notify(String.valueOf(ucr), notificationId, nb.build());
            }
            else
            {
                // Success path: replaces the reply notification with a "sending" notice under the
                // same tag and id, which the thread later cancels or overwrites.
                final NotificationCompat.Builder nb = new NotificationCompat.Builder(context, pushChannel);
                nb.setSmallIcon(R.drawable.ic_logo_small);
                final Resources res = context.getResources();
                final Bitmap largeIcon = BitmapFactory.decodeResource(res, R.mipmap.ic_launcher);
                nb.setLargeIcon(largeIcon);
                nb.setContentText(context.getString(R.string.direct_reply_sending));
                // The system removes the notice after 2000 ms if nothing has replaced or cancelled
                // it first.
                nb.setTimeoutAfter(2000);

                if (ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED)
                {
                    nManager.notify(String.valueOf(ucr), notificationId, nb.build());
                }
                else
                {
                    // Android Permission: Notifications are not enabled
                    Logger.log("DirectReplyReceiver", Log.ERROR, "Notifications not enabled");
                }
            }
        }
    }
}
