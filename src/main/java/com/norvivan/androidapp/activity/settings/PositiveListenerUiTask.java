/*
 * Applies one step of the account-update outcome on the handler's thread, chosen by classId, and
 * reaches the dialog through the listener.
 */
package com.norvivan.androidapp.activity.settings;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.norvivan.androidapp.R;

public final class PositiveListenerUiTask implements Runnable {
    public final int classId;
    public final AccountDialog.PositiveListener listener;
    
    public PositiveListenerUiTask(AccountDialog.PositiveListener listener, int id) {
        this.classId = id;
        this.listener = listener;
    }

    @Override
    public final void run() {
        Bundle bundle;
        switch(this.classId) {
            case 0:
                // The server answered, so the positive button is enabled again and the user can
                // submit again.
                this.listener.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                break;
            case 1:
                AccountDialog dialog2 = this.listener.accountDialog;
                // A duration of 0 is Toast.LENGTH_SHORT.
                Toast.makeText(dialog2.context, R.string.success, 0).show();
                bundle = new Bundle();
                // The alarm checkbox state is passed as a fragment result under the
                // PUSH_CHECKLIST__RQ key before the dialog is dismissed.
                bundle.putBoolean("Action", dialog2.alarm.isChecked());
                FragmentActivity activity = dialog2.getActivity();
                String protocol = "PUSH_CHECKLIST__RQ";
                activity.getSupportFragmentManager().setFragmentResult(protocol, bundle);
                this.listener.dialog.dismiss();
                break;
            case 2:
                AccountDialog dialog3 = this.listener.accountDialog;
                // Shown before each retry wait while the request is still being retried.
                Toast.makeText(dialog3.context, dialog3.getString(R.string.server_failure_retry), Toast.LENGTH_SHORT).show();
                break;
            default:
                // Any other id means both attempts failed: the button is enabled again and the
                // plain failure toast is shown.
                this.listener.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                AccountDialog dialog1 = this.listener.accountDialog;
                Toast.makeText(dialog1.context, dialog1.getString(R.string.server_failure), Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
