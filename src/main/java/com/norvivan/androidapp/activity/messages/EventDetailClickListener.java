/*
 * Dispatches clicks on the event detail screen to actions on the owning EventDetailFragment,
 * chosen by the integer kind given at construction. Some kinds navigate back, open the map or open
 * an edit page. Kinds 3 and 5 switch to the previous or next message id, which is held statically
 * on EventDetailFragment, and then refill the screen. Kind 9 opens the event's message channel.
 * Kind 10 and all other kinds show a DetailDialog. The fragment's mMsgID, etNoteHasFocus and
 * mEventitem are state shared with the fragment and are read or written here.
 */
package com.norvivan.androidapp.activity.messages;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvivan.androidapp.helper.DiveraException;
import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

public final class EventDetailClickListener implements View.OnClickListener {

    /**
     * Selects the action taken on a click.
     */
    public final int kind;
    public final EventDetailFragment fragment;

    public EventDetailClickListener(EventDetailFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            // Kinds 0, 2 and 4 all trigger back navigation.
            case 0 -> fragment.requireActivity().getOnBackPressedDispatcher().onBackPressed();
            case 1 -> {
                // Focus leaves the answer field before sending, so that field's focus-change
                // handling runs before sendCustomAnswer.
                fragment.customAnswerET.clearFocus();
                view.requestFocus();
                fragment.sendCustomAnswer();
            }
            case 2 -> fragment.requireActivity().getOnBackPressedDispatcher().onBackPressed();
            case 3 -> {
                // prevMsgID is static, so it is shared by every EventDetailFragment; resetting
                // etNoteHasFocus to 0 marks no note as focused before fill() reloads the screen
                // for the new id.
                fragment.mMsgID = EventDetailFragment.prevMsgID;
                fragment.etNoteHasFocus = 0;
                fragment.fill();
            }
            case 4 -> fragment.requireActivity().getOnBackPressedDispatcher().onBackPressed();
            case 5 -> {
                fragment.mMsgID = EventDetailFragment.nextMsgID;
                fragment.etNoteHasFocus = 0;
                fragment.fill();
            }
            // Kinds 6 and 7 share one action.
            case 6, 7 -> fragment.showMap();
            // The event id from mEventitem is appended to a fixed page address; a null mEventitem
            // throws NullPointerException here.
            case 8 -> fragment.editForSuper("https://app.alerting.example/meldungen/termine.html#!#event-"
                    + fragment.mEventitem.id);
            case 9 -> {
                FragmentManager supfm = fragment.getSupFragmentManager();
                if (supfm != null) {
                    FragmentTransaction trans = supfm.beginTransaction();
                    // Any earlier MESSENGER_TAG dialog is removed in the same transaction that
                    // shows the new one, so at most one remains; a null manager shows nothing.
                    Fragment prev = supfm.findFragmentByTag("MESSENGER_TAG");
                    if (prev != null) {
                        trans.remove(prev);
                    }
                    trans.addToBackStack(null);
                    DialogFragment newFragment = MessageDetailFragment.newInstance(fragment.mEventitem.messageChannelID);
                    newFragment.show(trans, "MESSENGER_TAG");
                }
            }
            // Consumer
            case 10 -> {
                // Kind 10 and the default build the same DetailDialog and differ only in the tag
                // it is shown under, ConsumerDialog versus DetailDialog.
                DialogFragment df = DetailDialog.newInstance(fragment.mMsgID, fragment.mUcr, 222);
                Activity activity = fragment.getActivity();
                // With no activity, the click only logs at VERBOSE level; nothing is shown or
                // reported.
                if (activity == null) {
                    // the fragment may have lost its activity
                    Logger.log("EventDetailFragment", Log.VERBOSE, "fragmentActivity is null w/o exception");
                } else {
                    if (activity instanceof AppCompatActivity) {
                        Logger.log("EventDetailFragment", Log.DEBUG, "AppCompatActivity");
                        // the fragment can not be shown while the activity is finishing
                        if (!activity.isFinishing()) {
                            df.show(((AppCompatActivity) activity).getSupportFragmentManager(),
                                    "ConsumerDialog");
                        } else {
                            Logger.log("EventDetailFragment", Log.ERROR, "activity is finishing on show detaildialog");
                            Sentry.captureException(new DiveraException("Activity is finishing on show detaildialog"));
                        }
                    } else {
                        Logger.log("EventDetailFragment", Log.ERROR, "not AppCompatActivity");
                        // In both failure cases nothing is shown and a report goes to Sentry; the
                        // ClassCastException here is created only as a marker, since no cast is
                        // attempted.
                        Sentry.captureException(new ClassCastException());
                    }
                }
            }
            // show detaildialog
            default -> {
                // Reached for any kind outside 0 to 10, including negative values.
                DialogFragment df = DetailDialog.newInstance(fragment.mMsgID, fragment.mUcr, 222);
                Activity activity = fragment.getActivity();
                if (activity == null) {
                    // the fragment may have lost its activity
                    Logger.log("EventDetailFragment", Log.VERBOSE, "fragmentActivity is null w/o exception");
                } else {
                    if (activity instanceof AppCompatActivity) {
                        Logger.log("EventDetailFragment", Log.DEBUG, "AppCompatActivity");
                        // the fragment can not be shown while the activity is finishing
                        if (!activity.isFinishing()) {
                            df.show(((AppCompatActivity) activity).getSupportFragmentManager(),
                                    "DetailDialog");
                        } else {
                            Logger.log("EventDetailFragment", Log.ERROR, "activity is finishing on show detaildialog");
                            Sentry.captureException(new DiveraException("Activity is finishing on show detaildialog"));
                        }
                    } else {
                        Logger.log("EventDetailFragment", Log.ERROR, "not AppCompatActivity");
                        Sentry.captureException(new ClassCastException());
                    }
                }
            }
        }
    }
}
