/*
 * Shows a non-cancelable, full-screen dialog asking the user to accept or decline push
 * notifications, built from an inflated layout whose message is HTML taken from resources.
 * onCreateDialog stores a context and the shared Bestandsdaten in fields before wiring the
 * listeners, because the click handlers read fcmUtil, context and bestandsdaten from this fragment
 * when a button is pressed. Tapping the message opens a help page, and each button dismisses the
 * dialog before declining or enabling push.
 */
package com.norvivan.androidapp.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.FCMUtil;
import com.norvivan.androidapp.helper.Logger;

public class FCMDialog extends DialogFragment
{
    /**
     * Assigned in onCreateDialog and null until then; the button handlers read it.
     */
    public Bestandsdaten bestandsdaten;
    public Context context;
    public final FCMUtil fcmUtil = new FCMUtil();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCancelable(false); //To prevent dialog dismissing on back pressed
        if (getDialog() != null) { //To prevent dialog dismissing on touch outside the dialog
            getDialog().setCancelable(false);
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Logger.log("FCMDialog", Log.ERROR, "FCMDialog onCreateDialog");

        // Falls back to getContext() when no activity is attached, so the Bestandsdaten lookup and
        // the builder below have a context where one exists.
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
        msg.setOnClickListener(new FCMDialog$$ExternalSyntheticLambda0(this, 0));

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DiveraAlertDialogTheme);
        // Together with setCancelable(false) in onCreate, this leaves the two buttons as the way
        // to close the dialog.
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.firebase_push_cancel, new FCMDialog$$ExternalSyntheticLambda1(0, this)); // Ablehnen
        builder.setPositiveButton(R.string.firebase_push_accept, new FCMDialog$$ExternalSyntheticLambda1(1, this)); // Annehmen, Android 13+ Permission

        builder.setView(dialogView);

        Dialog dialog = builder.create();
        dialog.show();

        // adjust keyboard layout
        Window window = dialog.getWindow();
        if (window != null) {
            // Resize mode keeps the content above the keyboard, and matching the parent in both
            // directions makes the dialog fill the screen. The window can be null, hence the
            // check.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            window.setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.MATCH_PARENT);
        }

        return dialog;
    }

}
