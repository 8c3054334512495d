/*
 * Handles the positive button of the push-setup dialogs by dismissing the dialog and calling the
 * fragment's activateFCMClicked with the view, checkbox and button given at construction. Ids 0, 1
 * and any other value all run these same two steps, so classId does not change the behaviour.
 */
package com.norvivan.androidapp.activity.settings;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

public final class PushFragmentDialogAcceptListener implements DialogInterface.OnClickListener {
    public final PushFragment fragment;
    public final View view;
    public final CheckBox box;
    public final Button button;
    public final int classId;

    public PushFragmentDialogAcceptListener(PushFragment fragment, View view, CheckBox box, Button button, int classId) {
        this.classId = classId;
        this.fragment = fragment;
        this.view = view;
        this.box = box;
        this.button = button;
    }

    @Override public final void onClick(DialogInterface d, int i) {
        switch (this.classId) {
        case 0:

            // The dialog is dismissed before activateFCMClicked runs, so it is already closing
            // whatever that call then shows.
            d.dismiss();
            fragment.activateFCMClicked(view, box, button);

        break;
        case 1:

            d.dismiss();
            fragment.activateFCMClicked(view, box, button);

        break;
        default:

            d.dismiss();
            fragment.activateFCMClicked(view, box, button);

        break;
        }
    }
}
