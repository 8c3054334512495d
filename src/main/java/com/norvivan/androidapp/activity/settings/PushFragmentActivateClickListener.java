/*
 * Shows a push-setup dialog that cannot be cancelled each time its view is clicked, wiring the
 * dialog to other listeners of this package. Tapping the message goes to
 * PushFragmentLinkClickListener with id 9 and the negative button to
 * PushFragmentDialogButtonListener with id 0. The positive button goes to
 * PushFragmentDialogAcceptListener with id 1, which hands the stored view, checkbox and button to
 * the fragment's activateFCMClicked.
 */
package com.norvivan.androidapp.activity.settings;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.norvivan.androidapp.R;

public final class PushFragmentActivateClickListener implements View.OnClickListener{
    public final PushFragment fragment;
    public final LayoutInflater inflater;
    public final FragmentActivity activity;
    public final View view;
    public final CheckBox box;
    public final Button button;

    public PushFragmentActivateClickListener(PushFragment fragment, LayoutInflater inflater,
                                             FragmentActivity activity, View view, CheckBox box,
                                             Button button) {
        this.fragment = fragment;
        this.inflater = inflater;
        this.activity = activity;
        this.view = view;
        this.box = box;
        this.button = button;
    }

    @Override public final void onClick(View v) {
        // A fresh dialog layout is inflated on every click with no parent, so repeated clicks
        // never reuse a view that already belongs to an earlier dialog.
        View view = inflater.inflate(R.layout.dialog_fcm, null);
        TextView message = view.findViewById(R.id.dialog_msg);
        message.setText(Html.fromHtml(fragment.getString(R.string.firebase_push_message)));
        // Id 9 makes a tap anywhere on the message text open a help page in a browser.
        message.setOnClickListener(new PushFragmentLinkClickListener(fragment, 9));

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.DiveraAlertDialogTheme);
        alertDialogBuilder.setTitle(R.string.firebase_push_title);
        // Not cancelable, so back presses and outside taps are ignored and the dialog closes only
        // through one of its two buttons.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setNegativeButton(R.string.firebase_push_cancel,
                new PushFragmentDialogButtonListener(fragment, activity, 0));
        alertDialogBuilder.setPositiveButton(R.string.firebase_push_accept,
                new PushFragmentDialogAcceptListener(fragment, this.view, box, button, 1));
        alertDialogBuilder.setView(view);
        AlertDialog alert11 = alertDialogBuilder.create();
        alert11.show();
    }
}
