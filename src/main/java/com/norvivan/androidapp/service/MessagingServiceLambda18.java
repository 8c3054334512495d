/*
 * Runnable that sends a push acknowledgement. It builds a JSON body with the transport id and user
 * device token id, posts it through ServiceHandler to the acknowledge endpoint, and logs the
 * response text.
 */
package com.norvivan.androidapp.service;

import android.content.Context;
import android.util.Pair;

import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

import org.json.JSONObject;

public final class MessagingServiceLambda18 implements Runnable {
    public final int transportId;
    public final int userDeviceTokenId;
    public final Context context;
    public final int callCode;

    public MessagingServiceLambda18(int transportId, int userDeviceTokenId, int callCode,Context context) {
        this.transportId = transportId;
        this.userDeviceTokenId = userDeviceTokenId;
        this.context = context;
        this.callCode = callCode;
    }

    public final void run() {
            JSONObject sendObj = new JSONObject();
            try {
                sendObj.put("transport_id",transportId);
                sendObj.put("user_device_token_id",userDeviceTokenId);
                Logger.log("MessagingS", android.util.Log.DEBUG, "ack: " + sendObj);

                ServiceHandler serviceHandler = new ServiceHandler(context);
                int newCallCode;

                // A call code of 0 is replaced by -99 before the post; any other value passes
                // through unchanged, e.g. 5 stays 5.
                if(callCode == 0){
                   newCallCode = -99;
                } else {
                    newCallCode = callCode;
                }

                Pair<String, Integer> response = serviceHandler.makeServicePostCall(newCallCode,"https://app.alarm-service.example/api/v2/push/acknowledge", sendObj);
                // The response body may be null, in which case a placeholder text is logged
                // instead.
                Logger.log("MessagingS", android.util.Log.DEBUG, "ack resp: " + (response.first != null?response.first:"resp first null"));

            } catch (Exception e) {
                // Failures in building, posting or logging are reported to Sentry and not
                // rethrown, so the thread running this ends normally.
                Sentry.captureException(e);
            }
    }
}
