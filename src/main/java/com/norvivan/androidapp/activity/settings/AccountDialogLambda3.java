/*
 * One click listener class serving two screens, chosen by classId. With 0 it opens the
 * push-messaging consent dialog from an AccountDialog, and with any other value it toggles the
 * push encryption setting for a PushFragment. The meaning of owner, first and second depends on
 * that id. The caller must pass objects of the types each branch casts to, otherwise onClick
 * throws ClassCastException.
 */
package com.norvivan.androidapp.activity.settings;

import android.content.SharedPreferences;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.DrawableUtil;
import com.norvivan.androidapp.helper.FCMUtil;
import com.norvivan.androidapp.helper.Logger;

public final class AccountDialogLambda3 implements View.OnClickListener {
    public final int classId;
    public final Fragment owner;
    public final Object first;
    public final KeyEvent.Callback second;
    
    public AccountDialogLambda3(Fragment owner, Object first, KeyEvent.Callback second, int id) {
        this.classId = id;
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(View v) {
        Object arg;
        boolean cryptoOn;
        Object textView;
        switch(this.classId) {
            case 0:
                AccountDialog dialog = (AccountDialog)this.owner;
                LayoutInflater inflater = (LayoutInflater)this.first;
                View rootView = (View)this.second;

                // A null parent inflates the layout without attaching it, because the AlertDialog
                // takes it through setView.
                View dialogView = inflater.inflate(R.layout.dialog_fcm, null);
                TextView msgArea = (TextView)dialogView.findViewById(R.id.dialog_msg);
                msgArea.setText((CharSequence)Html.fromHtml(dialog.getString(R.string.firebase_push_message)));
                // Tapping the message text opens a help page, which is separate from the dialog's
                // two buttons.
                msgArea.setOnClickListener(HelpStuff.openHelpPageListener(HelpStuff.HELP_PAGE_PUSH_MANUFACTURER_BRAND));

                AlertDialog.Builder builder = new AlertDialog.Builder(dialog.context, R.style.DiveraAlertDialogTheme);
                builder.setTitle(R.string.firebase_push_title);
                builder.setCancelable(true);
                // Each button hands the choice and the dialog's bestandsdaten to FCMUtil;
                // setCancelable(true) lets the user close the dialog without choosing either.
                builder.setNegativeButton(R.string.firebase_push_cancel, (d, w) -> FCMUtil.deactivateFCMClicked(dialog.context, dialog.bestandsdaten));
                builder.setPositiveButton(R.string.firebase_push_accept, (d, w) -> FCMUtil.activateFCMClicked(dialog.requireActivity(), dialog.bestandsdaten));
                builder.setView(dialogView);
                builder.create().show();
                break;
            default:
                PushFragment pushFragment = (PushFragment)this.owner;
                SharedPreferences sharedPref = (SharedPreferences)this.first;
                FragmentActivity activity = (FragmentActivity)this.second;

                arg = v;
                // The stored flag defaults to true when absent, so the first click on a fresh
                // install turns it off; cryptoOn holds the new value, not the old one.
                cryptoOn = !sharedPref.getBoolean("push_crypto", true);
                Log.i("PushFragment", cryptoOn ? "turning push on" : "turning push off");
                // commit writes synchronously before returning, so the new value is stored before
                // the token request below starts.
                sharedPref.edit().putBoolean("push_crypto", cryptoOn).commit();
                pushFragment.fcmUtil.getFirebaseMessagingToken(activity, pushFragment.bestandsdaten);
                // Only a TextView can show the checkbox drawable and label; any other clicked view
                // is logged and left unchanged, though the setting has still flipped.
                if (arg instanceof TextView) {
                    textView = arg;
                    DrawableUtil.checkChange((TextView)textView, cryptoOn, activity, false);
                    ((TextView)textView).setText(cryptoOn ? R.string.push_crypto_checkbox_on : R.string.push_crypto_checkbox_off);
                } else {
                    Logger.log("PushFragment", 6, "crypto view not textview");
                }
        }

    }
}
