package com.norvivan.androidapp.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.FCMUtil;
import com.norvivan.androidapp.helper.Logger;
import com.google.firebase.messaging.FirebaseMessaging;

public class FCMDialog extends DialogFragment
{
    public Bestandsdaten bestandsdaten;
    public Context context;
    public final FCMUtil fcmUtil = new FCMUtil();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCancelable = false; //To prevent dialog dismissing on back pressed
        if (mDialog != null) { //To prevent dialog dismissing on touch outside the dialog
            mDialog.setCancelable(false);
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Logger.log("FCMDialog", Log.ERROR, "FCMDialog onCreateDialog");

        context  = getActivity();
        if (context == null) {
            Logger.log("FCMDialog", Log.ERROR, "getActivity null");
            context = getContext();
        }

        //get Bestandsdaten
        bestandsdaten = Bestandsdaten.getInstance(context, false);

        @SuppressLint("InflateParams")
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_fcm_full,null);
        TextView msg = dialogView.findViewById(R.id.dialog_msg);
        msg.setText(Html.fromHtml(getString(R.string.firebase_push_message)));
        msg.setOnClickListener(view -> {

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.norvivan.com/x/pAGrBg"));
            startActivity(browserIntent);

        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DiveraAlertDialogTheme);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.firebase_push_cancel, (di, which) -> {
            // Ablehnen
            di.dismiss();
            fcmUtil.deactivateFCMClicked(context, bestandsdaten);
        });

        builder.setPositiveButton(R.string.firebase_push_accept, (di, which) -> {

            // Annehmen
            di.dismiss();
            bestandsdaten.setPushEnabled(2);
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);

            // Android 13+ Permission
            if ((Build.VERSION.SDK_INT) >= Build.VERSION_CODES.TIRAMISU)
            {
                if ((bestandsdaten.pushEnabled() == 2) && (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.POST_NOTIFICATIONS}, 237); // ACHTUNG Request-Code beliebig
                }
            }

        });

        builder.setView(dialogView);

        Dialog dialog = builder.create();
        dialog.show();

        // adjust keyboard layout
        Window window = dialog.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            window.setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.MATCH_PARENT);
        }

        return dialog;
    }

}
