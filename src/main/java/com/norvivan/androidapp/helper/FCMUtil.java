package com.norvivan.androidapp.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.BestandsdatenLambda49;
import com.norvivan.androidapp.BestandsdatenLambda51;
import com.google.firebase.messaging.FirebaseMessaging;

/** Push on and off (push settings, FCM dialog): Firebase's auto-init, this device's token on the server, the permission. */
public class FCMUtil {

    /** Push accepted: Firebase starts, the token is registered with the server, Android 13+ asks for the notification permission. */
    public static void activateFCMClicked(Activity activity, Bestandsdaten bestandsdaten) {
        Logger.log("FCMUtil", Log.DEBUG, "activate push");
        bestandsdaten.setPushEnabled(2);
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        new FCMUtil().getFirebaseMessagingToken(activity, bestandsdaten);
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 237);
        }
    }

    /** Push declined: Firebase stops and the server forgets this device's token. */
    public static void deactivateFCMClicked(Context context, Bestandsdaten bestandsdaten) {
        Logger.log("FCMUtil", Log.DEBUG, "deactivate push");
        bestandsdaten.setPushEnabled(1);
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
        int regID = bestandsdaten.getRegID();
        if (regID > 0) new Thread(new BestandsdatenLambda51(regID, 0, bestandsdaten)).start();
        FirebaseMessaging.getInstance().deleteToken();
    }

    /** Asks Firebase for this device's token; Bestandsdaten registers it with the server. */
    public void getFirebaseMessagingToken(Activity activity, Bestandsdaten bestandsdaten) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(activity, new BestandsdatenLambda49(bestandsdaten));
    }
}
