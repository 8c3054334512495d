package com.norvivan.androidapp.activity.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Animator listener that, when an animation ends, makes the progress view visible if show is true
 * and removes it otherwise.
 */
class LoginActivityClosure2 extends AnimatorListenerAdapter {
    public final boolean show;
    public final LoginActivity activity;

    public LoginActivityClosure2(LoginActivity loginActivity, boolean show) {
        this.show = show;
        this.activity = loginActivity;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        // 0 is View.VISIBLE and 8 is View.GONE, the reverse of the login form's listener.
        this.activity.mProgressView.setVisibility(this.show ? 0 : 8);
    }
}
