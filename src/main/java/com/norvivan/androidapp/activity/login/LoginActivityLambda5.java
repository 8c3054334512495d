/*
 * One click listener serving several login screen buttons plus a barcode scanner cancel button,
 * chosen by the int given to the constructor. Ids 0 to 4 cast the held activity to LoginActivity:
 * a saved-login sign-in, two browser links, a plain login attempt and a security provider update.
 * Any other id casts it to BarcodeScannerActivity and closes it as cancelled. The activity passed
 * in must therefore match the id, or the cast throws ClassCastException.
 */
package com.norvivan.androidapp.activity.login;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.elements.KnownLoginButton;
import com.norvivan.androidapp.helper.NetworkUtility;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import io.sentry.Sentry;

public final class LoginActivityLambda5 implements View.OnClickListener {
    public final int actionId;
    /**
     * Held as FragmentActivity because the default branch needs a BarcodeScannerActivity rather
     * than a LoginActivity.
     */
    public final FragmentActivity activity;

    public LoginActivityLambda5(FragmentActivity fragmentActivity, int i) {
        this.actionId = i;
        this.activity = fragmentActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.actionId) {
            case 0: {
                LoginActivity loginActivity = (LoginActivity) this.activity;
                // Without a network only a long toast (length 1 is Toast.LENGTH_LONG) is shown and
                // no task starts.
                if (!NetworkUtility.isNetworkAvailable(loginActivity)) {
                    Toast.makeText(loginActivity, R.string.no_network_message, 1).show();
                    return;
                } else if (!loginActivity.mAuthTask) {
                    // Id 0 must only be attached to KnownLoginButton views, since the credentials
                    // are read straight from the clicked view.
                    KnownLoginButton knownLoginButton = (KnownLoginButton) view;
                    // The flag is set before the task is created so a quick second click already
                    // sees it.
                    loginActivity.mAuthTask = true;
                    loginActivity.new KnownLoginTask(knownLoginButton.username, knownLoginButton.password).execute((Void) null);
                    return;
                } else {
                    return;
                }
            }
            case 1: {
                LoginActivity loginActivity = (LoginActivity) this.activity;
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse("https://app.alarmservice.example/passwort-zur%C3%BCcksetzen.html"));
                try {
                    loginActivity.startActivity(intent);
                    return;
                } catch (ActivityNotFoundException e) {
                    Sentry.captureException(e);
                    Toast.makeText(loginActivity, R.string.login_password_recovery_fail, 1).show();
                    return;
                }
            }
            case 2: {
                LoginActivity loginActivity = (LoginActivity) this.activity;
                try {
                    loginActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://www.alarmservice.example/registrierung/kostenlose-version.html")));
                    return;
                } catch (ActivityNotFoundException e) {
                    Sentry.captureException(e);
                    // This branch reuses the password recovery failure message for its own
                    // failure.
                    Toast.makeText(loginActivity, R.string.login_password_recovery_fail, 1).show();
                    return;
                }
            }
            case 3: {
                LoginActivity loginActivity = (LoginActivity) this.activity;
                loginActivity.attemptLogin();
                return;
            }
            case 4: {
                LoginActivity loginActivity = (LoginActivity) this.activity;
                // The clicked view is removed (8 is View.GONE) before the install is attempted, so
                // it cannot be pressed again.
                view.setVisibility(8);
                try {
                    // installIfNeeded blocks until it finishes or throws, and only reaching the
                    // line after the try shows the success toast.
                    ProviderInstaller.installIfNeeded(loginActivity);
                } catch (GooglePlayServicesNotAvailableException unused) {
                    Toast.makeText(loginActivity, R.string.login_ssl_provider_googleplay, 1).show();
                    return;
                } catch (GooglePlayServicesRepairableException e) {
                    GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.zab;
                    int errorCode = e.zza;
                    Intent errorResolutionIntent = googleApiAvailability.getErrorResolutionIntent(errorCode, loginActivity, "n");
                    PendingIntent pendingIntent = errorResolutionIntent == null ? null : PendingIntent.getActivity(loginActivity, 0, errorResolutionIntent, 201326592);
                    googleApiAvailability.zac(loginActivity, new ConnectionResult(errorCode, pendingIntent, null));
                    return;
                }
                // Length 0 is Toast.LENGTH_SHORT, shorter than the failure toasts.
                Toast.makeText(loginActivity, R.string.login_ssl_provider_success, 0).show();
                return;
            }
            default: {
                BarcodeScannerActivity barcodeScannerActivity = (BarcodeScannerActivity) this.activity;
                // An empty intent and result 0 (Activity.RESULT_CANCELED) tell the caller that
                // nothing was scanned.
                barcodeScannerActivity.setIntent(new Intent());
                barcodeScannerActivity.setResult(0);
                barcodeScannerActivity.finish();
                return;
            }
        }
    }
}
