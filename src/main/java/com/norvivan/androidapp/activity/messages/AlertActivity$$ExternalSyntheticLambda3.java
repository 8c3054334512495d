/*
 * Click handler for the two confirm-style buttons of AlertActivity. Both buttons confirm the alert
 * through MessagingService, hide the dialog, and start at most one background read call per
 * readRequest flag, then mark the item read. They differ in whether a positive alarm id is
 * required and in the order of hiding and confirming.
 */
package com.norvivan.androidapp.activity.messages;

import android.view.View;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.ANEItem;
import com.norvivan.androidapp.service.MessagingService;

public final /* synthetic */ class AlertActivity$$ExternalSyntheticLambda3 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ AlertActivity f$0;
    public final /* synthetic */ Bestandsdaten f$1;

    public /* synthetic */ AlertActivity$$ExternalSyntheticLambda3(AlertActivity alertActivity, Bestandsdaten bestandsdaten, int i) {
        this.$r8$classId = i;
        this.f$0 = alertActivity;
        this.f$1 = bestandsdaten;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Bestandsdaten bestandsdaten = this.f$1;
        AlertActivity alertActivity = this.f$0;
        switch (this.$r8$classId) {
            case 0:
                // With no positive alarm id, or when a read call has already started, only an
                // error (level 6) is logged. The confirmation and hide below still run.
                if (alertActivity.mAlarmID <= 0 || alertActivity.readRequest) {
                    Logger.log("AlertActivity", 6, "no mALarmid, no read... PushTest?");
                } else {
                    // The flag is set before the thread starts, so a second click on either button
                    // skips the call.
                    alertActivity.readRequest = true;
                    new Thread(new AlertActivity$$ExternalSyntheticLambda14(alertActivity, bestandsdaten, 0)).start();
                    ANEItem alarmItem = alertActivity.mAlarmitem;
                    if (alarmItem != null) {
                        // Only the in-memory item is updated; it does not wait for the call's
                        // result.
                        alarmItem.unread = false;
                    }
                }
                MessagingService.confirmAlert(alertActivity.getBaseContext(), alertActivity.extras, alertActivity.mUCR);
                alertActivity.hideDialog();
                return;
            default:
                // This branch hides before confirming and does not check mAlarmID, so the read
                // call is started even when the id is 0.
                alertActivity.hideDialog();
                MessagingService.confirmAlert(alertActivity.getBaseContext(), alertActivity.extras, alertActivity.mUCR);
                if (!alertActivity.readRequest) {
                    alertActivity.readRequest = true;
                    new Thread(new AlertActivity$$ExternalSyntheticLambda14(alertActivity, bestandsdaten, 1)).start();
                    ANEItem alarmItem = alertActivity.mAlarmitem;
                    if (alarmItem != null) {
                        alarmItem.unread = false;
                    }
                    return;
                }
                return;
        }
    }
}
