package com.norvivan.androidapp.activity.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Animator listener that, when an animation ends, sets the login form's visibility to the opposite
 * of the show flag.
 */
class LoginActivityClosure extends AnimatorListenerAdapter {
    public final boolean show;
    public final LoginActivity activity;

    public LoginActivityClosure(LoginActivity loginActivity, boolean show) {
        this.show = show;
        this.activity = loginActivity;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        // 8 and 0 are View.GONE and View.VISIBLE, so show == true removes the form and show ==
        // false makes it visible.
        this.activity.mLoginFormView.setVisibility(this.show ? 8 : 0);
    }
}
