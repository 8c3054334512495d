/*
 * Runnable that shows the login progress message and then starts one of two login paths using the
 * password held by the given LoginActivity.Autoconfig. The int passed to the constructor picks the
 * path: 0 submits a LoginActivity.LoginByCode to the activity's executor, and any other value
 * starts a LoginActivity.UserLoginTask.
 */
package com.norvivan.androidapp.activity.login;

import com.norvivan.androidapp.R;

public final class LoginActivityAutoconfigLambda0 implements Runnable {
    /**
     * Chooses the branch in run(); only 0 is special-cased, and every other value falls to the
     * default branch.
     */
    public final int actionId;
    public final LoginActivity.Autoconfig autoconfig;

    public LoginActivityAutoconfigLambda0(LoginActivity.Autoconfig autoconfig, int i) {
        this.actionId = i;
        this.autoconfig = autoconfig;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.actionId) {
            case 0: {
                LoginActivity.Autoconfig config = this.autoconfig;
                LoginActivity loginActivity = config.loginActivity;
                int messageId = R.string.login_progress_login;
                // The progress indicator is raised before the login work is handed off, so it is
                // already up while that work runs.
                loginActivity.showProgress(messageId, true);
                config.loginActivity.executor.execute(config.loginActivity.new LoginByCode(loginActivity, config.password, true));
                return;
            }
            default: {
                LoginActivity.Autoconfig config = this.autoconfig;
                LoginActivity loginActivity = config.loginActivity;
                int messageId = R.string.login_progress_login;
                loginActivity.showProgress(messageId, true);
                // Here null fills the first argument, so only the stored password is carried into
                // the task.
                config.loginActivity.new UserLoginTask((String) null, config.password).execute((Void) null);
                return;
            }
        }
    }
}
