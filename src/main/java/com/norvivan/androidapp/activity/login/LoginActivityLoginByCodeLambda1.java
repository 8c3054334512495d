package com.norvivan.androidapp.activity.login;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;

/**
 * Runnable that hides the progress indicator and asks the user to confirm a QR-code login. Its
 * dialog message is formatted from the user name, a user detail and the server URL. One listener
 * built around the LoginByCode handles both the sign-in and the cancel button.
 */
public final class LoginActivityLoginByCodeLambda1 implements Runnable {
    public final LoginActivity.LoginByCode loginByCode;
    public final String userName;
    public final String userDetail;

    public LoginActivityLoginByCodeLambda1(LoginActivity.LoginByCode loginByCode, String userName, String userDetail) {
        this.loginByCode = loginByCode;
        this.userName = userName;
        this.userDetail = userDetail;
    }

    @Override // java.lang.Runnable
    public final void run() {
        LoginActivity.LoginByCode code = this.loginByCode;
        LoginActivity loginActivity = code.loginActivity;
        loginActivity.showProgress(0, false);
        // The same listener instance handles both buttons.
        BarcodeScannerActivityLambda1 listener = new BarcodeScannerActivityLambda1(3, code);
        AlertDialog.Builder builder = new AlertDialog.Builder(loginActivity, R.style.DiveraAlertDialogTheme);
        Context context = code.mContext;
        int messageId = R.string.qr_confirm_user;
        Object[] formatArgs = new Object[3];
        formatArgs[0] = this.userName;
        formatArgs[1] = this.userDetail;
        Bestandsdaten bestandsdaten = code.bestandsdaten;
        // Resolved in three steps: an empty string when there is no Bestandsdaten, the cached
        // serverURL when it is non-empty, otherwise the value stored under server_url.
        String serverUrl;
        if (bestandsdaten != null) {
            String currentUrl = bestandsdaten.serverURL;
            if (currentUrl == null || currentUrl.isEmpty()) {
                // fall back to the stored server address
                SharedPreferences sharedPreferences = bestandsdaten.mContext.getSharedPreferences("DIVERA_LOCALSETTINGS", 0);
                // Stays null unless a non-empty stored value is found, so an empty stored string
                // also yields null here, not "".
                serverUrl = null;
                String storedUrl = sharedPreferences.getString("server_url", null);
                if (storedUrl == null || storedUrl.isEmpty()) {
                    // The log text tells apart a missing key from a stored empty string.
                    Logger.log("Bestandsdaten", 6, storedUrl == null ? "getSERVERurl() still null " : "getSERVERurl() still empty");
                } else {
                    // A usable stored value is written back to serverURL, so later lookups take
                    // the direct branch.
                    bestandsdaten.serverURL = storedUrl;
                    serverUrl = bestandsdaten.serverURL;
                }
            } else {
                serverUrl = bestandsdaten.serverURL;
            }
        } else {
            serverUrl = "";
        }
        formatArgs[2] = serverUrl;
        // The three arguments fill R.string.qr_confirm_user in the order user name, user detail,
        // server URL.
        builder.setMessage(context.getString(messageId, formatArgs));
        builder.setPositiveButton(R.string.action_sign_in, listener);
        builder.setNegativeButton(R.string.cancel, listener);
        builder.show();
    }
}
