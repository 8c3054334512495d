/*
 * Handles taps on the entries of the alarm detail bottom dialog, with one listener per entry
 * chosen by the classId given at construction. Ids 0 and 2 both call showDialog on the fragment
 * for the current alarm and differ only in the boolean flag. Id 1 archives the alarm on a
 * background thread and then presses back, and every other id opens an AlarmReportFragment dialog.
 * Each branch dismisses the bottom dialog after acting, so it does not stay open over what it
 * launched.
 */
package com.norvivan.androidapp.activity.messages;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.helper.Logger;

public final class AlarmBottomDialogClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; any value other than 0, 1 and 2 falls to the report dialog.
     */
    private final int classId;
    private final AlarmDetailFragment fragment;
    private final AlarmDetailFragment.AlarmBottomDialog dialog;

    public AlarmBottomDialogClickListener(AlarmDetailFragment.AlarmBottomDialog bottomDialog, AlarmDetailFragment alarmDetailFragment, int classId) {
        this.classId = classId;
        this.dialog = bottomDialog;
        this.fragment = alarmDetailFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (classId) {
            case 0:
                AlarmDetailFragment f = fragment;
                f.showDialog(f.mAlarmID, true);
                dialog.dismiss();
                break;
            case 1:
                FragmentActivity temp_act = fragment.getActivity();
                // A null or non-MainActivity host fails instanceof, so nothing is archived, but
                // the dialog is still dismissed and back is still pressed.
                if (temp_act instanceof MainActivity) {
                    MainActivity act = (MainActivity) temp_act;
                    Logger.log("AlarmDetailFragment", Log.DEBUG, "archive alarm: " + fragment.mAlarmID);
                    // The archive work runs on a new thread with the activity and fragment
                    // captured, so the click returns at once and the back navigation below runs
                    // without waiting for the archive to finish.
                    final Runnable background = new MessageDetailFragment$$ExternalSyntheticLambda15(act, fragment, 1);
                    final Thread aThread = new Thread(background);
                    aThread.start();
                }
                dialog.dismiss();
                fragment.requireActivity().getOnBackPressedDispatcher().onBackPressed();
                break;
            case 2:
                AlarmDetailFragment f2 = fragment;
                f2.showDialog(f2.mAlarmID, false);
                dialog.dismiss();
                break;
            default:
                int alarmId = fragment.mAlarmID;
                FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
                // A dialog already shown under EDIT_TAG is removed in the same transaction, so at
                // most one such dialog exists; addToBackStack lets back undo the show.
                Fragment prev = fragment.getFragmentManager().findFragmentByTag("EDIT_TAG");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                int ucr = fragment.mUcr;
                Logger.log("AlarmReport", Log.DEBUG, "newInstance: " + alarmId);
                AlarmReportFragment frag = new AlarmReportFragment();
                Bundle args = new Bundle();
                args.putInt("alarmID", alarmId);
                args.putInt("ucr", ucr);
                frag.setArguments(args);
                frag.show(ft, "EDIT_TAG");
                dialog.dismiss();
                break;
        }
    }
}
