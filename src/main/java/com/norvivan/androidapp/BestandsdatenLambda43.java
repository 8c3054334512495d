/*
 * Runs one of two background jobs on a shared Bestandsdaten instance, chosen by classId: 0 deletes
 * matching rows from a table, and any other value registers the device's push token with the
 * server. The delete reuses the instance's shared db handle, reopening it when it is closed, and
 * retries once after a random pause. The token job waits up to 90 seconds for a usable access
 * token, then updates or creates the registration, saves the result in shared preferences, and
 * shows an error toast when it fails.
 */
package com.norvivan.androidapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.norvivan.androidapp.helper.DiveraNPException;
import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

import java.text.SimpleDateFormat;
import java.util.Random;

import org.json.JSONObject;

public final class BestandsdatenLambda43 implements Runnable{
    public final int classId;
    public final Bestandsdaten bestandsdaten;
    /**
     * Table name for classId 0, otherwise the request body sent to the server; whereOrToken is
     * likewise either the where clause or the token saved as FB_TOKEN.
     */
    public final String tableOrBody;
    public final String whereOrToken;

    public BestandsdatenLambda43(Bestandsdaten classInstance, String variable1, String variable2,int classid){
        classId = classid;
        bestandsdaten = classInstance;
        tableOrBody = variable1;
        whereOrToken = variable2;
    }

    @Override
    public void run() {
        switch (classId) {
            case 0:
                deleteItems(tableOrBody, whereOrToken);
                break;
            default:
                setDeviceToken(tableOrBody,whereOrToken);
                break;
        }
    }

    private void deleteItems(String table, String where){
        // Reopens into the shared field, so later jobs on the same instance reuse the handle.
        if((bestandsdaten.db == null) || (! bestandsdaten.db.isOpen())){
            bestandsdaten.db = bestandsdaten.dbHelper.getWritableDatabase();
        }
        try{
            // A null where clause would delete every row of the table.
            bestandsdaten.db.delete(table, where, null);
        }
        catch(SQLiteException SQLE){
            Logger.log("Bestandsdaten",Log.ERROR,"deleteitems SQLE, will retry: " + SQLE);
            try {
                // Waits a random 0 to 499 ms before the single retry, which uses the same handle
                // without reopening it; a second failure is only reported, not thrown.
                Thread.sleep(new Random().nextInt(500));
            } catch (InterruptedException ie){
                Logger.log("Bestandsdaten",Log.ERROR,"deleteItems ie  " + SQLE);
            }
            try {
                bestandsdaten.db.delete(table, where, null);
            }        catch(SQLiteException SQLEd){
                Logger.log("Bestandsdaten",Log.ERROR,"deleteitems SQLed AGAIN");
                Sentry.captureException(SQLEd);
            }
        }
    }

    private void setDeviceToken(String token, String fbToken){
        JSONObject setDeviceTokenAnswer = null;
        Context context = bestandsdaten.mContext;
        SimpleDateFormat diveraDateFormat = Bestandsdaten.diveraDateFormat;
        //verify accesstoken
        int tryCounter = 0;
        // Sleeps 15 s at most six times, about 90 s, until the token has at least 8 characters;
        // the counter only advances when the length check fails first, so a good token skips the
        // wait.
        while ((bestandsdaten.getAccessToken().length() < 8) && (tryCounter++ < 6)){
            try {
                Thread.sleep(15000);
            } catch (InterruptedException e) {
                Logger.log("Bestandsdaten",Log.ERROR,e.toString());
            }
        }
        if(bestandsdaten.getAccessToken().length() < 8){
            Logger.log("Bestandsdaten",Log.ERROR,"accesstoken still not good in setDeviceToken " + bestandsdaten.getAccessToken().length());
            Sentry.captureException(new DiveraNPException("accesstoken", 0));
            bestandsdaten.sentSetDeviceTokenErrorToast();
        } else {
            // A positive regID means an earlier registration exists and is addressed by its id in
            // the URL; zero or a negative value creates a new registration.
            int regID = bestandsdaten.getRegID();
            if (regID > 0) {
                setDeviceTokenAnswer = bestandsdaten.serverCall(
                        3,
                        0,
                        "https://app.service.example/api/v2/user-device-tokens/" + regID,
                        token);
            } else {
                setDeviceTokenAnswer = bestandsdaten.serverCall(
                        2,
                        0,
                        "https://app.service.example/api/v2/user-device-tokens",
                        token);
            }
            if (setDeviceTokenAnswer != null) {
                Logger.log("Bestandsdaten", Log.DEBUG, setDeviceTokenAnswer.toString());
                try {
                    // Expects an answer like {"data":{"id":42}}, which stores regID 42 and then
                    // FB_TOKEN; a missing data or id throws JSONException, which is caught below,
                    // and then neither value is saved.
                    int id = setDeviceTokenAnswer.getJSONObject("data").getInt("id");
                    // Mode 0 is private mode; apply updates memory at once and writes to disk
                    // asynchronously.
                    SharedPreferences.Editor tokenSave = context.getSharedPreferences("DIVERA", 0).edit();
                    tokenSave.putInt("regID", id);
                    tokenSave.apply();
                    SharedPreferences.Editor tokenSaveFB = context.getSharedPreferences("DIVERA", 0).edit();
                    tokenSaveFB.putString("FB_TOKEN", fbToken);
                    tokenSaveFB.apply();
                } catch (Exception e){Sentry.captureException(e);}

            } else if (regID > 0) {
                // the update of the stored registration failed, register the device token anew
                Logger.log("Bestandsdaten",Log.WARN,"initial PUT failed, retrying as a new post");
                setDeviceTokenAnswer = bestandsdaten.serverCall(
                        2,
                        0,
                        "https://app.service.example/api/v2/user-device-tokens",
                        token);
                if (setDeviceTokenAnswer != null) {
                    Logger.log("Bestandsdaten", Log.DEBUG, setDeviceTokenAnswer.toString());
                    try {
                        int id = setDeviceTokenAnswer.getJSONObject("data").getInt("id");
                        SharedPreferences.Editor tokenSave = context.getSharedPreferences("DIVERA", 0).edit();
                        tokenSave.putInt("regID", id);
                        tokenSave.apply();
                        SharedPreferences.Editor tokenSaveFB = context.getSharedPreferences("DIVERA", 0).edit();
                        tokenSaveFB.putString("FB_TOKEN", fbToken);
                        tokenSaveFB.apply();
                    } catch (Exception e){Sentry.captureException(e);}

                } else {
                    // Both the update and the fresh registration failed.
                    bestandsdaten.sentSetDeviceTokenErrorToast();
                }
            }   else {
                // A fresh registration failed, and unlike the update path it gets no second
                // attempt.
                bestandsdaten.sentSetDeviceTokenErrorToast();
            }
        }
    }
}
