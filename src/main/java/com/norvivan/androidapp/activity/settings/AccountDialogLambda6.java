/*
 * Shared dialog-button handler whose action is picked by classId. Id 0 only logs, id 2 does
 * nothing, and id 3 cancels the dialog. Every other id, including any value outside 0 to 8,
 * dismisses it.
 */
package com.norvivan.androidapp.activity.settings;

import android.content.DialogInterface;

import com.norvivan.androidapp.activity.status.GeofenceActivity;
import com.norvivan.androidapp.helper.Logger;
import com.google.android.gms.maps.GoogleMap;

public final class AccountDialogLambda6 implements DialogInterface.OnClickListener {
    public final int classId;

    public AccountDialogLambda6(int id) {
        this.classId = id;
    }

    private final void onClickLogout(DialogInterface dialog, int which) {
    }

    @Override
    public final void onClick(DialogInterface dialog, int indx) {
        switch(this.classId) {
            case 0: {
                Logger.log("AccountDialog", 3, "original positive");
                break;
            }
            case 1: {
                dialog.dismiss();
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                // cancel rather than dismiss, so a cancel listener set on the dialog also runs.
                dialog.cancel();
                break;
            }
            case 4: {
                dialog.dismiss();
                break;
            }
            case 5: {
                dialog.dismiss();
                break;
            }
            case 6: {
                GoogleMap googleMap = GeofenceActivity.googleMap;
                dialog.dismiss();
                break;
            }
            case 7: {
                dialog.dismiss();
                break;
            }
            case 8: {
                dialog.dismiss();
                break;
            }
            // Any id not listed, negative ones included, falls back to dismissing.
            default:
                dialog.dismiss();

        }

    }
}
