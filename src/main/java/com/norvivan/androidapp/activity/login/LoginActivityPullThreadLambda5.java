/*
 * Handles the confirm click of a change-password dialog by checking its three fields and, when
 * they pass, sending the change on a background thread. The checks run in a fixed order: old, new
 * and repeated password must be non-empty, then the new one must meet the optional Security length
 * and pattern rules, then both new entries must be equal. A failed check puts an error on the
 * matching layout and returns with the dialog still open. On success a PasswordUpdateRunnable is
 * started and the activity moves on at once, without waiting for the server's reply.
 */
package com.norvivan.androidapp.activity.login;

import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Security;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.sentry.Sentry;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginActivityPullThreadLambda5 implements View.OnClickListener {
  /**
   * Source of the owning activity, used for strings and for launching the next screen, and handed
   * on to the runnable.
   */
  public final LoginActivity.PullThread thread;

  public final TextInputEditText newPassword;

  public final AlertDialog dialog;

  public final Bestandsdaten bestandsdaten;

  public final TextInputEditText oldPassword;

  public final TextInputLayout oldPasswordLayout;

  public final TextInputLayout newPasswordLayout;

  public final TextInputEditText repeatPassword;

  public final TextInputLayout repeatPasswordLayout;

  public final Security security;

  public final SharedPreferences preferences;

  public LoginActivityPullThreadLambda5(
      LoginActivity.PullThread thread,
      TextInputEditText newPassword,
      AlertDialog dialog,
      Bestandsdaten bestandsdaten,
      TextInputEditText oldPassword,
      TextInputLayout oldPasswordLayout,
      TextInputLayout newPasswordLayout,
      TextInputEditText repeatPassword,
      TextInputLayout repeatPasswordLayout,
      Security security,
      SharedPreferences preferences) {
    this.thread = thread;
    this.newPassword = newPassword;
    this.dialog = dialog;
    this.bestandsdaten = bestandsdaten;
    this.oldPassword = oldPassword;
    this.oldPasswordLayout = oldPasswordLayout;
    this.newPasswordLayout = newPasswordLayout;
    this.repeatPassword = repeatPassword;
    this.repeatPasswordLayout = repeatPasswordLayout;
    this.security = security;
    this.preferences = preferences;
  }

  @Override
  public void onClick(View view2) {
    LoginActivity activity = thread.activity;

    // Without the new-password view nothing can be checked, so the dialog is closed and the next
    // screen launched with no update sent.
    if (newPassword == null) {
      Logger.log(LoginActivity.class.getSimpleName(), Log.ERROR, "dialog null on Positive");
      dialog.dismiss();
      activity.launchActivity(bestandsdaten);
      return;
    }
    // Only the first empty field gets focus and an error; the user fixes that one and presses
    // again to reach the next check.
    if (oldPassword.getText() == null || oldPassword.getText().length() == 0) {
      oldPassword.requestFocus();
      if (oldPasswordLayout != null) {
        oldPasswordLayout.setError(
            activity.getString(R.string.settings_passwort_old_missing));
      }
      return;
    }
    if (newPassword.getText() == null || newPassword.getText().length() == 0) {
      newPassword.requestFocus();
      if (newPasswordLayout != null) {
        newPasswordLayout.setError(activity.getString(R.string.error_field_required));
      }
      return;
    }
    if (repeatPassword.getText() == null || repeatPassword.getText().length() == 0) {
      repeatPassword.requestFocus();
      if (repeatPasswordLayout != null) {
        repeatPasswordLayout.setError(activity.getString(R.string.error_field_required));
      }
      return;
    }
    if (security != null) {
      // check the security of previous entered password
      String regexMsg = security.regexMsg;
      String regex = security.regex;
      int pwLength = security.pwLength;

      // A pwLength of zero or less turns the length check off; for example, 5 characters against a
      // minimum of 8 shows the message formatted with 5 and 8 and stops.
      if (pwLength > 0) {
        int length = newPassword.getText().length();
        if (length < pwLength) { // alert under min-length
          String response = activity.getString(R.string.settings_security_pw_length,
              length,
              pwLength);

          newPasswordLayout.setError(response);
          return;
        } else {
          newPasswordLayout.setError(null);
        }
      }
      // String.matches needs the whole text to fit the pattern, not just a part of it; an empty
      // pattern skips this check.
      if (!regex.isEmpty()) {
        if (!newPassword.getText().toString().matches(regex)) {
          Logger.log(
              LoginActivity.class.getSimpleName(), Log.DEBUG, "setting " + regexMsg);

          newPasswordLayout.setError(regexMsg);
          return;
        } else {
          newPasswordLayout.setError(null);
        }
      }
    }

    String sOldPassword = oldPassword.getText().toString();
    String sNewPassword;
    String sNewPasswordRepeat;
    if (newPassword.getText().length() > 0) {
      sNewPassword = newPassword.getText().toString();
      sNewPasswordRepeat = repeatPassword.getText().toString();
      // On a mismatch both new-password fields are cleared and focus returns to the first, so the
      // user types the pair again.
      if (!sNewPasswordRepeat.equals(sNewPassword)) {
        newPassword.setText("");
        newPassword.requestFocus();
        repeatPassword.setText("");
        if (repeatPasswordLayout != null) {
          repeatPasswordLayout.setError(
              activity.getString(R.string.settings_passwort_mismatch));
        }
      } else {
        repeatPasswordLayout.setError(null);
        try {
          // The body nests the three values under a User key, with the repeat entry equal to the
          // new password at this point.
          JSONObject actionCall = new JSONObject();
          JSONObject userObject = new JSONObject();
          userObject.put("old_password", sOldPassword);
          userObject.put("new_password", sNewPassword);
          userObject.put("new_password_repeat", sNewPasswordRepeat);
          actionCall.put("User", userObject);
          Runnable accountRunnable =
              new PasswordUpdateRunnable(thread, actionCall, bestandsdaten, preferences);
          // A separate thread keeps the network call off the UI thread; its outcome is never
          // reported back here.
          Thread cThread = new Thread(accountRunnable);
          cThread.start();
        } catch (JSONException | NullPointerException e) {
          Sentry.captureException(e);
        }
        // Runs even if building the request failed, so the user leaves the dialog either way.
        activity.launchActivity(bestandsdaten);
        try {
          dialog.dismiss();
        } catch (Exception e) {
          Sentry.captureException(e);
        }
      }
    }
  }
}
