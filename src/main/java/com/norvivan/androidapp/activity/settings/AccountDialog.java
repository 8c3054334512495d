/*
 * Dialog fragment for the signed-in user's push choices and password change. onCreateDialog binds
 * the views, fills the four push checkboxes from the central user and wires the text watchers; the
 * positive button's handler is swapped in after the dialog shows, so failed checks keep it open.
 * PositiveListener checks the password fields, stores the built JSON in request and starts a
 * worker that gets a main-thread handler for its reply. SimpleDialogOnClickListener only closes
 * the dialog unless built with a LogoutFragment, in which case it ends the session and opens the
 * sign-in.
 */
package com.norvivan.androidapp.activity.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.BestandsdatenLambda51;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.login.LoginActivity;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Security;
import com.norvivan.androidapp.models.User;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account dialog of the settings: push per kind for the active unit and a new password, sent to
 * account/update (PositiveListener → AccountDialogPositiveListenerLambda0). Its text watchers are the
 * AccountDialogClosure* classes; SimpleDialogOnClickListener closes a dialog or, for LogoutFragment, signs out.
 */
public class AccountDialog extends DialogFragment {
    public Context context;
    public Bestandsdaten bestandsdaten;
    /**
     * Set only by PositiveListener, right before its worker thread starts.
     */
    public JSONObject request;
    public EditText password;
    public TextInputLayout tilpw, tilpwConfirm, tilpwOld;
    public CheckBox alarm;
    CheckBox messages, statuschanges, messagechannel;
    EditText passwordConfirm, passwordOld;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        context = requireActivity();
        bestandsdaten = Bestandsdaten.getInstance(context, false);
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_account, null);
        password = view.findViewById(R.id.pw);
        passwordConfirm = view.findViewById(R.id.pwconfirm);
        passwordOld = view.findViewById(R.id.pw_old);
        tilpw = view.findViewById(R.id.pw_input_layout);
        tilpwConfirm = view.findViewById(R.id.pw_confirm_input_layout);
        tilpwOld = view.findViewById(R.id.pw_old_input_layout);
        alarm = view.findViewById(R.id.alarm);
        messages = view.findViewById(R.id.messages);
        statuschanges = view.findViewById(R.id.statuschanges);
        messagechannel = view.findViewById(R.id.messagechannel);

        Security security = Security.createFromJson(bestandsdaten);
        // Without security data the password field gets no AccountDialogClosure watcher and the
        // last-changed line stays hidden.
        if (security != null) {
            password.addTextChangedListener(new AccountDialogClosure(this, security));
            if (security.tsPWUpdate != null) {
                TextView changed = view.findViewById(R.id.pwlastchanged);
                changed.setVisibility(View.VISIBLE);
                changed.setText(getString(R.string.settings_security_pw_changed, Bestandsdaten.diveraMiddleDateFormat.format(security.tsPWUpdate)));
            }
        }
        passwordConfirm.addTextChangedListener(new AccountDialogClosure2(this));
        passwordOld.addTextChangedListener(new AccountDialogClosure3(this));

        User user = bestandsdaten.getCentralUser();
        // Each checkbox is shown only with the matching access right, and messages covers both
        // events and news; without a central user the four boxes keep their layout state.
        if (user != null) {
            ((TextView) view.findViewById(R.id.useremail)).setText(user.email);
            alarm.setVisibility(user.access.alarm ? View.VISIBLE : View.GONE);
            alarm.setChecked(user.pushAlarm);
            messages.setVisibility(user.access.event || user.access.news ? View.VISIBLE : View.GONE);
            messages.setChecked(user.pushMessage);
            statuschanges.setVisibility(user.access.status ? View.VISIBLE : View.GONE);
            statuschanges.setChecked(user.pushStatuschange);
            messagechannel.setVisibility(user.access.messageChannel ? View.VISIBLE : View.GONE);
            messagechannel.setChecked(user.pushMessageChannel);
        }
        // The alarm box gets an extra click handler unless pushEnabled() returns 2.
        if (bestandsdaten.pushEnabled() != 2) alarm.setOnClickListener(new AccountDialogLambda3(this, inflater, view, 0));

        // The positive button gets a null listener here, since a builder listener would close the
        // dialog after any click; getButton returns the button only once the dialog is shown,
        // hence the show listener.
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.DiveraAlertDialogTheme)
                .setTitle(R.string.logout_account)
                .setView(view)
                .setPositiveButton(R.string.settings_save, null)
                .setNegativeButton(R.string.cancel, new SimpleDialogOnClickListener())
                .create();
        // the positive button stays open until the server answers
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new PositiveListener(this, dialog)));
        return dialog;
    }

    /** Checks the passwords, builds the request and sends it on a background thread. */
    public static class PositiveListener implements View.OnClickListener {
        public final AccountDialog accountDialog;
        public final AlertDialog dialog;

        public PositiveListener(AccountDialog accountDialog, AlertDialog dialog) {
            this.accountDialog = accountDialog;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            AccountDialog a = accountDialog;
            String pw = a.password.getText().toString(), old = a.passwordOld.getText().toString();
            try {
                JSONObject user = new JSONObject();
                // An empty new password skips the change: User goes out as an empty object and
                // only the push settings carry values.
                if (!pw.isEmpty()) {
                    // The new password must match the confirmation and the old one must be given;
                    // each failure marks its own field and returns with the dialog open and
                    // nothing sent.
                    if (!pw.equals(a.passwordConfirm.getText().toString())) {
                        a.tilpwConfirm.setError(a.getString(R.string.settings_passwort_mismatch));
                        return;
                    }
                    if (old.isEmpty()) {
                        a.tilpwOld.setError(a.getString(R.string.settings_passwort_old_missing));
                        return;
                    }
                    // new_password_repeat reuses pw, which equals the confirmation at this point.
                    user.put("old_password", old).put("new_password", pw).put("new_password_repeat", pw);
                }
                JSONObject settings = new JSONObject().put("push_alarm", a.alarm.isChecked()).put("push_message", a.messages.isChecked())
                        .put("push_statuschange", a.statuschanges.isChecked()).put("push_message_channel", a.messagechannel.isChecked());
                a.request = new JSONObject().put("User", user).put("UserClusterRelation", settings);
            } catch (JSONException e) {
                Logger.log("AccountDialog", Log.ERROR, "request " + e);
                return;
            }
            // Disabled before the thread starts so a second tap can't send the request twice; the
            // handler lets the worker report back on the main thread.
            v.setEnabled(false);
            new Thread(new AccountDialogPositiveListenerLambda0(this, new Handler(Looper.getMainLooper()), 0)).start();
        }
    }

    /** Closes the dialog; built with the LogoutFragment it signs out and goes back to the sign-in. */
    public static class SimpleDialogOnClickListener implements DialogInterface.OnClickListener {
        final LogoutFragment fragment;
        final Context context;

        /**
         * The no-argument form only dismisses.
         */
        public SimpleDialogOnClickListener() {
            this(null, null);
        }

        public SimpleDialogOnClickListener(LogoutFragment fragment, Context context) {
            this.fragment = fragment;
            this.context = context;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (fragment == null) return;
            Bestandsdaten bestandsdaten = Bestandsdaten.getInstance(context, false);
            // regID and the activity are taken now, on the main thread; requireActivity would
            // throw once the fragment is detached, which can happen before the posted cleanup
            // runs.
            int regID = bestandsdaten.getRegID();
            Activity activity = fragment.requireActivity();
            fragment.progressBar.setVisibility(View.VISIBLE);
            // the server forgets this device's token while the session still holds (logout(false) would send it after
            // the cleanup, without a JWT); then the session ends
            new Thread(() -> {
                // A regID of 0 or less skips the server call and goes straight to cleanup.
                if (regID > 0) new BestandsdatenLambda51(regID, 0, bestandsdaten).run();
                new Handler(Looper.getMainLooper()).post(() -> {
                    bestandsdaten.logoutCleanup();
                    Intent intent = new Intent(context, LoginActivity.class);
                    // NEW_TASK with CLEAR_TASK drops every activity of the task, so Back can't
                    // return to the signed-in screens; NEW_TASK also lets a non-activity context
                    // start it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                    activity.finish();
                });
            }).start();
        }
    }
}
