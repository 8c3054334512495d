/*
 * Runner that sends one service call of type 2 to the URL from AlertActivity.readActionUrl, using
 * the Bestandsdaten captured at construction. It is started on its own thread by the button
 * handlers in AlertActivity$$ExternalSyntheticLambda3.
 */
package com.norvivan.androidapp.activity.messages;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.service.ServiceHandler;

public final /* synthetic */ class AlertActivity$$ExternalSyntheticLambda14 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ AlertActivity f$0;
    public final /* synthetic */ Bestandsdaten f$1;

    public /* synthetic */ AlertActivity$$ExternalSyntheticLambda14(AlertActivity alertActivity, Bestandsdaten bestandsdaten, int i) {
        this.$r8$classId = i;
        this.f$0 = alertActivity;
        this.f$1 = bestandsdaten;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Bestandsdaten bestandsdaten = this.f$1;
        AlertActivity alertActivity = this.f$0;
        // Both ids do the same thing. Id 0 comes from that handler's first branch and id 1 from
        // its default branch.
        switch (this.$r8$classId) {
            case 0: {
                new ServiceHandler(alertActivity.getBaseContext()).makeServiceCall(2, alertActivity.readActionUrl(bestandsdaten));
                return;
            }
            default: {
                new ServiceHandler(alertActivity.getBaseContext()).makeServiceCall(2, alertActivity.readActionUrl(bestandsdaten));
                return;
            }
        }
    }
}
