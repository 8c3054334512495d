/*
 * Click handler for AlertActivity's buttons, with seven ids mapped onto three behaviours. Ids 0, 4
 * and 5 hide, confirm and open alertActivity.intent. Ids 1 and the default show the map. Ids 2 and
 * 3 only hide the dialog.
 */
package com.norvivan.androidapp.activity.messages;

import android.view.View;

import com.norvivan.androidapp.service.MessagingService;

public final /* synthetic */ class AlertActivity$$ExternalSyntheticLambda4 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ AlertActivity f$0;

    public /* synthetic */ AlertActivity$$ExternalSyntheticLambda4(AlertActivity alertActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = alertActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        AlertActivity alertActivity = this.f$0;
        switch (this.$r8$classId) {
            case 0: {
                alertActivity.hideDialog();
                // The application context is used for the confirmation.
                MessagingService.confirmAlert(alertActivity.getApplicationContext(), alertActivity.extras, alertActivity.mUCR);
                // The clicked view's context starts the activity, after the dialog has already
                // been hidden.
                view.getContext().startActivity(alertActivity.intent);
                return;
            }
            case 1: {
                alertActivity.showMap();
                return;
            }
            case 2: {
                alertActivity.hideDialog();
                return;
            }
            case 3: {
                alertActivity.hideDialog();
                return;
            }
            case 4: {
                alertActivity.hideDialog();
                MessagingService.confirmAlert(alertActivity.getApplicationContext(), alertActivity.extras, alertActivity.mUCR);
                view.getContext().startActivity(alertActivity.intent);
                return;
            }
            case 5: {
                alertActivity.hideDialog();
                MessagingService.confirmAlert(alertActivity.getApplicationContext(), alertActivity.extras, alertActivity.mUCR);
                view.getContext().startActivity(alertActivity.intent);
                return;
            }
            default: {
                alertActivity.showMap();
                return;
            }
        }
    }
}
