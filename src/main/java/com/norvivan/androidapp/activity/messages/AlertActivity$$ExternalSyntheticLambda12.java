/*
 * Deferred task for AlertActivity chosen by $r8$classId: a delayed hide, a service call, or an
 * immediate hide. Case 0 is the only one that blocks; it ends by posting an id-2 instance to the
 * main looper, which runs the default branch.
 */
package com.norvivan.androidapp.activity.messages;

import android.os.Handler;
import android.os.Looper;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.service.ServiceHandler;

public final /* synthetic */ class AlertActivity$$ExternalSyntheticLambda12 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ AlertActivity f$0;

    public /* synthetic */ AlertActivity$$ExternalSyntheticLambda12(AlertActivity alertActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = alertActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AlertActivity alertActivity = this.f$0;
        switch (this.$r8$classId) {
            case 0: {
                try {
                    // Blocks the running thread for 15 s, so case 0 has to run off the main
                    // thread. An interrupt is logged and the hide is posted early.
                    Thread.sleep(15000L);
                } catch (InterruptedException e) {
                    Logger.log("AlertActivity", 6, "sleeper " + e);
                }
                // Posting to the main looper makes hideDialog run on the main thread.
                new Handler(Looper.getMainLooper()).post(new AlertActivity$$ExternalSyntheticLambda12(alertActivity, 2));
                return;
            }
            case 1: {
                // Bestandsdaten is fetched at run time here, whereas the other runner captures it
                // when built.
                Bestandsdaten instance = Bestandsdaten.getInstance(alertActivity.getBaseContext(), false);
                new ServiceHandler(alertActivity.getBaseContext()).makeServiceCall(2, alertActivity.readActionUrl(instance));
                return;
            }
            default: {
                alertActivity.hideDialog();
                return;
            }
        }
    }
}
