/*
 * Builds the account settings screen. updateView fills the email field and the push checkboxes
 * from the central user and shows only the boxes the user's access flags allow. When Security
 * supplies a minimum length or regex, a text watcher validates the password as it is typed. On
 * save, the password pair and the email are checked, then a JSON request of UserClusterRelation
 * push flags and User email and password is built and sent on a background thread through
 * MainActivity.actionCall to the account update endpoint. A separate button opens the
 * qualifications page in a WebviewFragment dialog.
 */
package com.norvivan.androidapp.activity.settings;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.crashlytics.android.Crashlytics;
import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.activity.login.LoginActivity;
import com.norvivan.androidapp.activity.messages.WebviewFragment;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.models.Security;
import com.norvivan.androidapp.models.User;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import io.fabric.sdk.android.Fabric;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment {
    private static final String TAG = "SettingsFragment";
    private CheckBox alarm;
    private Bestandsdaten bestandsdaten;
    private EditText confirmPassword;
    private EditText email;
    private CheckBox messages;
    private CheckBox messengerchannel;
    private EditText password;
    /**
     * Rebuilt on the UI thread by each save and read later by the worker thread that sends it.
     */
    private JSONObject request;
    private CheckBox statuschanges;
    /**
     * Assigned after the password watcher is attached. The watcher only runs on text changes, by
     * which time this is set.
     */
    private TextInputLayout tilpw;

    public View onCreateView(LayoutInflater inflater, ViewGroup mContainer, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            this.bestandsdaten = Bestandsdaten.getInstance(activity);
        } else {
            Logger.log(6, TAG, "getActivity null");
            this.bestandsdaten = Bestandsdaten.getInstance(getContext());
        }
        Logger.log(3, TAG, "SettingsFragment on CreateView");
        View view = inflater.inflate(R.layout.fragment_settings, mContainer, false);
        ((MainActivity) getActivity()).mContainer = mContainer;
        getContext().getSharedPreferences("DIVERA_LOCALSETTINGS", 0);
        this.email = (EditText) view.findViewById(R.id.email);
        this.password = (EditText) view.findViewById(R.id.pw);
        // Password rules come from Bestandsdaten and may be null, in which case no validation or
        // last-changed date is shown.
        final Security security = Security.createFromJson(this.bestandsdaten);
        if (security != null) {
            if (security.tsLastChange != null) {
                TextView pwLastChanged = (TextView) view.findViewById(R.id.pwlastchanged);
                pwLastChanged.setVisibility(0);
                pwLastChanged.setText(getString(R.string.settings_security_pw_changed, new Object[]{Bestandsdaten.diveraMiddleDateFormat.format(security.tsLastChange)}));
            }
            // The watcher is attached only when at least one rule applies.
            if (security.pwLength > 0 || !security.regex.isEmpty()) {
                this.password.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
                    }

                    public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                    }

                    public void afterTextChanged(Editable editable) {
                        if (SettingsFragment.this.password != null) {
                            // Length is checked before the regex. For example, with pwLength 8 and
                            // 5 typed characters, the error shows 5 and 8 and the regex is not
                            // checked until the length is reached.
                            if (security.pwLength > 0) {
                                int currentPwLength = SettingsFragment.this.password.getText().length();
                                if (currentPwLength < security.pwLength) {
                                    SettingsFragment.this.tilpw.setError(SettingsFragment.this.getString(R.string.settings_security_pw_length, new Object[]{Integer.valueOf(currentPwLength), Integer.valueOf(security.pwLength)}));
                                    return;
                                }
                                SettingsFragment.this.tilpw.setError(null);
                            }
                            if (!security.regex.isEmpty()) {
                                // String.matches requires the whole password to match the regex,
                                // not just a part of it.
                                if (SettingsFragment.this.password.getText().toString().matches(security.regex)) {
                                    SettingsFragment.this.tilpw.setError(null);
                                    return;
                                }
                                Logger.log(3, SettingsFragment.TAG, "setting " + security.regexMsg);
                                SettingsFragment.this.tilpw.setError(security.regexMsg);
                                return;
                            }
                            return;
                        }
                        Logger.log(6, SettingsFragment.TAG, "password null");
                    }
                });
            }
        }
        this.confirmPassword = (EditText) view.findViewById(R.id.pwconfirm);
        this.alarm = (CheckBox) view.findViewById(R.id.alarm);
        this.messages = (CheckBox) view.findViewById(R.id.messages);
        this.statuschanges = (CheckBox) view.findViewById(R.id.statuschanges);
        this.messengerchannel = (CheckBox) view.findViewById(R.id.messagechannel);
        MaterialButton saveButton = (MaterialButton) view.findViewById(R.id.settings_save);
        this.tilpw = (TextInputLayout) view.findViewById(R.id.pw_input_layout);
        final TextInputLayout tilpwconfirm = (TextInputLayout) view.findViewById(R.id.pw_confirm_input_layout);
        final TextInputLayout tilemail = (TextInputLayout) view.findViewById(R.id.email_input_layout);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String confirmPasswordString;
                String passwordString = "";
                boolean passwordWasChanged = false;
                // An empty password field means no change. The confirmation is then not compared,
                // and no password fields are sent.
                if (SettingsFragment.this.password.getText().length() > 0) {
                    passwordWasChanged = true;
                    passwordString = SettingsFragment.this.password.getText().toString();
                    confirmPasswordString = SettingsFragment.this.confirmPassword.getText().toString();
                    // On mismatch both fields are cleared and the method returns before any
                    // request is built.
                    if (!confirmPasswordString.equals(passwordString)) {
                        SettingsFragment.this.password.setText("");
                        SettingsFragment.this.password.requestFocus();
                        SettingsFragment.this.confirmPassword.setText("");
                        if (tilpwconfirm != null) {
                            tilpwconfirm.setError(SettingsFragment.this.getString(R.string.settings_passwort_mismatch));
                            return;
                        }
                        return;
                    }
                    tilpwconfirm.setError(null);
                } else {
                    confirmPasswordString = "";
                }
                final String emailString = SettingsFragment.this.email.getText().toString();
                try {
                    // A new request object replaces any earlier one on every save.
                    SettingsFragment.this.request = new JSONObject();
                    JSONObject settings = new JSONObject();
                    settings.put("push_alarm", SettingsFragment.this.alarm.isChecked());
                    settings.put("push_message", SettingsFragment.this.messages.isChecked());
                    settings.put("push_statuschange", SettingsFragment.this.statuschanges.isChecked());
                    settings.put("push_message_channel", SettingsFragment.this.messengerchannel.isChecked());
                    JSONObject user = new JSONObject();
                    // An invalid email shows an error and focuses the field, and nothing is sent.
                    if (LoginActivity.isEmailValid(emailString)) {
                        user.put("email", emailString);
                        if (passwordWasChanged) {
                            user.put("new_password", passwordString);
                            // The repeat is the confirmation text, which at this point equals the
                            // password.
                            user.put("new_password_repeat", confirmPasswordString);
                        }
                        SettingsFragment.this.request.put("UserClusterRelation", settings);
                        SettingsFragment.this.request.put("User", user);
                        Activity activity = SettingsFragment.this.getActivity();
                        // Only a MainActivity host can send the request; any other host is
                        // reported to Crashlytics instead.
                        if (activity instanceof MainActivity) {
                            final MainActivity myActivity = (MainActivity) activity;
                            myActivity.snackbarMessage(SettingsFragment.this.getString(R.string.snackbar_server_pending), "", 1, true);
                            // The network call runs off the UI thread. It reads the request field
                            // when it runs, not when it was created.
                            new Thread(new Runnable() {
                                public void run() {
                                    // The access token and active ucr are added as query
                                    // parameters, and the request JSON is passed as the body
                                    // string.
                                    myActivity.actionCall("https://www.service.example/api/v2/account/update" + "?accesskey=" + SettingsFragment.this.bestandsdaten.getAccessToken() + "&ucr=" + SettingsFragment.this.bestandsdaten.activeUCR, 2, SettingsFragment.this.request.toString(), 0, MainActivity.FragmentEnum.USER_SETTINGS);
                                }
                            }).start();
                        } else if (Fabric.isInitialized()) {
                            Crashlytics.logException(new ClassCastException("Settings on Save unkown activity " + activity.getLocalClassName()));
                        }
                        return;
                    }
                    tilemail.setError(SettingsFragment.this.getString(R.string.settings_email_notvalid));
                    SettingsFragment.this.email.requestFocus();
                    return;
                } catch (JSONException | NullPointerException e) {
                    if (Fabric.isInitialized()) {
                        Crashlytics.logException(e);
                        return;
                    }
                    return;
                }
            }
        });
        ((MaterialButton) view.findViewById(R.id.settings_qualifications)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The ts parameter is the current time in whole seconds, with milliseconds divided
                // by 1000.
                WebviewFragment.newInstance("https://www.service.example/account/qualification.html", "ucr=" + SettingsFragment.this.bestandsdaten.activeUCR + "&ts=" + (System.currentTimeMillis() / 1000L), SettingsFragment.this.getString(R.string.webview_qualifications)).show(SettingsFragment.this.getFragmentManager().beginTransaction(), "DIALOG_TAG");
            }
        });
        updateView();
        return view;
    }

    /**
     * Returns early when the central user or the central cluster is missing, leaving the fields as
     * inflated.
     */
    public void updateView() {
        User centralUser = this.bestandsdaten.getCentralUser();
        Cluster cu = this.bestandsdaten.getCentralCluster();
        try {
            if (centralUser == null || cu == null) {
                Logger.log(6, TAG, centralUser == null ? "centraluser null" : "centralcluster null");
                return;
            }
            // Each checkbox is shown only when the matching access flag allows it (0 shows, 8
            // hides), then checked from the user's stored push setting.
            this.statuschanges.setVisibility(centralUser.access.status ? 0 : 8);
            if (this.statuschanges != null) {
                this.statuschanges.setChecked(centralUser.pushStatuschange);
            }
            this.alarm.setVisibility(centralUser.access.alarm ? 0 : 8);
            if (this.alarm != null) {
                this.alarm.setChecked(centralUser.pushAlarm);
            }
            this.messages.setVisibility((centralUser.access.event || centralUser.access.news) ? 0 : 8);
            if (this.messages != null) {
                this.messages.setChecked(centralUser.pushMessage);
            }
            if (this.email != null) {
                this.email.setText(centralUser.email);
            }
            // The messenger-channel box appears if the user has messageChannel access or if any of
            // the alarm, event or news field groups has messageChannel equal to 2.
            this.messengerchannel.setVisibility((centralUser.access.messageChannel || centralUser.access.alarmFields.messageChannel == 2 || centralUser.access.eventFields.messageChannel == 2 || centralUser.access.newsFields.messageChannel == 2) ? 0 : 8);
            if (this.messengerchannel != null) {
                this.messengerchannel.setChecked(centralUser.pushMessageChannel);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
}
