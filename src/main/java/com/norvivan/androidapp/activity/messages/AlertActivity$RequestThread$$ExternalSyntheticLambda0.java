/*
 * Main-thread task for AlertActivity.RequestThread. Id 0 shows the loading2 view. Any other id
 * reports a 503 through fillResponse and starts a replacement thread in retry mode.
 */
package com.norvivan.androidapp.activity.messages;

import android.view.View;

import com.norvivan.androidapp.R;

public final /* synthetic */ class AlertActivity$RequestThread$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ AlertActivity.RequestThread f$0;

    public /* synthetic */ AlertActivity$RequestThread$$ExternalSyntheticLambda0(AlertActivity.RequestThread requestThread, int i) {
        this.$r8$classId = i;
        this.f$0 = requestThread;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AlertActivity.RequestThread requestThread = this.f$0;
        switch (this.$r8$classId) {
            case 0:
                requestThread.activity.findViewById(R.id.loading2).setVisibility(View.VISIBLE);
                return;
            default:
                AlertActivity alertActivity = requestThread.activity;
                alertActivity.fillResponse(503);
                // The retry keeps the payingCustomer value and passes true as the first argument.
                AlertActivity.RequestThread retryThread = alertActivity.new RequestThread(true, requestThread.payingCustomer);
                // mRequestThread is replaced before start, so the activity's field always points
                // to the newest thread.
                alertActivity.mRequestThread = retryThread;
                retryThread.start();
                return;
        }
    }
}
