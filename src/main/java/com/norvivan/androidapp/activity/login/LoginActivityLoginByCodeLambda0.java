package com.norvivan.androidapp.activity.login;

import com.norvivan.androidapp.helper.Logger;

/**
 * Runnable for the LoginActivity.LoginByCode outcome: the one-argument constructor sets id 0,
 * which starts a PullThread, and the two-argument one sets id 1, which reports an error.
 */
public final class LoginActivityLoginByCodeLambda0 implements Runnable {
    /**
     * Fixed by whichever constructor was used, never passed in directly.
     */
    public final int actionId;
    public final LoginActivity.LoginByCode loginByCode;

    public LoginActivityLoginByCodeLambda0(LoginActivity.LoginByCode loginByCode) {
        this.actionId = 0;
        this.loginByCode = loginByCode;
    }

    // The text only selects the error variant; it is not kept.
    public LoginActivityLoginByCodeLambda0(LoginActivity.LoginByCode loginByCode, CharSequence text) {
        this.actionId = 1;
        this.loginByCode = loginByCode;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.actionId) {
            case 0:
                this.loginByCode.loginActivity.new PullThread().start();
                return;
            default:
                // The progress indicator is hidden before logging, so the screen is usable again;
                // level 6 is the value these classes pass when logging errors.
                this.loginByCode.loginActivity.showProgress(0, false);
                Logger.log("LoginActivity", 6, "serverlayout null in lbc error");
                return;
        }
    }
}
