/*
 * Main-thread task that passes a status code from a Pair to AlertActivity.fillResponse.
 * pair.second must be an Integer because it is cast directly.
 */
package com.norvivan.androidapp.activity.messages;

import android.util.Pair;

public final /* synthetic */ class AlertActivity$RequestThread$$ExternalSyntheticLambda1 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ AlertActivity.RequestThread f$0;
    public final /* synthetic */ Pair f$1;

    public /* synthetic */ AlertActivity$RequestThread$$ExternalSyntheticLambda1(AlertActivity.RequestThread requestThread, Pair pair, int i) {
        this.$r8$classId = i;
        this.f$0 = requestThread;
        this.f$1 = pair;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Pair pair = this.f$1;
        AlertActivity.RequestThread requestThread = this.f$0;
        switch (this.$r8$classId) {
            case 0:
                AlertActivity alertActivity = requestThread.activity;
                // Under id 0, a true result from fillResponse starts a new RequestThread with the
                // first argument true and the same payingCustomer, and stores it in
                // mRequestThread.
                if (alertActivity.fillResponse((Integer) pair.second)) {
                    AlertActivity.RequestThread retryThread = alertActivity.new RequestThread(true, requestThread.payingCustomer);
                    alertActivity.mRequestThread = retryThread;
                    retryThread.start();
                    return;
                }
                return;
            default:
                // Other ids ignore fillResponse's result, so no retry follows.
                requestThread.activity.fillResponse((Integer) pair.second);
                return;
        }
    }
}
