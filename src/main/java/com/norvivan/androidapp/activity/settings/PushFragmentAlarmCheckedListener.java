/*
 * Reacts to a checkbox being unchecked by scrolling the settings back to the top and showing a
 * push-setup dialog that cannot be cancelled. Cancelling re-checks the pushAlarmCheckbox found in
 * the fragment view and finishes the activity. Accepting hands off to
 * PushFragmentDialogAcceptListener with id 2. Checking the box only writes a debug log.
 */
package com.norvivan.androidapp.activity.settings;

import android.content.DialogInterface;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;

public final class PushFragmentAlarmCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final PushFragment fragment;
    public final NestedScrollView scrollView;
    public final LayoutInflater inflater;
    public final FragmentActivity activity;
    public final View view;
    public final Button button;
    public final CheckBox box;

    public PushFragmentAlarmCheckedListener(PushFragment fragment, NestedScrollView scrollView,
                                            LayoutInflater inflater, FragmentActivity activity,
                                            View view, Button button, CheckBox box) {
        this.fragment = fragment;
        this.scrollView = scrollView;
        this.inflater = inflater;
        this.activity = activity;
        this.view = view;
        this.button = button;
        this.box = box;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

        // Only unchecking acts; checking leads to the debug log at the end.
        if (!isChecked) {
            // Scrolls to the very top before the dialog appears.
            scrollView.scrollTo(0, 0);
            View view = inflater.inflate(R.layout.dialog_fcm, null);
            TextView message = view.findViewById(R.id.dialog_msg);
            message.setText(Html.fromHtml(fragment.getString(R.string.firebase_push_message)));
            // Id 10 makes a tap on the message text open a help page in a browser.
            message.setOnClickListener(new PushFragmentLinkClickListener(fragment, 10));
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.DiveraAlertDialogTheme);
            alertDialogBuilder.setTitle(R.string.firebase_push_title);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setNegativeButton(R.string.firebase_push_cancel,
                    (DialogInterface dialog, int id) -> {
                        dialog.dismiss();
                        // The checkbox is looked up again in the stored fragment view rather than
                        // taken from the box field. Setting it checked restores the state the user
                        // cleared before the whole activity, not just the dialog, is finished.
                        CheckBox theBox = this.view.findViewById(R.id.pushAlarmCheckbox);
                        theBox.setChecked(true);
                        activity.finish();
                    });

            alertDialogBuilder.setPositiveButton(R.string.firebase_push_accept,
                    new PushFragmentDialogAcceptListener(fragment, this.view, box, button, 2));
            alertDialogBuilder.setView(view);
            AlertDialog alert11 = alertDialogBuilder.create();
            alert11.show();
        } else {
            Logger.log("PushFragment", Log.DEBUG, "fcm isChecked!");
        }
    }
}
