/*
 * Snackbar callback that only writes debug log entries under the "snackbar" tag, one when the bar
 * is shown and one when it is dismissed.
 */
package com.norvivan.androidapp.activity;

import android.util.Log;

import com.norvivan.androidapp.helper.Logger;
import com.google.android.material.snackbar.Snackbar;

class MainActivityClosure11 extends Snackbar.Callback {
    @Override
    public void onDismissed(Snackbar transientBottomBar, int event) {
        // The event code is dropped, so every dismiss reason logs the same line.
        onDismissed();
    }

    @Override
    public void onShown(Snackbar transientBottomBar) {
        Logger.log("snackbar", Log.DEBUG, "snackbar onCalled");
        transientBottomBar.getView().getHeight();
    }

    /**
     * Can also be called directly, without a Snackbar, to write the same dismiss entry as the
     * framework callback.
     */
    public void onDismissed() {
        Logger.log("snackbar", Log.DEBUG, "snackbar onDismissed");
    }
}
