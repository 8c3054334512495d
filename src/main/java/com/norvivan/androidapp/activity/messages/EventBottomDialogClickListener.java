/*
 * Acts on a click in an event's bottom dialog, choosing one of four actions by the kind fixed at
 * construction. Every branch uses the owning EventDetailFragment's current message id and ends by
 * dismissing the dialog. Kind 0 and the default both call showDialog, passing true and false
 * respectively. Kind 1 may start a background thread and then navigates back. Kind 2 opens a
 * reminder dialog.
 */
package com.norvivan.androidapp.activity.messages;

import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.helper.Logger;

public final class EventBottomDialogClickListener implements View.OnClickListener {

    /**
     * Selects the action taken on a click.
     */
    public final int kind;
    public final EventDetailFragment.EventBottomDialog dialog;
    public final EventDetailFragment fragment;

    /**
     * Kind is not checked, so any value other than 0, 1 or 2 runs the default branch.
     */
    public EventBottomDialogClickListener(EventDetailFragment.EventBottomDialog dialog,
                                   EventDetailFragment fragment, int kind) {
        this.kind = kind;
        this.dialog = dialog;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0 -> {
                fragment.showDialog(fragment.mMsgID, true);
                dialog.dismiss();
            }
            case 1 -> {
                FragmentActivity activity = fragment.getActivity();
                // If the host is null or not a MainActivity, no thread is started, but the dialog
                // is still dismissed and back is still pressed.
                if (activity instanceof MainActivity mainActivity) {
                    Logger.log("EventDetailFragment", Log.DEBUG, "archive event: " + fragment.mMsgID);
                    new Thread(new MessageDetailFragment$$ExternalSyntheticLambda15(mainActivity, fragment, 2)).start();
                }
                dialog.dismiss();
                // Back navigation does not wait for the thread started above; requireActivity
                // throws IllegalStateException if the fragment has no activity at this point.
                fragment.requireActivity().getOnBackPressedDispatcher().onBackPressed();

            }
            case 2 -> {
                int alarmID = fragment.mMsgID;
                FragmentManager supfm = fragment.getSupFragmentManager();
                if (supfm != null) {
                    FragmentTransaction trans = supfm.beginTransaction();
                    // Removing any earlier EDIT_TAG fragment in the same transaction leaves at
                    // most one reminder dialog, and the back stack entry lets back close it; a
                    // null manager shows nothing.
                    Fragment prev = supfm.findFragmentByTag("EDIT_TAG");
                    if (prev != null) {
                        trans.remove(prev);
                    }
                    trans.addToBackStack(null);
                    EventReminderFragment newFragment =
                            EventReminderFragment.newInstance(alarmID, fragment.mUcr);
                    newFragment.show(trans, "EDIT_TAG");
                }
                dialog.dismiss();
            }
            default -> {
                fragment.showDialog(fragment.mMsgID, false);
                dialog.dismiss();
            }
        }
    }

}
