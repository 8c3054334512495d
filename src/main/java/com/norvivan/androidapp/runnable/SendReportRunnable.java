/*
 * Sends a report to the server on a background thread and tells the MainActivity listener the
 * outcome, always with 4 as the second argument. run starts callServer at attempt 0. If files are
 * attached, the report goes out with them through makeReportServiceCall; otherwise it is wrapped
 * under "Report" and posted as JSON. When no reply arrives at all, callServer sleeps and calls
 * itself again until its retry limit.
 */
package com.norvivan.androidapp.runnable;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.NewFile;
import com.norvivan.androidapp.service.ServiceHandler;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SendReportRunnable implements Runnable {

    public final MainActivity listener;
    public final Context mContext;

    public final JSONObject jsonObject;
    public final ArrayList<NewFile> files;

    public SendReportRunnable(MainActivity listener, JSONObject jsonObject, MainActivity context, ArrayList<NewFile> files) {
        Logger.log("SendReportRunnable", Log.DEBUG,"new ");
        this.listener = listener;
        this.jsonObject = jsonObject;
        // The application context is what ServiceHandler and Bestandsdaten receive on every
        // attempt.
        mContext = context.getApplicationContext();
        this.files = files;
    }

    @Override
    public final void run() {
        Logger.log("SendReportRunnable", Log.DEBUG,"run ");
        callServer(0, jsonObject);
    }

    /**
     * num counts the attempts already made, and the same jsonObject is passed unchanged to each
     * retry.
     */
    public final void callServer(int num, JSONObject jsonObject) {
        Pair<String, Integer> logindata = null;

        final ServiceHandler sh = new ServiceHandler( mContext);
        Bestandsdaten bestandsdaten = Bestandsdaten.getInstance(mContext, false);
        if (files.size() > 0) {
            // with attachments
            if(bestandsdaten.multipleUCR) {
                // With multipleUCR set, the result of getUCR() is appended directly to the reports
                // URL.
                logindata = sh.makeReportServiceCall("https://app.alerting-portal.example/api/v2/reports" + bestandsdaten.getUCR(), files, jsonObject);
            } else {
                logindata = sh.makeReportServiceCall("https://app.alerting-portal.example/api/v2/reports", files, jsonObject);
            }
        } else {
            // Without attachments the body becomes {"Report": jsonObject}, while the attachment
            // path passes jsonObject unwrapped.
            JSONObject josnObjectParent = new JSONObject();
            try {
                josnObjectParent.put("Report",jsonObject);
            } catch (JSONException e) {
                // A failure here is only logged, and the post below still runs.
                Logger.log("SendReportRunnable", Log.ERROR,e.toString());
            }

            logindata = sh.makeServicePostCall("https://app.alerting-portal.example/api/v2/reports", josnObjectParent);
        }

        // Hauptskript informieren
        if (logindata != null) {
            // Only a 200 reply is parsed: success true reaches the listener as 200, while success
            // false, a missing success key or an unparsable body reaches it as 400 along with the
            // raw body.
            if (logindata.second == 200) {
                try {
                    JSONObject json = new JSONObject(logindata.first);
                    Logger.log("SendReportRunnable", Log.DEBUG,"response: " + logindata.first);
                    if (json.getBoolean("success")) {
                        listener.onServerResponse(logindata.first, 4, 200);
                    } else   {
                        listener.onServerResponse(logindata.first, 4, 400);
                    }
                } catch (JSONException e) {
                    Logger.log("SendReportRunnable", Log.ERROR,"find success: " + e);
                    listener.onServerResponse(logindata.first, 4, 400);
                }
            } else {
                // Fehler (404, 401, ...)
                listener.onServerResponse("", 4, logindata.second);
            }
        } else {
            // Fehler bei Verbindung
            if (num > 4) {
                // A null result on attempt 5 gives up and reports 404, even though no HTTP status
                // was received.
                listener.onServerResponse("", 4, 404);
                return;
            }
            try {
                // The pause grows by 20 s per attempt: 1 s after attempt 0, 21 s after attempt 1,
                // and up to 81 s after attempt 4, so all six attempts wait about 205 s in total.
                Thread.sleep(20000L * num + 1000L);
            } catch (InterruptedException e) {
                // An interrupted sleep is only logged, and the retry still goes ahead.
                Logger.log("SendReportRunnable", Log.ERROR,e.toString());
            }
            callServer(num + 1, jsonObject);
        }
    }
}
