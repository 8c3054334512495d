/*
 * Shows a server error message in the AccountDialog, posted from the update request's worker. Ids
 * 0 and 1 set it as the error on the old-password layout and do nothing when that layout is null.
 * Any other id shows it as a long toast.
 */
package com.norvivan.androidapp.activity.settings;

import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;

public final class PositiveListenerErrorTask implements Runnable {
    public final int classId;
    public final AccountDialog.PositiveListener listener;
    public final String message;

    public PositiveListenerErrorTask(AccountDialog.PositiveListener listener, String message, int id) {
        this.classId = id;
        this.listener = listener;
        this.message = message;
    }

    @Override
    public final void run() {
        switch(this.classId) {
            case 0: {
                TextInputLayout tilpwOld = this.listener.accountDialog.tilpwOld;
                // A null layout is skipped silently, so the message is dropped rather than
                // toasted.
                if (tilpwOld != null) {
                    tilpwOld.setError((CharSequence)this.message);
                    return;
                }
                break;
            }
            case 1: {
                TextInputLayout tilpwOld = this.listener.accountDialog.tilpwOld;
                if (tilpwOld != null) {
                    tilpwOld.setError((CharSequence)this.message);
                    return;
                }
                break;
            }
            default:
                Toast.makeText(this.listener.accountDialog.context, (CharSequence)this.message, Toast.LENGTH_LONG).show();
        }
    }
}
