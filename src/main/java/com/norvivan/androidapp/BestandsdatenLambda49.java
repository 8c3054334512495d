/*
 * Handles the finished FCM registration token task: on failure it logs the task's exception and
 * leaves the stored token untouched, and on success it casts the result to a String and hands it
 * to setDeviceToken.
 */
package com.norvivan.androidapp;

import com.norvivan.androidapp.helper.Logger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class BestandsdatenLambda49 implements OnCompleteListener {
    public final Bestandsdaten bestandsdaten;

    public BestandsdatenLambda49(Bestandsdaten bestandsdaten) {
        this.bestandsdaten = bestandsdaten;
    }

    @Override
    public final void onComplete(Task task) {
        if (!task.isSuccessful()) {
            Logger.log("Bestandsdaten", 6, "Fetching FCM registration token failed " + task.getException());
            return;
        }
        String token = (String) task.getResult();
        Logger.log("Bestandsdaten", 3, "newToken: " + token);
        this.bestandsdaten.setDeviceToken(token);
    }
}
