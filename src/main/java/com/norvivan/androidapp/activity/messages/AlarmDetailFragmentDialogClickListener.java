/*
 * Handles two clicks on the alarm detail screen, picked by classId: 0 opens a CrossResponseDialog
 * for the current alarm, and any other value opens a ConsumerListFragment built from the alarm
 * item's addressed and read arrays. The User passed in supplies the access flags that decide
 * whether response names are shown and whether the list may be edited. Both dialogs get their data
 * as arguments read from the fragment at click time, so they reflect whichever alarm the fragment
 * holds then.
 */
package com.norvivan.androidapp.activity.messages;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.norvivan.androidapp.helper.DiveraException;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.ANEItem;
import com.norvivan.androidapp.models.User;

import io.sentry.Sentry;

public final class AlarmDetailFragmentDialogClickListener implements View.OnClickListener {
    private final AlarmDetailFragment fragment;
    private final int classId;
    /**
     * Both branches read its access settings on click, so it must be non-null by then.
     */
    private final User user;

    public AlarmDetailFragmentDialogClickListener(AlarmDetailFragment alarmDetailFragment, User user, int classId) {
        this.classId = classId;
        this.fragment = alarmDetailFragment;
        this.user = user;
    }

    @Override
    public final void onClick(View view) {
        switch (classId) {
            case 0:
                AlarmDetailFragment f = fragment;
                int alarmId = f.mAlarmID;
                User u = user;
                int ucr = f.mUcr;
                // The names flag comes from the user's cross-unit alarm access and travels as the
                // "names" argument next to alarmID and ucr.
                boolean names = u.access.crossUnitFieldsAlarm.responseNames;
                Bundle args = new Bundle();
                CrossResponseDialog responseList = new CrossResponseDialog();
                args.putInt("alarmID", alarmId);
                args.putInt("ucr", ucr);
                args.putBoolean("names", names);
                responseList.setArguments(args);
                //show detailDialog
                Activity temp_act = f.getActivity();
                // With no activity the dialog cannot be shown, so the case logs at level 6, the
                // value of Log.ERROR, and leaves the switch.
                if (temp_act == null) {
                    Logger.log("AlarmDetailFragment", 6, "activity null");
                    break;
                }
                if (temp_act instanceof AppCompatActivity) {

                    Logger.log("AlarmDetailFragment", Log.DEBUG, "AppCompatActivity");
                    AppCompatActivity act = (AppCompatActivity) temp_act;
                    // A finishing activity is not given the dialog; the case is logged and
                    // reported to Sentry as a DiveraException.
                    if (!temp_act.isFinishing())
                        responseList.show(act.getSupportFragmentManager(), "CrossResponseDialog");
                    else {
                        Logger.log("AlarmDetailFragment", Log.ERROR, "activity is finishing on show detaildialog");
                        Sentry.captureException(new DiveraException("Activity is finishing on show detaildialog"));
                    }
                } else {
                    Logger.log("AlarmDetailFragment", Log.ERROR, "not AppCompatActivity");
                    Sentry.captureException(new ClassCastException());
                }
                break;
            default:
                ANEItem alarmitem = this.fragment.mAlarmitem;
                if (alarmitem != null) {
                    int[] ucrAddressed = alarmitem.ucrAddressed;
                    int[] ucrRead = alarmitem.ucrRead;
                    boolean canEdit = false;
                    // A read value of 2 allows editing for every alarm, 1 only when the alarm item
                    // is editable, and any other value leaves canEdit false; for example read 1
                    // with editable false gives false.
                    if (user.access.alarmFields.read == 2)
                        canEdit = true;
                    else if (user.access.alarmFields.read == 1 && alarmitem.editable)
                        canEdit = true;

                    //show edit fragment
                    String title = alarmitem.title;
                    FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
                    // An earlier dialog under EDIT_TAG is removed first so only one list is shown,
                    // and the back stack entry lets back close it.
                    Fragment prev = fragment.getFragmentManager().findFragmentByTag("EDIT_TAG");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    // Create and show the dialog.
                    DialogFragment newFragment = ConsumerListFragment.newInstance(ucrAddressed, ucrRead, canEdit, title);
                    newFragment.show(ft, "EDIT_TAG");
                } else {
                    // With no alarm item loaded, only a log line is written and no dialog opens.
                    Logger.log("alarmitem");
                }
                break;
        }
    }
}
