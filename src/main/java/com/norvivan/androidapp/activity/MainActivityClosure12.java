/*
 * Snackbar callback that logs debug entries when the bar is shown and when it is dismissed, the
 * same steps as MainActivityClosure11 but under the "MainActivity" tag.
 */
package com.norvivan.androidapp.activity;

import android.util.Log;

import com.norvivan.androidapp.helper.Logger;
import com.google.android.material.snackbar.Snackbar;

class MainActivityClosure12 extends Snackbar.Callback {
    @Override
    public void onDismissed(Snackbar transientBottomBar, int event) {
        // The event code is ignored, so a timeout, a swipe or an action all log the same line.
        onDismissed();
    }

    @Override
    public void onShown(Snackbar transientBottomBar) {
        Logger.log("MainActivity", Log.DEBUG, "onCalled");
        transientBottomBar.getView().getHeight();
    }

    public void onDismissed() {
        Logger.log("MainActivity", Log.DEBUG, "onDismissed");
    }
}
