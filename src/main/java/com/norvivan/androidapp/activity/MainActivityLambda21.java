/*
 * Shows one message twice from a Runnable: as a MainActivity snackbar and as a long Toast. Every
 * kind (0 through 3 and the default) runs the same two calls, so kind does not change the result.
 * The same text is passed unchanged to both calls.
 */
package com.norvivan.androidapp.activity;

import android.widget.Toast;

import com.norvivan.androidapp.Bestandsdaten;

public final class MainActivityLambda21 implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String message;

    public MainActivityLambda21(MainActivity activity, String message, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        String message = this.message;
        MainActivity mainActivity = this.activity;
        // Each branch reads MainActivity.bestandsdaten into a local that is never used afterwards.
        // Only the snackbar and toast calls have a visible effect.
        switch (kind) {
            case 0:
                Bestandsdaten bestandsdaten = MainActivity.bestandsdaten;
                mainActivity.snackbarMessage(2, message, true);
                // The duration argument 1 is Toast.LENGTH_LONG. The toast appears after the
                // snackbar request, so both show the text at the same time.
                Toast.makeText(mainActivity, message, 1).show();
                return;
            case 1:
                Bestandsdaten bestandsdaten2 = MainActivity.bestandsdaten;
                mainActivity.snackbarMessage(2, message, true);
                Toast.makeText(mainActivity, message, 1).show();
                return;
            case 2:
                Bestandsdaten bestandsdaten3 = MainActivity.bestandsdaten;
                mainActivity.snackbarMessage(2, message, true);
                Toast.makeText(mainActivity, message, 1).show();
                return;
            case 3:
                Bestandsdaten bestandsdaten4 = MainActivity.bestandsdaten;
                mainActivity.snackbarMessage(2, message, true);
                Toast.makeText(mainActivity, message, 1).show();
                return;
            default:
                Bestandsdaten bestandsdaten5 = MainActivity.bestandsdaten;
                mainActivity.snackbarMessage(2, message, true);
                Toast.makeText(mainActivity, message, 1).show();
                return;
        }
    }
}
