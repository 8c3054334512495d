/*
 * Runs one of two UI actions chosen by kind. Kind 0 refills an AlarmDetailFragment, and any other
 * kind cancels an AlertDialog.
 */
package com.norvivan.androidapp.activity;

import androidx.appcompat.app.AlertDialog;

import com.norvivan.androidapp.activity.messages.AlarmDetailFragment;


public final class DialogRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DialogRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // target must have the type its kind expects, or the cast throws ClassCastException.
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                ((AlarmDetailFragment) target).fill();
                return;
            default:
                ((AlertDialog) target).cancel();
                return;
        }
    }
}
