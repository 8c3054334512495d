/*
 * Dispatches clicks on the alarm detail screen's controls to actions on AlarmDetailFragment, one
 * listener per control chosen by clickNumber. Several ids share behaviour: 0, 6 and any unknown id
 * press back, 4 and 5 both open the map, and 1 and 9 switch alarms by copying a static id into
 * mAlarmID, resetting etNoteHasFocus and calling fill. The remaining ids open dialogs for the full
 * report or the message channel, send a custom answer, or hand editForSuper a web address built
 * from the alarm item's id.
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

import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

/**
 * Click handlers of the alarm detail fragment
 */

public final class AlarmDetailFragmentClickListener implements View.OnClickListener {
    private final AlarmDetailFragment fragment;
    /**
     * Values 0 to 9 each have a case; anything else presses back.
     */
    private final int clickNumber;

    public AlarmDetailFragmentClickListener(AlarmDetailFragment fragment, int clickNumber) {
        this.clickNumber = clickNumber;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {

        AlarmDetailFragment f = fragment;

        switch (clickNumber) {
            case 0:
                f.requireActivity().getOnBackPressedDispatcher().onBackPressed();
                break;
            case 1:
                // nextAlarmID is static, so the target comes from state shared across
                // AlarmDetailFragment instances; fill is called only after the id and focus flag
                // are set so it works with the new alarm.
                f.mAlarmID = AlarmDetailFragment.nextAlarmID;
                f.etNoteHasFocus = 0;
                f.fill();
                break;
            case 2:
                //report details
                if (f.mAlarmitem != null) {
                    String title = f.mAlarmitem.title;
                    String message = f.mAlarmitem.report;
                    FullscreenDialog alarmDialog = new FullscreenDialog();
                    Bundle b = new Bundle();
                    b.putString("a_title", title);
                    b.putString("a_message", message);
                    alarmDialog.setArguments(b);
                    //show fullscreen dialog
                    Activity temp_act = f.getActivity();
                    // The break leaves the switch here, so with no activity the dialog built above
                    // is dropped unshown.
                    if (temp_act == null) {
                        Logger.log("AlarmDetailFragment", 6, "activity null");
                        break;
                    }
                    if (temp_act instanceof AppCompatActivity) {
                        Logger.log("AlarmDetailFragment", Log.DEBUG, "AppCompatActivity");
                        AppCompatActivity act = (AppCompatActivity) temp_act;
                        // Showing on a finishing activity is skipped and reported to Sentry
                        // instead.
                        if (!temp_act.isFinishing())
                            alarmDialog.show(act.getSupportFragmentManager(), "FullscreenDialog");
                        else {
                            Logger.log("AlarmDetailFragment", Log.ERROR, "activity is finishing on show fullscreen");
                            Sentry.captureException(new Exception("Activity is finishing on show fullscreendialog"));
                        }
                    } else {
                        // A host that is not an AppCompatActivity offers no support fragment
                        // manager to show the dialog with, so the case is logged and a
                        // ClassCastException is sent to Sentry.
                        Logger.log("AlarmDetailFragment", Log.ERROR, "not AppCompatActivity");
                        Sentry.captureException(new ClassCastException());
                    }
                } else {
                    Logger.log("mItem");
                }
                break;
            case 3:
                // Focus leaves the answer field before the answer is sent.
                f.customAnswerET.clearFocus();
                f.sendCustomAnswer();
                break;
            case 4:
                f.showMap();
                break;
            case 5:
                f.showMap();
                break;
            case 6:
                f.requireActivity().getOnBackPressedDispatcher().onBackPressed();
                break;
            case 7:
                if (f.mAlarmitem != null) {
                    f.editForSuper("https://app.alarmservice.example/meldungen/alarmierungen.html#!#alarm-" + f.mAlarmitem.id);
                } else {
                    Logger.log("mAlarmitem in onclick");
                }
                break;
            case 8:
                FragmentTransaction ft = f.getFragmentManager().beginTransaction();
                // A dialog already under MESSENGER_TAG is removed in the same transaction, so a
                // second tap replaces it rather than stacking another.
                Fragment prev = f.getFragmentManager().findFragmentByTag("MESSENGER_TAG");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                // Create and show the dialog.
                DialogFragment newFragment = MessageDetailFragment.newInstance(f.mAlarmitem.messageChannelID);
                newFragment.show(ft, "MESSENGER_TAG");
                break;
            case 9:
                // Same steps as case 1 but with the static prevAlarmID.
                f.mAlarmID = AlarmDetailFragment.prevAlarmID;
                f.etNoteHasFocus = 0;
                f.fill();
                break;
            default:
                f.requireActivity().getOnBackPressedDispatcher().onBackPressed();
                break;
        }
    }

}
