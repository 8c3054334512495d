package com.norvivan.androidapp.activity.login;

import android.content.Intent;

/**
 * Runnable for two LoginActivity endings chosen by the constructor int: 0 leaves login for
 * OnboardingActivity, and any other value only hides the progress indicator.
 */
public final class LoginActivityLambda8 implements Runnable {
    public final int actionId;
    public final LoginActivity activity;

    public LoginActivityLambda8(LoginActivity loginActivity, int i) {
        this.actionId = i;
        this.activity = loginActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.actionId;
        LoginActivity loginActivity = this.activity;
        switch (i) {
            case 0:
                Intent intent = new Intent(loginActivity.getApplicationContext(), OnboardingActivity.class);
                intent.addFlags(268468224);
                // Onboarding is started first, then keys are fetched on a PullKeysThread, then
                // this activity finishes. The thread gets the activity but uses only its
                // application context.
                loginActivity.startActivity(intent);
                new PullKeysThread(loginActivity).start();
                loginActivity.finish();
                return;
            default:
                // Message id 0 is passed with false because the progress is only being hidden.
                loginActivity.showProgress(0, false);
                return;
        }
    }
}
