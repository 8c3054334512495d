/*
 * Handles button clicks on dialogs, choosing one of three actions by the kind fixed at
 * construction and casting the stored target to the type that action needs. Kinds 0 and 1 serve
 * FCMDialog's negative and positive buttons, and both dismiss the dialog first. Kind 0 then hands
 * the dialog's context and Bestandsdaten to FCMUtil for deactivation, while kind 1 enables push
 * and Firebase auto-init. Any other kind treats the target as MainActivity and opens the system
 * settings page for full-screen intents.
 */
package com.norvivan.androidapp.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.helper.FCMUtil;
import com.google.firebase.messaging.FirebaseMessaging;

public final class FCMDialog$$ExternalSyntheticLambda1 implements DialogInterface.OnClickListener
{
    public final int kind;
    public final Object target;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                FCMDialog fcmDialog = (FCMDialog) this.target;
                dialogInterface.dismiss();
                FCMUtil fcmUtil = fcmDialog.fcmUtil;
                Context context = fcmDialog.context;
                Bestandsdaten bestandsdaten = fcmDialog.bestandsdaten;
                // getClass() only dereferences fcmUtil, so a null field fails here; the
                // deactivation itself is a static call.
                fcmUtil.getClass();
                FCMUtil.deactivateFCMClicked(context, bestandsdaten);
                break;
            case 1:
                FCMDialog fcmDialog2 = (FCMDialog) this.target;
                dialogInterface.dismiss();
                fcmDialog2.bestandsdaten.setPushEnabled(2);
                FirebaseMessaging.getInstance().setAutoInitEnabled(true);
                // The notification permission exists only from API 33, so older devices skip the
                // request. Request code 237 identifies the answer in the activity's
                // permission-result callback.
                if (Build.VERSION.SDK_INT >= 33 && fcmDialog2.bestandsdaten.pushEnabled() == 2 && ContextCompat.checkSelfPermission(fcmDialog2.context, "android.permission.POST_NOTIFICATIONS") != 0) {
                    ActivityCompat.requestPermissions(fcmDialog2.getActivity(), new String[]{"android.permission.POST_NOTIFICATIONS"}, 237);
                    break;
                }
                break;
            default:
                MainActivity mainActivity = (MainActivity) this.target;
                Bestandsdaten bestandsdaten2 = MainActivity.bestandsdaten;
                dialogInterface.dismiss();
                Intent intent = new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT");
                intent.setData(Uri.fromParts("package", "com.norvivan.personal", null));
                intent.setFlags(268435456);
                mainActivity.startActivity(intent);
                break;
        }
    }

    public FCMDialog$$ExternalSyntheticLambda1(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }
}
